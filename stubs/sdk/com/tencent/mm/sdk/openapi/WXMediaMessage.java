/* Stand-in for the WeChat open SDK (not available here): works through Android intents. */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public IMediaObject mediaObject;
	public byte[] thumbData;

	public interface IMediaObject {
	}
}
