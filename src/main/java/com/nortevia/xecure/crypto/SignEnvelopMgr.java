package com.nortevia.xecure.crypto;

import android.nfc.tech.IsoDep;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * CMS signing with the stored user certificates and with those of an IC card.
 */
public class SignEnvelopMgr {
	private static final AlgorithmIdentifier mSignatureAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");

	/**
	 * The text signed by the certificate's key and the keypad's encrypted password for the
	 * screen's random value.
	 */
	public String signDataCMS(long pSessionID, String pXgateAddr, int pMediaID, String pSubjectRDN, byte[] pRandomValue,
			String pEncryptedPassword, String pPlainText, int pOption) {
		byte[] aPassword = CoreWrapper.decryptPassword(pRandomValue, pEncryptedPassword);
		if (aPassword == null) {
			CoreWrapper.setError(CoreWrapper.ERR_WRONG_PASSWORD, "인증서 비밀번호가 올바르지 않습니다.");
			return null;
		}
		return signDataCMS(pSessionID, pXgateAddr, pMediaID, pSubjectRDN, aPassword, pPlainText, 14, pOption);
	}

	/**
	 * Base64 of a CMS SignedData (SHA256withRSA) that carries the UTF-8 text and the signer's
	 * certificate; null with the error set when the key does not open or signing fails.
	 */
	public String signDataCMS(long pSessionID, String pXgateAddr, int pMediaID, String pSubjectRDN, byte[] pPassword,
			String pPlainText, int pSearchCondition, int pOption) {
		CoreWrapper.resetError();
		PrivateKeyInfo aKey = CoreWrapper.openKey(pMediaID, pSubjectRDN, pPassword);
		if (aKey == null) {
			return null;
		}
		try {
			X509CertificateHolder aCert = new X509CertificateHolder(CoreWrapper.getExportRawSignCert(pMediaID, pSubjectRDN));
			return signedData(new BcRSAContentSignerBuilder(mSignatureAlgorithm, new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256"))
					.build(PrivateKeyFactory.createKey(aKey)), aCert, pPlainText);
		} catch (Exception e) {
			CoreWrapper.setError(CoreWrapper.ERR_VERIFY, "전자서명에 실패하였습니다.");
			return null;
		}
	}

	/**
	 * The same SignedData for the IC card's certificate pCert, signed by the card with the key it
	 * holds in slot pSlot after its PIN; null with the card's error set.
	 */
	public String signDataCMS(final IsoDep pIsoDep, final byte[] pPin, final int pSlot, byte[] pCert, String pPlainText) {
		CoreWrapper.resetError();
		final ByteArrayOutputStream aSigned = new ByteArrayOutputStream();
		ContentSigner aCard = new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return mSignatureAlgorithm;
			}

			public OutputStream getOutputStream() {
				return aSigned;
			}

			public byte[] getSignature() {
				byte[] aSignature = new ICCardMgr().sign(pIsoDep, pPin, pSlot, aSigned.toByteArray());
				if (aSignature == null) {
					throw new RuntimeOperatorException(CoreWrapper.getErrMsg());
				}
				return aSignature;
			}
		};
		try {
			return signedData(aCard, new X509CertificateHolder(pCert), pPlainText);
		} catch (Exception e) {
			if (CoreWrapper.getErrCode() == 0) {
				CoreWrapper.setError(CoreWrapper.ERR_VERIFY, "전자서명에 실패하였습니다.");
			}
			return null;
		}
	}

	/**
	 * Base64 of the SignedData of the UTF-8 text by pSigner, carrying pCert.
	 */
	private static String signedData(ContentSigner pSigner, X509CertificateHolder pCert, String pPlainText) throws Exception {
		CMSSignedDataGenerator aGenerator = new CMSSignedDataGenerator();
		aGenerator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider()).build(pSigner, pCert));
		aGenerator.addCertificate(pCert);
		return Base64.encodeToString(aGenerator.generate(new CMSProcessableByteArray(pPlainText.getBytes(StandardCharsets.UTF_8)), true).getEncoded());
	}
}
