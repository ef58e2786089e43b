package com.xyz.together;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.xyz.stub.StartApp;
import com.xyz.together.profile.ProfileHomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: a user's hands on the screens: typing, clicking, a dialog's button, logging in,
 * the toast shown last, a view's text, a popup list's row, and the screen started last.
 */
public class Screens {
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Clicks the view id of the dialog shown last.
	 */
	public static void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/**
	 * The submit button, then "later" on the storage permission question that the sign-in and
	 * sign-up screens ask first.
	 */
	public static void submit(Activity activity) {
		click(activity, R.id.submitBtn);
		clickInDialog(R.id.actCancel);
	}

	/**
	 * On LoginActivity (its terms ticked): name and password submitted, and the reply handled.
	 */
	public static void logIn(Activity login, String name, String pass) throws Exception {
		type(login, R.id.userNameInp, name);
		type(login, R.id.passInp, pass);
		submit(login);
		StartApp.settle();
	}

	/**
	 * The text the TextView id of the screen shows.
	 */
	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/**
	 * The text the TextView id within view shows.
	 */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * TabMainActivity started anew, its profile tab shown, and that tab's requests done.
	 */
	public static ProfileHomeActivity profileTab() throws Exception {
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		click(main, R.id.mineTab);
		StartApp.settle();
		return (ProfileHomeActivity) main.getCurrentActivity();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The intent of the activity started last, which must be of type.
	 */
	public static Intent started(Class<? extends Activity> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The screen of type that was started last, opened with its intent.
	 */
	public static <T extends Activity> T next(Class<T> type) {
		return Robolectric.buildActivity(type, started(type)).setup().get();
	}

	/**
	 * The screen of type that was started last, opened with its intent, its requests answered.
	 */
	public static <T extends Activity> T open(Class<T> type) throws Exception {
		T screen = next(type);
		StartApp.settle();
		return screen;
	}

	/**
	 * The screen of type opened again (as before when given, else by a plain intent), its
	 * requests answered.
	 */
	public static <T extends Activity> T reopen(Class<T> type, Activity before) throws Exception {
		T screen = before == null ? Robolectric.buildActivity(type).setup().get()
				: Robolectric.buildActivity(type, before.getIntent()).setup().get();
		StartApp.settle();
		return screen;
	}

	/**
	 * The screen of type opened with the extras of intent (none when null), as a screen that
	 * nothing opens is; its requests answered.
	 */
	public static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		Intent start = intent == null ? new Intent() : intent;
		T screen = Robolectric.buildActivity(type, start.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
		StartApp.settle();
		return screen;
	}

	/**
	 * Taps field, lets its requests finish, and picks the row-th row of the popup list that shows
	 * (its view inner, when not 0).
	 */
	public static void pick(Activity screen, int field, int row, int inner) throws Exception {
		click(screen, field);
		StartApp.settle();
		View picked = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.popupList)).getChildAt(row);
		(inner == 0 ? picked : picked.findViewById(inner)).performClick();
	}
}
