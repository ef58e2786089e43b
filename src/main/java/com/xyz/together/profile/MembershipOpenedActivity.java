/*
 * Records a finished membership purchase with the server as soon as the screen opens, then lets
 * the user jump to a tab of the main tabbed screen. onCreate reads the "pro_code" extra, wires the
 * buttons, builds respHandler and only then calls saveResults. saveResults posts the code from a
 * background thread and shows a loading dialog. The handler runs on the UI thread, closes the
 * dialog and, on success, copies the membership flag and expiry into the shared
 * AppConst.userState; on any other status it shows an alert whose button finishes the activity.
 */
package com.xyz.together.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class MembershipOpenedActivity extends ActivityBase {
	/**
	 * Kept so the anonymous listener, handler and worker thread can pass this activity wherever a
	 * Context is needed.
	 */
	private final Context context = this;
	
	/**
	 * Created in saveResults and cancelled by respHandler once the server reply arrives.
	 */
	public Dialog progressDialog;
	private ImageView closeBtnView;
	private TextView goHomeBtnView;
	private Button exploreBtnView;
	private Button recommendsBtnView;
	private TextView viewMeBtnView;
	
	/**
	 * Product code from the launching intent; stays null when the extra is absent and is sent to
	 * the save endpoint either way.
	 */
	private String proCode;
    
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Close and "view me" both open tab3, recommends opens tab1, and go home and explore
			// both open tab0; each branch builds a fresh Bundle, so "tab" is the only extra
			// passed.
			if (R.id.closeBtn == v.getId()) {
				Bundle bundle = new Bundle();
        		bundle.putString("tab", "tab3");
        		Intent intent = new Intent(context, TabMainActivity.class);
        		intent.putExtras(bundle);
        		startActivity(intent);
			}
			else if (R.id.recommendsBtn == v.getId()) {
				Bundle bundle = new Bundle();
	    		bundle.putString("tab", "tab1");
	    		Intent intent = new Intent(context, TabMainActivity.class);
	    		intent.putExtras(bundle);
	    		startActivity(intent);
			}
			else if (R.id.goHomeBtn == v.getId() || R.id.exploreBtn == v.getId()) {
				Bundle bundle = new Bundle();
	    		bundle.putString("tab", "tab0");
	    		Intent intent = new Intent(context, TabMainActivity.class);
	    		intent.putExtras(bundle);
	    		startActivity(intent);
			}
			else if (R.id.viewMeBtn == v.getId()) {
				Bundle bundle = new Bundle();
	    		bundle.putString("tab", "tab3");
	    		Intent intent = new Intent(context, TabMainActivity.class);
	    		intent.putExtras(bundle);
	    		startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membership_opened);
		
		Intent intent = getIntent();
		if (intent != null) {
			proCode = intent.getStringExtra("pro_code");
		}
		
		closeBtnView = (ImageView) findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);
		
		// These banner fields and rootActivityListener are not declared in this class, so they are
		// inherited from ActivityBase, which handles the close-ads button.
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        recommendsBtnView = (Button) findViewById(R.id.recommendsBtn);
        recommendsBtnView.setOnClickListener(activityListener);
        
        exploreBtnView = (Button) findViewById(R.id.exploreBtn);
        exploreBtnView.setOnClickListener(activityListener);
        
        goHomeBtnView = (TextView) findViewById(R.id.goHomeBtn);
        goHomeBtnView.setOnClickListener(activityListener);
        
        viewMeBtnView = (TextView) findViewById(R.id.viewMeBtn);
        viewMeBtnView.setOnClickListener(activityListener);
        
		
		/** 
	     * 接受消息处理消息 
	     */
	    respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Cancelled first so the dialog closes on success, on failure, and when a
					// later step throws.
					progressDialog.cancel();
					int status = msg.what;
					Bundle bundle = msg.getData();
					
					if (status == LesConst.YES) {
						// The "is_member" string is turned into an int and stored with the expiry
						// on the shared user state, so other screens see the new membership.
						int isMember = Utils.toIntValue(bundle.getString("is_member"));
						String membershipExpire = bundle.getString("membership_expire");
						
						AppConst.userState.setIsMember(isMember);
						AppConst.userState.setMembershipExpires(membershipExpire);
					}
					else {
						// 数据没保存成功，提示联系客服
						new AlertDialog.Builder(context)
						.setTitle("警告")
						.setMessage("数据没保存成功，请及时联系商城官方客服，微信号：support_example")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
					}
				}
				catch (Exception e) {
					// Any exception while reading the reply ends in a short failure toast, and the
					// activity stays open.
					Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Called last, so respHandler is already assigned before the worker thread can post to it.
		saveResults();
	}
	
	// 保存购买结果
	private void saveResults() {
		// The request runs off the UI thread; MsgWrapper turns the JSON reply into the Message
		// whose what field the handler reads as the status and whose data bundle holds the fields.
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("pro_code", proCode);
				
				String jsonStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/savemembership");
				Message message = new Message();
				MsgWrapper.wrap(jsonStr, message);
				respHandler.sendMessage(message);
			}
		}.start();
		// The dialog is shown only after the thread has started; respHandler cancels it.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving_membership));
        progressDialog.show();
	}
	
    private Handler respHandler;
}
