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
import android.os.Looper;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.certshare.ExportCertWithCertShare;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.XUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.MessageDigest;

import standin.StandInServers;

/**
 * The password window's export modes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	private String mSubject;

	private Activity window(String pCallMode, String pPassword) throws Exception {
		mSubject = TestSupport.makeCert(101, "export", TestSupport.mPassword, 365);
		String[] aSummary = TestSupport.record(101, 5, mSubject);
		Activity aWindow = Robolectric.buildActivity(SignCertPasswordWindow.class, new Intent().putExtra("call_mode_key", pCallMode)
				.putExtra("sign_cert_password_media_id_key", 101).putExtra("sign_cert_password_selected_cert_data_key", aSummary)).setup().get();
		TestSupport.type(aWindow, R.id.password_edittext, pPassword);
		TestSupport.clickOK(aWindow);
		return aWindow;
	}

	private static void waitForDialog() throws InterruptedException {
		for (int i = 0; i < 1500 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void exportToTheYessignAppEndsInTheRefusalOfItsTrustedList() throws Exception {
		Activity aWindow = window(SignCertPasswordWindow.mCallModeExportCertificate, TestSupport.mPassword);
		ShadowActivity.IntentForResult aStart = shadowOf(aWindow).getNextStartedActivityForResult();
		assertEquals(72900, aStart.requestCode);
		Activity aConnect = Robolectric.buildActivity(ConnectToYessignApp.class, aStart.intent).setup().get();
		waitForDialog();
		assertTrue(TestSupport.confirmAlert().startsWith(aConnect.getString(R.string.message_fail_fetch_trusted_app_list)));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(aConnect).getResultCode());
		shadowOf(aWindow).receiveResult(aStart.intent, shadowOf(aConnect).getResultCode(), null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(aWindow).getResultCode());
		assertTrue(aWindow.isFinishing());
	}

	@Test
	public void exportExKeepsTheVerifiedCertificate() throws Exception {
		Activity aWindow = window(SignCertPasswordWindow.mCallModeExportCertificateEX, TestSupport.mPassword);
		assertEquals(SignCertPasswordWindow.RESULT_VERIFY_PASSWORD_OK, shadowOf(aWindow).getResultCode());
	}

	@Test
	public void certShareSendsTheCertificateToTheRelayAndShowsTheNumber() throws Exception {
		StandInServers.start(RuntimeEnvironment.getApplication().getCacheDir());
		Activity aWindow = window(SignCertPasswordWindow.mCallModeExportCertificateByCertShare, TestSupport.mPassword);
		Intent aStart = shadowOf(aWindow).getNextStartedActivity();
		assertTrue((aStart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Activity aShare = Robolectric.buildActivity(ExportCertWithCertShare.class, aStart).setup().get();
		TextView aNumber = (TextView) aShare.findViewById(R.id.certshare_number);
		for (int i = 0; i < 1500 && aNumber.getText().length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		TestSupport.clickOK(aShare);
		String aSent = shadowOf(aShare).getResultIntent().getStringExtra(ExportCertWithCertShare.mNumberKey);
		assertEquals("인증번호 : " + aSent, aNumber.getText().toString());
		String aUploaded = new String(XUtil.httpRequest("http://127.0.0.1/xcs/fetch?id=" + aSent, null));
		assertEquals(Base64.encodeToString(CoreWrapper.getExportRawSignCert(101, mSubject)), aUploaded.split("\n")[0]);
	}

	@Test
	public void wrongAndEmptyPasswords() throws Exception {
		Activity aWindow = window(SignCertPasswordWindow.mCallModeSign, "");
		assertEquals(aWindow.getString(R.string.plugin_input_nothing), TestSupport.description(aWindow));
		for (int i = 0; i < 3; i++) {
			TestSupport.type(aWindow, R.id.password_edittext, "wrong1234!");
			TestSupport.clickOK(aWindow);
		}
		assertEquals(SignCertPasswordWindow.RESULT_PASSWD_FAIL, shadowOf(aWindow).getResultCode());
	}

	@Test
	public void trustedListChecksRefuseATamperedListAndAnUntrustedPackage() throws Exception {
		File aFiles = RuntimeEnvironment.getApplication().getFilesDir();
		CoreWrapper.writeFile(new File(aFiles, "real-yessign-cert-client.txt"), "GW-APP;com.example.export;AAAA\n".getBytes());
		CoreWrapper.writeFile(new File(aFiles, "real-yessign-cert-client-sig.txt"), Base64.encodeToString(new byte[256]).getBytes());
		final Object[] aAnswer = new Object[2];
		YessignApplicationUtil.queryTrustedApplicationList(RuntimeEnvironment.getApplication(), false,
				new YessignApplicationUtil.OnCompleteListener<byte[]>() {
					public void onComplete(byte[] data, Exception exception) {
						aAnswer[0] = data;
						aAnswer[1] = exception;
					}
				});
		for (int i = 0; i < 1500 && aAnswer[1] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(aAnswer[0]);

		Signature aSignature = new Signature(new byte[] { 1, 2, 3 });
		String aHash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(aSignature.toByteArray()));
		byte[] aList = ("GW-APP;com.example.trusted;" + aHash + "\n").getBytes();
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
