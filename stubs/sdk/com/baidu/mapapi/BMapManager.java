/* Stand-in for the Baidu map SDK (not available here): only what the app calls. */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}
}
