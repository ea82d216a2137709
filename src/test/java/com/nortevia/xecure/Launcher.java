/*
 * Builds the launcher activity and prints its visible view tree. Only when that activity is
 * StartScreen does it follow the activity StartScreen starts next, print it, press the menu key,
 * and print it once more. Printing walks each decor view depth-first, one line per view that shows
 * something.
 */
package com.nortevia.xecure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortevia.xecure.ui.StartScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * The README's start command: runs the app from a launcher activity under Robolectric and prints
 * what each screen shows, with the stand-in servers of stubs/ running in-process. Not a test; surefire
 * runs it only when named with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		// Started before any activity is built, so that screens can reach the servers from their
		// first call; they keep their files in the app's cache directory.
		StandInServers.start(RuntimeEnvironment.getApplication().getCacheDir());
		// -Dlaunch names another launcher activity (com.nortevia.sample.test.CSTestChild).
		Activity aStart = Robolectric.buildActivity(
				Class.forName(System.getProperty("launch", StartScreen.class.getName())).asSubclass(Activity.class)).setup().get();
		print(aStart);
		// Any other launcher activity is only printed, because following the next start relies on
		// StartScreen's flow.
		if (!(aStart instanceof StartScreen)) {
			return;
		}
		// Polls the looper, since the start may be made from a worker thread.
		Intent aNext = TestSupport.nextStartedActivity();
		Activity aMain = Robolectric.buildActivity(
				Class.forName(aNext.getComponent().getClassName()).asSubclass(Activity.class), aNext).setup().get();
		print(aMain);
		aMain.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Runs the work the menu key posted, so the second print shows the opened menu.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("-- Menu key pressed --");
		print(aMain);
	}

	private static void print(Activity pActivity) {
		System.out.println("== " + pActivity.getClass().getSimpleName() + " ==");
		print(pActivity.getWindow().getDecorView(), "");
	}

	private static void print(View pView, String pIndent) {
		// Returning before the child loop skips a hidden view's whole subtree.
		if (pView.getVisibility() != View.VISIBLE) {
			return;
		}
		// Checked in this order, so a view prints at most one line; its children are still
		// visited.
		if (pView instanceof WebView) {
			System.out.println(pIndent + "[web page " + shadowOf((WebView) pView).getLastLoadedUrl() + "]");
		} else if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
			System.out.println(pIndent + ((TextView) pView).getText());
		} else if (pView.getContentDescription() != null) {
			System.out.println(pIndent + "[" + pView.getContentDescription() + "]");
		}
		if (pView instanceof ViewGroup) {
			// Each level down adds two spaces of indent.
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				print(((ViewGroup) pView).getChildAt(i), pIndent + "  ");
			}
		}
	}
}
