/* Stand-in for the Baidu map SDK (not available here): only what the app calls. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A plain view in place of the map renderer: it keeps a centre (BD-09, micro-degrees), a zoom and
 * child views pinned to points, and turns a touch drag into a move of the centre.
 */
public class MapView extends FrameLayout {
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	private boolean builtInZoomControls;
	private BMapManager manager;
	private MKMapViewListener listener;
	private float lastX, lastY;
	private boolean moved;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	/**
	 * This only drops the listener. Unlike the real map view, there are no map resources to free.
	 */
	public void destroy() {
		listener = null;
	}

	void moveCenter(GeoPoint point) {
		center = point;
		requestLayout();
	}

	/** Pixels per degree at the current zoom. */
	private double scale() {
		// Degrees map to pixels linearly here, with no Mercator stretch in latitude as the real
		// map uses. Pinned views therefore sit farther from where the real map would draw them the
		// farther they are from the equator.
		return 256.0 * Math.pow(2, zoom) / 360.0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a one-finger drag is handled. Unlike the real map, there is no pinch zoom, fling or
		// tap on a place.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			moved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - lastX, dy = event.getY() - lastY;
			if (dx != 0 || dy != 0) {
				lastX = event.getX();
				lastY = event.getY();
				moved = true;
				moveCenter(new GeoPoint((int) Math.round(center.getLatitudeE6() + dy / scale() * 1E6),
						(int) Math.round(center.getLongitudeE6() - dx / scale() * 1E6)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (moved && listener != null) {
				listener.onMapMoveFinish();
			}
			moved = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int cx = (right - left) / 2, cy = (bottom - top) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = cx, y = cy;
			int align = Gravity.CENTER;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				align = lp.align;
				if (lp.point != null) {
					x = cx + (int) Math.round((lp.point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * scale());
					y = cy - (int) Math.round((lp.point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * scale());
				}
			}
			int hGravity = align & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vGravity = align & Gravity.VERTICAL_GRAVITY_MASK;
			x -= hGravity == Gravity.CENTER_HORIZONTAL ? w / 2 : (hGravity == Gravity.RIGHT ? w : 0);
			y -= vGravity == Gravity.CENTER_VERTICAL ? h / 2 : (vGravity == Gravity.BOTTOM ? h : 0);
			child.layout(x, y, x + w, y + h);
		}
	}

	/** Layout parameters that pin a child view to a map point. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public GeoPoint point;
		public int align;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			super(width, height);
			this.point = point;
			this.align = align;
		}
	}
}
