/*
 * Lets a signed-in user view, add and remove interest tags shown in a grid. Each network call runs
 * on its own background thread: PullThread loads the list, and an anonymous thread handles each
 * add or remove. Each thread fills a Message through MsgWrapper and sends it to one of three
 * handlers, which update the UI or report the error. The shown list lives in the adapter's
 * JSONArray. parseResult builds it from the server list, updateNewData puts an added item in
 * front, and updateRemoveData filters a removed one out. The first load only starts when
 * AppConst.userState reports a logged-in user.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TagAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterestSettingsActivity extends ActivityBase {
	private final Context context = this;
	private RelativeLayout backBtnBoxView;	
	//loadable box
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	//interested in 
	private EditText interestedInInpView;
	private TextView addInterestedInView;
	private GridView interestedInGridView;
	/**
	 * Created on the first delete request and reused for later ones.
	 */
	private CommonDialog delComfirmDialogView;
	private Handler respHandler;
	private Handler postHandler;
	private Handler removeHandler;
	/**
	 * Stays null until a non-empty list is loaded or the first tag is added; updateNewData checks
	 * for null to decide whether it must create the adapter.
	 */
	TagAdapter adapter = null;
	
	/**
	 * Binds the views and listeners, then builds the handlers that receive the results of the
	 * load, add and remove threads.
	 */
	@Override    
	public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
	        setContentView(R.layout.activity_profile_interest_settings);
	        
	        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
	        backBtnBoxView.setOnClickListener(activityListener);
	        
	        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
	        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
	        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
			shutAdsBtnView.setOnClickListener(rootActivityListener);
	        
	        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
	        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
	        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
	        refreshBtnView.setOnClickListener(activityListener);
	        
	       //interested in 
			interestedInInpView = (EditText) findViewById(R.id.interestedInInp);
			addInterestedInView = (TextView) findViewById(R.id.addInterestedIn);
			addInterestedInView.setOnClickListener(activityListener);
			interestedInGridView = (GridView) findViewById(R.id.interestedInGrid);
			
			//Handle the message from get server
			respHandler = new MessageHandler() {
	    		// Checks the reply in a fixed order: success shows the list; otherwise a LOGGED_IN
	    		// value wins over ERROR_404, which wins over ERROR_500, and with none of these the
	    		// reply counts as a failed connection.
	    		public void handleMessage(Message msg) {
	            	try {
	            		int flag = msg.what;
	        			Bundle data = msg.getData();
	           		 	if( flag == LesConst.YES ) {
	           		 		//Show the result list
           		 			parseResult(data);							
	           		 	}
	           		 	else {
	           		 		// A non-empty LOGGED_IN value means the session is not valid, so the
	           		 		// login popup is shown instead of an error toast.
	           		 		String loggedIn = data.getString( LesConst.LOGGED_IN );
		  			    	if( !Utils.isNullOrEmpty(loggedIn) ) {
		  			    		popupLoginWindow( null );
		  			    		return;
		  			    	}
	           		 		String errorMsg = data.getString( LesConst.ERROR_404 );
	        			    if( !Utils.isNullOrEmpty(errorMsg) ) {
	        			    	Toast.makeText(InterestSettingsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
	       		 				return;
	        			    }
	        			    errorMsg = data.getString( LesConst.ERROR_500 );
	        			    if( !Utils.isNullOrEmpty(errorMsg) ) {
	        			    	Toast.makeText(InterestSettingsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
	       		 				return;
	        			    }
	        			    //Connection failed
	        			    Toast.makeText(InterestSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
	           		 	}
	           		 	
	            	} catch(Exception e) {
	    				Toast.makeText(InterestSettingsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
	    			}
	            }
	   		};
			// Started only after respHandler is assigned, because PullThread sends its message to
			// that field; postHandler and removeHandler are only used from later clicks.
			if(AppConst.userState.isLoggedIn()) {
				new PullThread().start();
			}
			
			//Handle the message from post server
			postHandler = new MessageHandler() {
	    		// On success, clears the input box and adds the returned ITEM JSON to the grid; a
	    		// missing or unparsable item still leaves the saved toast shown. Unlike the load
	    		// handler, it does not check ERROR_404.
	    		public void handleMessage(Message msg) {
	            	try {
	            		int flag = msg.what;
	        			Bundle data = msg.getData();
	           		 	if( flag == LesConst.YES ) {
	           		 		Toast.makeText(InterestSettingsActivity.this, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
	           		 		// The input is cleared before the item is parsed, so the user can type
	           		 		// the next interest even if the item cannot be shown.
	           		 		interestedInInpView.setText( "" );
		   		         	String result = data.getString( AppConst.ITEM ); 
	            			if( Utils.isNullOrEmpty(result) ) {
	            				return;
	            			}
	            			try {
	            				JSONObject item = new JSONObject( result );
	            				updateNewData(item);
	            			} 
	            			catch(Exception ex) {
	            			}
	           		 	}
	           		 	else {
	           		 		String loggedIn = data.getString( LesConst.LOGGED_IN );
		  			    	if( !Utils.isNullOrEmpty(loggedIn) ) {
		  			    		popupLoginWindow( null );
		  			    		return;
		  			    	}
	        			    String errorMsg = data.getString( LesConst.ERROR_500 );
	        			    if( !Utils.isNullOrEmpty(errorMsg) ) {
	        			    	Toast.makeText(InterestSettingsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
	       		 				return;
	        			    }
	        			    //Connection failed
	        			    Toast.makeText(InterestSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
	           		 	}
	            	} catch(Exception e) {
	    				Toast.makeText(InterestSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
	    			}
	            }
	   		};
	   		//Handle the message from remove sever
	   		removeHandler = new MessageHandler() {
	    		// On success, uses the "item_id" value in the reply to drop that tag from the
	    		// grid.
	    		public void handleMessage(Message msg) {
	            	try {
	            		int flag = msg.what;
	        			Bundle data = msg.getData();
	           		 	if( flag == LesConst.YES ) {
	           		 		Toast.makeText(InterestSettingsActivity.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
		   		         	String itemId = data.getString( "item_id" ); 
	            			updateRemoveData(itemId);
	           		 	}
	           		 	else {
	           		 		// Here a login failure opens LoginActivity directly, with a "tip"
	           		 		// extra, rather than the popup used by the other two handlers.
	           		 		String loggedIn = data.getString( LesConst.LOGGED_IN );
		  			    	if( !Utils.isNullOrEmpty(loggedIn) ) {	
		  			    		Bundle bundle = new Bundle(); 
		  			    		bundle.putString("tip",InterestSettingsActivity.this.getString(R.string.not_login_tip)); 
		  			    	 	Intent loginIntent = new Intent(InterestSettingsActivity.this, LoginActivity.class);
		  			    	 	loginIntent.putExtras(bundle);
		  			    	 	startActivity(loginIntent);
		  			    		return;
		  			    	}
		  			    	String errorMsg = data.getString(LesConst.ERROR_404);
		  			    	if( !Utils.isNullOrEmpty(errorMsg) ) {
		  			    		Toast.makeText(InterestSettingsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		  			    		return;
		  			    	}
		  			     	errorMsg = data.getString( LesConst.ERROR_500 );
		  			    	if( !Utils.isNullOrEmpty(errorMsg) ) {
		  			    		Toast.makeText(InterestSettingsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		  			    		return;
		  			    	}
		  			     	//Connection failed
							Toast.makeText(InterestSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
	           		 	}
	            	} catch(Exception e) {
	    				Toast.makeText(InterestSettingsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
	    			}
	            }
	   		};
	}
	
	/**
	 * Shared by the activity's own buttons and by the remove buttons that TagAdapter receives.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( R.id.backBtnBox == v.getId() ) {
				back();
			}
			else if( R.id.addInterestedIn == v.getId() ) {
				save();
			}
			else if( R.id.removeTag == v.getId() ) {
				// The tag id is read from the clicked view's tag and must be a String, or the cast
				// throws.
				String tagId = (String)v.getTag();
				popupComfirmDialog(tagId);
			}
			else if( R.id.refreshBtn == v.getId() ) {
				//Reload the page
				Intent intent = new Intent(InterestSettingsActivity.this, InterestSettingsActivity.class);
		   		// Refresh starts a new instance of this activity, which reloads the list from its
		   		// onCreate.
		   		startActivity(intent);			
			}
		}
	};
	
	/**
	 * Runs on PullThread, not the UI thread. It posts with no parameters, and if the request
	 * throws, msg is sent on unchanged.
	 */
	private void pullData(Message msg) {
		try {
			//1. Request data
			RequestWS ws = new RequestWS();
			Map<String, String> params = new HashMap<String, String>();
			
			String postURI = LesConst.WEB_SERVICE_ROOT + "/profile/myinterests";
			String result = ws.request(context, params, postURI);
			//2.1 wrap it as msg
			MsgWrapper.wrap(result,msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Parse the data return.
	 */
	private void parseResult(Bundle data) {
		 // Replaces the adapter only when the RESULT_LIST array has at least one item. An empty,
		 // missing or unparsable list leaves the grid and adapter as they were.
		 String jsonStr = data.getString( AppConst.RESULT_LIST );
		 if( !Utils.isNullOrEmpty(jsonStr) ) {
			 try {
				 JSONArray jArr = new JSONArray(jsonStr);
				  
				 int jArrSize = jArr.length();					
				 // With an empty list the adapter stays null, so the first add later creates it in
				 // updateNewData.
				 if( jArrSize > 0 ) {					
					 adapter = new TagAdapter(this, R.layout.tag_item, jArr,
								activityListener, true, false);
					 interestedInGridView.setAdapter(adapter);
				 }
			 }
			 catch  ( Exception e) {				
			 }
		 }
	}
	
	/*
	 * Post the new interestedIn
	 */
	private void save() {
		// The text is trimmed, so input made only of spaces counts as empty and nothing is posted.
		String newTitle = interestedInInpView.getText().toString().trim();
		if( Utils.isNullOrEmpty(newTitle) ) {
			Toast.makeText(InterestSettingsActivity.this, getResources().getString(R.string.please_enter_interest), Toast.LENGTH_SHORT).show();
			return;
		}
		final Map<String, String> params = new HashMap<String, String> ();
		params.put( "title",  newTitle);
		
		// The post runs off the UI thread, and its result always reaches postHandler, even when
		// pushData caught an exception.
		new Thread() {
			public void run() {
			     // The Looper prepared here is quit once the message is sent, so Looper.loop
			     // returns and the thread ends.
			     Looper.prepare();
			     Message msg = new Message();
				 pushData(msg,params);
				 postHandler.sendMessage(msg);
			     Looper.myLooper().quit();
			     Looper.loop();
			    }
			}.start(); 
	}
	
	/*
	 * Do post. 
	 */
	private void pushData(Message msg,Map<String, String> params) {
		// Sends the trimmed title under "title"; if the request throws, the trace is printed and
		// msg stays as created.
		String postURI = LesConst.WEB_SERVICE_ROOT + "/profile/addinterest";
		try {
			//1. Request data
			RequestWS ws = new RequestWS();
			String result = ws.request(context, params, postURI);
			//2.1. wrap it as msg
			MsgWrapper.wrap(result,msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	 /*
	  * Do remove of tag
	  */
	 private void removeItem(final String itemId) {
	    // The request and the message to removeHandler both happen inside the try, so if the
	    // request throws, no message is sent and no toast appears.
	    new Thread() { 	
		  public void run() {
			try {
				//1. Request data
				RequestWS ws = new RequestWS();
				Map<String, String> params = new HashMap<String, String>();
				// String concatenation turns a null itemId into the text "null" rather than
				// failing.
				params.put( "item_id", ""+itemId); 
				String postURI = LesConst.WEB_SERVICE_ROOT+"/profile/removeinterest" ;
				String result = ws.request(context, params, postURI);
				//2. wrap it as msg, and send to handler
				Message msg = new Message();
				MsgWrapper.wrap(result,msg);
				removeHandler.sendMessage(msg);
			} catch ( Exception e) {
				e.printStackTrace();
			}
		  }
		 }.start();
	}
	
	/*
	 * Update the data after the remove.
	 */
	private void updateRemoveData(String itemId) {
		// Rebuilds the list without any item whose "id" equals itemId, so duplicates with that id
		// are all removed. For example, ids [3, 7, 9] with itemId "7" give [3, 9]. Needs the
		// adapter to exist; otherwise the exception is caught and the grid stays as it is.
		try {	
			JSONArray newItemArr = new JSONArray();
      		JSONArray itemArr = adapter.getItemArr();
      		for(int i=0; i<itemArr.length(); i++) {
      			JSONObject obj = itemArr.getJSONObject(i);
      			// getString throws if an item lacks "id", which abandons the whole update and
      			// keeps the old list.
      			String objId = obj.getString("id");
      			if(objId.equals(itemId)) {
      				continue;
      			}
      			newItemArr.put(obj);
      		}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();	
		}
		catch(Exception ex ) {
			ex.printStackTrace();
		}	
	}
	/*
	 * Update the data after the new data put.
	 */
	private void updateNewData(JSONObject newItem) {
		// The new item is placed first, so the newest interest is shown at the top. For example,
		// existing [A, B] plus new N gives [N, A, B].
		try {	
			JSONArray newItemArr = new JSONArray();
			// Put in before the existing items are copied, which is what puts it in front.
			newItemArr.put(newItem);
			//No list shown yet: create it with the new item
			if( adapter == null ) {
				adapter = new TagAdapter(this, R.layout.tag_item, newItemArr,
						activityListener, true, false);
				interestedInGridView.setAdapter(adapter);
				return;
			}
      		// Copies the current items after the new one, then swaps the array in and refreshes
      		// the grid.
      		JSONArray itemArr = adapter.getItemArr();

      		for(int i=0; i<itemArr.length(); i++) {
      			JSONObject obj = itemArr.getJSONObject(i);
      			newItemArr.put(obj);
      		}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();	
		}
		catch(Exception ex ) {
			ex.printStackTrace();
		}	
	}
	
	/*
	 * Pop up delete confirm dialog
	 */
	private void popupComfirmDialog(final String itemId) {
		// Shows a confirm dialog for one tag; confirming closes the dialog and then starts the
		// remove request for itemId.
		LayoutInflater inflater = LayoutInflater.from(context);
	 	View confirmView = inflater.inflate(R.layout.confirm_del, null);
	 	//init confirm dialog
	 	if( delComfirmDialogView == null ) {
	 		// The view inflated on this first call stays in the dialog; views inflated on later
	 		// calls are not used.
	 		delComfirmDialogView = new CommonDialog(context, confirmView);
	 	}
	 	//button event handle
	 	TextView cancel = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
	    // The listeners are set again on every call, so confirm always acts on the itemId of the
	    // latest request even though the dialog is reused.
	    cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        delComfirmDialogView.cancel();
			}
	    });
	    TextView confirm = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
	    confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				removeItem(itemId);	
			}
	    });

		delComfirmDialogView.show();		
	}
	/**
	 * Loads the interest list off the UI thread and passes the wrapped reply to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			// pullData catches its own exceptions, so the message is sent whether or not the
			// request worked.
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
