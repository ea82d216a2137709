package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;

/**
 * 루트 인증서의 주체자 정보와 검증 결과값을 보여주기 위한 Activity
 */
public class XecureSmartVerifyRoot extends Activity {
	/**
	 * 인자값으로 넘겨져야 하는 subjectDN값에 대한 intent key값
	 */
	public static final String mSubjectRDNKey = "verify_root_cert_subject_rdn_key";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_verify_root);
		
		// The same subject RDN is displayed and passed to verifyRootCert, and the string that call
		// returns is displayed as the hash value.
		String aSubjectRDN = getIntent().getStringExtra(mSubjectRDNKey);
		String aRootCertHash = verifyRootCert(aSubjectRDN);
		
		TextView aSubjectRDNView = (TextView)findViewById(R.id.cert_subject_rdn);
		aSubjectRDNView.setText(aSubjectRDN);
		
		TextView aHashView = (TextView)findViewById(R.id.hash_value);
		aHashView.setText(aRootCertHash);		
	}
	
	/**
	 * subjectRDN에 해당되는 인증서를 찾아 해당 값을 검사하는 코어 API를 호출해주는 함수
	 * @param aSubjectRDN 루트 인증서의 주체자영역
	 * @return 루트체인 검증에 대한 결과값
	 */
	private String verifyRootCert(String aSubjectRDN)
	{
		// The returned string goes to the view with no check applied.
		String aResult = CertMgr.getInstance().verifyRootCaCert(1, 14, aSubjectRDN);
		return aResult;
	}
}
