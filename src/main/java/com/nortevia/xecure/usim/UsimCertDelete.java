/*
 * Deletes one certificate from a USIM using a SmartUsim instance handed over by the calling
 * screen. onCreate unwraps the SmartUsimParcelable from the SmartUsim extra, reads the slot from
 * Position and shows the certificate's parsed details. The OK button sends the PIN to
 * deleteCertUsim and turns the result code into an integer under xecure_smart_cert_mgr_result_key
 * for the caller. This screen never binds or unbinds the service itself.
 */
package com.nortevia.xecure.usim;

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
import com.nortevia.xecure.util.XDetailData;

public class UsimCertDelete extends Activity {

	public static final int mXecureSmartDeleteCertoUsimID = 140000;
	private SmartUsim mSmartUsim = null;
	private int mCertPosition = -1;
	XTopView mTopView = null;
	private byte[] mSmartPassword = null;

	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";

	private XDetailData mSelectedData;
	private int mDetailDataCertSubjectKey = 2;
	private int mDetailDataCertIssuerKey = 6;
	private int mDetailDataCertToKey = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usim_cert_delete);
		// Intent로 전달된 SmartUsim 인스턴스와 삭제할 인증서 위치를 얻는다.
		Intent i = null;
		SmartUsimParcelable aSmartUsimParcelable = null;
		i = getIntent();
		// CREATOR returns the wrapper that writeToParcel stored, so this is the caller's own
		// SmartUsim object, which works only within the same process.
		aSmartUsimParcelable = i.getParcelableExtra("SmartUsim");
		mSmartUsim = aSmartUsimParcelable.getSmartUsim();
		// Slot 0 is used when no position is passed.
		mCertPosition = i.getIntExtra("Position", 0);

		// 인증서의 상태를 표시를 위한 준비작업 하는 부분.
		String[] stringArrayExtra = getIntent().getStringArrayExtra(mParsedXDetailDataKey);
		// Type 4 gives a different field layout from the copy screen's type 0, hence subject 2,
		// issuer 6 and the other line at 5 here.
		mSelectedData = new XDetailData(stringArrayExtra, 4);

		ImageView icon = (ImageView) findViewById(R.id.icon);
		TextView mainMsg = (TextView) findViewById(R.id.main_msg);
		TextView subMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView subMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// 인증서 상태별로...
		if ("0".equals(mSelectedData.getValue(0)))
			icon.setImageResource(R.drawable.cert_state_normal);
		else if ("1".equals(mSelectedData.getValue(0)))
			icon.setImageResource(R.drawable.cert_state_update);
		else if ("2".equals(mSelectedData.getValue(0)))
			icon.setImageResource(R.drawable.cert_state_revoke);

		mainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		subMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : "
				+ mSelectedData.getValue(mDetailDataCertIssuerKey));
		subMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : "
				+ mSelectedData.getValue(mDetailDataCertToKey));

		Button okButton = (Button) findViewById(R.id.top_right_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		mTopView = (XTopView) findViewById(R.id.top_view);
		EditText smartPasswordEditText = (EditText) findViewById(R.id.smart_password_edittext);
		mSmartPassword = ((TextView) smartPasswordEditText).getText().toString().getBytes();

		// An empty PIN shows a message and sends nothing to the USIM.
		if (mSmartPassword.length == 0) {
			mTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		} else {
			Intent intent = new Intent();
			// Result 0 returns key 8, 5002 gives 4 and 5003 gives 5 as in the copy screen, and
			// other failures give 9. 5001 keeps the screen open with the PIN message for another
			// try.
			SmartUsimResultCode aResultCode = mSmartUsim.deleteCertUsim(mCertPosition, mSmartPassword);
			if (aResultCode.getResultCode() != 0) {
				if (aResultCode.getResultCode() == 5001) {
					mTopView.setDescription(getString(R.string.message_password_pin_incorrect));
				} else if (aResultCode.getResultCode() == 5002) {
					intent.putExtra("xecure_smart_cert_mgr_result_key", 4);
					this.setResult(RESULT_OK, intent);
					finish();
				} else if (aResultCode.getResultCode() == 5003) {
					intent.putExtra("xecure_smart_cert_mgr_result_key", 5);
					this.setResult(RESULT_OK, intent);
					finish();
				} else {
					intent.putExtra("xecure_smart_cert_mgr_result_key", 9);
					this.setResult(RESULT_OK, intent);
					finish();
				}
			} else {
				intent.putExtra("xecure_smart_cert_mgr_result_key", 8);
				this.setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
