/*
 * Posts a product id and a video URL to the /sh/udp_sh_video service along with the current user's
 * id. It returns the reply text, or null when an exception is caught.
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

public class UpdateProductVideoWS {

	public UpdateProductVideoWS() {
	}

	public String request(Context ctx, String pro_id, String video_url) {
		String result = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("pro_id", pro_id));
			// video_url is forwarded as given. This class checks neither that it is non-empty nor
			// that it is a well-formed URL.
			nameValuePairs.add(new BasicNameValuePair("video_url", video_url));
			nameValuePairs.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));

			String url = LesConst.WEB_SERVICE_ROOT + "/sh/udp_sh_video";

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
