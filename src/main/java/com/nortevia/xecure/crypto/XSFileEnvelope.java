/*
 * Each public call builds its recipient generators and hands them to envelope, which streams the
 * input file through progress into a CMS EnvelopedData stream generator that writes to the output
 * file. Every recipient gets the same content key, wrapped either by the password or by a
 * certificate's RSA public key. When building a recipient fails, the call returns that error
 * before either file is opened.
 */
package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import org.bouncycastle.cms.bc.BcPasswordRecipientInfoGenerator;
import org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import org.bouncycastle.openssl.PEMParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encrypts a file into a CMS EnvelopedData (AES-128/CBC content key) for a password or for
 * certificates. Calls answer 0 on success, else the error code with the error set.
 */
public class XSFileEnvelope extends XSFileTask {
	public XSFileEnvelope(long pSessionID) {
		super(pSessionID);
	}

	public int envelopeFileWithPasswd(String pInFile, String pOutFile, byte[] pPassword) {
		List<RecipientInfoGenerator> aRecipients = new ArrayList<RecipientInfoGenerator>();
		aRecipients.add(new BcPasswordRecipientInfoGenerator(CMSAlgorithm.AES128_CBC,
				new String(pPassword, StandardCharsets.UTF_8).toCharArray()));
		return envelope(pInFile, pOutFile, aRecipients);
	}

	/**
	 * For the certificates named by pair in two "\t\n"-separated lists, media ids and subject DNs.
	 */
	public int envelopeFileWithCert(String pInFile, String pOutFile, String pMediaIDList, String pSubjectDNList) {
		List<RecipientInfoGenerator> aRecipients = new ArrayList<RecipientInfoGenerator>();
		// split takes a regex that matches the two-character separator and drops trailing empty
		// entries, so "1\t\n2\t\n" gives ["1", "2"].
		String[] aMedia = pMediaIDList.split("\t\n");
		String[] aSubjects = pSubjectDNList.split("\t\n");
		try {
			// Entries pair by index, and the loop follows the subjects. A shorter media list, a
			// non-numeric id or a missing certificate throws, and one failure aborts the whole
			// call. Extra media ids are ignored.
			for (int i = 0; i < aSubjects.length; i++) {
				aRecipients.add(new BcRSAKeyTransRecipientInfoGenerator(new X509CertificateHolder(
						CoreWrapper.getExportRawSignCert(Integer.parseInt(aMedia[i].trim()), aSubjects[i]))));
			}
		} catch (Exception e) {
			return CoreWrapper.setError(CoreWrapper.ERR_CERT_NOT_FOUND, "받는 사람의 인증서를 찾을 수 없습니다.");
		}
		return envelope(pInFile, pOutFile, aRecipients);
	}

	/**
	 * For the certificate given as PEM text, or, when pPEMData is empty, in the PEM file pPEMFile.
	 */
	public int envelopeFileWithPEM(String pInFile, String pOutFile, String pPEMData, String pPEMFile) {
		List<RecipientInfoGenerator> aRecipients = new ArrayList<RecipientInfoGenerator>();
		try {
			Reader aReader = (pPEMData != null && pPEMData.length() > 0) ? new StringReader(pPEMData) : new FileReader(pPEMFile);
			PEMParser aParser = new PEMParser(aReader);
			// Only the first PEM object is read; an object that is not a certificate fails the
			// cast and ends in the error below.
			aRecipients.add(new BcRSAKeyTransRecipientInfoGenerator((X509CertificateHolder) aParser.readObject()));
			aParser.close();
		} catch (Exception e) {
			return CoreWrapper.setError(CoreWrapper.ERR_BAD_CERT, "PEM 인증서를 읽을 수 없습니다.");
		}
		return envelope(pInFile, pOutFile, aRecipients);
	}

	private int envelope(String pInFile, String pOutFile, List<RecipientInfoGenerator> pRecipients) {
		CoreWrapper.resetError();
		File aInFile = new File(pInFile);
		File aOutFile = new File(pOutFile);
		try {
			CMSEnvelopedDataStreamGenerator aGenerator = new CMSEnvelopedDataStreamGenerator();
			for (RecipientInfoGenerator aRecipient : pRecipients) {
				aGenerator.addRecipientInfoGenerator(aRecipient);
			}
			InputStream aIn = progress(aInFile.getName(), new BufferedInputStream(new FileInputStream(aInFile)), aInFile.length());
			OutputStream aFileOut = new FileOutputStream(aOutFile);
			// Opening writes the CMS header with the recipient entries to aFileOut; bytes written
			// to aOut are then encrypted under a fresh AES-128/CBC content key.
			OutputStream aOut = aGenerator.open(aFileOut, new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build());
			try {
				copy(aIn, aOut);
			} finally {
				aIn.close();
				// aOut must close before aFileOut, because closing it writes the final cipher
				// block and the CMS end markers into the file.
				aOut.close();
				aFileOut.close();
			}
			return 0;
		} catch (Exception e) {
			// Deletes the partial output; a cancel during the copy arrives here as the
			// InterruptedIOException from progress.
			return fail(aOutFile, "파일을 암호화하지 못했습니다.");
		}
	}
}
