// Stand-in for the Weibo SDK's Oauth2AccessToken (the token a Weibo sign-in hands back).
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
	private String uid;
	private String accessToken;

	public String getUid() {
		return uid;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0;
	}
}
