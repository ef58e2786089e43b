/*
 * Registers a new account with a nickname, email and password, or signs in through QQ or Weibo by
 * asking the server whether the social id already has an account. onCreate reads intent extras,
 * sets up the SDKs and both result handlers, and wires every view to activityListener. Email
 * sign-up goes submit → storage-permission dialog if needed → terms check → signUp, which posts on
 * a background thread and reports to postHandler. Social login gets an open id from the SDK
 * callback and calls checkAccount, which reports to checkAccountHandler. The sign-up flag in
 * AppConst.userState is shared by both requests: each sets it and each handler clears it.
 */
package com.xyz.together;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends ActivityBase {
	private Button submitBtn;
	private Button weixinBtnView;
	private ImageView qqBtnView;
	private ImageView weiboBtnView;
	private EditText nickNameInpView;
	private EditText userNameInpView;
	private EditText passInpView;
	
	private Handler postHandler;
	
	private ImageView backBtnView;
	private TextView termsLinkView;
	private TextView privacyLinkView;
	private Button loginBtnView;
	private ImageView pickIconView;
	
	/**
	 * Created on the first popupConfirmWindow call and then reused; checkAccountHandler builds its
	 * own local dialog instead.
	 */
	public CommonDialog confirmDialogView;
	
    private Handler checkAccountHandler;
	
    private Oauth2AccessToken mAccessToken;
	private UsersAPI mUsersAPI;
	private AuthInfo mAuthInfo;
	private Tencent mTencent;
	
  	private final Context context = this;
  	
  	/**
  	 * Terms-and-privacy checkbox state, 0 unticked or 1 ticked, toggled by pickIcon; submit and
  	 * every social button refuse to continue while it is 0.
  	 */
  	int picked = 0;
  	
  	/**
  	 * Prefill values read from the intent extras in onCreate and copied into the nickname and
  	 * email inputs.
  	 */
  	private String nicknameParam = "";
  	private String email = "";
  	
  	/**
  	 * Title and summary used only by qqShare's QZone share.
  	 */
  	private String apiShareTitle = "让价值流动，让生活更美好";
  	private String apiShareMsg = "通过让价值流动，让人们的生活变得更加美好。有好搭人，随时随地交换价值。找好物助力，找吃喝玩乐搭子，找学习监督或搭子，上好搭人。";
  	/**
  	 * Request code passed with the storage permission request in confirmListener.
  	 */
  	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
  	
    /**
     * Receives the QQ login result; its doComplete extracts the openid and starts both the profile
     * fetch and the account check.
     */
    private IUiListener mTencentListener = new BaseUIListener();

    /**
     * Social identity sent with the sign-up request; snsType also decides whether onActivityResult
     * routes to the QQ or the Weibo SDK, and nickname is filled from the QQ profile callback.
     */
    private String 	nickname = "", openId = null, snsType = null, additionalInfo = null;
    
    /**
     * Set once the user accepts the storage dialog, so later submits skip the permission check and
     * go straight to the terms check.
     */
    boolean priConfirmed = false;
    
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// The "later on" button still goes ahead with sign-up when the terms box is ticked,
        	// without the storage permissions.
        	if(R.id.actCancel ==  v.getId()){
        		confirmDialogView.dismiss();        		
        		if(picked == 0){
        			Toast.makeText(context, getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
        			return;
        		}
        		signUp();
        	}else if(R.id.actConfirm ==  v.getId()){
        		// Accepting only requests the permissions and does not sign up; the user taps
        		// submit again, and priConfirmed then lets that tap bypass the dialog.
        		confirmDialogView.dismiss();
        		priConfirmed = true;
				ActivityCompat.requestPermissions(SignUpActivity.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_CALL_PHONE2);
        	}
        }
    };
    
	@Override
	public void popupConfirmWindow(String tip) {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc,  null);

		TextView tipText = (TextView) view.findViewById(R.id.tipText);
		// With an empty tip the layout's own default text stays.
		if (!Utils.isNullOrEmpty(tip)) {
			tipText.setText(tip);
		}

		// Both buttons share confirmListener, which tells them apart by view id.
		TextView cancelBtn = (TextView) view.findViewById(R.id.actCancel);
		cancelBtn.setText(getString(R.string.later_on));
		cancelBtn.setOnClickListener(confirmListener);
		TextView confirmBtn = (TextView) view.findViewById(R.id.actConfirm);
		confirmBtn.setOnClickListener(confirmListener);
		

		if (confirmDialogView == null) {
			confirmDialogView = new CommonDialog(context,  view);
		}
		confirmDialogView.show();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // QQ results go to the Tencent SDK; everything else also reaches the Weibo callback
        if(AppConst.SNS_QQ.equals(snsType) && null != mTencent) { 
        	mTencent.onActivityResult(requestCode, resultCode, data);
        }else {
			super.onActivityResult(requestCode, resultCode, data);
		
			mWBAPI.authorizeCallback(findActivity(context), requestCode, resultCode, data);
        }
    }
    
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if(R.id.backBtn ==  v.getId()){
        		back();
        	}else if(R.id.submitBtn ==  v.getId()){
        		// The dialog appears only if either storage permission is missing and the user has
        		// not already accepted it; once priConfirmed is true a missing permission no
        		// longer blocks sign-up.
        		if((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					 	!= PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(context,
						Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED)
						&& !priConfirmed) {
							popupConfirmWindow(context.getResources().getString(R.string.signup_storage_hint));
							return;
		        }
		        
        		if(picked == 0){
        			Toast.makeText(context, getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
        			return;
        		}
        		signUp();
        	}else if(R.id.termsLink ==  v.getId()){
        		Uri uri = Uri.parse(getResources().getString(R.string.terms_web_link));
        		startActivity(new Intent(Intent.ACTION_VIEW, uri));
        	}else if(R.id.privacyLink ==  v.getId()){
        		Uri uri = Uri.parse(getResources().getString(R.string.privacy_web_link));
        		startActivity(new Intent(Intent.ACTION_VIEW, uri));
        	}else if(R.id.loginBtn ==  v.getId()){
        		Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
				startActivity(intent);
        	}else if(R.id.weixinBtn ==  v.getId()){
        		// After the terms check this button opens FindPassActivity.
        		if(picked == 0){
        			Toast.makeText(context, getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
        			return;
        		}
        		
        		Intent intent = new Intent(SignUpActivity.this, FindPassActivity.class);
				startActivity(intent);
        	
        	}else if(R.id.qqBtn ==  v.getId()){
        		if(picked == 0){
        			Toast.makeText(context, getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
        			return;
        		}
        		// snsType must be set before login so that onActivityResult hands the QQ result to
        		// mTencent.
        		snsType = AppConst.SNS_QQ;
				// mTencent already exists from onCreate; a new instance is created only when the
				// current one has no valid session.
				if (!mTencent.isSessionValid()) {
					mTencent = Tencent.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
				}
				qqLogin();
        	}else if(R.id.weiboBtn ==  v.getId()){
        		if(picked == 0){
        			Toast.makeText(context, getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
        			return;
        		}
        		// Set before authorizing so that onActivityResult passes the result to the Weibo
        		// callback rather than to the QQ SDK.
        		snsType = AppConst.SNS_SINA_WEIBO;
        		startAuth();
			} else if (R.id.pickIcon == v.getId()) {
				// Toggles between 0 and 1 and swaps the icon to match, so a second tap clears the
				// box again.
				if (picked == 0) {
					picked = 1;
					pickIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				} else {
					picked = 0;
					pickIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
				}
        	}
        }
    };
    
    /**
     * Result listener for qqShare: completing or cancelling the share both open a fresh sign-up
     * screen, and only an error is reported.
     */
    private class ShareUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
        	JSONObject jsonObject = (JSONObject) response;
        	doComplete(jsonObject);
        }

        protected void doComplete(JSONObject values) {
        	redirectToSignup();
        }
        
		@Override
		public void onError(com.tencent.tauth.UiError e) {
			Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			redirectToSignup();
		}
    }
    
    /**
     * Starts a new SignUpActivity carrying only the current nickname and an empty email, so the
     * new screen prefills the nickname and leaves the email blank, with no social id passed along.
     */
    private void redirectToSignup(){
    	Bundle bundle = new Bundle();
    	bundle.putString("nickname",  nickname);
    	bundle.putString("email", "");
    	Intent intent = new Intent(SignUpActivity.this, SignUpActivity.class);
    	intent.putExtras(bundle);
    	startActivity(intent);
    }
    
    /**
     * Asks for the listed permission scopes; the outcome goes to mTencentListener, the
     * BaseUIListener defined below.
     */
    private void qqLogin() {
        mTencent.login(this, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends," +
    			"upload_photo,add_share,add_topic,list_album,upload_pic,add_album,set_user_face" + 
        		",get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo",
                mTencentListener);
	}
    
    /**
     * Builds a QZone share bundle of type "1" from the share title, summary, a target URL and one
     * image URL; the result goes to ShareUiListener.
     */
    private void qqShare(){
    	final Bundle params = new Bundle();
	    params.putString("req_type", "1");
	    params.putString("title", apiShareTitle);
	    params.putString("summary",  apiShareMsg);
	    params.putString("targetUrl", "http://www.app-host.example/images/share_android.png");
	    ArrayList<String> imageUrls = new ArrayList<String>();
	    imageUrls.add("http://www.app-host.example/images/share_android.png");
	    params.putStringArrayList("imageUrl", imageUrls);
	    mTencent.shareToQzone(SignUpActivity.this, params, new ShareUiListener());
    }
    
    /**
     * Fetches the QQ profile with the token from the current login; the reply is delivered to
     * UserInfoUiListener.
     */
    private void getQQUserInfo(){
    	UserInfo info = new UserInfo(context, mTencent.getQQToken());
	    info.getUserInfo(new UserInfoUiListener());
    }
    
    /**
     * Login result listener: a successful response must contain "openid", otherwise the catch
     * shows the extraction-failure toast and no account check runs.
     */
    private class BaseUIListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
        	JSONObject jsonObject = (JSONObject) response;
        	doComplete(jsonObject);
        }

        protected void doComplete(JSONObject values) {
        	try{
        		openId = values.getString("openid");
        		// The profile fetch and the account check run independently, so nickname is set
        		// only when the profile reply arrives, whatever the state of the check.
        		getQQUserInfo();
        		checkAccount(openId);
        	}catch(Exception e){
        		Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
        	}
        }
        
		@Override
		public void onError(com.tencent.tauth.UiError e) {
			Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
		}
		@Override
		public void onCancel() {
			Toast.makeText(SignUpActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Copies the QQ profile's "nickname" into the nickname field, which is later sent as an extra
     * if the user chooses to sign up with this QQ identity.
     */
    private class UserInfoUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
        	JSONObject jsonObject = (JSONObject) response;
        	doComplete(jsonObject);
        }

        protected void doComplete(JSONObject values) {
        	try{
        		nickname = values.getString("nickname");
	        }catch(JSONException e){
	           	Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();      	  
	        }
        }
        
		@Override
		public void onError(com.tencent.tauth.UiError e) {
			Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
		}
		@Override
		public void onCancel() {
			Toast.makeText(SignUpActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Must run before startAuth and before onActivityResult reaches mWBAPI, since it creates and
     * registers mWBAPI with the app key, redirect URL and scope list; onCreate calls it first.
     */
    private void initSdk(){
    	mAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), 
    			"https://www.app-host.example/login", 
    			"email,direct_messages_read,direct_messages_write,friendships_groups_read," +
    			"friendships_groups_write,statuses_to_me_read,follow_app_official_microblog," +
    			"invitation_write");
    	  
    	mWBAPI = WBAPIFactory.createWBAPI(this);
    		
    	mWBAPI.registerApp(this, mAuthInfo);
    }
    
    private void startAuth(){
    	mWBAPI.authorize(findActivity(context), new WbAuthListener() {
			@Override
			public void onComplete(Oauth2AccessToken token) {
			   mAccessToken = token;
			   mUsersAPI = new UsersAPI(context, AppConst.KVS.get(AppConst.WEIBO_AK), mAccessToken);
			   // An invalid session after onComplete does nothing: no toast and no account check.
			   if (mAccessToken.isSessionValid()) {
				   Toast.makeText(SignUpActivity.this, R.string.weibosdk_toast_auth_success, Toast.LENGTH_SHORT).show();
					// The uid round-trips through a long, so uid "12345" gives openId "12345" and
					// additionalInfo {"id":12345}; a non-numeric uid makes parseLong throw.
					long uid = Long.parseLong(mAccessToken.getUid());		
		  	          	  
					openId = "" + uid;
					additionalInfo = "{\"id\":"+uid+"}";
						     			
					checkAccount(openId);					          
				}
		    }

		    @Override
		    public void onError(UiError e) {
		    	Toast.makeText(SignUpActivity.this, "微博授权出错", Toast.LENGTH_SHORT).show();   
		    }

		    @Override
		    public void onCancel() {
		       	Toast.makeText(SignUpActivity.this, "微博授权取消", Toast.LENGTH_SHORT).show();
		    }
    	});
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        
        // Registers a fresh session id as the new user's session before any request is sent.
        String sessionId = Utils.getSessionId();
   		AppConst.userState.setSessionId4New(sessionId);
   		
   		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
        initSdk();   		
        // Uses QQ_AP_ID here, while the QQ button recreates the instance with QQ_APP_ID.
        mTencent = Tencent.createInstance(AppConst.QQ_AP_ID, getApplicationContext());
         
   		// Extras arrive from checkAccountHandler's confirm path (sns_type, open_id, nickname,
   		// additional_info) or from redirectToSignup (nickname, email); missing values fall back to
   		// null or "".
   		Intent intent = getIntent();
   		if(intent != null){
	   		snsType = Utils.toStringValue((intent.getStringExtra("sns_type")), null);
	   		openId = Utils.toStringValue(intent.getStringExtra("open_id"), null);

	   		nicknameParam = Utils.toStringValue(intent.getStringExtra("nickname"), "");
	   		email = Utils.toStringValue(intent.getStringExtra("email"), "");
			 
	   		additionalInfo = Utils.toStringValue(intent.getStringExtra("additional_info"), null);
   		}
   		 
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        submitBtn = (Button) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(activityListener);
        
        weixinBtnView = (Button) findViewById(R.id.weixinBtn);
		weixinBtnView.setOnClickListener(activityListener);
	    
	    qqBtnView = (ImageView) findViewById(R.id.qqBtn);
	    qqBtnView.setOnClickListener(activityListener);
	     
	    weiboBtnView = (ImageView) findViewById(R.id.weiboBtn);
	    weiboBtnView.setOnClickListener(activityListener);
	    
	    nickNameInpView = (EditText) findViewById(R.id.nickNameInp);
		nickNameInpView.setText(nicknameParam);
	   
	    userNameInpView = (EditText) findViewById(R.id.userNameInp);
	    userNameInpView.setText(email);
	    
	    passInpView = (EditText) findViewById(R.id.passInp);
        
	    termsLinkView = (TextView) findViewById(R.id.termsLink);
        termsLinkView.setOnClickListener(activityListener);
        
        privacyLinkView = (TextView) findViewById(R.id.privacyLink);
        privacyLinkView.setOnClickListener(activityListener);
        
        loginBtnView = (Button) findViewById(R.id.loginBtn);
        loginBtnView.setOnClickListener(activityListener);
        
        pickIconView = (ImageView) findViewById(R.id.pickIcon);
        pickIconView.setOnClickListener(activityListener);
        
        // Handles the sign-up reply that signUp's thread wraps with MsgWrapper; info.what carries
        // the status and getData() the fields.
        postHandler = new MessageHandler() {
        	@Override
            public void handleMessage(Message info) {
        		try{
	        		// Cleared first so a new request can start whatever the outcome, including
	        		// when parsing below throws.
	        		AppConst.userState.setIsSignUping(false);
	        		int status = info.what;
	        		Bundle infoBundle = info.getData();
	       		 
	        		if(status == LesConst.YES) {       	    			
	        			Toast.makeText(SignUpActivity.this, getResources().getString(R.string.signup_congras), Toast.LENGTH_SHORT).show();
	        			      
	        			// Parse failures in the user JSON are swallowed, so the screen still moves
	        			// to TabMainActivity after a success status even if the local login state
	        			// was not set.
	        			String u = infoBundle.getString("user");
	        			if(!Utils.isNullOrEmpty(u)){	
	        				try {
								JSONObject user=new JSONObject(u);
								
								String userId = user.getString(AppConst.USER_ID);

								String uname = user.getString("uname");
								String uphoto = user.getString("uphoto");
								int hasuphoto = Utils.toIntValue(user.getString("hasuphoto"));
								String uphone = user.getString("uphone");
								
								AppConst.userState.setLoggedIn(true,  Utils.toLongValue(userId),  uname, 
										uphoto, hasuphoto, uphone);
								// Stores the new user id in the same file that the social login
								// path writes.
								Utils.saveFile("log_uid.together.ini", userId);
							} catch (Exception e) {}
	       		    	}
	        			Intent intent = new Intent(SignUpActivity.this, TabMainActivity.class);
						startActivity(intent);	  	    						
	        		}else{ 
	        			// Joins every non-empty per-field error with a leading space, e.g. a
	        			// nickname error "A" and a password error "B" give " A B"; when all are
	        			// empty a generic connection message is shown instead.
	        			StringBuffer  tip = new StringBuffer();
	        			String info1 = info.getData().getString(LesConst.NICKNAME);
	        			if(!Utils.isNullOrEmpty(info1)){
	        				tip.append(" ").append(info1);
	        			}
	        			info1 = info.getData().getString(LesConst.INTEREST);
	        			if(!Utils.isNullOrEmpty(info1)){
	        				tip.append(" ").append(info1);
	        			}
	        			info1 = info.getData().getString(LesConst.USER_NAME);
	        			if(!Utils.isNullOrEmpty(info1)){
	        				tip.append(" ").append(info1);
	        			}	        			
	        			info1 = info.getData().getString(LesConst.PASS);
	        			if(!Utils.isNullOrEmpty(info1)){
	        				tip.append(" ").append(info1);
	        			}
	        			if(!Utils.isNullOrEmpty(tip.toString())){
                        	Toast.makeText(SignUpActivity.this, tip.toString(), Toast.LENGTH_SHORT).show();       			 
	        			} else{
	        				Toast.makeText(SignUpActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();	    		
	        			}
	        		}	          
        		}catch(Exception e){
        			Toast.makeText(SignUpActivity.this, "抱歉, 注册失败", Toast.LENGTH_SHORT).show();
        		}
        	};
        };
        
        // Handles the /app/social/check reply: a user id of 0 offers social sign-up, any other id
        // logs the user in and closes this screen.
        checkAccountHandler = new MessageHandler() {
        	@Override
            public void handleMessage(Message info) {
        		try{
	        		AppConst.userState.setIsSignUping(false);
	        		int status = info.what;
	        		Bundle infoBundle = info.getData();
	       		 
	        		if(status == LesConst.YES) {
	        			String baseUserId = infoBundle.getString(AppConst.USER_ID);
	        			long userId = Utils.toLongValue(baseUserId);	        			
	        			if(userId == 0){
	        				// no account bound to this social login yet: offer to sign up with it
	        				final Context activityContext = context;
	        				View view = LayoutInflater.from(activityContext).inflate(R.layout.confirm_dialog_social,  null);
	        				
		        			// A fresh local dialog that hides the confirmDialogView field, so it
		        			// is separate from the storage dialog.
		        			final CommonDialog confirmDialogView = new CommonDialog(activityContext,  view);

		        			TextView cancelBtn = (TextView) view.findViewById(R.id.cancelIt);
		        			cancelBtn.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {  
										confirmDialogView.cancel();
										// Declining closes this screen entirely rather than
										// returning to the email form.
										SignUpActivity.this.finish();
									}
		        			});
		        			TextView confirmBtn = (TextView) view.findViewById(R.id.confirmIt);
		        			confirmBtn.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {												
										confirmDialogView.cancel();
										
										// Restarts this activity with the social identity as
										// extras; onCreate reads them back, so the following email
										// sign-up sends sns_type, open_id and additional_info,
										// with the email field empty.
										Bundle bundle = new Bundle();
										bundle.putString("sns_type", snsType);
										bundle.putString("open_id", openId);
								   		bundle.putString("nickname", nickname);
								   		bundle.putString("additional_info", additionalInfo);
								    	Intent intent = new Intent(SignUpActivity.this, SignUpActivity.class);
								    	intent.putExtras(bundle);
								    	startActivity(intent);
								    	
								    	SignUpActivity.this.finish();
									}
		        			});
		        			
		        			confirmDialogView.show();
		        			return;
		        		}
	        			String u = infoBundle.getString("user");
	        			if(!Utils.isNullOrEmpty(u)){	
	        				try {
								JSONObject user = new JSONObject(u);
								
								String uname = user.getString("uname");
								String uphoto = user.getString("uphoto");
								int hasuphoto = Utils.toIntValue(user.getString("hasuphoto"));
								String uphone = user.getString("uphone");
								
								// Uses the id from the top-level USER_ID field, not one from the
								// user JSON; a JSON failure is ignored and the id is still saved
								// below.
								AppConst.userState.setLoggedIn(true,  userId,  uname, uphoto, hasuphoto, uphone);
							} catch (Exception e) {}
	       		    	}
	        			
	        			Toast.makeText(SignUpActivity.this, getResources().getString(R.string.login_congras), Toast.LENGTH_SHORT).show();
	        			
	        			Utils.saveFile("log_uid.together.ini", "" + userId);
						finish();
	        		}else{ 
	        			// On failure only the ERROR_500 text is shown, falling back to the
	        			// connection message.
	        			String info1 = info.getData().getString(LesConst.ERROR_500);
	        			if(!Utils.isNullOrEmpty(info1)){
	        				Toast.makeText(SignUpActivity.this, info1, Toast.LENGTH_SHORT).show();       			 
	        			} else{
	        				Toast.makeText(SignUpActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();	    		
	        			}
	        		}	          
        		}catch(Exception e){
        			Toast.makeText(SignUpActivity.this, "很抱歉，登录失败！", Toast.LENGTH_SHORT).show();
        		}
        	};
        };
    }
    
    /**
     * Validates the form, saves the credentials locally, then posts them with any social identity
     * to /app/signup on a background thread; the reply goes to postHandler.
     */
    private void signUp(){
    	// The shared flag also blocks this while a social account check is pending, and the method
    	// returns with no message.
    	if(AppConst.userState.getIsSignUping()) return;
    	
    	// Removes every space in the nickname, not just the ends, e.g. " Li Lei " becomes "LiLei";
    	// email and password are only trimmed.
    	final String nickname = nickNameInpView.getText().toString().replace(" ", "");
		final String email = userNameInpView.getText().toString().trim();
		final String password = passInpView.getText().toString().trim();
		
		if(Utils.isNullOrEmpty(nickname)){
			Toast.makeText(this, "请填写用户名", Toast.LENGTH_LONG).show();
			nickNameInpView.requestFocus();
			return;
		}
		// Checks run in order nickname, email presence, email format, password, and the first
		// failure focuses its field and stops.
		if(Utils.isNullOrEmpty(email)){
			Toast.makeText(this, "请填写邮箱", Toast.LENGTH_LONG).show();
			userNameInpView.requestFocus();
			return;
		}
		
		if(!Validator.validateEmail(email)){			
			Toast.makeText(this, "邮箱格式错误", Toast.LENGTH_LONG).show();
			userNameInpView.requestFocus();
			return;
		}
		if(!Validator.validatePassword(password)){			
			Toast.makeText(this, "密码必须为6-16位的数字、字母或'_'组合", Toast.LENGTH_LONG).show();
			passInpView.requestFocus();
			return;
		}
		
		// The UTF-8-encoded email and password joined by OBJECT_SP are written to the file before
		// the request, so they are saved whether or not sign-up succeeds.
		String v = Utils.encodeUTF8(email) + LesConst.OBJECT_SP 
							+ Utils.encodeUTF8(password);		
		
		Utils.saveFile("log_ui.together.ini", v);
        
        try {        	
        	// The network request runs off the UI thread; the reply string is wrapped into a
        	// Message and sent to postHandler, which shows the result.
        	Thread thread = new Thread(){
        		public void run(){
        			Map<String, Object> params = new HashMap<String, Object>();
        			params.put("uname", email);
        			params.put("nickname", nickname);
        			params.put("pass", password);
        			params.put("sns_type", snsType);
        			params.put("open_id", openId);
        			params.put("additional_info", additionalInfo);
        			
        			RequestWS requestWS = new RequestWS();
        			String jsonR = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/signup");
        			
					Message msg = new Message();
	                MsgWrapper.wrap(jsonR, msg);
	                postHandler.sendMessage(msg);
        		}
        	};  
        	thread.start();
        } catch (Exception e) {
        	e.printStackTrace();
        } 
        // Set after the thread starts and cleared only in postHandler, so a reply must arrive
        // before signUp or checkAccount will run again.
        AppConst.userState.setIsSignUping(true);
    }
    
    /**
     * Sends only the open id to /app/social/check on a background thread and hands the wrapped
     * reply to checkAccountHandler; the same sign-up flag guards it.
     */
    private void checkAccount(final String openId){
    	if(AppConst.userState.getIsSignUping()) return;
        
        try {        	
        	Thread thread = new Thread(){
        		public void run(){
        			Map<String, Object> params = new HashMap<String, Object>();
        			params.put("open_id", openId);
        			
        			RequestWS requestWS = new RequestWS();
        			String jsonR = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/social/check");
        			
					Message msg = new Message();
	                MsgWrapper.wrap(jsonR, msg);
	                checkAccountHandler.sendMessage(msg);
        		}
        	};  
        	thread.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // Cleared again at the start of checkAccountHandler.handleMessage.
        AppConst.userState.setIsSignUping(true);
    }
}
