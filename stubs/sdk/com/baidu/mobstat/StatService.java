/* Stand-in for the Baidu statistics SDK (not available here): a no-op. */
package com.baidu.mobstat;

public class StatService {
	public static void setAppChannel(String channel) {
	}
}
