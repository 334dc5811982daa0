/*
 * Holds process-wide device, screen, version, network and update state in static fields that
 * initEnv fills and static getters read. initEnv must run first with a Context, because the lazily
 * built values and the task checks read the stored context. The object from getInstance serves as
 * the network listener: initEnv passes it to a NetBroadCastReceiver, and commuTypeChange stores
 * the new type and rebroadcasts it locally. uninitEnv unregisters that receiver and must follow
 * initEnv. The background flag is written and read by the activity lifecycle helpers to decide
 * when to send foreground and background broadcasts.
 */
package com.obrilia.android.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obrilia.android.http.NetBroadCastReceiver;
import com.obrilia.android.util.BroadcastActions;
import com.obrilia.android.util.FileCacheManager;
import com.obrilia.android.util.StoragePaths;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

public class AppEnvironment implements NetBroadCastReceiver.NetworkChangeListener {
	private static String userAgent;
	private static Handler mainHandler;
	private static long mainUiThreadId;
	private static String serverVersion;
	private static Context context;
	public static String getStrServerversion() {
		return serverVersion;
	}

	public static void setStrServerversion(String strServerversion) {
		AppEnvironment.serverVersion = strServerversion;
	}
	public static Context getContext() {
		return context;
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}
	public static long getMainUiThreadId() {
		return mainUiThreadId;
	}
	public static void setUserAgent(String userAgent) {
		AppEnvironment.userAgent = userAgent;
	}

	/**
	 * Built once when empty as "(package_version)(Android;device;release)(ttid)" and then cached.
	 * The version part is whatever localVersion holds at that moment, which is why initEnv calls
	 * this only after reading versionName.
	 */
	public static String getUserAgent() {
		if (TextUtils.isEmpty(userAgent)) {
			StringBuilder builder = new StringBuilder();
			builder.append("(").append(context.getPackageName()).append("_")
					.append(localVersion).append(")").append("(")
					.append("Android;").append(Build.DEVICE).append(";")
					.append(Build.VERSION.RELEASE).append(")");

			builder.append("(").append(getTTID()).append(")");
			userAgent = builder.toString();
		}
		return userAgent;
	}

	/**
	 * Until initEnv replaces it with the display density, dipToPx and pxToDip scale by this
	 * initial value.
	 */
	private static float density = 180;
	private static int screenWidth;
	private static int screenHeight;
	private static String deviceId;
	private static String marketType = "";

	private static String localVersion = "";
	private static int versionCode;

	private static boolean backgroundState = false;

	private static boolean highDisplay = true;

	public static float getDensity() {
		return density;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Checks run in order. 720x1280 returns 0 from the first test. 480x800 fails the first test
	 * because 800 < 850 and matches the second, returning 1. 320x240 returns 2. Any other size
	 * falls through to 0.
	 */
	public static int getScreenSizeType() {
		int screenWidth = getScreenWidth();
		int screenHeight = getScreenHeight();
		if ((screenWidth >= 480) && (screenHeight >= 850)) {
			return 0;
		} else if ((screenWidth == 480) && (screenHeight == 800)) {
			return 1;
		} else if ((screenWidth <= 480) && (screenHeight <= 320)) {
			return 2;
		}
		return 0;
	}

	public static boolean isHighDisplay() {
		return highDisplay;
	}

	/**
	 * Tries the telephony id first, catching any Throwable. If that is empty, it reads the stored
	 * value. Failing that, it stores a random UUID so later runs reuse it. Requires initEnv's
	 * context.
	 */
	public static String getDeviceId() {
		if (TextUtils.isEmpty(deviceId)) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				deviceId = tm.getDeviceId();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(deviceId)) {
				SharedPreferences pref = context.getSharedPreferences(
						"AZUSPREF", Context.MODE_PRIVATE);
				deviceId = pref.getString("APP_DEVICEID", "");
				if (TextUtils.isEmpty(deviceId)) {
					deviceId = UUID.randomUUID().toString();
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("APP_DEVICEID", deviceId);
					edit.commit();
				}
			}
		}
		return deviceId;
	}

	public static String getTTID() {
		// A non-empty cached value is returned without rereading. With no context yet, the current
		// value, "" initially, comes back. Otherwise the first line of the asset is read and
		// trimmed.
		if (!TextUtils.isEmpty(marketType) || (context == null)) {
			return marketType;
		}
		InputStream is = null;
		BufferedReader br = null;
		try {
			is = context.getAssets().open("ttid.dat");
			br = new BufferedReader(new InputStreamReader(is));
			marketType = br.readLine().trim();
			return marketType;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}

				if (is != null) {
					is.close();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return marketType;
	}

	public static int dipToPx(float dp) {
		final float scale = getDensity();
		// Adding 0.5 before truncating rounds to nearest. For example, 11 dp at density 1.5 gives
		// 16.5 + 0.5 = 17 px.
		return (int) (dp * scale + 0.5f);
	}

	public static int pxToDip(float px) {
		final float scale = getDensity();
		// For example, 17 px at density 1.5 gives 11.33 + 0.5 = 11.83, truncated to 11 dip.
		return (int) (px / scale + 0.5f);
	}

	private static final int NET_NONE = 0;
	private static final int NET_WIFI = 1;
	private static final int NET_MOBILE = 2;

	private static int commType;

	int currentCommType() {
		return commType;
	}

	AppEnvironment() {

	}

	/**
	 * 升级策略参数
	 */
	private static String downloadUrl;
	private static boolean shouldUpdate;
	private static String updateDesc;

	public static void initEnv(Context mContext) {
		
		context = mContext;
		// Posts to the context's main looper. mainUiThreadId records the thread that calls
		// initEnv, so it equals the UI thread id only when called from there.
		mainHandler = new Handler(context.getMainLooper());
		mainUiThreadId = Thread.currentThread().getId();
		density = context.getResources().getDisplayMetrics().density;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		// Runs before the version lookup. The device id does not depend on it.
		deviceId = getDeviceId();
		try {
			localVersion = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
			versionCode = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			localVersion = "";
			e.printStackTrace();
		}
		userAgent = getUserAgent();

		// For example, 480x800 or larger on both sides sets true, and 320x480 sets false.
		if ((screenWidth >= 480) && (screenHeight >= 800)) {
			highDisplay = true;
		} else {
			highDisplay = false;
		}
		netReceiver = new NetBroadCastReceiver(getInstance());
		// Seeds commType from the current connection. Later changes arrive through commuTypeChange
		// once the receiver is registered below.
		commType = netReceiver.searchCommuType(context);

		AppEnvironment.context.registerReceiver(netReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// Each init is wrapped separately, so a failure in the file cache does not skip the
		// storage paths setup or abort initEnv.
		try {
			FileCacheManager.init(mContext, 256L << 20, 2048L << 20); // 256M and
																	// 2048M
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			StoragePaths.init(mContext);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * unregisterReceiver needs the receiver registered by initEnv, and the field is nulled
	 * afterwards.
	 */
	public static void uninitEnv(Context mContext) {

		FileCacheManager.unInit(mContext);
		AppEnvironment.context.unregisterReceiver(netReceiver);
		netReceiver = null;

	}

	/**
	 * Looks only at the single top task. It returns true when that task's top activity belongs to
	 * another package, and false when the list is empty.
	 */
	public static boolean isApplicationBroughtToBackground() {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the top activity's short class name, which drops the package prefix when the class
	 * is inside its own package. It returns null if no task is reported.
	 */
	public static String getTopActivityName() {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		String className = null;
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			className = topActivity.getShortClassName();

		}

		return className;
	}

	public static void setBackgroundState(boolean backgroundState) {
		AppEnvironment.backgroundState = backgroundState;
	}

	public static boolean getBackgroundState() {
		return backgroundState;
	}

	private static AppEnvironment instance = null;

	/**
	 * Lazily created and not synchronized. initEnv uses it as the receiver's listener.
	 */
	public static AppEnvironment getInstance() {

		if (null == instance)
			instance = new AppEnvironment();
		return instance;
	}

	@Override
	public void commuTypeChange(int type) {

		AppEnvironment.commType = type;
		Intent intent = new Intent(BroadcastActions.ACTION_NET_TYPE_CHANGE);
		intent.putExtra("nettype", commType);
		LocalBroadcastManager.getInstance(AppEnvironment.getContext())
				.sendBroadcast(intent);

	}

	private static NetBroadCastReceiver netReceiver = null;

	public static String getStrDeviceId() {
		return deviceId;
	}

	public static void setStrDeviceId(String strDeviceId) {
		AppEnvironment.deviceId = strDeviceId;
	}

	public static String getStrMarketType() {
		return marketType;
	}

	public static void setStrMarketType(String strMarketType) {
		AppEnvironment.marketType = strMarketType;
	}

	public static String getStrLocalversion() {
		return localVersion;
	}

	public static void setStrLocalversion(String strLocalversion) {
		AppEnvironment.localVersion = strLocalversion;
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static void setVersionCode(int versionCode) {
		AppEnvironment.versionCode = versionCode;
	}

	public static String getStrUserAgent() {
		return userAgent;
	}

	public static void setStrUserAgent(String strUserAgent) {
		AppEnvironment.userAgent = strUserAgent;
	}

	public static int getCommType() {
		return commType;
	}

	public static void setCommType(int commType) {
		AppEnvironment.commType = commType;
	}

	public static String getDownloadUrl() {
		return downloadUrl;
	}

	public static void setDownloadUrl(String downloadUrl) {
		AppEnvironment.downloadUrl = downloadUrl;
	}

	public static boolean isShouldUpdate() {
		return shouldUpdate;
	}

	public static void setShouldUpdate(boolean shouldUpdate) {
		AppEnvironment.shouldUpdate = shouldUpdate;
	}

	public static String getUpdateDesc() {
		return updateDesc;
	}

	public static void setUpdateDesc(String updateDesc) {
		AppEnvironment.updateDesc = updateDesc;
	}
}
