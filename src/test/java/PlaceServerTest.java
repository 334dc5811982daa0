import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server stand-in's own rules and error answers. */
public class PlaceServerTest {
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		File update = new File("target/place-server-test.apk");
		Files.write(update.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		server = PlaceServer.start(new String[] { "--port", "0", "--places", "stubs/server/places.json",
				"--latest", "1.10", "--minimum", "1.9", "--update-file", update.getPath() });
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String get(String path, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection(Proxy.NO_PROXY);
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return c.getResponseCode() + " " + body;
	}

	@Test
	public void badInputAndUnknownPlacesGetTheirAnswers() throws Exception {
		assertEquals("200 {\"code\":400,\"msg\":\"bad gpslocation\"}", get("/api/address/baidu?gpslocation=north"));
		assertEquals("200 {\"status\":\"ZERO_RESULTS\",\"results\":[]}", get("/maps/api/geocode/json?&latlng=0%2C0"));
		assertTrue(get("/api/address/baidu?gpslocation=22.28%2C114.15").contains("\"formatted_address\":\"\",\"language\":\"zh-HK\""));
		assertTrue(get("/nothing").startsWith("404 "));
	}

	@Test
	public void versionsCompareBySectionAndTheDownloadResumesOrIsUnchanged() throws Exception {
		assertTrue(get("/api/version/check?version=1.9").contains("\"newver\":\"1.10\""));
		assertTrue(get("/api/version/check?version=1.9").contains("\"ok\":true"));
		assertTrue(get("/api/version/check?version=1.2").contains("\"ok\":false"));
		assertEquals("200 {\"code\":0,\"data\":{\"newver\":\"\"}}", get("/api/version/check?version=1.10"));
		assertEquals(206, Integer.parseInt(get("/download/place-server-test.apk?", "Range", "bytes=2-").substring(0, 3)));
		assertTrue(get("/download/place-server-test.apk?", "If-Modified-Since", "Fri, 01 Jan 2100 00:00:00 GMT").startsWith("304"));
	}
}
