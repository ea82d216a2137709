package com.nortevia.xecure.yessign;

import com.nortevia.xecure.util.XDetailData;

/**
 * Keeps the certificate whose password the password window has just verified in the
 * call_mode_export_certificate_ex mode, for the window's caller to export.
 */
public class ExportCertificateToYessign {
	private static XDetailData mCertificate = null;
	private static int mMediaID = -1;

	public static synchronized void setCertificate(XDetailData pCertificate, int pMediaID) {
		mCertificate = pCertificate;
		mMediaID = pMediaID;
	}
}
