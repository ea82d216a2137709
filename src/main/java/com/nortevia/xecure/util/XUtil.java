package com.nortevia.xecure.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nortevia.xecure.core.CoreWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers shared by the screens: start-up resources, password rules, byte and text
 * handling.
 */
public class XUtil {
	private static final String mResourceVersionKey = "resource_version";
	/**
	 * Asset folder whose certificates are copied into the trusted store (media 1) on first run.
	 */
	private static final String mTrustAssetDir = "trust";

	/**
	 * True on the first run and after an update of the app, when the shipped resources have not
	 * been installed for this version yet.
	 */
	public static boolean checkResourcesUpdate(Context pContext) {
		return CoreWrapper.getPreferences().getLong(mResourceVersionKey, -1) != getVersionCode(pContext);
	}

	/**
	 * Copies the trusted certificates shipped in the assets into the trusted store and records the
	 * installed version. pOverwrite replaces certificates already in the store.
	 */
	public static boolean initializeXecureCoreConfig(Context pContext, boolean pOverwrite) {
		File aTrustDir = CoreWrapper.getMediaDir(1);
		try {
			aTrustDir.mkdirs();
			for (String aName : pContext.getAssets().list(mTrustAssetDir)) {
				File aFile = new File(aTrustDir, aName);
				if (aFile.exists() && !pOverwrite) {
					continue;
				}
				CoreWrapper.writeFile(aFile, CoreWrapper.readAll(pContext.getAssets().open(mTrustAssetDir + "/" + aName)));
			}
		} catch (IOException e) {
			XSLog.e(e.getMessage());
			return false;
		}
		CoreWrapper.getPreferences().edit().putLong(mResourceVersionKey, getVersionCode(pContext)).commit();
		return true;
	}

	private static long getVersionCode(Context pContext) {
		try {
			return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * The engine logs through XSLog, so its level is the same setting.
	 */
	public static void setLogLevel(int pLevel) {
		XSLog.setLogLevel(pLevel);
	}

	/**
	 * The CN value of a DN such as "CN=Hong Gildong,OU=...,O=...,C=KR"; text without a CN is
	 * returned as it is.
	 */
	public static String getCNFromRDN(String pRDN) {
		if (pRDN == null) {
			return null;
		}
		int aStart = pRDN.toLowerCase().indexOf("cn=");
		if (aStart < 0) {
			return pRDN;
		}
		int aEnd = pRDN.indexOf(',', aStart);
		return pRDN.substring(aStart + 3, aEnd < 0 ? pRDN.length() : aEnd);
	}

	/**
	 * The older password rule: 0 ok, 1 shorter than 8 characters, 2 without both a letter and a
	 * digit.
	 */
	public static int checkPasswordFormat(String pPassword) {
		if (pPassword.length() < 8) {
			return 1;
		}
		return pPassword.matches(".*[A-Za-z].*") && pPassword.matches(".*[0-9].*") ? 0 : 2;
	}

	public static int checkPasswordFormat(byte[] pPassword) {
		return checkPasswordFormat(new String(pPassword, StandardCharsets.UTF_8));
	}

	/**
	 * The newer password rule: 0 ok, 3 shorter than 10 characters, 4 without a letter, a digit
	 * and a special character, 5 with a character outside printable ASCII or one repeated three
	 * times in a row.
	 */
	public static int newCheckPasswordFormat(String pPassword) {
		if (pPassword.length() < 10) {
			return 3;
		}
		if (!pPassword.matches("[\\x21-\\x7e]*") || pPassword.matches(".*(.)\\1\\1.*")) {
			return 5;
		}
		return pPassword.matches(".*[A-Za-z].*") && pPassword.matches(".*[0-9].*")
				&& pPassword.matches(".*[^A-Za-z0-9].*") ? 0 : 4;
	}

	public static int newCheckPasswordFormat(byte[] pPassword) {
		return newCheckPasswordFormat(new String(pPassword, StandardCharsets.UTF_8));
	}

	/**
	 * The password rules for a password a keypad encrypted for the screen's random value: mode 2
	 * the newer rule (0, 3, 4, 5), else the older one (0, 1, 2). A password that does not decrypt
	 * counts as a syntax error.
	 */
	public static int checkPassword(String pEncrypted, byte[] pRandomValue, int pMode) {
		byte[] aPassword = CoreWrapper.decryptPassword(pRandomValue, pEncrypted);
		if (aPassword == null) {
			return pMode == 2 ? 4 : 2;
		}
		int aResult = pMode == 2 ? newCheckPasswordFormat(aPassword) : checkPasswordFormat(aPassword);
		resetByteArray(aPassword);
		return aResult;
	}

	/**
	 * Zeroes each array in place; null arrays are skipped.
	 */
	public static void resetByteArray(byte[]... pArrays) {
		for (byte[] aArray : pArrays) {
			if (aArray != null) {
				java.util.Arrays.fill(aArray, (byte) 0);
			}
		}
	}

	public static String asHex(byte[] pData) {
		StringBuilder aResult = new StringBuilder();
		for (byte aByte : pData) {
			aResult.append(String.format("%02X", aByte));
		}
		return aResult.toString();
	}

	/**
	 * The address to dial for a host the code names: the system property xecure.host.&lt;host&gt;
	 * when set, else the host itself.
	 */
	public static String getHostAddress(String pHost) {
		return System.getProperty("xecure.host." + pHost, pHost);
	}

	/**
	 * A plain HTTP exchange: GET without a body, POST with one. The URL's host goes through
	 * getHostAddress. Answers the body of a 200 response; other statuses throw an IOException
	 * with the server's message.
	 */
	public static byte[] httpRequest(String pUrl, byte[] pBody) throws IOException {
		URL aUrl = new URL(pUrl);
		aUrl = new URL(aUrl.getProtocol(), getHostAddress(aUrl.getHost()), aUrl.getPort(), aUrl.getFile());
		HttpURLConnection aConnection = (HttpURLConnection) aUrl.openConnection();
		aConnection.setConnectTimeout(10000);
		aConnection.setReadTimeout(30000);
		if (pBody != null) {
			aConnection.setDoOutput(true);
			OutputStream aOut = aConnection.getOutputStream();
			aOut.write(pBody);
			aOut.close();
		}
		boolean aOK = aConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
		InputStream aIn = aOK ? aConnection.getInputStream() : aConnection.getErrorStream();
		byte[] aResult = aIn == null ? new byte[0] : CoreWrapper.readAll(aIn);
		aConnection.disconnect();
		if (!aOK) {
			throw new IOException(new String(aResult, StandardCharsets.UTF_8));
		}
		return aResult;
	}
}
