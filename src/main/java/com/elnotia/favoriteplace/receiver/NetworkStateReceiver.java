/*
 * Keeps the latest connectivity class as one of three states: no connected network, Wi-Fi, or
 * another connected network. The constructor and every broadcast both go through readState, so
 * getNetworkState can be read from any thread without querying the system.
 */
package com.elnotia.favoriteplace.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrilia.android.core.AppEnvironment;

/**
 * Follows connectivity changes; the state is read at construction, so it is right before any
 * broadcast.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public enum NetworkState {
		NET_NULL, NET_WIFI, NET_MOBILE
	}

	/**
	 * Volatile because onReceive writes it on the receiving thread while getNetworkState may be
	 * read on others.
	 */
	private volatile NetworkState networkState;

	public NetworkStateReceiver() {
		networkState = readState(AppEnvironment.getContext());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		networkState = readState(context);
	}

	public NetworkState getNetworkState() {
		return networkState;
	}

	/**
	 * A null context, a missing ConnectivityManager, no active network or a network that is not
	 * yet connected all come out as NET_NULL.
	 */
	private static NetworkState readState(Context context) {
		ConnectivityManager cm = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetworkState.NET_NULL;
		}
		// Any connected type other than Wi-Fi, not only cellular, is reported as NET_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.NET_WIFI : NetworkState.NET_MOBILE;
	}
}
