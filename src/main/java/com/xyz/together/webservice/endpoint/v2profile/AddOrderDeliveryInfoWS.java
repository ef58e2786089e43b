/*
 * Posts an order id and a delivery number, tagged with the current user's id, to the
 * updateorderdelno path under the web service root. It returns the response text from
 * UrlLinker.doPost, or null once any exception has been caught and printed.
 */
package com.xyz.together.webservice.endpoint.v2profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class AddOrderDeliveryInfoWS {

	/**
	 * Both strings are passed in unchanged, so the caller must format them. Nothing here checks or
	 * converts them.
	 */
	public String request(Context context, String orderId, String deliveryNo){
        String result=null;
        try {
            List pairs = new ArrayList();
            pairs.add(new BasicNameValuePair("order_id", orderId));
            pairs.add(new BasicNameValuePair("delivery_no", deliveryNo));
            // Every request in these endpoint classes adds log_ui the same way, by concatenating
            // the value from getUserId onto an empty string.
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/v2profile/updateorderdelno";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // This catch-all comes after the two specific catches. A failure anywhere in the try
            // block, such as a null user state, prints a trace and leaves result null.
            e1.printStackTrace();
        }
        return result;
    }
}
