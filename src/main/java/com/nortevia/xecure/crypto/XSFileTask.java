package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * What the file operations share: the name and percent of the file being processed, polled by
 * the progress screens, and cancel, which makes the running call stop and answer a failure.
 */
public abstract class XSFileTask {
	protected final long mSessionID;
	private volatile String mFileName = "";
	private volatile int mPercent = 0;
	private volatile boolean mCanceled = false;

	protected XSFileTask(long pSessionID) {
		mSessionID = pSessionID;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getPercent() {
		return mPercent;
	}

	public void cancel() {
		mCanceled = true;
	}

	/**
	 * pIn, counted against pTotal bytes for the percent; reading throws once canceled.
	 */
	protected InputStream progress(String pFileName, InputStream pIn, final long pTotal) {
		mFileName = pFileName;
		mPercent = 0;
		return new FilterInputStream(pIn) {
			private long mRead = 0;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (mCanceled) {
					throw new InterruptedIOException("canceled");
				}
				int aRead = super.read(b, off, len);
				mRead += Math.max(aRead, 0);
				mPercent = pTotal <= 0 ? 0 : (int) Math.min(100, mRead * 100 / pTotal);
				return aRead;
			}
		};
	}

	protected static void copy(InputStream pIn, OutputStream pOut) throws IOException {
		byte[] aBuffer = new byte[8192];
		for (int aRead; (aRead = pIn.read(aBuffer)) > 0;) {
			pOut.write(aBuffer, 0, aRead);
		}
	}

	/**
	 * Ends a failed call: removes the partial output and sets the error (canceled or pMessage).
	 */
	protected int fail(File pOut, String pMessage) {
		if (pOut != null) {
			pOut.delete();
		}
		return CoreWrapper.setError(CoreWrapper.ERR_FILE, mCanceled ? "취소되었습니다." : pMessage);
	}
}
