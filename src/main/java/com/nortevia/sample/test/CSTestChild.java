/*
 * An Android test screen that runs two secure operations and hosts a web page wired to the same
 * security object. The block button round-trips a message: encrypt it, send the ciphertext to a
 * demo page, decrypt the reply and show both texts. The sign button signs the typed text as CMS,
 * verifies the signature and shows the verified data. Each button first shows a progress dialog,
 * then looks up a private worker method by name and passes it to XCoreWrapperAsyncCaller. The
 * worker stores its result in a field, posts that field to a TextView through runOnUiThread and
 * dismisses the dialog.
 */
package com.nortevia.sample.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.util.XCoreWrapperAsyncCaller;
import com.nortevia.xecure.util.XCoreWrapperAsyncParam;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class CSTestChild extends Activity{
	private String mCipher = null;
	private String mMessage;
	/**
	 * Comma-separated CA names, passed unchanged to both BlockEncEx and SignDataCMS as the list of
	 * accepted roots.
	 */
	private String mCaName ="Root CA,XecurePKI51 ca,cn=CA131000010,pki50ca,CA131000002Test,CA131000002,CA131000010,Nortevia CA 3.0,NorteviaCA,yessignCA,yessignCA-OCSP,signGATE CA,SignKorea CA,CrossCertCA,CrossCertCA-Test2,3280TestCAServer,NCASignCA,TradeSignCA,yessignCA-TEST,lotto test CA,NCATESTSign,SignGateFTCA,SignKorea Test CA,TestTradeSignCA,Nortevia Demo CA,mma ca,병무청 인증기관,MND CA,signGATE FTCA02,.ROOT.CA.KT.BCN.BU,CA974000001,setest CA,3280TestCAServer";//--접속할 Root CA List입니다. 
	private EditText mMsgEV;//==> 암호화 전송될 메시지 입력하는 곳.
	private String mDecipher = null;
	private TextView mResultTv,mTestVerifiedData;
	private TextView mCipherMsg;
	private Button mTestBlockBtn,mTestSignDataBtn;
	private XecureSmart mXecureSmart; 
	/**
	 * Host and two ports joined by colons, used as the gateway address by BlockEncEx, BlockDec and
	 * SignDataCMS.
	 */
	private String mXgateAddr = "demo.example:10443:8080";
	private String mPath = "/XecureDemo/jsp/xecure_test/other_iphone_response_xml.jsp";//--Request url 
	private int mOption = 0;//--SignData Option을 위해서 변수 선언합니다. 
	private String mDesc = "";//--SignDAta를 위해서 설명 변수.
	/**
	 * Passed to SignDataCMS as its password try limit, together with mOption 0 and the empty
	 * mDesc.
	 */
	private final int mPasswdTryLimit = 3;
	private String mData="";//--서명을 위해서 서명하는 Data입니다.
	/**
	 * Kept in a field rather than a local so the UI Runnable posted from the worker method can
	 * read it.
	 */
	private String mVerifiedData;
	/**
	 * Ids given to showDialog and dismissDialog; showDialog routes each one to onCreateDialog to
	 * build its dialog.
	 */
	private static final int DIALOG_BLOCK_ENC = 0;//--블럭암호 처리중 다이얼로그 띄우기 위한 신호.
	private static final int DIALOG_SIGN_DATA = 1;//--전자서명 처리중 다이얼로그 띄우기 위한 신호.
    private WebView mTestWebView;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_cs_child);
		// Started first on a new install, it installs the shipped resources as StartScreen does.
		if (XUtil.checkResourcesUpdate(getApplicationContext())) {
			XUtil.initializeXecureCoreConfig(getApplicationContext(), false);
		}

		mMsgEV = (EditText) findViewById(R.id.test_msg_et);
		mResultTv = (TextView)findViewById(R.id.test_result_tv);
		mCipherMsg = (TextView)findViewById(R.id.test_cipher_msg_tv);
		mTestBlockBtn = (Button)findViewById(R.id.test_block_btn);
		mTestVerifiedData = (TextView)findViewById(R.id.test_verified_data);
		mTestSignDataBtn = (Button)findViewById(R.id.test_sign_data_btn);
		mXecureSmart = XecureSmart.getInstance();
	
		mTestBlockBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callBlockEncAsync();
			}
		});
		mTestSignDataBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				asyncSignData();
			}
		});
		
        mTestWebView = (WebView)findViewById(R.id.test_browser);
        intializeWebSettings();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog aProgressDialog = null;
		switch (id) {
			case DIALOG_BLOCK_ENC:
				aProgressDialog = new ProgressDialog(CSTestChild.this);
				aProgressDialog.setMessage("암호화 처리중입니다.");
				aProgressDialog.setIndeterminate(true);
				aProgressDialog.setCancelable(true);
				aProgressDialog.show();
				break;
			case DIALOG_SIGN_DATA:
				aProgressDialog = new ProgressDialog(CSTestChild.this);
				aProgressDialog.setMessage("전자서명 중입니다.");
				aProgressDialog.setIndeterminate(true);
				aProgressDialog.setCancelable(true);
				aProgressDialog.show();
				break;
		   default:
			   break;
		}
		return aProgressDialog;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void intializeWebSettings(){
		WebSettings webSettings = mTestWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// Exposes the XecureSmart singleton to page script under the name XecureWeb, so the loaded
		// pages can call it directly.
		mTestWebView.addJavascriptInterface(XecureSmart.getInstance(), "XecureWeb");
		mTestWebView.setWebViewClient(new TestBrowserViewClient());  
		
		mTestWebView.setScrollbarFadingEnabled(true);
		// The client is set before this first load, so links followed from the start page go
		// through TestBrowserViewClient.
		mTestWebView.loadUrl("http://demo.example:8080/XecureDemo/index.html");
	}
	private class TestBrowserViewClient extends WebViewClient{
	    @Override
	      public boolean shouldOverrideUrlLoading(WebView view, String url) {
	          // Only the demo site's pages run beside the XecureWeb bridge; other addresses open
	          // in the browser.
	          if ("demo.example".equals(Uri.parse(url).getHost())) {
	              view.loadUrl(url);
	          } else {
	              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	          }
	          // Returning true tells the WebView the client has handled the URL, so it does not
	          // load the URL a second time itself.
	          return true;
	      }
	}	
	
	
	
	private void testSignData(){
		XecureSmart aXecureSmart = XecureSmart.getInstance();
		mData = ((EditText) findViewById(R.id.test_msg_et)).getText().toString();
		// The signing input is whatever is in the message box when the worker runs, not when the
		// button was pressed.
		String aResult = aXecureSmart.SignDataCMS(mXgateAddr, mCaName, mData, mOption, mDesc, mPasswdTryLimit);
		XSLog.d("TestSignData Result::" + aResult);
		// The signed result goes straight back into verification with option 0 and an empty
		// string, and the verified text is what the screen shows.
		mVerifiedData = aXecureSmart.VerifySignedData(aResult, 0, "");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTestVerifiedData.setText(mVerifiedData); 
			}
		});
		
		// Closes the dialog opened by asyncSignData; it runs only after signing and verification
		// have returned.
		dismissDialog(DIALOG_SIGN_DATA);
	}
	
	private void asyncSignData(){
		//--Dialog를 띄운 뒤 XCoreWrapper로 비동기 실행합니다. 
		showDialog(DIALOG_SIGN_DATA);
		
		Method aMethod = null;
		try {
			// The lookup is by name with no parameters, so renaming testSignData only logs a
			// NoSuchMethodException and nothing is signed.
			aMethod = CSTestChild.class.getDeclaredMethod("testSignData");
			// Bundles the method, this activity as its target, and an empty argument array for the
			// async caller.
			XCoreWrapperAsyncParam aXCoreWrapperParam = new XCoreWrapperAsyncParam(aMethod, this, new Object[0]);
			new XCoreWrapperAsyncCaller().execute(aXCoreWrapperParam);
		} catch (NoSuchMethodException e) {
			XSLog.d("NoSuchMethodException in Asyncronous method");
		}
	}
	
	/**
	 * 
	 * 접근할 Root CA List를 입력해서 블럭암호를 이용합니다.
	 * XecureSmart 라이브러리의 BlockEncEx()은 Xgate에 접근하며 블럭암호화된 Data를 엔진부터 받습니다.
	 * 암호화된 Data는 블럭복호화 과정을 거쳐야 합니다.
	 * 
	 **/
	private void testblockEnc(){
		mMessage = "abc=";
		// The form field name is prefixed to the typed text; typing hello gives abc=hello as the
		// plaintext.
		mMessage = mMessage + mMsgEV.getText();
		mXecureSmart = XecureSmart.getInstance();
		mCipher = mXecureSmart.BlockEncEx(
				mXgateAddr, mPath, mMessage, "GET", mCaName);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCipherMsg.setText(mCipher); 
			}
		});
		
		//--블럭암호화를 테스트하기 위한 로직입니다.
		HttpClient aHttpclient = new DefaultHttpClient();
		try {
			String urlString = "http://demo.example:8080/XecureDemo/jsp/xecure_test/other_android_response_xml.jsp?q=" + 
					URLEncoder.encode(mCipher) + "&charset=utf8";//--other_android_response_xml.jsp
			HttpGet aHttpGet = new HttpGet(urlString);
			ResponseHandler<String> aResponseHandler = new BasicResponseHandler();
			 
			// BasicResponseHandler returns the body as a string and throws an IOException for
			// statuses of 300 and above, so such replies land in the catch below.
			String aResponseBody = aHttpclient.execute(aHttpGet, aResponseHandler);
			// The body is trimmed so surrounding whitespace or newlines from the page are not
			// passed to BlockDec.
			mDecipher = mXecureSmart.BlockDec(mXgateAddr, aResponseBody.trim());
			aHttpclient.getConnectionManager().shutdown();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mResultTv.setText(mDecipher); 
				}
			});
		} catch (final IOException e) {
			// A server that cannot be reached or refuses shows where its answer would.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mResultTv.setText("요청에 실패하였습니다. " + e.getMessage());
				}
			});
		} finally{
			// Runs after success, after an IOException and after any other exception, so the
			// encryption dialog is closed in each of these cases.
			dismissDialog(DIALOG_BLOCK_ENC);
		}
		
		aHttpclient.getConnectionManager().shutdown();
	}
	
	private void callBlockEncAsync(){
		//--Dialog를 띄운 뒤 XCoreWrapper로 비동기 실행합니다. 
		showDialog(DIALOG_BLOCK_ENC);
		
		Method aMethod;
		try {
			// Looked up by name just as in asyncSignData, so this string must match the worker
			// method's name.
			aMethod = CSTestChild.class.getDeclaredMethod("testblockEnc");
			XCoreWrapperAsyncParam aXCoreWrapperParam = new XCoreWrapperAsyncParam(aMethod, this, new Object[0]);
			new XCoreWrapperAsyncCaller().execute(aXCoreWrapperParam);
		} catch (NoSuchMethodException e) {
		}
	}

}
