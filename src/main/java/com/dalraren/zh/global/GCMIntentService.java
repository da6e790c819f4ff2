/*
 * Receives push-service callbacks and turns incoming push messages into system notifications. When
 * registration succeeds, the token is posted to the handler, stored in MainActivity's static
 * field, passed to the live activity if there is one, and sent to GCMManager's listeners. An
 * incoming message takes one of two paths. A "message" extra is parsed as a JSON payload and shown
 * as a plain notification that may open a URL. Otherwise a "data" extra leads to showNotification,
 * which picks one of four styles from the "type" extra. Every notification is posted with id 0, so
 * each new one replaces the one before it.
 */
package com.dalraren.zh.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.kth.baasio.entity.push.BaasioPayload;
import com.kth.baasio.utils.JsonUtils;
import com.kth.baasio.utils.ObjectUtils;
import com.kth.common.utils.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.codehaus.jackson.JsonNode;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Created with no looper argument, so it binds to the looper of the thread that builds the
	 * service; the callbacks post their work here instead of running it on the worker thread that
	 * delivers the intents.
	 */
	private Handler handler = new Handler();

	public GCMIntentService() {
		super(Constants.GCM_SENDER);
	}

	@Override
	protected void onRegistered(Context context, final String registrationId) {

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Stored statically so that an activity created later can pick up the token in its
				// onCreate.
				MainActivity.mInitPushToken = registrationId;

				Log.d(Constants.TAG, "onRegistered = " + registrationId);

				Log.d(Constants.TAG, "MainActivity = " + MainActivity.get());
				// If no activity exists yet, the token reaches it only through mInitPushToken.
				if(MainActivity.get() != null) {
					MainActivity.get().handlePushToken(registrationId);
				}
				// notifyAllListeners posts again, so listeners run one step after this Runnable.
				GCMManager.getInstance().notifyAllListeners(true);
			}
		});
	}

	@Override
	protected void onUnregistered(Context context, final String registrationId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				GCMManager.getInstance().notifyAllListeners(false);
			}

		});
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// "message" takes precedence: when both extras are present, only generateNotification runs
		// and "data" is ignored.
		String announcement = intent.getStringExtra("message");
		if (announcement != null) {
			generateNotification(context, announcement);
		}
		else {
			try {

				String message = intent.getStringExtra("data");
				if (message != null) {
					// The Runnable catches its own exceptions because the outer try only covers
					// posting, not the later run of showNotification.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								showNotification(context, intent.getExtras());
							}
							catch (Exception e) {
								Log.w(Constants.TAG, e);
							}
						}
					});
				}
			}
			catch (Exception e) {
				Log.w(Constants.TAG, e);
			}
		}

	}

	private void generateNotification(Context context, String message) {

		// The string is parsed as a JSON payload; an empty result drops the message without a
		// notification.
		BaasioPayload msg = JsonUtils.parse(message, BaasioPayload.class);
		if (ObjectUtils.isEmpty(msg))
			return;

		String alert = "";

		if (!ObjectUtils.isEmpty(msg.getAlert())) {
			// This replaces escaped text, not real line breaks: a backslash-r-backslash-n sequence
			// such as "a\\r\\nb" becomes "a", a newline, then "b".
			alert = msg.getAlert().replace("\\r\\n", "\n");
		}

		// The icon is looked up by name at runtime; getIdentifier returns 0 if no drawable has
		// that name.
		int icon = context.getApplicationContext().getResources().getIdentifier("game_icon", "drawable", context.getPackageName());

		PendingIntent pendingIntent = null;

		JsonNode urlNode = msg.getProperty("url");
		// Without a "url" property, pendingIntent stays null and the notification gets no tap
		// action.
		if(urlNode != null) {
			Intent pushIntent = new Intent(Intent.ACTION_VIEW);
			pushIntent.setData(Uri.parse(urlNode.asText()));
			pendingIntent = PendingIntent.getActivity(this, 0, pushIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		notificationNormally(context, Constants.APP_TITLE, alert, icon, pendingIntent);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		LogUtils.LOGW("GCMBaseIntentService", "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	// Builds a notification from the push extras; "type" selects the notification style
	public void showNotification(final Context context, Bundle params) {

		int icon = context.getApplicationContext().getResources().getIdentifier("game_icon", "drawable", context.getPackageName());

		// "type" defaults to "0" when absent. A non-numeric value throws NumberFormatException,
		// which the Runnable in onMessage catches and logs.
		int type = Integer.parseInt(params.getString("type", "0"));
		final String title = params.getString("title", Constants.APP_TITLE);
		final String message = params.getString("data");

		// A tap returns to MainActivity. SINGLE_TOP together with CLEAR_TOP lets an existing
		// instance receive the intent through onNewIntent instead of starting a new one.
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Every other extra is copied onto the activity intent, so keys such as "serverID" and
		// "roomID" reach MainActivity.handleIntent.
		for (String key : params.keySet()) {
			if (key.equalsIgnoreCase("type") ||
					key.equalsIgnoreCase("title") ||
					key.equalsIgnoreCase("data")) {
				continue;
			}

			String value = params.getString(key);
			intent.putExtra(key, value);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT updates an existing matching pending intent in
		// place, so the extras from the latest push win.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (type == 0) {
			notificationNormally(context, title, message, icon, pendingIntent);
		}
		else if (type == 1) {
			String colorStr = params.getString("color", null);
			// "color" is parsed as a decimal int and forced opaque by setting the alpha byte. For
			// example, "16711680" (0xFF0000) becomes 0xFFFF0000, which is opaque red. When "color"
			// is absent, yellow is used.
			notificationWithColorFont(context, title, message, colorStr != null ? (0xff000000 | Integer.parseInt(colorStr)) : Color.YELLOW, icon, pendingIntent);
		}
		else if (type == 2) {
			String imageURL = params.getString("imageURL");

			// The image loader is initialized here on each type-2 push, just before it is used.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();

			ImageLoader.getInstance().init(config);
			// Only onLoadingComplete is overridden, so if the image fails to load, no notification
			// is posted for this push.
			ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					notificationWithBigPicture(context, title, message, icon, loadedImage, pendingIntent);
				}
			});
		}
		else if (type == 3) {
			// Any type other than 0 to 3 builds the pending intent but posts nothing.
			notificationWithBigText(context, title, message, icon, pendingIntent);
		}
	}

	void notificationNormally(Context context, String title, String message, int icon, PendingIntent pendingIntent) {

		// The same drawable serves as both the small icon and the decoded large icon bitmap.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true).setSmallIcon(icon).setLargeIcon(largeIcon)
				.setTicker(title).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent);

		// The default vibration is combined with the default notification sound, which is set
		// explicitly on the next line.
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is shared by all four builders, so this replaces any notification currently shown
		// by this service.
		notificationManager.notify(0, builder.build());

	}

	void notificationWithColorFont(Context context, String title, String message, Integer messageColor, int icon, PendingIntent pendingIntent) {

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);

		// The custom layout "push" and the view ids below are resolved by name; setContent makes
		// this layout replace the standard content view.
		int layoutID = getResources().getIdentifier("push", "layout", getPackageName());
		RemoteViews remoteViews = new RemoteViews(getPackageName(), layoutID);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true).setSmallIcon(icon).setLargeIcon(largeIcon)
				.setTicker(title).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent).setContent(remoteViews);

		int pushTitleID = getResources().getIdentifier("push_title", "id", getPackageName());
		int pushMessageID = getResources().getIdentifier("push_message", "id", getPackageName());
		int pushIconID = getResources().getIdentifier("push_icon", "id", getPackageName());

		remoteViews.setTextViewText(pushTitleID, title);
		remoteViews.setTextViewText(pushMessageID, message);

		if (messageColor != null) {
			// The color is applied to the title view only; the message text keeps the layout's
			// color.
			remoteViews.setTextColor(pushTitleID, messageColor);
		}
		remoteViews.setImageViewResource(pushIconID, icon);

		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, builder.build());
	}

	void notificationWithBigText(Context context, String title, String message, int icon, PendingIntent pendingIntent) {

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(icon).setLargeIcon(largeIcon).setTicker(title)
				.setContentTitle(title).setContentText(message).setAutoCancel(true);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		// In the expanded view, the app title appears as the summary line and the full message
		// shows below the title.
		style.setSummaryText(Constants.APP_TITLE);
		style.setBigContentTitle(title);
		style.bigText(message);

		builder.setStyle(style);
		builder.setContentIntent(pendingIntent);

		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, builder.build());
	}

	void notificationWithBigPicture(Context context, String title, String message, int icon, Bitmap banner, PendingIntent pendingIntent) {
		// Unlike the other styles, no large icon is set here, and the message becomes the summary
		// text under the picture.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(icon).setTicker(title).setContentTitle(title)
				.setContentText(message).setAutoCancel(true);
		NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

		style.setBigContentTitle(title);
		style.setSummaryText(message);
		style.bigPicture(banner);

		builder.setStyle(style);
		builder.setContentIntent(pendingIntent);

		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, builder.build());
	}
}
