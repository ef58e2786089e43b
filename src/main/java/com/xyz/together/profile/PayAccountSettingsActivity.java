/*
 * Shows and edits the user's payout account. onCreate binds the type tabs and fields, creates
 * respHandler, and starts PullThread to fetch the profile. When the screen is opened with
 * add_photo set to YES and paths are waiting in userPhotos, it also uploads those images as the QR
 * code. readResults fills the fields and marks the saved type, and switchTabContent picks which
 * boxes show. save sends the type and fields on a worker thread whose reply goes to postHandler,
 * and each reply path closes its own dialog.
 */
package com.xyz.together.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 功能：我的收款账号
 *
 */
public class PayAccountSettingsActivity extends ActivityBase {
	
    private final Context context = this;

    private ImageView backBtnView;
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Shared by every instance: keys are file paths to upload as the QR image, and the values are
     * not read here. A successful upload clears it so later openings do not send the same files
     * again.
     */
    public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();
	
    /**
     * Set from the add_photo extra with 0 as the fallback; only LesConst.YES triggers the upload
     * in onCreate.
     */
    private int addPhoto = LesConst.NO;
    
    private TextView saveBtnView;
    private ImageView refreshBtnView;

    // 类型选项
    private TextView wechatpayOptView;
    private TextView alipayOptView;
    private TextView bankOptView;
    private TextView othersOptView;
    
    // 账号类型：0 支付宝，1 银行，3 微信
	private int payAccountType = 1;

    // 账号
	private TextView accountNoHeaderView;    
	private EditText accountNoView;
    // 户名
	private EditText accountNameView;
    // 开户行
	private EditText accountBankView;
	private LinearLayout accountBankBoxView;
	private LinearLayout accountNameBoxView;
	
	private TextView accountPicUploadView;
    private ImageView accountPicView;
	private LinearLayout qrCodeBoxView;

	/**
	 * paPic is the URL of the saved QR image and paPicOriginal the version shown in the viewer on
	 * tap; both are set by readResults and stay null until it runs.
	 */
	String paPic = null;
	String paPicOriginal = null;
	/**
	 * Holds the type read from the server, or -1 until a load succeeds; switchTabContent compares
	 * it with payAccountType to decide whether paPic belongs to the tab being shown.
	 */
	int payAccountTypeSaved = -1;
	
	private Handler postHandler;
	private Handler respHandler;

	/**
	 * loadingDialog covers the initial fetch and is cancelled by respHandler; progressDialog
	 * covers a save and is cancelled by postHandler.
	 */
	public Dialog loadingDialog;
	public Dialog progressDialog;
    
    @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
 		setContentView(R.layout.activity_my_pay_account_settings);
 		
 		Intent intent = getIntent();
 		if(intent != null){
 			addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0);
 		}    
 		
 		backBtnView = (ImageView)findViewById(R.id.backBtn);
 		backBtnView.setOnClickListener(activityListener);
 		
 		// top 栏
		saveBtnView = (TextView)findViewById(R.id.saveBtn);
 		saveBtnView.setOnClickListener(activityListener);
 		
 		// 广告区域 -- start
 		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
 		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
 		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
 		shutAdsBtnView.setOnClickListener(rootActivityListener);
 		// 广告区域 -- end
 		
 		// content 区域
 		wechatpayOptView = (TextView)findViewById(R.id.wechatpayOpt);
 		wechatpayOptView.setOnClickListener(activityListener);
 		
 		alipayOptView = (TextView)findViewById(R.id.alipayOpt);
 		alipayOptView.setOnClickListener(activityListener);
 		
 		bankOptView = (TextView)findViewById(R.id.bankOpt);	
 		bankOptView.setOnClickListener(activityListener);
 		
 		othersOptView = (TextView)findViewById(R.id.othersOpt);	
 		othersOptView.setOnClickListener(activityListener);
 		
 		accountBankBoxView = (LinearLayout)findViewById(R.id.accountBankBox);
 		accountNameBoxView = (LinearLayout)findViewById(R.id.accountNameBox);
 		    	
 		accountNoHeaderView = (TextView)findViewById(R.id.accountNoHeader);	
 		accountNoView = (EditText)findViewById(R.id.accountNo);	
 		accountNameView = (EditText)findViewById(R.id.accountName);	
 		accountBankView = (EditText)findViewById(R.id.accountBank);
 		
 		qrCodeBoxView = (LinearLayout)findViewById(R.id.qrCodeBox);
 		    	
 		accountPicUploadView = (TextView)findViewById(R.id.accountPicUpload);
 		accountPicUploadView.setOnClickListener(activityListener);
 		
 		accountPicView = (ImageView)findViewById(R.id.accountPic);
 		accountPicView.setOnClickListener(activityListener);
 		
 		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
 		refreshBtnView.setOnClickListener(activityListener);
 		
 		// Handles the profile fetch. On success readResults fills the screen; on failure only a
 		// login redirect is acted on, and other errors are dropped, leaving the fields empty.
 		respHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					if (loadingDialog!=null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					
		        	int responseCode = msg.what;
		        	Bundle data = msg.getData();
		        	
		        	if(responseCode == LesConst.YES){
		        		readResults(data);
		        		return;
	 	        	}else{
	 	        		// 未登录！
		        		String loginStr = data.getString(LesConst.LOGGED_IN);
		        		
		        		if(!Utils.isNullOrEmpty(loginStr)){
		        			Bundle bundle = new Bundle();
		        			bundle.putString("tip", getString(R.string.not_login_tip));
		        			Intent loginTent = new Intent(PayAccountSettingsActivity.this, LoginActivity.class);
		        			loginTent.putExtras(bundle);
		        			startActivity(loginTent);
		        			return;
		        		}
		        	}
	             }catch(Exception e){
	             }
			}
 		};
 		// Starts the fetch; loadingDialog is shown meanwhile and cancelled by respHandler when the
 		// reply arrives.
 		new PullThread().start();
 		loadingDialog = createLoadingDialog(this.context, getResources().getString(R.string.loading));
 		loadingDialog.show();


 		// Upload happens only when this screen is reopened with add_photo set to YES and at least
 		// one path is waiting; the progress dialog is dismissed in PhotoUploadTask.onPostExecute.
 		if(addPhoto==LesConst.YES){
	 		if(userPhotos.size()>0){
	 			uploadPhotosRunnable();
	 			mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.PIC_UPLOADING));
	 		}
 		}
 		
 		// Handles the save reply; unlike respHandler it shows the login popup in place, and it
 		// reports 500 and connection failures by toast.
 		postHandler = new MessageHandler(){
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				try{
					if (progressDialog!=null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					
		        	Bundle data = msg.getData();
		        	int responseCode = msg.what;
		        	
	 	        	if(responseCode == LesConst.YES){
	 	        		Toast.makeText(PayAccountSettingsActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
	 	        		back();
	 	        	}else{
	 	        		// 未登录！
		        		String loginStr = data.getString(LesConst.LOGGED_IN);
		        		if(!Utils.isNullOrEmpty(loginStr)){
		        			popupLoginWindow(null);
		        			return;
		        		}

		        		String _500 = data.getString(LesConst.ERROR_500);
		        		if(!Utils.isNullOrEmpty(_500)){
		        			Toast.makeText(PayAccountSettingsActivity.this, _500, Toast.LENGTH_SHORT).show();
		        			return;
		        		}
		        		
		        		Toast.makeText(PayAccountSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
	 	        	}
	             }catch(Exception e){
	            	 Toast.makeText(PayAccountSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
	             } 
			}
 		};
    }
	
	/**
	 * Runs on PullThread and sends an empty parameter map to the myprofile endpoint, letting
	 * MsgWrapper set what and the bundle. If the request throws, msg is sent unchanged, with what
	 * still at the Message default of 0.
	 */
	private void pullData(Message msg){
		try{
			String resp;
			Map<String, String> params= new HashMap<String, String>();
			resp = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/myprofile");
			MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * One-shot fetch thread; it needs no Looper because it only sends to respHandler.
     */
    class PullThread extends Thread{
        @Override
        public void run() {
            Message msg = new Message();
            
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }
    
    /**
     * Types 3 and 0 show the QR box and hide the bank and name boxes, and type 1 does the reverse;
     * any other value leaves the layout as it was. For 3 and 0 the saved image appears only when
     * the tab equals payAccountTypeSaved. For example, with saved type 3, tapping 0 clears the
     * picture and tapping 3 again reloads paPic.
     */
    private void switchTabContent(){
    	if(this.payAccountType == 3){
    		accountNoHeaderView.setText(getString(R.string.contact_weixin));
    		
    		qrCodeBoxView.setVisibility(View.VISIBLE);
    		accountBankBoxView.setVisibility(View.GONE);
    		accountNameBoxView.setVisibility(View.GONE);
    		
    		if(this.payAccountType!=payAccountTypeSaved){
       			accountPicView.setImageDrawable(null);
    		}else{
        		if(!Utils.isNullOrEmpty(paPic)){
        	   		try{
    	    			Glide.with(context).load(paPic).into(accountPicView);
    	   		   }catch(Exception e){}
        		}
    		}
    	}else if(this.payAccountType == 0){
    		accountNoHeaderView.setText(getString(R.string.alipay_no));
    		
    		qrCodeBoxView.setVisibility(View.VISIBLE);
    		accountBankBoxView.setVisibility(View.GONE);
    		accountNameBoxView.setVisibility(View.GONE);
    		
    		if(this.payAccountType!=payAccountTypeSaved){
       			accountPicView.setImageDrawable(null);
    		}else{
        		if(!Utils.isNullOrEmpty(paPic)){
        	   		try{
    	    			Glide.with(context).load(paPic).into(accountPicView);
    	   		   }catch(Exception e){}
    		}
    		}
    	}else if(this.payAccountType == 1){
    		qrCodeBoxView.setVisibility(View.GONE);
    		accountBankBoxView.setVisibility(View.VISIBLE);
    		accountNameBoxView.setVisibility(View.VISIBLE);
    	}	    	
    }
    
    /**
     * Parses the USER_INFO JSON string and returns without changes when that entry is absent.
     * org.json getString throws when pa_type, pa_no, pa_name, pa_pic or pa_pic_original is
     * missing; that lands in the catch and shows the load-failed toast, leaving later fields
     * unset. Only pa_bank is guarded with has.
     */
    private void readResults(Bundle data){
        String dataStr = data.getString(AppConst.USER_INFO);
        if(dataStr==null){
        	return;
        }
 	 	
    	try {
	    	JSONObject jObj = new JSONObject(dataStr);
	    	
	    	// 账号类型：0 支付宝，1 银行，3 微信
	    	String tStr = jObj.getString("pa_type");  	
	    	if(tStr != null){
	    		// Current and saved type both take the server value, so switchTabContent will show
	    		// paPic for this tab.
	    		payAccountType = Utils.toIntValue(tStr);
		    	payAccountTypeSaved = payAccountType;
	    			
	    		// Each option's view tag holds its type number; the tab whose tag matches the
	    		// loaded type is drawn in the app colour and bold.
	    		if(Utils.toIntValue(wechatpayOptView.getTag())==this.payAccountType){
	    			wechatpayOptView.setTextColor(getResources().getColor(R.color.app_color));
	    			wechatpayOptView.getPaint().setFakeBoldText(true);
	    		}
	    		
	    		if(Utils.toIntValue(alipayOptView.getTag())==this.payAccountType){
	    			alipayOptView.setTextColor(getResources().getColor(R.color.app_color));
	    			alipayOptView.getPaint().setFakeBoldText(true);
	    		}
	    		
	    		if(Utils.toIntValue(bankOptView.getTag())==this.payAccountType){
	    			bankOptView.setTextColor(getResources().getColor(R.color.app_color));    
	    			bankOptView.getPaint().setFakeBoldText(true);
	    		}
	    		
	    		if(Utils.toIntValue(othersOptView.getTag())==this.payAccountType){
	    			othersOptView.setTextColor(getResources().getColor(R.color.app_color));    
	    			othersOptView.getPaint().setFakeBoldText(true);
	    		}
	    	}
	    	
	    	tStr = jObj.getString("pa_no");  
	    	if(tStr == null) tStr = "";
	    	accountNoView.setText(tStr);
	    		    	
	    	tStr = null;
	    	if(jObj.has("pa_bank")){
	    		tStr = jObj.getString("pa_bank");  
	    	}	    	
	    	if(tStr == null) tStr = "";
	        accountBankView.setText(tStr);
	        
	    	tStr = jObj.getString("pa_name");  
	    	if(tStr == null) tStr = "";
	        accountNameView.setText(tStr);
	        
        	paPic = jObj.getString("pa_pic");          	
	    	if(!Utils.isNullOrEmpty(paPic)){
	    		try{
	    			Glide.with(context).load(paPic).into(accountPicView);
	    		} catch(Exception e){
	    			
	    		}
	    	}
	    	paPicOriginal = jObj.getString("pa_pic_original"); 
	        
	        // Called last so the boxes and picture follow the type just loaded.
	        switchTabContent();
		} catch (Exception e) {	
			Toast.makeText(this, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Reads the three fields trimmed and sends them with the current type, even when a field is
     * empty or hidden for that type.
     */
    private void save(){
    	if(payAccountType < 0){
    		Toast.makeText(this, "请选择收款账号类型", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
		String accoutNo = accountNoView.getText().toString().trim();
		String accoutName = accountNameView.getText().toString().trim();
		String accoutBank = accountBankView.getText().toString().trim();
		
		Map<String, String> params= new HashMap<String, String>();
		params.put("pa_type", ""+payAccountType);
		params.put("pa_no", accoutNo);
		params.put("pa_name", accoutName);
		params.put("pa_bank", accoutBank);
		
    	// 保存数据
        class DataPush extends Thread {
        	
			@Override
            public void run() {
         	   // A Looper is started and quit after posting the result, so Looper.loop returns
         	   // and the thread ends.
         	   Looper.prepare();
         	   Message msg = new Message();
         	   
         	   // params is captured from save, so the values sent are those read at the moment of
         	   // the click.
         	   pushData(msg, params);
         	   postHandler.sendMessage(msg);
               Looper.myLooper().quit();
               Looper.loop();
            }
        } // end class
        
        new DataPush().start();
        // Created after the thread starts and cancelled by postHandler when the reply arrives.
        progressDialog = createLoadingDialog(this.context, getResources().getString(R.string.saving));
        progressDialog.show();
    }
    
    /**
     * Runs on the DataPush thread; if the request throws, msg is sent to postHandler untouched.
     */
    private void pushData(Message msg, Map<String, String> params){
    	try{
    		MsgWrapper.wrap(new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/savepayaccount"), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {           
            // top bar 栏
        	if(R.id.backBtn == v.getId()){
        		back();
        	}else if((R.id.wechatpayOpt == v.getId()) ||
        			(R.id.alipayOpt == v.getId()) ||
        			(R.id.bankOpt == v.getId()) ||
        			(R.id.othersOpt == v.getId())){
        		
        		// All four tabs are reset to grey and normal weight before the tapped one is
        		// highlighted, so exactly one stays marked.
        		wechatpayOptView.setTextColor(getResources().getColor(R.color.middle_grey));
        		wechatpayOptView.getPaint().setFakeBoldText(false);
        		
        		alipayOptView.setTextColor(getResources().getColor(R.color.middle_grey));
        		alipayOptView.getPaint().setFakeBoldText(false);
        		
        		bankOptView.setTextColor(getResources().getColor(R.color.middle_grey));
        		bankOptView.getPaint().setFakeBoldText(false);
        		
        		othersOptView.setTextColor(getResources().getColor(R.color.middle_grey));
        		othersOptView.getPaint().setFakeBoldText(false);
        		
        		((TextView)v).setTextColor(getResources().getColor(R.color.app_color));
            	TextPaint tp = ((TextView)v).getPaint(); 
         		tp.setFakeBoldText(true);
         		
        		// The tapped view's tag becomes the new type; nothing is sent to the server until
        		// the save button is used.
        		payAccountType = Utils.toIntValue(v.getTag());
        		
        		// 切换操作界面
        		switchTabContent();
        	}else if(R.id.saveBtn == v.getId()){
        		save();
        	}else if(R.id.accountPicUpload == v.getId()){
        		// Saves the current fields before leaving for the image picker, which is opened
        		// with pay_account set to YES.
        		save();
        		
        		Bundle bundle = new Bundle(); 
        		bundle.putString("pay_account", ""+LesConst.YES);
           	    Intent tent = new Intent(PayAccountSettingsActivity.this, UserPhotoUploadDirsActivity.class);
           	    tent.putExtras(bundle);
           	    startActivity(tent);
        	}else if(R.id.accountPic == v.getId()){
        		// When a full-size saved image exists, a tap shows it in a viewer; only without
        		// one does a tap act like the upload button.
        		if(!Utils.isNullOrEmpty(paPicOriginal)){
        			popupScreenPhotoWindow(paPicOriginal);
        			return;
        		}
        		
        		save();
        		
        		Bundle bundle = new Bundle(); 
        		bundle.putString("pay_account", ""+LesConst.YES);
           	    Intent tent = new Intent(context, UserPhotoUploadDirsActivity.class);
           	    tent.putExtras(bundle);
           	    startActivity(tent);
        	}else if(R.id.refreshBtn == v.getId()){
	       		 // Opens a fresh instance of this screen, whose onCreate fetches the profile
	       		 // again.
	       		 Intent tent = new Intent(context, PayAccountSettingsActivity.class);
	       		 startActivity(tent);
        	}
         }
	};
	
	/**
	 * Runs uploadPhotos on a new thread with its own prepared Looper, which is quit right after so
	 * the thread ends.
	 */
	private void uploadPhotosRunnable(){
		try{
        	// 开始上传图片文件 ----- 1
	        new Thread() {
	        	@Override
	            public void run() {
	         	   Looper.prepare();
	         	   uploadPhotos();
	         	   Looper.myLooper().quit();
	         	   Looper.loop();
	            }
	        }.start();	      
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	// 上传图片文件 ----- 2
	private void uploadPhotos(){
    	try{
    		PhotoUploadTask photoUploadTask = new PhotoUploadTask();
    		
    		List<String> aList = new ArrayList<String>();
    		// Keys are copied in insertion order, which the LinkedHashMap keeps.
    		for(String key : userPhotos.keySet()){
    			 aList.add(key);
    		}
    		
    		int size = aList.size();
    		
    		// execute takes varargs, so each count from 1 to 9 is spelled out, with a trailing "0"
    		// that doInBackground skips. For 3 paths the call is execute(p0, p1, p2, "0"). Any
    		// other count starts no task.
    		if(size == 1){
    			photoUploadTask.execute(aList.get(0), "0");
    		}else if(size == 2){
    			photoUploadTask.execute(aList.get(0), aList.get(1), "0");
    		}else if(size == 3){
    			photoUploadTask.execute(aList.get(0), aList.get(1), aList.get(2), "0");
    		}else if(size == 4){
    			photoUploadTask.execute(aList.get(0), aList.get(1), aList.get(2), aList.get(3), "0");
    		}else if(size == 5){
    			photoUploadTask.execute(aList.get(0), aList.get(1), aList.get(2), aList.get(3), aList.get(4), "0");
    		}else if(size == 6){
    			photoUploadTask.execute(aList.get(0), aList.get(1), aList.get(2), aList.get(3), aList.get(4), aList.get(5), "0");
    		}else if(size == 7){
    			photoUploadTask.execute(aList.get(0), aList.get(1), aList.get(2), aList.get(3), aList.get(4), aList.get(5), aList.get(6), "0");
    		}else if(size == 8){
    			photoUploadTask.execute(aList.get(0), aList.get(1), aList.get(2), aList.get(3), aList.get(4), aList.get(5), aList.get(6), aList.get(7), "0");
    		}else if(size == 9){
    			photoUploadTask.execute(aList.get(0), aList.get(1), aList.get(2), aList.get(3), aList.get(4), aList.get(5), aList.get(6), aList.get(7), aList.get(8), "0");
    		}
    	}catch(Exception e){
    		Toast.makeText(this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
    	}
	}

    /**
     * Sends the chosen image files with the logged-in user's fields to the addpayqrcode endpoint
     * and reports the outcome from onPostExecute.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> { 
    	private List<String> resultSet = new ArrayList<String>();
    	
        @Override
        protected void onPreExecute()
        {   
        };
        
        @Override
        protected String doInBackground(String... paths)
        {
            List<File> files = new ArrayList<File>();
            
            // 最后一个参数不是文件路径
            for(int i=0; i<paths.length-1; i++){
            	String path = paths[i];

                File file = new File(path);

            	if(file.isFile()){
            		files.add(file);
            	}
            }
            
    		Map<String,String> userMap = new HashMap<String,String>();
    		addLoggedUser(userMap);       
            
            MessageHelper helper = new MessageHelper(PayAccountSettingsActivity.this);
            // resultSet is handed to the helper to fill; the returned string alone decides success
            // in onPostExecute.
            String result = helper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT+"/profile/addpayqrcode", files, userMap, resultSet);

    		return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
        	// "0" is the only success value. On success userPhotos is cleared; on failure the
        	// paths stay in the map, and the dialog is dismissed either way.
        	if("0".equals(result)){
        		mProgressDialog.dismiss();

        		userPhotos.clear();
        		Toast.makeText(PayAccountSettingsActivity.this, getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT).show();
        	}else{
        		Toast.makeText(PayAccountSettingsActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
        		mProgressDialog.dismiss();
        	}
        }
    }
}
