package com.nortevia.xecure.util;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * The engine's error state, SD card path and software token state. The error is process-wide, so
 * any instance reads what the last core call set.
 */
public class XCoreUtil {
	private static XCoreUtil mInstance = null;

	public static synchronized XCoreUtil getInstance() {
		if (mInstance == null) {
			mInstance = new XCoreUtil();
		}
		return mInstance;
	}

	public void resetError() {
		CoreWrapper.resetError();
	}

	public int lastErrCode() {
		return CoreWrapper.getErrCode();
	}

	public String lastErrMsg() {
		return CoreWrapper.getErrMsg();
	}

	/**
	 * The SD card folder the store reads media 101 from, "" for the device's external storage.
	 */
	public String getExternalPath() {
		return CoreWrapper.getExternalPath();
	}

	public void setExternalPath(String pPath) {
		CoreWrapper.setExternalPath(pPath);
	}

	public boolean isSoftwareTokenPINLocked() {
		return CoreWrapper.isSoftwareTokenPINLocked();
	}

	public int initSoftwareToken() {
		return CoreWrapper.initSoftwareToken();
	}

	public void lockSoftwareTokenPIN() {
		CoreWrapper.lockSoftwareTokenPIN();
	}

	public int loginPKCS11(String pTokenName, String pPin) {
		return CoreWrapper.loginPKCS11(pTokenName, pPin);
	}
}
