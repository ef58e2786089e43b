/*
 * Lets a logged-in user edit a phone number and the weixin, qq and weibo handles. When
 * AppConst.userState reports a login, PullThread fetches the profile off the UI thread and
 * respHandler passes it to showBody to fill the four fields. If loading fails without a specific
 * server error, a load-failed box is shown rather than a toast. Save requires a non-empty phone
 * and posts the four values from a worker thread. postHandler then reports the result, and on
 * success it caches the phone and closes the screen.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileContactsSettingsActivity extends ActivityBase {
	/**
	 * Passed by the worker threads to RequestWS as the Context.
	 */
	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private TextView saveBtnView;
	private ImageView refreshBtnView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	private EditText phoneView;
	private EditText weixinView;
	private EditText qqView;
	private EditText weiboView;

	/**
	 * Created in onCreate. Each worker thread sends one message, filled by MsgWrapper.wrap, and
	 * handleMessage updates views.
	 */
	private Handler respHandler;
	private Handler postHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_contacts_settings);
		
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		saveBtnView = (TextView)findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
		
		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(this.rootActivityListener);
		
		//failed loading section
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		phoneView = (EditText) findViewById(R.id.phone);
		weixinView = (EditText) findViewById(R.id.weixin);
		qqView = (EditText) findViewById(R.id.qq);
		weiboView = (EditText) findViewById(R.id.weibo);

		//This handler deals with pullThread's message.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();

					// Keys are checked in the order login, 404, 500. A non-empty login code opens
					// the login popup, and a 404 or 500 text is toasted. If none of these is set,
					// the load-failed box shows the connection message.
					if(msg.what == LesConst.YES) {
						showBody(bundle);
					} else {//exception, user not logged in or connection problem.
						String loginCode = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loginCode)) {
							popupLoginWindow(null);
							return;
						}
						
						String err404 = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(ProfileContactsSettingsActivity.this, err404, Toast.LENGTH_SHORT).show();
							return;
						}
						
						String err500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(ProfileContactsSettingsActivity.this, err500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// An exception while handling the message, for example from reading views,
					// shows the box with the data-not-loaded text.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// When logged out, no request is made, so respHandler gets no message and the fields stay
		// as the layout defines them.
		if(AppConst.userState.isLoggedIn()) {//only when logged in
			new PullThread().start();//pull data from server side
		}
		
		//This handler deals with postThread's message.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();

					if(msg.what == LesConst.YES) {
						
						Toast.makeText(ProfileContactsSettingsActivity.this, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
						
						// The phone is read from the field when the reply arrives, trimmed as in
						// save, and cached in the shared user state before finish closes the
						// screen.
						String userPhone = ProfileContactsSettingsActivity.this.phoneView.getText().toString().trim();
						AppConst.userState.setUserPhone(userPhone);
						
						ProfileContactsSettingsActivity.this.finish();//call the activity's destroying process
					} else {
						//exception, user not logged in or connection problem.
						String loginCode = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loginCode)) {
							popupLoginWindow(null);
							return;
						}
						
						String err500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(ProfileContactsSettingsActivity.this, err500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(ProfileContactsSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(ProfileContactsSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Runs on PullThread with an empty parameter map. If the request throws, the trace is printed
	 * and msg is still sent without being filled by wrap.
	 */
	private void pullData(Message msg) {
		try {
			String response = new RequestWS().request(context, new HashMap<String, String>(), LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			MsgWrapper.wrap(response, msg);
		} catch(Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Reads the profile JSON stored under "user_info"; missing or empty text shows the load-failed
	 * box.
	 */
	private void showBody(Bundle bundle) {
		String myProfile = bundle.getString("user_info");
		
		if(Utils.isNullOrEmpty(myProfile)) {
			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		} else {
			try {
				JSONObject jsonObj = new JSONObject(myProfile);

				// getString throws on a missing key, which stops filling at that key. The catch
				// prints the trace and leaves the fields filled before it as they are.
				String phone = jsonObj.getString("phone");
				if (!Utils.isNullOrEmpty(phone)) {
					phoneView.setText(phone);
				}
				
				String weixin = jsonObj.getString("weixin");
				if (!Utils.isNullOrEmpty(weixin)) {
					weixinView.setText(weixin);
				}
				
				String weibo = jsonObj.getString("weibo");
				if (!Utils.isNullOrEmpty(weibo)) {
					weiboView.setText(weibo);
				}
				
				String qq = jsonObj.getString("qq");
				if (!Utils.isNullOrEmpty(qq)) {
					qqView.setText(qq);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
	}
	
	/**
	 * Dispatches by view id. Refresh opens this activity again so the pull can be retried, without
	 * finishing this one.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtnBox == v.getId()) {
				ProfileContactsSettingsActivity.this.back();
			} else if(R.id.saveBtn == v.getId()) {
				ProfileContactsSettingsActivity.this.save();
			} else if(R.id.refreshBtn == v.getId()) {
				//jump to current activity
				Intent localActivity = new Intent(ProfileContactsSettingsActivity.this, ProfileContactsSettingsActivity.class);
				ProfileContactsSettingsActivity.this.startActivity(localActivity);
			}
		}
	};
	
	private void save() {
		final String phone = this.phoneView.getText().toString().trim();
		final String weixin = this.weixinView.getText().toString().trim();
		final String qq = this.qqView.getText().toString().trim();
		final String weibo = this.weiboView.getText().toString().trim();
		
		// The phone is required. A blank entry such as "   " trims to empty, so a toast is shown,
		// focus moves to the phone field and nothing is sent. The other three values may be empty.
		if (Utils.isNullOrEmpty(phone)) {
			Toast.makeText(this, getResources().getString(R.string.mobile_needed), Toast.LENGTH_SHORT).show();
			this.phoneView.requestFocus();
			return;
		}
		
		final Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("weixin", weixin);
		params.put("qq", qq);
		params.put("weibo", weibo);
		
		//start to a new thread to do the job.
		Thread postThread = new Thread() {
			@Override
			public void run() {
				// Prepares a Looper for the worker thread. It is quit after its single message is
				// sent, so Looper.loop returns and the thread ends.
				Looper.prepare();//run in a loop
				
				Message msg = new Message();
				pushData(msg, params);
				postHandler.sendMessage(msg);
				
				Looper.myLooper().quit();
				Looper.loop();//run in a loop
			}
		};
		postThread.start();//push data to server side
	}
	
	/**
	 * Posts to /profile/updprofilecontacts. If the request throws, msg stays unfilled and
	 * postHandler still receives it.
	 */
	private void pushData(Message msg, final Map<String, String> params) {
		try {
			String response = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/updprofilecontacts");
			MsgWrapper.wrap(response, msg);
		} catch(Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * A plain thread without a Looper, since it only sends one message to respHandler and then
	 * ends.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
