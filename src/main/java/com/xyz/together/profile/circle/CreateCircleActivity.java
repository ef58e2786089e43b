/*
 * Form for creating or editing a circle: name, description, category and public or private
 * visibility, saved to the server. onCreate reads item_id, binds the views and creates three
 * handlers. It starts PullCatsThread, which loads the category list into catInfoSet, and
 * PullThread as well when itemId is nonzero. Each worker fills a Message through RequestWS and
 * MsgWrapper and sends it to its handler, which updates the UI. save checks the input and posts it
 * on another thread; postHandler then opens the circle list or shows a login, membership or error
 * prompt. catInfoSet, catId and catName are fields of ActivityBase that its category helpers and
 * setCatsData share with this class.
 */
package com.xyz.together.profile.circle;

import android.app.Dialog;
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

public class CreateCircleActivity extends ActivityBase {
	/**
	 * The activity itself, used for web requests, dialogs and inflating.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private TextView saveBtnView;
	private EditText bizNameView;
	private EditText bizDescView;
	private EditText catInpView;
	private LinearLayout visibleBoxView;
	private LinearLayout publicBoxView;
	private ImageView publicIconView;
	private LinearLayout privateBoxView;
	private ImageView privateIconView;	
    private ImageView refreshBtnView;
    
	private Handler respHandler;
	private Handler catsRespHandler;
	private Handler postHandler;
	public Dialog loadingDialog;
	private long itemId;
	public Dialog progressDialog;
	
	/**
	 * Set only by readResults from the server's "item" JSON.
	 */
	JSONObject itemInfoObj = null;
  
	/**
	 * Starts as "public" and is replaced by a tap on a visibility box or by the loaded item; it is
	 * matched against the boxes' tags and sent as "visible".
	 */
	String visibleType = "public";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_settings);
		
		Intent intent = getIntent();
	    if (intent != null){
	    	// A missing or unparsable id leaves 0, which marks a new circle: no item is pulled,
	    	// and "0" is sent as item_id on save.
	    	itemId = Utils.toLongValue(intent.getStringExtra("item_id"), 0);	    	
	    }		
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView)findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		////////////////Ads
		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);	
		bizNameView = (EditText)findViewById(R.id.bizName);
		bizDescView = (EditText)findViewById(R.id.bizDesc);
		catInpView = (EditText)findViewById(R.id.catInp);
		// Made non-focusable so a tap opens the category picker instead of the keyboard.
		catInpView.setFocusable(false);
		catInpView.setFocusableInTouchMode(false);
		catInpView.setOnClickListener(activityListener);
		visibleBoxView = (LinearLayout)findViewById(R.id.visibleBox);
		publicBoxView = (LinearLayout)findViewById(R.id.publicBox);
		publicBoxView.setOnClickListener(activityListener);
		publicIconView = (ImageView)findViewById(R.id.publicIcon);
		// Marks whichever box's tag equals visibleType; with the default "public", the box tagged
		// "public" gets the picked icon.
		if(Utils.toStringValue(publicBoxView.getTag()).equals(visibleType)){
			publicIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		
		privateBoxView = (LinearLayout)findViewById(R.id.privateBox);
		privateBoxView.setOnClickListener(activityListener);
		privateIconView = (ImageView)findViewById(R.id.privateIcon);
		if(Utils.toStringValue(privateBoxView.getTag()).equals(visibleType)){
			privateIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}		
		
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The loading dialog is closed whether or not the pull succeeded.
					if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.cancel();
					 
					int msgId = msg.what;		
					Bundle b = msg.getData();
					
					if (msgId == LesConst.YES) {
						readResults(b);
						
					} else {
						// On failure only a set LOGGED_IN value leads anywhere, to LoginActivity
						// with a tip; other failures leave the form unchanged.
						String loginCondition = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginCondition)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(CreateCircleActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}	
				}
				catch (Exception e) {
				}			
			}
		};
		
		catsRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {					
					int msgId = msg.what;		
					Bundle b = msg.getData();
					if (msgId == LesConst.YES) {
						// On failure catInfoSet keeps its old value, so while it is empty a tap on
						// the category field only shows a toast.
						catInfoSet = b.getString(AppConst.RESULT_LIST);						
					}
				}
				catch (Exception e) {
				}			
			}
		};		
		
		//根据id到服务器获取一条数据
		if (itemId != 0) {
			// Only an existing circle is loaded; the loading dialog goes up right after the thread
			// starts and respHandler closes it.
			new PullThread().start();
			loadingDialog = createLoadingDialog(context,getResources().getString(R.string.loading));
			loadingDialog.show();
		}

		// Categories are fetched for both new and existing circles, on a thread separate from
		// PullThread.
		new PullCatsThread().start();
	
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
					
					Bundle b = msg.getData();
					
					///////////1)操作成功，跳到圈子列表///////
					int msgId = msg.what;
					// Success opens the circle list and finishes this screen.
					if (msgId == LesConst.YES) {	
						Intent intent = new Intent(CreateCircleActivity.this, TabCirclesActivity.class);
				        startActivity(intent);
				        CreateCircleActivity.this.finish();						
					}////////////2) 操作失败///////////
					else {
						// Failure reasons are checked in order (login, member-only, server error
						// text, then a generic connection message), and the first one that is set
						// decides the response.
						String loginCondition = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginCondition)) { 
							popupLoginWindow(null);
							return;
						}
							
						String memberOnlyCondition = b.getString(LesConst.MEMBER_ONLY);
						if (!Utils.isNullOrEmpty(memberOnlyCondition)) {
							showMemberOnlyDialogViewDialog(getResources().getString(R.string.free_circle_run_out));
							return;
						}
						
						String errStr = b.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errStr)) {
							Toast.makeText(CreateCircleActivity.this, errStr, Toast.LENGTH_SHORT).show();
						} else 
							Toast.makeText(CreateCircleActivity.this, 
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					// Any exception while handling the reply shows a generic posting-failed toast.
					Toast.makeText(CreateCircleActivity.this, 
							getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Posts item_id to /circle/item; if the request throws, the Message is sent to respHandler
	 * without being filled by MsgWrapper.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("item_id", itemId+"");
			String response = new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/circle/item");
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void pullCatsData(Message msg) {
		try {
			Map<String, String> m = new HashMap<String, String>();
			// is_digital is sent only when the local quality.together.ini file has content.
			String quality = Utils.readFile("quality.together.ini");
			if(!Utils.isNullOrEmpty(quality)){
				m.put("is_digital", ""+quality);
			}
			String mode = ""+AppConst.APP_ID;
			m.put("mode", ""+mode);
			m.put("l", ""+AppConst.TOP_100);	
			
			String response = new RequestWS().request(context, m, LesConst.WEB_SERVICE_ROOT + "/navcategories");
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	private void readResults(Bundle b) {
		// A reply without an "item" key leaves the form as it is.
		String jsonItem = b.getString("item");
	    if (jsonItem == null) return;
	    
	    try {
	    	itemInfoObj = new JSONObject(jsonItem);	    	
		    // JSONObject.getString throws on a missing key, so any absent field stops the rest of
		    // the fill and shows the load-failed toast.
		    String bizName = itemInfoObj.getString("name");
		    bizNameView.setText(bizName != null ? bizName : "");

		    String desp = itemInfoObj.getString("desc");
		    bizDescView.setText(desp != null ? desp : "");
			
		    String cat = itemInfoObj.getString("category_ids");
			if(!Utils.isNullOrEmpty(cat)){
				// Uses whatever catInfoSet holds at this moment; it is filled by catsRespHandler,
				// whose thread runs with no ordering against PullThread.
				parsePickedCatData(this.catInfoSet, cat);
				catInpView.setText(itemInfoObj.getString("category"));
				catId = cat;
			}	
			
			// The server's visibility replaces visibleType, so a later save sends it back unless
			// the user taps a box.
			visibleType = itemInfoObj.getString("visible");
			if(Utils.toStringValue(publicBoxView.getTag()).equals(visibleType)){
				publicIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			if(Utils.toStringValue(privateBoxView.getTag()).equals(visibleType)){
				privateIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}			
	    }
	    catch (Exception e) {
	    	Toast.makeText(CreateCircleActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
	    }
	}	
	
	private View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if(R.id.backBtn == v.getId()) {
				CreateCircleActivity.this.back();
			} else if(R.id.catInp == v.getId()) {
				if(Utils.isNullOrEmpty(catInfoSet)){
					Toast.makeText(CreateCircleActivity.this, "没有可选择的分类", Toast.LENGTH_SHORT).show();
					return;
				}
				// Opens the category picker with the current catId; setCatsData, below, writes the
				// chosen catName into the field.
				parseNavCatsDataStr(catInfoSet, catId, null, null);
			} else if(R.id.publicBox == v.getId() || R.id.privateBox == v.getId()) {
				// Each child of visibleBox must be a LinearLayout whose first child is its icon;
				// e.g. tapping privateBox sets visibleType to its tag, marks the private row
				// picked and the public row not picked.
				visibleType = (String)v.getTag();
				int childCount = visibleBoxView.getChildCount();
				for(int i=0; i<childCount; i++){
					LinearLayout catLineBoxView = (LinearLayout)visibleBoxView.getChildAt(i);
					ImageView iconView = (ImageView)catLineBoxView.getChildAt(0);
					if(visibleType.equals(catLineBoxView.getTag())){
						iconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						iconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if(R.id.saveBtn == v.getId()) {
				save();
			} else if(R.id.refreshBtn == v.getId()) {
				// Starts a fresh instance with the same item_id so the data is pulled again; this
				// instance is not finished.
				Bundle b = new Bundle();
				b.putString("item_id", itemId+"");
				Intent intent = new Intent(CreateCircleActivity.this, CreateCircleActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}		
		}
	};	

	@Override
	protected void setCatsData() {
		catInpView.setText(catName);
	}
	
	private void save(){
		// Only leading and trailing spaces are stripped, so "a b" is saved as typed.
		String name = bizNameView.getText().toString().trim();
		// A name that is empty, or only spaces before trimming, stops the save and focuses the
		// name field.
		if(Utils.isNullOrEmpty(name)){
			Toast.makeText(this, getResources().getString(R.string.PLEASE_FILL) + 
				getResources().getString(R.string.name), Toast.LENGTH_SHORT).show();
			bizNameView.requestFocus();
			return;
		}
		String desc = bizDescView.getText().toString().trim();
		
		// catId stays null until a category is picked or loaded by readResults.
		if(catId==null){
			Toast.makeText(this, getResources().getString(R.string.pick_one) + 
				getResources().getString(R.string.categories), Toast.LENGTH_SHORT).show();
			catInpView.requestFocus();
			return;
		}
		
		final Map<String, String> params = new HashMap<String, String>();
		// New circles send "0"; the remaining fields come from the form, with mode and item_type
		// taken from app constants.
		params.put("item_id", itemId+"");
		params.put("item_name", name);
		params.put("item_desc", desc);
		params.put("item_cat", catId);
		
		String mode = ""+AppConst.APP_ID;
		params.put("mode", mode);
		
		String itemType = ""+AppConst.CIRCLE;
		params.put("item_type", itemType);
		
		params.put("visible", visibleType);
		
		new Thread() {
			@Override
			public void run() {				
				// The Looper is quit after the message is sent, so this thread then ends.
				Looper.prepare();
				Message msg = new Message();
				pushData(msg, params);
				postHandler.sendMessage(msg);	
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();

		// The saving dialog goes up after the thread starts; postHandler closes it before acting
		// on the reply.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
	}
	
	/**
	 * Posts the form to /profile/circle/createcircle; on an exception the Message goes to
	 * postHandler without being filled by MsgWrapper.
	 */
	private void pushData(Message msg, Map<String, String> params) {
		try {
			String response = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/createcircle");			
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Built once and reused; later calls dismiss it, set the new text and show it again.
	 */
	ActivityBase.TransparentDialog memberOnlyDialogView=null;
	protected void showMemberOnlyDialogViewDialog(String notice){
        if (memberOnlyDialogView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.member_notice_box, null);        
            memberOnlyDialogView = new TransparentDialog(context, layout);
        } else {
            memberOnlyDialogView.dismiss(); 
        }
        
        memberOnlyDialogView.getWindow().setWindowAnimations(R.style.share_animation); 
        
		try {
			TextView noticeView = (TextView) memberOnlyDialogView.findViewById(R.id.noticeText);
			// A null notice keeps the text from the layout.
			if(notice!=null) noticeView.setText(notice);
			TextView openBtnView = (TextView) memberOnlyDialogView.findViewById(R.id.openBtn);
	        // The open button's listener is set again on every call; it opens the membership
	        // screen.
	        openBtnView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v){
	                Intent intent = new Intent(CreateCircleActivity.this, OpenMembershipActivity.class);
	                startActivity(intent);
	            }
	        });
			memberOnlyDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Plain worker with no Looper: it runs the request and hands the result to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Plain worker that fetches the category list and hands it to catsRespHandler.
	 */
	class PullCatsThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}

}
