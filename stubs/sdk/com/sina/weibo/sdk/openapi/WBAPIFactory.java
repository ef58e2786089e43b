// Stand-in for the Weibo SDK's WBAPIFactory: sign-in answers "cancelled", share does nothing as with no Weibo app.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;

public class WBAPIFactory {

	public static IWBAPI createWBAPI(Context context) {
		return new StandInWBAPI();
	}

	private static class StandInWBAPI implements IWBAPI {
		// Nothing to register with.
		public void registerApp(Context context, AuthInfo authInfo) {
		}

		// No Weibo sign-in here: the listener hears, on the main thread, that the user cancelled.
		public void authorize(Activity activity, final WbAuthListener listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onCancel();
				}
			});
		}

		/**
		 * Ignored here; the real one passes the sign-in result to the listener.
		 */
		public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
		}

		// As with no Weibo app installed, the message goes nowhere.
		public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
		}
	}
}
