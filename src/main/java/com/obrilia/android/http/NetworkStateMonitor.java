package com.obrilia.android.http;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络监控类
 * <p>
 */
public class NetworkStateMonitor implements NetBroadCastReceiver.NetworkChangeListener {
	private static NetworkStateMonitor instance;
	
	private Context context;
	protected NetBroadCastReceiver receiver;

	/**
	 * One header map is shared by every request in the process, and every request and task uses
	 * it.
	 */
	private Map<String, String> headers = new ConcurrentHashMap<String, String>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private int commuType;

	
	private NetworkStateMonitor() {
	}

	public static NetworkStateMonitor getInstance() {
		if (instance == null) {
			instance = new NetworkStateMonitor();
		}
		return instance;
	}

	public void init(final ContextWrapper context) {
		// The registration of an earlier init is dropped, so its context is not kept.
		if (this.context != null && receiver != null) {
			this.context.unregisterReceiver(receiver);
		}
		this.context = context;
		if (this.context == null) {
			return;
		}
		
		// The receiver object is reused across init() calls and registered with the new context.
		if (receiver == null) {
			receiver = new NetBroadCastReceiver(this);
		}
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, filter);
		// The starting type is read on the main thread after registration, so it is set even
		// before any broadcast arrives.
		handler.post(new Runnable() {
			@Override
			public void run() {
				int commuType = receiver.searchCommuType(context);
				setCommuType(commuType);
			}
		});
	}

	@Override
	public void commuTypeChange(int commuType) {
		setCommuType(commuType);
	}

	/**
	 * @return the commuType
	 */
	public synchronized int getCommuType() {
		return commuType;
	}

	/**
	 * @param commuType
	 *            the commuType to set
	 */
	public synchronized void setCommuType(int commuType) {
		this.commuType = commuType;
	}

	/**
	 * Unregisters the receiver, then clears the singleton. The next getInstance() returns a fresh
	 * monitor that needs init() again.
	 */
	public void recycle() {
		if (context != null) {
			context.unregisterReceiver(receiver);
		}
		if (instance != null) {
			instance = null;
		}
	}
}
