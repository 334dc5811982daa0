package com.obrilia.android.http;

import java.util.List;
import java.util.Map;

/**
 * Callback when HttpRequest 
 * <p>
 */
public interface HttpCallback {
	/**
	 * When start the connection
	 */
	void startProgress();

	/**
	 * Is cancel to run
	 * 
	 * @return
	 */
	boolean isCanceled();

	/**
	 * interpret result
	 * 
	 * @param data
	 */
	void interpret(byte[] data, Map<String,List<String>> responseHeaders);
	
	/**
	 * Form used when there are no headers. Both callbacks here forward the two-argument form to
	 * this one.
	 */
	void interpret(byte[] data);
	
	/**
	 * HttpTask.run() passes -1 here when execute() throws.
	 */
	void serverFail(int httpCode);
}
