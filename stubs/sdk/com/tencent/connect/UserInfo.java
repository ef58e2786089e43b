// Stand-in for the QQ SDK's UserInfo: with no QQ sign-in, the lookup answers "cancelled".
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class UserInfo {
	private QQToken qqToken;

	public UserInfo(Context context, QQToken qqToken) {
		this.qqToken = qqToken;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onCancel();
			}
		});
	}
}
