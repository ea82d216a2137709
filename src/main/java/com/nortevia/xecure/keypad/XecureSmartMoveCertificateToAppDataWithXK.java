/*
 * Verifies the password of a selected certificate and then moves the certificate from a source
 * media to a destination media. onCreate reads both media IDs and the certificate's detail fields
 * from the intent, shows the certificate's status, name and two details, and sets up a qwerty
 * secure keypad. An OK press checks the input and verifies it with CertMgr. Repeated failures
 * count toward EnvironmentConfig.mPasswordTryLimit. A correct password opens a confirmation dialog
 * whose YES runs moveCertificate, which saves the certificate to the destination and then deletes
 * the source copy. The encryption flag decides, at each step, whether the random value plus
 * encrypted data or the plain password bytes are used.
 */
package com.nortevia.xecure.keypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import java.security.SecureRandom;

public class XecureSmartMoveCertificateToAppDataWithXK extends Activity
{	
	public static final int mXecureSmartMoveCertofocateToAppDataID = 120000;
	public static final String mMediaIDKey                         = "sign_cert_password_media_id_key";
	public static final String mSelectedCertDataKey                = "sign_cert_password_selected_cert_data_key";
	public static final String mPasswordKey                        = "sign_cert_password_password_key";
	public static final String mOldPasswordKey					   = "old_cert_password_password_key";
	
	/**
	 * RESULT_FIRST_USER is 1, so this is 2; it marks both the try limit being reached and a failed
	 * move or delete.
	 */
	public static final int RESULT_PASSWD_FAIL                     = RESULT_FIRST_USER + 1;
	
	private int            mSrcMediaID    ;
	private int            mDstMediaID;		
	private XDetailData    mSelectedData  ;
	private byte[]         mPassword = null;
	
	/**
	 * Reset only in onCreate, so failures add up across OK presses for the life of this screen.
	 */
	private int            mPasswordTryCount;
	
	private XCoreUtil      mCoreUtil      = new XCoreUtil();
	
	private XKEditText mPasswordTextView = null;
	
	private String mEncryptedData = null;
	private byte[] mRandomValue = new byte[20];
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window_xk);
		
		mPasswordTryCount = 0;
		
		// Both media IDs fall back to 1 when the caller omits them.
		mSrcMediaID       = getIntent().getIntExtra("mSrcMediaID", 1);
		mDstMediaID 	  =	getIntent().getIntExtra("mDstMediaID", 1);
		// Index 0 holds the status code, 7 the subject DN (used for display, verification, save
		// and delete), and 4 and 6 two labelled details.
		mSelectedData     = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
		
		ImageView aIcon = (ImageView)findViewById(R.id.icon);
		TextView  aMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView  aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView  aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);
		
		// "0", "1" and "2" select the normal, update and revoke icons; any other value leaves the
		// icon from the layout.
		if("0".equals(mSelectedData.getValue(0)))
		{
			aIcon.setImageResource(R.drawable.cert_state_normal);
		}
		else if("1".equals(mSelectedData.getValue(0)))
		{
			aIcon.setImageResource(R.drawable.cert_state_update);

		}
		else if("2".equals(mSelectedData.getValue(0)))
		{
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		
		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(7)));
		
		aSubMsg1.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		aSubMsg2.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
		
		// The random value is created once per screen, so each verify and the later save use the
		// same bytes with the encrypted data.
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			SecureRandom sr = new SecureRandom();
			sr.nextBytes(mRandomValue);
		}
		
		setKeyPad();
		
		final Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{							
				onOKButtonClick(v);				
			}
		});
	}
	
	private void setKeyPad()
	{
		// keypad type 1: qwerty; view type 0: normal view, 1: full view
		int aKeypadType = 0;
		// Unlike the ID screen, no maximum length is set on this field.
		int aKeypadViewType = 0;
		
		mPasswordTextView = (XKEditText)findViewById(R.id.password_edittext);
		
		if(EnvironmentConfig.mXecureKeypadFullViewUsage)
		{
			aKeypadViewType = 1;
			mPasswordTextView.setSubTitle("비밀번호");
		}
		else if(EnvironmentConfig.mXecureKeypadNormalViewUsage)
		{
			aKeypadViewType = 0;
			mPasswordTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}
		
		if (aKeypadViewType == 1)
		{
			mPasswordTextView.setUseInputButton(true);
			mPasswordTextView.setSubTitle(getString(R.string.password));
		}
		
		aKeypadType = 1;
		
		mPasswordTextView.setXKViewType(aKeypadViewType);
		mPasswordTextView.setXKKeypadType(aKeypadType);
	}
	
	private void onOKButtonClick(View v)
	{
		CertMgr    aCertMgr    = null;
		XTopView   aTopView    = null;
		
		int        aVerifyResult      = 0;
					
		aTopView = (XTopView)findViewById(R.id.top_view);
		
		// reset old error msg
		mCoreUtil.resetError();
		
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			mEncryptedData = mPasswordTextView.getEncryptedData(mRandomValue);
		}
		else
		{
			mPassword = mPasswordTextView.getData().getBytes();
		}
		
		// Empty input shows a message and returns without counting as a failed try.
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			if(mEncryptedData == null || mEncryptedData.length() == 0)
			{
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}
		}
		else
		{
			if(mPassword == null || mPassword.length == 0)
			{
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}
		}
		
		// Verify Password
		aCertMgr = CertMgr.getInstance();
		
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			if(mEncryptedData != null || mEncryptedData.length() != 0)
			{
				aVerifyResult = aCertMgr.verifyPassword(mSrcMediaID, mSelectedData.getValue(7), mRandomValue, mEncryptedData);
			}
		}
		else
		{
			aVerifyResult = aCertMgr.verifyPassword(mSrcMediaID, 14, mSelectedData.getValue(7), mPassword);
		}
		
		// A nonzero verify result is a failure. With a limit of 3, the third wrong password raises
		// the count to 3, which meets the limit, so the screen ends with RESULT_PASSWD_FAIL;
		// earlier failures only show the core error message.
		if(aVerifyResult != 0)
		{
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			
			if(++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit)
			{
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
		}
		else
		{
			// NO only closes the dialog; the screen stays open, and the values read on this press
			// remain in the fields for a later OK.
			new AlertDialog.Builder(this)
			.setTitle("주의")
			.setMessage("APPDATA로 인증서를 이동시 기존SDCARD의 인증서는 삭제됩니다. 계속하시겠습니까?")
			.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog, int which)
				{
					moveCertificate();
				}
			}).setNegativeButton("NO", null).show();
		}
	}
	
	/**
	 * Uses mEncryptedData or mPassword as read by the last OK press, so it depends on a successful
	 * verify having just run.
	 */
	private void moveCertificate()
	{
		CertMgr aCertMgr = null;
		int aResult = 0;
		String aSubjectDN = null;
		
		XTopView aTopView = (XTopView)findViewById(R.id.top_view);		
		Intent   aIntent  = new Intent();
		
		aCertMgr = CertMgr.getInstance();
		aSubjectDN = mSelectedData.getValue(7);
		
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			aResult = CoreWrapper.saveCertWithKDF(aSubjectDN
				   												, mRandomValue
				   												, mEncryptedData
				   												, mSrcMediaID
				   												, 3
				   												, 14
																, mDstMediaID);
		}
		else
		{
			aResult = CoreWrapper.saveCert(aSubjectDN
					, mPassword
					, mSrcMediaID
					, 3
					, 14
					, mDstMediaID);
		}
		
		XSLog.d(this.getClass().getName() + "::Save to APPDATA Cert result : " + aResult );
		
		// Save failure or delete failure sets RESULT_PASSWD_FAIL but does not finish, so the
		// message stays visible; the delete runs only after the save returned 0, leaving the
		// source untouched when saving fails.
		if(aResult != 0)
	    {
	    	aTopView.setDescription("APPDATA로 인증서 이동에 실패하였습니다.");
	    	setResult(RESULT_PASSWD_FAIL, aIntent);
	    }
		else
	    {
			// 이동하면 원본은 삭제하자.
			aResult = aCertMgr.deleteCertificateWithSubjectDN(mSrcMediaID, 3, aSubjectDN);
			
			XSLog.d(this.getClass().getName() + "::DeleteCert result : " + aResult);
			
			if(aResult != 0)
			{
				aTopView.setDescription("인증서 삭제에 실패하였습니다.");
		    	setResult(RESULT_PASSWD_FAIL, aIntent);
			}
			else
			{
				// The caller gets code 3 under the result key only when both the save and the
				// delete succeed.
				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 3);
				setResult(RESULT_OK, aIntent);
				finish();
			}
	    }
	}
	
	@Override
	public void finish()
	{		
		// Wipes the password bytes and the random value on every way out, including try-limit and
		// success.
		XUtil.resetByteArray(new byte[][]{mPassword, mRandomValue});
		super.finish();
	}

	@Override
	public void onBackPressed() {
		
		// The superclass call ends in finish() above, so both arrays are wiped again there.
		XUtil.resetByteArray(new byte[][]{mPassword, mRandomValue});
		
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 0 is Activity.RESULT_CANCELED and is ignored; only 200000 from the keypad request shows
		// a toast.
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0)
		{
			// keypad cancelled: nothing to do
		}
		else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000)
		{
			Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}
}
