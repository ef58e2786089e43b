/*
 * Presents a materials list and an albums list as two tabs of a TabHost selected through a strip
 * of radio buttons. onCreate reads the starting tag from the launching intent and builds both
 * content intents with a "has_bar" extra set to "no". init then wires the buttons, and initTab
 * adds the tabs and applies the starting selection. The tab string is shared by the click
 * listener, which overwrites it and switches the TabHost, and by resetTab, which restyles every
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
import com.xyz.together.profile.product.material.ListActivity;
import com.xyz.together.profile.product.material.ListListActivity;

/**
 * TabMaterials
 */
public class TabMaterialsActivity extends TabActivity {
	private final Context context = this;

	// TAB
	private String tab = "tab0";
	/**
	 * Child i of this group must be a RadioButton standing for the tab tagged "tab" + i, since
	 * children are cast and matched by position.
	 */
	private RadioGroup tabsGroupView;
	private RadioButton materialsTabView;
	private RadioButton albumsTabView;
	private int currIndex = 0;

	// 头部
	private RelativeLayout backBtnBoxView;
	// Tab导航
	private TabHost tabHost;
	private Intent intent0; // 素材
	private Intent intent1; // 专辑

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_materials);

		// 获取窗口宽度
		if (LesConst.windowWidth == 0) {
			LesConst.windowWidth = Utils.getWindowWidth(TabMaterialsActivity.this);
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		Intent action = getIntent();
		if (action != null) {
			tab = Utils.toStringValue(action.getStringExtra("tab"), "tab0");
		}

		// One bundle feeds both intents, so both embedded list screens receive the same "has_bar"
		// value.
		Bundle bundle = new Bundle();
		bundle.putString("has_bar", "no");

		intent0 = new Intent(TabMaterialsActivity.this, ListActivity.class);
		intent0.putExtras(bundle);

		intent1 = new Intent(TabMaterialsActivity.this, ListListActivity.class);
		intent1.putExtras(bundle);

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
		materialsTabView = (RadioButton) findViewById(R.id.materialsTab);
		albumsTabView = (RadioButton) findViewById(R.id.albumsTab);
		materialsTabView.setOnClickListener(new MyOnPageChangeListener());
		albumsTabView.setOnClickListener(new MyOnPageChangeListener());
	}

	private void initTab() {
		// TAB导航
		tabHost = getTabHost();
		// Tags tab0 and tab1 are also parsed into button indexes, so adding a tab means adding a
		// button at the matching position.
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

		// Example: tab "tab0" gives "0" and index 0, checking the first button.
		int index = Utils.toIntValue(tab.replace("tab", ""), 0);
		RadioButton defaultRadioButton = (RadioButton) tabsGroupView.getChildAt(index);
		defaultRadioButton.setChecked(true);

		resetTab();
	}

	/**
	 * The on style is a bottom border, black text and fake bold. Every other button gets the off
	 * border and light text, so exactly one is highlighted when tab names a child.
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

	/**
	 * Tab is updated before resetTab runs, because resetTab reads it; unknown ids leave the state
	 * unchanged.
	 */
	private class MyOnPageChangeListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			switch (viewId) {
			// 素材
			case R.id.materialsTab:
				currIndex = 0;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab0");
				resetTab();
				break;
			// 专辑
			case R.id.albumsTab:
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
