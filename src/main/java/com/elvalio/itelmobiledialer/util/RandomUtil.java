package com.elvalio.itelmobiledialer.util;

import java.util.Random;

public final class RandomUtil {
	private static final Random RANDOM = new Random();

	/** A random int from 0 to Integer.MAX_VALUE - 1, never negative. */
	public static int nextRandom() {
		return RANDOM.nextInt(Integer.MAX_VALUE);
	}
}
