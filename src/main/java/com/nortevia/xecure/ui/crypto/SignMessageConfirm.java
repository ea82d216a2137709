/*
 * Shows the plain message passed in the intent so the user can confirm it. Pressing the top-right
 * button sets RESULT_OK on the blocker parameter and finishes. Any finish, including one with no
 * result set, releases the blocker first.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class SignMessageConfirm extends Activity {
	public static final int mSignMessageConfirmID = 70520;
	public static final String mPlainMessageKey = "sign_message_confirm_plain_message_key";

	private BlockerActivityResult mBlockerParam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_message_confirm_window);

		TextView aTextView = (TextView) findViewById(R.id.SignMsgTextView);
		// The message is displayed as given; a missing extra leaves the view empty.
		aTextView.setText(getIntent().getStringExtra(mPlainMessageKey));

		Intent receivedIntent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
		
		setTopButtonListner();
	}

	private void setTopButtonListner() {
		final SignMessageConfirm aContext = this;
		Button aImageButton = (Button) findViewById(R.id.top_right_button);

		aImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				aContext.onClickTopButton();
			}
		});
	}

	private void onClickTopButton() {
		// The result is delivered through the blocker rather than through setResult.
		mBlockerParam.setBlockerResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

}
