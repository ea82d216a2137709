/*
 * Runs password-based de-enveloping of a file on a background thread behind a progress dialog and
 * reports the outcome through the blocker parameters read from its Intent. The worker's first
 * message makes the handler start a poller that posts an empty progress message every 200 ms. The
 * handler then reads the file name and percent straight from the shared XSFileDeEnvelope. When the
 * worker returns, its status message sets mIsCanceled to end the poller and calls finish(), which
 * maps an mResult of 0 to RESULT_OK and any other value to RESULT_CANCELED.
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
import com.nortevia.xecure.crypto.XSFileDeEnvelope;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XSLog;

public class XecureSmartFileDeenvelopWithPasswd extends Activity
{
	public static final String mSessionIDKey = "session_id_key";
	public static final String mInFilePathKey = "infile_path_key";
	public static final String mOutFilePathKey = "outfile_path_key";
	public static final String mPasswordKey = "password_key";
	public static final String mResultKey = "result_key";
	
	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress = 2;
	private static final int mStatusDone = 3;
	private static final int mStatusCanceled = 4;
	private boolean mIsCanceled = false;
	
	private long mSessionID;
	private String mInFilePath;
	private String mOutFilePath;
	private byte[] mPassword;
	/**
	 * Status from deenvelopeFileWithPasswd; the -1 start value means a finish() before the worker
	 * stores a result reports RESULT_CANCELED.
	 */
	private int mResult = -1;
	
	private BlockerActivityResult mBlockerParam;
	
	private XSFileDeEnvelope mXSFileDeEnvelope;
	
	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;
	
	/**
	 * Bound to the UI thread where the activity is created, so the progress reads, view updates
	 * and finish() run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case mStatusStartProgress:
				Thread statusThread = new Thread(new setProgressRunnable());
				statusThread.start();
				break;
			case mStatusOnProgress:
				// The name and percent are fetched when the message is handled, so each update
				// shows the state at processing time, not at posting time.
				mTextViewFileName.setText(mXSFileDeEnvelope.getFileName());
				int aPercent = mXSFileDeEnvelope.getPercent();
				mProgressBar.setProgress(aPercent);
				mTextViewPercent.setText(String.valueOf(aPercent) + "%");
				break;
			case mStatusDone:
			case mStatusCanceled:
				// Both outcomes stop the poller first, then close through finish().
				mIsCanceled = true;
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_progress_dialog);
		
		Intent receivedIntent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
		// A missing session ID becomes -1; missing paths and a missing password come back as null.
		mSessionID = receivedIntent.getLongExtra(mSessionIDKey, -1);
		mInFilePath = receivedIntent.getStringExtra(mInFilePathKey);
		mOutFilePath = receivedIntent.getStringExtra(mOutFilePathKey);
		mPassword = receivedIntent.getByteArrayExtra(mPasswordKey);
		mXSFileDeEnvelope = new XSFileDeEnvelope(mSessionID);
		
		mTextViewMsg = (TextView) findViewById(R.id.file_progress_msg);
		mTextViewMsg.setText(R.string.file_deenvelope_progress);
		
		mProgressBar = (ProgressBar) findViewById(R.id.file_progress_bar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		
		mTextViewFileName = (TextView) findViewById(R.id.file_progress_name);
		mTextViewPercent = (TextView) findViewById(R.id.file_progress_percent);
		
		mCancelButton = (Button) findViewById(R.id.file_progress_cancel_btn);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onCancelButtonClick(v);
			}
		});
		
		// Started after the views are set up, since the progress case writes to them.
		runFileDeenvelope();
	}
	
	@Override
	public void finish() {
		Intent aIntent = new Intent(this, XecureSmartFileDeenvelopWithPasswd.class);
		aIntent.putExtra(mResultKey, mResult);
		
		if ( mResult == 0 )
		{
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
		}
		else
		{
			mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, aIntent);
		}
		
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		
		super.finish();	
	}	
	
	private void runFileDeenvelope()
	{
		Thread deenvelopeThread = new Thread( new FileDeenvelopeRunnable() );
		deenvelopeThread.start();
	}
	
	private class FileDeenvelopeRunnable implements Runnable 
	{
		public void run() 
		{
			// Sent before the blocking call so progress polling runs alongside it.
			mHandler.sendEmptyMessage(mStatusStartProgress);
			mResult = mXSFileDeEnvelope.deenvelopeFileWithPasswd(mInFilePath, mOutFilePath, mPassword);
			
			if ( mResult == 0 )
			{
				mHandler.sendEmptyMessage(mStatusDone);
			}
			else
			{
				mHandler.sendEmptyMessage(mStatusCanceled);
			}
		}
	}
	
	// Polls the handler for progress updates until the operation ends
	private class setProgressRunnable implements Runnable 
	{
		public void run()
		{
			while(!mIsCanceled)
			{
				// Carries no data; the handler reads the progress itself on the UI thread.
				mHandler.sendEmptyMessage(mStatusOnProgress);
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					XSLog.e("InterruptedException in progress");
				}
			}
		}
	}
	
	/**
	 * Back stops the work as the cancel button does; the worker's message then closes the screen.
	 */
	@Override
	public void onBackPressed() {
		onCancelButtonClick(null);
	}
	
	private void onCancelButtonClick(View v)
	{
		// Also called from onBackPressed with a null view, which this method does not use.
		mXSFileDeEnvelope.cancel();
	}
}
