package com.obrilia.android.http;

/**
 * Callback when HttpRequest 
 * <p>
 */
public interface ProgressCallback extends HttpCallback{

	/**
	 * When change
	 * 
	 * @param length
	 *            new increase
	 * @param total
	 *            length of content
	 */
	void progressPublish(int length, long total);
}
