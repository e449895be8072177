/*
 * Exchanges UDP messages with the switch over one socket: start opens the socket and then starts
 * the registration thread and a receive thread, and stop closes it and resets the shared statics.
 * Each message has a 4-byte header (message id, 1 for a request or 2 for an answer, a 16-bit
 * big-endian body length) followed by fields of 1, id, 16-bit length and value. startMessage and
 * appendField write these, and field reads them back. The receive thread resolves the configured
 * switch, falls back to STUN when that fails, and then dispatches answers by id: 1 SMS, 2
 * registration, 3 STUN.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.DialerSettings;
import com.elvalio.itelmobiledialer.data.SmsRecord;
import com.elvalio.itelmobiledialer.dialer.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Registration, STUN discovery of the switch and SMS over one UDP socket, in messages written as
 * SmsSendThread writes them.
 */
public final class SipSignalling {
	/**
	 * These are static, so all instances and outside readers share one switch address and one
	 * registration flag; stop clears both so that the next start begins with the switch unknown.
	 */
	public static final SwitchState switchState = new SwitchState();
	public static volatile boolean registered;
	private static DialerSettings settings;

	final DialerService dialerService;
	final SmsListener smsListener;
	DatagramSocket socket;
	volatile SocketAddress serverAddress;
	final ByteArray userName;
	final ByteArray userNumber;
	final ByteArray callerId;
	final ByteArray smsAuthToken;
	volatile boolean imRegistered;
	/**
	 * Counts registrations sent since the last registration answer: sendRegistration adds one per
	 * send, and onAnswer resets it to zero.
	 */
	volatile int pendingTransactions;
	volatile boolean smsResponseReceived;
	SmsRecord currentSms;
	volatile boolean stunEnabled;
	volatile boolean networkConnected;
	volatile InetSocketAddress[] stunServers;
	int stunServerCount;
	volatile int stunServerIndex;
	int probeIndex;
	int probeCount;
	private SipRegistrationThread registrationThread;

	public SipSignalling(DialerService service) {
		this.dialerService = service;
		this.smsListener = service;
		settings = new DialerSettings(service);
		this.userName = new ByteArray(settings.userName);
		this.userNumber = new ByteArray(settings.userNumber);
		this.callerId = new ByteArray(settings.callerId);
		this.smsAuthToken = new ByteArray(settings.smsToken);
		this.stunEnabled = !settings.stunServers.isEmpty();
		NetworkInfo network = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		this.networkConnected = network != null && network.isConnected();
	}

	public static DialerSettings getSettings() {
		return settings;
	}

	public final void start() {
		try {
			this.socket = new DatagramSocket();
		} catch (SocketException e) {
			throw new IllegalStateException(e);
		}
		this.registrationThread = new SipRegistrationThread(this);
		this.registrationThread.start();
		new Thread(this::receive, "SIPReceive").start();
	}

	public final void stop() {
		this.stunEnabled = false;
		this.registrationThread.stopRegistration();
		// Closing the socket ends the receive thread.
		this.socket.close();
		registered = false;
		switchState.address = null;
	}

	public final void sendSms(String recipient, String sender) {
		new SmsSendThread(this, recipient, sender).start();
	}

	/**
	 * Does nothing until the preference or STUN has supplied a switch address. Example: fields 4
	 * "alice" and 5 "5551234" make a 24-byte message whose header length is 20.
	 */
	final void sendRegistration() {
		SocketAddress address = this.serverAddress;
		if (address == null) {
			return;
		}
		ByteArray buffer = new ByteArray(1400);
		startMessage(buffer, 2);
		appendField(buffer, 4, this.userName);
		appendField(buffer, 5, this.userNumber);
		if (settings.IM) {
			appendField(buffer, 9, new ByteArray("1"));
		}
		this.pendingTransactions++;
		send(this.socket, buffer, address);
	}

	final void refreshSwitchIp() {
		InetSocketAddress address = resolve(settings.switchAddress);
		if (address != null) {
			setSwitch(address);
		}
	}

	/**
	 * Keeps only the entries that resolve, in listed order, so stunServerIndex counts resolved
	 * servers. An empty preference splits into one empty string, which resolves to nothing and
	 * leaves the array and counts at 0.
	 */
	final void prepareStun() {
		ArrayList<InetSocketAddress> servers = new ArrayList<>();
		for (String server : settings.stunServers.split(",")) {
			InetSocketAddress address = resolve(server.trim());
			if (address != null) {
				servers.add(address);
			}
		}
		this.stunServers = servers.toArray(new InetSocketAddress[0]);
		this.stunServerCount = this.stunServers.length;
		this.probeCount = this.stunServerCount;
	}

	final void prepareStunPacket(ByteArray buffer) {
		startMessage(buffer, 3);
		appendField(buffer, 4, this.userName);
	}

	final ByteArray getProbeData() {
		InetSocketAddress server = this.stunServers[this.probeIndex];
		return new ByteArray(server.getHostString() + ":" + server.getPort());
	}

	static void writeProbe(ByteArray buffer, ByteArray probeData) {
		startMessage(buffer, 4);
		appendField(buffer, 8, probeData);
	}

	final void startStunRetry() {
		this.registrationThread.pause();
	}

	final void send(DatagramSocket socket, ByteArray data, SocketAddress address) {
		try {
			socket.send(new DatagramPacket(data.arr, data.offset, data.length, address));
		} catch (IOException | IllegalArgumentException e) { // closed socket, or no switch address yet
			Log.w("MobileDialer", "send failed: " + e);
		}
	}

	private void receive() {
		refreshSwitchIp();
		// STUN is tried only when the switch preference gave no usable address and STUN servers
		// are configured.
		if (switchState.isSwitchIpInvalid() && this.stunEnabled) {
			ByteArray request = new ByteArray(1400);
			prepareStunPacket(request);
			new StunSendThread(this, request).start();
		}
		while (!this.socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(new byte[1400], 1400);
			try {
				this.socket.receive(packet);
			} catch (IOException e) {
				// After an error the loop returns to the isClosed check, which ends the thread
				// once stop has closed the socket.
				continue;
			}
			onAnswer(packet);
		}
	}

	private void onAnswer(DatagramPacket packet) {
		byte[] data = packet.getData();
		// Only answers (second byte 2) with a full header are handled; requests and short packets
		// are dropped.
		if (packet.getLength() < 4 || data[1] != 2) {
			return;
		}
		// bytes past the stored length are padding
		int end = Math.min(packet.getLength(), 4 + ((data[2] & 255) << 8 | data[3] & 255));
		if (data[0] == 1) {
			this.smsResponseReceived = true;
		} else if (data[0] == 2) {
			registered = true;
			this.pendingTransactions = 0;
			if (field(data, end, 9) != null) {
				this.imRegistered = true;
			}
		} else if (data[0] == 3) {
			InetSocketAddress address = resolve(field(data, end, 8));
			if (address == null) {
				return;
			}
			// The sender of the answer is matched against the resolved list; an answer from an
			// address outside it leaves stunServerIndex unchanged.
			for (int i = 0; i < this.stunServers.length; i++) {
				if (this.stunServers[i].equals(packet.getSocketAddress())) {
					this.stunServerIndex = i;
				}
			}
			setSwitch(address);
			this.registrationThread.resumeRegistration();
		}
	}

	private void setSwitch(InetSocketAddress address) {
		this.serverAddress = address;
		switchState.address = address;
	}

	/** The value of field id in data[4] to data[end - 1], or null. */
	private static String field(byte[] data, int end, int id) {
		// Steps from field to field by their stored lengths. Example with end 24: the field at 4
		// has length 5, the next starts at 13 with length 7, and then i reaches 24 and the loop
		// stops. A value that runs past end is cut short.
		for (int i = 4, length; i + 4 <= end; i += 4 + length) {
			length = (data[i + 2] & 255) << 8 | data[i + 3] & 255;
			if (data[i + 1] == id) {
				return new String(data, i + 4, Math.min(length, end - i - 4), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** Looks up "host:port"; null when it is missing, malformed or does not resolve. */
	private static InetSocketAddress resolve(String hostPort) {
		try {
			int colon = hostPort.lastIndexOf(':');
			InetSocketAddress address = new InetSocketAddress(hostPort.substring(0, colon),
					Integer.parseInt(hostPort.substring(colon + 1)));
			return address.isUnresolved() ? null : address;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void startMessage(ByteArray buffer, int message) {
		buffer.offset = 0;
		buffer.length = 0;
		buffer.appendByte(message);
		buffer.appendByte(1);
		buffer.appendByte(0);
		buffer.appendByte(0);
	}

	/** Appends 1, id, 16-bit length, value, and stores the new length in the header. */
	private static void appendField(ByteArray buffer, int id, ByteArray value) {
		buffer.appendByte(1);
		buffer.appendByte(id);
		buffer.appendByte((value.length >> 8) & 255);
		buffer.appendByte(value.length & 255);
		buffer.append(value);
		// The stored length leaves out the 4 header bytes and assumes offset 0, which startMessage
		// sets.
		buffer.arr[2] = (byte) ((buffer.length - 4) >> 8);
		buffer.arr[3] = (byte) (buffer.length - 4);
	}
}
