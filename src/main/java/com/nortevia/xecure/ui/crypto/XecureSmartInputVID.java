/*
 * Runs under BlockerActivityUtil: onCreate fetches the waiting caller's result object, and the OK
 * button checks that the field is not empty and stores the typed text as bytes. finish releases
 * the caller however the screen closes.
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
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

/**
 * Asks for the owner's identification number with the basic keypad and returns it as bytes under
 * vid_key through the blocker result.
 */
public class XecureSmartInputVID extends Activity {
	public static final int mXecureSmartInputVidID = 80000;
	public static final String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";

	private BlockerActivityResult mBlockerParam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());
		setContentView(R.layout.crypto_xecure_smart_input_vid);

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		String aVid = ((TextView) findViewById(R.id.vid_edittext)).getText().toString();
		// An empty field keeps the screen open with a message in the top view and sets no result.
		if (aVid.length() == 0) {
			((XTopView) findViewById(R.id.top_view)).setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}
		Intent aIntent = new Intent(this, XecureSmartInputVID.class);
		// getBytes uses the platform default charset.
		aIntent.putExtra("vid_key", aVid.getBytes());
		mBlockerParam.setBlockerResult(RESULT_OK, aIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The cancel must be recorded before super.onBackPressed, which finishes the screen and
		// wakes the caller.
		mBlockerParam.setBlockerResult(RESULT_CANCELED, new Intent(this, XecureSmartInputVID.class));
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Every exit, by OK or by back, passes through here, so the waiting thread is released
		// only after its result has been set.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
