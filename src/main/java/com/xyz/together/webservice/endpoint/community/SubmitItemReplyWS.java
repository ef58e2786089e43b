/*
 * Posts a reply to an item at /sh/community/postreply and returns the raw response text, or null
 * on any exception. The request carries the item id, the reply text, the Android source marker and
 * the current user id.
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

public class SubmitItemReplyWS
{

	public String request(Context context, String sItemId, String sDescription)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( );
			nameValuePairs.add( new BasicNameValuePair( "pro_id", sItemId ) );
			// The reply text is added as given, with no length or empty check. LesConst.UTF_8 is
			// handed to UrlLinker.doPost as its charset argument.
			nameValuePairs.add( new BasicNameValuePair( "d", sDescription ) );
			nameValuePairs.add( new BasicNameValuePair( "app", LesConst.SOURCE_FROM_ANDROID ) );
			// The author id comes from the shared AppConst.userState at call time.
			nameValuePairs.add( new BasicNameValuePair( "log_ui", AppConst.userState.getUserId() + ""  ) ) ;
			
			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/postreply";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8 ); 

			return respStr;
			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Callers must treat null as a failed post.
		return null;
		
	}
}
