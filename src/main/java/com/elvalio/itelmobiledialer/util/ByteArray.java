/*
 * appendByte and append write at offset + length and advance length without ever resizing, so a
 * write past capacity throws. copy replaces the contents starting at index 0.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;

/**
 * A fixed-capacity byte buffer; the bytes in use are arr[offset] to arr[offset + length - 1].
 */
public final class ByteArray {
	public byte[] arr;
	public int offset;
	public int length;

	public ByteArray() {
		this(1400);
	}

	public ByteArray(int capacity) {
		this.arr = new byte[capacity];
	}

	public ByteArray(String text) {
		// The array holds exactly the text's UTF-8 bytes, so a buffer built from text has no room
		// to append.
		this.arr = text.getBytes(StandardCharsets.UTF_8);
		this.length = this.arr.length;
	}

	public final void copy(ByteArray other) {
		System.arraycopy(other.arr, other.offset, this.arr, 0, other.length);
		this.offset = 0;
		this.length = other.length;
	}

	public final void appendByte(int value) {
		this.arr[this.offset + this.length++] = (byte) value;
	}

	public final void append(ByteArray other) {
		System.arraycopy(other.arr, other.offset, this.arr, this.offset + this.length, other.length);
		this.length += other.length;
	}
}
