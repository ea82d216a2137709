/*
 * Collects a 13-character ID number through a secure keypad field and hands it to the certificate
 * copy screen. onCreate loads the layout, configures the keypad in setKeyPad and routes the
 * top-right button to onOKButtonClick. That handler reads the field as bytes, shows an error on
 * the top view when the input is empty or shorter than 13, and otherwise starts
 * XecureSmartCertMgrCopy with the number and finishes. The byte buffer is cleared after each OK
 * attempt and on back.
 */
package com.nortevia.xecure.keypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

/**
 * 보안 키패드로 주민등록번호를 입력 받아 XecureSmartCertMgrCopy 액티비티로 전달하는 액티비티이다.
 */
public class XecureSmartCertMgrInputVIDWithXK extends Activity
{
	public static final int mXecureSmartCertMgrInputVidID = 72600;

	public static final String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";

	/** vid를 저장하기 위한 변수 */
	private byte[] mVid = null;

	private XKEditText mVidTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid_xk);

		setKeyPad();

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void setKeyPad(){
		int aKeypadType = 0;
		int aKeypadViewType = 0;

		mVidTextView = (XKEditText)findViewById(R.id.vid_edittext);

		// Full view wins if both flags are set; if neither is set, view type stays 0 and no layout
		// identifier is set.
		if(EnvironmentConfig.mXecureKeypadFullViewUsage){
			aKeypadViewType = 1;
			mVidTextView.setSubTitle("주민등록번호");
		}else if(EnvironmentConfig.mXecureKeypadNormalViewUsage){
			aKeypadViewType = 0;
			mVidTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}

		aKeypadType = 0;

		mVidTextView.setXKViewType(aKeypadViewType);
		mVidTextView.setXKKeypadType(aKeypadType);

		// 전체 화면 키패드인 경우 입력 버튼과 부제목을 사용
		if(aKeypadViewType == 1){
			mVidTextView.setUseInputButton(true);
			mVidTextView.setSubTitle(getString(R.string.identification_number));
		}

		// Caps entry at 13, so the length check in onOKButtonClick passes only when the field is
		// full.
		mVidTextView.setXKKeypadMaxLength(13);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 equals RESULT_CANCELED; only 200000 produces a message.
		if(requestCode == XKConstants.XKKeypadRequestCode&& resultCode == 0) {
			// 키패드 입력 취소: 처리 없음
		}else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000){
			Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/** "확인" 버튼을 클릭 하였을 경우 처리 */
	private void onOKButtonClick(View v) {
		Intent aIntent = null;
		// Failure reason
		XTopView aTopView = null;
		aTopView = (XTopView) findViewById(R.id.top_view);

		// Empty input yields a zero-length array, caught by the first branch below.
		mVid = mVidTextView.getData().getBytes();

		/** 주민등록번호 또는 임직원번호의 길이가 13보다 작거나. null 인 경우 예외처리 */
		if (mVid == null || mVid.length == 0) {
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
		} else if (mVid.length < 13) {
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
		} else {
			aIntent = new Intent(this, XecureSmartCertMgrCopy.class);
			aIntent.putExtra("vid_key", new String(mVid));
			// Forwards the copy screen's result to this activity's caller, since this activity
			// finishes right after.
			aIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(aIntent);
			finish();
		}

		// Clears the bytes whether the input was accepted or rejected.
		XUtil.resetByteArray(mVid);
	}

	@Override
	public void onBackPressed() {
		XUtil.resetByteArray(mVid);
		Intent aIntent = new Intent(this, TBrowser.class);
		// Set before the screen finishes.
		setResult(RESULT_CANCELED, aIntent);
		super.onBackPressed();

		return;
	}
}
