/*
 * Publishes and edits products and tasks by launching real activities under Robolectric, tapping
 * views and dialog rows, and following the intents each screen starts. Results are checked on
 * screen and also by querying the web service directly. AppConst.proEditState is static shared
 * state that carries the product being edited between screens, so setUp clears it and some tests
 * seed it before opening a screen. The static helpers chain together: open builds an activity and
 * calls settle; next takes the last intent an activity started, checks its class and opens it;
 * click and clickRow tap a view and settle. As a result, each step sees the screen after its
 * background requests have finished. request posts form fields to a service path and fails the
 * test unless the reply's successFlag is Success.
 */
package com.xyz.together.product;

import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.together.Gallery;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.ProfileHomeActivity;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.profile.order.StartTransactionActivity;
import com.xyz.together.profile.product.MyTasksActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.MyVideoBean;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * A user publishes a product from MyProductsActivity and edits it; a task with its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishProductTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		// proEditState outlives each test, so it is cleared to keep one test's product, video or
		// id out of the next.
		AppConst.proEditState.clear();
	}

	@Test
	public void publishesAProduct() throws Exception {
		TestUsers.logIn("seller");
		Activity home = open(ProfileHomeActivity.class, null);
		// click returns the activity it tapped, so next can read the intent that tap started and
		// open it.
		MyProductsActivity mine = next(click(home, R.id.productBox), MyProductsActivity.class);
		AddProductActivity add = next(click(mine, R.id.postBtn), AddProductActivity.class);

		click(add, R.id.saveBtn);
		// An empty save is refused first, at the title.
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		type(add, R.id.titleInp, "旧相机");
		type(add, R.id.descInp, "九成新");

		click(add, R.id.icatsBox);
		// Row 0 of the category popup, tapped on its optTxt view, is expected to be 家政服务.
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 0, R.id.optTxt);
		assertEquals("家政服务", text(add, R.id.icatsChk));

		// Sell at 120 with a boundary of 100 and inventory 2. The product page later shows this as
		// ¥120.
		ProductTradeSetActivity trade = next(click(add, R.id.itradeSetBox), ProductTradeSetActivity.class);
		click(trade, R.id.itemTypeSell);
		type(trade, R.id.priceInp, "120");
		type(trade, R.id.priceBoundaryInp, "100");
		type(trade, R.id.inventoryInp, "2");
		click(trade, R.id.finish);

		ProductLocSetActivity loc = next(click(add, R.id.locBox), ProductLocSetActivity.class);
		click(loc, R.id.bizProvInp);
		// Province row 1 and city row 0; the server later reports city_id "2" for this pick.
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 1, 0);
		click(loc, R.id.bizCityInp);
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 0, 0);
		click(loc, R.id.saveBtn);
		// The place is saved with a new item, and the base info screen follows.
		next(loc, ProductBaseInfoSetActivity.class);

		// The video is 5000 ms long, and its byte length is compared later with what its stored
		// URL returns. b.png and a.png are the two photos picked at grid rows 0 and 1.
		File video = Gallery.putVideo("c.mp4", 5000);
		Gallery.put("b.png");
		Gallery.put("a.png");
		click(add, R.id.photoInsertsBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.pic));
		PhotoUploadDirPhotosActivity pick = next(openFolder(next(add, PhotoUploadDirsActivity.class)),
				PhotoUploadDirPhotosActivity.class);
		GridView grid = (GridView) pick.findViewById(R.id.child_grid);
		// Both photos are picked. The product page later shows them as two big photos, and the
		// server lists two photos.
		for (int i = 0; i < 2; i++) {
			click(grid.getAdapter().getView(i, null, grid).findViewById(R.id.unpickedBtn));
		}
		// The title typed before the photo pick is still there after returning, so the form
		// survives the round trip through the picker.
		add = next(click(pick, R.id.finishBtn), AddProductActivity.class);
		assertEquals("旧相机", ((EditText) add.findViewById(R.id.titleInp)).getText().toString());

		click(add, R.id.videoInsertsBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.albumVideo));
		VideoUploadDirItemsActivity videos = next(openFolder(next(add, VideoUploadDirsActivity.class)),
				VideoUploadDirItemsActivity.class);
		grid = (GridView) videos.findViewById(R.id.child_grid);
		// Tapping a video in the grid both picks it and starts AddProductActivity, with no finish
		// button.
		click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.child_video));
		add = next(videos, AddProductActivity.class);

		click(add, R.id.saveBtn);
		// The added screen carries the new id as pro_id. The list, the product page and the server
		// record are all checked against it.
		String id = next(add, ProductAddedActivity.class).getIntent().getStringExtra("pro_id");

		// One product, the one the place made, is listed.
		mine = open(MyProductsActivity.class, null);
		LinearLayout rows = (LinearLayout) mine.findViewById(R.id.resultListBox);
		assertEquals(1, rows.getChildCount());
		assertEquals("旧相机", text(rows.getChildAt(0), R.id.itemTitle));
		click(rows.getChildAt(0).findViewById(R.id.itemBox));
		ProductActivity product = next(mine, ProductActivity.class);
		assertEquals(id, product.getIntent().getStringExtra("pro_id"));
		assertEquals("旧相机", text(product, R.id.itemTitle));
		assertEquals("¥120", text(product, R.id.proPrices));
		assertEquals(2, ((LinearLayout) product.findViewById(R.id.photosBig)).getChildCount());
		// item_info comes back as a JSON string inside the reply, so it is parsed a second time.
		JSONObject item = new JSONObject(request("/app/item", "item_id", id).getString("item_info"));
		assertEquals("2", item.getString("city_id"));
		// served reads the whole file from its URL, so equal lengths show the uploaded video was
		// stored whole.
		assertEquals(video.length(), served(item.getString("video_url")));
		assertEquals(2, item.getJSONArray("photos").length());
	}

	@Test
	public void editsAProductFromCompleteProduct() throws Exception {
		TestUsers.logIn("seller");
		// The product is made through the service rather than the screens, with a price of 120.00
		// per 件. Its photos and video are attached the same way before the edit screens open.
		String id = request("/app/additem", "title", "旧相机", "cat", "1", "prices", "{\"p\":\"120.00\",\"pu\":\"件\"}",
				"product_type", "tx", "item_type", "sell").getString("item_id");
		List<File> files = new ArrayList<File>();
		files.add(Gallery.put("a.png"));
		files.add(Gallery.put("b.png"));
		Map<String, String> form = new HashMap<String, String>();
		form.put("pro_id", id);
		form.put("log_ui", "" + AppConst.userState.getUserId());
		List<String> result = new ArrayList<String>();
		// The photos are posted with the product id and the owner's user id. The first string
		// sendParamsPosts puts into result is then passed as pro_photos.
		new MessageHelper(RuntimeEnvironment.getApplication()).sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/app/uploaditemphotos",
				files, form, result);
		request("/app/updateitemphotos", "pro_id", id, "pro_photos", result.get(0));
		request("/app/updateitemvideo", "item_id", id, "video_url", "http://example.com/a.mp4");
		// As MyProductsActivity's modBtn opens it (its list, /profile/app/myitems, is the circles part's).
		CompleteProductActivity complete = open(CompleteProductActivity.class, new Intent().putExtra("pro_id", id));
		// Price filled in, two photos and one video: this matches the setup just made through the
		// service.
		assertEquals("已填写", text(complete, R.id.priceTag));
		assertEquals("2", text(complete, R.id.photoCount));
		assertEquals("1", text(complete, R.id.videoCount));

		ProductBaseInfoSetActivity base = next(click(complete, R.id.baseInfoBox), ProductBaseInfoSetActivity.class);
		type(base, R.id.titleInp, "新相机");
		type(base, R.id.descInp, "全新未拆");
		// Each edit screen saves and starts CompleteProductActivity, which next opens fresh so
		// later taps see the saved data.
		complete = next(click(base, R.id.saveBtn), CompleteProductActivity.class);

		ProductTradeSetActivity trade = next(click(complete, R.id.priceBox), ProductTradeSetActivity.class);
		type(trade, R.id.priceInp, "99");
		type(trade, R.id.priceBoundaryInp, "90");
		complete = next(click(trade, R.id.finish), CompleteProductActivity.class);

		ProductOtherInfoSetActivity other = next(click(complete, R.id.otherInfoBox), ProductOtherInfoSetActivity.class);
		type(other, R.id.newPercentageInp, "9");
		type(other, R.id.recommendDescInp, "好用");
		complete = next(click(other, R.id.saveBtn), CompleteProductActivity.class);
		assertEquals("已填写", text(complete, R.id.otherInfoTag));

		ProductLinksSetActivity links = next(click(complete, R.id.linksBox), ProductLinksSetActivity.class);
		// Two links are added, 说明书 then 保修卡. itemUp on row 1 moves 保修卡 to the top, so row 1 is
		// then 说明书. The delete leaves only 保修卡, as the final server check expects.
		for (String title : new String[] { "说明书", "保修卡" }) {
			click(links, R.id.addBox);
			Dialog link = ShadowDialog.getLatestDialog();
			((EditText) link.findViewById(R.id.titleInp)).setText(title);
			((EditText) link.findViewById(R.id.linkInp)).setText("http://example.com/" + title);
			click(link.findViewById(R.id.allDone));
		}
		LinearLayout rows = (LinearLayout) links.findViewById(R.id.itemList);
		assertEquals(2, rows.getChildCount());
		click(rows.getChildAt(1).findViewById(R.id.itemUp));
		click(rows.getChildAt(1).findViewById(R.id.itemDel));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm));
		assertEquals(1, rows.getChildCount());

		ProductCatSetActivity cat = next(click(complete, R.id.catBox), ProductCatSetActivity.class);
		// Row index 2 of the full category list is expected to be 数码, as the server check at the
		// end shows.
		click(((LinearLayout) cat.findViewById(R.id.allCatList)).getChildAt(2));
		complete = next(cat, CompleteProductActivity.class);

		ProductLocSetActivity loc = next(click(complete, R.id.locBox), ProductLocSetActivity.class);
		click(loc, R.id.bizProvInp);
		// Province row 0 and city row 0; the server later reports city_id "1".
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 0, 0);
		click(loc, R.id.bizCityInp);
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 0, 0);
		complete = next(click(loc, R.id.saveBtn), CompleteProductActivity.class);

		EditProductPhotosActivity photos = next(click(complete, R.id.photosBox), EditProductPhotosActivity.class);
		GridView grid = (GridView) photos.findViewById(R.id.photosInsertedBox);
		// The JSON of row 0 is kept before row 1 is deleted from the gallery, to check afterwards
		// that the other photo survived.
		JSONObject kept = (JSONObject) grid.getAdapter().getItem(0);
		click(grid.getAdapter().getView(1, null, grid).findViewById(R.id.child_image));
		EditProductPhotoGalleryActivity gallery = next(photos, EditProductPhotoGalleryActivity.class);
		click(gallery, R.id.delPicBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm));
		// A product's photo screens go on to AddProductActivity, where its time is set.
		AddProductActivity add = next(gallery, AddProductActivity.class);
		grid = (GridView) add.findViewById(R.id.photosInsertedBox);
		assertEquals("the photo not removed is left", kept.getString("id"), ((JSONObject) grid.getAdapter().getItem(0)).getString("id"));
		// DatePicker months count from 0, so month 0 is read back by the server with month 01 in
		// time_ends_date.
		ProductTimeSetActivity time = next(click(add, R.id.itimeSetBox), ProductTimeSetActivity.class);
		((DatePicker) time.findViewById(R.id.timeEndsDateInpPicker)).updateDate(2030, 0, 31);
		complete = next(click(time, R.id.finish), CompleteProductActivity.class);

		EditProductVideosActivity videos = next(click(complete, R.id.videosBox), EditProductVideosActivity.class);
		EditItemVideoGalleryActivity video = next(click(videos, R.id.videoItem), EditItemVideoGalleryActivity.class);
		ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.bigVideo));
		// No media really plays under Robolectric, so the shadow is given a 5000 ms duration and
		// the prepared callback is run by hand; the tip then shows 00:05.
		player.setDuration(5000);
		player.getOnPreparedListener().onPrepared(null);
		assertEquals("the online video's length once prepared", "00:05", text(video, R.id.tipText));
		click(video, R.id.delVideoBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm));
		assertEquals("the removed video is not kept to be shown", "", AppConst.proEditState.getVideoUrl());

		// The final server record gathers every edit made above, including the link order left
		// after the move and delete.
		JSONObject item = new JSONObject(request("/app/item", "item_id", id).getString("item_info"));
		assertEquals("新相机", item.getString("title"));
		assertEquals("数码", item.getString("cats"));
		assertEquals("1", item.getString("city_id"));
		assertEquals(1, item.getJSONArray("photos").length());
		assertEquals("", item.getString("video_url"));
		assertEquals("2030-01-31", item.getString("time_ends_date"));
		assertEquals("99", new JSONObject(item.getString("price")).getString("p"));
		assertEquals("9", item.getString("new_percentage"));
		assertEquals(1, item.getJSONArray("links").length());
		assertEquals("保修卡", item.getJSONArray("links").getJSONObject(0).getString("title"));
	}

	@Test
	public void publishesATaskWithTwoSteps() throws Exception {
		TestUsers.logIn("poster");
		Activity home = open(ProfileHomeActivity.class, null);
		MyTasksActivity mine = next(click(home, R.id.myEventsBox), MyTasksActivity.class);
		ProductTaskSetActivity task = next(click(mine, R.id.postBtn), ProductTaskSetActivity.class);

		click(task, R.id.finish);
		assertEquals("请选择任务分类", ShadowToast.getTextOfLatestToast());
		// The latest dialog after the refused finish is the category popup, and its row 1 is
		// picked from it.
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 1, R.id.optTxt);
		click(task, R.id.finish);
		assertEquals("请填写任务标签", ShadowToast.getTextOfLatestToast());
		// The refused finish again leaves a dialog, here the tag input, where one tag is added
		// before the dialog is finished.
		Dialog tagging = ShadowDialog.getLatestDialog();
		((EditText) tagging.findViewById(R.id.keyInp)).setText("关注");
		click(tagging.findViewById(R.id.addTagBtn));
		click(tagging.findViewById(R.id.finishBtn));
		type(task, R.id.titleInp, "关注公众号");
		click(task, R.id.finish);
		assertEquals("请选择提交时限", ShadowToast.getTextOfLatestToast());
		// Both time limit boxes take their first option, opt1.
		for (int box : new int[] { R.id.postTimeWrap, R.id.checkTimeWrap }) {
			click(task, box);
			View opt = ShadowDialog.getLatestDialog().findViewById(R.id.opt1);
			click(opt);
		}
		type(task, R.id.priceInp, "2");
		settle(); // each input asks the recharge anew; the reply shown is the one that comes last
		type(task, R.id.inventoryInp, "10");
		settle();
		// A price of 2 times an inventory of 10 gives 20.00, and the 2.00 service fee brings the
		// shown recharge to 22.00.
		assertEquals("22.00元（含平台服务费2.00元）", text(task, R.id.rechargeInp));
		ProductTaskStepsSetActivity steps = next(click(task, R.id.finish), ProductTaskStepsSetActivity.class);

		// An opt0 step with a link is closed with allDone right away.
		click(step(steps, R.id.opt0, "打开链接关注", "http://example.com/follow").findViewById(R.id.allDone));
		// A picture step is kept as its note is typed; its picture is picked from the device.
		Gallery.put("qr.png");
		// The picture cover of an opt1 step opens the task photo folders, and picking qr.png
		// returns to the steps screen with both steps listed.
		click(step(steps, R.id.opt1, "扫码查看", "").findViewById(R.id.picCoverBox));
		Activity dirs = next(steps, TaskPhotoUploadDirsActivity.class);
		TaskPhotoUploadDirPhotosActivity pick = next(openFolder(dirs), TaskPhotoUploadDirPhotosActivity.class);
		GridView grid = (GridView) pick.findViewById(R.id.child_grid);
		click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.unpickedBtn));
		steps = next(click(pick, R.id.finishBtn), ProductTaskStepsSetActivity.class);
		assertEquals(2, ((LinearLayout) steps.findViewById(R.id.itemList)).getChildCount());
		next(click(steps, R.id.finishBtn), ProductAddedActivity.class);

		// The task's id is read from proEditState, where the publishing screens left it.
		JSONObject item = new JSONObject(request("/app/item", "item_id", AppConst.proEditState.getProId()).getString("item_info"));
		assertEquals("task", item.getString("product_type"));
		assertEquals("关注公众号", item.getString("title"));
		// Step 1 is the picture step: its tag is step1, and its image field holds the id of the
		// item's first photo.
		JSONObject picture = item.getJSONArray("steps").getJSONObject(1);
		assertEquals("step1", picture.getString("tag"));
		assertEquals(item.getJSONArray("photos").getJSONObject(0).getString("id"), picture.getString("image"));

		// The task's recharge is paid through the pay screens (the poster has no balance).
		CompleteProductActivity complete = open(CompleteProductActivity.class, new Intent().putExtra("pro_id", item.getString("id")));
		assertEquals("22.00元", text(complete, R.id.rechargeTag));
		// The recharge box must start StartTransactionActivity; only its intent is checked, and
		// the screen is not opened.
		started(click(complete, R.id.rechargeBox), StartTransactionActivity.class);
	}

	@Test
	public void refusesAnIncompleteProduct() throws Exception {
		TestUsers.logIn("seller");
		// AddProductActivity is opened on its own here, so the shared product type is set before
		// it starts.
		AppConst.proEditState.setProductType(AppConst.APP_ID);
		AddProductActivity add = open(AddProductActivity.class, null);
		type(add, R.id.titleInp, "旧相机");
		click(add, R.id.saveBtn);
		// This refused save both shows the price toast and starts the trade screen, which next
		// picks up.
		assertEquals("请输入价格", ShadowToast.getTextOfLatestToast());
		ProductTradeSetActivity trade = next(add, ProductTradeSetActivity.class);
		click(trade, R.id.itemTypeSell);
		type(trade, R.id.priceInp, "120");
		type(trade, R.id.priceBoundaryInp, "100");
		click(trade, R.id.finish);

		click(add, R.id.saveBtn);
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 0, R.id.optTxt);

		// A 20000 ms video placed straight into proEditState is over the 15 second limit the toast
		// names.
		MyVideoBean video = new MyVideoBean();
		video.setPath(Gallery.putVideo("long.mp4", 20000).getAbsolutePath());
		video.setDuration(20000);
		AppConst.proEditState.setVideo(video);
		click(add, R.id.saveBtn);
		assertEquals("视频时长不能超过15秒", ShadowToast.getTextOfLatestToast());

		ProductLocSetActivity loc = next(click(add, R.id.locBox), ProductLocSetActivity.class);
		click(loc, R.id.bizProvInp);
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 1, 0);
		click(loc, R.id.saveBtn);
		// A province with no city is refused at the city.
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sell picked after auction shows the minimum price it asks for, and the trade is set.
	 */
	@Test
	public void sellPickedAfterAuctionShowsTheMinimumPrice() throws Exception {
		TestUsers.logIn("seller");
		AppConst.proEditState.setProductType(AppConst.APP_ID);
		AddProductActivity add = open(AddProductActivity.class, null);
		ProductTradeSetActivity trade = next(click(add, R.id.itradeSetBox), ProductTradeSetActivity.class);
		click(trade, R.id.itemTypeAuction);
		click(trade, R.id.itemTypeSell);
		// Switching from auction to sell must still show the minimum price box.
		assertEquals("minimum price box shown", View.VISIBLE, trade.findViewById(R.id.priceBoundaryBox).getVisibility());
		type(trade, R.id.priceInp, "120");
		type(trade, R.id.priceBoundaryInp, "100");
		type(trade, R.id.inventoryInp, "1");
		click(trade, R.id.finish);
		// isFinishing shows the trade screen accepted the input and closed; if it did not, the
		// latest toast is given as the failure message.
		assertTrue(ShadowToast.getTextOfLatestToast(), trade.isFinishing());
	}

	@Test
	public void opensTheScreensNoScreenOpens() throws Exception {
		TestUsers.logIn("seller");
		AppConst.proEditState.setProductType(AppConst.APP_ID);
		PickMediaTypeActivity media = open(PickMediaTypeActivity.class, null);
		next(click(media, R.id.uploadLater), ProductCatSetActivity.class);

		ProductExchangeSetActivity exchange = open(ProductExchangeSetActivity.class, null);
		click(exchange, R.id.catPickerBox);
		// Row 0 of the exchange picker is 家政服务.
		clickRow(ShadowDialog.getLatestDialog(), R.id.rowsBox, 0, R.id.optTxt);
		assertEquals("家政服务", text(exchange, R.id.catInp).trim());
		click(exchange, R.id.catPickerBox);
		// goToBox on row 1 opens that row's children, and row 0 there adds 手机维修.
		clickRow(ShadowDialog.getLatestDialog(), R.id.rowsBox, 1, R.id.goToBox);
		clickRow(ShadowDialog.getLatestDialog(), R.id.rowsBox, 0, R.id.optTxt);
		assertEquals("a child of 维修 is picked", "家政服务 手机维修", text(exchange, R.id.catInp).trim());
		click(exchange, R.id.catPickerBox);
		// Two more picks are made while two categories are already chosen, yet only one more name
		// shows, keeping the list at three.
		clickRow(ShadowDialog.getLatestDialog(), R.id.rowsBox, 3, R.id.optTxt);
		click(exchange, R.id.catPickerBox);
		clickRow(ShadowDialog.getLatestDialog(), R.id.rowsBox, 2, R.id.optTxt);
		assertEquals("at most 3", "家政服务 手机维修 其他", text(exchange, R.id.catInp).trim());
		type(exchange, R.id.exchangeDescInp, "换一台相机");
		next(click(exchange, R.id.finish), AddProductActivity.class);

		// The shadow package manager reports a camera and the permissions are granted, so the
		// camera video option can be taken.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AddProductActivity add = open(AddProductActivity.class, null);
		click(add, R.id.videoInsertsBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.cameraVideo));
		VideoCameraActivity camera = next(add, VideoCameraActivity.class);
		// Two taps on the shot button lead to the confirm screen, and confirming returns with a
		// video set in proEditState.
		click(camera, R.id.shotBtn);
		click(camera, R.id.shotBtn);
		VideoCameraConfirmActivity confirm = next(camera, VideoCameraConfirmActivity.class);
		next(click(confirm, R.id.btnSure), AddProductActivity.class);
		assertNotNull(AppConst.proEditState.getVideo());

		ProductPricesSetActivity prices = open(ProductPricesSetActivity.class, null);
		click(prices, R.id.priceInpUnitPickerWrap);
		clickRow(ShadowDialog.getLatestDialog(), R.id.rowsBox, 0, 0);
		type(prices, R.id.priceInp, "30");
		// addPrice moves the typed 30 into the list. 40 is left typed and finish keeps it too, so
		// reopening shows two prices.
		click(prices, R.id.addPrice);
		assertEquals(1, ((LinearLayout) prices.findViewById(R.id.pricesWrap)).getChildCount());
		type(prices, R.id.priceInp, "40");
		click(prices, R.id.finish);
		prices = open(ProductPricesSetActivity.class, null);
		assertEquals("both prices kept", 2, ((LinearLayout) prices.findViewById(R.id.pricesWrap)).getChildCount());

		ArrayList<String> folder = new ArrayList<String>();
		folder.add(Gallery.putVideo("d.mp4", 3000).getAbsolutePath());
		// e.mp4 is also in the gallery but not in the data extra, so a count of 1 shows the screen
		// lists only the passed paths.
		Gallery.putVideo("e.mp4", 3000);
		VideoUploadDirItemsActivity videos = open(VideoUploadDirItemsActivity.class, new Intent().putStringArrayListExtra("data", folder));
		assertEquals("only the folder's video", 1, ((GridView) videos.findViewById(R.id.child_grid)).getAdapter().getCount());
	}

	@Test
	public void onlyTheOwnerChangesAProduct() throws Exception {
		TestUsers.logIn("seller");
		String id = request("/app/additem", "title", "旧相机", "product_type", "tx").getString("item_id");
		// other edits seller's product through proEditState. The save must fail with the service
		// toast, and the server title must stay unchanged.
		TestUsers.logIn("other");
		AppConst.proEditState.setProId(id);
		ProductBaseInfoSetActivity base = open(ProductBaseInfoSetActivity.class, null);
		type(base, R.id.titleInp, "我的相机");
		click(base, R.id.saveBtn);
		assertEquals("服务暂时不可用，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertEquals("旧相机", new JSONObject(request("/app/item", "item_id", id).getString("item_info")).getString("title"));
	}

	/**
	 * Opens a new step of the option's kind and fills it in; gives its dialog.
	 */
	private static Dialog step(ProductTaskStepsSetActivity steps, int option, String note, String data) throws Exception {
		// addBox opens the kind picker, and the option view opens the step dialog, which is then
		// the latest dialog.
		click(steps, R.id.addBox);
		click(ShadowDialog.getLatestDialog().findViewById(option));
		Dialog step = ShadowDialog.getLatestDialog();
		((EditText) step.findViewById(R.id.dataInp)).setText(data);
		((EditText) step.findViewById(R.id.descInp)).setText(note);
		// Settling after typing lets anything the typed text starts finish before the dialog is
		// used.
		settle();
		return step;
	}

	/**
	 * Runs the main looper until the app's request threads and tasks are done and nothing is left
	 * to run (StartApp.settle without the start's delays).
	 */
	public static void settle() throws InterruptedException {
		// quiet counts rounds in a row with no busy app thread and an idle looper, and three such
		// rounds end the wait. Each round sleeps 50 ms of real time for background threads, then
		// advances the looper by 50 ms. At most 600 rounds, about 30 s of sleeping, are run, after
		// which it returns without failing.
		int quiet = 0;
		for (int step = 0; step < 600 && quiet < 3; step++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Any busy round resets quiet to 0, so a request whose reply is posted late still gets
			// three more rounds after it.
			quiet = working() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
		}
	}

	private static boolean working() {
		// Only threads named Thread- or AsyncTask and in the RUNNABLE state count as work. A
		// blocked or waiting thread does not, so an idle pool cannot hold settle open.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ((thread.getName().startsWith("Thread-") || thread.getName().startsWith("AsyncTask"))
					&& thread.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the activity (with the intent, if any) and lets its requests finish.
	 */
	public static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		// setup() runs the activity through its start-up lifecycle until it is visible, so its
		// views exist before settle waits for its requests.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * Opens the activity the given one started last, which must be of the type.
	 */
	public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		return open(type, started(from, type));
	}

	/**
	 * The intent of the activity the given one started last, which must be of the type.
	 */
	public static Intent started(Activity from, Class<? extends Activity> type) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started intent
		// can be read only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		// Classes are compared by name, so a screen of another type fails here with both names
		// shown.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	public static String text(Activity activity, int id) {
		// The decor view is the window's root, so any view in the activity's layout is found from
		// it.
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * How many bytes the stand-in serves at the address.
	 */
	static long served(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		long size = in.readAllBytes().length;
		in.close();
		return size;
	}

	/**
	 * Posts the fields (name, value, ...) as the caller and gives the reply.
	 */
	public static JSONObject request(String path, String... fields) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// fields come in name, value pairs; a name given twice keeps its later value in the map.
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
		}
		JSONObject reply = new JSONObject(new RequestWS().request(RuntimeEnvironment.getApplication(), params,
				LesConst.WEB_SERVICE_ROOT + path));
		// The whole reply is the assertion message, so a refused request shows what the service
		// said.
		assertEquals(reply.toString(), "Success", reply.getString("successFlag"));
		return reply;
	}

	public static Activity click(Activity activity, int id) throws Exception {
		click(activity.findViewById(id));
		return activity;
	}

	public static void click(View view) throws Exception {
		// A missing view fails here as an assertion rather than as a null pointer inside
		// performClick.
		assertNotNull(view);
		view.performClick();
		settle();
	}

	/**
	 * Clicks row i of a list in a dialog: the view id of the row (0 for the row itself).
	 */
	public static void clickRow(Dialog dialog, int listId, int i, int id) throws Exception {
		View row = ((LinearLayout) dialog.findViewById(listId)).getChildAt(i);
		// An id of 0 means the row itself is tapped. Any other id taps that view inside the row.
		click(id == 0 ? row : row.findViewById(id));
	}

	/**
	 * Taps the first folder of a folder list (PhotoUploadDirsActivity, VideoUploadDirsActivity).
	 */
	static Activity openFolder(Activity dirs) throws Exception {
		GridView folders = (GridView) dirs.findViewById(R.id.main_grid);
		// The item click goes to the adapter's view for position 0, and settle runs afterwards
		// because this does not pass through click.
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		settle();
		return dirs;
	}
}
