package com.elvalio.itelmobiledialer.data;

/** One SMS sent by the user; status 1 means it failed. */
public final class SmsRecord {
	public String recipient;
	public String sender;
	public long timestamp;
	public int status;
}
