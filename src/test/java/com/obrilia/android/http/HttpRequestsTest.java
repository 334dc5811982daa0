/*
 * Runs the framework's request classes against a loopback HttpServer that is created before each
 * test and stopped after it. The server records each request it handles as one string: the method
 * and URI, then the User-Agent, Range and If-Modified-Since headers, then the body. Tests read
 * these records back by index. The /file path serves a fixed 20000-byte body with a fixed
 * Last-Modified and can answer with a range, a 304 or a 500; every other path answers a small JSON
 * object. Requests run on worker threads, and tests call TestSupport.waitFor until a callback has
 * stored its result.
 */
package com.obrilia.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnotia.favoriteplace.TestSupport;
import com.obrilia.android.core.AppEnvironment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.obrilia.android.util.FileCacheManager;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The framework's requests against a small loopback server that records what it is sent. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestsTest {
	private HttpServer server;
	private String base;
	/**
	 * Filled in arrival order by the server thread while the test thread reads it, so it uses a
	 * copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Filled in startServer with (byte) (i * 31), so a file put together from wrong offsets fails
	 * the array comparison.
	 */
	private final byte[] fileBody = new byte[20000];
	/**
	 * A full /file response waits on this latch after its first 8000 bytes. With a count of zero
	 * it passes at once; the resume test swaps in a latch counting one. It is volatile so the
	 * server thread sees the swapped latch.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	/**
	 * When true, /file answers 500 before it checks any other case.
	 */
	private volatile boolean fileFails;
	/**
	 * Counted down once the first 8000 bytes of a full /file response have been flushed, so the
	 * test knows the download is partway through.
	 */
	private final CountDownLatch halfSent = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		for (int i = 0; i < fileBody.length; i++) {
			fileBody[i] = (byte) (i * 31);
		}
		// Port 0 lets the system pick a free port, and base records the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) {
		respond(ex);
		ex.close();
	}

	private void respond(HttpExchange ex) {
		try {
			// The body is read before any response is sent. For a GET it is empty, so that record
			// ends with the newline after IMS.
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			String range = ex.getRequestHeaders().getFirst("Range");
			// Absent headers are recorded as null. For example, a plain GET to /api?x=1 is
			// recorded as "GET /api?x=1\nUA=<agent>\nRange=null\nIMS=null\n".
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\nUA=" + ex.getRequestHeaders().getFirst("User-Agent")
					+ "\nRange=" + range + "\nIMS=" + ex.getRequestHeaders().getFirst("If-Modified-Since") + "\n" + body);
			if (ex.getRequestURI().getPath().equals("/file")) {
				SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				http.setTimeZone(TimeZone.getTimeZone("GMT"));
				// Last-Modified is always formatted from epoch millis 1_700_000_000_000 in GMT.
				// The resume test expects that same text back in If-Modified-Since.
				ex.getResponseHeaders().set("Last-Modified", http.format(new Date(1_700_000_000_000L)));
				ex.getResponseHeaders().set("Accept-Ranges", "bytes");
				if (fileFails) {
					ex.sendResponseHeaders(500, -1);
				} else if (ex.getRequestHeaders().getFirst("If-Modified-Since") != null) {
					ex.sendResponseHeaders(304, -1);
				} else if (range != null) {
					// Drops every non-digit from the header, so "bytes=8000-" gives a start of
					// 8000. Only open-ended ranges of the form "bytes=N-" are handled. For a start
					// of 8000 the reply is a 206 with "bytes 8000-19999/20000" and 12000 bytes.
					int start = Integer.parseInt(range.replaceAll("\\D", ""));
					ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (fileBody.length - 1) + "/" + fileBody.length);
					ex.sendResponseHeaders(206, fileBody.length - start);
					ex.getResponseBody().write(fileBody, start, fileBody.length - start);
				} else {
					// Declares all 20000 bytes but sends only the first 8000 and flushes them. It
					// then signals halfSent and blocks on hold before sending the rest, so a
					// client can be cancelled partway through.
					ex.sendResponseHeaders(200, fileBody.length);
					ex.getResponseBody().write(fileBody, 0, 8000);
					ex.getResponseBody().flush();
					halfSent.countDown();
					hold.await();
					ex.getResponseBody().write(fileBody, 8000, fileBody.length - 8000);
				}
			} else {
				// Every path other than /file gets this JSON, which the tests read through its
				// "ok" field.
				byte[] out = "{\"code\":0,\"ok\":1}".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/**
	 * A JSON request to base + "/api" that stores the parsed result. Failures are ignored, so a
	 * failed request shows up as a waitFor timeout.
	 */
	private class Json extends UserAgentJsonRequest {
		final AtomicReference<JSONObject> result = new AtomicReference<>();

		Json() throws Exception {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void processResult(JSONObject json) {
			result.set(json);
		}

		@Override
		public void processFailed(FailType failType, int code, String msg, JSONObject data) {
		}

		@Override
		public String getUrl() {
			return base + "/api";
		}
	}

	@Test
	public void getSendsEncodedParametersAndTheUserAgent() throws Exception {
		Json request = new Json();
		RequestParams params = new RequestParams();
		// The value holds a space, an & and an =. It must be encoded, or the server would split it
		// into extra parameters.
		params.put("q", "a b&c=d");
		params.put("city", "杭州");
		request.aGet(params);
		TestSupport.waitFor(() -> request.result.get() != null);
		String seen = requests.get(0);
		// Takes the query from after the '?' up to the first newline, which ends the request line
		// in the record.
		String query = seen.substring(seen.indexOf('?') + 1, seen.indexOf('\n'));
		// substring(2) drops "q=". Decoding the first parameter must give back exactly "a b&c=d".
		assertEquals("q=a b&c=d", "q=" + URLDecoder.decode(query.split("&")[0].substring(2), "UTF-8"));
		// The Chinese value must be sent as UTF-8 percent-encoding.
		assertTrue(query.contains("city=%E6%9D%AD%E5%B7%9E"));
		assertTrue(seen.contains("UA=" + AppEnvironment.getUserAgent()));
		assertEquals(1, request.result.get().getInt("ok"));
	}

	@Test
	public void multipartPostCarriesFieldsAndFiles() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "part.txt");
		Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
		Json request = new Json();
		RequestParams params = new RequestParams();
		params.put("title", "北山街");
		// Passing a path and a file name adds a file part to the request. The multipart body then
		// shows the part's name, its filename and the file's content.
		params.put("photo", file.getPath(), "part.txt");
		request.aPost(params);
		TestSupport.waitFor(() -> request.result.get() != null);
		String body = requests.get(0);
		assertTrue(body.startsWith("POST /api"));
		assertTrue(body.contains("name=\"title\"\r\n\r\n北山街\r\n"));
		assertTrue(body.contains("name=\"photo\"; filename=\"part.txt\""));
		assertTrue(body.contains("file content"));

		Json second = new Json();
		// aPostFile sends the file together with the map's fields. It is the second recorded
		// request, so the test reads index 1.
		second.aPostFile(file.getPath(), "part.txt", Collections.singletonMap("k", "v"));
		TestSupport.waitFor(() -> second.result.get() != null);
		assertTrue(requests.get(1).contains("name=\"k\"\r\n\r\nv\r\n"));
		assertTrue(requests.get(1).contains("file content"));
	}

	@Test
	public void jsonBodyPostIsSent() throws Exception {
		Json request = new Json();
		request.aPost(new JSONObject().put("name", "好地方"));
		TestSupport.waitFor(() -> request.result.get() != null);
		assertTrue(requests.get(0).startsWith("POST /api"));
		// The JSON body comes last in the record, after the IMS line.
		assertTrue(requests.get(0).endsWith("{\"name\":\"好地方\"}"));
	}

	@Test
	public void byteRequestHandsBackTheBody() throws Exception {
		AtomicReference<byte[]> result = new AtomicReference<>();
		ByteHttpRequest request = new ByteHttpRequest(RuntimeEnvironment.getApplication()) {
			@Override
			public void processResult(byte[] bytes) {
				result.set(bytes);
			}

			@Override
			public String getUrl() {
				return base + "/bytes";
			}
		};
		// Sends with no parameters. ByteHttpRequest hands back the raw response bytes without
		// parsing them.
		request.aGet(null);
		TestSupport.waitFor(() -> result.get() != null);
		assertEquals("{\"code\":0,\"ok\":1}", new String(result.get(), StandardCharsets.UTF_8));
	}

	/**
	 * A UserAgentByteRequest for /file that stores either the path of the file it saved or the
	 * failure code. Its progress and cancel hooks do nothing.
	 */
	private class Download extends UserAgentByteRequest {
		final AtomicReference<String> path = new AtomicReference<>();
		final AtomicReference<Integer> failure = new AtomicReference<>();

		Download() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public String getUrl() {
			return base + "/file";
		}

		@Override
		public void processResult(String filePath) {
			path.set(filePath);
		}

		@Override
		public void processFailed(FailType failType, int code, String msg) {
			failure.set(code);
		}

		@Override
		public void launchProgress() {
		}

		@Override
		public void publishProgress(int length, long total) {
		}

		@Override
		public void processCanceled() {
		}
	}

	@Test
	public void interruptedDownloadResumesAndUnchangedFileComesFromCache() throws Exception {
		// A latch counting one makes the first full response stall after 8000 bytes.
		hold = new CountDownLatch(1);
		Download first = new Download();
		first.aGet(null);
		// Waits until the first 8000 bytes have been flushed, then sleeps so the client can read
		// them. After the cancel, hold.countDown lets the blocked server thread finish its write
		// and end the exchange.
		halfSent.await(10, TimeUnit.SECONDS);
		Thread.sleep(300);
		first.cancel();
		hold.countDown();
		// The test treats a .lock file beside the URL's cache meta file as held by the running
		// download. Waiting until it is gone keeps the second download from starting before the
		// cancelled one has let go.
		File lock = new File(FileCacheManager.getCacheFileMetaPath(base + "/file") + ".lock");
		TestSupport.waitFor(() -> !lock.exists());
		Thread.sleep(100);

		Download second = new Download();
		second.aGet(null);
		TestSupport.waitFor(() -> second.path.get() != null);
		// The second request must ask only for the remainder, from byte 8000 on. The file it
		// returns must then equal the whole 20000-byte body.
		assertTrue(requests.get(1), requests.get(1).contains("Range=bytes=8000-"));
		assertTrue(requests.get(1).contains("UA=" + AppEnvironment.getUserAgent()));
		assertArrayEquals(fileBody, Files.readAllBytes(new File(second.path.get()).toPath()));

		Download third = new Download();
		third.aGet(null);
		TestSupport.waitFor(() -> third.path.get() != null);
		// The third request sends back the stored Last-Modified and gets a 304. The cached file is
		// then handed back whole.
		assertTrue(requests.get(2).contains("IMS=" + "Tue, 14 Nov 2023 22:13:20 GMT"));
		assertArrayEquals(fileBody, Files.readAllBytes(new File(third.path.get()).toPath()));

		// A server error is reported once, as a failure, though the file is still cached.
		fileFails = true;
		Download fourth = new Download();
		fourth.aGet(null);
		// After the failure arrives, the sleep and one more looper run give a second callback time
		// to arrive. The code must still be 500, and no path may be set.
		TestSupport.waitFor(() -> fourth.failure.get() != null);
		Thread.sleep(300);
		TestSupport.waitFor(() -> true);
		assertEquals(500, (int) fourth.failure.get());
		assertNull(fourth.path.get());
	}

	@Test
	public void resourceFileRequesterDownloadsToAFile() throws Exception {
		// Downloads synchronously and returns the saved file's path. For the file URL with nothing
		// behind it, it returns null.
		String path = new ResourceFileRequester().syncRequestResource2File(base + "/file");
		assertNotNull(path);
		assertArrayEquals(fileBody, Files.readAllBytes(new File(path).toPath()));
		assertEquals(null, new ResourceFileRequester().syncRequestResource2File("file:///nothing"));
	}
}
