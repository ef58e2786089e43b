/*
 * Lets the user view and edit gender, email, phone and a set of messaging or social account names.
 * In onCreate the views are wired, then a PullThread fetches the profile off the UI thread and
 * hands the reply through respHandler to showBody, which fills the fields and highlights the
 * stored gender. Tapping a gender label recolours the three labels and keeps the label's tag value
 * in gender. Save reads every field and posts it with gender from a worker thread. postHandler
 * then reports the outcome, and on success it caches the phone and closes the screen.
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

public class PersonalitySettingsActivity extends ActivityBase {
	/**
	 * Kept so the worker threads can pass the activity to RequestWS as its Context.
	 */
	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private TextView saveBtnView;
	private ImageView refreshBtnView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	private TextView maleView;
	private TextView femaleView;
	private TextView othersView;
	private EditText emailView;
	private EditText phoneView;
	private EditText weixinView;
	private EditText weiboView;
	private EditText qqView;
	private EditText facebookView;
	private EditText twitterView;
	private EditText instagramView;
	private EditText messengerView;
	private EditText whatsappView;
	private EditText lineView;
	private EditText kaKaoTalkView;
	
	/**
	 * Both handlers are built in onCreate and receive one message per request, which the worker
	 * thread fills through MsgWrapper.wrap; their handleMessage bodies update views.
	 */
	private Handler respHandler;
	private Handler postHandler;
	
	/**
	 * Gender chosen in the form. It starts as LesConst.NONE, is replaced by the server value in
	 * showBody or by the tag of a tapped label, and save sends it as a decimal string.
	 */
	private int gender = LesConst.NONE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personality_settings);
		
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		saveBtnView = (TextView)findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		// These banner and ad-close fields are not declared in this class, so they come from
		// ActivityBase; the close button uses the base class's rootActivityListener, not
		// activityListener.
		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
		
		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(this.rootActivityListener);
		
		//failed loading section
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		// The three gender labels share activityListener, which parses the tapped label's tag into
		// gender.
		maleView = (TextView) findViewById(R.id.male);
		maleView.setOnClickListener(activityListener);
		femaleView = (TextView) findViewById(R.id.female);
		femaleView.setOnClickListener(activityListener);
		othersView = (TextView) findViewById(R.id.others);
		othersView.setOnClickListener(activityListener);
		emailView = (EditText) findViewById(R.id.email);
		phoneView = (EditText) findViewById(R.id.phone);
		weixinView = (EditText) findViewById(R.id.weixin);
		qqView = (EditText) findViewById(R.id.qq);
		weiboView = (EditText) findViewById(R.id.weibo);
		facebookView = (EditText) findViewById(R.id.facebook);
		twitterView = (EditText) findViewById(R.id.twitter);
		instagramView = (EditText) findViewById(R.id.instagram);
		messengerView = (EditText) findViewById(R.id.messenger);
		whatsappView = (EditText) findViewById(R.id.whatsapp);
		lineView = (EditText) findViewById(R.id.line);
		kaKaoTalkView = (EditText) findViewById(R.id.kakaotalk);
		
		//This handler deals with pullThread's message.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();

					// Success is signalled by what == LesConst.YES. Otherwise the bundle keys are
					// checked in order: a non-empty login code opens the login popup, then a 404
					// text or a 500 text is toasted, and the generic connection message appears
					// only when none of these is set.
					if (msg.what == LesConst.YES) {
						showBody(bundle);
					} else {//exception, user not logged in or connection problem.
						String loginCode = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loginCode)) {
							popupLoginWindow(null);
							return;
						}
						
						String err404 = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(PersonalitySettingsActivity.this, err404, Toast.LENGTH_SHORT).show();
							return;
						}
						
						String err500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(PersonalitySettingsActivity.this, err500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(PersonalitySettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					// Any exception thrown while reading the bundle or updating views ends here
					// with the data-not-loaded toast.
					Toast.makeText(PersonalitySettingsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The pull can start before postHandler is assigned because postHandler is used only by
		// save, and save is triggered by a click after onCreate has returned.
		new PullThread().start();//pull data from server side
		
		//This handler deals with postThread's message.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();

					if (msg.what == LesConst.YES) {
						Toast.makeText(PersonalitySettingsActivity.this, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
						
						// The phone is read from the field when the reply arrives, trimmed as in
						// save, and cached in the shared user state before finish closes the
						// screen.
						String userPhone = PersonalitySettingsActivity.this.phoneView.getText().toString().trim();
						AppConst.userState.setUserPhone(userPhone);
						
						PersonalitySettingsActivity.this.finish();//call the activity's destroying process
					} else {
						//exception, user not logged in or connection problem.
						String loginCode = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loginCode)) {
							popupLoginWindow(null);
							return;
						}
						
						String err500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(PersonalitySettingsActivity.this, err500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(PersonalitySettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(PersonalitySettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Runs on PullThread and requests the profile with an empty parameter map. MsgWrapper.wrap
	 * sets what and data on msg. If the request throws, the trace is printed and msg is still sent
	 * without being filled by wrap.
	 */
	private void pullData(Message msg) {
		try {
			String response = new RequestWS().request(context, new HashMap<String, String>(), LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			MsgWrapper.wrap(response, msg);
		} catch(Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Expects the profile as a JSON string under "user_info"; a null or empty value shows the
	 * load-failed box instead.
	 */
	private void showBody(Bundle bundle) {
		String userInfo = bundle.getString("user_info");
		
		if (Utils.isNullOrEmpty(userInfo)) {
			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		} else {
			try {
				JSONObject jsonObj = new JSONObject(userInfo);
				
				// JSONObject.getString throws when a key is missing, so fields are filled in this
				// order up to the first missing key and the rest stay unchanged; the empty catch
				// below keeps the screen open in that case.
				String email = jsonObj.getString("email");
				emailView.setText(email);
				
				String genderStr = jsonObj.getString("gender");
				// Only a value equal to MALE, FEMALE or OTHERS highlights a label. Any other value
				// is still kept in gender and is sent back as it is on save unless the user taps a
				// label.
				gender = Utils.toIntValue(genderStr);
				if(gender == LesConst.MALE) {
					maleView.setTextColor(getResources().getColor(R.color.app_color));//change color
				} else if(gender == LesConst.FEMALE) {
					femaleView.setTextColor(getResources().getColor(R.color.app_color));//change color
				} else if(gender == LesConst.OTHERS) {
					othersView.setTextColor(getResources().getColor(R.color.app_color));//change color
				}
				
				String phone = jsonObj.getString("phone");
				// Empty values are skipped, so the field keeps whatever the layout gave it.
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
				
				String facebook = jsonObj.getString("facebook");
				if (!Utils.isNullOrEmpty(facebook)) {
					facebookView.setText(facebook);
				}
				
				String twitter = jsonObj.getString("twitter");
				if (!Utils.isNullOrEmpty(twitter)) {
					twitterView.setText(twitter);
				}
				
				String instagram = jsonObj.getString("instagram");
				if (!Utils.isNullOrEmpty(instagram)) {
					instagramView.setText(instagram);
				}
				
				String messenger = jsonObj.getString("messenger");
				if (!Utils.isNullOrEmpty(messenger)) {
					messengerView.setText(messenger);
				}
				
				String whatsapp = jsonObj.getString("whatsapp");
				if (!Utils.isNullOrEmpty(whatsapp)) {
					whatsappView.setText(whatsapp);
				}
				
				String line = jsonObj.getString("line");
				if (!Utils.isNullOrEmpty(line)) {
					lineView.setText(line);
				}
				
				String kaKaoTalk = jsonObj.getString("kakaotalk");
				if (!Utils.isNullOrEmpty(kaKaoTalk)) {
					kaKaoTalkView.setText(kaKaoTalk);
				}
				
				// Stored into the inherited provId and cityId fields after all contact fields have
				// been filled.
				provId = jsonObj.getString("prov_id");
				cityId = jsonObj.getString("city_id");
			} catch(Exception ex) {}
			return;
		}
	}
	
	/**
	 * Dispatches clicks by view id for the back button, the three gender labels, save and refresh.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtnBox == v.getId()) {
				PersonalitySettingsActivity.this.back();
			} else if(R.id.male == v.getId() || R.id.female == v.getId() || R.id.others == v.getId()) {
				// All three labels are turned grey first, so only the tapped one ends up in the
				// app colour.
				maleView.setTextColor(getResources().getColor(R.color.middle_grey));
				femaleView.setTextColor(getResources().getColor(R.color.middle_grey));
				othersView.setTextColor(getResources().getColor(R.color.middle_grey));
				
				TextView selectedTextView = (TextView)v;
				selectedTextView.setTextColor(getResources().getColor(R.color.app_color));
				
				// The tag set in the layout becomes the gender. For example, tapping a label whose
				// tag is "2" makes gender 2, and save then sends "2".
				gender = Utils.toIntValue(v.getTag());
			} else if(R.id.saveBtn == v.getId()) {
				PersonalitySettingsActivity.this.save();
			} else if(R.id.refreshBtn == v.getId()) {
				//jump to current activity
				Intent localActivity = new Intent(PersonalitySettingsActivity.this, PersonalitySettingsActivity.class);
				PersonalitySettingsActivity.this.startActivity(localActivity);
			}
		}
	};
	
	/**
	 * Sends every field trimmed, empty ones included, with no client-side check. The map is final
	 * so the anonymous thread can capture it.
	 */
	private void save() {
		final String email = this.emailView.getText().toString().trim();
		final String phone = this.phoneView.getText().toString().trim();
		final String weixin = this.weixinView.getText().toString().trim();
		final String qq = this.qqView.getText().toString().trim();
		final String weibo = this.weiboView.getText().toString().trim();
		final String facebook = this.facebookView.getText().toString().trim();
		final String twitter = this.twitterView.getText().toString().trim();
		final String instagram = this.instagramView.getText().toString().trim();
		final String messenger = this.messengerView.getText().toString().trim();
		final String whatsapp = this.whatsappView.getText().toString().trim();
		final String line = this.lineView.getText().toString().trim();
		final String kaKaoTalk = this.kaKaoTalkView.getText().toString().trim();
		
		final Map<String, String> params = new HashMap<String, String>();
		// Concatenation with "" turns the int into its decimal text; for example, gender 1 becomes
		// "1".
		params.put("gender", "" + gender);
		params.put("email", email);
		params.put("phone", phone);
		params.put("weixin", weixin);
		params.put("qq", qq);
		params.put("weibo", weibo);
		params.put("facebook", facebook);
		params.put("twitter", twitter);
		params.put("instagram", instagram);
		params.put("messenger", messenger);
		params.put("whatsapp", whatsapp);
		params.put("line", line);
		params.put("kakaotalk", kaKaoTalk);
		
		//start to a new thread to do the job.
		Thread postThread = new Thread() {
			@Override
			public void run() {
				// Gives the worker thread its own Looper. It is quit after the message is sent, so
				// Looper.loop below returns and the thread ends.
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
	 * Posts the form to /profile/savebaseinfo. As in pullData, if the request throws, msg stays
	 * unfilled and postHandler still receives it.
	 */
	private void pushData(Message msg, final Map<String, String> params) {
		try {
			String response = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/savebaseinfo");
			MsgWrapper.wrap(response, msg);
		} catch(Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * A plain worker thread with no Looper, since it only sends one message to respHandler and
	 * then ends.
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
