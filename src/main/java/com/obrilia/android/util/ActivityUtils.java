/*
 * Tells whether a context's screen is gone. A framework BaseActivity answers itself, other
 * activities answer by isFinishing, and any other context answers false.
 */
package com.obrilia.android.util;

import android.app.Activity;
import android.content.Context;

import com.obrilia.android.activity.BaseActivity;

public class ActivityUtils {

	public static boolean isActivityDestroyed(Context context) {
		if (context instanceof BaseActivity) {
			return ((BaseActivity) context).isActivityDestroyed();
		}
		if (context instanceof Activity) {
			return ((Activity) context).isFinishing();
		}
		return false;
	}
}
