/*
 * Runs the copy on a worker thread behind a progress dialog that cannot be cancelled, then returns
 * to the UI thread to dismiss the dialog, set the result from copyCertificate and finish.
 * copyCertificate fetches two lines of Base64 text and writes them, decoded, into a temp folder
 * under the app's files directory. It then imports that pair and removes the files.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

import java.io.File;
import java.io.IOException;

/**
 * Copies a certificate from a PC: fetches what the PC uploaded to the certificate relay
 * (EnvironmentConfig.mCertCopyAddr : mCertCopyPort) for the resident number in extra vid_key and
 * imports it to the SD card (media 101). Answers RESULT_OK with xecure_smart_result_key as
 * XecureSmartCertMgrCopySimple does: 2 imported, 3 import failed, 5 saving failed, 6 folder
 * failed, 7 nothing to fetch.
 */
public class XecureSmartCertMgrCopy extends Activity {
	public static final int mXecureSmartCertMgrCopyID = 72500;

	private ProgressDialog mProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String aVid = getIntent().getStringExtra("vid_key");

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.xecure_smart_cert_mgr_copy_copying));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		new Thread() {
			public void run() {
				// Network and file work stay off the UI thread; the dialog, setResult and finish
				// must run on it, hence runOnUiThread.
				final int aResult = copyCertificate(aVid);
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialog.dismiss();
						setResult(RESULT_OK, new Intent().putExtra("xecure_smart_result_key", aResult));
						finish();
					}
				});
			}
		}.start();
	}

	private int copyCertificate(String pVid) {
		String[] aParts;
		try {
			aParts = new String(XUtil.httpRequest("http://" + EnvironmentConfig.mCertCopyAddr + ":" + EnvironmentConfig.mCertCopyPort
					+ "/fetch?id=" + pVid, null), "UTF-8").split("\n");
		} catch (IOException e) {
			XSLog.e(e.getMessage());
			return 7;
		}
		File aTempDir = new File(getFilesDir(), "temp");
		// An existing folder is reused; the result is 6 only when the folder is missing and cannot
		// be created.
		if (!aTempDir.isDirectory() && !aTempDir.mkdir()) {
			return 6;
		}
		File aCert = new File(aTempDir, "SignCert.der");
		File aKey = new File(aTempDir, "SignPri.key");
		try {
			// trim drops a trailing carriage return or spaces before decoding. A response with
			// fewer than two lines, or with bad Base64, raises an exception that ends up here as
			// 5.
			CoreWrapper.writeFile(aCert, Base64.decode(aParts[0].trim()));
			CoreWrapper.writeFile(aKey, Base64.decode(aParts[1].trim()));
		} catch (Exception e) {
			return 5;
		}
		// Only -1 from importCert counts as a failure; any other value is reported as 2.
		int aResult = CertMgr.getInstance().importCert(101, null, null, null, aCert.getPath(), aKey.getPath(), null, null);
		aCert.delete();
		aKey.delete();
		aTempDir.delete();
		return aResult == -1 ? 3 : 2;
	}
}
