// Stand-in for the secure keypad library's constants, which cannot be had; see README.md.
package com.nortevia.xecurekeypad;

/**
 * Stand-in for the secure keypad library (which cannot be had): its constants.
 */
public class XKConstants {
	/**
	 * Request code of the full-screen keypad, whose result the host receives.
	 */
	public static final int XKKeypadRequestCode = 3000;
}
