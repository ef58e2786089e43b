/*
 * Fetches a page of an item's replies from /sh/community/itemreplies. It sends the item id, both
 * paging numbers and the current user id, and returns the raw response text or null on any
 * exception.
 */
package com.xyz.together.webservice.endpoint.community;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class ShowItemRepliesWS
{

	public String request(Context context, String iBizId, int startlimit, int endlimit)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( );
			// Unlike the photo request, iBizId is already a String here and is sent unchanged,
			// null included.
			nameValuePairs.add( new BasicNameValuePair( "pro_id", iBizId ) );
			// Paging values are sent unchecked as decimal text, so 0 and 10 become "0" and "10".
			nameValuePairs.add( new BasicNameValuePair( "s", startlimit+"" ) );
            nameValuePairs.add( new BasicNameValuePair( "l", endlimit+"" ) );
            nameValuePairs.add( new BasicNameValuePair( "log_ui", AppConst.userState.getUserId() + ""  ) ) ;
			
			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/itemreplies";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8 ); 

			return respStr;
			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every exception path returns null after printing the stack trace.
		return null;
		
	}
}
