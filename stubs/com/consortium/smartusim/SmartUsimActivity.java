// Stand-in for the carrier app's join and PIN-change screens, which cannot be had; see README.md.
package com.consortium.smartusim;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.nortevia.xecure.core.CoreWrapper;

import java.io.File;
import java.security.MessageDigest;

/**
 * Stand-in for the carrier app's screens (which cannot be had): joining the service (RESULT_OK),
 * or, with extra "change_pin", changing the USIM PIN (RESULT_OK, or 2 for a wrong current PIN).
 */
public class SmartUsimActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SmartUsim aUsim = new SmartUsim(this, null, new File(getIntent().getStringExtra("usim_dir")));
		final boolean aChangePin = getIntent().getBooleanExtra("change_pin", false);
		LinearLayout aLayout = new LinearLayout(this);
		aLayout.setOrientation(LinearLayout.VERTICAL);
		final EditText aOldPin = new EditText(this);
		final EditText aNewPin = new EditText(this);
		if (aChangePin) {
			for (EditText aField : new EditText[] { aOldPin, aNewPin }) {
				aField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				aLayout.addView(aField);
			}
			aOldPin.setHint("현재 USIM 비밀번호");
			aNewPin.setHint("새 USIM 비밀번호");
		}
		Button aOK = new Button(this);
		aOK.setText(aChangePin ? "비밀번호 변경" : "스마트인증 가입");
		aOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!aChangePin) {
					aUsim.file("joined").mkdir();
					setResult(RESULT_OK);
				} else if (aUsim.checkPin(aOldPin.getText().toString().getBytes())) {
					try {
						CoreWrapper.writeFile(aUsim.file("pin"), MessageDigest.getInstance("SHA-256").digest(aNewPin.getText().toString().getBytes()));
						setResult(RESULT_OK);
					} catch (Exception e) {
						setResult(2);
					}
				} else {
					setResult(2);
				}
				finish();
			}
		});
		aLayout.addView(aOK);
		setContentView(aLayout);
	}
}
