/*
 * Shows another user's profile card and lets the signed-in user send that user a message or remove
 * them as a friend. onCreate binds the views, then a PullThread fetches the profile through
 * ShowUserWS off the UI thread and passes the wrapped result to respHandler. respHandler hides the
 * loading box and either fills the card through displayUserInfo or shows a failure state. One
 * shared OnClickListener handles every tap by view id. Sending a message and removing a friend
 * each run their request on a new thread, and the result comes back through msgHandler or
 * friendHandler as a toast.
 */
package com.xyz.together.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.AddressBookActivity;
import com.xyz.together.R;
import com.xyz.together.base.UserActivityBase;
import com.xyz.together.webservice.endpoint.profile.RemoveFriendWS;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;
import com.xyz.together.webservice.endpoint.user.ShowUserWS;

public class FriendThumbActivity extends UserActivityBase{
	private final Context context = this;
	private ImageView  backBtnView;
	private ImageView refreshBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ScrollView scrollBoxView;
	private ImageView userPhotoView;
	private TextView userNameView;
	private ImageView genderIconView;
	private TextView userDescView;
	private TextView userLevelView;
	private TextView userCodeView;
	private RelativeLayout userInfoWrapView;
	private TextView locView;
	private TextView sinceView;
	private TextView interestView;
	private TextView professionView;
	private TextView sendMsgBtnView;
	private RelativeLayout settingsBtnBoxView;
	
	/**
	 * Each handler receives a Message that MsgWrapper filled on a worker thread, and what ==
	 * LesConst.YES counts as success.
	 */
	private Handler respHandler;
	private Handler msgHandler;
	private Handler friendHandler;
	private String userId;
	private String userName;
	/**
	 * Never assigned in this class, so the profile request always sends 0 for it.
	 */
	private int start;
	private PopupWindow settingsWindow;
	private CommonDialog sendMsgDialogView;
	private CommonDialog delComfirmDialogView;
	/**
	 * Taken from the loaded profile. While it stays NO, which includes the time before the load
	 * finishes, taps on the photo do nothing.
	 */
	private int moreUserPhotos = LesConst.NO;
	
	/**
	 * One listener serves the page buttons, the settings popup options and both dialogs by
	 * branching on the tapped view's id. A new clickable view needs this listener and its own
	 * branch here.
	 */
	private OnClickListener activityListener =  new OnClickListener() {
        public void onClick(View view) {
        	if(R.id.backBtn == view.getId()){
        		back();
    		}else if(R.id.sendMsgBtn == view.getId()){
    			// A guest gets the login popup instead of the compose dialog.
    			if(AppConst.userState.isLoggedIn()){
        			popupSendMsgDialog(LesConst.USER_TO_USER);
        		}else{
        			popupLoginWindow(null);
        		}
    		}else if(R.id.cancelBtn == view.getId()){
        		if(sendMsgDialogView != null){
        			sendMsgDialogView.dismiss();
        		}
    		}else if(R.id.finishBtn == view.getId()){
    			// finishBtn exists only in the compose dialog, so popupSendMsgDialog has always
    			// run first and set the message-type tag that sendMsg reads.
    			sendMsg();
        	}else if(R.id.delCancel == view.getId()){
    			delComfirmDialogView.cancel();
        	}else if(R.id.delConfirm == view.getId()){
        		removeFriend();
    		}else if(R.id.refreshBtn == view.getId()){
        		// Refresh starts a new instance of this activity for the same user_id, and its
        		// onCreate repeats the whole load instead of reloading this screen in place.
        		Bundle bundle = new Bundle();
        		bundle.putString("user_id", userId);
        		Intent intent = new Intent(FriendThumbActivity.this, FriendThumbActivity.class);
            	intent.putExtras(bundle);
            	startActivity(intent);
        	}else if(R.id.userPhoto == view.getId()){
        		// Opening the gallery needs both the photo flag from the profile and a logged-in
        		// user. A guest gets a login popup with a prompt text.
        		if(moreUserPhotos == LesConst.YES){
        			if(AppConst.userState.isLoggedIn()){
	        		    Bundle bundle = new Bundle();
	            		bundle.putString("user_id", userId);
	        		    Intent intent = new Intent(FriendThumbActivity.this, UserPhotosGalleryActivity.class);
	                	intent.putExtras(bundle);
	                	startActivity(intent);
        			}else{
        				popupLoginWindow("请登录浏览用户照片");
        			}
        		}
        	}else if(R.id.settingsBtnBox == view.getId()){
        		// The popup is built on first use and reused after that, so popupOpt1 and
        		// popupOpt2 get this listener once here.
        		if(settingsWindow == null){
        			View currentPopupView = LayoutInflater.from(context).inflate(R.layout.friend_popup_opts, null);
        			
        			LinearLayout popupOpt1View = (LinearLayout)currentPopupView.findViewById(R.id.popupOpt1);
        			
        			popupOpt1View.setOnClickListener(activityListener);
        			View popupOpt2View = currentPopupView.findViewById(R.id.popupOpt2);
        			popupOpt2View.setOnClickListener(activityListener);
        			
        			// The popup has a fixed width of 255 pixels and its content's own height. The
        			// drop-down below is shifted 180 pixels left of the settings box.
        			settingsWindow = new PopupWindow(currentPopupView, 255, LayoutParams.WRAP_CONTENT);
        			// An empty background, together with focusable and outside-touchable, lets a
        			// tap outside the window or the Back key close it.
        			settingsWindow.setBackgroundDrawable(new BitmapDrawable());
        			settingsWindow.setFocusable(true);
        			settingsWindow.setOutsideTouchable(true);
        		}
        		settingsWindow.showAsDropDown(settingsBtnBoxView, -180, 0);
        		settingsWindow.update();
        	}else if(R.id.popupOpt1 == view.getId()){
        		// settingsWindow is non-null here because the option views exist only inside it.
        		settingsWindow.dismiss();
    			Bundle bundle = new Bundle();
        		bundle.putString("user_id", userId);
    			Intent intent = new Intent(FriendThumbActivity.this, UserHomeActivity.class);
    			intent.putExtras(bundle);
    			startActivity(intent);
    		}else if(R.id.popupOpt2 == view.getId()){
        		settingsWindow.dismiss();
        		// Removal goes through delFriend, so the login check and the confirmation dialog
        		// come before any request.
        		delFriend();
    		}   
        }
	 };
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_thumb);
        
        // Without extras userId stays null and is sent to the request as null.
        Bundle data = getIntent().getExtras();
        if (null != data){
        	userId = data.getString("user_id");
        }
        
        backBtnView = (ImageView)findViewById(R.id.backBtn);
    	backBtnView.setOnClickListener(activityListener);
    	
    	settingsBtnBoxView = (RelativeLayout)findViewById(R.id.settingsBtnBox);
    	settingsBtnBoxView.setOnClickListener(activityListener);
        
        dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
    	loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
    	loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
    	refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);
    	
    	scrollBoxView = (ScrollView)findViewById(R.id.scrollBox);
    	userPhotoView = (ImageView)findViewById(R.id.userPhoto);
    	userPhotoView.setOnClickListener(activityListener);
    	userNameView =(TextView)findViewById(R.id.userName);
    	genderIconView = (ImageView)findViewById(R.id.genderIcon);
    	userDescView = (TextView)findViewById(R.id.userDesc);
    	userLevelView = (TextView)findViewById(R.id.userLevel);
    	userCodeView = (TextView)findViewById(R.id.userCode);
    	userInfoWrapView = (RelativeLayout)findViewById(R.id.userInfoWrap);
    	locView = (TextView)findViewById(R.id.loc);
    	sinceView = (TextView)findViewById(R.id.since);
    	interestView = (TextView)findViewById(R.id.interest);
    	professionView = (TextView)findViewById(R.id.profession);
    	sendMsgBtnView = (TextView)findViewById(R.id.sendMsgBtn);
    	sendMsgBtnView.setOnClickListener(activityListener);
    	
    	// Assigned before the pull thread starts, so the thread never finds it null when it sends.
    	respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	try{
            		// The loading box is hidden on every outcome, including the catch path below.
            		dataLoadingBoxView.setVisibility(View.GONE);
                	int result = msg.what;
            		Bundle bundle = msg.getData();
            		
                	if(result == LesConst.YES){
                		// The settings button and the content only become visible after a
                		// successful load.
                		settingsBtnBoxView.setVisibility(View.VISIBLE);
                		scrollBoxView.setVisibility(View.VISIBLE);
                		
                		String user = bundle.getString("user");
                		if(!Utils.isNullOrEmpty(user)){
                			displayUserInfo(user);
                		}else{
                			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                			loadFailedBoxView.setVisibility(View.VISIBLE);
                		}
                	}else{
                		// On failure, a 404 or 500 text from the response is shown as a toast and
                		// the method returns without showing the load-failed box. The connection
                		// message appears only when neither text is present.
                		String error404 = msg.getData().getString(LesConst.ERROR_404);
            	    	if(!Utils.isNullOrEmpty(error404)){
            	    		Toast.makeText(FriendThumbActivity.this, error404, Toast.LENGTH_SHORT).show();
            	    		return;
            	    	}
                			
                		String error500 = msg.getData().getString(LesConst.ERROR_500);
                		if(!Utils.isNullOrEmpty(error500)){
    	    				Toast.makeText(FriendThumbActivity.this, error500, Toast.LENGTH_SHORT).show();
    	    				return;
            	    	}
                		
                		loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
            			loadFailedBoxView.setVisibility(View.VISIBLE);
                	}
            	}catch(Exception e){	
            		loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
        			loadFailedBoxView.setVisibility(View.VISIBLE);
            	}
            }
        };
        
        PullThread pullThread = new PullThread();
        pullThread.start();
        
        // Reports only the outcome of a sent message; the compose dialog has already been closed
        // by then.
        msgHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int result = msg.what;
					if(result == LesConst.YES){
						Toast.makeText(FriendThumbActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
			    	}else{
			    		Toast.makeText(FriendThumbActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
			    	}	
				}catch(Exception e){
					Toast.makeText(FriendThumbActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
		    }
		};
		
		friendHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int result = msg.what;
					// On success the user is taken to the address book after the toast.
					if(result == LesConst.YES){
						Toast.makeText(FriendThumbActivity.this, getResources().getString(R.string.FRIEND_REMOVED), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(FriendThumbActivity.this, AddressBookActivity.class);
			        	startActivity(intent);
			    	}else{
			    		Toast.makeText(FriendThumbActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
			    	}	
				}catch(Exception e){
					Toast.makeText(FriendThumbActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
		    }
		};
    }
    
    /**
     * Makes the network call off the UI thread and always sends exactly one message to
     * respHandler, even when pullData fails.
     */
    class PullThread extends Thread {     
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }
    
    private void pullData(Message msg){
    	try{
    		String response = new ShowUserWS().request(context, userId, start, LesConst.TOP_3);
    		MsgWrapper.wrap(response, msg);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads parts 1, 2, 3, 4, 5, 9, 10, 11, 13, 14 and 15 of a record split on VALUE_SP, so the
     * record needs at least 16 parts. Parts 6 to 8 and 12 are not used here.
     */
    private void displayUserInfo(String user){
    	String[] frags = user.split(LesConst.VALUE_SP);
		userName = Utils.decodeUTF8(frags[1]);	  
		userNameView.setText(userName);
		userInfoWrapView.setVisibility(View.VISIBLE);
	   
		// The photo path in the record is relative. It is prefixed with WEBSITE_ROOT and loaded
		// scaled to 60 by 60.
		String userPhoto = LesConst.WEBSITE_ROOT + frags[3];
		loadZoomedImage(userPhotoView, userPhoto, 60, 60);
	   
		String userDesc= Utils.decodeUTF8(frags[4]);
		// A blank description leaves the view as laid out. Otherwise the text is rendered as HTML,
		// with AppTagHandler handling the tags it supports.
		if(!Utils.isNullOrEmpty(userDesc.trim())){
			userDescView.setText(Html.fromHtml(Utils.decodeUTF8(userDesc),null, new AppTagHandler()));
		}
		
		String loc = Utils.decodeUTF8(frags[2]);
		locView.setText(loc);
		
		String since = frags[5];
		sinceView.setText(since);
		
		String level = frags[9];
		userLevelView.setText(level);
		
		// A blank interest, or a blank profession below, is replaced by the to_be_finished text,
		// so the row never shows empty.
		String interest = Utils.decodeUTF8(frags[10]).trim();
		if(interest.equals("")){
			interest = getResources().getString(R.string.to_be_finished);
			interestView.setText(interest);
		}else{
			interestView.setText(interest);
		}
		
		String profession = Utils.decodeUTF8(frags[11]).trim();
		if(profession.equals("")){
			profession = getResources().getString(R.string.to_be_finished);;
			professionView.setText(profession);
		}else{
			professionView.setText(profession);
		}
		
		// A blank user code leaves the view's layout text in place.
		String userCode = frags[13].trim();
		if(!Utils.isNullOrEmpty(userCode)){
			userCodeView.setText(userCode);
		}
		
		// Sets the flag that the photo tap checks before opening the gallery.
		moreUserPhotos = Utils.toIntValue(frags[14]);
		
        // 显示性别图标
        int gender = Utils.toIntValue(frags[15]);  
    	// NO picks the male icon and YES the female icon. Any other value leaves the icon view
    	// untouched.
    	if(gender == LesConst.NO){
    		genderIconView.setImageDrawable(getResources().getDrawable(R.drawable.male));
    		genderIconView.setVisibility(View.VISIBLE);
    	}else if(gender == LesConst.YES){
    		genderIconView.setImageDrawable(getResources().getDrawable(R.drawable.female));
    		genderIconView.setVisibility(View.VISIBLE);
    	}
	}
    
    public void delFriend(){
    	if(AppConst.userState.isLoggedIn()){
			popupComfirmDialog();
		}else{
			popupLoginWindow(null);
		}
    }
    
    /**
     * Reads the text and the message type from the compose dialog's input, so it depends on
     * popupSendMsgDialog having built and tagged that dialog.
     */
    public void sendMsg(){
    	final TextView answerInpView = (TextView)sendMsgDialogView.findViewById(R.id.msgInp);
    	final String msgType = answerInpView.getTag().toString();
    	final String answerInp = answerInpView.getText().toString();
    	
    	// With empty input the dialog stays open with a toast and nothing is sent.
    	if(Utils.isNullOrEmpty(answerInp)){
     		Toast.makeText(FriendThumbActivity.this, "请输入私信内容", Toast.LENGTH_SHORT).show();
     		return;
     	}
    	
    	try{
    		new Thread() {
    			public void run() {
    				String response = new SendMsgWS().request(context, null, msgType, userId, answerInp);
    				Message msg = new Message();
    				MsgWrapper.wrap(response, msg);
    				msgHandler.sendMessage(msg);
    			}
    		}.start();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	     	
    	// The dialog closes as soon as the thread starts, before the server answers. msgHandler
    	// reports the result later.
    	sendMsgDialogView.cancel();
    }
    
    private void popupSendMsgDialog(final int msgType){
		// A layout is inflated on every call, but only the first one becomes the dialog's content.
		// Later calls reuse that dialog and reset its input, tag, hint and button listeners.
		View msgInputPopupView = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
		if(sendMsgDialogView == null){
			sendMsgDialogView = new CommonDialog(context, msgInputPopupView);
		}
		
		commonInpView = (EditText)sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		
		// 发送类型
		commonInpView.setTag(msgType + "");
		String hint = getResources().getString(R.string.message_to);
		// Every "#" in the template becomes "@" and every "T" becomes the displayed user name; a
		// template "#T" with name Ann gives "@Ann".
		hint = hint.replace("#", "@").replace("T", userNameView.getText());
		commonInpView.setHint(hint);
		
		Button cancelBtnView = (Button)sendMsgDialogView.findViewById(R.id.cancelBtn);
		cancelBtnView.setOnClickListener(activityListener);
		
		TextView finishBtnView = (TextView)sendMsgDialogView.findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		
		sendMsgDialogView.show();
	}
    
    /**
     * Like the compose dialog, this one is created once and reused, and its title and button
     * listeners are set again on each call.
     */
    private void popupComfirmDialog(){
		View removeFriendPopupView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if(delComfirmDialogView == null){
			delComfirmDialogView = new CommonDialog(context, removeFriendPopupView);
		}
		
		TextView titleView = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		String title = getResources().getString(R.string.remove_friend_confirm);
		titleView.setText(title);
		
		TextView cancelBtnView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtnView.setOnClickListener(activityListener);
		
		TextView delBtnView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		delBtnView.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
	}
    
    /**
     * Sends the removal for the shown userId on a new thread. friendHandler then shows a toast
     * and, on success, opens the address book.
     */
    public void removeFriend(){
    	try{
    		new Thread() {
    			public void run() {
    				String response = new RemoveFriendWS().request(context, userId);
    				Message msg = new Message();
    				MsgWrapper.wrap(response, msg);
    				friendHandler.sendMessage(msg);
    			}
    		}.start();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	// The confirmation dialog closes right after the thread starts, without waiting for the
    	// server's answer.
    	delComfirmDialogView.cancel();
    }
}
