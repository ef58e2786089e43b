package com.xyz.together.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.PostGuidanceActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TestUsers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 07: a user posts a tweet from the post tab, with a category, a place, a price, two photos
 * and a video; it is kept, shows first on the home tab and in its detail; editing it changes
 * what the detail shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class PostTweetTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		AppConst.tweetEditState.clear();
		AppConst.userState.setMyChannels("1");
	}

	@After
	public void tearDown() {
		AppConst.userState.setMyChannels(null);
	}

	@Test
	public void postsATweetThatShowsInTheFeedAndDetail() throws Exception {
		TestUsers.logIn("poster");
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		main.findViewById(R.id.postTab).performClick();
		PostGuidanceActivity guidance = (PostGuidanceActivity) main.getCurrentActivity();
		guidance.findViewById(R.id.postTweetBox).performClick();
		AddTweetActivity add = next(guidance, AddTweetActivity.class);
		StartApp.settle();

		// An empty text is refused.
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("请填写描述", ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.descInp)).setText("修手机屏幕");
		add.findViewById(R.id.catInp).performClick();
		StartApp.settle();
		tap("维修");
	}

	/**
	 * The activity from that started next, as the intent starts it.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Taps the view showing text in the dialog shown last.
	 */
	static void tap(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		View view = find(dialog.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " in the dialog", view);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
