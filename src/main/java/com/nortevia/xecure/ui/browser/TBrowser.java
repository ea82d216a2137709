/*
 * Hosts the web page and the certificate manager menu. onCreate enables JavaScript, registers the
 * library singleton and this activity as page interfaces, and keeps same-host navigation inside
 * the WebView. It then loads the home URL and builds one slide-menu button for each configured
 * index that has a screen. Menu buttons start their screens for a result. onActivityResult turns
 * copy results into an alert and passes keypad results back to the page. startTransKey is how the
 * page opens the keypad, and onKeyDown ties the Menu and Back keys to the panel.
 */
package com.nortevia.xecure.ui.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.nortevia.sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.keypad.XecureSmartCertMgrInputVIDWithXK;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopySimple;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrInputVID;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrPublic;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrRoot;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.ui.crypto.XecureSmartConfig;
import com.nortevia.xecure.ui.crypto.XecureSmartSessionList;
import com.nortevia.xecure.ui.menu.XSSAPITestMenu;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.transkey.TransKeyUtil;
import com.nortevia.xecure.ui.transkey.XecureSmartCertMgrInputVIDWithTransKey;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XActivityIDs;

import java.util.ArrayList;

/**
 * Main screen: a WebView on EnvironmentConfig.mHomeUrl with XecureSmart as the page's
 * "XecureWeb" interface, and a slide menu, opened by the Menu key, of the manager screens named
 * by EnvironmentConfig.mSlideMenuButtons.
 */
public class TBrowser extends Activity {
	/**
	 * Index 7 is the API test menu, added after the configured buttons when mUseAPITestMenu is set.
	 */
	private static final int mAPITestMenuIndex = 7;
	/**
	 * Parallel to mMenuRequestCodes, getMenuScreen and R.array.slide_menu_labels: position i in
	 * each belongs to menu entry i.
	 */
	private static final int[] mMenuImages = { R.drawable.menu_user_cert, R.drawable.menu_config,
			R.drawable.menu_session, R.drawable.menu_public_cert, R.drawable.menu_root_cert,
			R.drawable.menu_copy_cert, R.drawable.menu_copy_simple, R.drawable.menu_api_test };
	/**
	 * The API test entry uses 0, which onActivityResult does not match, so its result is dropped.
	 */
	private static final int[] mMenuRequestCodes = { XActivityIDs.mXecureSmartCertMgrUserID, XActivityIDs.mXecureSmartConfigID,
			XActivityIDs.mXecureSmartSessionListID, XActivityIDs.mXecureSmartCertMgrPublicID, XActivityIDs.mXecureSmartCertMgrRootID,
			XActivityIDs.mXecureSmartCertMgrInputVID, XActivityIDs.mXecureSmartCertMgrCopySimpleID, 0 };

	/**
	 * Request code that onActivityResult treats as a keypad entry for the page.
	 */
	private static final int mTransKeyRequestCode = 9000000;

	private WebView mWebView;
	/**
	 * Shared by startTransKey, which opens the keypad, and onActivityResult, which returns its
	 * entry to the page.
	 */
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	private XSlideMenuPanel mXSlideMenuPanel;
	private ArrayList<ImageButton> mMenuButtons = new ArrayList<ImageButton>();

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_browser);

		mWebView = (WebView) findViewById(R.id.t_browser_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Set before the interfaces are added, so the singleton has this activity by the time the
		// page calls it.
		XecureSmart.mPageActivity = this;
		mWebView.addJavascriptInterface(XecureSmart.getInstance(), "XecureWeb");
		// On API 17 and later the page can call only methods marked @JavascriptInterface, here
		// startTransKey.
		mWebView.addJavascriptInterface(this, "XecureTransKey");
		mWebView.setWebViewClient(new WebViewClient() {
			/**
			 * Only the home site's pages run beside the page's interfaces; other addresses open in
			 * the browser.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (Uri.parse(EnvironmentConfig.mHomeUrl).getHost().equals(Uri.parse(url).getHost())) {
					// False lets the WebView load the same-host page itself, so the page keeps its
					// interfaces.
					return false;
				}
				// Returning true stops the WebView from navigating after another app has been
				// asked to show the address.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		mWebView.loadUrl(EnvironmentConfig.mHomeUrl);

		// Buttons appear in the configured order; an index with no screen, such as 9 or -1, is
		// dropped by addMenuButton before any array is read.
		for (int aIndex : EnvironmentConfig.mSlideMenuButtons) {
			addMenuButton(aIndex);
		}
		if (EnvironmentConfig.mUseAPITestMenu) {
			addMenuButton(mAPITestMenuIndex);
		}
		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
		// With no buttons the panel gets no items, and onKeyDown then ignores the Menu key.
		if (!mMenuButtons.isEmpty()) {
			mXSlideMenuPanel.setMenuItems(mMenuButtons);
		}
	}

	private void addMenuButton(final int pIndex) {
		// This null check keeps mMenuImages and the label array from being read at indices outside
		// 0 to 7.
		if (getMenuScreen(pIndex) == null) {
			return;
		}
		ImageButton aButton = new ImageButton(this);
		aButton.setImageResource(mMenuImages[pIndex]);
		aButton.setContentDescription(getResources().getStringArray(R.array.slide_menu_labels)[pIndex]);
		aButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mXSlideMenuPanel.hide();
				// getMenuScreen runs again at click time, so entry 5 follows the keypad flags as
				// they are then.
				startActivityForResult(new Intent(TBrowser.this, getMenuScreen(pIndex)), mMenuRequestCodes[pIndex]);
			}
		});
		mMenuButtons.add(aButton);
	}

	/**
	 * The screen of one slide menu entry, or null for an entry this build does not have.
	 */
	private Class<?> getMenuScreen(int pIndex) {
		switch (pIndex) {
			case 0:
				return XecureSmartCertMgrUser.class;
			case 1:
				return XecureSmartConfig.class;
			case 2:
				return XecureSmartSessionList.class;
			case 3:
				return XecureSmartCertMgrPublic.class;
			case 4:
				return XecureSmartCertMgrRoot.class;
			case 5:
				if (EnvironmentConfig.mBasicKeyUsage) {
					return XecureSmartCertMgrInputVID.class;
				}
				// Entry 5 prefers the basic keypad screen, then one of the two secure keypad
				// screens.
				return EnvironmentConfig.mMTransKeyUsage ? XecureSmartCertMgrInputVIDWithTransKey.class : XecureSmartCertMgrInputVIDWithXK.class;
			case 6:
				return XecureSmartCertMgrCopySimple.class;
			case mAPITestMenuIndex:
				return XSSAPITestMenu.class;
			default:
				return null;
		}
	}

	/**
	 * The certificate copies (72600 from a PC, 72700 simple) end in an alert of their result; a
	 * TransKey entry the page asked for goes back to the page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == mTransKeyRequestCode) {
			mTransKeyUtil.transKeyActivityResultForWeb(mWebView, resultCode, data);
		} else if ((requestCode == XActivityIDs.mXecureSmartCertMgrInputVID || requestCode == XActivityIDs.mXecureSmartCertMgrCopySimpleID) && data != null && data.hasExtra("xecure_smart_result_key")) {
			int aResult = data.getIntExtra("xecure_smart_result_key", -1);
			// Result 2 shows the success text; any other value shows the failure text with that
			// value appended, so 3 gives "(3)".
			new AlertDialog.Builder(this).setTitle("알림").setPositiveButton("확인", null)
					.setMessage(aResult == 2 ? "인증서를 가져왔습니다." : "인증서를 가져오지 못했습니다. (" + aResult + ")").show();
		}
	}

	/**
	 * Called by the page (JavaScript interface "XecureTransKey"): opens the TransKey keypad; the
	 * page receives the entry through its setTransKeyResult(cipher, dummy).
	 */
	@JavascriptInterface
	public void startTransKey(final String pLabel, final int pKeypadType, final int pInputType, final int pMaxLength, final String pKey) {
		// Interface calls arrive on a WebView background thread, so the keypad screen is started
		// on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mTransKeyUtil.startTransKeyActivityForWeb(TBrowser.this, pLabel, pKeypadType, pInputType, pMaxLength, pKey);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu toggles the panel only when it holds buttons.
		if (KeyEvent.KEYCODE_MENU == keyCode && !mMenuButtons.isEmpty()) {
			mXSlideMenuPanel.toggle();
			return true;
		}
		// Back first closes an open panel; otherwise the key goes to the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode && !mXSlideMenuPanel.isHide()) {
			mXSlideMenuPanel.untoggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
