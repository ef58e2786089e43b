/*
 * Shows the membership center: the signed-in user's avatar and name and, for members, the expiry
 * date and an extend button. onCreate binds the views and, if the user is logged in, starts
 * PullThread. That thread requests the profile, wraps the reply into a Message and passes it to
 * respHandler. respHandler hides the loading box and then either hands the user_info JSON to
 * displayUserInfo, or shows the login screen, a toast or the load-failed box, depending on which
 * error key the reply carries. Refresh and reloadPage start a new instance of this activity.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * Membership center.
 */
public class MembershipActivity extends ActivityBase {
	/**
	 * Kept as a field so the background request in pullData can use it as its Context.
	 */
	private final Context context = this; 
	
	private ImageView closeBtnView;
	private TextView memberRightsLinkView;
	private LinearLayout dataLoadingBoxView;
	private ScrollView scrollBoxView;
	//loadable box 
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ImageView avatarView;
	private TextView nameView;
	private TextView expireTimeView;
	private Button manProfileBtnView;
	//membership box
	private Button expandBtnView;
	
	/**
	 * Set in onCreate before PullThread starts, because that thread sends its message to this
	 * field.
	 */
	private Handler respHandler;
	
	/**
	 * Binds the views and listeners and builds respHandler before deciding whether to start the
	 * load.
	 */
	@Override    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_membership);
       
        closeBtnView = (ImageView) findViewById(R.id.closeBtn);
        closeBtnView.setOnClickListener(activityListener);
           
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        memberRightsLinkView = (TextView) findViewById(R.id.memberRightsLink);
        memberRightsLinkView.setOnClickListener(activityListener);
        
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
        
        //user info block
        avatarView = (ImageView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.name);
        expireTimeView = (TextView) findViewById(R.id.expireTime);

 		manProfileBtnView = (Button) findViewById(R.id.manProfileBtn);
 		manProfileBtnView.setOnClickListener(activityListener);
        
        //membership expand info block
        expandBtnView = (Button) findViewById(R.id.expandBtn);
        expandBtnView.setOnClickListener(activityListener);
			
		//Handle the message from get server
		respHandler = new MessageHandler() {
    		// Runs for every reply, whether it succeeded or failed.
    		public void handleMessage(Message msg) {
            	try {
            		// The loading indicator is hidden first, so it goes away on every outcome,
            		// including an exception further down.
            		dataLoadingBoxView.setVisibility(View.GONE);
            		int flag = msg.what;
        			Bundle data = msg.getData();
           		 	if( flag == LesConst.YES ) {
           		 		// The scroll area is shown for any success reply, even when user_info is
           		 		// missing and the failure box is also shown.
           		 		scrollBoxView.setVisibility(View.VISIBLE);
           		 		//to parse the return data
           		 		String result = data.getString( "user_info" ); 
           		 		if( !Utils.isNullOrEmpty(result) ) {
           		 			displayUserInfo(result);
           		 		}
           		 		else {
           		 			// On a success reply without user_info, ERROR_500 is checked before
           		 			// ERROR_404. A 500 text goes into the failure box, a 404 text only
           		 			// into a toast, and with neither the connection message fills the box.
           		 			String errorMsg = data.getString( LesConst.ERROR_404 );
		        			String error500 = data.getString( LesConst.ERROR_500 );
		        			if( !Utils.isNullOrEmpty(error500) ) {
		        				loadFailedBoxView.setVisibility(View.VISIBLE);
		       		 			loadFailedTextView.setText(error500);
		        			}
		        			else if( !Utils.isNullOrEmpty(errorMsg) ) {
		        				Toast.makeText(MembershipActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		       		 			return;
	        			    }
		        			else { 
		        				loadFailedBoxView.setVisibility(View.VISIBLE);
		       		 			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));	
		        			}
           		 		}   		 		
           		 	}
           		 	else {
           		 		// For a failed reply, a LOGGED_IN value opens LoginActivity with a "tip"
           		 		// extra. After that, ERROR_404 and ERROR_500 each give only a toast.
           		 		String loggedIn = data.getString( LesConst.LOGGED_IN );
	  			    	if( !Utils.isNullOrEmpty(loggedIn) ) {	
	  			    		Bundle bundle = new Bundle(); 
	  			    		bundle.putString("tip",MembershipActivity.this.getString(R.string.not_login_tip)); 
	  			    	 	Intent loginIntent = new Intent(MembershipActivity.this, LoginActivity.class);
	  			    	 	loginIntent.putExtras(bundle);
	  			    	 	startActivity(loginIntent);
	  			    		return;
	  			    	}
	  			    	String errorMsg = data.getString(LesConst.ERROR_404);
	  			    	if( !Utils.isNullOrEmpty(errorMsg) ) {
	  			    		Toast.makeText(MembershipActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
	  			    		return;
	  			    	}
	  			     	errorMsg = data.getString( LesConst.ERROR_500 );
	  			    	if( !Utils.isNullOrEmpty(errorMsg) ) {
	  			    		Toast.makeText(MembershipActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
	  			    		return;
	  			    	}
	  			     	//Connection failed
	        			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
	        			loadFailedBoxView.setVisibility(View.VISIBLE);
	        			scrollBoxView.setVisibility(View.GONE);
           		 	}
            	} catch(Exception e) {
    				Toast.makeText(MembershipActivity.this,  getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
    			}
            }
   		};      
        
        // When no user is logged in, no request is made and the page keeps its layout defaults.
        if(AppConst.userState.isLoggedIn()) {
			new PullThread().start();
		}
    }
	
	/**
	 * The extend button only shows the function_undone message in a confirm window.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
	 	public void onClick(View v) {
    		if( R.id.closeBtn == v.getId() ) {
				back();
			}
    		else if( R.id.memberRightsLink == v.getId() ) {
				showWebpageNoticeView( getResources().getString(R.string.member_rights_header), getResources().getString(R.string.member_rights_web_link) );
			}
    		else if( R.id.manProfileBtn == v.getId() ) {
    	    	Intent intent = new Intent(MembershipActivity.this, PersonalitySettingsActivity.class);
    	    	startActivity(intent);
			}
    		else if( R.id.expandBtn == v.getId() ) {
				popupConfirmWindow(getString(R.string.function_undone));
			}
    		else if( R.id.refreshBtn == v.getId() ) {
				reloadPage();
			}
    	}
	};
   
    /**
     * Runs on PullThread, asking for the profile with s=0 and l=LesConst.TOP_10. If the request
     * throws, msg is sent on unchanged.
     */
    private void pullData(Message msg) {
		try {
			//1. Request data
			RequestWS ws = new RequestWS();
			Map<String, String> params = new HashMap<String, String>();   
			params.put("s", "0");   
			params.put("l", ""+LesConst.TOP_10);
			String postURI = LesConst.WEB_SERVICE_ROOT + "/profile/myprofile";
			String result = ws.request(context, params, postURI);
			//2.1 wrap it as msg
			MsgWrapper.wrap(result,msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/*
	 * Get the user's info, then display the info on the screen.
	 */
	private void displayUserInfo(String info) {
		// getString throws when a key is missing, so a reply without "avatar", "name" or
		// "membership_expire" stops the update at that point. Anything already set stays, and the
		// exception is only printed.
		try {
			//0. Parse the result
			JSONObject obj = new JSONObject( info );
			//1. avatar 
			String imgSrc = obj.getString( "avatar" );
			// An empty avatar value falls back to the bundled default icon instead of loading an
			// image.
			if( !Utils.isNullOrEmpty(imgSrc) ) {
				loadImage(avatarView, imgSrc);
			}
			else {
				avatarView.setImageResource(R.drawable.default_user_icon);
			}
			String name = obj.getString( "name" );
			nameView.setText(name);
			
			// Utils.toIntValue reads is_member, and only the value 1 counts as a member. For any
			// other value, the expiry text and extend button keep their layout visibility.
			int isMember = Utils.toIntValue(obj.get("is_member"));
			String member_expire = obj.getString("membership_expire");
			// For a member, the expiry line is expire_at followed by the raw membership_expire
			// text, and the extend button gets its label and is made visible.
			if( 1 == isMember ) { //user is member
				String expireDate = getString(R.string.expire_at) + member_expire;
				expireTimeView.setText(expireDate);
				expireTimeView.setVisibility(View.VISIBLE);
				expandBtnView.setText(getResources().getString(R.string.expand_membership_time));
				expandBtnView.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		 }
	}
	
	/**
	 * Reloads by starting a new instance of this activity, whose onCreate requests the profile
	 * again.
	 */
	@Override
	protected void reloadPage() {
		Intent intent = new Intent(this, MembershipActivity.class);
		startActivity(intent);	
	}
	 
	 /*
	 * Do pull action
     */
	class PullThread extends Thread {
		/**
		 * pullData handles its own exceptions, so respHandler always gets a message, even when the
		 * request failed.
		 */
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
