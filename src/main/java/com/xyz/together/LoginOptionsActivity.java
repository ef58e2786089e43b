/*
 * Presents the sign-in choices and runs the QQ and Weibo OAuth flows, then asks the backend
 * whether the returned open id already belongs to an account. Clicks go through activityListener;
 * for the social options a storage-permission prompt may come first, and its buttons either
 * continue the login or request the permissions. Each SDK callback stores openId (and for QQ the
 * nickname) in fields, then checkAccount sends the server reply to checkAccountHandler, which
 * either logs the user in and opens the main tabs or offers sign-up with the stored social data.
 * The logging-in flag in AppConst.userState keeps a second check from starting while one is
 * pending.
 */
package com.xyz.together;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.utils.Scope;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOptionsActivity extends ActivityBase {
	/**
	 * Request code passed with the storage permission request made from the confirm dialog.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
	public static final String PACKAGE_MOBILE_SDK_SAMPLE_APP = "com.xyz.together";

	/**
	 * CommonDialog of confirm
	 */
	public CommonDialog confirmDialogView;

	// back button
	private ImageView backBtnView;

	// mobile wrap
	private RelativeLayout mobileWrapView;

	// weibo wrap
	private RelativeLayout weiboWrapView;

	// qq wrap
	private RelativeLayout qqWrapView;
	
	// email wrap
	private RelativeLayout emailWrapView;
	
	// inbox
	private RelativeLayout inBoxView;	
	
	private ImageView dbBtnView;
	private ImageView gkBtnView;
 
	private ImageView zhBtnView;
	
	private final Context context = this;

	private boolean respValid = true;
	/**
	 * Receives the QQ login result; its callback records openId and starts the account check.
	 */
	private IUiListener mTencentListener = new BaseUIListener();
	private AuthInfo mAuthInfo;
	private Oauth2AccessToken mAccessToken;
	private UsersAPI mUsersAPI;
	private Tencent mTencent;
	/**
	 * Filled asynchronously by the QQ user-info request and stays empty for Weibo logins; it is
	 * read only when the sign-up dialog is confirmed or redirectToSignup runs.
	 */
	private String nickname = "";
	private String openId = null;
	/**
	 * Set by whichever social option was tapped last; it steers the LATER ON branch of the confirm
	 * dialog and the routing in onActivityResult.
	 */
	private String snsType = null;
	private String additionalInfo = null;
	private Handler checkAccountHandler;

	/**
	 * Set once the user agrees in the storage prompt, so the QQ option stops prompting even if the
	 * permissions were not granted; the Weibo option does not read it.
	 */
	boolean priConfirmed = false;

	/**
	 * A new view is inflated on every call, but the dialog is created only on the first call and
	 * reused afterwards, so it keeps the view passed at that time. A null or empty hint leaves the
	 * layout's own text.
	 */
	@Override
	public void popupConfirmWindow(String hint) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.confirm_dialog_cc, null);

		TextView tipText = (TextView) view.findViewById(R.id.tipText);
		if (!Utils.isNullOrEmpty(hint)) {
			tipText.setText(hint);
		}

		TextView actCancel = (TextView) view.findViewById(R.id.actCancel);
		actCancel.setText(getString(R.string.later_on));
		actCancel.setOnClickListener(confirmListener);

		TextView actConfirm = (TextView) view.findViewById(R.id.actConfirm);
		actConfirm.setOnClickListener(confirmListener);

		if (confirmDialogView == null) {
			confirmDialogView = new CommonDialog(context, view);
		}
		confirmDialogView.show();
	}

	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.actCancel == v.getId()) {
				// user pressed LATER ON
				confirmDialogView.dismiss();

				// Continues the pending login without storage access; because equalsIgnoreCase is
				// called on the constant, a null snsType matches neither branch and the tap only
				// closes the dialog.
				if (AppConst.SNS_QQ.equalsIgnoreCase(snsType)) {
					if (!mTencent.isSessionValid()) {
						mTencent = Tencent.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
					}
					qqLogin();
				} else if (AppConst.SNS_SINA_WEIBO.equalsIgnoreCase(snsType)) {
					startAuth();
				}
			} else if (R.id.actConfirm == v.getId()) {
				// user agreed to grant storage access
				confirmDialogView.dismiss();
				// Recorded before the request, so the next QQ tap skips the prompt whatever the
				// user answers; no login is started from this branch.
				priConfirmed = true;

				ActivityCompat.requestPermissions(LoginOptionsActivity.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
					        Manifest.permission.READ_EXTERNAL_STORAGE },
						MY_PERMISSIONS_REQUEST_CALL_PHONE2);
			}
		}
	};	
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.mobileWrap == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("type", AppConst.MOBILE);
				Intent intent = new Intent(context, SignUpByMobileOrSnsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.qqWrap == v.getId()) {
				snsType = AppConst.SNS_QQ;
				// The prompt appears if either permission is missing and the user has not yet
				// agreed; once agreed, login goes ahead even if access was refused.
				if (ContextCompat.checkSelfPermission(context,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(context,
								Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {		        
				    if (!priConfirmed) {
				    	String msg = context.getResources().getString(R.string.login_storage_hint);
					    popupConfirmWindow(msg);
					    return;
				    }
				}
				
				// A Tencent instance whose session is no longer valid is replaced with a fresh one
				// before logging in.
				if (!mTencent.isSessionValid()) {
					mTencent = Tencent.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
				}
				qqLogin();
			} else if (R.id.weiboWrap == v.getId()) {
				snsType = AppConst.SNS_SINA_WEIBO;
				// This prompt ignores priConfirmed, so it shows on every tap while either
				// permission is missing; LATER ON is then the way to go on to authorization.
				if (ContextCompat.checkSelfPermission(context,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(context,
								Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					String msg = context.getResources().getString(R.string.login_storage_hint);
					popupConfirmWindow(msg);
					return;
				}
				
				startAuth();
			} else if (R.id.emailWrap == v.getId()) {
				Intent intent = new Intent(context, SignUpActivity.class);
				startActivity(intent);
			} else if (R.id.dbBtn == v.getId()) {
				
			} else if (R.id.gkBtn == v.getId()) {
				
			}
		}
	};

	/**
	 * Registers the Weibo app with the key from AppConst.KVS, a redirect address and a
	 * comma-separated permission scope; it must run before startAuth, which calls mWBAPI.
	 */
	private void initSdk() {
		mAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), "https://www.app-host.example/login",
				"email,direct_messages_read,direct_messages_write," +
				"friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
				"follow_app_official_microblog," + "invitation_write");
		mWBAPI = WBAPIFactory.createWBAPI(this);
		mWBAPI.registerApp(this, mAuthInfo);
	}
	
	private void startAuth() {
		mWBAPI.authorize(findActivity(context), new WbAuthListener() {
			@Override
			public void onComplete(Oauth2AccessToken token) {
				mAccessToken = token;
				mUsersAPI = new UsersAPI(context, AppConst.KVS.get(AppConst.WEIBO_AK), mAccessToken);
				// Only a valid token leads to the account check; an invalid one ends here after
				// the UsersAPI is built, with no message.
				if (mAccessToken.isSessionValid()) {
					Toast.makeText(context, R.string.weibosdk_toast_auth_success, Toast.LENGTH_SHORT).show();
					String uid = mAccessToken.getUid();
					
					// Going through Long normalises the uid text, e.g. "012345" becomes "12345",
					// and throws NumberFormatException if the uid is not numeric.
					openId = "" + Long.parseLong(uid);
					// Builds a JSON object with the id as a bare number, e.g. {"id":12345}, later
					// passed as additional_info to the sign-up screen.
					additionalInfo = "{" +
						"\"id\"" + ":" + openId +
						"}";
					checkAccount(openId);
				}
			}

			@Override
			public void onError(UiError e) {
				Toast.makeText(context, "微博授权出错", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(context, "微博授权取消", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_options);

		// The SDK clients are set up before any click listener is attached, so no option can be
		// tapped before mTencent and mWBAPI exist.
		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));		
		initSdk();
		mTencent = Tencent.createInstance(AppConst.QQ_AP_ID, this.getApplicationContext());
		
		// back button
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		// mobile button
		mobileWrapView = (RelativeLayout) findViewById(R.id.mobileWrap);
		mobileWrapView.setOnClickListener(activityListener);
		
		// qq button
		qqWrapView = (RelativeLayout) findViewById(R.id.qqWrap);
		qqWrapView.setOnClickListener(activityListener);
		
		// weibo button
		weiboWrapView = (RelativeLayout) findViewById(R.id.weiboWrap);
		weiboWrapView.setOnClickListener(activityListener);
		
		// email button
		emailWrapView = (RelativeLayout) findViewById(R.id.emailWrap);
		emailWrapView.setOnClickListener(activityListener);
		
		dbBtnView = (ImageView) findViewById(R.id.dbBtn);
		dbBtnView.setOnClickListener(activityListener);
		
		gkBtnView = (ImageView) findViewById(R.id.gkBtn);
		gkBtnView.setOnClickListener(activityListener);
		
		zhBtnView = (ImageView) findViewById(R.id.zhBtn);
		zhBtnView.setOnClickListener(activityListener);
		

		// Handles the reply of checkAccount: success with a zero id offers sign-up, success with a
		// non-zero id logs in, anything else shows an error.
		checkAccountHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {				
					// Cleared first so a later tap can start a new check whatever the outcome.
					AppConst.userState.setIsLogining(false);
					Bundle bundle = msg.getData();
					if (LesConst.YES == msg.what) {
						long customer_id = Utils.toLongValue(bundle
								.getString(AppConst.USER_ID));
						// A zero id means the social account is not linked yet, so a dialog offers
						// sign-up with the collected social data.
						if (customer_id == 0) {
							LayoutInflater inflater = (LayoutInflater) context
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view = inflater.inflate(
									R.layout.confirm_dialog_social, null);
							final CommonDialog confirmDialogView = new CommonDialog(
									context, view);
		
							TextView cancelIt = (TextView) view
									.findViewById(R.id.cancelIt);
							cancelIt.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									confirmDialogView.cancel();
									// Declining sign-up closes this screen as well.
									finish();
								}
							});
		
							TextView confirmIt = (TextView) view
									.findViewById(R.id.confirmIt);
							confirmIt
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											confirmDialogView.cancel();
		
											Bundle bundle = new Bundle();
											bundle.putString("type",
													AppConst.SNS);
											// These values come from the fields filled by the last
											// SDK callback, read at the moment of the tap.
											bundle.putString("sns_type", snsType);
											bundle.putString("open_id", openId);
		
											bundle.putString("nickname", nickname);
											bundle.putString("additional_info", additionalInfo);
		
											Intent intent = new Intent(context, SignUpByMobileOrSnsActivity.class);
											intent.putExtras(bundle);
											startActivity(intent);
		
											finish();
										}
									});
		
							confirmDialogView.show();
						} else {
							String user_data = bundle.getString("user");
							if (!Utils.isNullOrEmpty(user_data)) {
								JSONObject objdata;
								// A field missing from the user JSON throws and is swallowed,
								// leaving the logged-in state unset while the toast, saved id and
								// navigation below still happen.
								try {
									objdata = new JSONObject(user_data);

									String uname = objdata.getString("uname");
									String uphoto = objdata.getString("uphoto");
									int hasUphoto = Utils.toIntValue(objdata.getString("hasuphoto"));
									String uphone = objdata.getString("uphone");
									
									AppConst.userState.setLoggedIn(true, customer_id, uname, uphoto, hasUphoto, uphone);
								} catch (Exception e) {
		
								}		
							}

							Toast.makeText(
									context,
									getResources().getString(
											R.string.login_congras),
									Toast.LENGTH_SHORT).show();
		
							// Persists the numeric id as text, e.g. 42 is written as "42".
							Utils.saveFile("log_uid.together.ini", "" + customer_id);
		
							Intent intent = new Intent(context, TabMainActivity.class);
							startActivity(intent);		
						}
					} else {
						// Falls back to the connectivity message when the reply carries no error
						// text.
						String errmsg = msg.getData().getString(LesConst.ERROR_500);					
						if (!Utils.isNullOrEmpty(errmsg)) {
							Toast.makeText(context, errmsg, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(
									context,
									getResources().getString(
											R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any exception while handling the reply, including a missing view in an
					// inflated layout, ends in a generic failure toast.
					Toast.makeText(context, "很抱歉，登录失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Combines basic profile, share and email scopes for a LinkedIn session.
	 */
	private static Scope buildScope() {
		return Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE, Scope.R_EMAILADDRESS);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// QQ results go to the Tencent SDK only while QQ is the selected option; every other case,
		// including a null snsType, goes to the Weibo callback. The LinkedIn session manager sees
		// every result.
		if(AppConst.SNS_QQ.equals(snsType) && mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			mWBAPI.authorizeCallback(findActivity(context), requestCode, resultCode, data);
		}
		
		LISessionManager.getInstance(getApplicationContext())
	            .onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Sends the user to SNS sign-up with only the nickname and an empty email, without open id or
	 * sns type.
	 */
	private void redirectToSignup() {
		Bundle bundle = new Bundle();
		bundle.putString("nickname", nickname);
		bundle.putString("email", "");

		bundle.putString("type", AppConst.SNS);

		Intent intent = new Intent(context, SignUpByMobileOrSnsActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Requests the listed QQ permissions as one comma-separated scope; the result reaches
	 * mTencentListener through onActivityResult.
	 */
	private void qqLogin() {
		// Perform login authorization
		String scope = "get_user_info," + "get_simple_userinfo," + "get_user_profile," +
		"get_app_friends," + "upload_photo," +
		"add_share," + "add_topic," +
		"list_album," + "upload_pic," +
		"add_album,"+ "set_user_face," +
		"get_vip_info," + "get_vip_rich_info," +
		"get_intimate_friends_weibo," + "match_nick_tips_weibo";
		mTencent.login(this, scope, mTencentListener);
	}
	
	private class BaseUIListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			// The response is assumed to be a JSONObject; any other type throws here, outside the
			// try in doComplete.
			JSONObject jObj = (JSONObject) response;
			doComplete(jObj);
		}

		protected void doComplete(JSONObject response) {
			try {
				openId = response.getString("openid");
				// User info is fetched in parallel with the account check, so nickname may still
				// be empty when the check returns; it is read only when the user confirms sign-up.
				getQQUserInfo();
				checkAccount(openId);
			} catch (Exception e) {
				Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError(com.tencent.tauth.UiError error) {
			Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(context, "操作已取消", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both success and cancel of a Qzone share move on to sign-up; only an error stays on this
	 * screen.
	 */
	private class ShareUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			JSONObject jObj = (JSONObject) response;
			doComplete(jObj);
		}

		protected void doComplete(JSONObject response) {

			redirectToSignup();
		}

		@Override
		public void onError(com.tencent.tauth.UiError error) {
			Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			redirectToSignup();
		}
	}	
	
	private String apiShareTitle = "让价值流动，让生活更美好";
	private String apiShareMsg = "通过让价值流动，让人们的生活变得更加美好。"
			+ "有好搭人，随时随地交换价值。"
			+ "找好物助力，找吃喝玩乐搭子，找学习监督或搭子，上好搭人。";
	
	
	/**
	 * Builds the Qzone share bundle; the same image address serves as both the target and the
	 * single entry of the image list.
	 */
	private void qqShare() {
		final Bundle params = new Bundle();
		params.putString("req_type", "1");
		params.putString("title", apiShareTitle);
		params.putString("summary", apiShareMsg);
		params.putString("targetUrl", "http://www.app-host.example/share/share_android.png");
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add("http://www.app-host.example/share/share_android.png");
		params.putStringArrayList("imageUrl", imageUrls);
		mTencent.shareToQzone(this, params, new ShareUiListener());
	}

	private void getQQUserInfo() {
		UserInfo info = new UserInfo(context, mTencent.getQQToken());
		IUiListener listener = new UserInfoUiListener();
		info.getUserInfo(listener);
	}

	private class UserInfoUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			JSONObject jObj = (JSONObject) response;
			doComplete(jObj);
		}

		protected void doComplete(JSONObject response) {
			try {
				// A response without a nickname keeps the previous value and shows a toast
				// instead.
				nickname = response.getString("nickname");
			} catch (JSONException e) {
				Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError(com.tencent.tauth.UiError error) {
			Toast.makeText(context, "信息提取失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(context, "操作已取消", Toast.LENGTH_LONG).show();
		}
	}	
	
	private void checkAccount(final String open_id) {
		// Returns without a request while another check is pending; the flag is set once the
		// worker has been started and is cleared by checkAccountHandler.
		if (AppConst.userState.getIsLogining()) {
			return;
		}
	
		try {
			new Thread() {
				@Override
				public void run() {
					String route = "/app/social/check";
					Map<String, String> params = new HashMap<String, String>();
					params.put("open_id", open_id);
	
					RequestWS rws = new RequestWS();
					// The blocking request runs on the worker thread; MsgWrapper turns the JSON
					// reply into the message whose what and data the handler reads.
					String jsonstr = rws.request(context, params, LesConst.WEB_SERVICE_ROOT + route);

					Message msg = new Message();
					MsgWrapper.wrap(jsonstr, msg);
					checkAccountHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppConst.userState.setIsLogining(true);
	}

	private void setUpdateState() {
		
	}
}
