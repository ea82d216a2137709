/*
 * Gathers int identifiers for the app's screens, dialogs and card operations. The constants are
 * grouped by area in blocks that step by 100 or by 10000, and all shown values are distinct.
 */
package com.nortevia.xecure.util;

public class XActivityIDs 
{
	/**
	 * Any new identifier must differ from every value here, or two of them will be mistaken for
	 * each other.
	 */
	public static final int mVerifyErrorWindowID = 70000;
	
	public static final int mHomeCategoryID = 70100;
	public static final int mHomeCategorySubID = 70200;
	public static final int mXecureSmartConfigID = 70300;
	public static final int mXecureSmartInfoID = 70400;
	
	
	/**
	 * In the signing block, the callback id sits one above its window id: 70501 next to 70500.
	 */
	public static final int mSignCertSelectWindowID = 70500;
	public static final int mSignCertSelectWindowCallBackID = 70501;
	public static final int mSignCertPasswordWindowID = 70510;
	public static final int mSignMessageConfirmID = 70520;
	public static final int mSignICCardCertPasswordWindowID = 70600;
	
	public static final int mXecureSmartSessionCertInfoID = 71000;
	public static final int mXecureSmartSessionDetailID = 71100;
	public static final int mXecureSmartSessionListID = 71200;

	public static final int mXecureSmartCertMgrID = 72000;
	public static final int mXecureSmartCertMgrUserID = 72100;
	public static final int mXecureSmartCertMgrPrivateID = 72200;
	public static final int mXecureSmartCertMgrPublicID = 72300;
	public static final int mXecureSmartCertMgrRootID = 72400;
	public static final int mXecureSmartCertMgrCopyID = 72500;
	public static final int mXecureSmartCertMgrInputVID = 72600;
	public static final int mXecureSmartCertMgrCopySimpleID = 72700;
	
	/**
	 * Export takes 72800 and 72900 and import takes 73100 and 73200, while 73000 is declared
	 * further down for detail info. Declaration order does not match numeric order, so check the
	 * whole class when choosing a gap.
	 */
	public static final int mExportCertificateID = 72800;
	public static final int mExportCertificateToYessignAppID = 72900;
	
	public static final int mImportCertificateID = 73100;
	public static final int mImportCertificateToYessignAppID = 73200;
	
	public static final int mXecureSmartCertDetailInfoID = 73000;
	
	public static final int mInputPasswordDialogID = 74000;
	public static final int mImportDialogID = 75000;
	public static final int mExportDialogID = 76000;
	public static final int mRequesetCertWindowID = 77000;
	
	public static final int mChangePasswordDialogID = 78000;
	public static final int mVerifyVidDialogID = 79000;
	public static final int mXecureSmartInputVID = 80000;
	
	/**
	 * From here the ids step by 10000, from 90000 to 170000.
	 */
	public static final int mPKCS11PasswordID = 90000;
	public static final int mPKCS11PasswordChangeID = 100000;
	
	public static final int mCopyCertificateID = 110000;
	
	public static final int mMoveCertificateToAppDataID = 120000;
	
	/**
	 * The USIM operations take consecutive blocks from 130000 to 160000.
	 */
	public static final int mCopyCertToUsimID = 130000;
	public static final int mDeleteCertToUsimID = 140000;
	public static final int mVerifyOwnerCertToUsimID = 150000;
	public static final int mSignCertPasswordWindowToUsimID = 160000;

	/**
	 * This is the largest id, at 170000, so a new one placed above it cannot collide with existing
	 * values.
	 */
	public static final int mCopyCertToICCardID = 170000;
}
