/*
 * Base class for app API calls, built on JsonHttpRequest. It builds the request URL from a
 * subclass's getUrl(), optionally rewritten by the shared URL-switch settings, and adds token,
 * userId and sourceid either to the query string or to the posted body. It then hands the work to
 * the executor as a MultipartUploader or a JsonPostRequest. ResponseCallback gets the raw reply,
 * parses it as JSON and posts each outcome to the handler, where it runs only if checkSessionTag()
 * passes. Each outcome calls processResult or processFailed, followed by processFinish. The static
 * switch fields and logoutedActivity are shared by every instance.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obrilia.android.core.AppEnvironment;
import com.obrilia.android.http.BaseHttpRequest.FailType;
import com.obrilia.android.http.JsonHttpRequest;
import com.obrilia.android.http.JsonPostRequest;
import com.obrilia.android.http.MultipartUploader;
import com.obrilia.android.http.ProgressCallback;
import com.obrilia.android.http.RequestParams;
import com.obrilia.android.util.ActivityUtils;
import com.obrilia.android.util.NetworkUtils;
import com.elnotia.favoriteplace.AppApplication;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.model.CurrentUser;
import com.elnotia.favoriteplace.receiver.NetworkStateReceiver.NetworkState;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public abstract class ApiRequest extends JsonHttpRequest {
	/**
	 * Static, so one value is shared by all requests; it is read and written through the two
	 * accessors below.
	 */
	public static Class<?> logoutedActivity;

	public static Class<?> getLogoutedActivity() {
		return logoutedActivity;
	}

	public static void setLogoutedActivity(Class<?> logoutActivity) {
		logoutedActivity = logoutActivity;
	}

	/**
	 * Candidate replacement texts for whatever urlPattern matches; applySwitchUrl picks one by
	 * switchUrlIndex 1 to 5.
	 */
	private static String urlReplacement1;
	private static String urlReplacement2;
	private static String urlReplacement3;
	private static String urlReplacement4;
	private static String urlReplacement5;
	private static String urlPattern;
	/**
	 * Static, so one choice applies to every request; the index only rewrites URLs when
	 * switchUrlEnabled is also true.
	 */
	public static int switchUrlIndex = -1;
	public static boolean switchUrlEnabled = false;

	public ApiRequest(Context context) {
		super(context);
		// Tags the request with the logged-in user's id, which the callbacks check through
		// checkSessionTag before running. With no user, no tag is set.
		CurrentUser loginUser = AppApplication.getInstance().getCurrentUser();
		if (loginUser != null)
			setSessionTag(Long.toString(loginUser.getUserId()));
		// Each request gets its own callback, so the canceled flag belongs to one request.
		callback = new ResponseCallback();
		// User-Agent is written only when the header map is first created. deviceId is added
		// whenever it is absent, so an existing map is also topped up.
		if (extraHeaders == null) {
			extraHeaders = new ConcurrentHashMap<String, String>();
			extraHeaders.put("User-Agent", AppEnvironment.getUserAgent());
		}

		if (!extraHeaders.containsKey("deviceId")) {
			extraHeaders.put("deviceId", AppEnvironment.getDeviceId());
		}
		
		// The first request lifts this shared index off -1, so applySwitchUrl stops throwing; a
		// switch chosen earlier is kept.
		if (switchUrlIndex < 0) {
			switchUrlIndex = 0;
		}
	}

	@Override
	public Map<String, String> getExtraUrlParam() {
		// A new map is built on every call. ConcurrentHashMap rejects null values, so a null token
		// or TTID throws NullPointerException here.
		Map<String, String> params = new ConcurrentHashMap<String, String>();
		if (AppApplication.getInstance().getCurrentUser() != null) {
			// The global session tag is set only once, from the first user seen; later calls leave
			// it unchanged.
			if (getGlobalSessionValidTag() == null
					&& AppApplication.getInstance().getCurrentUser() != null)
				setGlobalSessionValidTag(Long.toString(AppApplication.getInstance().getCurrentUser().getUserId()));

			params.put("token", AppApplication
					.getInstance().getCurrentUser().getToken());
			params.put("userId",
					String.valueOf(AppApplication.getInstance().getCurrentUser()
							.getUserId()));
		}
		// sourceid is sent even when no user is logged in.
		params.put("sourceid", AppEnvironment.getTTID());

		return params;
	}

	@Override
	public void processResult(JSONObject json) {
	}

	@Override
	public void aGet(RequestParams reqParam) {
		super.aGet(reqParam);
	}

	@Override
	public String getUrl() {
		// A null URL makes both URL builders throw, so a subclass supplies the endpoint.
		return null;
	}

	@Override
	protected String buildRequestUrl(RequestParams reqParam) throws Exception {
		String url = getUrl();
		url = applySwitchUrl(url);
		if (url == null) {
			throw new Exception("not sepcified url");
		}

		url = url.trim();
		StringBuffer realUrl = new StringBuffer(url);
		// Picks the separator. For example, "a/b" becomes "a/b?", "a/b?x=1" becomes "a/b?x=1&",
		// and "a/b?x=1&" is left as it is.
		if (-1 == url.indexOf('?')) {
			realUrl.append("?");
		} else {
			if (!url.endsWith("&")) {
				realUrl.append("&");
			}

		}

		String result;
		// The extra parameters come before the caller's parameters, joined by "&". If
		// getExtraUrlParam returns null, only the caller's parameters are appended.
		Map<String, String> extraUrlParam = getExtraUrlParam();
		if (extraUrlParam == null) {
			if (reqParam != null) {
				realUrl.append(reqParam.toString());
			}
			result = realUrl.toString();
		} else {
			RequestParams extraUrlRequestParams = new RequestParams(extraUrlParam);
			realUrl.append(extraUrlRequestParams.toString());
			if (reqParam != null) {
				realUrl.append("&");
				realUrl.append(reqParam.toString());
			}
			result = realUrl.toString();
		}
		return result;
	}

	/**
	 * Uses the same separator rules as buildRequestUrl but adds no extra parameters. The multipart
	 * posts use it because they put token, userId and sourceid in the body instead.
	 */
	protected String buildPlainUrl(RequestParams reqParam) throws Exception {
		String url = getUrl();
		url = applySwitchUrl(url);
		if (url == null) {
			throw new Exception("not sepcified url");
		}

		url = url.trim();
		StringBuffer realUrl = new StringBuffer(url);
		if (-1 == url.indexOf('?')) {
			realUrl.append("?");
		} else {
			if (!url.endsWith("&")) {
				realUrl.append("&");
			}

		}
		if (reqParam != null) {
			realUrl.append(reqParam.toString());
		}
		return realUrl.toString();
	}

	/**
	 * Each method re-posts its work to handler, so the subclass hooks run on the handler's thread.
	 * Exceptions and Throwables are caught and printed, so a failing hook does not stop
	 * processFinish or escape to the caller.
	 */
	class ResponseCallback implements ProgressCallback {
		/**
		 * setCanceled is the only writer; the transfer code polls this through isCanceled.
		 */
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
					if (ApiRequest.this.checkSessionTag()) {
						try {
							launchProgress();
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}

			});
		}

		@Override
		public void progressPublish(final int progress, final long fileTotalSize) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (ApiRequest.this.checkSessionTag()) {
						try {

							publishProgress(progress, fileTotalSize);
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}

			});
		}

		@Override
		public void interpret(final byte[] data) {

			JSONObject parsedJson = null;
			// ERROR_CONNECT means no body arrived. ERROR_INVALID_JSON below means the body did not
			// parse as JSON.
			int errCode = ERROR_CONNECT;
			// The default message is the same in both failure cases, so only errCode tells "no
			// body" apart from "not JSON".
			String msg = context
					.getString(R.string.network_execute_error);
			if (data != null) {
				try {
					// The bytes are decoded as UTF-8. Any decoding or parse failure leaves
					// parsedJson null and sets ERROR_INVALID_JSON.
					parsedJson = new JSONObject(new String(data, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
					msg = context.getString(R.string.network_execute_error);
					errCode = ERROR_INVALID_JSON;
					parsedJson = null;
				}
			}
			try {
				// Null here covers both a missing body and a body that failed to parse; both
				// become an EFAILTYPE_SYS failure.
				if (parsedJson == null) {
					final String errMsg = msg;
					final int appErrCode = errCode;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (ApiRequest.this.checkSessionTag()) {

								try {
									processFailed(FailType.EFAILTYPE_SYS,
											appErrCode, errMsg, null);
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
						}

					});
				} else {
					final JSONObject jsonObj = parsedJson;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (ApiRequest.this.checkSessionTag()) {

								try {
									// A reply without an integer "code" gets ERROR_INVALID_JSON, as a
									// reply that is not JSON does, and goes to processFailed.
									int httpCode = jsonObj.optInt("code", ERROR_INVALID_JSON);
									// Both 0 and 200 count as success. If the activity is
									// destroyed, processResult is skipped but processFinish still
									// runs. For example, {"code":401,"msg":"x"} leads to
									// processFailed(APP, 401, "x"), which goes to the account
									// exception handler.
									if (httpCode == 0 || httpCode == 200) {
										if (!ActivityUtils
												.isActivityDestroyed(context)) {
											processResult(jsonObj);
										}
									} else {
										String errorMsg = context
												.getString(R.string.server_error);
										// If "msg" is missing, the server_error string is used.
										if (jsonObj.has("msg")) {
											errorMsg = jsonObj.getString("msg");
										}

										processFailed(FailType.EFAILTYPE_APP,
												httpCode, errorMsg, jsonObj);
									}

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
						}

					});
				}

			} catch (Exception e) {
				e.printStackTrace();

			} catch (Throwable e) {
				e.printStackTrace();
			}

		}

		@Override
		public void serverFail(final int httpCode) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (ApiRequest.this.checkSessionTag()) {
						try {
							String errMsg = "";
							// Only -180 gets a fixed message. Other codes pass an empty message,
							// which processFailed shows as network_execute_error.
							if (httpCode == -180) {
								errMsg = "抱歉,服务器没有响应,请重试";
							}
							processFailed(FailType.EFAILTYPE_APP, httpCode,
									errMsg, null);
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
				}

			});

		}

		@Override
		public void interpret(byte[] data, Map<String, List<String>> responseHeaders) {
			// The response headers are dropped; only the body is interpreted.
			interpret(data);

		}

	}

	/**
	 * reqParam must not be null, because these puts run before the try. The credentials go into
	 * the body, so the URL comes from buildPlainUrl.
	 */
	@Override
	public void aPost(RequestParams reqParam) {

		if (AppApplication.getInstance().getCurrentUser() != null) {
			reqParam.put("token", AppApplication
					.getInstance().getCurrentUser().getToken());
			reqParam.put("userId", String
					.valueOf(AppApplication.getInstance().getCurrentUser()
							.getUserId()));
		}
		reqParam.put("sourceid", AppEnvironment.getTTID());
		try {
			// CoordinateException only marks the offline case so the catch can choose
			// network_null. Here processFailed and processFinish run straight on the caller's
			// thread, not through handler.
			if (AppApplication.getInstance().getNetworkState() == NetworkState.NET_NULL) {
				throw new CoordinateException();
			}
			String realurl = buildPlainUrl(null);
			executor.execute(new MultipartUploader(realurl, realurl, callback,
					extraHeaders, reqParam));

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (e instanceof CoordinateException) {
					processFailed(
							FailType.EFAILTYPE_SYS,
							ERROR_CONNECT,
							context.getString(R.string.network_null), null);
				} else {

					processFailed(FailType.EFAILTYPE_SYS,
							ERROR_SYSTEM,
							context.getString(R.string.http_create_error), null);
				}

				processFinish();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}

	}

	@Override
	public void aPost(JSONObject jsonParam) {
		try {
			if (AppApplication.getInstance().getNetworkState() == NetworkState.NET_NULL) {
				throw new CoordinateException();
			}
			// The URL already carries token, userId and sourceid from getExtraUrlParam, and the
			// JSON body gets them too. A JSONException from put goes to the ERROR_SYSTEM branch.
			String realurl = buildRequestUrl(null);
			if (AppApplication.getInstance().getCurrentUser() != null) {

				jsonParam.put("token", AppApplication.getInstance()
						.getCurrentUser().getToken());
				jsonParam
						.put("userId", String.valueOf(AppApplication.getInstance()
								.getCurrentUser().getUserId()));

			}
			jsonParam.put("sourceid", AppEnvironment.getTTID());
			executor.execute(new JsonPostRequest(realurl, realurl, callback,
					extraHeaders, jsonParam));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Offline is reported as in the multipart posts, then processFinish runs.
				if (e instanceof CoordinateException) {
					processFailed(
							FailType.EFAILTYPE_SYS,
							ERROR_CONNECT,
							context.getString(R.string.network_null), null);
				} else {
					processFailed(FailType.EFAILTYPE_SYS,
							ERROR_SYSTEM, "创建线程失败",
							null);
				}

				processFinish();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * The file is added under the key fileName, next to extraParam. Unlike the other posts, no
	 * sourceid is put into the body.
	 */
	@Override
	public void aPostFile(String filePath, String fileName, Map<String, String> extraParam) {
		try{
			if (AppApplication.getInstance().getNetworkState() == NetworkState.NET_NULL) {
				throw new CoordinateException();
			}
			String realurl = buildPlainUrl(null);
			RequestParams reqParam = new RequestParams(extraParam);
			reqParam.put(fileName, filePath, fileName);
			if (AppApplication.getInstance().getCurrentUser() != null) {

				reqParam.put("token", AppApplication.getInstance()
						.getCurrentUser().getToken());
				reqParam.put("userId",
						String.valueOf(AppApplication.getInstance().getCurrentUser().getUserId()));
			} else {
				// With no user, the upload still goes ahead, just without token or userId.
				Log.d("kop", "AppApplication.getInstance().getCurrentUser() is null");
			}
			executor.execute(new MultipartUploader(realurl, realurl, callback,
					extraHeaders, reqParam));

		}catch(Exception e){
			e.printStackTrace();
			try {
				if (e instanceof CoordinateException) {
					processFailed(
							FailType.EFAILTYPE_SYS,
							ERROR_CONNECT,
							context.getString(R.string.network_null), null);
				} else {
					processFailed(FailType.EFAILTYPE_SYS,
							ERROR_SYSTEM, "创建线程失败",
							null);
				}

				processFinish();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		
		}

	}

	@Override
	public void launchProgress() {

	}

	@Override
	public void publishProgress(int percentProgress, long progressSize) {

	}

	@Override
	public void processFailed(FailType failType, int errCode, String errMsg,
			JSONObject errObj) {

		// Only an EFAILTYPE_APP failure with code 401 goes to the account handler. Other failures
		// show a toast, but only while the app is in the foreground and context is set; otherwise
		// nothing is shown.
		if (failType == FailType.EFAILTYPE_APP
				&& 401 == errCode) {
			AccountExceptionHandler.processAccountException();
		} else if (AppUtils.isAppForeground() && context != null) {
			// When the device is offline, that is reported first, whatever errMsg holds.
			if (!NetworkUtils.isNetworkAvailable(context)) {
				Toast.makeText(context,
						context.getString(R.string.network_null),
						Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					Toast.makeText(context,
							context.getString(R.string.network_execute_error),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	@Override
	public void processFinish() {

	}

	@Override
	public void processCanceled() {

	}

	/**
	 * Indexes 1 to 5 replace the first match of urlPattern, read as a regex, with the matching
	 * replacement. 0, any other value or an unset urlPattern leaves the URL unchanged.
	 */
	private String applySwitchUrl(String stringUrl) throws Exception {
		// 判断是否需要改变域名地址; with no pattern set there is nothing to switch to.
		if (switchUrlEnabled && urlPattern != null) {
			switch (switchUrlIndex) {
			case 1:
				stringUrl = stringUrl.replaceFirst(urlPattern, urlReplacement1);
				break;
			case 2:
				stringUrl = stringUrl.replaceFirst(urlPattern, urlReplacement2);
				break;
			case 3:
				stringUrl = stringUrl.replaceFirst(urlPattern, urlReplacement3);
				break;
			case 4:
				stringUrl = stringUrl.replaceFirst(urlPattern, urlReplacement4);
				break;
			case 5:
				stringUrl = stringUrl.replaceFirst(urlPattern, urlReplacement5);
				break;
			case 0:
				break;
			}
		}

		// This check runs even when switching is off, so an index still at -1 makes URL building
		// throw.
		if (switchUrlIndex < 0) {
			throw new Exception("uninit Switch_Url");
		}

		return stringUrl;
	}
}
