/* Stand-in for the WeChat open SDK (not available here): works through Android intents. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
