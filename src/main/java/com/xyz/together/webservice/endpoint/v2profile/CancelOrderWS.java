/*
 * Posts an order id and the current user's id to the cancelorder path and returns the response
 * text from UrlLinker.doPost. It returns null if any exception is thrown along the way.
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

public class CancelOrderWS {

	public String request(Context context, String orderId){
        String result=null;
        try {
            List pairs = new ArrayList();
            // Concatenating with an empty string means a null orderId is sent as the text null
            // rather than as a null value.
            pairs.add(new BasicNameValuePair("order_id", "" + orderId));
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/v2profile/cancelorder";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // Because result is assigned only on the last statement of the try block, any caught
            // failure leaves it null.
            e1.printStackTrace();
        }
        return result;
    }
}
