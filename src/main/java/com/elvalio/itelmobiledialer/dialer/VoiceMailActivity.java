/*
 * Shows the voicemail screen by inflating R.layout.voicemail when the activity is created;
 * resuming adds no behaviour of its own.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;

import com.cloudplay.dialer.R;

public class VoiceMailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.voicemail);
	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
