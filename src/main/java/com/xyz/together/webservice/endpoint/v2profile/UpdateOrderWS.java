/*
 * Posts an order id and a new order status, together with the current user's id, to the udporder
 * path. It returns the response text, or null after any exception.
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

public class UpdateOrderWS {

	public String request(Context context, String orderId, String orderStatus){
        String result=null;
        try {
            List pairs = new ArrayList();
            // orderId and orderStatus are passed as given, without the empty-string concatenation
            // used in the cancel and item requests, so a null stays null here.
            pairs.add(new BasicNameValuePair("order_id", orderId));
            pairs.add(new BasicNameValuePair("order_status", orderStatus));
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/v2profile/udporder";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // result is non-null only when UrlLinker.doPost returned without throwing.
        return result;
    }
}
