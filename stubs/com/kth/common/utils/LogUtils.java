package com.kth.common.utils;

import android.util.Log;

/**
 * Stand-in for the push SDK's logging helper.
 */
public class LogUtils {
	public static void LOGW(String tag, String message) {
		Log.w(tag, message);
	}
}
