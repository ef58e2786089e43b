/*
 * Searches circles by posting an optional item id, keyword and sort, plus both paging numbers, to
 * /sh/appcircle. It returns the raw response text, or null if any exception is thrown on the way.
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

public class SearchCircleWS
{

	public String request(Context context, String queryItemId, String queryString, String sortMethod, int startlimit, int endlimit)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( );
			
			// item_id is skipped only when null, so an empty string is still sent. The keyword
			// below is added only when Utils.isNullOrEmpty returns false.
			if( queryItemId != null )	nameValuePairs.add( new BasicNameValuePair("item_id", queryItemId ) );
			if( Utils.isNullOrEmpty(queryString) == false ) nameValuePairs.add( new BasicNameValuePair("k", queryString ) );

			if( sortMethod != null )	nameValuePairs.add( new BasicNameValuePair("sort", sortMethod ) );
			// Both paging values are always sent and never checked, so startlimit 0 and endlimit
			// 20 go out as "0" and "20".
			nameValuePairs.add( new BasicNameValuePair("s", startlimit+"") );
			nameValuePairs.add( new BasicNameValuePair("l", endlimit+"") );

			
			String respStr = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT+"/sh/appcircle", nameValuePairs, LesConst.UTF_8 ); 
			return respStr;
			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null here means the request failed; the caught exception is only printed.
		return null;
		
	}
}
