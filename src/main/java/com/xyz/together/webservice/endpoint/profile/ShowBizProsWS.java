/*
 * Requests /sh/v2bizproducts under WEB_SERVICE_ROOT with biz_id, the paging fields s and l and the
 * user's log_ui in a UTF-8 form post, returning the unparsed response or null when an exception is
 * caught.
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

public class ShowBizProsWS {

	public ShowBizProsWS() {

	}

	public String request(Context ctx, long bizId, int s, int l) {
		try {

			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			// bizId is a long and s an int, and each becomes decimal text, so bizId = 1005 is
			// posted as "1005".
			nvPairs.add(new BasicNameValuePair("biz_id", bizId + ""));
			nvPairs.add(new BasicNameValuePair("s", s + ""));
			nvPairs.add(new BasicNameValuePair("l", l + ""));
			nvPairs.add(new BasicNameValuePair("log_ui",
					AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2bizproducts";
			String respStr = UrlLinker
					.doPost(ctx, url, nvPairs, LesConst.UTF_8);

			return respStr;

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
