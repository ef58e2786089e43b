/*
 * Requests the mybroker data for one business id. request sends bizId as biz_id and the current
 * user's id as log_ui, then returns UrlLinker.doPost's reply, or null when an Exception is caught.
 */
package com.xyz.together.webservice.endpoint.profile.broker;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class MyBrokerWS {

    /**
     * The class declares no constructor, so the default no-argument one is used, and request keeps
     * no state between calls.
     */
    public String request(Context context, long bizId) {
        try {
            List list = new ArrayList();
            list.add(new BasicNameValuePair("biz_id", "" + bizId));
            list.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/mybroker", list, LesConst.UTF_8);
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
