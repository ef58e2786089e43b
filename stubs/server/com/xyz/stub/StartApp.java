// The start runner: the host's part of starting the app on Robolectric (the README's start command).
package com.xyz.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.stub.server.StubServer;
import com.xyz.together.TabMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of the app's start (stands in for a device): starts the stand-in web service,
 * launches the launcher activity TabMainActivity under Robolectric (its tabs' activities started
 * as on a device, see DeviceTabs), lets its background requests finish, prints the visible texts
 * of the screen, one a line, and draws the screen (the window and any dialog shown over it) to
 * target/start-screen.png. Run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class StartApp {
	/**
	 * The screen: 1080 x 1920 pixels (360 x 640 dp at xxhdpi, as the qualifiers above).
	 */
	private static final int WIDTH = 1080;
	private static final int HEIGHT = 1920;

	@Test
	public void start() throws Exception {
		StubServer.ensureStarted();
		Activity activity = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		settle();

		List<View> windows = new ArrayList<View>();
		windows.add(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				windows.add(dialog.getWindow().getDecorView());
			}
		}
		Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		for (int i = 0; i < windows.size(); i++) {
			View window = windows.get(i);
			printTexts(window);
			if (i == 0) {
				window.measure(exactly(WIDTH), exactly(HEIGHT));
			} else {
				// A dialog: its own size, centred, over a dimmed screen.
				canvas.drawColor(Color.argb(128, 0, 0, 0));
				window.measure(atMost(WIDTH), atMost(HEIGHT));
			}
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
			int save = canvas.save();
			canvas.translate((WIDTH - window.getMeasuredWidth()) / 2, (HEIGHT - window.getMeasuredHeight()) / 2);
			window.draw(canvas);
			canvas.restoreToCount(save);
		}
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen drawn to " + png.getAbsolutePath());
	}

	/**
	 * Runs the main looper, in steps of 100 ms of its clock and 10 ms of real time, until the
	 * app's request threads are done and nothing is left to run: at least 3 s of its clock (the
	 * delays the start posts), at most 100 s.
	 */
	public static void settle() throws InterruptedException {
		int quiet = 0;
		for (int step = 0; step < 1000; step++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// A thread that starts the next one just before it ends (a retry after its sleep) can
			// be missing from one snapshot, so the app must look settled twice in a row.
			if (step >= 30 && !requestRunning() && shadowOf(Looper.getMainLooper()).isIdle()) {
				if (++quiet == 2) {
					return;
				}
			} else {
				quiet = 0;
			}
		}
	}

	/**
	 * Whether one of the app's plain threads or upload tasks is still working, waiting on its
	 * request or sleeping before a retry (a thread waiting in its own looper, or a task thread
	 * waiting for work, is done).
	 */
	private static boolean requestRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			String name = entry.getKey().getName();
			if (name.startsWith("Thread-") && !inFrame(entry.getValue(), "android.os.Looper", "loop")
					|| name.startsWith("AsyncTask #") && !inFrame(entry.getValue(), "java.util.concurrent.ThreadPoolExecutor", "getTask")) {
				return true;
			}
		}
		return false;
	}

	private static boolean inFrame(StackTraceElement[] stack, String className, String methodPrefix) {
		for (StackTraceElement frame : stack) {
			if (frame.getClassName().equals(className) && frame.getMethodName().startsWith(methodPrefix)) {
				return true;
			}
		}
		return false;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	private static int atMost(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
	}
}
