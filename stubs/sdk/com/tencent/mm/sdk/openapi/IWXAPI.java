// Stand-in for the WeChat SDK's IWXAPI (WeChat share).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean sendReq(SendMessageToWX.Req req);
}
