// Stand-in for the TransKey keypad library's cipher, which cannot be had; see README.md.
package com.softsecurity.transkey;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import standin.PasswordCipher;

/**
 * Stand-in for the TransKey library's cipher (which cannot be had). The keypad's cipher data is
 * Base64 of IV || SEED/CBC under the secure key, over the length of the screen's random value R,
 * R, then the entered text; this cipher gives back the text, or re-wraps it in the app's
 * encrypted-password format for R.
 */
public class TransKeyCipher {
	private byte[] mSecureKey = null;

	public TransKeyCipher(String pAlgorithm) {
	}

	public void setSecureKey(byte[] pSecureKey) {
		mSecureKey = pSecureKey;
	}

	/**
	 * Copies the entered text into pOut; false for missing data or key, or data that does not
	 * decrypt.
	 */
	public boolean getDecryptCipherData(String pCipherData, byte[] pOut) {
		byte[][] aOpened = open(pCipherData);
		if (aOpened == null) {
			return false;
		}
		System.arraycopy(aOpened[1], 0, pOut, 0, Math.min(pOut.length, aOpened[1].length));
		return true;
	}

	/**
	 * The entered text in the app's encrypted-password format for the random value the keypad was
	 * given; null when it was given none.
	 */
	public String getPBKDF2DataEncryptCipherData(String pCipherData) {
		byte[][] aOpened = open(pCipherData);
		return aOpened == null ? null : PasswordCipher.encrypt(aOpened[0], aOpened[1]);
	}

	private byte[][] open(String pCipherData) {
		if (pCipherData == null || mSecureKey == null) {
			return null;
		}
		try {
			byte[] aData = Base64.getDecoder().decode(pCipherData);
			byte[] aPlain = PasswordCipher.seed(false, mSecureKey, Arrays.copyOf(aData, 16), Arrays.copyOfRange(aData, 16, aData.length));
			int aRandomLength = aPlain[0];
			return new byte[][] { Arrays.copyOfRange(aPlain, 1, 1 + aRandomLength), Arrays.copyOfRange(aPlain, 1 + aRandomLength, aPlain.length) };
		} catch (Exception e) {
			return null;
		}
	}

	static String seal(byte[] pSecureKey, byte[] pRandom, byte[] pText) throws Exception {
		byte[] aRandom = pRandom == null ? new byte[0] : pRandom;
		byte[] aPlain = new byte[1 + aRandom.length + pText.length];
		aPlain[0] = (byte) aRandom.length;
		System.arraycopy(aRandom, 0, aPlain, 1, aRandom.length);
		System.arraycopy(pText, 0, aPlain, 1 + aRandom.length, pText.length);
		byte[] aIV = new byte[16];
		new SecureRandom().nextBytes(aIV);
		byte[] aCipher = PasswordCipher.seed(true, pSecureKey, aIV, aPlain);
		byte[] aData = Arrays.copyOf(aIV, 16 + aCipher.length);
		System.arraycopy(aCipher, 0, aData, 16, aCipher.length);
		return Base64.getEncoder().encodeToString(aData);
	}
}
