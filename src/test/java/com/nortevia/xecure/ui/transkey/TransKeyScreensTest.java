/*
 * Builds the TransKey sign password, password change and renew, owner check, and move screens
 * directly from intents. Their extras come from TestSupport.record for a certificate made on media
 * 101. Each test types with TestSupport.typeOnTransKey and reads the screen's result intent, with
 * no OK click except to retry after a rejected entry. Tests flip
 * EnvironmentConfig.mMTransKeyEncryptionUsage between runs to take the plain or the
 * encrypted-password path. TestSupport.defaultSettings runs after each test, since that flag is
 * static.
 */
package com.nortevia.xecure.ui.transkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The TransKey keypad screens, plain and with the encrypted-password path. The keypad hands its
 * entry to the screen, which goes on by itself once every field is filled.
 */
@RunWith(RobolectricTestRunner.class)
public class TransKeyScreensTest {
	/**
	 * Checks which password a certificate opens with after a screen has changed or moved it.
	 */
	private final CertMgr mCertMgr = CertMgr.getInstance();

	@After
	public void plainKeypad() {
		TestSupport.defaultSettings();
	}

	@Test
	public void signWindowGivesThePasswordPlainOrEncryptedForTheSameCertificate() throws Exception {
		String aSubject = TestSupport.makeCert(101, "transkey", TestSupport.mPassword, 365);
		// The same intent opens both windows, so the plain and encrypted runs work on the same
		// certificate record.
		Intent aIntent = new Intent().putExtra("call_mode_key", "call_mode_sign").putExtra("sign_cert_password_media_id_key", 101)
				.putExtra("sign_cert_password_selected_cert_data_key", TestSupport.record(101, 5, aSubject));

		Activity aWindow = Robolectric.buildActivity(SignCertPasswordWindowWithTransKey.class, aIntent).setup().get();
		TestSupport.typeOnTransKey(aWindow, R.id.password_edittext, TestSupport.mPassword);
		// The screen wipes its copy once it has answered; in one process the answer shares it.
		assertEquals(TestSupport.mPassword.length(), shadowOf(aWindow).getResultIntent().getByteArrayExtra("sign_cert_password_password_key").length);
		// RESULT_OK confirms the plain run answered on the first entry.
		assertEquals(Activity.RESULT_OK, shadowOf(aWindow).getResultCode());

		// With encryption on, a wrong password is caught inside the window: it shows the error and
		// sets no result intent, leaving the window open. The right password then answers in the
		// encrypted form that assertEncryptedPasswordAnswer checks against aSubject.
		EnvironmentConfig.mMTransKeyEncryptionUsage = true;
		aWindow = Robolectric.buildActivity(SignCertPasswordWindowWithTransKey.class, aIntent).setup().get();
		TestSupport.typeOnTransKey(aWindow, R.id.password_edittext, "wrong1234!");
		assertEquals("인증서 비밀번호가 올바르지 않습니다.", TestSupport.description(aWindow));
		assertNull(shadowOf(aWindow).getResultIntent());
		TestSupport.typeOnTransKey(aWindow, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.assertEncryptedPasswordAnswer(shadowOf(aWindow).getResultIntent(), aSubject);
	}

	@Test
	public void passwordChangeAndRenew() throws Exception {
		String aSubject = TestSupport.makeCert(101, "change", TestSupport.mPassword, 365);
		Activity aScreen = Robolectric.buildActivity(XecureSmartChangePasswordWithTransKey.class, new Intent()
				.putExtra("xecure_smart_changepw_media_id_key", 101).putExtra("xecure_smart_changepw_data_key", TestSupport.record(101, 0, aSubject))).setup().get();
		TestSupport.typeOnTransKey(aScreen, R.id.password_edittext, TestSupport.mPassword);
		// The change runs once all three fields are filled. Result key 1 together with
		// verifyPassword returning 0 for newpass12 shows the stored certificate now opens with the
		// new password.
		TestSupport.typeOnTransKey(aScreen, R.id.new_password_edittext, "newpass12");
		TestSupport.typeOnTransKey(aScreen, R.id.new_password_confirm_edittext, "newpass12");
		assertEquals(1, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
		assertEquals(0, mCertMgr.verifyPassword(101, 14, aSubject, "newpass12"));

		EnvironmentConfig.mMTransKeyEncryptionUsage = true;
		// Renew mode with encryption on. The wrong current password is reported only after both
		// new-password fields are filled.
		String[] aSummary = TestSupport.record(101, 5, aSubject);
		aScreen = Robolectric.buildActivity(XecureSmartChangePasswordWithTransKey.class, new Intent().putExtra("call_mode_key", "call_mode_renew")
				.putExtra("xecure_smart_changepw_media_id_key", 101).putExtra("xecure_smart_changepw_data_key", aSummary)).setup().get();
		TestSupport.typeOnTransKey(aScreen, R.id.password_edittext, "wrong1234!");
		TestSupport.typeOnTransKey(aScreen, R.id.new_password_edittext, "renewed12!@");
		TestSupport.typeOnTransKey(aScreen, R.id.new_password_confirm_edittext, "renewed12!@");
		assertEquals("인증서 비밀번호가 올바르지 않습니다.", TestSupport.description(aScreen));
		// OK again asks for a new entry instead of trying the rejected one again.
		TestSupport.clickOK(aScreen);
		assertEquals(aScreen.getString(R.string.plugin_input_nothing), TestSupport.description(aScreen));
		// Only the current password is typed again and the new-password fields are left as typed
		// before, yet the screen answers with RESULT_OK.
		TestSupport.typeOnTransKey(aScreen, R.id.password_edittext, "newpass12");
		// The screen wipes its random value once it has answered; in one process the answer
		// shares it, so only the encrypted passwords are compared here.
		Intent aResult = shadowOf(aScreen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(aScreen).getResultCode());
		// The random value is 20 bytes long. The encrypted current and new passwords must differ,
		// as newpass12 and renewed12!@ do.
		assertEquals(20, aResult.getByteArrayExtra("sign_cert_password_random_value_key").length);
		assertNotEquals(aResult.getStringExtra("sign_cert_password_encrypted_data_key"), aResult.getStringExtra("sign_cert_password_new_encrypted_data_key"));
	}

	@Test
	public void ownerCheckAndMove() throws Exception {
		String aSubject = TestSupport.makeCert(101, "owner", TestSupport.mPassword, 365);
		// Owner check on the encrypted path: once the password and identity number are in, the
		// result key is 0.
		EnvironmentConfig.mMTransKeyEncryptionUsage = true;
		Activity aScreen = Robolectric.buildActivity(XecureSmartVerifyVidWithTransKey.class, new Intent()
				.putExtra("xecure_smart_verify_vid_media_id_key", 101).putExtra("xecure_smart_verify_vid_data_key", TestSupport.record(101, 0, aSubject))).setup().get();
		TestSupport.typeOnTransKey(aScreen, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.typeOnTransKey(aScreen, R.id.vid_edittext, TestSupport.mIdn);
		assertEquals(0, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));

		EnvironmentConfig.mMTransKeyEncryptionUsage = false;
		// Moves record 0 from media 101 to 1401 on the plain path. After the alert is confirmed,
		// the result key is 3 and the certificate on 1401 opens with the same password.
		aScreen = Robolectric.buildActivity(XecureSmartMoveCertificateToAppDataWithTransKey.class, new Intent().putExtra("mSrcMediaID", 101)
				.putExtra("mDstMediaID", 1401).putExtra("sign_cert_password_selected_cert_data_key", TestSupport.record(101, 0, aSubject))).setup().get();
		TestSupport.typeOnTransKey(aScreen, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.confirmAlert();
		assertEquals(3, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
		assertEquals(0, mCertMgr.verifyPassword(1401, 14, aSubject, TestSupport.mPassword));
	}
}
