/*
 * Collects an identification number through a secure keypad field and hands it back to the caller
 * through the blocker result held in mBlockerParam. onCreate reads that parameter, sets the field
 * up as a 13-digit number pad, and fills the random value when keypad encryption is on. The OK
 * button reads either encrypted data bound to that random value or plain bytes, depending on
 * EnvironmentConfig.mXecureKeypadEncryptionUsage. Empty input only shows a message; otherwise it
 * returns RESULT_OK with extras and finishes. Back returns RESULT_CANCELED.
 */
package com.nortevia.xecure.keypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import java.security.SecureRandom;

public class XecureSmartInputVIDWithXK extends Activity
{
	public static final int mXecureSmartInputVidID = 80000;
	public static final String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";
	
	private BlockerActivityResult mBlockerParam  = null;
	private byte[] mVid = null;
	private XKEditText mVidTextView = null;
	
	private String mEncryptedData = null;
	/**
	 * 20 bytes, filled once in onCreate only when encryption is on, so every OK press reuses the
	 * same value; it is returned under random_value_key next to the encrypted data.
	 */
	private byte[] mRandomValue = new byte[20];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_input_vid_xk);
		
		Intent aReceivedIntent = this.getIntent();
		// Must be set before any click or back press: onOKButtonClick, onBackPressed and finish
		// all dereference mBlockerParam.
		mBlockerParam = BlockerActivityUtil.getParam(this, aReceivedIntent);
		
		setKeyPad();
		
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			SecureRandom sr = new SecureRandom();
			sr.nextBytes(mRandomValue);
		}
		
		final Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}
	
	private void setKeyPad()
	{
		// keypad type 0: number pad; view type 0: normal view, 1: full view
		int aKeypadType = 0;
		int aKeypadViewType = 0;
		
		mVidTextView = (XKEditText)findViewById(R.id.vid_edittext);
		
		// Full view wins when both flags are set, because of the else-if; with neither flag the
		// view type stays 0 and no layout identifier is set.
		if(EnvironmentConfig.mXecureKeypadFullViewUsage)
		{
			aKeypadViewType = 1;
			mVidTextView.setSubTitle("신원확인번호");
		}
		else if(EnvironmentConfig.mXecureKeypadNormalViewUsage)
		{
			aKeypadViewType = 0;
			mVidTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}
		
		if (aKeypadViewType == 1)
		{
			mVidTextView.setUseInputButton(true);
			mVidTextView.setSubTitle(getString(R.string.identification_number));
		}
		
		aKeypadType = 0;
		
		mVidTextView.setXKViewType(aKeypadViewType);
		mVidTextView.setXKKeypadType(aKeypadType);
		mVidTextView.setXKKeypadMaxLength(13);
	}
	
	private void onOKButtonClick(View v)
	{
		XTopView aTopView = null;
		
		Intent aIntent = new Intent();
			
		aTopView = (XTopView)findViewById(R.id.top_view);
		
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			mEncryptedData = mVidTextView.getEncryptedData(mRandomValue);
		}
		else
		{
			mVid = mVidTextView.getData().getBytes();
		}
		
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			// Empty input keeps the screen open and sets no result, so the user can retry.
			if(mEncryptedData == null || mEncryptedData.length() == 0)
			{
				aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
				return;
			}
		}
		else
		{
			if(mVid == null || mVid.length == 0)
			{
				aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
				return;
			}
		}	
		
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			aIntent.putExtra("random_value_key", mRandomValue);
			aIntent.putExtra("encrypted_data_key", mEncryptedData);
		}
		else
		{
			aIntent.putExtra("vid_key", mVid);
		}
		
		// The result goes through the blocker parameter, not setResult, and must be set before
		// finish, which tears the blocker down.
		mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
		
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Wipes the plain input and the random value before reporting cancellation.
		XUtil.resetByteArray(new byte[][]{mVid, mRandomValue});
		
		Intent aIntent = new Intent(this, XecureSmartInputVID.class);
		// An empty string is sent here, while the OK path sends a byte array under the same key.
		aIntent.putExtra("vid_key", "");
		// Set before the screen finishes.
		mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, aIntent);
		
		// Activity.onBackPressed ends in finish(), so the overridden finish below also runs on
		// this path after the cancel result is stored.
		super.onBackPressed();
	}
	
	@Override
	public void finish()
	{
		XUtil.resetByteArray(new byte[][]{mVid});
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 0 equals Activity.RESULT_CANCELED and is ignored; only 200000 from the keypad request
		// shows a toast.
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
