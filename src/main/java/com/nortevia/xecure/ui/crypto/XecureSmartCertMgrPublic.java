/*
 * Shows the public certificates that CertMgr returns as a list. Tapping a row opens a slide-out
 * menu of operations for that certificate. On each tap the list is fetched and parsed again in a
 * second form: fourth argument 0 instead of 5, and parse level 0 instead of 3. The tapped position
 * is then used as an index into that second list, so both forms must keep the same entries in the
 * same order.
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

public class XecureSmartCertMgrPublic extends ListActivity {
	public static final int mXecureSmartCertMgrPublicID = 72300;
	private XSlideMenuPanel mXSlideMenuPanel;
	private ArrayList<XDetailData> mPublicCertList;
	/**
	 * -1 means nothing has been tapped yet, so the first tap always counts as a new selection.
	 */
	private int mSelectedPostion = -1;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_cert_mgr_public);

        mXSlideMenuPanel = (XSlideMenuPanel)findViewById(R.id.xslide_panel_menu);
        getPublicCertList();
    }

    private void getPublicCertList() {
        String aCertList = CertMgr.getInstance().getCertTree(
        		1,
        		1,
        		30,
        		5,
        		"",
        		null);
        mPublicCertList = XDetailDataParser.parse(aCertList, 3);
        setListAdapter(new XDetailDataRowAdapter(this, mPublicCertList));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        String aCertList = CertMgr.getInstance().getCertTree(
        		1,
        		1,
        		30,
        		0,
        		"",
        		null);
        mPublicCertList = XDetailDataParser.parse(aCertList, 0);
        // Throws if the freshly parsed list has fewer entries than the displayed one.
        XDetailData aSelectedCert = mPublicCertList.get(position);

        XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(1,
                aSelectedCert, XecureSmartCertMgrMenu.CertMenuType.PUBLIC, mXSlideMenuPanel);

        // The menu is closed first when a different row is tapped, so the toggle below opens it
        // for the new certificate. Example: with the menu open on row 1, tapping row 2 hides it
        // and then toggles it open, while tapping row 2 again only toggles it closed.
        if (mSelectedPostion != position) {
            mXSlideMenuPanel.hide();
        }

        mXSlideMenuPanel.toggle();
        mSelectedPostion = position;
    }

    /**
     * Queries CertMgr again and replaces the adapter, so the rows show the current certificate
     * store.
     */
    public void refreshCertList() {
        getPublicCertList();
    }

    @Override
	protected void onPause() {
    	// Hides the menu so it is not still open when the screen comes back.
    	mXSlideMenuPanel.hide();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the menu is open, back closes only the menu and consumes the key; otherwise back
		// behaves as usual.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			XSlideMenuPanel aPanel = (XSlideMenuPanel)findViewById(R.id.xslide_panel_menu);

			if(!aPanel.isHide()) {
				aPanel.untoggle();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
