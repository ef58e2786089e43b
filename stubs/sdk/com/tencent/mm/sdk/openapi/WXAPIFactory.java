// Stand-in for the WeChat SDK's WXAPIFactory: answers as with no WeChat app installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI();
	}

	private static class StandInWXAPI implements IWXAPI {
		public boolean isWXAppInstalled() {
			return false;
		}

		// With no WeChat app the request is not sent.
		public boolean sendReq(SendMessageToWX.Req req) {
			return false;
		}
	}
}
