/*
 * Fetches a page from the mybrokerlist path, optionally narrowed by business type and subtype. The
 * two filter pairs are added only when present. The paging values and the user id follow, and the
 * list is posted. The reply of UrlLinker.doPost is returned, or null after any Exception.
 */
package com.xyz.together.webservice.endpoint.profile.broker;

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

public class MyBrokersWS {

    public MyBrokersWS() {

    }

    public String request(Context context, String bizType, String bizSubtype, long pageStart, int fetchNum) {
        try {
            List list = new ArrayList();
            // Each filter pair is added only when Utils.isNullOrEmpty returns false. A value that
            // this check rejects leaves its key out of the request entirely instead of sending it
            // blank.
            if (Utils.isNullOrEmpty(bizType) == false) {
                list.add(new BasicNameValuePair("biz_type", "" + bizType));
            }
            if (Utils.isNullOrEmpty(bizSubtype) == false) {
                list.add(new BasicNameValuePair("biz_subtype", "" + bizSubtype));
            }
            // pageStart is sent as s and fetchNum as l, the same keys the other paged requests
            // here use.
            list.add(new BasicNameValuePair("s", "" + pageStart));
            list.add(new BasicNameValuePair("l", "" + fetchNum));
            list.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/mybrokerlist", list, LesConst.UTF_8);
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
