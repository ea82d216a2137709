/*
 * Follows the launch path: StartScreen starts TBrowser and finishes, and the browser is then built
 * from that very intent. The test checks the home URL load, which links stay in the WebView and
 * which go to another activity, and that the first run installed two certificates. It then opens
 * the slide menu with the Menu key and checks cell reuse in the menu grid.
 */
package com.nortevia.xecure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestSupport;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.util.EnvironmentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	@Test
	public void startScreenOpensTheBrowserWithItsSlideMenu() throws Exception {
		ActivityController<StartScreen> aStart = Robolectric.buildActivity(StartScreen.class).setup();
		// The intent StartScreen started; building TBrowser from it below repeats the real launch
		// rather than a fresh start.
		Intent aNext = TestSupport.nextStartedActivity();
		assertEquals(TBrowser.class.getName(), aNext.getComponent().getClassName());
		assertTrue(aStart.get().isFinishing());

		TBrowser aBrowser = Robolectric.buildActivity(TBrowser.class, aNext).setup().get();
		WebView aWebView = (WebView) aBrowser.findViewById(R.id.t_browser_webview);
		assertEquals(EnvironmentConfig.mHomeUrl, shadowOf(aWebView).getLastLoadedUrl());
		// The home site's links stay in the page; another site's open in the browser.
		assertFalse(shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, "http://app.example/XecureSmart/next.jsp"));
		assertTrue(shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, "http://other.example/"));
		assertEquals("http://other.example/", shadowOf(aBrowser).getNextStartedActivity().getDataString());
		// The first run installed the trusted certificates shipped in the assets.
		assertEquals(2, CoreWrapper.listCertFiles(1).size());

		View aPanel = aBrowser.findViewById(R.id.xslide_panel_menu);
		assertEquals(View.GONE, aPanel.getVisibility());
		// The panel starts GONE and the Menu key makes it VISIBLE.
		aBrowser.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, aPanel.getVisibility());
		// A cell the grid offers for reuse still shows the button of its own position.
		GridView aGrid = (GridView) ((ViewGroup) aBrowser.findViewById(R.id.menu_layout)).getChildAt(0);
		// Cell 0 is passed back as the view to reuse for position 1; the description must be
		// position 1's, so an adapter that skips rebinding a reused view fails here.
		assertEquals("환경 설정", aGrid.getAdapter().getView(1, aGrid.getAdapter().getView(0, null, aGrid), aGrid).getContentDescription());
	}
}
