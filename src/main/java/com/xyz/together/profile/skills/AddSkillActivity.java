/*
 * Lets a signed-in user view their skill tags, add new ones and delete existing ones. onCreate
 * wires the views and three handlers, then starts PullThread to fetch the current list, but only
 * when the user is logged in. save and removeItem send add and remove requests on background
 * threads. Each worker passes the raw response to MsgWrapper.wrap and sends the message to its
 * handler, which updates the grid through the shared TagAdapter or reports the error. The adapter
 * is created by whichever of parseResult or updateNewData runs first, and the other methods reuse
 * it.
 */
package com.xyz.together.profile.skills;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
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

public class AddSkillActivity extends ActivityBase {
	
	/**
	 * Kept as a field so the anonymous handlers, listeners and worker threads can all pass the
	 * activity as a Context.
	 */
	private final Context context = this;
	
	private TextView addGoodAtView;
	private RelativeLayout backBtnBoxView;
	private ImageView refreshBtnView;
	private EditText goodAtInpView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private GridView goodAtGridView;
	private CommonDialog delComfirmDialogView;
	
	/**
	 * Holds the JSON array behind the grid. It stays null until a non-empty list loads or the
	 * first skill is added; later additions and removals replace its array instead of building a
	 * new adapter.
	 */
	TagAdapter adapter = null;
	/**
	 * Each handler receives one kind of worker result: respHandler the list fetch, postHandler an
	 * added skill, and removeHandler a deletion.
	 */
	private Handler respHandler;
	private Handler postHandler;
	private Handler removeHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_add_skill);
		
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
		
		goodAtInpView = (EditText)this.findViewById(R.id.goodAtInp);
		addGoodAtView = (TextView)this.findViewById(R.id.addGoodAt);
		addGoodAtView.setOnClickListener(activityListener);
		goodAtGridView = (GridView)this.findViewById(R.id.goodAtGrid);
		
		// Failure checks run in a fixed order and stop at the first hit. A not-logged-in flag
		// opens the login prompt, then a 404 message or a 500 message is toasted. If none is
		// present, a generic no-connection toast is shown.
		this.respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					Bundle b = msg.getData();
					if(msg.what == LesConst.YES) {
						parseResult(b);
					} else {
						String not_login = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(not_login)) {
							AddSkillActivity.this.popupLoginWindow(null);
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

						Toast.makeText(context, AddSkillActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					// Any exception thrown while handling the message is reported as data not
					// loaded rather than propagated.
					Toast.makeText(context, AddSkillActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Without a logged-in user no fetch is made, and the grid stays empty until a skill is
		// added.
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
		}
		
		// On success the input is cleared, and the returned item, if present and valid JSON, is
		// put at the front of the grid. Unlike the other handlers, failures here have no 404
		// check.
		this.postHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					Bundle b = msg.getData();
					
					switch(msg.what) {
					case LesConst.YES:
						Toast.makeText(context, AddSkillActivity.this.getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
						goodAtInpView.setText("");
						String item = b.getString(AppConst.ITEM);
						if (Utils.isNullOrEmpty(item)) return;
						try {
							JSONObject itemObj = new JSONObject(item);
							updateNewData(itemObj);
						} catch (Exception e) {
						}
						break;
					default:
						String not_login = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(not_login)) {
							AddSkillActivity.this.popupLoginWindow(null);
							return;
						}
						
						String error_info_500 = b.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error_info_500)) {
							Toast.makeText(context, error_info_500, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(context, AddSkillActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						break;
					}
				} catch(Exception e) {
					Toast.makeText(context, AddSkillActivity.this.getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// A successful removal drops the grid entry whose id matches the item_id read back from
		// the response bundle.
		this.removeHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if(what == LesConst.YES) {
						Toast.makeText(context, AddSkillActivity.this.getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						String item_id_s = b.getString("item_id");
						updateRemoveData(item_id_s);
					} else {
						// Here a not-logged-in reply opens LoginActivity directly with a tip extra
						// instead of calling popupLoginWindow.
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
						Toast.makeText(context, AddSkillActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(context, AddSkillActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Runs on PullThread, not the UI thread, and posts no parameters. msg is left as
	 * MsgWrapper.wrap set it, or untouched if the request throws.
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
	 * Builds a new adapter from the RESULT_LIST JSON text. An empty array, or text that fails to
	 * parse, leaves the grid as it was.
	 */
	private void parseResult(Bundle b) {
		String resultList = b.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultList)) {
			try {
				JSONArray ItemArr = new JSONArray(resultList);
				if (ItemArr.length() > 0) {
					adapter = new TagAdapter(context, R.layout.tag_item, ItemArr, activityListener, true, false);
					goodAtGridView.setAdapter(adapter);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The input is trimmed first, so whitespace alone shows the enter-a-skill toast and sends
	 * nothing. Otherwise the text goes out as the single title parameter.
	 */
	private void save() {
		String skill = goodAtInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(skill)) {
			Toast.makeText(context, AddSkillActivity.this.getResources().getString(R.string.please_enter_skill), Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("title", skill);
		new Thread() {
			public void run() {
				// The looper is quit once the post is sent, so Looper.loop returns and the
				// thread ends after each save.
				Looper.prepare();
				Message msg = new Message();
				pushData(msg, postParams);
				postHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * Called on the save thread. A failed request is only printed, and msg still goes to
	 * postHandler with whatever it held.
	 */
	private void pushData(Message msg, Map<String, String> postParams) {
		try {
			RequestWS service = new RequestWS();
			String resp = service.request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/addskill");
			MsgWrapper.wrap(resp, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the removal on a new thread. If the request throws, nothing is sent to removeHandler,
	 * so the user sees no message and the grid keeps the item.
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
	 * Rebuilds the list, keeping every item whose id string differs from removeItemId, so all
	 * duplicates of that id go. For example, ids [3, 7, 3] with 3 removed become [7].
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
	 * Puts the new item first and then copies the old items after it, so a grid showing a, b
	 * becomes c, a, b after adding c.
	 */
	private void updateNewData(JSONObject newItem) {
		try {
			JSONArray newArr = new JSONArray();
			newArr.put(newItem);
			// No list loaded yet: show the new item in a fresh adapter
			if (adapter == null) {
				adapter = new TagAdapter(context, R.layout.tag_item, newArr, activityListener, true, false);
				goodAtGridView.setAdapter(adapter);
				return;
			}
			JSONArray arr = adapter.getItemArr();
			for (int i = 0; i < arr.length(); i++) {
				newArr.put(arr.getJSONObject(i));
			}
			adapter.setItemArr(newArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is built once and reused, so the inflated popupView matters only for that first
	 * build. Both buttons get fresh listeners on each call, so Confirm removes the id of the tag
	 * just tapped.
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
	 * Shared by the screen buttons and, through the TagAdapter constructor, by the tag views. A
	 * removeTag view carries the skill id as its tag.
	 */
	OnClickListener activityListener = new OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtnBox == view.getId()) {
				AddSkillActivity.this.back();
			} else if (R.id.addGoodAt == view.getId()) {
				save();
			} else if (R.id.removeTag == view.getId()) {
				String resource_id_s = (String)view.getTag();
				popupComfirmDialog(resource_id_s);
			} else if (R.id.refreshBtn == view.getId()) {
				// Refreshing starts a new instance of this activity, which fetches the list again
				// in its own onCreate.
				Intent intent = new Intent(context, AddSkillActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Fetches the list off the UI thread and sends the message to respHandler even when pullData
	 * threw.
	 */
	class PullThread extends Thread{
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
