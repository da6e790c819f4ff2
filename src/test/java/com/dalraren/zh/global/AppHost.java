package com.dalraren.zh.global;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app the way Android does: the launcher intent, GCM broadcasts, and the main looper.
 */
final class AppHost {
	private AppHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Intent launchIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	static ActivityController<MainActivity> start(Intent intent) {
		// setup() takes the activity through create, start and resume; the idle then runs what
		// those steps posted.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** Runs every looper, background ones first, until nothing is left to do now. */
	static void idle() {
		// Background loopers go first so that what they post to the main looper is run by the main
		// idle below.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on threads of a library's own. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, before the assert fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** What reached Unity: each UnitySendMessage that the stand-in logged. */
	static List<String> sentToUnity() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			sent.add(item.msg);
		}
		return sent;
	}

	/**
	 * Sends a broadcast as the GCM server would, then runs the service that GCMReceiver started with
	 * it.
	 */
	static void deliverGcm(Intent intent) {
		// Cleared so that getNextStartedService below returns the service this broadcast started,
		// not one from earlier.
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(intent);
		idle();
		Intent started = shadowOf(app()).getNextStartedService();
		// IntentService hands the intent to its own worker looper, so onHandleIntent runs only in
		// the idle after this.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		idle();
	}
}
