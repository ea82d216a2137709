package com.nortevia.xecure.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.nortevia.xecure.XApplication;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * The certificate engine. Certificates live in files: the trusted store (media 1) is a folder of
 * DER certificates; user certificates on the SD card (101), in app data (1401) and in the software
 * PKCS#11 token (401) follow the NPKI layout NPKI/&lt;issuer O&gt;/USER/&lt;subject CN&gt;/ with
 * signCert.der and signPri.key, the key a KISA seedCBCWithSHA1 EncryptedPrivateKeyInfo. Keys in
 * the token are encrypted under the token PIN instead of the certificate password. Every call
 * sets one process-wide error that XCoreUtil reads.
 */
public class CoreWrapper {
	public static final int ERR_CERT_NOT_FOUND = 22000001;
	public static final int ERR_WRONG_PASSWORD = 22000002;
	public static final int ERR_FILE = 22000003;
	public static final int ERR_BAD_CERT = 22000004;
	public static final int ERR_TOKEN = 22000005;
	public static final int ERR_VERIFY = 22000006;
	/** The password is right but the certificate is outside its validity period. */
	public static final int ERR_VALIDITY = 22000015;
	public static final int ERR_VID = 22000020;

	public static final String mCertFileName = "signCert.der";
	public static final String mKeyFileName = "signPri.key";

	private static final String mSeedCBCWithSHA1 = "1.2.410.200004.1.15";
	private static final String mVidRandomOID = "1.2.410.200004.10.1.1.3";
	private static final String mIdentifyDataOID = "1.2.410.200004.10.1.1";
	private static final String mPrefName = "xecure_smart";
	private static final String mExternalPathKey = "external_path";

	private static int mErrCode = 0;
	private static String mErrMsg = "";
	private static byte[] mTokenPin = null;

	// ---------------------------------------------------------------- error state

	public static synchronized void resetError() {
		mErrCode = 0;
		mErrMsg = "";
	}

	/**
	 * Sets the error and returns its code, so callers can write "return setError(...)".
	 */
	public static synchronized int setError(int pCode, String pMsg) {
		mErrCode = pCode;
		mErrMsg = pMsg;
		return pCode;
	}

	public static synchronized int getErrCode() {
		return mErrCode;
	}

	public static synchronized String getErrMsg() {
		return mErrMsg;
	}

	// ---------------------------------------------------------------- media

	public static SharedPreferences getPreferences() {
		return XApplication.getContext().getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
	}

	public static String getExternalPath() {
		return getPreferences().getString(mExternalPathKey, "");
	}

	public static void setExternalPath(String pPath) {
		getPreferences().edit().putString(mExternalPathKey, pPath).commit();
	}

	/**
	 * The folder of a medium: the trusted store for 1, else the folder holding its NPKI tree.
	 */
	public static File getMediaDir(int pMediaID) {
		File aFilesDir = XApplication.getContext().getFilesDir();
		switch (pMediaID) {
			case 1:
				return new File(aFilesDir, "trust");
			case 101:
				String aPath = getExternalPath();
				return aPath.length() == 0 ? Environment.getExternalStorageDirectory() : new File(aPath);
			case 401:
				return new File(aFilesDir, "pkcs11");
			case 1401:
				return aFilesDir;
			default:
				return null;
		}
	}

	/**
	 * The certificate folders of a user medium, or the certificate files of the trusted store, in
	 * name order so that the same store always lists in the same order.
	 */
	public static List<File> listCertFiles(int pMediaID) {
		List<File> aResult = new ArrayList<File>();
		File aDir = getMediaDir(pMediaID);
		if (aDir == null) {
			return aResult;
		}
		if (pMediaID == 1) {
			File[] aFiles = aDir.listFiles();
			if (aFiles != null) {
				Arrays.sort(aFiles);
				aResult.addAll(Arrays.asList(aFiles));
			}
			return aResult;
		}
		File[] aIssuers = new File(aDir, "NPKI").listFiles();
		if (aIssuers == null) {
			return aResult;
		}
		Arrays.sort(aIssuers);
		for (File aIssuer : aIssuers) {
			File[] aUsers = new File(aIssuer, "USER").listFiles();
			if (aUsers == null) {
				continue;
			}
			Arrays.sort(aUsers);
			for (File aUser : aUsers) {
				if (new File(aUser, mCertFileName).exists()) {
					aResult.add(new File(aUser, mCertFileName));
				}
			}
		}
		return aResult;
	}

	/**
	 * The certificate file whose subject DN is pSubjectDN, or null with the error set.
	 */
	public static File findCert(int pMediaID, String pSubjectDN) {
		for (File aFile : listCertFiles(pMediaID)) {
			try {
				if (getDN(new X509CertificateHolder(readFile(aFile)).getSubject()).equals(pSubjectDN)) {
					return aFile;
				}
			} catch (IOException e) {
				// unreadable entries are skipped
			}
		}
		setError(ERR_CERT_NOT_FOUND, "인증서를 찾을 수 없습니다.");
		return null;
	}

	/**
	 * Writes a certificate and its encrypted key into the NPKI tree of a user medium and returns
	 * the certificate file.
	 */
	public static File storeCert(int pMediaID, byte[] pCert, byte[] pKey) throws IOException {
		X509CertificateHolder aCert = new X509CertificateHolder(pCert);
		File aDir = new File(getMediaDir(pMediaID), "NPKI/" + getRDNValue(aCert.getIssuer(), BCStyle.O) + "/USER/"
				+ getRDNValue(aCert.getSubject(), BCStyle.CN));
		if (!aDir.isDirectory() && !aDir.mkdirs()) {
			throw new IOException("mkdirs " + aDir);
		}
		writeFile(new File(aDir, mCertFileName), pCert);
		writeFile(new File(aDir, mKeyFileName), pKey);
		return new File(aDir, mCertFileName);
	}

	public static byte[] readFile(File pFile) throws IOException {
		return readAll(new FileInputStream(pFile));
	}

	/**
	 * Reads a stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream pIn) throws IOException {
		try {
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			byte[] aBuffer = new byte[8192];
			for (int aRead; (aRead = pIn.read(aBuffer)) > 0;) {
				aOut.write(aBuffer, 0, aRead);
			}
			return aOut.toByteArray();
		} finally {
			pIn.close();
		}
	}

	public static void writeFile(File pFile, byte[] pData) throws IOException {
		OutputStream aOut = new FileOutputStream(pFile);
		try {
			aOut.write(pData);
		} finally {
			aOut.close();
		}
	}

	/**
	 * Deletes a certificate folder of a user medium, or one file of the trusted store.
	 */
	public static boolean deleteCert(int pMediaID, File pCertFile) {
		if (pMediaID == 1) {
			return pCertFile.delete();
		}
		File aDir = pCertFile.getParentFile();
		File[] aFiles = aDir.listFiles();
		if (aFiles != null) {
			for (File aFile : aFiles) {
				aFile.delete();
			}
		}
		return aDir.delete();
	}

	// ---------------------------------------------------------------- certificate text

	/**
	 * DN text as the store shows it: RFC 2253, most specific RDN first.
	 */
	public static String getDN(X500Name pName) throws IOException {
		return new X500Principal(pName.getEncoded()).getName(X500Principal.RFC2253);
	}

	private static String getRDNValue(X500Name pName, ASN1ObjectIdentifier pType) {
		if (pName.getRDNs(pType).length == 0) {
			return "unknown";
		}
		return IETFUtils.valueToString(pName.getRDNs(pType)[0].getFirst().getValue());
	}

	private static String formatDate(Date pDate) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pDate);
	}

	/**
	 * "2" expired, "1" expiring within a month, "0" valid.
	 */
	public static String getState(Date pNotAfter) {
		Calendar aMonthLater = Calendar.getInstance();
		aMonthLater.add(Calendar.MONTH, 1);
		if (pNotAfter.before(new Date())) {
			return "2";
		}
		return pNotAfter.after(aMonthLater.getTime()) ? "0" : "1";
	}

	private static String getPolicyOID(X509CertificateHolder pCert) {
		Extension aExt = pCert.getExtension(Extension.certificatePolicies);
		if (aExt == null) {
			return "";
		}
		return CertificatePolicies.getInstance(aExt.getParsedValue()).getPolicyInformation()[0].getPolicyIdentifier().getId();
	}

	private static String getKeyUsage(X509CertificateHolder pCert) {
		String[] aNames = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
				"keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
		int[] aBits = { KeyUsage.digitalSignature, KeyUsage.nonRepudiation, KeyUsage.keyEncipherment,
				KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign, KeyUsage.cRLSign,
				KeyUsage.encipherOnly, KeyUsage.decipherOnly };
		KeyUsage aUsage = KeyUsage.fromExtensions(pCert.getExtensions());
		StringBuilder aResult = new StringBuilder();
		for (int i = 0; aUsage != null && i < aBits.length; i++) {
			if (aUsage.hasUsages(aBits[i])) {
				aResult.append(aResult.length() == 0 ? "" : ", ").append(aNames[i]);
			}
		}
		return aResult.toString();
	}

	/**
	 * One list record, ended by "\t\n". Format 5 is the summary (parse type 3): state, policy,
	 * subject, issuer, valid to. Format 0 is the detail (parse type 0): state, version, serial,
	 * signature algorithm, issuer, valid from, valid to, subject, public key, key usage, policy.
	 */
	public static String getCertRecord(byte[] pCert, int pFormat) throws IOException {
		X509CertificateHolder aCert = new X509CertificateHolder(pCert);
		String aState = getState(aCert.getNotAfter());
		String[] aFields;
		if (pFormat == 5) {
			aFields = new String[] { aState, getPolicyOID(aCert), getDN(aCert.getSubject()), getDN(aCert.getIssuer()),
					formatDate(aCert.getNotAfter()) };
		} else {
			BigInteger aModulus = RSAPublicKey.getInstance(aCert.getSubjectPublicKeyInfo().parsePublicKey()).getModulus();
			aFields = new String[] { aState, "V" + aCert.getVersionNumber(), aCert.getSerialNumber().toString(),
					new DefaultAlgorithmNameFinder().getAlgorithmName(aCert.getSignatureAlgorithm()),
					getDN(aCert.getIssuer()), formatDate(aCert.getNotBefore()), formatDate(aCert.getNotAfter()),
					getDN(aCert.getSubject()), "RSA(" + aModulus.bitLength() + ")", getKeyUsage(aCert), getPolicyOID(aCert) };
		}
		return join(aFields) + "\t\n";
	}

	public static String join(String[] pFields) {
		StringBuilder aResult = new StringBuilder();
		for (int i = 0; i < pFields.length; i++) {
			aResult.append(i == 0 ? "" : "$").append(pFields[i]);
		}
		return aResult.toString();
	}

	public static boolean isSelfSigned(X509CertificateHolder pCert) {
		return isIssuedBy(pCert, pCert);
	}

	/**
	 * True when pIssuer names pCert's issuer and its key verifies pCert's signature.
	 */
	public static boolean isIssuedBy(X509CertificateHolder pCert, X509CertificateHolder pIssuer) {
		try {
			return pIssuer.getSubject().equals(pCert.getIssuer()) && pCert.isSignatureValid(
					new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(pIssuer));
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- keys

	public static byte[] seedCBC(boolean pEncrypt, byte[] pKey, byte[] pIV, byte[] pData) throws CryptoException {
		PaddedBufferedBlockCipher aCipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		aCipher.init(pEncrypt, new ParametersWithIV(new KeyParameter(pKey), pIV));
		byte[] aOut = new byte[aCipher.getOutputSize(pData.length)];
		int aLength = aCipher.processBytes(pData, 0, pData.length, aOut, 0);
		aLength += aCipher.doFinal(aOut, aLength);
		return Arrays.copyOf(aOut, aLength);
	}

	private static byte[] digest(Digest pDigest, byte[] pData, int pOffset, int pLength) {
		byte[] aOut = new byte[pDigest.getDigestSize()];
		pDigest.update(pData, pOffset, pLength);
		pDigest.doFinal(aOut, 0);
		return aOut;
	}

	/**
	 * seedCBCWithSHA1: PBKDF1-SHA1 gives 20 bytes DK; the key is DK[0..16] and the IV the first 16
	 * bytes of SHA1(DK[16..20]).
	 */
	private static byte[] seedCBCWithSHA1(boolean pEncrypt, byte[] pPassword, byte[] pSalt, int pIterations, byte[] pData)
			throws CryptoException {
		PKCS5S1ParametersGenerator aGenerator = new PKCS5S1ParametersGenerator(new SHA1Digest());
		aGenerator.init(pPassword, pSalt, pIterations);
		byte[] aDK = ((KeyParameter) aGenerator.generateDerivedParameters(160)).getKey();
		byte[] aIV = Arrays.copyOf(digest(new SHA1Digest(), aDK, 16, 4), 16);
		return seedCBC(pEncrypt, Arrays.copyOf(aDK, 16), aIV, pData);
	}

	/**
	 * Opens an NPKI private key, or answers null when the password does not open it.
	 */
	public static PrivateKeyInfo decryptKey(byte[] pEncryptedKey, byte[] pPassword) {
		try {
			EncryptedPrivateKeyInfo aInfo = EncryptedPrivateKeyInfo.getInstance(pEncryptedKey);
			ASN1Sequence aParams = ASN1Sequence.getInstance(aInfo.getEncryptionAlgorithm().getParameters());
			byte[] aPlain = seedCBCWithSHA1(false, pPassword, ASN1OctetString.getInstance(aParams.getObjectAt(0)).getOctets(),
					ASN1Integer.getInstance(aParams.getObjectAt(1)).intValueExact(), aInfo.getEncryptedData());
			return PrivateKeyInfo.getInstance(aPlain);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Encrypts a private key in the NPKI format under a new random salt.
	 */
	public static byte[] encryptKey(PrivateKeyInfo pKey, byte[] pPassword) throws IOException {
		byte[] aSalt = new byte[8];
		new SecureRandom().nextBytes(aSalt);
		int aIterations = 2048;
		try {
			byte[] aEncrypted = seedCBCWithSHA1(true, pPassword, aSalt, aIterations, pKey.getEncoded());
			AlgorithmIdentifier aAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(mSeedCBCWithSHA1),
					new DERSequence(new ASN1Encodable[] { new DEROctetString(aSalt), new ASN1Integer(aIterations) }));
			return new EncryptedPrivateKeyInfo(aAlgorithm, aEncrypted).getEncoded();
		} catch (CryptoException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The private key of a stored certificate, opened with the password, or with the token PIN for
	 * media 401. Sets the error and answers null when the certificate is missing or the password
	 * is wrong.
	 */
	public static PrivateKeyInfo openKey(int pMediaID, String pSubjectDN, byte[] pPassword) {
		File aCertFile = findCert(pMediaID, pSubjectDN);
		if (aCertFile == null) {
			return null;
		}
		if (pMediaID == 401) {
			if (mTokenPin == null) {
				setError(ERR_TOKEN, "PKCS#11 토큰에 로그인하지 않았습니다.");
				return null;
			}
			pPassword = mTokenPin;
		}
		try {
			PrivateKeyInfo aKey = decryptKey(readFile(new File(aCertFile.getParentFile(), mKeyFileName)), pPassword);
			X509CertificateHolder aCert = new X509CertificateHolder(readFile(aCertFile));
			if (aKey == null || !RSAPublicKey.getInstance(aCert.getSubjectPublicKeyInfo().parsePublicKey()).getModulus()
					.equals(org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(aKey.parsePrivateKey()).getModulus())) {
				setError(ERR_WRONG_PASSWORD, "인증서 비밀번호가 올바르지 않습니다.");
				return null;
			}
			return aKey;
		} catch (IOException e) {
			setError(ERR_FILE, "인증서 파일을 읽을 수 없습니다.");
			return null;
		}
	}

	/**
	 * 0 when the password opens the key of a certificate inside its validity period; ERR_VALIDITY
	 * when it opens the key of a certificate outside it; else the error code.
	 */
	public static int verifyPassword(int pMediaID, String pSubjectDN, byte[] pPassword) {
		if (openKey(pMediaID, pSubjectDN, pPassword) == null) {
			return getErrCode();
		}
		try {
			X509CertificateHolder aCert = new X509CertificateHolder(readFile(findCert(pMediaID, pSubjectDN)));
			if (!aCert.isValidOn(new Date())) {
				return setError(ERR_VALIDITY, "인증서의 유효기간이 아닙니다.");
			}
		} catch (IOException e) {
			return setError(ERR_FILE, "인증서 파일을 읽을 수 없습니다.");
		}
		return 0;
	}

	/**
	 * The password an encrypting keypad sends: Base64 of SEED/CBC/PKCS5 over the UTF-8 text, key
	 * and IV from PBKDF2-HMAC-SHA1 of the screen's random value (password and salt, 1024 rounds).
	 * Null when it does not decrypt.
	 */
	public static byte[] decryptPassword(byte[] pRandom, String pEncrypted) {
		try {
			PKCS5S2ParametersGenerator aGenerator = new PKCS5S2ParametersGenerator(new SHA1Digest());
			aGenerator.init(pRandom, pRandom, 1024);
			byte[] aKeyIV = ((KeyParameter) aGenerator.generateDerivedParameters(256)).getKey();
			return seedCBC(false, Arrays.copyOf(aKeyIV, 16), Arrays.copyOfRange(aKeyIV, 16, 32),
					android.util.Base64.decode(pEncrypted, android.util.Base64.DEFAULT));
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- identity (VID)

	/**
	 * The random value R that the private key carries for the identity check, or null.
	 */
	public static byte[] getVidRandom(PrivateKeyInfo pKey) {
		ASN1Set aAttributes = pKey.getAttributes();
		for (int i = 0; aAttributes != null && i < aAttributes.size(); i++) {
			Attribute aAttribute = Attribute.getInstance(aAttributes.getObjectAt(i));
			if (aAttribute.getAttrType().getId().equals(mVidRandomOID)) {
				return DERBitString.getInstance(aAttribute.getAttrValues().getObjectAt(0)).getBytes();
			}
		}
		return null;
	}

	/**
	 * True when the certificate's identity data holds H(H(idn || R)), the hash being the one the
	 * certificate names.
	 */
	public static boolean checkVid(byte[] pCert, byte[] pRandom, byte[] pIdn) {
		try {
			Extension aExt = new X509CertificateHolder(pCert).getExtension(Extension.subjectAlternativeName);
			if (aExt == null || pRandom == null) {
				return false;
			}
			for (GeneralName aName : GeneralNames.getInstance(aExt.getParsedValue()).getNames()) {
				if (aName.getTagNo() != GeneralName.otherName) {
					continue;
				}
				ASN1Sequence aOther = ASN1Sequence.getInstance(aName.getName());
				if (!ASN1ObjectIdentifier.getInstance(aOther.getObjectAt(0)).getId().equals(mIdentifyDataOID)) {
					continue;
				}
				// otherName [0] { realName, { { vidType, { hashAlgorithm, [0] { OCTET STRING vid } } } } }
				ASN1Sequence aData = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(aOther.getObjectAt(1)).getExplicitBaseObject());
				ASN1Sequence aVid = ASN1Sequence.getInstance(ASN1Sequence.getInstance(aData.getObjectAt(1)).getObjectAt(0));
				ASN1Sequence aVidInfo = ASN1Sequence.getInstance(aVid.getObjectAt(1));
				Digest aDigest = BcDefaultDigestProvider.INSTANCE.get(AlgorithmIdentifier.getInstance(aVidInfo.getObjectAt(0)));
				byte[] aExpected = ASN1OctetString.getInstance(
						ASN1TaggedObject.getInstance(aVidInfo.getObjectAt(1)).getExplicitBaseObject()).getOctets();
				byte[] aInner = new byte[pIdn.length + pRandom.length];
				System.arraycopy(pIdn, 0, aInner, 0, pIdn.length);
				System.arraycopy(pRandom, 0, aInner, pIdn.length, pRandom.length);
				byte[] aHash = digest(aDigest, aInner, 0, aInner.length);
				aDigest.reset();
				return MessageDigest.isEqual(aExpected, digest(aDigest, aHash, 0, aHash.length));
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	// ---------------------------------------------------------------- copies and exports

	/**
	 * Copies the certificate and key found by subject DN from one medium to another. The key is
	 * opened with pPassword (the token PIN when the source is 401) and stored under pPassword (the
	 * token PIN when the destination is 401).
	 */
	public static int saveCert(String pSubjectDN, byte[] pPassword, int pSrcMediaID, int pCertType, int pSearchCondition, int pDstMediaID) {
		PrivateKeyInfo aKey = openKey(pSrcMediaID, pSubjectDN, pPassword);
		if (aKey == null) {
			return getErrCode();
		}
		return storeCert(pDstMediaID, getExportRawSignCert(pSrcMediaID, pSubjectDN), aKey, pPassword);
	}

	/**
	 * Stores a certificate and its key on a user medium, the key encrypted under pPassword (the
	 * token PIN when the medium is 401). 0 or the error code.
	 */
	public static int storeCert(int pMediaID, byte[] pCert, PrivateKeyInfo pKey, byte[] pPassword) {
		if (pMediaID == 401 && mTokenPin == null) {
			return setError(ERR_TOKEN, "PKCS#11 토큰에 로그인하지 않았습니다.");
		}
		try {
			storeCert(pMediaID, pCert, encryptKey(pKey, pMediaID == 401 ? mTokenPin : pPassword));
		} catch (IOException e) {
			return setError(ERR_FILE, "인증서를 저장할 수 없습니다.");
		}
		return 0;
	}

	/**
	 * saveCert with the password a keypad encrypted for the screen's random value.
	 */
	public static int saveCertWithKDF(String pSubjectDN, byte[] pRandomValue, String pEncryptedPassword, int pSrcMediaID, int pCertType,
			int pSearchCondition, int pDstMediaID) {
		byte[] aPassword = decryptPassword(pRandomValue, pEncryptedPassword);
		if (aPassword == null) {
			return setError(ERR_WRONG_PASSWORD, "인증서 비밀번호가 올바르지 않습니다.");
		}
		return saveCert(pSubjectDN, aPassword, pSrcMediaID, pCertType, pSearchCondition, pDstMediaID);
	}

	public static byte[] getExportRawSignCert(int pMediaID, String pSubjectRDN) {
		return readCertFile(pMediaID, pSubjectRDN, mCertFileName);
	}

	public static byte[] getExportRawSignKey(int pMediaID, String pSubjectRDN) {
		return readCertFile(pMediaID, pSubjectRDN, mKeyFileName);
	}

	private static byte[] readCertFile(int pMediaID, String pSubjectRDN, String pName) {
		File aCertFile = findCert(pMediaID, pSubjectRDN);
		try {
			if (aCertFile == null) {
				return new byte[0];
			}
			return readFile(pName.equals(mCertFileName) ? aCertFile : new File(aCertFile.getParentFile(), pName));
		} catch (IOException e) {
			setError(ERR_FILE, "인증서 파일을 읽을 수 없습니다.");
			return new byte[0];
		}
	}

	// ---------------------------------------------------------------- software PKCS#11 token

	private static File getTokenFile(String pName) {
		File aDir = getMediaDir(401);
		aDir.mkdirs();
		return new File(aDir, pName);
	}

	private static byte[] hashPin(byte[] pPin) throws IOException {
		return digest(DigestFactory.createSHA256(), pPin, 0, pPin.length);
	}

	public static boolean isSoftwareTokenPINLocked() {
		return getTokenFile("locked").exists();
	}

	public static void lockSoftwareTokenPIN() {
		try {
			writeFile(getTokenFile("locked"), new byte[0]);
		} catch (IOException e) {
			setError(ERR_FILE, "PKCS#11 토큰을 잠글 수 없습니다.");
		}
		mTokenPin = null;
	}

	/**
	 * Empties the token: its certificates, PIN and lock. The first login after it sets the PIN.
	 */
	public static int initSoftwareToken() {
		for (File aFile : listCertFiles(401)) {
			deleteCert(401, aFile);
		}
		getTokenFile("pin").delete();
		getTokenFile("locked").delete();
		mTokenPin = null;
		return 0;
	}

	/**
	 * Logs in to the token; the first login of an empty token sets its PIN.
	 */
	public static int loginPKCS11(String pTokenName, String pPin) {
		try {
			if (isSoftwareTokenPINLocked()) {
				return setError(ERR_TOKEN, "PKCS#11 토큰이 잠겨 있습니다.");
			}
			File aPinFile = getTokenFile("pin");
			byte[] aPin = pPin.getBytes("UTF-8");
			if (!aPinFile.exists()) {
				writeFile(aPinFile, hashPin(aPin));
			} else if (!MessageDigest.isEqual(readFile(aPinFile), hashPin(aPin))) {
				return setError(ERR_TOKEN, "PKCS#11 토큰 비밀번호가 올바르지 않습니다.");
			}
			mTokenPin = aPin;
			return 0;
		} catch (IOException e) {
			return setError(ERR_FILE, "PKCS#11 토큰을 읽을 수 없습니다.");
		}
	}

	/**
	 * Changes the token PIN and re-encrypts the token's keys under the new one.
	 */
	public static int changeSoftwareTokenPIN(String pOldPin, String pNewPin) {
		if (loginPKCS11("Nortevia PKCS#11", pOldPin) != 0) {
			return getErrCode();
		}
		try {
			byte[] aNewPin = pNewPin.getBytes("UTF-8");
			for (File aCertFile : listCertFiles(401)) {
				File aKeyFile = new File(aCertFile.getParentFile(), mKeyFileName);
				writeFile(aKeyFile, encryptKey(decryptKey(readFile(aKeyFile), mTokenPin), aNewPin));
			}
			writeFile(getTokenFile("pin"), hashPin(aNewPin));
			mTokenPin = aNewPin;
			return 0;
		} catch (Exception e) {
			return setError(ERR_FILE, "PKCS#11 토큰 비밀번호를 바꿀 수 없습니다.");
		}
	}
}
