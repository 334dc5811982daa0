/*
 * Sends a JSON object as the body of an HTTP POST and hands the response bytes to the callback.
 * The constructor stores the body, and execute runs the whole exchange on the thread that calls
 * it: open the connection, write the body, read a 200 reply fully into memory, then close what was
 * opened. Any outcome that does not reach interpret with bytes, whether a non-200 code or a thrown
 * error, ends in serverFail(-180) from the finally block.
 */
package com.obrilia.android.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsonPostRequest extends HttpTask {

	private JSONObject jsonBody;

	/**
	 * The body is kept in jsonBody; the superclass gets null for its last argument.
	 */
	public JsonPostRequest(String origUrl, String url, HttpCallback callback, Map<String, String> extraHeader, JSONObject json) {
		super(origUrl, url, callback, extraHeader, null);
		this.jsonBody = json;
	}

	@Override
	public void execute() {
		HttpURLConnection conn = null;
		OutputStream os = null;
		InputStream is = null;
		InputStreamReader reader = null;
		boolean isDelivered = false;
		ByteArrayOutputStream bos = null;

		// nothing to send: report an empty result without the failure callback
		if (TextUtils.isEmpty(url) || jsonBody == null) {
			if (callback != null) {
				callback.interpret(null);
			}
			// Returning before the try skips the finally block, so serverFail is not called on
			// this path.
			return;
		}

		try {
			URL myUrl = new URL(url);
			conn = (HttpURLConnection) myUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			if (extraHeaders != null) {
				Iterator<Map.Entry<String, String>> itr = extraHeaders.entrySet().iterator();
				while (itr != null && itr.hasNext()) {
					Map.Entry<String, String> entry = itr.next();
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// These two are set after the extra headers, so they replace any extra header with the
			// same name.
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-type", "application/binary");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.connect();

			os = conn.getOutputStream();
			// getBytes() without an argument encodes the JSON text with the platform default
			// charset.
			os.write(jsonBody.toString().getBytes());
			os.flush();

			// read the response code
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				bos = new ByteArrayOutputStream();
				// get the input stream
				is = conn.getInputStream();
				// read the stream
				byte[] buffer = new byte[1024];
				int ibFetch = 0;
				int icount = 0;
				while (true) {
					ibFetch = is.read(buffer);
					// A negative count marks end of stream; every non-negative count is appended
					// to bos.
					if (ibFetch >= 0) {
						bos.write(buffer, 0, ibFetch);
						icount++;
						// icount counts writes since the last flush: the ninth write pushes it
						// past 8, which flushes and resets it to 0.
						if (icount > 8) {
							bos.flush();
							icount = 0;
						}
					} else {
						break;
					}
				}

				bos.flush();
				
				if (callback != null) {
					// Set before interpret, so an exception thrown by the callback still skips
					// serverFail.
					isDelivered = true;
					callback.interpret(bos.toByteArray());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Throwable t1) {
					t1.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable t2) {

				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Throwable t3) {

				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Throwable t4) {

				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Throwable t5) {
					t5.printStackTrace();
				}
			}
			
			// Reached after a non-200 code or any Throwable before delivery, including failures in
			// connect, write or getResponseCode.
			if (!isDelivered && callback != null) {
				callback.serverFail(-180);
			}
		}
	}

}
