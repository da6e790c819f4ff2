/*
 * Starts the app from its launcher intent and checks startup as a whole: MainActivity becomes the
 * static instance, the Unity player view is its content, the ad overlay is added once the ad-type
 * task finishes, and the activity reaches the resumed stage. GCM registration fails here because
 * the Google services framework package is not installed, and the test checks that this failure is
 * logged instead of stopping startup.
 */
package com.dalraren.zh.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsMainActivityWithUnityAsContent() throws InterruptedException {
		ActivityController<MainActivity> controller = AppHost.start(AppHost.launchIntent());
		MainActivity activity = controller.get();

		// MainActivity.get returns the instance created by this start.
		assertSame(activity, MainActivity.get());
		final ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		// The ad-type task adds the ad overlay when it is done.
		AppHost.waitFor(() -> content.getChildCount() == 2);
		// Resumed even after the failed registration.
		assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
		// No Google services framework here: registration fails, is logged, and the app goes on.
		assertEquals(UnsupportedOperationException.class, ShadowLog.getLogsForTag("ZHGAME").get(0).throwable.getClass());
	}
}
