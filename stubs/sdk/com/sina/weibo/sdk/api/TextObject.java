// Stand-in for the Weibo SDK's TextObject (text of a Weibo share).
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
	public String text;
}
