/*
 * Posts a profile update to the _upd_uinfo path under LesConst.WEB_SERVICE_ROOT. request takes
 * sixteen profile values and adds each one as a form pair under its short key, then appends the
 * current user's id as log_ui. The list goes to UrlLinker.doPost with LesConst.UTF_8, and its
 * reply is returned as a String, or null if any Exception is caught.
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

public class UpdateUserInfoWS {

    public UpdateUserInfoWS() {

    }

    public String request(Context context, String nn, String rn, String gend, String pid, String cid, int g,
                          String h, String f, String fm, String fmi, String tags, String prof, String ski, String tel, String qq, String wx) {
        try {
            List list = new ArrayList();
            list.add(new BasicNameValuePair("nn", nn));
            list.add(new BasicNameValuePair("rn", rn));
            // The gend argument is sent under the key s, not under its own name.
            list.add(new BasicNameValuePair("s", gend));
            list.add(new BasicNameValuePair("pid", pid));
            list.add(new BasicNameValuePair("cid", cid));
            // g is the only int argument, and appending "" turns it into decimal text, so 3 is
            // sent as "3".
            list.add(new BasicNameValuePair("g", g + ""));
            list.add(new BasicNameValuePair("h", h));
            list.add(new BasicNameValuePair("f", f));
            list.add(new BasicNameValuePair("fm", fm));
            list.add(new BasicNameValuePair("fmi", fmi));
            list.add(new BasicNameValuePair("tags", tags));
            list.add(new BasicNameValuePair("prof", prof));
            list.add(new BasicNameValuePair("ski", ski));
            list.add(new BasicNameValuePair("tel", tel));
            list.add(new BasicNameValuePair("qq", qq));
            list.add(new BasicNameValuePair("wx", wx));
            // log_ui is added after every profile field. Its value is read from the shared
            // AppConst.userState at call time.
            list.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/_upd_uinfo", list, LesConst.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line is reached only after one of the catches above has printed its stack trace, so
        // a null reply marks an update that failed on the client side.
        return null;
    }
}
