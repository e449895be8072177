package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The user's settings, read from the default SharedPreferences. */
public final class DialerSettings {
	public final String user_name;
	public final String user_number;
	public final String caller_id;
	public final String sms_token;
	/** "host:port" of the switch (preference "switch"); may be empty. */
	public final String switch_address;
	/** "host:port,host:port"; may be empty. */
	public final String stun_servers;
	public final boolean IM;

	public DialerSettings(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.user_name = preferences.getString("user_name", "");
		this.user_number = preferences.getString("user_number", "");
		this.caller_id = preferences.getString("caller_id", "");
		this.sms_token = preferences.getString("sms_token", "");
		this.switch_address = preferences.getString("switch", "");
		this.stun_servers = preferences.getString("stun_servers", "");
		this.IM = preferences.getBoolean("im", false);
	}
}
