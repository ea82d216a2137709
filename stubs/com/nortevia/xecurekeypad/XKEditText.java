// Stand-in for the secure keypad library's input field, which cannot be had; see README.md.
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;

import standin.PasswordCipher;

/**
 * Stand-in for the secure keypad library's input field (which cannot be had). Tapping the field
 * opens an on-screen keypad (digits, or letters with shift for capitals, digits and the printable
 * symbols): in normal view (0) inside the host's container set with setLayoutIdentifier, in full
 * view (1) on its own screen started with XKKeypadRequestCode; either way each opening starts a new
 * entry. Keys reach the field itself, which shows one '*' per character and keeps the text for
 * getData and getEncryptedData.
 */
public class XKEditText extends EditText {
	static final String mNumberKeys = "1234567890";
	static final String mQwertyKeys = "1234567890qwertyuiopasdfghjklzxcvbnm!@#$%^&*()-_=+[]{};:'\",.<>/?\\|`~";
	static final String mShiftKey = "⇧";
	static final String mDeleteKey = "←";
	static final String mDoneKey = "확인";
	static XKEditText mFullViewField = null;

	private StringBuilder mData = new StringBuilder();
	private String mSubTitle = "";
	private int mLayoutIdentifier = 0;
	private int mViewType = 0;
	private int mKeypadType = 0;
	private boolean mUseInputButton = false;
	private int mMaxLength = 0;

	public XKEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(0);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showKeypad();
			}
		});
	}

	public void setSubTitle(String pSubTitle) {
		mSubTitle = pSubTitle;
	}

	public void setLayoutIdentifier(int pViewId) {
		mLayoutIdentifier = pViewId;
	}

	public void setXKViewType(int pViewType) {
		mViewType = pViewType;
	}

	public void setXKKeypadType(int pKeypadType) {
		mKeypadType = pKeypadType;
	}

	public void setUseInputButton(boolean pUse) {
		mUseInputButton = pUse;
	}

	public void setXKKeypadMaxLength(int pMaxLength) {
		mMaxLength = pMaxLength;
	}

	public String getData() {
		return mData.toString();
	}

	/**
	 * The entry in the app's encrypted-password format for the screen's random value; "" when
	 * nothing was entered.
	 */
	public String getEncryptedData(byte[] pRandomValue) {
		return mData.length() == 0 ? "" : PasswordCipher.encrypt(pRandomValue, getData().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Clearing the field clears the entry too.
	 */
	@Override
	public void setText(CharSequence pText, BufferType pType) {
		if (mData != null && (pText == null || pText.length() == 0)) {
			mData.setLength(0);
		}
		super.setText(pText, pType);
	}

	void setData(CharSequence pData) {
		mData = new StringBuilder(pData);
		setText(getData().replaceAll(".", "*"));
	}

	private void showKeypad() {
		Activity aHost = (Activity) getContext();
		if (mViewType == 1) {
			mFullViewField = this;
			Intent aIntent = new Intent(aHost, XKKeypadActivity.class);
			aIntent.putExtra("sub_title", mSubTitle);
			aIntent.putExtra("keys", mKeypadType == 0 ? mNumberKeys : mQwertyKeys);
			aIntent.putExtra("max_length", mMaxLength);
			aIntent.putExtra("done_key", mUseInputButton ? "입력" : mDoneKey);
			aHost.startActivityForResult(aIntent, XKConstants.XKKeypadRequestCode);
			return;
		}
		final ViewGroup aContainer = (ViewGroup) aHost.findViewById(mLayoutIdentifier);
		if (aContainer == null) {
			return;
		}
		// Opening the keypad starts a new entry, as the keypad's own screen does.
		setData("");
		aContainer.removeAllViews();
		aContainer.addView(createKeypad(aHost, mKeypadType == 0 ? mNumberKeys : mQwertyKeys, mDoneKey, new View.OnClickListener() {
			public void onClick(View v) {
				String aKey = ((Button) v).getText().toString();
				if (mDeleteKey.equals(aKey)) {
					setData(mData.length() == 0 ? "" : mData.subSequence(0, mData.length() - 1));
				} else if (mDoneKey.equals(aKey)) {
					aContainer.removeAllViews();
				} else if (mMaxLength <= 0 || mData.length() < mMaxLength) {
					setData(mData.append(aKey));
				}
			}
		}));
	}

	/**
	 * Rows of ten key buttons, then (shift for keypads with letters,) delete and done. Shift
	 * turns the letter keys between small and capital letters.
	 */
	static LinearLayout createKeypad(Context pContext, String pKeys, String pDoneKey, View.OnClickListener pListener) {
		final LinearLayout aKeypad = new LinearLayout(pContext);
		aKeypad.setOrientation(LinearLayout.VERTICAL);
		View.OnClickListener aShift = new View.OnClickListener() {
			public void onClick(View v) {
				for (View aView : aKeypad.getTouchables()) {
					String aKey = ((Button) aView).getText().toString();
					if (aKey.length() == 1 && Character.isLetter(aKey.charAt(0))) {
						((Button) aView).setText(aKey.equals(aKey.toLowerCase()) ? aKey.toUpperCase() : aKey.toLowerCase());
					}
				}
			}
		};
		for (int i = 0; i < pKeys.length() + 10; i += 10) {
			String[] aRow = i < pKeys.length() ? pKeys.substring(i, Math.min(i + 10, pKeys.length())).split("")
					: pKeys.matches(".*[a-z].*") ? new String[] { mShiftKey, mDeleteKey, pDoneKey } : new String[] { mDeleteKey, pDoneKey };
			LinearLayout aLine = new LinearLayout(pContext);
			for (String aKey : aRow) {
				Button aButton = new Button(pContext);
				aButton.setText(aKey);
				aButton.setOnClickListener(mShiftKey.equals(aKey) ? aShift : pListener);
				aLine.addView(aButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			aKeypad.addView(aLine);
		}
		return aKeypad;
	}
}
