/*
 * Process-wide singleton that starts push registration and passes registration status on to
 * listeners. register asks the push library for a token. GCMIntentService then calls
 * notifyAllListeners with true after registering or false after unregistering.
 */
package com.dalraren.zh.global;

import android.content.Context;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

public class GCMManager {

	public interface IStatusListener {
		void onStatusChanged(boolean registered);
	}

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static GCMManager instance = new GCMManager();

	public static GCMManager getInstance() {
		return instance;
	}

	private GCMManager() {
	}

	/**
	 * Stays null until the first addListener call; remove and notify treat null as having no
	 * listeners.
	 */
	private ArrayList<IStatusListener> listeners;

	public void addListener(IStatusListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<IStatusListener>();
		}
		listeners.add(listener);
	}

	public void removeListener(IStatusListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	void notifyAllListeners(final boolean registered) {
		// new Handler() binds to the caller's looper, so the caller's thread must have one.
		// GCMIntentService calls this from inside its own handler's Runnable. Adding or removing a
		// listener during the loop would break the iteration.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (listeners != null) {
					for (IStatusListener l : listeners) {
						l.onStatusChanged(registered);
					}
				}
			}
		});
	}

	public void register(Context c, boolean force) {
		String SENDER_ID = Constants.GCM_SENDER;

		checkNotNull(SENDER_ID, "SENDER_ID");
		// These library checks throw if the device or the manifest lacks push support;
		// MainActivity catches the exception.
		GCMRegistrar.checkDevice(c);
		GCMRegistrar.checkManifest(c);

		String regId = GCMRegistrar.getRegistrationId(c);
		// An empty registration id means the device is not yet registered. force=true registers
		// again anyway, and MainActivity passes true on every onCreate.
		if (regId.equals("") || force) {
			GCMRegistrar.register(c, SENDER_ID);
		} else {
			if (GCMRegistrar.isRegisteredOnServer(c)) {

			}
		}

	}

	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(name + " is null!!");
		}
	}

}
