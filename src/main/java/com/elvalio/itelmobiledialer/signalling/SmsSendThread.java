/*
 * Builds one binary SMS request, sends it over the owner's socket to serverAddress, and reports
 * failure if no response was recorded. The constructor clears the owner's smsResponseReceived
 * flag, and run checks it after a 3 s wait, so only a true value set in that window counts as
 * success. run also publishes the message details as owner.currentSms, which the failure path
 * passes to smsListener.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import com.cloudplay.dialer.R;
import com.elvalio.itelmobiledialer.data.SmsRecord;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class SmsSendThread extends Thread {
    final SipSignalling owner;

	private String sender;
	private String recipient;

	public SmsSendThread(SipSignalling signalling, String recipient, String sender) {
        this.owner = signalling;
        this.owner.smsResponseReceived = false;
		this.recipient = recipient;
		this.sender = sender;
	}

    @Override
    public final void run() {
		this.owner.currentSms = new SmsRecord();
		this.owner.currentSms.recipient = this.recipient;
		this.owner.currentSms.timestamp = System.currentTimeMillis();
		this.owner.currentSms.sender = this.sender;
        // The layout is 1, 1, a two-byte payload length, then tagged fields in this order: 4 user
        // name, 5 user number, optional 7 auth token, 6 caller id, 2 recipient, 3 sender.
        ByteArray byteArray = new ByteArray(1400);
		byteArray.appendByte(1);
		byteArray.appendByte(1);
		// two placeholder bytes for the payload length, filled in below
		byteArray.appendByte(0);
		byteArray.appendByte(0);
		// each field: 1, field id, 16-bit length, value
		byteArray.appendByte(1);
		byteArray.appendByte(4);
        // Lengths are big-endian, high byte first. For example, a 300-byte name gives 1 then 44.
        byteArray.appendByte((this.owner.userName.length >> 8) & 255);
        byteArray.appendByte(this.owner.userName.length & 255);
        byteArray.append(this.owner.userName);
		byteArray.appendByte(1);
		byteArray.appendByte(5);
        byteArray.appendByte((this.owner.userNumber.length >> 8) & 255);
        byteArray.appendByte(this.owner.userNumber.length & 255);
        byteArray.append(this.owner.userNumber);
		// The auth token field is added only when the sms_auth resource string equals "true",
		// ignoring case.
		if (this.owner.dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true")) {
			byteArray.appendByte(1);
			byteArray.appendByte(7);
            byteArray.appendByte((this.owner.smsAuthToken.length >> 8) & 255);
            byteArray.appendByte(this.owner.smsAuthToken.length & 255);
            byteArray.append(this.owner.smsAuthToken);
		}
        // Field 6 falls back to the user number when no caller id is set.
        if (this.owner.callerId.length == 0) {
			byteArray.appendByte(1);
			byteArray.appendByte(6);
            byteArray.appendByte((this.owner.userNumber.length >> 8) & 255);
            byteArray.appendByte(this.owner.userNumber.length & 255);
            byteArray.append(this.owner.userNumber);
		} else {
			byteArray.appendByte(1);
			byteArray.appendByte(6);
            byteArray.appendByte((this.owner.callerId.length >> 8) & 255);
            byteArray.appendByte(this.owner.callerId.length & 255);
            byteArray.append(this.owner.callerId);
		}
		byteArray.appendByte(1);
		byteArray.appendByte(2);
		ByteArray value = new ByteArray(this.recipient);
		byteArray.appendByte((value.length >> 8) & 255);
		byteArray.appendByte(value.length & 255);
		byteArray.append(value);
		byteArray.appendByte(1);
		byteArray.appendByte(3);
		value = new ByteArray(this.sender);
		byteArray.appendByte((value.length >> 8) & 255);
		byteArray.appendByte(value.length & 255);
		byteArray.append(value);
		// The stored length leaves out the 4 header bytes. For a 60-byte buffer it is 56, written
		// as 0 and 56.
		byteArray.arr[2] = (byte) ((byteArray.length - 4) >> 8);
		byteArray.arr[3] = (byte) (byteArray.length - 4);
		// the request is sent again only if the wait for the response is interrupted
		for (int i = 0; i < 3; i++) {
			// Each attempt sends a fresh copy, so the built request is never changed by send.
			ByteArray attempt = new ByteArray(1400);
			attempt.copy(byteArray);
            this.owner.send(this.owner.socket, attempt, this.owner.serverAddress);
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            // An uninterrupted sleep reaches break, so normally exactly one request goes out.
            break;
		}
		if (!this.owner.smsResponseReceived) {
			// Html.fromHtml followed by toString strips the paragraph tags to plain text for
			// showMessage.
			String message = Html.fromHtml("<p>SMS could not be sent to " + this.recipient
					+ "</p><p>No response from Server!!</p>").toString();
			this.owner.dialerService.showMessage(message);
			this.owner.currentSms.status = 1;
			this.owner.smsListener.onSmsStatusChanged(this.owner.currentSms);
		}
	}
}
