// Stand-in for the USIM certificate library and the carrier's app (a virtual USIM), which cannot be had; see README.md.
package com.consortium.smartusim;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.nortevia.xecure.core.CoreWrapper;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Stand-in for the USIM certificate library and its carrier app (which cannot be had): a virtual
 * USIM per vendor whose certificates, raw private keys, PIN and lock live in the app's files
 * (usim&lt;vendor&gt;/). The first write to a USIM without a PIN sets it; three wrong PINs lock it.
 * bindService stands for the carrier's licence server and always refuses (request 1, code 4001):
 * it dials nothing. Listener calls are posted to the main looper.
 */
public class SmartUsim {
	public static final int mBindRefused = 4001;

	private final Activity mActivity;
	private final SmartUsimListener mListener;
	private final File mDir;
	private SmartUsimResultCode mLastError = new SmartUsimResultCode(0, 0);

	SmartUsim(Activity pActivity, SmartUsimListener pListener, File pDir) {
		mActivity = pActivity;
		mListener = pListener;
		mDir = pDir;
		mDir.mkdirs();
	}

	public static SmartUsim getInstance(Activity pActivity, SmartUsimListener pListener, String pDomain, String pCpCode, int pVendor) {
		return new SmartUsim(pActivity, pListener, new File(pActivity.getFilesDir(), "usim" + pVendor));
	}

	public SmartUsimResultCode getLastError() {
		return mLastError;
	}

	private boolean fail(int pCode, int pVendorCode) {
		mLastError = new SmartUsimResultCode(pCode, pVendorCode);
		return false;
	}

	private boolean ok() {
		mLastError = new SmartUsimResultCode(0, 0);
		return true;
	}

	File file(String pName) {
		return new File(mDir, pName);
	}

	private void post(final int pRequestCode, final SmartUsimResultCode pResult) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mListener.onSmartUsimResult(pRequestCode, pResult);
			}
		});
	}

	public boolean isMember() {
		return file("joined").exists() ? ok() : fail(2001, 2001);
	}

	public boolean isInstalled() {
		return file("installed").exists();
	}

	public void install() {
		file("installed").mkdir();
		post(3, new SmartUsimResultCode(0, 0));
	}

	/**
	 * The carrier's licence server: always refused, nothing is dialled.
	 */
	public void bindService(String pHost, int pPort) {
		post(1, new SmartUsimResultCode(mBindRefused, mBindRefused));
	}

	public void unbindService() {
	}

	/**
	 * False with vendor code 3001 until the user has joined through joinService.
	 */
	public boolean isPossibleService() {
		return file("joined").exists() ? ok() : fail(3001, 3001);
	}

	public void joinService(int pRequestCode) {
		mActivity.startActivityForResult(new Intent(mActivity, SmartUsimActivity.class).putExtra("usim_dir", mDir.getPath()), pRequestCode);
	}

	public void changePIN(int pRequestCode) {
		mActivity.startActivityForResult(new Intent(mActivity, SmartUsimActivity.class).putExtra("usim_dir", mDir.getPath())
				.putExtra("change_pin", true), pRequestCode);
	}

	/**
	 * Entry files in write order: index i of the list is the USIM position.
	 */
	private File[] entries() {
		File[] aFiles = mDir.listFiles((pDir, pName) -> pName.endsWith(".cert"));
		Arrays.sort(aFiles);
		return aFiles;
	}

	private File keyFile(File pCertFile) {
		return new File(mDir, pCertFile.getName().replace(".cert", ".key"));
	}

	public int getCertCount() {
		ok();
		return entries().length;
	}

	/**
	 * 1 subject, 2 issuer, 3 valid from and 4 valid to ("yyyy년 MM월 dd일"), 5 alias (the subject DN),
	 * 7 management number and 9 serial; null for other attributes and positions.
	 */
	public String getCertAttributes(int pIndex, int pAttribute) {
		try {
			X509CertificateHolder aCert = new X509CertificateHolder(CoreWrapper.readFile(entries()[pIndex]));
			SimpleDateFormat aDate = new SimpleDateFormat("yyyy년 MM월 dd일");
			switch (pAttribute) {
				case 1:
				case 5:
					return CoreWrapper.getDN(aCert.getSubject());
				case 2:
					return CoreWrapper.getDN(aCert.getIssuer());
				case 3:
					return aDate.format(aCert.getNotBefore());
				case 4:
					return aDate.format(aCert.getNotAfter());
				case 7:
					return aCert.getSerialNumber().toString(16);
				case 9:
					return aCert.getSerialNumber().toString();
				default:
					return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks the USIM PIN: 5002 when locked, 5001 for a wrong PIN (the third locks it). A USIM
	 * without a PIN takes the first one given.
	 */
	boolean checkPin(byte[] pPin) {
		try {
			if (file("locked").exists()) {
				return fail(5002, 5002);
			}
			byte[] aHash = MessageDigest.getInstance("SHA-256").digest(pPin);
			if (!file("pin").exists()) {
				CoreWrapper.writeFile(file("pin"), aHash);
			} else if (!MessageDigest.isEqual(aHash, CoreWrapper.readFile(file("pin")))) {
				int aTries = file("tries").exists() ? CoreWrapper.readFile(file("tries")).length + 1 : 1;
				CoreWrapper.writeFile(file("tries"), new byte[aTries]);
				if (aTries >= 3) {
					file("locked").mkdir();
					return fail(5002, 5002);
				}
				return fail(5001, 5001);
			}
			file("tries").delete();
			return ok();
		} catch (Exception e) {
			return fail(9999, 9999);
		}
	}

	/**
	 * Stores the certificate with its key opened by the certificate password; 6001 for a
	 * certificate the USIM already holds, 6002 for a key the password does not open.
	 */
	public SmartUsimResultCode writeCertUsim(byte[] pPin, byte[] pCert, byte[] pKey, byte[] pCertPassword) {
		if (!checkPin(pPin)) {
			return mLastError;
		}
		try {
			for (File aEntry : entries()) {
				if (Arrays.equals(CoreWrapper.readFile(aEntry), pCert)) {
					fail(6001, 6001);
					return mLastError;
				}
			}
			PrivateKeyInfo aKey = CoreWrapper.decryptKey(pKey, pCertPassword);
			if (aKey == null) {
				fail(6002, 6002);
				return mLastError;
			}
			File[] aEntries = entries();
			String aName = String.format("%08d", aEntries.length == 0 ? 0 : Integer.parseInt(aEntries[aEntries.length - 1].getName().replace(".cert", "")) + 1);
			CoreWrapper.writeFile(new File(mDir, aName + ".cert"), pCert);
			CoreWrapper.writeFile(new File(mDir, aName + ".key"), aKey.getEncoded());
			ok();
		} catch (IOException e) {
			fail(9999, 9999);
		}
		return mLastError;
	}

	public SmartUsimResultCode deleteCertUsim(int pIndex, byte[] pPin) {
		if (checkPin(pPin)) {
			if (pIndex < 0 || pIndex >= entries().length) {
				fail(6003, 6003);
			} else {
				keyFile(entries()[pIndex]).delete();
				entries()[pIndex].delete();
			}
		}
		return mLastError;
	}

	/**
	 * Checks the owner's identification number against the certificate's identity data; 7011 for
	 * a certificate without identity data.
	 */
	public boolean verifyVID(int pIndex, byte[] pPin, byte[] pIdn) {
		if (!checkPin(pPin)) {
			return false;
		}
		try {
			byte[] aCert = CoreWrapper.readFile(entries()[pIndex]);
			if (new X509CertificateHolder(aCert).getExtension(Extension.subjectAlternativeName) == null) {
				return fail(7011, 7011);
			}
			PrivateKeyInfo aKey = PrivateKeyInfo.getInstance(CoreWrapper.readFile(keyFile(entries()[pIndex])));
			return CoreWrapper.checkVid(aCert, CoreWrapper.getVidRandom(aKey), pIdn) || fail(7012, 7012);
		} catch (Exception e) {
			return fail(9999, 9999);
		}
	}

	/**
	 * SHA256withRSA (PKCS#1 v1.5) signature of pData with the key at pIndex; null on failure.
	 */
	public byte[] sign(int pIndex, byte[] pPin, int pType, byte[] pData, byte[] pExtra) {
		if (!checkPin(pPin)) {
			return null;
		}
		try {
			RSADigestSigner aSigner = new RSADigestSigner(new SHA256Digest());
			aSigner.init(true, PrivateKeyFactory.createKey(CoreWrapper.readFile(keyFile(entries()[pIndex]))));
			aSigner.update(pData, 0, pData.length);
			ok();
			return aSigner.generateSignature();
		} catch (Exception e) {
			fail(9999, 9999);
			return null;
		}
	}
}
