package com.nortevia.xecure;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/**
 * Helpers shared by the tests.
 */
public class TestSupport {
	/**
	 * Runs the main looper until an activity start is recorded, for starts made by worker threads.
	 */
	public static Intent nextStartedActivity() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent aIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (aIntent != null) {
				return aIntent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no activity was started");
	}
}
