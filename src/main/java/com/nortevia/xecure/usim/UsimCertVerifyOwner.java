/*
 * Shows a USIM certificate's state icon, subject, issuer and expiry, then checks a user-typed
 * password and VID against it with SmartUsim.verifyVID. onCreate takes the SmartUsim object,
 * certificate position and parsed detail strings from the launching intent, and the OK button runs
 * onOKButtonClick. Every closing outcome returns RESULT_OK with its meaning in the integer extra
 * "xecure_smart_cert_mgr_result_key", while empty input and code 5001 keep the window open with a
 * top-view message.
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

public class UsimCertVerifyOwner extends Activity
{

	public final static int mXecureSmartVerifyOwnerCertoUsimID = 150000;// UsimCertVerifyOwner
	
	private SmartUsim mSmartUsim = null; 
	/**
	 * Stays -1 until onCreate reads the "Position" extra, which becomes 0 when the extra is
	 * absent.
	 */
	private int mCertPosition = -1;
	
	XTopView mTopView = null;

	private byte[] mSmartPassword = null ;
	private byte[] mVid = null ;
	
	// detail data
	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";
	private XDetailData mSelectedData;
	
	/**
	 * Indices into mSelectedData: the subject value fills the main message, while issuer and
	 * expiry are shown as key text plus value.
	 */
	private int mDetailDataCertSubjectKey = 2;
	private int mDetailDataCertIssuerKey = 6;
	private int mDetailDataCertToKey = 5;

	@Override
	protected void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.usim_cert_verify_vid);

		Intent aIntent = null;
		SmartUsimParcelable aSmartUsimParcelable = null;
		
		aIntent = getIntent();
		// getParcelableExtra returns null when "SmartUsim" is missing, so the next line would
		// throw; the caller must supply it.
		aSmartUsimParcelable  = aIntent.<SmartUsimParcelable> getParcelableExtra("SmartUsim");
		this.mSmartUsim = aSmartUsimParcelable.getSmartUsim(); // SmartUSIM객체
		
		this.mCertPosition = aIntent.getIntExtra("Position", 0); // 선택한 Cert위치정보

		String selectCert[] = getIntent().getStringArrayExtra(mParsedXDetailDataKey);
		mSelectedData = new XDetailData(selectCert, 4);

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

	/**
	 * Calls verifyVID once per click with the typed password and VID and maps its outcome to a
	 * result extra.
	 */
	private void onOKButtonClick(View v)
	{
		boolean aVerfiyOwner = false;

		mTopView = (XTopView) findViewById(R.id.top_view);
		EditText aSmartPasswordEditText = (EditText) findViewById(R.id.smart_password_edittext);
		EditText aVidEditText = (EditText) findViewById(R.id.vid_edittext);
			
		// USIM 비밀번호와 VID값을 얻어온다.
		mSmartPassword  = ((TextView)aSmartPasswordEditText).getText().toString().getBytes();
		// getBytes uses the platform default charset; an empty field yields a zero-length array,
		// which the next check catches.
		mVid = ((TextView)aVidEditText).getText().toString().getBytes();
		// 결과값을 가지고 main으로 돌아간다.
		Intent aIntent = new Intent();
		
		//비밀번호 둘중에 하나라도 입력을 하지 않았을 경우
		if( mSmartPassword.length == 0 || mVid.length== 0 )
		{
			// No result is set and the window stays open for another try.
			mTopView.setDescription(getString(R.string.plugin_input_nothing));
			//비밀번호와 VID값을 입력하지 않았다는 메세지 표시 
		}
		else // 비밀번호값을 사용한다.
		{
			aVerfiyOwner = mSmartUsim.verifyVID(mCertPosition, mSmartPassword, mVid); 
			if (aVerfiyOwner) // 성공인 경우
			{
				// Success returns 10; the caller tells outcomes apart only by this extra, since
				// every closing branch uses RESULT_OK.
				aIntent.putExtra("xecure_smart_cert_mgr_result_key", 10);
				setResult(Activity.RESULT_OK,aIntent);
				finish();
			}
			else 
			{
				// 실패하는 경우
				SmartUsimResultCode failResult = mSmartUsim.getLastError();

				// Error 7011 returns 11, the same value as any unlisted error.
				if(failResult.getResultCode() == 7011) // VID를 지원하지 않는 인증서
				{
					aIntent.putExtra("xecure_smart_cert_mgr_result_key", 11);
					setResult(Activity.RESULT_OK,aIntent);
					finish();
				}
				else if(failResult.getResultCode() == 5002) // 지원하지 않은 cert임
				{
					// Error 5002 maps to 4, and error 5003 below maps to 5.
					aIntent.putExtra("xecure_smart_cert_mgr_result_key", 4);
					setResult(Activity.RESULT_OK,aIntent);
					finish();
				}
				else if(failResult.getResultCode() == 5001) // USIM 비밀번호 입력오류 메세지 출력
				{
					// Error 5001 only shows a message and returns; no attempts are counted here.
					mTopView.setDescription(getString(R.string.message_password_pin_incorrect));
					return ;
				}
				else if(failResult.getResultCode() == 5003) // 유효기간 만료된 cert임
				{
					aIntent.putExtra("xecure_smart_cert_mgr_result_key", 5);
					setResult(Activity.RESULT_OK,aIntent);
					finish();
				}
				else // 그외 나머지의 error들은 구분 안함
				{
					// Any other error code returns 11.
					aIntent.putExtra("xecure_smart_cert_mgr_result_key", 11);
					setResult(Activity.RESULT_OK,aIntent);
					finish();
				}
			}
		}

	}

}
