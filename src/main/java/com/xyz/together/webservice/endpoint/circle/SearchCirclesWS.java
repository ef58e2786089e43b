/*
 * Lists circles through /ws/listappcircles, returning the raw response text or null on any
 * exception. Only the filters the caller filled in are sent, together with a fixed app value and
 * both paging numbers.
 */
package com.xyz.together.webservice.endpoint.circle;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SearchCirclesWS
{

	public String request(Context context, String isPopular, String itemList, long parentId, String queryString, String sortMethod, int startlimit, int endlimit)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( );
			// Each of these four string filters is added only when Utils.isNullOrEmpty returns
			// false, so a caller passes null or "" to leave a filter out.
			if( Utils.isNullOrEmpty(isPopular) == false ) nameValuePairs.add( new BasicNameValuePair( "is_popular", isPopular ) );
			if( Utils.isNullOrEmpty(itemList) == false ) nameValuePairs.add( new BasicNameValuePair( "item_list", itemList ) );
			if( Utils.isNullOrEmpty(queryString) == false ) nameValuePairs.add( new BasicNameValuePair( "k", queryString ) );
			if( Utils.isNullOrEmpty(sortMethod) == false ) nameValuePairs.add( new BasicNameValuePair( "sort", sortMethod ) );
			// Zero means no parent filter: parentId 0 sends nothing, while 7 sends parent_id "7".
			if( parentId != 0L )	nameValuePairs.add( new BasicNameValuePair("parent_id", parentId+"" ) );
			// The app value here is the literal "sh", not the LesConst.SOURCE_FROM_ANDROID used by
			// several community endpoints.
			nameValuePairs.add( new BasicNameValuePair("app", "sh" ) );
			nameValuePairs.add( new BasicNameValuePair("s", startlimit+"") );
			nameValuePairs.add( new BasicNameValuePair("l", endlimit+"") );

			
			String serviceUrl = LesConst.WEB_SERVICE_ROOT+"/ws/listappcircles";
			String respStr = UrlLinker.doPost(context, serviceUrl, nameValuePairs, LesConst.UTF_8 ); 

			return respStr;
			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every exception path ends here, so callers must check for null before reading a
		// response.
		return null;
		
	}
}
