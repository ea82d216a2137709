/*
 * Changes the selected certificate's password, or in renew mode only collects the passwords, with
 * old, new and confirmation typed into three secure keypad fields. onCreate picks the record
 * layout from the call mode, fills in the header, draws the random value in encryption mode and
 * sets up the three fields alike. On OK the old password is verified first, and wrong ones count
 * against mPasswordTryLimit. The new one is then checked for format, for a matching confirmation
 * and for being different from the old one. Renew mode returns the passwords to the caller;
 * otherwise CertMgr.changePassword makes the change, and its outcome becomes the result.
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
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.ui.crypto.XecureSmartChangePassword;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import java.security.SecureRandom;

/**
 * XecureSmartChangePassword with the three passwords typed on the secure keypad (XKEditText):
 * the same checks, messages, renew mode and results. With
 * EnvironmentConfig.mXecureKeypadEncryptionUsage the passwords reach the engine only encrypted
 * with the screen's random value.
 */
public class XecureSmartChangePasswordWithXK extends Activity {
	/**
	 * Call mode from "call_mode_key" that switches the titles, the record layout, the format check
	 * and the result.
	 */
	private static final String mRenewMode = "call_mode_renew";

	private int mMediaID;
	private XDetailData mSelectedData;
	private XCoreUtil mCoreUtil = new XCoreUtil();
	private String mCallMode;
	private int mPasswordTryCount = 0;
	/**
	 * Drawn once in onCreate; all three fields encrypt with it, and the equality checks in
	 * onOKButtonClick depend on that.
	 */
	private byte[] mRandomValue = new byte[20];
	/**
	 * Old, new and confirmation fields, in that order; onOKButtonClick indexes aInput the same
	 * way.
	 */
	private XKEditText[] mFields;

	/**
	 * Renew mode reads a summary record (type 3): subject 2, issuer 3, valid to 4.
	 */
	private int mDetailDataType = 0;
	/**
	 * These defaults are for the type 0 record: subject 7, issuer 4, valid to 6.
	 */
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_change_password_xk);

		mMediaID = getIntent().getIntExtra(XecureSmartChangePassword.mMediaIDKey, -1);
		mCallMode = getIntent().getStringExtra("call_mode_key");
		// Renew mode must set the type and keys before the record is built below, because
		// XDetailData takes the type at construction.
		if (mRenewMode.equals(mCallMode)) {
			XTopView aTopView = (XTopView) findViewById(R.id.top_view);
			aTopView.setSubject(getString(R.string.renew_certificate_window_title));
			aTopView.setDescription(getString(R.string.renew_certificate_window_desc));
			mDetailDataType = 3;
			mDetailDataCertSubjectKey = 2;
			mDetailDataCertIssuerKey = 3;
			mDetailDataCertToKey = 4;
			findViewById(R.id.new_password_check_alert_textview).setVisibility(View.VISIBLE);
		}
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(XecureSmartChangePassword.mSelectedCertDataKey), mDetailDataType);

		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		((TextView) findViewById(R.id.main_msg)).setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		((TextView) findViewById(R.id.sub_msg1)).setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : "
				+ mSelectedData.getValue(mDetailDataCertIssuerKey));
		((TextView) findViewById(R.id.sub_msg2)).setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : "
				+ mSelectedData.getValue(mDetailDataCertToKey));

		if (EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			new SecureRandom().nextBytes(mRandomValue);
		}
		mFields = new XKEditText[] { (XKEditText) findViewById(R.id.password_edittext), (XKEditText) findViewById(R.id.new_password_edittext),
				(XKEditText) findViewById(R.id.new_password_confirm_edittext) };
		int[] aSubTitles = { R.string.password, R.string.new_password, R.string.new_password_confirm };
		int aKeypadViewType = EnvironmentConfig.mXecureKeypadFullViewUsage ? 1 : 0;
		// Each field gets the same setup; in full view each also takes its subtitle from
		// aSubTitles at the same index.
		for (int i = 0; i < mFields.length; i++) {
			if (aKeypadViewType == 1) {
				mFields[i].setUseInputButton(true);
				mFields[i].setSubTitle(getString(aSubTitles[i]));
			} else {
				mFields[i].setLayoutIdentifier(R.id.xk_keypad_root_layout);
			}
			mFields[i].setXKViewType(aKeypadViewType);
			mFields[i].setXKKeypadType(1);
		}

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		CertMgr aCertMgr = CertMgr.getInstance();
		String aSubjectDN = mSelectedData.getValue(mDetailDataCertSubjectKey);
		boolean aEncrypted = EnvironmentConfig.mXecureKeypadEncryptionUsage;
		boolean aRenew = mRenewMode.equals(mCallMode);
		// Old, new and confirmation: encrypted with the random value, or as typed.
		String[] aInput = new String[mFields.length];
		for (int i = 0; i < mFields.length; i++) {
			// Plain mode reads the typed text; each field is read once per press.
			aInput[i] = aEncrypted ? mFields[i].getEncryptedData(mRandomValue) : mFields[i].getData();
		}

		mCoreUtil.resetError();
		// Only the old field is checked here; an empty new field is reported after verification.
		if (aInput[0].length() == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		int aResult = aEncrypted ? aCertMgr.verifyPassword(mMediaID, aSubjectDN, mRandomValue, aInput[0])
				: aCertMgr.verifyPassword(mMediaID, 14, aSubjectDN, aInput[0]);
		// An ERR_VALIDITY error still counts as verified, as in the signing window.
		if (aResult != 0 && mCoreUtil.lastErrCode() != CoreWrapper.ERR_VALIDITY) {
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			// Only the old field is cleared; the new and confirmation entries stay.
			mFields[0].setText("");
			if (++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
				setResult(XecureSmartChangePassword.RESULT_PASSWD_FAIL);
				finish();
			}
			return;
		}
		// Reached only after a correct old password, so an empty new field costs no try.
		if (aInput[1].length() == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		// Indexed by the format result 1 to 5; index 0 is a placeholder that is never read,
		// because 0 means success. Example: result 4 shows newpassword_syntax_error.
		int[] aMessages = { 0, R.string.password_length_error, R.string.password_syntax_error, R.string.newpassword_length_error,
				R.string.newpassword_syntax_error, R.string.newpassword_invalid_error };
		// Encrypted entries are checked with the random value, using mode 2 in renew mode and 0
		// otherwise; the two plain checks split the same way.
		int aFormat = aEncrypted ? XUtil.checkPassword(aInput[1], mRandomValue, aRenew ? 2 : 0)
				: (aRenew ? XUtil.newCheckPasswordFormat(aInput[1]) : XUtil.checkPasswordFormat(aInput[1]));
		if (aFormat != 0) {
			aTopView.setDescription(getString(aMessages[aFormat]));
			return;
		}
		// The encryption is deterministic for one random value, so encrypted entries compare too.
		if (!aInput[1].equals(aInput[2])) {
			aTopView.setDescription(getString(R.string.incorrect_confirm_password));
			return;
		}
		// The confirmation already equals the new entry here, so this rejects a new password
		// identical to the old one.
		if (aInput[0].equals(aInput[2])) {
			aTopView.setDescription(getString(R.string.password_renew_syntax_error));
			return;
		}

		Intent aIntent;
		if (aRenew) {
			// Renew mode does not change the key here; the caller gets the passwords.
			aIntent = new Intent();
			if (aEncrypted) {
				aIntent.putExtra(XecureSmartChangePassword.mRandomValueKey, mRandomValue);
				aIntent.putExtra(XecureSmartChangePassword.mEncryptedDataKey, aInput[0]);
				aIntent.putExtra(XecureSmartChangePassword.mNewEncryptedDataKey, aInput[1]);
			} else {
				// Plain passwords go back as bytes in the platform's default charset.
				aIntent.putExtra(XecureSmartChangePassword.mOldPasswordKey, aInput[0].getBytes());
				aIntent.putExtra(XecureSmartChangePassword.mNewPasswordKey, aInput[1].getBytes());
			}
			setResult(RESULT_OK, aIntent);
		} else {
			aIntent = new Intent(this, XecureSmartCertMgrUser.class);
			// Changes the password on the media, using the same old entry that passed verification
			// above.
			aResult = aEncrypted ? aCertMgr.changePassword(mMediaID, aSubjectDN, mRandomValue, aInput[0], aInput[1])
					: aCertMgr.changePassword(mMediaID, aSubjectDN, aInput[0], aInput[1]);
			if (aResult == 0) {
				// Result key 1 marks a completed change for the caller.
				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 1);
				setResult(RESULT_OK, aIntent);
			} else {
				// A failed change reports the same code as running out of tries.
				setResult(XecureSmartChangePassword.RESULT_PASSWD_FAIL, aIntent);
			}
		}
		// Every path that reaches this line closes the screen, whether or not it succeeded.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 200000 from the keypad's own screen shows the failure toast.
		if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000) {
			Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}
}
