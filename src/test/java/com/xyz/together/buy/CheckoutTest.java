/*
 * Runs checkout and order payment across two users who act on the same orders. setUp publishes a
 * product as the seller and saves a pay account. Each test then logs in a buyer, places orders
 * through CheckOutActivity or the checkout request, and uses logInAgain to switch sides. Helpers
 * wrap the repeated steps: publishing through the add-item request, counting and building list
 * rows without footers, and choosing an option in a row's order dialog. Payment results come from
 * PayTask's test result, which tearDown clears so every test starts unpaid.
 */
package com.xyz.together.buy;

import static com.xyz.together.Screens.open;
import static com.xyz.together.Screens.pick;
import static com.xyz.together.Screens.request;
import static com.xyz.together.Screens.started;
import static com.xyz.together.Screens.tap;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.PostAdActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TestUsers;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.profile.DepositSettingsActivity;
import com.xyz.together.profile.order.AddGuaranteeActivity;
import com.xyz.together.profile.order.OrdersFromActivity;
import com.xyz.together.profile.order.OrdersToActivity;
import com.xyz.together.profile.order.StartTransactionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A buyer checks out another user's product with a delivery address; the seller puts up
 * the guarantee and the buyer pays the platform fee through the pay stand-in (unpaid until a test
 * sets it paid), then pays the seller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class CheckoutTest {
	// Public so other test classes can reuse it; once set, PayTask payments succeed.
	public static final String PAID = "resultStatus={9000};memo={};result={}";
	// Id of the seller's product, priced 120 with five in stock, created in setUp.
	private String camera;

	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
		TestUsers.logIn("seller");
		// The start reads the pay methods offered (pay_info).
		Robolectric.buildActivity(TabMainActivity.class).setup();
		StartApp.settle();
		// An empty max count leaves this product with no per-user order limit.
		camera = publish("旧相机", "tx", "120", "");
		// The seller's pay account, which the buyer's pay screen later shows as the account
		// number.
		request("/profile/savepayaccount", "pa_type", "0", "pa_no", "seller@example.com", "pa_name", "", "pa_bank", "");
	}

	@After
	public void tearDown() {
		PayTask.setResultForTests(null);
	}

	@Test
	public void checksOutTwoWithAnAddressAndPays() throws Exception {
		// The buyer needs a phone number; without one the submit button is hidden, as the second
		// test checks.
		TestUsers.logIn("buyer");
		request("/profile/savebaseinfo", "phone", "13800000000");
		tap(open(ProductActivity.class, new Intent().putExtra("pro_id", camera)).findViewById(R.id.buyBox));
		CheckOutActivity checkout = open(CheckOutActivity.class);
		assertEquals("旧相机", text(checkout, R.id.itemName));
		assertEquals("¥120.00", text(checkout, R.id.totalText));

		tap(checkout.findViewById(R.id.addressInpBox));
		SetOrderAddressActivity address = open(SetOrderAddressActivity.class);
		tap(address.findViewById(R.id.saveBtn));
		assertEquals("请填写收货人姓名", toast());
		type(address, R.id.receiverNameInp, "张三");
		type(address, R.id.receiverPhoneInp, "13800000000");
		// Province and city are picked by index in the address picker.
		pick(address, R.id.bizProvInp, 1, 0);
		pick(address, R.id.bizCityInp, 0, 0);
		type(address, R.id.deliveryAddrDetail, "天河路1号");
		tap(address.findViewById(R.id.saveBtn));
		checkout = open(CheckOutActivity.class);
		// Plus raises the quantity to 2, so the total becomes 2 × 120 = ¥240.00.
		tap(checkout.findViewById(R.id.plusBtn));
		assertEquals("¥240.00", text(checkout, R.id.totalText));
		submit(checkout);
		OrderSubmittedActivity submitted = open(OrderSubmittedActivity.class);
		tap(submitted.findViewById(R.id.seeAllOrders));
		OrdersFromActivity bought = open(OrdersFromActivity.class);
		assertEquals("¥240.00", text(row(bought, 0), R.id.totalAmount));
		// A second one-unit order placed straight from an intent, so the seller sees two orders;
		// the older ¥240.00 order is at index 1.
		submit(open(CheckOutActivity.class, new Intent().putExtra("pro_id", camera)));
		open(OrderSubmittedActivity.class);

		// The seller's list has both; the guarantee of the first is paid once the pay stand-in says so.
		TestUsers.logInAgain("seller");
		Intent product = new Intent().putExtra("pro_id", camera);
		OrdersToActivity sold = open(OrdersToActivity.class, product);
		assertEquals(2, rows(sold));
		assertEquals("¥240.00", text(row(sold, 1), R.id.totalAmount));
		orderOption(row(sold, 1), R.id.orderPayGuaranteeBtn);
		Intent guarantee = started(AddGuaranteeActivity.class);
		// The first guarantee payment has no pay result, so the order stays 待付款.
		payByAlipay(open(AddGuaranteeActivity.class, guarantee), R.id.payByChannels);
		assertEquals("待付款", text(row(open(OrdersToActivity.class, product), 1), R.id.orderStatus));
		// With PAID set, the same payment succeeds and the order moves on to 待付服务费.
		PayTask.setResultForTests(PAID);
		payByAlipay(open(AddGuaranteeActivity.class, guarantee), R.id.payByChannels);
		assertEquals("保证金已支付", toast());
		assertEquals("待付服务费", text(row(open(OrdersToActivity.class, product), 1), R.id.orderStatus));

		// The buyer's platform fee: unpaid, then paid; then the buyer pays the seller.
		TestUsers.logInAgain("buyer");
		// Cleared again so the buyer's first platform-fee payment fails and the status is
		// unchanged.
		PayTask.setResultForTests(null);
		orderOption(row(open(OrdersFromActivity.class, null), 1), R.id.orderPayPlatFeeBtn);
		payWindowAlipay();
		assertEquals("待付服务费", text(row(open(OrdersFromActivity.class, null), 1), R.id.orderStatus));
		PayTask.setResultForTests(PAID);
		orderOption(row(open(OrdersFromActivity.class, null), 1), R.id.orderPayPlatFeeBtn);
		payWindowAlipay();
		bought = open(OrdersFromActivity.class, null);
		// Once the fee is paid the order is 待付款, and the buyer pays the seller.
		assertEquals("待付款", text(row(bought, 1), R.id.orderStatus));
		orderOption(row(bought, 1), R.id.orderPayBtn);
		StartTransactionActivity pay = open(StartTransactionActivity.class);
		assertEquals("¥240.00", text(pay, R.id.itemVal));
		// The account saved by the seller in setUp.
		assertEquals("seller@example.com", text(pay, R.id.accountNo));
		tap(pay.findViewById(R.id.payedNoticeBox));
		assertEquals("提交成功，请等待处理", toast());
	}

	@Test
	public void refusesWithoutPhoneBeyondStockAndOverTheTaskLimit() throws Exception {
		// A task priced 5 that allows one order per user.
		String task = publish("给相机拍照", "task", "5", "1");
		TestUsers.logIn("buyer");
		CheckOutActivity checkout = open(CheckOutActivity.class, new Intent().putExtra("pro_id", camera));
		// Without a phone, submit is hidden and the unlock button leads to BindMobileActivity.
		assertFalse(checkout.findViewById(R.id.submitOrderBtn).isShown());
		assertTrue(checkout.findViewById(R.id.unlockQualityBtn).isShown());
		tap(checkout.findViewById(R.id.unlockQualityBtn));
		started(BindMobileActivity.class);

		request("/profile/savebaseinfo", "phone", "13800000000");
		checkout = open(CheckOutActivity.class, new Intent().putExtra("pro_id", camera));
		assertTrue(checkout.findViewById(R.id.submitOrderBtn).isShown());
		assertFalse(checkout.findViewById(R.id.unlockQualityBtn).isShown());
		// 9 is more than the 5 in stock, so the order is refused and nothing starts.
		type(checkout, R.id.quantity, "9");
		submit(checkout);
		assertEquals("库存不足", toast());
		assertNull(shadowOf(checkout).getNextStartedActivity());

		// The first task order goes through; the second, tapped on a fresh checkout, hits the
		// limit of one before any confirm dialog.
		submit(open(CheckOutActivity.class, new Intent().putExtra("pro_id", task)));
		open(OrderSubmittedActivity.class);
		tap(open(CheckOutActivity.class, new Intent().putExtra("pro_id", task)).findViewById(R.id.submitOrderBtn));
		assertEquals("已超过参与次数上限", toast());
	}

	@Test
	public void guaranteeFromTheBalanceNeedsEnough() throws Exception {
		// A 50 product, so guarantees of 50.00 and 120.00 can be compared against the balance.
		String bag = publish("相机包", "tx", "50", "");
		TestUsers.logIn("buyer");
		request("/profile/savebaseinfo", "phone", "13800000000");
		// Orders placed by request, skipping the screens; their ids open the guarantee screens
		// directly.
		String big = request("/app/checkout", "pro_id", camera, "quantity", "1").getString("order_id");
		String small = request("/app/checkout", "pro_id", bag, "quantity", "1").getString("order_id");

		TestUsers.logInAgain("seller");
		AddGuaranteeActivity guarantee = open(AddGuaranteeActivity.class, guarantee(small, "50.00"));
		// The seller's balance starts empty, so paying from it is refused.
		tap(guarantee.findViewById(R.id.payByBalance));
		assertEquals("余额不足", toast());
		// PAID makes the deposit made next succeed.
		PayTask.setResultForTests(PAID);
		DepositSettingsActivity deposit = open(DepositSettingsActivity.class, null);
		tap(deposit.findViewById(R.id.dep1));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper));
		// The deposit does not cover 120.00 but does cover 50.00; after that guarantee the balance
		// shows 50.00.
		tap(open(AddGuaranteeActivity.class, guarantee(big, "120.00")).findViewById(R.id.payByBalance));
		assertEquals("余额不足", toast());
		tap(open(AddGuaranteeActivity.class, guarantee(small, "50.00")).findViewById(R.id.payByBalance));
		assertEquals("保证金已支付", toast());
		assertEquals("50.00", text(open(DepositSettingsActivity.class, null), R.id.moneyVal));
	}

	@Test
	public void adIsNotPostedUnpaid() throws Exception {
		// Opened by no screen: an ad, paid for before it is posted.
		PostAdActivity ad = open(PostAdActivity.class, new Intent().putExtra("pc", "ad1"));
		// An empty form reports the advertiser name first.
		tap(ad.findViewById(R.id.saveBtn));
		assertEquals("请输入广告主名称", toast());
		type(ad, R.id.feedbackTitle, "相机店");
		type(ad, R.id.feedbackPhone, "13800000000");
		type(ad, R.id.feedbackWeixin, "camera_shop");
		type(ad, R.id.feedbackDesc, "收售二手相机，欢迎来电咨询");
		tap(ad.findViewById(R.id.saveBtn));
		// No pay result is set, so payment fails, nothing starts and the ad is not posted.
		assertEquals("支付失败", toast());
		assertNull(shadowOf(ad).getNextStartedActivity());
	}

	/**
	 * Publishes an item of the user logged in (product_type tx or task), five in stock, at the
	 * price, a task limited to max_count orders a user; gives its id.
	 */
	public static String publish(String title, String type, String price, String maxCount) throws Exception {
		// prices is a JSON object whose p holds the price; post and check times are both 24h.
		return request("/app/additem", "title", title, "cat", "3", "product_type", type, "item_type", "sell", "inventory", "5",
				"prices", "{\"p\":\"" + price + "\",\"pu\":\"\"}", "max_count", maxCount, "post_time", "24h",
				"check_time", "24h").getString("item_id");
	}

	private static Intent guarantee(String orderId, String amount) {
		// The guarantee screen reads the order and the amount from these extras.
		return new Intent().putExtra("order_id", orderId).putExtra("amount", amount);
	}

	/**
	 * Submits the order and confirms it.
	 */
	private static void submit(CheckOutActivity checkout) throws Exception {
		// Submitting only opens a confirm dialog; the order is sent once confirmPay is tapped.
		tap(checkout.findViewById(R.id.submitOrderBtn));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirmPay));
	}

	public static int rows(Activity list) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Footer views are counted by the adapter, so they are subtracted to count orders.
		return rows.getAdapter().getCount() - rows.getFooterViewsCount();
	}

	public static View row(Activity list, int i) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Builds the row from the adapter, so it reflects the list's current data even if not laid
		// out on screen.
		return rows.getAdapter().getView(i, null, rows);
	}

	/**
	 * In the order dialog of the row: the option.
	 */
	public static void orderOption(View row, int option) throws Exception {
		tap(row.findViewById(R.id.itemOpt));
		View button = ShadowDialog.getLatestDialog().findViewById(option);
		// Fails if the order's status does not offer this option, before any tap.
		assertEquals(View.VISIBLE, button.getVisibility());
		tap(button);
	}

	private static void payByAlipay(Activity screen, int payButton) throws Exception {
		tap(screen.findViewById(payButton));
		payWindowAlipay();
	}

	private static void payWindowAlipay() throws Exception {
		// The pay window is the latest dialog shown.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper));
	}
}
