/*
 * Tests file envelope encryption and decryption as the page calls them through XecureSmart. Each
 * call runs on the page thread via onPageThread and returns a FutureTask. The test meanwhile
 * drives the screens that call starts (password, progress) and only then reads the answer;
 * otherwise answer() would time out. Plaintexts are seeded random files in the cache directory,
 * and each round trip is compared byte for byte.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * File encryption and decryption, called by the page through the main screen's XecureWeb.
 */
@RunWith(RobolectricTestRunner.class)
public class FileEnvelopeTest {
	/**
	 * Inputs and outputs share the cache directory, and output names like "opened" are reused
	 * across loop passes, overwriting earlier results.
	 */
	private final File mDir = RuntimeEnvironment.getApplication().getCacheDir();
	private final XecureSmart mXecureWeb = TestSupport.xecureWeb();

	@After
	public void defaultSettings() {
		TestSupport.defaultSettings();
	}

	private String write(String pName, int pSize) throws Exception {
		byte[] aData = new byte[pSize];
		// Seeding with the size makes each file's bytes the same on every run, e.g.
		// write("plain.txt", 3000) always holds the same 3000 bytes.
		new Random(pSize).nextBytes(aData);
		File aFile = new File(mDir, pName);
		CoreWrapper.writeFile(aFile, aData);
		return aFile.getPath();
	}

	private String path(String pName) {
		return new File(mDir, pName).getPath();
	}

	private static void assertSameFile(String pExpected, String pActual) throws Exception {
		assertArrayEquals(CoreWrapper.readFile(new File(pExpected)), CoreWrapper.readFile(new File(pActual)));
	}

	private static int answer(FutureTask<Integer> pCall) throws Exception {
		// The 30-second bound makes a screen left undriven fail the test instead of hanging it.
		return pCall.get(30, TimeUnit.SECONDS);
	}

	/**
	 * A password call: pPasswords typed into its password screen (each but the last refused),
	 * then its progress screen run to the end, pCancel pressing its cancel button.
	 */
	private static int withPassword(FutureTask<Integer> pCall, Class<? extends Activity> pProgress, boolean pCancel, String... pPasswords)
			throws Exception {
		// The password screen must be the next started activity. Every password is typed into that
		// same screen, each followed by OK, so all but the last are expected to be refused.
		Activity aScreen = Robolectric.buildActivity(EnvelopInputPassword.class, TestSupport.nextStartedActivity()).setup().get();
		for (String aPassword : pPasswords) {
			TestSupport.type(aScreen, R.id.input_password_edittext, aPassword);
			aScreen.findViewById(R.id.input_password_ok_btn).performClick();
		}
		// The progress screen starts only after a password is accepted; with pCancel true, its
		// cancel button is pressed.
		TestSupport.runProgress(pProgress, pCancel);
		return answer(pCall);
	}

	/**
	 * FileDeenvelopWithCert of pIn: the chosen certificate's password typed, the file opened.
	 */
	private int deenvelopeWithCert(final String pIn, final String pOut) throws Exception {
		// The certificate used to open the file comes from XecureSmart.mDefaultMediaID, which the
		// tests set before calling this.
		FutureTask<Integer> aCall = TestSupport.onPageThread(() -> mXecureWeb.FileDeenvelopWithCert(pIn, pOut, "Nortevia Demo CA", 3));
		// The certificate password window is answered before the progress screen runs.
		TestSupport.answerPasswordWindow(TestSupport.mPassword);
		TestSupport.runProgress(XecureSmartFileDeenvelopWithCert.class, false);
		return answer(aCall);
	}

	@Test
	public void passwordEnvelopeOpensOnlyWithItsPassword() throws Exception {
		for (final String aPlain : new String[] { write("plain.bin", 100000), write("plain.txt", 3000) }) {
			// "short" is refused and "secret123" accepted, so the envelope is sealed under
			// secret123.
			assertEquals(0, withPassword(TestSupport.onPageThread(() -> mXecureWeb.FileEnvelopWithPasswd(aPlain, aPlain + ".env")),
					XecureSmartFileEnvelopWithPasswd.class, false, "short", "secret123"));
			// A password one character off must fail and leave the decrypt-failure message in
			// getErrMsg.
			assertTrue(0 != withPassword(TestSupport.onPageThread(() -> mXecureWeb.FileDeenvelopWithPasswd(aPlain + ".env", path("wrong"))),
					XecureSmartFileDeenvelopWithPasswd.class, false, "secret124"));
			assertEquals("파일을 복호화하지 못했습니다.", CoreWrapper.getErrMsg());
			assertEquals(0, withPassword(TestSupport.onPageThread(() -> mXecureWeb.FileDeenvelopWithPasswd(aPlain + ".env", path("back"))),
					XecureSmartFileDeenvelopWithPasswd.class, false, "secret123"));
			assertSameFile(aPlain, path("back"));
		}
	}

	@Test
	public void certificateEnvelopeOpensForEachRecipient() throws Exception {
		// Two recipients, in media 101 and 1401, joined by a tab and newline to match the media
		// list "101\t\n1401".
		final String aRecipients = TestSupport.makeCert(101, "first", TestSupport.mPassword, 365) + "\t\n"
				+ TestSupport.makeCert(1401, "second", TestSupport.mPassword, 365);
		for (final String aPlain : new String[] { write("letter.txt", 5000), write("letter.bin", 70000) }) {
			FutureTask<Integer> aCall = TestSupport.onPageThread(() -> mXecureWeb.FileEnvelopWithCert(aPlain, aPlain + ".env", "101\t\n1401", aRecipients));
			TestSupport.runProgress(XecureSmartFileEnvelopWithCert.class, false);
			assertEquals(0, answer(aCall));
			// Each recipient's media is made the default in turn, and each must open the same
			// envelope to identical bytes.
			for (int aMedia : new int[] { 101, 1401 }) {
				XecureSmart.mDefaultMediaID = aMedia;
				assertEquals(0, deenvelopeWithCert(aPlain + ".env", path("opened")));
				assertSameFile(aPlain, path("opened"));
			}
		}
	}

	@Test
	public void pemEnvelopeFromTextAndFromFileOpensForThatCertificateOnly() throws Exception {
		String aSubject = TestSupport.makeCert(101, "pem", TestSupport.mPassword, 365);
		TestSupport.makeCert(1401, "other", TestSupport.mPassword, 365);
		// The PEM text is built from the base64 raw certificate between BEGIN and END lines. It is
		// used both as text and, written out, as a file.
		final String aPem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(CoreWrapper.getExportRawSignCert(101, aSubject))
				+ "\n-----END CERTIFICATE-----\n";
		final String aPemFile = path("pem.crt");
		CoreWrapper.writeFile(new File(aPemFile), aPem.getBytes());
		final String[] aPlain = { write("pem.txt", 3000), write("pem.bin", 9000) };
		// The first file gets the PEM as text with an empty path; the second, at the next call,
		// gets the path with empty text.
		FutureTask<Integer> aCall = TestSupport.onPageThread(() -> mXecureWeb.FileEnvelopWithPEM(aPlain[0], aPlain[0] + ".env", aPem, ""));
		TestSupport.runProgress(XecureSmartFileEnvelopWithPEM.class, false);
		assertEquals(0, answer(aCall));
		aCall = TestSupport.onPageThread(() -> mXecureWeb.FileEnvelopWithPEM(aPlain[1], aPlain[1] + ".env", "", aPemFile));
		TestSupport.runProgress(XecureSmartFileEnvelopWithPEM.class, false);
		assertEquals(0, answer(aCall));
		for (String aFile : aPlain) {
			assertEquals(0, deenvelopeWithCert(aFile + ".env", path("pem.out")));
			assertSameFile(aFile, path("pem.out"));
		}
		// Media 1401 holds only "other", which was never a recipient, so opening must fail with
		// ERR_CERT_NOT_FOUND and its message.
		XecureSmart.mDefaultMediaID = 1401;
		assertEquals(CoreWrapper.ERR_CERT_NOT_FOUND, deenvelopeWithCert(aPlain[0] + ".env", path("other.out")));
		assertEquals("이 인증서로 복호화할 수 없는 파일입니다.", CoreWrapper.getErrMsg());
	}

	@Test
	public void cancelStopsALargeFileAndFails() throws Exception {
		// 16 MiB is large enough that the cancel press lands while the progress screen is still
		// running.
		final String aLarge = write("large.bin", 16 * 1024 * 1024);
		assertEquals(CoreWrapper.ERR_FILE, withPassword(TestSupport.onPageThread(() -> mXecureWeb.FileEnvelopWithPasswd(aLarge, path("large.env"))),
				XecureSmartFileEnvelopWithPasswd.class, true, "secret123"));
		// A cancelled envelope must leave no output file behind.
		assertTrue(!new File(path("large.env")).exists());
	}
}
