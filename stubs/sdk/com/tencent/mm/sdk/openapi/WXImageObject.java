/* Stand-in for the WeChat open SDK (not available here): works through Android intents. */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;

	/** Encodes at once, since the caller recycles the bitmap right after sending. */
	public WXImageObject(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		imageData = out.toByteArray();
	}
}
