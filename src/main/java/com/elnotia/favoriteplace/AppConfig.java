/*
 * Holds shared preference keys and app IDs, plus the server base URL read from resources.
 */
package com.elnotia.favoriteplace;

import com.obrilia.android.core.AppEnvironment;

public class AppConfig {
	
	/**存储ID的key*/
	public static final String bearIdKey = "id_bear_10086";
	public static final String surroundingPhotosKey = "surrounding_photos";
	public static final String wechatAppId = "YOUR_WECHAT_APP_ID";
	public static final String preVersionCheckTimeKey = "pre_version_check_time";
	public static final String preVersionNewKey = "pre_version_new";//有更新的版本
	public static final String preIsFirstKey = "pre_is_first";
	//默认值
	private static final int defaultValue = 1;
	/**
	 * Takes the element at index 1 of the url_http array when the class first loads, through
	 * AppEnvironment's context, and never changes afterwards.
	 */
	public static final String serverUrl = AppEnvironment.getContext().getResources().getStringArray(R.array.url_http)[1];
	
}
