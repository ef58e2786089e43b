/*
 * Shows membership information and fetches the merchant's membership record from the server when
 * the screen opens. onCreate wires the back, member-rights and open-membership views to one
 * listener, installs a handler, starts a background thread that calls the shop web service, and
 * shows a loading dialog. The thread fills a Message from the response and posts it to the
 * handler. The handler closes the dialog and either parses the record into the fields or routes
 * the failure to login, a toast or a closing alert.
 */
package com.xyz.together;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.shop.ShowBizWS;

public class AboutMembershipActivity extends ActivityBase {

	private final Context context = this;

	/**
	 * Both flags default to 0. isBizMember may first come from the launching intent and is then
	 * replaced by the server value once a record arrives.
	 */
	private int isBizMember = 0;
	private int isBizMembershipExpired = 0;

	private String membershipVal;
	private String membershipExpire;

	private ImageView backBtnView;

	private TextView openMembershipView;
	private TextView memberRightsLinkView;

	private ImageView bannerAdView;

	public Dialog loadingDialog;

	private Handler respHandler;

	/**
	 * 读取服务器返回的商户会员信息
	 */
	private void readResults(Bundle b) {
		// A missing record leaves the fields untouched. The record is split on LesConst.VALUE_SP
		// and read by position, so it needs at least 22 fields; a shorter one throws inside
		// handleMessage and ends in the load-failed alert.
		String bizInfo = b.getString(AppConst.BIZ_INFO);
		if (bizInfo == null)
			return;
		String[] all = bizInfo.split(LesConst.VALUE_SP);
		isBizMember = Utils.toIntValue(all[13], 0);
		isBizMembershipExpired = Utils.toIntValue(all[14], 0);
		
		membershipVal = Utils.decodeUTF8(all[20]).trim();
		membershipExpire = Utils.decodeUTF8(all[21]).trim();
	}

	private void pullData(Message msg) {
		try {
			ShowBizWS showBizWS = new ShowBizWS();
			// The request runs with 0L and is wrapped into the caller's message; if it throws, the
			// trace is printed and the message is sent without being filled.
			String response = showBizWS.request(context, 0L);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.memberRightsLink == v.getId()) {

				Bundle myData = new Bundle();
				myData.putString("url", getResources().getString(
						R.string.member_rights_web_link));
				myData.putString("title", getResources().getString(
						R.string.user_verified_notice));
				Intent webIntent = new Intent(AboutMembershipActivity.this,
						WebPageActivity.class);
				webIntent.putExtras(myData);
				startActivity(webIntent);
			} else if (R.id.openMembership == v.getId()) {
				// Opening a membership needs a signed-in user; otherwise the login popup appears
				// in place of the new screen.
				if (AppConst.userState.isLoggedIn()) {
					startActivity(new Intent(context, OpenMembershipActivity.class));
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about_membership);

		Intent myIntent = getIntent();
		// The extra arrives as a string and is parsed to an int, with 0 given to Utils.toIntValue
		// as the default.
		if (myIntent != null) {
			isBizMember = Utils.toIntValue(
					myIntent.getStringExtra("isBizMember"), 0);
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);

		backBtnView.setOnClickListener(activityListener);

		// 广告
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);

		memberRightsLinkView = (TextView) findViewById(R.id.memberRightsLink);
		memberRightsLinkView.setOnClickListener(activityListener);

		openMembershipView = (TextView) findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);

		// The handler must be assigned before the thread starts, because PullThread reads
		// respHandler when its request finishes.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					int what = msg.what;
					Bundle b = msg.getData();
							
					if (what == LesConst.YES) {
						// 处理从服务器端返回的数据
						readResults(b);
					} else {
						// Failures are checked in a fixed order. A non-empty LOGGED_IN entry sends
						// the user to login with a tip, then a 404 message and then a 500 message
						// are toasted, and only when none applies does an alert offer to close the
						// screen.
						if (!Utils.isNullOrEmpty(b
								.getString(LesConst.LOGGED_IN))) {
							Bundle myData = new Bundle();
							myData.putString("tip",
									getString(R.string.not_login_tip));
							Intent newIntent = new Intent(
									AboutMembershipActivity.this,
									LoginActivity.class);
							newIntent.putExtras(myData);
							startActivity(newIntent);
							return;
						}
						// 错误处理
						String error = b.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(AboutMembershipActivity.this, error,
									Toast.LENGTH_SHORT).show();
							return;
						}
						error = b.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(AboutMembershipActivity.this, error,
									Toast.LENGTH_SHORT).show();
							return;
						}
						new AlertDialog.Builder(context).setTitle("警告")
								.setMessage("本次连接不可用，请重新加载")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}).show();
					}
				} catch (Exception e) {
					// Any exception while handling the reply, such as a short record in
					// readResults, shows an alert whose button finishes the activity.
					new AlertDialog.Builder(context).setTitle("警告")
							.setMessage("本次数据加载失败，请重新加载")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
				}
			}

		};
		PullThread pullThread = new PullThread();
		pullThread.start();

		loadingDialog = createLoadingDialog(this, getResources().getString(
				R.string.loading));
		loadingDialog.show();
	}

	class PullThread extends Thread {
		@Override
		public void run() {
			// Runs the network call off the main thread and hands the message to respHandler for
			// processing on the handler's side.
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
