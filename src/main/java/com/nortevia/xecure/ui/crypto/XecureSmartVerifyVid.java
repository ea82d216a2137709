/*
 * Shows a certificate chosen by the caller and checks that the user owns it by asking for its
 * password and a VID, then passes the outcome back through setResult. The launching intent carries
 * a media ID and a string array of certificate fields under the two key constants, and onCreate
 * fills the screen from that array. The OK button first checks the password, except on media 401,
 * and then requires a non-empty VID. Media 401 collects its password in PKCS11Password, and the
 * final check runs only when that screen returns RESULT_OK. returnResult reads the subject DN,
 * password and VID fields stored by onOKButtonClick, so it must run after it.
 */
package com.nortevia.xecure.ui.crypto;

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
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;

public class XecureSmartVerifyVid extends Activity {

	public static final int mXecureSmartVerifyVidID = 79000;
	
	public static final String mMediaIDKey = "xecure_smart_verify_vid_media_id_key";
	public static final String mSelectedCertDataKey = "xecure_smart_verify_vid_data_key";

	private int mMediaID;
	private XDetailData mSelectedData;
	private XCoreUtil mCoreUtil;
	
	private String mSubjectDN ="";
	private String mPassword ="";
	private String mVid = "";
	
	public XecureSmartVerifyVid() {
		mCoreUtil = new XCoreUtil();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_verify_vid);
		
		// The default of -1 applies when no media ID extra is present, and -1 takes the password
		// path because it is not 401.
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
		
		// media 401 (PKCS#11 token) asks for its password in a separate screen
		if (mMediaID == 401) {
			findViewById(R.id.password_input_view).setVisibility(View.GONE);
		}
		
		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);
		
		// The icon is chosen by the field at index 0, which must be "0", "1" or "2"; any other
		// value keeps the layout's default image.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))){
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		
		// Field 7 is shown here and is also the subject DN passed to verifyPassword and
		// verifyCertOwner.
		aMainMsg.setText(mSelectedData.getValue(7));
		aSubMsg1.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		aSubMsg2.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
		
		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		
		TextView aSubjectText = (TextView) findViewById(R.id.top_subject_text);
		aSubjectText.setFocusableInTouchMode(true);
	}
	
	private void onOKButtonClick(View v) {
		CertMgr aCertMgr = CertMgr.getInstance();
		int aErrorCode = 0;
		
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		TextView aPasswordTextView = (TextView) findViewById(R.id.password_edittext);
		TextView aVidTextView = (TextView) findViewById(R.id.vid_edittext);
		
		mSubjectDN = mSelectedData.getValue(7);
		mPassword = aPasswordTextView.getText().toString();
		
		// The error state is reset before verifying so that the lastErrCode read below belongs to
		// this attempt.
		mCoreUtil.resetError();
		
		if (mMediaID != 401) {
			if (mPassword.length() <= 0) {
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			} 
			
			// A non-zero return is a failure. ERR_VALIDITY is let through to the VID step, while
			// any other error shows its message, clears the password field and stops.
			if (aCertMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(7), mPassword) != 0) {
				aErrorCode = mCoreUtil.lastErrCode();
				if (aErrorCode != CoreWrapper.ERR_VALIDITY) {
					aTopView.setDescription(mCoreUtil.lastErrMsg());
					aPasswordTextView.setText("");
					return;
				}
			}
		}
		// A VID is required for every media, including 401.
		mVid = aVidTextView.getText().toString();
		if (mVid.length() == 0){
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}
		
		if (mMediaID == 401) {
			startActivityForResult(new Intent(this, PKCS11Password.class), PKCS11Password.mPKCS11PasswordID);
		} else {
			this.returnResult();
		}
	}
	/**
	 * Asks CertMgr to verify the owner from the stored DN, password and VID. A return of 0 sends
	 * RESULT_OK with result key 0, and any other value sends result code 2 with the same intent
	 * but no extra. The activity finishes in both cases.
	 */
	void returnResult() {
		CertMgr aCertMgr = CertMgr.getInstance();
		int error = aCertMgr.verifyCertOwner(mMediaID, 14, mSubjectDN, mPassword, mVid);
		Intent aIntent = new Intent(XecureSmartVerifyVid.this, XecureSmartCertMgrUser.class);
		if (error == 0) {	
			aIntent.putExtra("xecure_smart_cert_mgr_result_key", 0);
			setResult(RESULT_OK, aIntent);
			finish();
		} else {
			setResult(2, aIntent);
		}
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PKCS11Password.mPKCS11PasswordID:
			if (resultCode == RESULT_OK) {
				returnResult();
			} else if (resultCode == 100) {
				this.setResult(resultCode);	
				finish();
			} else {
				finish();
			}
			break;

		default:
			break;
		}
	}
}
