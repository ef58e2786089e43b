/*
 * Posts start, limit and the current user's id to the community/myitems path. It returns
 * UrlLinker.doPost's reply, or null after any Exception has been printed.
 */
package com.xyz.together.webservice.endpoint.profile.community;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class ShowProfileItemsWS {

    public ShowProfileItemsWS() {

    }

    /**
     * Unlike the long page values in the other paged requests here, start is an int, so s cannot
     * exceed Integer.MAX_VALUE. For example, start 20 with limit 10 is sent as s=20 and l=10.
     */
    public String request(Context context, int start, int limit) {
        try {
            List list = new ArrayList();
            list.add(new BasicNameValuePair("s", "" + start));
            list.add(new BasicNameValuePair("l", "" + limit));
            list.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/community/myitems", list, LesConst.UTF_8);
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
