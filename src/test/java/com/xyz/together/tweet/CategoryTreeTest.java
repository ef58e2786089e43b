package com.xyz.together.tweet;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.stub.StartApp;
import com.xyz.together.R;
import com.xyz.together.TestUsers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The category picker of a post (ItemCatSetActivity) shows the seed's category tree from
 * /navcategories: the top categories, each with the ones under it in its children box, down to
 * the third level, and a tap on a category picks it for the post.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTreeTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		// tweetEditState is static and outlives a test, so the picked category is cleared and the
		// values asserted below can only come from this tap.
		AppConst.tweetEditState.setCats(null);
		AppConst.tweetEditState.setCatsName(null);
	}

	@Test
	public void pickerShowsTheTreeAndPicksATappedCategory() throws Exception {
		ItemCatSetActivity activity = Robolectric.buildActivity(ItemCatSetActivity.class).setup().get();
		StartApp.settle();

		LinearLayout top = (LinearLayout) activity.findViewById(R.id.allCatList);
		assertEquals("家政服务 维修 数码 其他", names(top));
		// The third top row is 数码, going by the order asserted just above.
		LinearLayout digital = children(top.getChildAt(2));
		assertEquals("手机 电脑", names(digital));
		LinearLayout computers = children(digital.getChildAt(1));
		assertEquals("笔记本 台式机", names(computers));
		// 笔记本 is on the third level, so its children box stays hidden; the tree goes no deeper.
		assertEquals(View.GONE, children(computers.getChildAt(0)).getVisibility());

		computers.getChildAt(0).findViewById(R.id.optTxt).performClick();
		// The pick stores the category's id as text in cats and its shown name in catsName.
		assertEquals("10", AppConst.tweetEditState.getCats());
		assertEquals("笔记本", AppConst.tweetEditState.getCatsName());
	}

	/**
	 * A category row nests the rows of the level under it in its childrenBox.
	 */
	private static LinearLayout children(View row) {
		return (LinearLayout) row.findViewById(R.id.childrenBox);
	}

	/**
	 * The names of the category rows in box, space separated.
	 */
	private static String names(LinearLayout box) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < box.getChildCount(); i++) {
			// Only rows after the first get a leading space, so an empty box gives "" and one row
			// gives just its name.
			names.append(i == 0 ? "" : " ").append(((TextView) box.getChildAt(i).findViewById(R.id.optTxt)).getText());
		}
		return names.toString();
	}
}
