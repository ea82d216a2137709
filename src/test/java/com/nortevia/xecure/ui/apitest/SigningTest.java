/*
 * Covers signing through the API test menu, the SignMessageConfirm blocker screen and
 * XecureSmart's SignDataCMS and VerifySignedData. openSignature goes from the menu to the
 * byte-array signature screen and returns that screen with the start-for-result it made. The tests
 * play the password window by hand and hand its answer back with receiveResult, so the screen's
 * result handler fills the text that signatureText reads. The last test signs on a worker thread
 * while the test thread answers the confirm and password screens, then verifies both the signature
 * and a copy with one byte changed.
 */
package com.nortevia.xecure.ui.apitest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.ui.crypto.SignMessageConfirm;
import com.nortevia.xecure.ui.menu.XSSAPITestMenu;
import com.nortevia.xecure.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Signing: the API test screens, the blocker screens and XecureSmart's sign and verify.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningTest {
	/**
	 * Opens the signature screen from the API test menu and presses its sign button; answers the
	 * screen and the password window it started.
	 */
	private static Object[] openSignature() {
		// Item 0 of the menu list starts the byte-array signature screen, which is built from the
		// intent that click started.
		XSSAPITestMenu aMenu = Robolectric.buildActivity(XSSAPITestMenu.class).setup().get();
		ListView aList = aMenu.getListView();
		// Lays out the list's rows; without it performItemClick has no child to click.
		shadowOf(aList).populateItems();
		shadowOf(aList).performItemClick(0);
		Activity aScreen = Robolectric.buildActivity(XSSSignatureWithByteArray.class, shadowOf(aMenu).getNextStartedActivity()).setup().get();
		TestSupport.type(aScreen, R.id.plaintext_edittext, "pay 100");
		TestSupport.clickOK(aScreen);
		// Element 0 is the Activity and element 1 the IntentForResult; callers cast each one back.
		return new Object[] { aScreen, shadowOf(aScreen).getNextStartedActivityForResult() };
	}

	private static String signatureText(Activity pScreen) {
		return ((TextView) pScreen.findViewById(R.id.signature_result_edittext)).getText().toString();
	}

	@Test
	public void apiTestMenuSignsTheTypedText() throws Exception {
		Object[] aOpened = openSignature();
		Activity aScreen = (Activity) aOpened[0];
		ShadowActivity.IntentForResult aStart = (ShadowActivity.IntentForResult) aOpened[1];
		// The screen's result handler is reached with this request code, so receiveResult below
		// must reuse the same intent.
		assertEquals(70510, aStart.requestCode);
		// The embedded key's password is not known: a certificate of the same subject, made here
		// and listed first, signs instead.
		String aSubject = aStart.intent.getStringArrayExtra("sign_cert_password_selected_cert_data_key")[2];
		TestSupport.makeCert(101, aSubject, TestSupport.mPassword, 365);
		Activity aWindow = Robolectric.buildActivity(SignCertPasswordWindow.class, aStart.intent).setup().get();
		TestSupport.type(aWindow, R.id.password_edittext, TestSupport.mPassword);
		TestSupport.clickOK(aWindow);
		assertEquals(TestSupport.mPassword, new String(shadowOf(aWindow).getResultIntent().getByteArrayExtra("sign_cert_password_password_key")));
		// Delivers the window's code and intent to the signature screen, as the platform would on
		// its return.
		shadowOf(aScreen).receiveResult(aStart.intent, shadowOf(aWindow).getResultCode(), shadowOf(aWindow).getResultIntent());
		assertEquals("pay 100", XecureSmart.getInstance().VerifySignedData(signatureText(aScreen), 0, ""));
	}

	@Test
	public void wrongPasswordsAndCancelAreShownAndTheCertificateIsRemoved() {
		Object[] aOpened = openSignature();
		Activity aScreen = (Activity) aOpened[0];
		ShadowActivity.IntentForResult aStart = (ShadowActivity.IntentForResult) aOpened[1];
		// A password-fail answer shows the failure text on the screen; the empty tree after it
		// shows that no certificate is left on medium 101.
		shadowOf(aScreen).receiveResult(aStart.intent, SignCertPasswordWindow.RESULT_PASSWD_FAIL, null);
		assertEquals("[Fail to verify password.]", signatureText(aScreen));
		assertEquals("", CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null));

		// A fresh screen and start, since the first one has already taken its result.
		aOpened = openSignature();
		aStart = (ShadowActivity.IntentForResult) aOpened[1];
		shadowOf((Activity) aOpened[0]).receiveResult(aStart.intent, Activity.RESULT_CANCELED, null);
		assertEquals("[Signature cancel.]", signatureText((Activity) aOpened[0]));
	}

	@Test
	public void confirmLeftByBackAnswersCanceled() throws Exception {
		// The returned handle is what blockerResult later reads the confirm screen's answer from.
		Object[] aBlocker = TestSupport.startBlocker(new Intent(RuntimeEnvironment.getApplication(), SignMessageConfirm.class)
				.putExtra(SignMessageConfirm.mPlainMessageKey, "pay 100"));
		Activity aConfirm = Robolectric.buildActivity(SignMessageConfirm.class, TestSupport.nextStartedActivity()).setup().get();
		assertEquals("pay 100", ((TextView) aConfirm.findViewById(R.id.SignMsgTextView)).getText().toString());
		// Leaving by Back: the platform finishes the screen (Robolectric's Back skips overrides of finish).
		aConfirm.finish();
		// The screen finished without setting a result, so the caller gets RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, TestSupport.blockerResult(aBlocker).getResultCode());
	}

	@Test
	public void signDataCMSThenVerifySignedData() throws Exception {
		String aSubject = TestSupport.makeCert(101, "signer", TestSupport.mPassword, 365);
		final AtomicReference<String> aSignature = new AtomicReference<String>();
		// SignDataCMS waits for the confirm and password screens, so it runs off the test thread;
		// the AtomicReference carries its return value back.
		Thread aThread = new Thread() {
			public void run() {
				aSignature.set(XecureSmart.getInstance().SignDataCMS("demo.example:10443:8080", "Root CA,Nortevia Demo CA", "pay 100", 0, "", 3));
			}
		};
		aThread.start();
		Activity aConfirm = Robolectric.buildActivity(SignMessageConfirm.class, TestSupport.nextStartedActivity()).setup().get();
		TestSupport.clickOK(aConfirm);
		Activity aWindow = TestSupport.answerPasswordWindow(TestSupport.mPassword);
		assertEquals(aSubject, aWindow.getIntent().getStringArrayExtra("sign_cert_password_selected_cert_data_key")[2]);
		// Waits at most 30 seconds; if signing does not finish, aSignature stays null and the
		// verify below fails.
		aThread.join(30000);

		assertEquals("pay 100", XecureSmart.getInstance().VerifySignedData(aSignature.get(), 0, ""));
		byte[] aDer = Base64.decode(aSignature.get());
		// ISO-8859-1 maps each byte to one char, so an index in aText is the same offset in aDer.
		String aText = new String(aDer, "ISO-8859-1");
		// indexOf points at the 'p' of "pay 100", so +4 is its '1'; the content becomes "pay 900"
		// while the signature is kept.
		aDer[aText.indexOf("pay 100") + 4] = '9';
		// An empty string is what VerifySignedData gives back for the altered content.
		assertEquals("", XecureSmart.getInstance().VerifySignedData(Base64.encodeToString(aDer), 0, ""));
	}
}
