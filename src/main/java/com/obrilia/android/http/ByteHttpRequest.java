/*
 * Request that hands raw response bytes to processResult. aGet, aPost and aPostFile build the URL
 * and queue a download or multipart upload task on the shared executor, passing the ByteCallback
 * installed by the constructor. The task calls that callback, which posts each event to the
 * main-thread handler, where the session tag is checked before the matching hook runs. cancel()
 * sets a flag that the task can read through isCanceled.
 */
package com.obrilia.android.http;

import android.content.Context;

import com.obrilia.android.util.ActivityUtils;
import com.obrilia.android.util.LogUtil;

import java.util.List;
import java.util.Map;

/**
 * 发送byte[]请求
 * <p>
 */
public abstract class ByteHttpRequest extends BaseHttpRequest {
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ByteHttpRequest(Context context) {
		super(context);
		// cancel() casts callback back to ByteCallback, so this field must keep that type.
		callback = new ByteCallback();
	}

	/**
	 * 服务器响应完成调用
	 * 
	 * @param result
	 */
	public abstract void processResult(byte[] result);

	@Override
	public void launchProgress() {
	}

	@Override
	public void publishProgress(int length, long total) {
	}

	@Override
	public void processCanceled() {

	}

	/**
	 * Replaces the base notify with nothing, so no waiting thread is woken when a byte request
	 * ends.
	 */
	@Override
	public void processFinish() {

	}

	@Override
	public void cancel() {
		((ByteCallback) callback).setCanceled(true);
		super.cancel();
	}

	public void aGet(RequestParams reqParam) {
		try {
			// For GET the parameters go into the query string; the POST variants call
			// buildRequestUrl(null) and pass reqParam to the uploader instead.
			String realurl = buildRequestUrl(reqParam);
			executor.execute(new ResumableDownloadTask(getUrl(), realurl, callback, extraHeaders));
		} catch (Exception e) {
			e.printStackTrace();

			try {
				processFailed(FailType.EFAILTYPE_SYS, BaseHttpRequest.ERROR_SYSTEM, "系统错误");
				processFinish();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Throwable e3) {
				e3.printStackTrace();
			}

		}
	}

	public void aPost(RequestParams reqParam) {
		try {
			String realurl = buildRequestUrl(null);
			executor.execute(new MultipartUploader(getUrl(), realurl, callback, extraHeaders, reqParam));
		} catch (Exception e) {
			e.printStackTrace();

			try {
				processFailed(FailType.EFAILTYPE_SYS, BaseHttpRequest.ERROR_SYSTEM, "系统错误");
				processFinish();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Throwable e3) {
				e3.printStackTrace();
			}

		}
	}

	public void aPostFile(String filePath, String fileName, Map<String, String> extraParam) {
		try {
			String realurl = buildRequestUrl(null);
			// The file is added under the fixed key "uploadfile" next to the extra parameters.
			String key = "uploadfile";
			RequestParams reqParam = new RequestParams(extraParam);
			reqParam.put(key, filePath, fileName);
			executor.execute(new MultipartUploader(getUrl(), realurl, callback, extraHeaders, reqParam));
		} catch (Exception e) {
			e.printStackTrace();

			try {
				processFailed(FailType.EFAILTYPE_SYS, BaseHttpRequest.ERROR_SYSTEM, "系统错误");
				processFinish();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Throwable e3) {
				e3.printStackTrace();
			}

		}
	}

	class ByteCallback implements ProgressCallback {
		private boolean canceled = false;

		public void setCanceled(boolean bCancel) {
			canceled = bCancel;
		}

		@Override
		public void startProgress() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Each posted runnable checks the session tag first, so events of a
						// cancelled or superseded request are dropped.
						if (checkSessionTag() == false) {
							return;
						}
						launchProgress();
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void progressPublish(final int length, final long total) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (checkSessionTag() == false) {
							return;
						}
						ByteHttpRequest.this.publishProgress(length, total);
					} catch (Exception e) {
						LogUtil.w("AZusHttp", e);
					} catch (Throwable e) {
						LogUtil.w("AZusHttp", e);
					}
				}
			});
		}

		@Override
		public void interpret(byte[] data, Map<String,List<String>> responseHeaders)
		{
			interpret(data);
		} 
		
		@Override
		public void interpret(final byte[] data) {
			// A null array is reported as ERROR_CONNECT with EFAILTYPE_SYS; any non-null array,
			// even an empty one, goes to processResult.
			if (data == null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (checkSessionTag() == false) {
								return;
							}
							processFailed(FailType.EFAILTYPE_SYS, BaseHttpRequest.ERROR_CONNECT, "系统错误");
						} catch (Exception e) {
							LogUtil.w("AZusHttp", e);
						} catch (Throwable e) {
							LogUtil.w("AZusHttp", e);
						}

						try {
							processFinish();
						} catch (Exception e) {
							LogUtil.w("AZusHttp", e);
						} catch (Throwable e) {
							LogUtil.w("AZusHttp", e);
						}

					}
				});
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// This check is outside the try, so a stale session skips processFinish as
						// well. processResult is skipped while the context's activity is
						// destroyed, but processFinish still runs.
						if (checkSessionTag() == false) {
							return;
						}
						try {
							if (!ActivityUtils.isActivityDestroyed(context)) {
								processResult(data);
							}
						} catch (Exception e) {
							LogUtil.w("AZusHttp", e);
						} catch (Throwable e) {
							LogUtil.w("AZusHttp", e);
						}

						try {
							processFinish();
						} catch (Exception e) {
							LogUtil.w("AZusHttp", e);
						} catch (Throwable e) {
							LogUtil.w("AZusHttp", e);
						}

					}
				});
			}
		}

		@Override
		public void serverFail(final int httpCode) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (checkSessionTag() == false) {
						return;
					}
					try {
						processFailed(FailType.EFAILTYPE_APP, httpCode, "系统错误");
					} catch (Exception e) {
						LogUtil.w("AZusHttp", e);
					} catch (Throwable e) {
						LogUtil.w("AZusHttp", e);
					}

					try {
						processFinish();
					} catch (Exception e) {
						LogUtil.w("AZusHttp", e);
					} catch (Throwable e) {
						LogUtil.w("AZusHttp", e);
					}

				}
			});
		}

		@Override
		public boolean isCanceled() {
			return canceled;
		}

	}

}
