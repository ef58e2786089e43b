/*
 * Collects the rest of a new user's profile (gender and professions) and which suggested users to
 * connect with, posts it, and opens the main tab screen on success. onCreate wires the views and
 * starts a background fetch of connection suggestions for the intent's user id; respHandler turns
 * the reply into a list of checkboxes or a failure panel. The finish button validates the input,
 * joins the checked ids into comma-separated strings, and posts them on a second thread. A
 * progress dialog stays up until postHandler gets the result.
 */
package com.xyz.together;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.FinishSignupWS;
import com.xyz.together.webservice.endpoint.ShowUserConnectionsWS;

import java.util.ArrayList;
import java.util.List;

public class FinishSignupActivity extends ActivityBase {
	
	private final Context context = this;
	private Handler respHandler;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private Handler postHandler;
	public ProgressDialog progressDialog;
	private String userId;
	private ScrollView scrollBoxView;
	private RadioButton genderMaleView;
	private RadioButton genderFemaleView;
	private EditText professionsInpView;
	private RelativeLayout professionsPickerView;
	private LinearLayout noUsersWrapperView;
	private LinearLayout usersWrapperView;
	private ImageView backBtnView;
	private Button finishBtnView;
	
	/**
	 * Filled by listInterestUsers and read by finishSignup; each box's tag holds the suggested
	 * user's id.
	 */
	List<CheckBox> userChks = new ArrayList<CheckBox>();
	List<CheckBox> circleChks = new ArrayList<CheckBox>();
	
	/**
	 * Used as both width and height of each suggested user's photo.
	 */
	private final int PHOTO_WIDTH = 60;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_signup);
		
		// If the intent or its user_id extra is missing, userId stays null and is sent to both
		// requests as null.
		Intent intent = getIntent();
		if (intent != null) {
			this.userId = intent.getStringExtra("user_id");
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		finishBtnView = (Button) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		genderMaleView = (RadioButton) findViewById(R.id.genderMale);
		genderFemaleView = (RadioButton) findViewById(R.id.genderFemale);
		professionsInpView = (EditText) findViewById(R.id.professionsInp);
		professionsPickerView = (RelativeLayout) findViewById(R.id.professionsPicker);
		professionsPickerView.setOnClickListener(activityListener);
		noUsersWrapperView = (LinearLayout) findViewById(R.id.noUsersWrapper);
		usersWrapperView = (LinearLayout) findViewById(R.id.usersWrapper);
		
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					
					Bundle bundle = msg.getData();
					// On success the finish button and scroll box appear; a null user_list shows
					// the no-users panel instead of rows. A malformed row that throws inside
					// listInterestUsers lands in the catch and shows the data-unloaded text.
					if (msg.what == LesConst.YES) {
						finishBtnView.setVisibility(View.VISIBLE);
						
						String userList = bundle.getString("user_list");
						if (userList == null) {
							noUsersWrapperView.setVisibility(View.VISIBLE);
						} else {
							listInterestUsers(userList);
						}
						scrollBoxView.setVisibility(View.VISIBLE);
					} else {
						loadFailedBoxView.setVisibility(View.VISIBLE);
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
					}
				} catch (Exception e) {
					loadFailedBoxView.setVisibility(View.VISIBLE);
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
				}
			}
		};
		// Started only after respHandler is assigned, so the thread never sends to a null handler;
		// postHandler is needed only after a finish click.
		PullThread pt = new PullThread();
		pt.start();
		
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// progressDialog is the dialog created at the end of finishSignup; any failure
					// here, including a null dialog, falls to the catch and shows POST_FAILED.
					progressDialog.dismiss();
					
					if (msg.what == LesConst.YES) {
						Bundle bundle = new Bundle();
						bundle.putString("user_id", userId);
						Intent intent = new Intent(FinishSignupActivity.this, TabMainActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						// A non-empty server error under the ERROR_500 key is shown as is;
						// otherwise the generic connection message is used.
						String error500 = msg.getData().getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(FinishSignupActivity.this, error500, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FinishSignupActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(FinishSignupActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // 返回
				back();
			} else if (R.id.finishBtn == v.getId()) {
				finishSignup();
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh opens a new copy of this screen with the same user_id, so the fetch runs
				// again from onCreate.
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(FinishSignupActivity.this, FinishSignupActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * The message is always sent, even when pullData caught an exception; then it goes out
	 * unfilled, with what still 0.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msgHand = new Message();
			pullData(msgHand);
			respHandler.sendMessage(msgHand);
		}
	}
	
	/**
	 * MsgWrapper.wrap fills the message's what code and data from the response text; exceptions
	 * are only printed.
	 */
	private void pullData(Message msgHand) {
		try {
			ShowUserConnectionsWS wsObj = new ShowUserConnectionsWS();
			String result = wsObj.request(context, userId, LesConst.TOP_5);
			MsgWrapper.wrap(result, msgHand);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records are split on OBJECT_SP and fields on VALUE_SP, in the order id, encoded name, photo
	 * path, encoded interest, blocked flag. For example, fields "12", name, "/p/a.jpg", interest
	 * and YES give a checked box tagged "12" that can't be clicked. A record with fewer than five
	 * fields throws.
	 */
	private void listInterestUsers(String userList) {
		String[] users = userList.split(LesConst.OBJECT_SP);
		for (int i=0; i<users.length; i++) {
			String userItem = users[i];
			String[] user = userItem.split(LesConst.VALUE_SP);
			
			LinearLayout layoutTmp = (LinearLayout) View.inflate(context, R.layout.user_conn_col, null);
			FrameLayout userItemBox = (FrameLayout) layoutTmp.findViewById(R.id.userItemBox1);
			
			ImageView photoView = (ImageView) userItemBox.findViewById(R.id.userPhoto1);
			TextView userNameView = (TextView) userItemBox.findViewById(R.id.userName1);
			TextView remarkView = (TextView) userItemBox.findViewById(R.id.interest1);
			CheckBox userChkView = (CheckBox) userItemBox.findViewById(R.id.checkBox1);
			
			// This local userId shadows the field, so each tag gets the listed user's id, not the
			// signing-up user's.
			String userId = user[0];
			String userName = Utils.decodeUTF8(user[1]);
			userNameView.setText(userName);
			String photo = user[2];
			loadZoomedImage(photoView, LesConst.WEBSITE_ROOT + photo, PHOTO_WIDTH, PHOTO_WIDTH);
			String interest = Utils.decodeUTF8(user[3]).trim();
			remarkView.setText(interest);
			int blockedFlag = Utils.toIntValue(user[4]);
			// Every suggestion starts checked. A blocked flag equal to YES makes the box
			// unclickable, so that user stays checked and is always sent.
			userChkView.setChecked(true);
			if (blockedFlag == LesConst.YES) {
				userChkView.setClickable(false);
			}
			userChkView.setTag(userId);
			userChks.add(userChkView);
			
			usersWrapperView.addView(layoutTmp);
		}
	}
	
	private void finishSignup() {
		StringBuffer connUsersBuf;
		StringBuffer connCirclesBuf;
		
		// -1 means no choice. Male maps to NO and female to YES. Female is tested last, so it wins
		// if both are checked.
		int genderTemp = -1;
		if (genderMaleView.isChecked()) {
			genderTemp = LesConst.NO;
		}
		if (genderFemaleView.isChecked()) {
			genderTemp = LesConst.YES;
		}
		if (genderTemp == -1) {
			Toast.makeText(FinishSignupActivity.this, "请选择性别", Toast.LENGTH_LONG).show();
			genderMaleView.requestFocus();
			return;
		}
		final String genderTemp2 = genderTemp + "";
		final String professionsText = professionsInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(professionsText)) {
			Toast.makeText(FinishSignupActivity.this, "请填写职业", Toast.LENGTH_SHORT).show();
			professionsInpView.requestFocus();
			return;
		}
		// The 2000-character limit applies to the trimmed text.
		if (professionsText.length() > 2000) {
			Toast.makeText(FinishSignupActivity.this, "职业太多，请精简至 2000 字符", Toast.LENGTH_SHORT).show();
			professionsInpView.requestFocus();
			return;
		}
		// Each checked id gets a leading comma, then the first character is dropped. For example,
		// checked ids 12 and 15 give ",12,15" and then "12,15". With nothing checked the string
		// stays empty.
		connUsersBuf = new StringBuffer();
		for (CheckBox sel : userChks) {
			if (sel.isChecked()) {
				connUsersBuf.append(",").append(sel.getTag());
			}
		}
		if (connUsersBuf.length() > 0) {
			connUsersBuf.deleteCharAt(0);
		}
		connCirclesBuf = new StringBuffer();
		for (CheckBox sel : circleChks) {
			if (sel.isChecked()) {
				connCirclesBuf.append(",").append(sel.getTag());
			}
		}
		if (connCirclesBuf.length() > 0) {
			connCirclesBuf.deleteCharAt(0);
		}
		
		// 发送数据
		try {
			// The request runs off the click handler. Its result goes through postHandler, which
			// dismisses the dialog and either navigates or shows an error.
			Thread postThread = new Thread() {
				public void run() {
					FinishSignupWS wsObj = new FinishSignupWS();
					String result = wsObj.request(context, userId, genderTemp2, professionsText, connUsersBuf.toString(), connCirclesBuf.toString());
					Message msgHand = new Message();
					MsgWrapper.wrap(result, msgHand);
					postHandler.sendMessage(msgHand);
				}
			};
			postThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Shown after the post thread starts; postHandler's dismiss closes it.
		progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.DATA_SAVING));
	}
}
