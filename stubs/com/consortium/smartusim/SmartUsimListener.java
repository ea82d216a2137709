// Stand-in for the USIM certificate library's callback, which cannot be had; see README.md.
package com.consortium.smartusim;

/**
 * Stand-in for the USIM library's callback (which cannot be had): request 1 is the bind result,
 * 3 the install result.
 */
public interface SmartUsimListener {
	public void onSmartUsimResult(int requestCode, SmartUsimResultCode result);
}
