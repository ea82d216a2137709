/*
 * Copies a selected certificate from a source medium to a destination medium, after the software
 * token has been unlocked. onCreate reads the certificate details and both media IDs from the
 * launching Intent, fills in the header, shows the password fields that fit the destination, and
 * pops a notice. The OK button collects and checks the entered password, then starts
 * PKCS11Password for a result. onActivityResult runs CoreWrapper.saveCert when that login screen
 * returns and passes the outcome on to the caller, so the password fields carry state from the
 * button press to that callback.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.nortevia.xecure.util.XUtil;

public class CopyCertificate extends Activity {

	/**
	 * Request code for callers; this screen answers with RESULT_OK, RESULT_CANCELED,
	 * PKCS11Password.RESULT_TOKEN_LOCKED, or 2 when the save fails.
	 */
	public static final int mCopyCertificateID = 110000;
	public static final String mSrcMediaIDKey = "copy_cert_src_media_id_key";
	public static final String mDstMediaIDKey = "copy_cert_dst_media_id_key";
	public static final String mSelectedCertDataKey = "copy_cert_selected_cert_data_key";
	private static final String mPasswordStateKey = "copy_cert_password_key";
	private static final String mNewPasswordStateKey = "copy_cert_new_password_key";

	
	private int mSrcMediaID;
	private int mDstMediaID;
	private String mPassword;
	private String mNewPassword;
	private String mNewPasswordConfirm;
	private XDetailData mSelectedData;
	
	private XCoreUtil mCoreUtil = new XCoreUtil();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_copy);
		
		// Values are read by position; position 7 is shown as the common name below and is also
		// handed to saveCert as the certificate to copy.
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
		// Both IDs become -1 when the Intent lacks them, which matches none of the 401 checks, so
		// such a launch takes the new-password path.
		mSrcMediaID = getIntent().getIntExtra(mSrcMediaIDKey, -1);
		mDstMediaID = getIntent().getIntExtra(mDstMediaIDKey, -1);
		// Entered passwords outlive a recreation while the token login screen is shown.
		if (savedInstanceState != null) {
			mPassword = savedInstanceState.getString(mPasswordStateKey);
			mNewPassword = savedInstanceState.getString(mNewPasswordStateKey);
		}
		
		ImageView aIcon = (ImageView)findViewById(R.id.icon);
		TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);
		
		// index 0 holds the certificate status
		if("0".equals(mSelectedData.getValue(0))) {
			// A status other than "0", "1" or "2" sets no image, so the layout's default icon
			// stays.
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		
		// Positions 7 and 4 pass through getCNFromRDN to show only the common name, while position
		// 6 is shown as stored.
		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(7)));
		aSubMsg1.setText(mSelectedData.getKeyText(4) + " : " + XUtil.getCNFromRDN(mSelectedData.getValue(4)));
		aSubMsg2.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
		
		// Destination 401 shows only the current-password field. Any other destination shows only
		// the new-password fields, which the OK button reads for it.
		if(mDstMediaID != 401)
		{
			findViewById(R.id.password_input_view).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.new_password_input_view).setVisibility(View.GONE);
		}
		
		Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		
		// The notice is shown on every creation, including a recreation, and its button only
		// dismisses it.
		showMessage();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The confirmation copy is not saved because onOKButtonClick has already compared it
		// before the login screen opens.
		outState.putString(mPasswordStateKey, mPassword);
		outState.putString(mNewPasswordStateKey, mNewPassword);
	}
	
	private void startPKCS11PasswordActivity() {
		startActivityForResult(new Intent(this, PKCS11Password.class), PKCS11Password.mPKCS11PasswordID);
	}
	
	private void onOKButtonClick(View v) {
		mCoreUtil.resetError();
		
		if(mDstMediaID == 401)
		{
			TextView aPasswordTextView = (TextView)findViewById(R.id.password_edittext);
			mPassword = aPasswordTextView.getText().toString();
		}
		else
		{
			XTopView aTopView = (XTopView)findViewById(R.id.top_view);
			
			TextView aNewPasswordTextView = (TextView)findViewById(R.id.new_password_edittext);
			TextView aNewPasswordConfirmTextView = (TextView)findViewById(R.id.new_password_confirm_edittext);		
			
			mNewPassword = aNewPasswordTextView.getText().toString();
			mNewPasswordConfirm = aNewPasswordConfirmTextView.getText().toString();
			
			// An empty new password or a mismatched confirmation leaves a message in the top view
			// and returns before the login screen is started.
			if(mNewPassword.length() == 0)
			{
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}
			if (!mNewPassword.equals(mNewPasswordConfirm)) {
				aTopView.setDescription(getString(R.string.incorrect_confirm_password));
				return;
			}
		}
		
		// Nothing is saved here; the copy waits until the token login returns to onActivityResult.
		startPKCS11PasswordActivity();
	}
	
	private void showMessage() {
		String message;
		// The message depends on the source ID, whereas the fields and the password sent to
		// saveCert depend on the destination ID.
		if(mSrcMediaID == 401) {
			message = getString(R.string.cert_copy_to_sdcard);
		} else {
			message = getString(R.string.cert_copy_to_pkcs11);
		}
		
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton("확인", null)
		.show();
		return;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == PKCS11Password.mPKCS11PasswordID) {
			if (resultCode == Activity.RESULT_CANCELED) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else if (resultCode == PKCS11Password.RESULT_TOKEN_LOCKED) {
				setResult(resultCode);
				finish();
			}
			else {
				// Any result other than cancel or token lock, RESULT_OK included, reaches the
				// save.
				int result = 0;
				if(mDstMediaID == 401)
				{
					// Destination 401 sends the current password and any other destination sends
					// the new one; whichever is needed was set by onOKButtonClick or restored from
					// the saved state.
					result = CoreWrapper.saveCert(mSelectedData.getValue(7), mPassword.getBytes(), mSrcMediaID, 3, 14, mDstMediaID);
				}
				else {
					result = CoreWrapper.saveCert(mSelectedData.getValue(7), mNewPassword.getBytes(), mSrcMediaID, 3, 14, mDstMediaID);
				}
				
				if(result == 0) {
					// The result is set before the media list is re-read; mDstMediaID / 100 * 100
					// rounds down to the hundred, so 401 gives 400.
					setResult(Activity.RESULT_OK);
					// refresh the media list of the destination's media group
					CertMgr.getInstance().getMediaList(mDstMediaID / 100 * 100,
							0, 1);
					finish();
				} else {
					// Any non-zero saveCert code is reduced to 2, so the caller never sees the
					// native value.
					setResult(2);
					finish();
				}
			}
		}
	}
}
