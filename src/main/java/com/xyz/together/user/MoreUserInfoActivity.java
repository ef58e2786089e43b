/*
 * Shows a list of detailed profile entries for one user, with the passed user name added to the
 * page title. onCreate reads user_id and user_name from the intent and binds the views. A
 * PullThread then fetches the data with ShowUserInfoWS and posts it to respHandler, which hides
 * the loading box and either builds the list or shows a failure state. The response is split on
 * OBJECT_SP, and the pieces go to a UserInfoSetAdapter that becomes the list's adapter.
 */
package com.xyz.together.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.UserInfoSetAdapter;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.user.ShowUserInfoWS;

public class MoreUserInfoActivity extends ListActivityBase{
	private final Context context = this;
	private ImageView  backBtnView;
	private TextView pageTitleView;
	private ImageView refreshBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private RelativeLayout infoSetView;
	
	private Handler respHandler;
	private String userId;
	private String userName;
	private UserInfoSetAdapter adapter;
	
	private OnClickListener activityListener =  new OnClickListener() {
        public void onClick(View view) {
        	if(R.id.backBtn == view.getId()){
        		back();
    		}else if(R.id.refreshBtn == view.getId()){
        		// Refresh starts a new instance carrying both extras, so the new instance keeps
        		// the title name as well as the id.
        		Bundle bundle = new Bundle();
        		bundle.putString("user_id", userId);
        		bundle.putString("user_name", userName);
        		Intent intent = new Intent(MoreUserInfoActivity.this, MoreUserInfoActivity.class);
            	intent.putExtras(bundle);
            	startActivity(intent);
        	}
        }
	 };
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_user_info);
        
        Bundle data = getIntent().getExtras();
        if (null != data){
        	userId = data.getString("user_id");
        	userName = data.getString("user_name");
        }
        
        backBtnView = (ImageView)findViewById(R.id.backBtn);
    	backBtnView.setOnClickListener(activityListener);
    	
    	pageTitleView = (TextView)findViewById(R.id.pageTitle);	
    	// The name is appended to the title text from the layout. Without a user_name extra, the
    	// appended text is "null".
    	String title = pageTitleView.getText() + userName;
    	pageTitleView.setText(title);
    	
    	dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
    	loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
    	loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);	
    	refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);
    	
    	infoSetView = (RelativeLayout)findViewById(R.id.infoSet);
    	
    	// Assigned before the pull thread starts, so the thread always finds it set.
    	respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	try{
            		dataLoadingBoxView.setVisibility(View.GONE);
                	int result = msg.what;
            		
                	if(result == LesConst.YES){
                		infoSetView.setVisibility(View.VISIBLE);
                		Bundle bundle = msg.getData();
                		String user = bundle.getString("user");
                		
                		if(!Utils.isNullOrEmpty(user)){
                			displayUserInfo(user);
                		}else{
                			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                			loadFailedBoxView.setVisibility(View.VISIBLE);
                		}
                	}else{
                		// A 404 or 500 text is shown only as a toast, and the method returns
                		// without showing the load-failed box.
                		String error404 = msg.getData().getString(LesConst.ERROR_404);
            	    	if(!Utils.isNullOrEmpty(error404)){
            	    		Toast.makeText(MoreUserInfoActivity.this, error404, Toast.LENGTH_SHORT).show();
            	    		return;
            	    	}
                			
                		String error500 = msg.getData().getString(LesConst.ERROR_500);
                		if(!Utils.isNullOrEmpty(error500)){
    	    				Toast.makeText(MoreUserInfoActivity.this, error500, Toast.LENGTH_SHORT).show();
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
    }
    
    /**
     * Always sends exactly one message to respHandler, even when the request failed and msg
     * carries no user string.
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
    		// Both trailing arguments are passed as 0.
    		String response = new ShowUserInfoWS().request(context, userId, 0, 0);
    		MsgWrapper.wrap(response, msg);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Each call builds a new adapter from the split pieces and installs it, replacing any earlier
     * list content.
     */
    private void displayUserInfo(String user){
    	String[] objs = user.split(LesConst.OBJECT_SP);
    	initAdapter(objs);
    	setListAdapter(this.adapter);
		this.adapter.notifyDataSetChanged();
	}
    
    private void initAdapter(String[] objs){
    	adapter = new UserInfoSetAdapter(context, objs);
    	// addViews runs right after construction, before setListAdapter hands the adapter to the
    	// list.
    	adapter.addViews();
	}
}
