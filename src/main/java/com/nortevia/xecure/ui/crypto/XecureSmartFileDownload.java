/*
 * Downloads a file on a background thread behind a progress dialog and reports the outcome through
 * the blocker parameters read from its Intent. onCreate reads the address, path, query, host,
 * port, file paths, encoded string and optional cookie from Intent extras, then starts the worker.
 * The worker's first message makes the handler start a poller that posts an empty progress message
 * every 200 ms, and the handler reads the name and percent from the shared XSFileDownload. A
 * non-empty String from downloadFile counts as success. The worker's final message sets
 * mIsCanceled to end the poller and calls finish(), which sends RESULT_OK or RESULT_CANCELED.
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
import com.nortevia.xecure.crypto.XSFileDownload;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XSLog;

public class XecureSmartFileDownload extends Activity {
	/**
	 * Extra names the caller uses for each download input; the cookie is optional, and mResultKey
	 * carries mResult back.
	 */
	public static final String mSessionIDKey = "session_id_key";
	public static final String mXaddrKey 					= "xaddr_key";
	public static final String mPathKey 					= "path_key";
	public static final String mQueryStringKey 				= "query_string_key";
	public static final String mHostNameKey 				= "host_name_key";
	public static final String mPortKey 					= "port_key";
	public static final String mTargetFilePathKey 			= "target_file_path_key";
	public static final String mDownloadPathKey 			= "download_file_path_key";
	public static final String mEncStringKey 				= "enc_string_key";
	public static final String mResultKey = "result_key";
	public static final String mCookie = "cookie_key";
	
	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress = 2;
	private static final int mStatusDone = 3;
	private static final int mStatusCanceled = 4;
	private boolean mIsCanceled = false;
	
	private long mSessionID;
	private String mXaddr;
	private String mPath;
	private String mQueryString;
	private String mHostName;
	private int mPort;
	private String mTargetFilePath;
	private String mDownloadPath;
	private String mEncString;
	/**
	 * Success is a non-null, non-empty String from downloadFile. Because it starts as "", a
	 * finish() before the worker stores a result reports RESULT_CANCELED, and a null return is
	 * treated the same way.
	 */
	private String mResult = "";
	/**
	 * Stays null when no cookie extra is sent, which selects the downloadFile overload without a
	 * cookie.
	 */
	private String mCookieString = null;
	
	private BlockerActivityResult mBlockerParam;
	
	private XSFileDownload mXSFileDownload;
	
	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;
	
	/**
	 * Created together with the activity on the UI thread, so the view updates and finish() here
	 * run on that thread.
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
				mTextViewFileName.setText(mXSFileDownload.getFileName());
				int aPercent = mXSFileDownload.getPercent();
				mProgressBar.setProgress(aPercent);
				mTextViewPercent.setText(String.valueOf(aPercent) + "%");
				break;
			// Done and Canceled act the same here; the result code chosen in finish() comes from
			// mResult, not from which message arrived.
			case mStatusDone:
				mIsCanceled = true;
				finish();
				break;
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
		mSessionID = receivedIntent.getLongExtra(mSessionIDKey, -1);
		mXaddr = receivedIntent.getStringExtra(mXaddrKey);
		mPath = receivedIntent.getStringExtra(mPathKey);
		mQueryString = receivedIntent.getStringExtra(mQueryStringKey);
		mHostName = receivedIntent.getStringExtra(mHostNameKey);
		// A missing port or session ID becomes -1; missing strings come back as null.
		mPort = receivedIntent.getIntExtra(mPortKey, -1);
		mTargetFilePath = receivedIntent.getStringExtra(mTargetFilePathKey);
		mDownloadPath= receivedIntent.getStringExtra(mDownloadPathKey);
		mEncString = receivedIntent.getStringExtra(mEncStringKey);
		try {
		mCookieString = receivedIntent.getStringExtra(mCookie);
		}catch(Exception e) {
			XSLog.i("Cookie not Receive");
		}
		// One instance is shared by the worker, the poller and the cancel path.
		mXSFileDownload = new XSFileDownload(mSessionID);
		
		mTextViewMsg = (TextView) findViewById(R.id.file_progress_msg);
		mTextViewMsg.setText(R.string.file_download_progress);
		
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
		
		// Started after the views exist, since the progress handling writes to them.
		runFileDownload();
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
		mXSFileDownload.cancel();
	}
	
	private void runFileDownload()
	{
		Thread uploadThread = new Thread(new FileDownloadRunnable());
		uploadThread.start();
	}
	
	private class FileDownloadRunnable implements Runnable 
	{
		public void run() 
		{
			// Sent before the blocking download so polling runs alongside it.
			mHandler.sendEmptyMessage(mStatusStartProgress);
			// The cookie overload is used only for a non-empty cookie, so a null or "" cookie
			// extra goes to the overload without it; both calls pass the same trailing 0.
			if ( mCookieString != null && !"".equals(mCookieString))
			   mResult = mXSFileDownload.downloadFile(mXaddr, mPath, mQueryString, mHostName, mPort, mTargetFilePath, mDownloadPath, mEncString, mCookieString, 0);
			else 
				mResult = mXSFileDownload.downloadFile(mXaddr, mPath, mQueryString, mHostName, mPort, mTargetFilePath, mDownloadPath, mEncString, 0);
			if(mResult != null && mResult.length() > 0)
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
	
	@Override
	public void finish() {
		Intent aIntent = new Intent(this, XecureSmartFileDownload.class);
		// The result String travels under mResultKey whether the outcome is OK or canceled.
		aIntent.putExtra(mResultKey, mResult);
		
		if ( mResult != null && mResult.length() > 0)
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
}
