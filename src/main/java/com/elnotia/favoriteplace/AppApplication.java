/*
 * Sets up app-wide services once, in the app's main process: the stats channel, the map manager,
 * the shared environment, remote logging, a per-user database, a connectivity receiver and
 * repeating location updates. Until onCreate has run in a process, getInstance returns null and
 * getNetworkState returns NET_NULL there. Location fixes flow from the listener into
 * updateCurrentLocation, which converts them and writes the shared
 * AccountExceptionHandler.currLocation field for other code to read.
 */
package com.elnotia.favoriteplace;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.obrilia.android.core.AppEnvironment;
import com.obrilia.android.http.BaseHttpRequest;
import com.obrilia.android.util.AppLog;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mobstat.StatService;
import com.elnotia.favoriteplace.model.CurrentUser;
import com.elnotia.favoriteplace.model.Photograph;
import com.elnotia.favoriteplace.receiver.NetworkStateReceiver;
import com.elnotia.favoriteplace.receiver.NetworkStateReceiver.NetworkState;

import java.util.ArrayList;

import unnamed.AccountExceptionHandler;
import unnamed.DbManager;

public class AppApplication extends Application {

	/**
	 * Set only by onCreate in the main process; in any other process it stays null, so getInstance
	 * returns null there.
	 */
	private static AppApplication instance;

	private BMapManager bMapManager = null;
	private LocationClient locationClient;
	private NetworkStateReceiver networkStateReceiver;

	@Override
	public void onCreate() {
		// A process whose name differs from the package name skips all setup below; a null or
		// empty name, returned when no running entry matches this pid, is treated as the main
		// process.
		String processName = getCurrentProcessName();
		if (!TextUtils.isEmpty(processName) && !processName.equals(getPackageName())) {
			return;
		}
		instance = this;
		StatService.setAppChannel(AccountExceptionHandler.getMarketType());
		bMapManager = new BMapManager(this);
		bMapManager.init("YOUR_BAIDU_MAP_KEY", null);
		// AppConfig.serverUrl reads AppEnvironment.getContext() when AppConfig first loads, and in
		// this method the first read of it comes right after initEnv.
		AppEnvironment.initEnv(getApplicationContext());
		// 初始化LOG(日志)部分，仅当LOG需要上传到服务端时需要
		String url = getString(R.string.url_upload_common_log,
				AppConfig.serverUrl);
		AppLog.initLog(getApplicationContext(), url, true);

		// 初始化UPDB(数据库)部分
		initDB(10086);

		registerNetworkStateReceiver();
		startLocation();

		super.onCreate();
	}

	public BMapManager getBMapMan() {
		return bMapManager;
	}

	/**
	 * 获取当前程序实例
	 */
	public static AppApplication getInstance() {
		return instance;
	}

	/**
	 * 获取当前进程名
	 */
	private String getCurrentProcessName() {
		String processName = null;
		// Matches this process's pid against the running-process list and returns null if no entry
		// matches.
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				processName = appProcess.processName;
				break;
			}
		}
		return processName;
	}

	public void initDB(long userid) {
		// Runs only while DbManager reports it is not initialized, so once a database is open a
		// call with another userid changes nothing; with the 10086 passed from onCreate the file
		// is 10086_favoriteplace_diancheng.db and the session tag is "10086".
		if (!DbManager.getInstance().isInited()) {
			BaseHttpRequest.setGlobalSessionValidTag(Long.toString(userid));
			StringBuilder sb = new StringBuilder();
			sb.append(String.valueOf(userid));
			sb.append("_favoriteplace_diancheng.db");
			String dbName = sb.toString();
			// Stays 0 when the package lookup fails, and that 0 still reaches initDataBase.
			int appVersionCode = 0;
			try {
				appVersionCode = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}// 获取版本号，升级时使用
			// Photograph is the only table class registered.
			ArrayList<Class<?>> theTables = new ArrayList<Class<?>>();
			theTables.add(Photograph.class);
			String url = getString(R.string.url_upload_common_log,
					AppConfig.serverUrl);
			AppLog.initLog(getApplicationContext(), url, true);
			DbManager.getInstance().initDataBase(getApplicationContext(),
					dbName, appVersionCode, theTables);
		}
	}

	public void startLocation() {
		// The client and its listener are built once; later calls reuse them.
		if (locationClient == null) {
			locationClient = new LocationClient(this);
			locationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceivePoi(BDLocation poi) {

				}

				@Override
				public void onReceiveLocation(BDLocation location) {
					// Skips null fixes and any whose reported radius is zero or negative; the rest
					// update the shared location.
					if (location != null && !(location.getRadius() <= 0)) {
						updateCurrentLocation(location.getLatitude(),
								location.getLongitude());
					}
				}
			});
			// 配置定位的属性
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			// Fixes arrive in bd09ll, a Baidu coordinate system, which is why
			// updateCurrentLocation passes them through baiduToGps before storing.
			option.setCoorType("bd09ll");
			// Requests a fix every 3000 ms while the client runs.
			option.setScanSpan(3000);
			option.setPriority(1);
			locationClient.setLocOption(option);
		}
		// The first call starts periodic updates; a call while already started only asks for one
		// fresh fix.
		if (!locationClient.isStarted()) {
			locationClient.start();
		} else {
			locationClient.requestLocation();
		}
	}

	private void updateCurrentLocation(double latitude,
			double longitude) {
		// Each accepted fix overwrites the shared static value, so readers see only the latest
		// one.
		AccountExceptionHandler.currLocation = AccountExceptionHandler
				.baiduToGps(latitude, longitude);
		Log.d("kop", "AccountExceptionHandler.currLocation = "
				+ AccountExceptionHandler.currLocation);
	}

	public void stopLocation() {
		if (locationClient != null) {
			locationClient.stop();
		}
	}

	private void registerNetworkStateReceiver() {
		// Reuses an existing receiver, but each call registers it again for connectivity
		// broadcasts.
		if (networkStateReceiver == null) {
			networkStateReceiver = new NetworkStateReceiver();
		}
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(networkStateReceiver, intentFilter);
	}

	public void unregisterNetworkStateReceiver() {
		if (null != networkStateReceiver) {
			// The field is not cleared, so getNetworkState keeps delegating to the receiver after
			// it stops getting broadcasts.
			this.unregisterReceiver(networkStateReceiver);
		}
	}

	public NetworkState getNetworkState() {
		// Reports NET_NULL when no receiver exists, as in a process that skipped setup in
		// onCreate.
		if (null != networkStateReceiver) {
			return networkStateReceiver.getNetworkState();
		} else {
			return NetworkState.NET_NULL;
		}
	}

	public CurrentUser getCurrentUser() {
		return null;
	}

}
