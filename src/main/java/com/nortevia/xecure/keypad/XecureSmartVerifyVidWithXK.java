/*
 * Shows one certificate and checks its owner from a password and a VID number typed on secure
 * keypad fields, then reports the outcome to the caller through setResult. onCreate reads the
 * media ID and certificate data from the Intent, shows the certificate's state and details, and
 * sets up both keypads. When keypad encryption is on, it also fills a random value that later goes
 * both to the keypads and to CertMgr. onOKButtonClick reads the input, checks the password (except
 * for media 401) and checks that a VID was entered. It then calls returnResult directly, or for
 * media 401 calls it after PKCS11Password returns OK.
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
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import java.security.SecureRandom;

public class XecureSmartVerifyVidWithXK extends Activity {
	public static final int mXecureSmartVerifyVidID = 79000;
	/**
	 * Intent extra keys a caller uses to pass the media ID (an int) and the selected certificate's
	 * data (a String array).
	 */
	public static final String mMediaIDKey = "xecure_smart_verify_vid_media_id_key";
	public static final String mSelectedCertDataKey = "xecure_smart_verify_vid_data_key";
	/**
	 * Falls back to -1 when the launching Intent has no media ID extra.
	 */
	private int mMediaID;
	private byte[] mPassword = null;
	private byte[] mVid = null;
	private XDetailData mSelectedData;
	private XKEditText mPasswordView = null;
	private XKEditText mVidNumberView = null;
	/**
	 * Filled by the keypads only when keypad encryption is on; otherwise mPassword and mVid hold
	 * the plain input instead.
	 */
	private String mEncryptedData = null;
	private String mVIDEncryptedData = null;
	/**
	 * Filled in onCreate only when keypad encryption is on; the same bytes must reach
	 * getEncryptedData and CertMgr unchanged, or the two sides will not match.
	 */
	private byte[] mRandomValue = new byte[20];
	/**
	 * Its error state is reset before each verification, so lastErrCode and lastErrMsg describe
	 * only the current attempt.
	 */
	private XCoreUtil mCoreUtil = new XCoreUtil();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_verify_vid_xk);
		
		// Get Media ID, Selected Certificate Data.
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		// Value 0 holds the certificate state, values 4 and 6 are shown with their key text, and
		// value 7 is the subject DN used for display and for every CertMgr call.
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);

		// PKCS#11 media (401) takes no certificate password here
		if(mMediaID == 401) {
			findViewById(R.id.password_input_view).setVisibility(View.GONE);
		}
		
		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);
		 
		// State "0", "1" or "2" picks the normal, update or revoke icon; any other value keeps the
		// layout's icon.
		if("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		
		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(7)));
		aSubMsg1.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		aSubMsg2.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
		
		// Get Random Value
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			SecureRandom sr = new SecureRandom();
			// Generated once per screen, so retries after a failed check reuse the same value.
			sr.nextBytes(mRandomValue);
		}
		
		// Must run before the OK button can be clicked, because onOKButtonClick reads the two
		// views that this assigns.
		setKeyPad();
		
		// Set OK Button
		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	onOKButtonClick(v);
		    }
		});
		
		TextView aSubjectText = (TextView) findViewById(R.id.top_subject_text);
		aSubjectText.setFocusableInTouchMode(true);
	}
	
	/**
	 * The full-view flag is checked first, so it wins when both flags are set; with neither flag
	 * set, the view type stays 0 and no layout identifier is set.
	 */
	private void setKeyPad() {

		/***********************************************
		 * 키패드 종류 설정
		 * 
		 * mXKViewType
		 * 0 : 일반 키패드
		 * 1 : 전체 화면 키패드
		 * ***********************************************/
		int aKeypadViewType = 0;
		int aInputPasswordKeypadType = 0;
		int aInputVidKeypadType = 0;
		
		mPasswordView = (XKEditText)findViewById(R.id.password_edittext);
		mVidNumberView = (XKEditText)findViewById(R.id.vid_edittext);
		
		if(EnvironmentConfig.mXecureKeypadFullViewUsage) {
			aKeypadViewType = 1;
			mPasswordView.setSubTitle("비밀번호");
			mVidNumberView.setSubTitle("주민등록번호");
		} else if(EnvironmentConfig.mXecureKeypadNormalViewUsage) {
			aKeypadViewType = 0;
			mPasswordView.setLayoutIdentifier(R.id.xk_keypad_root_layout);			
			mVidNumberView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		} 
		
		// Full-screen keypad: show the input button and subtitles.
		if(aKeypadViewType == 1) {
			mPasswordView.setUseInputButton(true);
			mVidNumberView.setUseInputButton(true);
			mPasswordView.setSubTitle(getString(R.string.password));
			mVidNumberView.setSubTitle(getString(R.string.identification_number));
		}
		
		/*******************************************
		 * 입력 키패드 종류 설정
		 * 
		 * mXKKeypadType
		 * ******************************************/
		aInputPasswordKeypadType = 1;
		// The password field and the VID field use different keypad types, 1 and 0.
		aInputVidKeypadType = 0;
		
		mPasswordView.setXKViewType(aKeypadViewType);
		mPasswordView.setXKKeypadType(aInputPasswordKeypadType);
        
		mVidNumberView.setXKViewType(aKeypadViewType);
		mVidNumberView.setXKKeypadType(aInputVidKeypadType);	
		
		/************************************************
		 * 입력숫자 제한 설정
		 * ************************************************/
		mVidNumberView.setXKKeypadMaxLength(13);
	}
	
	/**
	 * Stops at the first failed check and writes its message to the top view's description, so the
	 * user can correct the input and press OK again.
	 */
	private void onOKButtonClick(View v) {
		int aErrorCode = 0;
		String aSubjectDN = null;
		XTopView aTopView = null;
		CertMgr aCertMgr = CertMgr.getInstance();
		int aVerifyResult = 0;

		aTopView = (XTopView) findViewById(R.id.top_view);
		aSubjectDN = mSelectedData.getValue(7);
		
		// 암호화 사용 시 getEncryptedData(), 그 외에는 getData()로 입력값을 얻는다.
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			mEncryptedData = mPasswordView.getEncryptedData(mRandomValue);
			mVIDEncryptedData = mVidNumberView.getEncryptedData(mRandomValue);
		} else {
			mPassword = mPasswordView.getData().getBytes();
			mVid = mVidNumberView.getData().getBytes();
		}
		
		mCoreUtil.resetError();
		
		// For media 401 the password field is hidden, so no certificate password is checked here.
		if(mMediaID != 401) {
			if(EnvironmentConfig.mXecureKeypadEncryptionUsage) {
				if(mEncryptedData == null || mEncryptedData.length() < 1) {
					aTopView.setDescription(getString(R.string.plugin_input_nothing));
					return;
				}
			} else {
				if(mPassword == null || mPassword.length == 0) {
					aTopView.setDescription(getString(R.string.plugin_input_nothing));
					return;
				}
			}

			if(EnvironmentConfig.mXecureKeypadEncryptionUsage) {
				if(mEncryptedData == null || mEncryptedData.length() == 0)
				{
				}
				else
					aVerifyResult = aCertMgr.verifyPassword(mMediaID, aSubjectDN, mRandomValue, mEncryptedData);
			} else {
				// In plain mode the password bytes go to CertMgr with an extra argument of 14, the
				// same value that returnResult passes.
				aVerifyResult = aCertMgr.verifyPassword(mMediaID, 14, aSubjectDN, mPassword);
			}
			// A non-zero result stops the flow unless the last error is ERR_VALIDITY; in that case
			// the owner check still runs.
			if(aVerifyResult != 0) {
				aErrorCode = mCoreUtil.lastErrCode();
				if(aErrorCode != CoreWrapper.ERR_VALIDITY) {
					aTopView.setDescription(mCoreUtil.lastErrMsg());
					return;
				}
			}
		}
		// The VID must be present for every media type, including 401.
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			if(mVIDEncryptedData == null || mVIDEncryptedData.length() == 0) {
				aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
				return;
			}
		} else {
			if(mVid == null || mVid.length == 0) {
				aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
				return;
			}
		}
	
		if(mMediaID == 401) {
			startActivityForResult(new Intent(this, PKCS11Password.class), PKCS11Password.mPKCS11PasswordID);
		} else {
			returnResult();
		}
	}
	
	/**
	 * Uses the same mode (encrypted strings with mRandomValue, or plain bytes) as the password
	 * check. A result of 0 returns RESULT_OK with result key 0; any other result returns code 2
	 * with no extra.
	 */
	private void returnResult() {
		int aResult = 0;
		String aSubjectDN = null;
		Intent aIntent = null;
		CertMgr aCertMgr = CertMgr.getInstance();
		
		aSubjectDN = mSelectedData.getValue(7);
		aIntent = new Intent(this, XecureSmartCertMgrUser.class);
		
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			aResult = aCertMgr.verifyCertOwner(mMediaID, aSubjectDN, mRandomValue, mEncryptedData, mVIDEncryptedData);
		} else {	
			aResult = aCertMgr.verifyCertOwner(mMediaID, 14, aSubjectDN, mPassword, mVid);
		}
		
		if(aResult == 0) {
			aIntent.putExtra("xecure_smart_cert_mgr_result_key", 0);
			setResult(RESULT_OK, aIntent);
			finish();
		} else {
			setResult(2, aIntent);
		}
		finish();
	}
	
	public void finish() {
		// Hands the password, VID and random-value buffers to XUtil.resetByteArray. This runs on
		// every exit that goes through finish, including returnResult and onActivityResult.
		XUtil.resetByteArray(new byte[][]{mPassword, mVid, mRandomValue});
		super.finish();
	}
	
	public void onBackPressed() {
		// The Back key also hands the buffers to resetByteArray before the default handling closes
		// the screen.
		XUtil.resetByteArray(new byte[][]{mPassword, mVid, mRandomValue});
		super.onBackPressed();
	}
	
	/************************************************
	 * Keypad Returns ActivityResult 
	 * *************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// After PKCS11Password returns: RESULT_OK goes on to the owner check, code 100 is passed
		// back to this screen's caller, and any other code closes with no result set, which the
		// caller sees as RESULT_CANCELED.
		case PKCS11Password.mPKCS11PasswordID :
			if(resultCode  == RESULT_OK) {
				returnResult();				
			} else if(resultCode == 100) {
				setResult(resultCode);
				finish();
			} else {
				finish();
			}
			break;
		}

		// Keypad results: code 0 is ignored, and code 200000 shows a short toast; this check runs
		// after the switch for every request code.
		if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0) {
			/* Cancel */
		} else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000) {
			Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}
}
