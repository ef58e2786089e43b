/*
 * Shows two embedded screens, the follows list and the followers list, as tabs of a TabHost under
 * a strip of radio buttons, and keeps the strip in step with the shown tab. onCreate reads the
 * starting tab tag from the launching intent and builds both content intents. init then wires the
 * buttons, and initTab registers the tabs and applies the start state. The string field tab is the
 * shared state: a click rewrites it, switches the TabHost by tag and has resetTab restyle every
 * button from it.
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

/**
 * TabFollows
 */
public class TabFollowsActivity extends TabActivity {
	private final Context context = this;

	// 头部
	private RelativeLayout backBtnBoxView;

	// TAB
	private String tab = "tab0";
	/**
	 * Children are cast to RadioButton by position, so child i must be a button that stands for
	 * the tab tagged "tab" + i.
	 */
	private RadioGroup tabsGroupView;
	private RadioButton followsTabView;
	private RadioButton followersTabView;
	private int currIndex = 0;

	// Tab导航
	private TabHost tabHost;
	private Intent intent0; // 关注
	private Intent intent1; // 粉丝

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_follows);

		// 获取窗口宽度
		if (LesConst.windowWidth == 0) {
			// The width is kept in a shared static field and measured only while it is still 0, so
			// the first screen to run fills it for later ones.
			LesConst.windowWidth = Utils.getWindowWidth(TabFollowsActivity.this);
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		Intent action = getIntent();
		if (action != null) {
			// The tag must look like "tab" plus a digit, since initTab turns it into a button
			// index.
			tab = Utils.toStringValue(action.getStringExtra("tab"), "tab0");
		}

		intent0 = new Intent(TabFollowsActivity.this, MyFollowsActivity.class);
		intent1 = new Intent(TabFollowsActivity.this, MyFollowersActivity.class);

		// init must come first, because initTab reads the group that init looks up.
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
		followsTabView = (RadioButton) findViewById(R.id.followsTab);
		followersTabView = (RadioButton) findViewById(R.id.followersTab);
		followsTabView.setOnClickListener(new MyOnPageChangeListener());
		followersTabView.setOnClickListener(new MyOnPageChangeListener());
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

		// Example: "tab1" loses its prefix to give "1", then index 1, so the second button is
		// checked.
		int index = Utils.toIntValue(tab.replace("tab", ""), 0);
		RadioButton defaultRadioButton = (RadioButton) tabsGroupView.getChildAt(index);
		defaultRadioButton.setChecked(true);

		resetTab();
	}

	/**
	 * A button is styled as on only when "tab" + its index equals tab. With tab "tab0", child 0
	 * gets the on border and bold black text, and child 1 gets the off style.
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
			// 关注
			case R.id.followsTab:
				currIndex = 0;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab0");
				resetTab();
				break;
			// 粉丝
			case R.id.followersTab:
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
