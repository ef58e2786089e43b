package com.xyz.together.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.ProfileHomeActivity;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.profile.product.MyTasksActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.io.File;
import java.io.FileOutputStream;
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

/**
 * Job 09: a user publishes a product from MyProductsActivity and edits it; a task with its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishProductTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		AppConst.proEditState.clear();
		DeviceMedia.files.clear();
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void publishesAProduct() throws Exception {
		TestUsers.logIn("seller");
		Activity home = open(ProfileHomeActivity.class, null);
		MyProductsActivity mine = next(click(home, R.id.productBox), MyProductsActivity.class);
		AddProductActivity add = next(click(mine, R.id.postBtn), AddProductActivity.class);

		click(add, R.id.saveBtn);
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		type(add, R.id.titleInp, "旧相机");
		type(add, R.id.descInp, "九成新");

		AppConst.proEditState.setCats("1"); // TODO category picker once /navcategories is served

		ProductTradeSetActivity trade = next(click(add, R.id.itradeSetBox), ProductTradeSetActivity.class);
		trade.findViewById(R.id.itemTypeSell).setTag("sell"); // TODO tags
		click(trade, R.id.itemTypeSell);
		type(trade, R.id.priceInp, "120");
		type(trade, R.id.priceBoundaryInp, "100");
		type(trade, R.id.inventoryInp, "2");
		click(trade, R.id.finish);

		ProductLocSetActivity loc = next(click(add, R.id.locBox), ProductLocSetActivity.class);
		click(loc, R.id.bizProvInp);
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 1, 0);
		click(loc, R.id.bizCityInp);
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 0, 0);
		click(loc, R.id.saveBtn);
		next(loc, ProductBaseInfoSetActivity.class);

		DeviceMedia.files.add(photo("a.jpg"));
		DeviceMedia.files.add(photo("b.jpg"));
		DeviceMedia.files.add(video("c.mp4"));
		click(add, R.id.photoInsertsBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.pic));
		PhotoUploadDirPhotosActivity pick = next(openFolder(next(add, PhotoUploadDirsActivity.class)),
				PhotoUploadDirPhotosActivity.class);
		GridView grid = (GridView) pick.findViewById(R.id.child_grid);
		for (int i = 0; i < 2; i++) {
			click(grid.getAdapter().getView(i, null, grid).findViewById(R.id.unpickedBtn));
		}
		add = next(click(pick, R.id.finishBtn), AddProductActivity.class);
		assertEquals("旧相机", ((EditText) add.findViewById(R.id.titleInp)).getText().toString());

		click(add, R.id.videoInsertsBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.albumVideo));
		VideoUploadDirItemsActivity videos = next(openFolder(next(add, VideoUploadDirsActivity.class)),
				VideoUploadDirItemsActivity.class);
		grid = (GridView) videos.findViewById(R.id.child_grid);
		click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.child_video));
		add = next(videos, AddProductActivity.class);

		click(add, R.id.saveBtn);
		String id = next(add, ProductAddedActivity.class).getIntent().getStringExtra("pro_id");

		// TODO from MyProductsActivity's row once /profile/app/myitems is served
		ProductActivity product = open(ProductActivity.class, new Intent().putExtra("pro_id", id));
		assertEquals("旧相机", text(product, R.id.itemTitle));
		assertEquals("¥120", text(product, R.id.proPrices));
		assertEquals(2, ((LinearLayout) product.findViewById(R.id.photosBig)).getChildCount());
		JSONObject item = new JSONObject(request("/app/item", "item_id", id).getString("item_info"));
		assertEquals("2", item.getString("city_id"));
		assertEquals(new File(DeviceMedia.files.get(2)).length(), served(item.getString("video_url")));
		assertEquals(new File(DeviceMedia.files.get(0)).length(), served(item.getJSONArray("photos").getJSONObject(0).getString("url")));
	}

	@Test
	public void editsAProductFromCompleteProduct() throws Exception {
		TestUsers.logIn("seller");
		String id = request("/app/additem", "title", "旧相机", "cat", "1", "prices", "{\"p\":\"120.00\",\"pu\":\"件\"}",
				"product_type", "tx", "item_type", "sell").getString("item_id");
		// TODO from MyProductsActivity itemOpt -> modBtn once /profile/app/myitems is served
		CompleteProductActivity complete = open(CompleteProductActivity.class, new Intent().putExtra("pro_id", id));
		assertEquals("已填写", text(complete, R.id.priceTag));

		ProductBaseInfoSetActivity base = next(click(complete, R.id.baseInfoBox), ProductBaseInfoSetActivity.class);
		type(base, R.id.titleInp, "新相机");
		type(base, R.id.descInp, "全新未拆");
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
		click(links, R.id.addBox);
		Dialog link = ShadowDialog.getLatestDialog();
		((EditText) link.findViewById(R.id.titleInp)).setText("说明书");
		((EditText) link.findViewById(R.id.linkInp)).setText("http://example.com/manual");
		click(link.findViewById(R.id.allDone));
		assertEquals(1, ((LinearLayout) links.findViewById(R.id.itemList)).getChildCount());

		JSONObject item = new JSONObject(request("/app/item", "item_id", id).getString("item_info"));
		assertEquals("新相机", item.getString("title"));
		assertEquals("99", new JSONObject(item.getString("price")).getString("p"));
		assertEquals("9", item.getString("new_percentage"));
		assertEquals("说明书", item.getJSONArray("links").getJSONObject(0).getString("title"));
	}

	@Test
	public void publishesATaskWithTwoSteps() throws Exception {
		TestUsers.logIn("poster");
		Activity home = open(ProfileHomeActivity.class, null);
		MyTasksActivity mine = next(click(home, R.id.myEventsBox), MyTasksActivity.class);
		ProductTaskSetActivity task = next(click(mine, R.id.postBtn), ProductTaskSetActivity.class);

		AppConst.proEditState.setCats("1"); // TODO category picker once /navcategories is served
		click(task, R.id.finish);
		assertEquals("请填写任务标签", ShadowToast.getTextOfLatestToast());
		Dialog tagging = ShadowDialog.getLatestDialog();
		((EditText) tagging.findViewById(R.id.keyInp)).setText("关注");
		click(tagging.findViewById(R.id.addTagBtn));
		click(tagging.findViewById(R.id.finishBtn));
		type(task, R.id.titleInp, "关注公众号");
		click(task, R.id.finish);
		assertEquals("请选择提交时限", ShadowToast.getTextOfLatestToast());
		for (int box : new int[] { R.id.postTimeWrap, R.id.checkTimeWrap }) {
			task.findViewById(box).setTag(box == R.id.postTimeWrap ? "post_time" : "check_time"); // TODO tags
			click(task, box);
			View opt = ShadowDialog.getLatestDialog().findViewById(R.id.opt1);
			opt.setTag("3h"); // TODO tags
			click(opt);
		}
		type(task, R.id.priceInp, "2");
		type(task, R.id.inventoryInp, "10");
		settle();
		assertEquals("22.00元（含平台服务费2.00元）", text(task, R.id.rechargeInp));
		ProductTaskStepsSetActivity steps = next(click(task, R.id.finish), ProductTaskStepsSetActivity.class);

		addStep(steps, R.id.opt0, "打开链接关注", "http://example.com/follow");
		addStep(steps, R.id.opt3, "复制口令", "together");
		assertEquals(2, ((LinearLayout) steps.findViewById(R.id.itemList)).getChildCount());
		next(click(steps, R.id.finishBtn), ProductAddedActivity.class);

		JSONObject item = new JSONObject(request("/app/item", "item_id", AppConst.proEditState.getProId()).getString("item_info"));
		assertEquals("task", item.getString("product_type"));
		assertEquals("关注公众号", item.getString("title"));
		assertEquals("step3", item.getJSONArray("steps").getJSONObject(1).getString("tag"));
	}

	private static void addStep(ProductTaskStepsSetActivity steps, int option, String note, String data) throws Exception {
		click(steps, R.id.addBox);
		click(ShadowDialog.getLatestDialog().findViewById(option));
		Dialog step = ShadowDialog.getLatestDialog();
		((EditText) step.findViewById(R.id.descInp)).setText(note);
		((EditText) step.findViewById(R.id.dataInp)).setText(data);
		click(step.findViewById(R.id.allDone));
	}

	/**
	 * Runs the main looper until the app's request threads and tasks are done and nothing is left
	 * to run (StartApp.settle without the start's delays).
	 */
	static void settle() throws InterruptedException {
		int quiet = 0;
		for (int step = 0; step < 600 && quiet < 3; step++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			quiet = working() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
		}
	}

	private static boolean working() {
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
	static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * Opens the activity the given one started last, which must be of the type.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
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
	static JSONObject request(String path, String... fields) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
		}
		JSONObject reply = new JSONObject(new RequestWS().request(RuntimeEnvironment.getApplication(), params,
				LesConst.WEB_SERVICE_ROOT + path));
		assertEquals(reply.toString(), "Success", reply.getString("successFlag"));
		return reply;
	}

	static Activity click(Activity activity, int id) throws Exception {
		click(activity.findViewById(id));
		return activity;
	}

	static void click(View view) throws Exception {
		assertNotNull(view);
		view.performClick();
		settle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Clicks row i of a list in a dialog: the view id of the row (0 for the row itself).
	 */
	static void clickRow(Dialog dialog, int listId, int i, int id) throws Exception {
		View row = ((LinearLayout) dialog.findViewById(listId)).getChildAt(i);
		click(id == 0 ? row : row.findViewById(id));
	}

	/**
	 * Taps the first folder of a folder list (PhotoUploadDirsActivity, VideoUploadDirsActivity).
	 */
	static Activity openFolder(Activity dirs) throws Exception {
		GridView folders = (GridView) dirs.findViewById(R.id.main_grid);
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		settle();
		return dirs;
	}

	/**
	 * The device's media store: the picture and video files of the test, in one folder.
	 */
	public static class DeviceMedia extends ContentProvider {
		static final List<String> files = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data", "duration", "video_id" });
			boolean videos = uri.getPath().contains("video");
			for (int i = 0; i < files.size() && !uri.getPath().contains("thumb"); i++) {
				if (files.get(i).endsWith(".mp4") == videos) {
					cursor.addRow(new Object[] { i + 1, files.get(i), 5000, i + 1 });
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * A short video file in the device's storage.
	 */
	static String video(String name) throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		out.close();
		return file.getAbsolutePath();
	}

	/**
	 * A picture file in the device's storage.
	 */
	static String photo(String name) throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}
}
