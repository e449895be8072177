/*
 * Callback through which the signalling reports each change in an SMS's status.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.data.SmsRecord;

public interface SmsListener {
	void onSmsStatusChanged(SmsRecord sms);
}
