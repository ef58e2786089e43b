/*
 * Requests one page from the /profile/myprofile path, sending only the paging fields and the
 * current user's id. It returns the response text, or null when any exception is caught.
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

public class ShowProfileWS {
	
    public String request(Context context, int start,int limit){
        String result=null;
        try {
            List pairs = new ArrayList();
            // With start 0 and limit 20, the request carries s=0 and l=20 as text.
            pairs.add(new BasicNameValuePair("s", ""+start));
            pairs.add(new BasicNameValuePair("l", ""+limit));
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

            // This path sits directly under the web service root, not under /sh/v2profile like the
            // other requests in this package.
            String url = LesConst.WEB_SERVICE_ROOT+ "/profile/myprofile";
            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // Failures of any Exception type end with a printed trace and a null return.
            e1.printStackTrace();
        }

        return result;
    }
}
