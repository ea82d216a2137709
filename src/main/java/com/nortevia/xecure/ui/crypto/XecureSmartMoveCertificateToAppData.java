package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;

/**
 * 선택된 인증서의 상세 정보를 보여주고 비밀번호 확인 후 APPDATA로 이동(원본 인증서 삭제)하기 위한 Activity
 * 실행 후 결과값은 onActivityResult로 호출되는 함수에서 확인할 수 있다.
 */

public class XecureSmartMoveCertificateToAppData extends Activity{
	/**
	 * MoveCertToAppData Activity의 아이디를 나타내는 ID
	 * onActivityResult함수에서 인증서 이동 요청일 경우를 구분하기 위한 ID로서 사용 가능
	 */
	public static final int mXecureSmartMoveCertofocateToAppDataID = 120000;
	
	/**
	 * 선택된 인증서의 MediaID를 onActivityResult에서 확인하기 위한 키값
	 */
	public static final String mMediaIDKey = "sign_cert_password_media_id_key";
	/**
	 * 선택된 인증서 정보가 담긴 String 배열을 onActivityResult에서 확인하기 위한 키값
	 */
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	/**
	 * 사용자가 입력한 비밀번호 정보를 onActivityResult에서 확인하기 위한 키값
	 */
	public static final String mPasswordKey = "sign_cert_password_password_key";
	/**
	 * 기존 비밀번호 정보를 onActivityResult에서 확인하기 위한 키값
	 */
	public static final String mOldPasswordKey = "old_cert_password_password_key";
	/**
	 * 인증서 비밀번호 입력화면에서 비밀번호 입력을 3번 잘못하여 더이상 진행할 수 없는 경우 onActivityResult에서 RESULT_OK가 넘어오는 것이 아닌 
	 * RESULT_PASSWD_FAIL 값이 넘어오게 된다.
	 */
	public static final int RESULT_PASSWD_FAIL = 2;
	
	private int mSrcMediaID;				///< 선택된 인증서의 MediaID 값
	private int mDstMediaID;
	private String mPassword = null;		///< 사용자가 이동 요청한 인증서의 비밀번호 입력 값
	private int mPasswordTryCount;			///< 비밀번호 입력 횟수
	private XDetailData mSelectedData;		///< 선택된 인증서의 정보를 담은 객체 
	private int mDetailDataType = 0;
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;
	private XCoreUtil mCoreUtil;

	public XecureSmartMoveCertificateToAppData()
	{
		mCoreUtil = new XCoreUtil();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window);
		
		// 비밀번호 입력 횟수 초기화
		mPasswordTryCount = 0;
		// Both media IDs fall back to 1 when the caller does not supply the extra.
		mSrcMediaID = getIntent().getIntExtra("mSrcMediaID", 1);
		mDstMediaID = getIntent().getIntExtra("mDstMediaID", 1);
		// The string array extra is wrapped with type 0; indices 7, 4 and 6 used below are read
		// from this object.
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);	
		
		ImageView aIcon = (ImageView)findViewById(R.id.icon);
		TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);
		
		// Value 0 picks the status icon; any value other than "0", "1" or "2" keeps the icon from
		// the layout.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
		
		aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey)+" : "+mSelectedData.getValue(mDetailDataCertIssuerKey));
		aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey)+" : "+mSelectedData.getValue(mDetailDataCertToKey));

		// 확인 버튼 리스너 설정
		Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}
    
	private void onOKButtonClick(View v)
	{
		EditText aPasswordEditText = (EditText)findViewById(R.id.password_edittext);
		XTopView aTopView = (XTopView)findViewById(R.id.top_view);
	
		// The previous error is cleared first so lastErrMsg() below describes this verification
		// attempt.
		mCoreUtil.resetError();
		mPassword = ((TextView)aPasswordEditText).getText().toString();

		// An empty entry is rejected before verifyPassword is called and does not count toward the
		// three tries.
		if( mPassword.length() == 0 )
		{
			aTopView.setDescription( getString(R.string.plugin_input_nothing) );
			return;
		}
		CertMgr aCertMgr = CertMgr.getInstance();
		int aResult = aCertMgr.verifyPassword(mSrcMediaID, 14, mSelectedData.getValue(mDetailDataCertSubjectKey), mPassword);
		// A failed check clears both the stored and the typed password; the third failure ends the
		// activity with RESULT_PASSWD_FAIL instead of RESULT_OK.
		if( aResult != 0 )
		{
			aTopView.setDescription( mCoreUtil.lastErrMsg() );
			mPassword = "";
			aPasswordEditText.setText("");
			
			mPasswordTryCount++;
			if (mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
		}
		else
		{
			// The move runs only after the user confirms; NO just dismisses the dialog and leaves
			// the activity open.
			new AlertDialog.Builder(this)
	        .setTitle("\uc8fc\uc758")
	        .setMessage("APPDATA\ub85c \uc778\uc99d\uc11c\ub97c \uc774\ub3d9\uc2dc \uae30\uc874SDCARD\uc758 \uc778\uc99d\uc11c\ub294 \uc0ad\uc81c\ub429\ub2c8\ub2e4. \uacc4\uc18d\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?")
	        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					XTopView aTopView = (XTopView)findViewById(R.id.top_view);
					Intent aIntent = new Intent();
					
					// 대상 매체로 인증서를 저장한 뒤 원본 인증서를 삭제한다
					int aResult = CoreWrapper.saveCert(mSelectedData.getValue(mDetailDataCertSubjectKey), mPassword.getBytes(), mSrcMediaID, 3, 14, mDstMediaID);
					XSLog.d(getClass().getName()+"::Save to APPDATA Cert result : "+aResult);
					// Either failure sets result code 2, the same value as RESULT_PASSWD_FAIL, but
					// keeps the activity open so the user can retry or back out.
					if( aResult != 0 )
					{
						aTopView.setDescription("APPDATA\ub85c \uc778\uc99d\uc11c \uc774\ub3d9\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
						setResult(2, aIntent);						
					} else {
						aResult = CertMgr.getInstance().deleteCertificateWithSubjectDN(mSrcMediaID, 3, mSelectedData.getValue(mDetailDataCertSubjectKey)); 
						XSLog.d(getClass().getName()+"::DeleteCert result : "+aResult);
						
						// When deletion fails here, the certificate already exists on the
						// destination medium as well as the source.
						if( aResult != 0 )
						{
							aTopView.setDescription("\uc778\uc99d\uc11c \uc0ad\uc81c\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
							setResult(2, aIntent);						
						} else {
							// Success reports 3 under this key and is the only path in the dialog
							// that finishes the activity.
							aIntent.putExtra("xecure_smart_cert_mgr_result_key", 3);
							setResult(RESULT_OK, aIntent);
							finish();							
						}						
					}		
				}
				
			})
			.setNegativeButton("NO", null)
			.show();
		}
	}
}
