/*
 * Keeps every created activity in a per-class-name list so they can all be finished together. The
 * lifecycle helpers call put on create and remove on destroy, and both reach the same lazily
 * created singleton. recycle finishes every activity not yet destroyed, then drops both the map
 * and the singleton. That way the next getInstance builds a fresh, empty stack. Calls on an old
 * reference after recycle hit the null map checks and do nothing.
 */
package com.obrilia.android.activity;

import android.app.Activity;
import android.text.TextUtils;

import com.obrilia.android.util.ActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivityStack {

	private static ActivityStack instance = null;

	/**
	 * Keyed by the activity's fully qualified class name, so several live instances of one class
	 * share a list.
	 */
	private HashMap<String, List<Activity>> activityMap = new HashMap<String, List<Activity>>();

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	/**
	 * Removing before adding keeps each activity in its list once and moves a re-put activity to
	 * the end. For example, putting A1, A2 and then A1 again leaves [A2, A1].
	 */
	public void put(Activity activity) {
		final String className = activity.getClass().getName();

		if (TextUtils.isEmpty(className) || activityMap == null) {
			return;
		}

		List<Activity> acts = activityMap.get(className);
		if (acts == null) {
			acts = new ArrayList<Activity>();
			activityMap.put(className, acts);
		}
		acts.remove(activity);
		acts.add(activity);
	}

	/**
	 * Returns the map's own list, not a copy, or null for a class never put or after recycle.
	 */
	public List<Activity> get(String className) {
		return activityMap != null ? activityMap.get(className) : null;
	}

	public void remove(Activity activity) {

		if (activity != null) {
			final String className = activity.getClass().getName();
			if (activityMap == null) {
				return;
			}

			final List<Activity> acts = get(className);
			if (acts != null) {
				acts.remove(activity);
			}
		}
	}

	/**
	 * Only activities that ActivityUtils reports as not destroyed get finish(). The map is then
	 * cleared and nulled, and instance is reset.
	 */
	public void recycle() {
		if (activityMap != null) {
			Iterator<Map.Entry<String, List<Activity>>> iterators = activityMap
					.entrySet().iterator();
			if (iterators != null) {
				while (iterators.hasNext()) {
					Map.Entry<String, List<Activity>> entry = iterators.next();
					if (entry != null) {
						List<Activity> acts = entry.getValue();
						if (acts != null) {
							for (Activity act : acts) {
								if (!ActivityUtils
										.isActivityDestroyed(act)) {
									act.finish();
								}
							}
						}
					}
				}
			}
			activityMap.clear();
			activityMap = null;
		}
		instance = null;
	}
}
