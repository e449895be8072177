/*
 * Checks with Robolectric that VoiceMailActivity, once built and set up, shows its title string as
 * the first view in its content container.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.cloudplay.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailActivityTest {
	@Test
	public void showsTheVoicemailLayout() {
		VoiceMailActivity activity = Robolectric.buildActivity(VoiceMailActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// If that first view is not a TextView, the cast throws ClassCastException and the test
		// fails.
		TextView title = (TextView) content.getChildAt(0);
		assertEquals(activity.getString(R.string.voicemail_title), title.getText().toString());
	}
}
