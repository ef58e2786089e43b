/*
 * Requests a page from the sellorders path. It builds the same fields, in the same order, as the
 * buyorders request: caller filters first, then the optional session id, ot, the paging fields and
 * the user id. It returns the response text, or null after any exception.
 */
package com.xyz.together.webservice.endpoint.v2profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SoldOrdersWS {
	
	public String request(
			Context context, Map<String, String> params, 
			long start, int limit){
        String result=null;
        try {
            List pairs = new ArrayList();
            // A null or empty map contributes no pairs. Each entry is added in the map's iteration
            // order, so a HashMap gives no fixed order.
            if (params != null && params.size() > 0) {
                for (String key : params.keySet()) {
                	// A caller key equal to one added below, such as l, is sent twice, with the
                	// caller's value placed first.
                	String value = params.get(key);
                	pairs.add(new BasicNameValuePair(key, value));
                }
            }
			
            String sessionId = AppConst.userState.getSessionId();
            // session_id is added only when getSessionId returns non-null. Nothing is sent for a
            // missing session.
            if(sessionId != null) {
        		pairs.add(new BasicNameValuePair("session_id", sessionId));
        	}
            pairs.add(new BasicNameValuePair("ot", "together"));
            pairs.add(new BasicNameValuePair("s", "" + start));
            pairs.add(new BasicNameValuePair("l", "" + limit));
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/v2profile/sellorders";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // A null user state or any other exception inside the try block results in null.
            e1.printStackTrace();
        }
        return result;
    }
}
