/*
 * Broadcast receiver that, on each broadcast it gets, reads the active network from
 * ConnectivityManager, maps it to an integer type and hands that type to the listener if one is
 * set. The intent's contents are not inspected.
 */
package com.obrilia.android.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * Receiver for connectivity changes
 *
 */
public class NetBroadCastReceiver extends BroadcastReceiver {
	public interface NetworkChangeListener {
		public void commuTypeChange(int commuType);
	}

	private NetworkChangeListener listener;

	public NetBroadCastReceiver(NetworkChangeListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		int type = searchCommuType(context);
		if (null != listener)
			listener.commuTypeChange(type);
	}

	/**
	 * 0 when offline, 1 for wifi, 2 for other networks, 3-6 for the wap apns
	 */
	public int searchCommuType(Context context) {
		// Mapping: no active network gives 0 and wifi gives 1. Mobile with extra info, matched
		// case-insensitively, gives cmwap 3, uniwap 4, 3gwap 5, ctwap 6 and anything else 2. Every
		// other type, and mobile with empty extra info, stays 2.
		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoMgr = connectMgr.getActiveNetworkInfo();
		int result = 0;
		if (null != infoMgr) {
			int type = infoMgr.getType();
			result = 2;
			if (type == ConnectivityManager.TYPE_WIFI)
				result = 1;
			else if (type == ConnectivityManager.TYPE_MOBILE) {
				String extraStr = infoMgr.getExtraInfo();
				if (!TextUtils.isEmpty(extraStr)) {
					extraStr = extraStr.toLowerCase();
					if (extraStr.equals("cmwap"))
						result = 3;
					else if (extraStr.equals("uniwap"))
						result = 4;
					else if (extraStr.equals("ctwap"))
						result = 6;
					else if (extraStr.equals("3gwap"))
						result = 5;
					else if (extraStr.equals("#777"))
						result = 2;
					else
						result = 2;
				}
			}
		}

		return result;
	}

	public void removeNetworkStateListener() {
		listener = null;
	}
}
