/*
 * Shared base for asynchronous HTTP requests. Subclasses queue network tasks on the static
 * executor, and their callbacks post results to the main-thread handler set up in the constructor.
 * buildRequestUrl joins getUrl() with extra and caller parameters before a task is queued. Each
 * request has a session tag that is checked against a global tag, so results already posted can be
 * dropped once cancel() replaces the tag.
 */
package com.obrilia.android.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.obrilia.android.util.LogUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * http调用请求对象
 * <p>
 */
public abstract class BaseHttpRequest {
	public static final int ERROR_GENERIC = -100; // 一般错误
	public static final int ERROR_SYSTEM = -101; // 系统错误
	public static final int ERROR_CONNECT = -150; // 连接问题
	public static final int ERROR_RESPONSE = -151; // 未返回成功码
	public static final int ERROR_INVALID_JSON = -180; // 非法json

	private static String globalSessionTag = null;
	private String sessionTag = null;
	/**
	 * Static, so one map is shared by every request and handed to each task; setExtraHeader
	 * replaces it outright.
	 */
	public static Map<String, String> extraHeaders;
	protected static ExecutorService executor = Executors.newCachedThreadPool();
	protected Handler handler = null;
	protected Context context;
	protected ProgressCallback callback = null;

	/**
	 * Uses the context's main looper, or the process main looper when context is null, so posted
	 * callbacks run on the UI thread.
	 */
	BaseHttpRequest(Context context) {
		this.context = context;
		if (null != this.context)
			handler = new Handler(this.context.getMainLooper());
		else
			handler = new Handler(Looper.getMainLooper());
	}

	public static void setGlobalSessionValidTag(String tag) {
		globalSessionTag = tag;
	}

	public static String getGlobalSessionValidTag() {
		return globalSessionTag;
	}

	public static void setExtraHeader(Map<String, String> extraHeader) {
		extraHeaders = extraHeader;
	}

	public String getSessionTag() {
		return sessionTag;
	}

	public void setSessionTag(String tag) {
		sessionTag = tag;
	}

	/**
	 * True when this request has no tag, or when its tag equals the global one. Example: tag "A"
	 * passes with global "A"; after cancel() the tag is a random UUID, which fails against "A" and
	 * against null.
	 */
	public boolean checkSessionTag() {
		boolean bSame = true;
		if (TextUtils.isEmpty(getSessionTag()) == false) {
			if (getGlobalSessionValidTag() == null) {
				bSame = false;
			} else {
				if (getGlobalSessionValidTag().equals(getSessionTag()) == false) {
					bSame = false;
				}
			}
		}
		return bSame;
	}

	public void cancel() {
		// The new tag makes checkSessionTag fail for callbacks already posted. Each hook below is
		// guarded, so a throw in processCanceled still lets processFinish run.
		setSessionTag(UUID.randomUUID().toString());
		try {
			processCanceled();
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

	/**
	 * Example: " /list " trims to "/list" and gets "?"; "/list?a=1" gets "&"; a URL containing "?"
	 * and ending in "&" gets nothing. Extra URL parameters come first, then "&" and reqParam, and
	 * with neither the result ends at the separator.
	 */
	protected String buildRequestUrl(RequestParams reqParam)
			throws Exception {
		String url = getUrl();
		if (url == null)
			throw new Exception("not sepcified url");
		else
			url = url.trim();

		StringBuffer realUrl = new StringBuffer(url);
		if (-1 == url.indexOf('?')) {
			realUrl.append("?");
		} else if (!url.endsWith("&")) {
			realUrl.append("&");
		}

		Map<String, String> extraUrlParam = getExtraUrlParam();
		String result;
		if (extraUrlParam == null) {
			if (null != reqParam) {
				realUrl.append(reqParam.toString());
			}

			result = realUrl.toString();
		} else {
			RequestParams extraUrlRequestParams = new RequestParams(extraUrlParam);
			realUrl.append(extraUrlRequestParams.toString());
			if (null != reqParam) {
				realUrl.append("&");
				realUrl.append(reqParam.toString());
			}

			result = realUrl.toString();
		}

		return result;
	}

	/**
	 * 获取http请求地址
	 * 
	 * @return
	 */
	public abstract String getUrl();

	public Map<String, String> getExtraHeader() {
		return null;
	}

	public Map<String, String> getExtraUrlParam() {
		return null;
	}

	public enum FailType {
		EFAILTYPE_SYS(0), // 系统错误
		EFAILTYPE_APP(1), // 应用错误
		;

		FailType(int v) {
			val = v;
		}

		int val;
	}

	/**
	 * 开始反馈进度
	 */
	public abstract void launchProgress();

	/**
	 * 执行进度反馈
	 * 
	 * @param length
	 *            新增量
	 * @param total
	 *            总量
	 */
	public abstract void publishProgress(int length, long total);

	/**
	 * 执行取消
	 */
	public abstract void processCanceled();

	/**
	 * Shows the failure as a toast.
	 * 
	 * @param failType
	 * @param resultCode
	 * @param errMsg
	 */
	public void processFailed(FailType failType, int resultCode, String errMsg) {
		// Example: url "/list", code -150 and message "x" give "url=/list ,
		// resultCode=-150,errMsg=x"; failType is not part of the text.
		StringBuilder infoBuf = new StringBuilder();
		infoBuf.append("url=").append(getUrl()).append(" , ").append("resultCode=").append(resultCode);
		errMsg = infoBuf.append(",").append("errMsg=").append(errMsg).toString();

		Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
	}

	/**
	 * notify() needs this object's monitor, hence the synchronized block; it wakes one thread
	 * waiting on this request.
	 */
	public void processFinish() {
		synchronized (this) {
			notify();
		}
	}
}
