/*
 * Collects a request's parameters. Text values go into urlParams, and getParamString renders them
 * as a form-encoded query. File parts go into fileParams, each holding its open input stream, and
 * they can be reopened and closed.
 */
package com.obrilia.android.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数: text parameters, kept raw and in insertion order, and file parts.
 */
public class RequestParams {
	/**
	 * Insertion order fixes the order in the query string; putting a key again replaces its value
	 * but keeps its first position.
	 */
	Map<String, String> urlParams = new LinkedHashMap<String, String>();
	Map<String, FileParam> fileParams = new LinkedHashMap<String, FileParam>();

	public RequestParams() {
	}

	public RequestParams(Map<String, String> source) {
		if (source != null) {
			urlParams.putAll(source);
		}
	}

	public void put(String key, String value) {
		urlParams.put(key, value);
	}

	/**
	 * String.valueOf turns a null Object into the text "null". A literal null picks the String
	 * overload and stays null, which getParamString then writes as an empty value.
	 */
	public void put(String key, Object value) {
		urlParams.put(key, String.valueOf(value));
	}

	public void put(String key, String path, String fileName) throws FileNotFoundException {
		FileParam fp = new FileParam(path, fileName);
		// The stream is opened at once, so a missing file throws here and no part is added for the
		// key.
		fp.inputStream = new FileInputStream(path);
		fileParams.put(key, fp);
	}

	/**
	 * Removes the key from both maps; a removed file part's stream is not closed here.
	 */
	public void remove(String key) {
		urlParams.remove(key);
		fileParams.remove(key);
	}

	/**
	 * Returns the live map, so changes made through it show up in later parameter strings.
	 */
	public Map<String, String> getUrlParams() {
		return urlParams;
	}

	/**
	 * The text parameters URL-encoded as k=v&k2=v2; file parts are left out.
	 */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Worked example: {q="a b", x="&"} becomes q=a+b&x=%26.
			sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			// A null key or value is encoded as an empty string, e.g. k=.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the raw, unencoded text.
			return s;
		}
	}

	@Override
	public String toString() {
		return getParamString();
	}

	public static class FileParam {
		public InputStream inputStream;
		private final String path;
		private final String fileName;

		FileParam(String path, String fileName) {
			this.path = path;
			this.fileName = fileName;
		}

		public void open() throws IOException {
			// Closes any stream still held before opening a new one, so reopening never leaves an
			// earlier stream open.
			close();
			inputStream = new FileInputStream(path);
		}

		public void close() throws IOException {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		}

		public String getFileName() {
			// Without an explicit name, the last path segment is used, e.g. /sdcard/a/p.jpg gives
			// p.jpg.
			return fileName != null ? fileName : new File(path).getName();
		}
	}
}
