/*
 * Collects a certificate password through a virtual keypad and an IC card PIN, checks the password
 * against the selected certificate, then waits for an NFC IsoDep tag and copies the certificate
 * onto it. Keypad callbacks fill either mPassword or mEncryptedData, depending on
 * EnvironmentConfig.mMTransKeyEncryptionUsage. onOKButtonClick verifies the password and sets
 * mVerify. onNewIntent handles a tag only after mVerify is set: it connects a TokenControl and
 * calls ICCardMgr. The result string is shown in an alert whose button sets the activity result
 * and finishes. onResume and onPause switch NFC foreground dispatch on and off around the visible
 * lifetime.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

import java.security.SecureRandom;

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;
import kr.or.kftc.smartcard.SecurityToken;

/**
 * Activity that also receives the keypad's results through TransKeyResultInterface, in both byte
 * and encrypted-string form.
 */
public class CopyCertToICCardWithTranskey extends Activity implements
		TransKeyResultInterface {
	public static final int mXecureSmartCopyCertoICCardID = 170000;
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	/**
	 * Result code for two cases: the password try limit is reached, or the copy result does not
	 * start with "0000".
	 */
	public static final int RESULT_PASSWD_FAIL = 2;
	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";
	public static final String mSrcMediaIDKey = "copy_cert_src_media_id_key";

	/**
	 * Media the certificate is read from; it defaults to 1 when the launching intent carries no
	 * extra.
	 */
	private int mSrcMediaID;
	private byte[] mPassword = null;
	private String mPin = null;
	/**
	 * Counts failed password checks in this activity instance and is compared against
	 * EnvironmentConfig.mPasswordTryLimit.
	 */
	private int mPasswordTryCount;

	private XDetailData mSelectedData;
	private int mDetailDataType = 0;
	/**
	 * These indexes select fields from XDetailData; index 0 holds the certificate state code used
	 * to pick the icon.
	 */
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;

	static final String TAG = SecurityToken.class.getSimpleName();
	private TokenControl mToken;
	private IsoDep isoDep;
	private static int RetryPassword = 0;
	private NfcAdapter mNfcAdapter;

	private String aResult = null;
	/**
	 * Gate for onNewIntent: a tag is ignored with a toast until the password has been verified.
	 */
	private boolean mVerify = false;

	private XCoreUtil mCoreUtil = new XCoreUtil();
	private String ErrorCode = "1111";
	private String ErrorMessage;
	private String ErrorFinal;

	private ProgressDialog mProgressDialog = null;
	private String mProgressDialogMessage = "";
	/**
	 * Used to post the result alert so that the dialog is built from a queued task rather than
	 * inside the NFC intent handler.
	 */
	private Handler mViewControlHandler = null;

	/***************************************** 가상 키패드 선언 **************************************************/
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	private String mEncryptedData = null;
	/**
	 * Twenty random bytes, filled only when keypad encryption is enabled, and passed along with
	 * mEncryptedData to verification and to the copy.
	 */
	private byte[] mRandomValue = new byte[20];
	/**
	 * Parallel arrays with one entry per keypad field; position 0 matches case 0 in both
	 * setTransKeyResult overloads.
	 */
	private final int[] mTransKeyTextIds = { R.id.password_edittext };
	private final int[] mTransKeyTextStrings = { R.string.password };
	private final int[] mTransKeyMaxLength = { 150 };

	/********************************************************************************************************/

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iccard_input_password);

		mViewControlHandler = new Handler();

		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		mPasswordTryCount = 0;
		mSrcMediaID = getIntent().getIntExtra(mSrcMediaIDKey, 1);
		mSelectedData = new XDetailData(getIntent()
				.getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);

		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// State codes other than "0", "1" or "2" leave the icon from the layout unchanged.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey)
				+ " : "
				+ mSelectedData.getValue(mDetailDataCertIssuerKey));
		aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : "
				+ mSelectedData.getValue(mDetailDataCertToKey));

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});

		/***************************************** 가상 키패드 호출 **************************************************/
		if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
			SecureRandom aSecureRandom = new SecureRandom();
			aSecureRandom.nextBytes(mRandomValue);
			mTransKeyUtil.setRandomValue(mRandomValue);
		}

		// The keypad must be configured after setRandomValue so that encrypted output is tied to
		// mRandomValue.
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, null);
		/*****************************************************************************************************/


	}

	private void onOKButtonClick(View v) {

		EditText aPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		EditText aPinEditText = (EditText) findViewById(R.id.iccard_pin_edittext);
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		boolean aIsEmpty = false;
		String aSubjectRDN = null;
		int aVerifyResult = 0;

		// Clears the previous error so lastErrMsg reports only this verification.
		mCoreUtil.resetError();

		mPin = aPinEditText.getText().toString();

		// Only the field matching the keypad mode is checked; the other stays null.
		if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
			if (mEncryptedData == null || mEncryptedData.length() == 0)
				aIsEmpty = true;
		} else {
			if (mPassword == null || mPassword.length == 0)
				aIsEmpty = true;
		}

		// The password is checked before the PIN, so the PIN prompt appears only once a password
		// exists.
		if (aIsEmpty) {
			aTopView.setDescription("인증서 패스워드를 입력해주세요.");
			return;
		} else if (mPin.length() == 0) {
			aTopView.setDescription("ICCard PIN을 입력해주세요");
			return;
		}

		CertMgr aCertMgr = CertMgr.getInstance();
		aSubjectRDN = mSelectedData.getValue(mDetailDataCertSubjectKey);
		if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
			aVerifyResult = aCertMgr.verifyPassword(mSrcMediaID,
					aSubjectRDN, mRandomValue, mEncryptedData);
		} else {
			aVerifyResult = aCertMgr.verifyPassword(mSrcMediaID,
					14, aSubjectRDN, mPassword);
		}
		// A failure clears both password forms and the field. For example, with a limit of 3, the
		// third failure raises the count to 3 and finishes with RESULT_PASSWD_FAIL.
		if (aVerifyResult != 0) {
			aTopView.setDescription(mCoreUtil.lastErrMsg());

			mPassword = null;
			mEncryptedData = null;
			aPasswordEditText.setText("");
			if (++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
				/* Exceeded 3 times to try */

				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
		} else {
			// From here on, onNewIntent accepts a tag; the progress dialog stays up until
			// ShowAlertDialog dismisses it.
			mVerify = true;
			mProgressDialogMessage = "IC카드로 인증서 복사를 시작합니다. "
					+ "스마트폰에 보안토큰을 터치하세요.";
			ShowProgressDialog(mProgressDialogMessage);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Device without NFC
		if (mNfcAdapter == null) {
			return;
		}

		if (mNfcAdapter.isEnabled()) {
			if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
				// The tech list limits dispatch to IsoDep tags. SINGLE_TOP delivers the tag to
				// onNewIntent of this instance instead of starting a new one.
				String[][] techList = new String[][] { new String[] { IsoDep.class
						.getName() }, };
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null,
						techList);
			}
		} else {
			// When NFC is off, the user is sent to settings. API 17 and above open the NFC
			// settings screen; older versions open the wireless settings.
			if ( Build.VERSION.SDK_INT > 16 ) { 
				// Jelly Bean MR1 
				Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
				startActivity(intent);

			} else {
				// Less than Jelly Bean MR1
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
			}			
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (mVerify) {
			super.onNewIntent(intent);

			try {
				Tag aTag = intent
						.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				ICCardMgr aICCardMgr = new ICCardMgr();

				// A missing tag returns quietly and the progress dialog keeps waiting for another
				// tap.
				if (aTag == null)
					return;

				isoDep = IsoDep.get(aTag);
				mToken = new TokenControl(isoDep);

				if (mToken != null) {
					if (mToken.Connect()) {
						Toast.makeText(this, "NFC 보안토큰 연결 성공",
								Toast.LENGTH_SHORT).show();

						// These three byte values are handed unchanged to the ICCardMgr copy call
						// in either mode.
						byte aPriKeyLength = 18;
						byte aPubKeyLength = 64;
						byte aSaveCertType = 1;

						boolean mMTransKeyEncryptionUsage = false;
						if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
							mMTransKeyEncryptionUsage = true;
						}

						// The encrypted path passes the random value and the encrypted password;
						// the plain path passes the raw password bytes.
						if (EnvironmentConfig.mMTransKeyEncryptionUsage) {

							/********************************* MTransKey 사용 *********************************/
							aResult = aICCardMgr
									.copyCertToICCardWithTranskey(isoDep,
											mPin.getBytes(), mSelectedData,
											mSrcMediaID, aPriKeyLength,
											aPubKeyLength, aSaveCertType,
											mRandomValue, mEncryptedData,
											"203.0.113.10", 39002);
							/**********************************************************************************/

						} else {
							/*********************************** Softkeypad 사용 **********************************/
							aResult = aICCardMgr.copyCertToICCard(isoDep,
									mPin.getBytes(), mSelectedData,
									mPassword, mSrcMediaID, aPriKeyLength,
									aPubKeyLength, aSaveCertType,
									"203.0.113.10", 39002);
							/**********************************************************************************/
						}

						// The returned string is shown as is; its "0000" prefix is what
						// ShowAlertDialog treats as success.
						ShowAlertDialog(aResult);
					} else {
						Toast.makeText(this, "NFC 보안토큰 연결 실패", Toast.LENGTH_LONG)
								.show();

						return;
					}
				}
			} catch (Exception e) {
				XSLog.i("[Fail to connect ICCard.]");
				// The alert ends the wait: its button disconnects the card and reports the failure.
				ShowAlertDialog("NFC 보안토큰 연결 실패 : " + e.getMessage());
			}

		} else {
			Toast.makeText(this, "먼저 인증서 패스워드를 입력해주세요.", Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Zeroes the password bytes and the random value before leaving, so they do not remain in
		// memory after back navigation.
		XUtil.resetByteArray(new byte[][] { mPassword, mRandomValue });
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with enableForegroundDispatch in onResume; Android requires dispatch to be
		// disabled before the activity pauses.
		if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@SuppressWarnings("deprecation")
	private void ShowProgressDialog(String pProgressDialogMessage) {
		// At most one progress dialog exists; a repeat call while one is showing does nothing.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "Waiting",
					pProgressDialogMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	private void ShowAlertDialog(final String pAlertMessage) {

		// Nulling the reference lets a later ShowProgressDialog create a fresh dialog.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;

		// Exceptions while building the dialog are swallowed, so a failure here shows nothing.
		mViewControlHandler.post(new Runnable() {
			public void run() {
				try {
					new AlertDialog.Builder(
							CopyCertToICCardWithTranskey.this)
							.setCancelable(false)
							.setMessage(pAlertMessage)
							.setPositiveButton("확인",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											final Intent aIntent;
											aIntent = new Intent();

											// Success depends only on the message prefix; error
											// text built in onNewIntent's catch never starts with
											// "0000".
											if (pAlertMessage.startsWith("0000")) {
												setResult(RESULT_OK, aIntent);
											} else {
												setResult(RESULT_PASSWD_FAIL,
														aIntent);
											}
											// The token is disconnected before finishing, so the
											// card session ends when the user confirms the alert.
											mToken.Disconnect();
											mToken = null;
											finish();

										}
									}).show();

				} catch (Exception e) {

				}
			}

		});

	}

	/***************************************** 가상 키패드 콜백 함수 **************************************************/
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards keypad activity results to TransKeyUtil, which then calls one of the
		// setTransKeyResult overloads below.
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}

	@Override
	public void setTransKeyResult(int index, byte[] result) {
		switch (index) {
		case 0:
			// A null result keeps any earlier value. clone gives this activity its own array,
			// separate from the caller's.
			if (result != null)
				mPassword = result.clone();
			break;

		default:
			break;
		}
	}

	@Override
	public void setTransKeyResult(int pIndex, String pEncryptedData) {
		switch (pIndex) {
		case 0:
			// As with the byte form, a null value leaves the previous encrypted password in place.
			if (pEncryptedData != null)
				mEncryptedData = pEncryptedData;
			break;

		default:
			break;
		}
	}

	@Override
	public void doNext() {
		// Called when the keypad finishes. If the password field for the active mode is non-empty,
		// it submits as if OK were pressed, with a null view.
		boolean aExistResult = false;
		if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
			aExistResult = mTransKeyUtil.isResultsNotEmpty(mEncryptedData);
		} else {
			aExistResult = mTransKeyUtil
					.isResultsNotEmpty(new byte[][] { mPassword });
		}

		if (aExistResult)
			onOKButtonClick(null);
	}
	/********************************************************************************************************/
}
