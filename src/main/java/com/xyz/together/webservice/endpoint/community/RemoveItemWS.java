/*
 * Asks /sh/community/removeitem to remove a whole item and returns the raw response text, or null
 * on any exception. The request carries the item id, the Android source marker and the current
 * user id.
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

public class RemoveItemWS
{

	public String request(Context context, String sItemId)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( );
			// The item id goes under "item_id" here, whereas the photo removal request sends its
			// item id under "pro_id".
			nameValuePairs.add( new BasicNameValuePair( "item_id", sItemId ) );
			nameValuePairs.add( new BasicNameValuePair( "app", LesConst.SOURCE_FROM_ANDROID ) );
			// The user id is read from the shared AppConst.userState at call time.
			nameValuePairs.add( new BasicNameValuePair( "log_ui", AppConst.userState.getUserId() + ""  ) ) ;
			
			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/removeitem";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8 ); 

			return respStr;
			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every failure path ends here after printing its exception.
		return null;
		
	}
}
