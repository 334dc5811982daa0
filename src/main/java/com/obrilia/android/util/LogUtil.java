/*
 * Wraps android.util.Log at info, error and warning levels. Each call swallows any Throwable, so
 * logging itself can never raise a new error.
 */
package com.obrilia.android.util;

import android.util.Log;

/**
 * Logging that never throws, for use inside catch blocks.
 */
public class LogUtil {

	public static void i(String tag, String msg) {
		try {
			// String.valueOf turns a null message into the text "null".
			Log.i(tag, String.valueOf(msg));
		} catch (Throwable t) {
		}
	}

	public static void e(String tag, String msg) {
		try {
			Log.e(tag, String.valueOf(msg));
		} catch (Throwable t) {
		}
	}

	public static void w(String tag, Throwable tr) {
		try {
			Log.w(tag, tr);
		} catch (Throwable t) {
		}
	}
}
