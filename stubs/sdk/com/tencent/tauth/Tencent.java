// Stand-in for the QQ SDK's Tencent: sign-in answers "cancelled", Qzone share answers as with no QQ app.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {
	private QQToken qqToken;

	private Tencent(String appId) {
		qqToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	// No one signs in here, so there is never a session.
	public boolean isSessionValid() {
		return false;
	}

	public QQToken getQQToken() {
		return qqToken;
	}

	// No QQ sign-in here: the listener hears, on the main thread, that the user cancelled.
	public void login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onCancel();
			}
		});
	}

	// As with no QQ app installed: the listener hears, on the main thread, an error.
	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onError(new UiError(-6, "没有安装手机QQ", null));
			}
		});
	}

	/**
	 * This does nothing here, so no login or share result ever reaches a listener. The QQ SDK's
	 * Tencent hands such a result to its listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
