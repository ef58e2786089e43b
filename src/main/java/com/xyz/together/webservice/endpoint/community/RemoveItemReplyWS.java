/*
 * Asks /sh/community/removereply to remove one reply and returns the raw response text, or null on
 * any exception. The request carries the reply id, the Android source marker and the current user
 * id.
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

public class RemoveItemReplyWS
{

	public String request(Context context, String sReplyId)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( );
			// The reply is identified only by its own id under "rid"; no item id is sent with it.
			nameValuePairs.add( new BasicNameValuePair( "rid", sReplyId ) );
			nameValuePairs.add( new BasicNameValuePair( "app", LesConst.SOURCE_FROM_ANDROID ) );
			// The user id comes from the shared AppConst.userState, not from the caller.
			nameValuePairs.add( new BasicNameValuePair( "log_ui", AppConst.userState.getUserId() + ""  ) ) ;
			
			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/removereply";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8 ); 

			return respStr;
			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null here means the request failed; callers get no detail beyond the printed stack
		// trace.
		return null;
		
	}
}
