/*
 * Verifies the password of a selected certificate. Depending on the call-mode string from the
 * intent, it then returns the password to the caller, launches an export activity or records the
 * certificate for export. onCreate decodes the certificate fields into an XDetailData and shows
 * its status icon, CN and two detail lines. The OK button checks the password through CertMgr and
 * counts failures against EnvironmentConfig.mPasswordTryLimit. When an export activity is started
 * for a result, onActivityResult maps its result code onto this activity's result and finishes.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.certshare.ExportCertWithCertShare;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XActivityIDs;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.ExportCertificateToYessign;

public class SignCertPasswordWindow extends Activity {
	public static final int mSignCertPasswordWindowID = 70510;

	/**
	 * Intent extra names under which callers pass the media ID, the certificate data as a string
	 * array, and the call mode.
	 */
	public static final String mMediaIDKey = "sign_cert_password_media_id_key";
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String mPasswordKey = "sign_cert_password_password_key";
    public static final String mOldPasswordKey = "old_cert_password_password_key";
	public static final String mRandomValueKey = "sign_cert_password_random_value_key";
	public static final String mEncryptedDataKey = "sign_cert_password_encrypted_data_key";
	public static final String mNewEncryptedDataKey = "sign_cert_password_new_encrypted_data_key";

	public static final String mCallModeKey = "call_mode_key";
	public static final String mCallModeSign = "call_mode_sign";
	public static final String mCallModeExportCertificate = "call_mode_export_certificate";
	public static final String mCallModeExportCertificateEX = "call_mode_export_certificate_ex";
	public static final String mCallModeExportCertificateByCertShare = "call_mode_export_certificate_certshare";

	/**
	 * Custom result codes for the caller: running out of password attempts yields 2, and a
	 * successful EX-mode verification yields 3.
	 */
	public static final int RESULT_PASSWD_FAIL = 2;
	public static final int RESULT_VERIFY_PASSWORD_OK = 3;
	public static final int RESULT_EXPORT_CERTIFICATE_OK = 4;

	private int mMediaID;
	private XDetailData mSelectedData;
	private String mPassword = null;
	/**
	 * Counts failed attempts for this activity instance only; onCreate resets it to 0 and it is
	 * not restored from saved state.
	 */
	private int mPasswordTryCount;
	private String mCallMode = null;
	private XCoreUtil mCoreUtil = new XCoreUtil();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window);

		mPasswordTryCount = 0;

		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		mCallMode = getIntent().getStringExtra(mCallModeKey);
		// Certificate fields arrive as a string array. Value 0 is the status, value 2 is the
		// subject DN passed to verifyPassword, and values 3 and 4 are shown with their key labels.
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(
				mSelectedCertDataKey), 3);

		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// Status "0", "1" and "2" pick the normal, update and revoke icons; any other value leaves
		// the layout's default image.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}

		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
		aSubMsg1.setText(mSelectedData.getKeyText(3) + " : "
				+ mSelectedData.getValue(3));
		aSubMsg2.setText(mSelectedData.getKeyText(4) + " : "
				+ mSelectedData.getValue(4));

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		EditText aPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		// Clears the previous error so that lastErrCode and lastErrMsg below reflect only this
		// verification.
		mCoreUtil.resetError();

		mPassword = aPasswordEditText.getText().toString();
		if (mPassword.length() == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		CertMgr aCertMgr = CertMgr.getInstance();
		int aErrorCode = 0;
		// Checks the password against the certificate identified by the media ID and subject DN
		// (value 2); a non-zero return means failure.
		int aRetval = aCertMgr.verifyPassword(mMediaID, 14,
				mSelectedData.getValue(2), mPassword);

		if (aRetval != 0) {
			aErrorCode = mCoreUtil.lastErrCode();
			// A failure whose code equals CoreWrapper.ERR_VALIDITY is not treated as a wrong
			// password. No attempt is counted, and control falls through to the call-mode dispatch
			// as if verification had passed.
			if(aErrorCode != CoreWrapper.ERR_VALIDITY){
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			mPassword = "";
			aPasswordEditText.setText("");

			// Example: with a limit of 3, the third wrong password sets RESULT_PASSWD_FAIL and
			// finishes. The first two attempts only clear the field and show the core error
			// message.
			mPasswordTryCount++;

			if (mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit ) {
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
			// Returns even after finish, so no call-mode branch runs on a failed attempt.
			return;
			}
		}
			if(mCallMode.equals(mCallModeExportCertificate))
			{
				Intent aIntent = null;

				// Hands off to the Yessign app connector and waits for its answer in
				// onActivityResult; ChoiceAction 0 marks this mode.
				aIntent = new Intent(this, ConnectToYessignApp.class);

				if(mCallMode.equals(mCallModeExportCertificate))
					aIntent.putExtra("ChoiceAction", 0);
				if(mCallMode.equals(mCallModeExportCertificateEX))
					aIntent.putExtra("ChoiceAction", 2);

				aIntent.putExtra("export_cert_media_id_key", mMediaID);
				aIntent.putExtra("export_cert_selected_cert_data_key", mSelectedData.getValueArray());

				startActivityForResult(aIntent, XActivityIDs.mExportCertificateToYessignAppID);
			}else if(mCallMode.equals(mCallModeExportCertificateEX)){

				// EX mode stores the certificate and media ID statically in
				// ExportCertificateToYessign and reports only RESULT_VERIFY_PASSWORD_OK, without
				// returning the password.
				ExportCertificateToYessign.setCertificate(mSelectedData, mMediaID);
				setResult(RESULT_VERIFY_PASSWORD_OK);
				finish();
			} else if(mCallMode.equals(mCallModeExportCertificateByCertShare)){
            Intent aIntent = null;

            aIntent = new Intent(this, ExportCertWithCertShare.class);

            aIntent.putExtra("export_cert_media_id_key", mMediaID);
            aIntent.putExtra("export_cert_selected_cert_data_key", mSelectedData.getValueArray());
            aIntent.putExtra("export_cert_selected_cert_password_key", mPassword.getBytes());
            // FLAG_ACTIVITY_FORWARD_RESULT makes the export activity reply to this activity's
            // caller, which is why this activity can finish right after launching it.
            aIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(aIntent);
            finish();
            // Drops the field's reference once the bytes have been copied into the intent.
            mPassword = null;
        }else
			{
				// Covers mCallModeSign and any unrecognised mode: the password bytes go back under
				// mPasswordKey with RESULT_OK.
				Intent aIntent = new Intent();

				aIntent.putExtra(mPasswordKey, mPassword.getBytes());

				setResult(RESULT_OK, aIntent);
				finish();
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Intent aIntent = getIntent();

		// Export result 4 becomes RESULT_OK with the original intent, 6 is passed through, and
		// cancellation keeps RESULT_CANCELED; any other code leaves the result unset before
		// finishing.
		if(resultCode == 4)
			setResult(RESULT_OK, aIntent);
		else if(resultCode == 6)
			setResult(6);
		else if(resultCode == RESULT_CANCELED)
			setResult(RESULT_CANCELED, aIntent);

		finish();
	}
}
