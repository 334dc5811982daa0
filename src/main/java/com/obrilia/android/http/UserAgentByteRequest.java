/*
 * Request built on CachedRequest whose constructor, when the inherited extraHeaders map is still
 * null, creates one holding a User-Agent entry; getExtraUrlParam adds no URL parameters.
 */
package com.obrilia.android.http;

import android.content.Context;

import com.obrilia.android.core.AppEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发送带useragent的byte[]请求
 * <p>
 */
public abstract class UserAgentByteRequest extends CachedRequest {
	UserAgentByteRequest(Context context) {
		super(context);

		if (null == extraHeaders) {
			extraHeaders = new ConcurrentHashMap<String, String>();
			extraHeaders.put("User-Agent",AppEnvironment.getUserAgent());
		}
	}

	@Override
	public Map<String, String> getExtraUrlParam() {
		return null;
	}
}
