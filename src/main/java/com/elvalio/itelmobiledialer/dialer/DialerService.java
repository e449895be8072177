/*
 * Runs one SipSignalling for the service's whole life: onCreate builds and starts it, onDestroy
 * stops it, and each SEND_SMS intent becomes a send using the intent's recipient and sender
 * extras. SipSignalling reports back through SmsListener, and each status change goes out as an
 * SMS_STATUS broadcast.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.data.SmsRecord;
import com.elvalio.itelmobiledialer.signalling.SipSignalling;
import com.elvalio.itelmobiledialer.signalling.SmsListener;

/**
 * Keeps the signalling with the switch running while it lives, sends SMS asked for by intent and
 * broadcasts their status.
 */
public class DialerService extends Service implements SmsListener {
	public static final String ACTION_SEND_SMS = "com.cloudplay.dialer.SEND_SMS";
	public static final String ACTION_SMS_STATUS = "com.cloudplay.dialer.SMS_STATUS";

	public SipSignalling signalling;

	@Override
	public void onCreate() {
		super.onCreate();
		// SipSignalling reads the preferences in its constructor, so changed settings take effect
		// only when the service is created again.
		this.signalling = new SipSignalling(this);
		this.signalling.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent, and the null check keeps that from failing.
		if (intent != null && ACTION_SEND_SMS.equals(intent.getAction())) {
			this.signalling.sendSms(intent.getStringExtra("recipient"), intent.getStringExtra("sender"));
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		this.signalling.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Shows a Toast; callable from any thread. */
	public void showMessage(String message) {
		// A Toast must be shown from the main looper, so background threads post the call there
		// instead of running it themselves.
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
	}

	@Override
	public void onSmsStatusChanged(SmsRecord sms) {
		sendBroadcast(new Intent(ACTION_SMS_STATUS).putExtra("recipient", sms.recipient).putExtra("status", sms.status));
	}
}
