// Stand-in for the secure keypad library's full-screen keypad, which cannot be had; see README.md.
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the secure keypad library's full-screen keypad: the keys typed here go to the
 * field that opened it when the done key is pressed (RESULT_OK); Back cancels (0).
 */
public class XKKeypadActivity extends Activity {
	private StringBuilder mEntry = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int aMaxLength = getIntent().getIntExtra("max_length", 0);
		final String aDoneKey = getIntent().getStringExtra("done_key");
		LinearLayout aLayout = new LinearLayout(this);
		aLayout.setOrientation(LinearLayout.VERTICAL);
		TextView aTitle = new TextView(this);
		aTitle.setText(getIntent().getStringExtra("sub_title"));
		final TextView aMasked = new TextView(this);
		aLayout.addView(aTitle);
		aLayout.addView(aMasked);
		aLayout.addView(XKEditText.createKeypad(this, getIntent().getStringExtra("keys"), aDoneKey, new View.OnClickListener() {
			public void onClick(View v) {
				String aKey = ((Button) v).getText().toString();
				if (XKEditText.mDeleteKey.equals(aKey)) {
					mEntry.setLength(Math.max(0, mEntry.length() - 1));
				} else if (aDoneKey.equals(aKey)) {
					XKEditText.mFullViewField.setData(mEntry);
					setResult(RESULT_OK);
					finish();
				} else if (aMaxLength <= 0 || mEntry.length() < aMaxLength) {
					mEntry.append(aKey);
				}
				aMasked.setText(mEntry.toString().replaceAll(".", "*"));
			}
		}));
		setContentView(aLayout);
	}
}
