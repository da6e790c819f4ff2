/*
 * Covers GCM registration and the notifications built from pushes, driving them as the GCM server
 * would: AppHost.deliverGcm sends the broadcast, the stub GCMBroadcastReceiver turns it into a
 * start of GCMIntentService, and the test then runs that service. Registration answers go through
 * the stub GCMBaseIntentService, which stores or clears the id in preferences before calling the
 * app's callbacks. Posted notifications are read back from Robolectric's NotificationManager
 * shadow. Big-picture pushes load their image on a library's own threads, so those tests poll with
 * AppHost.waitFor instead of a single idle.
 */
package com.dalraren.zh.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The two actions the stub GCMBaseIntentService dispatches on: registration answers and
	 * messages.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private NotificationManager manager;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		// Clears the activity left by an earlier test; registrationRules needs no running activity
		// when the first token arrives.
		MainActivity.singleton = null;
		MainActivity.mInitPushToken = null;
		manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
	}

	/**
	 * Acts as the GCM answer to a REGISTER request; the stub stores the id and then calls
	 * onRegistered.
	 */
	private static void register(String token) {
		AppHost.deliverGcm(new Intent(REGISTRATION).putExtra("registration_id", token));
	}

	/**
	 * A data push whose type picks the layout: 0 plain, 1 coloured custom view, 2 big picture, 3
	 * big text, as the tests below show.
	 */
	private static Intent data(String type) {
		return new Intent(RECEIVE).putExtra("data", "hello").putExtra("type", type);
	}

	@Test
	public void registrationAnswerReachesUnity() {
		// Lets GCMRegistrar.checkDevice pass; without this package registration throws
		// UnsupportedOperationException.
		AppHost.install("com.google.android.gsf");
		AppHost.start(AppHost.launchIntent());
		// No id is stored yet, so even with force false a REGISTER request goes out.
		GCMManager.getInstance().register(AppHost.app(), false);
		Intent request = shadowOf(AppHost.app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(Constants.GCM_SENDER, request.getStringExtra("sender"));

		register("token-1");

		assertEquals("token-1", GCMRegistrar.getRegistrationId(AppHost.app()));
		assertEquals("token-1", MainActivity.mInitPushToken);
		assertTrue(AppHost.sentToUnity().contains("AndroidManager.nativeHandlePushToken(token-1)"));
	}

	@Test
	public void registrationRules() {
		// A token that comes before the activity is sent by its onCreate.
		register("early");
		assertTrue(AppHost.sentToUnity().isEmpty());
		AppHost.start(AppHost.launchIntent());
		assertEquals(List.of("AndroidManager.nativeHandlePushToken(early)"), AppHost.sentToUnity());

		// A stored id is reused unless force is true.
		AppHost.install("com.google.android.gsf");
		shadowOf(AppHost.app()).clearStartedServices();
		GCMManager.getInstance().register(AppHost.app(), false);
		// "early" is stored, so register with force false starts no service.
		assertNull(shadowOf(AppHost.app()).getNextStartedService());
		GCMManager.getInstance().register(AppHost.app(), true);
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(AppHost.app()).getNextStartedService().getAction());
	}

	@Test
	public void listenersHearRegistrationChanges() {
		final List<Boolean> heard = new ArrayList<Boolean>();
		GCMManager.IStatusListener listener = new GCMManager.IStatusListener() {
			@Override
			public void onStatusChanged(boolean registered) {
				heard.add(registered);
			}
		};
		GCMManager.getInstance().addListener(listener);
		register("token-2");
		// The unregistered extra makes the stub clear the stored id and call onUnregistered.
		AppHost.deliverGcm(new Intent(REGISTRATION).putExtra("unregistered", AppHost.app().getPackageName()));
		assertEquals(List.of(true, false), heard);
		// An empty string is what the stub returns when no id is stored.
		assertEquals("", GCMRegistrar.getRegistrationId(AppHost.app()));

		GCMManager.getInstance().removeListener(listener);
		register("token-3");
		assertEquals(List.of(true, false), heard);
	}

	@Test
	public void jsonPushShowsAlertAndOpensUrl() {
		// The JSON text holds \\r\\n, which parses to a literal backslash-r backslash-n; the alert
		// shows it as a real line break, as "Hi\nthere" below shows.
		AppHost.deliverGcm(new Intent(RECEIVE).putExtra("message", "{\"alert\":\"Hi\\\\r\\\\nthere\",\"url\":\"http://127.0.0.1/event\"}"));

		Notification n = notifications.getNotification(0);
		assertEquals(Constants.APP_TITLE, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi\nthere", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(AppHost.app().getResources().getIdentifier("game_icon", "drawable", AppHost.app().getPackageName()), n.getSmallIcon().getResId());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://127.0.0.1/event", tap.getDataString());
	}

	@Test
	public void jsonPushWithoutUrlOrUnparseable() {
		AppHost.deliverGcm(new Intent(RECEIVE).putExtra("message", "{\"alert\":\"no link\"}"));
		assertEquals("no link", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
		// With no url in the JSON, tapping the notification opens nothing.
		assertNull(notifications.getNotification(0).contentIntent);

		manager.cancelAll();
		AppHost.deliverGcm(new Intent(RECEIVE).putExtra("message", "not json"));
		AppHost.deliverGcm(new Intent(RECEIVE).putExtra("message", ""));
		// Neither the unparseable nor the empty message posts a notification.
		assertEquals(0, notifications.size());
	}

	@Test
	public void dataPushIsPlainWithExtrasOnTapAndReplacesTheLast() {
		AppHost.deliverGcm(data("3").putExtra("title", "first"));
		AppHost.deliverGcm(data("0").putExtra("serverID", "s1").putExtra("roomID", "r1"));

		// Both pushes use notification id 0, so the plain push replaced the big-text one.
		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(0);
		assertEquals(Constants.APP_TITLE, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("s1", tap.getStringExtra("serverID"));
		assertEquals("r1", tap.getStringExtra("roomID"));
		// The tap intent carries serverID and roomID over, but not the type and data extras.
		assertNull(tap.getStringExtra("type"));
		assertNull(tap.getStringExtra("data"));
	}

	private TextView pushTitle(Notification n) {
		// Inflates the RemoteViews so that the title view can be read.
		View view = n.contentView.apply(AppHost.app(), null);
		return view.findViewById(AppHost.app().getResources().getIdentifier("push_title", "id", AppHost.app().getPackageName()));
	}

	@Test
	public void colouredPushUsesPushLayout() {
		// 16711680 is 0xFF0000; the title shows it with full alpha, 0xffff0000.
		AppHost.deliverGcm(data("1").putExtra("title", "Event").putExtra("color", "16711680"));
		TextView title = pushTitle(notifications.getNotification(0));
		assertEquals("Event", title.getText().toString());
		assertEquals(0xffff0000, title.getCurrentTextColor());

		AppHost.deliverGcm(data("1"));
		// Without a color extra the title falls back to yellow.
		assertEquals(Color.YELLOW, pushTitle(notifications.getNotification(0)).getCurrentTextColor());
	}

	@Test
	public void bigTextPushHasAppTitleAsSummary() {
		AppHost.deliverGcm(data("3").putExtra("title", "News"));
		Notification n = notifications.getNotification(0);
		assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE_BIG));
		assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(Constants.APP_TITLE, n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
	}

	@Test
	public void bigPicturePushWaitsForTheImage() throws InterruptedException {
		// A local file URL, so loading the image needs no network.
		String image = "file://" + new File("src/main/res/drawable/game_icon.png").getAbsolutePath();
		AppHost.deliverGcm(data("2").putExtra("imageURL", image));
		AppHost.waitFor(() -> notifications.size() == 1);
		Notification n = notifications.getNotification(0);
		assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE));
		assertEquals("hello", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
	}

	@Test
	public void pushesThatShowNothing() throws InterruptedException {
		AppHost.deliverGcm(data("2").putExtra("imageURL", "file:///no/such/image.png"));
		// The failed load logs under ImageLoader; the idle after it runs anything posted back to
		// the main looper.
		AppHost.waitFor(() -> !ShadowLog.getLogsForTag("ImageLoader").isEmpty());
		AppHost.idle();
		AppHost.deliverGcm(data("4"));
		AppHost.deliverGcm(data("big"));
		assertEquals(0, notifications.size());
		// Type "big" is not a number, so parsing it throws a NumberFormatException that is logged;
		// type 4 shows nothing.
		assertEquals(NumberFormatException.class, ShadowLog.getLogsForTag(Constants.TAG).get(0).throwable.getClass());
	}
}
