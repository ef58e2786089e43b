/*
 * Shows the signed-in user's skill tags, lets them delete a tag after confirmation, and opens
 * AddSkillActivity to add new ones. onCreate wires the views, a load handler and a removal
 * handler, then starts PullThread only when the user is logged in. respHandler fills the grid or
 * shows the load-failed box. removeHandler prunes the grid after removeItem has sent the deletion
 * on a background thread. The TagAdapter created in parseResult holds the list that both handlers
 * work on.
 */
package com.xyz.together.profile.skills;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TagAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkillSettingsActivity extends ActivityBase {
	
	private final Context context = this;
	
	private RelativeLayout backBtnBoxView;
	private ImageView refreshBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private GridView goodAtGridView;
	private TextView postBtnView;
	
	private CommonDialog delComfirmDialogView;
	
	/**
	 * Null until a non-empty list arrives; removals replace its array instead of creating a new
	 * adapter.
	 */
	TagAdapter adapter = null;
	private Handler respHandler;
	private Handler removeHandler;
	private Handler postHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_skill_settings);
		
		backBtnBoxView = (RelativeLayout)this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(this.activityListener);
		
		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)this.findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)this.findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		postBtnView = (TextView)this.findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		goodAtGridView = (GridView)this.findViewById(R.id.goodAtGrid);
		
		// Errors are checked in order: a not-logged-in flag opens the login prompt, then 404 and
		// 500 messages are toasted. Any other failure is shown in the load-failed box instead of a
		// toast.
		this.respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					Bundle b = msg.getData();
					if(msg.what == LesConst.YES) {
						parseResult(b);
					} else {
						String not_login = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(not_login)) {
							SkillSettingsActivity.this.popupLoginWindow(null);
							return;
						}
						
						String error_info_404 = b.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error_info_404)) {
							Toast.makeText(context, error_info_404, Toast.LENGTH_SHORT).show();
							return;
						}
						
						String error_info_500 = b.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error_info_500)) {
							Toast.makeText(context, error_info_500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						loadFailedTextView.setText(SkillSettingsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e) {
					// An exception while handling the message is shown in the load-failed box as
					// data not loaded.
					loadFailedTextView.setText(SkillSettingsActivity.this.getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// When logged out no request is made, so the grid and the failure box stay as laid out.
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
		}
		
		// On success, the item_id returned in the response bundle picks which grid entry to drop.
		// A not-logged-in reply opens LoginActivity with a tip extra rather than the login prompt.
		this.removeHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if(what == LesConst.YES) {
						Toast.makeText(context, SkillSettingsActivity.this.getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						String item_id_s = b.getString("item_id");
						updateRemoveData(item_id_s);
					} else {
						String not_login = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(not_login)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						
						String error_info_404 = b.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error_info_404)) {
							Toast.makeText(context, error_info_404, Toast.LENGTH_SHORT).show();
							return;
						}
						
						String error_info_500 = b.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error_info_500)) {
							Toast.makeText(context, error_info_500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, SkillSettingsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(context, SkillSettingsActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Runs on PullThread and sends no parameters. A thrown failure is printed, leaving msg as it
	 * was.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> postParams = new HashMap<String, String>();
			RequestWS service = new RequestWS();
			String resp = service.request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/myskills");
			MsgWrapper.wrap(resp, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-empty array replaces the adapter and hides the failure box. An empty array shows
	 * DATA_EMPTY in that box. Missing or unparsable text changes nothing.
	 */
	private void parseResult(Bundle b) {
		String resultList = b.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultList)) {
			try {
				JSONArray ItemArr = new JSONArray(resultList);
				if (ItemArr.length() > 0) {
					adapter = new TagAdapter(context, R.layout.tag_item, ItemArr, activityListener, true, false);
					goodAtGridView.setAdapter(adapter);
					loadFailedBoxView.setVisibility(View.GONE);
				} else {
					loadFailedTextView.setText(SkillSettingsActivity.this.getResources().getString(R.string.DATA_EMPTY));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * If the request throws, no message reaches removeHandler and the grid keeps the item.
	 */
	private void removeItem(final String itemId) {
		new Thread() {
			public void run() {
				try {
					Map<String, String> postParams = new HashMap<String, String>();
					postParams.put("item_id", "" + itemId);
					RequestWS service = new RequestWS();
					String resp = service.request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/removeskill");
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					removeHandler.sendMessage(msg);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Keeps each item whose id string differs from removeItemId, so for ids [2, 5], removing 5
	 * leaves [2].
	 */
	private void updateRemoveData(String removeItemId) {
		try {
			JSONArray newArr = new JSONArray();
			JSONArray arr = adapter.getItemArr();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject itemObj = arr.getJSONObject(i);
				if (!itemObj.getString("id").equals(removeItemId)) {
					newArr.put(itemObj);
				}
			}
			adapter.setItemArr(newArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is created on first use and reused. Its button listeners are reset on every call,
	 * so Confirm acts on this call's id.
	 */
	private void popupComfirmDialog(String resource_id_s) {
		final String itemId = resource_id_s;
		LayoutInflater flater = LayoutInflater.from(context);
		View popupView = flater.inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, popupView);
		}
		
		TextView delCancelView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				delComfirmDialogView.cancel();
			}
		});
		TextView delConfirmView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				delComfirmDialogView.cancel();
				removeItem(itemId);
			}
		});
		delComfirmDialogView.show();
	}
	
	/**
	 * Also passed to TagAdapter, so tag remove buttons arrive here with the skill id as the view
	 * tag.
	 */
	OnClickListener activityListener = new OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtnBox == view.getId()) {
				SkillSettingsActivity.this.back();
			} else if (R.id.postBtn == view.getId()) {
				Intent intent = new Intent(context, AddSkillActivity.class);
				startActivity(intent);
			} else if (R.id.removeTag == view.getId()) {
				String resource_id_s = (String)view.getTag();
				popupComfirmDialog(resource_id_s);
			} else if (R.id.refreshBtn == view.getId()) {
				// Refresh starts a fresh instance of this activity, whose onCreate fetches the
				// list again.
				Intent intent = new Intent(context, SkillSettingsActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Fetches off the UI thread and sends the message to respHandler even when pullData threw.
	 */
	class PullThread extends Thread{
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
