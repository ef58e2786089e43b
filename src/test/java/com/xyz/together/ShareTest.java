package com.xyz.together;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.xyz.stub.StartApp;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.taste.TasteActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A taste's share panel reaches the WeChat and QQ stand-ins (neither app is installed)
 * and writes a mail, which MailSender sends to each recipient through the SMTP server of the
 * configuration (a MailBox here); a post is shared by email through the web service and its poster
 * reported; a related product is reported from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Before
	public void setUp() throws Exception {
		TestUsers.freshStart();
	}

	@Test
	public void tasteIsSharedByMail() throws Exception {
		TestUsers.logIn("gus");
		// The taste is saved through the web service with the title tea notes, and the item_id of
		// the reply opens TasteActivity.
		TasteActivity taste = Robolectric.buildActivity(TasteActivity.class,
				new Intent().putExtra("item_id", TestUsers.ask("/profile/taste/savetaste",
						"link_type", "1", "item_title", "tea notes").getString("item_id"))).setup().get();
		StartApp.settle();
		click(taste, R.id.shareNowBox);
		Dialog panel = ShadowDialog.getLatestDialog();
		// The WeChat button answers at once, without StartApp.settle; the QQ one only after the
		// settle.
		panel.findViewById(R.id.weixinBtn).performClick();
		assertEquals("你还没有安装微信", toast());
		panel.findViewById(R.id.qqBtn).performClick();
		StartApp.settle();
		assertEquals("分享失败", toast());
		assertFalse(panel.isShowing());

		// The panel closed after the QQ attempt, so it is opened again for the email button.
		click(taste, R.id.shareNowBox);
		ShadowDialog.getLatestDialog().findViewById(R.id.emailBtn).performClick();
		WriteEmailActivity write = next(WriteEmailActivity.class);
		// The taste title is filled in here and later becomes each mail's subject.
		assertEquals("tea notes", text(write, R.id.inp3));
		// The MailBox is closed when the block ends, after the mails are read.
		try (MailBox box = new MailBox()) {
			click(write, R.id.submit);
			StartApp.settle();
			// With no recipient, nothing reaches the box.
			assertTrue(box.mails().isEmpty());

			// The two spaces between the addresses still give two recipients, and one mail goes to
			// each, so the second mail is bo's.
			type(write, R.id.inp1, "amy@example.com  bo@example.com");
			type(write, R.id.inp4, "a <b>good</b> read");
			click(write, R.id.submit);
			StartApp.settle();
			assertEquals("发送成功", toast());
			assertTrue(write.isFinishing());
			List<MimeMessage> mails = box.mails();
			assertEquals(2, mails.size());
			assertEquals("bo@example.com", mails.get(1).getAllRecipients()[0].toString());
			assertEquals("tea notes", mails.get(1).getSubject());
			// The body keeps its tags as typed; trim drops the whitespace around the content.
			assertEquals("a <b>good</b> read", mails.get(1).getContent().toString().trim());
		}
	}

	@Test
	public void postIsSharedByEmailAndItsPosterReported() throws Exception {
		// hal's id is kept to check later that the report names the poster.
		long hal = TestUsers.logIn("hal");
		String post = TestUsers.ask("/tweets/additem", "desc", "old piano", "cat", "2", "cont_type", "tweet")
				.getString("item_id");
		// ivy is now the logged-in user and views hal's post.
		TestUsers.logIn("ivy");
		TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, new Intent().putExtra("item_id", post))
				.setup().get();
		StartApp.settle();
		click(tweet, R.id.settingsBox);
		ShadowDialog.getLatestDialog().findViewById(R.id.emailBtn).performClick();
		ShareByEmailActivity mail = next(ShareByEmailActivity.class);
		assertEquals("old piano", text(mail, R.id.inp3));
		// No recipient is refused at once, with no StartApp.settle.
		click(mail, R.id.submit);
		assertEquals("请填写收件人", toast());
		type(mail, R.id.inp1, "amy@example.com bo@example.com");
		type(mail, R.id.inp2, "cy@example.com");
		click(mail, R.id.submit);
		StartApp.settle();
		assertEquals("已发送", toast());
		assertTrue(mail.isFinishing());

		click(tweet, R.id.posterPhoto);
		UserHomeActivity poster = next(UserHomeActivity.class);
		StartApp.settle();
		click(poster, R.id.reportBtn);
		FlagActivity flag = next(FlagActivity.class);
		// The report screen carries the poster's id as a string in item_id.
		assertEquals("" + hal, flag.getIntent().getStringExtra("item_id"));
		click(flag, R.id.saveBtn);
		assertEquals("请输入举报理由", toast());
		type(flag, R.id.flagDesc, "sells fakes");
		click(flag, R.id.saveBtn);
		StartApp.settle();
		assertEquals("提交成功", toast());
		assertTrue(flag.isFinishing());
	}

	@Test
	public void aProductIsReportedFromItsMenu() throws Exception {
		TestUsers.logIn("jon");
		String lamp = product("旧台灯");
		// A second product of jon's; only the first is opened.
		product("台灯罩");
		TestUsers.logIn("kim");
		ProductActivity page = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("pro_id", lamp))
				.setup().get();
		StartApp.settle();
		// The menu dialog's report entry opens a second dialog of reasons, now the latest. Picking
		// opt4 sends the report and closes it.
		click(page, R.id.itemOpt0);
		ShadowDialog.getLatestDialog().findViewById(R.id.optReportBox).performClick();
		Dialog reasons = ShadowDialog.getLatestDialog();
		reasons.findViewById(R.id.opt4).performClick();
		StartApp.settle();
		assertEquals("举报已提交，我们会尽快处理", toast());
		assertFalse(reasons.isShowing());
	}

	/**
	 * A product of the user logged in, for sale in category 3, as AddProductActivity makes it;
	 * returns its id.
	 */
	private static String product(String title) throws Exception {
		// prices is a JSON string with p 20 and an empty pu.
		return TestUsers.ask("/app/additem", "title", title, "cat", "3", "product_type", "tx", "item_type", "sell",
				"prices", "{\"p\":\"20\",\"pu\":\"\"}").getString("item_id");
	}
}
