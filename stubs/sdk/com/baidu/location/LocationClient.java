/* Stand-in for the Baidu location SDK (not available here): reads Android's own LocationManager. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Delivers the GPS provider's last known location, converted to the option's coordinate type, at
 * once on start, then every scanSpan ms while started, and once per requestLocation().
 */
public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BDLocationListener listener;
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			deliver();
			if (option.getScanSpan() >= 1000) {
				handler.postDelayed(this, option.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public LocationClientOption getLocOption() {
		return option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				deliver();
			}
		});
		return 0;
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	/**
	 * This stub only reads the GPS provider's last known fix. With no fix, no permission or no
	 * listener, it delivers nothing, whereas the real SDK locates actively and reports failure
	 * through the location's type code.
	 */
	private void deliver() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		try {
			last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			return;
		}
		if (last == null || listener == null) {
			return;
		}
		double lat = last.getLatitude(), lng = last.getLongitude();
		String type = option.getCoorType();
		if ("bd09ll".equals(type) || "gcj02".equals(type)) {
			GeoPoint wgs = new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
			GeoPoint p = "bd09ll".equals(type) ? CoordinateConvert.fromWgs84ToBaidu(wgs) : gcj(lat, lng);
			lat = p.getLatitudeE6() / 1E6;
			lng = p.getLongitudeE6() / 1E6;
		}
		BDLocation location = new BDLocation();
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setRadius(last.hasAccuracy() ? last.getAccuracy() : 0);
		listener.onReceiveLocation(location);
	}

	private static GeoPoint gcj(double lat, double lng) {
		double[] p = CoordinateConvert.wgsToGcj(lat, lng);
		return new GeoPoint((int) Math.round(p[0] * 1E6), (int) Math.round(p[1] * 1E6));
	}
}
