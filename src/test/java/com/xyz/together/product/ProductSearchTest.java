/*
 * Exercises product and task search, the product screen's actions and its reviews. setUp publishes
 * four items as a seller through the add-item and photo-upload requests. The tests then log in as
 * other users and walk the screens with helpers imported from PublishProductTest. item reads an
 * item back from the server to check what the taps stored. Each test depends on those four items'
 * titles, categories and types.
 */
package com.xyz.together.product;

import static com.xyz.together.product.PublishProductTest.click;
import static com.xyz.together.product.PublishProductTest.next;
import static com.xyz.together.product.PublishProductTest.open;
import static com.xyz.together.product.PublishProductTest.request;
import static com.xyz.together.product.PublishProductTest.started;
import static com.xyz.together.product.PublishProductTest.text;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.together.Gallery;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.buy.CheckOutActivity;
import com.xyz.together.profile.ProfileHomeActivity;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user finds another user's products and tasks, looks at one, keeps it, likes it,
 * follows its owner, reviews and reports it, and goes to buy it; written reviews are listed,
 * shown and voted.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSearchTest {
	/**
	 * Id of the seller's camera, which also gets a cover and a video.
	 */
	private String camera;

	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		// The product edit state is static and is cleared so an earlier draft does not carry over.
		AppConst.proEditState.clear();
		TestUsers.logIn("seller");
		camera = publish("旧相机", "3", "tx", "a.png");
		// Adds a cover besides the published photo; the big photo box still has a single child.
		upload(camera, "cover.png", "cover");
		// A video URL on the camera, so a tap on its cover area opens the video gallery.
		request("/app/updateitemvideo", "item_id", camera, "video_url", "http://127.0.0.1:18080/files/video.mp4");
		publish("相机包", "3", "tx", "b.png");
		publish("沙发", "1", "tx", "c.png");
		publish("给相机拍照", "5", "task", "d.png");
	}

	@Test
	public void findsReviewsAndBuysAProduct() throws Exception {
		TestUsers.logIn("buyer");
		Activity home = open(ProfileHomeActivity.class, null);
		SearchHintActivity hint = next(click(home, R.id.searchBtnBox), SearchHintActivity.class);
		click(hint, R.id.searchBtnBox);
		type(hint, R.id.searchInp, "相机");
		SearchTxActivity found = next(click(hint, R.id.searchBtnBox), SearchTxActivity.class);
		ListView list = found.getListView();
		// The two matching products sit two to a row, so one row remains after footers.
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		View row = list.getAdapter().getView(0, null, list);
		// colItem0 holds the bag and colItem1 the camera.
		assertEquals("相机包", text(row.findViewById(R.id.colItem0), R.id.itemTitle0));
		assertEquals("旧相机", text(row.findViewById(R.id.colItem1), R.id.itemTitle1));

		click(row.findViewById(R.id.colItem1));
		ProductActivity product = next(found, ProductActivity.class);
		assertEquals("旧相机", text(product, R.id.itemTitle));
		// The 120 set by publish, shown without decimals.
		assertEquals("¥120", text(product, R.id.proPrices));
		assertEquals(1, ((LinearLayout) product.findViewById(R.id.photosBig)).getChildCount());
		assertEquals(1, ((LinearLayout) product.findViewById(R.id.resultListBox)).getChildCount());
		// A tap on the cover slides (the video first), then on a photo.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// A down then an up at (100, 300) lands on the cover area and acts as a tap.
			product.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 300, 0));
		}
		next(product, ItemVideoGalleryActivity.class);
		click(((LinearLayout) product.findViewById(R.id.photosBig)).getChildAt(0).findViewById(R.id.itemPhoto));
		ProductPhotoGalleryActivity gallery = next(product, ProductPhotoGalleryActivity.class);
		assertEquals("1 / 1", text(gallery, R.id.pageTitle));
		// Opened by no screen: the photos of an item, and one photo.
		ItemPhotosGalleryActivity photos = open(ItemPhotosGalleryActivity.class, new Intent().putExtra("pro_id", camera));
		assertEquals(1, ((ViewFlipper) photos.findViewById(R.id.viewPager)).getChildCount());
		// The photo URL is taken from the first entry of the item's photos, read back from the
		// server.
		open(ItemPhotoGalleryActivity.class, new Intent().putExtra("photo_url", item(camera).getJSONArray("photos")
				.getJSONObject(0).getString("url")));

		click(product, R.id.favItemBox);
		assertEquals("已收藏", text(product, R.id.favText));
		click(product, R.id.likesBox);
		assertEquals("1", text(product, R.id.itemLikesCount));
		click(product, R.id.followBtn);
		click(product, R.id.writeReviewBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.priceTab));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.goodOne));
		click(product, R.id.interactionBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.reportBox));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.opt1));
		assertEquals("举报已提交，我们会尽快处理", ShadowToast.getTextOfLatestToast());
		// Buying goes on in CheckOutActivity (/app/checkout, the orders part's).
		started(click(product, R.id.buyBox), CheckOutActivity.class);

		// Reads the item back to check that the fav, follow and review taps were stored.
		JSONObject item = item(camera);
		assertEquals("1", item.getString("faved"));
		assertEquals("1", item.getString("adder_followed"));
		// The vote cast from the review dialog is stored on the reviews entry at index 4.
		assertEquals("1", item.getJSONArray("reviews").getJSONObject(4).getString("good_review"));

		WriteAReviewActivity write = open(WriteAReviewActivity.class, new Intent().putExtra("pro_id", camera));
		// A rating plus text of at least ten characters is accepted; the third test shows shorter
		// text refused.
		click(write, R.id.reviewRatingGreyBtn4);
		type(write, R.id.reviewInp, "成色很好，和描述的一样");
		next(click(write, R.id.finishBtn), ProductActivity.class);
		ProductReviewsActivity reviews = open(ProductReviewsActivity.class, new Intent().putExtra("pro_id", camera));
		ListView rows = reviews.getListView();
		assertEquals(1, rows.getAdapter().getCount() - rows.getFooterViewsCount());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ProductReviewActivity review = next(reviews, ProductReviewActivity.class);
		assertEquals("成色很好，和描述的一样", text(review, R.id.reviewText));
		click(review, R.id.usefulBox);
		// The count is shown with a leading space and parentheses.
		assertEquals(" (1)", text(review, R.id.usefulCount));
	}

	@Test
	public void findsTasksByKeywordAndCategory() throws Exception {
		TestUsers.logIn("worker");
		SearchHintActivity hint = open(SearchHintActivity.class, null);
		click(hint, R.id.tabTask);
		type(hint, R.id.searchInp, "相机");
		// The task tab makes the search open SearchActivity instead of SearchTxActivity.
		SearchActivity tasks = next(click(hint, R.id.searchBtnBox), SearchActivity.class);
		ListView list = tasks.getListView();
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		View row = list.getAdapter().getView(0, null, list);
		click(row.findViewById(R.id.itemInfoWrapper));
		Task20Activity task = next(tasks, Task20Activity.class);
		assertEquals("给相机拍照", text(task, R.id.itemTitle));

		// As SubjectsNavActivity opens it for a category: the task of 保洁 is under 家政服务.
		tasks = open(SearchActivity.class, new Intent().putExtra("cat_id", "1").putExtra("cat_name", "家政服务"));
		assertEquals(1, tasks.getListView().getAdapter().getCount() - tasks.getListView().getFooterViewsCount());
		SearchTxActivity products = open(SearchTxActivity.class, new Intent().putExtra("cat_id", "1"));
		list = products.getListView();
		// The sofa is the category 1 product.
		assertEquals("沙发", text(list.getAdapter().getView(0, null, list), R.id.itemTitle0));

		// Opens the task screen for the first task the search request returns.
		open(TaskActivity.class, new Intent().putExtra("pro_id", request("/app/search", "product_type", "task")
				.getJSONArray("result_list").getJSONObject(0).getString("id")));
		hint = open(SearchHintActivity.class, null);
		GridView top = (GridView) hint.findViewById(R.id.topSearchesBox);
		// The earlier keyword search is counted, so 相机 tops the list of top searches.
		assertEquals("相机", ((java.util.Map<?, ?>) top.getAdapter().getItem(0)).get("keyword"));
	}

	@Test
	public void refusesOwnPurchasesBlankSearchesAndThinReviews() throws Exception {
		// Still logged in as the seller from setUp, so buying the own product only shows a tip.
		ProductActivity own = open(ProductActivity.class, new Intent().putExtra("pro_id", camera));
		click(own, R.id.buyBox);
		assertEquals("不能购买自己发布的商品", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tipText));

		SearchHintActivity hint = open(SearchHintActivity.class, null);
		type(hint, R.id.searchInp, "  ");
		click(hint, R.id.searchBtnBox);
		// A keyword of only spaces starts nothing.
		assertNull(shadowOf(hint).getNextStartedActivity());

		TestUsers.logIn("buyer");
		WriteAReviewActivity write = open(WriteAReviewActivity.class, new Intent().putExtra("pro_id", camera));
		click(write, R.id.finishBtn);
		// Without a rating the form asks for one; the two-character text is then refused for being
		// under ten characters.
		assertEquals("请选择评分", ShadowToast.getTextOfLatestToast());
		click(write, R.id.reviewRatingGreyBtn5);
		type(write, R.id.reviewInp, "很好");
		click(write, R.id.finishBtn);
		assertEquals("评论不能少于10个字符", ShadowToast.getTextOfLatestToast());
		// Neither refused review reached the server.
		assertEquals("0", request("/ws/pro_reviews", "pro_id", camera).getString("result_count"));
	}

	/**
	 * Publishes an item of the user logged in, with one photo; gives its id.
	 */
	private static String publish(String title, String cat, String type, String photo) throws Exception {
		// Every item is priced 120 with five in stock.
		String id = request("/app/additem", "title", title, "cat", cat, "product_type", type, "item_type", "sell",
				"inventory", "5", "prices", "{\"p\":\"120\",\"pu\":\"\"}", "post_time", "24h").getString("item_id");
		upload(id, photo, "");
		return id;
	}

	private static JSONObject item(String id) throws Exception {
		return new JSONObject(request("/app/item", "item_id", id).getString("item_info"));
	}

	/**
	 * Uploads a photo for the item (entry_type cover: a cover).
	 */
	private static void upload(String id, String photo, String entryType) throws Exception {
		List<File> files = new ArrayList<File>();
		files.add(Gallery.put(photo));
		Map<String, String> form = new HashMap<String, String>();
		form.put("pro_id", id);
		form.put("entry_type", entryType);
		// log_ui carries the id of whoever is logged in when the upload runs.
		form.put("log_ui", "" + AppConst.userState.getUserId());
		// Posts the file with the form; an empty entry type uploads an ordinary photo.
		new MessageHelper(RuntimeEnvironment.getApplication()).sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/app/uploaditemphotos",
				files, form, null);
	}
}
