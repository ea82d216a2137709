package com.nortevia.xecure.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers shared by the screens: start-up resources, password rules, byte and text
 * handling.
 */
public class XUtil {
	private static final String mPrefName = "xecure_smart";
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
		SharedPreferences aPref = pContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		return aPref.getLong(mResourceVersionKey, -1) != getVersionCode(pContext);
	}

	/**
	 * Copies the trusted certificates shipped in the assets into the trusted store and records the
	 * installed version. pOverwrite replaces certificates already in the store.
	 */
	public static boolean initializeXecureCoreConfig(Context pContext, boolean pOverwrite) {
		File aTrustDir = new File(pContext.getFilesDir(), mTrustAssetDir);
		try {
			aTrustDir.mkdirs();
			for (String aName : pContext.getAssets().list(mTrustAssetDir)) {
				File aFile = new File(aTrustDir, aName);
				if (aFile.exists() && !pOverwrite) {
					continue;
				}
				InputStream aIn = pContext.getAssets().open(mTrustAssetDir + "/" + aName);
				OutputStream aOut = new FileOutputStream(aFile);
				byte[] aBuffer = new byte[4096];
				int aRead;
				while ((aRead = aIn.read(aBuffer)) > 0) {
					aOut.write(aBuffer, 0, aRead);
				}
				aIn.close();
				aOut.close();
			}
		} catch (IOException e) {
			XSLog.e(e.getMessage());
			return false;
		}
		pContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE).edit()
				.putLong(mResourceVersionKey, getVersionCode(pContext)).commit();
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
}
