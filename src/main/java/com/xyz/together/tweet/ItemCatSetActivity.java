/*
 * Lets the user pick up to three categories for a post being edited. The picks are held as a
 * comma-joined id string and a space-joined name string, and both are copied into the shared
 * TweetEditState after every toggle. onCreate starts a PullThread that fetches the category list
 * and posts it to respHandler, which builds the option views; taps on them reach activityListener.
 * Save either opens AddTweetActivity when the edit state has no item id, or sends the categories
 * to the server on another thread whose reply goes to updateHandler.
 */
package com.xyz.together.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCatSetActivity extends ActivityBase {
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView saveBtnView;
	
	private LinearLayout allCatListView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private Handler respHandler;
	private Handler updateHandler;
	
	String pickedKey = "picked";
	JSONArray catsJSONArray = null;
	private TweetEditState tweetEditState = AppConst.tweetEditState;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tweet_cat_set);
		
		// The working selection starts from the shared edit state, so reopening this screen keeps
		// earlier picks.
		catId = tweetEditState.getCats();
		catName = tweetEditState.getCatsName();
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		saveBtnView = (TextView)findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		allCatListView = (LinearLayout)findViewById(R.id.allCatList);
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden on every reply, whether the load worked or not.
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int result = msg.what;
					Bundle bundle = msg.getData();
					
					if (result == LesConst.YES) {
						String resultInfo = bundle.getString(AppConst.RESULT_LIST);
						displayResultInfo(resultInfo);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		
		// Started only after respHandler is assigned, because the thread sends its result to that
		// field when done.
		PullThread pullThread = new PullThread();
		pullThread.start();

		updateHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle bundle = msg.getData();
					
					if (result == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						// 跳转到发帖完成页面
						Intent intent = new Intent(context, CompleteItemActivity.class);
						startActivity(intent);
						// Finishing removes this screen, so going back from the completion page
						// does not land here.
						finish();
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}

			}
		};
	}
    
    /**
     * 触碰事件监听
     */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.optTxt == v.getId()) {
				try {
					// The option's tag must hold a JSONObject with "id" and "name"; a missing key
					// throws JSONException, caught below, and the selection is left unchanged.
					JSONObject catJsonObject = (JSONObject)v.getTag();
					String catId = Utils.toStringValue(catJsonObject.getString("id"), null);
					String catName = Utils.toStringValue(catJsonObject.getString("name"), "");
				
					String[] cats = null;
					int len = 0;
					boolean picked = false;
					// Scans the current id list for the tapped id; len feeds the three-item cap.
					// Example: with "4,9", len is 2 and tapping 9 sets picked.
					if (!Utils.isNullOrEmpty(ItemCatSetActivity.this.catId)) {
						cats = ItemCatSetActivity.this.catId.split(",");
						len = cats.length;
						for (String c : cats) {
							if (catId.equals(c)) {
								picked = true;
								break;
							}
						}
					}

					if (picked) {
						// Deselect rebuilds the list without the id, prefixing each kept entry
						// with a comma and then dropping the first one. Example: "4,9,12" minus 9
						// gives ",4,12", then "4,12".
						StringBuffer catIdBuffer = new StringBuffer();
						for (String currCatId : ItemCatSetActivity.this.catId.split(",")) {
							if (!catId.equals(currCatId)) {
								catIdBuffer.append(",").append(currCatId);
							}
						}
						if (catIdBuffer.length() > 0) {
							catIdBuffer.deleteCharAt(0);
						}
						ItemCatSetActivity.this.catId = catIdBuffer.toString();
						
						StringBuffer catNameBuffer = new StringBuffer();
						// Names are removed the same way, matched as whole space-separated words.
						for (String currCatName : ItemCatSetActivity.this.catName.split(" ")) {
							if (!catName.equals(currCatName)) {
								catNameBuffer.append(" ").append(currCatName);
							}
						}
						if (catNameBuffer.length() > 0) {
							catNameBuffer.deleteCharAt(0);
						}
						ItemCatSetActivity.this.catName = catNameBuffer.toString();
						
						TextView catTextView = (TextView)v;
						catTextView.setTextColor(getResources().getColor(R.color.dark_grey));
					} else {
						// 限制频道数量
						if (3 <= len) {
							// The cap of 3 is also put in place of "#" in the message text; the
							// tap is ignored and nothing is saved.
							Toast.makeText(context, getResources().getString(R.string.category_len_limit).replace("#", 3 + ""), Toast.LENGTH_SHORT).show();
							return;
						}
						
						// A separator is added only when the list already has entries, so ids and
						// names stay in the same order.
						if (Utils.isNullOrEmpty(ItemCatSetActivity.this.catId)) {
							ItemCatSetActivity.this.catId = catId;
						} else {
							ItemCatSetActivity.this.catId += ("," + catId);
						}
						
						if (Utils.isNullOrEmpty(ItemCatSetActivity.this.catName)) {
							ItemCatSetActivity.this.catName = catName;
						} else {
							ItemCatSetActivity.this.catName += (" " + catName);
						}
						
						TextView catTextView = (TextView)v;
						catTextView.setTextColor(getResources().getColor(R.color.app_color));
					}
					
					// Every toggle is pushed to the shared state at once; when the last pick is
					// removed, saveCat only shows a prompt and leaves the state as it was.
					saveCat();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (R.id.goTo == v.getId()) {
				// The expand button's tag holds ON or OFF and is flipped along with the icon.
				String currPropVal = (String)v.getTag();
				
				// Climbs three parents to the group's container before looking up its childrenBox,
				// so this depends on the layout's nesting depth.
				View childrenBoxView = (View)(((View)v.getParent()).getParent()).getParent();
				childrenBoxView = childrenBoxView.findViewById(R.id.childrenBox);
				if (AppConst.ON.equalsIgnoreCase(currPropVal)) {
				    childrenBoxView.setVisibility(View.GONE);
					v.setTag(AppConst.OFF);
					((ImageView)v).setImageResource(R.drawable.more_unfold);
				} else {
				    childrenBoxView.setVisibility(View.VISIBLE);
					v.setTag(AppConst.ON);
					((ImageView)v).setImageResource(R.drawable.less);
				}
			} else if (R.id.saveBtn == v.getId()) {
				boolean check = checkData();
				if (check) {
					if (Utils.isNullOrEmpty(tweetEditState.getItemId())) { //如果没有item_id，表示第一次发帖，跳到最终发帖页
						Intent intent = new Intent(context, AddTweetActivity.class);
						startActivity(intent);
					} else { //如果有item_id
					    updateItem();
					}
				}
			}
		}
	};
	
	class PullThread extends Thread {
		@Override
		public void run() {
			// The message is filled on this worker thread and then handed to respHandler, which
			// was created in onCreate.
			Message msg = new Message();
			pullData(msg);
			
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Asks for the category list with the app id as "mode" and TOP_100 as "l". On an exception the
	 * error is only printed, and the message is still sent unfilled.
	 */
	private void pullData(Message msg) {
		try {
			
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("mode", AppConst.APP_ID + "");
			params.put("l", AppConst.TOP_100 + "");

			String resp = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/navcategories");
			
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示频道列表
	 * @param resultInfo
	 */
	private void displayResultInfo(String resultInfo) {
		// An empty reply or an empty array shows the no-data box. A JSON parse error is only
		// logged, so both the loading box and the list stay hidden.
		if (Utils.isNullOrEmpty(resultInfo)) {
			showNoResults();
			return;
		}

		try {
			catsJSONArray = new JSONArray(resultInfo);
			
			if (catsJSONArray.length() == 0) {
				showNoResults();
				return;
			}
			
			// Options are marked against the categories in the shared state when the list is
			// built.
			String cat = tweetEditState.getCats();
			List<View> navCats = genNavCatViews(catsJSONArray, cat, activityListener);
			if (null != navCats && navCats.size() > 0) {
				for (View catView : navCats) {
					allCatListView.addView(catView);
				}
			}
			
			allCatListView.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示没有找到数据
	 */
	private void showNoResults() {
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		// The refresh icon becomes a non-clickable warning, so the box only informs.
		refreshBtnView.setClickable(false);
		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}

	/**
	 * 频道选择结果提交到状态数据中心
	 * @return
	 */
	private boolean saveCat() {
		// Returns false and leaves the shared state untouched when nothing is picked; onClick
		// ignores the return value.
		if (Utils.isNullOrEmpty(ItemCatSetActivity.this.catId)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		tweetEditState.setCats(ItemCatSetActivity.this.catId);
		tweetEditState.setCatsName(ItemCatSetActivity.this.catName);
	
		return true;
	}
	
	/**
	 * 数据检查
	 * @return
	 */
	private boolean checkData() {
		if (Utils.isNullOrEmpty(tweetEditState.getCats())) {
			Toast.makeText(context, getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 向服务器提交更新频道数据
	 */
	public void updateItem() {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> parMap = new HashMap<String, String>();
				// String concatenation turns a null item id or null cats into the text "null".
				parMap.put("item_id", tweetEditState.getItemId() + "");
				parMap.put("cat", tweetEditState.getCats() + "");
				
				String resp = new RequestWS().request(context, parMap, LesConst.WEB_SERVICE_ROOT + "/profile/tweets/updatecategory");
				
				Message msg = new Message();
				
				MsgWrapper.wrap(resp, msg);
				
				updateHandler.sendMessage(msg);
			}
		}.start();
	}
}
