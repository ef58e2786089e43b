/*
 * Asks the web service to remove one billboard item. request posts the item id, the
 * LesConst.SOURCE_FROM_ANDROID value under app, and the current user's id to the
 * v2profile/removebillboard path. It returns the reply of UrlLinker.doPost, or null after any
 * Exception.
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

public class RemoveItemWS {

    public RemoveItemWS() {

    }

    public String request(Context context, String itemId) {
        try {
            List list = new ArrayList();
            list.add(new BasicNameValuePair("item_id", itemId));
            // This is the only request here that adds the app pair.
            list.add(new BasicNameValuePair("app", LesConst.SOURCE_FROM_ANDROID));
            list.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/removebillboard", list, LesConst.UTF_8);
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
