package com.nortevia.xecure.ui.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.usim.SmartUsimParcelable;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

/**
 * The Class UsimSignCertPasswordWindowWithTranskey.
 */
public class UsimSignCertPasswordWindowWithTranskey extends Activity implements TransKeyResultInterface {

	/** The Constant mSignCertPasswordWindowUsimID. */
	public static final int mSignCertPasswordWindowUsimID = 160000;

	/** The m smart usim. */
	private SmartUsim mSmartUsim = null;

	/** The m cert position. */
	private int mCertPosition = -1;

	/** The m smart password. */
	private byte[] mSmartPassword = null;

	/** The m top view. */
	XTopView mTopView = null;

	/** The m p assw ord try count. */
	private int mPasswordTryCount = 0;

	/** The Constant RESULT_PASSWD_FAIL. */
	public static final int RESULT_PASSWD_FAIL = 3;

	/** The plain text. */
	private String mPlainText;

	/** The Constant mParsedXDetailDataKey. */
	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";

	/** The m selected data. */
	private XDetailData mSelectedData;

	/** The m detail data cert subject key. */
	private int mDetailDataCertSubjectKey = 2;

	/** The m detail data cert issuer key. */
	private int mDetailDataCertIssuerKey = 6;

	/** The m detail data cert to key. */
	private int mDetailDataCertToKey = 5;

	/** The m usim cert sign result. */
	private byte[] mUsimCertSignResult;

	/** The m usim cert sign result string. */
	private String mUsimCertSignResultString;

	/** The Constant mUsimCertSignResultKey. */
	public static final String mUsimCertSignResultKey = "sign_usim_cert_result";

	/** The m trans key util. */
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();

	/** The m trans key text ids. */
	private final int[] mTransKeyTextIds = { R.id.smart_password_edittext };

	/** The m trans key text strings. */
	private final int[] mTransKeyTextStrings = { R.string.smart_password, };

	/** The m trans key max length. */
	private final int[] mTransKeyMaxLength = { 150, };

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.usim_sign_cert_password_window);
		Intent aIntent = null;
		SmartUsimParcelable aSmartUsimParcelable = null;
		aIntent = getIntent();
		aSmartUsimParcelable = aIntent.getParcelableExtra("SmartUsim");
		// The caller must pass a SmartUsimParcelable under "SmartUsim"; without it this line
		// throws before any view is set up.
		mSmartUsim = aSmartUsimParcelable.getSmartUsim();
		// A missing "Position" extra selects certificate slot 0.
		mCertPosition = aIntent.getIntExtra("Position", 0);
		mPlainText = aIntent.getStringExtra("sign_plain_text_data");

		// layout components for xecure smart usim manager type
		String[] aStringArrayExtra = getIntent().getStringArrayExtra(mParsedXDetailDataKey);
		mSelectedData = new XDetailData(aStringArrayExtra, 4);
		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);
		// Value 0 holds the certificate state: "0", "1" and "2" choose the normal, update and
		// revoke icons. Any other value keeps the layout's own icon.
		if ("0".equals(mSelectedData.getValue(0))) {// 정상
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {// 업데이트
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {// 폐기
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}

		aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
		aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View pView) {
				onOKButtonClick(pView);
			}
		});

		// TransKey Initialize
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, null);
	}

	/**
	 * Ok Button Click Listener.
	 * 
	 * @param pView
	 *          the view
	 */
	@SuppressLint("NewApi")
	private void onOKButtonClick(View pView) {

		mTopView = (XTopView) findViewById(R.id.top_view);
		EditText aSmartPasswordEditText;
		SmartUsimResultCode failResult;
		aSmartPasswordEditText = (EditText) findViewById(R.id.smart_password_edittext);
		// mSmartPassword is filled only by setTransKeyResult, and null or empty means nothing was
		// entered, so the USIM is not called.
		if ((mSmartPassword == null) || (mSmartPassword.length == 0)) {
			mTopView.setDescription(getString(R.string.plugin_input_nothing));
		} else {
			// getBytes uses the platform default charset. A missing "sign_plain_text_data" extra
			// leaves mPlainText null and throws here.
			mUsimCertSignResult = mSmartUsim.sign(mCertPosition, mSmartPassword, 2, mPlainText.getBytes(), null);
			if (mUsimCertSignResult != null) {
				mUsimCertSignResultString = XUtil.asHex(mUsimCertSignResult);
			}
			// A null or zero-length signature counts as failure and is explained through
			// getLastError.
			if (mUsimCertSignResult != null && mUsimCertSignResult.length >= 1) {
				Intent aIntent = new Intent();
				// The caller gets the signature hex-encoded under mUsimCertSignResultKey. The
				// service is unbound before finishing so no binding is left behind.
				aIntent.putExtra(mUsimCertSignResultKey, mUsimCertSignResultString);
				setResult(Activity.RESULT_OK, aIntent);
				endUnBind();
				finish();
			} else {
				failResult = mSmartUsim.getLastError();
				// Code 5001 clears both the stored password and the field, so the next try needs
				// fresh input. Other errors keep the password but show the same message and count
				// toward the same limit.
				if (failResult.getResultCode() == 5001) {
					mTopView.setDescription(getString(R.string.message_password_pin_incorrect));
					mSmartPassword = null;
					aSmartPasswordEditText.setText("");
					// The counter lives per instance. The third failed try returns
					// RESULT_PASSWD_FAIL (3) and closes the window.
					if (++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
						setResult(RESULT_PASSWD_FAIL);// 비밀번호 3번 틀렸을 경우
						endUnBind();
						finish();
					}
				} else {
					mTopView.setDescription(getString(R.string.message_password_pin_incorrect));
					if (++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
						setResult(RESULT_PASSWD_FAIL);// 비밀번호 3번 틀렸을 경우
						endUnBind();
						finish();
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The password bytes are wiped and the service is unbound before the activity goes away.
		XUtil.resetByteArray(new byte[][] { mSmartPassword });
		endUnBind();
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}

	/**
	 * Ends the binding to the SmartUsim service.
	 */
	private void endUnBind() {
		mSmartUsim.unbindService();
	}

	/* (non-Javadoc)
	 * @see com.nortevia.xecure.ui.transkey.TransKeyResultInterface#setTransKeyResult(int, byte[])
	 */
	@Override
	public void setTransKeyResult(int index, byte[] result) {
		// Only index 0 exists, matching the single smart_password_edittext field.
		switch (index) {
			case 0:
				if (result != null) {
					// clone keeps a separate copy, so later changes to the keypad's buffer do not
					// alter the stored password.
					mSmartPassword = result.clone();
				}
				break;
		}
	}

	/* (non-Javadoc)
	 * @see com.nortevia.xecure.ui.transkey.TransKeyResultInterface#setTransKeyResult(int, java.lang.String)
	 */
	@Override
	public void setTransKeyResult(int pIndex, String pEncryptedData) {
		switch (pIndex) {
			case 0:
				// The password is read from the util's decrypted data, not from pEncryptedData.
				if (mTransKeyUtil.getDecryptCipherData() != null) {
					mSmartPassword = mTransKeyUtil.getDecryptCipherData().clone();
				}
				break;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.nortevia.xecure.ui.transkey.TransKeyResultInterface#doNext()
	 */
	@Override
	public void doNext() {
		boolean aExistResult = false;
		// Signing runs only when a password is present. The array is wiped and dropped afterwards
		// in every case, so a retry needs a new entry.
		aExistResult = mTransKeyUtil.isResultsNotEmpty(new byte[][] { mSmartPassword });
		if (aExistResult) {
			onOKButtonClick(null);
		}
		XUtil.resetByteArray(new byte[][] { mSmartPassword });
		mSmartPassword = null;
	}
}
