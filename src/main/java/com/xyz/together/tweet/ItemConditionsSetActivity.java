/*
 * Edits a post's trade conditions: applier type, join type (offline, online or both) and
 * inventory, and shows its time range, all backed by the shared TweetEditState. onCreate marks
 * each option whose view tag equals the stored value. A tap records the option's tag and repaints
 * every icon in its group. Finish and the time box copy the screen's values back into the state
 * through saveItemEditState. onResume redraws the time text after the time screen returns.
 * updateItem posts the fields on a worker thread, and updateHandler moves on to AddTweetActivity
 * on success.
 */
package com.xyz.together.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.Map;

public class ItemConditionsSetActivity extends ActivityBase {
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView finishView;
	
	private LinearLayout applierTypeBoxView;
	private LinearLayout applierType0View;
	private ImageView applierType0IconView;
	private LinearLayout applierType1View;
	private ImageView applierType1IconView;
	private LinearLayout applierType2View;
	private ImageView applierType2IconView;
	
	private LinearLayout lineBoxView;
	private LinearLayout offlineBoxView;
	private ImageView offlineIconView;
	private LinearLayout onlineBoxView;
	private ImageView onlineIconView;
	private LinearLayout offOnlineBoxView;
	private ImageView offOnlineIconView;
	
	private EditText inventoryInpView;

	private RelativeLayout timeBoxView;
	private TextView timeChkView;
	
	private Handler updateHandler;
	
	private TweetEditState tweetEditState = AppConst.tweetEditState;
	
	String applierType = "";
	String joinType = "";
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tweet_conditions_set);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		finishView = (TextView)findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);
		
		// 交易对象
		applierType = tweetEditState.getApplierType();
		// Both selections start from the stored values, so finishing without a tap writes the same
		// values back.
		joinType = tweetEditState.getJoinType();
		
		applierTypeBoxView = (LinearLayout)findViewById(R.id.applierTypeBox);
		
		applierType0View = (LinearLayout)findViewById(R.id.applierType0);
		applierType0View.setOnClickListener(activityListener);
		applierType0IconView = (ImageView)findViewById(R.id.applierType0Icon);
		// Each option's layout tag carries its code; only the option whose tag equals the stored
		// type gets the picked icon, and the others keep the icon set in the layout.
		String applierType0 = Utils.toStringValue(applierType0View.getTag());
		String initApplierType = tweetEditState.getApplierType();
		if (applierType0.equals(initApplierType)) {
			applierType0IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		
		applierType1View = (LinearLayout)findViewById(R.id.applierType1);
		applierType1View.setOnClickListener(activityListener);
		applierType1IconView = (ImageView)findViewById(R.id.applierType1Icon);
		// Same tag test as the first option, written as a labeled block that breaks out early when
		// the tags differ.
		applierType1Label: {
			String applierType1 = Utils.toStringValue(applierType1View.getTag());
			String initApplierType1 = tweetEditState.getApplierType();
			if (!applierType1.equals(initApplierType1)) {
				break applierType1Label;
			}
			applierType1IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		
		applierType2View = (LinearLayout)findViewById(R.id.applierType2);
		applierType2View.setOnClickListener(activityListener);
		applierType2IconView = (ImageView)findViewById(R.id.applierType2Icon);
		applierType2Label: {
			String applierType2 = Utils.toStringValue(applierType2View.getTag());
			String initApplierType2 = tweetEditState.getApplierType();
			if (!applierType2.equals(initApplierType2)) {
				break applierType2Label;
			}
			applierType2IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}

		// 线条类别
		lineBoxView = (LinearLayout)findViewById(R.id.lineBox);
		
		offlineBoxView = (LinearLayout)findViewById(R.id.offlineBox);
		offlineBoxView.setOnClickListener(activityListener);
		offlineIconView = (ImageView)findViewById(R.id.offlineIcon);
		// The join-type options use the same rule, matching against the stored join type.
		offlineBoxLabel: {
			String offlineType = Utils.toStringValue(offlineBoxView.getTag());
			String initJoinType = tweetEditState.getJoinType();
			if (!offlineType.equals(initJoinType)) {
				break offlineBoxLabel;
			}
			offlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		
		onlineBoxView = (LinearLayout)findViewById(R.id.onlineBox);
		onlineBoxView.setOnClickListener(activityListener);
		onlineIconView = (ImageView)findViewById(R.id.onlineIcon);
		onlineBoxLabel: {
			String onlineType = Utils.toStringValue(onlineBoxView.getTag());
			String initJoinType = tweetEditState.getJoinType();
			if (!onlineType.equals(initJoinType)) {
				break onlineBoxLabel;
			}
			onlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		
		offOnlineBoxView = (LinearLayout)findViewById(R.id.offOnlineBox);
		offOnlineBoxView.setOnClickListener(activityListener);
		offOnlineIconView = (ImageView)findViewById(R.id.offOnlineIcon);
		offOnlineBoxLabel: {
			String offOnlineType = Utils.toStringValue(offOnlineBoxView.getTag());
			String initJoinType = tweetEditState.getJoinType();
			if (!offOnlineType.equals(initJoinType)) {
				break offOnlineBoxLabel;
			}
			offOnlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		
		// 库存
		inventoryInpView = (EditText)findViewById(R.id.inventoryInp);
		String inventory = tweetEditState.getInventory();
		// The field is prefilled only when a value is stored, so an empty state leaves the
		// layout's own content.
		if (!Utils.isNullOrEmpty(inventory)) {
			inventoryInpView.setText(inventory);
		}
		
		// 登录时间 
		timeBoxView = (RelativeLayout)findViewById(R.id.timeBox);
		timeBoxView.setOnClickListener(activityListener);
		timeChkView = (TextView)findViewById(R.id.timeChk);
		// Also called from onResume, so the text follows changes made on the time screen.
		setTimeText();

		updateHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle bundle = msg.getData();
					
					if (result == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						// Reached only on a YES reply; any other result or an exception only shows
						// a toast and stays here.
						goToNextPage();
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
			if (R.id.backBtn == v.getId()) { // 返回
				back();
			} else if (R.id.applierType0 == v.getId() 
					|| R.id.applierType1 == v.getId()
					|| R.id.applierType2 == v.getId()) { // 交易对象
				// The tapped option's tag becomes the selection. Each child of applierTypeBox must
				// be a LinearLayout whose first child is its icon, or the casts throw
				// ClassCastException.
				applierType = (String)v.getTag();
				
				int childrenCount = applierTypeBoxView.getChildCount();
				for (int i=0; i<childrenCount; i++) {
					LinearLayout child = (LinearLayout)applierTypeBoxView.getChildAt(i);
					ImageView childIcon = (ImageView)child.getChildAt(0);
					// The String is compared with the Object tag through equals, so it matches
					// only when the tag is an equal String.
					if (!applierType.equals(child.getTag())) {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					} else {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}
				}
			} else if (R.id.offlineBox == v.getId() 
					|| R.id.onlineBox == v.getId()
					|| R.id.offOnlineBox == v.getId()) { // 线下 or 线上 or 线上线下
				// Join type works the same way across the children of lineBox.
				joinType = (String)v.getTag();
				
				int childrenCount = lineBoxView.getChildCount();
				for (int i=0; i<childrenCount; i++) {
					LinearLayout child = (LinearLayout)lineBoxView.getChildAt(i);
					ImageView childIcon = (ImageView)child.getChildAt(0);
					if (joinType.equals(child.getTag())) {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						childIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if (R.id.timeBox == v.getId()) { // 登录时间
				// State is saved before the time screen opens, so the edits here survive while it
				// is shown.
				saveItemEditState();
				Intent intent = new Intent(context, ItemTimeSetActivity.class);
				startActivity(intent);
			} else if (R.id.finish == v.getId()) { // 完成
				// Finish saves without calling checkItemType or checkInventory, then goes back.
				saveItemEditState();
				back();
			} 
		}
	};
	
	/**
	 * 检查交易类型 
	 * @return
	 */
	private boolean checkItemType() {
		// A null or empty applier type fails with a prompt.
		if (Utils.isNullOrEmpty(applierType)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_TRANSACTION_TYPE), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}

	/**
	 * 检查库存
	 * @return
	 */
	private boolean checkInventory() {
		// Empty input gives the V000010 prompt and a non-positive value gives V000011; both put
		// focus back on the field. Example: "5" passes, "0" fails.
		String inventory = inventoryInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(inventory)) {
			Toast.makeText(context, 
					getResources().getString(R.string.V000010), Toast.LENGTH_SHORT).show();
			inventoryInpView.requestFocus();
			return false;
		}

		int intVal = Utils.toIntValue(inventory);

		if (intVal <= 0) {
			Toast.makeText(context, 
					getResources().getString(R.string.V000011), Toast.LENGTH_SHORT).show();
			inventoryInpView.requestFocus();
			return false;
		}

		return true;
	}
	
	/**
	 * 设置时间
	 */
	private void setTimeText() {
		// Each stored date is split on "-" and only its second and third parts are shown: "A-B-C"
		// becomes "B-C". Each non-empty date needs at least two dashes, or indexing it throws
		// ArrayIndexOutOfBoundsException.
		StringBuffer timeBuffer = new StringBuffer();
		
		String beginsDate = tweetEditState.getBeginsDate();
		String endsDate = tweetEditState.getEndsDate();
		
		if (!Utils.isNullOrEmpty(beginsDate)) {
			
			String[] beginsDateArray = beginsDate.split("-");
			timeBuffer.append(beginsDateArray[1]).append("-").append(beginsDateArray[2]);
		}
		if (!Utils.isNullOrEmpty(endsDate)) {
			// The separator is added only when an end date exists; with both dates the text reads
			// "B-C - E-F".
			timeBuffer.append(" - ");
			
			String[] endsDateArray = endsDate.split("-");
			timeBuffer.append(endsDateArray[1]).append("-").append(endsDateArray[2]);
		}
		
		timeChkView.setText(timeBuffer.toString());
	}
	
	/**
	 * 将页面的配置保存到设置态数据中
	 */
	private void saveItemEditState() {
		// 交易类型
		tweetEditState.setApplierType(applierType);
		
		// 线条类别
		tweetEditState.setJoinType(joinType);
		
		// 库存
		String inventory = inventoryInpView.getText().toString().trim();
		// Inventory is stored trimmed but not checked.
		tweetEditState.setInventory(inventory);
		
		
	}

	/**
	 * 向服务器提交更新交易数据
	 */
	public void updateItem() {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> parMap = new HashMap<String, String>();
				// The item id goes through concatenation, so a null id is sent as "null". The type
				// fields come from this screen, and the dates and times come from the state.
				parMap.put("item_id", tweetEditState.getItemId() + "");
				parMap.put("inventory", tweetEditState.getInventory());
				parMap.put("applier_type", applierType);
				parMap.put("join_type", joinType);
				parMap.put("begins_date", tweetEditState.getBeginsDate());
				parMap.put("begins_time", tweetEditState.getBeginsTime());
				parMap.put("ends_date", tweetEditState.getEndsDate());
				parMap.put("ends_time", tweetEditState.getEndsTime());
				
				String resp = new RequestWS().request(context, parMap, LesConst.WEB_SERVICE_ROOT + "/profile/app/updatetradeinfo");
				
				Message msg = new Message();
				
				MsgWrapper.wrap(resp, msg);
				
				updateHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void goToNextPage() {
		Intent intent = new Intent(context, AddTweetActivity.class);
		startActivity(intent);
		
		// Finishing drops this screen from the back stack once the next page has started.
		finish();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		setTimeText();
	}
}
