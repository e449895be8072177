package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;

/** The switch's address, null while it is unknown. */
public final class SwitchState {
	volatile InetSocketAddress address;

	public final boolean isSwitchIpInvalid() {
		return this.address == null;
	}
}
