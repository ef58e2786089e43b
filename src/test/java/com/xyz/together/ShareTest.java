package com.xyz.together;

import static com.xyz.together.Screens.click;
import static com.xyz.together.Screens.next;
import static com.xyz.together.Screens.text;
import static com.xyz.together.Screens.toast;
import static com.xyz.together.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.stub.StartApp;
import com.xyz.together.taste.TasteActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 30: a taste's share panel reaches the WeChat and QQ stand-ins (neither app is installed)
 * and writes a mail, which MailSender sends to each recipient through the SMTP server of the
 * configuration (a MailBox here).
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
		TasteActivity taste = Robolectric.buildActivity(TasteActivity.class,
				new Intent().putExtra("item_id", addTaste("tea notes"))).setup().get();
		StartApp.settle();
		click(taste, R.id.shareNowBox);
		Dialog panel = ShadowDialog.getLatestDialog();
		panel.findViewById(R.id.weixinBtn).performClick();
		assertEquals("你还没有安装微信", toast());
		panel.findViewById(R.id.qqBtn).performClick();
		StartApp.settle();
		assertEquals("分享失败", toast());
		assertFalse(panel.isShowing());

		click(taste, R.id.shareNowBox);
		ShadowDialog.getLatestDialog().findViewById(R.id.emailBtn).performClick();
		WriteEmailActivity write = next(WriteEmailActivity.class);
		assertEquals("tea notes", text(write, R.id.inp3));
		try (MailBox box = new MailBox()) {
			click(write, R.id.submit);
			StartApp.settle();
			assertTrue(box.mails().isEmpty());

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
			assertEquals("a <b>good</b> read", mails.get(1).getContent().toString().trim());
		}
	}

	/**
	 * A taste of the user logged in, titled title, kept by the web service as AddTasteActivity
	 * saves one; returns its id.
	 */
	private static String addTaste(String title) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("link_type", "1");
		form.put("outer_link", "http://127.0.0.1:18080/pages/tea");
		form.put("item_title", title);
		form.put("item_desc", "about tea");
		form.put("categories", "1");
		android.os.Message msg = new android.os.Message();
		MsgWrapper.wrap(new RequestWS().request(RuntimeEnvironment.getApplication(), form,
				LesConst.WEB_SERVICE_ROOT + "/profile/taste/savetaste"), msg);
		return msg.getData().getString("item_id");
	}
}
