/*
 * Shows the details of one certificate reached through a SmartUsim handle, and deletes it after
 * the user types a password on the secure keypad. onCreate reads the SmartUsim, the slot position
 * and a parsed detail string array from the launching Intent. It fills the header views and
 * configures the keypad field. The OK button runs onOKButtonClick, which calls deleteCertUsim and
 * returns a numeric outcome under xecure_smart_cert_mgr_result_key. The password bytes stay in
 * mSmartPassword from the click until finish or onBackPressed passes them to XUtil.resetByteArray.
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

public class UsimCertDeleteWithXK extends Activity {

	public static final int mXecureSmartDeleteCertoUsimID = 140000; 
	private SmartUsim mSmartUsim = null;
	/**
	 * Slot index of the certificate on the card: -1 until onCreate copies the "Position" extra,
	 * which becomes 0 when that extra is absent.
	 */
	private int mCertPosition = -1;
	/**
	 * Holds the entered password only between a click and the wipe in finish or onBackPressed; it
	 * is null before the first click.
	 */
	private byte[] mSmartPassword = null;
	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key"; 
	private XDetailData mSelectedData;

	private XKEditText mSmartPasswordEditText = null;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {

		super.onCreate(pSavedInstanceState);

		setContentView(R.layout.usim_cert_delete_xk);

		Intent aIntent = null;
		SmartUsimParcelable aSmartUsimParcelable = null;

		aIntent = getIntent();
		// onCreate requires a SmartUsimParcelable under "SmartUsim"; without one, getSmartUsim is
		// called on null and onCreate throws.
		aSmartUsimParcelable = aIntent.getParcelableExtra("SmartUsim");
		mSmartUsim = aSmartUsimParcelable.getSmartUsim();
		mCertPosition = aIntent.getIntExtra("Position", 0);

		String[] aStringArrayExtra = getIntent().getStringArrayExtra(mParsedXDetailDataKey);

		// Only indexes 0, 2, 5 and 6 of the wrapped data are read below.
		mSelectedData = new XDetailData(aStringArrayExtra, 4);

		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// Value "0" selects the normal icon, "1" the update icon and "2" the revoke icon; any
		// other value leaves the layout's default image.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		// Index 2 holds an RDN string, from which only the common name is shown as the title.
		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
		aSubMsg1.setText(mSelectedData.getKeyText(6)
				+ " : " + mSelectedData.getValue(6));
		aSubMsg2.setText(mSelectedData.getKeyText(5)
				+ " : " + mSelectedData.getValue(5));

		// Runs after setContentView so that findViewById can find the keypad edit text.
		setKeyPad();
		
		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onOKButtonClick(v);

			}
		});
	}

	/**
	 * Keypad type is always 1; the view type is 1 with an input button when full view usage is on,
	 * and 0 otherwise.
	 */
	private void setKeyPad() {

		int aKeypadType = 1;
		int aKeypadViewType = 0;

		mSmartPasswordEditText = (XKEditText)findViewById(R.id.smart_password_edittext);

		// Full view wins when both flags are true; if neither is set, the view type stays 0 and no
		// layout identifier is set. In full view, the literal subtitle is replaced by the
		// smart_password resource below.
		if (EnvironmentConfig.mXecureKeypadFullViewUsage == true) {
			aKeypadViewType = 1;
			mSmartPasswordEditText.setSubTitle("스마트인증 비밀번호");
		} else if (EnvironmentConfig.mXecureKeypadNormalViewUsage == true) {
			aKeypadViewType = 0;
			mSmartPasswordEditText.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}

		if(aKeypadViewType == 1){
			mSmartPasswordEditText.setUseInputButton(true);
			mSmartPasswordEditText.setSubTitle(getString(R.string.smart_password));
		}
		mSmartPasswordEditText.setXKViewType(aKeypadViewType);
		mSmartPasswordEditText.setXKKeypadType(aKeypadType);
	}

	private void onOKButtonClick(View v) {

		XTopView aTopView = null;
		Intent aIntent = null;
		SmartUsimResultCode aResultCode = null;

		aTopView = (XTopView) findViewById(R.id.top_view);

		// The keypad text is turned into bytes with the platform default charset.
		mSmartPassword = mSmartPasswordEditText.getData().getBytes();
		
		if (mSmartPassword == null || mSmartPassword.length == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}

		aIntent = new Intent();

		aResultCode = mSmartUsim.deleteCertUsim(mCertPosition, mSmartPassword);

		// Result 0 returns 8. Result 5001 keeps the screen open with the pin-incorrect message so
		// the user can retry. Result 5002 returns 4, 5003 returns 5 and any other code returns 9.
		// Each path here that finishes uses RESULT_OK, so the caller must read the extra to tell
		// success from failure.
		if (aResultCode.getResultCode() != 0) {
			
			if (aResultCode.getResultCode() == 5001) {
				aTopView.setDescription(getString(R.string.message_password_pin_incorrect));
		    	return;
			} else if (aResultCode.getResultCode() == 5002) {
				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 4);
			} else if (aResultCode.getResultCode() == 5003) {
				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 5);
			} else {
				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 9);
			}
		} else {
			aIntent.putExtra("xecure_smart_cert_mgr_result_key", 8);
		}

		setResult(RESULT_OK, aIntent);
		finish();
	}

	/**
	 * Overridden so that the finish from onOKButtonClick also wipes the password bytes before the
	 * activity closes.
	 */
	@Override
	public void finish() {
		XUtil.resetByteArray(new byte[][]{mSmartPassword});
		super.finish();
	}

	@Override
	public void onBackPressed() {
		XUtil.resetByteArray(new byte[][]{mSmartPassword});
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		// Only results for the keypad's request code are handled: a cancel is ignored, result
		// 200000 shows a short toast, and any other result is dropped.
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == RESULT_CANCELED ){
			
		} else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000){
			Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}

}
