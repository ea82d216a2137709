/*
 * Callbacks delivering secure-keypad input per field index, then signalling completion.
 */
package com.nortevia.xecure.ui.transkey;

public interface TransKeyResultInterface {
	public void setTransKeyResult(int pIndex, byte[] pData);
	public void setTransKeyResult(int pIndex, String pEncryptedData);
	public void doNext();
}
