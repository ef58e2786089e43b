/*
 * Posts a message form to WEB_SERVICE_ROOT plus /sh/answer_msg, with msg_id when present plus
 * msg_type, to_id, detail and log_ui, and returns the response text, or null when an exception was
 * caught and printed.
 */
package com.xyz.together.webservice.endpoint.profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SendMsgWS {

	public SendMsgWS() {

	}

	public String request(Context ctx, String msgId, String msgType,
			String toId, String detail) {

		try {
			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// Only a null msgId leaves the field out; an empty string is still sent, and msgType,
			// toId and detail are added unchecked.
			if (null != msgId) {
				nvPairs.add(new BasicNameValuePair("msg_id", msgId));
			}
			nvPairs.add(new BasicNameValuePair("msg_type", msgType));
			nvPairs.add(new BasicNameValuePair("to_id", toId));
			nvPairs.add(new BasicNameValuePair("detail", detail));
			nvPairs.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/answer_msg";
			String json = UrlLinker.doPost(ctx, url, nvPairs, LesConst.UTF_8);
			return json;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
