/*
 * Robolectric tests of PhotoMapActivity, which shows a stored photo's place as a popup on a Baidu
 * MapView, lets the user drag the map and edit the address, and passes the place to a map app for
 * navigation. Before each test, one West Lake photo with a CN address component is stored, and a
 * local server started through TestSupport answers the address lookups made while editing. The
 * screen is reached in two ways: by clicking a list row's address, which yields the Intent that
 * click starts, or by building the activity directly with the photo as its 'photo' extra.
 */
package com.elnotia.favoriteplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.elnotia.favoriteplace.activity.PhotoMapActivity;
import com.elnotia.favoriteplace.model.Photograph;
import com.elnotia.favoriteplace.wxapi.PhotoListActivity;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.DbManager;

/** The map screen: showing a photo's place, editing it, and navigating to it. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	private HttpServer server;
	/**
	 * The photo stored before each test; tests pass it as the 'photo' extra, and one of them
	 * clears its location first.
	 */
	private Photograph photo;

	@Before
	public void storePhoto() throws Exception {
		server = TestSupport.startServer();
		photo = new Photograph();
		photo.setPhotoId("west-lake");
		photo.setGpsLocation("30.265899,120.160303");
		photo.setFormattedAddress("中国浙江省杭州市西湖区北山街");
		photo.setAddressComponent("{\"country\":\"中国\",\"countrycode\":\"CN\",\"locality\":\"杭州市\",\"route\":\"北山街\"}");
		photo.setPhotoAddressArray(Arrays.asList("北山街", "杭州市，中国"));
		DbManager.getInstance().insert(Photograph.class, photo);
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
		TestSupport.closeAppDatabase();
	}

	/**
	 * Clicks the address of the given row and builds the map screen from the Intent that click
	 * started; it returns null when the click started nothing, as for places the map does not
	 * support.
	 */
	private PhotoMapActivity openFromTheList(PhotoListActivity list, int row) throws Exception {
		android.widget.ListView listView = (android.widget.ListView) list.findViewById(R.id.listview);
		TestSupport.waitFor(() -> listView.getChildCount() > row);
		listView.getChildAt(row).findViewById(R.id.photo_address).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(PhotoMapActivity.class, intent).setup().get();
	}

	private static String text(PhotoMapActivity map, int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	@Test
	public void mapShowsThePhotoAtItsBaiduPointOnlyForChinaHongKongAndMacau() throws Exception {
		// Inserted after the @Before photo; the test expects it at row 0 and the Hangzhou photo at
		// row 1.
		Photograph abroad = new Photograph();
		abroad.setPhotoId("paris");
		abroad.setGpsLocation("48.85837,2.294481");
		abroad.setAddressComponent("{\"country\":\"France\",\"countrycode\":\"FR\",\"locality\":\"Paris\",\"route\":\"Avenue Gustave Eiffel\"}");
		abroad.setPhotoAddressArray(Arrays.asList("Avenue Gustave Eiffel", "Paris，France"));
		DbManager.getInstance().insert(Photograph.class, abroad);
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		assertEquals(null, openFromTheList(list, 0));
		assertEquals("暂不支持在地图上显示该位置", ShadowToast.getTextOfLatestToast());

		PhotoMapActivity map = openFromTheList(list, 1);
		// The locality field joins country and locality with a comma.
		assertEquals("中国,杭州市", text(map, R.id.locality));
		assertEquals("北山街", text(map, R.id.route));
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// The screen reads the stored degrees through a float, as the app does.
		GeoPoint expected = CoordinateConvert.fromWgs84ToBaidu(
				new GeoPoint((int) ((float) 30.265899 * 1E6), (int) ((float) 120.160303 * 1E6)));
		// The MapView's first child is the popup, and its toast view holds the formatted address.
		View popup = mapView.getChildAt(0);
		assertEquals("中国浙江省杭州市西湖区北山街", ((TextView) popup.findViewById(R.id.toast)).getText().toString());
		// The popup is pinned through its MapView layout params at the converted point, and the
		// map must be centred on that same point.
		GeoPoint pinned = ((MapView.LayoutParams) popup.getLayoutParams()).point;
		assertEquals(expected.getLatitudeE6(), pinned.getLatitudeE6());
		assertEquals(expected.getLongitudeE6(), pinned.getLongitudeE6());
		assertEquals(pinned, mapView.getMapCenter());
	}

	/**
	 * Sends down, move and up events 10 ms apart, starting at (100, 100) and shifted by (dx, dy),
	 * which the MapView treats as a drag.
	 */
	private static void drag(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
	}

	@Test
	public void editingMovesThePlaceSavesTheRouteAndCancelRestores() throws Exception {
		PhotoMapActivity map = Robolectric.buildActivity(PhotoMapActivity.class,
				new Intent().putExtra("photo", photo)).setup().get();
		Button title = (Button) map.findViewById(R.id.title_button);
		Button nav = (Button) map.findViewById(R.id.btn_nav);
		// Entering edit mode relabels both buttons and shows the edit panel.
		title.performClick();
		assertEquals("取消", title.getText().toString());
		assertEquals("保存", nav.getText().toString());
		assertEquals(View.VISIBLE, map.findViewById(R.id.panel_edit_address).getVisibility());

		MapView mapView = (MapView) map.findViewById(R.id.map);
		GeoPoint before = mapView.getMapCenter();
		// A drag of (-40, 30) pixels must change the centre's longitude; the wait then requires
		// the locality and route fields to be filled for the moved place.
		drag(mapView, -40, 30);
		assertNotEquals(before.getLongitudeE6(), mapView.getMapCenter().getLongitudeE6());
		TestSupport.waitFor(() -> "中国,杭州市".equals(text(map, R.id.locality)) && "北山街".equals(text(map, R.id.route)));

		((EditText) map.findViewById(R.id.route)).setText("新北山街");
		// Saving with an edited route leaves edit mode and writes the new route into both the
		// formatted address and the address component of the stored row; because the map was
		// dragged, the stored location also differs from the original.
		map.onNavClick(nav);
		assertEquals("编辑", title.getText().toString());
		assertEquals("导航", nav.getText().toString());
		TestSupport.waitFor(() -> {
			List<Photograph> stored = DbManager.getInstance().select(Photograph.class, null, "photo_id = ?",
					new String[] { "west-lake" }, null, null, null, null);
			return "新北山街".equals(stored.get(0).getFormattedAddress()) && stored.get(0).getAddressComponent().contains("新北山街");
		});
		List<Photograph> stored = DbManager.getInstance().select(Photograph.class, null, null, null, null, null, null, null);
		assertNotEquals("30.265899,120.160303", stored.get(0).getGpsLocation());

		// After a save the nav button navigates again, and the title button starts a new edit.
		map.onNavClick(nav);
		// With no edit running, the nav button starts an ACTION_VIEW Intent instead of saving.
		assertEquals(Intent.ACTION_VIEW, shadowOf(map).getNextStartedActivity().getAction());
		title.performClick();
		assertEquals("取消", title.getText().toString());
		((EditText) map.findViewById(R.id.route)).setText("不要的路");
		// Cancelling discards the typed route, so the popup and the stored row keep the saved one.
		title.performClick();
		assertEquals("编辑", title.getText().toString());
		assertEquals("新北山街", ((TextView) mapView.getChildAt(0).findViewById(R.id.toast)).getText().toString());
		stored = DbManager.getInstance().select(Photograph.class, null, null, null, null, null, null, null);
		assertEquals("新北山街", stored.get(0).getFormattedAddress());
	}

	@Test
	public void aPhotoWithoutAPlaceCanStillBeEdited() {
		// With an empty location, the title button must still open the edit panel.
		photo.setGpsLocation("");
		PhotoMapActivity map = Robolectric.buildActivity(PhotoMapActivity.class,
				new Intent().putExtra("photo", photo)).setup().get();
		map.findViewById(R.id.title_button).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.panel_edit_address).getVisibility());
	}

	@Test
	public void navigateStartsAMapAppWithTheGcjPlaceOrSaysThereIsNone() {
		PhotoMapActivity map = Robolectric.buildActivity(PhotoMapActivity.class,
				new Intent().putExtra("photo", photo)).setup().get();
		// checkActivities(true) makes startActivity fail when nothing resolves the Intent, so the
		// first click finds no map app and shows a toast.
		shadowOf(map.getApplication()).checkActivities(true);
		map.onNavClick(map.findViewById(R.id.btn_nav));
		assertEquals("您的手机里没有可用的地图", ShadowToast.getTextOfLatestToast());

		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(map.getPackageManager());
		// Registers an activity for ACTION_VIEW on geo: URIs in the default category, so the
		// second click resolves to it.
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("geo");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		android.content.ComponentName component = new android.content.ComponentName("com.example.maps", "com.example.maps.MapActivity");
		pm.addActivityIfNotPresent(component);
		pm.addIntentFilterForActivity(component, filter);
		map.onNavClick(map.findViewById(R.id.btn_nav));
		Intent started = shadowOf(map).getNextStartedActivity();
		// The geo URI's part before '?' holds 'lat,lng', which must match wgsToGcj of the stored
		// WGS-84 point within 2e-5 degrees; the raw stored coordinates must not appear, while the
		// formatted address must.
		String[] gcj = started.getData().getSchemeSpecificPart().split("\\?")[0].split(",");
		double[] expected = CoordinateConvert.wgsToGcj(30.265899, 120.160303);
		assertEquals(expected[0], Double.parseDouble(gcj[0]), 2e-5);
		assertEquals(expected[1], Double.parseDouble(gcj[1]), 2e-5);
		assertFalse(started.getDataString().contains("30.265899,120.160303"));
		assertTrue(started.getDataString().contains("中国浙江省杭州市西湖区北山街"));
	}
}
