package com.nortevia.xecure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.crypto.SignEnvelopMgr;
import com.nortevia.xecure.keypad.SignCertPasswordWindowWithXK;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.ui.crypto.SignMessageConfirm;
import com.nortevia.xecure.ui.transkey.SignCertPasswordWindowWithTransKey;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.BlockerActivity;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The engine's face to web pages (JavaScript interface "XecureWeb") and to the sample screens.
 * The methods block while they ask the user through screens, so call them off the UI thread.
 */
public class XecureSmart {
	/**
	 * The medium whose user certificates the certificate manager and signing use first (SD card).
	 */
	public static int mDefaultMediaID = 101;

	private static XecureSmart mInstance = null;

	public static synchronized XecureSmart getInstance() {
		if (mInstance == null) {
			mInstance = new XecureSmart();
		}
		return mInstance;
	}

	/**
	 * Signs pData after the user confirms it, with the first user certificate of mDefaultMediaID
	 * whose issuer CN is in pCANameList (comma-separated) and its password asked through the
	 * password window for the keypad in use, opened again while tries are left below
	 * pPasswdTryLimit. Answers the Base64 CMS signature, "" when canceled or failed.
	 */
	@JavascriptInterface
	public String SignDataCMS(String pXgateAddr, String pCANameList, String pData, int pOption, String pDesc, int pPasswdTryLimit) {
		Context aContext = XApplication.getContext();
		Intent aConfirm = new Intent(aContext, SignMessageConfirm.class).putExtra(SignMessageConfirm.mPlainMessageKey, pData);
		if (BlockerActivityUtil.startBlockerActivity(aContext, aConfirm).getResultCode() != Activity.RESULT_OK) {
			return "";
		}
		XDetailData aCert = null;
		for (XDetailData aData : XDetailDataParser.parse(CertMgr.getInstance().getCertTree(mDefaultMediaID, 2, 25, 5, "", null), 3)) {
			if (aCert == null && Arrays.asList(pCANameList.split(",")).contains(XUtil.getCNFromRDN(aData.getValue(3)))) {
				aCert = aData;
			}
		}
		if (aCert == null) {
			CoreWrapper.setError(CoreWrapper.ERR_CERT_NOT_FOUND, "서명할 인증서가 없습니다.");
			return "";
		}
		Class<?> aWindow = EnvironmentConfig.mBasicKeyUsage ? SignCertPasswordWindow.class
				: (EnvironmentConfig.mMTransKeyUsage ? SignCertPasswordWindowWithTransKey.class : SignCertPasswordWindowWithXK.class);
		for (int aTries = 0; aTries < pPasswdTryLimit; aTries += EnvironmentConfig.m_P_assW_ordTryLimit) {
			Intent aTarget = new Intent(aContext, aWindow).putExtra(SignCertPasswordWindow.mCallModeKey, SignCertPasswordWindow.mCallModeSign)
					.putExtra(SignCertPasswordWindow.mMediaIDKey, mDefaultMediaID)
					.putExtra(SignCertPasswordWindow.mSelectedCertDataKey, aCert.getValueArray());
			BlockerActivityResult aResult = BlockerActivityUtil.startBlockerActivity(aContext,
					new Intent(aContext, BlockerActivity.class).putExtra(BlockerActivity.mTargetKey, aTarget));
			Intent aAnswer = aResult.getData();
			if (aResult.getResultCode() == Activity.RESULT_OK && aAnswer != null) {
				String aSignature = aAnswer.hasExtra(SignCertPasswordWindow.mE_ncryptedDataKey)
						? new SignEnvelopMgr().signDataCMS(-1, pXgateAddr, mDefaultMediaID, aCert.getValue(2),
								aAnswer.getByteArrayExtra(SignCertPasswordWindow.mRandomValueKey),
								aAnswer.getStringExtra(SignCertPasswordWindow.mE_ncryptedDataKey), pData, pOption)
						: new SignEnvelopMgr().signDataCMS(-1, pXgateAddr, mDefaultMediaID, aCert.getValue(2),
								aAnswer.getByteArrayExtra(SignCertPasswordWindow.m_P_assW_ordKey), pData, 14, pOption);
				return aSignature == null ? "" : aSignature;
			}
			if (aResult.getResultCode() != SignCertPasswordWindow.RESULT_PASSWD_FAIL) {
				break;
			}
		}
		return "";
	}

	/**
	 * Checks a signature made by SignDataCMS with the certificate it carries and answers the
	 * signed text; "" with the error set when it does not verify.
	 */
	@JavascriptInterface
	public String VerifySignedData(String pSignedData, int pOption, String pCertificate) {
		CoreWrapper.resetError();
		try {
			CMSSignedData aSigned = new CMSSignedData(Base64.decode(pSignedData));
			for (SignerInformation aSigner : aSigned.getSignerInfos().getSigners()) {
				X509CertificateHolder aCert = (X509CertificateHolder) aSigned.getCertificates().getMatches(aSigner.getSID()).iterator().next();
				if (!aSigner.verify(new BcRSASignerInfoVerifierBuilder(new DefaultCMSSignatureAlgorithmNameGenerator(),
						new DefaultSignatureAlgorithmIdentifierFinder(), new DefaultDigestAlgorithmIdentifierFinder(),
						new BcDigestCalculatorProvider()).build(aCert))) {
					throw new Exception("signature");
				}
			}
			return new String((byte[]) aSigned.getSignedContent().getContent(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			CoreWrapper.setError(CoreWrapper.ERR_VERIFY, "전자서명 검증에 실패하였습니다.");
			return "";
		}
	}

	/**
	 * pMessage encrypted under the session with the XGate at pXgateAddr ("host:xgatePort:webPort"),
	 * opened when there is none and only with a gateway whose certificate an authority of
	 * pCANameList issued, in the form the web application takes as q. "" on failure.
	 */
	@JavascriptInterface
	public String BlockEncEx(String pXgateAddr, String pPath, String pMessage, String pMethod, String pCANameList) {
		return SessionMgr.getInstance().blockEncrypt(pXgateAddr, pCANameList, pMessage);
	}

	/**
	 * The text of an answer the web application encrypted under the session; "" on failure.
	 */
	@JavascriptInterface
	public String BlockDec(String pXgateAddr, String pCipherText) {
		return SessionMgr.getInstance().blockDecrypt(pXgateAddr, pCipherText);
	}
}
