/*
 * Requests one page of items for a given order from the morderitems path, sending the order id,
 * paging fields and the current user's id. It returns the response text, or null once any
 * exception has been caught and printed.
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

public class MyOrderItemsWS {

	public String request(Context context, String orderId, 
			int start, int limit){
        String result=null;
        try {
            List pairs = new ArrayList();
            // A null orderId becomes the text null through string concatenation.
            pairs.add(new BasicNameValuePair("order_id", "" + orderId));
            pairs.add(new BasicNameValuePair("s", "" + start));
            pairs.add(new BasicNameValuePair("l", "" + limit));
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/v2profile/morderitems";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // A caught failure of any kind returns null, so callers must check for null before
            // using the response.
            e1.printStackTrace();
        }
        return result;
    }
}
