/*
 * Compile-time values shared by the push and activity code: the notification title, the push
 * sender ID and the log tag.
 */
package com.dalraren.zh.global;

public class Constants {
	public final static boolean USE_XIGNCODE = true;

	public final static String APP_TITLE = "\uc880\ube44 \uace0\ub4f1\ud559\uad50";

	// GCM
	 protected static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";
	
	// debug
	public static final String TAG = "zhgame";
}
