package com.nortevia.xecure.util;

/**
 * Work handed to another screen that runs it once that screen's step has succeeded.
 */
public interface CallBack {
	public void onCallBack();
}
