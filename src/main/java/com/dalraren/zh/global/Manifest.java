/*
 * Name of the permission that guards push messages, within the app's package.
 */
package com.dalraren.zh.global;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dalraren.zh.global.permission.C2D_MESSAGE";
	}
}
