/*
 * Drives the product-check, offer and materials screens end to end under Robolectric, with the
 * DeviceTabs shadows so that the tabbed screens and activity groups can be built. Each test calls
 * TestUsers.freshStart and clears the shared product edit state, logs a seller in and adds one
 * product priced at 120. Later steps switch users through as(), which sets both the server login
 * and the app's local user state. Screens are reached through open, click and next. List rows are
 * read by rebuilding adapter views, so every assertion sees the adapter's current data.
 */
package com.xyz.together.profile.product.check;

import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static com.xyz.together.product.PublishProductTest.click;
import static com.xyz.together.product.PublishProductTest.next;
import static com.xyz.together.product.PublishProductTest.open;
import static com.xyz.together.product.PublishProductTest.request;
import static com.xyz.together.product.PublishProductTest.started;
import static com.xyz.together.product.PublishProductTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.xyz.app.constant.AppConst;
import com.xyz.stub.DeviceTabs;
import com.xyz.together.Gallery;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.product.EditProductPhotosActivity;
import com.xyz.together.product.EditProductVideosActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.profile.TabMaterialsActivity;
import com.xyz.together.profile.product.material.ListListActivity;
import com.xyz.together.profile.product.material.MaterialAddedActivity;
import com.xyz.together.profile.product.material.PickMaterialTypeActivity;
import com.xyz.together.profile.product.material.SendMaterialActivity;
import com.xyz.together.profile.product.offer.TabOffersActivity;
import com.xyz.utils.MyVideoBean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A buyer asks for a check of a product and makes an offer; the seller answers both,
 * makes albums of materials and sends them to the check, where the buyer sees them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class ChecksTest {
	// Id returned by TestUsers.logIn for the seller, kept so as() can switch back to the seller
	// after the buyer has acted.
	private long seller;
	// Item id of the seller's product, taken from the item_id field of the /app/additem reply.
	private String product;

	// Order matters here: the edit state is cleared before any screen reads it, and the seller
	// logs in before /app/additem so that the new product is the seller's. The prices JSON sets p
	// to 120, which the offer test builds on: a 10 percent offer shows as 108.
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		AppConst.proEditState.clear();
		seller = TestUsers.logIn("seller");
		product = request("/app/additem", "title", "旧相机", "cat", "3", "product_type", "tx", "item_type", "sell",
				"inventory", "5", "prices", "{\"p\":\"120\",\"pu\":\"\"}").getString("item_id");
	}

	// The whole flow in one run. The buyer files an offline check and an offer of 100; the seller
	// moves the check to pre-review and agrees to the offer; the seller builds and retitles a
	// two-photo album and sends it to the check; the buyer sees it and reviews the check.
	@Test
	public void buyerAsksSellerAnswersAndSendsAnAlbum() throws Exception {
		long buyer = TestUsers.logIn("buyer");
		ProductActivity page = open(ProductActivity.class, new Intent().putExtra("pro_id", product));
		Dialog asking = ask(page, R.id.optCheckBox);
		// Submitting before any reason is typed must be refused with a toast.
		click(asking.findViewById(R.id.privateSubmitCheck));
		assertEquals("请填写验货原因", toast());
		((EditText) asking.findViewById(R.id.msgInp)).setText("看看成色");
		// Choosing offline is what makes the seller's row title read 线下验货 further down.
		click(asking.findViewById(R.id.offline));
		click(asking.findViewById(R.id.privateSubmitCheck));
		assertEquals("操作成功", toast());
		Dialog offering = ask(page, R.id.optOfferBox);
		((EditText) offering.findViewById(R.id.offerInp)).setText("100");
		click(offering.findViewById(R.id.privateSubmitOffer));
		assertEquals("操作成功", toast());

		as(seller, "seller");
		// TabChecksActivity is an ActivityGroup, and tab() taps the receive tab and returns its
		// inner list screen. That screen is kept and used again when the seller sends materials.
		Activity inbound = tab(open(TabChecksActivity.class, null), R.id.receiveTab);
		assertEquals("线下验货", text(row(inbound, 0), R.id.checkTitle));
		assertEquals("看看成色", text(row(inbound, 0), R.id.checkNote));
		assertEquals("待处理", text(row(inbound, 0), R.id.checkStatus));
		// The row's option button opens a dialog, and picking the wait option moves the status
		// from 待处理 to 预审中. The status is read again from a freshly built row.
		click(row(inbound, 0).findViewById(R.id.checkOpt));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.optWaitBox));
		assertEquals("预审中", text(row(inbound, 0), R.id.checkStatus));

		Activity offers = tab(open(TabOffersActivity.class, null), R.id.receiveTab);
		assertEquals("议价 ¥100", text(row(offers, 0), R.id.offerPrice));
		click(row(offers, 0).findViewById(R.id.offerOpt));
		Dialog answer = ShadowDialog.getLatestDialog();
		// Submitting with no reply state chosen is refused before anything is sent.
		click(answer.findViewById(R.id.submitBtn));
		assertEquals("请选择回复状态", toast());
		click(answer.findViewById(R.id.agreeBox));
		((EditText) answer.findViewById(R.id.msgInp)).setText("周末可面交");
		click(answer.findViewById(R.id.submitBtn));
		assertEquals("同意", text(row(offers, 0), R.id.offerStatus));
		// A new offers screen is opened so the saved reply message is read back from stored data,
		// not from the dialog just filled in.
		click(row(tab(open(TabOffersActivity.class, null), R.id.receiveTab), 0).findViewById(R.id.offerOpt));
		assertEquals("周末可面交", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.msgInp)).getText().toString());

		// A new album of two photos, from the materials tab.
		TabMaterialsActivity materials = open(TabMaterialsActivity.class, null);
		PickMaterialTypeActivity pick = next(click(materials.getCurrentActivity(), R.id.newBtn), PickMaterialTypeActivity.class);
		EditProductPhotosActivity photos = next(click(pick, R.id.uploadPhoto), EditProductPhotosActivity.class);
		// The photos picked in the gallery, as a task's photo pickers hand them back.
		AppConst.proEditState.getProPhotos().add(Gallery.put("a.png").getAbsolutePath());
		AppConst.proEditState.getProPhotos().add(Gallery.put("b.png").getAbsolutePath());
		// Saving the photos leads to MaterialAddedActivity, which refuses an empty title before it
		// saves.
		MaterialAddedActivity added = next(click(photos, R.id.saveBtn), MaterialAddedActivity.class);
		click(added, R.id.newBtn);
		assertEquals("请输入标题", toast());
		type(added, R.id.titleInp, "相机细节");
		click(added, R.id.newBtn);
		assertEquals("已保存", toast());

		// The albums tab of the same materials group. Cell views are rebuilt from its adapter on
		// each read, so the retitle below shows up.
		GridView albums = tab(materials, R.id.albumsTab).findViewById(R.id.itemGrids);
		assertEquals("相机细节", text(albums.getAdapter().getView(0, null, albums), R.id.postTitle));
		click(albums.getAdapter().getView(0, null, albums).findViewById(R.id.itemOpt));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.modBtn));
		// edit() fills the title field of the latest dialog, which is the one opened by the modify
		// button.
		edit("相机细节图");
		assertEquals("相机细节图", text(albums.getAdapter().getView(0, null, albums), R.id.postTitle));
		// Tapping the first album opens the material ListActivity for it; its two rows are the two
		// photos added above.
		Activity album = next(itemClick(materials.getCurrentActivity(), albums), com.xyz.together.profile.product.material.ListActivity.class);
		assertEquals(2, rows(album));
		// The second photo is retitled. The buyer later sees this title as the note of the sent
		// material.
		click(row(album, 1).findViewById(R.id.itemOpt));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.modBtn));
		edit("镜头");
		assertEquals("镜头", text(row(album, 1), R.id.itemTitle));

		// Back on the inbound check row kept from earlier; the send option starts
		// SendMaterialActivity from that screen.
		click(row(inbound, 0).findViewById(R.id.checkOpt));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.optSendBox));
		SendMaterialActivity send = next(inbound, SendMaterialActivity.class);
		// Sending by album goes through the album list and then the album's items, where pickAll
		// sends every item at once.
		ListListActivity picking = next(click(send, R.id.albumsBox), ListListActivity.class);
		Activity sending = next(itemClick(picking, (GridView) picking.findViewById(R.id.itemGrids)),
				com.xyz.together.profile.product.material.ListActivity.class);
		click(sending, R.id.pickAll);
		assertEquals("已发送", toast());

		as(buyer, "buyer");
		// The check id comes from the JSON item behind the seller's inbound row, because the
		// buyer's request reply was not kept.
		Activity sent = open(MaterialListActivity.class, new Intent().putExtra("item_id", item(inbound, 0).getString("id"))
				.putExtra("role", "buyer"));
		assertEquals(2, rows(sent));
		assertEquals("镜头", text(row(sent, 1), R.id.checkNote));
		// The buyer's sent tab shows the seller's agreement to the offer of 100.
		assertEquals("同意", text(row(tab(open(TabOffersActivity.class, null), R.id.sendTab), 0), R.id.offerStatus));
		Activity mine = tab(open(TabChecksActivity.class, null), R.id.sendTab);
		assertEquals("预审中", text(row(mine, 0), R.id.checkStatus));
		click(row(mine, 0).findViewById(R.id.checkOpt));
		// Reviewing marks the check 已完成 and leaves a rating dialog as the latest dialog.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.optReviewBox));
		assertEquals("已完成", text(row(mine, 0), R.id.checkStatus));
		Dialog review = ShadowDialog.getLatestDialog();
		click(review.findViewById(R.id.veryGoodBox));
		((EditText) review.findViewById(R.id.msgInp)).setText("和描述的一样");
		click(review.findViewById(R.id.submitBtn));
		// The screen is reopened so the saved review is read from the list's JSON item; very_good
		// matches the box that was ticked.
		mine = tab(open(TabChecksActivity.class, null), R.id.sendTab);
		assertEquals("very_good", item(mine, 0).getJSONObject("item_review").getString("rating"));
	}

	// The same sending path, for a single video material of the product, plus the title and
	// description length limits of MaterialAddedActivity.
	@Test
	public void sendsAVideoMaterialOfTheProductAlone() throws Exception {
		long buyer = TestUsers.logIn("buyer");
		// The buyer files the check through the API with check_type 0 and keeps its id for the
		// buyer's view at the end.
		String check = request("/app/checks/addcheck", "product_id", product, "check_type", "0", "note", "看看")
				.getString("check_id");
		as(seller, "seller");
		// The seller's material list for this product, opened with product_id and no album.
		Activity mine = open(com.xyz.together.profile.product.material.ListActivity.class,
				new Intent().putExtra("product_id", product));
		PickMaterialTypeActivity pick = next(click(mine, R.id.newBtn), PickMaterialTypeActivity.class);
		EditProductVideosActivity videos = next(click(pick, R.id.uploadVideo), EditProductVideosActivity.class);
		MyVideoBean video = new MyVideoBean();
		// A 5000 ms video, with the same duration set on the file and on the bean.
		video.setPath(Gallery.putVideo("c.mp4", 5000).getAbsolutePath());
		video.setDuration(5000);
		AppConst.proEditState.setVideo(video);
		MaterialAddedActivity added = next(click(videos, R.id.saveBtn), MaterialAddedActivity.class);
		// 51 copies of one character, one over the 50-character title limit. The description check
		// below uses 101 against a limit of 100 the same way.
		type(added, R.id.titleInp, new String(new char[51]).replace('\0', '长'));
		click(added, R.id.newBtn);
		assertEquals("标题不能超过50个字", toast());
		type(added, R.id.titleInp, "开机视频");
		type(added, R.id.descInp, new String(new char[101]).replace('\0', '长'));
		click(added, R.id.newBtn);
		assertEquals("描述不能超过100个字", toast());
		// The description is emptied so that this third save passes both length checks.
		type(added, R.id.descInp, "");
		click(added, R.id.newBtn);
		// The product keeps its own video: the upload is the material's.
		assertEquals("", new JSONObject(request("/app/item", "item_id", product).getString("item_info")).getString("video_url"));

		// The unqualified ListActivity is this package's check list, since no other ListActivity
		// is imported here; role seller makes it show incoming checks.
		Activity inbound = open(ListActivity.class, new Intent().putExtra("role", "seller"));
		click(row(inbound, 0).findViewById(R.id.checkOpt));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.optSendBox));
		SendMaterialActivity send = next(inbound, SendMaterialActivity.class);
		// Sending by single material lists the product's materials. The one video is the only row,
		// and tapping it sends it.
		Activity sending = next(click(send, R.id.materialsBox), com.xyz.together.profile.product.material.ListActivity.class);
		assertEquals(1, rows(sending));
		click(row(sending, 0).findViewById(R.id.materialItem));
		assertEquals("已发送", toast());

		as(buyer, "buyer");
		Activity sent = open(MaterialListActivity.class, new Intent().putExtra("item_id", check).putExtra("role", "buyer"));
		assertEquals(1, rows(sent));
		// The buyer's row shows its video box for a video material.
		assertEquals(View.VISIBLE, row(sent, 0).findViewById(R.id.videoItemBox).getVisibility());
	}

	// Rules seen from the buyer's side: an empty offer fails, a cancelled check loses its options,
	// and locking is offered only after the seller agrees.
	@Test
	public void buyerCancelsACheckAndLocksOnlyAnAgreedOffer() throws Exception {
		long buyer = TestUsers.logIn("buyer");
		ProductActivity page = open(ProductActivity.class, new Intent().putExtra("pro_id", product));
		Dialog offering = ask(page, R.id.optOfferBox);
		((EditText) offering.findViewById(R.id.offerInp)).setText("");
		// An empty price is submitted as it is, and the reply is the generic service error toast.
		click(offering.findViewById(R.id.privateSubmitOffer));
		assertEquals("服务暂时不可用，请稍后重试", toast());
		// A percent offer of 10 against a current price of 120 is shown below as 议价 ¥108, that is,
		// 120 minus 12.
		String offer = request("/app/offers/addoffer", "product_id", product, "offer_type", "percent", "offer_price", "10",
				"current_price", "120").getString("offer_id");
		request("/app/checks/addcheck", "product_id", product, "check_type", "0", "note", "看看");

		Activity checks = tab(open(TabChecksActivity.class, null), R.id.sendTab);
		click(row(checks, 0).findViewById(R.id.checkOpt));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.optCancelBox));
		assertEquals("已取消", text(row(checks, 0), R.id.checkStatus));
		// Once a check is cancelled, its row hides the option button.
		assertEquals(View.GONE, row(checks, 0).findViewById(R.id.checkOpt).getVisibility());

		Activity offers = tab(open(TabOffersActivity.class, null), R.id.sendTab);
		assertEquals("议价 ¥108", text(row(offers, 0), R.id.offerPrice));
		click(row(offers, 0).findViewById(R.id.offerOpt));
		// Before the seller agrees, the offer dialog hides the lock option.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.optLockBox).getVisibility());
		as(seller, "seller");
		// As the seller, the offer is set to item_status 1, after which the buyer's dialog lets
		// lock be tapped.
		request("/profile/offers/udpoffer", "offer_id", offer, "item_status", "1");
		as(buyer, "buyer");
		offers = tab(open(TabOffersActivity.class, null), R.id.sendTab);
		click(row(offers, 0).findViewById(R.id.offerOpt));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.optLockBox));
		// Locking tells the buyer the price can no longer change, and then opens the page of the
		// same product.
		assertEquals("价格已锁定，不能修改", toast());
		assertEquals(product, next(offers, ProductActivity.class).getIntent().getStringExtra("pro_id"));

		// Sending materials needs a login.
		TestUsers.logOut();
		SendMaterialActivity send = open(SendMaterialActivity.class, null);
		started(click(send, R.id.albumsBox), LoginActivity.class);
	}

	// After the first grid cell is deleted, the grid is rebuilt, and tapping position 0 must open
	// the album now shown there, 正面, with its own album_id.
	@Test
	public void anAlbumTappedAfterADeleteIsTheOneOpened() throws Exception {
		String front = request("/profile/materials/addalbum", "pro_id", product, "title", "正面", "desc", "").getString("album_id");
		request("/profile/materials/addalbum", "pro_id", product, "title", "背面", "desc", "");
		ListListActivity albums = open(ListListActivity.class, null);
		GridView grid = albums.findViewById(R.id.itemGrids);
		click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.itemOpt));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.delBtn));
		// Deleting asks for confirmation in a second dialog.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm));
		assertEquals("正面", text(grid.getAdapter().getView(0, null, grid), R.id.postTitle));
		assertEquals(front, started(itemClick(albums, grid), com.xyz.together.profile.product.material.ListActivity.class)
				.getStringExtra("album_id"));
		// A refresh opens a fresh copy in place of this one.
		started(click(albums, R.id.refreshBtn), ListListActivity.class);
		assertTrue(albums.isFinishing());
	}

	// Idle scroll events on lists whose first load failed must run without error. Each screen
	// first shows loadFailedBox: item_id 0 fails for the materials list, and the offers and checks
	// lists are opened after logging out.
	@Test
	public void scrollingAListThatFailedToLoadDoesNothing() throws Exception {
		Activity sent = open(MaterialListActivity.class, new Intent().putExtra("item_id", "0").putExtra("role", "buyer"));
		assertEquals(View.VISIBLE, sent.findViewById(R.id.loadFailedBox).getVisibility());
		scroll(sent);
		TestUsers.logOut();
		Activity offers = open(com.xyz.together.profile.product.offer.ListActivity.class, new Intent().putExtra("role", "buyer"));
		assertEquals(View.VISIBLE, offers.findViewById(R.id.loadFailedBox).getVisibility());
		scroll(offers);
		scroll(open(ListActivity.class, new Intent().putExtra("role", "buyer")));
	}

	/**
	 * Logs the user signed up earlier as name (by TestUsers) in again, as LoginActivity does.
	 */
	private static void as(long id, String name) throws Exception {
		// The request logs in on the server with the shared test password, and setLoggedIn sets
		// the app's local user state with the given id. Both are done so that server calls and
		// screens agree on the user.
		request("/app/login", "name", name, "pass", "secret_1");
		AppConst.userState.setLoggedIn(true, id, name, "", 0, "");
	}

	/**
	 * The option id of the product page's interaction options, and the dialog it opens.
	 */
	private static Dialog ask(ProductActivity page, int option) throws Exception {
		// Opens the interaction popup of the product page, taps the option, and returns the dialog
		// that option opened, which is the latest one.
		click(page, R.id.interactionBox);
		click(ShadowDialog.getLatestDialog().findViewById(option));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The screen of the tab the button shows.
	 */
	private static Activity tab(ActivityGroup tabs, int button) throws Exception {
		click(tabs, button);
		// Returns whichever activity the group shows after the tap.
		return tabs.getCurrentActivity();
	}

	// Rows of the screen's android list, not counting footer views. For example, an adapter with 2
	// items and one footer has a count of 3 and gives 2.
	private static int rows(Activity list) {
		ListView view = list.findViewById(android.R.id.list);
		return view.getAdapter().getCount() - view.getFooterViewsCount();
	}

	// Raw item i of the list adapter, cast to the JSONObject the rows are built from.
	private static JSONObject item(Activity list, int i) {
		return (JSONObject) ((ListView) list.findViewById(android.R.id.list)).getAdapter().getItem(i);
	}

	// Builds a new view for row i with no recycled view, so it reflects the adapter's data at the
	// time of the call.
	private static View row(Activity list, int i) {
		ListView view = list.findViewById(android.R.id.list);
		return view.getAdapter().getView(i, null, view);
	}

	/**
	 * The list comes to rest after the user's scroll.
	 */
	private static void scroll(Activity list) {
		((AbsListView.OnScrollListener) list).onScrollStateChanged((AbsListView) list.findViewById(android.R.id.list),
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	// Clicks position 0 with id 0 on the grid and returns screen, so next() can pick up the
	// activity started from it.
	private static Activity itemClick(Activity screen, GridView grid) throws Exception {
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		return screen;
	}

	/**
	 * Types the new title in the edit dialog shown and submits it.
	 */
	private static void edit(String title) throws Exception {
		// Must be the edit dialog just opened by the modify button.
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.titleInp)).setText(title);
		click(edit.findViewById(R.id.submitBtn));
	}
}
