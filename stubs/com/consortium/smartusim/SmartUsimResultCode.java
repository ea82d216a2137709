// Stand-in for the USIM certificate library's result, which cannot be had; see README.md.
package com.consortium.smartusim;

/**
 * Stand-in for the USIM library's result (which cannot be had): a common code (0 success) and the
 * vendor's code.
 */
public class SmartUsimResultCode {
	private final int mResultCode;
	private final int mResultCodeVendor;

	public SmartUsimResultCode(int pResultCode, int pResultCodeVendor) {
		mResultCode = pResultCode;
		mResultCodeVendor = pResultCodeVendor;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public int getResultCodeVendor() {
		return mResultCodeVendor;
	}
}
