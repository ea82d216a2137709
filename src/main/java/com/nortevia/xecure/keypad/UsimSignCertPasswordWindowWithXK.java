/*
 * Asks for the password of one certificate reached through a SmartUsim handle, signs
 * caller-supplied plain text with it, and returns the signature as a hex string. onCreate reads
 * the SmartUsim, the slot position, the text and a parsed detail array from the Intent, then draws
 * the header and sets up the keypad. Each OK click attempts one signature. Failures are counted
 * against EnvironmentConfig.mPasswordTryLimit, and the SmartUsim service is unbound through
 * endUnBind when the screen ends by success, by the limit or by the back key. The password bytes
 * are wiped in finish and onBackPressed.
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

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.usim.SmartUsimParcelable;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class UsimSignCertPasswordWindowWithXK extends Activity {

	public static final int mSignCertPasswordWindowUsimID = 160000;

	private SmartUsim mSmartUsim = null; 
	private int mCertPosition = -1;
	private byte[] mSmartPassword = null;

	/**
	 * Counts failed signing clicks within this activity instance only; it is never reset.
	 */
	private int mPasswordTryCount = 0;
	/**
	 * Result code sent, without an Intent, once the try limit is reached.
	 */
	public static final int RESULT_PASSWD_FAIL = 3; 
	/**
	 * Text from "sign_plain_text_data"; onOKButtonClick calls getBytes on it, so the caller must
	 * supply it.
	 */
	private String mPlainText = null; 

	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";
	private XDetailData mSelectedData = null; 

	private byte[] mUsimCertSignResult = null; 
	private String mUsimCertSignResultString = null;
	/**
	 * Extra key under which the hex signature string is returned with RESULT_OK.
	 */
	public static final String mUsimCertSignResultKey = "sign_usim_cert_result";

	private XKEditText mSmartPasswordTextView = null;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {

		super.onCreate(pSavedInstanceState);

		setContentView(R.layout.usim_sign_cert_password_window_xk);

		Intent aIntent = null;
		SmartUsimParcelable aSmartUsimParcelable = null;

		aIntent =getIntent(); 

		aSmartUsimParcelable = aIntent.getParcelableExtra("SmartUsim");
		// A missing "SmartUsim" extra makes getSmartUsim run on null and throw inside onCreate.
		mSmartUsim = aSmartUsimParcelable.getSmartUsim();
		mCertPosition = aIntent.getIntExtra("Position", 0);
		mPlainText = aIntent.getStringExtra("sign_plain_text_data");

		String[] aStringArrayExtra = getIntent().getStringArrayExtra(mParsedXDetailDataKey); 
		mSelectedData = new XDetailData(aStringArrayExtra, 4);

		ImageView aIcon = (ImageView) findViewById(R.id.icon);  
		TextView aMainMsg = (TextView) findViewById(R.id.main_msg); 
		TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// "0", "1" and "2" choose the normal, update and revoke icons; other values keep the
		// layout default.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal); 
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update); 
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke); 
		}
		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2))); 
		aSubMsg1.setText(mSelectedData.getKeyText(6) 
				+ " : " + mSelectedData.getValue(6)); 
		aSubMsg2.setText(mSelectedData.getKeyText(5) 
				+ " : " + mSelectedData.getValue(5)); 

		// 키패드 설정을 위한 
		setKeyPad();

		Button aOKButton = (Button) findViewById(R.id.top_right_button); 
		aOKButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onOKButtonClick(v); 
			}
		});
	}

	/**
	 * XecureKeyPhone Inital Settings
	 * Settings KeyPadType 
	 * Settings ViewType
	 */
	private void setKeyPad(){

		int aKeypadType = 1;
		int aKeypadViewType = 0;


		mSmartPasswordTextView = (XKEditText) findViewById(R.id.smart_password_edittext); 

		// Full view takes priority; in that case the literal subtitle is replaced below by the
		// smart_password resource, and keypad type 1 is applied either way.
		if (EnvironmentConfig.mXecureKeypadFullViewUsage == true) {
			aKeypadViewType = 1;
			mSmartPasswordTextView.setSubTitle("스마트인증 비밀번호");
		} else if (EnvironmentConfig.mXecureKeypadNormalViewUsage == true) {
			aKeypadViewType = 0;
			mSmartPasswordTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}

		if(aKeypadViewType == 1){
			mSmartPasswordTextView.setUseInputButton(true);
			mSmartPasswordTextView.setSubTitle(getString(R.string.smart_password));
		}
		mSmartPasswordTextView.setXKViewType(aKeypadViewType);
		mSmartPasswordTextView.setXKKeypadType(aKeypadType);
	}

	private void onOKButtonClick(View v) {

		XTopView aTopView = null;
		Intent aIntent = null;
		SmartUsimResultCode aResultCode = null;

		aTopView = (XTopView) findViewById(R.id.top_view);

		mSmartPassword = mSmartPasswordTextView.getData().getBytes();


		if (mSmartPassword == null || mSmartPassword.length == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}

		// Signs the default-charset bytes of the plain text with the certificate at mCertPosition,
		// passing 2 and null as the last arguments.
		mUsimCertSignResult = mSmartUsim.sign(mCertPosition, mSmartPassword,
				2, mPlainText.getBytes(), null);

		if (mUsimCertSignResult != null) {
			mUsimCertSignResultString = XUtil.asHex(mUsimCertSignResult);
		}

		// A null or zero-length signature counts as failure. If getLastError still reports 0, the
		// click returns with nothing shown and the try count unchanged; any other code is treated
		// as a wrong password.
		if (mUsimCertSignResult == null || mUsimCertSignResult.length < 1) {

			aResultCode = mSmartUsim.getLastError();

			if (aResultCode.getResultCode() == 0) {
				return;
			} else {
				aTopView.setDescription(getString(R.string.message_password_pin_incorrect));

				mPasswordTryCount++;
				// With a limit of 3, for example, the first two failures only show the message,
				// and the third sets RESULT_PASSWD_FAIL, unbinds and finishes.
				if (mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
					setResult(RESULT_PASSWD_FAIL);
					endUnBind();
					finish();
				}
				return;
			}
		} else {
			// On success, the hex string is returned with RESULT_OK, and the service is unbound
			// before finish wipes the password.
			aIntent = new Intent();
			aIntent.putExtra(mUsimCertSignResultKey, mUsimCertSignResultString); 
			setResult(RESULT_OK, aIntent);
			endUnBind();
			finish();
		}
	}


	/**
	 * Called before each finish in onOKButtonClick and from onBackPressed; finish itself does not
	 * unbind.
	 */
	private void endUnBind()
	{
		mSmartUsim.unbindService();
	}

	@Override
	public void finish() {
		XUtil.resetByteArray(new byte[][]{mSmartPassword});
		super.finish();
	}

	@Override
	public void onBackPressed() 
	{
		// The back key wipes the password, unbinds the service, and then lets the default back
		// handling close the activity.
		XUtil.resetByteArray(new byte[][]{mSmartPassword});
		endUnBind();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		// A keypad cancel is ignored; result 200000 from the keypad request shows a short toast.
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == RESULT_CANCELED ){

		} else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000){
			Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}
}
