/*
 * Verifies that an identification number belongs to the owner of the SmartUsim certificate at the
 * given position. The user enters both the password and the number on the secure keypad. Each
 * keypad result arrives through onActivityResult and setTransKeyResult, which copies the bytes
 * into the slot for that field index. doNext starts verification only once both slots are filled.
 * The OK handler maps success or the last error code to a value under
 * xecure_smart_cert_mgr_result_key. The overridden finish wipes both byte arrays on every closing
 * path.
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

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.usim.SmartUsimParcelable;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

public class UsimCertVerifyOwnerWithTranskey extends Activity implements TransKeyResultInterface
{
    public static final int mXecureSmartVerifyOwnerCertoUsimID = 150000;
    public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";
    private SmartUsim mSmartUsim = null;
    private int mCertPosition = -1;

    XTopView mTopView = null;
    private byte[] mSmartPassword = null;
    private byte[] mVid = null;

    private XDetailData mSelectedData;

    private int mDetailDataCertSubjectKey = 2;
    private int mDetailDataCertIssuerKey = 6;
    private int mDetailDataCertToKey = 5;

    // for TransKey
    private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
    /**
     * Parallel arrays: index 0 is the password field and index 1 is the identification number
     * field. That index is the one setTransKeyResult receives.
     */
    private final int mTransKeyTextIds[] = { R.id.smart_password_edittext, R.id.vid_edittext };
    private final int mTransKeyTextStrings[] = { R.string.smart_password, R.string.input_identification_number };
    /**
     * Sent as the keypad's maxLength: 150 bytes for the password and 13 for the number.
     */
    private final int mTransKeyMaxLength[] = { 150, 13 };
    /**
     * Per-field keypad types: 5 for the password and 4 for the number.
     */
    private final int mTransKeyTextKeypadTypes[] = { 5, 4 };

    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.usim_cert_verify_vid);

        Intent aIntent = null;
        SmartUsimParcelable aSmartUsimParcelable = null;

        aIntent = getIntent();
        aSmartUsimParcelable = aIntent.getParcelableExtra("SmartUsim");
        mSmartUsim = aSmartUsimParcelable.getSmartUsim();
        mCertPosition = aIntent.getIntExtra("Position", 0);

        String[] aStringArrayExtra = getIntent().getStringArrayExtra(mParsedXDetailDataKey);
        mSelectedData = new XDetailData(aStringArrayExtra, 4);

        ImageView aIcon = (ImageView) findViewById(R.id.icon);
        TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
        TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
        TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

        if ("0".equals(mSelectedData.getValue(0)))
        {
            aIcon.setImageResource(R.drawable.cert_state_normal);
        } else if ("1".equals(mSelectedData.getValue(0)))
        {
            aIcon.setImageResource(R.drawable.cert_state_update);
        } else if ("2".equals(mSelectedData.getValue(0)))
        {
            aIcon.setImageResource(R.drawable.cert_state_revoke);
        }

        aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
        aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
        aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));

        Button aOKButton = (Button) findViewById(R.id.top_right_button);
        aOKButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View pView)
            {
                onOKButtonClick(pView);
            }
        });

        // for TransKey
        mTransKeyUtil.setMTransKey(UsimCertVerifyOwnerWithTranskey.this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);

    }

    /**
     * pView is not read, which lets doNext call this with null.
     */
    private void onOKButtonClick(View pView)
    {
        boolean aVerfiyOwner = false;

        mTopView = (XTopView) findViewById(R.id.top_view);

        EditText aSmartPasswordEditText = (EditText) findViewById(R.id.smart_password_edittext);
        EditText aVidEditText = (EditText) findViewById(R.id.vid_edittext);

        Intent aIntent = new Intent();

        // Both values are required. If either is missing, a message is shown and nothing is sent
        // to the USIM.
        if (mSmartPassword == null || mSmartPassword.length == 0 || mVid == null || mVid.length == 0)
        {
            mTopView.setDescription(getString(R.string.plugin_input_nothing));
            return;
        }
        // verifyVID reports only true or false. The detailed code is read from getLastError, and
        // only on failure.
        aVerfiyOwner = mSmartUsim.verifyVID(mCertPosition, mSmartPassword, mVid);
        if (aVerfiyOwner)
        {
            // On success the result value is 10. The overridden finish then wipes both inputs.
            aIntent.putExtra("xecure_smart_cert_mgr_result_key", 10);
            setResult(RESULT_OK, aIntent);
            finish();
        } else
        {
            SmartUsimResultCode failResult = mSmartUsim.getLastError();
            // Code 7011 and any code not listed below both return 11. 5002 returns 4 and 5003
            // returns 5.
            if (failResult.getResultCode() == 7011)
            {
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 11);
                setResult(RESULT_OK, aIntent);
                finish();
            } else if (failResult.getResultCode() == 5002)
            {
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 4);
                setResult(RESULT_OK, aIntent);
                finish();
            } else if (failResult.getResultCode() == 5001)
            {
                // A 5001 keeps the activity open. Both stored values are dropped and both fields
                // emptied, so the user must enter both again.
                mTopView.setDescription(getString(R.string.message_password_pin_incorrect));
                mSmartPassword = null;
                mVid = null;
                aSmartPasswordEditText.setText("");
                aVidEditText.setText("");
                return;
            } else if (failResult.getResultCode() == 5003)
            {
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 5);
                setResult(RESULT_OK, aIntent);
                finish();
            } else
            {
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 11);
                setResult(RESULT_OK, aIntent);
                finish();
            }
        }
    }

    /**
     * Every finishing path, including each result branch of onOKButtonClick, passes through here,
     * so both byte arrays are wiped before the activity closes.
     */
    @Override
    public void finish()
    {
        // for reset uPassword
        XUtil.resetByteArray(mSmartPassword);

        // for reset vid
        XUtil.resetByteArray(mVid);
        super.finish();
    }

    // for TransKey - reset uPassword
    @Override
    public void onBackPressed()
    {

        // for reset
        XUtil.resetByteArray(mSmartPassword, mVid);

        super.onBackPressed();

        // for reset uPassword
        finish();
    }

    // for TransKey
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is forwarded. TransKeyUtil ignores codes below its base and reads the field
        // index from the rest.
        mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
    }

    // for TransKey
    @Override
    public void setTransKeyResult(int index, byte[] result)
    {
        // Cloned because TransKeyUtil zeros its own buffer after doNext. A null result keeps the
        // earlier value for that field.
        switch (index)
        {
            case 0:
                if (result != null)
                    mSmartPassword = result.clone();
                break;
            case 1:
                if (result != null)
                    mVid = result.clone();
                break;
            default:
                break;
        }
    }

    @Override
    public void setTransKeyResult(int pIndex, String pEncryptedData)
    {
        switch (pIndex)
        {
            case 0:
                // pEncryptedData is ignored. The bytes are decrypted again from the data
                // TransKeyUtil stored for the latest result, and the index decides which slot they
                // fill.
                if (mTransKeyUtil.getDecryptCipherData() != null)
                    mSmartPassword = mTransKeyUtil.getDecryptCipherData().clone();
                break;
            case 1:
                if (mTransKeyUtil.getDecryptCipherData() != null)
                    mVid = mTransKeyUtil.getDecryptCipherData().clone();
                break;
            default:
                break;
        }
    }

    // for TransKey
    // result check and finish
    @Override
    public void doNext()
    {
        boolean aExistResult = false;
        // Entering only the password sets index 0, and this check fails while mVid is null, so
        // nothing happens. Once the number arrives at index 1, both are present and verification
        // starts.
        aExistResult = mTransKeyUtil.isResultsNotEmpty(mSmartPassword, mVid);
        if (aExistResult)
        {
            onOKButtonClick(null);
        }
    }
}
