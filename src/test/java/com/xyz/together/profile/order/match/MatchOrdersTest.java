/*
 * Robolectric tests of match orders on posts and of the conversations between users, run with the
 * DeviceTabs shadows so that tabbed screens such as TabMainActivity and TabInteractionsActivity
 * can show their child screens. Users switch through TestUsers. Posts are made by request, while
 * applications go through TweetActivity's dialog. The orders tab is reached through a freshly
 * built main screen each time, so its list is loaded for the user logged in when orderTab is
 * called. AppConst.userState is static and outlives a test, so tearDown puts back the fields that
 * membership, blocking and message checks change, together with the PayTask result.
 */
package com.xyz.together.profile.order.match;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.clickInDialog;
import static com.xyz.together.Screens.open;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.stub.DeviceTabs;
import com.xyz.stub.StartApp;
import com.xyz.together.Gallery;
import com.xyz.together.NoticeCenterActivity;
import com.xyz.together.R;
import com.xyz.together.Screens;
import com.xyz.together.TabMainActivity;
import com.xyz.together.TestUsers;
import com.xyz.together.profile.MembershipOpenedActivity;
import com.xyz.together.profile.MyInteractionItemActivity;
import com.xyz.together.profile.MyInteractionListActivity;
import com.xyz.together.profile.MyInteractionListPostedActivity;
import com.xyz.together.profile.MyInteractionListReceivedActivity;
import com.xyz.together.profile.MyProductInteractionsActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.profile.TabInteractionsActivity;
import com.xyz.together.profile.UserPhotoUploadDirPhotosActivity;
import com.xyz.together.profile.UserPhotoUploadDirsActivity;
import com.xyz.together.profile.billboard.MyBillboardInteractionsActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.profile.interaction.AddInteractionWS;

import java.util.HashMap;
import java.util.Map;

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
 * A user applies for others' posts; the posts' owner sees the match orders in the orders
 * tab and approves one, which both sides then see going on; the sides talk on the order, and
 * one user writes to another from their page, who reads it among their messages and answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceTabs.TabHostShadow.class, DeviceTabs.TabSpecShadow.class, DeviceTabs.TabActivityShadow.class,
		DeviceTabs.ActivityGroupShadow.class, DeviceTabs.LocalActivityManagerShadow.class })
public class MatchOrdersTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	@After
	public void tearDown() {
		// aUserBlockedIsNotWrittenTo sets a payment result and makes the applier a member. Without
		// these resets, a later test would start paid, as a member, and with the blocking state it
		// left.
		PayTask.setResultForTests(null);
		AppConst.userState.setIsMember(0);
		AppConst.userState.setBlackList("");
		AppConst.userState.setMessageChecked(false);
		AppConst.userState.setSysMessageChecked(false);
	}

	@Test
	public void anApprovedOrderIsTalkedOverAndMessagesAreAnswered() throws Exception {
		long poster = TestUsers.logIn("poster");
		// The poster's two posts. Only the repair application carries a note.
		String repair = post("修空调"), moving = post("搬家");
		TestUsers.logIn("applier");
		apply(repair, "周六有空");
		apply(moving, "");

		TestUsers.logInAgain("poster");
		MatchOrdersActivity orders = orderTab();
		assertEquals("验货中(2)", text(orders, R.id.checkingTab));
		ListView list = orders.getListView();
		assertEquals(2, rows(list));
		// Rows run newest first, so row 0 is the later application, for moving.
		assertEquals(moving, row(list, 0).getString("product_id"));
		assertEquals("周六有空", row(list, 1).getString("note"));
		// Approving keeps the row in the same list and changes its status text. The doing and
		// checking counts then become one each.
		clickRow(list, 1, R.id.approveOrderBtn);
		clickInDialog(R.id.actConfirm);
		StartApp.settle();
		assertEquals("进行中", row(list, 1).getString("status_text"));
		assertEquals("进行中(1)", text(orders, R.id.doingTab));
		assertEquals("验货中(1)", text(orders, R.id.checkingTab));

		// The applicant sees it going on, and talks on it.
		TestUsers.logInAgain("applier");
		orders = orderTab();
		click(orders, R.id.doingTab);
		StartApp.settle();
		list = orders.getListView();
		assertEquals(1, rows(list));
		assertEquals("进行中", row(list, 0).getString("status_text"));
		// The order id is also the chat page's title, in brackets.
		String order = row(list, 0).getString("id");
		clickRow(list, 0, R.id.talkBtn);
		MyMatchOrderInteractionsActivity chat = open(MyMatchOrderInteractionsActivity.class);
		assertEquals("[" + order + "]", text(chat, R.id.pageTitle));
		send(chat, "几点到？");
		assertEquals(1, rows(chat.getListView()));
		Gallery.put("door.png");
		// Picks one gallery photo for the chat. Reopening the chat shows the upload toast, and the
		// next screen lists the photo as a second message.
		click(chat, R.id.media);
		Gallery.pick(open(UserPhotoUploadDirsActivity.class), UserPhotoUploadDirPhotosActivity.class, 1);
		open(MyMatchOrderInteractionsActivity.class);
		assertEquals("上传成功", toast());
		chat = open(MyMatchOrderInteractionsActivity.class);
		assertEquals(2, rows(chat.getListView()));
		// The photo is the newest message, so it is row 0 and row 1 is the text.
		assertEquals(1, ((ViewGroup) row(chat.getListView(), 0, R.id.photosBox)).getChildCount());

		// The owner finds it among their messages.
		TestUsers.logInAgain("poster");
		click(Screens.profileTab(), R.id.myMsgsBox);
		MyInteractionListActivity inbox = open(MyInteractionListActivity.class);
		// The order chat is the poster's only conversation so far.
		assertEquals(1, rows(inbox.getListView()));
		clickRow(inbox.getListView(), 0, R.id.interactionItem);
		chat = open(MyMatchOrderInteractionsActivity.class);
		assertEquals("几点到？", row(chat.getListView(), 1).getString("detail"));

		// The applicant writes to the owner from their page; the owner answers.
		TestUsers.logInAgain("applier");
		// The user id is passed as a string built from the long.
		click(open(UserHomeActivity.class, new Intent().putExtra("user_id", "" + poster)), R.id.msgBtn);
		MyInteractionItemActivity talk = open(MyInteractionItemActivity.class);
		assertEquals("poster", text(talk, R.id.pageTitle));
		send(talk, "你好，想问问价格");

		TestUsers.logInAgain("poster");
		click(Screens.profileTab(), R.id.noticeBox);
		click(open(NoticeCenterActivity.class), R.id.refreshBtn);
		// The interactions tab shows the inbox as its current child. It now holds the order chat
		// and the direct message, with the newer one at row 0.
		inbox = (MyInteractionListActivity) open(TabInteractionsActivity.class).getCurrentActivity();
		StartApp.settle();
		assertEquals(2, rows(inbox.getListView()));
		clickRow(inbox.getListView(), 0, R.id.interactionItem);
		MyInteractionItemActivity thread = open(MyInteractionItemActivity.class);
		assertEquals("applier", text(thread, R.id.pageTitle));
		send(thread, "一百元");

		TestUsers.logInAgain("applier");
		MyInteractionListReceivedActivity received = open(MyInteractionListReceivedActivity.class, null);
		assertEquals(1, rows(received.getListView()));
		clickRow(received.getListView(), 0, R.id.interactionItem);
		thread = open(MyInteractionItemActivity.class);
		assertEquals("poster", text(thread, R.id.pageTitle));
		assertEquals("一百元", row(thread.getListView(), 0).getString("detail"));
		MyInteractionListPostedActivity posted = open(MyInteractionListPostedActivity.class, null);
		// The applier has sent three messages: two on the order and one direct. The direct one is
		// newest, at row 0.
		assertEquals(3, rows(posted.getListView()));
		clickRow(posted.getListView(), 0, R.id.interactionItem);
		thread = open(MyInteractionItemActivity.class);
		assertEquals("你好，想问问价格", text(thread, R.id.postDetail));
		// The row of the applier's answer, recycled for the poster's, is not kept in the sent layout.
		send(thread, "好的");
		View sent = thread.getListAdapter().getView(0, null, thread.getListView());
		// Row 0's view is passed as the recycled view for row 1, which is the case the assertion
		// below checks.
		View theirs = thread.getListAdapter().getView(1, sent, thread.getListView());
		assertEquals("一百元", text(theirs, R.id.postDetail));
		assertNotSame("the poster's message drawn in the sent layout", sent, theirs);
	}

	@Test
	public void ordersAreRefusedFinishedFromTheirOptionsRemovedAndCancelled() throws Exception {
		TestUsers.logIn("poster");
		String repair = post("修空调"), moving = post("搬家"), computer = post("修电脑");
		TestUsers.logIn("applier");
		apply(repair, "");
		apply(moving, "");

		TestUsers.logInAgain("poster");
		ListView list = orderTab().getListView();
		// Row 0 is moving and row 1 is repair, so one order is refused and one approved.
		manage(list, 0, R.id.disapproveOrderBtn);
		assertEquals("已拒绝", row(list, 0).getString("status_text"));
		manage(list, 1, R.id.approveOrderBtn);

		// The applicant finishes the going order from its options; a finished one has none left.
		TestUsers.logInAgain("applier");
		MatchOrdersActivity orders = orderTab();
		list = orders.getListView();
		click(orders, R.id.doingTab);
		StartApp.settle();
		// The applier's row hides the approve button, which only the post's owner uses.
		assertEquals(View.GONE, row(list, 0, R.id.approveOrderBtn).getVisibility());
		clickRow(list, 0, R.id.updateOrderBtn);
		clickInDialog(R.id.finishOrderBtn);
		clickInDialog(R.id.actConfirm);
		StartApp.settle();
		assertEquals("已完成", row(list, 0).getString("status_text"));
		assertEquals("已完成(1)", text(orders, R.id.finishTab));
		// Opening the options of a finished order shows the no-options tip and no actions.
		clickRow(list, 0, R.id.updateOrderBtn);
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.noOptsTipBox).getVisibility());

		// The applicant removes the refused one.
		click(orders, R.id.rejectedTab);
		StartApp.settle();
		clickRow(list, 0, R.id.itemOpt);
		clickInDialog(R.id.delBtn);
		clickInDialog(R.id.delConfirm);
		StartApp.settle();
		assertEquals("已删除", toast());
		// The refused order was the only row in the rejected tab.
		assertEquals(0, rows(list));

		// An order the applicant cancelled can't be approved from the owner's screen shown before.
		apply(computer, "");
		TestUsers.logInAgain("poster");
		// The poster's list is loaded before the applier cancels and is not reloaded. Approving
		// from it reaches an order that has already been cancelled, so the action is refused and
		// the row keeps its old status.
		list = orderTab().getListView();
		TestUsers.logInAgain("applier");
		manage(orderTab().getListView(), 0, R.id.cancelOrderBtn);
		TestUsers.logInAgain("poster");
		manage(list, 0, R.id.approveOrderBtn);
		assertEquals("不能进行此操作", toast());
		assertEquals("待审核", row(list, 0).getString("status_text"));
	}

	@Test
	public void talkNeedsALoginTextAndASideOfTheOrder() throws Exception {
		TestUsers.logIn("poster");
		String repair = post("修空调");
		TestUsers.logIn("applier");
		apply(repair, "");
		// The order id is taken from the applier's own match orders, so the chat can be opened by
		// id.
		String order = TestUsers.ask("/profile/matchedorders/mine").getJSONArray("result_list").getJSONObject(0).getString("id");
		Intent talk = new Intent().putExtra("order_id", order);
		MyMatchOrderInteractionsActivity chat = open(MyMatchOrderInteractionsActivity.class, talk);
		// Text that is only spaces is not posted, and reopening the chat shows no message.
		type(chat, R.id.interactionInp, "   ");
		click(chat, R.id.postInput);
		StartApp.settle();
		assertEquals(0, rows(open(MyMatchOrderInteractionsActivity.class, talk).getListView()));

		TestUsers.logIn("stranger");
		// A user who is on neither side of the order gets the not-found toast.
		open(MyMatchOrderInteractionsActivity.class, talk);
		assertEquals("订单不存在", toast());

		TestUsers.logOut();
		chat = open(MyMatchOrderInteractionsActivity.class, talk);
		// Logged out, the chat shows the login guide and hides the reply box. The orders and
		// interaction lists show the guide too.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.noLoginGuideBox).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.replyBox).getVisibility());
		assertEquals(View.VISIBLE, open(MatchOrdersActivity.class, null).findViewById(R.id.noLoginGuideBox).getVisibility());
		assertEquals(View.VISIBLE, open(MyInteractionListActivity.class, null).findViewById(R.id.noLoginGuideBox).getVisibility());
	}

	@Test
	public void aUserBlockedIsNotWrittenTo() throws Exception {
		long poster = TestUsers.logIn("poster");
		TestUsers.logIn("applier");
		UserHomeActivity page = open(UserHomeActivity.class, new Intent().putExtra("user_id", "" + poster));
		click(page, R.id.msgBtn);
		MyInteractionItemActivity talk = open(MyInteractionItemActivity.class);
		// One message goes through before blocking, and it is the only row that the posted list
		// shows at the end.
		send(talk, "你好");

		// The applier, as a member, blocks the poster from their page; the talk then sends nothing.
		click(page, R.id.settingsBtnBox);
		// A non-member's first block attempt leads to the membership offer. The payment result is
		// set before paying, and the block is tapped again once the membership is open.
		clickInDialog(R.id.blockItemBox);
		clickInDialog(R.id.actConfirm);
		OpenMembershipActivity offer = open(OpenMembershipActivity.class);
		PayTask.setResultForTests("resultStatus={9000};memo={};result={}");
		click(offer, R.id.openMembership);
		clickInDialog(R.id.alipayWrapper);
		StartApp.settle();
		open(MembershipOpenedActivity.class);
		click(page, R.id.settingsBtnBox);
		clickInDialog(R.id.blockItemBox);
		StartApp.settle();
		type(talk, R.id.interactionInp, "还在吗？");
		click(talk, R.id.postInput);
		StartApp.settle();
		assertEquals("你已将对方拉黑", toast());
		assertEquals(1, rows(open(MyInteractionListPostedActivity.class, null).getListView()));
	}

	@Test
	public void messagesOnAnItemAreListedForItsAdder() throws Exception {
		long seller = TestUsers.logIn("seller");
		String camera = TestUsers.ask("/app/additem", "title", "相机", "cat", "2", "product_type", "product", "item_type", "sell",
				"inventory", "1", "prices", "{\"p\":\"120\",\"pu\":\"\"}").getString("item_id");
		// With no message yet the screen says so, not that the load failed.
		assertEquals("暂无数据", text(open(MyProductInteractionsActivity.class, new Intent().putExtra("item_id", camera)), R.id.loadFailedText));
		TestUsers.logIn("buyer1");
		ask(seller, "product", camera, "还有货吗？");
		// Billboard items are not kept by the stand-in yet: the message names one by its id.
		ask(seller, "billboard", "88", "广告位怎么收费？");
		TestUsers.logIn("buyer2");
		ask(seller, "product", camera, "能便宜点吗？");

		TestUsers.logInAgain("seller");
		MyProductInteractionsActivity product = open(MyProductInteractionsActivity.class, new Intent().putExtra("item_id", camera));
		assertEquals(2, rows(product.getListView()));
		click(product, R.id.refreshBtn);
		// Refresh finishes this screen and opens a new one for the same item, which again lists
		// the two camera messages.
		assertTrue(product.isFinishing());
		assertEquals("the same item's", 2, rows(open(MyProductInteractionsActivity.class).getListView()));
		clickRow(product.getListView(), 0, R.id.interactionItem);
		MyInteractionItemActivity thread = open(MyInteractionItemActivity.class);
		// Row 0 is the newer camera message, buyer2's.
		assertEquals("buyer2", text(thread, R.id.pageTitle));
		// The price-edit button shows on a product thread and stays hidden on a billboard thread.
		assertEquals(View.VISIBLE, thread.findViewById(R.id.editPriceBtn).getVisibility());
		MyBillboardInteractionsActivity billboard = open(MyBillboardInteractionsActivity.class, new Intent().putExtra("item_id", "88"));
		assertEquals(1, rows(billboard.getListView()));
		click(billboard, R.id.refreshBtn);
		assertEquals("the same item's", 1, rows(open(MyBillboardInteractionsActivity.class).getListView()));
		clickRow(billboard.getListView(), 0, R.id.interactionItem);
		thread = open(MyInteractionItemActivity.class);
		assertEquals("广告位怎么收费？", text(thread, R.id.postDetail));
		assertEquals(View.GONE, thread.findViewById(R.id.editPriceBtn).getVisibility());
	}

	/**
	 * The user logged in asks the adder of the item id of type about it, as the item's page
	 * sends it (AddInteractionWS).
	 */
	static void ask(long adder, String type, String id, String detail) {
		// The parameters the item page sends, with the adder's id as a string. The endpoint's
		// reply is wrapped into a Message, and its what field must be YES for the message to count
		// as sent.
		Map<String, String> params = new HashMap<String, String>();
		params.put("item_id", id);
		params.put("item_type", type);
		params.put("detail", detail);
		params.put("msg_type", "msg");
		params.put("notification_user_id", "" + adder);
		Message msg = new Message();
		MsgWrapper.wrap(new AddInteractionWS().request(RuntimeEnvironment.getApplication(), params), msg);
		assertEquals(LesConst.YES, msg.what);
	}

	/**
	 * Clicks the order action id in row position of the orders list and confirms it.
	 */
	static void manage(ListView list, int position, int id) throws Exception {
		// Clicks the action, confirms it, then settles so that the list shows the result.
		clickRow(list, position, id);
		clickInDialog(R.id.actConfirm);
		StartApp.settle();
	}

	/**
	 * A post of the user logged in, as AddTweetActivity makes it; returns its id.
	 */
	static String post(String desc) throws Exception {
		// Category and content type are fixed, so only the description varies between posts.
		return TestUsers.ask("/tweets/additem", "cat", "2", "cont_type", "tweet", "desc", desc).getString("item_id");
	}

	/**
	 * The user logged in applies for the post id from its page, with note.
	 */
	static void apply(String id, String note) throws Exception {
		TweetActivity detail = open(TweetActivity.class, new Intent().putExtra("item_id", id));
		click(detail, R.id.applyBtn);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.noteInp)).setText(note);
		clickInDialog(R.id.applyPopup);
		StartApp.settle();
	}

	/**
	 * The orders tab of the app's main screen, its orders loaded.
	 */
	static MatchOrdersActivity orderTab() throws Exception {
		// setup creates, starts and resumes a new main screen. Settling after the launch and again
		// after the tab click lets the order list load before it is returned.
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		StartApp.settle();
		click(main, R.id.orderTab);
		StartApp.settle();
		return (MatchOrdersActivity) main.getCurrentActivity();
	}

	/**
	 * Sends text from a conversation screen and checks it was sent.
	 */
	static void send(Activity screen, String text) throws Exception {
		type(screen, R.id.interactionInp, text);
		click(screen, R.id.postInput);
		StartApp.settle();
		// Every send must end with the sent toast. A refused send fails here instead of later.
		assertEquals("已发送", toast());
	}

	static int rows(ListView list) {
		// A list shown with headers or footers wraps its adapter so that the count includes them.
		// For example, 3 records plus 1 footer gives 4 − 1 − 0 = 3 rows.
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}

	/**
	 * The record shown in row position of list (headers not counted).
	 */
	static JSONObject row(ListView list, int position) {
		// Position 0 is the first record even when a header comes before it.
		return (JSONObject) list.getAdapter().getItem(position + list.getHeaderViewsCount());
	}

	/**
	 * Clicks the view id in row position of list (headers not counted), as the list shows it.
	 */
	static void clickRow(ListView list, int position, int id) {
		// Clicks a newly built row view, not the one on screen, which is enough for the row's
		// click listeners.
		row(list, position, id).performClick();
	}

	/**
	 * The view id in row position of list (headers not counted), as the list shows it.
	 */
	static View row(ListView list, int position, int id) {
		// With no view to recycle, the adapter builds a new row. The row itself is returned when
		// its own id is the one asked for, since some rows carry the clickable id on their root.
		View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
		return row.getId() == id ? row : row.findViewById(id);
	}
}
