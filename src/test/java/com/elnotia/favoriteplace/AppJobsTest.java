/*
 * Robolectric tests of app-wide jobs: location fixes stored as text in
 * AccountExceptionHandler.currLocation, the network state held by AppApplication, and how
 * ApiRequest reacts to offline posts and to failure codes in replies. Replies come from a plain
 * HttpServer that answer() builds to return one fixed JSON body, and PlainRequest points
 * ApiRequest at it while keeping ApiRequest's failure handling. appInFront sets the
 * ActivityManager's task list so that either the app's own screen or another package's appears in
 * front; with a 401 reply, the first case ends in a login dialog and the second in the list simply
 * finishing.
 */
package com.elnotia.favoriteplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.elnotia.favoriteplace.activity.LoginRegisterActivity;
import com.elnotia.favoriteplace.activity.PhotoMapActivity;
import com.elnotia.favoriteplace.model.Photograph;
import com.elnotia.favoriteplace.receiver.NetworkStateReceiver.NetworkState;
import com.elnotia.favoriteplace.wxapi.PhotoListActivity;
import com.obrilia.android.http.BaseHttpRequest.FailType;
import com.obrilia.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountExceptionHandler;
import unnamed.ApiRequest;

/** Location tracking, the network state, and the account failure handling of ApiRequest. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/**
	 * Created by answer() only in the tests that need replies; it stays null otherwise, hence the
	 * check in tearDown.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		TestSupport.closeAppDatabase();
	}

	/**
	 * Builds a GPS-provider fix stamped with the current time; a null accuracy leaves accuracy
	 * unset, which the tracking test uses for a fix the app should drop.
	 */
	private static Location gpsFix(double lat, double lng, Float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		if (accuracy != null) {
			location.setAccuracy(accuracy);
		}
		return location;
	}

	@Test
	public void locationTrackingStoresTheCurrentPlaceInWgs84() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Cleared first so the wait below can only end on a value written for this fix.
		AccountExceptionHandler.currLocation = null;
		shadowOf(lm).simulateLocation(gpsFix(30.265899, 120.160303, 12f));
		TestSupport.waitFor(() -> AccountExceptionHandler.currLocation != null);
		// The stored place is 'lat,lng' text, split on the comma for the two tolerance checks.
		String[] stored = AccountExceptionHandler.currLocation.split(",");
		// The app's way back from BD-09 is an approximation good to some tens of metres.
		assertEquals(30.265899, Double.parseDouble(stored[0]), 5e-4);
		assertEquals(120.160303, Double.parseDouble(stored[1]), 5e-4);

		// A fix without accuracy is dropped; the last place stays.
		String kept = AccountExceptionHandler.currLocation;
		shadowOf(lm).simulateLocation(gpsFix(39.908722, 116.397499, null));
		// Five passes through waitFor with an always-true condition give the app a chance to
		// handle the second fix before the unchanged value is checked.
		for (int i = 0; i < 5; i++) {
			TestSupport.waitFor(() -> true);
		}
		assertEquals(kept, AccountExceptionHandler.currLocation);
	}

	/**
	 * Removes the active network, broadcasts the change, then idles the main looper so the
	 * broadcast has been handled before the caller reads the network state.
	 */
	private static void goOffline() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A request that keeps ApiRequest's own failure handling. */
	private class PlainRequest extends ApiRequest {
		PlainRequest(Context context) {
			super(context);
		}

		@Override
		public String getUrl() {
			// Read when the request is sent, so answer() must already have started the server.
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
		}

	}

	private void answer(String json) throws Exception {
		// Port 0 lets the system pick a free port; getUrl reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	private static void appInFront(String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The package is chosen from the class-name prefix, so app classes count as the app's own
		// task and any other name as another package's.
		task.topActivity = new ComponentName(className.startsWith("com.elnotia") ? "com.elnotia.favoriteplace" : "com.other", className);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Replaces the running task list with the single task built above.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	@Test
	public void offlineTheNetworkStateIsNullPostsAreRefusedAndTheMapWarns() throws Exception {
		answer("{\"code\":0}");
		// Confirms the app starts with some network, so the change seen afterwards comes from
		// goOffline.
		assertNotEquals(NetworkState.NET_NULL, AppApplication.getInstance().getNetworkState());
		goOffline();
		assertEquals(NetworkState.NET_NULL, AppApplication.getInstance().getNetworkState());

		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		appInFront(PhotoListActivity.class.getName());
		RequestParams params = new RequestParams();
		params.put("k", "v");
		// Posted while offline, the request is refused at once with the network-missing toast,
		// which is checked without waiting for any reply.
		new PlainRequest(list).aPost(params);
		assertEquals(list.getString(R.string.network_null), ShadowToast.getTextOfLatestToast());

		Photograph photo = new Photograph();
		photo.setGpsLocation("30.265899,120.160303");
		photo.setAddressComponent("{\"country\":\"中国\",\"countrycode\":\"CN\",\"locality\":\"杭州市\",\"route\":\"北山街\"}");
		// Reset so the next assertion can only see a toast raised by the map screen.
		ShadowToast.reset();
		// The photo has a CN address component, which the map screen supports; opened offline, it
		// still warns with the network-missing text.
		Robolectric.buildActivity(PhotoMapActivity.class, new Intent().putExtra("photo", photo)).setup();
		assertEquals(list.getString(R.string.network_null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountFailureInFrontAsksToLogInAgain() throws Exception {
		// A 401 code is what these tests use to trigger the account failure handling.
		answer("{\"code\":401,\"msg\":\"token expired\"}");
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		appInFront(PhotoListActivity.class.getName());
		new PlainRequest(list).aGet(new RequestParams());
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录失败,您的账号出现异常,请重现登录", shadowOf(dialog).getMessage().toString());
		// Accepting the dialog must finish the list and start the login screen, checked next.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(list::isFinishing);
		assertEquals(LoginRegisterActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountFailureInTheBackgroundClosesTheScreens() throws Exception {
		answer("{\"code\":401}");
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		// With another package's activity in front, no dialog is expected; the test waits only for
		// the list to finish.
		appInFront("com.other.Launcher");
		new PlainRequest(list).aGet(new RequestParams());
		TestSupport.waitFor(list::isFinishing);
	}

	@Test
	public void otherFailuresShowTheirMessage() throws Exception {
		answer("{\"code\":500,\"msg\":\"服务器忙\"}");
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		appInFront(PhotoListActivity.class.getName());
		new PlainRequest(list).aGet(new RequestParams());
		TestSupport.waitFor(() -> "服务器忙".equals(ShadowToast.getTextOfLatestToast()));

		goOffline();
		// Called directly while offline, processFailed shows the network-missing text in place of
		// the message it was given.
		new PlainRequest(list).processFailed(FailType.EFAILTYPE_APP, 500, "服务器忙", new JSONObject());
		assertEquals(list.getString(R.string.network_null), ShadowToast.getTextOfLatestToast());
	}
}
