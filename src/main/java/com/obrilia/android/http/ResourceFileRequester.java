/*
 * Passes synchronous resource-to-file downloads straight to ResourceFileDownloader's static
 * method, with an optional AsyncTask.
 */
package com.obrilia.android.http;

import android.os.AsyncTask;

public class ResourceFileRequester {
	
	public String syncRequestResource2File(String url) {
		// No AsyncTask is passed here, only null.
		return syncRequestResource2File(url, null);
	}
	
	public String syncRequestResource2File(String url, AsyncTask<String, Integer, Object> callTask) {
		return ResourceFileDownloader.syncRequestResource2File(url, callTask);
	}
}
