/*
 * Drives the XK secure-keypad versions of four screens under Robolectric: the sign password
 * window, the password change screen, the owner check and the move to app data. Keys are typed
 * through TestSupport and each screen's result intent is read back. Static EnvironmentConfig flags
 * choose full view, normal view and encryption, so each test sets them before building a screen.
 * defaultKeypad then resets them after every test. The sign test runs XecureSmart.SignDataCMS on a
 * page thread while the test thread answers its screens, then verifies the signature it returns.
 */
package com.nortevia.xecure.keypad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The secure keypad (XK) screens, with the keypad in the screen (normal view) or on its own
 * screen (full view).
 */
@RunWith(RobolectricTestRunner.class)
public class XKScreensTest {
	/**
	 * Singleton store, used after the screens finish to check which password now opens the key on
	 * a given medium.
	 */
	private final CertMgr mCertMgr = CertMgr.getInstance();

	/**
	 * Runs after every test because the EnvironmentConfig flags are static; a flag left set would
	 * pick the keypad view for the next test's screens.
	 */
	@After
	public void defaultKeypad() {
		TestSupport.defaultSettings();
	}

	@Test
	public void signWindowInBothViewsPlainAndEncrypted() throws Exception {
		String aSubject = TestSupport.makeCert(101, "xk", TestSupport.mPassword, 365);
		Intent aIntent = new Intent().putExtra("call_mode_key", "call_mode_sign").putExtra("sign_cert_password_media_id_key", 101)
				.putExtra("sign_cert_password_selected_cert_data_key", TestSupport.record(101, 5, aSubject));

		// Full view with encryption left as the default, so the result carries the typed password
		// as plain bytes, which the assert below compares.
		EnvironmentConfig.mXecureKeypadFullViewUsage = true;
		Activity aWindow = Robolectric.buildActivity(SignCertPasswordWindowWithXK.class, aIntent).setup().get();
		TestSupport.typeOnXK(aWindow, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.clickOK(aWindow);
		assertEquals(TestSupport.mPassword, new String(shadowOf(aWindow).getResultIntent().getByteArrayExtra("sign_cert_password_password_key")));

		// In the screen (normal view), through the page: the password typed again after a wrong
		// one is the whole entry.
		EnvironmentConfig.mBasicKeyUsage = false;
		// Only normal view stays on, so the password window started by SignDataCMS shows the
		// keypad inside the screen.
		EnvironmentConfig.mXecureKeypadFullViewUsage = false;
		EnvironmentConfig.mXecureKeypadNormalViewUsage = true;
		// With encryption on, the answer no longer holds the plain password, so it is checked
		// through assertEncryptedPasswordAnswer instead of a byte compare.
		EnvironmentConfig.mXecureKeypadEncryptionUsage = true;
		final XecureSmart aXecureWeb = TestSupport.xecureWeb();
		// SignDataCMS blocks until its screens answer, so it runs through onPageThread and the
		// test thread presses the buttons; the result is read at the end with a 30 second limit.
		FutureTask<String> aCall = TestSupport.onPageThread(() -> aXecureWeb.SignDataCMS("", "Nortevia Demo CA", "pay 100", 0, "", 3));
		TestSupport.clickOK(TestSupport.startedScreen());
		TestSupport.answerPasswordWindow(pWindow -> {
			TestSupport.typeOnXK(pWindow, R.id.password_edittext, "wrong1234!@");
			TestSupport.clickOK(pWindow);
			// The first, wrong entry must show the wrong-password message and leave the window
			// open for the retry inside the same callback.
			assertEquals("인증서 비밀번호가 올바르지 않습니다.", TestSupport.description(pWindow));
			TestSupport.typeOnXK(pWindow, R.id.password_edittext, TestSupport.mPassword);
			TestSupport.clickOK(pWindow);
			TestSupport.assertEncryptedPasswordAnswer(shadowOf(pWindow).getResultIntent(), aSubject);
			return pWindow;
		});
		// Verifying returns the signed text, which shows that the retyped password alone was used
		// for the signature.
		assertEquals("pay 100", aXecureWeb.VerifySignedData(aCall.get(30, TimeUnit.SECONDS), 0, ""));
	}

	@Test
	public void passwordChangeWithCapitalsAndSymbolsAfterAWrongOldOneOwnerCheckAndMove() throws Exception {
		String aSubject = TestSupport.makeCert(101, "xk", TestSupport.mPassword, 365);
		EnvironmentConfig.mXecureKeypadNormalViewUsage = true;
		EnvironmentConfig.mXecureKeypadEncryptionUsage = true;
		Activity aScreen = Robolectric.buildActivity(XecureSmartChangePasswordWithXK.class, new Intent()
				.putExtra("xecure_smart_changepw_media_id_key", 101).putExtra("xecure_smart_changepw_data_key", TestSupport.record(101, 0, aSubject))).setup().get();
		// Two mistakes at once, a wrong old password and a confirm that differs by one digit; only
		// the old-password message is expected first.
		TestSupport.typeOnXK(aScreen, R.id.password_edittext, "wrong1234!");
		TestSupport.typeOnXK(aScreen, R.id.new_password_edittext, "New(pass)12");
		TestSupport.typeOnXK(aScreen, R.id.new_password_confirm_edittext, "New(pass)13");
		TestSupport.clickOK(aScreen);
		assertEquals("인증서 비밀번호가 올바르지 않습니다.", TestSupport.description(aScreen));
		// The screen cleared the old password: what is typed again is the whole entry.
		TestSupport.typeOnXK(aScreen, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.clickOK(aScreen);
		// With the old password now right, the remaining mismatch is reported; the new password
		// field keeps its entry, because only the confirm field is typed again.
		assertEquals(aScreen.getString(R.string.incorrect_confirm_password), TestSupport.description(aScreen));
		TestSupport.typeOnXK(aScreen, R.id.new_password_confirm_edittext, "New(pass)12");
		TestSupport.clickOK(aScreen);
		// Result 1 is the success answer this screen gives after a change, and the key on medium
		// 101 now opens with the new password.
		assertEquals(1, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
		assertEquals(0, mCertMgr.verifyPassword(101, 14, aSubject, "New(pass)12"));

		// Encryption off for the owner check, which is given the record made before the change but
		// must accept the changed password.
		EnvironmentConfig.mXecureKeypadEncryptionUsage = false;
		aScreen = Robolectric.buildActivity(XecureSmartVerifyVidWithXK.class, new Intent()
				.putExtra("xecure_smart_verify_vid_media_id_key", 101).putExtra("xecure_smart_verify_vid_data_key", TestSupport.record(101, 0, aSubject))).setup().get();
		assertEquals("발급자 : CN=Nortevia Demo CA,O=Nortevia,C=KR", ((TextView) aScreen.findViewById(R.id.sub_msg1)).getText().toString());
		TestSupport.typeOnXK(aScreen, R.id.password_edittext, "New(pass)12");
		TestSupport.typeOnXK(aScreen, R.id.vid_edittext, TestSupport.mIdn);
		TestSupport.clickOK(aScreen);
		// 0 in the result key is the owner check's success, reached with the changed password and
		// TestSupport.mIdn.
		assertEquals(0, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));

		aScreen = Robolectric.buildActivity(XecureSmartMoveCertificateToAppDataWithXK.class, new Intent().putExtra("mSrcMediaID", 101)
				.putExtra("mDstMediaID", 1401).putExtra("sign_cert_password_selected_cert_data_key", TestSupport.record(101, 0, aSubject))).setup().get();
		TestSupport.typeOnXK(aScreen, R.id.password_edittext, "New(pass)12");
		TestSupport.clickOK(aScreen);
		// The move asks for confirmation in an alert before it runs.
		TestSupport.confirmAlert();
		// 3 is the move's answer; the key now opens on medium 1401 with the password set above.
		assertEquals(3, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
		assertEquals(0, mCertMgr.verifyPassword(1401, 14, aSubject, "New(pass)12"));
	}
}
