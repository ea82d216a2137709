/*
 * Drives XecureSmart's RequestCertificate and VerifyVid calls as a page would, each on the page
 * thread through TestSupport.onPageThread, while the test fills in the screen the call opens and
 * then reads the call's integer result from the returned FutureTask. The request test registers
 * reference numbers with the CA server StandInServers starts. It then requests certificates
 * through the basic password screen and through TransKey, checks the stored certificates and their
 * passwords, and ends with a refused authorisation code. The owner test makes two certificates and
 * checks identity numbers with the basic, secure-keypad and TransKey inputs. Both tests change
 * static EnvironmentConfig flags as they go.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

/**
 * Certificate requests into the store and owner checks, called by the page through XecureWeb.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestAndOwnerTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets the XecureSmart
	 * that TestSupport.xecureWeb returns at that point.
	 */
	private final XecureSmart mXecureWeb = TestSupport.xecureWeb();

	/**
	 * Runs after each test, passed or failed, since both tests set static EnvironmentConfig flags
	 * and the owner test also sets XecureSmart.mDefaultMediaID.
	 */
	@After
	public void defaultSettings() {
		TestSupport.defaultSettings();
	}

	/**
	 * Requests a certificate for media 101 from the CA port StandInServers listens on. The test
	 * must answer the screen this call opens before it reads the task's result.
	 */
	private FutureTask<Integer> request(final String pRefNum, final String pAuthCode) {
		return TestSupport.onPageThread(() -> mXecureWeb.RequestCertificate(101, "127.0.0.1", StandInServers.mCAPort, pRefNum, pAuthCode));
	}

	/**
	 * Types the new password and its confirmation into the request window the call opened.
	 */
	private static Activity typeNewPassword(String pPassword) throws Exception {
		Activity aWindow = TestSupport.startedScreen();
		TestSupport.type(aWindow, R.id.password_confirm_edittext, pPassword);
		TestSupport.typeWithKeypad(aWindow, R.id.password_edittext, pPassword);
		return aWindow;
	}

	@Test
	public void requestsPutCertificatesOfTheCAOnTheSDCard() throws Exception {
		StandInServers.start(RuntimeEnvironment.getApplication().getCacheDir());
		// Registers three reference numbers, each with AUTH- plus itself as its code (REF1 gets
		// AUTH-REF1). This is why REF3 requested with WRONG further down is refused.
		for (String aRef : new String[] { "REF1", "REF2", "REF3" }) {
			XUtil.httpRequest("http://127.0.0.1:" + StandInServers.mCAPort + "/ca/register?ref=" + aRef + "&code=AUTH-" + aRef, new byte[0]);
		}
		FutureTask<Integer> aCall = request("REF1", "AUTH-REF1");
		// 'short1!' fails the length check first. 'nospecial123' passes the length but is refused
		// on syntax. Only TestSupport.mPassword in both fields lets OK finish the call with 0.
		Activity aWindow = typeNewPassword("short1!");
		assertEquals(aWindow.getString(R.string.newpassword_length_error), TestSupport.description(aWindow));
		TestSupport.type(aWindow, R.id.password_edittext, "nospecial123");
		TestSupport.clickOK(aWindow);
		assertEquals(aWindow.getString(R.string.newpassword_syntax_error), TestSupport.description(aWindow));
		TestSupport.type(aWindow, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.type(aWindow, R.id.password_confirm_edittext, TestSupport.mPassword);
		TestSupport.clickOK(aWindow);
		// The 30-second limit keeps a screen that never answers from hanging the test.
		assertEquals(0, (int) aCall.get(30, TimeUnit.SECONDS));

		// With the basic keypad off and TransKey plus its encryption on, the second request opens
		// the TransKey screen. That screen goes on by itself once both fields are typed, so no OK
		// is clicked.
		EnvironmentConfig.mBasicKeyUsage = false;
		EnvironmentConfig.mMTransKeyUsage = true;
		EnvironmentConfig.mMTransKeyEncryptionUsage = true;
		aCall = request("REF2", "AUTH-REF2");
		Activity aTransKey = TestSupport.startedScreen();
		TestSupport.typeOnTransKey(aTransKey, R.id.password_edittext, "renewed12!@");
		TestSupport.typeOnTransKey(aTransKey, R.id.password_confirm_edittext, "renewed12!@");
		assertEquals(0, (int) aCall.get(30, TimeUnit.SECONDS));

		String[] aPasswords = { TestSupport.mPassword, "renewed12!@" };
		int i = 0;
		// Parses media 101's certificate list, taking field 2 as the subject and field 3 as the
		// issuer. Records must come in order, REF1 then REF2, and each must open with the password
		// it was requested with. The final count of 2 shows no other certificate is stored.
		for (XDetailData aCert : XDetailDataParser.parse(CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null), 3)) {
			assertEquals("CN=REF" + (i + 1) + ",C=KR", aCert.getValue(2));
			assertEquals("CN=Nortevia Demo CA,O=Nortevia,C=KR", aCert.getValue(3));
			assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, aCert.getValue(2), aPasswords[i++]));
		}
		assertEquals(2, i);

		// The password is typed as usual, but the CA refuses the wrong code, so the call returns
		// CoreWrapper.ERR_VERIFY and CoreWrapper.getErrMsg holds the matching message.
		aCall = request("REF3", "WRONG");
		Activity aAgain = TestSupport.startedScreen();
		TestSupport.typeOnTransKey(aAgain, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.typeOnTransKey(aAgain, R.id.password_confirm_edittext, TestSupport.mPassword);
		assertEquals(CoreWrapper.ERR_VERIFY, (int) aCall.get(30, TimeUnit.SECONDS));
		assertEquals("참조번호 또는 인가코드가 올바르지 않습니다.", CoreWrapper.getErrMsg());
	}

	/**
	 * Answers the certificate password window with TestSupport.mPassword, then types pIdn with the
	 * keypad into the identity screen, and returns what VerifyVid gave.
	 */
	private int verifyVid(String pIdn) throws Exception {
		FutureTask<Integer> aCall = TestSupport.onPageThread(() -> mXecureWeb.VerifyVid("Nortevia Demo CA", 3));
		TestSupport.answerPasswordWindow(TestSupport.mPassword);
		TestSupport.typeWithKeypad(TestSupport.startedScreen(), R.id.vid_edittext, pIdn);
		return aCall.get(30, TimeUnit.SECONDS);
	}

	@Test
	public void ownerCheckWithEachKeypad() throws Exception {
		// Media 1401 holds a second certificate, the one the later checks use once mDefaultMediaID
		// is set to it.
		TestSupport.makeCert(101, "owner", TestSupport.mPassword, 365);
		TestSupport.makeCert(1401, "other owner", TestSupport.mPassword, 365);
		assertEquals(0, verifyVid(TestSupport.mIdn));
		// Another 13-digit number fails with CoreWrapper.ERR_VID and sets the owner-check failure
		// message.
		assertEquals(CoreWrapper.ERR_VID, verifyVid("8001011234568"));
		assertEquals("본인확인에 실패하였습니다.", CoreWrapper.getErrMsg());

		XecureSmart.mDefaultMediaID = 1401;
		EnvironmentConfig.mBasicKeyUsage = false;
		EnvironmentConfig.mXecureKeypadFullViewUsage = true;
		EnvironmentConfig.mXecureKeypadEncryptionUsage = true;
		// The secure keypad takes 13 digits and drops the rest.
		assertEquals(0, verifyVid(TestSupport.mIdn + "99"));

		// TransKey is switched on while the secure keypad flags from above stay set, and the check
		// must still pass with the plain 13-digit number.
		EnvironmentConfig.mMTransKeyUsage = true;
		// Plain, the TransKey window wipes its answer once given, which Robolectric hands over by
		// reference.
		EnvironmentConfig.mMTransKeyEncryptionUsage = true;
		assertEquals(0, verifyVid(TestSupport.mIdn));
	}
}
