/*
 * Requests a certificate onto an IC card read over NFC, blocking its caller until the request
 * ends. onCreate reads the CA connection and request parameters from the intent and builds a
 * Handler on the main thread. onResume either sends the user to NFC settings or enables foreground
 * dispatch for IsoDep tags. Each tag delivered to onNewIntent connects a TokenControl, and the
 * first tap with a PIN typed starts CMPRunnable on a worker thread, guarded by switchFlag. The
 * worker posts success or failure to the Handler, which sets the blocker result and finishes.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;
import kr.or.kftc.smartcard.SecurityToken;

public class TestICCardRequestCertificate extends Activity {
	
	public static final int mCMP_REQUEST = 0;
	
	/**
	 * Intent extra names for the CMP request parameters read in onCreate.
	 */
	public static final String mCAportKey = "ca_port_key";
	public static final String mCAaddrKey = "ca_addr_key";
	public static final String mRefNumKey = "ref_num_key";
	public static final String mAuthCodeKey = "auth_code_key";
	public static final String mOptionKey = "option_key";
	public static final String mCANameKey = "ca_name_key";
	public static final String mRANameKey = "ra_name_key";
	public static final String mCATypeKey = "ca_type_key";	
	
	private int mCAport;					//CA port 
	private String mCAaddr;					//CA address
	private int mCAType;					//CA Type
	private String mRefNum;					//Reference Number
	private String mAuthCode;				//Authorization Code
	private int mOption;					//Option
	private String mCAName;					//CA Name
	private String mRAName;					//RA Name 
	
	/**
	 * True while no request is running. onNewIntent clears it when it starts the worker, and the
	 * Handler sets it back just before finishing.
	 */
	private boolean switchFlag = true;
    private TokenControl mToken = null;
    static final String TAG = SecurityToken.class.getSimpleName();
    private IsoDep isoDep = null;   
    private NfcAdapter mNfcAdapter;
    /**
     * Written by the worker thread and read on the main thread, where the Handler's failure branch
     * shows it as the toast text.
     */
    private String aResult;
    private String mPin;
	private BlockerActivityResult mBlockerParam;
	private Handler mHandler;
	/**
	 * Message codes posted by the worker; mResultForCMPFail is also used as the blocker result
	 * code on failure.
	 */
	private int mResultForCMPOK = 1;
	private int mResultForCMPFail = 2;
	private Thread CMPThread = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.cmp_progress_dialog);
     
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        
        Intent receivedIntent = getIntent();
        mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
        
        // When IC card use is off, the failure result is set and finish is called, but onCreate
        // still goes on to build the Handler and read the extras below.
        if(!EnvironmentConfig.mICCardUse){
        	Toast.makeText(this, "ICCard\uc0ac\uc6a9 \ubaa8\ub4dc\uac00 false\uc0c1\ud0dc\uc785\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
        	mBlockerParam.setBlockerResult(mResultForCMPFail);
        	finish();
        }
        
        
        // Created in onCreate on the main thread, so messages from the worker are handled on the
        // UI thread, where finish is called.
        mHandler = new Handler(){
        	public void handleMessage(Message msg){
        		if(msg.what == mResultForCMPOK){
        			mBlockerParam.setBlockerResult(Activity.RESULT_OK);
        			switchFlag = true;
        			finish();
        		}else if(msg.what == mResultForCMPFail){
        			Toast.makeText(TestICCardRequestCertificate.this, aResult, Toast.LENGTH_LONG).show();
        			mBlockerParam.setBlockerResult(mResultForCMPFail);
                    switchFlag = true;
                	finish();
        		}        		
        	}
        };
        
        Intent aIntent = getIntent();
        
        // Integer extras default to -1 and string extras to null when absent; all are passed
        // unchanged to the card request.
        mCAport = aIntent.getIntExtra(mCAportKey, -1);
        mCAaddr = aIntent.getStringExtra(mCAaddrKey);
        mRefNum = aIntent.getStringExtra(mRefNumKey);
        mAuthCode = aIntent.getStringExtra(mAuthCodeKey);
        mOption = aIntent.getIntExtra(mOptionKey, -1);
        mCAName = aIntent.getStringExtra(mCANameKey);
        mRAName = aIntent.getStringExtra(mRANameKey);
        mCAType = aIntent.getIntExtra(mCATypeKey, -1);  
        
	}
	
	private void showProgressDialog() {
		// The reference is kept so that finish can interrupt a thread that is still running.
		CMPThread = new Thread(new CMPRunnable());
		String aCMPMsg = "";
		TextView aTextView = (TextView) findViewById(R.id.cmp_msg);
		aCMPMsg = getString(R.string.request_cert_progress_bar_message);
		aTextView.setText(aCMPMsg);
		CMPThread.start();
	}
	
    private class CMPRunnable implements Runnable{
    	public void run(){
            String aPin = mPin;
            ICCardMgr aICCardMgr = new ICCardMgr();
            // Runs on the worker thread, using the IsoDep from the latest tap and the PIN captured
            // when that tap was handled.
            aResult = aICCardMgr.requestICCardCertificate(isoDep, aPin.getBytes(),
            											  (byte)0x12, (byte)0x01, (byte)0x40, (byte)0x01,
            											  mCAport, mCAaddr, mRefNum, 
            											  mAuthCode, mOption, mCAName, 
            											  mRAName, mCAType, (byte)0x01,
            											  "203.0.113.125",39002);

            aPin = null;
            // A null or empty result counts as failure. Otherwise a result starting with "0000"
            // posts mResultForCMPOK, and any other prefix posts mResultForCMPFail.
            if(null == aResult || aResult == ""){
            	mHandler.sendMessage(mHandler.obtainMessage(mResultForCMPFail));
            }else{
            	if(aResult.startsWith("0000")){
            		mHandler.sendMessage(mHandler.obtainMessage(mResultForCMPOK));
            	}else{
            		mHandler.sendMessage(mHandler.obtainMessage(mResultForCMPFail));
            	}
            }
    	}
    }
    
	protected void onPause() {
		super.onPause();
		// Foreground dispatch is active only while the activity is resumed; it is turned off here
		// and turned back on in onResume.
		if (mNfcAdapter != null && mNfcAdapter.isEnabled())
			mNfcAdapter.disableForegroundDispatch(this); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mNfcAdapter != null && !mNfcAdapter.isEnabled()){
			// API levels above 16 open the NFC settings screen directly; older ones open the
			// wireless settings.
			if (Build.VERSION.SDK_INT > 16)
				startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
			else
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			return;
		} else {
			if(mNfcAdapter != null && mNfcAdapter.isEnabled()) {
				// Only tags exposing IsoDep are dispatched to this activity.
				String[][] techList = new String[][] { new String[] {IsoDep.class.getName()} };

				// With FLAG_ACTIVITY_SINGLE_TOP, the tag intent reaches this running instance
				// through onNewIntent instead of starting a new one.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, techList);
				Toast.makeText(this, "\uc2a4\ub9c8\ud2b8\ud3f0\uc5d0 \ubcf4\uc548\ud1a0\ud070\uc744 \ud130\uce58\ud558\uc138\uc694.", Toast.LENGTH_LONG).show();
				return;
	        }
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try{
            Tag aTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Intents without a tag are ignored.
            if(aTag == null) return;
            isoDep = IsoDep.get(aTag);
            mToken = new TokenControl(isoDep);
            
            if(mToken != null){
                if(mToken.Connect()){
                    // Further taps while a request runs only reconnect the token. They do not
                    // start a second request, nor does a tap before the card's PIN is typed.
                    if (switchFlag){	
                    	mPin = ((TextView) findViewById(R.id.iccard_pin_edittext)).getText().toString();
                    	// An empty PIN stops here with a prompt; switchFlag stays true, so the
                    	// next tap can still start the request.
                    	if (mPin.length() == 0) {
                    		Toast.makeText(this, "ICCard PIN을 입력해주세요", Toast.LENGTH_LONG).show();
                    		return;
                    	}
                    	showProgressDialog(); // Progress bar thread start
                    	switchFlag = false;                    	
                    }
                }
            }
		}catch(Exception e){
			// Any exception while reading the tag or connecting is only logged; no result is set
			// and the activity stays open.
			XSLog.i("[Fail to connect ICCard.]");
		}
	}

	@Override
	public void onBackPressed(){
		
	}
	
	public void finish(){
		// Interrupts a worker that is still alive before the blocker is released and the activity
		// finishes.
		if (CMPThread != null && CMPThread.isAlive()) {
			CMPThread.interrupt();
		}
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
