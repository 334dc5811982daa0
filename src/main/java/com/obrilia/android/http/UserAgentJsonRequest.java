/*
 * JSON request whose constructor creates the shared static extraHeaders map with a User-Agent
 * entry only while that map is null; later instances leave it unchanged. No extra URL parameters
 * are added.
 */
package com.obrilia.android.http;

import android.content.Context;

import com.obrilia.android.core.AppEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发送带useragent的json对象请求
 * <p>
 */
public abstract class UserAgentJsonRequest extends JsonHttpRequest {
	public UserAgentJsonRequest(Context activity) throws Exception {
		super(activity);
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
