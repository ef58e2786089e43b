// Stand-in for the QQ SDK's QQToken (the app id and sign-in token of QQ calls).
package com.tencent.connect.auth;

public class QQToken {
	private String appId;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
