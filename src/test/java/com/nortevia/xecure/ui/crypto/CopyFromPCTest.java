/*
 * Tests copying a certificate from a PC through a relay. upload() acts as the PC by posting a
 * locally made certificate and key to the relay, and the phone-side screens then fetch and import
 * it. In the resident-number path, the browser menu starts a number-entry screen, which starts the
 * copy screen. The copy screen's result is forwarded straight back to the browser. In the simple
 * path, a screen shows a number from the relay and imports whatever is uploaded under it. Each
 * import is checked by verifying the certificate password in media 101.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.keypad.XecureSmartCertMgrInputVIDWithXK;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.transkey.XecureSmartCertMgrInputVIDWithTransKey;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServers;

/**
 * Copying a certificate a PC sent to the relay, by resident number or by one-time number.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyFromPCTest {
	/**
	 * Starts the relay servers in the app cache directory before every test, because each test
	 * uploads to the relay or reads from it.
	 */
	@Before
	public void relay() throws Exception {
		StandInServers.start(RuntimeEnvironment.getApplication().getCacheDir());
	}

	@After
	public void defaults() {
		// Tests here change static settings such as the EnvironmentConfig keypad flags, so
		// settings are put back after each one.
		TestSupport.defaultSettings();
		// The simple-copy test points this host property at an unresolvable name, so it is mapped
		// back to loopback for the next test.
		System.setProperty("xecure.host.203.0.113.10", "127.0.0.1");
	}

	/**
	 * The sending side: uploads a certificate made here, under pId, to the relay on pPort.
	 */
	private static String upload(int pPort, String pId, String pName) throws Exception {
		// The certificate is made in media 401, apart from media 101 where imports are checked, so
		// a passing verifyPassword shows the copy really landed.
		String aSubject = TestSupport.makeCert(401, pName, TestSupport.mPassword, 365);
		// The payload is two base64 lines, the certificate and then its private key, stored by the
		// relay under pId.
		String aPayload = Base64.encodeToString(CoreWrapper.getExportRawSignCert(401, aSubject)) + "\n"
				+ Base64.encodeToString(CoreWrapper.getExportRawSignKey(401, aSubject));
		XUtil.httpRequest("http://127.0.0.1:" + pPort + "/upload?id=" + pId, aPayload.getBytes());
		return aSubject;
	}

	private static void waitUntilFinished(Activity pActivity) throws Exception {
		TestSupport.waitFor(() -> pActivity.isFinishing());
	}

	/**
	 * Runs the copy screen the number screen started, and answers its result for the caller.
	 */
	private static Intent copy(Activity pInputScreen) throws Exception {
		// The number screen must set FLAG_ACTIVITY_FORWARD_RESULT. The copy screen's result then
		// goes to whoever started the number screen (the browser), not back to the number screen.
		Intent aStart = shadowOf(pInputScreen).getNextStartedActivity();
		assertEquals(XecureSmartCertMgrCopy.class.getName(), aStart.getComponent().getClassName());
		assertTrue((aStart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Activity aCopy = Robolectric.buildActivity(XecureSmartCertMgrCopy.class, aStart).setup().get();
		// The copy screen finishes itself once its work is done, and its result intent is only
		// read after that.
		waitUntilFinished(aCopy);
		return shadowOf(aCopy).getResultIntent();
	}

	@Test
	public void copyByResidentNumberFromTheMainScreenWithEachKeypad() throws Exception {
		Class<?>[] aScreens = { XecureSmartCertMgrInputVID.class, XecureSmartCertMgrInputVIDWithTransKey.class, XecureSmartCertMgrInputVIDWithXK.class };
		// Each pass turns on exactly one keypad flag: 0 basic, 1 TransKey, 2 XK. It then expects
		// aScreens[aKeypad] to be the screen started.
		for (int aKeypad = 0; aKeypad < 3; aKeypad++) {
			EnvironmentConfig.mBasicKeyUsage = aKeypad == 0;
			EnvironmentConfig.mMTransKeyUsage = aKeypad == 1;
			EnvironmentConfig.mXecureKeypadNormalViewUsage = aKeypad == 2;
			// A different name per pass ("pc0", "pc1", "pc2") makes each pass upload and import
			// its own certificate under the same resident number.
			String aSubject = upload(EnvironmentConfig.mCertCopyPort, TestSupport.mIdn, "pc" + aKeypad);

			TBrowser aBrowser = TestSupport.browserWithMenuEntry(5);
			ShadowActivity.IntentForResult aStart = shadowOf(aBrowser).getNextStartedActivityForResult();
			assertEquals(72600, aStart.requestCode);
			assertEquals(aScreens[aKeypad].getName(), aStart.intent.getComponent().getClassName());
			Activity aInput = (Activity) Robolectric.buildActivity(aScreens[aKeypad].asSubclass(Activity.class), aStart.intent).setup().get();
			// Only the basic keypad first presses OK with the field empty and checks the
			// wrong-number message before typing.
			if (aKeypad == 0) {
				TestSupport.clickOK(aInput);
				assertEquals(aInput.getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid), TestSupport.description(aInput));
				TestSupport.type(aInput, R.id.vid_edittext, TestSupport.mIdn);
				TestSupport.clickOK(aInput);
			} else if (aKeypad == 1) {
				// No OK click follows on the TransKey path, because finishing input on the
				// TransKey is expected to start the copy.
				TestSupport.typeOnTransKey(aInput, R.id.vid_edittext, TestSupport.mIdn);
			} else {
				TestSupport.typeOnXK(aInput, R.id.vid_edittext, TestSupport.mIdn);
				TestSupport.clickOK(aInput);
			}
			Intent aResult = copy(aInput);
			// The successful copy answers 2. The other tests here expect 7 when nothing was
			// uploaded and 8 when the relay can't be reached.
			assertEquals(2, aResult.getIntExtra("xecure_smart_result_key", -1));
			// Passing the forwarded result to the browser makes it show the import alert that
			// confirmAlert returns.
			shadowOf(aBrowser).receiveResult(aStart.intent, Activity.RESULT_OK, aResult);
			assertEquals("인증서를 가져왔습니다.", TestSupport.confirmAlert());
			assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, aSubject, TestSupport.mPassword));
		}
	}

	@Test
	public void aResidentNumberWithNothingUploadedFails() throws Exception {
		Activity aInput = Robolectric.buildActivity(XecureSmartCertMgrInputVID.class).setup().get();
		// Nothing was uploaded under this number, so the copy screen's lookup finds nothing.
		TestSupport.type(aInput, R.id.vid_edittext, "7001011234567");
		TestSupport.clickOK(aInput);
		assertEquals(7, copy(aInput).getIntExtra("xecure_smart_result_key", -1));
	}

	@Test
	public void simpleCopyImportsWhatWasUploadedForTheShownNumber() throws Exception {
		Activity aScreen = Robolectric.buildActivity(XecureSmartCertMgrCopySimple.class).setup().get();
		TextView aShown = (TextView) aScreen.findViewById(R.id.simple_cnum);
		// The number is asked off the UI thread.
		TestSupport.waitFor(() -> aShown.getText().length() > 0);
		// The label prefix is stripped from the shown text to get the bare number, which must
		// match the upload id exactly.
		String aNumber = aShown.getText().toString().replace("인증번호 : ", "");
		// The upload goes to port 10500, not to mCertCopyPort as in the resident-number test.
		String aSubject = upload(10500, aNumber, "simple");
		// The upload must come before OK, because OK makes the screen fetch whatever is stored
		// under its number.
		TestSupport.clickOK(aScreen);
		waitUntilFinished(aScreen);
		assertEquals(2, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_result_key", -1));
		assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, aSubject, TestSupport.mPassword));

		// Names under .invalid never resolve, so the next screen can't reach the relay. It
		// finishes on its own with result 8, without any OK click.
		System.setProperty("xecure.host.203.0.113.10", "relay.invalid");
		aScreen = Robolectric.buildActivity(XecureSmartCertMgrCopySimple.class).setup().get();
		waitUntilFinished(aScreen);
		assertEquals(8, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_result_key", -1));
	}
}
