// Stand-in for the Weibo SDK's WeiboMultiMessage (the message of a Weibo share).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public BaseMediaObject mediaObject;
}
