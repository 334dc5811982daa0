/*
 * Names the Baidu location service permission string, grouped in a nested class.
 */
package com.elnotia.favoriteplace;

public final class Permissions {
	public static final class BaiduPermissions {
		public static final String baiduLocationService = "android.permission.BAIDU_LOCATION_SERVICE";
	}
}
