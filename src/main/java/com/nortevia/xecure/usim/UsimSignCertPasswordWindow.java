/*
 * Shows a USIM certificate's details and signs the plain text passed in the launching intent with
 * that certificate once the user enters its password. onCreate reads the SmartUsim object,
 * certificate position, text to sign and parsed detail strings, and the OK button runs
 * onOKButtonClick. A non-empty signature is returned hex-encoded with RESULT_OK, while failures
 * count toward EnvironmentConfig.mPasswordTryLimit and reaching it returns RESULT_PASSWD_FAIL.
 * Each exit path that leaves the window, including the back button, calls endUnBind before
 * finishing so the SmartUsim service binding is released.
 */
package com.nortevia.xecure.usim;

import android.annotation.SuppressLint;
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
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

public class UsimSignCertPasswordWindow extends Activity
{
	public static final int mSignCertPasswordWindowUsimID = 160000;
	
	private SmartUsim mSmartUsim = null; 
	private int mCertPosition = -1;
	
	private byte[] mSmartPassword = null ;
	
	XTopView mTopView = null;
	
	//USIM비밀번호 틀린 횟수
	private int mPasswordTryCount = 0;
	
	//USIM 서명에러
	public static final int RESULT_PASSWD_FAIL = 3;
	// 평문
	private String mPlainText;
	// detail data
	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";
	private XDetailData mSelectedData;

	private int mDetailDataCertSubjectKey = 2;
	private int mDetailDataCertIssuerKey = 6;
	private int mDetailDataCertToKey = 5;
	//USIM서명 서명값
	private byte[] mUsimCertSignResult;
	private String mUsimCertSignResultString;
	/**
	 * Extras key under which the caller receives the hex signature.
	 */
	public final static String mUsimCertSignResultKey = "sign_usim_cert_result";

	@Override
	protected void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.usim_sign_cert_password_window);

		Intent aIntent = null;
		SmartUsimParcelable aSmartUsimParcelable = null;

		aIntent = getIntent();
		aSmartUsimParcelable  = aIntent.<SmartUsimParcelable> getParcelableExtra("SmartUsim");
		this.mSmartUsim = aSmartUsimParcelable.getSmartUsim(); // SmartUSIM객체

		this.mCertPosition = aIntent.getIntExtra("Position", 0); // 선택한 Cert위치정보

		// Must be supplied: onOKButtonClick calls getBytes on it, and getStringExtra returns null
		// when the extra is absent.
		this.mPlainText = aIntent.getStringExtra("sign_plain_text_data"); // 서명할 데이터 전달받음
		
		String selectCert[] = getIntent().getStringArrayExtra(mParsedXDetailDataKey);
		mSelectedData = new XDetailData(selectCert, 4); // 선택한 cert정보 
		


		ImageView aIcon; // 이미지 아이콘
		TextView aMainMsg;
		TextView aSubMsg1;
		TextView aSubMsg2;

		aIcon = (ImageView) findViewById(R.id.icon);
		aMainMsg = (TextView) findViewById(R.id.main_msg);
		aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// 이미지 아이콘 변경
		if ("0".equals(mSelectedData.getValue(0)))
			aIcon.setImageResource(R.drawable.cert_state_normal);
		else if ("1".equals(mSelectedData.getValue(0)))
			aIcon.setImageResource(R.drawable.cert_state_update);
		else if ("2".equals(mSelectedData.getValue(0)))
			aIcon.setImageResource(R.drawable.cert_state_revoke);

		// 발급주체 및 만료날짜
		aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
		aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));

		// OK Button
		Button aOKButton = (Button) findViewById(R.id.top_right_button); 
		aOKButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onOKButtonClick(v);
			}
		});

	}
	
	// OK버튼 누를시 발생
	@SuppressLint("NewApi")
	private void onOKButtonClick(View v)
	{
	
			// Each click re-reads the password, signs once, and either finishes with a result or
			// shows a message and stays open.
			mTopView = (XTopView) findViewById(R.id.top_view);
			EditText aSmartPasswordEditText = (EditText) findViewById(R.id.smart_password_edittext);
			// USIM 비밀번호를 얻어온다.
			mSmartPassword  = ((TextView)aSmartPasswordEditText).getText().toString().getBytes();
			// 비밀번호를 입력하지 않은 경우엔 메세지를 출력한다.
			if( mSmartPassword.length == 0 )
			{
				// Empty input returns early without counting as a failed attempt.
				mTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}
			else
			{

				// 인증서 서명을한다.
				mUsimCertSignResult = mSmartUsim.sign(mCertPosition, mSmartPassword, 2 ,mPlainText.getBytes() ,null);

				// Hex-encoded only when sign returned an array, so XUtil.asHex is not given null
				// here.
				if(mUsimCertSignResult != null)
				{
					mUsimCertSignResultString = XUtil.asHex(mUsimCertSignResult);
				}

				// Success needs at least one byte, so an empty array from sign goes to the failure
				// branch.
				if (mUsimCertSignResult != null && mUsimCertSignResult.length >= 1) // 서명에 성공한 경우
				{
				
					Intent aIntent = new Intent();
					aIntent.putExtra(mUsimCertSignResultKey, mUsimCertSignResultString);
					setResult(Activity.RESULT_OK,aIntent);
				
					// Released before finish so the binding does not outlive the window.
					this.endUnBind();
					finish();
				}

				else  // 서명에 실패한 경우
				{
					// Queried right after the failed sign call.
					SmartUsimResultCode failResult = mSmartUsim.getLastError();

					// USIM 비밀번호를 잘못입력한 경우
					if(failResult.getResultCode() ==  5001) 
					{
						mTopView.setDescription(getString(R.string.message_password_pin_incorrect));
						// Both error branches behave the same: show the password message and count
						// the attempt. With a limit of 3, the first two failures leave the window
						// open and the third raises the count to 3 and ends it.
						mPasswordTryCount++;
						if(mPasswordTryCount  >= EnvironmentConfig.mPasswordTryLimit )
						{
							//3번이상 USIM 비밀번호를 잘못입력한경우
							this.setResult(RESULT_PASSWD_FAIL);
							// Finishes with RESULT_PASSWD_FAIL and no result intent, after
							// releasing the binding.
							this.endUnBind();
							finish();  
						}
					}

					else // 그 외의 오류도 비밀번호 오류 메세지를 출력한다
					{
						// Any other error is also counted toward the limit.
						mTopView.setDescription(getString(R.string.message_password_pin_incorrect));
						mPasswordTryCount++; // USIM비밀번호를 틀린 횟수를 증가시킨다
						if( mPasswordTryCount  >=  EnvironmentConfig.mPasswordTryLimit  ) // 3번이상인 경우 서명단계에서 빠져나감.
						{
							//3번이상 USIM 비밀번호를 잘못입력한경우
							this.setResult(RESULT_PASSWD_FAIL);
							this.endUnBind();
							finish();
						}
					}

				}
			}
	}
	
	/**
	 * Single place that unbinds the service, reached on success, on hitting the try limit and on
	 * back press.
	 */
	private void endUnBind(){
		mSmartUsim.unbindService();
	}

	@Override
	public void onBackPressed() {
		// Leaving without signing releases the binding as success and the third failure do.
		this.endUnBind();
		super.onBackPressed();
	}
	
}
