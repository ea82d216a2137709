/*
 * Exercises the certificate manager screens as a user reaches them from TBrowser's slide menu.
 * Covered are the user list per medium with its operation panel, the public and root lists, IC
 * cards read through a mock NFC tag, and USIM behind SmartUsim's bind. fromMenu presses a menu
 * entry, checks the request code, builds the started screen and drains the main looper. rows,
 * name, tapRow and startedDetail read and tap the list rows. Tests switch static EnvironmentConfig
 * and UsimUtil flags, and defaults resets after every test the ones these tests change.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimActivity;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.transkey.XecureSmartVerifyVidWithTransKey;
import com.nortevia.xecure.usim.UsimUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * The certificate manager, opened from the main screen's slide menu as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CertManagerTest {
	/**
	 * The flags are static; mUsimUse left true, for example, would add the USIM entry to the
	 * medium list in later tests and shift the positions they select.
	 */
	@After
	public void defaults() {
		TestSupport.defaultSettings();
		EnvironmentConfig.mExcludeExpiredCert = false;
		EnvironmentConfig.mUsimUse = false;
		EnvironmentConfig.mICCardUse = true;
		EnvironmentConfig.mSDCardOnlyUse = false;
		UsimUtil.mSamrtUsimBindSwitch = true;
	}

	/**
	 * The screen the main screen's slide menu button for entry pIndex starts.
	 */
	private static <T extends Activity> ActivityController<T> fromMenu(int pIndex, Class<T> pScreen, int pRequestCode) {
		TBrowser aBrowser = TestSupport.browserWithMenuEntry(pIndex);
		ShadowActivity.IntentForResult aStart = shadowOf(aBrowser).getNextStartedActivityForResult();
		assertEquals(pRequestCode, aStart.requestCode);
		ActivityController<T> aController = Robolectric.buildActivity(pScreen, aStart.intent).setup();
		// Runs work the screen posted to the main looper, so the first reads of its rows see what
		// it has loaded.
		shadowOf(Looper.getMainLooper()).idle();
		return aController;
	}

	private static ListView rows(Activity pScreen) {
		ListView aList = (ListView) pScreen.findViewById(android.R.id.list);
		// Makes the rows exist as child views, so getChildAt and performItemClick can reach them.
		shadowOf(aList).populateItems();
		return aList;
	}

	private static String name(Activity pScreen, int pRow) {
		return ((TextView) rows(pScreen).getChildAt(pRow).findViewById(R.id.main_msg)).getText().toString();
	}

	private static void tapRow(Activity pScreen, int pRow) {
		shadowOf(rows(pScreen)).performItemClick(pRow);
	}

	private static String startedDetail(Activity pScreen) {
		// Element 7 of the record the detail screen is started with; the tests compare it with the
		// subject string makeCert returned.
		return shadowOf(pScreen).getNextStartedActivity().getStringArrayExtra("parsed_xdetail_data_key")[7];
	}

	@Test
	public void userCertificatesOnEachMediumWithTheOperationPanel() throws Exception {
		String aAlpha = TestSupport.makeCert(101, "alpha", TestSupport.mPassword, 365);
		// Expired five days ago, so it is listed only while expired certificates are not excluded.
		TestSupport.makeCert(101, "beta", TestSupport.mPassword, -5);
		String aGamma = TestSupport.makeCert(101, "gamma", TestSupport.mPassword, 365);
		TestSupport.makeCert(1401, "delta", TestSupport.mPassword, 365);
		ActivityController<XecureSmartCertMgrUser> aController = fromMenu(0, XecureSmartCertMgrUser.class, 72100);
		XecureSmartCertMgrUser aUser = aController.get();
		// alpha, beta and gamma on medium 101; delta, on 1401, is not listed.
		assertEquals(3, rows(aUser).getAdapter().getCount());

		((Spinner) aUser.findViewById(R.id.select_media)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("delta", name(aUser, 0));

		Activity aSettings = Robolectric.buildActivity(XecureSmartConfig.class).setup().get();
		// The settings button excludes expired certificates; choosing medium 0 again reloads the
		// list, now without beta, so 2 rows.
		aSettings.findViewById(R.id.exclude_expire_cert_btn).performClick();
		((Spinner) aUser.findViewById(R.id.select_media)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows(aUser).getAdapter().getCount());

		tapRow(aUser, 0);
		XSlideMenuPanel aPanel = (XSlideMenuPanel) aUser.findViewById(R.id.xslide_panel_menu);
		assertTrue(!aPanel.isHide());
		// A tapped row opens the panel with six operations; entry 0 opens the detail, entry 1
		// deletes after an alert, entry 2 starts the owner check.
		assertEquals(6, ((GridView) ((android.view.ViewGroup) aUser.findViewById(R.id.menu_layout)).getChildAt(0)).getAdapter().getCount());
		TestSupport.clickMenu(aUser, 0);
		assertEquals(aAlpha, startedDetail(aUser));
		TestSupport.clickMenu(aUser, 1);
		TestSupport.confirmAlert();
		// alpha was row 0 and is deleted, so gamma moves up to row 0.
		assertEquals("gamma", name(aUser, 0));
		tapRow(aUser, 0);
		TestSupport.clickMenu(aUser, 0);
		assertEquals(aGamma, startedDetail(aUser));

		EnvironmentConfig.mBasicKeyUsage = false;
		// With the basic keypad off and mTransKey on, the owner check started is the TransKey
		// screen.
		EnvironmentConfig.mMTransKeyUsage = true;
		TestSupport.clickMenu(aUser, 2);
		ShadowActivity.IntentForResult aStart = shadowOf(aUser).getNextStartedActivityForResult();
		assertEquals(XecureSmartVerifyVidWithTransKey.class.getName(), aStart.intent.getComponent().getClassName());
		// 0 in the result key is the owner check's success, which the screen reports in an alert.
		shadowOf(aUser).receiveResult(aStart.intent, Activity.RESULT_OK, new Intent().putExtra("xecure_smart_cert_mgr_result_key", 0));
		assertEquals(aUser.getString(R.string.xecure_smart_cert_mgr_verify_vid_success), TestSupport.confirmAlert());

		// Back while the panel is open only hides the panel; the screen keeps running.
		aUser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(aPanel.isHide());
		assertTrue(!aUser.isFinishing());
	}

	@Test
	public void publicAndRootListsOfTheTrustedStore() throws Exception {
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		Activity aPublic = fromMenu(3, XecureSmartCertMgrPublic.class, 72300).get();
		assertEquals("Nortevia Demo CA", name(aPublic, 0));
		tapRow(aPublic, 0);
		// Delete on the public list, after the alert, leaves it empty.
		TestSupport.clickMenu(aPublic, 1);
		TestSupport.confirmAlert();
		assertEquals(0, rows(aPublic).getAdapter().getCount());

		Activity aRoot = fromMenu(4, XecureSmartCertMgrRoot.class, 72400).get();
		tapRow(aRoot, 0);
		TestSupport.clickMenu(aRoot, 0);
		assertEquals("CN=Nortevia Test Root CA,O=Nortevia,C=KR", startedDetail(aRoot));
		TestSupport.clickMenu(aRoot, 1);
		// Entry 1 on the root list starts the root check with the same subject the detail got.
		assertEquals("CN=Nortevia Test Root CA,O=Nortevia,C=KR", shadowOf(aRoot).getNextStartedActivity().getStringExtra("verify_root_cert_subject_rdn_key"));
	}

	/**
	 * Confirms the IC card delete with pPin typed in its dialog.
	 */
	private static void deleteOnTheCard(Activity pScreen, String pPin) {
		TestSupport.clickMenu(pScreen, 1);
		((TextView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(pPin);
		TestSupport.confirmAlert();
	}

	@Test
	public void icCardOnOneStorageMediumWithoutNfc() throws Exception {
		// The IC card entries are offered beside the one medium; without NFC hardware choosing one
		// waits for nothing.
		EnvironmentConfig.mSDCardOnlyUse = true;
		// With only one storage medium in use, the list still offers two IC card entries next to
		// it, 3 in all.
		Spinner aMedia = (Spinner) fromMenu(0, XecureSmartCertMgrUser.class, 72100).get().findViewById(R.id.select_media);
		assertEquals(3, aMedia.getAdapter().getCount());
		aMedia.setSelection(1);
		// No assertion follows: the test passes when idling returns, so choosing an IC card entry
		// must not throw or hang without NFC.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void icCardListsDeletesAndTakesTheTestCertificate() throws Exception {
		// The feature flag, the hardware and an enabled adapter are all set, so choosing an IC
		// card entry waits for a tag.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		// The USIM row comes before the IC card rows.
		EnvironmentConfig.mUsimUse = true;
		ActivityController<XecureSmartCertMgrUser> aController = fromMenu(0, XecureSmartCertMgrUser.class, 72100);
		XecureSmartCertMgrUser aUser = aController.get();
		// One mock tag, delivered with newIntent every time the screen waits for a card.
		Intent aTag = new Intent().putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[] { 9, 9 }, new int[] { 3 }, new Bundle[] { new Bundle() }, 0));
		String aSubject = TestSupport.makeCert(101, "card one", TestSupport.mPassword, 365);
		// Puts the certificate on the card first, under the card PIN "11111111" that the delete
		// below must type.
		new ICCardMgr().copyCertToICCard(IsoDep.get((Tag) aTag.getParcelableExtra(NfcAdapter.EXTRA_TAG)), "11111111".getBytes(),
				new XDetailData(TestSupport.record(101, 0, aSubject), 0), TestSupport.mPassword.getBytes(), 101, (byte) 18, (byte) 64, (byte) 1, "", 0);

		((Spinner) aUser.findViewById(R.id.select_media)).setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		// The first tag delivery stores the test certificate on the card and shows the toast
		// asserted below.
		aController.newIntent(aTag);
		assertTrue(ShadowToast.showedToast("테스트 인증서 IC카드에 저장 성공"));
		// The second delivery lists the card: the copied certificate first, then the test
		// certificate.
		aController.newIntent(aTag);
		assertEquals(2, rows(aUser).getAdapter().getCount());
		assertEquals("card one", name(aUser, 0));

		// The first certificate, with the card's PIN typed wrong, then right.
		tapRow(aUser, 0);
		// A wrong PIN leaves the certificate and shows the PIN toast, so the row is tapped again
		// before the right PIN.
		deleteOnTheCard(aUser, "11111112");
		assertEquals("보안토큰 PIN이 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
		tapRow(aUser, 0);
		deleteOnTheCard(aUser, "11111111");
		// Another tag delivery reloads the card's list after the delete.
		aController.newIntent(aTag);
		assertEquals(1, rows(aUser).getAdapter().getCount());
		assertEquals("XecureCertShareTest()00900420140527110730", name(aUser, 0));
	}

	@Test
	public void usimCertificatesBehindTheRefusedBind() throws Exception {
		EnvironmentConfig.mUsimUse = true;
		EnvironmentConfig.mICCardUse = false;
		ActivityController<XecureSmartCertMgrUser> aController = fromMenu(0, XecureSmartCertMgrUser.class, 72100);
		XecureSmartCertMgrUser aUser = aController.get();
		String aSubject = TestSupport.makeCert(1401, "usim", TestSupport.mPassword, 365);
		// Writes the certificate and key from medium 1401 to the USIM under PIN "1234" before the
		// USIM medium is chosen.
		SmartUsim.getInstance(aUser, null, "www.vendor.example", "cpCode", 2).writeCertUsim("1234".getBytes(),
				CoreWrapper.getExportRawSignCert(1401, aSubject), CoreWrapper.getExportRawSignKey(1401, aSubject), TestSupport.mPassword.getBytes());

		((Spinner) aUser.findViewById(R.id.select_media)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing the USIM entry starts the bind, which fails here and is shown as a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("바인드 실패"));
		// Behind the bind: its success, then again once the user has joined on the carrier's screen.
		for (int i = 0; i < 2; i++) {
			aUser.smartUsimListener.onSmartUsimResult(1, new SmartUsimResultCode(0, 0));
			ShadowActivity.IntentForResult aJoin = shadowOf(aUser).getNextStartedActivityForResult();
			// Only a call that needs the join starts a screen, with request code 102; its first
			// touchable is pressed to join.
			if (aJoin != null) {
				assertEquals(102, aJoin.requestCode);
				Robolectric.buildActivity(SmartUsimActivity.class, aJoin.intent).setup().get().getWindow().getDecorView().getTouchables().get(0).performClick();
			}
		}
		// The row name is the full RDN, so getCNFromRDN reduces it to the CN to compare.
		assertEquals("usim", XUtil.getCNFromRDN(name(aUser, 0)));

		tapRow(aUser, 0);
		TestSupport.clickMenu(aUser, 3);
		ShadowActivity.IntentForResult aChange = shadowOf(aUser).getNextStartedActivityForResult();
		// Panel entry 3 starts the USIM PIN change with request code 4.
		assertEquals(4, aChange.requestCode);
		Activity aPinScreen = Robolectric.buildActivity(SmartUsimActivity.class, aChange.intent).setup().get();
		android.view.ViewGroup aFields = (android.view.ViewGroup) ((android.view.ViewGroup) aPinScreen.findViewById(android.R.id.content)).getChildAt(0);
		((TextView) aFields.getChildAt(0)).setText("1234");
		((TextView) aFields.getChildAt(1)).setText("5678");
		aFields.getChildAt(2).performClick();
		// Only the result code is handed back; null data must still produce the success alert.
		shadowOf(aUser).receiveResult(aChange.intent, shadowOf(aPinScreen).getResultCode(), null);
		assertEquals("요청하신 작업이 정상적으로 처리되었습니다.", TestSupport.confirmAlert());
	}
}
