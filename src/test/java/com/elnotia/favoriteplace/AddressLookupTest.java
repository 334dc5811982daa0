/*
 * Robolectric tests of the photo list's address lookups. Each test starts a local HTTP server
 * through TestSupport, opens PhotoListActivity and checks what the listed rows end up showing.
 * Some tests reshape the server before the list opens: they replace its root handler, stop it, or
 * also cut the network, which drives the list's failure statuses. The static ApiRequest switches
 * and the app database outlive a single test, so tearDown stops the server and closes the database
 * each time, and the test that sets ApiRequest flags turns switching off again in a finally block.
 */
package com.elnotia.favoriteplace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.elnotia.favoriteplace.model.Photograph;
import com.elnotia.favoriteplace.wxapi.PhotoListActivity;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ApiRequest;
import unnamed.DbManager;

/** The list's address lookups against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddressLookupTest {
	/**
	 * Set by each test; tearDown passes it to TestSupport.stopServer, even after tests that
	 * stopped it themselves.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
		TestSupport.closeAppDatabase();
	}

	/**
	 * Inserts a photo with the given id and 'lat,lng' location straight into the database, so the
	 * list built afterwards shows it among its rows.
	 */
	private static Photograph storedPhoto(String id, String location) {
		Photograph photo = new Photograph();
		photo.setPhotoId(id);
		photo.setGpsLocation(location);
		photo.setImage("");
		DbManager.getInstance().insert(Photograph.class, photo);
		return photo;
	}

	private static ListView list(PhotoListActivity activity) {
		return (ListView) activity.findViewById(R.id.listview);
	}

	private static Photograph item(PhotoListActivity activity, int i) {
		return (Photograph) list(activity).getAdapter().getItem(i);
	}

	@Test
	public void photoInMainlandChinaGetsItsAddressLines() throws Exception {
		server = TestSupport.startServer();
		PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		// The model's address array and the row's TextView are waited on separately, because the
		// array being set does not prove the row view has been redrawn.
		TestSupport.waitFor(() -> item(activity, 0).getPhotoAddressArray() != null);
		assertEquals(Arrays.asList("北山街", "杭州市，中国"), item(activity, 0).getPhotoAddressArray());
		TestSupport.waitFor(() -> "北山街\n杭州市，中国".equals(
				((TextView) list(activity).getChildAt(0).findViewById(R.id.photo_address)).getText().toString()));
	}

	@Test
	public void hostSwitchingWithNoOtherHostKeepsTheServer() throws Exception {
		server = TestSupport.startServer();
		// These static fields are global to ApiRequest; with switching on and index 1, the test
		// passes only if the lookup still completes.
		ApiRequest.switchUrlEnabled = true;
		ApiRequest.switchUrlIndex = 1;
		try {
			PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
			TestSupport.waitFor(() -> item(activity, 0).getPhotoAddressArray() != null);
		} finally {
			// Restored in finally so a failure here does not leave host switching on for later
			// tests.
			ApiRequest.switchUrlEnabled = false;
		}
	}

	@Test
	public void replyWithoutACodeMarksTheAddressUnknown() throws Exception {
		server = TestSupport.startServer();
		// Replaces the root handler with one that answers 200 and a JSON body that has a data
		// object but no code field.
		server.removeContext("/");
		server.createContext("/", ex -> {
			byte[] body = "{\"data\":{}}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		TestSupport.waitFor(() -> "很抱歉,未知地址".equals(item(activity, 0).getStatusString()));
	}

	@Test
	public void photosAbroadGoThroughGoogleAndPastItsLimitThroughTheProxy() throws Exception {
		// With a limit of one geocode per minute, the two stored Paris photos cannot both be
		// answered the same way, yet both must end with the same address lines.
		server = TestSupport.startServer("--geocode-per-minute", "1");
		storedPhoto("paris-1", "48.8583,2.2945");
		storedPhoto("paris-2", "48.8584,2.2944");
		PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		TestSupport.waitFor(() -> item(activity, 0).getPhotoAddressArray() != null && item(activity, 1).getPhotoAddressArray() != null);
		for (int i = 0; i < 2; i++) {
			assertEquals(Arrays.asList("Avenue Gustave Eiffel", "Paris，France"), item(activity, i).getPhotoAddressArray());
		}
	}

	@Test
	public void serverDownMarksTheAddressUnknown() throws Exception {
		server = TestSupport.startServer();
		// Stopped before the activity opens, so the lookup cannot connect while the device still
		// reports a network.
		server.stop(0);
		PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		TestSupport.waitFor(() -> "很抱歉,未知地址".equals(item(activity, 0).getStatusString()));
	}

	@Test
	public void offlineTheAddressWaitsForTheNetwork() throws Exception {
		server = TestSupport.startServer();
		server.stop(0);
		Context app = RuntimeEnvironment.getApplication();
		// Clearing the active network and broadcasting the change makes the app see itself
		// offline, so the row shows the waiting status rather than the unknown-address one.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		TestSupport.waitFor(() -> "网络不给力，网络恢复时会为您显示地址".equals(item(activity, 0).getStatusString()));
	}
}
