package com.elnotia.favoriteplace;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import unnamed.DbManager;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Helpers for tests that wait on the app's worker threads or talk to the server stand-in. */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Runs the main looper, letting the app's clock move on as it polls, until the condition
	 * holds; fails after about ten seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/**
	 * Starts the server stand-in on a free port and sends all of the JVM's HTTP through it, the
	 * app's fixed localhost:18080 included, the way its README points a device at it.
	 */
	public static HttpServer startServer(String... extra) throws Exception {
		String[] base = { "--port", "0", "--places", "stubs/server/places.json", "--log-dir",
				new File("target/server-logs-" + System.nanoTime()).getPath() };
		String[] args = new String[base.length + extra.length];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(extra, 0, args, base.length, extra.length);
		HttpServer server = (HttpServer) Class.forName("PlaceServer").getMethod("start", String[].class)
				.invoke(null, (Object) args);
		previousProxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		return server;
	}

	/** Closes the app's database, so the next test's app opens its own. */
	public static void closeAppDatabase() {
		DbManager.getInstance().recycle();
	}

	private static String previousProxyPort;

	/** Stops the server and points the JVM's HTTP back where the build set it. */
	public static void stopServer(HttpServer server) {
		if (previousProxyPort != null) {
			System.setProperty("http.proxyPort", previousProxyPort);
		}
		System.clearProperty("http.nonProxyHosts");
		server.stop(0);
	}
}
