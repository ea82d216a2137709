/*
 * Tests the basic-keypad certificate screens, each built straight from the intent extras the
 * certificate manager passes them. They cover detail, owner check, password change and renew mode,
 * move to app data, copy to the PKCS#11 token, root check and settings. Each test makes its own
 * certificate with TestSupport.makeCert, then checks the screen's result and also the store
 * afterwards through CertMgr.verifyPassword and getCertTree. changePassword fills and submits a
 * fresh change screen; loginToken plays the PKCS#11 login a caller started and hands its result
 * back to that caller.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ConfigMgr;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.MessageDigest;

/**
 * The basic-keypad certificate screens, each started as the certificate manager starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class CertScreensTest {
	/**
	 * Singleton store, read after each screen finishes to see what it changed.
	 */
	private final CertMgr mCertMgr = CertMgr.getInstance();

	@Test
	public void detailListsTheCertificateFields() throws Exception {
		String aSubject = TestSupport.makeCert(101, "detail", TestSupport.mPassword, 365);
		Activity aScreen = Robolectric.buildActivity(XecureSmartCertDetailInfo.class, new Intent()
				.putExtra("parsed_xdetail_data_key", TestSupport.record(101, 0, aSubject)).putExtra("cert_location_key", 101)).setup().get();
		assertEquals(aSubject, ((TextView) aScreen.findViewById(R.id.main_msg)).getText().toString());
		// Fields 1 to 10 less key usage and policy, which the test certificate does not have.
		assertEquals(8, ((ListView) aScreen.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void ownerCheckNeedsThePasswordAndTheOwnersNumber() throws Exception {
		String aSubject = TestSupport.makeCert(101, "owner", TestSupport.mPassword, 365);
		Intent aIntent = new Intent().putExtra("xecure_smart_verify_vid_media_id_key", 101).putExtra("xecure_smart_verify_vid_data_key", TestSupport.record(101, 0, aSubject));

		Activity aScreen = Robolectric.buildActivity(XecureSmartVerifyVid.class, aIntent).setup().get();
		String[] aRecord = TestSupport.record(101, 0, aSubject);
		// Elements 4 and 6 of the record are the two values shown after the labels on the sub
		// lines.
		assertEquals("발급자 : " + aRecord[4], ((TextView) aScreen.findViewById(R.id.sub_msg1)).getText().toString());
		assertEquals("유효기간 만료 : " + aRecord[6], ((TextView) aScreen.findViewById(R.id.sub_msg2)).getText().toString());
		TestSupport.type(aScreen, R.id.password_edittext, "wrong1234!");
		TestSupport.type(aScreen, R.id.vid_edittext, TestSupport.mIdn);
		TestSupport.clickOK(aScreen);
		assertEquals("인증서 비밀번호가 올바르지 않습니다.", TestSupport.description(aScreen));
		// A wrong password empties the password field, so the next entry typed is the whole
		// password.
		assertEquals("", ((TextView) aScreen.findViewById(R.id.password_edittext)).getText().toString());

		TestSupport.type(aScreen, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.type(aScreen, R.id.vid_edittext, "9001011234567");
		TestSupport.clickOK(aScreen);
		// The right password with an owner number other than TestSupport.mIdn ends with result
		// code 2, not RESULT_OK.
		assertEquals(2, shadowOf(aScreen).getResultCode());

		// A new screen, because the one before has already set its result and finished.
		aScreen = Robolectric.buildActivity(XecureSmartVerifyVid.class, aIntent).setup().get();
		TestSupport.type(aScreen, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.type(aScreen, R.id.vid_edittext, TestSupport.mIdn);
		TestSupport.clickOK(aScreen);
		assertEquals(Activity.RESULT_OK, shadowOf(aScreen).getResultCode());
		assertEquals(0, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
	}

	/**
	 * Builds a new screen each call, so a rule message read from it comes from this one attempt
	 * only.
	 */
	private static Activity changePassword(Intent pIntent, String pOld, String pNew, String pConfirm) {
		Activity aScreen = Robolectric.buildActivity(XecureSmartChangePassword.class, pIntent).setup().get();
		TestSupport.type(aScreen, R.id.password_edittext, pOld);
		TestSupport.type(aScreen, R.id.new_password_edittext, pNew);
		TestSupport.type(aScreen, R.id.new_password_confirm_edittext, pConfirm);
		TestSupport.clickOK(aScreen);
		return aScreen;
	}

	@Test
	public void passwordChangeReencryptsTheKey() throws Exception {
		String aSubject = TestSupport.makeCert(101, "change", TestSupport.mPassword, 365);
		Intent aIntent = new Intent().putExtra("xecure_smart_changepw_media_id_key", 101).putExtra("xecure_smart_changepw_data_key", TestSupport.record(101, 0, aSubject));

		// A four-character new password fails the length rule before the confirm is compared.
		assertEquals("비밀번호는 8자 이상이어야 합니다.", TestSupport.description(changePassword(aIntent, TestSupport.mPassword, "ab12", "ab12")));
		assertEquals("비밀번호 확인이 일치하지 않습니다.", TestSupport.description(changePassword(aIntent, TestSupport.mPassword, "newpass12", "newpass13")));
		Activity aScreen = changePassword(aIntent, TestSupport.mPassword, "newpass12", "newpass12");
		assertEquals(1, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
		// After the change the old password no longer opens the key and the new one does.
		assertNotEquals(0, mCertMgr.verifyPassword(101, 14, aSubject, TestSupport.mPassword));
		assertEquals(0, mCertMgr.verifyPassword(101, 14, aSubject, "newpass12"));

		aScreen = Robolectric.buildActivity(XecureSmartChangePassword.class, aIntent).setup().get();
		// Three wrong old passwords end the screen with RESULT_PASSWD_FAIL.
		for (int i = 0; i < 3; i++) {
			TestSupport.type(aScreen, R.id.password_edittext, "wrong1234!");
			TestSupport.clickOK(aScreen);
		}
		assertEquals(XecureSmartChangePassword.RESULT_PASSWD_FAIL, shadowOf(aScreen).getResultCode());
		assertTrue(aScreen.isFinishing());
	}

	@Test
	public void renewModeReturnsBothPasswordsUnderTheNewRules() throws Exception {
		String aSubject = TestSupport.makeCert(101, "renew", TestSupport.mPassword, 365);
		String[] aSummary = TestSupport.record(101, 5, aSubject);
		// In renew mode the new password needs letters, digits and symbols; "newpass1234" is long
		// enough but has no symbol, so it is refused.
		Intent aIntent = new Intent().putExtra("xecure_smart_changepw_media_id_key", 101).putExtra("xecure_smart_changepw_data_key", aSummary)
				.putExtra("call_mode_key", "call_mode_renew");

		assertEquals("새 비밀번호는 영문, 숫자, 특수문자를 모두 써야 합니다.",
				TestSupport.description(changePassword(aIntent, TestSupport.mPassword, "newpass1234", "newpass1234")));
		Intent aResult = shadowOf(changePassword(aIntent, TestSupport.mPassword, "newpass12!@", "newpass12!@")).getResultIntent();
		// The renew answer carries the new password and the old one in separate extras.
		assertEquals("newpass12!@", new String(aResult.getByteArrayExtra("sign_cert_password_password_key")));
		assertEquals(TestSupport.mPassword, new String(aResult.getByteArrayExtra("old_cert_password_password_key")));
	}

	@Test
	public void moveToAppDataTakesTheCertificateOffTheSDCard() throws Exception {
		String aSubject = TestSupport.makeCert(101, "move", TestSupport.mPassword, 365);
		Activity aScreen = Robolectric.buildActivity(XecureSmartMoveCertificateToAppData.class, new Intent().putExtra("mSrcMediaID", 101)
				.putExtra("mDstMediaID", 1401).putExtra("sign_cert_password_selected_cert_data_key", TestSupport.record(101, 0, aSubject))).setup().get();
		TestSupport.type(aScreen, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.clickOK(aScreen);
		TestSupport.confirmAlert();
		// 3 is the move's answer; the tree of medium 101 is then empty and the key opens on 1401
		// with the same password.
		assertEquals(3, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
		assertEquals("", mCertMgr.getCertTree(101, 2, 0, 5, "", null));
		assertEquals(0, mCertMgr.verifyPassword(1401, 14, aSubject, TestSupport.mPassword));
	}

	/**
	 * Logs in on the PKCS#11 screen the way CopyCertificate starts it and hands its answer back.
	 */
	private static void loginToken(Activity pCaller, String pPin) {
		// The start for result here is the PKCS#11 login that the caller opened.
		ShadowActivity.IntentForResult aStart = shadowOf(pCaller).getNextStartedActivityForResult();
		Activity aLogin = Robolectric.buildActivity(PKCS11Password.class, aStart.intent).setup().get();
		TestSupport.type(aLogin, R.id.input_password_edittext, pPin);
		aLogin.findViewById(R.id.input_password_ok_btn).performClick();
		// Only the result code goes back; the caller gets no data.
		shadowOf(pCaller).receiveResult(aStart.intent, shadowOf(aLogin).getResultCode(), null);
	}

	@Test
	public void copyToTheSoftwareTokenAfterItsPin() throws Exception {
		String aSubject = TestSupport.makeCert(101, "token", TestSupport.mPassword, 365);
		Intent aIntent = new Intent().putExtra("copy_cert_src_media_id_key", 101).putExtra("copy_cert_dst_media_id_key", 401)
				.putExtra("copy_cert_selected_cert_data_key", TestSupport.record(101, 0, aSubject));

		Activity aCopy = Robolectric.buildActivity(CopyCertificate.class, aIntent).setup().get();
		// The screen first asks in an alert to confirm copying to the token, and this alert is
		// confirmed before the password is typed.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cert_copy_to_pkcs11), TestSupport.confirmAlert());
		TestSupport.type(aCopy, R.id.password_edittext, "wrong1234!");
		TestSupport.clickOK(aCopy);
		loginToken(aCopy, "token1234");
		// A wrong certificate password, even after a good token login, ends the copy with code 2.
		assertEquals(2, shadowOf(aCopy).getResultCode());

		ActivityController<CopyCertificate> aTurned = Robolectric.buildActivity(CopyCertificate.class, aIntent).setup();
		TestSupport.type(aTurned.get(), R.id.password_edittext, TestSupport.mPassword);
		TestSupport.clickOK(aTurned.get());
		// The screen is turned while the token's login screen is shown.
		aCopy = aTurned.recreate().get();
		loginToken(aCopy, "token1234");
		assertEquals(Activity.RESULT_OK, shadowOf(aCopy).getResultCode());
		// Medium 401 then holds exactly one certificate.
		assertEquals(1, XDetailDataParser.parse(mCertMgr.getCertTree(401, 2, 0, 5, "", null), 3).size());

		// Built without an intent; it changes the token PIN from token1234 to token5678, so the
		// old PIN is wrong from here on.
		Activity aChange = Robolectric.buildActivity(PKCS11PasswordChange.class).setup().get();
		TestSupport.type(aChange, R.id.password_edittext, "token1234");
		TestSupport.type(aChange, R.id.new_password_edittext, "token5678");
		TestSupport.type(aChange, R.id.new_password_confirm_edittext, "token5678");
		TestSupport.clickOK(aChange);
		TestSupport.confirmAlert();
		assertEquals(Activity.RESULT_OK, shadowOf(aChange).getResultCode());

		Activity aLogin = Robolectric.buildActivity(PKCS11Password.class).setup().get();
		// The old PIN three times; each failure shows an alert that is dismissed, and the third
		// locks the token.
		for (int i = 0; i < 3; i++) {
			TestSupport.type(aLogin, R.id.input_password_edittext, "token1234");
			aLogin.findViewById(R.id.input_password_ok_btn).performClick();
			TestSupport.confirmAlert();
		}
		assertEquals(PKCS11Password.RESULT_TOKEN_LOCKED, shadowOf(aLogin).getResultCode());
		// A fresh login screen on the locked token shows the locked alert right away.
		Robolectric.buildActivity(PKCS11Password.class).setup();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pkcs11_token_is_locked),
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void rootCheckShowsTheFingerprintOfTheShippedRoot() throws Exception {
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		// Element 7 of the first trusted-store entry is its subject, which the root check takes as
		// input.
		String aRoot = XDetailDataParser.parse(mCertMgr.getCertTree(1, 0, 30, 0, "", null), 0).get(0).getValue(7);
		Activity aScreen = Robolectric.buildActivity(XecureSmartVerifyRoot.class, new Intent().putExtra("verify_root_cert_subject_rdn_key", aRoot)).setup().get();
		byte[] aDer = RuntimeEnvironment.getApplication().getAssets().open("trust/root.der").readAllBytes();
		// The screen shows the SHA-1 of the shipped root's DER as hex, so this compares it with a
		// hash of the asset.
		assertEquals(XUtil.asHex(MessageDigest.getInstance("SHA-1").digest(aDer)), ((TextView) aScreen.findViewById(R.id.hash_value)).getText().toString());
	}

	@Test
	public void settingsPersistAndMoveTheSDCardStore() throws Exception {
		// Settings is menu entry 1 and is started with request code 70300.
		ShadowActivity.IntentForResult aOpen = shadowOf(TestSupport.browserWithMenuEntry(1)).getNextStartedActivityForResult();
		assertEquals(70300, aOpen.requestCode);
		Activity aScreen = Robolectric.buildActivity(XecureSmartConfig.class, aOpen.intent).setup().get();
		aScreen.findViewById(R.id.verify_cert_destroy_config_btn).performClick();
		// A new screen must show the toggle still checked, so the setting persisted; ConfigMgr
		// reads it back as check mode 1.
		aScreen = Robolectric.buildActivity(XecureSmartConfig.class).setup().get();
		assertTrue(((ToggleButton) aScreen.findViewById(R.id.verify_cert_destroy_config_btn)).isChecked());
		assertEquals(1, new ConfigMgr().getValidChkMode());

		// A cache folder is set as the new SD card path; certificates made on medium 101 after OK
		// are written under it.
		File aCard = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");
		aScreen.findViewById(R.id.change_sdcard_path_btn).performClick();
		android.app.Dialog aDialog = ShadowDialog.getLatestDialog();
		((TextView) aDialog.findViewById(R.id.edittext)).setText(aCard.getPath());
		aDialog.findViewById(R.id.ok_btn).performClick();
		String aSubject = TestSupport.makeCert(101, "card", TestSupport.mPassword, 365);
		assertTrue(new File(aCard, "NPKI/Nortevia/USER/card/signCert.der").exists());
		// Element 2 of the first parsed record is the subject of the certificate just made.
		assertEquals(aSubject, XDetailDataParser.parse(mCertMgr.getCertTree(101, 2, 0, 5, "", null), 3).get(0).getValue(2));
	}
}
