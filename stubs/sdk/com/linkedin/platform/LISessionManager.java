// Stand-in for the LinkedIn SDK's LISessionManager: no LinkedIn sign-in runs, so results are ignored.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class LISessionManager {
	private static LISessionManager instance;

	public static LISessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new LISessionManager();
		}
		return instance;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
