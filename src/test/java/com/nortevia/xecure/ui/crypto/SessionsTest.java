/*
 * Exercises secure sessions against the servers StandInServers starts in the app's cache directory
 * before each test. The tests cover the demo child screen's encrypt, decrypt and sign buttons, the
 * session list and detail screens, refusal of gateway certificates, and a file download. Sessions
 * are opened with BlockEncEx on a gateway address written as host, then two ports, and the same
 * address is passed to later calls such as BlockDec and FileDownload. Three tests call
 * XUtil.initializeXecureCoreConfig first, while the first test instead requires the resource
 * update to report true. The gateway test runs its own HttpServer on port 10444 to serve
 * certificates it picks.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.sample.test.CSTestChild;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.XUtil;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

/**
 * Secure sessions with the stand-in XGate and demo web application.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
	/**
	 * The session detail screen is expected to show exactly this text, so changing it changes that
	 * assertion too.
	 */
	private static final String mXgate = "demo.example:10443:8080";
	/**
	 * Robolectric application's cache directory, where the servers are started and the download
	 * test writes its source and target files.
	 */
	private final File mDir = RuntimeEnvironment.getApplication().getCacheDir();

	@Before
	public void servers() throws Exception {
		// Runs before every test, so each test has the servers up on the same directory.
		StandInServers.start(mDir);
	}

	/**
	 * The buttons' results may appear after the click returns, so this waits until the view holds
	 * any text before reading it. A view that stays empty never passes the wait.
	 */
	private static String waitForText(Activity pScreen, int pId) throws Exception {
		TextView aView = (TextView) pScreen.findViewById(pId);
		TestSupport.waitFor(() -> aView.getText().length() > 0);
		return aView.getText().toString();
	}

	@Test
	public void testScreenEncryptsForThePageAndSignsAsFirstScreenOfANewInstall() throws Exception {
		// The test name ties this true result to a new install. The screen is built with setup so
		// it goes through its lifecycle before use.
		assertTrue(XUtil.checkResourcesUpdate(RuntimeEnvironment.getApplication()));
		CSTestChild aScreen = Robolectric.buildActivity(CSTestChild.class).setup().get();
		TestSupport.type(aScreen, R.id.test_msg_et, "hello");
		// The encrypt button shows both the echoed 'abc=hello' and a cipher text. Decrypting that
		// cipher text here with BlockDec on mXgate must give 'abc=hello' as well.
		aScreen.findViewById(R.id.test_block_btn).performClick();
		assertEquals("abc=hello", waitForText(aScreen, R.id.test_result_tv));
		assertEquals("abc=hello", XecureSmart.getInstance().BlockDec(mXgate, waitForText(aScreen, R.id.test_cipher_msg_tv)));

		// Signing needs a certificate on media 101. The click starts the sign confirmation, built
		// here from the next started intent and confirmed with OK. Then the password window is
		// answered, and the verified data must equal the typed 'hello'.
		TestSupport.makeCert(101, "tester", TestSupport.mPassword, 365);
		aScreen.findViewById(R.id.test_sign_data_btn).performClick();
		TestSupport.clickOK(Robolectric.buildActivity(SignMessageConfirm.class, TestSupport.nextStartedActivity()).setup().get());
		TestSupport.answerPasswordWindow(TestSupport.mPassword);
		assertEquals("hello", waitForText(aScreen, R.id.test_verified_data));

		// Another site's link opens in the browser, away from the XecureWeb bridge.
		WebView aPage = (WebView) aScreen.findViewById(R.id.test_browser);
		// shouldOverrideUrlLoading returns true for the foreign link, and the screen starts an
		// intent carrying that exact URL.
		assertTrue(shadowOf(aPage).getWebViewClient().shouldOverrideUrlLoading(aPage, "http://other.example/"));
		assertEquals("http://other.example/", shadowOf(aScreen).getNextStartedActivity().getDataString());
	}

	@Test
	public void sessionsAreListedShownAndDeleted() throws Exception {
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		// Two sessions are opened, to demo.example and to 127.0.0.1. The third call, to localhost
		// with the CA name yessignCA, returns an empty string and adds no session, as the list
		// count of 2 below shows.
		XecureSmart.getInstance().BlockEncEx(mXgate, "/", "a=1", "GET", "Nortevia Demo CA");
		XecureSmart.getInstance().BlockEncEx("127.0.0.1:10443:8080", "/", "a=1", "GET", "Nortevia Demo CA");
		assertEquals("", XecureSmart.getInstance().BlockEncEx("localhost:10443:8080", "/", "a=1", "GET", "yessignCA"));

		// Menu entry 2 of the browser starts the session list for a result, with request code
		// 71200.
		ShadowActivity.IntentForResult aOpen = shadowOf(TestSupport.browserWithMenuEntry(2)).getNextStartedActivityForResult();
		assertEquals(71200, aOpen.requestCode);
		XecureSmartSessionList aList = Robolectric.buildActivity(XecureSmartSessionList.class, aOpen.intent).setup().get();
		ListView aRows = aList.getListView();
		// populateItems lays out the rows so getChildAt can reach their views. Without it the row
		// lookups below find no children.
		shadowOf(aRows).populateItems();
		assertEquals(2, aRows.getAdapter().getCount());
		assertEquals(aList.getString(R.string.anonymous_user), ((TextView) aRows.getChildAt(0).findViewById(R.id.user_value)).getText().toString());
		// Clicking the first row opens a detail screen showing mXgate, so the first row is the
		// demo.example session.
		shadowOf(aRows).performItemClick(0);
		ShadowActivity.IntentForResult aStart = shadowOf(aList).getNextStartedActivityForResult();
		XecureSmartSessionDetail aDetail = Robolectric.buildActivity(XecureSmartSessionDetail.class, aStart.intent).setup().get();
		assertEquals(mXgate, ((TextView) aDetail.findViewById(R.id.xgate_addr)).getText().toString());
		ListView aDetailRows = aDetail.getListView();
		shadowOf(aDetailRows).populateItems();
		// Row 0 reads anonymous SSL and row 2 holds the server certificate's subject. Clicking row
		// 2 opens the certificate detail with that same subject as its main text.
		assertEquals(aDetail.getString(R.string.annonymous_ssl), ((TextView) aDetailRows.getChildAt(0).findViewById(R.id.sub_msg)).getText().toString());
		assertEquals("CN=demo.example,O=Nortevia,C=KR", ((TextView) aDetailRows.getChildAt(2).findViewById(R.id.sub_msg)).getText().toString());
		shadowOf(aDetailRows).performItemClick(2);
		Activity aCert = Robolectric.buildActivity(XecureSmartCertDetailInfo.class, shadowOf(aDetail).getNextStartedActivity()).setup().get();
		assertEquals("CN=demo.example,O=Nortevia,C=KR", ((TextView) aCert.findViewById(R.id.main_msg)).getText().toString());

		// After OK on the detail screen, its result code and intent are handed back to the list,
		// and the list shrinks from two rows to one.
		TestSupport.clickOK(aDetail);
		shadowOf(aList).receiveResult(aStart.intent, shadowOf(aDetail).getResultCode(), shadowOf(aDetail).getResultIntent());
		assertEquals(1, aRows.getCount());
		// The last session deleted too: the reloaded list is empty.
		SessionMgr.getInstance().deleteSession("127.0.0.1:10443:8080");
		// Here RESULT_OK is passed by hand, reusing the detail's result intent, to make the list
		// reload after SessionMgr removed the other session directly.
		shadowOf(aList).receiveResult(aStart.intent, Activity.RESULT_OK, shadowOf(aDetail).getResultIntent());
		assertEquals(0, aRows.getCount());
	}

	@Test
	public void aGatewayCertificateNotSignedByTheTrustedCAOrExpiredIsRefused() throws Exception {
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		// A fresh 1024-bit RSA key signs a certificate naming the demo CA as issuer. It is valid
		// from one day before now to one day after, since 86400000 ms is 24 hours, but the CA's
		// own key never signed it.
		RSAKeyPairGenerator aGenerator = new RSAKeyPairGenerator();
		aGenerator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 80));
		AsymmetricCipherKeyPair aKeys = aGenerator.generateKeyPair();
		SubjectPublicKeyInfo aKey = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(aKeys.getPublic());
		X500Name aSubject = new X500Name("C=KR,O=Nortevia,CN=demo.example");
		X509CertificateHolder aForged = new X509v3CertificateBuilder(new X500Name("C=KR,O=Nortevia,CN=Nortevia Demo CA"), BigInteger.ONE,
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), aSubject, aKey)
				.build(new BcRSAContentSignerBuilder(new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA"),
						new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")).build(aKeys.getPrivate()));
		// A one-element array lets the handler lambda read whichever certificate the loop set
		// last. aRequests records every path the gateway is asked for.
		final String[] aServed = new String[1];
		final List<String> aRequests = new ArrayList<String>();
		// Every path under /xgate/ gets the current certificate as Base64 with status 200. The
		// length sent is the string's length, which equals its byte count because Base64 text is
		// ASCII.
		HttpServer aGateway = HttpServer.create(new InetSocketAddress(10444), 0);
		aGateway.createContext("/xgate/", pExchange -> {
			aRequests.add(pExchange.getRequestURI().getPath());
			pExchange.sendResponseHeaders(200, aServed[0].length());
			pExchange.getResponseBody().write(aServed[0].getBytes());
			pExchange.close();
		});
		aGateway.start();
		// First the forged certificate, then one from StandInServers.issue with -1, the expired
		// case by the test's name. Each must give an empty BlockEncEx result and the
		// untrusted-issuer message.
		for (X509CertificateHolder aCert : new X509CertificateHolder[] { aForged, StandInServers.issue(aSubject, aKey, -1, null) }) {
			aServed[0] = Base64.encodeToString(aCert.getEncoded());
			assertEquals("", XecureSmart.getInstance().BlockEncEx("127.0.0.1:10444:8080", "/", "a=1", "GET", "Nortevia Demo CA"));
			assertEquals("신뢰하지 않는 인증기관의 서버 인증서입니다.", CoreWrapper.getErrMsg());
		}
		// stop(0) closes the server without waiting, freeing port 10444.
		aGateway.stop(0);
		// Nothing but the certificate was asked: no session key went to the gateway.
		assertEquals(Arrays.asList("/xgate/cert", "/xgate/cert"), aRequests);
	}

	@Test
	public void downloadThroughTheSessionAndCancel() throws Exception {
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		XecureSmart aXecureWeb = TestSupport.xecureWeb();
		// Opens the session to mXgate that FileDownload later uses.
		aXecureWeb.BlockEncEx(mXgate, "/", "a=1", "GET", "Nortevia Demo CA");
		// 4 MiB from a Random seeded with 4, so the bytes are the same on every run. They are
		// written as report.bin in the directory the servers were started on.
		byte[] aData = new byte[4 * 1024 * 1024];
		new Random(4).nextBytes(aData);
		CoreWrapper.writeFile(new File(mDir, "report.bin"), aData);
		final File aDownloads = new File(mDir, "downloads");
		aDownloads.mkdir();
		// The first run lets the progress screen finish. It expects the full target path and
		// identical bytes, then deletes the file so the cancelled run cannot find an earlier copy.
		// The second run cancels and expects an empty path.
		for (boolean aCancel : new boolean[] { false, true }) {
			FutureTask<String> aCall = TestSupport.onPageThread(() -> aXecureWeb.FileDownload(mXgate, "/XecureDemo/download", "file=report.bin",
					"demo.example", 8080, "report.bin", aDownloads.getPath()));
			TestSupport.runProgress(XecureSmartFileDownload.class, aCancel);
			String aPath = aCall.get(30, TimeUnit.SECONDS);
			if (aCancel) {
				assertEquals("", aPath);
			} else {
				assertEquals(new File(aDownloads, "report.bin").getPath(), aPath);
				assertArrayEquals(aData, CoreWrapper.readFile(new File(aDownloads, "report.bin")));
				assertTrue(new File(aDownloads, "report.bin").delete());
			}
		}
	}
}
