/*
 * Copies a chosen signing certificate and its private key from a local medium onto a USIM through
 * the SmartUsim service. onCreate shows the certificate passed in the intent. The OK button checks
 * the certificate password with CertMgr, then creates a SmartUsim instance, checks membership and
 * installation, and either installs or binds. The listener handles the results that come back
 * later: a successful bind with request code 1 asks the user to confirm and then runs
 * copyCertToUsim, which exports the DER certificate and key and writes them with the PIN. The
 * caller gets RESULT_OK with an integer under xecure_smart_cert_mgr_result_key, or
 * RESULT_PASSWD_FAIL. The binding is released with endUnBind before each outcome that closes the
 * screen, and on back and destroy.
 */
package com.nortevia.xecure.usim;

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

import java.util.ArrayList;
import java.util.HashMap;

public class CopyCertToUsim extends Activity {

	public static final int mXecureSmartCopyCertoUsimID = 130000;
	private SmartUsim mSmartUsim = null;
	/**
	 * Counts wrong certificate passwords for this screen instance; onOKButtonClick closes the
	 * screen once the count reaches EnvironmentConfig.mPasswordTryLimit.
	 */
	private int mPasswordTryCount = 0;
	private XDetailData mSelectedData;
	/**
	 * The certificate password is kept as a String for verifyPassword and as bytes in
	 * mPasswordBytes for writeCertUsim.
	 */
	private String mPassword = null;
	private byte[] mPasswordBytes = null;
	/**
	 * USIM PIN bytes from the smart password field, passed to writeCertUsim.
	 */
	private byte[] mSmartPassword = null;
	/**
	 * Source medium of the certificate, used for both password verification and export.
	 */
	private int mSrcMediaID;
	/**
	 * Created when the activity is constructed on the main thread, so showToast can post UI work
	 * from SmartUsim callbacks.
	 */
	public Handler mHandler = new Handler();
	XTopView mTopView = null;
	
	/**
	 * Endpoint handed to bindService, both right after the installation check and when the
	 * listener gets request code 3 with result 0.
	 */
	private final String serverAddress = "203.0.113.45";
	private final int serverPort = 25189;
	
	/**
	 * Request codes handled in onActivityResult; flag_JOIN matches the 102 passed to joinService.
	 */
	private final int END_BIND = 101;
	private final int flag_JOIN = 102;
	

	/**
	 * Set when the password limit is reached or export fails; the value 2 differs from RESULT_OK
	 * (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_PASSWD_FAIL = 2;

	public static final String mMediaIDKey = "sign_cert_password_media_id_key";
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String mPasswordKey = "sign_cert_password_password_key";

	/**
	 * XDetailData is built with type 0, and the indexes below point into that layout: 7 is the
	 * subject, also the name passed to verifyPassword and the export calls, while 4 and 6 feed the
	 * two detail lines.
	 */
	private int mDetailDataType = 0;
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;
	// 내보낸 인증서와 개인키 (DER)
	private static byte[] mCertificateDER = null;
	private static byte[] mKeyDER = null;
	private XCoreUtil mCoreUtil = new XCoreUtil();
	protected static final int PINCODE_LOCK_ERROR = 0;
	
	private int MEDIA_DREAMSECURITY_USIM; // 드림시큐리티 USIM등록.
	private int MEDIA_RAONSECURE_USIM; // 라온시큐어 USIM등록
	/**
	 * SELECT_BENDER starts at 0, which equals DREAMSECURE, so onOKButtonClick takes the first
	 * getInstance branch unless the spinner listener has changed it.
	 */
	private int SELECT_BENDER; // 선택된 USIM 벤더.
	
	private final int DREAMSECURE = 0;
	private final int RAONSECURE = 1;



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.usim_cert_copy);

		// Defaults to 1 when the caller passes no media ID.
		mSrcMediaID = getIntent().getIntExtra("mSrcMediaID", 1);
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);

		ImageView icon = (ImageView) findViewById(R.id.icon);
		TextView mainMsg = (TextView) findViewById(R.id.main_msg);
		TextView subMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView subMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// Index 0 holds a status code; any value other than 0, 1 or 2 leaves the layout's default
		// icon.
		if ("0".equals(mSelectedData.getValue(0)))
			icon.setImageResource(R.drawable.cert_state_normal);
		else if ("1".equals(mSelectedData.getValue(0)))
			icon.setImageResource(R.drawable.cert_state_update);
		else if ("2".equals(mSelectedData.getValue(0)))
			icon.setImageResource(R.drawable.cert_state_revoke);

		mainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		subMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : "
				+ mSelectedData.getValue(mDetailDataCertIssuerKey));
		subMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : "
				+ mSelectedData.getValue(mDetailDataCertToKey));
		
		// 매체 선택 스피너는 사용하지 않으므로 숨긴다.
		if( EnvironmentConfig.mUsimUse )
		{
			// Zero-sized layout params collapse the space that INVISIBLE alone would still
			// reserve.
			findViewById(R.id.select_media).setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			findViewById(R.id.select_media).setVisibility(View.INVISIBLE);
		}

		else
		{
			findViewById(R.id.select_media).setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			findViewById(R.id.select_media).setVisibility(View.INVISIBLE);
		}

		Button okButton = (Button) findViewById(R.id.top_right_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});

	}
	
	
	/**
	 * Builds a one-item selector; positions are compared with MEDIA_DREAMSECURITY_USIM (0) and
	 * MEDIA_RAONSECURE_USIM (1) to set SELECT_BENDER, so with one item only position 0 can be
	 * chosen.
	 */
	private void setSpinner() {
		
		MEDIA_DREAMSECURITY_USIM = 0;
		MEDIA_RAONSECURE_USIM = 1;

		Spinner selectStorage = (Spinner) findViewById(R.id.select_media);
		ArrayList<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item = new HashMap<String, Object>();

		item.put("image", R.drawable.usim_dream);
		item.put("text", "유심(드림)");

		itemList.add(item);

		SpinnerAdapter adapter = new ImageTextSpinnerAdapter(this, itemList);
		selectStorage.setAdapter(adapter);
		selectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				if(position == MEDIA_DREAMSECURITY_USIM)
				{
					SELECT_BENDER = DREAMSECURE;
				}
				else if(position == MEDIA_RAONSECURE_USIM)
				{
					SELECT_BENDER = RAONSECURE;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
	}


	private void onOKButtonClick(View v) {
		
		mTopView = (XTopView) findViewById(R.id.top_view);
		EditText smartPasswordEditText = (EditText) findViewById(R.id.smart_password_edittext);
		EditText passwordEditText = (EditText) findViewById(R.id.password_edittext);

		// Cleared before verifying, ahead of the lastErrMsg read on failure.
		mCoreUtil.resetError();

		// String.getBytes uses the platform default charset; the PIN and password bytes go to
		// writeCertUsim exactly as entered.
		mSmartPassword = ((TextView) smartPasswordEditText).getText().toString().getBytes();
		mPassword = ((TextView) passwordEditText).getText().toString();
		mPasswordBytes = ((TextView) passwordEditText).getText().toString().getBytes();
		// If either field is empty, the method stops here without verifying and without counting a
		// try.
		if (mPassword.length() == 0 || mSmartPassword.length == 0) {
			mTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		} 
		else 
		{
			CertMgr certMgr = CertMgr.getInstance();
			long i = certMgr.verifyPassword(mSrcMediaID, 14, mSelectedData.getValue(mDetailDataCertSubjectKey),
					mPassword);

			// A nonzero result means verification failed, so the field is cleared and the count
			// rises; with a limit of 3, the third wrong password sets RESULT_PASSWD_FAIL and
			// finishes.
			if (i != 0) {
				mTopView.setDescription(mCoreUtil.lastErrMsg());

				mPassword = "";
				passwordEditText.setText("");

				if (++mPasswordTryCount >= EnvironmentConfig.mPasswordTryLimit) {
					setResult(RESULT_PASSWD_FAIL);
					finish();
				}
			} 

			else 
			{
				
				// Releases any binding left from an earlier tap before a new instance replaces it.
				if(mSmartUsim != null)
				{
					endUnBind();
					mSmartUsim = null;
				}

				if( SELECT_BENDER == DREAMSECURE )
				{
					// Dream Security USIM bender member.
					mSmartUsim = SmartUsim.getInstance(this, smartUsimListener,
							"www.vendor.example", "cpCode", 2);
				}

				else if( SELECT_BENDER == RAONSECURE )
				{
					// Raon Secure USIM bender member.
					mSmartUsim = SmartUsim.getInstance(this, smartUsimListener,
							"www.vendor.example", "cpCode", 1);
				}

				// A non-member continues only when the last error code is 2001; any other code
				// ends here with a toast.
				boolean isMember = mSmartUsim.isMember();
				if (!isMember) {
					SmartUsimResultCode userResult = mSmartUsim.getLastError();
					if (userResult.getResultCode() != 2001) {
						showToast("서비스 불가능 사용자"+userResult.getResultCode()+"/"+userResult.getResultCodeVendor());
						return;
					}
				}
				// Only one of install or bindService is started per tap; a bind reported with
				// request code 1 and result 0 opens the confirmation dialog.
				boolean isInstall = mSmartUsim.isInstalled();
				if (!isInstall) {
					mSmartUsim.install();
				} else {
					mSmartUsim.bindService(serverAddress, serverPort);
				}
			}
		}
	}

	public SmartUsimListener smartUsimListener = new SmartUsimListener() {

		@Override
		public void onSmartUsimResult(int requestCode, SmartUsimResultCode data) {

			// Request code 1 with result 0 asks for confirmation and copies on YES; NO keeps the
			// binding until back or destroy releases it. Request code 3 with result 0 binds. Other
			// results only show a toast.
			switch (requestCode) {
			case 1:
				if (data.getResultCode() == 0) {
					new AlertDialog.Builder(CopyCertToUsim.this).setTitle("알림")
							.setMessage("선택하신 인증서를 USIM에 저장합니다. 계속하시겠습니까?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									copyCertToUsim();
								}
							}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();

				} else {
					showToast("바인드 실패공통 /Vendor 코드 : " + data.getResultCode() + "(" + data.getResultCodeVendor() + ")");
				}
				break;
			case 3:
				if (data.getResultCode() == 0) {
					// 라이센스 서버리스트는 발급받은 서버의 리스트를 기입한다.
					mSmartUsim.bindService(serverAddress,serverPort);
				} else {
					showToast("스마트인증앱이 설치되지 않았습니다.\n확인 후 이용해 주시기 바랍니다.\n[" + data.getResultCode() + "]");
				}
				break;
			}
		}

	};

	public void showToast(final String message) {

		// Posting to mHandler keeps Toast creation on the main thread, whatever thread calls
		// showToast.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(CopyCertToUsim.this, message, Toast.LENGTH_LONG).show();

			}
		});
	}

	/**
	 * Runs after the confirmation dialog or a successful join result, with mSmartUsim already
	 * created by onOKButtonClick.
	 */
	private void copyCertToUsim() {
		boolean isPossible = false;
		isPossible = mSmartUsim.isPossibleService();
		
		Intent intent = new Intent();
		
		if (isPossible) {
			// Index 7 is the same subject value as mDetailDataCertSubjectKey.
			String subjectRdn = mSelectedData.getValue(7);
			
			mCertificateDER = CoreWrapper.getExportRawSignCert(mSrcMediaID, subjectRdn);
			mKeyDER = CoreWrapper.getExportRawSignKey(mSrcMediaID, subjectRdn);
			
			// An empty export keeps the screen open with a message; RESULT_PASSWD_FAIL reaches the
			// caller only if the screen later finishes without another setResult.
			if (mCertificateDER.length < 1 || mKeyDER.length < 1) {
				mTopView.setDescription("인증서 파일 읽기에 실패하였습니다.");
				setResult(RESULT_PASSWD_FAIL, intent);
				return;
			}

			// The write result maps to the result key as follows: 0 gives 6, 5002 gives 4, 5003
			// gives 5 and any other nonzero code gives 7, each followed by unbinding and
			// finishing. 5001 shows the PIN message and keeps the screen and binding so the user
			// can retry.
			SmartUsimResultCode aResultCode = mSmartUsim.writeCertUsim(mSmartPassword, mCertificateDER, mKeyDER, mPasswordBytes);
			if (aResultCode.getResultCode() != 0) {
				if (aResultCode.getResultCode() == 5001) {
					mTopView.setDescription(getString(R.string.message_password_pin_incorrect));
				} else if (aResultCode.getResultCode() == 5002) {
					intent.putExtra("xecure_smart_cert_mgr_result_key", 4);
					this.setResult(RESULT_OK, intent);
					endUnBind();
					finish();
				} else if (aResultCode.getResultCode() == 5003) {
					intent.putExtra("xecure_smart_cert_mgr_result_key", 5);
					this.setResult(RESULT_OK, intent);
					endUnBind();
					finish();
				} else {
					intent.putExtra("xecure_smart_cert_mgr_result_key", 7);
					this.setResult(RESULT_OK, intent);
					endUnBind();
					finish();
				}
			} else {

				intent.putExtra("xecure_smart_cert_mgr_result_key", 6);
				this.setResult(RESULT_OK, intent);
				endUnBind();
				finish();
			}

		} else {
			// The vendor code is checked first: a vendor code of 3001 starts joinService with 102,
			// and a RESULT_OK for that in onActivityResult runs this method again. Result code
			// 3002 unbinds and reinstalls, while result code 3001 and any other code unbind after
			// a toast.
			SmartUsimResultCode suResult = mSmartUsim.getLastError();

			if (suResult.getResultCodeVendor() == 3001) {
				mSmartUsim.joinService(102);
			}
			else if (suResult.getResultCode() == 3002) {
				endUnBind();
				showToast("스마트공인인증 앱 업데이트가 필요합니다.("+suResult.getResultCodeVendor()+")");
				mSmartUsim.install();
			}

			else if (suResult.getResultCode() == 3001) {
				showToast("허가되지 않은 앱이 접근하였습니다."+suResult.getResultCode()+"("+suResult.getResultCodeVendor()+")");
				endUnBind();
			} else {
				showToast(suResult.getResultCode()+"("+suResult.getResultCodeVendor()+")");
				endUnBind();
			}
		}
	}
	
	
	
	
	/**
	 * Any exception from unbindService is logged and swallowed so the back, destroy and finishing
	 * paths still complete.
	 */
	private void endUnBind(){
		try {
			mSmartUsim.unbindService();
		} catch (Exception e) {
			XSLog.e(e.getMessage());
		}
	}




	public void onBackPressed() {
		if(mSmartUsim != null)
			endUnBind();
		finish();
	}

	/**
	 * A binding the user left by declining the copy is released with the screen.
	 */
	@Override
	protected void onDestroy() {
		if(mSmartUsim != null)
			endUnBind();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// flag_JOIN with RESULT_OK retries the copy, END_BIND releases the binding, and other
		// request codes are ignored.
		switch (requestCode) {
		case flag_JOIN:
			if (resultCode == Activity.RESULT_OK) {
				copyCertToUsim();
			}
			break;
		case END_BIND:
			endUnBind();
			break;
		}

	}
}
