/*
 * Sets an item's video link by posting the item id, the link and the current user id to
 * /sh/community/updateitemvideo. It returns the raw response text, or null if building or posting
 * the request throws.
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

public class UpdateItemVideoWS
{

	public String request(Context context, String sItemId, String vidLink)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( );
			nameValuePairs.add( new BasicNameValuePair( "pro_id", sItemId ) );
			// The link is sent under video_url without any format or empty check, so null or ""
			// pass straight through.
			nameValuePairs.add( new BasicNameValuePair( "video_url", vidLink ) );
			// The user id comes from the shared AppConst.userState, not from the caller.
			nameValuePairs.add( new BasicNameValuePair( "log_ui", AppConst.userState.getUserId() + ""  ) ) ;
			
			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/updateitemvideo";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8 ); 

			return respStr;
			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every exception path ends here after printing its stack trace.
		return null;
		
	}
}
