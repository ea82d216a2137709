/*
 * Confirms that the user owns the selected certificate by checking its password and an
 * identification number. onCreate reads the medium and the record, hides the password input for
 * media 401, draws the header and binds two keypad fields. Keypad results fill the password and
 * the number by index through setTransKeyResult. onOKButtonClick validates in order and ends in
 * returnResult, either directly or once the PKCS11Password screen answers in onActivityResult.
 * returnResult calls verifyCertOwner and finishes with the outcome.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

import java.security.SecureRandom;

/**
 * XecureSmartVerifyVid with the certificate password and the identification number typed on the
 * TransKey keypad; with EnvironmentConfig.mMTransKeyEncryptionUsage both reach the engine only
 * encrypted with the screen's random value.
 */
public class XecureSmartVerifyVidWithTransKey extends Activity implements TransKeyResultInterface {
	public static final int mXecureSmartVerifyVidID = 79000;
	public static final String mMediaIDKey = "xecure_smart_verify_vid_media_id_key";
	public static final String mSelectedCertDataKey = "xecure_smart_verify_vid_data_key";

	private int mMediaID;
	private XDetailData mSelectedData;
	private XCoreUtil mCoreUtil = new XCoreUtil();
	private byte[] mPassword = null;
	private byte[] mVid = null;
	private String mEncryptedData = null;
	private String mVIDEncryptedData = null;
	/**
	 * Filled with random data in onCreate only in encrypted mode; the same value goes with both
	 * ciphertexts to verifyPassword and to verifyCertOwner.
	 */
	private byte[] mRandomValue = new byte[20];

	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	/**
	 * Index 0 is the password field and index 1 the number field, and setTransKeyResult relies on
	 * this order. The maximum lengths (150, 13) and keypad types (5, 4) follow the same order.
	 */
	private final int[] mTransKeyTextIds = { R.id.password_edittext, R.id.vid_edittext };
	private final int[] mTransKeyTextStrings = { R.string.password, R.string.resident_registration_number };
	private final int[] mTransKeyMaxLength = { 150, 13 };
	private final int[] mTransKeyTextKeypadTypes = { 5, 4 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_verify_vid);

		// Defaults to -1 when the extra is missing, which takes the non-401 path.
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);

		// media 401 (PKCS#11 token) asks for its password in a separate screen
		if (mMediaID == 401) {
			// With the field hidden, the password is never typed on this screen for this medium.
			findViewById(R.id.password_input_view).setVisibility(View.GONE);
		}

		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		// States "0", "1" and "2" each pick an icon; any other value leaves the icon unchanged.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		((TextView) findViewById(R.id.main_msg)).setText(XUtil.getCNFromRDN(mSelectedData.getValue(7)));
		((TextView) findViewById(R.id.sub_msg1)).setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		((TextView) findViewById(R.id.sub_msg2)).setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});

		if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
			new SecureRandom().nextBytes(mRandomValue);
			mTransKeyUtil.setRandomValue(mRandomValue);
		}
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);
	}

	/**
	 * As in XecureSmartVerifyVid: the password is checked first (not for media 401), then the
	 * number must be present, then the owner check runs, after the PKCS#11 password for 401.
	 */
	private void onOKButtonClick(View v) {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		CertMgr aCertMgr = CertMgr.getInstance();
		String aSubjectDN = mSelectedData.getValue(7);
		boolean aEncrypted = EnvironmentConfig.mMTransKeyEncryptionUsage;

		// Clears the engine error, so lastErrCode and lastErrMsg below refer to this check.
		mCoreUtil.resetError();
		if (mMediaID != 401) {
			if (aEncrypted ? !mTransKeyUtil.isResultsNotEmpty(mEncryptedData) : !mTransKeyUtil.isResultsNotEmpty(mPassword)) {
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}
			int aResult = aEncrypted ? aCertMgr.verifyPassword(mMediaID, aSubjectDN, mRandomValue, mEncryptedData)
					: aCertMgr.verifyPassword(mMediaID, 14, aSubjectDN, mPassword);
			// A failure whose error code is CoreWrapper.ERR_VALIDITY does not stop the flow and
			// goes on to the number check. Any other failure clears the password and the field and
			// waits for a new entry, with no try limit.
			if (aResult != 0 && mCoreUtil.lastErrCode() != CoreWrapper.ERR_VALIDITY) {
				aTopView.setDescription(mCoreUtil.lastErrMsg());
				mPassword = null;
				mEncryptedData = null;
				((TextView) findViewById(R.id.password_edittext)).setText("");
				return;
			}
		}
		// The number is required for every medium, 401 included.
		if (aEncrypted ? !mTransKeyUtil.isResultsNotEmpty(mVIDEncryptedData) : !mTransKeyUtil.isResultsNotEmpty(mVid)) {
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}
		// For 401, the owner check waits for the PKCS11Password screen's answer in
		// onActivityResult.
		if (mMediaID == 401) {
			startActivityForResult(new Intent(this, PKCS11Password.class), PKCS11Password.mPKCS11PasswordID);
		} else {
			returnResult();
		}
	}

	private void returnResult() {
		CertMgr aCertMgr = CertMgr.getInstance();
		String aSubjectDN = mSelectedData.getValue(7);
		// In plain mode a missing password, as for media 401, is passed as an empty array.
		int aResult = EnvironmentConfig.mMTransKeyEncryptionUsage
				? aCertMgr.verifyCertOwner(mMediaID, aSubjectDN, mRandomValue, mEncryptedData, mVIDEncryptedData)
				: aCertMgr.verifyCertOwner(mMediaID, 14, aSubjectDN, mPassword == null ? new byte[0] : mPassword, mVid);
		Intent aIntent = new Intent(this, XecureSmartCertMgrUser.class);
		// Only 0 counts as success and is answered with RESULT_OK and 0 under
		// xecure_smart_cert_mgr_result_key. Any other value answers result code 2 with an Intent
		// that has no extra.
		if (aResult == 0) {
			aIntent.putExtra("xecure_smart_cert_mgr_result_key", 0);
			setResult(RESULT_OK, aIntent);
		} else {
			setResult(2, aIntent);
		}
		finish();
	}

	@Override
	public void finish() {
		// Passes the password, number and random buffers to XUtil.resetByteArray on every exit.
		XUtil.resetByteArray(mPassword, mVid, mRandomValue);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is offered to TransKeyUtil first; the PKCS11Password request is handled
		// after that.
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
		if (requestCode == PKCS11Password.mPKCS11PasswordID) {
			if (resultCode == RESULT_OK) {
				returnResult();
				return;
			} else if (resultCode == PKCS11Password.RESULT_TOKEN_LOCKED) {
				setResult(resultCode);
			}
			finish();
		}
	}

	@Override
	public void setTransKeyResult(int pIndex, byte[] pData) {
		// A null result keeps the earlier value; index 0 is the password and every other index the
		// number.
		if (pData != null) {
			if (pIndex == 0) {
				mPassword = pData.clone();
			} else {
				mVid = pData.clone();
			}
		}
	}

	@Override
	public void setTransKeyResult(int pIndex, String pEncryptedData) {
		if (pEncryptedData != null) {
			if (pIndex == 0) {
				mEncryptedData = pEncryptedData;
			} else {
				mVIDEncryptedData = pEncryptedData;
			}
		}
	}

	/**
	 * Submits once both fields have come back from the keypad.
	 */
	@Override
	public void doNext() {
		// In either mode both results must be present, so filling only one field does not submit.
		if (EnvironmentConfig.mMTransKeyEncryptionUsage ? mTransKeyUtil.isResultsNotEmpty(mEncryptedData, mVIDEncryptedData)
				: mTransKeyUtil.isResultsNotEmpty(mPassword, mVid)) {
			onOKButtonClick(null);
		}
	}
}
