package com.nortevia.xecure.util;

/**
 * Standard Base64 text without line breaks. decode throws IllegalArgumentException on bad input.
 */
public class Base64 {
	public static byte[] decode(String pText) {
		return android.util.Base64.decode(pText, android.util.Base64.DEFAULT);
	}

	public static String encodeToString(byte[] pData) {
		return android.util.Base64.encodeToString(pData, android.util.Base64.NO_WRAP);
	}
}
