/*
 * Asks for the certificate password and the IC card PIN, verifies the password, then waits for a
 * card tap to copy the certificate. onOKButtonClick does the check and sets mVerify. onResume and
 * onPause turn NFC foreground dispatch on and off through TouchICCardWindow, so taps arrive in
 * onNewIntent. onNewIntent connects to the card, runs ICCardMgr.copyCertToICCard with the stored
 * password and PIN, and hands its result text to showAlertDialog, whose button sets the result and
 * finishes.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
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

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;

/**
 * Copies the selected certificate to an IC card with the basic keypad: the certificate password
 * is checked, then the card's PIN is used when the card is tapped. Answers RESULT_OK when the card
 * took the certificate, RESULT_PASSWD_FAIL after three wrong passwords or a refusal by the card.
 */
public class CopyCertToICCard extends Activity {
	public static final int mXecureSmartCopyCertoICCardID = 170000;
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String mSrcMediaIDKey = "copy_cert_src_media_id_key";
	/**
	 * Used both for wrong passwords and for any copy result the alert judges unsuccessful.
	 */
	public static final int RESULT_PASSWD_FAIL = 2;

	private int mSrcMediaID;
	private byte[] mPassword = null;
	/**
	 * Read on each OK press and sent to the card as bytes when it is tapped.
	 */
	private String mPin = null;
	private int mPasswordTryCount = 0;
	private XDetailData mSelectedData;
	private TokenControl mToken;
	private NfcAdapter mNfcAdapter;
	/**
	 * Set after a correct password and never cleared, so each later tap starts a copy with the
	 * stored password and PIN.
	 */
	private boolean mVerify = false;
	private XCoreUtil mCoreUtil = new XCoreUtil();
	private ProgressDialog mProgressDialog = null;
	/**
	 * Created in onCreate on the main thread; showAlertDialog posts the alert through it.
	 */
	private Handler mViewControlHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iccard_input_password);

		mViewControlHandler = new Handler();
		// Null on devices without NFC; dispatch then does nothing and no tap ever arrives.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// When the caller sends no source media ID, media 1 is used.
		mSrcMediaID = getIntent().getIntExtra(mSrcMediaIDKey, 1);
		// Record type 0: value 7 is the subject DN used for verification, and 4 and 6 are the two
		// lines under it.
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);

		ImageView aIcon = (ImageView) findViewById(R.id.icon);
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
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		EditText aPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);

		mCoreUtil.resetError();
		// Both entries are read again on every press, so a corrected PIN is used only after OK is
		// pressed again.
		mPassword = aPasswordEditText.getText().toString().getBytes();
		mPin = ((EditText) findViewById(R.id.iccard_pin_edittext)).getText().toString();

		// The password is checked for emptiness before the PIN; neither empty case counts as a
		// try.
		if (mPassword.length == 0) {
			aTopView.setDescription("인증서 패스워드를 입력해주세요.");
			return;
		} else if (mPin.length() == 0) {
			aTopView.setDescription("ICCard PIN을 입력해주세요");
			return;
		}

		// The card is not touched until the password is right; the third wrong one closes the
		// screen with RESULT_PASSWD_FAIL.
		if (CertMgr.getInstance().verifyPassword(mSrcMediaID, 14, mSelectedData.getValue(7), mPassword) != 0) {
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			aPasswordEditText.setText("");
			if (++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
		} else {
			mVerify = true;
			// A second successful OK keeps the open dialog instead of adding another; it cannot be
			// canceled, so only the alert ends the wait.
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(this, "Waiting", "IC카드로 인증서 복사를 시작합니다. 스마트폰에 보안토큰을 터치하세요.", true, false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume re-enables dispatch, or opens the NFC settings again while NFC is off.
		TouchICCardWindow.startDispatch(this, mNfcAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TouchICCardWindow.stopDispatch(this, mNfcAdapter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A tap before verification only shows a toast; the card is not read.
		if (!mVerify) {
			Toast.makeText(this, "먼저 인증서 패스워드를 입력해주세요.", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			Tag aTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (aTag == null) {
				return;
			}
			IsoDep aIsoDep = IsoDep.get(aTag);
			mToken = new TokenControl(aIsoDep);
			// A failed connect leaves the wait dialog up, so another tap can try again.
			if (mToken.Connect()) {
				Toast.makeText(this, "NFC 보안토큰 연결 성공", Toast.LENGTH_SHORT).show();
				// The copy result text is shown unchanged, and it decides the result when the
				// alert is confirmed.
				showAlertDialog(new ICCardMgr().copyCertToICCard(aIsoDep, mPin.getBytes(), mSelectedData, mPassword, mSrcMediaID,
						(byte) 18, (byte) 64, (byte) 1, "203.0.113.10", 39002));
			} else {
				Toast.makeText(this, "NFC 보안토큰 연결 실패", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			XSLog.i("[Fail to connect ICCard.]");
			// The alert ends the wait: its button disconnects the card and reports the failure.
			showAlertDialog("NFC 보안토큰 연결 실패 : " + e.getMessage());
		}
	}

	private void showAlertDialog(final String pAlertMessage) {
		// Dismissing and clearing the wait dialog lets a later successful OK show a new one.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		// The alert is posted to run after the current callback; it cannot be canceled, so its
		// button is the only way out.
		mViewControlHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(CopyCertToICCard.this).setCancelable(false).setMessage(pAlertMessage)
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Success is judged by the result text starting with "0000".
								setResult(pAlertMessage.startsWith("0000") ? RESULT_OK : RESULT_PASSWD_FAIL, new Intent());
								mToken.Disconnect();
								mToken = null;
								finish();
							}
						}).show();
			}
		});
	}
}
