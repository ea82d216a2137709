/*
 * Checks the certificate password, then moves the certificate between media once the user
 * confirms. onCreate reads the source and destination media and the selected record, draws the
 * header and hooks the password field to the TransKey keypad. Keypad results arrive through the
 * two setTransKeyResult methods, and doNext or the OK button runs the check. In encrypted mode a
 * fresh random value is shared with the keypad and later passed with the encrypted text to the
 * engine; otherwise the plain password bytes are used.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

import java.security.SecureRandom;

/**
 * XecureSmartMoveCertificateToAppData with the password typed on the TransKey keypad: after the
 * password is checked and the user confirms, the certificate is saved to the destination and
 * deleted from the source (result key 3); three wrong passwords or a failed save or delete answer
 * RESULT_PASSWD_FAIL.
 */
public class XecureSmartMoveCertificateToAppDataWithTransKey extends Activity implements TransKeyResultInterface {
	public static final int mXecureSmartMoveCertofocateToAppDataID = 120000;
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final int RESULT_PASSWD_FAIL = 2;

	private int mSrcMediaID;
	private int mDstMediaID;
	private XDetailData mSelectedData;
	/**
	 * Plain password from the keypad, used only when TransKey encryption is off.
	 */
	private byte[] mPassword = null;
	/**
	 * Keypad ciphertext, used only when encryption is on.
	 */
	private String mEncryptedData = null;
	/**
	 * 20 bytes, filled with random data in onCreate only in encrypted mode; verification and
	 * saving both pass it along with mEncryptedData.
	 */
	private byte[] mRandomValue = new byte[20];
	/**
	 * Counts wrong passwords; reaching EnvironmentConfig.mPasswordTryLimit ends the screen.
	 */
	private int mPasswordTryCount = 0;
	private XCoreUtil mCoreUtil = new XCoreUtil();

	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	private final int[] mTransKeyTextIds = { R.id.password_edittext };
	private final int[] mTransKeyTextStrings = { R.string.password };
	private final int[] mTransKeyMaxLength = { 150 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window);

		// Both media default to 1 when the extra is missing.
		mSrcMediaID = getIntent().getIntExtra("mSrcMediaID", 1);
		mDstMediaID = getIntent().getIntExtra("mDstMediaID", 1);
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);

		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		// States "0", "1" and "2" each pick an icon; any other value or a missing field leaves the
		// icon unchanged.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		((TextView) findViewById(R.id.main_msg)).setText(mSelectedData.getValue(7));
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
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, null);
	}

	private void onOKButtonClick(View v) {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		boolean aEncrypted = EnvironmentConfig.mMTransKeyEncryptionUsage;

		// Clears the engine error first, so lastErrMsg below describes this verification only.
		mCoreUtil.resetError();
		// When nothing has been typed, the screen stays open and no try is counted.
		if (aEncrypted ? !mTransKeyUtil.isResultsNotEmpty(mEncryptedData) : !mTransKeyUtil.isResultsNotEmpty(mPassword)) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		CertMgr aCertMgr = CertMgr.getInstance();
		int aResult = aEncrypted ? aCertMgr.verifyPassword(mSrcMediaID, mSelectedData.getValue(7), mRandomValue, mEncryptedData)
				: aCertMgr.verifyPassword(mSrcMediaID, 14, mSelectedData.getValue(7), mPassword);
		if (aResult != 0) {
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			// A wrong password drops the keypad result and empties the field, so the next attempt
			// needs a new entry. With a limit of 3, the third failure returns RESULT_PASSWD_FAIL
			// and finishes.
			mPassword = null;
			mEncryptedData = null;
			((TextView) findViewById(R.id.password_edittext)).setText("");
			if (++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
			return;
		}
		// Nothing is moved until the user confirms; NO only closes the dialog and leaves the
		// screen open.
		new AlertDialog.Builder(this).setTitle("주의")
				.setMessage("APPDATA로 인증서를 이동시 기존SDCARD의 인증서는 삭제됩니다. 계속하시겠습니까?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						moveCertificate();
					}
				}).setNegativeButton("NO", null).show();
	}

	private void moveCertificate() {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		String aSubjectDN = mSelectedData.getValue(7);
		Intent aIntent = new Intent();

		// The certificate is saved to the destination first and removed from the source only after
		// that succeeds, so a failed save leaves the source copy in place.
		int aResult = EnvironmentConfig.mMTransKeyEncryptionUsage
				? CoreWrapper.saveCertWithKDF(aSubjectDN, mRandomValue, mEncryptedData, mSrcMediaID, 3, 14, mDstMediaID)
				: CoreWrapper.saveCert(aSubjectDN, mPassword, mSrcMediaID, 3, 14, mDstMediaID);
		XSLog.d(getClass().getName() + "::Save to APPDATA Cert result : " + aResult);
		// On either failure the screen stays open with the message, and RESULT_PASSWD_FAIL is
		// already set for when it closes.
		if (aResult != 0) {
			aTopView.setDescription("APPDATA로 인증서 이동에 실패하였습니다.");
			setResult(RESULT_PASSWD_FAIL, aIntent);
			return;
		}
		aResult = CertMgr.getInstance().deleteCertificateWithSubjectDN(mSrcMediaID, 3, aSubjectDN);
		XSLog.d(getClass().getName() + "::DeleteCert result : " + aResult);
		if (aResult != 0) {
			aTopView.setDescription("인증서 삭제에 실패하였습니다.");
			setResult(RESULT_PASSWD_FAIL, aIntent);
			return;
		}
		// The value 3 under xecure_smart_cert_mgr_result_key tells the caller the move completed.
		aIntent.putExtra("xecure_smart_cert_mgr_result_key", 3);
		setResult(RESULT_OK, aIntent);
		finish();
	}

	@Override
	public void finish() {
		// Every exit passes through here, the back key included, since Activity.onBackPressed
		// calls finish.
		XUtil.resetByteArray(mPassword, mRandomValue);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Keypad results are handed back through TransKeyUtil along with the field ids it was set
		// up with.
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}

	@Override
	public void setTransKeyResult(int pIndex, byte[] pData) {
		if (pData != null) {
			// Keeps its own copy of the returned bytes; a null result leaves any earlier value in
			// place.
			mPassword = pData.clone();
		}
	}

	@Override
	public void setTransKeyResult(int pIndex, String pEncryptedData) {
		if (pEncryptedData != null) {
			mEncryptedData = pEncryptedData;
		}
	}

	@Override
	public void doNext() {
		// Lets the keypad's done action submit, but only once the result for the active mode is
		// present.
		if (EnvironmentConfig.mMTransKeyEncryptionUsage ? mTransKeyUtil.isResultsNotEmpty(mEncryptedData)
				: mTransKeyUtil.isResultsNotEmpty(mPassword)) {
			onOKButtonClick(null);
		}
	}
}
