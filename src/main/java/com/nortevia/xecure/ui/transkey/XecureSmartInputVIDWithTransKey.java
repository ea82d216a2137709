/*
 * Collects one value through a single secure keypad field and returns it to XecureSmartInputVID
 * through a BlockerActivityResult. The value is returned either as plain bytes or, when
 * EnvironmentConfig.mMTransKeyEncryptionUsage is on, as an encrypted string with a per-screen
 * random value. onCreate reads the blocker parameter and sets up the keypad, and the
 * setTransKeyResult overloads store the field result. The OK button or doNext then checks that a
 * value is present and sets RESULT_OK. Back sets RESULT_CANCELED, and finish wipes the plain
 * buffer and ends the blocker.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;

import java.security.SecureRandom;

public class XecureSmartInputVIDWithTransKey extends Activity
    implements TransKeyResultInterface
{
    public static final int    mXecureSmartInputVidID = 80000;
    public static final String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";
    
    /**
     * Read from the starting Intent in onCreate; every result and the finish call go through it,
     * so it must be set before any of them.
     */
    private BlockerActivityResult mBlockerParam;
    private byte[] mVid = null;
    private String mEncryptedData = null;
    /**
     * 20 bytes, filled from SecureRandom only in encryption mode and sent with the encrypted
     * value.
     */
    private byte[] mRandomValue             = new byte[20];
    private TransKeyUtil            mTransKeyUtil           = new TransKeyUtil();
    private final int[]             mTransKeyTextIds        = new int[] { R.id.vid_edittext };
    private final int[]             mTransKeyTextStrings    = new int[] { R.string.resident_registration_number };
    private final int[]             mTransKeyMaxLength      = new int[] { 13 };
    /**
     * Unlike the password screen, an explicit keypad type is given for the one field, which allows
     * up to 13 characters.
     */
    private final int[]             mTransKeyTextKeypadTypes = new int[] { 4 };
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        Intent receivedIntent = getIntent();
        mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
        
        setContentView(R.layout.crypto_xecure_smart_input_vid);
        Button aOKButton = (Button)findViewById(R.id.top_right_button);
        aOKButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOKButtonClick(v);
            }
        });
        
        if(EnvironmentConfig.mMTransKeyEncryptionUsage) {
            SecureRandom aSecureRandom = new SecureRandom();
            aSecureRandom.nextBytes(mRandomValue);
            mTransKeyUtil.setRandomValue(mRandomValue);
        }
        mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);
    }

    /**
     * An empty value shows an error and leaves the screen open. Otherwise the plain bytes, or the
     * random value with the encrypted string, go into the Intent passed to setBlockerResult with
     * RESULT_OK.
     */
    private void onOKButtonClick(View view) {
        XTopView  aTopView = (XTopView)findViewById(R.id.top_view);
        boolean aIsEmpty = false;
        
        if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
            if ((mEncryptedData == null) || (mEncryptedData.length() == 0))
                aIsEmpty = true;
        }
        else {
            if ((mVid == null) || (mVid.length == 0))
                aIsEmpty = true;
        }
        
        if (aIsEmpty) {
            aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
            return;
        }
        
        Intent aIntent = new Intent(this, XecureSmartInputVID.class);
        
        // transkey setting
        if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
            aIntent.putExtra("random_value_key", mRandomValue);
            aIntent.putExtra("encrypted_data_key", mEncryptedData);
        }
        else {
            aIntent.putExtra("vid_key", mVid);
        }
        
        mBlockerParam.setBlockerResult(RESULT_OK, aIntent);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // Wipes the raw value and the random value, then reports RESULT_CANCELED through the
        // blocker parameter before the screen finishes.
        XUtil.resetByteArray(new byte[][] { mVid, mRandomValue });
        
        Intent aIntent = new Intent(this, XecureSmartInputVID.class);
        mBlockerParam.setBlockerResult(RESULT_CANCELED, aIntent);
        super.onBackPressed();
    }
    
    @Override
    public void finish() {
        // Wipes only the plain buffer and releases the blocker before the activity finishes, on
        // both the OK path and the back path.
        XUtil.resetByteArray(new byte[][] { mVid });
        BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
        
        super.finish();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
    }
    
    /**
     * Only index 0 is handled; the result is cloned, and null keeps the earlier value.
     */
    public void setTransKeyResult(int index, byte[] result) {
        switch(index) {
            case 0:
                if(result != null) {
                    mVid = result.clone();
                }
                break;
        }
    }
    
    public void setTransKeyResult(int pIndex, String pEncryptedData)
    {
        switch (pIndex) {
            case 0:
                if (pEncryptedData != null) {
                    mEncryptedData = pEncryptedData;
                }
                break;
        }
    }
    
    public void doNext() {
        boolean aExistResult = false;
        
        if (EnvironmentConfig.mMTransKeyEncryptionUsage) {
            aExistResult = mTransKeyUtil.isResultsNotEmpty(mEncryptedData);
        }
        else {
            aExistResult = mTransKeyUtil.isResultsNotEmpty(new byte[][] { mVid });
        }

        if (aExistResult) {
            onOKButtonClick(null);
        }
        // Wipes the plain value and the random value whether or not a result was sent.
        XUtil.resetByteArray(new byte[][] { mVid, mRandomValue });
    }
}
