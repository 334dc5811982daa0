package com.obrilia.android.http;

import android.os.AsyncTask;

import java.util.List;
import java.util.Map;

/**
 * Downloads a resource into a cache working file on the calling thread.
 */
public class ResourceFileDownloader {

	/**
	 * Blocks until the download ends. Returns the downloaded file's path, which the caller then
	 * owns, or null on a failure, a cancel of callTask, or a url that is not http.
	 */
	public static String syncRequestResource2File(String url, final AsyncTask<String, Integer, Object> callTask) {
		if (url == null || !url.startsWith("http")) {
			return null;
		}
		final String[] path = new String[1];
		ProgressCallback cb = new ProgressCallback() {
			@Override
			public void startProgress() {
			}

			@Override
			public boolean isCanceled() {
				return callTask != null && callTask.isCancelled();
			}

			@Override
			public void interpret(byte[] data, Map<String, List<String>> responseHeaders) {
				interpret(data);
			}

			@Override
			public void interpret(byte[] data) {
				path[0] = data == null ? null : new String(data);
			}

			@Override
			public void serverFail(int httpCode) {
				path[0] = null;
			}

			@Override
			public void progressPublish(int length, long total) {
			}
		};
		new ResumableDownloadTask(url, url, cb, BaseHttpRequest.extraHeaders, true).run();
		return cb.isCanceled() ? null : path[0];
	}
}
