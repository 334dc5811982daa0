/*
 * Request that parses the response body as a JSON object and passes it to processResult. aGet,
 * aPost and aPostFile build the URL and queue a download, multipart or JSON-body task on the
 * shared executor, using the JsonCallback installed in the constructor. JsonCallback parses the
 * body on whatever thread calls it, then posts success or failure to the main-thread handler,
 * where a stale session tag drops the event. Failures go to the four-argument processFailed, whose
 * jsonError is null on every path here.
 */
package com.obrilia.android.http;

import android.content.Context;

import com.obrilia.android.util.ActivityUtils;
import com.obrilia.android.util.LogUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发送json对象请求
 * <p>
 */
public abstract class JsonHttpRequest extends BaseHttpRequest {
	public JsonHttpRequest(Context activity) {
		super(activity);
		// cancel() casts callback to JsonCallback, so this field must keep that type.
		callback = new JsonCallback();
	}

	@Override
	public void launchProgress() {

	}

	/**
	 * json解析完成调用
	 * 
	 * @param jsonResult
	 */
	public abstract void processResult(JSONObject jsonResult);

	@Override
	public void publishProgress(int length, long total) {

	}

	@Override
	public void processCanceled() {

	}

	/**
	 * Subclasses receive every failure here; nothing in this class calls the three-argument toast
	 * version inherited from the base.
	 */
	public abstract void processFailed(FailType failType, int errorCode, String errorMsg, JSONObject jsonError);

	@Override
	public void processFinish() {
		synchronized (this) {
			notify();
		}
	}

	@Override
	public void cancel() {
		((JsonCallback) callback).setCanceled(true);
		super.cancel();
	}

	public void aGet(RequestParams reqParam) {
		try {
			String realurl = buildRequestUrl(reqParam);
			// The query string is built from reqParam here; both aPost overloads pass null and
			// hand their parameters to the task.
			executor.execute(new ResumableDownloadTask(getUrl(), realurl, callback, extraHeaders));
		} catch (Exception e) {
			// Reached when buildRequestUrl throws, for example on a null getUrl(). The failure and
			// finish run at once on the calling thread, without a session check.
			e.printStackTrace();

			try {
				processFailed(FailType.EFAILTYPE_SYS, BaseHttpRequest.ERROR_SYSTEM, "系统错误", null);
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
				processFailed(FailType.EFAILTYPE_SYS, BaseHttpRequest.ERROR_SYSTEM, "系统错误", null);
				processFinish();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Throwable e3) {
				e3.printStackTrace();
			}

		}
	}

	/**
	 * Sends the JSON object through JsonPostRequest with the same callback and headers.
	 */
	public void aPost(JSONObject jsonParam) {
		try {
			String realurl = buildRequestUrl(null);
			executor.execute(new JsonPostRequest(getUrl(), realurl, callback, extraHeaders, jsonParam));
		} catch (Exception e) {
			e.printStackTrace();

			try {
				processFailed(FailType.EFAILTYPE_SYS, BaseHttpRequest.ERROR_SYSTEM, "系统错误", null);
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
			// The part name is the file name itself, where ByteHttpRequest uses "uploadfile".
			String key = fileName;
			RequestParams reqParam = new RequestParams(extraParam);
			reqParam.put(key, filePath, fileName);
			executor.execute(new MultipartUploader(getUrl(), realurl, callback, extraHeaders, reqParam));
		} catch (Exception e) {
			e.printStackTrace();

			try {
				processFailed(FailType.EFAILTYPE_SYS, BaseHttpRequest.ERROR_SYSTEM, "系统错误", null);
				processFinish();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Throwable e3) {
				e3.printStackTrace();
			}

		}
	}

	class JsonCallback implements ProgressCallback {
		private boolean canceled = false;

		public void setCanceled(boolean bCancel) {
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
						if (checkSessionTag() == false) {
							return;
						}
						launchProgress();
					} catch (Exception e) {
						LogUtil.w("AZusHttp", e);
					} catch (Throwable e) {
						LogUtil.w("AZusHttp", e);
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
						JsonHttpRequest.this.publishProgress(length, total);
					} catch (Exception e) {
						LogUtil.w("AZusHttp", e);
					} catch (Throwable e) {
						LogUtil.w("AZusHttp", e);
					}
				}
			});
		}

		@Override
		public void interpret(byte[] data, Map<String, List<String>> responseHeaders) {
			interpret(data);
		}

		@Override
		public void interpret(byte[] data) {
			String errMsg = "connect fail";
			int errcode = ERROR_CONNECT;
			JSONObject result = null;
			// Example: the bytes of {"a":1} parse. The bytes of [1,2], or an empty array, throw,
			// so data is nulled and the failure is ERROR_INVALID_JSON (-180) with "not validate
			// json". A null array stays ERROR_CONNECT (-150) with "connect fail".
			if (data != null) {
				try {
					result = new JSONObject(new String(data,"UTF-8"));
				} catch (Exception e) {
					LogUtil.w("AZusHttp", e);
					errMsg = "not validate json";
					data = null;
					errcode = ERROR_INVALID_JSON;
				}
			}

			// Nulling data on a parse failure lets both failure kinds share this branch, told
			// apart only by errcode and msg.
			if (data == null) {
				final String msg = errMsg;
				final int httperrcode = errcode;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (checkSessionTag() == false) {
								return;
							}
							JsonHttpRequest.this.processFailed(FailType.EFAILTYPE_SYS, httperrcode, msg, null);
						} catch (Exception e) {
							LogUtil.w("AZusHttp", e);
						} catch (Throwable e) {
							LogUtil.w("AZusHttp", e);
						}

						try {
							JsonHttpRequest.this.processFinish();
						} catch (Exception e) {
							LogUtil.w("AZusHttp", e);
						} catch (Throwable e) {
							LogUtil.w("AZusHttp", e);
						}

					}
				});
			} else {
				final JSONObject jsonResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// This check is outside the try, so a stale session skips processFinish
						// too. processResult is skipped while the activity is destroyed, yet
						// processFinish still runs.
						if (checkSessionTag() == false) {
							return;
						}
						try {
							if (!ActivityUtils.isActivityDestroyed(context)) {
								JsonHttpRequest.this.processResult(jsonResult);
							}
						} catch (Exception e) {
							LogUtil.w("AZusHttp", e);
						} catch (Throwable e) {
							LogUtil.w("AZusHttp", e);
						}

						try {
							JsonHttpRequest.this.processFinish();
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
						JsonHttpRequest.this.processFailed(FailType.EFAILTYPE_APP, httpCode, "系统错误", null);
					} catch (Exception e) {
						LogUtil.w("AZusHttp", e);
					} catch (Throwable e) {
						LogUtil.w("AZusHttp", e);
					}

					try {
						JsonHttpRequest.this.processFinish();
					} catch (Exception e) {
						LogUtil.w("AZusHttp", e);
					} catch (Throwable e) {
						LogUtil.w("AZusHttp", e);
					}

				}
			});
		}
	}
}
