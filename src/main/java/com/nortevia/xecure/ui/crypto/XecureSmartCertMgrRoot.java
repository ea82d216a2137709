/*
 * Lists the root certificates from the CertMgr singleton it holds. Tapping a row opens a slide-out
 * menu of root-type operations for that certificate. The shown rows come from getCertTree with 5
 * parsed at level 3. On each tap the tree is fetched again with 0 and parsed at level 0, then
 * indexed by the tapped position, so both forms must hold the same entries in the same order.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;

public class XecureSmartCertMgrRoot extends ListActivity {
	public static final int mXecureSmartCertMgrRootID = 72400;
	private XSlideMenuPanel mXSlideMenuPanel;
	private CertMgr mCertMgr;
	/**
	 * Starts at -1, so the first tap never matches a previous position.
	 */
	private int mSelectedPostion = -1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_root);

		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);

		mCertMgr = CertMgr.getInstance();

		showCertList();
	}

	private void showCertList() {
	    String aCertList = mCertMgr.getCertTree(1,
	            0,
	            30,
	            5,
	            "",
	            null);
	    ArrayList<XDetailData> aXCertData = XDetailDataParser.parse(aCertList, 3);

	    setListAdapter(new XDetailDataRowAdapter(this, aXCertData));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

	        String aCertList = mCertMgr.getCertTree(1,
		            0,
		            30,
		            0,
		            "",
		            null);
	        ArrayList<XDetailData> aXCertData = XDetailDataParser.parse(aCertList, 0);

	        // Throws if the tap-time list is shorter than the displayed one.
	        XDetailData aSelectedCert = aXCertData.get(position);

	        XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(1,
	                aSelectedCert, XecureSmartCertMgrMenu.CertMenuType.ROOT, mXSlideMenuPanel);

	        // Tapping a new row hides the menu so the toggle reopens it for that row. Tapping the
	        // same row only toggles it, which closes a menu that is already open.
	        if (mSelectedPostion != position) {
	            mXSlideMenuPanel.hide();
	        }

	        mXSlideMenuPanel.toggle();
	        mSelectedPostion = position;
	}

	/**
	 * Reloads the tree and swaps in a new adapter so the rows reflect the current store.
	 */
	public void refreshCertList() {
		showCertList();
	}

	@Override
	protected void onPause() {
		// Keeps the menu from staying open while the screen is paused.
		mXSlideMenuPanel.hide();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open menu and consumes the key; only when the menu is hidden does
		// it leave the screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			XSlideMenuPanel aPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);

			if (!aPanel.isHide()) {
				aPanel.untoggle();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
