/*
 * Envelopes an input file under a password on a worker thread, shows progress, and passes the
 * result code back through the blocker parameter. onCreate reads the paths and password bytes,
 * builds an XSFileEnvelope for the session and starts the worker. A start message from the worker
 * makes the main-thread handler run a poller that posts a refresh every 200 ms. When
 * envelopeFileWithPasswd returns, the worker posts done or canceled; the handler ends polling and
 * calls finish, which turns code 0 into RESULT_OK and any other code into RESULT_CANCELED.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.XSFileEnvelope;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XSLog;

public class XecureSmartFileEnvelopWithPasswd extends Activity {
	public static final String mSessionIDKey = "session_id_key";
	public static final String mInFilePathKey = "infile_path_key";
	public static final String mOutFilePathKey = "outfile_path_key";
	public static final String mPasswordKey = "password_key";
	public static final String mResultKey = "result_key";
	
	private final static int mStatusStartProgress = 1;
	private final static int mStatusOnProgress = 2;
	private final static int mStatusDone = 3;
	private final static int mStatusCanceled = 4;
	
	private boolean mIsCanceled = false;
	private long mSessionID;
	private String mInFilePath;
	private String mOutFilePath;
	/**
	 * Raw password bytes from the caller, handed to the envelope call as they are.
	 */
	private byte[] mPassword;
	private int mResult = -1;
	
	private BlockerActivityResult mBlockerParam;
	private XSFileEnvelope mXSFileEnvelope;
	
	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;	
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button  mCancelButton;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case mStatusStartProgress:
					// The poller is started from the handler, so it begins only after the worker
					// has posted its first message.
					Thread statusThread = new Thread(new setProgressRunnable());
					statusThread.start();
					break;
				case mStatusOnProgress:
					// Each refresh reads the current file name and percent; a percent of 75 puts
					// the bar at 75 of 100 and the label at "75%".
					mTextViewFileName.setText(mXSFileEnvelope.getFileName());
					int aPercent = mXSFileEnvelope.getPercent();
					mProgressBar.setProgress(aPercent);
					mTextViewPercent.setText( String.valueOf(aPercent) + "%");
					break;	
				case mStatusDone:
				case mStatusCanceled:
					// Cleared for both outcomes before finish, so the poller stops posting once
					// the screen is closing.
					mIsCanceled = true;
					finish();
					break;
				default:
					break;
			}
		}
	};
		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_progress_dialog);
		
		Intent receivedIntent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(XecureSmartFileEnvelopWithPasswd.this, receivedIntent);
		mSessionID = receivedIntent.getLongExtra(mSessionIDKey, -1);
		mInFilePath = receivedIntent.getStringExtra(mInFilePathKey);
		mOutFilePath = receivedIntent.getStringExtra(mOutFilePathKey);
		// getByteArrayExtra yields null when the caller put no password extra.
		mPassword = receivedIntent.getByteArrayExtra(mPasswordKey);
		
		mXSFileEnvelope = new XSFileEnvelope(mSessionID);
		
		mTextViewMsg = (TextView) findViewById(R.id.file_progress_msg);
		mTextViewMsg.setText(R.string.file_envelope_progress);
		
		mProgressBar = (ProgressBar) findViewById(R.id.file_progress_bar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		mTextViewFileName = (TextView) findViewById(R.id.file_progress_name);
		mTextViewPercent = (TextView) findViewById(R.id.file_progress_percent);
		
		mCancelButton = (Button)findViewById(R.id.file_progress_cancel_btn);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancelButtonClick(v);
			}
		});
		
		runFileEnvelope();
	} // end onCreate
	
	@Override
	public void finish() {
		
		Intent aIntent = new Intent(this,XecureSmartFileEnvelopWithPasswd.class);
		aIntent.putExtra(mResultKey, mResult);
		
		// Code 0 is the only success; -1, the value before the worker stores a code, and every
		// nonzero code map to RESULT_CANCELED.
		if (mResult == 0) {
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
		}
		else {
			mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, aIntent);
		}
		
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
		
	private void runFileEnvelope() {
		Thread envelopeThread = new Thread(new FileEnvelopeRunnable());
		envelopeThread.start();
	}
	
	/**
	 * Back stops the work as the cancel button does; the worker's message then closes the screen.
	 */
	@Override
	public void onBackPressed() {
		onCancelButtonClick(null);
	}
	
	private void onCancelButtonClick(View v) {
		mXSFileEnvelope.cancel();
	}	
	
	private class FileEnvelopeRunnable implements Runnable {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(mStatusStartProgress); // call startProgress function
			// Runs on this worker thread and blocks until the envelope finishes or stops after a
			// cancel request.
			mResult = mXSFileEnvelope.envelopeFileWithPasswd(mInFilePath, mOutFilePath, mPassword);
			if (mResult == 0) {
				mHandler.sendEmptyMessage(mStatusDone); // call finish function
			}
			else {
				mHandler.sendEmptyMessage(mStatusCanceled); // call cancel function
			}
		}
	} // end class FileEnvelopeRunnable
	
	private class setProgressRunnable implements Runnable {
		@Override
		public void run() {
			// Keeps posting refreshes about five times a second until the handler marks the work
			// finished.
			while (mIsCanceled != true){
				mHandler.sendEmptyMessage(mStatusOnProgress); // call updateProgress function
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) { // InterruptedException
					XSLog.e("InterruptedException in progress");
				}
			}
		}
	} // end class setProgressRunnable
} // end class XecureSmartFileEnvelopWithPasswd
