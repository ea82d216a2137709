/*
 * Runs a signing test that imports a certificate and key held as Base64 text, asks for the
 * certificate password in a separate activity, then signs the entered plain text as CMS and shows
 * the result. Pressing the top-right button calls onSignatureButton. It uses saveCertificate to
 * decode both strings, write them to a temp folder, import them through CertMgr into media
 * mMediaID and remove the files again. The subject DN returned by the import is kept in
 * mSubjectRDN. That DN is used to look up the certificate tree, to sign in onActivityResult, and
 * finally to delete the imported certificate. The steps report their outcome text in
 * mSignatureResult.
 */
package com.nortevia.xecure.ui.apitest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.SignEnvelopMgr;
import com.nortevia.xecure.keypad.SignCertPasswordWindowWithXK;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.ui.transkey.SignCertPasswordWindowWithTransKey;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class XSSSignatureWithByteArray extends Activity {
	
	/**
	 * Base64 text decoded in saveCertificate and written as signCert.der; its content reaches
	 * CertMgr only through that file.
	 */
	private final String mCertificateString = 
			"MIIFqDCCBJCgAwIBAgIDQDiTMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNVBAYTAmtyMRAwDgYDVQQKDAd5ZXNzaWduMRUwEwYDVQQLDAxBY2NyZWRpdGVkQ0ExHzAdBgNVBAMMFnllc3NpZ25DQS1UZXN0IENsYXNzIDMwHhcNMTYwMjAzMTUwMDAwWhcNMTYwMzA0MTQ1OTU5WjBtMQswCQYDVQQGEwJrcjEQMA4GA1UECgwHeWVzc2lnbjEUMBIGA1UECwwLcGVyc29uYWw0SUIxDzANBgNVBAsMBuuzuOygkDElMCMGA1UEAwwc7JWE67mgKCkwMDkwMDQ0MTYwMTA0MjY3MDI2OTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALe4IvN8W4AX6cPW4JOJLsPCNs5aHl4ZqbOyzbwvPwQpIIj4bDJGn5b0wU+3uLLNdjK0767jjyJNEYEXaQw+YLwlIpkBZoCJyz/bDHOllnfqI1hJU2YRH8TCBb1wiveGZr3lD1Aw7u5ge+AG/P/vkN6SLXBn2A/Ycp/hpyBCHpcCpEFH9LbZG80vaqs0vkLodzJ6wKCoqgSaItc0miCrlbZvSOmncDAA+vFTUpM+fdBa6bVCraV0C+ZLVf2E+DETxAzJPpoi62amp7dEmMGMve/lY46nd21c0jOIfAOF2iHcqSMlJitaR8WWMQD10kz9wn11aYwtG5BJY5AKjsKLT/kCAwEAAaOCAmUwggJhMIGTBgNVHSMEgYswgYiAFHD6fYPDRR8Umu/wKD4TjF27BQuUoW2kazBpMQswCQYDVQQGEwJLUjENMAsGA1UECgwES0lTQTEuMCwGA1UECwwlS29yZWEgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkgQ2VudHJhbDEbMBkGA1UEAwwSS2lzYSBUZXN0IFJvb3RDQSA2ggEIMB0GA1UdDgQWBBT1kPmeKEdIPsqUZGBd9dhKE2vxKjAOBgNVHQ8BAf8EBAMCBsAwfgYDVR0gAQH/BHQwcjBwBgkqgxqMmkUBAQQwYzAwBggrBgEFBQcCAjAkHiLHdAAgx3jJncEcspQAIMLc1djGqQAgx3jJncEcx4WyyLLkMC8GCCsGAQUFBwIBFiNodHRwOi8vc25vb3B5Lnllc3NpZ24ub3Iua3IvY3BzLmh0bTBlBgNVHREEXjBcoFoGCSqDGoyaRAoBAaBNMEsMBuyVhOu5oDBBMD8GCiqDGoyaRAoBAQEwMTALBglghkgBZQMEAgGgIgQgzQDk9GJZhb4ci9lzVJvKPCsrmdiMfe1vzpF+uZYWup8wdQYDVR0fBG4wbDBqoGigZoZkbGRhcDovL3Nub29weS55ZXNzaWduLm9yLmtyOjYwMjAvb3U9ZHAxN3AxMSxvdT1BY2NyZWRpdGVkQ0Esbz15ZXNzaWduLGM9a3I/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdDA8BggrBgEFBQcBAQQwMC4wLAYIKwYBBQUHMAGGIGh0dHA6Ly9zbm9vcHkueWVzc2lnbi5vci5rcjo0NjEyMA0GCSqGSIb3DQEBCwUAA4IBAQBgMUcAcDILL1rtdYwSQP/GvOzMqZgFCJzOqTGxFh6C1R0EFuTh+aW16UyGiHxzpDGwadMpInnAgUAEfXR5DF2qeDoj/K+zENUrp84gJJoASymBz3nKw/xvAWPK+0+hPiYHWDvhefpNmTiZoCr97mXOFFMjPl7bj5BcLessBh48kK+/g/aaEJKMBpn8Nf3OQZojEe8yMR9CxfKMuZsC/U4EtvzW1EUzBZooE6GUQdL2ErieXYtzTHFLj695KVpAVQ0f2pQSTpHD1JOZoOEAk8GpC0RAj3X9XHnU2LpFXf+7F+c0SJgnfDRrqsQMtzCbAodBzabX7PvXnLcV5ME4qda2";
	
	/**
	 * Base64 text decoded in saveCertificate and written as signPri.key next to the certificate
	 * file.
	 */
	private final String mKeyString = 
			"MIIFEDAaBggqgxqMmkQBDzAOBAjGP3M7zB+qAwICCAAEggTw5p++60pvP3U4QKuYKefiDFsT8cD7BWBFMJng6qvFnSxznV95WqyhX2aD/8BlYEWIuatPFC5Mb97SzUOs18+8bRXUeEjiaBQjZyGVwY675twceKM6kEjSbiBxiX6eY1hczGsfB/CYbSmZEBJnffEEC7xzYLunahYX6hy0t0A9mTycmAbwPtUl5qw/LLJ6OsH/ODxoU36uiFTTOrS2BNMScqzWorXiiPr4BvQzGOLOtpzUAScQKAEEdS2Aofffd/p/XkIQP6t0mdHRUAfXd3LE+2fbOZ1CMMFqwbWfnOpqVCB9ZkKYcmRO3qDMTRKPO5hVnbjHRDb3NUb8Ni9nQblgK22kxOS9aI8VCqqW4kTnsADnYrxeJCYLy28M989aXASNe2xH2nMti9E/93nQfg1WAvCuuHMUCcv5mW+ubAYFU2bannCvT+gsBo4+3DNyDAnf8MPBq2WAOMrlYDpkIGTtvJ+AlLYaUsutCWNUbMa4ISKf7J43FdA8drHPvnngO8h8JGKhk0yL/GO7BdpwejuumBhOL9zB+6ibIt3E4l/z0MuJnJrYiNIeASMofCKrGc4TYNEtGluI+xiXpW8ZORH1l/fmATDvxHDEf01FTXZPCERRsAbX/rai63nBVzfoOfILw4eu/+gTSANrNNEPMD2qZRPif4AU/lGrbrabJw6tGyiD/93ivlBZCMp8huIDdyVAm1vuuijXMffOCyft5mpSkVM1CSchZPYw2j0hShWDmwssmXvrRBoAuyRkxZfxuOAWcFRRbTqiL9jrgXRVY6R8n527IUIb7FQa1AefjqjuafCPkEOJiY0jq/M0Xtrhtt5N4JgLMEUgFGBYP4uHzPwNb0us0y+/BYQWuMD+zryYD1Z96EHPxKo381kvga8yZlBI5Aw8XjrUxBWNCmGYqBdcBld05UlFvCi0Yt7G4MUuHFfQiBlUu5uoJ0Ww5vrao0Fl9uybSNS3j4wQT4juHt5KYBQCaXN6rDOYgvvfVwYN7t6Wh9DiecwHxKYqKx6eYSAp4HqPeKQ6VJkNiLRAeP4nz+q2H9TecizBR/VqWek4bS1QOw+w5AUamo1XPjBgFScBGcl9LG6q1rekwb3jzhol2lGtzMFrd8GXOoHikCzy8JGAHKYXVG8jbUQFbJVOFsWm0rXcwCQmUvpSgZsTXmF0aGaiJQkh8bopLlQjxe+Wdq8DT6A0z67+BDZuUhUtFKdLdbyqdrYuRSBkJRwDQpXomlOzBHy+pXG9v0C3fY4D9spfofHgb3LkCHXwXbaffRSa3t+h9s70qNYP8BEpOExSRiznONUrVaU7qStx17JHQXy2s2JeiT+pgV+fIKTIgYdtUSx5/+IBJzc0YRjpw9+SbFlK0tHX4Vwro4bQDPWCkYIAuTmx15eNq3z49Xaoa41/vyyg68MM+gbOC/5+EQbYanHNOZizetADHW/k3q541kor35HI48utcgp6hAXv0beUJgVuWvpnDZWXM/fm5ArXPhc7HJcPWL+1mnrOd3OgACGFFmG90y11xIDjPKdxxax5gHDG18SdgquFjI8Wa0oiiGo21eT99G726XJG8qTn4O4rzIQDNVX2OPDbm3PGmkIairCaHXV/njnaJAO+NQmS4++MtBvEtRhtPreahUld94ukKc/NkA38/LXCUBGekxlvBe3Bebr9c2dTiheQlA5TDg==";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xss_signature_with_byte_array);
		
		// The activity's hash code is the session id handed to both signDataCMS calls, so it stays
		// fixed for the life of this instance.
		mSessionID = this.hashCode();
		
		mSignatureResult = (EditText)findViewById(R.id.signature_result_edittext);
    	
		Button signatureButton = (Button)findViewById(R.id.top_right_button);
    	signatureButton.setOnClickListener(new View.OnClickListener() {
    		
			public void onClick(View v) {
				onSignatureButton();
			}
		});
	}
	/**
	 * Imports the certificate, looks up its entry by subject DN and opens the password window;
	 * signing continues in onActivityResult. When the import fails nothing more happens here,
	 * since saveCertificate has already written its own message or returned silently.
	 */
	private void onSignatureButton() {
		int result = -1;
		String certificateInfo = null;
		XDetailData detailData = null;
		Intent intent = null;
		result = saveCertificate();
		if(result == 0) {
			// The query uses mMediaID and the subject DN from the import; a null or empty answer
			// means the certificate was not found.
			certificateInfo = CertMgr.getInstance().getCertTree(mMediaID, 2, 14, 5, mSubjectRDN, null);
			
			if(certificateInfo != null && !certificateInfo.isEmpty()) {
				// The tree text is wrapped so its values can be sent as an array extra to the
				// password window.
				detailData = new XDetailData(certificateInfo, 0);
				
				// The first enabled flag in EnvironmentConfig picks the password window: basic
				// input wins over TransKey, which wins over the Xecure keypad.
				if(EnvironmentConfig.mBasicKeyUsage) {
					intent = new Intent(this, SignCertPasswordWindow.class);
				} 
				else if(EnvironmentConfig.mMTransKeyUsage) {
					intent = new Intent(this, SignCertPasswordWindowWithTransKey.class);
				}
				else if(EnvironmentConfig.mXecureKeypadFullViewUsage || EnvironmentConfig.mXecureKeypadNormalViewUsage) {
					intent = new Intent(this, SignCertPasswordWindowWithXK.class);
				}
				intent.putExtra("call_mode_key", "call_mode_sign");
	            intent.putExtra("sign_cert_password_media_id_key", mMediaID);
				intent.putExtra("sign_cert_password_selected_cert_data_key", detailData.getValueArray());
				// This request code is the one onActivityResult checks before signing.
				startActivityForResult(intent, SignCertPasswordWindow.mSignCertPasswordWindowID);	
			}
			else {
				mSignatureResult.setText("[Fail to find certificate (" + mSubjectRDN + ").]");
			}
		}
	}
	/**
	 * Returns 0 only when the decoded certificate and key were written and CertMgr returned a
	 * non-empty subject DN, which is stored in mSubjectRDN; every other path returns -1. The km
	 * arrays stay null here, so the km files are never written and kmCertPath and kmKeyPath reach
	 * the import as null.
	 */
	private int saveCertificate() {
		int result = -1;
		
		byte[] certificateDER = null;
		byte[] keyDER = null;
		byte[] kmCertificateDER = null;
		byte[] kmKeyDER = null;
		
		File dir = null;
		File certFile = null;
		File keyFile = null;
		File kmCertFile = null;
		File kmKeyFile = null;
		
		FileOutputStream fosCert = null;
		FileOutputStream fosKey = null;
		FileOutputStream fosKmCert = null;
		FileOutputStream fosKmKey = null;
		
		String certPath = null;
		String keyPath = null;
		String kmCertPath = null;
		String kmKeyPath = null;
		String path = null;
		boolean mkdir = false;
		
		// A null decode of either string ends the method with -1 and no message.
		certificateDER = Base64.decode(mCertificateString);
		keyDER = Base64.decode(mKeyString);
		
		if(certificateDER == null || keyDER == null) {
			return result;
		}
		// Files go under a temp folder in the app's files directory; the folder is created only
		// when missing, and a failed mkdir stops the import.
		path = getFilesDir() + "/temp";
		certPath = path + "/signCert.der";
		keyPath = path + "/signPri.key";
		dir = new File(path);
		if(!dir.exists()) {
			mkdir = dir.mkdir();
			if(mkdir == false) {
				mSignatureResult.setText("[Fail to make directory.]");
				return result;
			}
		}
		try {
			certFile = new File(path, "signCert.der");
			keyFile = new File(path, "signPri.key");
			fosCert = new FileOutputStream(certFile);
			fosKey = new FileOutputStream(keyFile);
			fosCert.write(certificateDER);
			fosKey.write(keyDER);
			// Key management files are written only when both km arrays are present.
			if(kmCertificateDER != null && kmKeyDER != null) {
				kmCertPath = path + "/kmCert.der";
				kmKeyPath = path + "/kmPri.key";
				kmCertFile = new File(path, "kmCert.der");
				kmKeyFile = new File(path, "kmPri.key");
				fosKmCert = new FileOutputStream(kmCertFile);
				fosKmKey = new FileOutputStream(kmKeyFile);
				fosKmCert.write(kmCertificateDER);
				fosKmKey.write(kmKeyDER);
			}
		}
		catch(FileNotFoundException e) {
			mSignatureResult.setText("[Fail to find File.]");
			return result;
		}
		catch (IOException e) {
			mSignatureResult.setText("[Fail to write File.]");
			return result;
		}
		finally {
			// Streams are closed before the import so the files are complete when CertMgr reads
			// them; a close failure returns -1 even if writing worked.
			try {
	             if (fosCert != null) fosCert.close();
	             if (fosKey != null) fosKey.close();
	             if (fosKmCert != null) fosKmCert.close();
	             if (fosKmKey != null) fosKmKey.close();
	        } 
			catch (IOException e) {
				mSignatureResult.setText("[Fail to close File.]");
				return result;
			}
		}
		
		// The import reads the files by path, so they must still exist when this call runs.
		mSubjectRDN = CertMgr.getInstance().importCertSubjectDN(mMediaID, certPath, keyPath, kmCertPath, kmKeyPath);
		if(mSubjectRDN != null && !mSubjectRDN.isEmpty()) {
			result = 0;
		}
		else {
			mSignatureResult.setText("[Fail to importCertSubjectDN.]");
		}
		// Files and folder are removed whether the import succeeded or not, once the import call
		// has returned.
		certFile.delete();
		keyFile.delete();
		if(kmCertificateDER != null && kmKeyDER != null) {
			kmCertFile.delete();
			kmKeyFile.delete();
		}
		dir.delete();
		return result;
	}

	/**
	 * Handles the password window's reply: on RESULT_OK it signs the plain text field with the
	 * stored subject DN and shows the CMS output or a failure message. Whatever the outcome, when
	 * a subject DN is held it then deletes that certificate from the media.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		int result = 0;
		byte[] password = null;
		byte[] randomValue = null;
		String encryptedData = null;
		
		String signData = null;
		String plainText = null;
		TextView plainTextEdittext = null;
		SignEnvelopMgr signEnvelopMgr = null;
		
    	if(requestCode == SignCertPasswordWindow.mSignCertPasswordWindowID && resultCode == RESULT_OK) {
    		signEnvelopMgr = new SignEnvelopMgr();
    		plainTextEdittext = (TextView)findViewById(R.id.plaintext_edittext);
    		plainText = plainTextEdittext.getText().toString();
    		
    		// With TransKey encryption the window returns a random value and encrypted data
    		// instead of a raw password, and the signDataCMS form taking both is used.
    		if(EnvironmentConfig.mMTransKeyEncryptionUsage) {
    			randomValue = data.getByteArrayExtra("sign_cert_password_random_value_key");
         		encryptedData = data.getStringExtra("sign_cert_password_encrypted_data_key");
         		
         		signData = signEnvelopMgr.signDataCMS(mSessionID, mXaddr, mMediaID, mSubjectRDN, randomValue, encryptedData, plainText, mOption);
    		}
    		else {
	        	password = data.getByteArrayExtra("sign_cert_password_password_key");
	        	// A password of zero or one byte is not used, which leaves signData null and shows
	        	// the failure text.
	        	if(password != null && password.length > 1) {
	        		signData = signEnvelopMgr.signDataCMS(mSessionID, mXaddr, mMediaID, mSubjectRDN, password, plainText, mSearchCondition, mOption);	
	        	}
    		}
        	if(signData != null && !signData.isEmpty()) {
        		mSignatureResult.setText(signData);
        	}
        	else {
        		mSignatureResult.setText("[Fail to signature.]");
        	}
    	}
    	else if(requestCode == SignCertPasswordWindow.mSignCertPasswordWindowID && resultCode == RESULT_CANCELED) {
    		mSignatureResult.setText("[Signature cancel.]");
    	}
    	else {
    		// Any other request code or result code lands here.
    		mSignatureResult.setText("[Fail to verify password.]");
    	}
        
        if(mSubjectRDN != null && !mSubjectRDN.isEmpty()) {
			// A non-zero return replaces the signature or status text with the delete failure
			// message.
			result = CertMgr.getInstance().deleteCertificateWithSubjectDN(mMediaID, 3, mSubjectRDN);
			if(result != 0) {
				mSignatureResult.setText("[Fail to delete certificate.]");
			}
		}
    }
	/**
	 * Set in onCreate and passed to both signDataCMS calls.
	 */
	private long mSessionID = 0;
	/**
	 * The media used for import, tree lookup, signing and deletion; mSearchCondition and mOption
	 * pass straight to signDataCMS.
	 */
	private int mMediaID = 101;
	private int mSearchCondition = 14;
	private int mOption = 512;
	
	/**
	 * Set by saveCertificate and read by lookup, signing and deletion; it keeps the last import's
	 * DN until the next button press overwrites it.
	 */
	private String mSubjectRDN = null;
	/**
	 * Passed unchanged to both signDataCMS calls.
	 */
	private String mXaddr = "sign-server.example:20443:20999";
	
	private EditText mSignatureResult = null;
}
