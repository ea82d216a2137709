/*
 * Settings screen that shows and edits certificate options held in ConfigMgr and in static
 * EnvironmentConfig flags. onCreate finds the views and registers every listener, then calls
 * getConfigs to show the current values. Each change takes effect as soon as a control is touched;
 * there is no save step. Two toggles write 1 or 0 to ConfigMgr. A third toggle and three radio
 * groups write EnvironmentConfig flags, and the two keypad groups act as a single choice spread
 * over both groups. Two buttons open a dialog for the external storage path and a PKCS#11 password
 * change screen.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ConfigMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;

// 각종 사용자 컨피규레이션 화면에 대응하는 윈도우
public class XecureSmartConfig extends Activity implements RadioGroup.OnCheckedChangeListener {

    public static final int mXecureSmartConfigID = 70300;

    /**
     * In order, these toggles drive the ConfigMgr valid-check mode, ConfigMgr proxy usage and
     * EnvironmentConfig.mExcludeExpiredCert.
     */
    private ToggleButton mVerifyCertDestroyConfigBtn;
    private ToggleButton mConnectUsingProxyConfigBtn;
    private ToggleButton mExcludeExpireConfigBtn;
    
    /**
     * Storage media choice, followed by the keypad choice, which is split over two groups; a user
     * selection in one group clears the other.
     */
    private RadioGroup mMediaSelectorRadioGroup = null;
    private RadioGroup mKeypadSelectorFirstRadioGroup = null;
    private RadioGroup mKeypadSelectorSecondRadioGroup = null;

    private ConfigMgr mConfigMgr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_config);

        // Each screen gets its own ConfigMgr, and every getter and setter below goes through this
        // instance.
        mConfigMgr = new ConfigMgr();
        
        mVerifyCertDestroyConfigBtn = (ToggleButton) findViewById(R.id.verify_cert_destroy_config_btn);
        mConnectUsingProxyConfigBtn = (ToggleButton) findViewById(R.id.connect_using_proxy_config_btn);
        mExcludeExpireConfigBtn = (ToggleButton) findViewById(R.id.exclude_expire_cert_btn);
        
        mMediaSelectorRadioGroup = (RadioGroup) findViewById(R.id.media_use_selector);
        mMediaSelectorRadioGroup.setOnCheckedChangeListener(this);
        mKeypadSelectorFirstRadioGroup = (RadioGroup) findViewById(R.id.keypad_use_first_selector);
        mKeypadSelectorFirstRadioGroup.setOnCheckedChangeListener(this);
        mKeypadSelectorSecondRadioGroup = (RadioGroup) findViewById(R.id.keypad_use_second_selector);
        mKeypadSelectorSecondRadioGroup.setOnCheckedChangeListener(this);

        addListenerToImgBtn();

        findViewById(R.id.change_pkcs11_password_btn).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                startPKCS11PasswordChangeActivity();
            }
        });

        findViewById(R.id.change_sdcard_path_btn).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                changeExternalPath();
            }
        });

        // Runs after all listeners are attached, so any radio check here that changes a selection
        // also passes through onCheckedChanged, which writes the same flags back.
        getConfigs();
    }

    private void changeExternalPath() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.text_input_dialog);
        dialog.setTitle("SDCARD 경로를 입력하십시오");
        final TextView text = (TextView)dialog.findViewById(R.id.edittext);
        // An empty stored path is shown as "/sdcard" in the field; nothing is stored unless OK is
        // pressed.
        String path = XCoreUtil.getInstance().getExternalPath();
        if(path.length() == 0)
        {
            path = "/sdcard";
        }
        text.setText(path);
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Stores the edited text as the external path, and only after that calls
                // CertMgr.getMediaList(100, 0, 1).
                XCoreUtil.getInstance().setExternalPath(text.getText().toString());
                CertMgr.getInstance().getMediaList(100, 0, 1);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Cancel closes the dialog and leaves the stored path unchanged.
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void startPKCS11PasswordChangeActivity() {
        // The outcome returns to this activity under PKCS11PasswordChange.mPKCS11PasswordChangeID
        // as the request code.
        startActivityForResult(new Intent(this, PKCS11PasswordChange.class), PKCS11PasswordChange.mPKCS11PasswordChangeID);
    }

    private void addListenerToImgBtn() {

        // PIN가 입력되기 전에 인증서를 검증할지 검증하지 않을지의 여부를 결정하는 버튼이 눌렸을 때의 액션
        mVerifyCertDestroyConfigBtn.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                onVerifyCertDestroyConfigBtnClick(v);
            }
        });

        // proxy 설정 버튼이 눌렸을 때의 액션을 결정한다.
        mConnectUsingProxyConfigBtn.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                onConnectUsingProxyBtnClick(v);
            }
        });
        
        // 만료된 인증서를 인증서 선택 창에서 제외할지의 여부를 결정하는 버튼이 눌렸을 때의 액션
        mExcludeExpireConfigBtn.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // Copies the toggle state straight into the static flag; no ConfigMgr call is made
                // for this option.
                if(mExcludeExpireConfigBtn.isChecked())
                {
                	EnvironmentConfig.mExcludeExpiredCert = true;
                }
                else
                {
                	EnvironmentConfig.mExcludeExpiredCert = false;
                }
            }
        });
    }

    // PIN가 입력되기 전에 인증서를 검증할지 검증하지 않을지의 여부를 결정하는 버튼이 눌렸을 때의 액션
    private void onVerifyCertDestroyConfigBtnClick(View v) {
        // Checked maps to 1 and unchecked to 0, the same encoding getConfigs compares against.
        mConfigMgr.setValidChkMode(((ToggleButton) v).isChecked() ? 1 : 0);
    }

    // proxy 설정 버튼이 눌렸을 때의 액션을 결정한다.
    private void onConnectUsingProxyBtnClick(View v) {
        mConfigMgr.setProxyUsage(((ToggleButton) v).isChecked() ? 1 : 0);
    }

    // 현재 설정된 값들을 불러온다.
    private void getConfigs() {
        mVerifyCertDestroyConfigBtn.setChecked(mConfigMgr.getValidChkMode() == 1);
        mConnectUsingProxyConfigBtn.setChecked(mConfigMgr.getProxyUsage() == 1);
        
        // Between them, both branches copy mExcludeExpiredCert onto the toggle.
        if(!EnvironmentConfig.mExcludeExpiredCert)
        {
        	mExcludeExpireConfigBtn.setChecked(false);
        }
        else if(EnvironmentConfig.mExcludeExpiredCert)
        {
        	mExcludeExpireConfigBtn.setChecked(true);
        }
        
        // The first true flag wins, in the order SD card, app data, both; if none is set, no media
        // button is checked.
        if(EnvironmentConfig.mSDCardOnlyUse)
        {
        	mMediaSelectorRadioGroup.check(R.id.select_sdcard);
        }
        else if(EnvironmentConfig.mAppDataOnlyUse)
        {
        	mMediaSelectorRadioGroup.check(R.id.select_appdata);
        }
        else if(EnvironmentConfig.mSDCardAppDataUse)
        {
        	mMediaSelectorRadioGroup.check(R.id.select_appdata_sdcard);
        }
        
        // Keypad flags are tested in the order basic, trans, full view, normal view; the first two
        // check a button in the first group, the last two in the second.
        if(EnvironmentConfig.mBasicKeyUsage)
        {
        	mKeypadSelectorFirstRadioGroup.check(R.id.select_basic_keytype);
        }
        else if(EnvironmentConfig.mMTransKeyUsage)
        {
        	mKeypadSelectorFirstRadioGroup.check(R.id.select_transkeytype);
        }
        else if(EnvironmentConfig.mXecureKeypadFullViewUsage)
        {
        	mKeypadSelectorSecondRadioGroup.check(R.id.select_xkkeytype_fullview);
        }        
        else if(EnvironmentConfig.mXecureKeypadNormalViewUsage)
        {
        	mKeypadSelectorSecondRadioGroup.check(R.id.select_xkkeytype_normalview);
        }
    }

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Groups are told apart by identity with the fields. Each branch sets one flag of its set
		// true and the rest false; an unmatched id such as -1 changes no flag.
		if(group == mMediaSelectorRadioGroup)
		{
			if(checkedId == R.id.select_sdcard)
			{
				EnvironmentConfig.mSDCardOnlyUse = true;
				EnvironmentConfig.mAppDataOnlyUse = false;
				EnvironmentConfig.mSDCardAppDataUse = false;
			}
			else if(checkedId == R.id.select_appdata)
			{
				EnvironmentConfig.mAppDataOnlyUse = true;
				EnvironmentConfig.mSDCardOnlyUse = false;
				EnvironmentConfig.mSDCardAppDataUse = false;
			}
			else if(checkedId == R.id.select_appdata_sdcard)
			{
				EnvironmentConfig.mSDCardAppDataUse = true;
				EnvironmentConfig.mAppDataOnlyUse = false;
				EnvironmentConfig.mSDCardOnlyUse = false;
			}
		}
		else if(group == mKeypadSelectorFirstRadioGroup)
		{
		    // The other group is cleared with its listener detached, because clearCheck would
		    // otherwise call back here with -1 for that group, run its branch and clear this
		    // group's new choice in turn. The listener is restored right after.
		    mKeypadSelectorSecondRadioGroup.setOnCheckedChangeListener(null);
		    mKeypadSelectorSecondRadioGroup.clearCheck();
		    mKeypadSelectorSecondRadioGroup.setOnCheckedChangeListener(this);
			
			if(checkedId == R.id.select_basic_keytype)
			{
				EnvironmentConfig.mBasicKeyUsage = true;
				EnvironmentConfig.mMTransKeyUsage = false;
				EnvironmentConfig.mXecureKeypadFullViewUsage = false;
				EnvironmentConfig.mXecureKeypadNormalViewUsage = false;
			}
			else if(checkedId == R.id.select_transkeytype)
			{
				EnvironmentConfig.mBasicKeyUsage = false;
				EnvironmentConfig.mMTransKeyUsage = true;
				EnvironmentConfig.mXecureKeypadFullViewUsage = false;
                EnvironmentConfig.mXecureKeypadNormalViewUsage = false;
			}
		}
		else if(group == mKeypadSelectorSecondRadioGroup)
		{
            // Mirrors the first-group branch: the first group is cleared silently so that only one
            // group shows a keypad choice.
            mKeypadSelectorFirstRadioGroup.setOnCheckedChangeListener(null);
            mKeypadSelectorFirstRadioGroup.clearCheck();
            mKeypadSelectorFirstRadioGroup.setOnCheckedChangeListener(this);
            
            // Both keypad view choices turn off the basic and trans flags, keeping exactly one of
            // the four keypad flags true.
            if(checkedId == R.id.select_xkkeytype_fullview)
            {
                EnvironmentConfig.mBasicKeyUsage = false;
                EnvironmentConfig.mMTransKeyUsage = false;
                EnvironmentConfig.mXecureKeypadFullViewUsage = true;
                EnvironmentConfig.mXecureKeypadNormalViewUsage = false;
            }
            else if(checkedId == R.id.select_xkkeytype_normalview)
            {
                EnvironmentConfig.mBasicKeyUsage = false;
                EnvironmentConfig.mMTransKeyUsage = false;
                EnvironmentConfig.mXecureKeypadFullViewUsage = false;
                EnvironmentConfig.mXecureKeypadNormalViewUsage = true;
            }
		}
	}
}
