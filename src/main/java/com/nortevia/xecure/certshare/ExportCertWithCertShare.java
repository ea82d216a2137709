/*
 * Reads the medium, the chosen certificate's record and the password from the launching intent,
 * then a worker thread asks the relay for a number and uploads the certificate and key under it.
 * The thread posts its message back to the screen, and the OK button answers from whether a number
 * was stored. Finishing wipes the password bytes.
 */
package com.nortevia.xecure.certshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

import java.nio.charset.StandardCharsets;

/**
 * Sends a certificate and its key to the CertShare relay (EnvironmentConfig.mCertShareAddr) and
 * shows the number the user types on the other device, beside the service's information page.
 * The OK button answers RESULT_OK with the number under mNumberKey once it is sent, 2 when sending
 * failed.
 */
public class ExportCertWithCertShare extends Activity {
	public static final String mNumberKey = "certshare_number_key";
	public static final int RESULT_EXPORT_FAIL = 2;

	/**
	 * Written by the worker thread and read by the OK handler; it stays null until the upload
	 * returns, so OK pressed earlier or after a failure answers RESULT_EXPORT_FAIL.
	 */
	private String mNumber = null;
	private byte[] mPassword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_cert_with_certshare);
		((WebView) findViewById(R.id.certshare_info_webview)).loadUrl(EnvironmentConfig.mExportCertWithCertShareInfoPage);

		final int aMediaID = getIntent().getIntExtra("export_cert_media_id_key", -1);
		// Value 2 of the passed record is the subject DN that CoreWrapper matches against the
		// stored certificates.
		final String aSubjectDN = new XDetailData(getIntent().getStringArrayExtra("export_cert_selected_cert_data_key"), 3).getValue(2);
		mPassword = getIntent().getByteArrayExtra("export_cert_selected_cert_password_key");

		findViewById(R.id.top_right_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mNumber != null) {
					setResult(RESULT_OK, new Intent().putExtra(mNumberKey, mNumber));
				} else {
					setResult(RESULT_EXPORT_FAIL);
				}
				finish();
			}
		});

		// The network calls run off the UI thread, and the views are updated only through
		// runOnUiThread.
		new Thread() {
			public void run() {
				String aMessage;
				try {
					String aNumber = new String(XUtil.httpRequest(EnvironmentConfig.mCertShareAddr + "number", null), StandardCharsets.UTF_8);
					// The payload is Base64 of the stored certificate file, a newline, then Base64
					// of the key file as stored on the medium.
					String aPayload = Base64.encodeToString(CoreWrapper.getExportRawSignCert(aMediaID, aSubjectDN)) + "\n"
							+ Base64.encodeToString(CoreWrapper.getExportRawSignKey(aMediaID, aSubjectDN));
					XUtil.httpRequest(EnvironmentConfig.mCertShareAddr + "upload?id=" + aNumber, aPayload.getBytes(StandardCharsets.UTF_8));
					// Set only after both requests returned, so OK turns into success only once
					// the upload went through.
					mNumber = aNumber;
					aMessage = "인증번호 : " + aNumber;
				} catch (Exception e) {
					aMessage = "인증서를 보내지 못했습니다. " + e.getMessage();
				}
				final String aText = aMessage;
				runOnUiThread(new Runnable() {
					public void run() {
						((TextView) findViewById(R.id.certshare_number)).setText(aText);
						((XTopView) findViewById(R.id.top_view)).setDescription(aText);
					}
				});
			}
		}.start();
	}

	@Override
	public void finish() {
		// Wipes the password on every exit that passes through finish, including the OK button.
		XUtil.resetByteArray(mPassword);
		super.finish();
	}
}
