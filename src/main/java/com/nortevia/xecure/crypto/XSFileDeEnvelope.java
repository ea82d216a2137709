/*
 * Each public call turns its key material into a Bouncy Castle recipient and passes it to
 * deenvelope. deenvelope streams the input file through progress into a CMS EnvelopedData parser,
 * picks the recipient entry and copies the decrypted content into the output file. Decryption
 * happens as the content is read, so a wrong password or key can show up during the copy, where
 * fail deletes the partial output.
 */
package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.bc.BcPasswordEnvelopedRecipient;
import org.bouncycastle.cms.bc.BcRSAKeyTransEnvelopedRecipient;
import org.bouncycastle.crypto.util.PrivateKeyFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decrypts a file made by XSFileEnvelope, with the password or with the key of one of the
 * certificates it was made for. Calls answer 0 on success, else the error code with the error set.
 */
public class XSFileDeEnvelope extends XSFileTask {
	public XSFileDeEnvelope(long pSessionID) {
		super(pSessionID);
	}

	public int deenvelopeFileWithPasswd(String pInFile, String pOutFile, byte[] pPassword) {
		CoreWrapper.resetError();
		// The password bytes are read as UTF-8, the same way XSFileEnvelope turns them into chars,
		// so equal bytes give the same password on both sides.
		return deenvelope(pInFile, pOutFile, null, new BcPasswordEnvelopedRecipient(new String(pPassword, StandardCharsets.UTF_8).toCharArray()));
	}

	/**
	 * With the certificate pSubjectDN of medium pMediaID, its key opened by pPassword.
	 */
	public int deenvelopeFileWithCert(String pInFile, String pOutFile, int pMediaID, String pSubjectDN, byte[] pPassword) {
		CoreWrapper.resetError();
		PrivateKeyInfo aKey = CoreWrapper.openKey(pMediaID, pSubjectDN, pPassword);
		if (aKey == null) {
			return CoreWrapper.getErrCode();
		}
		try {
			X509CertificateHolder aCert = new X509CertificateHolder(CoreWrapper.getExportRawSignCert(pMediaID, pSubjectDN));
			// The certificate's issuer and serial number select its entry among the file's
			// recipients.
			return deenvelope(pInFile, pOutFile, new KeyTransRecipientId(aCert.getIssuer(), aCert.getSerialNumber()),
					new BcRSAKeyTransEnvelopedRecipient(PrivateKeyFactory.createKey(aKey)));
		} catch (Exception e) {
			// Only reading the certificate or converting the key can throw here; deenvelope
			// catches and reports its own errors.
			return CoreWrapper.setError(CoreWrapper.ERR_BAD_CERT, "인증서를 읽을 수 없습니다.");
		}
	}

	/**
	 * pRecipientId null takes the password recipient, the first recipient of the file.
	 */
	private int deenvelope(String pInFile, String pOutFile, KeyTransRecipientId pRecipientId, Recipient pRecipient) {
		File aInFile = new File(pInFile);
		File aOutFile = new File(pOutFile);
		try {
			InputStream aIn = progress(aInFile.getName(), new BufferedInputStream(new FileInputStream(aInFile)), aInFile.length());
			CMSEnvelopedDataParser aParser = new CMSEnvelopedDataParser(aIn);
			// When the file has no recipients, next() throws and the call ends in fail.
			RecipientInformation aRecipient = pRecipientId == null ? aParser.getRecipientInfos().getRecipients().iterator().next()
					: aParser.getRecipientInfos().get(pRecipientId);
			// No entry matches the certificate; the output file has not been opened yet, so there
			// is nothing to delete.
			if (aRecipient == null) {
				aParser.close();
				return CoreWrapper.setError(CoreWrapper.ERR_CERT_NOT_FOUND, "이 인증서로 복호화할 수 없는 파일입니다.");
			}
			InputStream aContent = aRecipient.getContentStream(pRecipient).getContentStream();
			OutputStream aOut = new FileOutputStream(aOutFile);
			try {
				copy(aContent, aOut);
			} finally {
				// Runs even when the copy throws, so both files are closed before the exception
				// reaches the catch below.
				aOut.close();
				aParser.close();
			}
			return 0;
		} catch (Exception e) {
			return fail(aOutFile, "파일을 복호화하지 못했습니다.");
		}
	}
}
