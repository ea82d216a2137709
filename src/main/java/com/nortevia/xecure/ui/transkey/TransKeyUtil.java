/*
 * Connects masked EditTexts and web pages to an external secure keypad activity. Each field is
 * locked against normal editing and opens the keypad when it gains focus or is clicked. The keypad
 * is started for a result whose request code carries the field index. The returned cipher text is
 * either decrypted to bytes or turned into PBKDF2 data, then handed to the host activity. The
 * handler keeps the last cipher data, secure key and length in fields, which getDecryptCipherData
 * reads later. Hosts must implement TransKeyResultInterface, forward onActivityResult here, and
 * copy any bytes they keep, because the plain buffer is zeroed right after doNext returns.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;
import com.softsecurity.transkey.TransKeyActivity;
import com.softsecurity.transkey.TransKeyCipher;

import java.security.SecureRandom;

public class TransKeyUtil
{
    // tran key activity result id
    private final int mTransKeyID = 9000000;

    private InputFilter[] mInputFilter = null; // accepts any text
    private InputFilter[] mNullInputFilter = null; // blocks typed text

    // for return to result of edittext
    private byte[] mPassword = null;
    private String mCipherData = null;
    private String mDummyData = null;
    private byte[] mSecureKey = null;
    private byte[] mRandomValue = null;
    private int mRealDataLength = 0;

    public TransKeyUtil()
    {
        // Returning null from filter keeps the inserted text unchanged, so while this set is
        // installed setText can place the dummy string in a field.
        this.mInputFilter = new InputFilter[] { new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                return null;
            }
        } };

        this.mNullInputFilter = new InputFilter[] { new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // For an empty source, which is a deletion, the replaced text is returned, so the
                // deletion is undone. Any non-empty source becomes "", so the user can neither
                // type into nor erase the field.
                if (source.length() < 1)
                    return dest.subSequence(dstart, dend);
                return "";
            }
        } };
    }

    /**
     * Copies element by element, so later changes to the caller's array do not alter the bytes
     * sent as mTK_Pbkdf_randkey. A null argument throws. If this is never called, that extra
     * carries null.
     */
    public void setRandomValue(byte[] aRandomValue)
    {

        mRandomValue = new byte[aRandomValue.length];
        for (int i = 0; i < aRandomValue.length; i++)
        {
            mRandomValue[i] = aRandomValue[i];
        }

    }

    /**
     * Passes null for both optional arrays, so every field gets no length limit and keypad type 5.
     */
    public void setMTransKey(Activity context, int[] id, int[] label)
    {
        setMTransKey(context, id, label, null, null);
    }

    // for mTransKey
    public void setMTransKey(final Activity context, int[] id, int[] label, int[] maxLen, int[] keypadType)
    {

        // The arrays are matched by position: id[i], label[i], maxLen[i] and keypadType[i]
        // describe one field, and i becomes its result index. When maxLen and keypadType are
        // given, they need at least id.length entries. Without them the length is -1, so no
        // maxLength extra is sent, and the keypad type is 5.
        for (int i = 0; i < id.length; i++)
        {

            final int aIndex = i;
            EditText aEditText = (EditText) context.findViewById(id[aIndex]);

            final String aLabel = context.getString(label[aIndex]);
            final int aMaxLen = (null != maxLen) ? maxLen[aIndex] : -1;
            final int aKeypadType = (null != keypadType) ? keypadType[aIndex] : 5;

            // Input type 0 requests no soft keyboard. With the blocking filter and the password
            // transformation, the field becomes a masked display that only code can change.
            aEditText.setInputType(0);
            aEditText.setFilters(this.mNullInputFilter);// password filter
            aEditText.setTransformationMethod(new PasswordTransformationMethod()); // for password style

            // Focus opens the keypad on the first touch. The click listener below covers taps on a
            // field that already has focus, where no focus change fires. Both pass inputType -1,
            // which the switch maps to 2.
            aEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {

                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        startTransKeyActivity(context, aLabel, aIndex, aMaxLen, -1, aKeypadType, null);
                    }
                }

            });

            aEditText.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    startTransKeyActivity(context, aLabel, aIndex, aMaxLen, -1, aKeypadType, null);
                }

            });
        }
    }

    /**
     * Builds the keypad intent and starts it with request code mTransKeyID + index. An explicit
     * key switches cryptType from 0 to 1 and sends that key. Without a key but with the encryption
     * flag set, cryptType is also 1 and a fresh 16-byte SecureRandom key is sent. With the flag
     * set, the stored random value is sent in both cases.
     */
    public void startTransKeyActivity(Activity context, String label, int index, int maxLen, int inputType, int keypadType, String key)
    {
        Intent aIntent = new Intent(context, TransKeyActivity.class);

        aIntent.putExtra("mTK_keypadType", keypadType);
        // Only 0 to 3 are passed through. Any other value, such as the -1 the field listeners use,
        // becomes 2.
        switch (inputType)
        {
            case 0:
                aIntent.putExtra("mTK_inputType", 0);
                break;
            case 1:
                aIntent.putExtra("mTK_inputType", 1);
                break;
            case 2:
                aIntent.putExtra("mTK_inputType", 2);
                break;
            case 3:
                aIntent.putExtra("mTK_inputType", 3);
                break;
            default:
                aIntent.putExtra("mTK_inputType", 2);
                break;
        }

        aIntent.putExtra("mTK_label", label);
        aIntent.putExtra("mTK_cryptType", 0);

        // if maxLen is positive
        if (maxLen > 0)
            aIntent.putExtra("mTK_maxLength", maxLen);

        if (null != key)
        {
            aIntent.putExtra("mTK_cryptType", 1);
            // getBytes uses the platform default charset.
            aIntent.putExtra("mTK_secureKey", key.getBytes());

            if (EnvironmentConfig.mMTransKeyEncryptionUsage == true)
            {
                aIntent.putExtra("mTK_Pbkdf_randkey", mRandomValue);
            }

        } else if (EnvironmentConfig.mMTransKeyEncryptionUsage == true)
        {
            byte[] aSecureKey = new byte[16];
            SecureRandom aSecureRandom = new SecureRandom();
            aSecureRandom.nextBytes(aSecureKey);

            aIntent.putExtra("mTK_cryptType", 1);
            aIntent.putExtra("mTK_secureKey", aSecureKey);
            aIntent.putExtra("mTK_Pbkdf_randkey", mRandomValue);
        }

        // call TransKeyActivity
        context.startActivityForResult(aIntent, mTransKeyID + index);
    }

    /**
     * Meant to receive every onActivityResult of the host. After the code checks, the host's
     * setTransKeyResult and doNext run even after a cancel or a failed decrypt, with null when
     * nothing was produced. Only the zero-length case returns before them, which also skips
     * resetPlainData. The host must implement TransKeyResultInterface or the casts throw.
     */
    public void transKeyActivityResult(Activity context, int requestCode, int resultCode, Intent data, int[] editTextId)
    {
        if (requestCode < mTransKeyID)
        {
            return;
        }

        // An index past the end of editTextId throws inside the try below. It is only logged, and
        // the host callbacks still run.
        int aIndex = requestCode - mTransKeyID;
        String aPBKDF2CipherData = null;

        // if error,
        if (resultCode == 0)
        {
            // Result code 0 equals Activity.RESULT_CANCELED. Only the message is logged, and the
            // stored cipher fields keep their previous values.
            if (null != data)
            {
                String errMsg = data.getStringExtra("mTK_errorMessage");
                if (errMsg == null)
                    errMsg = "";
                XSLog.e("Error", errMsg);
            }

        } else
        // if success,
        {
            // Kept in fields so that getDecryptCipherData can decrypt this same input later.
            mCipherData = data.getStringExtra("mTK_cipherData");
            mDummyData = data.getStringExtra("mTK_dummyData");
            mSecureKey = data.getByteArrayExtra("mTK_secureKey");
            mRealDataLength = data.getIntExtra("mTK_dataLength", 0);

            // nothing was entered
            if (0 == mRealDataLength)
                return;

            try
            {
                // create TransKeyCipher via SecureKey
                TransKeyCipher tkc = new TransKeyCipher("SEED");
                tkc.setSecureKey(mSecureKey);

                // get real data from CipherData and SecureKey
                if (EnvironmentConfig.mMTransKeyEncryptionUsage == true)
                {
                    // With the flag set, no plain bytes are kept here. The host gets this string,
                    // and mPassword stays null.
                    aPBKDF2CipherData = tkc.getPBKDF2DataEncryptCipherData(mCipherData);

                } else
                {
                    // The buffer has the reported plain length. A failed decrypt drops it to null,
                    // so the host receives null rather than a partly filled array.
                    mPassword = new byte[mRealDataLength];
                    if (!tkc.getDecryptCipherData(mCipherData, mPassword))
                    {
                        mPassword = null;
                    }
                }

                // An id of -1 marks a field whose shown text is not updated.
                if (editTextId[aIndex] != -1)
                {
                    // get returned password ref
                    EditText aPassEditText = (EditText) context.findViewById(editTextId[aIndex]);

                    // allow the dummy string to be set, then block input again
                    aPassEditText.setFilters(this.mInputFilter);
                    aPassEditText.setText(mDummyData);
                    aPassEditText.setFilters(this.mNullInputFilter);
                }

            } catch (ArrayIndexOutOfBoundsException e)
            {
                XSLog.e("Array is out of Bounds");
            } catch (RuntimeException e)
            {
                XSLog.e("RuntimeException Exception");
            } catch (Exception e)
            {
                XSLog.e("Unknown Exception");
            }
        }

        // TransKey setResult
        if (EnvironmentConfig.mMTransKeyEncryptionUsage == true)
        {
            ((TransKeyResultInterface) context).setTransKeyResult(aIndex, aPBKDF2CipherData);
        } else
        {
            ((TransKeyResultInterface) context).setTransKeyResult(aIndex, mPassword);
        }

        // Activity onDoNext
        ((TransKeyResultInterface) context).doNext();

        // clear pin
        resetPlainData();
    }

    /**
     * Decrypts the cipher data from the latest successful result with its stored secure key into a
     * new buffer of the stored length, and returns null when decryption fails. It must be called
     * after a result has filled those fields. Each call builds a new cipher and buffer, so each
     * caller gets its own array.
     */
    public byte[] getDecryptCipherData()
    {
        TransKeyCipher aTransKeyCipher = null;
        byte[] aDecryptCipherData = null;
        aTransKeyCipher = new TransKeyCipher("SEED");

        aTransKeyCipher.setSecureKey(mSecureKey);

        aDecryptCipherData = new byte[mRealDataLength];
        if (!aTransKeyCipher.getDecryptCipherData(mCipherData, aDecryptCipherData))
        {
            aDecryptCipherData = null;
        }

        return aDecryptCipherData;

    }

    /**
     * Runs after doNext, so a host that kept a reference instead of a copy would see only zeros.
     */
    public void resetPlainData()
    {
        // wipe the plain password
        if (mPassword != null)
        {
            for (int i = 0; i < mPassword.length; i++)
                mPassword[i] = 0;
        }
        mPassword = null;
    }

    // for checking result datas
    public boolean isResultsNotEmpty(byte[]... arg)
    {
        // Returns false as soon as any entry is null. A call with no arguments returns true.
        for (int i = 0; i < arg.length; i++)
        {
            byte[] aByte = arg[i];
            if (null == aByte || "".equals(aByte))
                return false;
        }

        return true;
    }

    public boolean isResultsNotEmpty(String... aArg)
    {
        // Returns false on the first null or empty string. With no arguments it returns true.
        for (int i = 0; i < aArg.length; i++)
        {
            String aString = aArg[i];
            if (null == aString || "".equals(aString))
                return false;
        }

        return true;
    }

    // ==================================================
    // webview methods

    public void startTransKeyActivityForWeb(Activity context, String label, int keypadType, int inputType, int maxLength, String key)
    {
        // Always uses index 0, so the request code is exactly mTransKeyID. The caller's inputType
        // goes through the same 0–3 mapping.
        startTransKeyActivity(context, label, 0, maxLength, inputType, keypadType, key);
    }

    /**
     * A cancel leaves the page unchanged. On success the cipher text and dummy text go to the
     * page's setTransKeyResult function through a javascript: URL, so the loaded page must define
     * that function.
     */
    public void transKeyActivityResultForWeb(WebView webView, int resultCode, Intent data)
    {

        // if error,
        if (resultCode == 0)
        {
            if (null != data)
            {
                String errMsg = data.getStringExtra("mTK_errorMessage");
                if (errMsg == null)
                    errMsg = "";
            }

        } else
        // if success,
        {
            String aCipherData = data.getStringExtra("mTK_cipherData");
            String aDummyData = data.getStringExtra("mTK_dummyData");

            // Both values are inserted between single quotes exactly as received.
            String aJavaCall = "javascript:setTransKeyResult('" + aCipherData + "','" + aDummyData + "')";
            webView.loadUrl(aJavaCall);
        }

    }
}
