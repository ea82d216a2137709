/*
 * Checks TBrowser.startTransKey end to end. The browser starts TransKeyActivity for a result; a
 * cancel leaves the WebView on its index page, while an entry reaches the page as a
 * javascript:setTransKeyResult call carrying ciphertext and a mask. The test decrypts that
 * ciphertext with a SEED TransKeyCipher keyed by the page's key and gets back the typed text.
 */
package com.nortevia.xecure.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.softsecurity.transkey.TransKeyActivity;
import com.softsecurity.transkey.TransKeyCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TBrowserTransKeyTest {
	@Test
	public void thePageGetsTheKeypadsEntryAndNothingWhenCanceled() {
		TBrowser aBrowser = Robolectric.buildActivity(TBrowser.class).setup().get();
		WebView aWebView = (WebView) aBrowser.findViewById(R.id.t_browser_webview);
		String aPageKey = "page-key-0123456";
		// Cancel runs first, so the last loaded URL read after the loop can only come from the
		// successful pass.
		for (boolean aCancel : new boolean[] { true, false }) {
			aBrowser.startTransKey("비밀번호", 5, 2, 20, aPageKey);
			ShadowActivity.IntentForResult aStart = shadowOf(aBrowser).getNextStartedActivityForResult();
			assertEquals(9000000, aStart.requestCode);
			Activity aKeypad = Robolectric.buildActivity(TransKeyActivity.class, aStart.intent).setup().get();
			if (aCancel) {
				shadowOf(aBrowser).receiveResult(aStart.intent, Activity.RESULT_CANCELED, null);
				// A cancel loads no javascript call; the WebView is still on the index page.
				assertEquals("http://app.example/XecureSmart/index.jsp", shadowOf(aWebView).getLastLoadedUrl());
				continue;
			}
			// In the keypad's layout, child 1 is the entry field and child 2 the button that
			// returns it.
			ViewGroup aLayout = (ViewGroup) ((ViewGroup) aKeypad.findViewById(android.R.id.content)).getChildAt(0);
			((TextView) aLayout.getChildAt(1)).setText("secret");
			aLayout.getChildAt(2).performClick();
			shadowOf(aBrowser).receiveResult(aStart.intent, shadowOf(aKeypad).getResultCode(), shadowOf(aKeypad).getResultIntent());
		}
		String aCall = shadowOf(aWebView).getLastLoadedUrl();
		// The mask has one asterisk for each of the six characters of "secret".
		assertTrue(aCall.startsWith("javascript:setTransKeyResult('") && aCall.endsWith("','******')"));
		TransKeyCipher aCipher = new TransKeyCipher("SEED");
		aCipher.setSecureKey(aPageKey.getBytes());
		// The buffer is six bytes, the length of the entry; split("'")[1] is the first quoted
		// argument, the ciphertext.
		byte[] aEntry = new byte[6];
		assertTrue(aCipher.getDecryptCipherData(aCall.split("'")[1], aEntry));
		assertEquals("secret", new String(aEntry));
	}
}
