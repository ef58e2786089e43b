/*
 * Posts a community item id to the community/edititem path. request adds pro_id only when itemId
 * passes the Utils.isNullOrEmpty check, and it always adds the user id. It returns
 * UrlLinker.doPost's reply, or null after any Exception.
 */
package com.xyz.together.webservice.endpoint.profile.community;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class EditItemWS {

    public EditItemWS() {

    }

    public String request(Context context, String itemId) {
        try {
            List list = new ArrayList();
            // When Utils.isNullOrEmpty returns true, the post is still made, with log_ui as its
            // only pair.
            if (Utils.isNullOrEmpty(itemId) == false) {
                list.add(new BasicNameValuePair("pro_id", "" + itemId));
            }
            list.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/community/edititem", list, LesConst.UTF_8);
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
