// Stand-in for the Weibo SDK's BaseMediaObject (common fields of a shared Weibo object).
package com.sina.weibo.sdk.api;

public class BaseMediaObject {
	public String identify;
	public String title;
	public String description;
	public byte[] thumbData;
	public String actionUrl;
}
