/*
 * Hosts the interaction list and the notices list as two tabs of a TabHost, switched by a strip of
 * radio buttons. onCreate takes the starting tag from the launching intent and builds both content
 * intents. init then attaches the click listener, and initTab registers the tabs and sets the
 * initial checked and styled button. Each click rewrites the tab string, selects that tag in the
 * TabHost and restyles the strip through resetTab. Opening the notices tab also marks system
 * messages as checked in the shared user state.
 */
package com.xyz.together.profile;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;

/**
 * TabInteractions
 */
public class TabInteractionsActivity extends TabActivity {
	private final Context context = this;

	// 头部
	private RelativeLayout backBtnBoxView;

	// TAB
	private String tab = "tab0";
	private RadioGroup tabsGroupView;
	private RadioButton sessionTabView;
	private RadioButton noticeTabView;
	private int currIndex = 0;

	// Tab导航
	private TabHost tabHost;
	private Intent intent0; // 互动
	private Intent intent1; // 通知

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_interactions);

		// 获取窗口宽度
		if (LesConst.windowWidth == 0) {
			// Measured only while the shared static width is still 0, so an earlier screen's value
			// is reused.
			LesConst.windowWidth = Utils.getWindowWidth(TabInteractionsActivity.this);
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		Intent action = getIntent();
		if (action != null) {
			tab = Utils.toStringValue(action.getStringExtra("tab"), "tab0");
		}

		intent0 = new Intent(TabInteractionsActivity.this, MyInteractionListActivity.class);
		intent1 = new Intent(TabInteractionsActivity.this, MyNoticesActivity.class);

		// Order matters: the intents above must exist before initTab uses them as tab content, and
		// init must set tabsGroupView before initTab reads it.
		init();
		initTab();
	}

	@SuppressLint("HandlerLeak")
	class MessageHandler extends Handler {

		public void handleMessage(Message msg) {

		}
	}

	private void init() {
		tabsGroupView = (RadioGroup) findViewById(R.id.tabsGroup);
		sessionTabView = (RadioButton) findViewById(R.id.sessionTab);
		noticeTabView = (RadioButton) findViewById(R.id.noticeTab);
		noticeTabView.setOnClickListener(new MyOnPageChangeListener());
		sessionTabView.setOnClickListener(new MyOnPageChangeListener());
	}

	private void initTab() {
		// TAB导航
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("tab0").setContent(intent0));
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(intent1));
		// ------------------------------------------------

		if (Utils.isNullOrEmpty(tab)) {
			tab = "tab0";
		}
		tabHost.setCurrentTabByTag(tab);

		// ------------------------------------------------
		int childCount = tabsGroupView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			RadioButton radioButton = (RadioButton) tabsGroupView.getChildAt(i);
			radioButton.setChecked(false);
		}

		// Turns the tag into a child index: "tab1" becomes "1" and then 1; 0 is passed as the
		// fallback.
		int index = Utils.toIntValue(tab.replace("tab", ""), 0);
		RadioButton defaultRadioButton = (RadioButton) tabsGroupView.getChildAt(index);
		defaultRadioButton.setChecked(true);

		resetTab();
	}

	/**
	 * Restyles every child from tab alone, so it must run after tab is changed. The child at index
	 * i is on only when tab equals "tab" + i.
	 */
	private void resetTab() {
		int childCount = tabsGroupView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			RadioButton radioButton = (RadioButton) tabsGroupView.getChildAt(i);
			// 设置标题栏样式
			if (tab.equals("tab" + i)) {
				radioButton.setBackgroundResource(R.drawable.border_bottom_nav_on);
				radioButton.setTextColor(getResources().getColor(R.color.black));
				radioButton.getPaint().setFakeBoldText(true);
			} else {
				radioButton.setBackgroundResource(R.drawable.border_bottom_nav_off);
				radioButton.setTextColor(getResources().getColor(R.color.light_black));
				radioButton.getPaint().setFakeBoldText(false);
			}
		}
	}

	private class MyOnPageChangeListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			switch (viewId) {
			// 互动
			case R.id.sessionTab:
				currIndex = 0;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag(tab);
				resetTab();
				break;
			// 通知
			case R.id.noticeTab:
				// Choosing notices also sets the system-message flag in the app-wide user state,
				// and does so on every click, not only the first.
				currIndex = 1;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag(tab);
				resetTab();
				// 清除通知
				AppConst.userState.setSysMessageChecked(true);
				break;
			}
		}
	}

	/**
	 * Closes the screen on the back box; other ids are ignored.
	 */
	OnClickListener activityListener = new OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				finish();
			}
		}
	};

}
