/*
 * Runs the USIM copy, delete, detail, owner check and signing screens once per input kind. An
 * index picks both the screen class from an array and the typing path in enter and ok. onUsim
 * writes two certificates to the USIM only while it holds none and builds the intent a screen
 * receives, and delivered passes that intent through a Parcel. Several screens meet a refused
 * bind. behindTheBind waits for the refusal toast, then calls each public SmartUsimListener field
 * with a success result so the job continues. Tests count the USIM's certificates between steps,
 * so the order of steps within a test matters.
 */
package com.nortevia.xecure.usim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimListener;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.keypad.CopyCertToUsimWithXK;
import com.nortevia.xecure.keypad.UsimCertDeleteWithXK;
import com.nortevia.xecure.keypad.UsimCertVerifyOwnerWithXK;
import com.nortevia.xecure.keypad.UsimSignCertPasswordWindowWithXK;
import com.nortevia.xecure.ui.transkey.CopyCertToUsimWithTranskey;
import com.nortevia.xecure.ui.transkey.UsimCertDeleteWithTranskey;
import com.nortevia.xecure.ui.transkey.UsimCertVerifyOwnerWithTranskey;
import com.nortevia.xecure.ui.transkey.UsimSignCertPasswordWindowWithTranskey;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailDataParser;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Signature;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The USIM jobs with each keypad (0 basic, 1 TransKey, 2 secure keypad). The bind is the
 * carrier's licence server and is refused; each job goes on behind it, as the bind's success
 * would have carried it.
 */
@RunWith(RobolectricTestRunner.class)
public class UsimTest {
	/**
	 * PIN the certificates are written under in onUsim. Screens given it succeed, and 9999 serves
	 * as the wrong PIN.
	 */
	private static final String mPin = "1234";

	@Before
	public void keypadInTheScreen() {
		// The secure keypad shows inside the screen for every test. TestSupport.defaultSettings
		// runs after each test because tests also set other static flags.
		EnvironmentConfig.mXecureKeypadNormalViewUsage = true;
	}

	@After
	public void defaultSettings() {
		TestSupport.defaultSettings();
	}

	/**
	 * 0 types plainly, 1 uses TransKey, and any other value the secure keypad. The same index
	 * picks the screen class in each test's array.
	 */
	private static void enter(int pKeypad, Activity pScreen, int pFieldId, String pText) {
		if (pKeypad == 0) {
			TestSupport.type(pScreen, pFieldId, pText);
		} else if (pKeypad == 1) {
			TestSupport.typeOnTransKey(pScreen, pFieldId, pText);
		} else {
			TestSupport.typeOnXK(pScreen, pFieldId, pText);
		}
	}

	/**
	 * OK on the basic and secure keypads; the TransKey screens go on by themselves once filled.
	 */
	private static void ok(int pKeypad, Activity pScreen) {
		if (pKeypad != 1) {
			TestSupport.clickOK(pScreen);
		}
	}

	/**
	 * Gives -1 when the result intent lacks the key.
	 */
	private static int resultKey(Activity pScreen) {
		return shadowOf(pScreen).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1);
	}

	private static SmartUsim usim() {
		// A new Activity is built on each call, yet certificate counts carry over between calls in
		// one test, as the counts asserted below show.
		return SmartUsim.getInstance(Robolectric.buildActivity(Activity.class).get(), null, "www.vendor.example", "cpCode", 2);
	}

	/**
	 * The USIM holding certificates for "first" and "second", and the intent that opens a USIM
	 * screen on pPosition as the certificate manager's panel does.
	 */
	private static Intent onUsim(int pPosition) throws Exception {
		SmartUsim aUsim = usim();
		// Writes only when the USIM is empty, so later calls reuse the two certificates. Each is
		// made on media 1401 and written with its raw certificate, raw key and password under
		// mPin.
		if (aUsim.getCertCount() == 0) {
			for (String aName : new String[] { "first", "second" }) {
				String aSubject = TestSupport.makeCert(1401, aName, TestSupport.mPassword, 365);
				aUsim.writeCertUsim(mPin.getBytes(), CoreWrapper.getExportRawSignCert(1401, aSubject), CoreWrapper.getExportRawSignKey(1401, aSubject),
						TestSupport.mPassword.getBytes());
			}
		}
		UsimUtil.setUsim(aUsim);
		// Parses the USIM's certificate list and takes the record at pPosition. The tests use
		// field 2 as the text the detail screen shows and field 7 as the subject exported from
		// media 1401.
		String[] aRecord = XDetailDataParser.parse(UsimUtil.ConvertDreamCertToXS(aUsim.getCertCount()), 4).get(pPosition).getValueArray();
		return new Intent().putExtra("SmartUsim", new SmartUsimParcelable(aUsim)).putExtra("Position", pPosition)
				.putExtra("parsed_xdetail_data_key", aRecord).putExtra("sign_plain_text_data", "pay 100");
	}

	/**
	 * pIntent as the started screen gets it: through a parcel, after another screen wrapped the
	 * other vendor's USIM.
	 */
	private static Intent delivered(Intent pIntent) {
		// Wraps a SmartUsim got with 1 as its last argument in SmartUsimParcelable, as another
		// screen would, before the intent is written to a Parcel and read back from position 0.
		new SmartUsimParcelable(SmartUsim.getInstance(Robolectric.buildActivity(Activity.class).get(), null, "www.vendor.example", "cpCode", 1));
		Parcel aParcel = Parcel.obtain();
		pIntent.writeToParcel(aParcel, 0);
		aParcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(aParcel);
	}

	private static void behindTheBind(Activity pScreen) throws Exception {
		// Idling the main looper lets the refusal toast appear. Each public SmartUsimListener
		// field of the screen then gets result 1 with a zero result code, and the alert that
		// follows is confirmed.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("바인드 실패"));
		for (Field aField : pScreen.getClass().getFields()) {
			if (aField.getType() == SmartUsimListener.class) {
				((SmartUsimListener) aField.get(pScreen)).onSmartUsimResult(1, new SmartUsimResultCode(0, 0));
			}
		}
		TestSupport.confirmAlert();
	}

	/**
	 * Copies with each keypad; pRemoved: the certificate's files are gone when the copy runs.
	 */
	private static Activity copy(int pKeypad, String pSubject, boolean pRemoved) throws Exception {
		Class<?>[] aScreens = { CopyCertToUsim.class, CopyCertToUsimWithTranskey.class, CopyCertToUsimWithXK.class };
		// The source is record 0 on media 101. The PIN goes in the USIM field and the certificate
		// password in the field below it.
		Activity aScreen = (Activity) Robolectric.buildActivity(aScreens[pKeypad].asSubclass(Activity.class), new Intent().putExtra("mSrcMediaID", 101)
				.putExtra("sign_cert_password_selected_cert_data_key", TestSupport.record(101, 0, pSubject))).setup().get();
		enter(pKeypad, aScreen, R.id.smart_password_edittext, mPin);
		enter(pKeypad, aScreen, R.id.password_edittext, TestSupport.mPassword);
		ok(pKeypad, aScreen);
		// Deleting after OK but before the bind is answered makes the copy reach its file read
		// with the files already gone.
		if (pRemoved) {
			CertMgr.getInstance().deleteCertificateWithSubjectDN(101, 3, pSubject);
		}
		behindTheBind(aScreen);
		// Runs only when the copy started the USIM join screen for a result. Its first touchable
		// is clicked and its result code is fed back to the copy screen.
		ShadowActivity.IntentForResult aJoin = shadowOf(aScreen).getNextStartedActivityForResult();
		if (aJoin != null) {
			Activity aJoinScreen = Robolectric.buildActivity(com.consortium.smartusim.SmartUsimActivity.class, aJoin.intent).setup().get();
			aJoinScreen.getWindow().getDecorView().getTouchables().get(0).performClick();
			shadowOf(aScreen).receiveResult(aJoin.intent, shadowOf(aJoinScreen).getResultCode(), null);
		}
		return aScreen;
	}

	@Test
	public void copyWritesTheCertificateOnceWithEachKeypad() throws Exception {
		// The last run: the secure keypad handing the certificate password encrypted.
		for (int aRun = 0; aRun < 4; aRun++) {
			// Runs 0 to 2 use keypads 0 to 2. Run 3 uses keypad 2 again, this time with encryption
			// on. Each run makes new certificates, so the USIM count grows by one per run.
			int aKeypad = Math.min(aRun, 2);
			EnvironmentConfig.mXecureKeypadEncryptionUsage = aRun == 3;
			String aSubject = TestSupport.makeCert(101, "copy" + aRun, TestSupport.mPassword, 365);
			// A first copy gives result 6 and one more certificate. The same certificate again
			// gives 7 and no new entry. A certificate deleted before the read gives the read error
			// and RESULT_PASSWD_FAIL, leaving the count unchanged.
			assertEquals(6, resultKey(copy(aKeypad, aSubject, false)));
			assertEquals(aRun + 1, usim().getCertCount());
			assertEquals(7, resultKey(copy(aKeypad, aSubject, false)));
			Activity aScreen = copy(aKeypad, TestSupport.makeCert(101, "gone" + aRun, TestSupport.mPassword, 365), true);
			assertEquals("인증서 파일 읽기에 실패하였습니다.", TestSupport.description(aScreen));
			assertEquals(CopyCertToUsim.RESULT_PASSWD_FAIL, shadowOf(aScreen).getResultCode());
			assertEquals(aRun + 1, usim().getCertCount());
		}
	}

	@Test
	public void detailShowsTheUsimCertificate() throws Exception {
		Activity aScreen = Robolectric.buildActivity(UsimCertSeeDetailInfo.class, onUsim(1)).setup().get();
		// The second onUsim(1) call reuses the written certificates, so its record matches the one
		// shown. The detail list has 7 rows.
		assertEquals(onUsim(1).getStringArrayExtra("parsed_xdetail_data_key")[2], ((TextView) aScreen.findViewById(R.id.main_msg)).getText().toString());
		assertEquals(7, ((ListView) aScreen.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void deleteWithEachKeypad() throws Exception {
		Class<?>[] aScreens = { UsimCertDelete.class, UsimCertDeleteWithTranskey.class, UsimCertDeleteWithXK.class };
		// A wrong PIN on the basic screen shows the incorrect-PIN message and deletes nothing.
		Activity aScreen = (Activity) Robolectric.buildActivity(aScreens[0].asSubclass(Activity.class), onUsim(0)).setup().get();
		enter(0, aScreen, R.id.smart_password_edittext, "9999");
		ok(0, aScreen);
		assertEquals(aScreen.getString(R.string.message_password_pin_incorrect), TestSupport.description(aScreen));
		// The loop covers keypads 0 and 1 only, each deleting position 0 through a parcelled
		// intent, and the two deletes empty the USIM. The secure keypad run then gets two fresh
		// certificates from onUsim(1), deletes one, and leaves a count of 1.
		for (int aKeypad = 0; aKeypad < 2; aKeypad++) {
			aScreen = (Activity) Robolectric.buildActivity(aScreens[aKeypad].asSubclass(Activity.class), delivered(onUsim(0))).setup().get();
			enter(aKeypad, aScreen, R.id.smart_password_edittext, mPin);
			ok(aKeypad, aScreen);
			assertEquals(8, resultKey(aScreen));
		}
		assertEquals(0, usim().getCertCount());
		aScreen = (Activity) Robolectric.buildActivity(aScreens[2].asSubclass(Activity.class), onUsim(1)).setup().get();
		enter(2, aScreen, R.id.smart_password_edittext, mPin);
		ok(2, aScreen);
		assertEquals(8, resultKey(aScreen));
		assertEquals(1, usim().getCertCount());
	}

	@Test
	public void ownerCheckWithEachKeypad() throws Exception {
		Class<?>[] aScreens = { UsimCertVerifyOwner.class, UsimCertVerifyOwnerWithTranskey.class, UsimCertVerifyOwnerWithXK.class };
		for (int aKeypad = 0; aKeypad < 3; aKeypad++) {
			Activity aScreen = (Activity) Robolectric.buildActivity(aScreens[aKeypad].asSubclass(Activity.class), onUsim(1)).setup().get();
			enter(aKeypad, aScreen, R.id.smart_password_edittext, mPin);
			// The basic screen gets a different number and reports 11. The TransKey and secure
			// keypad screens get TestSupport.mIdn and report 10.
			enter(aKeypad, aScreen, R.id.vid_edittext, aKeypad == 0 ? "9001011234567" : TestSupport.mIdn);
			ok(aKeypad, aScreen);
			assertEquals(aKeypad == 0 ? 11 : 10, resultKey(aScreen));
		}
	}

	@Test
	public void signingWithEachKeypadAndThreeWrongPins() throws Exception {
		Class<?>[] aScreens = { UsimSignCertPasswordWindow.class, UsimSignCertPasswordWindowWithTranskey.class, UsimSignCertPasswordWindowWithXK.class };
		for (int aKeypad = 0; aKeypad < 3; aKeypad++) {
			Activity aScreen = (Activity) Robolectric.buildActivity(aScreens[aKeypad].asSubclass(Activity.class), onUsim(0)).setup().get();
			enter(aKeypad, aScreen, R.id.smart_password_edittext, mPin);
			ok(aKeypad, aScreen);
			// The signature comes back as 256 uppercase hexadecimal characters, that is 128 bytes.
			assertTrue(shadowOf(aScreen).getResultIntent().getStringExtra("sign_usim_cert_result").matches("[0-9A-F]{256}"));
			// A window opened again holds no PIN of the one before.
			aScreen = (Activity) Robolectric.buildActivity(aScreens[aKeypad].asSubclass(Activity.class), onUsim(0)).setup().get();
			TestSupport.clickOK(aScreen);
			assertEquals(aScreen.getString(R.string.plugin_input_nothing), TestSupport.description(aScreen));
		}
		// Three wrong PINs in a row on the basic window end it with RESULT_PASSWD_FAIL.
		Activity aScreen = Robolectric.buildActivity(UsimSignCertPasswordWindow.class, onUsim(0)).setup().get();
		for (int i = 0; i < 3; i++) {
			enter(0, aScreen, R.id.smart_password_edittext, "9999");
			ok(0, aScreen);
		}
		assertEquals(UsimSignCertPasswordWindow.RESULT_PASSWD_FAIL, shadowOf(aScreen).getResultCode());
	}

	@Test
	public void signDataCMSOnTheUsimEndsAtTheRefusedBindAndSignsBehindIt() throws Exception {
		// Writes the USIM certificates. The test then signs with mDefaultMediaID set to 901, which
		// the test name places on the USIM.
		onUsim(0);
		XecureSmart.mDefaultMediaID = 901;
		final XecureSmart aXecureWeb = TestSupport.xecureWeb();
		for (boolean aBehind : new boolean[] { false, true }) {
			FutureTask<String> aCall = TestSupport.onPageThread(() -> aXecureWeb.SignDataCMS("", "Nortevia Demo CA", "pay 100", 0, "", 3));
			// OK without running the main looper, which holds the refusal: behind the bind, its
			// success is heard first.
			TestSupport.startedScreen().findViewById(R.id.top_right_button).performClick();
			// Loops until the call ends or another screen starts, pausing 20 ms per pass. Without
			// aBehind, idling the main looper delivers the refusal, so the call returns empty with
			// the bind error. With aBehind, the success result goes straight to the XecureSmart
			// listener on each pass.
			while (!aCall.isDone() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
				if (aBehind) {
					aXecureWeb.mSmartUsimListener.onSmartUsimResult(1, new SmartUsimResultCode(0, 0));
				} else {
					shadowOf(Looper.getMainLooper()).idle();
				}
				Thread.sleep(20);
			}
			if (!aBehind) {
				assertEquals("", aCall.get(30, TimeUnit.SECONDS));
				assertEquals("바인드 실패공통 /Vendor 코드 : 4001(4001)", CoreWrapper.getErrMsg());
				continue;
			}
			// The USIM password window gets the PIN through plain typing and OK.
			TestSupport.answerPasswordWindow(pWindow -> {
				enter(0, pWindow, R.id.smart_password_edittext, mPin);
				ok(0, pWindow);
				return pWindow;
			});
			// Checks the hex result as an SHA256withRSA signature over 'pay 100'. The public key
			// comes from the USIM's record 0 certificate, read back from media 1401 by its field 7
			// subject.
			Signature aSignature = Signature.getInstance("SHA256withRSA");
			aSignature.initVerify(new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(
					CoreWrapper.getExportRawSignCert(1401, onUsim(0).getStringArrayExtra("parsed_xdetail_data_key")[7]))));
			aSignature.update("pay 100".getBytes());
			assertTrue(aSignature.verify(Hex.decode(aCall.get(30, TimeUnit.SECONDS))));
		}
	}
}
