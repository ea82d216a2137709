/*
 * Checks that UsimUtil turns the certificates held on a USIM into parsed detail records. The test
 * writes two certificates to a SmartUsim, hands that USIM to UsimUtil, then parses the converted
 * text and checks each record's fields.
 */
package com.nortevia.xecure.usim;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.consortium.smartusim.SmartUsim;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UsimUtilTest {
	@Test
	public void convertsTheUsimCertificatesIntoRecordsWithTheirState() throws Exception {
		String aValid = TestSupport.makeCert(101, "valid", TestSupport.mPassword, 365);
		String aExpiring = TestSupport.makeCert(101, "expiring", TestSupport.mPassword, 20);
		// Vendor 2 keeps this USIM's certificates, keys and PIN in the app's usim2 folder, and no
		// listener is needed because no bind or install is requested.
		SmartUsim aUsim = SmartUsim.getInstance(Robolectric.buildActivity(Activity.class).get(), null, "www.vendor.example", "cpCode", 2);
		for (String aSubject : new String[] { aValid, aExpiring }) {
			// The first write sets the PIN to 1234 and later writes must give the same PIN, and 0
			// means each certificate and key was stored.
			assertEquals(0, aUsim.writeCertUsim("1234".getBytes(), CoreWrapper.getExportRawSignCert(101, aSubject),
					CoreWrapper.getExportRawSignKey(101, aSubject), TestSupport.mPassword.getBytes()).getResultCode());
		}
		UsimUtil.setUsim(aUsim);
		// Entries keep their write order, so record 0 is the valid certificate and record 1 the
		// one expiring in 20 days.
		ArrayList<XDetailData> aRecords = XDetailDataParser.parse(UsimUtil.ConvertDreamCertToXS(aUsim.getCertCount()), 4);
		assertEquals(2, aRecords.size());
		assertEquals("0", aRecords.get(0).getValue(0));
		assertEquals(aValid, aRecords.get(0).getValue(2));
		assertEquals("CN=Nortevia Demo CA,O=Nortevia,C=KR", aRecords.get(0).getValue(6));
		assertEquals("1", aRecords.get(1).getValue(0));
		assertEquals(aExpiring, aRecords.get(1).getValue(7));
		assertEquals(10, aRecords.get(1).getValue(5).length());
	}
}
