/*
 * Fetches one page of billboard items for the current user. request sends page as s, fetchNum as l
 * and the user id as log_ui to the v2profile/mybillboards path. It returns the reply of
 * UrlLinker.doPost, or null if any Exception is caught.
 */
package com.xyz.together.webservice.endpoint.profile.billboard;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class MyItemsWS {

    public MyItemsWS() {

    }

    public String request(Context context, long page, int fetchNum) {
        try {
            List list = new ArrayList();
            // Both numbers become decimal text through string concatenation, so page 2 with
            // fetchNum 20 is sent as s=2 and l=20.
            list.add(new BasicNameValuePair("s", "" + page));
            list.add(new BasicNameValuePair("l", "" + fetchNum));
            list.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/mybillboards", list, LesConst.UTF_8);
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
