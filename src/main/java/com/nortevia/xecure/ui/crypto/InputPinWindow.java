/*
 * Shows the selected certificate and asks for its PIN, returning the entry to the caller with
 * RESULT_OK. The certificate details come from a string array in the launching Intent. The IC card
 * index from that Intent is sent back unchanged, so the caller can match the PIN to the card it
 * chose. Only an empty entry is refused; the PIN is not checked against the card here.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

public class InputPinWindow extends Activity {

	public static final int mSignICCardCertPasswordWindowID = 70600;
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String mSelectICCertificateIndex = "sign_cert_index";
	
	public static final String mPasswordKey = "sign_cert_password_password_key";
	/**
	 * RESULT_FIRST_USER is 1, so this code is 2.
	 */
	public static final int RESULT_PASSWD_FAIL = Activity.RESULT_FIRST_USER + 1;
	
	private String mPassword = null;
	private XDetailData mSelectedData;
	private int mSelectICCardIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window);
		
		// Built with 3 rather than the 0 CopyCertificate uses; here positions 2, 3 and 4 carry the
		// name and the two detail lines.
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 3);
		// -1 when the caller passed no index, and then -1 is what gets echoed back.
		mSelectICCardIndex = getIntent().getIntExtra(mSelectICCertificateIndex, -1);
		
		ImageView aIcon = (ImageView)findViewById(R.id.icon);
		TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);
		
		// index 0 holds the certificate status
		if("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		
		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
		aSubMsg1.setText(mSelectedData.getKeyText(3) + " : " + mSelectedData.getValue(3));
		aSubMsg2.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		
		Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}
	
	private void onOKButtonClick(View v) {
        EditText aPasswordEditText = (EditText)findViewById(R.id.password_edittext);
        XTopView aTopView = (XTopView)findViewById(R.id.top_view);
        
        mPassword = aPasswordEditText.getText().toString();
        
        if(mPassword.length() == 0)
        {
	        aTopView.setDescription(getString(R.string.plugin_input_nothing));
	        return;
        }
        Intent aIntent = new Intent();
        // The PIN goes back as a byte array from getBytes in the platform default charset, unlike
        // EnvelopInputPassword, which returns a String.
        aIntent.putExtra(mPasswordKey, mPassword.getBytes());
        aIntent.putExtra(mSelectICCertificateIndex, mSelectICCardIndex);
        setResult(RESULT_OK, aIntent);
        finish();
	}
}
