package com.kth.baasio.utils;

/**
 * Stand-in for the push SDK's object helper.
 */
public class ObjectUtils {
	/** True for null and for an empty string. */
	public static boolean isEmpty(Object obj) {
		return obj == null || (obj instanceof CharSequence && ((CharSequence) obj).length() == 0);
	}
}
