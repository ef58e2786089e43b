/*
 * Requests a page from the buyorders path. The caller's filter map is turned into name-value
 * pairs, then the optional session id, the fixed ot value, the paging fields s and l, and the user
 * id are appended. The combined list goes to UrlLinker.doPost. The response text is returned, or
 * null after any exception.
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

public class BoughtOrdersWS {
	
	public String request(
			Context context, Map<String, String> params, 
			long start, int limit){
        String result=null;
        try {
            List pairs = new ArrayList();
            // A null or empty map adds nothing. Otherwise each entry becomes one pair, in the
            // map's iteration order. A key that matches a field added below, such as s or l, is
            // sent twice, with the caller's value first.
            if (params != null && params.size() > 0) {
                for (String key : params.keySet()) {
                	String value = params.get(key);
                	pairs.add(new BasicNameValuePair(key, value));
                }
            }
			
            String sessionId = AppConst.userState.getSessionId();
            // With no session the session_id field is left out entirely rather than sent empty.
            if(sessionId != null) {
        		pairs.add(new BasicNameValuePair("session_id", sessionId));
        	}
            pairs.add(new BasicNameValuePair("ot", "together"));
            // Paging values go out as decimal text, so start 40 and limit 20 become s=40 and l=20.
            pairs.add(new BasicNameValuePair("s", "" + start));
            pairs.add(new BasicNameValuePair("l", "" + limit));
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/v2profile/buyorders";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // Any exception, including a null user state, is printed and the method returns null.
            e1.printStackTrace();
        }
        return result;
    }
}
