package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.sample.test.CSTestChild;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.core.CoreWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

/**
 * Secure sessions with the stand-in XGate and demo web application.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
	private static final String mXgate = "demo.example:10443:8080";
	private final File mDir = RuntimeEnvironment.getApplication().getCacheDir();

	@Before
	public void servers() throws Exception {
		StandInServers.start(mDir);
	}

	private static String waitForText(Activity pScreen, int pId) throws InterruptedException {
		TextView aView = (TextView) pScreen.findViewById(pId);
		for (int i = 0; i < 1500 && aView.getText().length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return aView.getText().toString();
	}

	@Test
	public void testScreenEncryptsForThePageAndSigns() throws Exception {
		CSTestChild aScreen = Robolectric.buildActivity(CSTestChild.class).setup().get();
		TestSupport.type(aScreen, R.id.test_msg_et, "hello");
		aScreen.findViewById(R.id.test_block_btn).performClick();
		assertEquals("abc=hello", waitForText(aScreen, R.id.test_result_tv));
		assertEquals("abc=hello", XecureSmart.getInstance().BlockDec(mXgate, waitForText(aScreen, R.id.test_cipher_msg_tv)));

		TestSupport.makeCert(101, "tester", TestSupport.mPassword, 365);
		aScreen.findViewById(R.id.test_sign_data_btn).performClick();
		TestSupport.clickOK(Robolectric.buildActivity(SignMessageConfirm.class, TestSupport.nextStartedActivity()).setup().get());
		TestSupport.answerPasswordWindow(TestSupport.mPassword);
		assertEquals("hello", waitForText(aScreen, R.id.test_verified_data));
	}

	@Test
	public void sessionsAreListedShownAndDeleted() throws Exception {
		XecureSmart.getInstance().BlockEncEx(mXgate, "/", "a=1", "GET", "Nortevia Demo CA");
		XecureSmart.getInstance().BlockEncEx("127.0.0.1:10443:8080", "/", "a=1", "GET", "Nortevia Demo CA");
		assertEquals("", XecureSmart.getInstance().BlockEncEx("localhost:10443:8080", "/", "a=1", "GET", "yessignCA"));

		ShadowActivity.IntentForResult aOpen = shadowOf(TestSupport.browserWithMenuEntry(2)).getNextStartedActivityForResult();
		assertEquals(71200, aOpen.requestCode);
		XecureSmartSessionList aList = Robolectric.buildActivity(XecureSmartSessionList.class, aOpen.intent).setup().get();
		ListView aRows = aList.getListView();
		shadowOf(aRows).populateItems();
		assertEquals(2, aRows.getAdapter().getCount());
		assertEquals(aList.getString(R.string.anonymous_user), ((TextView) aRows.getChildAt(0).findViewById(R.id.user_value)).getText().toString());
		shadowOf(aRows).performItemClick(0);
		ShadowActivity.IntentForResult aStart = shadowOf(aList).getNextStartedActivityForResult();
		XecureSmartSessionDetail aDetail = Robolectric.buildActivity(XecureSmartSessionDetail.class, aStart.intent).setup().get();
		assertEquals(mXgate, ((TextView) aDetail.findViewById(R.id.xgate_addr)).getText().toString());
		ListView aDetailRows = aDetail.getListView();
		shadowOf(aDetailRows).populateItems();
		assertEquals(aDetail.getString(R.string.annonymous_ssl), ((TextView) aDetailRows.getChildAt(0).findViewById(R.id.sub_msg)).getText().toString());
		assertEquals("CN=demo.example,O=Nortevia,C=KR", ((TextView) aDetailRows.getChildAt(2).findViewById(R.id.sub_msg)).getText().toString());
		shadowOf(aDetailRows).performItemClick(2);
		Activity aCert = Robolectric.buildActivity(XecureSmartCertDetailInfo.class, shadowOf(aDetail).getNextStartedActivity()).setup().get();
		assertEquals("CN=demo.example,O=Nortevia,C=KR", ((TextView) aCert.findViewById(R.id.main_msg)).getText().toString());

		TestSupport.clickOK(aDetail);
		shadowOf(aList).receiveResult(aStart.intent, shadowOf(aDetail).getResultCode(), shadowOf(aDetail).getResultIntent());
		assertEquals(1, aRows.getAdapter().getCount());
	}

	@Test
	public void downloadThroughTheSessionAndCancel() throws Exception {
		XecureSmart aXecureWeb = TestSupport.xecureWeb();
		aXecureWeb.BlockEncEx(mXgate, "/", "a=1", "GET", "Nortevia Demo CA");
		byte[] aData = new byte[4 * 1024 * 1024];
		new Random(4).nextBytes(aData);
		CoreWrapper.writeFile(new File(mDir, "report.bin"), aData);
		final File aDownloads = new File(mDir, "downloads");
		aDownloads.mkdir();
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
