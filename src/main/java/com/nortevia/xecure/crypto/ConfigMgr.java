package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * User settings of the engine, kept in the app's preferences so that every instance reads the same
 * values: whether a certificate is checked for revocation before its password is asked (1) and
 * whether connections use a proxy (1).
 */
public class ConfigMgr {
	private static final String mValidChkModeKey = "valid_chk_mode";
	private static final String mProxyUsageKey = "proxy_usage";

	public int getValidChkMode() {
		return CoreWrapper.getPreferences().getInt(mValidChkModeKey, 0);
	}

	public void setValidChkMode(int pMode) {
		CoreWrapper.getPreferences().edit().putInt(mValidChkModeKey, pMode).commit();
	}

	public int getProxyUsage() {
		return CoreWrapper.getPreferences().getInt(mProxyUsageKey, 0);
	}

	public void setProxyUsage(int pUsage) {
		CoreWrapper.getPreferences().edit().putInt(mProxyUsageKey, pUsage).commit();
	}
}
