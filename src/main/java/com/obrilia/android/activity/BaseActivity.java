/*
 * Base activity whose lifecycle callbacks delegate to static base* helpers, so activities with
 * another superclass can call the same steps. Create and destroy keep ActivityStack in step and
 * report to LogStatService. Resume and stop flip AppEnvironment's shared background flag and send
 * local enter-foreground and enter-background broadcasts, one per transition. Stop recycles
 * ImageViewEx images in the content view, restart reloads them, and destroy recycles them again,
 * reaching list rows through reclaimViews.
 */
package com.obrilia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obrilia.android.core.AppEnvironment;
import com.obrilia.android.core.ViewRecyclingAdapter;
import com.obrilia.android.image.ImageViewEx;
import com.obrilia.android.util.BroadcastActions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import unnamed.LogStatService;

public class BaseActivity extends Activity {
	private boolean destroyed;// 用来标记当前Activity是否已经被销毁
	/**
	 * Defaults to true. A subclass that clears it via setStartLock still gets image recycling in
	 * onStop but skips the background check and broadcast.
	 */
	protected boolean startLock = true;// 用来判断是否执行BaseActivity中stop方法。

	public boolean isStartLock() {
		return startLock;
	}

	public void setStartLock(boolean isStartLock) {
		this.startLock = isStartLock;
	}

	public static void baseOnCreate(Activity activity) {
		ActivityStack.getInstance().put(activity);
		LogStatService.onCreate(activity.getClass().getName());
	}

	/**
	 * The broadcast fires only when baseOnStop has set the flag, and the flag is cleared first. So
	 * returning from background sends exactly one enter-foreground event and later resumes send
	 * none.
	 */
	public static void baseOnResume(Activity activity) {
		LogStatService.onResume(activity.getClass().getName());

		if (AppEnvironment.getBackgroundState()) {
			AppEnvironment.setBackgroundState(false);
			Intent intent = new Intent(BroadcastActions.ACTION_ENTER_FOREGROUND);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}

	public static void baseOnPause(Activity activity) {
		LogStatService.onPause(activity.getClass().getName());
	}

	/**
	 * Marks background only when the top task belongs to another package and its short class name
	 * is neither of the two literals. Switching to a top activity with either name sends no
	 * broadcast and leaves the flag unset.
	 */
	public static void baseOnStop(Activity activity) {
		if (AppEnvironment.isApplicationBroughtToBackground()
				&& !"com.android.camera.Camera"
						.equals(AppEnvironment.getTopActivityName())
				&& !".app.Gallery"
						.equals(AppEnvironment.getTopActivityName())) {
			AppEnvironment.setBackgroundState(true);
			Intent intent = new Intent(BroadcastActions.ACTION_ENTER_BACKGROUND);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

		}
	}

	/**
	 * Removes the activity from the stack so recycle will not finish it again later.
	 */
	public static void baseOnDestroy(Activity activity) {
		final String className = activity.getClass().getName();
		final ActivityStack manager = ActivityStack.getInstance();
		if (manager != null) {
			manager.remove(activity);
		}

		LogStatService.onDestroy(className);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before baseOnCreate reports the create to LogStatService.
		LogStatService.initStatService(getApplicationContext());
		super.onCreate(savedInstanceState);
		destroyed = false;// 用来标记当前Activity是否已经被销毁
		baseOnCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		baseOnResume(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Undoes the recycling done in onStop for the same content view. Only direct ImageViewEx
		// descendants are reloaded, with no special list handling.
		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
		reloadViewGroupImage(layout);
	}

	// Recycles the ImageViewEx images in the view tree, including list headers
	// and the item views recorded by a ViewRecyclingAdapter
	public static void recycleImageViewEx(ViewGroup vg) {
		// Depth-first walk. Plain ViewGroups recurse, and ImageViewEx leaves are recycled. List
		// views instead get their header slots and their adapter's recorded item views handled.
		for (int i = 0; i < vg.getChildCount(); i++) {
			View childView = vg.getChildAt(i);
			if (childView instanceof ViewGroup) {
				if (childView instanceof AbsListView) {
					if (childView instanceof ListView) {
						ListView listView = (ListView) childView;
						int count = listView.getChildCount(); // visible items
						// The count is capped at the header count, so only that many leading
						// children are walked. For example, with 8 visible children and 2 headers,
						// children 0 and 1 are processed.
						if (count > listView.getHeaderViewsCount()) {
							count = listView.getHeaderViewsCount();
						}
						for (int j = 0; j < count; j++) {
							View headView = listView.getChildAt(j);
							if (headView instanceof ViewGroup) {
								recycleImageViewEx((ViewGroup) headView);
							} else if (headView instanceof ImageViewEx) {
								ImageViewEx iv = (ImageViewEx) headView;
								iv.recycleFromActivityStop();
							}
						}
					}
					AbsListView abView = (AbsListView) childView;
					ListAdapter listadapter = abView.getAdapter();
					// Only adapters extending ViewRecyclingAdapter are handled. They hold every
					// item view they have returned, including rows scrolled off screen.
					if (listadapter != null
							&& listadapter instanceof ViewRecyclingAdapter) {
						ViewRecyclingAdapter adapter = (ViewRecyclingAdapter) listadapter;
						Set<View> allViewItems = adapter.getViewItems();
						Iterator<View> iterator = allViewItems.iterator();
						while (iterator.hasNext()) {
							View itemView = iterator.next();
							if (itemView instanceof ViewGroup) {
								recycleImageViewEx((ViewGroup) itemView);
							} else {
								if (itemView instanceof ImageViewEx) {
									ImageViewEx iv = (ImageViewEx) itemView;
									iv.recycleFromActivityStop();
								}
							}
						}
						// Emptying the set after recycling means the next stop handles only views
						// handed out since. The set stops holding views already recycled.
						adapter.clearViewItems();
					}
				} else {
					recycleImageViewEx((ViewGroup) childView);
				}
			} else if (childView instanceof ImageViewEx) {
				ImageViewEx iv = (ImageViewEx) childView;
				iv.recycleFromActivityStop();
			}
		}
	}

	public static void reloadViewGroupImage(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View childView = vg.getChildAt(i);
			if (childView instanceof ViewGroup) {
				reloadViewGroupImage((ViewGroup) childView);
			} else if (childView instanceof ImageViewEx) {
				ImageViewEx iv = (ImageViewEx) childView;
				iv.reloadImageAfterActivityRestart();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		baseOnPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
		recycleImageViewEx(layout);
		if (AppEnvironment.isApplicationBroughtToBackground()) {
			// 5 << 20 is 5,242,880. The cache check runs only when another package's task is on
			// top.
			ImageViewEx.checkCacheAndRecycle(5 << 20);
		}
		if (startLock) {
			baseOnStop(this);
		}
	}

	/**
	 * Same walk as recycleImageViewEx, but list items come from reclaimViews rather than an
	 * adapter's recorded set, so any adapter type is covered. It runs from onDestroy.
	 */
	void recycleViewTree(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View childView = vg.getChildAt(i);
			if (childView instanceof ViewGroup) {
				if (childView instanceof AbsListView) {
					// Headers first: reclaimViews detaches every child, headers included.
					if (childView instanceof ListView) {

						ListView listView = (ListView) childView;
						int count = listView.getChildCount(); // visible items
						if (count > listView.getHeaderViewsCount()) {
							count = listView.getHeaderViewsCount();
						}
						for (int j = 0; j < count; j++) {
							View headView = listView.getChildAt(j);
							if (headView instanceof ViewGroup) {
								recycleViewTree((ViewGroup) headView);
							} else if (headView instanceof ImageViewEx) {
								ImageViewEx iv = (ImageViewEx) headView;
								iv.recycleFromActivityStop();
							}
						}

					}
					AbsListView abView = (AbsListView) childView;
					ArrayList<View> allViewItems = new ArrayList<View>();
					// reclaimViews fills the list with the view's item views, both shown and held
					// for reuse, so off-screen rows are recycled too.
					abView.reclaimViews(allViewItems);
					Iterator<View> iterator = allViewItems.iterator();
					while (iterator.hasNext()) {
						View itemView = iterator.next();
						if (itemView instanceof ViewGroup) {
							recycleViewTree((ViewGroup) itemView);
						} else {
							if (itemView instanceof ImageViewEx) {
								ImageViewEx iv = (ImageViewEx) itemView;
								iv.recycleFromActivityStop();
							}
						}
					}
				} else {
					recycleViewTree((ViewGroup) childView);
				}
			} else if (childView instanceof ImageViewEx) {
				ImageViewEx iv = (ImageViewEx) childView;
				iv.recycleFromActivityStop();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stack removal happens first, and the image walk runs while the view tree still exists,
		// before super.onDestroy. destroyed is set true only after super returns.
		baseOnDestroy(this);

		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
		recycleViewTree(layout);

		LogStatService.unInitTBS_UserTrace();

		super.onDestroy();
		destroyed = true;// 用来标记当前Activity是否已经被销毁
	}

	/**
	 * 判断当前activity是否已被销毁掉
	 */
	public boolean isActivityDestroyed() {
		return destroyed;

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * 强制隐藏弹出键盘
	 */

	protected void hideSoftInput() {
		// Needs a focused view, because its window token identifies the window whose keyboard is
		// hidden. With no focus nothing happens.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
