/*
 * Asks for a password of at least eight characters and hands it back through the
 * BlockerActivityResult obtained from the launching Intent, not through setResult. Cancel records
 * RESULT_CANCELED, and a valid entry records RESULT_OK with the password under mPasswordKey. Both
 * paths end in the overridden finish.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class EnvelopInputPassword extends Activity {

	public static final int mInputPasswordDialogID = 74000;
	public static final String mPasswordKey = "input_password_password_key";
	
	private BlockerActivityResult mBlockerParam;

	private String mPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.envelop_input_password);
		
		Intent receivedIntent = getIntent();
		
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
		
		Button aOKButton = (Button) findViewById(R.id.input_password_ok_btn);
		Button aCancelButton = (Button) findViewById(R.id.input_password_cancel_btn);

		aOKButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		
		aCancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	
	private void onOKButtonClick(View v) {
		mPassword = ((TextView) findViewById(R.id.input_password_edittext)).getText().toString();
		
		// A seven-character entry shows the toast and leaves the screen open with the text in
		// place; eight or more is accepted with no other format check.
		if(mPassword == null || mPassword.length() < 8) {
			Toast.makeText(this, R.string.password_length_error, Toast.LENGTH_SHORT).show();
		} else {
			Intent aIntent = new Intent();
			aIntent.putExtra(mPasswordKey, mPassword);
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
			finish();
		}
	}
	
	@Override
	public void finish() {
		// finishBlockerActivity receives the same parameter both buttons wrote their result into,
		// before the activity itself closes.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

}
