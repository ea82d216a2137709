/*
 * Changes the software token PIN. The old PIN is verified by logging in, the new one is checked
 * for emptiness, format and confirmation, and then CoreWrapper.changeSoftwareTokenPIN applies it.
 * Failed logins are counted and lock the PIN at the configured limit, as in PKCS11Password, but
 * results go only through setResult. Whatever the change returns, a restart dialog follows and its
 * button finishes the activity. A PIN already locked on opening brings up the same
 * reinitialise-or-cancel dialog, with cancel reporting RESULT_CANCELED.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

public class PKCS11PasswordChange extends Activity {

	public static final int mPKCS11PasswordChangeID = 100000;

	private int mPasswordTryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pkcs11_change_password);

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});

		if(XCoreUtil.getInstance().isSoftwareTokenPINLocked()) {
			final Activity _this = this;
			new AlertDialog.Builder(this)
				.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
				.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String aMessage = "";
							int aResult = XCoreUtil.getInstance().initSoftwareToken();
							
							if(aResult == 0) {
								aMessage = getString(R.string.pkcs11_initialized);
							} else {
								aMessage = getString(R.string.pkcs11_init_failed);
							}
							
							new AlertDialog.Builder(_this)
								.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
								.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
								}).setMessage(aMessage).show();
						}
			}).setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PKCS11PasswordChange.this.setResult(Activity.RESULT_CANCELED);
							finish();
						}
			}).setMessage(getString(R.string.pkcs11_token_is_locked)).show();
		}

	}

	private void onOKButtonClick(View v) {
		String aOldPassword = "";
		String aNewPassword = "";
		String aNewPasswordConfirm = "";
		
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		
		TextView aOldPasswordTextView = (TextView) findViewById(R.id.password_edittext);
		aOldPassword = aOldPasswordTextView.getText().toString();

		if (aOldPassword.length() > 0) {
			// The old PIN is not format-checked first, and every press of OK logs in again before
			// the new PIN is looked at.
			if (CoreWrapper.loginPKCS11("Nortevia PKCS#11", aOldPassword) != 0) {
				mPasswordTryCount++;

				// the token PIN is locked after the third failed attempt
				if (mPasswordTryCount == EnvironmentConfig.mPasswordTryLimit) {
					// Reaching the limit locks the PIN, and the dialog's OK leaves with
					// RESULT_CANCELED rather than PKCS11Password's RESULT_TOKEN_LOCKED.
					XCoreUtil.getInstance().lockSoftwareTokenPIN();

					new AlertDialog.Builder(this)
							.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
							.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											setResult(RESULT_CANCELED);
											finish();
										}
									}).setMessage(R.string.pkcs11_will_be_locked).show();
				} else {
					aTopView.setDescription(getString(R.string.pkcs11_incorrect_password));
					// Below the limit the message goes to the top view and only the old-PIN field
					// is cleared.
					aOldPasswordTextView.setText("");
				}
			}
			else
			{
				TextView aNewPasswordTextView = (TextView) findViewById(R.id.new_password_edittext);
				TextView aNewPasswordConfirmTextView = (TextView) findViewById(R.id.new_password_confirm_edittext);
	
				aNewPassword = aNewPasswordTextView.getText().toString();
				aNewPasswordConfirm = aNewPasswordConfirmTextView.getText().toString();
				
				// Failures from here on are not counted as tries, since the old PIN has already
				// been accepted.
				if(aNewPassword.length() == 0) {
					aTopView.setDescription(getString(R.string.plugin_input_nothing));
					return;
				}
					
				int isPasswordMalformed = XUtil.checkPasswordFormat(aNewPassword);
				// Only codes 1 and 2 stop the change; any other value, 0 included, falls through
				// to the confirmation check.
				if(isPasswordMalformed == 1) {
					aTopView.setDescription(getString(R.string.password_length_error));
					return;
				} else if(isPasswordMalformed == 2) {
					aTopView.setDescription(getString(R.string.password_syntax_error));
					return;
				}
	
				if (!aNewPassword.equals(aNewPasswordConfirm)) {
					aTopView.setDescription(getString(R.string.incorrect_confirm_password));
					return;
				}
				
				if(CoreWrapper.changeSoftwareTokenPIN(aOldPassword, aNewPassword) == 0) {
					setResult(RESULT_OK);
				} else {										
					// Any non-zero result becomes 2, and it is set before the dialog, so it is
					// already in place when the screen finishes.
					setResult(2);
				}
				
				new AlertDialog.Builder(this)
					.setMessage(R.string.restart_program)
					.setPositiveButton(getString(R.string.xecure_smart_cert_mgr_confirm_ok), 
					new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			}
		} else {
			// An empty old PIN only shows a message and counts no try.
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
		}
	}

}
