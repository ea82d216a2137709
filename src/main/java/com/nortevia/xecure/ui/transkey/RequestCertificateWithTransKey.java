package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;

import java.security.SecureRandom;

/**
 * Collects a new certificate password through secure TransKey fields and returns it through the
 * blocker result instead of setResult.
 */
public class RequestCertificateWithTransKey extends Activity implements TransKeyResultInterface{
	public static final int mRequestCertificateWindowID				= 77000;	//상수는 windowid
	
	//인증서가 발급될 저장매체의 종류
	public static final String mMediaIDKey 			= "request_cert_window_mediaid_key";
	
	public static final String mPasswordKey 			= "request_cert_window_password_key";

	//결과값들 리턴될때의 key
	public static final String mRandomValueKey 			= "request_cert_window_password_key";
	public static final String mEncryptedDataKey 		= "request_cert_window_encrypted_data_key";
	
	//인증서의 저장매체 ID
	private int mMediaID = 1401;
	
	private byte[] mPassword = null; //사용자 입력 패스워드
	private byte[] mPasswordConfirm = null; //암호(확인)를 입력받기위한 hidden field
	
	private Spinner mSelectStorage;	
	
	private BlockerActivityResult mBlockerParam ;			//Blocker Activity 결과전달 파라미터  실제 return 되어지는 값
	
	//저장매체의 종류
	private final static int MEDIA_SDCARD	= 0;
	private final static int MEDIA_PKCS11= 1;

	private String mEncryptedData = null;
	private String mConfirmEncryptedData = null;
	private byte[] mRandomValue = new byte[20];
	
	//TransKey용 변수들
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	private int mTransKeyComplete = -1;
	/**
	 * These three arrays are parallel: position 0 is the password and 1 the confirmation, matching
	 * the indexes handled in setTransKeyResult.
	 */
	private final int[] mTransKeyTextIds = new int[]{R.id.password_edittext, R.id.password_confirm_edittext};
	private final int[] mTransKeyTextStrings = new int[]{R.string.password, R.string.password_confirm};
	private final int[] mTransKeyMaxLength = new int[]{150, 150};
	
	//setResult용
	private final int mResultForNotExistPassword = 10;
	private final int mResultForNotCorrectPassword = 11;
	
	public void onCreate(Bundle savedInstanceState) { //엑티비티가 생성될때
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.request_certificate_window); // 레이아웃을 해당 화면의 XML과 연결

		setSpinner(); //저장매체 선택 Spinner는 화면에 표시하지 않음
		
		Intent receivedIntent	= getIntent();	
		
		//이전 화면에서 명시적 intent를 통해 전달된 파라미터를 전달받음. 
		//putextra함수를 이용 - receivedIntent.putExtra(key,value)
		//getextra함수를 이용해서 key값을 받으면 value값을 return
		mMediaID	= receivedIntent.getIntExtra(mMediaIDKey, -1);

		// BlockerActivity 로 결과를 전달하기 위한 파라미터를 가져옵니다. 
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);

		// '확인' 버튼
		Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v); // '확인' 버튼 누를때 마다 호출되는 함수
			}
		});
		
		if (EnvironmentConfig.mMTransKeyEncryptionUsage == true) {
			// Random bytes are made only in encrypted mode. The same array is later passed to
			// checkPassword and returned with the encrypted data, so it must not change between
			// input and OK.
			SecureRandom aSecureRandom = new SecureRandom();
			aSecureRandom.nextBytes(mRandomValue);
			//보안 TransKey Text에 사용할 randomKey 생성
			mTransKeyUtil.setRandomValue(mRandomValue);
		}
		
		//보안 TransKey Text를 설정
		mTransKeyUtil.setMTransKey(this, 
				mTransKeyTextIds, 
				mTransKeyTextStrings, 
				mTransKeyMaxLength, 
				null);
	}

	//입력된 비밀번호의 유효성 검사(mTransKey운용 안할때)
	private int checkInputPassword() {
		// Returns 0 on success, 10 if empty, 11 if the confirmation differs, or the nonzero code
		// from newCheckPasswordFormat. 10 and 11 stay apart from format codes 1 to 5, which the OK
		// handler maps to messages.
		int aResult = -1;
		int aConfirmResult = 0;
		
		if (mPassword == null || mPassword.length == 0) {
			return mResultForNotExistPassword;
		}
		//비밀번호 형식 체크
		aResult = XUtil.newCheckPasswordFormat(mPassword);
		if (aResult != 0) {
			return aResult;
		}
		
		if (mPasswordConfirm == null || mPasswordConfirm.length == 0) {
			aConfirmResult = -1;
		} else {
			// Compares byte by byte. A length mismatch or an empty confirmation also counts as a
			// mismatch.
			if (mPassword.length == mPasswordConfirm.length) {
				for (int i = 0; i < mPassword.length; i++) {
					if (mPassword[i] != mPasswordConfirm[i]) { //서로다른 패스워드라는 것
						aConfirmResult = -1;
						break;
					}
				}
			} else {
				aConfirmResult = -1;
			}
		}
		if (aConfirmResult != 0) {
			return mResultForNotCorrectPassword;
		}
		
		return aResult;
	}
	
	//mTransKey운용시 입력된 비밀번호의 유효성 검사
	private int checkInputPasswordWithEncryption() {
		// Uses the same result codes as checkInputPassword but works on the encrypted strings. The
		// format check goes through XUtil.checkPassword with the random value.
		int aResult = -1;
		int aConfirmResult = 0;
		
		if (mEncryptedData == null || mEncryptedData.length() == 0) {
			return mResultForNotExistPassword;
		}
		//비밀번호 형식 체크
		aResult = XUtil.checkPassword(mEncryptedData, mRandomValue, 2);
		if (aResult != 0) {
			return aResult;
		}
	
		if (mConfirmEncryptedData == null || mConfirmEncryptedData.length() == 0) {
			aConfirmResult = -1;
		} else {
			// Compares the encrypted strings directly, not the plaintext.
			if (mEncryptedData.equals(mConfirmEncryptedData) == false) { //서로다른 패스워드라는 것
				aConfirmResult = -1;
			}
		}
		
		if (aConfirmResult != 0) {
			return mResultForNotCorrectPassword;
		}
		
		return aResult;
	}
	
    //OK 버튼을 눌렀을 때 처리하는 함수
    private void onOKButtonClick(View v) {
    	int aResult = -1;
		
		XTopView aTopView = (XTopView)findViewById(R.id.top_view);

		//암호 입력을 받는 저장매체인 경우에만 유효성 검증
        if (this.mMediaID == 101 || this.mMediaID == 1401) {
    		if (EnvironmentConfig.mMTransKeyEncryptionUsage == true) {
    			aResult = checkInputPasswordWithEncryption();
    		} else {
    			aResult = checkInputPassword();
    		}
        } else { // 암호 입력이 안 들어오는 경우
        	// For other media no check runs, so aResult stays -1, reaches the default case, and
        	// the result is returned without a password.
        	this.mPassword = null;
        }
		
		switch (aResult) {
			case 0:
				break;
			case 1:
				aTopView.setDescription(this.getString(R.string.password_length_error));
				return;
			case 2:
				aTopView.setDescription(this.getString(R.string.password_syntax_error));
				return;
			case 3:
				aTopView.setDescription(this.getString(R.string.newpassword_length_error));
				return;
			case 4:
				aTopView.setDescription(this.getString(R.string.newpassword_syntax_error));
				return;
			case 5:
				aTopView.setDescription(this.getString(R.string.newpassword_invalid_error));
				return;
			case mResultForNotExistPassword:
				aTopView.setDescription(this.getString(R.string.plugin_input_nothing)); // 비밀번호 미입력
				return;
			case mResultForNotCorrectPassword:
				aTopView.setDescription(this.getString(R.string.incorrect_confirm_password)); // 비밀번호 확인 불일치
				return;
			default :
				break;
		}
		
		// Set only after validation passes. doNext reads it to decide whether to clear the
		// confirmation buffer.
		mTransKeyComplete  = 0; //값을 정상적으로 가져와서 TransKey사용 완료 상태를 설정한다.
		
		//BlockerActivity 로 결과값을 리턴함. 
		Intent aIntent = new Intent();

		aIntent.putExtra(RequestCertificateWithTransKey.mMediaIDKey, this.mMediaID); //Tag와 value의 쌍, value가 mMediaID
		// Encrypted mode returns the random value with the encrypted password. Plain mode returns
		// the raw password bytes.
		if (EnvironmentConfig.mMTransKeyEncryptionUsage == true) {
			aIntent.putExtra(RequestCertificateWithTransKey.mRandomValueKey, this.mRandomValue);
			aIntent.putExtra(RequestCertificateWithTransKey.mEncryptedDataKey, this.mEncryptedData);
		} else {
			aIntent.putExtra(RequestCertificateWithTransKey.mPasswordKey, this.mPassword);
		}
		
		// The result goes to the blocker activity, and finish() below also ends it.
		mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);

		finish();
    }

    //Spinner : 저장매체를 선택하는 드롭박스
    private void setSpinner() {
		mSelectStorage = (Spinner) findViewById(R.id.select_media);
		
		//보이지않고, 크기가 0,0 이 되도록 설정
		mSelectStorage.setVisibility(View.INVISIBLE);
		mSelectStorage.setLayoutParams(new LinearLayout.LayoutParams(0,0));		
	}
	
    @Override
    public void finish() {
    	XUtil.resetByteArray(new byte[][]{mPasswordConfirm});
    	BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
    	super.finish();
    }
    
	@Override
	public void onBackPressed() {
		// Back clears the password, confirmation and random value, while finish() clears only the
		// confirmation.
		XUtil.resetByteArray(new byte[][]{mPassword, mPasswordConfirm, mRandomValue});

		super.onBackPressed();
	}
	
    //startActivityForResult(Intent를 이용해서 다른 엑티비티로 넘어가는 함수)한 뒤 해당 엑티비티로 부터 받은 결과값을 처리하는 함수
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}

	@Override
	public void setTransKeyResult(int index, byte[] result) {
		switch(index) {
			case 0:
				if (result != null) {
					// Stores a copy. A null result leaves the earlier value in place.
					this.mPassword = result.clone();
				}
				break;
			case 1:
				if (result != null) {
					this.mPasswordConfirm = result.clone();
				}
				break;
			default :
				break;
		}
	}
	
	@Override
	public void setTransKeyResult(int pIndex, String pEncryptedData) {
		switch (pIndex) {
			case 0:
				if (pEncryptedData != null) {
					mEncryptedData = pEncryptedData;
				}
				break;
			case 1:
				if (pEncryptedData != null) {
					mConfirmEncryptedData = pEncryptedData;
				}
				break;
			default :
				break;
		}
	}
	
	@Override
	public void doNext() { // TransKey에서 다음 작업을 수행하기위해 고안된 함수
		boolean aExistResult = false;
		if (EnvironmentConfig.mMTransKeyEncryptionUsage == true) {
			// OK is attempted automatically only once both fields have input.
			aExistResult = mTransKeyUtil.isResultsNotEmpty(mEncryptedData, mConfirmEncryptedData);
		} else {
			aExistResult = mTransKeyUtil.isResultsNotEmpty(mPassword, mPasswordConfirm);
		}
		
		if (aExistResult) {
			onOKButtonClick(null);
		}
		
		if (mTransKeyComplete == 0) {
			XUtil.resetByteArray(new byte[][]{mPasswordConfirm});
		}
	}
}
