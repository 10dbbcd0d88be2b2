package com.zf.util;

import android.util.Log;

/**
 * The Java side's logger: each level goes to the platform log under the caller's tag.
 */
public class AppLogger {

	public static void log(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
