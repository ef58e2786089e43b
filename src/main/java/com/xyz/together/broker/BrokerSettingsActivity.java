/*
 * Shows and edits a broker's business profile: name, description, category, city and optional
 * contact handles. On creation, two background threads fetch the profile and the category list at
 * the same time. Their replies come back through separate handlers, so the category is resolved by
 * whichever reply arrives second. Saving checks the required fields, posts them on another thread,
 * and on success opens the broker account screen. When a product code arrives in the intent, a
 * membership purchase is also started, and its result is reported through its own handler.
 */
package com.xyz.together.broker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import com.xyz.together.webservice.endpoint.broker.SaveBrokerInfoWS;
import com.xyz.together.webservice.endpoint.product.ShowCategoryNavWS;
import com.xyz.together.webservice.endpoint.profile.BuyMembershipWS;
import com.xyz.together.webservice.endpoint.profile.broker.MyBrokerWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Nearly all shared state lives in fields because the fetch threads, the handlers and the click
 * listener each see only the activity; catInfoSet, catId and catName come from ActivityBase.
 */
@SuppressLint("HandlerLeak")
public class BrokerSettingsActivity extends ActivityBase {

	/**
	 * A fixed reference to this activity, so the anonymous threads and dialog builders can pass it
	 * without qualifying this.
	 */
	private final Context context = this;

	private ImageView backBtnView;

	private EditText bizNameView; // input
	private EditText bizDescView; // input
	private EditText catInpView;
	private RelativeLayout locBoxView;
	private EditText locInpView;
	private TextView saveBtnView;
	private TextView openMembershipView;
	private TextView moreInputsBtnView;
	private LinearLayout moreInputsBoxView;
	private EditText bizPhoneView; // input
	private EditText bizWeixinView; // input
	private EditText bizQqView;
	private EditText bizGzhView;
	private EditText bizWeiboView;
	private EditText bizDouyinView;
	private EditText bizKuaishouView;
	private EditText bizWebsiteView;
	private ImageView refreshBtnView;

	/**
	 * loadingDialog covers only the profile fetch; progressDialog is reassigned by both save() and
	 * saveResults(), so it always holds the one created last.
	 */
	public Dialog loadingDialog;
	public Dialog progressDialog;

	private Handler respHandler;
	private Handler catsRespHandler;
	private Handler postHandler;

	/**
	 * Parsed from the "biz_id" string extra; it stays 0 when the extra is absent or cannot be
	 * parsed.
	 */
	private long bizId;
	private String from;
	/**
	 * Set from the profile's "is_biz" and "is_biz_expired" integers, where 0 means no and 1 means
	 * yes.
	 */
	private int isBizMember = 0;
	private int isBizMembershipExpired = 0;
	/**
	 * Kept after readResults so that catsRespHandler can still resolve "biz_cat" if the category
	 * list arrives later.
	 */
	JSONObject bizInfoObj = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_broker_settings);

		// initialize page objects
		Intent intent = getIntent();
		// proCode is overwritten here. getStringExtra returns null when the extra is absent, so
		// the "ms1" default then becomes null and no purchase is started.
		if (intent != null) {
			proCode = intent.getStringExtra("pro_code");
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				bizId = Utils.toLongValue(bundle.getString("biz_id"), 0);
				from = Utils.toStringValue("from", null);
			}
		}
		// A zero id means the profile cannot be requested, so the user is told the parameters are
		// wrong and back() is called.
		if (bizId == 0) {
			Toast.makeText(this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();// invoke
																											// data
																											// error
			back();
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		openMembershipView = (TextView) findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);
		// advertisement
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		// major inputs
		bizNameView = (EditText) findViewById(R.id.bizName);
		bizDescView = (EditText) findViewById(R.id.bizDesc);
		catInpView = (EditText) findViewById(R.id.catInp);
		// The input is made unfocusable so that a tap fires activityListener, which opens a
		// picker, instead of showing the keyboard.
		catInpView.setFocusable(false);
		catInpView.setFocusableInTouchMode(false);
		catInpView.setOnClickListener(activityListener);
		locBoxView = (RelativeLayout) findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);
		locInpView = (EditText) findViewById(R.id.locInp);
		locInpView.setFocusable(false);
		locInpView.setFocusableInTouchMode(false);
		locInpView.setOnClickListener(activityListener);
		// self-contact inputs
		moreInputsBtnView = (TextView) findViewById(R.id.moreInputsBtn);
		moreInputsBtnView.setOnClickListener(activityListener);
		moreInputsBoxView = (LinearLayout) findViewById(R.id.moreInputsBox);
		bizWeixinView = (EditText) findViewById(R.id.bizWeixin);
		bizPhoneView = (EditText) findViewById(R.id.bizPhone);
		bizQqView = (EditText) findViewById(R.id.bizQq);
		bizGzhView = (EditText) findViewById(R.id.bizGzh);
		bizWeiboView = (EditText) findViewById(R.id.bizWeibo);
		bizDouyinView = (EditText) findViewById(R.id.bizDouyin);
		bizKuaishouView = (EditText) findViewById(R.id.bizKuaishou);
		bizWebsiteView = (EditText) findViewById(R.id.bizWebsite);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		// buy membership
		if (!Utils.isNullOrEmpty(proCode)) {
			this.saveResults();
		}

		// respond
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.cancel();
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (LesConst.YES == code) {
						readResults(bundle);
					} else {// please login first
						// The login screen opens only when the server marked the reply as not
						// logged in; any other failure leaves the form empty with no message.
						String prompt = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(prompt)) {
							Bundle bundle1 = new Bundle();
							bundle1.putString("tip", getString(R.string.not_login_tip));
							Intent intent_Login = new Intent(BrokerSettingsActivity.this, LoginActivity.class);
							intent_Login.putExtras(bundle1);
							startActivity(intent_Login);
						}
					}

				} catch (Exception e) {
				}
			}
		};

		// Stores the raw category JSON in catInfoSet. That string is needed both to resolve the
		// saved category and to open the picker.
		catsRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					if (LesConst.YES == code) {
						Bundle bundle = msg.getData();
						// JSON string of all categories
						catInfoSet = bundle.getString(LesConst.ALL_CATEGORIES);
						// The profile reply may have come first; resolve its stored category now.
						if (bizInfoObj != null && catId == null && !Utils.isNullOrEmpty(catInfoSet)) {
							String bizCat = bizInfoObj.optString("biz_cat");
							if (!Utils.isNullOrEmpty(bizCat)) {
								parsePickedCatData(catInfoSet, bizCat);
								catInpView.setText(catName);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Reports the purchase result. On failure, the alert's button closes the whole activity.
		memberSaveHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					progressDialog.cancel();

					int code = msg.what;
					if (LesConst.YES == code) {
						Toast.makeText(BrokerSettingsActivity.this, "会员已开通", Toast.LENGTH_LONG).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("警告").setMessage("会员信息没保存成功，请及时联系客服微信：" + "service_demo").setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								BrokerSettingsActivity.this.finish();
							}
						}).show();
					}
				} catch (Exception e) {
					Toast.makeText(BrokerSettingsActivity.this, BrokerSettingsActivity.this.getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The profile and category fetches run in parallel with no ordering between them; both
		// handlers are built to cope with either reply arriving first.
		new PullThread().start();
		loadingDialog = this.createLoadingDialog(context, this.getResources().getString(R.string.loading));
		loadingDialog.show();

		new PullCatsThread().start();

		// Handles the save reply. On success it replaces this screen with BrokerAccountActivity,
		// passing along the biz_id that the server returned.
		postHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.cancel();

					Bundle bundle = msg.getData();
					if (LesConst.YES == msg.what) {
						String bizId = bundle.getString("biz_id");
						Bundle bundle1 = new Bundle();
						bundle1.putString("biz_id", bizId);
						Intent intent = new Intent(BrokerSettingsActivity.this, BrokerAccountActivity.class);
						intent.putExtras(bundle1);
						startActivity(intent);
						BrokerSettingsActivity.this.finish();
					} else {
						// Not logged in
						String logged_in = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(logged_in)) {
							popupLoginWindow(null);
							return;
						}
						// Not Member
						String notMember = bundle.getString(LesConst.MEMBER_ONLY);
						if (!Utils.isNullOrEmpty(notMember)) {
							showMemberOnlyDialogViewDialog(getResources().getString(R.string.free_biz_run_out));
							return;
						}
						// 500 Internal Server Error
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(BrokerSettingsActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						// can not connect server
						Toast.makeText(BrokerSettingsActivity.this, BrokerSettingsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(BrokerSettingsActivity.this, BrokerSettingsActivity.this.getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};

	}
	
	/**
	 * Runs on PullThread. If the request throws, the message is still sent, but without the
	 * wrapped reply data.
	 */
	private void pullData(Message msg) {
		try {
			String resStr = new MyBrokerWS().request(context, bizId);
			MsgWrapper.wrap(resStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the category list off the main thread and always posts a message to catsRespHandler,
	 * even after a failed request.
	 */
	class PullCatsThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}

	private void pullCatsData(Message msg) {
		try {
			String resStr = new ShowCategoryNavWS().request(context);
			MsgWrapper.wrap(resStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the form from the BIZ_INFO JSON. A missing bundle entry leaves the form untouched.
	 */
	private void readResults(Bundle bundle) {
		String bizInfoStr = bundle.getString(AppConst.BIZ_INFO);
		if (bizInfoStr == null)
			return;
		try {
			bizInfoObj = new JSONObject(bizInfoStr);

			// org.json's getString and getInt throw when a key is absent, so one missing top-level
			// field skips every field after it and shows the load-failure toast.
			String name = bizInfoObj.getString("name");
			bizNameView.setText(name == null ? "" : name);

			String desc = bizInfoObj.getString("desc");
			bizDescView.setText(desc == null ? "" : desc);

			String bizCat = bizInfoObj.getString("biz_cat");
			if (!Utils.isNullOrEmpty(bizCat) && !Utils.isNullOrEmpty(this.catInfoSet)) {
				// The result depends on catInfoSet, which comes from PullCatsThread; if that reply
				// has not arrived yet, catsRespHandler resolves the category instead.
				parsePickedCatData(this.catInfoSet, bizCat);
				catInpView.setText(catName);
			}

			String cityName = bizInfoObj.getString("city_name");
			if (!Utils.isNullOrEmpty(cityName)) {
				locInpView.setText(cityName);
			}

			String bizWeixin = bizInfoObj.getString("biz_weixin");
			bizWeixinView.setText(bizWeixin == null ? "" : bizWeixin);

			String bizPhone = bizInfoObj.getString("biz_phone");
			bizPhoneView.setText(bizPhone == null ? "" : bizPhone);

			// infoset JSON string
			JSONObject infosetObj = bizInfoObj.getJSONObject("infoset");
			if (infosetObj.has("biz_weibo")) {
				String bizWeibo = infosetObj.getString("biz_weibo");
				bizWeiboView.setText(bizWeibo == null ? "" : bizWeibo);
			}
			if (infosetObj.has("biz_douyin")) {
				String bizDouyin = infosetObj.getString("biz_douyin");
				bizDouyinView.setText(bizDouyin == null ? "" : bizDouyin);
			}
			if (infosetObj.has("biz_kuaishou")) {
				String bizKuaishou = infosetObj.getString("biz_kuaishou");
				bizKuaishouView.setText(bizKuaishou == null ? "" : bizKuaishou);
			}
			if (infosetObj.has("biz_qq")) {
				String bizQq = infosetObj.getString("biz_qq");
				bizQqView.setText(bizQq == null ? "" : bizQq);
			}
			if (infosetObj.has("biz_gzh")) {
				String bizGzh = infosetObj.getString("biz_gzh");
				bizGzhView.setText(bizGzh == null ? "" : bizGzh);
			}
			if (infosetObj.has("biz_website")) {
				String bizWebsite = infosetObj.getString("biz_website");
				bizWebsiteView.setText(bizWebsite == null ? "" : bizWebsite);
			}

			// These values drive the membership label below; any combination other than the three
			// handled cases leaves openMembershipView as the layout defines it.
			this.isBizMember = bizInfoObj.getInt("is_biz");
			this.isBizMembershipExpired = bizInfoObj.getInt("is_biz_expired");
			membershipVal = bizInfoObj.getString("verify_type");
			membershipExpire = bizInfoObj.getString("expire_time");
			String expireTime = "到期时间：" + membershipExpire;
			
			/*
			 * 是否为会员：0-否 1-是<br/> 会员是否过期：0-否 1-是
			 * 
			 */
			if (this.isBizMember == 0) {
				// not a member: offer to open membership
				openMembershipView.setVisibility(View.VISIBLE);
			} else if (this.isBizMember == 1 && this.isBizMembershipExpired == 1) {
				// member & expired: offer to renew
				openMembershipView.setVisibility(View.VISIBLE);
			} else if (this.isBizMember == 1 && this.isBizMembershipExpired == 0) {
				// member & not expired: show expiry date
				this.openMembershipView.setText(expireTime);
				this.openMembershipView.setVisibility(TextView.VISIBLE);
				// setOnClickListener in onCreate made the view clickable. Turning that off here
				// stops an active member's expiry label from triggering save().
				this.openMembershipView.setClickable(false);
			}
		} catch (Exception e) {
			Toast.makeText(this, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks the name, the description and then the category, in that order. The first one missing
	 * gets focus and stops the save; the request is built only when all three are present.
	 */
	private void save() {
		// Only the ends are trimmed; for example " a b " becomes "a b".
		String bizName = bizNameView.getText().toString().trim();
		if (Utils.isNullOrEmpty(bizName)) {
			// PLEASE_FILL + name
			Toast.makeText(this, "" + this.getResources().getString(R.string.PLEASE_FILL) + this.getResources().getString(R.string.name) + "", Toast.LENGTH_SHORT).show();
			bizNameView.requestFocus();
			return;
		}
		String bizDesc = bizDescView.getText().toString().trim();
		if (Utils.isNullOrEmpty(bizDesc)) {
			// PLEASE_FILL + desc
			Toast.makeText(this, "" + this.getResources().getString(R.string.PLEASE_FILL) + this.getResources().getString(R.string.desc) + "", Toast.LENGTH_SHORT).show();
			bizDescView.requestFocus();
			return;
		}
		if (catId == null) {
			// please select one + categories
			Toast.makeText(this, "" + this.getResources().getString(R.string.pick_one) + this.getResources().getString(R.string.categories) + "", Toast.LENGTH_SHORT).show();
			catInpView.requestFocus();
			return;
		}

		// The phone value is only trimmed, so inner spaces survive, unlike the contact fields
		// below.
		String weixin = bizPhoneView.getText().toString().trim();
		// Contact handles lose every space, not only the outer ones; for example, " ab cd " is
		// sent as "abcd".
		String bizWeixin = bizWeixinView.getText().toString().trim().replace(" ", "");
		String bizQq = bizQqView.getText().toString().trim().replace(" ", "");
		String bizGzh = bizGzhView.getText().toString().trim().replace(" ", "");
		String bizWeibo = bizWeiboView.getText().toString().trim().replace(" ", "");
		String bizDouyin = bizDouyinView.getText().toString().trim().replace(" ", "");
		String bizKuaishou = bizKuaishouView.getText().toString().trim().replace(" ", "");
		String bizWebsite = bizWebsiteView.getText().toString().trim().replace(" ", "");

		final Map<String, String> params = new HashMap<String, String>();
		params.put("biz_id", "" + this.bizId);
		params.put("biz_name", bizName);
		params.put("biz_desc", bizDesc);
		params.put("biz_cat", catId);
		params.put("biz_weixin", bizWeixin);
		params.put("biz_qq", bizQq);
		params.put("biz_gzh", bizGzh);
		params.put("biz_weibo", bizWeibo);
		params.put("biz_douyin", bizDouyin);
		params.put("biz_kuaishou", bizKuaishou);
		params.put("biz_website", bizWebsite);
		params.put("biz_phone", weixin);
		// The type is always sent as "shop"; bizId is sent as its decimal text, for example 42
		// becomes "42".
		params.put("biz_type", "shop");
		// The request runs off the main thread, and its reply returns through postHandler, which
		// closes progressDialog.
		new Thread() {
			public void run() {
				Looper.prepare();
				Message msg = new Message();
				pushData(msg, params);
				postHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();

		// The dialog is shown right after the thread starts; postHandler cancels it only if it is
		// still showing.
		progressDialog = this.createLoadingDialog(context, this.getResources().getString(R.string.saving));
		progressDialog.show();
	}

	/**
	 * A thrown request is only logged, and postHandler then receives a message without the wrapped
	 * reply data.
	 */
	private void pushData(Message msg, Map<String, String> params) {
		try {
			String resStr = new SaveBrokerInfoWS().request(context, params);
			MsgWrapper.wrap(resStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ActivityBase calls this hook with catName already set, and this override copies it into the
	 * category input.
	 */
	@Override
	protected void setCatsData() {
		catInpView.setText(catName);
	}

	/**
	 * One listener serves every tappable view here, dispatching on the view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.catInp == v.getId()) {
				if (Utils.isNullOrEmpty(catInfoSet)) {
					// Nothing To Pick Here
					Toast.makeText(BrokerSettingsActivity.this, "没有可选择的分类", Toast.LENGTH_SHORT).show();
					return;
				}
				// The current catId is passed in so the picker can start from the category already
				// chosen.
				parseNavCatsDataStr(catInfoSet, catId, null, null);
			} else if (R.id.saveBtn == v.getId() || R.id.openMembership == v.getId()) {
				// The membership label shares the save path, so tapping it saves the form instead
				// of opening the membership screen.
				save();
			} else if (R.id.locBox == v.getId() || R.id.locInp == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", "" + bizId);
				Intent intent = new Intent(BrokerSettingsActivity.this, BrokerLocSetActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.moreInputsBtn == v.getId()) {
				moreInputsBtnView.setVisibility(View.GONE);
				moreInputsBoxView.setVisibility(View.VISIBLE);
			} else if (R.id.refreshBtn == v.getId()) {
				// Reloads by starting a fresh instance of this screen with the same biz_id; the
				// current instance is not finished and stays on the back stack.
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", "" + bizId);
				Intent intent = new Intent(BrokerSettingsActivity.this, BrokerSettingsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Created on first use and then reused for every later member-only prompt.
	 */
	TransparentDialog memberOnlyDialogView = null;

	/**
	 * 弹出会员提示框
	 */
	protected void showMemberOnlyDialogViewDialog(String prompt) {
		// An existing instance is dismissed before it is shown again, so repeated prompts never
		// stack.
		if (memberOnlyDialogView == null) {
			// 这里使用自定义的对话框
			View view = LayoutInflater.from(context).inflate(R.layout.member_notice_box, null);
			memberOnlyDialogView = new TransparentDialog(context, view);
		} else {
			memberOnlyDialogView.dismiss();
		}
		// 获取Dialog的window窗口对象
		Window window = memberOnlyDialogView.getWindow();
		// 设置窗口动画
		window.setWindowAnimations(R.style.share_animation);
		try {
			TextView noticeTextView = (TextView) memberOnlyDialogView.findViewById(R.id.noticeText);
			// A null prompt keeps whatever notice text the layout or an earlier call set.
			if (prompt != null)
				noticeTextView.setText(prompt);
			TextView openMemberTextView = (TextView) memberOnlyDialogView.findViewById(R.id.openBtn);
			// The click listener is replaced on each call; tapping it opens OpenMembershipActivity
			// without closing the dialog.
			openMemberTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(BrokerSettingsActivity.this, OpenMembershipActivity.class);
					startActivity(intent);
				}
			});
			memberOnlyDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String membershipVal;
	private String membershipExpire;

	/**
	 * buy the membership given by proCode
	 */
	private void saveResults() {
		// The purchase request runs on its own thread and posts its wrapped reply to
		// memberSaveHandler.
		new Thread() {
			public void run() {
				String resStr = new BuyMembershipWS().request(context, proCode);
				Message msg = new Message();
				MsgWrapper.wrap(resStr, msg);
				memberSaveHandler.sendMessage(msg);
			}
		}.start();
		progressDialog = this.createLoadingDialog(context, this.getResources().getString(R.string.saving));
		progressDialog.show();
	}

	private Handler memberSaveHandler;
	/**
	 * Read by saveResults when the purchase thread runs; onCreate replaces this default with the
	 * intent's "pro_code" value.
	 */
	public String proCode = "ms1";

	/**
	 * Fetches the profile for bizId and always posts a message to respHandler, which closes the
	 * loading dialog.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

}
