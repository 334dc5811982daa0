/*
 * Robolectric tests that call framework classes directly, each with its own fixtures, and share
 * only the application in app. The reporter test reads each query sent to a local HttpServer as
 * network type, day of start and register steps change. Other tests cover a notification and the
 * activity it opens, the two count-limited maps dropping old entries, and the network monitor
 * following connectivity broadcasts. They also cover LogStatService's page names and counters,
 * SQLiteResultSet4C reading a cursor, the coordinate converters checked against CoordinateConvert,
 * and ActivityStack finishing the activities it tracks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.vi.db.SQLiteResultSet4C;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.TestSupport;
import com.elnotia.favoriteplace.activity.LoginRegisterActivity;
import com.elnotia.favoriteplace.activity.SettingActivity;
import com.obrilia.android.activity.ActivityStack;
import com.obrilia.android.core.AppEnvironment;
import com.obrilia.android.http.NetworkStateMonitor;
import com.obrilia.android.http.RequestParams;
import com.obrilia.android.util.CountLimitedMap;
import com.obrilia.android.util.NotificationSender;
import com.obrilia.android.util.SmallCountLimitedMap;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Public framework calls that the app itself does not make. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkExtrasTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void registerReporterSendsTheDailyReportStepsAndTheFinish() throws Exception {
		List<String> queries = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, which is read back to build the URL. Each
		// request's query is stored decoded, and the reply is the two bytes "ok".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			queries.add(java.net.URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8"));
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/reg";
			RegisterStatReporter reporter = RegisterStatReporter.getInstance();
			// With network type 0, init sends nothing, which the empty list after 300 ms confirms.
			AppEnvironment.getInstance().commuTypeChange(0);
			reporter.init(url, new RequestParams());
			Thread.sleep(300);
			assertTrue(queries.isEmpty());

			// The network comes back: the first daily report goes out.
			AppEnvironment.getInstance().commuTypeChange(2);
			TestSupport.waitFor(() -> queries.size() == 1);
			assertTrue(queries.get(0).contains("step=&") && !queries.get(0).contains("dailystart"));
			SharedPreferences prefs = app.getSharedPreferences("AZUSPREF", Context.MODE_PRIVATE);
			TestSupport.waitFor(() -> prefs.contains("APP_DAILYSTART"));

			reporter.init(url, new RequestParams());
			// Setting APP_DAILYSTART to an old date makes the next init count as the first start
			// of a new day, so its report carries dailystart=true.
			prefs.edit().putString("APP_DAILYSTART", "2000-01-01").commit();
			reporter.init(url, new RequestParams());
			TestSupport.waitFor(() -> queries.size() == 2);
			assertTrue(queries.get(1).contains("dailystart=true"));

			// Each addStep sends one report. The report for "code" names "phone" as its last step.
			reporter.addStep("phone");
			TestSupport.waitFor(() -> queries.size() == 3);
			reporter.addStep("code");
			TestSupport.waitFor(() -> queries.size() == 4);
			assertTrue(queries.get(3).contains("laststep=phone") && queries.get(3).contains("step=code"));
			// finishRegister reports finish=true with "code" as the last step. A step added
			// afterwards is reported without finish.
			reporter.finishRegister();
			TestSupport.waitFor(() -> queries.size() == 5);
			assertTrue(queries.get(4).contains("finish=true") && queries.get(4).contains("laststep=code"));
			reporter.addStep("again");
			TestSupport.waitFor(() -> queries.size() == 6);
			assertFalse(queries.get(5).contains("finish"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void notificationOpensTheGivenActivity() {
		// 7 is the notification id used to look it up below. Its content intent must target
		// SettingActivity.
		NotificationSender.sendNotification(app, R.drawable.ic_launcher, "tick", SettingActivity.class, "title", "text", 7);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("tick", n.tickerText.toString());
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SettingActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void countLimitedMapsDropTheOldestPastTheirLimit() {
		// Both maps are built with a limit of 8 and must give the same keys.
		List<Map<Integer, String>> maps = Arrays.asList(new CountLimitedMap<Integer, String>(8),
				new SmallCountLimitedMap<Integer, String>(8));
		for (Map<Integer, String> map : maps) {
			for (int i = 0; i < 9; i++) {
				map.put(i, "v" + i);
			}
			map.get(0); // used again: now the newest
			map.put(9, "v9");
			assertTrue(map.size() <= 8);
			// The expected order comes from this sequence. After the nine puts, key 0 is still
			// there, and get moves it to the newest end. The put of 9 then drops 1, 2 and 3,
			// leaving seven keys from least to most recently used.
			assertEquals(Arrays.asList(4, 5, 6, 7, 8, 0, 9), new ArrayList<>(map.keySet()));
		}
	}

	@Test
	public void networkMonitorFollowsConnectivity() {
		NetworkStateMonitor monitor = NetworkStateMonitor.getInstance();
		// Idling the main looper runs the monitor's set-up. Under Robolectric's default
		// connectivity, the monitor reports type 2.
		monitor.init((android.content.ContextWrapper) app);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, monitor.getCommuType());
		// Clearing the active network and sending the connectivity broadcast makes the monitor
		// report 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, monitor.getCommuType());
	}

	@Test
	public void logStatServiceReadsPageNamesAndCountsWhenTheFileLogIsOn() {
		Map<String, String> pages = new HashMap<>();
		// Page names are read from the asset and looked up by the short name of the activity's
		// class name.
		LogStatService.readProperties("logtrackinfo.properties", pages, app);
		assertEquals("PhotoList", pages.get(LogStatService.getShortName("com.elnotia.favoriteplace.wxapi.PhotoListActivity")));

		SharedPreferences prefs = app.getSharedPreferences("MobLogStat", Context.MODE_PRIVATE);
		LogStatService.setTurnOnMobLogStatService(true);
		// With only the mob log switch on, a click is not counted in MobLogStat.
		LogStatService.ctrlButtonClicked("save", app);
		assertFalse(prefs.contains("ctrlButtonClicked"));
		LogStatService.setTurnOnFileLog(true, false, app);
		// With the file log on, two clicks give a count of 2, and userRegister stores the name as
		// given.
		LogStatService.ctrlButtonClicked("save", app);
		LogStatService.ctrlButtonClicked("save", app);
		LogStatService.userRegister("alice", app);
		assertEquals(2, prefs.getInt("ctrlButtonClicked", 0));
		assertEquals("alice", prefs.getString("userRegister", null));
		// Switching the file log off with true as the second argument leaves MobLogStat empty.
		LogStatService.setTurnOnFileLog(false, true, app);
		assertTrue(prefs.getAll().isEmpty());
		LogStatService.setTurnOnMobLogStatService(false);
	}

	@Test
	public void resultSetReadsRowsAndColumns() {
		// With a null path, create opens an in-memory database.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (name TEXT, n INTEGER, d REAL, b BLOB)");
		db.execSQL("INSERT INTO t VALUES ('a', 1, 1.5, x'0102')");
		db.execSQL("INSERT INTO t VALUES ('b', 2, 2.5, x'03')");
		SQLiteResultSet4C rs = new SQLiteResultSet4C(db.rawQuery("SELECT * FROM t ORDER BY n", null));
		assertEquals(2, rs.getCount());
		assertEquals(4, rs.getColumnCount());
		// next must be called before the first read. With two rows, the third call returns false.
		assertTrue(rs.next());
		assertEquals("a", rs.getStringValue(0));
		assertEquals(1, rs.getIntValue(1));
		assertEquals(1.5, rs.getDoubleValue(2), 0);
		// The blob literal x'0102' reads back as the bytes 1 and 2.
		assertArrayEquals(new byte[] { 1, 2 }, rs.getBlobValue(3));
		assertTrue(rs.next());
		assertFalse(rs.next());
		rs.close();
	}

	@Test
	public void converterAgreesWithTheStandardGcjConversion() {
		double[][] points = { { 30.265899, 120.160303 }, { 39.908722, 116.397499 }, { 22.281937, 114.158613 } };
		for (double[] p : points) {
			// wgsToGcj takes and returns latitude then longitude, while CoordinateConverter takes
			// x as longitude and y as latitude. That is why the arguments and getters are crossed.
			double[] gcj = CoordinateConvert.wgsToGcj(p[0], p[1]);
			CoordinateConverter.CoordPoint converted = CoordinateConverter.GpsToGcj(p[1], p[0]);
			assertEquals(gcj[0], converted.getY(), 1e-5);
			assertEquals(gcj[1], converted.getX(), 1e-5);
			CoordinateConverter.CoordPoint back = CoordinateConverter.Gcj2Gps(converted.getX(), converted.getY());
			// The way back to GPS is checked to 1e-4, a looser bound than the 1e-5 used for the
			// way out.
			assertEquals(p[0], back.getY(), 1e-4);
			assertEquals(p[1], back.getX(), 1e-4);

			// getEncryPoint works in micro-degrees, latitude first. Its result must match the GCJ
			// figures to 1e-5 degrees.
			GeoPoint encrypted = Baidu09Converter.getEncryPoint(new GeoPoint((int) (p[0] * 1e6), (int) (p[1] * 1e6)));
			assertEquals(gcj[0], encrypted.getLatitudeE6() / 1e6, 1e-5);
			assertEquals(gcj[1], encrypted.getLongitudeE6() / 1e6, 1e-5);
		}
		// For this point, x = 2.294481 and y = 48.85837, GpsToGcj returns null, while Gcj2Gps and
		// getEncryPoint return the point unchanged.
		assertNull(CoordinateConverter.GpsToGcj(2.294481, 48.85837));
		// Outside China both systems agree, so the point comes back as it was.
		CoordinateConverter.CoordPoint paris = CoordinateConverter.Gcj2Gps(2.294481, 48.85837);
		assertEquals(2.294481, paris.getX(), 0);
		assertEquals(48.85837, paris.getY(), 0);
		GeoPoint encrypted = Baidu09Converter.getEncryPoint(new GeoPoint(48858370, 2294481));
		assertEquals(48858370, encrypted.getLatitudeE6());
		assertEquals(2294481, encrypted.getLongitudeE6());
	}

	@Test
	public void activityStackTracksActivitiesAndFinishesTheLiveOnes() {
		// setup takes each activity through to resumed, and ActivityStack lists the live ones
		// under their class name.
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		ActivityController<LoginRegisterActivity> login = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
		ActivityController<SettingActivity> gone = Robolectric.buildActivity(SettingActivity.class).setup();
		List<Activity> tracked = ActivityStack.getInstance().get(SettingActivity.class.getName());
		assertTrue(tracked.contains(settings.get()) && tracked.contains(gone.get()));
		// Destroying one activity removes it from its class's list.
		gone.pause().stop().destroy();
		assertFalse(ActivityStack.getInstance().get(SettingActivity.class.getName()).contains(gone.get()));
		// recycle finishes every tracked activity and drops the lists, so looking up the class
		// afterwards gives null.
		ActivityStack.getInstance().recycle();
		assertTrue(settings.get().isFinishing());
		assertTrue(login.get().isFinishing());
		assertNull(ActivityStack.getInstance().get(SettingActivity.class.getName()));
	}
}
