package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.XUtil;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The secure sessions with XGate gateways, one per address "host:xgatePort:webPort". A session
 * starts with the gateway's certificate, whose issuer must be in the caller's CA list and have
 * signed it with its certificate in the trusted store; the client sends a fresh SEED key
 * encrypted under it, and data then goes SEED/CBC under that key. These sessions are anonymous
 * SSL: no user certificate.
 */
public class SessionMgr {
	private static SessionMgr mInstance = null;
	private final Map<String, Session> mSessions = new LinkedHashMap<String, Session>();

	private static class Session {
		String mID;
		byte[] mKey;
		String mConnectTime;
		byte[] mServerCert;
	}

	public static synchronized SessionMgr getInstance() {
		if (mInstance == null) {
			mInstance = new SessionMgr();
		}
		return mInstance;
	}

	/**
	 * The session with the gateway, opened when there is none; null with the error set when the
	 * gateway cannot be reached or its certificate's issuer is not in pCANameList (CN values,
	 * comma-separated), did not sign it with its certificate in the trusted store, or the
	 * certificate is outside its validity period.
	 */
	synchronized Session openSession(String pXgateAddr, String pCANameList) {
		if (mSessions.containsKey(pXgateAddr)) {
			return mSessions.get(pXgateAddr);
		}
		String[] aAddress = pXgateAddr.split(":");
		String aBaseUrl = "http://" + aAddress[0] + ":" + aAddress[1] + "/xgate/";
		try {
			Session aSession = new Session();
			aSession.mServerCert = Base64.decode(new String(XUtil.httpRequest(aBaseUrl + "cert", null), StandardCharsets.UTF_8));
			X509CertificateHolder aCert = new X509CertificateHolder(aSession.mServerCert);
			String aIssuerCN = IETFUtils.valueToString(aCert.getIssuer().getRDNs(BCStyle.CN)[0].getFirst().getValue());
			if (!Arrays.asList(pCANameList.split(",")).contains(aIssuerCN) || !isTrusted(aCert)) {
				CoreWrapper.setError(CoreWrapper.ERR_VERIFY, "신뢰하지 않는 인증기관의 서버 인증서입니다.");
				return null;
			}
			aSession.mKey = new byte[16];
			new SecureRandom().nextBytes(aSession.mKey);
			PKCS1Encoding aCipher = new PKCS1Encoding(new RSAEngine());
			aCipher.init(true, PublicKeyFactory.createKey(aCert.getSubjectPublicKeyInfo()));
			byte[] aWrapped = aCipher.processBlock(aSession.mKey, 0, aSession.mKey.length);
			aSession.mID = new String(XUtil.httpRequest(aBaseUrl + "session", Base64.encodeToString(aWrapped).getBytes(StandardCharsets.UTF_8)),
					StandardCharsets.UTF_8).trim();
			aSession.mConnectTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			mSessions.put(pXgateAddr, aSession);
			return aSession;
		} catch (Exception e) {
			CoreWrapper.setError(CoreWrapper.ERR_VERIFY, "XGate와 세션을 맺지 못했습니다. " + e.getMessage());
			return null;
		}
	}

	/**
	 * True when pCert is inside its validity period and a certificate of the trusted store (media
	 * 1) issued it.
	 */
	private static boolean isTrusted(X509CertificateHolder pCert) throws IOException {
		if (!pCert.isValidOn(new Date())) {
			return false;
		}
		for (File aFile : CoreWrapper.listCertFiles(1)) {
			if (CoreWrapper.isIssuedBy(pCert, new X509CertificateHolder(CoreWrapper.readFile(aFile)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * IV || SEED/CBC of pData under the session key.
	 */
	static byte[] seal(Session pSession, byte[] pData) throws Exception {
		byte[] aIV = new byte[16];
		new SecureRandom().nextBytes(aIV);
		byte[] aCipher = CoreWrapper.seedCBC(true, pSession.mKey, aIV, pData);
		byte[] aResult = Arrays.copyOf(aIV, 16 + aCipher.length);
		System.arraycopy(aCipher, 0, aResult, 16, aCipher.length);
		return aResult;
	}

	static byte[] open(Session pSession, byte[] pData) throws Exception {
		return CoreWrapper.seedCBC(false, pSession.mKey, Arrays.copyOf(pData, 16), Arrays.copyOfRange(pData, 16, pData.length));
	}

	/**
	 * The text as the gateway takes it: "&lt;session id&gt;:" and Base64 of the sealed text; "" with the
	 * error set on failure.
	 */
	public String blockEncrypt(String pXgateAddr, String pCANameList, String pMessage) {
		CoreWrapper.resetError();
		Session aSession = openSession(pXgateAddr, pCANameList);
		try {
			return aSession == null ? "" : aSession.mID + ":" + Base64.encodeToString(seal(aSession, pMessage.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			CoreWrapper.setError(CoreWrapper.ERR_VERIFY, "암호화에 실패하였습니다.");
			return "";
		}
	}

	public String blockDecrypt(String pXgateAddr, String pCipherText) {
		CoreWrapper.resetError();
		Session aSession;
		synchronized (this) {
			aSession = mSessions.get(pXgateAddr);
		}
		try {
			String[] aParts = pCipherText.split(":", 2);
			return new String(open(aSession, Base64.decode(aParts[1])), StandardCharsets.UTF_8);
		} catch (Exception e) {
			CoreWrapper.setError(CoreWrapper.ERR_VERIFY, "복호화에 실패하였습니다.");
			return "";
		}
	}

	synchronized Session getSession(String pXgateAddr) {
		return mSessions.get(pXgateAddr);
	}

	/**
	 * The id of the session with the gateway as a number (the gateway gives it in hex), -1 when
	 * there is none.
	 */
	public synchronized long getSessionID(String pXgateAddr) {
		Session aSession = mSessions.get(pXgateAddr);
		return aSession == null ? -1 : Long.parseUnsignedLong(aSession.mID, 16);
	}

	/**
	 * Type 1 records: address, session id, user ("" for an anonymous session).
	 */
	public synchronized String getSessionList() {
		StringBuilder aResult = new StringBuilder();
		for (Map.Entry<String, Session> aEntry : mSessions.entrySet()) {
			aResult.append(CoreWrapper.join(new String[] { aEntry.getKey(), aEntry.getValue().mID, "" })).append("\t\n");
		}
		return aResult.toString();
	}

	/**
	 * A type 2 record: "0" (anonymous SSL), connect time, server certificate subject, user
	 * certificate subject ("").
	 */
	public synchronized String getSessionDetail(String pXgateAddr) {
		Session aSession = mSessions.get(pXgateAddr);
		try {
			return CoreWrapper.join(new String[] { "0", aSession.mConnectTime,
					CoreWrapper.getDN(new X509CertificateHolder(aSession.mServerCert).getSubject()), "" }) + "\t\n";
		} catch (Exception e) {
			CoreWrapper.setError(CoreWrapper.ERR_CERT_NOT_FOUND, "세션이 없습니다.");
			return "";
		}
	}

	/**
	 * The gateway's certificate as a type 0 record.
	 */
	public synchronized String getSessionServerCert(String pXgateAddr) {
		try {
			return CoreWrapper.getCertRecord(mSessions.get(pXgateAddr).mServerCert, 0);
		} catch (Exception e) {
			CoreWrapper.setError(CoreWrapper.ERR_CERT_NOT_FOUND, "세션이 없습니다.");
			return "";
		}
	}

	/**
	 * The user certificate of the session as a type 0 record; an anonymous session has none, so
	 * its record has only empty values.
	 */
	public String getSessionClientCert(String pXgateAddr) {
		return "$$$$$$$$$$\t\n";
	}

	public synchronized int deleteSession(String pXgateAddr) {
		return mSessions.remove(pXgateAddr) == null ? CoreWrapper.setError(CoreWrapper.ERR_CERT_NOT_FOUND, "세션이 없습니다.") : 0;
	}
}
