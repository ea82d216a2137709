/*
 * Copies a chosen certificate and its private key from local storage onto a USIM through the
 * SmartUsim library, with both secrets typed on a TransKey secure keypad. Keypad callbacks fill
 * the two byte-array secrets. OK (or doNext) checks the certificate password, creates a SmartUsim
 * instance, then installs or binds. Library results arrive in mSmartUsimListener, which after user
 * confirmation runs copyCertToUsim. The outcome goes back to the caller as a result-intent code,
 * and every exit path unbinds the library.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimListener;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CopyCertToUsimWithTranskey extends Activity  implements TransKeyResultInterface{

	public static final int mXecureSmartCopyCertoUsimID = 130000;
	//smart usim 
	private SmartUsim mSmartUsim = null;
	/**
	 * Counts wrong certificate passwords across OK presses. At EnvironmentConfig.mPasswordTryLimit
	 * the screen closes with RESULT_PASSWD_FAIL.
	 */
	private int passwordTryCount;
	
	/**
	 * Value 0 holds the certificate state, values 4 and 6 are shown as labelled lines, and value 7
	 * is the subject RDN used for verifying, display and export.
	 */
	private XDetailData mSelectedData; // 선택된 인증서(SELECTED_CERT_DATA_KEY)
	/**
	 * Certificate password bytes, set only by setTransKeyResult, cleared after a failed check and
	 * passed to finish's reset.
	 */
	private byte[] password = null;
	/**
	 * USIM (smart) password bytes, handled in the same way as password.
	 */
	private byte[] mSmartPassword = null;
	/**
	 * Falls back to 1 when the caller sends no "mSrcMediaID" extra.
	 */
	private int mSrcMediaID; // 이전에 선택한 미디어 ID(MEDIA_ID_KEY)
	/**
	 * Created with the activity on the main thread, so showToast can be called from library
	 * callbacks.
	 */
	public Handler mHandler = new Handler();
	/**
	 * Together with mServerPort, this is passed to every bindService call, both after OK and after
	 * a successful install result.
	 */
	private final String mServerAddress = "203.0.113.45"; // 보안카드 정책에 따른 보안카드서버 아이피 set
	private final int mServerPort = 25189;	// 보안카드 정책에 따른 보안카드서버 포트 set
	
	private final int END_BIND = 101;
	private final int flag_JOIN = 102;
	
	public static final int RESULT_PASSWD_FAIL = 2;
	
	public final static String mMediaIDKey = "sign_cert_password_media_id_key";
	public final static String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public final static String passwordKey = "sign_cert_password_password_key";
	private byte[] mCertificateDER = null;
	private byte[] mKeyDER = null;
	
	private XCoreUtil mCoreUtil = new XCoreUtil();
	protected static final int PINCODE_LOCK_ERROR = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.usim_cert_copy);
		
		passwordTryCount = 0;
		
		// 필요한 정보를 가져옴
		mSrcMediaID = getIntent().getIntExtra("mSrcMediaID", 1);
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
		
		ImageView icon = (ImageView) findViewById(R.id.icon);
		TextView mainMsg = (TextView) findViewById(R.id.main_msg);
		TextView subMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView subMsg2 = (TextView) findViewById(R.id.sub_msg2);
		
		// Any state value other than "0", "1" or "2" leaves the layout's default icon.
		if("0".equals(mSelectedData.getValue(0)))
			icon.setImageResource(R.drawable.cert_state_normal);
		else if("1".equals(mSelectedData.getValue(0)))
			icon.setImageResource(R.drawable.cert_state_update);
		else if("2".equals(mSelectedData.getValue(0)))
			icon.setImageResource(R.drawable.cert_state_revoke);
		
		mainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(7)));
		subMsg1.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		subMsg2.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
		
		
		if ( EnvironmentConfig.mUsimUse ) {
			setSpinner();
		} else {
			// Zero-size layout params together with INVISIBLE keep the media selector from taking
			// space. SELECT_BENDER then keeps its default 0, which equals DREAMSECURE.
			View view = findViewById(R.id.select_media);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,0);
			view.setLayoutParams(params);
			view.setVisibility(View.INVISIBLE);
		}
		
		// The util and the three parallel arrays are instance fields that exist before onCreate
		// runs. Index 0 is the smart password and index 1 the certificate password, matching the
		// cases in setTransKeyResult.
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, null);
		
		Button okButton = (Button)findViewById(R.id.top_right_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}
	
	private void setSpinner() {
		Spinner selectStorage = null;                      // 미디어 선택
		SpinnerAdapter spinnerAdapter = null;                       // 미디어 선택 관련 어댑터
		HashMap<String, Object> item = null;                        // 미디어 선택 항목 설정 관련
		ArrayList<HashMap<String, Object>> itemList = null;     // 미디어 선택 항목 설정 관련
		
		selectStorage = (Spinner) findViewById(R.id.select_media);
		
		itemList = new ArrayList<HashMap<String, Object>>();

		item = new HashMap<String, Object>();
		item.put("image", R.drawable.usim_dream);
		item.put("text", "유심(드림)");
		itemList.add(item);

		spinnerAdapter = new ImageTextSpinnerAdapter(this, itemList);
		
		selectStorage.setAdapter(spinnerAdapter);
		
		// Maps the spinner position to SELECT_BENDER, which onOKButtonClick reads to choose the
		// bender_option passed to SmartUsim.getInstance.
		selectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		        switch (position) {
				case 0 :
					SELECT_BENDER = DREAMSECURE;
					break;
				case 1 :
					SELECT_BENDER = RAONSECURE;
					break;
				}
		    }

		    public void onNothingSelected(AdapterView<?> adapterView) {
		        return;
		    } 
		});
	}
	
	private void onOKButtonClick(View v) {
		boolean isMember = false;
		boolean isInstall = false;
		CertMgr certMgr = null;
		XTopView topView = null;
		SmartUsimResultCode resultCode = null;
		EditText passwordEditText = null;
		EditText smartPasswordEditText = null;
		mCoreUtil.resetError();
		
		topView = (XTopView)findViewById(R.id.top_view);
		passwordEditText = (EditText)findViewById(R.id.password_edittext);
		
		smartPasswordEditText = (EditText)findViewById(R.id.smart_password_edittext);
		
		// The secrets come only from the TransKey callbacks, not from the EditText text, so both
		// must have arrived before anything runs.
		if (password == null || password.length == 0 || mSmartPassword == null || mSmartPassword.length == 0) {
			topView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		
		certMgr = CertMgr.getInstance(); 
		// 비밀번호 확인
		if (certMgr.verifyPassword(mSrcMediaID, 14, mSelectedData.getValue(7), password) != 0) {
			topView.setDescription(mCoreUtil.lastErrMsg());
			password = null;
			mSmartPassword = null;
			passwordEditText.setText("");
			smartPasswordEditText.setText("");
			if(++passwordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
				// 인증서 비밀번호 3회 틀릴 경우 Activity 종료
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
			return;
		}
		
		// A previous instance from an earlier OK press is unbound and dropped before a new one is
		// made, so only one binding is held at a time.
		if ( mSmartUsim != null ) {
			endUnBind();
			mSmartUsim = null;
		}
		
		if ( SELECT_BENDER == DREAMSECURE ) {
			/* 드림시큐리티 유심 */
			mSmartUsim = SmartUsim.getInstance(CopyCertToUsimWithTranskey.this, mSmartUsimListener, "www.sample-vendor.example", "cpCode", 2/*bender_option*/);
		} else if ( SELECT_BENDER == RAONSECURE ) {
			/* 라온시큐어 USIM */
			mSmartUsim = SmartUsim.getInstance(CopyCertToUsimWithTranskey.this, mSmartUsimListener, "www.sample-vendor.example", "cpCode", 1/*bender_option*/);
		}
		
		isMember = mSmartUsim.isMember();
		// A non-member continues only when the last error code is 2001. Any other code ends with a
		// toast.
		if (!isMember) {
			resultCode = mSmartUsim.getLastError();
			if (resultCode.getResultCode() != 2001) {
				showToast("서비스 불가능 사용자" + resultCode.getResultCode() + "/" + resultCode.getResultCodeVendor());
				return;
			}
		} 
		
		isInstall = mSmartUsim.isInstalled();
		
		// Either branch finishes in the listener. An install result with request code 3 leads to
		// bindService, and a result with request code 1 offers the copy.
		if (!isInstall) {
			// 설치 되어있지 않다면
			mSmartUsim.install();
		} else {
			// 설치 되어있다면
			mSmartUsim.bindService(mServerAddress, mServerPort);
		}
		
	}
	// 결과 값을 리스너로 받는다.
	public SmartUsimListener mSmartUsimListener = new SmartUsimListener() {
		// 결과 코드 requestCode... 서비스 처리 결과 값은 resultCode 에 VO 형태로 반환
		@Override
		public void onSmartUsimResult(int requestCode, SmartUsimResultCode resultCode) {
			// On success, request code 1 asks for confirmation. NO leaves the binding open until
			// back or onDestroy releases it.
			switch(requestCode) {
				case 1:
					if (resultCode.getResultCode() == 0) {
						new AlertDialog.Builder(CopyCertToUsimWithTranskey.this)

						.setTitle("알림")
						.setMessage("선택하신 인증서를 USIM에 저장합니다. 계속하시겠습니까?")
						.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								copyCertToUsim();
							}
						})
						.setNegativeButton("NO", null)
						.show();
					} else {
						showToast("바인드 실패공통 /Vendor 코드 : " + resultCode.getResultCode() 
								+ "(" + resultCode.getResultCodeVendor() + ")");
					}
					break;
				case 3:
					// On success this makes the same bindService call as onOKButtonClick does for
					// an installed app, so the flow continues from there.
					if (resultCode.getResultCode() == 0) {
						// 라이브러리에 USIM 서비스 요청
						mSmartUsim.bindService(mServerAddress, mServerPort);
					} else {
						showToast("스마트인증앱이 설치되지 않았습니다.\n확인 후 이용해 주시기 바랍니다.[" + resultCode.getResultCode() + "]");
					}
					break;
			}
		}
	};
	private void showToast(final String message){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CopyCertToUsimWithTranskey.this,  message, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Runs after the user confirms, and again from onActivityResult when joinService returns
	 * RESULT_OK.
	 */
	private void copyCertToUsim() {
		boolean isPossible = false;
		String subjectRdn = null;
		Intent intent = null;
		XTopView topView = null;
		SmartUsimResultCode resultCode = null;
		topView = (XTopView)findViewById(R.id.top_view);
		intent = new Intent();
		
		isPossible = mSmartUsim.isPossibleService();
		
		if (isPossible) {
			subjectRdn = mSelectedData.getValue(7);
			// Subject, 선택된 인증서
			mCertificateDER = CoreWrapper.getExportRawSignCert(mSrcMediaID, subjectRdn);
			mKeyDER = CoreWrapper.getExportRawSignKey(mSrcMediaID, subjectRdn);
		
			// An empty export ends the attempt without finishing the activity.
			if (mCertificateDER.length < 1 || mKeyDER.length < 1) {
				topView.setDescription("인증서 파일 읽기에 실패하였습니다.");
				setResult(RESULT_PASSWD_FAIL, intent);
				return;
			}
			
			resultCode = mSmartUsim.writeCertUsim(mSmartPassword, mCertificateDER, mKeyDER, password);

			// Library codes map to result extras: success gives 6, 5002 gives 4, 5003 gives 5 and
			// any other failure gives 7. All are returned with RESULT_OK. For example, 5003 puts 5
			// into the intent, unbinds and finishes.
			if (resultCode.getResultCode() != 0) {
				// A wrong PIN returns with the binding still held, so the user can retry without
				// binding again.
				if ( resultCode.getResultCode() == 5001 ) {
					topView.setDescription(getString(R.string.message_password_pin_incorrect));
					return;
				} else if ( resultCode.getResultCode() == 5002 ) {
					intent.putExtra("xecure_smart_cert_mgr_result_key", 4);
				} else if ( resultCode.getResultCode() == 5003 ) {
					intent.putExtra("xecure_smart_cert_mgr_result_key", 5);
				} else {
					intent.putExtra("xecure_smart_cert_mgr_result_key", 7);
				}
			} else {
				intent.putExtra("xecure_smart_cert_mgr_result_key", 6);
			}
			
			setResult(RESULT_OK, intent);
			// unBind;
			endUnBind();
			finish();	// 액티비티 종료
		} else {
			
			resultCode = mSmartUsim.getLastError();
			// The vendor code is checked before the common codes, so a vendor code of 3001 always
			// leads to joinService, whatever the common code is.
			if (resultCode.getResultCodeVendor() == 3001) {
				// 스마트인증앱으로 로그인 할 필요가 있다.
				mSmartUsim.joinService(flag_JOIN);
			} else if (resultCode.getResultCode() == 3002) { // 보안카드앱의 업데이트가 필요한 경우
				endUnBind();
				showToast("스마트공인인증 앱 업데이트가 필요합니다.(" + resultCode.getResultCodeVendor() + ")");
				mSmartUsim.install();
			} else if (resultCode.getResultCode() == 3001) { // 타사 애플리케이션에서 보안카드 바인드 서비스를 요청한 경우 소멸
				showToast("허가되지 않은 앱이 접근하였습니다." + resultCode.getResultCode() + "(" + resultCode.getResultCodeVendor() + ")");
				endUnBind();
			} else {
				// 나머지 에러들은 바인드 해제
				showToast( resultCode.getResultCode() + "(" + resultCode.getResultCodeVendor() + ")");
				endUnBind();
			}
		}
		
	}
	
	/**
	 * Any exception from unbindService is logged and swallowed, including the one from a null
	 * mSmartUsim, so a release on teardown cannot crash the screen.
	 */
	private void endUnBind() {
		try {
			mSmartUsim.unbindService();
		} catch (Exception e) {
			XSLog.e("XecureSmart", e.getMessage());
		}
	}
	
	@Override
	public void finish() {
		// Each exit through finish, whether from too many tries or after a copy, passes both
		// secrets to the reset before closing.
		XUtil.resetByteArray(new byte[][]{mSmartPassword});
		XUtil.resetByteArray(new byte[][]{password});
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		if(mSmartUsim!=null){
			endUnBind();
		}
		// back버튼 할 경우에는 바인드된 라이브러리에 반드시 unbindService
		XUtil.resetByteArray(new byte[][]{mSmartPassword});
		XUtil.resetByteArray(new byte[][]{password});
		super.onBackPressed();
	}
	
	/**
	 * A binding the user left by declining the copy is released with the screen.
	 */
	@Override
	protected void onDestroy() {
		if(mSmartUsim!=null){
			endUnBind();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the TransKey util first, which lets keypad results be handled
		// before the request code is checked.
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
		switch(requestCode){
			case END_BIND:
				endUnBind();
				break;
			case flag_JOIN:
				if(resultCode == RESULT_OK) {
					copyCertToUsim();
				}
				break;
		}
	}
	
	/*TransKey*/
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();

	private final int MEDIA_DREAMSECURITY_USIM = 0;
	private final int MEDIA_RAONSECURE_USIM = 1;
	private int SELECT_BENDER;
	
	private final int DREAMSECURE = 0;
	private final int RAONSECURE = 1;
	
	private final int[] mTransKeyTextIds =  
		{R.id.smart_password_edittext, R.id.password_edittext};

	private final int[] mTransKeyTextStrings =  
		{R.string.smart_password, R.string.cert_password};

	private final int[] mTransKeyMaxLength = {150, 150};
	
	/**
	 * Case 0 fills the smart password and case 1 the certificate password. Cloning keeps the
	 * stored secret separate from the array the keypad passes in.
	 */
	@Override
	public void setTransKeyResult(int resultCode, byte[] resultValue)
	{
		switch(resultCode)
		{
		case 0 :
			if(resultValue != null)
			{
				mSmartPassword = resultValue.clone();
			}
			break;
		case 1 :
			if(resultValue != null)
			{
				password = resultValue.clone();
			}
			break;
		}
	}

	/**
	 * resultValue is ignored here. The secret is taken from the util's decrypted cipher data,
	 * using the same index mapping as the byte[] overload.
	 */
	@Override
	public void setTransKeyResult(int resultCode, String resultValue)
	{
		switch(resultCode)
		{
		case 0 :
			if(mTransKeyUtil.getDecryptCipherData() != null)
			{
				mSmartPassword = mTransKeyUtil.getDecryptCipherData().clone();
			}
			break;
		case 1 :
			if(mTransKeyUtil.getDecryptCipherData() != null)
			{
				password = mTransKeyUtil.getDecryptCipherData().clone();
			}
		}
	}

	@Override
	public void doNext()
	{	
		// onOKButtonClick never reads its View argument, so passing null is harmless. Its own
		// empty check still applies.
		boolean existResult = mTransKeyUtil.isResultsNotEmpty(mSmartPassword, password);
		if(existResult)
		{
			onOKButtonClick(null);
		}
	}
	/*End TransKey*/
}
