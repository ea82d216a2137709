/*
 * Verifies a chosen certificate's password and a smart-auth password typed on the secure keypad,
 * then copies the certificate and its private key from the source medium onto the USIM through
 * SmartUsim. onCreate shows the certificate summary and sets up the keypads. The OK button
 * verifies the certificate password against the source medium, gets a SmartUsim instance, checks
 * membership and installation, and then either installs the helper app or binds. The listener
 * turns a successful bind into a confirmation dialog whose YES runs copyCertToUsim, which exports
 * the DER certificate and key, writes them and reports an outcome code in the result Intent. The
 * password byte fields are shared across these steps and are zeroed by finish and onBackPressed.
 */
package com.nortevia.xecure.keypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimListener;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class CopyCertToUsimWithXK extends Activity 
{
    public static final int mXecureSmartCopyCertoUsimID = 130000;
    
    /**
     * Created on each OK press. The listener, copyCertToUsim and the unbind paths in onBackPressed
     * and onDestroy all use this same instance.
     */
    private SmartUsim mSmartUsim = null;
    
    /**
     * Counts failed certificate-password checks for this activity instance; when it reaches
     * EnvironmentConfig.mPasswordTryLimit the screen finishes with RESULT_PASSWD_FAIL.
     */
    private int mPasswordTryCount = 0;
    
    /**
     * Certificate row from the launching intent. Index 0 holds the state that picks the icon, 7
     * the subject RDN used for verification and export, and 4 and 6 the two lines shown under the
     * name.
     */
    private XDetailData mSelectedData;
    
    /**
     * Plain certificate password bytes. In encryption mode this stays null until copyCertToUsim
     * decrypts it just before the write.
     */
    private byte[] mPassword = null;
    /**
     * Smart-auth password bytes, read as plain keypad text in both modes.
     */
    private byte[] mSmartPassword = null;
    
    /**
     * Source medium id from the extra "mSrcMediaID", defaulting to 1; it is passed to
     * verifyPassword and to both export calls.
     */
    private int mSrcMediaID;
    
    /**
     * Created together with the activity on its thread, so showToast can post from listener
     * callbacks.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Endpoint passed to bindService, both right after OK and after a successful install.
     */
    private final String mServerAddress = "203.0.113.10";
    private final int mServerPort = 25189;
    
    /**
     * Request codes handled in onActivityResult; flag_JOIN is handed to joinService so the join
     * result comes back there.
     */
    private final int END_BIND = 101;
    
    private final int flag_JOIN = 102;
    
    /**
     * Result set when the try limit is reached; copyCertToUsim also sets the literal 2 when an
     * export comes back empty.
     */
    public static final int RESULT_PASSWD_FAIL = 2;
    public static final String mMediaIDKey = "sign_cert_password_media_id_key";
    public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
    public static final String mPasswordKey = "sign_cert_password_password_key";
    
    private byte[] mCertificateDER = null;
    private byte[] mKeyDER = null;
    
    /**
     * Error holder cleared on each OK press; its last message is shown when verification fails.
     */
    private XCoreUtil mCoreUtil = new XCoreUtil();
    
    protected static final int PINCODE_LOCK_ERROR = 0;
    
    private final int MEDIA_DREAMSECURITY_USIM = 0;
    private final int MEDIA_RAONSECURE_USIM = 1;
    
    /**
     * Vendor choice read by onOKButtonClick. It starts at 0, which is DREAMSECURE, and stays there
     * when the media spinner is hidden.
     */
    private int SELECT_BENDER;
    
    private final int DREAMSECURE = 0;
    private final int RAONSECURE = 1;
    
    // for xecure keypad
    private XKEditText mSmartPasswordEditText = null;
    private XKEditText mPasswordEditText = null;
    private String mEncryptedData = null;
    /**
     * 20-byte value refilled on each OK press in encryption mode. The keypad encryption and the
     * later decryptPassword both use it.
     */
    private byte[] mRandomValue = new byte[20];
    
    
    
    
    /**
     * Reads the extras, shows the state icon, the common name and two detail lines, sets up the
     * media spinner and the keypads, and wires the OK button.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usim_cert_copy_xk);
        
        mSrcMediaID = getIntent().getIntExtra("mSrcMediaID", 1);
        mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
        
        ImageView aIcon = (ImageView)findViewById(R.id.icon);
        TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
        TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
        TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);
        
        
        // Only "0", "1" or "2" change the icon; any other state keeps whatever image the layout
        // gives.
        if("0".equals(mSelectedData.getValue(0)))                // 정상
        {
            aIcon.setImageResource(R.drawable.cert_state_normal);
        }
        else if("1".equals(mSelectedData.getValue(0)))           // 갱신
        {
            aIcon.setImageResource(R.drawable.cert_state_update);
        }
        else if("2".equals(mSelectedData.getValue(0)))           // 폐지
        {
            aIcon.setImageResource(R.drawable.cert_state_revoke);
        }
        
        aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(7)));
        
        aSubMsg1.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
        aSubMsg2.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
        
        // 애플리케이션에 따른 선택 보안매체 설정
        if(EnvironmentConfig.mUsimUse)
            setSpinner();
        else
        {
            // Zero-size layout params together with INVISIBLE make the spinner take no room at
            // all, not merely become transparent.
            View aView = findViewById(R.id.select_media);
            aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            aView.setVisibility(View.INVISIBLE);
        }
        
        // xecurekeypad keypad setting
        setKeyPad();
        
        Button aOKButton = (Button)findViewById(R.id.top_right_button);
        aOKButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        onOKButtonClick(v);
                    }
                });
    }
    
    /**
     * keypad setting
     */
    private void setKeyPad() {        
        // Xecure KeyPad.
        // view type : 0 normal, 1 full
        
        int aKeypadType = 1;
        // The keypad type is always 1; the view type is 0 for normal and 1 for full.
        int aKeypadViewType = 0;

        mPasswordEditText = (XKEditText)findViewById(R.id.password_edittext);
        mSmartPasswordEditText = (XKEditText)findViewById(R.id.smart_password_edittext);
        
        // The full-view flag wins when both flags are set. If neither is set, the view type stays
        // 0 and no layout identifier is given.
        if(EnvironmentConfig.mXecureKeypadFullViewUsage) {
            aKeypadViewType = 1;
            
            mPasswordEditText.setSubTitle("인증서 비밀번호");
            mSmartPasswordEditText.setSubTitle("스마트인증 비밀번호");
        }
        else if(EnvironmentConfig.mXecureKeypadNormalViewUsage)
        {
            aKeypadViewType = 0;
            
            mPasswordEditText.setLayoutIdentifier(R.id.xk_keypad_root_layout);
            mSmartPasswordEditText.setLayoutIdentifier(R.id.xk_keypad_root_layout);
        }
        
        if(aKeypadViewType == 1) {
            mPasswordEditText.setUseInputButton(true);
            mSmartPasswordEditText.setUseInputButton(true);

            // For full view these resource strings replace the literal subtitles set in the branch
            // above, because both blocks run.
            mPasswordEditText.setSubTitle(getString(R.string.password));
            mSmartPasswordEditText.setSubTitle(getString(R.string.smart_password));
        }
        
        // Both fields always get the same view type and keypad type.
        mPasswordEditText.setXKViewType(aKeypadViewType);
        mPasswordEditText.setXKKeypadType(aKeypadType);
        mSmartPasswordEditText.setXKViewType(aKeypadViewType);
        mSmartPasswordEditText.setXKKeypadType(aKeypadType);
    }
    
    /**
     * Fills the media spinner with a single item. Position 0 then sets SELECT_BENDER to
     * DREAMSECURE through the listener.
     */
    private void setSpinner()
    {
        Spinner aSelectStorage = null;
        SpinnerAdapter aSpinnerAdapter = null;
        HashMap<String, Object> aItem = null;
        ArrayList<HashMap<String, Object>> aItemList = null;
        
        aSelectStorage = (Spinner)findViewById(R.id.select_media);
        aItemList = new ArrayList<HashMap<String, Object>>();
        aItem = new HashMap<String, Object>();
        
        aItem.put("image", R.drawable.usim_dream);
        aItem.put("text", "유심(드림)");
        aItemList.add(aItem);
        aSpinnerAdapter = new ImageTextSpinnerAdapter(this, aItemList);
        aSelectStorage.setAdapter(aSpinnerAdapter);
        aSelectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch(position)
                {
                    case MEDIA_DREAMSECURITY_USIM :
                        SELECT_BENDER = DREAMSECURE;
                        break;
                        
                    case MEDIA_RAONSECURE_USIM :
                        SELECT_BENDER = RAONSECURE;
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    /**
     * Runs the checks in order: read input, reject empty input, verify the certificate password,
     * rebuild SmartUsim, check membership, then install or bind. Each failing step returns early,
     * and copying continues only from the bind callback.
     */
    private void onOKButtonClick(View v)
    {
        boolean aIsMember = false;
        boolean aIsInstall = false;
        CertMgr aCertMgr = null;
        XTopView aTopView = null;
        SmartUsimResultCode aResultCode = null;
        int aVerifyResult = 0;
        
        mCoreUtil.resetError();
        aTopView = (XTopView)findViewById(R.id.top_view);
        
        // In encryption mode a fresh random value goes to the keypad, which returns the password
        // encrypted with it. mPassword is left unset here.
        if(EnvironmentConfig.mXecureKeypadEncryptionUsage) {
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(mRandomValue);
            mEncryptedData = mPasswordEditText.getEncryptedData(mRandomValue);
            mSmartPassword = mSmartPasswordEditText.getData().getBytes();
        }
        else {
            // xecure keypad
            mPassword = mPasswordEditText.getData().getBytes();
            mSmartPassword = mSmartPasswordEditText.getData().getBytes();
        }            
        
        // An empty field in either mode shows the input-nothing message and returns without
        // counting a try.
        if(EnvironmentConfig.mXecureKeypadEncryptionUsage) {
            if(mEncryptedData == null || mEncryptedData.length() == 0 || mSmartPassword == null || mSmartPassword.length == 0)
            {
                aTopView.setDescription(getString(R.string.plugin_input_nothing));
                return ;
            }
        }
        else {
            if(mPassword == null || mPassword.length == 0 || mSmartPassword == null || mSmartPassword.length == 0)
            {
                aTopView.setDescription(getString(R.string.plugin_input_nothing));
                return ;
            }
        }
        
        aCertMgr = CertMgr.getInstance();
        //[암호가 틀린 경우]
        if(EnvironmentConfig.mXecureKeypadEncryptionUsage) {
            if(mEncryptedData != null || mEncryptedData.length() != 0) {
                // The encrypted form of verifyPassword takes the random value and the ciphertext
                // instead of plain bytes.
                aVerifyResult = aCertMgr.verifyPassword(mSrcMediaID, mSelectedData.getValue(7), mRandomValue, mEncryptedData);
            }    
        }
        else {
            // The plain form passes the password bytes together with a fixed 14.
            aVerifyResult = aCertMgr.verifyPassword(mSrcMediaID, 14, mSelectedData.getValue(7), mPassword);
        }
        
        // A nonzero result shows the core error and counts a try. The user may retry until the
        // count reaches the limit; at the limit the screen closes with RESULT_PASSWD_FAIL.
        if(aVerifyResult != 0)
        {
            aTopView.setDescription(mCoreUtil.lastErrMsg());
            mPasswordTryCount++;
            
            if(mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit)
            {
                setResult(RESULT_PASSWD_FAIL);
                
                // Cleared here before finish, which clears the buffers again.
                XUtil.resetByteArray(new byte[][]{mPassword, mRandomValue});
                finish();
            }
            
            return ;
        }
        //[암호가 일치하는 경우]
        
        //[만일 bind가 되어있다면 정리]
        if(mSmartUsim != null)
        {
            // Releases a binding left by an earlier press, so each press works with a new
            // instance.
            endUnBind();
            mSmartUsim = null;
        }
        
        // The two vendor cases differ only in the last getInstance argument, 2 or 1.
        switch(SELECT_BENDER)
        {
            case DREAMSECURE :
                mSmartUsim = SmartUsim.getInstance(this, mSmartUsimListener, "www.vendor.example", "cpCode", 2);
                break;
                
            case RAONSECURE :
                mSmartUsim = SmartUsim.getInstance(this, mSmartUsimListener, "www.vendor.example", "cpCode", 1);
                break;
        }
        
        //step 2 : 발급된 SVC Key(cpCode)를 이용하여 서비스 가입 확인.
        aIsMember = mSmartUsim.isMember();
        
        // A non-member whose error code is 2001 still goes on. Any other code shows a toast with
        // the common and vendor codes and stops.
        if(!aIsMember)
        {
            aResultCode = mSmartUsim.getLastError();
            if(aResultCode.getResultCode() != 2001)
            {
                showToast("서비스 불가능 사용자"+aResultCode.getResultCode()+"/"+aResultCode.getResultCodeVendor());
                return ;
            }
        }
        
        //step 3 : 스마트인증 앱 유무 확인
        aIsInstall = mSmartUsim.isInstalled();
                
        // The install outcome arrives as request 3 in the listener, which then binds. Either path
        // reaches copying only through the bind result, request 1.
        if(aIsInstall == false)
        {
            mSmartUsim.install();
        }
        else
        {
            mSmartUsim.bindService(mServerAddress, mServerPort);
        }
    }
    
    public SmartUsimListener mSmartUsimListener = new SmartUsimListener()
    {
        // A bind result of 0 opens the confirmation dialog, whose YES runs copyCertToUsim; NO
        // keeps the binding until onDestroy. An install result of 0 binds; a failed bind or
        // install only shows a toast. Other request codes are ignored.
        public void onSmartUsimResult(int requestCode, SmartUsimResultCode result)
        {
            switch(requestCode)
            {
                // 바인드 결과
                case 1 :
                    if(result.getResultCode() == 0)
                    {
                        new AlertDialog.Builder(CopyCertToUsimWithXK.this).setTitle("알림").setMessage("선택하신 인증서를 USIM에 저장합니다. 계속하시겠습니까?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                copyCertToUsim();
                            }
                        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).show();
                    }
                    else
                        showToast("바인드 실패공통 /Vendor 코드 : "+result.getResultCode()+"("+result.getResultCodeVendor()+")");
                    break;
                    
                // 설치 결과
                case 3 :
                    if(result.getResultCode() == 0)
                    {
                        mSmartUsim.bindService(mServerAddress, mServerPort);
                    }
                    else
                    {
                        showToast("스마트인증앱이 설치되지 않았습니다.\n확인 후 이용해 주시기 바랍니다.\n["+result.getResultCode()+"]");
                    }
                    break;
            }
        }
    };
    
    /**
     * Posts to the activity's handler, so the toast is shown on that handler's thread whichever
     * thread calls this.
     */
    private void showToast(final String message)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(CopyCertToUsimWithXK.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Runs only after a successful bind and the user's YES, or after a successful join. It writes
     * the exported certificate and key with both passwords and maps the outcome to the result
     * extra.
     */
    private void copyCertToUsim()
    {
        boolean aIsPossible = false;
        String aSubjectRDN = null;
        Intent aIntent = null;
        XTopView aTopView = null;
        SmartUsimResultCode aResultCode = null;
        
        aTopView = (XTopView)findViewById(R.id.top_view);
        aIntent = new Intent();
        
        aIsPossible = mSmartUsim.isPossibleService();
        if(aIsPossible)
        {
            aSubjectRDN = mSelectedData.getValue(7);
            
            mCertificateDER = CoreWrapper.getExportRawSignCert(mSrcMediaID, aSubjectRDN);
            mKeyDER = CoreWrapper.getExportRawSignKey(mSrcMediaID, aSubjectRDN);
            
            // If either export is empty, the method shows a message and sets result 2, but it
            // neither finishes nor unbinds.
            if(mCertificateDER.length < 1 || mKeyDER.length <1)
            {
                aTopView.setDescription("인증서 파일 읽기에 실패하였습니다.");
                setResult(2, aIntent);
                return ;
            }
            
            // Sends the smart-auth password, the certificate, the key and the certificate password
            // together; an encrypted certificate password is opened with its random value first.
            if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
                mPassword = CoreWrapper.decryptPassword(mRandomValue, mEncryptedData);
            // The argument order is smart-auth password, certificate, key, then certificate
            // password.
            aResultCode = mSmartUsim.writeCertUsim(mSmartPassword, mCertificateDER, mKeyDER,mPassword);
            // Code 5001 returns without finishing, so the user can fix the password and press OK
            // again. Codes 5002, 5003 and any other failure map to extras 4, 5 and 7, and success
            // maps to 6; all of these end with RESULT_OK, unbind and finish. For example, 5003
            // gives RESULT_OK with extra 5.
            if(aResultCode.getResultCode() != 0)
            {
                if(aResultCode.getResultCode() == 5001)// smartUsim apk인증서 비밀번호 불일치 에러
                {
                    aTopView.setDescription(getString(R.string.message_password_pin_incorrect));
                    return ;
                }
                else if(aResultCode.getResultCode() == 5002)// 스마트인증용 비밀번호 틀림
                    aIntent.putExtra("xecure_smart_cert_mgr_result_key", 4);
                else if(aResultCode.getResultCode() == 5003)// 스마트인증용 핀코드 락
                    aIntent.putExtra("xecure_smart_cert_mgr_result_key", 5);
                else
                    aIntent.putExtra("xecure_smart_cert_mgr_result_key", 7);
            }
            else// 저장 성공
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 6);
            setResult(Activity.RESULT_OK, aIntent);
            endUnBind();
            finish();
        }
        else
        {
            // A vendor code of 3001 starts the join with flag_JOIN, and onActivityResult retries
            // the copy on RESULT_OK. For the common code 3002 the method unbinds and reinstalls,
            // and the install result comes back through listener case 3, which binds again.
            aResultCode = mSmartUsim.getLastError();
            if(aResultCode.getResultCodeVendor() == 3001)// 서비스 가입
                mSmartUsim.joinService(flag_JOIN);
            else if(aResultCode.getResultCode() == 3002)// 스마트인증용 앱 자동 업데이트 실행
            {
                endUnBind();
                showToast("스마트공인인증 앱 업데이트가 필요합니다.("+aResultCode.getResultCodeVendor()+")");
                // 앱 업데이트를 시작한다.
                mSmartUsim.install();   
            }
            else if(aResultCode.getResultCode() == 3001)// 허가되지 않은 앱
            {
                showToast("허가되지 않은 앱이 접근하였습니다."+aResultCode.getResultCode()+"("+aResultCode.getResultCodeVendor()+")");
                endUnBind();
            }
            else
            {
                showToast(aResultCode.getResultCode()+"("+aResultCode.getResultCodeVendor()+")");
                endUnBind();
            }
        }
    }
    
    // 연결된 서비스 해제
    private void endUnBind()
    {
        // Any exception from unbindService is logged and swallowed, so callers always go on to
        // clear state or finish.
        try
        {
            mSmartUsim.unbindService();
        }
        catch(Exception e)
        {
            XSLog.e(e.getMessage());
        }
    }
    
    @Override
    public void finish()
    {
        // Zeroes the random value and both password buffers on every path that ends through
        // finish, including success and the try limit.
        XUtil.resetByteArray(new byte[][]{mRandomValue, mPassword, mSmartPassword});
        super.finish();
    }
    
    @Override
    public void onBackPressed()
    {
        if(mSmartUsim != null)
        {
            endUnBind();
        }
        
        XUtil.resetByteArray(new byte[][]{mRandomValue, mPassword, mSmartPassword});
        finish();
    }
    
    /**
     * A binding the user left by declining the copy is released with the screen.
     */
    @Override
    protected void onDestroy()
    {
        // Unbinds whenever an instance exists, since mSmartUsim is not set to null after the
        // earlier unbind calls.
        if(mSmartUsim != null)
        {
            endUnBind();
        }
        super.onDestroy();
    }
    
    /**
     * END_BIND only unbinds. flag_JOIN retries the copy on RESULT_OK while the binding is still
     * held; any other join result leaves the screen as it is.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case END_BIND :
                endUnBind();
                break;
                
            case flag_JOIN:
                if(resultCode == Activity.RESULT_OK ) 
                    copyCertToUsim();
                
                break;
        }
        
        // xecure keypad
        if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000) {
            Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
        }
    }
}
