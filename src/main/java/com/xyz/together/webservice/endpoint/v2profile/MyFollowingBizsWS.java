/*
 * Requests one page from the myfollowingbizs path, sending only the paging fields and the current
 * user's id. It returns the response text, or null after any exception.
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

public class MyFollowingBizsWS {

	public String request(Context context,
    		long start, int limit){
        String result=null;
        try {
        	List pairs = new ArrayList();
            pairs.add(new BasicNameValuePair("s", "" + start));
            pairs.add(new BasicNameValuePair("l", "" + limit));
            // No session_id is added here, unlike the buyorders and sellorders requests.
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/v2profile/myfollowingbizs";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // Errors that are not Exceptions are not caught here and still propagate to the
            // caller.
            e1.printStackTrace();
        }
        return result;
    }
}
