package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

/**
 * The answer of a screen started by BlockerActivityUtil.startBlockerActivity: result code and
 * Intent, read by the thread that waits for the screen. The Intent is copied when it is set, as
 * Android copies an activity result, so the screen may wipe its buffers afterwards.
 */
public class BlockerActivityResult {
	private int mResultCode = Activity.RESULT_CANCELED;
	private Intent mData = null;
	private boolean mFinished = false;

	public synchronized void setBlockerResult(int pResultCode) {
		setBlockerResult(pResultCode, null);
	}

	public synchronized void setBlockerResult(int pResultCode, Intent pData) {
		mResultCode = pResultCode;
		mData = null;
		if (pData != null) {
			Parcel aParcel = Parcel.obtain();
			pData.writeToParcel(aParcel, 0);
			aParcel.setDataPosition(0);
			mData = Intent.CREATOR.createFromParcel(aParcel);
			aParcel.recycle();
		}
	}

	public synchronized int getResultCode() {
		return mResultCode;
	}

	public synchronized Intent getData() {
		return mData;
	}

	synchronized void finish() {
		mFinished = true;
		notifyAll();
	}

	synchronized void waitForFinish() throws InterruptedException {
		while (!mFinished) {
			wait();
		}
	}
}
