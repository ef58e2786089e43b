/*
 * Requests one page from the myv3allshorders path. It sends the session id when present, an
 * optional order type filter, the paging fields and the current user's id. It returns the response
 * text, or null after any caught exception.
 */
package com.xyz.together.webservice.endpoint.v3profile;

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

public class MyOrdersWS {

	public String request(Context context, String orderType,
			long start, int limit){
        String result=null;
        try {
            List pairs = new ArrayList();
            
            String sessionId = AppConst.userState.getSessionId();
            // With no session the field is omitted rather than sent empty.
            if(sessionId != null) {
        		pairs.add(new BasicNameValuePair("session_id", sessionId));
        	}

            // order_type is added only when Utils.isNullOrEmpty returns false for orderType.
            // Otherwise the request has no order_type field at all.
            if(!Utils.isNullOrEmpty(orderType)) {
            	pairs.add(new BasicNameValuePair("order_type", orderType));
            }
            
            // Unlike the v2 order lists, this request sends no ot field.
            pairs.add(new BasicNameValuePair("s", "" + start));
            pairs.add(new BasicNameValuePair("l", "" + limit));
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/myv3allshorders";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // Any exception is printed and the method returns null.
            e1.printStackTrace();
        }
        return result;
    }
}
