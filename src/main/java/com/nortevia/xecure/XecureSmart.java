package com.nortevia.xecure;

/**
 * The engine's face to web pages (JavaScript interface "XecureWeb") and to the sample screens.
 */
public class XecureSmart {
	private static XecureSmart mInstance = null;

	public static synchronized XecureSmart getInstance() {
		if (mInstance == null) {
			mInstance = new XecureSmart();
		}
		return mInstance;
	}
}
