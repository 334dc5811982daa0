/*
 * Downloads a resource to a local file and gives subclasses the file's path through processResult.
 * aGet builds the request URL. A non-http or empty URL short-circuits to processResult(getUrl());
 * otherwise a ResumableDownloadTask goes to the executor with the UiResponseHandler as its
 * callback. That handler gets progress, result and failure events and re-posts each through
 * handler, so the subclass hooks run on that handler's thread. Each hook runs in its own try, so
 * processFinish still follows a result or failure hook that throws.
 */
package com.obrilia.android.http;

import android.content.Context;
import android.text.TextUtils;

import com.obrilia.android.util.ActivityUtils;
import com.obrilia.android.util.FileCacheManager;
import com.obrilia.android.util.LogUtil;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public abstract class CachedRequest extends BaseHttpRequest {
	public CachedRequest(Context context) {
		super(context);
		// cancel casts callback to UiResponseHandler, so this field must keep that type for the
		// life of the request.
		callback = new UiResponseHandler();
	}
	
	@Override
	public void cancel()
	{
		((UiResponseHandler)this.callback).setCanceled(true);
		
		// The flag is set before the base cancel, so isCanceled already reports true to the
		// running task by the time the base class tears down.
		super.cancel();
	}
	
	public void aGet(RequestParams reqParam) {
		String realUrl;
		try {
			realUrl = buildRequestUrl(reqParam);
			// For an empty URL or one not starting with "http", nothing is fetched: getUrl()
			// itself is passed as the file path, and both hooks run on the calling thread.
			if (TextUtils.isEmpty(realUrl) || (!realUrl.startsWith("http"))) {
				processResult(getUrl());
				processFinish();
			} else {
				// getUrl() is also the key used later to place and look up the cached file, while
				// realUrl is what gets fetched.
				executor.execute(new ResumableDownloadTask(getUrl(), realUrl, callback, extraHeaders, true));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// ERROR_SYSTEM marks an exception thrown while building or submitting the request.
				processFailed(FailType.EFAILTYPE_SYS, ERROR_SYSTEM, "系统错误");
				processFinish();
			} catch (Exception e1) {
				e1.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Receives a local file path, on the handler's thread when called from a download result.
	 */
	public abstract void processResult(String filePath);
	
	/**
	 * Bridges download events into the subclass hooks; the canceled flag is the only state it
	 * keeps.
	 */
	class UiResponseHandler implements ProgressCallback {	
		private boolean canceled = false;
		
		public void setCanceled(boolean bCancel)
		{
			canceled = bCancel;
		}
		
		@Override
		public boolean isCanceled() {
			return canceled;
		}

		@Override
		public void startProgress() {

			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						launchProgress();
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}

		@Override
		public void progressPublish(final int progress, final long total) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						publishProgress(progress, total);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}

		@Override
		public void interpret(final byte[] response) {
			try {
				// A null response means nothing was downloaded, so it is reported as a connection
				// failure followed by processFinish.
				if (null == response) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// ERROR_CONNECT reports a null response.
								processFailed(FailType.EFAILTYPE_SYS, ERROR_CONNECT, "系统错误");
							} catch (Exception e) {
								e.printStackTrace();
							} catch (Throwable t) {
								t.printStackTrace();
							}

							try {
								processFinish();
							} catch (Exception e) {
								e.printStackTrace();
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
				} else {
					// The response bytes hold a downloaded file's path as text, not file content;
					// that path and getUrl() go to migrateFile, and the path it returns is what
					// processResult receives.
					final String cachedFile = new String(response);
					final String cachedPath = FileCacheManager.migrateFile(cachedFile, getUrl());
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// If the activity behind context is destroyed, the result is
								// dropped, but processFinish below still runs.
								if (!ActivityUtils.isActivityDestroyed(context)) {
									processResult(cachedPath);
								}
							} catch (Exception e) {
								LogUtil.w("AZusHttp", e);
							} catch (Throwable t) {
								LogUtil.w("AZusHttp", t);
							}
							try {
								processFinish();
							} catch (Exception e) {
								LogUtil.w("AZusHttp", e);
							} catch (Throwable t) {
								LogUtil.w("AZusHttp", t);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The file could not be taken into the cache: the request still ends, as a failure.
				serverFail(-1);
			}
		}

		@Override
		public void interpret(byte[] response, Map<String, List<String>> headers) {
			// Headers are ignored; both interpret overloads take the same path.
			interpret(response);
		}

		@Override
		public void serverFail(final int httpCode) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (!ActivityUtils.isActivityDestroyed(context)) {
							// 304 means the cached copy is still valid, so the cached file for
							// getUrl() is delivered as a success; any other code, such as 500 or
							// the -1 from interpret, becomes an app failure carrying that code.
							if (HttpURLConnection.HTTP_NOT_MODIFIED == httpCode) {
								final String cachedPath = FileCacheManager.getCacheFilePath(getUrl());
								processResult(cachedPath);
							} else {
								processFailed(FailType.EFAILTYPE_APP, httpCode, "系统错误");
							}
						} 
					} catch (Exception e) {
						LogUtil.w("AZusHttp", e);
					} catch (Throwable t) {
						LogUtil.w("AZusHttp", t);
					}
					try {
						processFinish();
					} catch (Exception e) {
						LogUtil.w("AZusHttp", e);
					} catch (Throwable t) {
						LogUtil.w("AZusHttp", t);
					}

				}
			});
		}
	}

	
}
