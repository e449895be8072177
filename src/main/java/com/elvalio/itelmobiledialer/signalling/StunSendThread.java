/*
 * Sends STUN requests over the owner's socket until SipSignalling reports a valid switch address,
 * or until STUN is turned off or the network drops. A first pass walks the server list once,
 * starting at stunServerIndex, and then sends one probe. Sends are spaced 1 s apart. If the
 * address is still unknown, it calls refreshSwitchIp, then startStunRetry, and then retries
 * without a limit, picking servers at random.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;

final class StunSendThread extends Thread {
    final SipSignalling owner;

	private int packetLength;
	private ByteArray sendBuffer;

	/**
	 * The copy gets 200 spare bytes so the up to 49 random padding bytes added per send always
	 * fit. The thread is a daemon, so it does not keep the process alive.
	 */
	StunSendThread(SipSignalling signalling, ByteArray byteArray) {
		super("StunSend");
        this.owner = signalling;
        this.packetLength = byteArray.length;
		this.sendBuffer = new ByteArray(this.packetLength + 200);
		this.sendBuffer.copy(byteArray);
		setDaemon(true);
	}

    @Override
    public final void run() {
        DatagramPacket datagramPacket;
        int serverIndex = this.owner.stunServerIndex;
        this.owner.prepareStun();
        for (int i = 0; i <= this.owner.stunServerCount && this.owner.stunEnabled && this.owner.networkConnected; i++) {
            // A valid switch address ends the thread at once, skipping the refresh and retry
            // steps.
            if (!SipSignalling.switchState.isSwitchIpInvalid()) {
                return;
            }
            // random padding so that each request differs
            this.sendBuffer.length = this.packetLength;
            int paddingLength = RandomUtil.nextRandom() % 50;
            for (int j = 0; j < paddingLength; j++) {
                this.sendBuffer.appendByte(RandomUtil.nextRandom());
            }
            // The iteration after the last server, i equal to stunServerCount, sends a probe
            // instead of a STUN request. It also advances probeIndex modulo probeCount.
            if (i == this.owner.stunServerCount) {
                ByteArray byteArray = new ByteArray();
                SipSignalling.writeProbe(byteArray, this.owner.getProbeData());
                this.owner.probeIndex = (this.owner.probeIndex + 1) % this.owner.probeCount;
                datagramPacket = new DatagramPacket(byteArray.arr, byteArray.offset, byteArray.length);
                try {
                    this.owner.socket.send(datagramPacket);
                } catch (Exception e) {
                }
            } else {
                datagramPacket = new DatagramPacket(this.sendBuffer.arr, this.sendBuffer.offset, this.sendBuffer.length);
                datagramPacket.setSocketAddress(this.owner.stunServers[serverIndex]);
                try {
                    this.owner.socket.send(datagramPacket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only the local index rotates. For example, with 3 servers and a start of 2, the
                // order is 2, 0, 1, while owner.stunServerIndex stays unchanged.
                serverIndex = (serverIndex + 1) % this.owner.stunServerCount;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (SipSignalling.switchState.isSwitchIpInvalid() && this.owner.stunEnabled && this.owner.networkConnected) {
            this.owner.refreshSwitchIp();
            if (SipSignalling.switchState.isSwitchIpInvalid() && this.owner.stunEnabled && this.owner.networkConnected) {
                this.owner.startStunRetry();
                int sentCount = 0;
                // keep trying random servers until the switch address is known
                while (SipSignalling.switchState.isSwitchIpInvalid() && this.owner.stunEnabled && this.owner.networkConnected) {
                    sentCount++;
                    // Every stunServerCount-th pass sends a probe. With 3 servers the sequence is
                    // STUN, STUN, probe, and then the counter resets.
                    if (sentCount >= this.owner.stunServerCount) {
                        ByteArray byteArray = new ByteArray();
                        SipSignalling.writeProbe(byteArray, this.owner.getProbeData());
                        this.owner.probeIndex = (this.owner.probeIndex + 1) % this.owner.probeCount;
                        datagramPacket = new DatagramPacket(byteArray.arr, byteArray.offset, byteArray.length);
                        try {
                            this.owner.socket.send(datagramPacket);
                        } catch (Exception e) {
                        }
                        sentCount = 0;
                    } else {
                        // Retries rebuild the buffer through prepareStunPacket instead of adding
                        // local padding.
                        this.owner.prepareStunPacket(this.sendBuffer);
                        datagramPacket = new DatagramPacket(this.sendBuffer.arr, this.sendBuffer.offset, this.sendBuffer.length);
                        datagramPacket.setSocketAddress(this.owner.stunServers[RandomUtil.nextRandom() % this.owner.stunServerCount]);
                        try {
                            this.owner.socket.send(datagramPacket);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
