/*
 * Relays one certificate to another app and passes on its answer. onCreate reads the media ID and
 * the selected certificate record from its own intent, then asks YessignApplicationUtil for the
 * trusted list, which answers through a callback. The callback fills the three fields, builds the
 * explicit intent and starts it for a result. onActivityResult then maps that answer to this
 * screen's result, using the list and package the callback stored, so it relies on the callback
 * having run first.
 */
package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XDetailData;

/**
 * Hands a certificate and its key to the trusted yessign application: the trusted application
 * list is fetched and its signature checked (YessignApplicationUtil), the application is found
 * among those the list trusts, and its answer is accepted only from a trusted package. Answers 4
 * when exported, 6 when the application answered otherwise, RESULT_CANCELED when canceled or
 * refused (the reason is shown first).
 */
public class ConnectToYessignApp extends Activity {
	/**
	 * The implicit action that getExplicitIntent narrows to one trusted, installed application.
	 */
	public static final String mImportCertificateAction = "kr.yessign.action.IMPORT_CERTIFICATE";
	/**
	 * Both codes are above RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell them apart
	 * from those two.
	 */
	public static final int RESULT_EXPORTED = 4;
	public static final int RESULT_PASSED_ON = 6;

	/**
	 * Kept from the callback so that onActivityResult checks the answering package against the
	 * same list the target was chosen from.
	 */
	private byte[] mTrustedApplicationList = null;
	private Intent mExplicitIntent = null;
	private byte[] mCertificate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int aMediaID = getIntent().getIntExtra("export_cert_media_id_key", -1);
		// The record is parsed with type 3; its value 2, the subject DN, picks the certificate and
		// key to export.
		final XDetailData aSelectedData = new XDetailData(getIntent().getStringArrayExtra("export_cert_selected_cert_data_key"), 3);

		YessignApplicationUtil.queryTrustedApplicationList(this, false, new YessignApplicationUtil.OnCompleteListener<byte[]>() {
			public void onComplete(byte[] data, Exception exception) {
				// A null list means the query failed, and the exception's message becomes the
				// refusal text.
				if (data == null) {
					refuse(exception.getMessage());
					return;
				}
				mTrustedApplicationList = data;
				mExplicitIntent = YessignApplicationUtil.getExplicitIntent(ConnectToYessignApp.this, data,
						new Intent(mImportCertificateAction), null);
				// Null when no installed application handling the action is trusted by the list.
				if (mExplicitIntent == null) {
					refuse("신뢰할 수 있는 공동인증서 앱이 설치되어 있지 않습니다.");
					return;
				}
				// Kept in a field so that a successful answer can show this certificate's subject
				// DN.
				mCertificate = CoreWrapper.getExportRawSignCert(aMediaID, aSelectedData.getValue(2));
				mExplicitIntent.putExtra("ChoiceAction", getIntent().getIntExtra("ChoiceAction", 0));
				mExplicitIntent.putExtra("certificate", mCertificate);
				mExplicitIntent.putExtra("private_key", CoreWrapper.getExportRawSignKey(aMediaID, aSelectedData.getValue(2)));
				YessignApplicationUtil.printIntent("export", mExplicitIntent);
				// Request code 1 is the only start this screen makes, so onActivityResult does not
				// check it.
				startActivityForResult(mExplicitIntent, 1);
			}
		});
	}

	/**
	 * The dialog cannot be dismissed, so its button is the only way out; it ends the screen with
	 * RESULT_CANCELED.
	 */
	private void refuse(String pMessage) {
		new AlertDialog.Builder(this).setMessage(pMessage).setCancelable(false)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel by the other app passes through unchanged.
		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
		} else if (resultCode == RESULT_OK && data != null && YessignApplicationUtil.checkReceivedIntent(this,
				mTrustedApplicationList, mExplicitIntent.getPackage(), data)) {
			// Reached only for RESULT_OK with data that checkReceivedIntent accepts from the
			// chosen package.
			Toast.makeText(this, YessignApplicationUtil.getCertSubjectDn(mCertificate), Toast.LENGTH_LONG).show();
			setResult(RESULT_EXPORTED);
		} else {
			// Any other answer gives 6, including OK without data or from a package the check
			// rejects.
			setResult(RESULT_PASSED_ON);
		}
		finish();
	}
}
