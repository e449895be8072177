package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The user's settings, read from the default SharedPreferences. */
public final class DialerSettings {
	public final String userName;
	public final String userNumber;
	public final String callerId;
	public final String smsToken;
	/** "host:port" of the switch (preference "switch"); may be empty. */
	public final String switchAddress;
	/** "host:port,host:port"; may be empty. */
	public final String stunServers;
	public final boolean IM;

	public DialerSettings(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.userName = preferences.getString("user_name", "");
		this.userNumber = preferences.getString("user_number", "");
		this.callerId = preferences.getString("caller_id", "");
		this.smsToken = preferences.getString("sms_token", "");
		this.switchAddress = preferences.getString("switch", "");
		this.stunServers = preferences.getString("stun_servers", "");
		this.IM = preferences.getBoolean("im", false);
	}
}
