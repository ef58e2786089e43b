/*
 * Robolectric tests that drive the buyer's and seller's order screens, with orders made through
 * the app's requests. setUp logs in the seller, adds a camera item and a task, then logs in the
 * buyer, saves an address and checks out two camera orders. Each test switches user with TestUsers
 * before opening a screen, so what a screen loads belongs to whoever is logged in at that moment.
 * The helpers click list rows, push an order list to its footer, and pay through PayTask with a
 * preset result that is cleared again after every payment.
 */
package com.xyz.together.profile.order;

import static com.xyz.together.Screens.open;
import static com.xyz.together.Screens.request;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.tap;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.buy.CheckoutTest.orderOption;
import static com.xyz.together.buy.CheckoutTest.publish;
import static com.xyz.together.buy.CheckoutTest.row;
import static com.xyz.together.buy.CheckoutTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.xyz.stub.StartApp;
import com.xyz.together.Gallery;
import com.xyz.together.R;
import com.xyz.together.TestUsers;
import com.xyz.together.buy.CheckoutTest;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.profile.AddFeedbackActivity;
import com.xyz.together.profile.MyOrderActivity;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.profile.product.MyTasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The buyer's and the seller's order lists, by status; an order's details, its proof of
 * payment, delivery number and status moved on from both sides; a cancelled order; task orders
 * handed in, checked and drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	/**
	 * Item ids the seller makes in setUp; every test reuses them.
	 */
	private String camera;
	private String task;
	/**
	 * The buyer's two camera orders: first is for two cameras at the saved address, second is for
	 * one camera with no address.
	 */
	private String first;
	private String second;

	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		TestUsers.logIn("seller");
		camera = publish("旧相机", "tx", "120", "");
		// A task with an end time draws a lottery among the orders it approves.
		task = request("/app/additem", "title", "给相机拍照", "cat", "3", "product_type", "task", "item_type", "sell",
				"inventory", "5", "prices", "{\"p\":\"5\",\"pu\":\"\"}", "post_time", "24h", "check_time", "24h",
				"time_ends_date", "2020-01-01").getString("item_id");
		TestUsers.logIn("buyer");
		String address = request("/ws/hchain/save_del_addr", "consignee", "张三", "phone", "13800000000", "city_id", "2",
				"address", "天河路1号").getString("addressId");
		// At a price of 120, first totals 2 × 120 = 240, which the paging test later finds on the
		// oldest row.
		first = request("/app/checkout", "pro_id", camera, "quantity", "2", "address_id", address).getString("order_id");
		second = request("/app/checkout", "pro_id", camera, "quantity", "1").getString("order_id");
	}

	@Test
	public void bothSidesMoveAnOrderOnAndCancelAnother() throws Exception {
		// The guarantee and the platform fee of the first are paid (CheckoutTest drives their screens).
		TestUsers.logInAgain("seller");
		// The seller pays the guarantee, then the buyer pays the order. For the order payment, pc
		// carries the id and order_id is left empty.
		pay("guarantee", first);
		request("/profile/orders/updateguarantee", "order_id", first, "opt_type", "plus");
		TestUsers.logInAgain("buyer");
		pay("order" + first, "");
		request("/profile/orders/update", "order_id", first, "payed", "1", "order_status", "7");

		OrdersFromActivity bought = open(OrdersFromActivity.class, null);
		// Both orders are listed. Rows run newest first, so row 1 is first and row 0 is second.
		assertEquals(2, rows(bought));
		assertTrue(text(bought, R.id.unpayOrdersTab).endsWith("(2)"));
		tap(bought.findViewById(R.id.cancelledOrdersTab));
		assertEquals(0, rows(bought));
		// The proof is uploaded from the all-orders tab, after the cancelled tab has shown
		// nothing.
		tap(bought.findViewById(R.id.allOrdersTab));
		// Puts one image in the gallery so that folder 0 and photo 0 exist for the clicks below.
		Gallery.put("proof.png");
		orderOption(row(bought, 1), R.id.orderPayedBtn);
		PhotoUploadDirsActivity folders = open(PhotoUploadDirsActivity.class);
		((GridView) folders.findViewById(R.id.main_grid)).performItemClick(null, 0, 0);
		PhotoUploadDirPhotosActivity photos = open(PhotoUploadDirPhotosActivity.class);
		GridView grid = (GridView) photos.findViewById(R.id.child_grid);
		// Finish with no photo picked is refused and leaves the upload open.
		tap(photos.findViewById(R.id.finishBtn));
		assertEquals("还没有图片", toast());
		// Picks photo 0 through its own button, so the second finish has something to send.
		tap(grid.getAdapter().getView(0, null, grid).findViewById(R.id.unpickedBtn));
		tap(photos.findViewById(R.id.finishBtn));
		assertEquals("提交成功，请等待处理", toast());

		// The seller sees the proof and adds the delivery number.
		TestUsers.logInAgain("seller");
		// Kept until the end, where it opens the seller's orders for this item only.
		Intent product = new Intent().putExtra("pro_id", camera);
		// The manage-orders button on the seller's first product row is what starts
		// OrdersToActivity.
		tap(((ViewGroup) open(MyProductsActivity.class, null).findViewById(R.id.resultListBox)).getChildAt(0)
				.findViewById(R.id.manOrdersBtn));
		OrdersToActivity sold = open(OrdersToActivity.class);
		assertEquals("进行中", text(row(sold, 1), R.id.orderStatus));
		OrderToActivity order = openRow(sold, 1, OrderToActivity.class);
		// The one uploaded proof appears as one child of the proof box.
		assertEquals(1, ((LinearLayout) order.findViewById(R.id.payedCertsBox)).getChildCount());
		tap(order.findViewById(R.id.manageOrder));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.addDeliveryBtn));
		Dialog delivery = ShadowDialog.getLatestDialog();
		// Saving with no number is refused and the dialog stays open, so the same delivery dialog
		// is filled in below.
		tap(delivery.findViewById(R.id.saveBtn));
		assertEquals("请填写运单号", toast());
		// The company field opens a second dialog, and its first row is picked. That company's
		// name is checked on the buyer's side.
		tap(delivery.findViewById(R.id.deliveryCompanyInp));
		tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rowsBox)).getChildAt(0));
		((EditText) delivery.findViewById(R.id.value0)).setText("SF1001");
		tap(delivery.findViewById(R.id.saveBtn));
		// The order screen shows the new number without being reopened.
		assertTrue(text(order, R.id.deliveryNo).endsWith("SF1001"));

		// The buyer sees it, confirms receipt, and cancels the second order.
		TestUsers.logInAgain("buyer");
		// Row 1 is again the first order.
		OrderFromActivity mine = openRow(open(OrdersFromActivity.class, null), 1, OrderFromActivity.class);
		assertEquals("顺丰速运", text(mine, R.id.deliveryCompany));
		assertEquals("SF1001", text(mine, R.id.deliveryNo));
		assertEquals("旧相机", text(((ViewGroup) mine.findViewById(R.id.orderItemListBox)).getChildAt(0), R.id.itemName));
		tap(mine.findViewById(R.id.itemOpt));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.orderReceivedBtn));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.actConfirm));
		assertEquals("已完成", text(mine, R.id.orderStatus));
		// The second order is opened by id instead of from the list.
		OrderFromActivity other = open(OrderFromActivity.class, new Intent().putExtra("order_id", second));
		tap(other.findViewById(R.id.cancelOrder));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.delCancel));
		assertEquals("已取消", text(other, R.id.orderStatus));
		// Opened by no screen: an order with its address, and the seller's sold orders.
		MyOrderActivity detail = open(MyOrderActivity.class, new Intent().putExtra("order_id", first));
		assertTrue(text(detail, R.id.receiverName).endsWith("张三"));
		assertTrue(text(detail, R.id.deliveryNo).endsWith("SF1001"));
		// Tapping the item row starts the product screen for the camera.
		tap(((ViewGroup) detail.findViewById(R.id.orderItemListBox)).getChildAt(0));
		assertEquals(camera, started(ProductActivity.class).getStringExtra("pro_id"));
		// A work sheet about an order picks one of the buyer's orders.
		AddFeedbackActivity sheet = open(AddFeedbackActivity.class, null);
		tap(sheet.findViewById(R.id.ordersTab));
		tap(sheet.findViewById(R.id.pickAnOrder));
		// The popup lists both of the buyer's orders, the cancelled one included.
		assertEquals(2, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.popupList)).getChildCount());

		TestUsers.logInAgain("seller");
		// The intent from above limits the list to the camera. One order has been received and the
		// other cancelled, so each tab counts one.
		sold = open(OrdersToActivity.class, product);
		assertTrue(text(sold, R.id.finishedOrdersTab).endsWith("(1)"));
		assertTrue(text(sold, R.id.cancelledOrdersTab).endsWith("(1)"));
		assertEquals(2, rows(open(SoldOrdersActivity.class, null)));
	}

	@Test
	public void theBuyersListLoadsItsNextPage() throws Exception {
		TestUsers.logInAgain("seller");
		// A second item at 9 each. Fourteen more orders give the buyer 16, which is more than the
		// 15 that the first page shows.
		String lamp = request("/app/additem", "title", "台灯", "cat", "3", "product_type", "tx", "item_type", "sell",
				"inventory", "20", "prices", "{\"p\":\"9\",\"pu\":\"\"}").getString("item_id");
		TestUsers.logInAgain("buyer");
		for (int i = 0; i < 14; i++) {
			request("/app/checkout", "pro_id", lamp, "quantity", "1");
		}
		OrdersFromActivity bought = open(OrdersFromActivity.class, null);
		assertEquals(15, rows(bought));
		// Scrolled until the footer shows: the 16th order, the first one made, joins the list.
		scrollToEnd(bought);
		assertEquals(17, bought.getListView().getCount());
		// Row 15 is the oldest order, first, whose total is 2 × 120.
		assertEquals("¥240.00", text(row(bought, 15), R.id.totalAmount));
		// Once more at the end, where nothing is left, then another tab: its next page comes too.
		scrollToEnd(bought);
		tap(bought.findViewById(R.id.unpayOrdersTab));
		scrollToEnd(bought);
		assertEquals(16, rows(bought));
	}

	@Test
	public void taskOrdersAreHandedInCheckedAndDrawn() throws Exception {
		TestUsers.logIn("worker");
		// done is checked out first, so it is the older order and sits at row 1 until the newer
		// one is deleted.
		String done = request("/app/checkout", "pro_id", task, "quantity", "1").getString("order_id");
		request("/app/checkout", "pro_id", task, "quantity", "1");
		tap(open(MyTasksActivity.class, null).findViewById(R.id.appliesBtn));
		TaskOrdersFromActivity doing = open(TaskOrdersFromActivity.class);
		assertEquals(2, rows(doing));
		// The newer one is given up and deleted; the other is handed in (as Task20Activity does).
		tap(row(doing, 0).findViewById(R.id.partBtn));
		assertEquals("已取消", text(row(doing, 0), R.id.orderStatus));
		tap(row(doing, 0).findViewById(R.id.itemOpt));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.delBtn));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm));
		assertEquals(1, rows(doing));
		request("/profile/orders/update", "order_id", done, "order_status", "11");

		TestUsers.logInAgain("seller");
		tap(((ViewGroup) open(MyTasksActivity.class, null).findViewById(R.id.resultListBox)).getChildAt(0)
				.findViewById(R.id.manOrdersBtn));
		TaskOrdersToActivity checks = open(TaskOrdersToActivity.class);
		// Only the handed-in order waits under the checking tab.
		tap(checks.findViewById(R.id.checkingTab));
		assertEquals(1, rows(checks));
		// Approving moves it to the approved tab. The draw list below takes its rows from there.
		tap(row(checks, 0).findViewById(R.id.approvedBtn));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.actConfirm));
		tap(checks.findViewById(R.id.approvedTab));
		assertEquals(1, rows(checks));
		tap(((ViewGroup) open(MyTasksActivity.class, null).findViewById(R.id.resultListBox)).getChildAt(0)
				.findViewById(R.id.drawLotteryBtn));
		DrawLotteryActivity draw = open(DrawLotteryActivity.class);
		assertEquals(1, rows(draw));
		tap(draw.findViewById(R.id.startDraw));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.actConfirm));
		// The worker's order is the only approved one, so the draw names the worker in the result
		// dialog.
		assertEquals("worker", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.lotteryUserName));
		// After a draw, the start button is hidden, so the task cannot be drawn twice from this
		// screen.
		assertEquals(View.GONE, draw.findViewById(R.id.startDraw).getVisibility());
	}

	@Test
	public void strangersSeeNoOrderAndOneOnItsWayStays() throws Exception {
		TestUsers.logIn("stranger");
		// A user outside the order gets the load-failed text instead of the details.
		assertEquals("没有这个订单", text(open(OrderFromActivity.class, new Intent().putExtra("order_id", first)),
				R.id.loadFailedText));

		TestUsers.logIn("worker");
		String working = request("/app/checkout", "pro_id", task, "quantity", "1").getString("order_id");
		TestUsers.logInAgain("seller");
		// The seller opens the worker's task order by id and moves it on with option 2. The cancel
		// that follows is refused with a toast.
		OrderToActivity order = open(OrderToActivity.class, new Intent().putExtra("order_id", working));
		tap(order.findViewById(R.id.manageOrder));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.opt2));
		assertEquals("待收货", text(order, R.id.orderStatus));
		tap(order.findViewById(R.id.cancelOrder));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm));
		assertEquals("这个订单不能取消", toast());
	}

	/**
	 * Taps row i of the list, which opens the screen of type; gives it.
	 */
	private static <T extends Activity> T openRow(Activity list, int i, Class<T> type) throws Exception {
		// The list is looked up by the platform list id, as the list screens use it. The row's
		// view, position and id are passed to the click.
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		rows.performItemClick(row(list, i), i, i);
		return open(type);
	}

	/**
	 * The list scrolled until its last row (the loading footer) shows, and stopped there.
	 */
	private static void scrollToEnd(OrdersFromActivity screen) throws Exception {
		ListView list = screen.getListView();
		// Calls the screen's own scroll callbacks with a first visible row of 0 and every row
		// visible, so the footer counts as shown. The idle state then starts the load, and settle
		// runs the pending work.
		int shown = list.getAdapter().getCount();
		screen.onScroll(list, 0, shown, shown);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		StartApp.settle();
	}

	/**
	 * Pays pc (for the order, or "") through the Alipay stand-in set to paid, as the pay window
	 * does.
	 */
	private static void pay(String pc, String orderId) throws Exception {
		// Asks the server to sign the payment first. The result is set for just this one pay call
		// and is nulled afterwards, so a later PayTask in the same test is not answered as paid.
		String orderInfo = request("/ws/v2chk_alipay_sign", "pc", pc, "order_id", orderId).getString("order_info");
		PayTask.setResultForTests(CheckoutTest.PAID);
		new PayTask(null).pay(orderInfo, true);
		PayTask.setResultForTests(null);
	}
}
