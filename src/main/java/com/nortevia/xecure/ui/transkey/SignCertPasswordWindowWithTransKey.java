/*
 * Collects a certificate password through the TransKey secure keypad, verifies it against the
 * selected certificate on the given storage medium, and then either returns the password to the
 * caller or hands it to an export flow chosen by the call mode. onCreate reads the medium ID, call
 * mode and certificate detail array from the launching intent. When encryption is enabled, it also
 * fills a 20-byte random value shared with TransKeyUtil. Keypad input arrives through the
 * TransKeyResultInterface callbacks, and doNext runs the same path as the OK button. Each failed
 * verification counts toward EnvironmentConfig.mPasswordTryLimit, and reaching it closes the
 * window with RESULT_PASSWD_FAIL.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.certshare.ExportCertWithCertShare;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XActivityIDs;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.ExportCertificateToYessign;

import java.security.SecureRandom;

public class SignCertPasswordWindowWithTransKey extends Activity implements TransKeyResultInterface {
    public static final int mSignCertPasswordWindowID   = 70510;    //상수화된 WindowType으로 추정
    public static final String mMediaIDKey              = "sign_cert_password_media_id_key"; //사용할 저장매체의 ID
    public static final String mSelectedCertDataKey     = "sign_cert_password_selected_cert_data_key"; //select된 인증서 데이터
    public static final String mPasswordKey             = "sign_cert_password_password_key";
    public static final String mOldPasswordKey           = "old_cert_password_password_key";
    public static final String mRandomValueKey          = "sign_cert_password_random_value_key";
    public static final String mEncryptedDataKey       = "sign_cert_password_encrypted_data_key";
    public static final String mNewEncryptedDataKey    = "sign_cert_password_new_encrypted_data_key";
    public static final String mCallModeKey             = "call_mode_key";
    
    /**
     * onOKButtonClick compares against these values. Any mode other than the three export modes,
     * including mCallModeSign, takes the sign branch, which returns the password to the caller.
     */
    public static final String mCallModeSign 					= "call_mode_sign";						//서명화
    public static final String mCallModeExportCertificate 		= "call_mode_export_certificate";		//인증서 내보내기(yessign)
    public static final String mCallModeExportCertificateEX 	= "call_mode_export_certificate_ex";	//인증서 내보내기(yessign_encryption)
    public static final String mCallModeExportCertificateByCertShare 		= "call_mode_export_certificate_certshare";		//인증서 내보내기(CertShare)
    
    /**
     * Custom result codes for setResult, distinct from Activity.RESULT_OK (-1) and RESULT_CANCELED
     * (0).
     */
    public static final int RESULT_PASSWD_FAIL = 2;
    public static final int RESULT_VERIFY_PASSWORD_OK = 3;
    public static final int RESULT_EXPORT_CERTIFICATE_OK = 4;
    
    private int mMediaID; //사용된 매체의 종류를 구분해놓은것
    private XDetailData mSelectedData; //사용된 인증서의 세부사항
    private byte[] mPassword = null; // 받아온 패스워드
    /**
     * Counts failed verifications for this activity instance. Failures with ERR_VALIDITY are not
     * counted, and onCreate resets the count.
     */
    private int mPasswordTryCount; //패스워드 Try Count
    private String mCallMode = null;
    
    private XCoreUtil mCoreUtil  = new XCoreUtil(); //오류를 처리하기 위한 XCoreUtil 객체
    
    private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
    private String mEncryptedData = null;
    /**
     * Sent together with the encrypted string to verifyPassword and to the caller, so the
     * encrypted data is always paired with the random bytes used for it.
     */
    private byte[] mRandomValue = new byte[20];
    /**
     * These three arrays run in parallel, one entry per secure field. Index 0 here is the index
     * handled as case 0 by both setTransKeyResult overloads.
     */
    private final int[] mTransKeyTextIds = new int[]{R.id.password_edittext};
    private final int[] mTransKeyTextStrings = new int[]{R.string.password};
    private final int[] mTransKeyMaxLength = new int[]{150};
    
    public void onCreate(Bundle savedInstanceState) { //엑티비티가 생성될때
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_sign_cert_password_window);

        mPasswordTryCount = 0;

        mMediaID = getIntent().getIntExtra(SignCertPasswordWindowWithTransKey.mMediaIDKey, -1);
        mCallMode = getIntent().getStringExtra(mCallModeKey); //mode지정, Sign과 Export CERTIFICATE 모드가 있음
        // Fields read below are value 0 (status code), value 2 (subject RDN), and values 3 and 4,
        // which are shown with their key texts.
        mSelectedData = new XDetailData(getIntent().getStringArrayExtra(SignCertPasswordWindowWithTransKey.mSelectedCertDataKey), 3); //선택된 인증서 데이터를 받아넣는다

        ImageView aIcon = (ImageView)findViewById(R.id.icon);
        TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
        TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
        TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);

        // Only status codes "0", "1" and "2" change the icon. Any other value leaves the icon set
        // by the layout.
        if ("0".equals(mSelectedData.getValue(0))) { //0. valid
            aIcon.setImageResource(R.drawable.cert_state_normal);
        }
        else if ("1".equals(mSelectedData.getValue(0))) { //1. valid date
            aIcon.setImageResource(R.drawable.cert_state_update);
        }
        else if ("2".equals(mSelectedData.getValue(0))) { //2. not Valid - valid code
            aIcon.setImageResource(R.drawable.cert_state_revoke);
        }

        aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
        aSubMsg1.setText(mSelectedData.getKeyText(3) + " : " + mSelectedData.getValue(3));
        aSubMsg2.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));

        Button aOKButton = (Button)findViewById(R.id.top_right_button);
        aOKButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOKButtonClick(v);
            }
        });
        
        // The random bytes are generated and handed to TransKeyUtil before the fields are
        // configured, so they are the same bytes later sent with the encrypted data.
        if (EnvironmentConfig.mMTransKeyEncryptionUsage == true) {
        	SecureRandom sr = new SecureRandom();
        	sr.nextBytes(mRandomValue);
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
    
    private void onOKButtonClick(View v) { //OK버튼이 눌렸을때, 비밀번호를 검증하고 호출 모드에 따라 처리
        int aVerifyResult = 0;
        int aErrorCode = 0;
        boolean aIsEmpty = false;
        String aSubjectRDN = null;
        CertMgr aCertMgr = CertMgr.getInstance();
        XTopView aTopView = (XTopView)findViewById(R.id.top_view);
        EditText aPasswordEditText = (EditText)findViewById(R.id.password_edittext);

        // Clears the previous error so that lastErrCode below reflects only this verification.
        mCoreUtil.resetError();

        //비밀번호 빈칸 체크 
        if (EnvironmentConfig.mMTransKeyEncryptionUsage == true) {
            if (mEncryptedData == null || mEncryptedData.length() == 0) {
            	aIsEmpty = true;
            }
        } else {
            if (mPassword == null || mPassword.length == 0) {
            	aIsEmpty = true;
            }
        }
        
        if(aIsEmpty == true) {
            aTopView.setDescription(this.getString(R.string.plugin_input_nothing));
            return;
        }

        //Password 검증 
        aSubjectRDN = mSelectedData.getValue(2);
        
        // The encrypted path verifies with the random value and the encrypted string. The plain
        // path passes the literal 14 and the plaintext bytes.
        if (EnvironmentConfig.mMTransKeyEncryptionUsage == true) {
        	aVerifyResult = aCertMgr.verifyPassword(mMediaID,
	    			aSubjectRDN,
	    			mRandomValue,
	    			mEncryptedData);
        } else {
        	aVerifyResult = aCertMgr.verifyPassword(mMediaID,
							14,
							aSubjectRDN,
							mPassword);
        }
        
        if (aVerifyResult == 0) {
        	//nothing
        }
		else { //Password 검증이 실패한 경우	
			aErrorCode = mCoreUtil.lastErrCode();
			
			// ERR_VALIDITY counts as a pass. Execution falls through to the call-mode dispatch
			// without showing a message or raising the try count.
			if (aErrorCode == CoreWrapper.ERR_VALIDITY) { //이 오류코드는 실패로 처리하지 않는다
				
			} else {
				aTopView.setDescription(mCoreUtil.lastErrMsg());
				
				// A failed attempt discards the password, plain or encrypted, and empties the field
				// before the next try.
				mPassword = null;
				mEncryptedData = null;
				aPasswordEditText.setText("");

				//Try Count 3번까지만 허용한다
				if(++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
	                // The pre-increment counts this failure first. With a limit of 3, failures one
	                // and two return and wait for new input, and the third failure ends the window
	                // with RESULT_PASSWD_FAIL.
	                setResult(SignCertPasswordWindowWithTransKey.RESULT_PASSWD_FAIL); //결과값 setting 2
	                finish(); //엑티비티를 종료한다
	                return;
	            }
				// Below the limit the window stays open so the user can enter the password again.
				return;
			}
		}

		
        // Dispatch on the mode taken from the launching intent.
        if (mCallMode.equals(mCallModeExportCertificate)) { //mode : 내보내기(yessign) 일경우
            Intent aIntent = null;
            aIntent = new Intent(this, ConnectToYessignApp.class);

            if (mCallMode.equals(mCallModeExportCertificate)) { //yessginApp과 CertPluginService간 인증서 전달에 사용되는 변수들 setting
                aIntent.putExtra("ChoiceAction", 0);
            }

            if (mCallMode.equals(mCallModeExportCertificateEX)) {
                aIntent.putExtra("ChoiceAction", 2);
            }
            // The export screen receives the medium ID and the whole certificate value array under
            // its own key names.
            aIntent.putExtra("export_cert_media_id_key", mMediaID);
            aIntent.putExtra("export_cert_selected_cert_data_key", mSelectedData.getValueArray());
            // The outcome comes back through onActivityResult under this same request code, where
            // it is mapped to this window's result.
            startActivityForResult(aIntent, XActivityIDs.mExportCertificateToYessignAppID); //ConnectToYessignApp 으로 이동
        }
        else if (mCallMode.equals(mCallModeExportCertificateEX)) {// mode : 내보내기(yessign_encryption) 일경우
            ExportCertificateToYessign.setCertificate(mSelectedData, mMediaID);
            setResult(SignCertPasswordWindowWithTransKey.RESULT_VERIFY_PASSWORD_OK); //현재상태값 3
            finish();
        } else if(mCallMode.equals(mCallModeExportCertificateByCertShare)) {
            Intent aIntent = null;
            aIntent = new Intent(this, ExportCertWithCertShare.class);

            aIntent.putExtra("export_cert_media_id_key", mMediaID);
            aIntent.putExtra("export_cert_selected_cert_data_key", mSelectedData.getValueArray());
            // FLAG_ACTIVITY_FORWARD_RESULT passes the started activity's result on to this
            // window's caller, which is needed because this window finishes right away. The
            // password bytes are wiped after startActivity.
            aIntent.putExtra("export_cert_selected_cert_password_key", mPassword);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(aIntent);
            XUtil.resetByteArray(new byte[][]{mPassword});
            finish();
        }
        else { // sign 의 경우
            Intent aIntent = new Intent();

            // In the sign branch the caller receives either the random value with the encrypted
            // string, or the plaintext bytes, under the keys declared above.
            if (EnvironmentConfig.mMTransKeyEncryptionUsage == true) {
            	aIntent.putExtra(SignCertPasswordWindowWithTransKey.mRandomValueKey, mRandomValue);
            	aIntent.putExtra(SignCertPasswordWindowWithTransKey.mEncryptedDataKey, mEncryptedData);
            } else {
            	aIntent.putExtra(SignCertPasswordWindowWithTransKey.mPasswordKey, mPassword);
            }
            
            setResult(Activity.RESULT_OK, aIntent); // RESULT_OK = -1. 결과를 OK로 setting
            finish(); 
        }
    }
    
	@Override
	public void onBackPressed() { //백버튼 눌렀을때
		// Wipes the password and random byte arrays before the default back handling closes the
		// window.
		XUtil.resetByteArray(new byte[][]{mPassword, mRandomValue});
		
		super.onBackPressed();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every result is first given to TransKeyUtil with the field IDs. The request code is then
    	// checked for the export result as well.
    	mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
        // startActivityForResult(Intent) 이후 결과값을 받음
        switch(requestCode) {
            case XActivityIDs.mExportCertificateToYessignAppID: //인증서 내보내기 요청의 결과
                // Result code 4 becomes RESULT_OK, 6 is passed through, and 0 becomes
                // RESULT_CANCELED. Any other code finishes the window without calling setResult
                // here.
                if(resultCode == 4){ //결과가 정상적으로 넘어왔다면 (=4)

                    setResult(Activity.RESULT_OK);  //-1
                }
                else if(resultCode == 6){ //(=6)
                    setResult(6);
                }
                else if(resultCode == 0){ // RESULT_CANCELED = 0
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
                break;
        }
    }
    
    /*
     * @brief 보안TransKey에서 사용
     */
	@Override
	public void setTransKeyResult(int index, byte[] result) {
		// Only field 0 exists. A null result keeps the previous value. Otherwise the array is
		// cloned, so later wiping of mPassword does not touch the caller's array.
		switch(index) {
		case 0:
			if (result != null) {
				mPassword = result.clone();
			}
			break;
		default :
			break;
		}
	}

	@Override
	public void setTransKeyResult(int pIndex, String pEncryptedData) {
		// A null string keeps any earlier encrypted value.
		switch(pIndex) {
		case 0:
			if (pEncryptedData != null) {
				mEncryptedData = pEncryptedData;
			}
			break;
		default :
			break;
		}
	}
	
	@Override
	public void doNext() {
		boolean aExistResult = false;
		// Checks only the value for the active mode. If it is present, the OK path runs with a
		// null view, since the view argument is not read.
		if (EnvironmentConfig.mMTransKeyEncryptionUsage == true) {
			aExistResult = mTransKeyUtil.isResultsNotEmpty(mEncryptedData);
		} else {
			aExistResult = mTransKeyUtil.isResultsNotEmpty(new byte[][]{mPassword});
		}
		
		if (aExistResult) {
			onOKButtonClick(null);
		}
		
		// Runs whether or not the OK path ran or succeeded, after any verification and dispatch
		// are done.
		XUtil.resetByteArray(new byte[][]{mPassword});
	}
}
