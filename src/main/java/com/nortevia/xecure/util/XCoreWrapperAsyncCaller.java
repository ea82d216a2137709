package com.nortevia.xecure.util;

import android.os.AsyncTask;

/**
 * Runs a call, private methods included, off the UI thread, for core calls that block while they
 * ask the user. The called method does its own UI work.
 */
public class XCoreWrapperAsyncCaller extends AsyncTask<XCoreWrapperAsyncParam, Void, Object> {
	@Override
	protected Object doInBackground(XCoreWrapperAsyncParam... pParams) {
		try {
			pParams[0].mMethod.setAccessible(true);
			return pParams[0].mMethod.invoke(pParams[0].mTarget, pParams[0].mArgs);
		} catch (Exception e) {
			XSLog.e(e.getMessage());
			return null;
		}
	}
}
