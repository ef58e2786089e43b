// Stand-in for the WeChat SDK's WXWebpageObject (a web page in a WeChat share).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
