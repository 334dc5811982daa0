/* Stand-in for the Baidu map SDK (not available here): only what the app calls. */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

public class ItemizedOverlay<Item extends OverlayItem> {
	public ItemizedOverlay(Drawable marker, MapView mapView) {
	}
}
