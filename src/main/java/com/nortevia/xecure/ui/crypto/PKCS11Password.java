/*
 * Logs in to the software PKCS#11 token with the typed password, counting failures and locking the
 * token PIN when the limit is reached. Callers get the outcome through setResult, or through a
 * BlockerActivityResult when the Intent carries "activity_data_param_key"; every result below
 * picks its channel the same way. A CallBack passed by key through ActivityData.parameters runs
 * after a successful login. If the PIN is already locked on opening, a dialog offers to
 * reinitialise the token or to leave with RESULT_TOKEN_LOCKED.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

public class PKCS11Password extends Activity {

	public static final int mPKCS11PasswordID = 90000;
	/**
	 * Returned when the PIN is or becomes locked; CopyCertificate passes this code on to its own
	 * caller.
	 */
	public static final int RESULT_TOKEN_LOCKED = 100;
	
	private int mPasswordTryCount = 0;
	private CallBack mCallBack = null;
	private BlockerActivityResult mBlockerParam = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pkcs11_password);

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
				if (mBlockerParam == null)
					setResult(Activity.RESULT_CANCELED);
				else
					mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		Intent receivedIntent = getIntent();

		String aCallBackKey = receivedIntent.getStringExtra("callback");
		if (aCallBackKey != null) {
			// The entry is removed once read, so the callback is handed to this one screen only.
			mCallBack = (CallBack) ActivityData.parameters.get(aCallBackKey);
			ActivityData.parameters.remove(aCallBackKey);
		}

		String aParamKey = receivedIntent.getStringExtra("activity_data_param_key");
		if (aParamKey != null) {
			mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
		}

		if(XCoreUtil.getInstance().isSoftwareTokenPINLocked()) {
			final Activity _this = this;
			new AlertDialog.Builder(this)
				.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
				.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String aMessage = "";
							// After reinitialising, the outcome dialog's button does nothing and
							// the screen stays open for a login attempt.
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
							if (mBlockerParam == null)
								setResult(RESULT_TOKEN_LOCKED);
							else
								mBlockerParam.setBlockerResult(RESULT_TOKEN_LOCKED);
							finish();
						}
			}).setMessage(getString(R.string.pkcs11_token_is_locked)).show();
			return;
		}
	}

	@Override
	public void finish() {
		if (mBlockerParam != null) {
			BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		}
		super.finish();
	}

	private void onOKButtonClick(View v) {
		String aPassword = ((TextView) findViewById(R.id.input_password_edittext)).getText().toString();
		// An empty field is ignored: no try is counted and no dialog appears.
		if (aPassword.length() > 0) {
			// && short-circuits, so a password that fails checkPasswordFormat never reaches
			// loginPKCS11 yet still counts as a failed try below.
			if (XUtil.checkPasswordFormat(aPassword) == 0
					&& XCoreUtil.getInstance().loginPKCS11("Nortevia PKCS#11", aPassword) == 0) {
				// The callback runs inside the click, before the result is set and before finish.
				if (mCallBack != null) {
					mCallBack.onCallBack();
				}
				if (mBlockerParam == null)
					setResult(Activity.RESULT_OK);
				else
					mBlockerParam.setBlockerResult(Activity.RESULT_OK);
				finish();
			} else {
				// RESULT_CANCELED is recorded at once, so leaving after a failure reports a
				// cancel.
				if (mBlockerParam == null)
					setResult(Activity.RESULT_CANCELED);
				else
					mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED);
				
				mPasswordTryCount++;

				// the token PIN is locked after the third failed attempt
				if (mPasswordTryCount == EnvironmentConfig.mPasswordTryLimit) {
					// The == test fires once, on the try that equals the limit; the count starts
					// at zero for each new instance of this activity.
					XCoreUtil.getInstance().lockSoftwareTokenPIN();

					new AlertDialog.Builder(this)
							.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
							.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (mBlockerParam == null)
											setResult(PKCS11Password.RESULT_TOKEN_LOCKED);
										else
											mBlockerParam.setBlockerResult(PKCS11Password.RESULT_TOKEN_LOCKED);
										finish();
									}
							}).setMessage(R.string.pkcs11_will_be_locked).show();
				} else {
					// Below the limit the dialog only clears the field, leaving the user here to
					// retry.
					new AlertDialog.Builder(this)
							.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
							.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										((TextView) findViewById(R.id.input_password_edittext)).setText("");
									}
							}).setMessage(getString(R.string.pkcs11_incorrect_password)).show();
				}
			}
		}
	}
}
