/*
 * Deletes one certificate from the SmartUsim at the position passed in the intent, after the user
 * enters its password on the secure keypad. onCreate fills the header from the detail strings and
 * hooks the password field to TransKeyUtil. The keypad result comes back through onActivityResult
 * into setTransKeyResult, which copies the password, and doNext then runs the OK handler at once.
 * The handler maps the delete result code to a value under xecure_smart_cert_mgr_result_key and
 * finishes. On 5001 it instead clears the input and stays open.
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

public class UsimCertDeleteWithTranskey extends Activity implements TransKeyResultInterface
{
    public static final int mXecureSmartDeleteCertoUsimID = 140000;
    private SmartUsim mSmartUsim = null;
    private int mCertPosition = -1;

    XTopView mTopView = null;
    private byte[] mSmartPassword = null;

    public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";
    private XDetailData mSelectedData;

    /**
     * Indices passed to getValue and getKeyText of mSelectedData to fill the main message and the
     * two sub messages.
     */
    private int mDetailDataCertSubjectKey = 2;
    private int mDetailDataCertIssuerKey = 6;
    private int mDetailDataCertToKey = 5;

    // for TransKey
    private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
    /**
     * Parallel arrays with one entry, so result index 0 is always the password. Adding a field
     * means extending all three arrays together.
     */
    private final int mTransKeyTextIds[] = { R.id.smart_password_edittext };
    private final int mTransKeyTextStrings[] = { R.string.smart_password };
    /**
     * Sent as the keypad's maxLength. No keypad types are passed, so the field uses type 5.
     */
    private final int mTransKeyMaxLength[] = { 150 };

    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.usim_cert_delete);

        Intent aIntent = null;
        SmartUsimParcelable aSmartUsimParcelable = null;

        aIntent = getIntent();
        // The "SmartUsim" extra must be present, because getSmartUsim is called on the result
        // without a check.
        aSmartUsimParcelable = aIntent.getParcelableExtra("SmartUsim");
        mSmartUsim = aSmartUsimParcelable.getSmartUsim();
        // A missing Position extra falls back to 0.
        mCertPosition = aIntent.getIntExtra("Position", 0);

        String[] aStringArrayExtra = getIntent().getStringArrayExtra(mParsedXDetailDataKey);
        mSelectedData = new XDetailData(aStringArrayExtra, 4);

        ImageView aIcon = (ImageView) findViewById(R.id.icon);
        TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
        TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
        TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

        // Value 0 of the detail data picks the state icon. A string other than "0", "1" or "2"
        // leaves the layout's own icon.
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
        mTransKeyUtil.setMTransKey(UsimCertDeleteWithTranskey.this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, null);

    }

    /**
     * pView is not read, which lets doNext call this with null.
     */
    private void onOKButtonClick(View pView)
    {
        mTopView = (XTopView) findViewById(R.id.top_view);
        EditText aSmartPasswordEditText = (EditText) findViewById(R.id.smart_password_edittext);
        // Reached when no keypad result has arrived yet, or after a 5001 cleared the password.
        if (mSmartPassword == null || mSmartPassword.length == 0)
        {
            mTopView.setDescription(getString(R.string.plugin_input_nothing));
            return;
        } else
        {
            Intent aIntent = new Intent();
            // Each code ends the activity with RESULT_OK and a result value: 0 gives 8, 5002 gives
            // 4, 5003 gives 5, and any other code except 5001 gives 9.
            SmartUsimResultCode delResult = mSmartUsim.deleteCertUsim(mCertPosition, mSmartPassword);
            if (delResult.getResultCode() == 0)
            {
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 8);
                setResult(RESULT_OK, aIntent);
                finish();
            } else if (delResult.getResultCode() == 5001)
            {
                // The activity stays open for another try. The password is dropped, and the field
                // is emptied; an empty string passes the blocking filter.
                mTopView.setDescription(getString(R.string.message_password_pin_incorrect));
                mSmartPassword = null;
                aSmartPasswordEditText.setText("");
                return;
            } else if (delResult.getResultCode() == 5002)
            {
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 4);
                setResult(RESULT_OK, aIntent);
                finish();
            } else if (delResult.getResultCode() == 5003)
            {
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 5);
                setResult(RESULT_OK, aIntent);
                finish();
            } else
            {
                aIntent.putExtra("xecure_smart_cert_mgr_result_key", 9);
                setResult(RESULT_OK, aIntent);
                finish();
            }
        }
    }

    // for TransKey
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is forwarded. TransKeyUtil ignores codes below its base and reads the field
        // index from the rest.
        mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
    }

    // for TransKey - reset uPassword
    @Override
    public void onBackPressed()
    {
        // Wipes the password bytes before the activity closes.
        XUtil.resetByteArray(mSmartPassword);
        super.onBackPressed();
    }

    // for TransKey
    @Override
    public void setTransKeyResult(int index, byte[] result)
    {
        // Cloned because TransKeyUtil zeros its own buffer right after doNext. A null result keeps
        // whatever password was stored before.
        switch (index)
        {
            case 0:
                if (result != null)
                    mSmartPassword = result.clone();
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
                // pEncryptedData is ignored. The password is decrypted again from the data
                // TransKeyUtil kept, and each getDecryptCipherData call returns a new buffer.
                if (mTransKeyUtil.getDecryptCipherData() != null)
                    mSmartPassword = mTransKeyUtil.getDecryptCipherData().clone();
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
        // As soon as a non-null password arrives, the OK handler runs without a tap.
        aExistResult = mTransKeyUtil.isResultsNotEmpty(mSmartPassword);
        if (aExistResult)
        {
            onOKButtonClick(null);
        }
        // Wipes the password after the handler has used it, whether or not it finished the
        // activity.
        XUtil.resetByteArray(mSmartPassword);
    }
}
