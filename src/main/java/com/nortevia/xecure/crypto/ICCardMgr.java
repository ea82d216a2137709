package com.nortevia.xecure.crypto;

import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;

/**
 * Certificates on an NFC security token (IC card), through TokenControl. The copy and request
 * calls answer text that starts with "0000" on success, else the token's or the CA's message.
 */
public class ICCardMgr {
	/**
	 * One list record (format 5 summary, 0 detail) of a certificate read from the card; "" when it
	 * cannot be read.
	 */
	public String makeCertificateListFromByteArray(byte[] pCertificate, int pFormat) {
		try {
			return CoreWrapper.getCertRecord(pCertificate, pFormat);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Checks the certificate's password, then writes the certificate and its key into the card's
	 * next slot after the card's PIN.
	 */
	public String copyCertToICCard(IsoDep pIsoDep, byte[] pPin, XDetailData pCert, byte[] pPassword, int pSrcMediaID,
			byte pPriKeyLength, byte pPubKeyLength, byte pSaveCertType, String pHost, int pPort) {
		String aSubjectDN = pCert.getValue(7);
		PrivateKeyInfo aKey = CoreWrapper.openKey(pSrcMediaID, aSubjectDN, pPassword);
		if (aKey == null) {
			return CoreWrapper.getErrCode() + " " + CoreWrapper.getErrMsg();
		}
		try {
			return pushCertificate(pIsoDep, pPin, pSaveCertType, CoreWrapper.getExportRawSignCert(pSrcMediaID, aSubjectDN), aKey.getEncoded());
		} catch (Exception e) {
			return "9999 " + e.getMessage();
		}
	}

	public String copyCertToICCardWithTranskey(IsoDep pIsoDep, byte[] pPin, XDetailData pCert, int pSrcMediaID, byte pPriKeyLength,
			byte pPubKeyLength, byte pSaveCertType, byte[] pRandomValue, String pEncryptedPassword, String pHost, int pPort) {
		byte[] aPassword = CoreWrapper.decryptPassword(pRandomValue, pEncryptedPassword);
		if (aPassword == null) {
			return CoreWrapper.ERR_WRONG_PASSWORD + " 인증서 비밀번호가 올바르지 않습니다.";
		}
		return copyCertToICCard(pIsoDep, pPin, pCert, aPassword, pSrcMediaID, pPriKeyLength, pPubKeyLength, pSaveCertType, pHost, pPort);
	}

	/**
	 * Makes a key pair for the card, has the CA at pCAAddr:pCAPort issue its certificate for the
	 * registered reference number and authorization code, and writes both into the card.
	 */
	public String requestICCardCertificate(IsoDep pIsoDep, byte[] pPin, byte pPriKeyLength, byte pKeyType, byte pPubKeyLength,
			byte pSaveCertType, int pCAPort, String pCAAddr, String pRefNum, String pAuthCode, int pOption, String pCAName,
			String pRAName, int pCAType, byte pCertType, String pHost, int pPort) {
		try {
			AsymmetricCipherKeyPair aKeyPair = generateKeyPair();
			byte[] aCert = requestCertificate(aKeyPair, new X500Name("C=KR,O=" + pCAName + ",CN=" + pRefNum), pCAAddr, pCAPort, pRefNum, pAuthCode);
			return pushCertificate(pIsoDep, pPin, pSaveCertType, aCert, PrivateKeyInfoFactory.createPrivateKeyInfo(aKeyPair.getPrivate()).getEncoded());
		} catch (Exception e) {
			return "9999 " + e.getMessage();
		}
	}

	static AsymmetricCipherKeyPair generateKeyPair() {
		RSAKeyPairGenerator aGenerator = new RSAKeyPairGenerator();
		aGenerator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
		return aGenerator.generateKeyPair();
	}

	/**
	 * The certificate the CA at pCAAddr:pCAPort issues for pSubject and the key pair's public key
	 * on a registered reference number and authorization code; throws with the CA's message when
	 * it refuses.
	 */
	static byte[] requestCertificate(AsymmetricCipherKeyPair pKeyPair, X500Name pSubject, String pCAAddr, int pCAPort, String pRefNum,
			String pAuthCode) throws Exception {
		byte[] aRequest = new PKCS10CertificationRequestBuilder(pSubject, SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pKeyPair.getPublic()))
				.build(new BcRSAContentSignerBuilder(new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA"),
						new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")).build(pKeyPair.getPrivate())).getEncoded();
		String aUrl = "http://" + pCAAddr + ":" + pCAPort + "/ca/issue?ref=" + URLEncoder.encode(pRefNum, "UTF-8") + "&code="
				+ URLEncoder.encode(pAuthCode, "UTF-8");
		return Base64.decode(new String(XUtil.httpRequest(aUrl, Base64.encodeToString(aRequest).getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8));
	}

	/**
	 * The certificates the card holds, slot 1 first; empty when it cannot be read.
	 */
	public List<byte[]> getCertificates(IsoDep pIsoDep) {
		List<byte[]> aResult = new ArrayList<byte[]>();
		TokenControl aToken = new TokenControl(pIsoDep);
		if (aToken.Connect()) {
			int aCount = transmit(aToken, "GET_CERTIFICATE_LIST", null).getInt("CERT_COUNT");
			for (int aSlot = 1; aSlot <= aCount; aSlot++) {
				Bundle aRequest = new Bundle();
				Bundle aResponse = new Bundle();
				aRequest.putString("REQUEST_ACTION", "GET_CERTIFICATE");
				aRequest.putInt("CERTIFICATE_INDEX", aSlot);
				aToken.Transmit(aRequest, aResponse);
				aResult.add(aResponse.getByteArray("CERTIFICATE"));
			}
			aToken.Disconnect();
		}
		return aResult;
	}

	/**
	 * The SHA256withRSA signature of pData made by the card with the key it holds in slot pSlot,
	 * after its PIN; null with the card's error set.
	 */
	public byte[] sign(IsoDep pIsoDep, byte[] pPin, int pSlot, byte[] pData) {
		TokenControl aToken = new TokenControl(pIsoDep);
		if (!aToken.Connect()) {
			CoreWrapper.setError(CoreWrapper.ERR_TOKEN, "보안토큰에 연결할 수 없습니다.");
			return null;
		}
		try {
			Bundle aResponse = transmit(aToken, "VERIFY_PIN", pPin);
			if (aResponse.getString("RESULT_CODE").equals("0000")) {
				Bundle aRequest = new Bundle();
				aRequest.putString("REQUEST_ACTION", "SIGN");
				aRequest.putInt("CERTIFICATE_INDEX", pSlot);
				aRequest.putByteArray("DATA", pData);
				aResponse = new Bundle();
				aToken.Transmit(aRequest, aResponse);
			}
			if (aResponse.getString("RESULT_CODE").equals("0000")) {
				return aResponse.getByteArray("SIGNATURE");
			}
			CoreWrapper.setError(CoreWrapper.ERR_TOKEN, aResponse.getString("ERROR_MESSAGE"));
			return null;
		} finally {
			aToken.Disconnect();
		}
	}

	private String pushCertificate(IsoDep pIsoDep, byte[] pPin, byte pCertType, byte[] pCert, byte[] pKey) {
		TokenControl aToken = new TokenControl(pIsoDep);
		if (!aToken.Connect()) {
			return "9999 보안토큰에 연결할 수 없습니다.";
		}
		try {
			Bundle aResponse = transmit(aToken, "GET_CERTIFICATE_LIST", null);
			int aSlot = aResponse.getInt("CERT_COUNT") + 1;
			if (aResponse.getString("RESULT_CODE").equals("0000")) {
				aResponse = transmit(aToken, "VERIFY_PIN", pPin);
			}
			if (aResponse.getString("RESULT_CODE").equals("0000")) {
				Bundle aRequest = new Bundle();
				aRequest.putString("REQUEST_ACTION", "PUSH_CERTIFICATE");
				aRequest.putInt("CERTIFICATE_INDEX", aSlot);
				aRequest.putByte("CERTIFICATE_TYPE", pCertType);
				aRequest.putInt("CERTIFICATE_LENGTH", pCert.length);
				aRequest.putByteArray("CERTIFICATE", pCert);
				aRequest.putByteArray("PRIVATE_KEY", pKey);
				aResponse = new Bundle();
				aToken.Transmit(aRequest, aResponse);
			}
			return aResponse.getString("RESULT_CODE").equals("0000") ? "0000 IC카드 " + aSlot + "번에 인증서를 저장하였습니다."
					: aResponse.getString("RESULT_CODE") + " " + aResponse.getString("ERROR_MESSAGE");
		} finally {
			aToken.Disconnect();
		}
	}

	private static Bundle transmit(TokenControl pToken, String pAction, byte[] pPin) {
		Bundle aRequest = new Bundle();
		Bundle aResponse = new Bundle();
		aRequest.putString("REQUEST_ACTION", pAction);
		aRequest.putByteArray("PIN", pPin);
		pToken.Transmit(aRequest, aResponse);
		return aResponse;
	}
}
