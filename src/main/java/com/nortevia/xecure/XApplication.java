package com.nortevia.xecure;

import android.app.Application;
import android.content.Context;

/**
 * Application class of the manifest. It keeps the application context for code that runs without
 * an Activity at hand, such as worker threads and the certificate engine.
 */
public class XApplication extends Application {
	private static Context mContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getContext() {
		return mContext;
	}
}
