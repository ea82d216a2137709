package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XUtil;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Certificate store operations on the media of CoreWrapper: listing, import, delete, password
 * and owner checks, password change and root check. Int results are 0 on success; failures set
 * the process-wide error.
 */
public class CertMgr {
	private static CertMgr mInstance = null;

	public static synchronized CertMgr getInstance() {
		if (mInstance == null) {
			mInstance = new CertMgr();
		}
		return mInstance;
	}

	/**
	 * The media of a group ("\t\n"-separated): group 0 is the trusted store 1, group 100 the SD card
	 * 101, group 400 the token 401, group 1400 app data 1401.
	 */
	public String getMediaList(int pMediaGroup, int pOption1, int pOption2) {
		CoreWrapper.resetError();
		int aMediaID = pMediaGroup + 1;
		return CoreWrapper.getMediaDir(aMediaID) == null ? "" : aMediaID + "\t\n";
	}

	/**
	 * Records of one medium. Kind 0 lists the root certificates of the trusted store, kind 1 its
	 * other certificates; search condition 14 keeps the certificate whose subject DN is pFilter, 25
	 * drops expired certificates. Format 5 gives summary records, 0 detail records.
	 */
	public String getCertTree(int pMediaID, int pKind, int pSearchCondition, int pFormat, String pFilter, String pLast) {
		CoreWrapper.resetError();
		StringBuilder aResult = new StringBuilder();
		for (File aFile : CoreWrapper.listCertFiles(pMediaID)) {
			try {
				byte[] aDer = CoreWrapper.readFile(aFile);
				X509CertificateHolder aCert = new X509CertificateHolder(aDer);
				if (pMediaID == 1 && (pKind == 0) != CoreWrapper.isSelfSigned(aCert)) {
					continue;
				}
				if (pSearchCondition == 14 && !CoreWrapper.getDN(aCert.getSubject()).equals(pFilter)) {
					continue;
				}
				if (pSearchCondition == 25 && "2".equals(CoreWrapper.getState(aCert.getNotAfter()))) {
					continue;
				}
				aResult.append(CoreWrapper.getCertRecord(aDer, pFormat));
			} catch (IOException e) {
				CoreWrapper.setError(CoreWrapper.ERR_BAD_CERT, "읽을 수 없는 인증서가 있습니다.");
			}
		}
		return aResult.toString();
	}

	/**
	 * Imports a DER certificate and its NPKI key file into a user medium: 0, or -1 on failure.
	 */
	public int importCert(int pMediaID, String pOption1, String pOption2, String pOption3, String pCertPath,
			String pKeyPath, String pOption4, String pOption5) {
		return importCertSubjectDN(pMediaID, pCertPath, pKeyPath, null, null) == null ? -1 : 0;
	}

	/**
	 * Imports a certificate and key, with the key-management pair when given, and answers the
	 * subject DN, or null on failure.
	 */
	public String importCertSubjectDN(int pMediaID, String pCertPath, String pKeyPath, String pKmCertPath, String pKmKeyPath) {
		CoreWrapper.resetError();
		try {
			byte[] aCert = CoreWrapper.readFile(new File(pCertPath));
			File aStored = CoreWrapper.storeCert(pMediaID, aCert, CoreWrapper.readFile(new File(pKeyPath)));
			if (pKmCertPath != null && pKmKeyPath != null) {
				CoreWrapper.writeFile(new File(aStored.getParentFile(), "kmCert.der"), CoreWrapper.readFile(new File(pKmCertPath)));
				CoreWrapper.writeFile(new File(aStored.getParentFile(), "kmPri.key"), CoreWrapper.readFile(new File(pKmKeyPath)));
			}
			return CoreWrapper.getDN(new X509CertificateHolder(aCert).getSubject());
		} catch (Exception e) {
			CoreWrapper.setError(CoreWrapper.ERR_FILE, "인증서를 가져올 수 없습니다.");
			return null;
		}
	}

	public int deleteCertificateWithSubjectDN(int pMediaID, int pCertType, String pSubjectDN) {
		CoreWrapper.resetError();
		File aFile = CoreWrapper.findCert(pMediaID, pSubjectDN);
		if (aFile == null) {
			return CoreWrapper.getErrCode();
		}
		return CoreWrapper.deleteCert(pMediaID, aFile) ? 0 : CoreWrapper.setError(CoreWrapper.ERR_FILE, "인증서를 삭제할 수 없습니다.");
	}

	public int verifyPassword(int pMediaID, int pSearchCondition, String pSubjectDN, String pPassword) {
		return verifyPassword(pMediaID, pSearchCondition, pSubjectDN, pPassword.getBytes(StandardCharsets.UTF_8));
	}

	public int verifyPassword(int pMediaID, int pSearchCondition, String pSubjectDN, byte[] pPassword) {
		CoreWrapper.resetError();
		return CoreWrapper.verifyPassword(pMediaID, pSubjectDN, pPassword);
	}

	/**
	 * verifyPassword with the password a keypad encrypted for the screen's random value.
	 */
	public int verifyPassword(int pMediaID, String pSubjectDN, byte[] pRandomValue, String pEncryptedPassword) {
		byte[] aPassword = CoreWrapper.decryptPassword(pRandomValue, pEncryptedPassword);
		return aPassword == null ? wrongPassword() : verifyPassword(pMediaID, 14, pSubjectDN, aPassword);
	}

	private static int wrongPassword() {
		return CoreWrapper.setError(CoreWrapper.ERR_WRONG_PASSWORD, "인증서 비밀번호가 올바르지 않습니다.");
	}

	public int verifyCertOwner(int pMediaID, int pSearchCondition, String pSubjectDN, String pPassword, String pVid) {
		return verifyCertOwner(pMediaID, pSearchCondition, pSubjectDN, pPassword.getBytes(StandardCharsets.UTF_8),
				pVid.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Checks that pVid, the owner's identification number, is the one the certificate was issued
	 * for.
	 */
	public int verifyCertOwner(int pMediaID, int pSearchCondition, String pSubjectDN, byte[] pPassword, byte[] pVid) {
		CoreWrapper.resetError();
		PrivateKeyInfo aKey = CoreWrapper.openKey(pMediaID, pSubjectDN, pPassword);
		if (aKey == null) {
			return CoreWrapper.getErrCode();
		}
		byte[] aCert = CoreWrapper.getExportRawSignCert(pMediaID, pSubjectDN);
		if (!CoreWrapper.checkVid(aCert, CoreWrapper.getVidRandom(aKey), pVid)) {
			return CoreWrapper.setError(CoreWrapper.ERR_VID, "본인확인에 실패하였습니다.");
		}
		return 0;
	}

	/**
	 * verifyCertOwner with the password and number a keypad encrypted for the screen's random
	 * value.
	 */
	public int verifyCertOwner(int pMediaID, String pSubjectDN, byte[] pRandomValue, String pEncryptedPassword, String pEncryptedVid) {
		byte[] aPassword = CoreWrapper.decryptPassword(pRandomValue, pEncryptedPassword);
		byte[] aVid = CoreWrapper.decryptPassword(pRandomValue, pEncryptedVid);
		return aPassword == null || aVid == null ? wrongPassword() : verifyCertOwner(pMediaID, 14, pSubjectDN, aPassword, aVid);
	}

	/**
	 * changePassword with the passwords a keypad encrypted for the screen's random value.
	 */
	public int changePassword(int pMediaID, String pSubjectDN, byte[] pRandomValue, String pEncryptedOld, String pEncryptedNew) {
		byte[] aOld = CoreWrapper.decryptPassword(pRandomValue, pEncryptedOld);
		byte[] aNew = CoreWrapper.decryptPassword(pRandomValue, pEncryptedNew);
		return aOld == null || aNew == null ? wrongPassword() : changePassword(pMediaID, pSubjectDN, aOld, aNew);
	}

	public int changePassword(int pMediaID, String pSubjectDN, String pOldPassword, String pNewPassword) {
		return changePassword(pMediaID, pSubjectDN, pOldPassword.getBytes(StandardCharsets.UTF_8),
				pNewPassword.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Re-encrypts the key under the new password, so the old one no longer opens it.
	 */
	public int changePassword(int pMediaID, String pSubjectDN, byte[] pOldPassword, byte[] pNewPassword) {
		CoreWrapper.resetError();
		PrivateKeyInfo aKey = CoreWrapper.openKey(pMediaID, pSubjectDN, pOldPassword);
		if (aKey == null) {
			return CoreWrapper.getErrCode();
		}
		try {
			File aKeyFile = new File(CoreWrapper.findCert(pMediaID, pSubjectDN).getParentFile(), CoreWrapper.mKeyFileName);
			CoreWrapper.writeFile(aKeyFile, CoreWrapper.encryptKey(aKey, pNewPassword));
			return 0;
		} catch (IOException e) {
			return CoreWrapper.setError(CoreWrapper.ERR_FILE, "비밀번호를 변경할 수 없습니다.");
		}
	}

	/**
	 * Has the CA at pCAAddr:pCAPort issue a certificate for a new key pair on the registered
	 * reference number and authorization code, and stores both on pMediaID, the key under
	 * pPassword (the token PIN on 401). 0, or the error code with the CA's message.
	 */
	public int requestCertificate(int pMediaID, byte[] pPassword, String pCAAddr, int pCAPort, String pRefNum, String pAuthCode) {
		CoreWrapper.resetError();
		AsymmetricCipherKeyPair aKeyPair = ICCardMgr.generateKeyPair();
		try {
			byte[] aCert = ICCardMgr.requestCertificate(aKeyPair, new X500Name("C=KR,CN=" + pRefNum), pCAAddr, pCAPort, pRefNum, pAuthCode);
			return CoreWrapper.storeCert(pMediaID, aCert, PrivateKeyInfoFactory.createPrivateKeyInfo(aKeyPair.getPrivate()), pPassword);
		} catch (Exception e) {
			return CoreWrapper.setError(CoreWrapper.ERR_VERIFY, e.getMessage());
		}
	}

	/**
	 * The SHA-1 fingerprint (hex) of a root certificate of the trusted store whose signature checks
	 * with its own key; "" with the error set otherwise.
	 */
	public String verifyRootCaCert(int pMediaID, int pSearchCondition, String pSubjectRDN) {
		CoreWrapper.resetError();
		byte[] aCert = CoreWrapper.getExportRawSignCert(pMediaID, pSubjectRDN);
		try {
			if (aCert.length == 0 || !CoreWrapper.isSelfSigned(new X509CertificateHolder(aCert))) {
				CoreWrapper.setError(CoreWrapper.ERR_VERIFY, "루트 인증서 검증에 실패하였습니다.");
				return "";
			}
		} catch (IOException e) {
			CoreWrapper.setError(CoreWrapper.ERR_BAD_CERT, "루트 인증서를 읽을 수 없습니다.");
			return "";
		}
		SHA1Digest aDigest = new SHA1Digest();
		byte[] aHash = new byte[aDigest.getDigestSize()];
		aDigest.update(aCert, 0, aCert.length);
		aDigest.doFinal(aHash, 0);
		return XUtil.asHex(aHash);
	}
}
