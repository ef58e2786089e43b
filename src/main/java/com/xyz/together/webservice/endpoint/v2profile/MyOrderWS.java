/*
 * Requests one page from the orderitem path for a single order. It sends the fixed ot value, the
 * order id, the paging fields and the current user's id, and returns the response text, or null
 * after any exception.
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

public class MyOrderWS {

	public String request(Context context, String orderId, 
			int start, int limit){
        String result=null;
        try {
            List pairs = new ArrayList();
            
            // The value together is hard-coded. The same ot field and value are also sent by the
            // buyorders and sellorders requests.
            pairs.add(new BasicNameValuePair("ot", "together"));
            // A null orderId is sent as the text null, because of the empty-string concatenation.
            pairs.add(new BasicNameValuePair("order_id", "" + orderId));
            pairs.add(new BasicNameValuePair("s", "" + start));
            pairs.add(new BasicNameValuePair("l", "" + limit));
            pairs.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));

            // The path is orderitem, not the morderitems path used by the otherwise similar items
            // request.
            String url = LesConst.WEB_SERVICE_ROOT+ "/sh/v2profile/orderitem";

            result = UrlLinker.doPost(context, url, pairs, LesConst.UTF_8);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            // Every exception is caught, printed and turned into a null return.
            e1.printStackTrace();
        }
        return result;
    }
}
