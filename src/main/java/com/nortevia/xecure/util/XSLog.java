package com.nortevia.xecure.util;

import android.util.Log;

/**
 * App-wide logger. Nothing is written until setLogLevel raises the level above NONE; a null
 * message is logged as "null".
 */
public class XSLog {
	private static final String mTag = "XecureSmart";
	private static int mLogLevel = EnvironmentConfig.NONE;

	public static void setLogLevel(int pLevel) {
		mLogLevel = pLevel;
	}

	public static void i(String pMsg) {
		if (mLogLevel >= EnvironmentConfig.INFO) Log.i(mTag, String.valueOf(pMsg));
	}

	public static void e(String pMsg) {
		e(mTag, pMsg);
	}

	public static void e(String pTag, String pMsg) {
		if (mLogLevel >= EnvironmentConfig.ERROR) Log.e(String.valueOf(pTag), String.valueOf(pMsg));
	}

	public static void d(String pMsg) {
		if (mLogLevel >= EnvironmentConfig.DEBUG) Log.d(mTag, String.valueOf(pMsg));
	}
}
