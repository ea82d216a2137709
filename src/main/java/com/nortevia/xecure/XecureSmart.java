package com.nortevia.xecure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.tech.IsoDep;
import android.webkit.JavascriptInterface;

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimListener;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.crypto.SignEnvelopMgr;
import com.nortevia.xecure.keypad.SignCertPasswordWindowWithXK;
import com.nortevia.xecure.keypad.UsimSignCertPasswordWindowWithXK;
import com.nortevia.xecure.keypad.XecureSmartInputVIDWithXK;
import com.nortevia.xecure.ui.crypto.EnvelopInputPassword;
import com.nortevia.xecure.ui.crypto.InputPinWindow;
import com.nortevia.xecure.ui.crypto.RequestCertificate;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.ui.crypto.SignMessageConfirm;
import com.nortevia.xecure.ui.crypto.TestICCardRequestCertificate;
import com.nortevia.xecure.ui.crypto.TouchICCardWindow;
import com.nortevia.xecure.ui.crypto.XecureSmartFileDeenvelopWithCert;
import com.nortevia.xecure.ui.crypto.XecureSmartFileDeenvelopWithPasswd;
import com.nortevia.xecure.ui.crypto.XecureSmartFileDownload;
import com.nortevia.xecure.ui.crypto.XecureSmartFileEnvelopWithCert;
import com.nortevia.xecure.ui.crypto.XecureSmartFileEnvelopWithPEM;
import com.nortevia.xecure.ui.crypto.XecureSmartFileEnvelopWithPasswd;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.ui.transkey.RequestCertificateWithTransKey;
import com.nortevia.xecure.ui.transkey.SignCertPasswordWindowWithTransKey;
import com.nortevia.xecure.ui.transkey.UsimSignCertPasswordWindowWithTranskey;
import com.nortevia.xecure.ui.transkey.XecureSmartInputVIDWithTransKey;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.BlockerActivity;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.usim.SmartUsimParcelable;
import com.nortevia.xecure.usim.UsimSignCertPasswordWindow;
import com.nortevia.xecure.usim.UsimUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.IsoDepParcelable;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine's face to web pages (JavaScript interface "XecureWeb") and to the sample screens.
 * The methods block while they ask the user through screens, so call them off the UI thread.
 */
public class XecureSmart {
	/**
	 * The medium whose user certificates the certificate manager and signing use first (SD card).
	 */
	public static int mDefaultMediaID = 101;

	/**
	 * The activity that shows the page; the USIM library binds through it (set by TBrowser).
	 */
	public static Activity mPageActivity = null;

	private static final String mUsimServerAddress = "203.0.113.45";
	private static final int mUsimServerPort = 25189;
	private static XecureSmart mInstance = null;
	private SmartUsimResultCode mBindResult = null;

	/**
	 * Hears the USIM library's answer to the bind (request 1) that signWithUsim waits for.
	 */
	public final SmartUsimListener mSmartUsimListener = new SmartUsimListener() {
		public void onSmartUsimResult(int requestCode, SmartUsimResultCode resultCode) {
			synchronized (XecureSmart.this) {
				if (requestCode == 1 && mBindResult == null) {
					mBindResult = resultCode;
					XecureSmart.this.notifyAll();
				}
			}
		}
	};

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
	 * pPasswdTryLimit. Answers the Base64 CMS signature, "" when canceled or failed. On an IC card
	 * medium (903/904) the card signs (signWithICCard), on a USIM medium (901/902) the USIM
	 * (signWithUsim).
	 */
	@JavascriptInterface
	public String SignDataCMS(String pXgateAddr, String pCANameList, String pData, int pOption, String pDesc, int pPasswdTryLimit) {
		Context aContext = XApplication.getContext();
		Intent aConfirm = new Intent(aContext, SignMessageConfirm.class).putExtra(SignMessageConfirm.mPlainMessageKey, pData);
		if (BlockerActivityUtil.startBlockerActivity(aContext, aConfirm).getResultCode() != Activity.RESULT_OK) {
			return "";
		}
		if (mDefaultMediaID == 901 || mDefaultMediaID == 902) {
			return signWithUsim(pCANameList, pData);
		}
		if (mDefaultMediaID == 903 || mDefaultMediaID == 904) {
			return signWithICCard(pCANameList, pData);
		}
		XDetailData aCert = findCert(pCANameList);
		if (aCert == null) {
			return "";
		}
		BlockerActivityResult aResult = askPassword(aCert, SignCertPasswordWindow.mCallModeSign, pPasswdTryLimit);
		Intent aAnswer = aResult.getData();
		if (aResult.getResultCode() != Activity.RESULT_OK || aAnswer == null) {
			return "";
		}
		String aSignature = aAnswer.hasExtra(SignCertPasswordWindow.mEncryptedDataKey)
				? new SignEnvelopMgr().signDataCMS(-1, pXgateAddr, mDefaultMediaID, aCert.getValue(2),
						aAnswer.getByteArrayExtra(SignCertPasswordWindow.mRandomValueKey),
						aAnswer.getStringExtra(SignCertPasswordWindow.mEncryptedDataKey), pData, pOption)
				: new SignEnvelopMgr().signDataCMS(-1, pXgateAddr, mDefaultMediaID, aCert.getValue(2),
						aAnswer.getByteArrayExtra(SignCertPasswordWindow.mPasswordKey), pData, 14, pOption);
		return aSignature == null ? "" : aSignature;
	}

	/**
	 * SignDataCMS on a USIM: the USIM bound (the carrier's licence check), its certificate chosen
	 * as on the other media, its PIN asked and the text signed by the USIM sign window of the
	 * keypad in use. Answers the USIM's signature as the window gives it (hex); "" with the error
	 * set when the bind is refused.
	 */
	private String signWithUsim(String pCANameList, String pData) {
		SmartUsim aSmartUsim = SmartUsim.getInstance(mPageActivity, mSmartUsimListener, "www.vendor.example", "cpCode", mDefaultMediaID == 901 ? 2 : 1);
		SmartUsimResultCode aBind;
		synchronized (this) {
			mBindResult = null;
			aSmartUsim.bindService(mUsimServerAddress, mUsimServerPort);
			while (mBindResult == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					return "";
				}
			}
			aBind = mBindResult;
		}
		if (aBind.getResultCode() != 0) {
			CoreWrapper.setError(CoreWrapper.ERR_TOKEN, "바인드 실패공통 /Vendor 코드 : " + aBind.getResultCode() + "(" + aBind.getResultCodeVendor() + ")");
			return "";
		}
		UsimUtil.setUsim(aSmartUsim);
		ArrayList<XDetailData> aCerts = XDetailDataParser.parse(UsimUtil.ConvertDreamCertToXS(aSmartUsim.getCertCount()), 4);
		int aPosition = findCert(aCerts, 6, pCANameList);
		if (aPosition < 0) {
			aSmartUsim.unbindService();
			return "";
		}
		Intent aAnswer = startWindow(new Intent(XApplication.getContext(),
				keypad(UsimSignCertPasswordWindow.class, UsimSignCertPasswordWindowWithTranskey.class, UsimSignCertPasswordWindowWithXK.class))
				.putExtra("SmartUsim", new SmartUsimParcelable(aSmartUsim)).putExtra("Position", aPosition).putExtra("sign_plain_text_data", pData)
				.putExtra(UsimSignCertPasswordWindow.mParsedXDetailDataKey, aCerts.get(aPosition).getValueArray())).getData();
		return aAnswer == null ? "" : aAnswer.getStringExtra(UsimSignCertPasswordWindow.mUsimCertSignResultKey);
	}

	/**
	 * SignDataCMS on an IC card: the card tapped, its certificate chosen as on the other media,
	 * its PIN asked by InputPinWindow and the text signed by the card.
	 */
	private static String signWithICCard(String pCANameList, String pData) {
		Context aContext = XApplication.getContext();
		Intent aTouched = BlockerActivityUtil.startBlockerActivity(aContext, new Intent(aContext, TouchICCardWindow.class)).getData();
		if (aTouched == null) {
			return "";
		}
		IsoDep aIsoDep = ((IsoDepParcelable) aTouched.getParcelableExtra(TouchICCardWindow.mIsoDepKey)).getIsoDep();
		ICCardMgr aICCardMgr = new ICCardMgr();
		List<byte[]> aCertificates = aICCardMgr.getCertificates(aIsoDep);
		StringBuilder aRecords = new StringBuilder();
		for (byte[] aCertificate : aCertificates) {
			aRecords.append(aICCardMgr.makeCertificateListFromByteArray(aCertificate, 5));
		}
		ArrayList<XDetailData> aCerts = XDetailDataParser.parse(aRecords.toString(), 3);
		int aIndex = findCert(aCerts, 3, pCANameList);
		if (aIndex < 0) {
			return "";
		}
		Intent aAnswer = startWindow(new Intent(aContext, InputPinWindow.class).putExtra(InputPinWindow.mSelectedCertDataKey, aCerts.get(aIndex).getValueArray())
				.putExtra(InputPinWindow.mSelectICCertificateIndex, aIndex + 1)).getData();
		String aSignature = aAnswer == null ? null : new SignEnvelopMgr().signDataCMS(aIsoDep, aAnswer.getByteArrayExtra(InputPinWindow.mPasswordKey),
				aAnswer.getIntExtra(InputPinWindow.mSelectICCertificateIndex, -1), aCertificates.get(aIndex), pData);
		return aSignature == null ? "" : aSignature;
	}

	/**
	 * The first user certificate of mDefaultMediaID whose issuer CN is in pCANameList
	 * (comma-separated); null with the error set when there is none.
	 */
	private static XDetailData findCert(String pCANameList) {
		ArrayList<XDetailData> aCerts = XDetailDataParser.parse(CertMgr.getInstance().getCertTree(mDefaultMediaID, 2, 25, 5, "", null), 3);
		int aIndex = findCert(aCerts, 3, pCANameList);
		return aIndex < 0 ? null : aCerts.get(aIndex);
	}

	/**
	 * The position of the first record whose issuer (value pIssuerIndex) has its CN in
	 * pCANameList; -1 with the error set when there is none.
	 */
	private static int findCert(List<XDetailData> pCerts, int pIssuerIndex, String pCANameList) {
		for (int i = 0; i < pCerts.size(); i++) {
			if (Arrays.asList(pCANameList.split(",")).contains(XUtil.getCNFromRDN(pCerts.get(i).getValue(pIssuerIndex)))) {
				return i;
			}
		}
		CoreWrapper.setError(CoreWrapper.ERR_CERT_NOT_FOUND, "사용할 인증서가 없습니다.");
		return -1;
	}

	/**
	 * Runs pTarget, a screen that answers with setResult, through BlockerActivity.
	 */
	private static BlockerActivityResult startWindow(Intent pTarget) {
		Context aContext = XApplication.getContext();
		return BlockerActivityUtil.startBlockerActivity(aContext, new Intent(aContext, BlockerActivity.class).putExtra(BlockerActivity.mTargetKey, pTarget));
	}

	/**
	 * The screen for the keypad in use among a screen and its TransKey and secure keypad twins.
	 */
	private static Class<?> keypad(Class<?> pBasic, Class<?> pTransKey, Class<?> pXK) {
		return EnvironmentConfig.mBasicKeyUsage ? pBasic : (EnvironmentConfig.mMTransKeyUsage ? pTransKey : pXK);
	}

	/**
	 * Opens the password window for the keypad in use on pCert in pCallMode, again after
	 * RESULT_PASSWD_FAIL while tries are left below pPasswdTryLimit; answers its last result.
	 */
	private static BlockerActivityResult askPassword(XDetailData pCert, String pCallMode, int pPasswdTryLimit) {
		Class<?> aWindow = keypad(SignCertPasswordWindow.class, SignCertPasswordWindowWithTransKey.class, SignCertPasswordWindowWithXK.class);
		BlockerActivityResult aResult = new BlockerActivityResult();
		for (int aTries = 0; aTries < pPasswdTryLimit; aTries += EnvironmentConfig.mPasswordTryLimit) {
			aResult = startWindow(new Intent(XApplication.getContext(), aWindow).putExtra(SignCertPasswordWindow.mCallModeKey, pCallMode)
					.putExtra(SignCertPasswordWindow.mMediaIDKey, mDefaultMediaID)
					.putExtra(SignCertPasswordWindow.mSelectedCertDataKey, pCert.getValueArray()));
			if (aResult.getResultCode() != SignCertPasswordWindow.RESULT_PASSWD_FAIL) {
				break;
			}
		}
		return aResult;
	}

	/**
	 * The secret of a screen's answer under pPlainKey, or, when the keypad encrypted it, opened
	 * from pEncryptedKey with the random value under pRandomKey.
	 */
	private static byte[] secret(Intent pAnswer, String pPlainKey, String pRandomKey, String pEncryptedKey) {
		return pAnswer.hasExtra(pEncryptedKey) ? CoreWrapper.decryptPassword(pAnswer.getByteArrayExtra(pRandomKey), pAnswer.getStringExtra(pEncryptedKey))
				: pAnswer.getByteArrayExtra(pPlainKey);
	}

	/**
	 * The password of a password window's sign answer.
	 */
	private static byte[] password(Intent pAnswer) {
		return secret(pAnswer, SignCertPasswordWindow.mPasswordKey, SignCertPasswordWindow.mRandomValueKey, SignCertPasswordWindow.mEncryptedDataKey);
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

	/**
	 * Encrypts pInFile into pOutFile (CMS EnvelopedData) with a password the user types. Answers
	 * 0, the error code, or -1 when canceled.
	 */
	@JavascriptInterface
	public int FileEnvelopWithPasswd(String pInFile, String pOutFile) {
		return fileWithPasswd(XecureSmartFileEnvelopWithPasswd.class, pInFile, pOutFile);
	}

	/**
	 * Decrypts pInFile, made by FileEnvelopWithPasswd, into pOutFile with a password the user
	 * types. Answers 0, the error code, or -1 when canceled.
	 */
	@JavascriptInterface
	public int FileDeenvelopWithPasswd(String pInFile, String pOutFile) {
		return fileWithPasswd(XecureSmartFileDeenvelopWithPasswd.class, pInFile, pOutFile);
	}

	/**
	 * Encrypts pInFile into pOutFile for the certificates named by pair in two "\t\n"-separated
	 * lists, media ids and subject DNs. Answers 0 or the error code.
	 */
	@JavascriptInterface
	public int FileEnvelopWithCert(String pInFile, String pOutFile, String pMediaIDList, String pSubjectDNList) {
		return runFileScreen(fileIntent(XecureSmartFileEnvelopWithCert.class, pInFile, pOutFile)
				.putExtra(XecureSmartFileEnvelopWithCert.mMediaIDListKey, pMediaIDList)
				.putExtra(XecureSmartFileEnvelopWithCert.mSubjectDNListKey, pSubjectDNList));
	}

	/**
	 * Encrypts pInFile into pOutFile for the certificate given as PEM text, or, when pPEMData is
	 * empty, in the PEM file pPEMFile. Answers 0 or the error code.
	 */
	@JavascriptInterface
	public int FileEnvelopWithPEM(String pInFile, String pOutFile, String pPEMData, String pPEMFile) {
		return runFileScreen(fileIntent(XecureSmartFileEnvelopWithPEM.class, pInFile, pOutFile)
				.putExtra(XecureSmartFileEnvelopWithPEM.mPEMDataKey, pPEMData).putExtra(XecureSmartFileEnvelopWithPEM.mPEMFileKey, pPEMFile));
	}

	/**
	 * Decrypts pInFile into pOutFile with the key of the certificate chosen as SignDataCMS chooses
	 * it, its password asked as there. Answers 0, the error code, or -1 when canceled.
	 */
	@JavascriptInterface
	public int FileDeenvelopWithCert(String pInFile, String pOutFile, String pCANameList, int pPasswdTryLimit) {
		XDetailData aCert = findCert(pCANameList);
		if (aCert == null) {
			return CoreWrapper.getErrCode();
		}
		BlockerActivityResult aResult = askPassword(aCert, SignCertPasswordWindow.mCallModeSign, pPasswdTryLimit);
		if (aResult.getResultCode() != Activity.RESULT_OK || aResult.getData() == null) {
			return -1;
		}
		return runFileScreen(fileIntent(XecureSmartFileDeenvelopWithCert.class, pInFile, pOutFile)
				.putExtra(XecureSmartFileDeenvelopWithCert.mMediaIDKey, mDefaultMediaID)
				.putExtra(XecureSmartFileDeenvelopWithCert.mSubjectDNKey, aCert.getValue(2))
				.putExtra(XecureSmartFileDeenvelopWithCert.mPasswordKey, password(aResult.getData())));
	}

	/**
	 * Downloads pTargetFilePath into folder pDownloadPath from the web application at
	 * pHostName:pPort, pPath and pQuery, through the session with the XGate at pXgateAddr.
	 * Answers the written file's path, "" on failure.
	 */
	@JavascriptInterface
	public String FileDownload(String pXgateAddr, String pPath, String pQuery, String pHostName, int pPort, String pTargetFilePath,
			String pDownloadPath) {
		Intent aIntent = new Intent(XApplication.getContext(), XecureSmartFileDownload.class)
				.putExtra(XecureSmartFileDownload.mSessionIDKey, SessionMgr.getInstance().getSessionID(pXgateAddr))
				.putExtra(XecureSmartFileDownload.mXaddrKey, pXgateAddr).putExtra(XecureSmartFileDownload.mPathKey, pPath)
				.putExtra(XecureSmartFileDownload.mQueryStringKey, pQuery).putExtra(XecureSmartFileDownload.mHostNameKey, pHostName)
				.putExtra(XecureSmartFileDownload.mPortKey, pPort).putExtra(XecureSmartFileDownload.mTargetFilePathKey, pTargetFilePath)
				.putExtra(XecureSmartFileDownload.mDownloadPathKey, pDownloadPath);
		Intent aAnswer = BlockerActivityUtil.startBlockerActivity(XApplication.getContext(), aIntent).getData();
		return aAnswer == null ? "" : aAnswer.getStringExtra(XecureSmartFileDownload.mResultKey);
	}

	/**
	 * Has the CA at pCAAddr:pCAPort issue a certificate on the page's reference number and
	 * authorization code into medium pMediaID (SD card 101, PKCS#11 token 401), its key under the
	 * new password asked by the request window of the keypad in use. Answers 0, the error code, or
	 * -1 when canceled.
	 */
	@JavascriptInterface
	public int RequestCertificate(int pMediaID, String pCAAddr, int pCAPort, String pRefNum, String pAuthCode) {
		Class<?> aWindow = keypad(RequestCertificate.class, RequestCertificateWithTransKey.class, RequestCertificate.class);
		BlockerActivityResult aResult = BlockerActivityUtil.startBlockerActivity(XApplication.getContext(),
				new Intent(XApplication.getContext(), aWindow).putExtra(RequestCertificate.mMediaIDKey, pMediaID));
		if (aResult.getResultCode() != Activity.RESULT_OK || aResult.getData() == null) {
			return -1;
		}
		return CertMgr.getInstance().requestCertificate(pMediaID, secret(aResult.getData(), RequestCertificate.mPasswordKey,
				RequestCertificateWithTransKey.mRandomValueKey, RequestCertificateWithTransKey.mEncryptedDataKey), pCAAddr, pCAPort, pRefNum, pAuthCode);
	}

	/**
	 * Has the CA at pCAAddr:pCAPort issue a certificate on the page's reference number and
	 * authorization code into the IC card the user taps. Answers 0 when the card holds it, else -1
	 * (the screen shows why).
	 */
	@JavascriptInterface
	public int RequestICCardCertificate(String pCAAddr, int pCAPort, String pRefNum, String pAuthCode, int pOption, String pCAName,
			String pRAName, int pCAType) {
		Intent aIntent = new Intent(XApplication.getContext(), TestICCardRequestCertificate.class)
				.putExtra(TestICCardRequestCertificate.mCAaddrKey, pCAAddr).putExtra(TestICCardRequestCertificate.mCAportKey, pCAPort)
				.putExtra(TestICCardRequestCertificate.mRefNumKey, pRefNum).putExtra(TestICCardRequestCertificate.mAuthCodeKey, pAuthCode)
				.putExtra(TestICCardRequestCertificate.mOptionKey, pOption).putExtra(TestICCardRequestCertificate.mCANameKey, pCAName)
				.putExtra(TestICCardRequestCertificate.mRANameKey, pRAName).putExtra(TestICCardRequestCertificate.mCATypeKey, pCAType);
		return BlockerActivityUtil.startBlockerActivity(XApplication.getContext(), aIntent).getResultCode() == Activity.RESULT_OK ? 0 : -1;
	}

	/**
	 * Checks that the owner of the certificate chosen as SignDataCMS chooses it, its password
	 * asked as there, has the resident number the user types. Answers 0, the error code, or -1
	 * when canceled.
	 */
	@JavascriptInterface
	public int VerifyVid(String pCANameList, int pPasswdTryLimit) {
		XDetailData aCert = findCert(pCANameList);
		if (aCert == null) {
			return CoreWrapper.getErrCode();
		}
		BlockerActivityResult aPassword = askPassword(aCert, SignCertPasswordWindow.mCallModeSign, pPasswdTryLimit);
		if (aPassword.getResultCode() != Activity.RESULT_OK || aPassword.getData() == null) {
			return -1;
		}
		Class<?> aScreen = keypad(XecureSmartInputVID.class, XecureSmartInputVIDWithTransKey.class, XecureSmartInputVIDWithXK.class);
		BlockerActivityResult aVid = BlockerActivityUtil.startBlockerActivity(XApplication.getContext(), new Intent(XApplication.getContext(), aScreen));
		if (aVid.getResultCode() != Activity.RESULT_OK || aVid.getData() == null) {
			return -1;
		}
		return CertMgr.getInstance().verifyCertOwner(mDefaultMediaID, 14, aCert.getValue(2), password(aPassword.getData()),
				secret(aVid.getData(), "vid_key", "random_value_key", "encrypted_data_key"));
	}

	/**
	 * Opens the password window of the keypad in use in export mode pCallMode
	 * (call_mode_export_certificate: hand-over to the yessign app; call_mode_export_certificate_ex:
	 * the certificate kept for export; call_mode_export_certificate_certshare: the CertShare relay)
	 * on the certificate chosen as SignDataCMS chooses it, again while tries are left. Answers the
	 * window's result code.
	 */
	@JavascriptInterface
	public int ExportCertificate(String pCANameList, String pCallMode, int pPasswdTryLimit) {
		XDetailData aCert = findCert(pCANameList);
		return aCert == null ? CoreWrapper.getErrCode() : askPassword(aCert, pCallMode, pPasswdTryLimit).getResultCode();
	}

	/**
	 * Asks a password with EnvelopInputPassword, then runs the file screen pScreen with it.
	 */
	private static int fileWithPasswd(Class<?> pScreen, String pInFile, String pOutFile) {
		BlockerActivityResult aResult = BlockerActivityUtil.startBlockerActivity(XApplication.getContext(),
				new Intent(XApplication.getContext(), EnvelopInputPassword.class));
		if (aResult.getResultCode() != Activity.RESULT_OK || aResult.getData() == null) {
			return -1;
		}
		return runFileScreen(fileIntent(pScreen, pInFile, pOutFile).putExtra(XecureSmartFileEnvelopWithPasswd.mPasswordKey,
				aResult.getData().getStringExtra(EnvelopInputPassword.mPasswordKey).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The intent of a file screen that takes no session (-1).
	 */
	private static Intent fileIntent(Class<?> pScreen, String pInFile, String pOutFile) {
		return new Intent(XApplication.getContext(), pScreen).putExtra(XecureSmartFileEnvelopWithPasswd.mSessionIDKey, -1L)
				.putExtra(XecureSmartFileEnvelopWithPasswd.mInFilePathKey, pInFile).putExtra(XecureSmartFileEnvelopWithPasswd.mOutFilePathKey, pOutFile);
	}

	/**
	 * Runs a file screen to its end; answers its result (0 success, else the error code; -1 when
	 * it gave none).
	 */
	private static int runFileScreen(Intent pIntent) {
		Intent aAnswer = BlockerActivityUtil.startBlockerActivity(XApplication.getContext(), pIntent).getData();
		return aAnswer == null ? -1 : aAnswer.getIntExtra(XecureSmartFileEnvelopWithPasswd.mResultKey, -1);
	}
}
