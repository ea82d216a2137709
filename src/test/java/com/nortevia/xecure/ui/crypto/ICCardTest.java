/*
 * Tests IC card (NFC token) jobs on a virtual token. tagIntent() builds a mock tag inside an
 * ACTION_TECH_DISCOVERED intent, and ActivityController.newIntent hands it to a screen as
 * foreground dispatch would. card() reads the card back through ICCardMgr to check what a job
 * wrote. Each test reuses one tag intent for all its steps. Tests cover copying a certificate to
 * the card, the PIN window, issuing from the CA, CMS signing with the card's key, and parsing
 * certificate record fields.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Looper;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.ui.transkey.CopyCertToICCardWithTranskey;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

/**
 * IC card (NFC security token) jobs on the virtual token, with tags delivered as Android delivers
 * them to a screen in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class ICCardTest {
	@After
	public void defaultSettings() {
		TestSupport.defaultSettings();
	}

	/**
	 * A static counter gives each tag a distinct last id byte: the first call gives {7, 7, 1}, the
	 * third {7, 7, 3}. After 255, the byte cast wraps it to 0.
	 */
	private static int mNextTag = 1;

	private static Intent tagIntent() {
		Tag aTag = Tag.createMockTag(new byte[] { 7, 7, (byte) mNextTag++ }, new int[] { 3 }, new Bundle[] { new Bundle() }, 0);
		// The tag travels in EXTRA_TAG, where isoDep() reads it back.
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, aTag);
	}

	private static IsoDep isoDep(Intent pTag) {
		return IsoDep.get((Tag) pTag.getParcelableExtra(NfcAdapter.EXTRA_TAG));
	}

	/**
	 * The certificates on the card the tag stands for.
	 */
	private static ArrayList<XDetailData> card(Intent pTag) {
		// One list entry is concatenated per certificate, and the whole string is parsed. An empty
		// card gives "" and, as the first test asserts, a list of size 0.
		String aList = "";
		for (byte[] aCert : new ICCardMgr().getCertificates(isoDep(pTag))) {
			aList += new ICCardMgr().makeCertificateListFromByteArray(aCert, 5);
		}
		return XDetailDataParser.parse(aList, 3);
	}

	@Test
	public void copyToTheCardAfterThePasswordWithEitherKeypad() throws Exception {
		String aSubject = TestSupport.makeCert(101, "card", TestSupport.mPassword, 365);
		String[] aDetail = TestSupport.record(101, 0, aSubject);
		// The copy screens read the selected certificate record and its source media 101 from
		// these extras.
		Intent aIntent = new Intent().putExtra("sign_cert_password_selected_cert_data_key", aDetail).putExtra("copy_cert_src_media_id_key", 101);
		Intent aTag = tagIntent();

		ActivityController<CopyCertToICCard> aCopy = Robolectric.buildActivity(CopyCertToICCard.class, aIntent).setup();
		TestSupport.type(aCopy.get(), R.id.iccard_pin_edittext, "11111111");
		TestSupport.type(aCopy.get(), R.id.password_edittext, "wrong1234!");
		TestSupport.clickOK(aCopy.get());
		// The tag arrives after OK with a wrong password. The job is turned away with the toast
		// shown, and card() confirms nothing was written.
		aCopy.newIntent(aTag);
		assertEquals("먼저 인증서 패스워드를 입력해주세요.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, card(aTag).size());
		TestSupport.type(aCopy.get(), R.id.password_edittext, TestSupport.mPassword);
		TestSupport.clickOK(aCopy.get());
		aCopy.newIntent(aTag);
		// Idling the main looper runs the work posted after the tag, so the confirm alert exists
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestSupport.confirmAlert().startsWith("0000"));
		// After the correct password, the same tag's delivery completes the copy, and the screen
		// sets RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(aCopy.get()).getResultCode());

		ActivityController<CopyCertToICCardWithTranskey> aTransKey = Robolectric.buildActivity(CopyCertToICCardWithTranskey.class, aIntent).setup();
		TestSupport.type(aTransKey.get(), R.id.iccard_pin_edittext, "11111111");
		TestSupport.typeOnTransKey(aTransKey.get(), R.id.password_edittext, TestSupport.mPassword);
		// The TransKey screen needs no OK click: the tag arriving after TransKey input starts the
		// copy.
		aTransKey.newIntent(aTag);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestSupport.confirmAlert().startsWith("0000 IC카드 2번"));
		// The same certificate copied twice gives two entries, with the second at index 1. The
		// second copy adds a slot rather than replacing the first.
		assertEquals(2, card(aTag).size());
		assertEquals(aSubject, card(aTag).get(1).getValue(2));
	}

	@Test
	public void pinWindowReturnsThePinWithTheSlot() throws Exception {
		String aSubject = TestSupport.makeCert(101, "pin", TestSupport.mPassword, 365);
		String[] aSummary = TestSupport.record(101, 5, aSubject);
		// The slot index 2 goes in and must come back unchanged, together with the typed PIN as
		// bytes.
		Activity aWindow = Robolectric.buildActivity(InputPinWindow.class, new Intent()
				.putExtra("sign_cert_password_selected_cert_data_key", aSummary).putExtra("sign_cert_index", 2)).setup().get();
		// The window shows "pin", the name given to makeCert for this certificate.
		assertEquals("pin", ((android.widget.TextView) aWindow.findViewById(R.id.main_msg)).getText().toString());
		TestSupport.type(aWindow, R.id.password_edittext, "11111111");
		TestSupport.clickOK(aWindow);
		assertEquals("11111111", new String(shadowOf(aWindow).getResultIntent().getByteArrayExtra("sign_cert_password_password_key")));
		assertEquals(2, shadowOf(aWindow).getResultIntent().getIntExtra("sign_cert_index", -1));
	}

	/**
	 * The page's IC card request with pAuthCode, the card of pTag tapped on its screen after its
	 * PIN pPin was typed.
	 */
	private static int requestCertificate(final String pAuthCode, Intent pTag, String pPin) throws Exception {
		final XecureSmart aXecureWeb = TestSupport.xecureWeb();
		// The request blocks on the page thread while its screen is driven here: PIN typed, then
		// the tag delivered, which starts the job.
		FutureTask<Integer> aCall = TestSupport.onPageThread(() -> aXecureWeb.RequestICCardCertificate("127.0.0.1", StandInServers.mCAPort,
				"REF100", pAuthCode, 0, "Nortevia Demo CA", "RA", 0));
		ActivityController<TestICCardRequestCertificate> aScreen = Robolectric.buildActivity(TestICCardRequestCertificate.class,
				TestSupport.nextStartedActivity()).setup();
		TestSupport.type(aScreen.get(), R.id.iccard_pin_edittext, pPin);
		aScreen.newIntent(pTag);
		// The screen finishes itself after success or failure, and only then is the page call's
		// answer read.
		TestSupport.waitFor(() -> aScreen.get().isFinishing());
		return aCall.get(30, TimeUnit.SECONDS);
	}

	@Test
	public void certificateIssuedIntoTheCard() throws Exception {
		StandInServers.start(RuntimeEnvironment.getApplication().getCacheDir());
		// Registers reference REF100 with code AUTH1 at the CA, which requestCertificate sends
		// with "RA".
		XUtil.httpRequest("http://127.0.0.1:" + StandInServers.mCAPort + "/ca/register?ref=REF100&code=AUTH1", new byte[0]);
		Intent aTag = tagIntent();
		// A wrong code and a wrong PIN each make the request answer -1 and leave a matching toast.
		assertEquals(-1, requestCertificate("WRONG", aTag, "11111111"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("참조번호 또는 인가코드가 올바르지 않습니다."));
		assertEquals(-1, requestCertificate("AUTH1", aTag, "11111112"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("보안토큰 PIN이 올바르지 않습니다."));
		XUtil.httpRequest("http://127.0.0.1:" + StandInServers.mCAPort + "/ca/register?ref=REF100&code=AUTH1", new byte[0]);
		assertEquals(0, requestCertificate("AUTH1", aTag, "11111111"));
		// The issued certificate's subject carries the reference number REF100 as its CN.
		assertEquals("CN=REF100,O=Nortevia Demo CA,C=KR", card(aTag).get(0).getValue(2));
	}

	@Test
	public void signDataCMSWithTheCardsKeyAfterItsPin() throws Exception {
		Intent aTag = tagIntent();
		for (String aName : new String[] { "card one", "card two" }) {
			String aSubject = TestSupport.makeCert(101, aName, TestSupport.mPassword, 365);
			// Two certificates are copied straight through ICCardMgr with PIN 11111111, and each
			// copy must report a result starting "0000".
			assertTrue(new ICCardMgr().copyCertToICCard(isoDep(aTag), "11111111".getBytes(), new XDetailData(TestSupport.record(101, 0, aSubject), 0),
					TestSupport.mPassword.getBytes(), 101, (byte) 18, (byte) 64, (byte) 1, "", 0).startsWith("0000"));
		}
		// With default media 903, SignDataCMS goes through the card screens: a started screen
		// confirmed with OK, TouchICCardWindow given the tag, then the password window answered
		// with the PIN.
		XecureSmart.mDefaultMediaID = 903;
		final XecureSmart aXecureWeb = TestSupport.xecureWeb();
		String aSignature = null;
		// The wrong PIN comes first and must give an empty signature and the bad-PIN message. The
		// loop keeps the signature from the last pass, the correct PIN.
		for (String aPin : new String[] { "11111112", "11111111" }) {
			FutureTask<String> aCall = TestSupport.onPageThread(() -> aXecureWeb.SignDataCMS("", "Nortevia Demo CA", "pay 100", 0, "", 3));
			TestSupport.clickOK(TestSupport.startedScreen());
			Robolectric.buildActivity(TouchICCardWindow.class, TestSupport.nextStartedActivity()).setup().newIntent(aTag);
			TestSupport.answerPasswordWindow(aPin);
			aSignature = aCall.get(30, TimeUnit.SECONDS);
			if (aPin.equals("11111112")) {
				assertEquals("", aSignature);
				assertEquals("보안토큰 PIN이 올바르지 않습니다.", CoreWrapper.getErrMsg());
			}
		}
		SignerInformation aSigner = new CMSSignedData(Base64.decode(aSignature)).getSignerInfos().iterator().next();
		// The signature must verify against the first certificate read from the card, and
		// VerifySignedData must return the signed text "pay 100".
		assertTrue(aSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(new ICCardMgr().getCertificates(isoDep(aTag)).get(0)))));
		assertEquals("pay 100", aXecureWeb.VerifySignedData(aSignature, 0, ""));
	}

	@Test
	public void cardCertificateRecordsFieldByField() throws Exception {
		String aSubject = TestSupport.makeCert(101, "fields", TestSupport.mPassword, 365);
		// A raw certificate exported from media 101 is turned into a record without any card, and
		// its fields are checked by position.
		XDetailData aRecord = new XDetailData(new ICCardMgr().makeCertificateListFromByteArray(CoreWrapper.getExportRawSignCert(101, aSubject), 0), 0);
		assertEquals("0", aRecord.getValue(0));
		assertEquals("V3", aRecord.getValue(1));
		assertEquals("SHA256WITHRSA", aRecord.getValue(3));
		assertEquals("CN=Nortevia Demo CA,O=Nortevia,C=KR", aRecord.getValue(4));
		// Field 5 must be a date and time in the form yyyy-MM-dd HH:mm:ss.
		assertTrue(aRecord.getValue(5).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(aSubject, aRecord.getValue(7));
		assertEquals("RSA(1024)", aRecord.getValue(8));
		// The record holds 11 fields in all.
		assertEquals(11, aRecord.getValueArray().length);
	}
}
