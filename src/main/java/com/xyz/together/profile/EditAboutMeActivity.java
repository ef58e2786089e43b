/*
 * Lets a logged-in user edit their nickname and personal story. On create, PullThread fetches the
 * current profile from the web service and posts the wrapped reply to respHandler, which fills
 * both edit fields. Saving copies the field text into nickname and userStory. A worker thread then
 * sends them to the update endpoint, and saveHandler reports the result, closing the screen on
 * success. The network requests run on worker threads, while the handlers close the matching
 * loading dialog and show the toasts.
 */
package com.xyz.together.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditAboutMeActivity extends ActivityBase {
	private final Context context = this;

	private ImageView backBtnView;
	private TextView saveBtnView;
	private EditText nicknameView;
	private EditText urstoryView;
	
	private Handler respHandler;

	/**
	 * Hold the last loaded or entered values. validateData writes them on the UI thread, and the
	 * save thread reads them when it builds its request.
	 */
	private String nickname = "";
	private String userStory = "";

	private Handler saveHandler;
	public Dialog loadingDialog;
	public Dialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_about_me);

		// 初始化
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		nicknameView = (EditText) findViewById(R.id.nickname);
		urstoryView = (EditText) findViewById(R.id.urstory);
		
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		// 加载数据
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The dialog can still be null here, because the pull thread is started before
					// onCreate creates the dialog.
					if(loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}

					int what = msg.what;
					Bundle bundle = msg.getData();

					if (what == LesConst.YES) {
						readResults(bundle);
					} else {
						if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
							Bundle bundle2 = new Bundle();
					        bundle2.putString("tip", getString(R.string.not_login_tip));
					        
							Intent intent = new Intent(EditAboutMeActivity.this, LoginActivity.class);
					        intent.putExtras(bundle2);
					        startActivity(intent);
					        finish();
							
						} else {
							String error404 = bundle.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								Toast.makeText(EditAboutMeActivity.this, error404, Toast.LENGTH_SHORT).show();
							} else {
								String error500 = bundle.getString(LesConst.ERROR_500); 
								if (!Utils.isNullOrEmpty(error500)) {
									Toast.makeText(EditAboutMeActivity.this, error500, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(EditAboutMeActivity.this, EditAboutMeActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				} catch(Exception e) {
					Toast.makeText(EditAboutMeActivity.this, EditAboutMeActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		saveHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					progressDialog.cancel();

					if (msg.what == LesConst.YES) {
						dataSaved();
					} else {
						Toast.makeText(EditAboutMeActivity.this, EditAboutMeActivity.this.getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(EditAboutMeActivity.this, EditAboutMeActivity.this.getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Without a logged-in user nothing is fetched and no dialog is shown, so the fields keep
		// their layout contents.
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
	        loadingDialog.show();
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // 返回
				back();
			} else if (R.id.saveBtn == v.getId()) { // 保存
				if (validateData()) {
					saveData();
				}
			}
		}
	};

	/**
	 * Fills msg in place from the profile endpoint's reply through MsgWrapper, sending an empty
	 * parameter map. If an exception occurs, the stack trace is printed and the caller still sends
	 * msg as it stands.
	 */
	private void pullData(Message msg) {
		try {
			// 要获取的内容
			String reqUrl = LesConst.WEB_SERVICE_ROOT + "/profile/myprofile";

			// 参数
			Map<String, String> params = new HashMap<String, String>();

			String result = new RequestWS().request(context, params, reqUrl);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects user_info to hold a JSON object with name and story strings. A missing entry returns
	 * without touching the fields, and a parse error is swallowed, possibly after the nickname is
	 * already set.
	 */
	private void readResults(Bundle bundle) {		
		try {
			String resultStr = bundle.getString("user_info");
			if(resultStr == null) {
				return;
			}
			
			JSONObject resp = new JSONObject(resultStr);

			nickname = resp.getString("name");
			nicknameView.setText(nickname);
			
			userStory = resp.getString("story");
			urstoryView.setText(userStory);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Copies the current text into the fields that saveData sends. It returns true in every case,
	 * so any text, empty included, goes on to be saved.
	 */
	private boolean validateData() {
		nickname = nicknameView.getText().toString();
		userStory = urstoryView.getText().toString();
		return true;
	}

	/**
	 * The thread reads nickname and userStory when it runs, so they must be set first; the click
	 * handler does this through validateData.
	 */
	private void saveData() {
		final Thread saveThread = new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("nickname", nickname);
				params.put("story", userStory);
				
				String reqUrl = LesConst.WEB_SERVICE_ROOT + "/profile/updatedigest";
				String respStr = new RequestWS().request(context, params, reqUrl);
				
				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);
				saveHandler.sendMessage(msg);
			}
		};
		saveThread.start();
		
		// Created after the thread starts. saveHandler cancels it when the reply arrives.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
	}

	private void dataSaved() {
		Toast.makeText(EditAboutMeActivity.this, EditAboutMeActivity.this.getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Runs pullData off the UI thread and hands the filled message to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
