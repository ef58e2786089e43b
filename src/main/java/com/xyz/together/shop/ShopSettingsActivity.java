/*
 * Lets the owner edit a business profile named by the biz_id extra and send it to the web service.
 * On creation, two worker threads fetch the business record and the category list. Each thread
 * posts a Message to its own handler: the record fills the form and sets the membership label, and
 * the category list is kept for the picker and for naming the saved category. Saving checks name,
 * description and chosen category, posts the form on a further thread, and on success opens
 * ShopAccountActivity. When started with a pro_code, it also records a bought membership through a
 * separate request and reports the result.
 */
package com.xyz.together.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShopSettingsActivity extends ActivityBase{
	private final Context context = this;
	private ImageView backBtnView, refreshBtnView;
	private RelativeLayout locBoxView;
	private TextView saveBtnView, moreInputsBtnView, openMembershipView;
	private EditText bizNameView, bizDescView,
			catInpView, locInpView,
			bizPhoneView, bizQqView, bizGzhView,
			bizWeixinView, bizWeiboView, bizDouyinView, bizKuaishouView, bizWebsiteView;
	private LinearLayout moreInputsBoxView;
	private long bizId;
	/**
	 * One handler per request: respHandler for the record load, postHandler for the form save,
	 * catsRespHandler for the category list and memberSaveHandler for the membership save; worker
	 * threads only send Messages to them and never touch views.
	 */
	private Handler respHandler, postHandler, catsRespHandler, memberSaveHandler;
	/**
	 * Server flags copied from is_biz and is_biz_expired in readResults; compared against 0 and 1
	 * to decide how openMembershipView is shown.
	 */
	private int isBizMember = 0;
	private int isBizMembershipExpired = 0;
	private String from, membershipVal, membershipExpire;
	JSONObject bizInfoObj = null;
	public Dialog progressDialog, loadingDialog;
	/**
	 * Overwritten by the pro_code extra whenever an intent is present; a null or empty value there
	 * skips saveResults.
	 */
	public String proCode = "ms1";
	public String bizType = "biz";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_settings);
        
        Intent intent = this.getIntent();
		if (intent!=null) {
			// getStringExtra returns null for a missing extra, so these defaults are replaced by
			// null when the caller omits them.
			proCode = intent.getStringExtra("pro_code");
			bizType = intent.getStringExtra("biz_type");
			bizId = Utils.toLongValue(intent.getStringExtra("biz_id"), 0);
			from = Utils.toStringValue("from", null);
		}
		// Falls back to AppConst.SPONSOR so save() never sends an empty biz_type.
		if(Utils.isNullOrEmpty(bizType))
			bizType = AppConst.SPONSOR;
		// Without a business id neither the record load nor the save has a target, so the user is
		// told and sent back.
		if(bizId == 0) {
			Toast.makeText(context, 
						  getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
			this.back();
		}
		
        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		saveBtnView = (TextView)findViewById(R.id.saveBtn); 
		saveBtnView.setOnClickListener(activityListener);
		openMembershipView = (TextView)findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);
		
		// These banner fields and rootActivityListener are not declared here, so they come from
		// ActivityBase.
		bannerContainerBoxView = (FrameLayout)this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)this.findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)this.findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		bizNameView = (EditText)findViewById(R.id.bizName);
		bizDescView = (EditText)findViewById(R.id.bizDesc);
		catInpView = (EditText)findViewById(R.id.catInp);
		// Category and location are not typed: the fields take no focus, so a tap goes to
		// activityListener, which opens the category picker or the location screen.
		catInpView.setFocusable(false);catInpView.setFocusableInTouchMode(false);
		catInpView.setOnClickListener(activityListener);
		locBoxView = (RelativeLayout)findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);
		locInpView = (EditText)findViewById(R.id.locInp);
		locInpView.setFocusable(false);locInpView.setFocusableInTouchMode(false);
		locInpView.setOnClickListener(activityListener);
		moreInputsBtnView = (TextView)findViewById(R.id.moreInputsBtn);
		moreInputsBtnView.setOnClickListener(activityListener);
		moreInputsBoxView = (LinearLayout)findViewById(R.id.moreInputsBox);
		bizWeixinView = (EditText)findViewById(R.id.bizWeixin);
		bizPhoneView = (EditText)findViewById(R.id.bizPhone);
		bizQqView = (EditText)findViewById(R.id.bizQq);
		bizGzhView = (EditText)findViewById(R.id.bizGzh);
		bizWeiboView = (EditText)findViewById(R.id.bizWeibo);
		bizDouyinView = (EditText)findViewById(R.id.bizDouyin);
		bizKuaishouView = (EditText)findViewById(R.id.bizKuaishou);
		bizWebsiteView = (EditText)findViewById(R.id.bizWebsite);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		// A non-empty pro_code means the caller arrived after buying a membership, so it is
		// recorded on the server before the form is loaded.
		if(!Utils.isNullOrEmpty(proCode)) {
			saveResults(); 
		}
		
		// Runs when PullThread finishes; the loading dialog is closed first so it is dismissed on
		// success, on failure and on an exception alike.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) { 
		    	try{
		    		if (loadingDialog!=null && loadingDialog.isShowing()) {
							loadingDialog.cancel();
					}
					int flag = msg.what;
					Bundle data = msg.getData();
					if(flag == LesConst.YES){
						readResults(data);
					} else {
						// A LOGGED_IN entry in a failed response is treated as "session missing"
						// and sends the user to LoginActivity with a tip.
						String is_logged_in  = data.getString(LesConst.LOGGED_IN);
						if( !Utils.isNullOrEmpty(is_logged_in)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", context.getString(R.string.not_login_tip));
							Intent mintent = new Intent(context, LoginActivity.class);
		                    mintent.putExtras(bundle);
		                    startActivity(mintent);
						};
					}
			    }catch(Exception e){
			    	
			    } 
			}
		};
		// Keeps the raw category list string in catInfoSet; nothing else happens here, so a failed
		// load leaves catInfoSet as it was and the category field later reports that there is
		// nothing to pick.
		catsRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) { 
		    	try {
					int flag = msg.what;
					Bundle data = msg.getData();
					if(flag == LesConst.YES) catInfoSet = data.getString(AppConst.RESULT_LIST);
			    } catch(Exception e){
			    	
			    } 
			}};
		// Answers saveResults: success shows a toast, while failure shows a warning whose only
		// button finishes the activity, so the user leaves this screen.
		memberSaveHandler = new MessageHandler() {
				public void handleMessage(Message msg) { 
			    	try {
			    		progressDialog.cancel();
			    		if(msg.what == LesConst.YES) {
			    			Toast.makeText(context, 
  						  "会员已开通", Toast.LENGTH_LONG).show();
			    		}
			    		else
			    		{
			    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    			builder.setTitle( "警告" ) 
			    			        .setMessage( "会员信息没保存成功，请及时联系客服微信：service_helper" )
			    			        .setPositiveButton( "确定" , new DialogInterface.OnClickListener() { 
			    			             public void onClick(DialogInterface dialog , int which) { 
			    			            	 finish(); 
			    			             } 
			    			        }). show(); 
			    		}
			    	} catch(Exception e){
			    		Toast.makeText(context, 
  						  getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
			    	} 
				}
		};
		
		// The record and category requests run at the same time and neither waits for the other.
		PullThread pullThread = new PullThread();
		pullThread.start();
		loadingDialog = createLoadingDialog(context,getResources().getString(R.string.loading));
		loadingDialog.show();

		PullCatsThread pullCatsThread = new PullCatsThread();
		pullCatsThread.start();
		
		// Answers save(): on success it opens ShopAccountActivity with the biz_id returned by the
		// server and closes this screen. On failure it checks the response keys in a fixed order
		// and shows only the first message that applies.
		postHandler = new MessageHandler() {
			public void handleMessage(Message msg) { 
		    	try{
					if (progressDialog!=null && progressDialog.isShowing()) {
							progressDialog.cancel();
					}
					Bundle data = msg.getData();
					if(msg.what == LesConst.YES){
						// The id comes from the response, not from the field, so the next screen
						// uses whatever id the server reports.
						String bizId = data.getString("biz_id");
						
						Bundle bundle = new Bundle();
						bundle.putString("biz_id", bizId);
						Intent intent = new Intent(context, ShopAccountActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
			       }
					else  { 
						// The same local variable is reused for each response key below; only the
						// LOGGED_IN check looks at login state.
						String is_logged_in  = data.getString(LesConst.LOGGED_IN);
						if( !Utils.isNullOrEmpty(is_logged_in)) {
							popupLoginWindow(null);
							return;
							};
						// MEMBER_ONLY means the free quota of businesses is used up, so the
						// member-only dialog offers the membership screen instead of a plain
						// toast.
						is_logged_in  = data.getString(LesConst.MEMBER_ONLY);
						if( !Utils.isNullOrEmpty(is_logged_in)) {
							showMemberOnlyDialogViewDialog(getResources().getString(R.string.free_biz_run_out));
							return;
						};
						
						// An ERROR_500 entry carries a message that is shown as it is; without
						// one, a generic connection message is shown.
						is_logged_in  = data.getString(LesConst.ERROR_500);
						if( !Utils.isNullOrEmpty(is_logged_in)) {
							Toast.makeText(context, 
									is_logged_in, Toast.LENGTH_SHORT).show();  
						}
						else {
							Toast.makeText(context, 
									  getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						};
					}
			    }catch(Exception e){
			    	Toast.makeText(context, 
							  getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
			    } 
			}
		};
    }
    /**
     * Runs the blocking record request off the main thread and always sends its Message, even when
     * pullData caught an exception, so respHandler always runs once.
     */
    class PullThread extends Thread {
		public void run(){
			Message msg = new Message();
        	pullData(msg);
			respHandler.sendMessage(msg);
		}
	} 
	/**
	 * Same pattern as PullThread, for the category list answered by catsRespHandler.
	 */
	class PullCatsThread extends Thread {
		public void run(){
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Asks /biz/item for this business; "l" is set to LesConst.TOP_20. MsgWrapper.wrap turns the
	 * response text into the Message's what flag and data Bundle.
	 */
	private void pullData(Message msg) {
		try {
			Map<String,String> data = new HashMap<String,String>();
			data.put("biz_id", ""+bizId);
			data.put("l", ""+LesConst.TOP_20);
			// If the request throws, the exception is only printed and msg keeps whatever it held,
			// which then reaches respHandler.
			MsgWrapper.wrap(new RequestWS().request(context,data, LesConst.WEB_SERVICE_ROOT+"/biz/item"), msg);
		}catch(Exception e) {
		     e.printStackTrace();
		}  
	}
	private void pullCatsData(Message msg) {
		try {
			Map<String,String> data = new HashMap<String,String>();
			// The is_digital parameter is sent only when the local file quality.together.ini
			// yields a non-empty value.
			String isDigital = Utils.readFile("quality.together.ini");
		    if(!Utils.isNullOrEmpty(isDigital) ) {
				data.put("is_digital", ""+isDigital);
			}
			data.put("mode", ""+AppConst.APP_ID);
			data.put("l", ""+AppConst.TOP_100);
			MsgWrapper.wrap(new RequestWS().request(context,data, LesConst.WEB_SERVICE_ROOT+"/navcategories"), msg);
		}catch(Exception e) {
		     e.printStackTrace();
		}
	}
	
	/**
	 * Fills the form from the BIZ_INFO JSON. org.json getString and getInt throw when a key is
	 * absent, so a missing top-level key jumps to the catch: fields after it stay empty and a
	 * load-failed toast is shown.
	 */
	private void readResults(Bundle data) {
		String bizInfo = data.getString(AppConst.BIZ_INFO);
		if(bizInfo == null ) return;
	    try {
	       
	    	bizInfoObj = new JSONObject(bizInfo);
	    	
	    	String bizName = bizInfoObj.getString("name");
	    	bizNameView.setText(bizName == null?"":bizName);
	    	
	    	String desc = bizInfoObj.getString("desc");
	    	bizDescView.setText(desc == null?"":desc);
	    	
	    	String bizCat = bizInfoObj.getString("biz_cat");
	        if (!Utils.isNullOrEmpty(bizCat)){
	    		// The stored category id is turned into catName by looking it up in catInfoSet.
	    		// That list comes from the separate category request, so the result depends on
	    		// whether that request has already finished.
	    		parsePickedCatData(catInfoSet, bizCat);
	    		catInpView.setText(catName);
	    	}
	        String cityName = bizInfoObj.getString("city_name");
	        if (!Utils.isNullOrEmpty(cityName)){
				locInpView.setText(cityName);
	    	}
	        
	        String bizWeixin = bizInfoObj.getString("biz_weixin");
	        bizWeixinView.setText(bizWeixin == null?"":bizWeixin);
	        String bizPhone = bizInfoObj.getString("biz_phone");
	        bizPhoneView.setText(bizPhone == null?"":bizPhone);
	        
	        // The optional social fields live in the nested infoset object and are each checked
	        // with has(), so a missing one is skipped rather than aborting the load.
	        JSONObject infoSet = bizInfoObj.getJSONObject("infoset");
	        if (infoSet.has("biz_weibo")) {
	        	String bizWeibo = infoSet.getString("biz_weibo");
		        bizWeiboView.setText(bizWeibo == null?"":bizWeibo);
	        }
	        if (infoSet.has("biz_douyin")) {
	        	String bizDouyin = infoSet.getString("biz_douyin");
		        bizDouyinView.setText(bizDouyin == null?"":bizDouyin);
	        }
	        if (infoSet.has("biz_kuaishou")) {
	        	String bizKuaishou = infoSet.getString("biz_kuaishou");
		        bizKuaishouView.setText(bizKuaishou == null?"":bizKuaishou);
	        }
	        
	        if (infoSet.has("biz_qq")) {
	        	String bizQq = infoSet.getString("biz_qq");
		        bizQqView.setText(bizQq == null?"":bizQq);
	        }
	        
	        if (infoSet.has("biz_gzh")) {
	        	String bizGzh = infoSet.getString("biz_gzh");
		        bizGzhView.setText(bizGzh == null?"":bizGzh);
	        }
	        
	        if (infoSet.has("biz_website")) {
	        	String bizWebsite = infoSet.getString("biz_website");
		        bizWebsiteView.setText(bizWebsite == null?"":bizWebsite);
	        }
	        // These four keys are read last, so a record lacking any of them still fills every
	        // field above before the catch.
	        isBizMember = bizInfoObj.getInt("is_biz");
	        isBizMembershipExpired = bizInfoObj.getInt("is_biz_expired");
	        membershipVal = bizInfoObj.getString("verify_type");
	        membershipExpire = bizInfoObj.getString("expire_time");
	        
        	String tail = "到期时间：" + membershipExpire;
	        // Not a member, or an expired member (1,1), shows the open-membership link. An active
	        // member (1,0) shows the expiry text, and setClickable(false) stops it from triggering
	        // save(). Any other flag pair leaves the view as the layout set it.
	        if (isBizMember == 0 || (isBizMember == 1 && isBizMembershipExpired == 1) ) openMembershipView.setVisibility(View.VISIBLE);
		      else if((isBizMember == 1 && isBizMembershipExpired == 0) )
		       {
	        	 openMembershipView.setText(tail);
	        	 openMembershipView.setVisibility(View.VISIBLE);
	        	 openMembershipView.setClickable(false);
		      }
	     } catch(Exception e) {
	    	 Toast.makeText(context, 
	    			 "数据加载失败", Toast.LENGTH_SHORT).show();
	     }	  
	}

	/**
	 * Checks the required fields in order name, description, category; the first failure shows a
	 * toast, focuses that field and stops. Otherwise it builds the request map and starts the
	 * upload thread.
	 */
	private void save() {
		
		// Strips every space, not just the ends; for example " My Shop " is checked and sent as
		// "MyShop", and a name made only of spaces counts as empty.
		String name = bizNameView.getText().toString().trim().replace(" ","");
		if(Utils.isNullOrEmpty(name)){
			Toast.makeText(context,
					getResources().getString(R.string.PLEASE_FILL) + getResources().getString(R.string.name), Toast.LENGTH_SHORT).show();
			this.bizNameView.requestFocus();
			return;	
		}
		
		String desc = bizDescView.getText().toString().trim().replace(" ","");
		if(Utils.isNullOrEmpty(desc)){
			Toast.makeText(context,
					getResources().getString(R.string.PLEASE_FILL) + getResources().getString(R.string.desc), Toast.LENGTH_SHORT).show();
			bizDescView.requestFocus();
			return;	
		}
		// catId is an inherited field set by the category picker or by parsePickedCatData while
		// loading. It stays null until one of them finds a category.
		if(this.catId == null){
			Toast.makeText(context,
					getResources().getString(R.string.pick_one) + getResources().getString(R.string.categories), Toast.LENGTH_SHORT).show();
			catInpView.requestFocus();
			return;	
		}
		// Phone is only trimmed, so inner spaces are kept; all other optional fields lose every
		// space like the name.
		String phone = this.bizPhoneView.getText().toString().trim();
		
		String weixin = this.bizWeixinView.getText().toString().trim().replace(" ","");
		
		String qq = this.bizQqView.getText().toString().trim().replace(" ","");
		
		String gzh = this.bizGzhView.getText().toString().trim().replace(" ","");
		
		String weibo = this.bizWeiboView.getText().toString().trim().replace(" ","");
		
		String douyin = this.bizDouyinView.getText().toString().trim().replace(" ","");
		
		String kuaishou = this.bizKuaishouView.getText().toString().trim().replace(" ","");
		
		String website = this.bizWebsiteView.getText().toString().trim().replace(" ","");
		// Empty optional fields are still sent as empty strings, so the server gets every key on
		// each save.
		final Map<String,String> dataMap = new HashMap<String,String>();
		dataMap.put("biz_id", ""+this.bizId);
		dataMap.put("biz_name", name);
		dataMap.put("biz_desc", desc);
		dataMap.put("biz_cat", this.catId);
	    dataMap.put("biz_weixin", weixin);
	    dataMap.put("biz_qq", qq);
	    dataMap.put("biz_gzh", gzh);
	    dataMap.put("biz_weibo", weibo);
	    dataMap.put("biz_douyin", douyin);
	    dataMap.put("biz_kuaishou", kuaishou);
	    dataMap.put("biz_website", website);
	    dataMap.put("biz_phone", phone);
	    dataMap.put("biz_type", this.bizType);
	   		
      new Thread() { 
            public void run() {
            	 // The looper is quit before Looper.loop(), so this worker thread ends after
            	 // posting its result.
            	 Looper.prepare();
                Message msg=new Message(); 
                ShopSettingsActivity.this.pushData(msg, dataMap);
                ShopSettingsActivity.this.postHandler.sendMessage(msg); 
                Looper.myLooper().quit();
                Looper.loop(); 
            }; 
       }.start();
       // The progress dialog is created after the thread starts; postHandler closes it when the
       // response comes back.
       progressDialog = createLoadingDialog(context,getResources().getString(R.string.saving));
       progressDialog.show();
	}				
	 /**
	  * Posts the form to /biz/new; a thrown exception is printed and the Message is still sent by
	  * the caller, reaching postHandler's failure path or its catch.
	  */
	 private void pushData(Message msg, Map<String,String> dataMap) {
			try {
				MsgWrapper.wrap(new RequestWS().request(context,dataMap, LesConst.WEB_SERVICE_ROOT+"/biz/new"), msg);
			}catch(Exception e) {
			     e.printStackTrace();
			}
		}
		
		/**
		 * One listener serves every clickable view and dispatches on the view id.
		 */
		private View.OnClickListener activityListener = new View.OnClickListener(){
	        public void onClick(View v) { 
				if (R.id.backBtn == v.getId()) {
					back();
				} else if (R.id.catInp== v.getId()) {
					if(Utils.isNullOrEmpty(catInfoSet)) {
						Toast.makeText(context, 
								"没有可选择的分类", Toast.LENGTH_SHORT).show();
						return;
					}
					// Opens the inherited category picker over the loaded list, with the current
					// catId passed in as well.
					parseNavCatsDataStr(catInfoSet,catId,null,null);
				} else if (R.id.saveBtn == v.getId() || R.id.openMembership == v.getId()) {
					save();
				}else if (R.id.locBox == v.getId() ||R.id.locInp == v.getId()) {
					
					Bundle bundle = new Bundle();
					bundle.putString("biz_id", ""+bizId);
					Intent intent = new Intent(context, ShopLocSetActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					
				}else if (R.id.moreInputsBtn== v.getId()) {
					
					// One-way toggle: the button hides itself and the extra inputs stay visible
					// for the rest of the screen's life.
					moreInputsBtnView.setVisibility(View.GONE);
					moreInputsBoxView.setVisibility(View.VISIBLE);
				}else if (R.id.refreshBtn == v.getId()) {
					Bundle bundle = new Bundle();
					bundle.putString("biz_id", ""+bizId);
					Intent intent = new Intent(context, ShopSettingsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			};
		};
		
		/**
		 * Copies catName, set by the inherited category code, into the category field.
		 */
		@Override
		protected void setCatsData() {
			catInpView.setText(catName);
		}
		
		// Saves the membership bought with proCode
		private void saveResults() {
			
			   // The request runs on a worker thread; memberSaveHandler must be assigned before
			   // this thread's response arrives.
			   new Thread() { 
	                public void run() {
					 
	                	final Map<String,String> dataMap = new HashMap<String,String>();
	                	dataMap.put("pro_code", ""+proCode);
	                    
	                    
						  // Sends only pro_code; the server decides which membership it stands
						  // for.
						  String responseStr=  new RequestWS().request(context,dataMap, LesConst.WEB_SERVICE_ROOT+"/profile/savemembership");
						  
						  Message msg=new Message();
						  MsgWrapper.wrap(responseStr, msg);
						  
						  memberSaveHandler.sendMessage(msg); 
					} 
		      }.start();
		      progressDialog = createLoadingDialog(context,getResources().getString(R.string.saving));
		      progressDialog.show();
		}
		
		// 提示是否会员
		 TransparentDialog memberOnlyDialogView = null;

		 /**
		  * The dialog is inflated once and reused. A visible one is dismissed before the animation
		  * and text are set again and it is shown. A null tip keeps the layout's text, and the
		  * open button's listener is set anew on each call to start OpenMembershipActivity.
		  */
		 protected void showMemberOnlyDialogViewDialog(String memberNonlyTip) {

		  
				if (memberOnlyDialogView == null) {
					View container = LayoutInflater.from(context).inflate(
							R.layout.member_notice_box, null);
					memberOnlyDialogView = new TransparentDialog(context, container);
				} else {
					memberOnlyDialogView.dismiss();
				}
		  		
	              
				Window window = memberOnlyDialogView.getWindow();
				window.setWindowAnimations(R.style.share_animation);
		  	  	
				try {
					TextView noticeTextView = (TextView)memberOnlyDialogView.findViewById(R.id.noticeText);
					if (memberNonlyTip!=null) noticeTextView.setText(memberNonlyTip);
					TextView openBtn = (TextView)memberOnlyDialogView.findViewById(R.id.openBtn);
		            openBtn.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, OpenMembershipActivity.class);
							
							
							startActivity(intent);
						}
					});
		            
		            
			          memberOnlyDialogView.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
	    
	    
}
