package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.BlockerActivityResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Random;

/**
 * File encryption and decryption screens, each started as a blocker as the engine starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileEnvelopeTest {
	private final File mDir = RuntimeEnvironment.getApplication().getCacheDir();

	private File write(String pName, int pSize) throws Exception {
		byte[] aData = new byte[pSize];
		new Random(pSize).nextBytes(aData);
		File aFile = new File(mDir, pName);
		CoreWrapper.writeFile(aFile, aData);
		return aFile;
	}

	/**
	 * Runs a progress screen as a blocker until it finishes; pCancel presses its cancel button
	 * once it shows progress.
	 */
	private static BlockerActivityResult run(Class<? extends Activity> pScreen, Intent pExtras, boolean pCancel) throws Exception {
		Object[] aBlocker = TestSupport.startBlocker(new Intent(RuntimeEnvironment.getApplication(), pScreen).putExtras(pExtras));
		Activity aScreen = Robolectric.buildActivity(pScreen, TestSupport.nextStartedActivity()).setup().get();
		TextView aPercent = (TextView) aScreen.findViewById(R.id.file_progress_percent);
		for (int i = 0; i < 1500 && !aScreen.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			if (pCancel && aPercent.getText().length() > 0) {
				assertEquals(new File(pExtras.getStringExtra("infile_path_key")).getName(),
						((TextView) aScreen.findViewById(R.id.file_progress_name)).getText().toString());
				aScreen.findViewById(R.id.file_progress_cancel_btn).performClick();
				pCancel = false;
			}
		}
		return TestSupport.blockerResult(aBlocker);
	}

	private Intent files(File pIn, String pOut) {
		return new Intent().putExtra("session_id_key", 1L).putExtra("infile_path_key", pIn.getPath())
				.putExtra("outfile_path_key", new File(mDir, pOut).getPath());
	}

	@Test
	public void passwordEnvelopeOpensOnlyWithItsPassword() throws Exception {
		File aPlain = write("plain.bin", 100000);
		assertEquals(Activity.RESULT_OK, run(XecureSmartFileEnvelopWithPasswd.class, files(aPlain, "plain.env").putExtra("password_key", "secret123".getBytes()), false).getResultCode());
		File aEnvelope = new File(mDir, "plain.env");
		BlockerActivityResult aWrong = run(XecureSmartFileDeenvelopWithPasswd.class, files(aEnvelope, "wrong.bin").putExtra("password_key", "secret124".getBytes()), false);
		assertEquals(Activity.RESULT_CANCELED, aWrong.getResultCode());
		assertNotEquals(0, aWrong.getData().getIntExtra("result_key", 0));
		assertEquals(Activity.RESULT_OK, run(XecureSmartFileDeenvelopWithPasswd.class, files(aEnvelope, "back.bin").putExtra("password_key", "secret123".getBytes()), false).getResultCode());
		assertArrayEquals(CoreWrapper.readFile(aPlain), CoreWrapper.readFile(new File(mDir, "back.bin")));
	}

	@Test
	public void certificateEnvelopeOpensForEachRecipientOnly() throws Exception {
		String aFirst = TestSupport.makeCert(101, "first", TestSupport.mPassword, 365);
		String aSecond = TestSupport.makeCert(1401, "second", "other12345", 365);
		String aThird = TestSupport.makeCert(101, "third", TestSupport.mPassword, 365);
		File aPlain = write("letter.txt", 5000);
		assertEquals(Activity.RESULT_OK, run(XecureSmartFileEnvelopWithCert.class, files(aPlain, "letter.env")
				.putExtra("media_id_list_key", "101\t\n1401").putExtra("subject_dn_list_key", aFirst + "\t\n" + aSecond), false).getResultCode());
		File aEnvelope = new File(mDir, "letter.env");
		assertEquals(Activity.RESULT_OK, run(XecureSmartFileDeenvelopWithCert.class, files(aEnvelope, "first.txt").putExtra("media_id_key", 101)
				.putExtra("subject_dn_key", aFirst).putExtra("password_key", TestSupport.mPassword.getBytes()), false).getResultCode());
		assertEquals(Activity.RESULT_OK, run(XecureSmartFileDeenvelopWithCert.class, files(aEnvelope, "second.txt").putExtra("media_id_key", 1401)
				.putExtra("subject_dn_key", aSecond).putExtra("password_key", "other12345".getBytes()), false).getResultCode());
		assertArrayEquals(CoreWrapper.readFile(aPlain), CoreWrapper.readFile(new File(mDir, "second.txt")));
		assertEquals(Activity.RESULT_CANCELED, run(XecureSmartFileDeenvelopWithCert.class, files(aEnvelope, "third.txt").putExtra("media_id_key", 101)
				.putExtra("subject_dn_key", aThird).putExtra("password_key", TestSupport.mPassword.getBytes()), false).getResultCode());
	}

	@Test
	public void pemEnvelopeFromTextAndFromFile() throws Exception {
		String aSubject = TestSupport.makeCert(101, "pem", TestSupport.mPassword, 365);
		String aPem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(CoreWrapper.getExportRawSignCert(101, aSubject))
				+ "\n-----END CERTIFICATE-----\n";
		File aPemFile = new File(mDir, "pem.crt");
		CoreWrapper.writeFile(aPemFile, aPem.getBytes());
		File aPlain = write("pem.txt", 3000);
		Intent[] aWays = { files(aPlain, "text.env").putExtra("pem_data_key", aPem), files(aPlain, "file.env").putExtra("pem_data_key", "").putExtra("pem_file_key", aPemFile.getPath()) };
		for (Intent aWay : aWays) {
			assertEquals(Activity.RESULT_OK, run(XecureSmartFileEnvelopWithPEM.class, aWay, false).getResultCode());
			assertEquals(Activity.RESULT_OK, run(XecureSmartFileDeenvelopWithCert.class, files(new File(aWay.getStringExtra("outfile_path_key")), "pem.out")
					.putExtra("media_id_key", 101).putExtra("subject_dn_key", aSubject).putExtra("password_key", TestSupport.mPassword.getBytes()), false).getResultCode());
			assertArrayEquals(CoreWrapper.readFile(aPlain), CoreWrapper.readFile(new File(mDir, "pem.out")));
		}
	}

	@Test
	public void cancelStopsALargeFileAndFails() throws Exception {
		File aLarge = write("large.bin", 16 * 1024 * 1024);
		BlockerActivityResult aResult = run(XecureSmartFileEnvelopWithPasswd.class, files(aLarge, "large.env").putExtra("password_key", "secret123".getBytes()), true);
		assertEquals(Activity.RESULT_CANCELED, aResult.getResultCode());
		assertTrue(!new File(mDir, "large.env").exists());
	}
}
