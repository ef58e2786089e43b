/*
 * Shows the signed-in user's profile as a checklist for a certification request, and posts that
 * request once every item is filled in. In onCreate a background PullThread fetches the profile
 * and hands the result to respHandler, which fills the views through showBody and
 * displaySkillsInfo. These record the avatar, the phone and whether each tag list has items in
 * instance fields. save() checks those fields before a second thread posts the request and hands
 * the reply to postHandler. Clicks on the profile rows open the matching editor screens, or the
 * login popup when no user is signed in.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.tag.MyTagsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartCertActivity extends ActivityBase {
	private final Context context = this;
	
	private RelativeLayout backBtnBoxView;
	private TextView saveBtnView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;	
	
	private ImageView myAvatarView;
	private ImageView changeAvatarView;
	private TextView myNameView;
	private LinearLayout outboundValueStuffTabView;
	private HorizontalScrollView outboundTagScrollBoxView;
	private LinearLayout outboundTagBoxView;
	private LinearLayout myOutboundTagItemsEmptyBoxView;
	private LinearLayout inboundValueStuffTabView;
	private HorizontalScrollView inboundTagScrollBoxView;
	private LinearLayout inboundTagBoxView;
	private LinearLayout myInboundTagItemsEmptyBoxView;
	private LinearLayout myPhoneBoxView;
	private TextView myPhoneView;

	/**
	 * Both handlers are created on the UI thread in onCreate. The worker threads send them their
	 * Message, so the views are touched only from there.
	 */
	private Handler respHandler;
	private Handler postHandler;

	/**
	 * Runs the profile request off the UI thread. The Message is sent even when pullData catches
	 * an exception, so respHandler always gets a reply to show or report.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_cert);

		backBtnBoxView = (RelativeLayout)this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		saveBtnView = (TextView)this.findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
		shutAdsBtnView = ((ImageView) findViewById(R.id.shutAdsBtn));
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		myAvatarView = (ImageView) this.findViewById(R.id.myAvatar);
		myAvatarView.setOnClickListener(activityListener);
		changeAvatarView = (ImageView) this.findViewById(R.id.changeAvatar);
		changeAvatarView.setOnClickListener(activityListener);
		
		myNameView = (TextView) this.findViewById(R.id.myName);
		myNameView.setOnClickListener(activityListener);
		
		outboundValueStuffTabView = (LinearLayout) this.findViewById(R.id.outboundValueStuffTab);
		outboundValueStuffTabView.setOnClickListener(activityListener);
		outboundTagScrollBoxView = (HorizontalScrollView) this.findViewById(R.id.outboundTagScrollBox);
		outboundTagScrollBoxView.setOnClickListener(activityListener);
		outboundTagBoxView = (LinearLayout) this.findViewById(R.id.outboundTagBox);
		myOutboundTagItemsEmptyBoxView = (LinearLayout) this.findViewById(R.id.myOutboundTagItemsEmptyBox);
		myOutboundTagItemsEmptyBoxView.setOnClickListener(activityListener);

		inboundValueStuffTabView = (LinearLayout) this.findViewById(R.id.inboundValueStuffTab);
		inboundValueStuffTabView.setOnClickListener(activityListener);
		inboundTagScrollBoxView = (HorizontalScrollView) this.findViewById(R.id.inboundTagScrollBox);
		inboundTagScrollBoxView.setOnClickListener(activityListener);
		inboundTagBoxView = (LinearLayout) this.findViewById(R.id.inboundTagBox);
		myInboundTagItemsEmptyBoxView = (LinearLayout) this.findViewById(R.id.myInboundTagItemsEmptyBox);
		myInboundTagItemsEmptyBoxView.setOnClickListener(activityListener);
		
		myPhoneBoxView = (LinearLayout) this.findViewById(R.id.myPhoneBox);
		myPhoneBoxView.setOnClickListener(activityListener);
		myPhoneView = (TextView) this.findViewById(R.id.myPhone);
		
		// Must be assigned before PullThread starts below, because the thread's run method calls
		// respHandler.sendMessage.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try{
					Bundle data = msg.getData();
					if (msg.what == LesConst.YES) {
						showBody(data);
					}else{
						// Failure keys are checked in a fixed order: a login flag first, then a
						// 404 text, then a 500 text. Only the first one present is acted on.
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)){
							popupLoginWindow(null);
							return;
						}
						String info = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(info)) {
							Toast.makeText(StartCertActivity.this, info, Toast.LENGTH_SHORT).show();
							return;
						}

						info = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(info)) {
							Toast.makeText(StartCertActivity.this, info, Toast.LENGTH_SHORT).show();
							return;
						}

						// Reached when no known failure key is present, for example when the
						// request threw and MsgWrapper never filled the Bundle.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// With no signed-in user nothing is fetched, and the screen keeps its layout defaults
		// until the user logs in and the activity is reopened.
		if(AppConst.userState.isLoggedIn()) {
			new PullThread().start();
		}

		// Assigned after the pull thread starts. This is enough because postHandler is used only
		// by save(), which runs on a click after onCreate has returned.
		postHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try{
					Bundle data = msg.getData();
					if (msg.what == LesConst.YES) {
						Toast.makeText(StartCertActivity.this, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
						
						// The certification screen stays on the back stack under
						// CertPostedActivity, because finish() is not called.
						Intent intent = new Intent(context, CertPostedActivity.class);
						startActivity(intent);
					}else{
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)){
							popupLoginWindow(null);
							return;
						}
						String info = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(info)) {
							Toast.makeText(StartCertActivity.this, info, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(StartCertActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(StartCertActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtnBox == v.getId()) {
				back();
			}else if(R.id.saveBtn == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					save();
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.changeAvatar == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					Intent intent = null;
									
					// A user whose cert value is 1 but who has no phone bound is sent to bind a
					// phone first. The same gate guards the name row and the empty tag boxes.
					if(AppConst.userState.getUserCert()==1 
                            && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                        intent = new Intent(context, BindMobileActivity.class);
                    }else{
                        intent = new Intent(context, MyPhotosActivity.class);
                    }
					startActivity(intent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.myName == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					Intent intent = null;
		            
                    if(AppConst.userState.getUserCert()==1 
                            && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                        intent = new Intent(context, BindMobileActivity.class);
                    }else{
                        intent = new Intent(context, EditAboutMeActivity.class);
                    }

					startActivity(intent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.inboundValueStuffTab == v.getId()
					|| R.id.outboundValueStuffTab == v.getId()) {
				// The skill type comes from the clicked tab view's own tag, and MyTagsActivity
				// receives it as the "skill_type" extra.
				String skillType = (String)v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("skill_type", skillType);
				
				if(AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(StartCertActivity.this.context, MyTagsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.tagItem == v.getId()) {
				// Tag item views carry no skill type themselves. It is read from their parent, the
				// tag box they were added to in displaySkillsInfo.
				ViewGroup tabViewGroup = (ViewGroup)v.getParent();
				String skillType = (String)tabViewGroup.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("skill_type", skillType);
				
				Intent intent = null;
				
				if(AppConst.userState.isLoggedIn()) {
					intent = new Intent(StartCertActivity.this.context, MyTagsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.myOutboundTagItemsEmptyBox == v.getId()
					|| R.id.myInboundTagItemsEmptyBox == v.getId()) {
				String skillType = (String)v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("skill_type", skillType);
				
				Intent intent = null;
				
				if(AppConst.userState.isLoggedIn()) {
					if(AppConst.userState.getUserCert()==1 
                            && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
                        intent = new Intent(context, BindMobileActivity.class);
                    }else{
                        intent = new Intent(StartCertActivity.this.context, MyTagsActivity.class);
                        intent.putExtras(bundle);
                    }

					startActivity(intent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.myPhoneBox == v.getId()) {
				Intent intent = null;
				
				if(AppConst.userState.isLoggedIn()) {
					intent = new Intent(StartCertActivity.this, BindMobileActivity.class);
					startActivity(intent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.refreshBtn == v.getId()) {
				// Opens a fresh instance of this screen, which runs onCreate and the pull again.
				// No finish() is called, so this instance stays on the back stack.
				Intent intent  = new Intent(StartCertActivity.this, StartCertActivity.class);
				startActivity(intent);
			}			
		}
	};

	/**
	 * Sends an empty parameter map to the myprofile endpoint. MsgWrapper.wrap copies the JSON
	 * reply into msg, which sets the what code and Bundle keys that respHandler reads.
	 */
	private void pullData(Message msg) {
		try{
			//Wrap data
			Map<String, String> params = new HashMap<String, String>();
			
			//Pull data
			RequestWS ws = new RequestWS();
			String jsonStr=ws.request(context, params, LesConst.WEB_SERVICE_ROOT
					+ "/profile/myprofile");
		
			MsgWrapper.wrap(jsonStr, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Validation state shared between showBody, displaySkillsInfo and save(). The two flags only
	 * ever go from false to true here, so a list once shown as non-empty stays valid for this
	 * instance.
	 */
	String userPhoto = null;
	boolean outboundValid = false;
	boolean inboundValid = false;
	String userPhone = null;

	/**
	 * Reads the "user_info" JSON string from the reply Bundle. It fills the name, avatar, both tag
	 * lists and the phone in that order.
	 */
	private void showBody(Bundle data) {
		String userInfo = data.getString("user_info");
		if(Utils.isNullOrEmpty(userInfo)) {
			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
			loadFailedBoxView.setVisibility(View.VISIBLE);
			return;
		}
		try {
			JSONObject dataObj = new JSONObject(userInfo);
			
			// JSONObject.getString throws when a key is absent. The catch below then skips every
			// field after the missing one, so a reply without "avatar" also leaves the tags and
			// phone unset.
			String userName = dataObj.getString("name");
			myNameView.setText(userName);
			
			userPhoto = dataObj.getString("avatar");
			if(!Utils.isNullOrEmpty(userPhoto)) {
				loadImage(myAvatarView, userPhoto);
			}
			
			// An empty skills string shows the placeholder box. Otherwise the string is parsed as
			// a JSON array, where "[]" still ends in the placeholder.
			String outboundSkillsStr = dataObj.getString(AppConst.OUTBOUND_SKILLS);
			if(Utils.isNullOrEmpty(outboundSkillsStr)) {
				myOutboundTagItemsEmptyBoxView.setVisibility(View.VISIBLE);
				outboundTagScrollBoxView.setVisibility(View.GONE);
			}else{
				displaySkillsInfo(outboundSkillsStr, AppConst.OUTBOUND);
			}
			
			String inboundSkillsStr = dataObj.getString(AppConst.INBOUND_SKILLS);
			if(Utils.isNullOrEmpty(inboundSkillsStr)) {
				myInboundTagItemsEmptyBoxView.setVisibility(View.VISIBLE);
				inboundTagScrollBoxView.setVisibility(View.GONE);
			}else{
				displaySkillsInfo(inboundSkillsStr, AppConst.INBOUND);
			}
			
			userPhone = dataObj.getString("phone");			
			if(!Utils.isNullOrEmpty(userPhone)) {
				myPhoneView.setText(userPhone);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Parses skillsInfo as a JSON array and renders it into the outbound or inbound tag box,
	 * chosen case-insensitively by skillType. Any other skillType only parses the array. Example:
	 * "[]" for OUTBOUND shows the empty box and leaves outboundValid false.
	 */
	private void displaySkillsInfo(String skillsInfo, String skillType) {
		try {
			JSONArray skillsArray = new JSONArray(skillsInfo);
			
			if(AppConst.OUTBOUND.equalsIgnoreCase(skillType)) {
				// Clearing first keeps tags from piling up if the list is rendered more than once.
				this.outboundTagBoxView.removeAllViews();
				if(skillsArray.length() == 0) {
					myOutboundTagItemsEmptyBoxView.setVisibility(View.VISIBLE);
					outboundTagScrollBoxView.setVisibility(View.GONE);
				}else{
					myOutboundTagItemsEmptyBoxView.setVisibility(View.GONE);
					outboundTagScrollBoxView.setVisibility(View.VISIBLE);
					
					// Only a non-empty array marks this side valid for save().
					outboundValid = true;
					
					TagAdapter tagsAdapter = new TagAdapter(context, 
							R.layout.tag_item_col_black, 
							skillsArray, 
							null, 
							false,
							false);
					tagsAdapter.addViews();
					List<View> itemList = tagsAdapter.getItems();
					if(itemList != null && itemList.size() > 0) {
						for(int i=0; i<itemList.size(); i++) {
							View itemView = itemList.get(i);
							// Each tag view gets the shared listener, which handles R.id.tagItem
							// clicks by reading the skill type from its parent.
							itemView.setOnClickListener(activityListener);
							outboundTagBoxView.addView(itemView);
						}
					}
				}
			}else if(AppConst.INBOUND.equalsIgnoreCase(skillType)) {
				this.inboundTagBoxView.removeAllViews();
				if(skillsArray.length() == 0) {
					myInboundTagItemsEmptyBoxView.setVisibility(View.VISIBLE);
					inboundTagScrollBoxView.setVisibility(View.GONE);
				}else{
					myInboundTagItemsEmptyBoxView.setVisibility(View.GONE);
					inboundTagScrollBoxView.setVisibility(View.VISIBLE);
					
					inboundValid = true;
					
					TagAdapter tagsAdapter = new TagAdapter(context, 
							R.layout.tag_item_col_black, 
							skillsArray, 
							null, 
							false,
							false);
					tagsAdapter.addViews();
					List<View> itemList = tagsAdapter.getItems();
					if(itemList != null && itemList.size() > 0) {
						for(int i=0; i<itemList.size(); i++) {
							View itemView = itemList.get(i);
							itemView.setOnClickListener(activityListener);
							inboundTagBoxView.addView(itemView);
						}
					}
				}
			}
		}catch(Exception e){
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Checks the avatar, the outbound tags, the inbound tags and the phone in that order. Only the
	 * first missing item is reported, and nothing is posted until all four pass.
	 */
	private void save() {
		if(Utils.isNullOrEmpty(userPhoto)) {
			Toast.makeText(context, getResources().getString(R.string.pls_add_account_logo), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!outboundValid) {
			Toast.makeText(context, getResources().getString(R.string.fill_outbound_tags_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!inboundValid) {
			Toast.makeText(context, getResources().getString(R.string.fill_inbound_tags_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(Utils.isNullOrEmpty(userPhone)) {
			Toast.makeText(context, getResources().getString(R.string.pls_bind_mobile), Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Map<String, String> params = new HashMap<String, String>();
		// Only the app id is sent with the addcert request.
		params.put("app", ""+AppConst.APP_ID);
		
		// The post runs on its own thread with a Looper. It is quit after the message is sent,
		// so Looper.loop() returns and the thread ends.
		new Thread(){
			public void run(){
				Looper.prepare();
				Message msg = new Message();
				pushData(msg, params);
				postHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}	
	
	private void pushData(Message msg, Map<String, String> params) {
		try{
			//Push data
			RequestWS ws = new RequestWS();
			String jsonStr=ws.request(context, params, LesConst.WEB_SERVICE_ROOT
					+ "/profile/addcert");
			
			MsgWrapper.wrap(jsonStr, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
