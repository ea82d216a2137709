/*
 * Drives the certificate export through the password window in four call modes and checks what
 * each hands back. export runs ExportCertificate on the page thread as a FutureTask. Each test
 * first answers the window with TestSupport.answerPasswordWindow and only then waits up to 30
 * seconds for the task's result code. The last test calls YessignApplicationUtil directly and
 * checks that its trusted-application list is refused when tampered with and that a package not on
 * the list is refused.
 */
package com.nortevia.xecure.yessign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

/**
 * The password window's export modes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	private final XecureSmart mXecureWeb = TestSupport.xecureWeb();

	/**
	 * Runs after each test because certShare changes XecureSmart.mDefaultMediaID, and a leftover
	 * setting would change the tests that follow.
	 */
	@After
	public void defaultSettings() {
		TestSupport.defaultSettings();
	}

	private FutureTask<Integer> export(final String pCallMode) {
		// The caller gets the future at once while the window is still open, so answering it must
		// happen before get is called.
		return TestSupport.onPageThread(() -> mXecureWeb.ExportCertificate("Nortevia Demo CA", pCallMode, 3));
	}

	@Test
	public void exportToTheYessignAppEndsInTheRefusalOfItsTrustedList() throws Exception {
		TestSupport.makeCert(101, "export", TestSupport.mPassword, 365);
		FutureTask<Integer> aCall = export(SignCertPasswordWindow.mCallModeExportCertificate);
		TestSupport.answerPasswordWindow(pWindow -> {
			TestSupport.typeWithKeypad(pWindow, R.id.password_edittext, TestSupport.mPassword);
			// Entering the right password makes the window start another screen for a result, and
			// that request is read back here.
			ShadowActivity.IntentForResult aStart = shadowOf(pWindow).getNextStartedActivityForResult();
			assertEquals(72900, aStart.requestCode);
			Activity aConnect = TestSupport.startedScreen();
			TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
			assertTrue(TestSupport.confirmAlert().startsWith(aConnect.getString(R.string.message_fail_fetch_trusted_app_list)));
			// The connect screen's result code is passed back to the window by hand, and that
			// result is what ends the call with RESULT_CANCELED.
			shadowOf(pWindow).receiveResult(aStart.intent, shadowOf(aConnect).getResultCode(), null);
			return pWindow;
		});
		assertEquals(Activity.RESULT_CANCELED, (int) aCall.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void exportExKeepsTheVerifiedCertificate() throws Exception {
		String aSubject = TestSupport.makeCert(101, "export ex", TestSupport.mPassword, 365);
		FutureTask<Integer> aCall = export(SignCertPasswordWindow.mCallModeExportCertificateEX);
		TestSupport.answerPasswordWindow(TestSupport.mPassword);
		assertEquals(SignCertPasswordWindow.RESULT_VERIFY_PASSWORD_OK, (int) aCall.get(30, TimeUnit.SECONDS));
		// In EX mode the verified certificate is kept in a static field, so it is read by
		// reflection with a null owner, and value 2 of the record is its subject.
		Field aKept = ExportCertificateToYessign.class.getDeclaredField("mCertificate");
		aKept.setAccessible(true);
		assertEquals(aSubject, ((XDetailData) aKept.get(null)).getValue(2));
	}

	@Test
	public void certShareGivesThePCTheCertificateAndKeyOfTheShownNumber() throws Exception {
		// Starts the local servers that receive the upload and that the fetch below reads from.
		StandInServers.start(RuntimeEnvironment.getApplication().getCacheDir());
		TestSupport.makeCert(101, "first", TestSupport.mPassword, 365);
		final String aSubject = TestSupport.makeCert(1401, "second", TestSupport.mPassword, 365);
		// The default media is set to 1401 so that the second certificate, rather than the one on
		// media 101, is the one expected in the upload.
		XecureSmart.mDefaultMediaID = 1401;
		FutureTask<Integer> aCall = export(SignCertPasswordWindow.mCallModeExportCertificateByCertShare);
		// A one-element array lets the lambda hand the number view back out to the test.
		final TextView[] aNumber = new TextView[1];
		TestSupport.answerPasswordWindow(pWindow -> {
			TestSupport.typeWithKeypad(pWindow, R.id.password_edittext, TestSupport.mPassword);
			// The share screen's answer is forwarded to the window's caller.
			Activity aShare = TestSupport.startedScreen();
			aNumber[0] = (TextView) aShare.findViewById(R.id.certshare_number);
			// The number shows up only once the share screen has an answer, so the test waits for
			// it before pressing OK.
			TestSupport.waitFor(() -> aNumber[0].getText().length() > 0);
			TestSupport.clickOK(aShare);
			return aShare;
		});
		assertEquals(Activity.RESULT_OK, (int) aCall.get(30, TimeUnit.SECONDS));
		// The shown text has the form "label : number", and the part after " : " is the id the
		// upload was stored under.
		String aUploaded = new String(XUtil.httpRequest("https://127.0.0.1/xcs/fetch?id=" + aNumber[0].getText().toString().split(" : ")[1], null));
		// The upload is the Base64 certificate, a newline, then the Base64 key, and it is matched
		// against the export of media 1401.
		assertEquals(Base64.encodeToString(CoreWrapper.getExportRawSignCert(1401, aSubject)) + "\n"
				+ Base64.encodeToString(CoreWrapper.getExportRawSignKey(1401, aSubject)), aUploaded);
	}

	@Test
	public void wrongAndEmptyPasswordsEndInPasswordFail() throws Exception {
		TestSupport.makeCert(101, "export", TestSupport.mPassword, 365);
		FutureTask<Integer> aCall = export(SignCertPasswordWindow.mCallModeExportCertificateEX);
		TestSupport.answerPasswordWindow(pWindow -> {
			// Pressing OK with nothing typed only shows a message, and the window stays open.
			TestSupport.clickOK(pWindow);
			assertEquals(pWindow.getString(R.string.plugin_input_nothing), TestSupport.description(pWindow));
			// Each of the three wrong passwords shows the message that the certificate password is
			// wrong, and the call then ends in RESULT_PASSWD_FAIL.
			for (int i = 0; i < 3; i++) {
				TestSupport.typeWithKeypad(pWindow, R.id.password_edittext, "wrong1234!");
				assertEquals("인증서 비밀번호가 올바르지 않습니다.", TestSupport.description(pWindow));
			}
			return pWindow;
		});
		assertEquals(SignCertPasswordWindow.RESULT_PASSWD_FAIL, (int) aCall.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void trustedListChecksRefuseATamperedListAndAnUntrustedPackage() throws Exception {
		File aFiles = RuntimeEnvironment.getApplication().getFilesDir();
		CoreWrapper.writeFile(new File(aFiles, "real-yessign-cert-client.txt"), "GW-APP;com.example.export;AAAA\n".getBytes());
		// A signature of 256 zero bytes is written for the list, and the test expects the check to
		// refuse the pair.
		CoreWrapper.writeFile(new File(aFiles, "real-yessign-cert-client-sig.txt"), Base64.encodeToString(new byte[256]).getBytes());
		final Object[] aAnswer = new Object[2];
		YessignApplicationUtil.queryTrustedApplicationList(RuntimeEnvironment.getApplication(), false,
				new YessignApplicationUtil.OnCompleteListener<byte[]>() {
					public void onComplete(byte[] data, Exception exception) {
						aAnswer[0] = data;
						aAnswer[1] = exception;
					}
				});
		// The refusal comes back through the listener as an exception with no data, so the test
		// waits on the exception slot.
		TestSupport.waitFor(() -> aAnswer[1] != null);
		assertNull(aAnswer[0]);

		Signature aSignature = new Signature(new byte[] { 1, 2, 3 });
		String aHash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(aSignature.toByteArray()));
		// The entry carries the Base64 SHA-256 digest of the package signature, and only
		// com.example.trusted is listed.
		byte[] aList = ("GW-APP;com.example.trusted;" + aHash + "\n").getBytes();
		// Both packages share the same signature, so the result depends only on whether the
		// package name appears in the list.
		for (String aPackage : new String[] { "com.example.trusted", "com.example.other" }) {
			PackageInfo aInfo = new PackageInfo();
			aInfo.packageName = aPackage;
			aInfo.signatures = new Signature[] { aSignature };
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(aInfo);
		}
		assertTrue(YessignApplicationUtil.checkReceivedIntent(RuntimeEnvironment.getApplication(), aList, "com.example.trusted", new Intent()));
		assertFalse(YessignApplicationUtil.checkReceivedIntent(RuntimeEnvironment.getApplication(), aList, "com.example.other", new Intent()));
	}
}
