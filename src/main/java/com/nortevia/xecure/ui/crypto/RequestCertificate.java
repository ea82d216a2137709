/*
 * Collects a password for a certificate request and returns it through the blocker mechanism
 * rather than through setResult. onCreate reads the media ID from the launching intent, gets the
 * blocker parameter and hides the storage spinner. The OK button then checks the two password
 * fields. Only when they pass does it put the media ID and password bytes in a result intent and
 * finish. The overridden finish releases the blocker on any call to finish.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;

public class RequestCertificate extends Activity {

	public static final int mRequestCertificateWindowID = 77000;
	public static final String mMediaIDKey = "request_cert_window_mediaid_key";
	public static final String mPasswordKey = "request_cert_window_password_key";
	private static final int MEDIA_SDCARD = 0;
	private static final int MEDIA_PKCS11 = 1;

	/**
	 * Starts at 1401, but onCreate overwrites it with the intent extra, so this initial value
	 * never reaches the OK handler.
	 */
	private int mMediaID = 1401;
	private String mPassword = null;
	private String mPasswordConfirm = null;
	private Spinner mSelectStorage;

	private BlockerActivityResult mBlockerParam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_certificate_window);
		setSpinner();

		Intent receivedIntent = getIntent();
		// A missing extra gives -1, which is neither 101 nor 1401, so the OK button skips password
		// entry and returns an empty password.
		mMediaID = receivedIntent.getIntExtra(mMediaIDKey, -1);

		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		// Checks run in order: empty input, then format codes, then the confirmation match. Each
		// failure writes a message into the top view and returns without finishing, so the user
		// can retry.
		if ((mMediaID == 101) || (mMediaID == 1401)) {
			// only these media take a password
			XTopView aTopView = (XTopView) findViewById(R.id.top_view);

			EditText aPasswordEditText = (EditText) findViewById(R.id.password_edittext);
			EditText aPasswordConfirmEditText = (EditText) findViewById(R.id.password_confirm_edittext);
			mPassword = aPasswordEditText.getText().toString();
			mPasswordConfirm = aPasswordConfirmEditText.getText().toString();


			if (mPassword.length() == 0) {
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}

			// Only return codes 3, 4 and 5 are rejected; any other value from the format check
			// falls through to the confirmation comparison.
			switch (XUtil.newCheckPasswordFormat(mPassword)) {
				case 3:
					aTopView.setDescription(getString(R.string.newpassword_length_error));
					return;
				case 4:
					aTopView.setDescription(getString(R.string.newpassword_syntax_error));
					return;
				case 5:
					aTopView.setDescription(getString(R.string.newpassword_invalid_error));
					return;
			}

			if (!mPassword.equals(mPasswordConfirm)) {
				aTopView.setDescription(getString(R.string.incorrect_confirm_password));
				return;
			}
		} else {
			// Other media send an empty byte array as the password extra.
			mPassword = "";
		}

		Intent aIntent = new Intent();
		aIntent.putExtra(mMediaIDKey, mMediaID);
		// The password travels as the default-charset bytes of the string, not as a String extra.
		aIntent.putExtra(mPasswordKey, mPassword.getBytes());

		// The result goes to the blocker parameter before finishing, not to setResult.
		mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
		finish();
	}

	private void setSpinner() {
		mSelectStorage = (Spinner) findViewById(R.id.select_media);
		// Hidden and given zero size so it takes no space in the layout; the media comes from the
		// intent instead.
		mSelectStorage.setVisibility(Spinner.INVISIBLE);
		mSelectStorage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	}

	@Override
	public void finish() {
		// Releases the blocker before the activity's own finish.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
