/*
 * Shows two browse-history screens, one for shopping and one for taste, as tabs of a TabHost whose
 * switching is driven by a strip of radio buttons. onCreate picks the starting tab tag from the
 * launching intent and creates the intents that become the tab contents. init then hooks up the
 * buttons, and initTab adds the tabs and sets the first selection. The tab string links
 * everything: clicks overwrite it, pass it to the TabHost as a tag and let resetTab restyle the
 * buttons from it.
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

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.profile.taste.MyTasteBrowseHistoryActivity;

/**
 * 我的浏览记录
 */
public class TabHistoryActivity extends TabActivity {
	private final Context context = this;

	// 头部
	private RelativeLayout backBtnBoxView;

	// TAB
	private String tab = "tab0";
	private RadioGroup tabsGroupView;
	private RadioButton productsTabView;
	private RadioButton tasteTabView;
	private int currIndex = 0;

	// Tab导航
	private TabHost tabHost;

	/**
	 * Content of the tabs tagged tab0 and tab1. Both are built in onCreate before initTab adds the
	 * tabs, which needs them.
	 */
	private Intent intent0; // 我的购物
	private Intent intent1; // 我的品味

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_history);

		// 获取窗口宽度
		if (LesConst.windowWidth == 0) {
			LesConst.windowWidth = Utils.getWindowWidth(TabHistoryActivity.this);
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		Intent action = getIntent();
		if (action != null) {
			// Passes "tab0" as the default for the extra. Any value must be "tab" plus a child
			// index of the radio group.
			tab = Utils.toStringValue(action.getStringExtra("tab"), "tab0");
		}

		intent0 = new Intent(TabHistoryActivity.this, MyBrowseHistoryActivity.class);
		intent1 = new Intent(TabHistoryActivity.this, MyTasteBrowseHistoryActivity.class);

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
		productsTabView = (RadioButton) findViewById(R.id.productsTab);
		tasteTabView = (RadioButton) findViewById(R.id.tasteTab);
		productsTabView.setOnClickListener(new MyOnPageChangeListener());
		tasteTabView.setOnClickListener(new MyOnPageChangeListener());
	}

	private void initTab() {
		// TAB导航
		tabHost = getTabHost();
		// The tag strings tab0 and tab1 double as button indexes for initTab and resetTab, so
		// their numbering must follow the children's order in tabsGroup.
		tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("tab0").setContent(intent0));
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(intent1));
		// ------------------------------------------------

		if (Utils.isNullOrEmpty(tab)) {
			tab = "tab0";
		}
		tabHost.setCurrentTabByTag(tab);

		// ------------------------------------------------
		int childCount = tabsGroupView.getChildCount();
		// All buttons are unchecked first so that only the starting one is left checked.
		for (int i = 0; i < childCount; i++) {
			RadioButton radioButton = (RadioButton) tabsGroupView.getChildAt(i);
			radioButton.setChecked(false);
		}

		int index = Utils.toIntValue(tab.replace("tab", ""), 0);
		RadioButton defaultRadioButton = (RadioButton) tabsGroupView.getChildAt(index);
		defaultRadioButton.setChecked(true);

		// Checking alone does not change the look; resetTab applies the on and off styles.
		resetTab();
	}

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

	/**
	 * Each click first stores the chosen tag in tab, since resetTab reads it, then shows that tab.
	 * Ids other than the two buttons fall through unchanged.
	 */
	private class MyOnPageChangeListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			switch (viewId) {
			// 我的购物
			case R.id.productsTab:
				currIndex = 0;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab0");
				resetTab();
				break;
			// 我的品味
			case R.id.tasteTab:
				currIndex = 1;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab1");
				resetTab();
				break;
			}
		}
	}

	OnClickListener activityListener = new OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				finish();
			}
		}
	};

}
