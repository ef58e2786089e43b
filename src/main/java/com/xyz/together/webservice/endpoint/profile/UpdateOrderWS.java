/*
 * Sends an order status change to the web service. request posts the order id, the new status and
 * the current user's id as form pairs to the udporder path under LesConst.WEB_SERVICE_ROOT. It
 * returns whatever UrlLinker.doPost returns, or null after any Exception.
 */
package com.xyz.together.webservice.endpoint.profile;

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

    public UpdateOrderWS() {

    }

    public String request(Context context, String order_id, String order_status) {
        try {
            List list = new ArrayList();
            list.add(new BasicNameValuePair("order_id", order_id));
            list.add(new BasicNameValuePair("order_status", order_status));
            // The user id is read from the shared AppConst.userState each time request runs, so
            // the post carries whoever is signed in at that moment.
            list.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/udporder", list, LesConst.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // This also takes every other Exception, so any failure while building or posting the
            // request is printed and ends in the null below.
            e.printStackTrace();
        }
        return null;
    }

}
