/*
 * Checks that the holder of one certificate, reached through a SmartUsim handle, knows both the
 * certificate password and an identification number typed on two secure keypad fields. onCreate
 * reads the SmartUsim, the slot position and a parsed detail array from the Intent. It draws the
 * header and sets up both fields. onOKButtonClick calls verifyVID; when that returns false, it
 * maps getLastError to a numeric outcome under xecure_smart_cert_mgr_result_key. Both byte arrays
 * are kept until finish or onBackPressed passes them to XUtil.resetByteArray.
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

public class UsimCertVerifyOwnerWithXK extends Activity {

	public static final int mXecureSmartVerifyOwnerCertoUsimID = 150000; 

	private SmartUsim mSmartUsim = null;

	/**
	 * -1 until onCreate copies "Position", which becomes 0 when that extra is absent.
	 */
	private int mCertPosition = -1;

	private byte[] mSmartPassword = null;
	/**
	 * Identification number bytes from the second field; they are wiped together with the
	 * password.
	 */
	private byte[] mVid = null;
	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key"; 
	private XDetailData mSelectedData = null;

	private XKEditText mPasswordTextView = null;
	private XKEditText mVidNumberView = null;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {

		super.onCreate(pSavedInstanceState);

		setContentView(R.layout.usim_cert_verify_vid_xk);

		Intent aIntent = null;
		SmartUsimParcelable aSmartUsimParcelable = null;

		aIntent = getIntent();
		// A missing "SmartUsim" extra makes getSmartUsim run on null and throw inside onCreate.
		aSmartUsimParcelable = aIntent.getParcelableExtra("SmartUsim");
		mSmartUsim = aSmartUsimParcelable.getSmartUsim();
		mCertPosition = aIntent.getIntExtra("Position", 0);

		String[] aStringArrayExtra = getIntent().getStringArrayExtra(mParsedXDetailDataKey);
		mSelectedData = new XDetailData(aStringArrayExtra, 4);

		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// "0", "1" and "2" select the normal, update and revoke icons; other values keep the
		// layout default.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		// Only the common name of the RDN at index 2 is shown as the title.
		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
		aSubMsg1.setText(mSelectedData.getKeyText(6)
				+ " : " + mSelectedData.getValue(6));
		aSubMsg2.setText(mSelectedData.getKeyText(5)
				+ " : " + mSelectedData.getValue(5));

		setKeyPad();

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onOKButtonClick(v);

			}
		});
	}

	private void setKeyPad() {

		int inputPassworKeypadType = 0;
		int inputVIDKeypadType = 0;

		int viewType = 0;

		mPasswordTextView = (XKEditText) findViewById(R.id.smart_password_edittext);
		mVidNumberView = (XKEditText) findViewById(R.id.vid_edittext);

		// Full view takes priority when both flags are true; if neither is set, viewType stays 0
		// and no layout identifier is set on either field.
		if (EnvironmentConfig.mXecureKeypadFullViewUsage == true) {
			viewType = 1;
			mPasswordTextView.setSubTitle("비밀번호");
			mVidNumberView.setSubTitle("주민등록번호");
		} else if (EnvironmentConfig.mXecureKeypadNormalViewUsage == true) {
			viewType = 0;
			mPasswordTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
			mVidNumberView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}

		// The password field gets keypad type 1 and the identification field gets type 0, while
		// both share the same view type.
		inputPassworKeypadType = 1;
		inputVIDKeypadType = 0;

		//xKeyphone1_pw
		mPasswordTextView.setXKViewType(viewType);
		mPasswordTextView.setXKKeypadType(inputPassworKeypadType);

		//xKeyphone2_vid
		mVidNumberView.setXKViewType(viewType);
		mVidNumberView.setXKKeypadType(inputVIDKeypadType);

		// In full view, the literal subtitles set above are replaced by the resource strings here.
		if(viewType == 1){
			mPasswordTextView.setUseInputButton(true);
			mVidNumberView.setUseInputButton(true);
			mPasswordTextView.setSubTitle(getString(R.string.password));
			mVidNumberView.setSubTitle(getString(R.string.identification_number));
		}
		// Caps the identification field at 13 characters whatever the view type.
		mVidNumberView.setXKKeypadMaxLength(13);
	}

	private void onOKButtonClick(View v) {
		
		boolean bVerfiyOwner = false;
		XTopView aTopView = null;
		Intent aIntent = null;
		SmartUsimResultCode aResultCode = null;

		aTopView = (XTopView) findViewById(R.id.top_view);

		// Both fields are read before the emptiness check, so a click with only one field filled
		// still overwrites both arrays.
		mSmartPassword = mPasswordTextView.getData().getBytes();
		mVid = mVidNumberView.getData().getBytes();

		aIntent = new Intent();

		// verifyVID is called only when both the password and the identification bytes are
		// non-empty; otherwise the screen stays open with the nothing-entered message.
		if (mSmartPassword == null || mSmartPassword.length == 0 || mVid == null || mVid.length == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}

		// A true result returns 10 right away; on false the reason comes from getLastError.
		bVerfiyOwner = mSmartUsim.verifyVID(mCertPosition, mSmartPassword, mVid);

		if (bVerfiyOwner) {

			aIntent.putExtra("xecure_smart_cert_mgr_result_key", 10);
		} else {
			aResultCode = mSmartUsim.getLastError();

			// 7011 returns 11. 5001 keeps the screen open for a retry with the pin-incorrect
			// message. 5002 returns 4, 5003 returns 5, and every other code also returns 11, so
			// 7011 and unknown codes look the same to the caller.
			if (aResultCode.getResultCode() == 7011) {

				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 11);
			} else if (aResultCode.getResultCode() == 5001) {

				aTopView.setDescription(getString(R.string.message_password_pin_incorrect));
				return;

			} else if (aResultCode.getResultCode() == 5002) {
				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 4);
			} else if (aResultCode.getResultCode() == 5003) {
				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 5);
			} else {
				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 11);
			}
		}

		setResult(RESULT_OK, aIntent);
		finish();
	}

	@Override
	public void finish() {
		// Both arrays are wiped on every finish, including the ones from onOKButtonClick.
		XUtil.resetByteArray(new byte[][]{mSmartPassword, mVid});
		super.finish();
	}

	@Override
	public void onBackPressed() {
		XUtil.resetByteArray(new byte[][]{mSmartPassword, mVid});
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A keypad cancel is ignored; result 200000 from the keypad request shows a short toast.
		if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == RESULT_CANCELED) {
		} else if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000) {
			Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}

}
