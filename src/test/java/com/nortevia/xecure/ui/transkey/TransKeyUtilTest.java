/*
 * Types a 13-digit identity number on the TransKey identity screen without any OK click. The field
 * must show one asterisk per digit, 13 in all. The screen must also start XecureSmartCertMgrCopy,
 * carrying the digits themselves in the vid_key extra.
 */
package com.nortevia.xecure.ui.transkey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransKeyUtilTest {
	@Test
	public void theKeypadsEntryReachesTheScreen() {
		Activity aScreen = Robolectric.buildActivity(XecureSmartCertMgrInputVIDWithTransKey.class).setup().get();
		TestSupport.typeOnTransKey(aScreen, R.id.vid_edittext, "8001011234567");
		assertEquals("*************", ((TextView) aScreen.findViewById(R.id.vid_edittext)).getText().toString());
		Intent aCopy = shadowOf(aScreen).getNextStartedActivity();
		assertEquals(XecureSmartCertMgrCopy.class.getName(), aCopy.getComponent().getClassName());
		assertEquals("8001011234567", aCopy.getStringExtra("vid_key"));
	}
}
