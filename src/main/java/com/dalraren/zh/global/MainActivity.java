/*
 * Game activity built on the Unity player. It exposes methods the game script calls and reports
 * native events back through UnitySendMessage to the "AndroidManager" object. onCreate records the
 * activity in a static field, loads the package filter list, starts the ad-config task, requests
 * push registration, forwards any push token received early along with the launch intent, and
 * starts a background scan of installed packages. The scan result is cached in mInstalledApps and
 * refreshed by loadApps from both the UI thread and background tasks.
 */
package com.dalraren.zh.global;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class MainActivity extends UnityPlayerActivity {
	private final static int REQUEST_PERMISSION_CODE = 1501;

	/**
	 * Static so that GCMIntentService can reach the live activity; it is set in onCreate and never
	 * cleared.
	 */
	public static MainActivity singleton = null;

	public static MainActivity get() {
		return singleton;
	}

	private LinearLayout halfAdView;

	/**
	 * Stays 0 until ProcessAdTask reads the value from preferences or from the server.
	 */
	private int mADType = 0;
	/**
	 * Replaced in onCreate by the "app_filters" string array; Arrays.asList gives a fixed-size
	 * list.
	 */
	private List<String> mAppFilters = new ArrayList<String>();
	/**
	 * Empty until the first loadApps call; it is replaced as a whole and never modified, so
	 * readers keep a consistent snapshot.
	 */
	private List<String> mInstalledApps = new ArrayList<String>();

	private ViewGroup mADViewGroup = null;
	private String mPushToken;
	private String advertisingID = null;

	public String getAdvertisingID() {
		return advertisingID;
	}

	/**
	 * Synchronized so that refreshes from LoadAppAsyncTask and from isAppInstalled do not overlap.
	 * Package names are lowercased here.
	 */
	private synchronized List<String> loadApps() {
		List<String> apps = new LinkedList<String>();
		for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
			apps.add(app.packageName.toLowerCase());
		}
		mInstalledApps = apps;
		return apps;
	}

	// Returns the first installed package that is in the cheat filter list, or null
	public String checkCheats() {
		// The first call loads the list synchronously. Later calls use the cached list and start a
		// background refresh, so an app installed since the last scan is found only on a later
		// call.
		List<String> apps = mInstalledApps;
		if (apps.isEmpty())
			apps = loadApps();
		else
			new LoadAppAsyncTask().execute();

		String cheat = null;
		for (String app : apps) {
			// This is an exact match against lowercased package names, so a filter entry must be
			// lowercase to match anything.
			if (mAppFilters.contains(app)) {
				cheat = app;
				break;
			}
		}
		return cheat;
	}

	public boolean isAppInstalled(String appID) {
		// Always reloads synchronously before matching. The match is a substring test, so
		// "com.foo" also matches "com.foo.bar".
		loadApps();
		appID = appID.toLowerCase();
		for (String app : mInstalledApps) {
			if (app.contains(appID)) {
				return true;
			}
		}
		return false;
	}

	private class LoadAppAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadApps();
			} catch (Exception e) {
				Log.w(Constants.TAG, e);
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static field is set before super.onCreate, so GCMIntentService can find the activity
		// as early as possible.
		singleton = this;
		// Picks up a token that arrived before this activity existed.
		mPushToken = mInitPushToken;
		super.onCreate(savedInstanceState);
		// The array is resolved by name; if it is missing, the id is 0 and getStringArray throws,
		// which aborts onCreate.
		mAppFilters = Arrays.asList(getResources().getStringArray(getResources().getIdentifier("app_filters", "array", getPackageName())));

		new ProcessAdTask().execute();

		// register GCM Driver
		try {
			// force=true requests a token on every launch. Failures of the device or manifest
			// checks are only logged, so startup continues.
			GCMManager.getInstance().register(this, true);
		} catch (Exception e) {
			Log.w("ZHGAME", e);
		}

		if(mPushToken != null) {
			handlePushToken(mPushToken);
		}

		// Delivers the launch intent, for example from a notification tap or a VIEW link.
		if (getIntent() != null) {
			handleIntent(getIntent());
		}

		// start loading apps and do not wait for result just in case
		new LoadAppAsyncTask().execute();

	}

	public void showAD(final boolean value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View adView = null;
				if (adView != null) {
					try {
						adView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
					} catch (Exception e) {
						Log.w("ZHGAME", e);
					}
				}
			}
		});
	}

	public void showHalfAD(final boolean value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (halfAdView != null) {
						halfAdView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
					}
				} catch (Exception e) {
					Log.w("ZHGAME", e);
				}
			}
		});
	}

	public void showFullAD() {

	}

	public static String mInitPushToken;

	public void handlePushToken(final String pushToken) {
		// The field updates immediately, while the message to the game is sent on the UI thread.
		mPushToken = pushToken;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage("AndroidManager", "nativeHandlePushToken", pushToken);
			}
		});

	}

	public void handleIntent(final Intent intent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// These extras come from push keys that showNotification copies onto the
					// activity intent.
					String serverID = intent.getStringExtra("serverID");
					String roomID = intent.getStringExtra("roomID");
					Log.i(Constants.TAG, "serverID=" + serverID + ", roomID=" + roomID);

					// Handles VIEW intents carrying a "faq" query parameter
					String action = intent.getAction();
					Log.i(Constants.TAG, "ZH : On Intent : " + action);
					if (action != null) {
						if (Intent.ACTION_VIEW.equals(intent.getAction())) {
							Uri uri = intent.getData();
							Log.i(Constants.TAG, "Host : " + uri.getHost());

							// A VIEW link carrying a "faq" query parameter passes that value to
							// the game.
							String faq = uri.getQueryParameter("faq");
							if (faq != null) {
								Log.i(Constants.TAG, "ZH : On Intent :" + faq);
								UnityPlayer.UnitySendMessage("AndroidManager", "OnClickFAQMail", faq);
							}
						}
					}

					if (serverID != null && roomID != null) {
						// Both ids are trimmed and joined with a newline. For example, " 3 " and
						// "abc" are sent as "3\nabc".
						UnityPlayer.UnitySendMessage("AndroidManager", "nativeHandleInvitedRoom", serverID.trim() + "\n" + roomID.trim());
					}
				} catch (Exception e) {
					Log.w(Constants.TAG, e);
				}
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// An intent that arrives while the activity is running, such as a notification tap with
		// SINGLE_TOP, is handled the same way as the launch intent.
		handleIntent(intent);
	}

	private class ProcessAdTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			try {

				SharedPreferences sp = getSharedPreferences("KERNYS", MODE_PRIVATE);
				// The preferences cache the last ad type and the time it was fetched.
				mADType = sp.getInt("adType", 0);

				long lastTime = sp.getLong("lastUpdated", 0);
				// The server is fetched at most once per hour (3,600,000 ms). On first run
				// lastUpdated is 0, so a fetch always happens.
				if (System.currentTimeMillis() - lastTime > 60 * 60 * 1000) {
					try {
						URL url = new URL("http://ads.zhgame.example/ad.php");
						try (Scanner scanner = new Scanner(url.openStream())) {
							// Only the first integer of the response is read. If the fetch fails,
							// the cached type and timestamp stay as they were, so the next launch
							// tries again.
							mADType = scanner.nextInt();
						}
						sp.edit().putInt("adType", mADType).putLong("lastUpdated", System.currentTimeMillis()).commit();
					} catch (Exception e) {
						Log.w("ZHGAME", e);
					}
				}

				// set AD
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initADLayout();
					}
				});
			} catch (Exception e) {
				Log.w("ZHGAME", e);
			}
			return null;
		}
	}

	private void initADLayout() {
		try {
			RelativeLayout layout = new RelativeLayout(this);
			layout.setGravity(Gravity.BOTTOM | Gravity.CENTER);
			layout.setBackgroundColor(Color.TRANSPARENT);
			// Adds a transparent full-screen overlay on top of the game view; it holds the ad
			// panels.
			addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mADViewGroup = layout;

			RelativeLayout.LayoutParams applp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			applp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			applp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The switch has only a default branch, so every mADType value builds the same half-ad
			// panel.
			switch (mADType) {
				default:
					halfAdView = new LinearLayout(this);
					halfAdView.setOrientation(LinearLayout.VERTICAL);
					halfAdView.setGravity(Gravity.CENTER_HORIZONTAL);
					// The panel starts hidden. showHalfAD toggles it, and the X button hides it
					// again.
					halfAdView.setVisibility(View.GONE);

					// CloseButton
					Button button = new Button(this);
					button.setText("   X   ");
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

					LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					halfAdView.addView(button, btnlp);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							halfAdView.setVisibility(View.GONE);
						}
					});

					// Replaces the bottom-aligned params set above, so the panel sits at the top
					// center at its natural size.
					applp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					applp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					applp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					layout.addView(halfAdView, applp);
					break;
			}

		} catch (Exception e) {
			Log.w("ZHGAME", e);
		}
	}

	public boolean isPC() {
		String kernelVersion = System.getProperty("os.version");
		// A kernel version string containing "x86" is taken to mean the app is running on a PC.
		return kernelVersion != null && kernelVersion.contains("x86");
	}

	public void openApp(String appID) {
		try {
			Intent intent = getPackageManager().getLaunchIntentForPackage(appID);
			// A package with no launch intent jumps to the catch block, which opens its store
			// listing instead.
			if (intent == null)
				throw new Exception();
			startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s&hl=ko", appID)));
			startActivity(intent);
		}
	}

	public boolean ShouldShowRequestPermissionRationale(String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
	}

	public boolean HasPermission(String permission) {
		return getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void RequestPermission(String permission) {
		// The answer arrives in onRequestPermissionsResult with REQUEST_PERMISSION_CODE.
		ActivityCompat.requestPermissions(this, new String[] { permission }, REQUEST_PERMISSION_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_CODE: {
				// Only the first result is checked because one permission is requested. An empty
				// result array, which means the request was cancelled, counts as a failure.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					UnityPlayer.UnitySendMessage("AndroidManager", "OnRequestPermissionSuccess", "");
				} else {
					UnityPlayer.UnitySendMessage("AndroidManager", "OnRequestPermissionFailed", "");
				}
				break;
			}
		}
	}
}
