/*
 * Screen that checks the current private-key password of one selected certificate, then either
 * changes it or hands the old and new passwords back to the caller. onCreate reads the media id,
 * call mode and certificate data from the launching Intent, picks field indexes to match the data
 * layout, and shows the certificate. The OK button runs onOKButtonClick, which validates the input
 * in a fixed order and ends the activity with a result. In "call_mode_renew" mode the passwords
 * are returned to the caller; otherwise CertMgr.changePassword is called here. Wrong old passwords
 * are counted across clicks, and the screen closes once EnvironmentConfig.mPasswordTryLimit is
 * reached.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

// 개인키 비밀번호 변경 화면에 대응하는 윈도우

public class XecureSmartChangePassword extends Activity {

    public static final int mXecureSmartChangePasswordID = 78000;
    
    /**
     * The media id and certificate data keys are read from the launching Intent; the new and old
     * password keys name the extras put into the result Intent.
     */
    public static final String mMediaIDKey = "xecure_smart_changepw_media_id_key";
    public static final String mSelectedCertDataKey = "xecure_smart_changepw_data_key";
    public static final String mNewPasswordKey = "sign_cert_password_password_key";
    public static final String mOldPasswordKey = "old_cert_password_password_key";
    public static final String mRandomValueKey = "sign_cert_password_random_value_key";
    public static final String mEncryptedDataKey = "sign_cert_password_encrypted_data_key";
    public static final String mNewEncryptedDataKey = "sign_cert_password_new_encrypted_data_key";
    /**
     * Result code for a screen closed after too many wrong old passwords or after a failed change;
     * 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_PASSWD_FAIL = 2;
    
    private int mMediaID;                   // 개인 인증서 매체를 가리키는 식별자
    private XDetailData mSelectedData;
    private XCoreUtil mCoreUtil = new XCoreUtil();
    private String mOldPassword;
    private String mNewPassword;
    private String mNewPasswordConfirm;
    private String mCallMode;
    /**
     * Counts wrong old passwords for this activity instance; nothing resets it, so it adds up
     * across OK clicks until the screen closes.
     */
    private int mPasswordTryCount = 0;
    
    /**
     * Layout type handed to XDetailData, plus the indexes of the subject, issuer and second
     * sub-line fields; these defaults fit change mode, and onCreate replaces all four in renew
     * mode.
     */
    private int mDetailDataType = 0;
    private int mDetailDataCertSubjectKey = 7;
    private int mDetailDataCertIssuerKey = 4;
    private int mDetailDataCertToKey = 6;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_change_password);
        
        
        // Falls back to -1 when the caller gave no media id; the value goes to CertMgr unchanged.
        mMediaID = getIntent().getIntExtra(XecureSmartChangePassword.mMediaIDKey, -1);
        mCallMode = getIntent().getStringExtra("call_mode_key");
        
        // Renew mode retitles the screen, switches to layout type 3 with field indexes 2, 3 and 4,
        // and shows the new-password alert view.
        if(mCallMode != null && mCallMode.equals("call_mode_renew"))
        {
        	XTopView aTopView = (XTopView)findViewById(R.id.top_view);
        	aTopView.setSubject(getString(R.string.renew_certificate_window_title));
        	aTopView.setDescription(getString(R.string.renew_certificate_window_desc));
        	
        	mDetailDataType = 3;
        	mDetailDataCertSubjectKey = 2;
            mDetailDataCertIssuerKey = 3; 
            mDetailDataCertToKey = 4;
        	
        	TextView aAlertTextView = (TextView)findViewById(R.id.new_password_check_alert_textview);
        	aAlertTextView.setVisibility(View.VISIBLE);
        }
        
        // Must come after the mode check, because the string array is parsed with mDetailDataType,
        // which is only settled there.
        mSelectedData = new XDetailData(getIntent().getStringArrayExtra(XecureSmartChangePassword.mSelectedCertDataKey), mDetailDataType);

        // = 인증서 정보 표시 =

        // 인증서 상태에 따라 표시할 아이콘을 결정한다.
        ImageView aIcon = (ImageView) findViewById(R.id.icon);
        TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
        TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
        TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

        // Value 0 holds the certificate state: "0", "1" and "2" pick the normal, update and revoke
        // icons; any other value leaves the layout's icon unchanged.
        if ("0".equals(mSelectedData.getValue(0))) {
            aIcon.setImageResource(R.drawable.cert_state_normal);
        } else if ("1".equals(mSelectedData.getValue(0))) {
            aIcon.setImageResource(R.drawable.cert_state_update);
        } else if ("2".equals(mSelectedData.getValue(0))) {
            aIcon.setImageResource(R.drawable.cert_state_revoke);
        }

        // 인증서 소유자 이름, 발급자, 유효 기간을 알맞는 텍스트 뷰에 넣어준다.
        aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
        // Each sub line shows the field label, then " : ", then the value, read with the
        // mode-dependent index.
        aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : "
                + mSelectedData.getValue(mDetailDataCertIssuerKey));
        aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : "
                + mSelectedData.getValue(mDetailDataCertToKey));

        // = 버튼이 눌리면 메시지 처리 =
        Button aOKButton = (Button) findViewById(R.id.top_right_button);
        aOKButton.setOnClickListener(new Button.OnClickListener() {
            
            public void onClick(View v) {
                onOKButtonClick(v);
            }
        });
    }

    /**
     * Stops at the first failed check and shows its message in the top view: old password present,
     * old password accepted, new password present, new password format for the mode, confirmation
     * equal to new, new different from old. Only after all of these pass does it return or change
     * the passwords.
     */
    private void onOKButtonClick(View v) {

        int     aErrorCode = 0;                     // 에러 유무 판별에 쓰이는 변수
        Intent  aIntent = null;                     // 결과로 넘겨줄 정보를 담는 용도

        CertMgr aCertMgr = CertMgr.getInstance();

        XTopView aTopView = (XTopView) findViewById(R.id.top_view);
        TextView aOldPasswordTextView = (TextView) findViewById(R.id.password_edittext);
        TextView aNewPasswordTextView = (TextView) findViewById(R.id.new_password_edittext);
        TextView aNewPasswordConfirmTextView = (TextView) findViewById(R.id.new_password_confirm_edittext);
        
        String aSubjectDN = mSelectedData.getValue(mDetailDataCertSubjectKey);

        mOldPassword = aOldPasswordTextView.getText().toString();
        mNewPassword = aNewPasswordTextView.getText().toString();
        mNewPasswordConfirm = aNewPasswordConfirmTextView.getText().toString();

        // Clears the last error so the code and message read after verifyPassword cannot be left
        // over from an earlier click.
        mCoreUtil.resetError();

        // 정상적인 값을 입력하였는지 검사
        if (mOldPassword.length() <= 0) {
            aTopView.setDescription(getString(R.string.plugin_input_nothing));
            return;
        }

        // 1. 이 패스워드가 인증서의 개인키의 것인지 체크한다.
        aErrorCode = aCertMgr.verifyPassword(mMediaID, 14, mSelectedData
                .getValue(mDetailDataCertSubjectKey), mOldPassword);

        // 패스워드 검사에 실패했을 경우
        if (aErrorCode != 0 && mCoreUtil.lastErrCode() != CoreWrapper.ERR_VALIDITY) {
            // 상단 메시지 변경
            aTopView.setDescription(mCoreUtil.lastErrMsg());

            // 입력된 값 깨끗이 지우기
            mOldPassword = "";
            // Reached only when verification failed with an error other than
            // CoreWrapper.ERR_VALIDITY; a validity error falls through to the new-password checks.
            // The field is emptied so the next try starts blank.
            aOldPasswordTextView.setText("");
            
            // 로그인 시도 횟수를 초과하였으면
            if(++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit)
            {
            	// 실패 결과로 화면을 닫는다.
            	setResult(RESULT_PASSWD_FAIL);
            	// With a limit of 3, the third wrong password closes the screen here; each earlier
            	// failure only returns and waits for another click.
            	finish();
            }
            
            return;
        }
        
        if(mNewPassword.length() == 0)  // 새 패스워드를 입력하지 않았음을 처리한다.
        {
        	aTopView.setDescription(getString(R.string.plugin_input_nothing));
        	return;
        }
		        
        // 2. 새 패스워드가 규칙을 지키고 있는지 검사한다.
        if(mCallMode != null && mCallMode.equals("call_mode_renew"))
        {
	        // Renew mode rejects codes 3, 4 and 5 from newCheckPasswordFormat, with length, syntax
	        // and invalid messages; any other code passes.
	        switch(XUtil.newCheckPasswordFormat(mNewPassword))
	        {
	        case 3:
	            aTopView.setDescription(getString(R.string.newpassword_length_error));
	            return;
	        case 4:
	            aTopView.setDescription(getString(R.string.newpassword_syntax_error));
	            return;
	        case 5:
	        	aTopView.setDescription(getString(R.string.newpassword_invalid_error));
	        	return;
	        default:
	            break;
	        }
        }
        else
        {
	        // Change mode rejects only codes 1 (length) and 2 (syntax) from checkPasswordFormat.
	        switch (XUtil.checkPasswordFormat(mNewPassword)) {
	            case 1:
	                aTopView.setDescription(getString(R.string.password_length_error));
	                return;
	            case 2:
	                aTopView.setDescription(getString(R.string.password_syntax_error));
	                return;
	            default:
	                break;
	        }
        }

        // 3. 확인용 패스워드가 새 패스워드와 일치하는지, 이전 패스워드와 다른지 검사한다.
        if (!mNewPassword.equals(mNewPasswordConfirm)) {
            aTopView.setDescription(getString(R.string.incorrect_confirm_password));
            return;
        }

        // Confirm already equals new at this point, so this rejects a new password identical to
        // the old one.
        if (mOldPassword.equals(mNewPasswordConfirm)) {
            aTopView.setDescription(getString(R.string.password_renew_syntax_error));
            return;
        }
        
        if(mCallMode != null && mCallMode.equals("call_mode_renew"))
        {
        	aIntent = new Intent();
        	
        	// Renew mode changes nothing itself: both passwords go back as byte arrays in the
        	// platform default charset.
        	aIntent.putExtra(XecureSmartChangePassword.mOldPasswordKey, mOldPassword.getBytes());
        	aIntent.putExtra(XecureSmartChangePassword.mNewPasswordKey, mNewPassword.getBytes());
        	
        	setResult(RESULT_OK, aIntent);
        	finish();
        }
        else
        {
	        // 4. 새 비밀번호를 이용하여 개인키의 새 패스워드값을 갱신한다.
	        aIntent = new Intent(this, XecureSmartCertMgrUser.class);
	        
	        // Asks CertMgr to change the password of the key for this subject DN on the given
	        // media.
	        int iRes = aCertMgr.changePassword(mMediaID, aSubjectDN, mOldPassword, mNewPassword);
	        
	        // 0 is success: result key 1 and the new password, as a String, go back with
	        // RESULT_OK; any other value sets RESULT_PASSWD_FAIL with an Intent that carries
	        // neither extra.
	        if (0 == iRes) {
	            aIntent.putExtra("xecure_smart_cert_mgr_result_key", 1);
	            aIntent.putExtra(XecureSmartChangePassword.mNewPasswordKey, mNewPassword);
	            setResult(RESULT_OK, aIntent);
	            finish();
	        }
	        else
	        	setResult(RESULT_PASSWD_FAIL, aIntent);
        }

        // Also closes the screen after a failed change, since that branch only sets the result.
        finish();
    }

}
