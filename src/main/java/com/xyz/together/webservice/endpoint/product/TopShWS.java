/*
 * Sends a product id and the value pc to the /sh/topitem service with the current user's id. It
 * returns the unparsed reply, or null if an exception is caught.
 */
package com.xyz.together.webservice.endpoint.product;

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

public class TopShWS {

	public TopShWS() {
	}

	public String request(Context ctx, String pro_id, String pc) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Both arguments are already strings, so appending an empty string changes nothing,
			// except that a null pro_id or pc is posted as the four letters null.
			nameValuePairs.add(new BasicNameValuePair("pro_id", pro_id + ""));
			nameValuePairs.add(new BasicNameValuePair("pc", pc + ""));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/topitem";

			result = UrlLinker.doPost(ctx, url, nameValuePairs, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
