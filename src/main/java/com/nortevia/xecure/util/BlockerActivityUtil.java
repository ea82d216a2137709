package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nortevia.xecure.ui.crypto.ActivityData;

/**
 * Lets code off the UI thread ask the user through a screen and wait for its answer. The screen
 * finds its BlockerActivityResult with getParam, sets it and calls finishBlockerActivity from its
 * finish(). Screens that answer with setResult are started through BlockerActivity, which relays
 * their result.
 */
public class BlockerActivityUtil {
	public static final String mParamKey = "activity_data_param_key";
	private static int mNextKey = 0;

	/**
	 * Starts the screen and blocks until it finishes; never call it on the UI thread.
	 */
	public static BlockerActivityResult startBlockerActivity(Context pContext, Intent pIntent) {
		BlockerActivityResult aResult = new BlockerActivityResult();
		String aKey;
		synchronized (BlockerActivityUtil.class) {
			aKey = "blocker_" + (mNextKey++);
		}
		ActivityData.parameters.put(aKey, aResult);
		pIntent.putExtra(mParamKey, aKey);
		pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pContext.startActivity(pIntent);
		try {
			aResult.waitForFinish();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			ActivityData.parameters.remove(aKey);
		}
		return aResult;
	}

	/**
	 * The result object of a screen started by startBlockerActivity, null for other starts.
	 */
	public static BlockerActivityResult getParam(Activity pActivity, Intent pIntent) {
		String aKey = pIntent.getStringExtra(mParamKey);
		return aKey == null ? null : (BlockerActivityResult) ActivityData.parameters.get(aKey);
	}

	/**
	 * Releases the waiting caller; null is ignored.
	 */
	public static void finishBlockerActivity(BlockerActivityResult pResult) {
		if (pResult != null) {
			pResult.finish();
		}
	}
}
