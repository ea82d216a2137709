package com.nortevia.xecure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.util.BlockerActivity;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecurekeypad.XKKeypadActivity;
import com.softsecurity.transkey.TransKeyActivity;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.security.auth.x500.X500Principal;

import standin.StandInServers;

/**
 * Helpers shared by the tests.
 */
public class TestSupport {
	public static final String mPassword = "qwer1234!@";
	public static final String mIdn = "8001011234567";

	/**
	 * Runs the main looper until an activity start is recorded, for starts made by worker threads.
	 */
	public static Intent nextStartedActivity() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent aIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (aIntent != null) {
				return aIntent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no activity was started");
	}

	/**
	 * A user certificate issued by the test CA for pDays days (negative: expired), stored in the
	 * NPKI format on pMediaID with its key under pPassword, carrying the identity data for mIdn.
	 * Answers the subject DN.
	 */
	public static String makeCert(int pMediaID, String pName, String pPassword, int pDays) throws Exception {
		RSAKeyPairGenerator aGenerator = new RSAKeyPairGenerator();
		aGenerator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 80));
		AsymmetricCipherKeyPair aKeyPair = aGenerator.generateKeyPair();
		byte[] aRandom = new byte[20];
		new SecureRandom().nextBytes(aRandom);

		MessageDigest aSha256 = MessageDigest.getInstance("SHA-256");
		aSha256.update(mIdn.getBytes());
		byte[] aVid = aSha256.digest(aSha256.digest(aRandom));
		AlgorithmIdentifier aHash = new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256");
		DERSequence aVidInfo = new DERSequence(new ASN1EncodableVector() {{
			add(aHash);
			add(new DERTaggedObject(true, 0, new DEROctetString(aVid)));
		}});
		DERSequence aIdentity = new DERSequence(new ASN1EncodableVector() {{
			add(new DERUTF8String(pName));
			add(new DERSequence(new DERSequence(new ASN1EncodableVector() {{
				add(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.1"));
				add(aVidInfo);
			}})));
		}});
		DERSequence aOtherName = new DERSequence(new ASN1EncodableVector() {{
			add(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"));
			add(new DERTaggedObject(true, 0, aIdentity));
		}});
		Extension aSan = new Extension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.otherName, aOtherName)).getEncoded());
		// A name with "=" is a whole DN, written as the store shows it (most specific RDN first).
		X500Name aSubject = X500Name.getInstance(new X500Principal(pName.contains("=") ? pName : "CN=" + pName + ",OU=personal,O=Nortevia,C=KR").getEncoded());
		X509CertificateHolder aCert = StandInServers.issue(aSubject,
				SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(aKeyPair.getPublic()), pDays, new Extension[] { aSan });

		PrivateKeyInfo aPlain = PrivateKeyInfoFactory.createPrivateKeyInfo(aKeyPair.getPrivate());
		PrivateKeyInfo aKey = new PrivateKeyInfo(aPlain.getPrivateKeyAlgorithm(), aPlain.parsePrivateKey(),
				new DERSet(new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(aRandom)))));
		CoreWrapper.storeCert(pMediaID, aCert.getEncoded(), CoreWrapper.encryptKey(aKey, pPassword.getBytes()));
		return CoreWrapper.getDN(aCert.getSubject());
	}

	/**
	 * The values of the record (format 5 summary, 0 detail) of a stored certificate, as the
	 * certificate lists hand them to the screens.
	 */
	public static String[] record(int pMediaID, int pFormat, String pSubjectDN) {
		return XDetailDataParser.parse(CertMgr.getInstance().getCertTree(pMediaID, 2, 14, pFormat, pSubjectDN, null), 0).get(0).getValueArray();
	}

	/**
	 * The main screen with slide menu entry pIndex as its first button, that button pressed.
	 */
	public static TBrowser browserWithMenuEntry(int pIndex) {
		int aSaved = EnvironmentConfig.mSlideMenuButtons[0];
		EnvironmentConfig.mSlideMenuButtons[0] = pIndex;
		TBrowser aBrowser = Robolectric.buildActivity(TBrowser.class).setup().get();
		EnvironmentConfig.mSlideMenuButtons[0] = aSaved;
		clickMenu(aBrowser, 0);
		return aBrowser;
	}

	/**
	 * Presses button pButton of the screen's open slide menu.
	 */
	public static void clickMenu(Activity pScreen, int pButton) {
		GridView aGrid = (GridView) ((ViewGroup) pScreen.findViewById(R.id.menu_layout)).getChildAt(0);
		aGrid.getAdapter().getView(pButton, null, aGrid).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks a password window's sign answer in the encrypted form: it decrypts to mPassword with
	 * its random value, and the engine takes it as it takes the plain password.
	 */
	public static void assertEncryptedPasswordAnswer(Intent pResult, String pSubjectDN) {
		byte[] aRandom = pResult.getByteArrayExtra("sign_cert_password_random_value_key");
		String aEncrypted = pResult.getStringExtra("sign_cert_password_encrypted_data_key");
		assertEquals(mPassword, new String(CoreWrapper.decryptPassword(aRandom, aEncrypted)));
		assertEquals(CertMgr.getInstance().verifyPassword(101, 14, pSubjectDN, mPassword),
				CertMgr.getInstance().verifyPassword(101, pSubjectDN, aRandom, aEncrypted));
	}

	public static void type(Activity pActivity, int pId, String pText) {
		((TextView) pActivity.findViewById(pId)).setText(pText);
	}

	public static void clickOK(Activity pActivity) {
		pActivity.findViewById(R.id.top_right_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The text the screen's XTopView describes.
	 */
	public static String description(Activity pActivity) {
		return ((TextView) pActivity.findViewById(R.id.top_desc_text)).getText().toString();
	}

	/**
	 * Presses the positive button of the alert shown last, and answers its message.
	 */
	public static String confirmAlert() {
		AlertDialog aDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String aMessage = shadowOf(aDialog).getMessage().toString();
		aDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return aMessage;
	}

	/**
	 * Drops the starts recorded so far, so that the next one read is the one that follows.
	 */
	private static void forgetStarts(Activity pHost) {
		while (shadowOf(pHost).getNextStartedActivityForResult() != null) {
			// started before
		}
	}

	/**
	 * Drops the application's starts recorded so far (a screen's starts are recorded there too).
	 */
	private static void forgetAppStarts() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// started before
		}
	}

	/**
	 * Types pText on the TransKey keypad that tapping field pFieldId of pHost opens, and hands the
	 * keypad's answer back to pHost.
	 */
	public static void typeOnTransKey(Activity pHost, int pFieldId, String pText) {
		forgetStarts(pHost);
		pHost.findViewById(pFieldId).performClick();
		forgetAppStarts();
		ShadowActivity.IntentForResult aStart = shadowOf(pHost).getNextStartedActivityForResult();
		Activity aKeypad = Robolectric.buildActivity(TransKeyActivity.class, aStart.intent).setup().get();
		ViewGroup aLayout = (ViewGroup) ((ViewGroup) aKeypad.findViewById(android.R.id.content)).getChildAt(0);
		((TextView) aLayout.getChildAt(1)).setText(pText);
		aLayout.getChildAt(2).performClick();
		shadowOf(pHost).receiveResult(aStart.intent, shadowOf(aKeypad).getResultCode(), shadowOf(aKeypad).getResultIntent());
	}

	/**
	 * Types pText on the secure keypad that tapping field pFieldId of pHost opens, in the host's
	 * keypad area (normal view) or on the keypad's own screen (full view).
	 */
	public static void typeOnXK(Activity pHost, int pFieldId, String pText) {
		forgetStarts(pHost);
		pHost.findViewById(pFieldId).performClick();
		forgetAppStarts();
		ShadowActivity.IntentForResult aStart = shadowOf(pHost).getNextStartedActivityForResult();
		Activity aKeypad = aStart == null ? pHost : Robolectric.buildActivity(XKKeypadActivity.class, aStart.intent).setup().get();
		// The keypad's own screen is closed with its done key; the normal view needs none. A key
		// not on the keypad is behind its shift.
		for (String aKey : (aStart == null ? pText : pText + "\n").split("")) {
			if (!pressKey(aKeypad, aKey)) {
				pressKey(aKeypad, "⇧");
				pressKey(aKeypad, aKey);
			}
		}
		if (aStart != null) {
			shadowOf(pHost).receiveResult(aStart.intent, shadowOf(aKeypad).getResultCode(), null);
		}
	}

	private static boolean pressKey(Activity pKeypad, String pKey) {
		for (View aView : pKeypad.getWindow().getDecorView().getTouchables()) {
			String aText = aView instanceof Button ? ((Button) aView).getText().toString() : null;
			if (pKey.equals(aText) || ("\n".equals(pKey) && ("확인".equals(aText) || "입력".equals(aText)))) {
				aView.performClick();
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts pIntent through BlockerActivityUtil on a worker thread, as the engine does; answers
	 * the waiting thread and the result it will fill, after the screen was started.
	 */
	public static Object[] startBlocker(final Intent pIntent) {
		forgetAppStarts();
		final BlockerActivityResult[] aResult = new BlockerActivityResult[1];
		Thread aThread = new Thread() {
			public void run() {
				aResult[0] = BlockerActivityUtil.startBlockerActivity(RuntimeEnvironment.getApplication(), pIntent);
			}
		};
		aThread.start();
		return new Object[] { aThread, aResult };
	}

	/**
	 * Waits for the thread of startBlocker and answers the result it got.
	 */
	public static BlockerActivityResult blockerResult(Object[] pBlocker) throws InterruptedException {
		((Thread) pBlocker[0]).join(30000);
		return ((BlockerActivityResult[]) pBlocker[1])[0];
	}

	/**
	 * The main screen's XecureWeb object, as its page has it.
	 */
	public static XecureSmart xecureWeb() {
		TBrowser aBrowser = Robolectric.buildActivity(TBrowser.class).setup().get();
		return (XecureSmart) shadowOf((WebView) aBrowser.findViewById(R.id.t_browser_webview)).getJavascriptInterface("XecureWeb");
	}

	/**
	 * Runs pCall on a worker thread, as the page calls XecureWeb; get() waits for its answer.
	 */
	public static <T> FutureTask<T> onPageThread(Callable<T> pCall) {
		FutureTask<T> aTask = new FutureTask<T>(pCall);
		new Thread(aTask).start();
		return aTask;
	}

	/**
	 * Builds the screen of the activity start recorded next.
	 */
	public static Activity startedScreen() throws Exception {
		Intent aIntent = nextStartedActivity();
		return Robolectric.buildActivity(Class.forName(aIntent.getComponent().getClassName()).asSubclass(Activity.class), aIntent).setup().get();
	}

	/**
	 * Types pText into field pId with the keypad in use and presses OK where the keypad does not
	 * answer by itself (TransKey does).
	 */
	public static void typeWithKeypad(Activity pScreen, int pId, String pText) {
		if (EnvironmentConfig.mBasicKeyUsage) {
			type(pScreen, pId, pText);
		} else if (EnvironmentConfig.mMTransKeyUsage) {
			typeOnTransKey(pScreen, pId, pText);
			return;
		} else {
			typeOnXK(pScreen, pId, pText);
		}
		clickOK(pScreen);
	}

	/**
	 * What answers a password window: given the window, it works the window and answers the
	 * screen whose result goes back to the window's caller.
	 */
	public interface WindowWork {
		Activity answer(Activity pWindow) throws Exception;
	}

	/**
	 * Works the password window that a call opened through BlockerActivity with pWork and hands
	 * the answer to the host; answers the window.
	 */
	public static Activity answerPasswordWindow(WindowWork pWork) throws Exception {
		Activity aHost = Robolectric.buildActivity(BlockerActivity.class, nextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult aStart = shadowOf(aHost).getNextStartedActivityForResult();
		// The host's start is also the application's next one.
		Activity aWindow = startedScreen();
		Activity aAnswer = pWork.answer(aWindow);
		shadowOf(aHost).receiveResult(aStart.intent, shadowOf(aAnswer).getResultCode(), shadowOf(aAnswer).getResultIntent());
		return aWindow;
	}

	/**
	 * Answers the password window that a call opened with pPassword, typed with the keypad in use.
	 */
	public static Activity answerPasswordWindow(final String pPassword) throws Exception {
		return answerPasswordWindow(pWindow -> {
			typeWithKeypad(pWindow, R.id.password_edittext, pPassword);
			return pWindow;
		});
	}

	/**
	 * Puts the keypad and signing medium back to the build's settings.
	 */
	public static void defaultSettings() {
		EnvironmentConfig.mBasicKeyUsage = true;
		EnvironmentConfig.mMTransKeyUsage = false;
		EnvironmentConfig.mMTransKeyEncryptionUsage = false;
		EnvironmentConfig.mXecureKeypadFullViewUsage = false;
		EnvironmentConfig.mXecureKeypadNormalViewUsage = false;
		EnvironmentConfig.mXecureKeypadEncryptionUsage = false;
		XecureSmart.mDefaultMediaID = 101;
	}

	/**
	 * Builds the progress screen pScreen that was started last and runs it until it finishes;
	 * pCancel presses its cancel button first.
	 */
	public static void runProgress(Class<? extends Activity> pScreen, boolean pCancel) throws Exception {
		Activity aScreen = Robolectric.buildActivity(pScreen, nextStartedActivity()).setup().get();
		if (pCancel) {
			aScreen.findViewById(R.id.file_progress_cancel_btn).performClick();
		}
		waitFor(() -> aScreen.isFinishing());
	}

	/**
	 * Runs the main looper until pDone holds, for work on other threads; 30 s at most.
	 */
	public static void waitFor(Callable<Boolean> pDone) throws Exception {
		for (int i = 0; i < 1500 && !pDone.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
