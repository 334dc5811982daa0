package com.obrilia.android.util;

/**
 * The framework's broadcast action names. A network change is sent only as ACTION_NET_TYPE_CHANGE;
 * the other network names are the same action under the names their listeners use.
 */
public class BroadcastActions {
	public static final String ACTION_NET_TYPE_CHANGE = "com.obrilia.android.action.NET_TYPE_CHANGE";
	public static final String ACTION_COMM_TYPE_CHANGED = ACTION_NET_TYPE_CHANGE;
	public static final String ACTION_NETWORK_CHANGED = ACTION_NET_TYPE_CHANGE;
	public static final String ACTION_NETWORK_CONNECTED = ACTION_NET_TYPE_CHANGE;
	public static final String ACTION_ENTER_FOREGROUND = "com.obrilia.android.action.ENTER_FOREGROUND";
	public static final String ACTION_ENTER_BACKGROUND = "com.obrilia.android.action.ENTER_BACKGROUND";
}
