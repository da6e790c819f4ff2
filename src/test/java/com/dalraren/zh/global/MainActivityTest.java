package com.dalraren.zh.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String ROOM = "AndroidManager.nativeHandleInvitedRoom(s1\nr1)";

	@Before
	public void setUp() {
		// The field is static, so a token left by an earlier test would otherwise be sent by this
		// test's onCreate.
		MainActivity.mInitPushToken = null;
		// The activity's AsyncTasks run at once, on the thread that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Launcher intent with no extras, so nothing beyond the startup messages reaches Unity.
	 */
	private static MainActivity start() {
		return AppHost.start(AppHost.launchIntent()).get();
	}

	@Test
	public void invitationFromLaunchAndNotificationTap() {
		// The padded " s1 " and "r1 " still produce ROOM, so both ids are trimmed before they are
		// sent.
		ActivityController<MainActivity> controller = AppHost.start(AppHost.launchIntent().putExtra("serverID", " s1 ").putExtra("roomID", "r1 "));
		assertTrue(AppHost.sentToUnity().contains(ROOM));

		ShadowLog.clear();
		// A server id without a room id sends nothing; both extras are needed.
		controller.newIntent(new Intent().putExtra("serverID", "s1"));
		AppHost.idle();
		assertTrue(AppHost.sentToUnity().isEmpty());
		controller.newIntent(new Intent().putExtra("serverID", "s1").putExtra("roomID", "r1"));
		AppHost.idle();
		assertEquals(List.of(ROOM), AppHost.sentToUnity());
	}

	@Test
	public void faqLinkReachesUnity() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zhgame://help?faq=42")).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(MainActivity.class.getName(), AppHost.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		AppHost.start(link);
		// The value of the faq query parameter, 42, becomes the argument.
		assertTrue(AppHost.sentToUnity().contains("AndroidManager.OnClickFAQMail(42)"));

		ShadowLog.clear();
		// The same link without a faq parameter sends nothing.
		AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("zhgame://help")));
		assertTrue(AppHost.sentToUnity().isEmpty());
	}

	@Test
	public void checkCheatsFindsAFilteredApp() {
		MainActivity activity = start();
		// No installed package matches the filter yet.
		assertNull(activity.checkCheats());
		AppHost.install("cn.maocai.gamekiller");
		// The cached list answers first; the refresh it starts sees the new package.
		assertNull(activity.checkCheats());
		assertEquals("cn.maocai.gamekiller", activity.checkCheats());
	}

	@Test
	public void isAppInstalledMatchesPartOfAName() {
		AppHost.install("com.example.tool");
		MainActivity activity = start();
		// "EXAMPLE.Tool" matches "com.example.tool", so the match ignores case and accepts a part
		// of the name.
		assertTrue(activity.isAppInstalled("EXAMPLE.Tool"));
		assertFalse(activity.isAppInstalled("com.example.other"));
	}

	@Test
	public void openAppStartsItsLaunchIntentElseTheStorePage() {
		MainActivity activity = start();
		ShadowActivity shadow = shadowOf(activity);
		activity.openApp(activity.getPackageName());
		// The app's own package has a launch intent, so that intent is what gets started.
		assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		activity.openApp("com.example.none");
		Intent store = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// A package with no launch intent falls back to its Play Store page, with hl=ko in the
		// link.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.none&hl=ko", store.getDataString());
	}

	@Test
	public void isPCReadsTheKernelVersion() {
		MainActivity activity = start();
		String version = System.getProperty("os.version");
		try {
			System.setProperty("os.version", "4.4.0-android-x86_64");
			assertTrue(activity.isPC());
			System.setProperty("os.version", "5.10.0-arm64");
			assertFalse(activity.isPC());
		} finally {
			// Restored in finally so that later tests see the real kernel version even when an
			// assertion fails.
			System.setProperty("os.version", version);
		}
	}

	@Test
	public void permissionsAreCheckedRequestedAndAnswered() {
		shadowOf(AppHost.app()).grantPermissions(permission.CAMERA);
		// Camera is granted and marked for a rationale; record-audio is neither, giving both
		// answers of each check.
		shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(permission.CAMERA, true);
		MainActivity activity = start();
		assertTrue(activity.HasPermission(permission.CAMERA));
		assertFalse(activity.HasPermission(permission.RECORD_AUDIO));
		assertTrue(activity.ShouldShowRequestPermissionRationale(permission.CAMERA));
		assertFalse(activity.ShouldShowRequestPermissionRationale(permission.RECORD_AUDIO));

		activity.RequestPermission(permission.RECORD_AUDIO);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Permission requests use request code 1501, which onRequestPermissionsResult below
		// answers to.
		assertEquals(1501, request.requestCode);
		assertEquals(List.of(permission.RECORD_AUDIO), List.of(request.requestedPermissions));

		String[] asked = {permission.RECORD_AUDIO};
		ShadowLog.clear();
		activity.onRequestPermissionsResult(1501, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(1501, asked, new int[] {PackageManager.PERMISSION_DENIED});
		// An empty results array counts as a failure, like a denial.
		activity.onRequestPermissionsResult(1501, asked, new int[0]);
		assertEquals(List.of("AndroidManager.OnRequestPermissionSuccess()", "AndroidManager.OnRequestPermissionFailed()",
				"AndroidManager.OnRequestPermissionFailed()"), AppHost.sentToUnity());
	}

	/**
	 * Child 0 of the content view is the Unity player; child 1 is the overlay added when the
	 * ad-type task finishes, and its first child is the half ad.
	 */
	private static ViewGroup halfAd(MainActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
	}

	@Test
	public void halfAdOverlayShowsAndHides() {
		MainActivity activity = start();
		ViewGroup halfAd = halfAd(activity);
		assertEquals(View.GONE, halfAd.getVisibility());

		activity.showHalfAD(true);
		assertEquals(View.VISIBLE, halfAd.getVisibility());
		activity.showHalfAD(false);
		// Hiding only has to make the view not visible; GONE and INVISIBLE both pass.
		assertTrue(halfAd.getVisibility() != View.VISIBLE);

		activity.showHalfAD(true);
		// The half ad's first child works as its close button.
		halfAd.getChildAt(0).performClick();
		assertEquals(View.GONE, halfAd.getVisibility());
	}

	/**
	 * No ad server runs under the test, so any request fails with a ConnectException logged under
	 * ZHGAME; finding one means the activity asked the server.
	 */
	private static boolean adServerAsked() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZHGAME")) {
			if (item.throwable instanceof java.net.ConnectException) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void adTypeIsCachedForAnHourAndKeptWhenTheServerFails() {
		SharedPreferences prefs = AppHost.app().getSharedPreferences("KERNYS", 0);
		long recent = System.currentTimeMillis() - 1000;
		// lastUpdated one second ago is inside the hour, so the stored adType is used without a
		// request.
		prefs.edit().putInt("adType", 2).putLong("lastUpdated", recent).commit();
		start();
		assertFalse(adServerAsked());

		// 5 ms after the epoch is far more than an hour old, so the next start asks the server.
		prefs.edit().putLong("lastUpdated", 5).commit();
		start();
		assertTrue(adServerAsked());
		// The failed request leaves both the stored type and the timestamp unchanged.
		assertEquals(2, prefs.getInt("adType", 0));
		assertEquals(5, prefs.getLong("lastUpdated", 0));
	}
}
