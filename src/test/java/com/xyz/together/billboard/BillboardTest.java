/*
 * Drives the billboard screens end to end under Robolectric with tab shadows. Each test starts
 * from a fresh user store, creates data through server requests or screen taps, and checks what
 * later screens show. Screens are chained with the next, open and reopen helpers. StartApp.settle
 * is called after each step that waits on a request, so the following assertion sees its result.
 * PayTask's test result decides whether a payment succeeds; tearDown clears it, so a test's
 * payments stay unpaid until that test sets PAID.
 */
package com.xyz.together.billboard;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.open;
import static com.xyz.together.Screens.pick;
import static com.xyz.together.Screens.reopen;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.Gallery;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.billboard.MyItemsActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.profile.billboard.PickProductsActivity;
import com.xyz.together.profile.billboard.PickShopsActivity;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A billboard item is made for a product of the user's (left unpaid, listed so and
 * removed) and one of its own with a title, category, place, photos and video (paid for from the
 * user's list); another user finds the paid one by keyword, opens it with its photo and reports
 * it. A product's item paid at once is found and opens its product; picking needs a login and an
 * opened shop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class BillboardTest {
	// The result string PayTask is told to return so that a payment counts as done; with no result
	// set, the first payment in the first test is left unpaid.
	private static final String PAID = "resultStatus={9000};memo={};result={}";

	@Before
	public void setUp() throws Exception {
		// Wipes users and server data so each test starts empty; the third test calls it again so
		// it runs logged out.
		TestUsers.freshStart();
		// The billboard edit state is static, so a half-built item from an earlier test would
		// otherwise reappear in AddItemActivity.
		AppConst.billboardEditState.clear();
		TestUsers.logIn("ann");
		// Building the tab screen and settling runs the start-up requests before any billboard
		// screen opens.
		Robolectric.buildActivity(TabMainActivity.class).setup();
		StartApp.settle();
	}

	@After
	public void tearDown() {
		// Clears the pay result so a PAID set by one test cannot make a later test's payment
		// succeed.
		PayTask.setResultForTests(null);
	}

	@Test
	public void itemsAreMadePaidForFoundAndRemoved() throws Exception {
		// Creates the product straight on the server, so the product picker has exactly one row to
		// check.
		TestUsers.ask("/app/additem", "title", "旧相机", "cat", "3", "product_type", "tx", "item_type", "sell");
		MyItemsActivity mine = reopen(MyItemsActivity.class, null);
		click(mine, R.id.postBtn);
		click(next(PickItemTypeActivity.class), R.id.boxProduct);
		ListView products = open(PickProductsActivity.class).getListView();
		View product = products.getAdapter().getView(0, null, products);
		assertEquals("旧相机", text(product, R.id.itemTitle));
		products.performItemClick(product, 0, 0);
		// time1Box is the option the confirm screen shows as 展示3个月.
		click(next(PickItemTimeActivity.class), R.id.time1Box);
		ConfirmItemInfoActivity confirm = open(ConfirmItemInfoActivity.class);
		assertEquals("旧相机", text(confirm, R.id.item));
		assertEquals("展示3个月", text(confirm, R.id.time));
		click(confirm, R.id.confirmBtn);
		// Settling lets the order request finish so the pay dialog exists before its Alipay row is
		// clicked.
		StartApp.settle();
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		// No pay result is set yet, so the payment fails and no screen follows; the list later
		// tags this item 展示未生效.
		assertNull("unpaid: nothing follows", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		AddItemActivity add = reopen(AddItemActivity.class, null);
		// An empty form reports its first missing field, the title.
		click(add, R.id.finishItem);
		assertEquals("请输入标题", toast());
		type(add, R.id.titleInp, "周末旧物集市");
		type(add, R.id.contentInp, "周六上午社区广场");
		click(add, R.id.finishItem);
		// With title and content filled, the next missing field reported is the display time.
		assertEquals("请选择展示时长", toast());
		click(add, R.id.time0Box);
		// Picks the first category; its name 家政服务 comes back on the item tag in the recharge
		// dialog.
		pick(add, R.id.catBox, 0, R.id.optTxt);
		assertEquals("家政服务", text(add, R.id.catChk));
		click(add, R.id.locBox);
		ItemLocSetActivity loc = open(ItemLocSetActivity.class);
		click(loc, R.id.finishBtn);
		assertEquals("请选择省份", toast());
		// Province index 1 and its first city; the item's location header later reads 广东 广州, so
		// these indexes follow the province list's order.
		pick(loc, R.id.bizProvInp, 1, 0);
		pick(loc, R.id.bizCityInp, 0, 0);
		// Settling loads the city's neighbourhood list before its picker is opened.
		StartApp.settle();
		// The neighbourhood picked (珠江新城) shows by its name when the place is opened again.
		click(loc, R.id.bizNearPickerBox);
		StartApp.settle();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rowsBox)).getChildAt(0).performClick();
		click(loc, R.id.finishBtn);
		// Finishing the place returns to AddItemActivity; opening the place again checks that the
		// neighbourhood name was kept.
		add = next(AddItemActivity.class);
		click(add, R.id.locBox);
		assertEquals("珠江新城", text(open(ItemLocSetActivity.class), R.id.bizNearInp));
		// Two photos are inserted and the second is then deleted, so the posted item has one photo
		// and shows 1/1.
		Gallery.put("blurred.png");
		Gallery.put("poster.png");
		click(add, R.id.photoInsertsBox);
		clickInDialog(R.id.pic);
		Gallery.pick(open(PhotoUploadDirsActivity.class), PhotoUploadDirPhotosActivity.class, 2);
		add = next(AddItemActivity.class);
		((ViewGroup) add.findViewById(R.id.photosInsertedBox)).getChildAt(0).findViewById(R.id.itemPhoto2).performClick();
		EditItemPhotoGalleryActivity photo = next(EditItemPhotoGalleryActivity.class);
		// Reads 2 / 2 because the second of the two inserted photos was tapped.
		assertEquals("2 / 2", text(photo, R.id.pageTitle));
		click(photo, R.id.delPicBox);
		clickInDialog(R.id.delConfirm);
		add = next(AddItemActivity.class);
		// A 3000 ms video shows its length as 00:03 in the video editor.
		Gallery.putVideo("market.mp4", 3000);
		click(add, R.id.videoInsertsBox);
		GridView videos = (GridView) next(VideoUploadDirItemsActivity.class).findViewById(R.id.child_grid);
		videos.getAdapter().getView(0, null, videos).findViewById(R.id.child_video).performClick();
		add = next(AddItemActivity.class);
		click(add, R.id.videoItem);
		assertEquals("00:03", text(next(EditItemVideoGalleryActivity.class), R.id.tipText));
		click(add, R.id.finishItem);
		StartApp.settle();
		click(next(ItemAddedActivity.class), R.id.manageItemBtn);

		mine = open(MyItemsActivity.class);
		LinearLayout rows = (LinearLayout) mine.findViewById(R.id.resultListBox);
		// Two rows, newest first: the own item above the unpaid product item.
		assertEquals(2, rows.getChildCount());
		assertEquals("周末旧物集市", text(rows.getChildAt(0), R.id.itemTitle));
		assertEquals("旧相机", text(rows.getChildAt(1), R.id.itemTitle));
		assertEquals("展示未生效", text(rows.getChildAt(1), R.id.rechargeTimeTag));
		// From here payments succeed, so recharging the first row publishes it, as the toast
		// confirms.
		PayTask.setResultForTests(PAID);
		rows.getChildAt(0).findViewById(R.id.rechargeTimeTag).performClick();
		StartApp.settle();
		assertEquals("家政服务", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.itemTag));
		// time0Box here gives an expiry one month from today, which is checked after logging back
		// in.
		clickInDialog(R.id.time0Box);
		clickInDialog(R.id.submitRechargeBtn);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		assertEquals("广告已发布", toast());

		// A second user, who can find only published items.
		TestUsers.logIn("bob");
		SearchBillboardHintActivity hint = reopen(SearchBillboardHintActivity.class, null);
		type(hint, R.id.searchInp, "旧");
		click(hint, R.id.searchTextBtn);
		ListView found = open(SearchBillboardActivity.class).getListView();
		// The adapter holds one row beyond the results, so subtracting one counts a single match
		// for 旧.
		assertEquals(1, found.getAdapter().getCount() - 1);
		assertEquals("周末旧物集市", text(found.getAdapter().getView(0, null, found), R.id.itemTitle));
		// The row's JSON carries the item id, used to open the item screen directly.
		String id = ((JSONObject) found.getAdapter().getItem(0)).getString("id");
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("item_id", id)).setup().get();
		StartApp.settle();
		assertEquals("周末旧物集市", text(item, R.id.itemTitle));
		assertEquals("1/1", text(item, R.id.photoCounter));
		assertEquals("广东 广州", text(item, R.id.itemLocHeader));
		click(item, R.id.settingsBox);
		clickInDialog(R.id.reportBox);
		clickInDialog(R.id.opt1);
		StartApp.settle();
		assertEquals("举报已提交，我们会尽快处理", toast());
		// The video box opens the video gallery, and the photo gallery holds only the one photo
		// that was kept.
		click(item, R.id.videoItemBox);
		next(ItemVideoGalleryActivity.class);
		((ViewGroup) item.findViewById(R.id.itemPhotosFlipper)).getChildAt(0).findViewById(R.id.itemPhoto).performClick();
		ItemPhotosGalleryActivity gallery = open(ItemPhotosGalleryActivity.class);
		assertEquals(1, ((ViewGroup) gallery.findViewById(R.id.viewPager)).getChildCount());

		// logInAgain switches back to the first user to see that user's own list.
		TestUsers.logInAgain("ann");
		rows = (LinearLayout) reopen(MyItemsActivity.class, null).findViewById(R.id.resultListBox);
		assertEquals(LocalDate.now().plusMonths(1) + " 到期", text(rows.getChildAt(0), R.id.expireTimeTag));
		// Deletes the unpaid product item, leaving only the paid one.
		rows.getChildAt(1).findViewById(R.id.optBtn).performClick();
		clickInDialog(R.id.deleteBox);
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals(1, rows.getChildCount());
		assertEquals("周末旧物集市", text(rows.getChildAt(0), R.id.itemTitle));
	}

	// PAID is set before ordering, so the payment succeeds at once and ItemAddedActivity receives
	// the new item's id.
	@Test
	public void productItemPaidAtOnceIsFoundAndOpensTheProduct() throws Exception {
		String product = TestUsers.ask("/app/additem", "title", "旧相机", "cat", "3").getString("item_id");
		PayTask.setResultForTests(PAID);
		ListView products = reopen(PickProductsActivity.class, null).getListView();
		products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
		click(next(PickItemTimeActivity.class), R.id.time2Box);
		click(open(ConfirmItemInfoActivity.class), R.id.confirmBtn);
		StartApp.settle();
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		String id = next(ItemAddedActivity.class).getIntent().getStringExtra("item_id");

		TestUsers.logIn("bob");
		// The search keyword is passed in the k extra instead of being typed.
		ListView found = Robolectric.buildActivity(SearchBillboardActivity.class, new Intent().putExtra("k", "相机")).setup().get()
				.getListView();
		StartApp.settle();
		View row = found.getAdapter().getView(0, null, found);
		// A product's item is tagged 商品, and tapping its row opens ProductActivity with the
		// product id rather than the item screen.
		assertEquals("商品", text(row, R.id.itemTag));
		row.performClick();
		assertEquals(product, started(ProductActivity.class).getStringExtra("pro_id"));
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("item_id", id)).setup().get();
		StartApp.settle();
		// The item screen shows the linked product's title.
		assertEquals("旧相机", text(item, R.id.relItemTitle));
	}

	// Logged out after freshStart, both the shop box and the user's item list send the user to
	// login.
	@Test
	public void pickingNeedsALoginAndAnOpenedShop() throws Exception {
		TestUsers.freshStart();
		click(reopen(PickItemTypeActivity.class, null), R.id.boxShop);
		started(LoginActivity.class);
		reopen(MyItemsActivity.class, null);
		started(LoginActivity.class);

		TestUsers.logIn("ann");
		// The shop is created from a prepared biz id, so picking it is refused with 数据无效 and
		// nothing starts.
		TestUsers.ask("/biz/new", "biz_id", TestUsers.ask("/biz/preparenewitem").getString("biz_id"), "biz_name", "安家小铺");
		ListView shops = reopen(PickShopsActivity.class, null).getListView();
		View shop = shops.getAdapter().getView(0, null, shops);
		assertEquals("安家小铺", text(shop, R.id.itemTitle));
		shops.performItemClick(shop, 0, 0);
		assertEquals("数据无效", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
