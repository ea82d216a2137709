/*
 * Runs certificate-based de-enveloping of a file on a background thread behind a progress dialog,
 * then reports the outcome through the blocker parameters read from its Intent. onCreate reads the
 * inputs from Intent extras and starts the worker. The worker's first message makes the handler
 * start a poller, which posts a "name;percent" string every 200 ms for the handler to show. The
 * worker's final message sets mIsCanceled, which stops the poller, and calls finish(), where
 * mResult becomes RESULT_OK or RESULT_CANCELED. Cancel and back only ask the de-envelope object to
 * stop.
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

public class XecureSmartFileDeenvelopWithCert extends Activity{
	/**
	 * Extra names the caller uses for the inputs; mResultKey names the extra that carries mResult
	 * back.
	 */
	public static final String mSessionIDKey = "session_id_key";
	public static final String mInFilePathKey = "infile_path_key";
	public static final String mOutFilePathKey = "outfile_path_key";
	public static final String mMediaIDKey = "media_id_key";
	public static final String mSubjectDNKey = "subject_dn_key";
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
	private int mMediaID;
	private String mSubjectDN;
	private byte[] mPassword;
	/**
	 * Status code from deenvelopeFileWithCert, where 0 means success; the -1 start value makes
	 * finish() report RESULT_CANCELED if it runs before the worker has stored a result.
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
	 * Created on the UI thread together with the activity, so the view updates and finish() here
	 * run on that thread even though the messages come from the worker and poller threads.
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
				// Progress text is expected as "fileName;percent"
				String aMsg = (String) msg.obj;
				if ( aMsg != null && aMsg.length() >= 1 )
				{
					// For example "report.pdf;42" gives status[0] "report.pdf" and status[1] "42",
					// so the bar moves to 42 and the label reads "42%".
					String[] status = aMsg.split(";");
					mProgressBar.setProgress(Integer.parseInt(status[1]));
					mTextViewFileName.setText(status[0]);
					mTextViewPercent.setText(status[1] + "%");
				}
				break;
			case mStatusDone:
			case mStatusCanceled:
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
		// Missing extras fall back to -1 for the session and media IDs and to null for the strings
		// and the password.
		mSessionID = receivedIntent.getLongExtra(mSessionIDKey, -1);
		mInFilePath = receivedIntent.getStringExtra(mInFilePathKey);
		mOutFilePath = receivedIntent.getStringExtra(mOutFilePathKey);
		mMediaID = receivedIntent.getIntExtra(mMediaIDKey, -1);
		mSubjectDN = receivedIntent.getStringExtra(mSubjectDNKey);
		mPassword = receivedIntent.getByteArrayExtra(mPasswordKey);
		// One instance is shared by the worker, the poller and the cancel path, so progress and
		// cancel both refer to the running operation.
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
		
		runFileDeenvelope();
	}
	
	@Override
	public void finish() {
		// This Intent carries mResult under mResultKey to the blocker along with the result code.
		Intent aIntent = new Intent(this, XecureSmartFileDeenvelopWithCert.class);
		aIntent.putExtra(mResultKey, mResult);
		
		if ( mResult == 0 )
		{
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
		}
		else if ( mResult != 0 )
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
			// Sent before the blocking call so the progress poller runs alongside it.
			mHandler.sendEmptyMessage(mStatusStartProgress);
			mResult = mXSFileDeEnvelope.deenvelopeFileWithCert(mInFilePath, mOutFilePath, mMediaID,
															   mSubjectDN, mPassword);
			
			if ( mResult == 0 )
			{
				mHandler.sendEmptyMessage(mStatusDone);
			}
			else if ( mResult != 0 )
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
				// Reads the name and percent here on the poller thread and joins them with ";" for
				// the handler to split.
				mHandler.sendMessage(mHandler.obtainMessage(mStatusOnProgress,
						mXSFileDeEnvelope.getFileName() + ";" + mXSFileDeEnvelope.getPercent()));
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
		mXSFileDeEnvelope.cancel();
	}
	
}
