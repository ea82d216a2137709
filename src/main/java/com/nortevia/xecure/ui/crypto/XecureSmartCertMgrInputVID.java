/*
 * Reads an ID typed by the user, rejects it if it is shorter than 13 characters, and otherwise
 * hands it to XecureSmartCertMgrCopy under the "vid_key" extra before closing itself. A back press
 * closes the screen with RESULT_CANCELED.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.browser.TBrowser;

public class XecureSmartCertMgrInputVID extends Activity {
	public static final int mXecureSmartCertMgrInputVidID = 72600;
	public static final String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";
	private String mVid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid);

		Button aOKButton = (Button) findViewById(R.id.top_right_button);

		aOKButton.setOnClickListener(new View.OnClickListener() {



          public void onClick(View v) {
              onOKButtonClick(v);
          }

        });

    }

	/**
	 * Empty and short input get the same wrong-value message on the top view, and the screen stays
	 * open. For example, a 12-character entry stays here and a 13-character one moves on. Length
	 * is the only check made.
	 */
	private void onOKButtonClick(View v) {
		XTopView aTopView = (XTopView)findViewById(R.id.top_view);
    	TextView aVidTextView = (TextView) findViewById(R.id.vid_edittext);

    	mVid = aVidTextView.getText().toString();
    	if(mVid.length() == 0) {
    		aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
    	} else if(mVid.length() < 13) {
    		aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
    	} else {
    		Intent aIntent = new Intent(this, XecureSmartCertMgrCopy.class);

    		aIntent.putExtra("vid_key", mVid);
        	// 결과값이 이 Activity를 호출한 쪽으로 전달되도록 합니다.
    		aIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    		startActivity(aIntent);
    	    // This screen finishes right after starting the next one, so with the forward flag the
    	    // next screen's result goes to this screen's caller instead of coming back here.
    	    finish();
    	}
	}

	@Override
    public void onBackPressed() {
		// The TBrowser intent is only the result data handed to the caller; it is never started.
		Intent aIntent = new Intent(this, TBrowser.class);

        // 뒤로 가기는 취소 결과로 설정합니다.
        setResult(RESULT_CANCELED, aIntent);
        super.onBackPressed();
    }
}
