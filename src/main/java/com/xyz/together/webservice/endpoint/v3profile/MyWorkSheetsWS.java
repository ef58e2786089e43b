/*
 * Requests one page from the myv3worksheetlist path. It adds an item type and an item subtype only
 * when each is present, then the paging fields and the current user's id. It returns the response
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

public class MyWorkSheetsWS {

	public String request(Context context, String itemType, String itemSubtype,
			long start, int limit){
        String result=null;
        try {
            List pairs = new ArrayList();
            
            // Each filter is checked on its own, so a subtype can be sent without a type and the
            // reverse.
            if(!Utils.isNullOrEmpty(itemType)) {
            	pairs.add(new BasicNameValuePair("item_type", itemType));
            }
            
            // item_subtype is added only when Utils.isNullOrEmpty returns false for itemSubtype.
            if(!Utils.isNullOrEmpty(itemSubtype)) {
            	pairs.add(new BasicNameValuePair("item_subtype", itemSubtype));
            }
            
            // No session_id is added here, unlike the myv3allshorders request.
            pairs.add(new BasicNameValuePair("s", "" + start));
            pairs.add(new BasicNameValuePair("l", "" + limit));
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/myv3worksheetlist";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // Failures of any Exception type, including a null user state, end with a printed
            // trace and a null return.
            e1.printStackTrace();
        }
        return result;
    }
}
