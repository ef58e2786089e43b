/*
 * Hosts two tabs, for received and posted subscribes, in a TabHost, with a row of radio buttons
 * above them. onCreate reads the "tab" extra (default "tab0") and builds the two content intents.
 * init wires the buttons, and initTab adds the tabs, opens the requested one, checks its button
 * and styles the row through resetTab. The tag string is the shared state: the digit after "tab"
 * is also the index of the matching radio button in tabsGroup.
 */
package com.xyz.together.profile.group;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.xyz.assistant.Utils;
import com.xyz.together.R;

public class TabGroupSubscribesActivity extends TabActivity {
	
	private final Context context = this;
	
	private TabHost tabHost;
	private Intent intent0;
	private Intent intent1;
	
	private RadioGroup tabsGroupView;
	private RadioButton receiveTabView;
	private RadioButton sendTabView;
	
	private RelativeLayout backBtnBoxView;
	
	/**
	 * Holds "tab0" or "tab1". Its numeric suffix picks both the TabHost tab and the radio child.
	 */
	private String tab = "tab0";
	private int currIndex = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_group_subscribes);
		
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		Intent intent = getIntent();
		if(intent != null) {
			tab = Utils.toStringValue(intent.getStringExtra("tab"), "tab0");
		}
		
		intent0 = new Intent(this,MyReceivedSubscribesActivity.class);
		intent1 = new Intent(this,MyPostedSubscribesActivity.class);
		
		// init must run first, because initTab reads tabsGroupView and its buttons.
		init();
		initTab();
	}
	
	private void init() {
		tabsGroupView = (RadioGroup)findViewById(R.id.tabsGroup);
		receiveTabView = (RadioButton)findViewById(R.id.receiveTab);
		sendTabView = (RadioButton)findViewById(R.id.sendTab);
		
		sendTabView.setOnClickListener(new MyOnPageChangeListener());
		receiveTabView.setOnClickListener(new MyOnPageChangeListener());
	}
	
	private void initTab() {
		tabHost = getTabHost();
		// The tags must be "tab" plus the button index, or the radio lookup and resetTab go out of
		// step.
		tabHost.addTab(tabHost.newTabSpec("tab0")
        		.setIndicator("tab0")
        		.setContent(intent0));
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator("tab1")
				.setContent(intent1));
		
		if(Utils.isNullOrEmpty(tab))
			tab = "tab0";
		
		tabHost.setCurrentTabByTag(tab);
		
		int childCount = tabsGroupView.getChildCount();
		for(int i = 0; i < childCount; i++) {
			((RadioButton)tabsGroupView.getChildAt(i)).setChecked(false);
		}
		// For example, "tab1" gives 1 and checks the second button; a suffix that is not a number
		// falls back to 0.
		int idx = Utils.toIntValue(tab.replace("tab", ""), 0);
		((RadioButton)tabsGroupView.getChildAt(idx)).setChecked(true);
		
		// 重设tab样式
		resetTab();
	}
	
	private void resetTab() {
		int childCount = tabsGroupView.getChildCount();
		
		for(int i = 0; i < childCount; i++) {
			RadioButton rb = (RadioButton)tabsGroupView.getChildAt(i);
			// The current tab's button is shown with the "on" border, the app color and bold text;
			// the others are shown plain.
			if(tab.equals("tab" + i)) {
				rb.setBackgroundResource(R.drawable.border_bottom_nav_on);
				rb.setTextColor(getResources().getColor(R.color.app_color));
				rb.getPaint().setFakeBoldText(true);
			} else {
				rb.setBackgroundResource(R.drawable.border_bottom_nav_off);
				rb.setTextColor(getResources().getColor(R.color.light_black));
				rb.getPaint().setFakeBoldText(false);
			}		
		}
	}

	// 处理页面事件关联
	private class MyOnPageChangeListener implements View.OnClickListener {
		/**
		 * Each button sets the index, rebuilds the tag from it, switches the TabHost and restyles
		 * the row.
		 */
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.receiveTab :
					currIndex = 0;
					
					tab = "tab" + currIndex;
					tabHost.setCurrentTabByTag(tab);
					
					// 重设tab样式
					resetTab();
				break;
				
				case R.id.sendTab :
					currIndex = 1;
					
					tab = "tab" + currIndex;
					tabHost.setCurrentTabByTag(tab);
					
					// 重设tab样式
					resetTab();
				break;
				
				default :
				break;
			}
		}
	}
	
	/**
	 * Does nothing with the messages it receives.
	 */
	class MessageHandler extends Handler {
        public void handleMessage(Message msg) {
        }
    }
	
	// 监视器
		View.OnClickListener activityListener = new View.OnClickListener() {
			public void onClick(View view) {
				// The back box only closes this screen.
				if(R.id.backBtnBox == view.getId()) {
					TabGroupSubscribesActivity.this.finish();
				}
				
			}
		};
}
