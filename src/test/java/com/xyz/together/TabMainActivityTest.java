package com.xyz.together;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.widget.ListView;
import android.widget.TabHost;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.stub.server.StubServer;
import com.xyz.together.tweet.TweetHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * TabMainActivity starts against the stand-in web service and shows its five tabs, the home tab
 * current, with the home feed's list holding the posts the server has. The tabs' activities are
 * started as on a device (DeviceTabs).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class TabMainActivityTest {
	@Before
	public void setUp() throws Exception {
		// Unlike the other tests, this one does not reset the server; it counts whatever posts the
		// server holds.
		StubServer.ensureStarted();
		// A user who has picked a channel (as RecommendSettingsActivity keeps it) gets the feed.
		AppConst.userState.setMyChannels("1");
	}

	@After
	public void tearDown() {
		// userState is static, so the channel is cleared for the tests that follow.
		AppConst.userState.setMyChannels(null);
	}

	@Test
	public void showsFiveTabsWithTheHomeFeed() throws Exception {
		TabMainActivity activity = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();

		TabHost tabHost = activity.getTabHost();
		assertEquals(5, tabHost.getTabWidget().getTabCount());
		assertEquals("tab0", tabHost.getCurrentTabTag());
		assertTrue(activity.getCurrentActivity() instanceof TweetHomeActivity);

		ListView list = ((TweetHomeActivity) activity.getCurrentActivity()).getListView();
		assertNotNull(list.getAdapter());
		// Footer views are not posts, so they are left out of the count.
		assertEquals(postsOnFirstPage(), list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	/**
	 * How many posts the server gives for the feed's first page.
	 */
	private static int postsOnFirstPage() {
		Map<String, String> params = new HashMap<String, String>();
		// These are the feed's first-page parameters: start at 0, at most TOP_20.
		params.put("s", "0");
		params.put("l", "" + LesConst.TOP_20);
		Message msg = new Message();
		MsgWrapper.wrap(new RequestWS().request(RuntimeEnvironment.getApplication(), params,
				LesConst.WEB_SERVICE_ROOT + "/tweets/search"), msg);
		assertEquals(LesConst.YES, msg.what);
		// RESULT_COUNT is the total count, capped at the page size: 35 posts give 20, and 7 give
		// 7.
		return Math.min(Integer.parseInt(msg.getData().getString(AppConst.RESULT_COUNT)), LesConst.TOP_20);
	}
}
