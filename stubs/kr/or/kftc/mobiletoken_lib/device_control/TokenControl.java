// Stand-in for the NFC security token library (a virtual IC card), which cannot be had; see README.md.
package kr.or.kftc.mobiletoken_lib.device_control;

import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the NFC security token library (which cannot be had): a virtual token per tag id,
 * kept while the app runs. Slots are 1-based; the PIN is "11111111"; writes and deletes need
 * VERIFY_PIN in the same connection, and so does SIGN (SHA256withRSA of DATA with the slot's key);
 * five wrong PINs lock the token. Transmit reads only the
 * keys of its REQUEST_ACTION and always sets RESULT_CODE ("0000" on success, else with
 * ERROR_MESSAGE).
 */
public class TokenControl {
	private static final Map<String, Token> mTokens = new HashMap<String, Token>();

	private static class Token {
		List<byte[]> mCerts = new ArrayList<byte[]>();
		List<byte[]> mKeys = new ArrayList<byte[]>();
		int mWrongPins = 0;
	}

	private final IsoDep mIsoDep;
	private Token mToken = null;
	private boolean mVerified = false;

	public TokenControl(IsoDep pIsoDep) {
		mIsoDep = pIsoDep;
	}

	public boolean Connect() {
		if (mIsoDep == null) {
			return false;
		}
		String aId = Arrays.toString(mIsoDep.getTag().getId());
		synchronized (mTokens) {
			if (!mTokens.containsKey(aId)) {
				mTokens.put(aId, new Token());
			}
			mToken = mTokens.get(aId);
		}
		return true;
	}

	public void Disconnect() {
		mToken = null;
		mVerified = false;
	}

	public void SetDebug(boolean pDebug) {
	}

	public void Transmit(Bundle pRequest, Bundle pResponse) {
		String aAction = pRequest.getString("REQUEST_ACTION");
		if (mToken == null) {
			error(pResponse, "6A82", "보안토큰이 연결되어 있지 않습니다.");
			return;
		}
		synchronized (mToken) {
			int aIndex = pRequest.getInt("CERTIFICATE_INDEX", 0);
			boolean aInRange = aIndex >= 1 && aIndex <= mToken.mCerts.size();
			if ("GET_CERTIFICATE_LIST".equals(aAction)) {
				pResponse.putInt("CERT_COUNT", mToken.mCerts.size());
			} else if ("GET_CERTIFICATE".equals(aAction)) {
				if (!aInRange) {
					error(pResponse, "6A83", "인증서가 없는 슬롯입니다.");
					return;
				}
				pResponse.putByteArray("CERTIFICATE", mToken.mCerts.get(aIndex - 1));
			} else if ("VERIFY_PIN".equals(aAction)) {
				if (mToken.mWrongPins >= 5) {
					error(pResponse, "6983", "보안토큰 PIN이 잠겼습니다.");
					return;
				}
				mVerified = Arrays.equals("11111111".getBytes(), pRequest.getByteArray("PIN"));
				mToken.mWrongPins = mVerified ? 0 : mToken.mWrongPins + 1;
				if (!mVerified) {
					error(pResponse, "63C" + (5 - mToken.mWrongPins), "보안토큰 PIN이 올바르지 않습니다.");
					return;
				}
			} else if ("PUSH_CERTIFICATE".equals(aAction) || "DELETE_CERTIFICATE".equals(aAction)) {
				if (!mVerified) {
					error(pResponse, "6982", "보안토큰 PIN 인증이 필요합니다.");
					return;
				}
				if ("DELETE_CERTIFICATE".equals(aAction)) {
					if (!aInRange) {
						error(pResponse, "6A83", "인증서가 없는 슬롯입니다.");
						return;
					}
					mToken.mCerts.remove(aIndex - 1);
					mToken.mKeys.remove(aIndex - 1);
				} else {
					byte[] aCert = pRequest.getByteArray("CERTIFICATE");
					if (aCert == null || aCert.length != pRequest.getInt("CERTIFICATE_LENGTH") || aIndex != mToken.mCerts.size() + 1) {
						error(pResponse, "6A80", "저장할 인증서가 올바르지 않습니다.");
						return;
					}
					mToken.mCerts.add(aCert);
					mToken.mKeys.add(pRequest.getByteArray("PRIVATE_KEY"));
				}
			} else if ("SIGN".equals(aAction)) {
				if (!mVerified || !aInRange) {
					error(pResponse, "6982", mVerified ? "인증서가 없는 슬롯입니다." : "보안토큰 PIN 인증이 필요합니다.");
					return;
				}
				try {
					RSADigestSigner aSigner = new RSADigestSigner(new SHA256Digest());
					aSigner.init(true, PrivateKeyFactory.createKey(mToken.mKeys.get(aIndex - 1)));
					byte[] aData = pRequest.getByteArray("DATA");
					aSigner.update(aData, 0, aData.length);
					pResponse.putByteArray("SIGNATURE", aSigner.generateSignature());
				} catch (Exception e) {
					error(pResponse, "6F00", "서명하지 못했습니다.");
					return;
				}
			} else {
				error(pResponse, "6D00", "지원하지 않는 요청입니다.");
				return;
			}
			pResponse.putString("RESULT_CODE", "0000");
		}
	}

	private static void error(Bundle pResponse, String pCode, String pMessage) {
		pResponse.putString("RESULT_CODE", pCode);
		pResponse.putString("ERROR_MESSAGE", pMessage);
	}
}
