package com.nortevia.xecure;

/**
 * The engine's face to web pages (JavaScript interface "XecureWeb") and to the sample screens.
 */
public class XecureSmart {
	/**
	 * The medium whose user certificates the certificate manager and signing use first (SD card).
	 */
	public static int mDefaultMediaID = 101;
	private static XecureSmart mInstance = null;

	public static synchronized XecureSmart getInstance() {
		if (mInstance == null) {
			mInstance = new XecureSmart();
		}
		return mInstance;
	}
}
