// Stand-in for the TransKey keypad library's keypad screen, which cannot be had; see README.md.
package com.softsecurity.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Stand-in for the TransKey library's keypad screen (which cannot be had): a masked field (digits
 * for keypad type 4) with the caller's label and maximum length. OK answers RESULT_OK with the
 * cipher data under the caller's secure key, or a key it makes, the key, a dummy text and the
 * entry's length; Back answers RESULT_CANCELED.
 */
public class TransKeyActivity extends Activity {
	private EditText mInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent aIntent = getIntent();
		LinearLayout aLayout = new LinearLayout(this);
		aLayout.setOrientation(LinearLayout.VERTICAL);
		TextView aLabel = new TextView(this);
		aLabel.setText(aIntent.getStringExtra("mTK_label"));
		mInput = new EditText(this);
		mInput.setInputType(aIntent.getIntExtra("mTK_keypadType", 5) == 4
				? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
				: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (aIntent.hasExtra("mTK_maxLength")) {
			mInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(aIntent.getIntExtra("mTK_maxLength", 0)) });
		}
		Button aOK = new Button(this);
		aOK.setText("OK");
		aOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOK();
			}
		});
		aLayout.addView(aLabel);
		aLayout.addView(mInput);
		aLayout.addView(aOK);
		setContentView(aLayout);
	}

	private void onOK() {
		byte[] aText = mInput.getText().toString().getBytes(StandardCharsets.UTF_8);
		byte[] aSecureKey = getIntent().getByteArrayExtra("mTK_secureKey");
		if (aSecureKey == null) {
			aSecureKey = new byte[16];
			new SecureRandom().nextBytes(aSecureKey);
		}
		Intent aResult = new Intent();
		try {
			aResult.putExtra("mTK_cipherData", TransKeyCipher.seal(aSecureKey, getIntent().getByteArrayExtra("mTK_Pbkdf_randkey"), aText));
		} catch (Exception e) {
			aResult.putExtra("mTK_errorMessage", e.getMessage());
			setResult(RESULT_CANCELED, aResult);
			finish();
			return;
		}
		aResult.putExtra("mTK_dummyData", mInput.getText().toString().replaceAll(".", "*"));
		aResult.putExtra("mTK_secureKey", aSecureKey);
		aResult.putExtra("mTK_dataLength", aText.length);
		setResult(RESULT_OK, aResult);
		finish();
	}
}
