/*
 * Collects the current password, a new password and its confirmation through three secure keypad
 * fields, checks them, and then either returns them to the caller (renew mode) or changes the
 * certificate password through CertMgr. EnvironmentConfig.mMTransKeyEncryptionUsage picks one of
 * two parallel paths: plain byte arrays, or encrypted strings tied to a per-screen random value.
 * Field results arrive through the setTransKeyResult overloads, indexed 0 to 2 in the order of
 * mTransKeyTextIds. Either the OK button or doNext then runs onOKButtonClick, which validates the
 * stored values and maps any failure to a message. The random value is generated in onCreate
 * before the keypad is set up, and it is reused for verification and for the change.
 */
package com.nortevia.xecure.ui.transkey;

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
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

import java.security.SecureRandom;

public class XecureSmartChangePasswordWithTransKey extends Activity
    implements TransKeyResultInterface
{
    public static final int    mXecureSmartChangePasswordID       = 78000;
    public static final String mMediaIDKey                        = "xecure_smart_changepw_media_id_key";
    public static final String mSelectedCertDataKey               = "xecure_smart_changepw_data_key";
    /**
     * Extra keys for the plain old and new passwords in the result Intent sent back in renew mode;
     * the two keys above are read from the starting Intent in onCreate.
     */
    public static final String mNewPasswordKey                    = "sign_cert_password_password_key";
    public static final String mOldPasswordKey                    = "old_cert_password_password_key";
    
    /**
     * Distinct from RESULT_OK and RESULT_CANCELED; it is set when the try limit is reached or when
     * changePassword returns nonzero.
     */
    public static final int    RESULT_PASSWD_FAIL = RESULT_FIRST_USER+1;
    
    
    private int                                     mMediaID;
    /**
     * Counts failed verifications of the old password for this activity instance only; it is never
     * reset.
     */
    private int                                     mPasswordTryCount = 0;
    private XDetailData                             mSelectedData;
    private XCoreUtil                               mCoreUtil = new XCoreUtil();
    
    private TransKeyUtil                            mTransKeyUtil                      = new TransKeyUtil();
    /**
     * Stays -1 until onOKButtonClick gets past validation and sets it to 0; doNext wipes the input
     * buffers only in that case.
     */
    private int                                     mTransKeyComplete                  = -1;
    /**
     * Plain input buffers, filled only by the byte[] overload of setTransKeyResult when encryption
     * is off.
     */
    private byte[]                                  mOldPassword;
    private byte[]                                  mNewPassword;
    private byte[]                                  mNewPasswordConfirm;
    /**
     * Encrypted counterparts of the three buffers, filled by the String overload when encryption
     * is on.
     */
    private String                                  mEncryptedData                     = null;
    private String                                  mNewEncryptedData                  = null;
    private String                                  mConfirmEncryptedData              = null;
    /**
     * 20 bytes, filled from SecureRandom only in encryption mode and passed to TransKeyUtil,
     * verifyPassword, checkPassword and changePassword.
     */
    private byte[]                                  mRandomValue                       = new byte[20];
    /**
     * Position in these three arrays is the index passed to setTransKeyResult: 0 for old, 1 for
     * new and 2 for confirmation; each field allows up to 150 characters.
     */
    private final int[]                             mTransKeyTextIds                   = new int[] { R.id.password_edittext, R.id.new_password_edittext, R.id.new_password_confirm_edittext };
    private final int[]                             mTransKeyTextStrings               = new int[] { R.string.password, R.string.new_password, R.string.new_password_confirm };
    private final int[]                             mTransKeyMaxLength                 = new int[] { 150, 150, 150 };
    private String                                  mCallMode;

    /**
     * Column layout for XDetailData in normal mode; renew mode in onCreate switches it to type 3
     * with subject 2, issuer 3 and "to" 4.
     */
    private int                                     mDetailDataType                    = 0;
    private int                                     mDetailDataCertSubjectKey          = 7;
    private int                                     mDetailDataCertIssuerKey           = 4;
    private int                                     mDetailDataCertToKey               = 6;
    
    /**
     * Internal result codes 10 to 13 sit above the 1 to 5 range that the format checks return and
     * onOKButtonClick maps to messages.
     */
    private final int                               mResultForNotExistPassword         = 10;
    private final int                               mResultForVerifyPasswordFail       = 11;
    private final int                               mResultForNotCorrectPassword       = 12;
    private final int                               mResultForEqualPassword            = 13;

    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_change_password);
        
        // get data and set view
        mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
        
        mCallMode = getIntent().getStringExtra("call_mode_key");
        if (mCallMode!=null && (mCallMode.equals("call_mode_renew")==true)) {
            XTopView aTopView = (XTopView) findViewById(R.id.top_view);
            aTopView.setSubject(getString(R.string.renew_certificate_window_title));
            aTopView.setDescription(getString(R.string.renew_certificate_window_desc));

            // Must be set before the XDetailData below is built, because the type is passed to its
            // constructor and the keys index its values.
            mDetailDataType = 3;
            mDetailDataCertSubjectKey = 2;
            mDetailDataCertIssuerKey = 3;
            mDetailDataCertToKey = 4;
            
            TextView aAlertTextView = (TextView) findViewById(R.id.new_password_check_alert_textview);
            aAlertTextView.setVisibility(View.VISIBLE);

        }
        mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);

        ImageView aIcon = (ImageView) findViewById(R.id.icon);
        TextView  aMainMsg = (TextView) findViewById(R.id.main_msg);
        TextView  aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
        TextView  aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);
        
        // index 0 holds the certificate state
        if (("0").equals(mSelectedData.getValue(0))) {
            aIcon.setImageResource(R.drawable.cert_state_normal);
        }
        else if (("1").equals(mSelectedData.getValue(0))) {
            aIcon.setImageResource(R.drawable.cert_state_update);
        }
        else if (("2").equals(mSelectedData.getValue(0))) {
            aIcon.setImageResource(R.drawable.cert_state_revoke);
        }
        // The subject value shown here is also used as the subject DN for verifyPassword and
        // changePassword.
        aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
        aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
        aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));
        
        Button aOKButton = (Button)findViewById(R.id.top_right_button);
        aOKButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOKButtonClick(v);
            }
        });
        
        // The random value is handed to TransKeyUtil before setMTransKey runs; the final null
        // means no keypad types are given for these fields.
        if(EnvironmentConfig.mMTransKeyEncryptionUsage) {
            SecureRandom aSecureRandom = new SecureRandom();
            aSecureRandom.nextBytes(mRandomValue);
            mTransKeyUtil.setRandomValue(mRandomValue);
        }
        mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, null);
        
    }
    
    /**
     * Runs the checks in a fixed order and returns the first failure. The order is: old missing
     * gives 10, verification fails gives 11, new missing gives 10, a nonzero format result is
     * returned as is, confirmation missing or different gives 12, and old equal to new gives 13.
     * Example: old "abc", new "xyz1", confirmation "xyz2" passes format and returns 12.
     */
    private int checkInputPassword() {
        int     aResult = -1;
        int     aErrorCode = 0;
        int     aConfirmResult = 0;
        int     aEqualResult = 0;
        
        CertMgr aCertMgr = CertMgr.getInstance();
        
        if ((mOldPassword == null)||(mOldPassword.length == 0)) return mResultForNotExistPassword;
        // A nonzero verify result is tolerated when the last error code is ERR_VALIDITY; the
        // remaining checks still run.
        aResult = aCertMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(mDetailDataCertSubjectKey), mOldPassword);
        if (aResult != 0) {
            aErrorCode = mCoreUtil.lastErrCode();
            if (aErrorCode != CoreWrapper.ERR_VALIDITY)
                return mResultForVerifyPasswordFail;
        }

        if ((mNewPassword == null)||(mNewPassword.length == 0)) return mResultForNotExistPassword;
        
        // Renew mode uses a different format check; its nonzero codes go straight to the switch in
        // onOKButtonClick.
        if ((mCallMode!=null) && (mCallMode.equals("call_mode_renew"))) {
            aResult = XUtil.newCheckPasswordFormat(mNewPassword);
        }
        else {
            aResult = XUtil.checkPasswordFormat(mNewPassword);
        }
        
        if (aResult != 0) return aResult;
        
        if ((mNewPasswordConfirm == null)||(mNewPasswordConfirm.length == 0)) return mResultForNotCorrectPassword;
        
        // Byte-by-byte comparison; a length mismatch counts as different without any element being
        // read.
        if (mNewPassword.length == mNewPasswordConfirm.length) {
            for (int i = 0; i < mNewPassword.length; i++) {
                if (mNewPassword[i] != mNewPasswordConfirm[i]) {
                    aConfirmResult = -1;
                    break;
                }
            }
        }
        else aConfirmResult = -1;
        if (aConfirmResult != 0) return mResultForNotCorrectPassword;
        
        // check: new password != old password
        if (mOldPassword.length == mNewPasswordConfirm.length)
        {
        	for (int i= 0 ; i < mNewPasswordConfirm.length; i++)
        	{
        		if (mOldPassword[i] != mNewPasswordConfirm[i])
        		{
        			aEqualResult = -1;
        			break;
        		}
        	}
        }
        else aEqualResult = -1;
	    
        if (aEqualResult == 0)
		    return mResultForEqualPassword;
        
        // aResult here is the 0 returned by the format check, since any nonzero value returned
        // earlier.
        return aResult;
    }

    /**
     * Same order of checks as checkInputPassword, run on the encrypted strings with mRandomValue.
     * The confirmation and the old-versus-new checks compare the encrypted strings with
     * String.equals.
     */
    private int checkInputPasswordWithEncryption() {
        int     aResult = -1;
        int     aErrorCode = 0;
        boolean aConfirmResult = false;
        String aSubjectDN = null;
        
        CertMgr aCertMgr = CertMgr.getInstance();
        
        if ((mEncryptedData == null)||(mEncryptedData.length() == 0)) return mResultForNotExistPassword;
        aSubjectDN = mSelectedData.getValue(mDetailDataCertSubjectKey);
        aResult = aCertMgr.verifyPassword(mMediaID, aSubjectDN, mRandomValue, mEncryptedData);
        if (aResult != 0) {
            aErrorCode = mCoreUtil.lastErrCode();
            if (aErrorCode != CoreWrapper.ERR_VALIDITY)
                return mResultForVerifyPasswordFail;
        }

        if ((mNewEncryptedData == null)||(mNewEncryptedData.length() == 0)) return mResultForNotExistPassword;
        
        if ((mCallMode!=null) && (mCallMode.equals("call_mode_renew"))) {
            // The format mode passed is 2 in renew mode and 0 otherwise.
            aResult = XUtil.checkPassword(mNewEncryptedData, mRandomValue, 2);
        }
        else {
            aResult = XUtil.checkPassword(mNewEncryptedData, mRandomValue, 0);
        }
        
        if (aResult != 0) return aResult;
        
        if ((mConfirmEncryptedData == null)||(mConfirmEncryptedData.length() == 0)) return mResultForNotCorrectPassword;
        
        if (mNewEncryptedData.equals(mConfirmEncryptedData) == false) aConfirmResult = false;
        else aConfirmResult = true;
        
        if (aConfirmResult != true) return mResultForNotCorrectPassword;
        
        // check: new password != old password
        if (mEncryptedData.equals(mConfirmEncryptedData) == true)
    	    return mResultForEqualPassword;
        
        return aResult;
    }
    
    /**
     * Validates first, and for each code the switch names it shows a message and returns. 0
     * reaches the default branch and continues to the change step.
     */
    private void onOKButtonClick(View view) {
        Intent aIntent = null;
        int    aResult = 0;
        
        CertMgr aCertMgr = CertMgr.getInstance();
        String aSubjectDN = mSelectedData.getValue(mDetailDataCertSubjectKey);
        
        XTopView  aTopView = (XTopView) findViewById(R.id.top_view);
        TextView  aOldPasswordTextView = (TextView) findViewById(R.id.password_edittext);
        
        // Clears the core error first, so lastErrCode and lastErrMsg in the checks reflect only
        // this attempt.
        mCoreUtil.resetError();
        
        if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
            aResult = checkInputPasswordWithEncryption();
        }
        else {
            aResult = checkInputPassword();
        }

        switch (aResult) {
            case 1:
                aTopView.setDescription(getString(R.string.password_length_error));
                return;
            case 2:
                aTopView.setDescription(getString(R.string.password_syntax_error));
                return;
            case 3:
                aTopView.setDescription(getString(R.string.newpassword_length_error));
                return;
            case 4:
                aTopView.setDescription(getString(R.string.newpassword_syntax_error));
                return;
            case 5:
                aTopView.setDescription(getString(R.string.newpassword_invalid_error));
                return;
            case mResultForNotExistPassword:
                aTopView.setDescription(getString(R.string.plugin_input_nothing));
                return;
            // Clears the old password, plain or encrypted, so it must be entered again. After the
            // third failure in this activity instance, the screen closes with RESULT_PASSWD_FAIL.
            case mResultForVerifyPasswordFail:
                aTopView.setDescription(mCoreUtil.lastErrMsg());
                mOldPassword = null;
                mEncryptedData = null;
                aOldPasswordTextView.setText("");
                mPasswordTryCount++;
                if (mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
                    setResult(RESULT_PASSWD_FAIL);
                    finish();
                }
                return;
            case mResultForNotCorrectPassword:
                aTopView.setDescription(getString(R.string.incorrect_confirm_password));
                return;
            case mResultForEqualPassword:
                aTopView.setDescription(getString(R.string.password_renew_syntax_error));
                return;
            default:
        }

        // Marks validation as passed so that doNext wipes the buffers afterwards.
        mTransKeyComplete = 0;
        
        // user password change
        if ((mCallMode!=null) && (mCallMode.equals("call_mode_renew"))) {
            aIntent = new Intent();

            // transkey setting
            if(EnvironmentConfig.mMTransKeyEncryptionUsage) {
                aIntent.putExtra("sign_cert_password_random_value_key", mRandomValue);
                aIntent.putExtra("sign_cert_password_encrypted_data_key", mEncryptedData);
                aIntent.putExtra("sign_cert_password_new_encrypted_data_key", mNewEncryptedData);
            }
            else {
                aIntent.putExtra(mOldPasswordKey, mOldPassword);
                aIntent.putExtra(mNewPasswordKey, mNewPassword);
            }
            
            setResult(RESULT_OK, aIntent);
            finish();
        }
        // PKI certificate password change
        else {
            aIntent = new Intent(this, XecureSmartCertMgrUser.class);
           
            // transkey setting
            if(EnvironmentConfig.mMTransKeyEncryptionUsage) {
                // Normal mode changes the password on the media directly. A 0 result sets
                // RESULT_OK with result key 1; anything else sets RESULT_PASSWD_FAIL. The screen
                // finishes in both cases.
                aResult = aCertMgr.changePassword(mMediaID, aSubjectDN, mRandomValue, mEncryptedData, mNewEncryptedData);
            }
            else {
                aResult = aCertMgr.changePassword(mMediaID, aSubjectDN, mOldPassword, mNewPassword);
            }
            
            if (aResult == 0) {
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 1);
                setResult(RESULT_OK, aIntent);
                finish();
            }
            else {
                setResult(RESULT_PASSWD_FAIL, aIntent);
            }
        }
        
        finish();

    }
    
    @Override
    public void finish() {
        // Only the confirmation buffer is wiped here; the old and new arrays are left as they are.
        XUtil.resetByteArray(new byte[][] { mNewPasswordConfirm });
        super.finish();
    }   
    
    @Override
    public void onBackPressed() {
        // Back navigation wipes all three plain buffers and the random value before leaving
        // without a result.
        XUtil.resetByteArray(new byte[][] { mOldPassword, mNewPassword, mNewPasswordConfirm, mRandomValue });
        super.onBackPressed();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards keypad results to TransKeyUtil along with the field ids; the overloads below
        // take the index into those ids.
        mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
    }
    
    /**
     * Stores a clone, so the kept array does not share storage with the caller's. A null result
     * keeps the earlier value, and indexes outside 0 to 2 are ignored.
     */
    public void setTransKeyResult(int index, byte[] result) {
        switch(index) {
            case 0:
                if(result != null) {
                    mOldPassword = result.clone();
                }
                break;
            case 1:
                if(result != null) {
                    mNewPassword = result.clone();
                }
                break;
            case 2:
                if(result != null) {
                    mNewPasswordConfirm = result.clone();
                }
                break;
        }
    }
    
    /**
     * A null string keeps the earlier value; indexes outside 0 to 2 are ignored.
     */
    public void setTransKeyResult(int pIndex, String pEncryptedData)
    {
        switch (pIndex) {
            case 0:
                if (pEncryptedData != null) {
                    mEncryptedData = pEncryptedData;
                }
                break;
            case 1:
                if (pEncryptedData != null) {
                    mNewEncryptedData = pEncryptedData;
                }
                break;
            case 2:
                if (pEncryptedData != null) {
                    mConfirmEncryptedData = pEncryptedData;
                }
                break;
        }
    }
    
    /**
     * When all three values for the active mode are present, runs the same path as the OK button
     * (the view argument is unused there).
     */
    public void doNext() {
        boolean aExistResult = false;
        if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
            aExistResult = mTransKeyUtil.isResultsNotEmpty(mEncryptedData, mNewEncryptedData, mConfirmEncryptedData);
        }
        else {
            aExistResult = mTransKeyUtil.isResultsNotEmpty(mOldPassword, mNewPassword, mNewPasswordConfirm);
        }
        
        if(aExistResult) {
            onOKButtonClick(null);
        }
        // Buffers are wiped only after validation passed; on a failed check they stay so the user
        // can correct a single field.
        if(mTransKeyComplete == 0) {
            XUtil.resetByteArray(new byte[][] { mOldPassword, mNewPassword, mNewPasswordConfirm, mRandomValue });
        }
    }
}
