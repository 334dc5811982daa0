/*
 * Runnable base for network tasks run on the request executor. run() signals startProgress, calls
 * the subclass's execute(), and reports serverFail(-1) if execute throws. The constructors store
 * URLs, callback and headers; the one taking RequestParams also adds a sourceid URL parameter when
 * absent. A static block sets JVM-wide HTTP properties when the class loads.
 */
package com.obrilia.android.http;

import android.os.Build;

import com.obrilia.android.core.AppEnvironment;

import java.util.Map;

/**
 * 底层http收发逻辑
 * 
 */
public abstract class HttpTask implements Runnable {
	/**
	 * Both timeouts are in milliseconds: 15 * 1000 = 15000.
	 */
	protected static final int CONNECT_TIMEOUT = 15 * 1000;
	protected static final int READ_TIMEOUT = 15 * 1000;
	protected static final int SDK_KEEP_ALIVE_LIMIT = 8;
	
	static{
		// Runs once per process: keep-alive is turned off below SDK level 8 or when the device
		// name contains "hw"; http.maxConnections is set to 5 in every case.
		if ((Build.VERSION.SDK_INT < 8) || (Build.DEVICE.contains("hw"))) {
			System.setProperty("http.keepAlive", "false");
		}
		System.setProperty("http.maxConnections", "5");
	}

	/**
	   * File limit for continue download due to network lost
	   */
	  public static int netLostContinueFileLimit = 1;

	protected String url;

	protected String origUrl;
	
	protected HttpCallback callback;

	protected String userAgent = AppEnvironment.getUserAgent();
	protected String deviceId = AppEnvironment.getDeviceId();
	protected Map<String, String> extraHeaders = null;

	protected RequestParams params;

	public HttpTask(String origUrl, String url, HttpCallback callback,
			Map<String, String> extraHeader,RequestParams params) {
		this.url = url;
		this.origUrl = origUrl;
		this.callback = callback;
		this.extraHeaders = extraHeader;
		this.params = params;

		if (this.params != null) {
			Map<String, String> urlMap = this.params.getUrlParams();
			// The entry goes into the map returned by getUrlParams, and an existing sourceid value
			// is kept.
			if (!urlMap.containsKey("sourceid"))
				urlMap.put("sourceid", AppEnvironment.getTTID());
		}

		prepare();
	}

	public HttpTask(String origUrl, String url, ProgressCallback callback,
			Map<String, String> extraHeader) {
		this.origUrl = origUrl;
		this.url = url;
		this.callback = callback;
		this.extraHeaders = extraHeader;

		prepare();
	}

	/**
	 * Leaves callback null; run() checks for null before each callback call.
	 */
	public HttpTask(String origUrl, String url, Map<String, String> extraHeader) {
		this.origUrl = origUrl;
		this.url = url;
		this.extraHeaders = extraHeader;

		prepare();
	}

	  public static void setNetLostContinueFileLimit(int val) {
		    netLostContinueFileLimit = val;
		  }

	  public static int getNetLostContinueFileLimit() {
		    return netLostContinueFileLimit;
		  }

	public abstract void execute();

	private void prepare() {
	}

	@Override
	public void run() {
		if (callback != null)
			callback.startProgress();

		try {
			execute();
			// Returning here skips serverFail, so -1 is reported only when execute ends with a
			// throw.
			return;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		if (callback != null) {
		    callback.serverFail(-1);
		}
	}
}
