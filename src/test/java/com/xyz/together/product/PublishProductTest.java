package com.xyz.together.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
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

		/* TODO loc
		ProductLocSetActivity loc = next(click(add, R.id.locBox), ProductLocSetActivity.class);
		click(loc, R.id.bizProvInp);
		settle();
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 1, 0);
		click(loc, R.id.bizCityInp);
		settle();
		clickRow(ShadowDialog.getLatestDialog(), R.id.popupList, 0, 0);
		click(loc, R.id.saveBtn);
		settle();
		next(loc, ProductBaseInfoSetActivity.class);

		*/
		click(add, R.id.photoInsertsBox);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.pic));
		Intent dirs = shadowOf(add).getNextStartedActivity();
		assertEquals(PhotoUploadDirsActivity.class.getName(), dirs.getComponent().getClassName());
		ArrayList<String> folder = new ArrayList<String>();
		folder.add(photo("a.jpg"));
		folder.add(photo("b.jpg"));
		PhotoUploadDirPhotosActivity pick = open(PhotoUploadDirPhotosActivity.class,
				new Intent().putStringArrayListExtra("data", folder));
		GridView grid = (GridView) pick.findViewById(R.id.child_grid);
		for (int i = 0; i < 2; i++) {
			click(grid.getAdapter().getView(i, null, grid).findViewById(R.id.unpickedBtn));
		}
		add = next(click(pick, R.id.finishBtn), AddProductActivity.class);
		assertEquals("旧相机", ((EditText) add.findViewById(R.id.titleInp)).getText().toString());

		click(add, R.id.saveBtn);
		settle();
		next(add, ProductAddedActivity.class);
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
