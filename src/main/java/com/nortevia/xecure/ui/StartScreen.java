/*
 * Entry screen that sets the log level and hands off to TBrowser once startup is done. When the
 * activity is not the task root and was started from the launcher, it only finishes, so the
 * running task comes forward. Otherwise it asks XUtil whether resources need updating. If they do,
 * it shows a progress dialog that cannot be cancelled while a background thread runs the core
 * configuration setup. If not, the thread simply waits mSplashTime milliseconds. In both cases the
 * thread resets the log level and calls postInitialize.
 */
package com.nortevia.xecure.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

/*****************************************************************
 * StartScreen 
 * 
 * - 본 Activity는 XecureMobile에 대한 진입점 기능이다. 
 * ***************************************************************/
public class StartScreen extends Activity {
	public final static int NONE   = 0;
	public final static int INFO   = 1;
	public final static int ERROR  = 2;
	public final static int DEBUG  = 3;
	
	/**
	 * Dialog ID shared by showDialog, dismissDialog and onCreateDialog.
	 */
	static final int RESOURCE_UPDATE_DIALOG = 1;
    
    /**
     * Splash delay in milliseconds (2000 = 2 s), used only when no resource update is needed.
     */
    protected int mSplashTime = 2000;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        XSLog.setLogLevel(EnvironmentConfig.mLogLevel);
        
        // If the app is already running, a launcher start only brings the existing task forward.
        if (!this.isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&  "android.intent.action.MAIN".equals(intentAction)) {
                finish();
                return;
            }
        }
        
        this.setContentView(R.layout.start_screen);
        
        final boolean aNeedUpdate = XUtil.checkResourcesUpdate(this.getApplicationContext());
        if (aNeedUpdate) {
        	showDialog(RESOURCE_UPDATE_DIALOG);
        }
        
        // Runs off the main thread so that the update or the splash wait does not block the UI;
        // the dialog is dismissed and the next screen started from this thread.
        Thread timer = new Thread(){
            public void run(){
            	if (aNeedUpdate) {
            		XUtil.initializeXecureCoreConfig(StartScreen.this.getApplicationContext(), false);
            		
            		dismissDialog(RESOURCE_UPDATE_DIALOG);
            	} else {
            		try{
            			sleep(mSplashTime);
            		} catch(InterruptedException e){
            			XSLog.e("InterruptedException in thread");
            		}
            	}
            	
            	XUtil.setLogLevel(EnvironmentConfig.mLogLevel);
            	
            	postInitialize();
            }
         };
         
         timer.start();
    }
    
    @Override
    public void onBackPressed() {
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog aResult = null;

    	switch (id) {
    		case RESOURCE_UPDATE_DIALOG: {
    			ProgressDialog aProgressDialog = new ProgressDialog(this, R.style.ResourceUpdateDialog);
    			aProgressDialog.setMessage(this.getString(R.string.resource_initialize));
    			aProgressDialog.setIndeterminate(true);
    			aProgressDialog.setCancelable(false);
    			aResult = aProgressDialog;
    			break;
    		}
    	}
    	
    	return aResult;
    }

    private void postInitialize() {
    	// Calling finish right after starting TBrowser removes this screen from the back stack.
    	Intent aIntent = new Intent(this, TBrowser.class);
    	
    	this.startActivity(aIntent);
    	this.finish();
    }
}
