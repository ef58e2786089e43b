/*
 * Asks /sh/community/removeitemphoto to remove one photo of an item, picked by the item id and the
 * photo's position. The request also carries the Android source marker and the current user id,
 * and the method returns the raw response or null on any exception.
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

public class RemoveItemPhotoWS
{

	public String request(Context context, String sItemId,  int iRelativePosition)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( );
			nameValuePairs.add( new BasicNameValuePair( "pro_id", sItemId ) );
			// The position is sent as decimal text, so 2 becomes "2". No range check is made here,
			// so zero or negative values are passed on unchanged.
			nameValuePairs.add( new BasicNameValuePair( "pos", iRelativePosition + "" ) );
			nameValuePairs.add( new BasicNameValuePair( "app", LesConst.SOURCE_FROM_ANDROID ) );
			nameValuePairs.add( new BasicNameValuePair( "log_ui", AppConst.userState.getUserId() + ""  ) ) ;
			
			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/sh/community/removeitemphoto";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8 ); 

			return respStr;
			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every failure path returns null after printing its exception.
		return null;
		
	}
}
