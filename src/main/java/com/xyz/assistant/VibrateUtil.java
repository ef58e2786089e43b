package com.xyz.assistant;

import android.content.Context;
import android.os.Vibrator;

/**
 * Makes the phone vibrate, and stops it. Needs the VIBRATE permission.
 */
public class VibrateUtil {

	/**
	 * Vibrates once for the given time.
	 *
	 * @param milliseconds how long, in milliseconds
	 */
	public static void vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Does nothing when no vibrator service is returned.
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}

	/**
	 * Stops a vibration under way.
	 */
	public static void virateCancel(Context context) {
		// Same lookup and null check as vibrate.
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.cancel();
		}
	}
}
