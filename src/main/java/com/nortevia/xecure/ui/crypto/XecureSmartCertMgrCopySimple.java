package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lumensoft.icrp.KSICRProtocol;
import com.nortevia.sample.R;
import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.XSLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 모바일 웹보안을 위한 인증서 발급(간편인증) 화면에서는 단순히 인증번호만 생성해 표시해주기만 합니다. <br />
 * 추가적으로 가져오기(import) 과정은 1, 2 과정을 사용자 모르게 모두 완료해 주고<br />
 * 인증서 가져오기 과정의 성공/실패 만을 사용자에게 알려주면 될 것입니다.<br />
 */
public class XecureSmartCertMgrCopySimple extends Activity {
	public static final int mXecureSmartCertMgrCopySimpleID = 72700;
	private ProgressDialog mProgressDialog = null;
	private KSICRProtocol mKSICRProtocol = null;
	private Handler mHandler = null;
	// 아래 변수는 인증기관으로 부터 받는 각 과정에 대한 응답값을 저장시켜 놓습니다.
	private String mResultCode = null;
	private String mResultMessage = null;
	private String mCertificateNumber = null;

    /*
	 * 인증서 발급 서버로 부터 인증번호(Certification Number)를 발급 받습니다.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crypto_xecure_smart_cert_mgr_copy_simple);
		Button aImportButton = null;

		// ICRP를 사용하여 인증서를 요청합니다.
        mKSICRProtocol = new KSICRProtocol("203.0.113.10", 10500);

		aImportButton = (Button) findViewById(R.id.top_right_button);
		aImportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				importCertificate(pView);
			}
		});

        // Turns worker-thread message codes into the result returned to the caller. Codes 2 and 3
        // keep their value, but 4 to 7 become 5 to 8. Every branch returns RESULT_OK with the
        // outcome in "xecure_smart_result_key", dismisses the dialog if it exists and finishes.
        // The dialog is still null when message 7 comes from onCreate.
        mHandler = new Handler() {
            public void handleMessage(Message pMessage) {
	            Intent aIntent = XecureSmartCertMgrCopySimple.this.getIntent();
	          	// 인증서 생성(Certificate Created)
                if (pMessage.what == 2) {
	                aIntent.putExtra("xecure_smart_result_key", 2); // 2 : import 성공
	            	setResult(RESULT_OK, aIntent);
	                if (mProgressDialog != null) {
		            	mProgressDialog.dismiss();
	                }
	            	finish();
                }
	        	// 인증서 가져오지(Certificate Importing Failed.)
                else if (pMessage.what == 3) {
	            	aIntent.putExtra("xecure_smart_result_key", 3); // 3 : import 실패
	            	setResult(RESULT_OK, aIntent);
	            	if (mProgressDialog != null) {
		            	mProgressDialog.dismiss();
		            }
	            	finish();
                }
	        	// 인증서 저장에 실패(Certificate saving failed.)
                else if (pMessage.what == 4) {
	            	aIntent.putExtra("xecure_smart_result_key", 5); // 5 : 인증서 저장 실패
	            	setResult(RESULT_OK, aIntent);
	            	if (mProgressDialog != null) {
		            	mProgressDialog.dismiss();
		            }
	            	finish();
                }
	        	// 인증서 폴더 생성 실패(Certificate directory creating failed.)
                else if (pMessage.what == 5) {
	            	aIntent.putExtra("xecure_smart_result_key", 6); // 6 : 디렉토리 생성 실패
	            	setResult(RESULT_OK, aIntent);
	            	if (mProgressDialog != null) {
		            	mProgressDialog.dismiss();
		            }
		        	finish();
                }
	        	// 인증서 가져오기 실패(Certificate import failed.)
                else if (pMessage.what == 6) {
	            	aIntent.putExtra("xecure_smart_result_key", 7); // 7 : import 실패
	            	setResult(RESULT_OK, aIntent);
	            	if (mProgressDialog != null) {
		            	mProgressDialog.dismiss();
		            }
		        	finish();
                }
	        	// 인증번호 생성 실패(Certificate number creating failed.)
                else if (pMessage.what == 7) {
	            	aIntent.putExtra("xecure_smart_result_key", 8); // 8 : create cert. number 실패
	            	setResult(RESULT_OK, aIntent);
	            	if (mProgressDialog != null) {
		            	mProgressDialog.dismiss();
		            }
		        	finish();
                }
            }
        };
        
        // Runs after mHandler is assigned, because a failed request posts message 7 through it,
        // and off the UI thread, because the request goes over the network.
        new Thread(new Runnable() {
            public void run() {
                getCertificateNumber();
            }
        }).start();
    }

    // 인증서를 발급 받기 위해 인증번호를 생성하고 UI에 표시합니다.
    private void getCertificateNumber() {
        Hashtable<?, ?> aMessageHashtable = new Hashtable<Object, Object>();
        final TextView aTextView = (TextView) findViewById(R.id.simple_cnum);

		// 인증번호를 요청 합니다.
        aMessageHashtable = mKSICRProtocol.import1();
        mResultCode = (String) aMessageHashtable.get("CODE");
        mResultMessage = (String) aMessageHashtable.get("MESSAGE");
        mCertificateNumber = (String) aMessageHashtable.get("RANDOMNUMBER");

        // Only "SC200" counts as success. Any other code finishes the screen with result 8.
        if (mResultCode.equals("SC200")) {
			XSLog.d(this.getClass().getName() + "::import1 (Create cnum) Success "
                    + "[ResultCode : ResultMsg] [" + mResultCode + " : " + mResultMessage
                    + "]");
            runOnUiThread(new Runnable() {
                public void run() {
                    aTextView.setText("인증번호 : " + mCertificateNumber);
                }
            });
        } else {
            // 인증번호 생성 실패 메시지를 전송합니다.
            mHandler.sendMessage(mHandler.obtainMessage(7));
        }
    }

	private void importCertificate(View pView) {

		// The thread is created first so the cancel listener below can refer to it.
		final Thread aImportThread = new Thread(new ImportRunnable());

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(this.getString(R.string.xecure_smart_cert_mgr_copy_copying));
		mProgressDialog.setMessage("인증번호 : " + mCertificateNumber);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		// Cancelling only interrupts the thread. It sets no result and sends no message.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (aImportThread.isAlive()) {
					aImportThread.interrupt();
				}
			}
		});
		mProgressDialog.show();

		// Starts after show(), so the dialog exists before any handler message tries to dismiss
		// it.
		aImportThread.start();
	}

	/**
	 * Runs off the UI thread. It reports only by posting codes to mHandler, which acts on the main
	 * thread.
	 */
	private class ImportRunnable implements Runnable {

		@Override
		public void run() {
			File aTempDir = null;
			File aTempUserCert = null;
			File aTempUserKey = null;
			FileOutputStream aCert = null;
			FileOutputStream aKey = null;
			String aCertPath = null;
			String aKeyPath = null;
			String aSofoPath = null;

			// aCertPath and aKeyPath must name the same files as the File objects created below,
			// because importCert reads them by path.
			aSofoPath = XApplication.getContext().getFilesDir() + "/temp";
			aCertPath = aSofoPath + "/SignCert.der";
			aKeyPath = aSofoPath + "/SignPri.key";

            // Without a certificate number nothing runs and no message is sent, so the dialog
            // stays until it is cancelled.
            if (mCertificateNumber != null) {
				try {
					byte[] aUserCert = null;
					byte[] aUserKey = null;
					int aResult = 0;
					Hashtable<?, ?> aMessageHashtable = new Hashtable<Object, Object>();

					// Only "SC201" is treated as success. Any other code posts message 6, which
					// becomes result 7.
					aMessageHashtable = mKSICRProtocol.import2();
					mResultCode = (String) aMessageHashtable.get("CODE");
					mResultMessage = (String) aMessageHashtable.get("MESSAGE");

					// 인증서 가져오기 성공 (Certificate import successful.)
					if (mResultCode.equals("SC201")) {
						XSLog.d(this.getClass().getName()
								+ "::import2 (Import Cert) Success "
								+ "[ResultCode : ResultMsg] [" + mResultCode
								+ " : " + mResultMessage + "]");

						aUserCert = (byte[]) aMessageHashtable.get("CERT");
						aUserKey = (byte[]) aMessageHashtable.get("KEY");

						aTempDir = new File(aSofoPath);
						// 폴더가 존재하지 않는 다면
						if (!aTempDir.exists()) {
							boolean aMkdirResult = false;
	
							// mkdir creates only the last level. If it fails, message 5 (result 6)
							// is posted, and the finally block still runs with null streams.
							aMkdirResult = aTempDir.mkdir();
							XSLog.d(this.getClass().getName() + "::Make directory result : "
                                    + aMkdirResult);
							if (!aMkdirResult) {
								mHandler.sendMessage(mHandler.obtainMessage(5));
								return;
							}
						}

						aTempUserCert = new File(aSofoPath, "SignCert.der");
						aTempUserKey = new File(aSofoPath, "SignPri.key");
						aCert = new FileOutputStream(aTempUserCert);
						aKey = new FileOutputStream(aTempUserKey);
						// Both files must be written before importCert reads them back by path.
						aCert.write(aUserCert);
						aKey.write(aUserKey);

						// 임시로 저장한 .der 형태의 인증서와 개인키를 가져옵니다.
						aResult = CertMgr.getInstance().importCert(101, null,
								null, null, aCertPath, aKeyPath,
                                null, null);
						// Only -1 counts as failure (message 3). Every other value posts message
						// 2.
						XSLog.d(this.getClass().getName() + "::importCert result : "
                                + aResult);

						// 결과에 따라 실패/성공 메시지를 전송합니다.
						if (aResult == -1) {
							mHandler.sendMessage(mHandler.obtainMessage(3));
						} else {
							mHandler.sendMessage(mHandler.obtainMessage(2));
						}

						// 사용한 파일은 모두 삭제해 줍니다.
						aTempUserCert.delete();
						aTempUserKey.delete();
						// The directory delete succeeds only if both file deletes succeeded and it
						// is empty.
						aTempDir.delete();
					} else {
						XSLog.d(this.getClass().getName()
								+ "::import2 (Import Cert) Fail "
								+ "[ResultCode : ResultMsg] [" + mResultCode
								+ " : " + mResultMessage + "]");
						// import 과정 실패 메시지를 전송합니다.
						mHandler.sendMessage(mHandler.obtainMessage(6));
					}
				} catch (IOException e) {
					// Covers failures to open or write either file. The temporary files are not
					// deleted on this path.
					XSLog.e("Could not write file");
					// 인증서 저장 실패
					mHandler.sendMessage(mHandler.obtainMessage(4));
				} finally {
					// A failure to close also posts message 4 (result 5).
					try {
						if (aCert != null) {
							aCert.close();
						}
						if (aKey != null) {
							aKey.close();
						}
					} catch (IOException e) {
						XSLog.e("Could not close file");
						// 인증서 저장 실패
						mHandler.sendMessage(mHandler.obtainMessage(4));
					}
				}
			}
		}
	}
}
