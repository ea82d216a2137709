/*
 * Exercises the store's rules through CertMgr, reading errors back through XCoreUtil. Each test
 * makes its own certificates with TestSupport.makeCert, some with negative days so they are
 * already expired. lastErrCode reports what the CertMgr call just before it left behind, so each
 * error check follows its call directly.
 */
package com.nortevia.xecure.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The rules of the certificate store that the certificate jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CertStoreTest {
	/**
	 * Reads the error state that mCertMgr's calls set.
	 */
	private final CertMgr mCertMgr = CertMgr.getInstance();
	private final XCoreUtil mCoreUtil = new XCoreUtil();

	@Test
	public void statesAndSearchConditionsFollowExpiry() throws Exception {
		String aValid = TestSupport.makeCert(101, "valid", TestSupport.mPassword, 365);
		String aExpiring = TestSupport.makeCert(101, "expiring", TestSupport.mPassword, 10);
		String aExpired = TestSupport.makeCert(101, "expired", TestSupport.mPassword, -3);

		// Format 5 parsed as type 3: value 0 is the state ("2" expired, "1" expiring within 10
		// days, "0" valid) and value 2 the subject DN; the list comes out expired, expiring,
		// valid.
		ArrayList<XDetailData> aAll = XDetailDataParser.parse(mCertMgr.getCertTree(101, 2, 0, 5, "", null), 3);
		assertEquals(3, aAll.size());
		assertEquals("2", aAll.get(0).getValue(0));
		assertEquals(aExpired, aAll.get(0).getValue(2));
		assertEquals("1", aAll.get(1).getValue(0));
		assertEquals(aExpiring, aAll.get(1).getValue(2));
		assertEquals("0", aAll.get(2).getValue(0));

		// Condition 25 leaves the expired certificate out, so 2 of the 3 remain; in the format 0
		// detail record, value 7 is the subject DN.
		ArrayList<XDetailData> aUnexpired = XDetailDataParser.parse(mCertMgr.getCertTree(101, 2, 25, 0, "", null), 0);
		assertEquals(2, aUnexpired.size());
		assertEquals(aExpiring, aUnexpired.get(0).getValue(7));

		// Condition 14 with a subject DN selects just that certificate; value 4 is the issuer, the
		// test CA.
		ArrayList<XDetailData> aOne = XDetailDataParser.parse(mCertMgr.getCertTree(101, 2, 14, 0, aValid, null), 0);
		assertEquals(1, aOne.size());
		assertEquals("CN=Nortevia Demo CA,O=Nortevia,C=KR", aOne.get(0).getValue(4));
	}

	@Test
	public void passwordChecksTellAWrongPasswordFromAnExpiredCertificate() throws Exception {
		String aExpired = TestSupport.makeCert(1401, "expired", TestSupport.mPassword, -3);
		// An expired certificate with the right password answers 22000015, both as return value
		// and as last error, so callers can tell it from a wrong password.
		assertEquals(22000015, mCertMgr.verifyPassword(1401, 14, aExpired, TestSupport.mPassword));
		assertEquals(22000015, mCoreUtil.lastErrCode());

		assertNotEquals(0, mCertMgr.verifyPassword(1401, 14, aExpired, "wrong1234!"));
		assertEquals(CoreWrapper.ERR_WRONG_PASSWORD, mCoreUtil.lastErrCode());
		assertEquals("인증서 비밀번호가 올바르지 않습니다.", mCoreUtil.lastErrMsg());

		// resetError puts the last error code back to 0.
		mCoreUtil.resetError();
		assertEquals(0, mCoreUtil.lastErrCode());
	}

	@Test
	public void deletingAnUnknownSubjectFails() {
		// An unknown subject fails with ERR_CERT_NOT_FOUND rather than succeeding silently.
		assertNotEquals(0, mCertMgr.deleteCertificateWithSubjectDN(101, 3, "CN=nobody,O=Nortevia,C=KR"));
		assertEquals(CoreWrapper.ERR_CERT_NOT_FOUND, mCoreUtil.lastErrCode());
	}

	@Test
	public void passwordFormatCodes() {
		// Traces: "abc123" has 6 characters, so 1; "abcdefgh" has no digit, so 2; "abc123!" has 7
		// characters, so 3; "abcdef12345" has no special character, so 4; "aaab1234!!x" repeats
		// 'a' three times, so 5; "qwer1234!@" passes, so 0.
		assertEquals(1, XUtil.checkPasswordFormat("abc123"));
		assertEquals(2, XUtil.checkPasswordFormat("abcdefgh"));
		assertEquals(0, XUtil.checkPasswordFormat("abcd1234"));
		assertEquals(3, XUtil.newCheckPasswordFormat("abc123!"));
		assertEquals(4, XUtil.newCheckPasswordFormat("abcdef12345"));
		assertEquals(5, XUtil.newCheckPasswordFormat("aaab1234!!x"));
		assertEquals(0, XUtil.newCheckPasswordFormat(TestSupport.mPassword));
	}

	@Test
	public void parsingNothingGivesAnEmptyList() {
		// Null and empty input both give an empty list, on both overloads.
		assertTrue(XDetailDataParser.parse(null, 3).isEmpty());
		assertTrue(XDetailDataParser.parse("", 0, 101).isEmpty());
	}
}
