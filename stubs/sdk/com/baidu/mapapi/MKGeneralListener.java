/* Stand-in for the Baidu map SDK (not available here): only what the app calls. */
package com.baidu.mapapi;

public interface MKGeneralListener {
}
