/*
 * Requests a page from the myfollowingbrokers path. request sends pageStart as s, fetchNum as l
 * and the current user's id as log_ui. It returns the reply of UrlLinker.doPost, or null after any
 * Exception.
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

public class MyFollowingBrokersWS {

    /**
     * Unlike MyBrokersWS, this request sends no filters, and only the two numbers set the page.
     * For example, pageStart 0 and fetchNum 10 are sent as s=0 and l=10.
     */
    public String request(Context context,  long pageStart, int fetchNum) {
        try {
            List list = new ArrayList();
            list.add(new BasicNameValuePair("s", "" + pageStart));
            list.add(new BasicNameValuePair("l", "" + fetchNum));
            list.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/myfollowingbrokers", list, LesConst.UTF_8);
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
