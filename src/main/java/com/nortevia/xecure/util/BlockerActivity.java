package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by BlockerActivityUtil for a screen that answers with setResult (the Intent in extra
 * mTargetKey): it starts that screen and hands its result to the waiting caller.
 */
public class BlockerActivity extends Activity {
	public static final String mTargetKey = "blocker_target_intent";
	private BlockerActivityResult mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResult = BlockerActivityUtil.getParam(this, getIntent());
		if (savedInstanceState == null) {
			startActivityForResult(getIntent().getParcelableExtra(mTargetKey), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mResult.setBlockerResult(resultCode, data);
		finish();
	}

	@Override
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mResult);
		super.finish();
	}
}
