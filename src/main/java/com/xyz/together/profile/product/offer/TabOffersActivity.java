/*
 * Hosts two offer lists, buyer and seller, as TabHost tabs that are switched by a custom
 * RadioGroup rather than by the TabHost indicators. onCreate reads the starting tab tag from the
 * "tab" extra and builds one offer ListActivity intent per role. It then calls init to wire the
 * radio buttons before initTab, which needs them. initTab adds the tabs, selects the starting one
 * and styles the buttons. The tab field is shared state: resetTab styles the buttons from it, so
 * every switch updates tab before calling resetTab.
 */
package com.xyz.together.profile.product.offer;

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

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;

public class TabOffersActivity extends TabActivity {
	private final Context context = this;
	private RelativeLayout backBtnBoxView;
	private Intent buyerIntent;
	private Intent sellerIntent;
	private TabHost tabHost;
	private RadioGroup tabsGroupView;
	private RadioButton sendTabView;
	private RadioButton receiveTabView;
	private String tab = "tab0";

	private int currIndex = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_offers);

		// The window width is stored globally once; 0 means it has not been measured yet.
		if (LesConst.windowWidth == 0) {
			LesConst.windowWidth = Utils.getWindowWidth(this);
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		Intent intent = this.getIntent();
		if (intent != null) {
			// The call is given "tab0" as its fallback value.
			tab = Utils.toStringValue(intent.getStringExtra("tab"), "tab0");
		}

		buyerIntent = new Intent(this, com.xyz.together.profile.product.offer.ListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("role", "buyer");
		buyerIntent.putExtras(bundle);

		sellerIntent = new Intent(this, com.xyz.together.profile.product.offer.ListActivity.class);
		bundle = new Bundle();
		bundle.putString("role", "seller");
		sellerIntent.putExtras(bundle);

		init();

		initTab();
	}

	private void init() {
		tabsGroupView = (RadioGroup) findViewById(R.id.tabsGroup);
		sendTabView = (RadioButton) findViewById(R.id.sendTab);
		receiveTabView = (RadioButton) findViewById(R.id.receiveTab);

		sendTabView.setOnClickListener(new MyOnPageChangeListener());
		receiveTabView.setOnClickListener(new MyOnPageChangeListener());
	}

	private void initTab() {
		tabHost = getTabHost();
		// The tags "tab0" and "tab1" must match the strings that tab holds and the order of the
		// RadioGroup children.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab0").setIndicator("tab0").setContent(buyerIntent);
		tabHost.addTab(tabSpec);
		tabSpec = tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(sellerIntent);
		tabHost.addTab(tabSpec);
		if (Utils.isNullOrEmpty(tab)) {
			tab = "tab0";
		}
		tabHost.setCurrentTabByTag(tab);

		// Every button is unchecked first, so only the one chosen below ends up checked.
		int j = tabsGroupView.getChildCount();
		for (int i = 0; i < j; i++) {
			RadioButton radioButton = (RadioButton) tabsGroupView.getChildAt(i);
			radioButton.setChecked(false);
		}
		// "tab1" becomes "1" and selects child 1; text that is not a number uses the 0 fallback
		// passed here.
		String strValue = tab.replace("tab", "");
		int intValue = Utils.toIntValue(strValue, 0);
		RadioButton radioBtn = (RadioButton) tabsGroupView.getChildAt(intValue);
		radioBtn.setChecked(true);
		resetTab();
	}

	/**
	 * Button i gets the "on" background, black text and fake bold only when tab equals "tab" + i;
	 * every other button is reset to the "off" style.
	 */
	private void resetTab() {
		int j = tabsGroupView.getChildCount();
		for (int i = 0; i < j; i++) {
			RadioButton radioBtn = (RadioButton) tabsGroupView.getChildAt(i);
			if (tab.equals("tab" + i)) {
				radioBtn.setBackgroundResource(R.drawable.border_bottom_nav_on);
				radioBtn.setTextColor(getResources().getColor(R.color.black));
				radioBtn.getPaint().setFakeBoldText(true);
			} else {
				radioBtn.setBackgroundResource(R.drawable.border_bottom_nav_off);
				radioBtn.setTextColor(getResources().getColor(R.color.light_black));
				radioBtn.getPaint().setFakeBoldText(false);
			}
		}
	}

	/**
	 * Each button maps to a fixed tab index, and tab is set before the switch so that resetTab
	 * styles from the new value.
	 */
	private class MyOnPageChangeListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.sendTab:
				currIndex = 0;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab0");
				resetTab();
				break;
			case R.id.receiveTab:
				currIndex = 1;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab1");
				resetTab();
				break;
			}
		}
	}

	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				TabOffersActivity.this.finish();
			}
		}
	};

	/**
	 * Ignores every message it receives.
	 */
	class MessageHandler extends Handler {
		public void handleMessage(Message msg) {

		}
	}
}
