/* Stand-in for the WeChat open SDK (not available here): works through Android intents. */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	public static final String WX_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("wx_resp_errcode")) {
					return false;
				}
				SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
				resp.errCode = intent.getIntExtra("wx_resp_errcode", BaseResp.ErrCode.ERR_COMM);
				resp.errStr = intent.getStringExtra("wx_resp_errstr");
				resp.transaction = intent.getStringExtra("wx_resp_transaction");
				handler.onResp(resp);
				return true;
			}

			/** Like WeChat, refuses a message whose thumbnail is over 32 KB. */
			@Override
			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(WX_PACKAGE);
				intent.setType("image/jpeg");
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				intent.putExtra("wx_req_transaction", req.transaction);
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req send = (SendMessageToWX.Req) req;
					intent.putExtra("wx_req_scene", send.scene);
					if (send.message != null) {
						if (send.message.thumbData != null && send.message.thumbData.length > 32 * 1024) {
							return false;
						}
						if (send.message.mediaObject instanceof WXImageObject) {
							intent.putExtra("wx_req_image", ((WXImageObject) send.message.mediaObject).imageData);
						}
						intent.putExtra("wx_req_thumb", send.message.thumbData);
					}
				}
				context.startActivity(intent);
				return true;
			}
		};
	}
}
