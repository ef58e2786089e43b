/*
 * Edits a group's name, description, category and visibility, and posts them to the server.
 * onCreate reads item_id from the intent. When item_id is nonzero, PullThread fetches the group
 * and respHandler fills the form through readResults. PullCatsThread fetches the category list at
 * the same time, and catsRespHandler stores it in catInfoSet; nothing orders these two fetches.
 * save checks the form and posts it from a worker thread, then postHandler either opens
 * TabGroupsActivity or reports why the post failed.
 */
package com.xyz.together.profile.group;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GroupSettingsActivity extends ActivityBase {
	private final Context context = this;
	private ImageView backBtnView;
	private TextView saveBtnView;
	private EditText bizNameView;
	private EditText bizDescView;
	private EditText catInpView;
	private LinearLayout visibleBoxView;
	private LinearLayout publicBoxView;
	private LinearLayout privateBoxView;
	private ImageView publicIconView;
	private ImageView privateIconView;
	private ImageView refreshBtnView;

	/**
	 * Zero when the intent has no item_id or it does not parse, with 0 as the fallback. Zero skips
	 * the initial fetch, yet it is still sent as item_id on save.
	 */
	private long itemId;
	JSONObject itemInfoObj = null;
	/**
	 * Compared with the tags of publicBox and privateBox to decide which icon shows as picked. It
	 * starts as "public", is replaced by the server's value in readResults or by the tapped box's
	 * tag, and is posted as is.
	 */
	String visibleType = "public";
	private Handler respHandler;
	private Handler postHandler;
	private Handler catsRespHandler;

	/**
	 * loadingDialog covers only the group fetch and progressDialog only the save; each is
	 * cancelled by its handler.
	 */
	public Dialog loadingDialog;
	public Dialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group_settings);

		Intent callerIntent = getIntent();
		if (callerIntent != null) {
			itemId = Utils.toLongValue(callerIntent.getStringExtra("item_id"), 0);
		}

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		saveBtnView = (TextView) this.findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		bizNameView = (EditText) this.findViewById(R.id.bizName);
		bizDescView = (EditText) this.findViewById(R.id.bizDesc);

		catInpView = (EditText) this.findViewById(R.id.catInp);
		// With focus turned off, a tap never opens the keyboard; the click goes to
		// activityListener, which opens the category picker instead.
		catInpView.setFocusable(false);
		catInpView.setFocusableInTouchMode(false);
		catInpView.setOnClickListener(activityListener);

		visibleBoxView = (LinearLayout) this.findViewById(R.id.visibleBox);
		publicBoxView = (LinearLayout) this.findViewById(R.id.publicBox);
		publicBoxView.setOnClickListener(activityListener);
		publicIconView = (ImageView) this.findViewById(R.id.publicIcon);
		// Marks the initial pick from the layout tags before any data arrives; readResults later
		// sets both icons explicitly.
		if (Utils.toStringValue(publicBoxView.getTag()).equals(visibleType)) {
			publicIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		privateBoxView = (LinearLayout) this.findViewById(R.id.privateBox);
		privateBoxView.setOnClickListener(activityListener);
		privateIconView = (ImageView) this.findViewById(R.id.privateIcon);
		if (Utils.toStringValue(privateBoxView.getTag()).equals(visibleType)) {
			privateIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}

		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		// Handles PullThread's reply. It always tries to close the loading dialog first. A YES
		// status fills the form; otherwise a non-empty LOGGED_IN value sends the user to
		// LoginActivity with a login tip. Exceptions are swallowed, so a bad reply leaves the form
		// as laid out.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}

					int status = msg.what;
					Bundle data = msg.getData();

					if (status == LesConst.YES) {
						readResults(data);
					} else {
						String loginName = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginName)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(GroupSettingsActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Only a YES status stores the list. On failure catInfoSet keeps its old value, and a tap
		// on the category field then shows a no-categories toast if the list is still empty.
		catsRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();

					if (status == LesConst.YES) {
						catInfoSet = data.getString(AppConst.RESULT_LIST);
					}
				} catch (Exception e) {
				}
			}
		};

		// A new group, with itemId 0, skips the fetch and starts from a blank form.
		if (itemId != 0) {
			new PullThread().start();
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
			loadingDialog.show();
		}

		// Categories are fetched for both new and existing groups, because the picker needs them
		// either way.
		new PullCatsThread().start();

		// Checks run in this order: YES opens TabGroupsActivity and finishes this screen; then
		// LOGGED_IN opens the login popup; then MEMBER_ONLY opens the membership dialog; then an
		// ERROR_500 text is shown; and a connection toast is the last resort. A thrown exception
		// shows the posting-failed toast.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}

					Bundle data = msg.getData();
					if (msg.what == LesConst.YES) {
						Intent intent = new Intent(GroupSettingsActivity.this, TabGroupsActivity.class);
						startActivity(intent);
						GroupSettingsActivity.this.finish();
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String memberOnly = data.getString(LesConst.MEMBER_ONLY);
							if (!Utils.isNullOrEmpty(memberOnly)) {
								showMemberOnlyDialogViewDialog(getResources().getString(R.string.free_group_run_out));
							} else {
								String messageStr = data.getString(LesConst.ERROR_500);
								if (!Utils.isNullOrEmpty(messageStr)) {
									Toast.makeText(GroupSettingsActivity.this, messageStr, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(GroupSettingsActivity.this,
											getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(GroupSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Sends the message even when pullData caught an exception, so respHandler always gets a reply
	 * and can close the loading dialog.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();

			pullData(msg);

			respHandler.sendMessage(msg);
		}
	}

	private void pullData(Message msg) {
		try {
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("item_id", "" + itemId);

			String out = new RequestWS().request(context, postData, LesConst.WEB_SERVICE_ROOT + "/circle/item");
			MsgWrapper.wrap(out, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PullCatsThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();

			pullCatsData(msg);

			catsRespHandler.sendMessage(msg);
		}
	}

	private void pullCatsData(Message msg) {
		try {
			Map<String, String> postData = new HashMap<String, String>();
			// is_digital is added only when quality.together.ini has non-empty content; otherwise
			// the request goes without it.
			String squality = Utils.readFile("quality.together.ini");
			if (!Utils.isNullOrEmpty(squality)) {
				postData.put("is_digital", "" + squality);
			}
			postData.put("mode", "" + AppConst.APP_ID);
			postData.put("l", "" + AppConst.TOP_100);

			String out = new RequestWS().request(context, postData, LesConst.WEB_SERVICE_ROOT + "/navcategories");
			MsgWrapper.wrap(out, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getString throws on a missing key, and the catch turns that into a load-failure toast.
	 * Fields set before the missing key stay filled.
	 */
	private void readResults(Bundle data) {
		String info = data.getString("item");
		if (info == null)
			return;

		try {
			itemInfoObj = new JSONObject(info);

			String name = itemInfoObj.getString("name");
			bizNameView.setText((name == null) ? "" : name);

			String desc = itemInfoObj.getString("desc");
			bizDescView.setText((desc == null) ? "" : desc);

			// Only a non-empty category_ids sets catId; otherwise catId keeps its value.
			// parsePickedCatData reads catInfoSet, which may not have arrived yet, since the two
			// fetches run unordered.
			String categoryIds = itemInfoObj.getString("category_ids");
			if (!Utils.isNullOrEmpty(categoryIds)) {
				parsePickedCatData(catInfoSet, categoryIds);
				catInpView.setText(itemInfoObj.getString("category"));
				catId = categoryIds;
			}

			// The server's value replaces the default, and both icons are redrawn so exactly the
			// matching box shows as picked.
			visibleType = itemInfoObj.getString("visible");
			if (Utils.toStringValue(publicBoxView.getTag()).equals(visibleType)) {
				publicIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			} else {
				publicIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
			if (Utils.toStringValue(privateBoxView.getTag()).equals(visibleType)) {
				privateIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			} else {
				privateIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		} catch (Exception e) {
			Toast.makeText(this, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void save() {
		// Removes leading and trailing spaces only, so "My Group" is sent as typed. A name made
		// only of spaces counts as empty.
		String bizName = bizNameView.getText().toString().trim();
		if (Utils.isNullOrEmpty(bizName)) {
			Toast.makeText(this, getResources().getString(R.string.PLEASE_FILL) + getResources().getString(R.string.name),
					Toast.LENGTH_SHORT).show();
			bizNameView.requestFocus();
			return;
		}

		// Description has the same trimming but no empty check, so an empty description is
		// allowed.
		String bizDesc = bizDescView.getText().toString().trim();

		// catId is null until a category is loaded or picked. An empty string would pass this
		// check.
		if (catId == null) {
			Toast.makeText(this, getResources().getString(R.string.pick_one) + getResources().getString(R.string.categories),
					Toast.LENGTH_SHORT).show();
			catInpView.requestFocus();
			return;
		}

		// The same createcircle endpoint is called whatever itemId is, and itemId 0 is sent for a
		// new group. The map is final so the worker thread can read it.
		final Map<String, String> postData = new HashMap<String, String>();
		postData.put("item_id", "" + itemId);
		postData.put("item_name", bizName);
		postData.put("item_desc", bizDesc);
		postData.put("item_cat", catId);
		postData.put("mode", "" + AppConst.APP_ID);
		postData.put("item_type", "" + AppConst.GROUP);
		postData.put("visible", visibleType);

		new Thread() {
			@Override
			public void run() {
				// Looper.prepare lets code on this worker thread that needs a Looper, such as
				// creating a Handler or showing a Toast, run without throwing. The Looper is quit
				// before Looper.loop, so this thread ends after the request finishes.
				Looper.prepare();

				Message msg = new Message();
				pushData(msg, postData);
				postHandler.sendMessage(msg);

				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();

		// Shown after the thread starts; postHandler cancels it when the reply arrives.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
	}

	private void pushData(Message msg, Map<String, String> postData) {
		try {
			String out = new RequestWS().request(context, postData, LesConst.WEB_SERVICE_ROOT
					+ "/profile/circle/createcircle");
			MsgWrapper.wrap(out, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.catInp == view.getId()) {
				if (Utils.isNullOrEmpty(catInfoSet)) {
					Toast.makeText(GroupSettingsActivity.this, "没有可选择的分类", Toast.LENGTH_SHORT).show();
				} else {
					parseNavCatsDataStr(catInfoSet, catId, null, null);
				}
			} else if (R.id.publicBox == view.getId() || R.id.privateBox == view.getId()) {
				// Takes the tapped box's tag as the new value, then walks every child of
				// visibleBox. Each child must be a LinearLayout whose first child is its icon, or
				// the casts throw.
				visibleType = (String) view.getTag();

				int boxCount = visibleBoxView.getChildCount();
				for (int index = 0; index < boxCount; index++) {
					LinearLayout box = (LinearLayout) visibleBoxView.getChildAt(index);
					ImageView iconView = (ImageView) box.getChildAt(0);
					if (visibleType.equals(box.getTag())) {
						iconView.setImageDrawable(GroupSettingsActivity.this.getResources().getDrawable(R.drawable.yespicked));
					} else {
						iconView.setImageDrawable(GroupSettingsActivity.this.getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if (R.id.saveBtn == view.getId()) {
				save();
			} else if (R.id.refreshBtn == view.getId()) {
				// Opens a fresh instance of this screen with the same item_id, which repeats both
				// fetches; the current instance is not finished.
				Bundle bundle = new Bundle();
				bundle.putString("item_id", ("" + itemId));
				Intent intent = new Intent(GroupSettingsActivity.this, GroupSettingsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void setCatsData() {
		// Copies catName into the category field, since the field itself cannot be typed into.
		catInpView.setText(catName);
	}

	/**
	 * Built on first use and reused afterwards; later calls dismiss it before refreshing and
	 * showing it again.
	 */
	ActivityBase.TransparentDialog memberOnlyDialogView = null;

	protected void showMemberOnlyDialogViewDialog(String title) {
		if (memberOnlyDialogView == null) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.member_notice_box, null);
			memberOnlyDialogView = new ActivityBase.TransparentDialog(context, contentView);
		} else {
			memberOnlyDialogView.dismiss();
		}

		memberOnlyDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		try {
			TextView viewTitle = (TextView) memberOnlyDialogView.findViewById(R.id.noticeText);
			// A null title keeps the text from the layout.
			if (title != null) {
				viewTitle.setText(title);
			}

			TextView viewBtn = (TextView) memberOnlyDialogView.findViewById(R.id.openBtn);
			// The click listener is set again on every call, replacing the previous one. The
			// dialog stays open when the membership screen starts.
			viewBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GroupSettingsActivity.this, OpenMembershipActivity.class);
					startActivity(intent);
				}
			});

			memberOnlyDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
