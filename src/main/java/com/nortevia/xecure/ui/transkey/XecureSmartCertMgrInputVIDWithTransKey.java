package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.util.XUtil;

/**
 * The activity which is displayed when the user wants to generate vid using
 * mobile user's citizen resident registration number.
 * 
 */
public class XecureSmartCertMgrInputVIDWithTransKey extends Activity implements TransKeyResultInterface {

	/** The Constant mXecureSmartCertMgrInputVidID. */
	public static final int mXecureSmartCertMgrInputVidID = 72600;

	/** The Constant mXecureSmartCertMgrInputVIDKey. */
	public static final String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";

	/** The m vid. */
	private byte[] mVid = null;

	/** The m trans key util. */
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();

	/** The m trans key text ids. */
	private final int[] mTransKeyTextIds = { R.id.vid_edittext };

	/** The m trans key text strings. */
	private final int[] mTransKeyTextStrings = { R.string.resident_registration_number, };

	/** The m trans key max length. */
	private final int[] mTransKeyMaxLength = { 13, };

	/** The m trans key text keypad types. */
	private final int[] mTransKeyTextKeypadTypes = { 4, };

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid);
		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View pView) {
				onOKButtonClick(pView);
			}
		});

		// TransKey Initialize
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);
	}

	/**
	 * On correct vid key is entered, launch XecureSmartCertMgrCopy activity.
	 * 
	 * @param pView
	 *          the view
	 */
	private void onOKButtonClick(View pView) {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		// Null or empty means the keypad has returned nothing yet.
		if ((mVid == null) || (mVid.length == 0)) {
			aTopView.setDescription("주민등록 번호를 입력하세요");
		} else {
			// The keypad allows at most 13 characters, so only exactly 13 passes this check.
			if (mVid.length < 13) {
				aTopView.setDescription("주민등록 번호 자리수가 맞지 않습니다.");
			} else {
				Intent aIntent = new Intent(XecureSmartCertMgrInputVIDWithTransKey.this,
						XecureSmartCertMgrCopy.class);
				// new String decodes with the platform default charset.
				aIntent.putExtra("vid_key", new String(mVid));
				// FORWARD_RESULT sends XecureSmartCertMgrCopy's result to whoever started this
				// activity, which finishes right after.
				aIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(aIntent);
				// The raw bytes are wiped once they have been copied into the intent.
				XUtil.resetByteArray(new byte[][] { mVid });
				finish();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		XUtil.resetByteArray(new byte[][] { mVid });
		Intent aIntent = new Intent(XecureSmartCertMgrInputVIDWithTransKey.this, TBrowser.class);
		// Result code 0 equals RESULT_CANCELED. It is set before the screen finishes.
		setResult(0, aIntent);
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}

	/* (non-Javadoc)
	 * @see com.nortevia.xecure.ui.transkey.TransKeyResultInterface#setTransKeyResult(int, byte[])
	 */
	@Override
	public void setTransKeyResult(int index, byte[] result) {
		// Only index 0 exists, matching the single vid_edittext field.
		switch (index) {
			case 0:
				if (result != null) {
					mVid = result.clone();
				}
				break;
		}
	}

	/* (non-Javadoc)
	 * @see com.nortevia.xecure.ui.transkey.TransKeyResultInterface#setTransKeyResult(int, java.lang.String)
	 */
	@Override
	public void setTransKeyResult(int pIndex, String pEncryptedData) {
		switch (pIndex) {
			case 0:
				if (mTransKeyUtil.getDecryptCipherData() != null) {
					// The value comes from the util's decrypted data, not from pEncryptedData.
					mVid = mTransKeyUtil.getDecryptCipherData().clone();
				}
				break;
		}
	}

	@Override
	public void doNext() {
		boolean aExistResult = false;
		// The check runs only when a value is present. mVid is wiped afterwards either way.
		aExistResult = mTransKeyUtil.isResultsNotEmpty(new byte[][] { mVid });
		if (aExistResult) {
			onOKButtonClick(null);
		}
		XUtil.resetByteArray(new byte[][] { mVid });
	}
}
