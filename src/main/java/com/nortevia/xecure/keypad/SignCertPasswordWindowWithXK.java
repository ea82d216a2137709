/*
 * Asks for the selected certificate's password on the secure keypad, checks it with CertMgr, then
 * either hands the verified password back or starts the export flow that the call mode names.
 * onCreate reads the media ID, the call mode and a type 3 record from the Intent and fills in the
 * header. In encryption mode it also draws the 20-byte random value that getEncryptedData and
 * verifyPassword must both receive. onOKButtonClick does the check and the branching, and
 * onActivityResult maps the export screen's answer back to the caller. Wrong passwords count
 * toward EnvironmentConfig.mPasswordTryLimit; reaching it closes the screen with
 * RESULT_PASSWD_FAIL.
 */
package com.nortevia.xecure.keypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.certshare.ExportCertWithCertShare;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XActivityIDs;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.ExportCertificateToYessign;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import java.security.SecureRandom;

/**
 * SignCertPasswordWindow with the password typed on the secure keypad (XKEditText), with the same
 * keys, call modes and results. With EnvironmentConfig.mXecureKeypadEncryptionUsage the password
 * is checked and returned only encrypted with the screen's random value.
 */
public class SignCertPasswordWindowWithXK extends Activity {
	/**
	 * Storage media of the certificate; -1 when the caller sent none, and passed unchanged to
	 * verifyPassword and to the export screens.
	 */
	private int mMediaID;
	private XDetailData mSelectedData;
	/**
	 * Plain password bytes; filled only when encryption is off, so it stays null in encryption
	 * mode.
	 */
	private byte[] mPassword = null;
	/**
	 * Keypad ciphertext of the password; filled only in encryption mode.
	 */
	private String mEncryptedData = null;
	/**
	 * Drawn once per screen in onCreate, so every OK press in one screen encrypts with the same
	 * value.
	 */
	private byte[] mRandomValue = new byte[20];
	/**
	 * Wrong passwords so far; empty input never adds to it.
	 */
	private int mPasswordTryCount = 0;
	private String mCallMode = null;
	private XCoreUtil mCoreUtil = new XCoreUtil();
	private XKEditText mPasswordTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window_xk);

		mMediaID = getIntent().getIntExtra(SignCertPasswordWindow.mMediaIDKey, -1);
		mCallMode = getIntent().getStringExtra(SignCertPasswordWindow.mCallModeKey);
		// Record type 3: index 0 is the state code shown as the icon, 2 the subject DN used for
		// verification, and 3 and 4 the two lines under it.
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(SignCertPasswordWindow.mSelectedCertDataKey), 3);

		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		// States "0", "1" and "2" choose the normal, update and revoke icons; any other value
		// leaves the icon unchanged.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		((TextView) findViewById(R.id.main_msg)).setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
		((TextView) findViewById(R.id.sub_msg1)).setText(mSelectedData.getKeyText(3) + " : " + mSelectedData.getValue(3));
		((TextView) findViewById(R.id.sub_msg2)).setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));

		if (EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			// In the default call mode this value is returned beside the ciphertext, so the caller
			// gets the exact bytes the keypad used.
			new SecureRandom().nextBytes(mRandomValue);
		}

		// keypad type 1: qwerty; view type 0: normal view, 1: full view
		mPasswordTextView = (XKEditText) findViewById(R.id.password_edittext);
		int aKeypadViewType = EnvironmentConfig.mXecureKeypadFullViewUsage ? 1 : 0;
		// Full view shows its own input button and titles itself with the subtitle; the normal
		// view is drawn inside xk_keypad_root_layout of this screen.
		if (aKeypadViewType == 1) {
			mPasswordTextView.setUseInputButton(true);
			mPasswordTextView.setSubTitle(getString(R.string.password));
		} else {
			mPasswordTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}
		mPasswordTextView.setXKViewType(aKeypadViewType);
		mPasswordTextView.setXKKeypadType(1);

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		boolean aEncrypted = EnvironmentConfig.mXecureKeypadEncryptionUsage;
		// Clearing the engine error first means lastErrCode below reflects only this verification.
		mCoreUtil.resetError();

		if (aEncrypted) {
			mEncryptedData = mPasswordTextView.getEncryptedData(mRandomValue);
		} else {
			mPassword = mPasswordTextView.getData().getBytes();
		}
		// Empty input shows a message but does not count as a try.
		if (aEncrypted ? mEncryptedData == null || mEncryptedData.length() == 0 : mPassword.length == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		CertMgr aCertMgr = CertMgr.getInstance();
		// Encryption mode passes the random value with the ciphertext; plain mode passes 14 with
		// the raw bytes. Any nonzero return is treated as a failure.
		int aRetval = aEncrypted ? aCertMgr.verifyPassword(mMediaID, mSelectedData.getValue(2), mRandomValue, mEncryptedData)
				: aCertMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(2), mPassword);
		// 22000015 carries on exactly as if verification had passed.
		if (aRetval != 0 && mCoreUtil.lastErrCode() != CoreWrapper.ERR_VALIDITY) {
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			// Wipes the rejected plain bytes before the next try.
			XUtil.resetByteArray(mPassword);
			// Example: with a limit of 3, the third wrong password finishes the screen; the first
			// two only show the engine's message and keep the screen open.
			if (++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
				setResult(SignCertPasswordWindow.RESULT_PASSWD_FAIL);
				finish();
			}
			return;
		}

		// Four outcomes: export through ConnectToYessignApp, which waits in onActivityResult;
		// export by setting the certificate and returning at once; export through the certificate
		// share screen; otherwise the password itself goes back to the caller.
		if (SignCertPasswordWindow.mCallModeExportCertificate.equals(mCallMode)) {
			Intent aIntent = new Intent(this, ConnectToYessignApp.class);
			aIntent.putExtra("ChoiceAction", 0);
			aIntent.putExtra("export_cert_media_id_key", mMediaID);
			aIntent.putExtra("export_cert_selected_cert_data_key", mSelectedData.getValueArray());
			startActivityForResult(aIntent, XActivityIDs.mExportCertificateToYessignAppID);
		} else if (SignCertPasswordWindow.mCallModeExportCertificateEX.equals(mCallMode)) {
			ExportCertificateToYessign.setCertificate(mSelectedData, mMediaID);
			setResult(SignCertPasswordWindow.RESULT_VERIFY_PASSWORD_OK);
			finish();
		} else if (SignCertPasswordWindow.mCallModeExportCertificateByCertShare.equals(mCallMode)) {
			Intent aIntent = new Intent(this, ExportCertWithCertShare.class);
			aIntent.putExtra("export_cert_media_id_key", mMediaID);
			aIntent.putExtra("export_cert_selected_cert_data_key", mSelectedData.getValueArray());
			aIntent.putExtra("export_cert_selected_cert_password_key", mPassword);
			// FORWARD_RESULT makes the started screen answer this screen's caller, which is why
			// this one finishes right after starting it.
			aIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(aIntent);
			finish();
		} else {
			Intent aIntent = new Intent();
			// The caller gets either the random value with the ciphertext or the plain bytes,
			// never both.
			if (aEncrypted) {
				aIntent.putExtra(SignCertPasswordWindow.mRandomValueKey, mRandomValue);
				aIntent.putExtra(SignCertPasswordWindow.mEncryptedDataKey, mEncryptedData);
			} else {
				aIntent.putExtra(SignCertPasswordWindow.mPasswordKey, mPassword);
			}
			setResult(RESULT_OK, aIntent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == XActivityIDs.mExportCertificateToYessignAppID) {
			// 4 becomes RESULT_OK, 6 is passed on, and cancel stays cancel.
			if (resultCode == SignCertPasswordWindow.RESULT_EXPORT_CERTIFICATE_OK) {
				// The caller's own Intent is echoed back as the result data.
				setResult(RESULT_OK, getIntent());
			} else if (resultCode == 6 || resultCode == RESULT_CANCELED) {
				setResult(resultCode);
			}
			// Any other result code finishes without setResult, so the caller sees the activity's
			// default result, cancel.
			finish();
		} else if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000) {
			Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}
}
