// Stand-in for the QQ SDK's QQAuth (holds the QQ token that QQ share uses).
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
	private QQToken qqToken;

	private QQAuth(String appId) {
		qqToken = new QQToken(appId);
	}

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth(appId);
	}

	public QQToken getQQToken() {
		return qqToken;
	}
}
