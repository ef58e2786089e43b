/*
 * Hosts two child screens, MyCirclesActivity and MyJoinedCirclesActivity, in a TabHost whose tabs
 * are switched by a row of radio buttons, and also turns a pasted invite text into a circle id to
 * open. onCreate wires the click listeners, reads the starting tab from the "tab" intent extra,
 * builds both child intents, then calls init() and initTab(). The field tab holds the selected
 * tag, "tab0" or "tab1", and is shared by the tab listener, initTab() and resetTab(), which
 * restyles every button from it.
 */
package com.xyz.together.profile.circle;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.circle.CircleActivity;

public class TabCirclesActivity extends TabActivity {
	/**
	 * Kept so the anonymous listener can reach the activity, since "this" inside it is the
	 * listener.
	 */
	private final Context	context				= this;
	private RadioGroup		tabsGroupView;
	private RadioButton		createsTabView;
	private RadioButton		subscribesTabView;
	private RelativeLayout	backBtnBoxView;
	private Intent			createsIntent;
	private Intent			subscribesIntent;
	private TabHost			tabHost;
	/**
	 * Tag of the selected tab, always "tab" followed by the button index; "tab0" is used when the
	 * intent gives none.
	 */
	private String			tab					= "tab0";
	private int				currIndex			= 0;
	private EditText		inviteInpView;
	private TextView		goBtnView;
	private TextView		mySubscribesBtnView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tab_circles);

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		inviteInpView = (EditText) findViewById(R.id.inviteInp);
		goBtnView = (TextView) findViewById(R.id.goBtn);
		goBtnView.setOnClickListener(activityListener);

		mySubscribesBtnView = (TextView) findViewById(R.id.mySubscribesBtn);
		mySubscribesBtnView.setOnClickListener(activityListener);

		Intent inIntent = getIntent();
		if (inIntent != null) {
			String intentTab = inIntent.getStringExtra("tab");
			// A missing extra is replaced by the default "tab0" passed here.
			tab = Utils.toStringValue(intentTab, "tab0");
		}

		createsIntent = new Intent(this, MyCirclesActivity.class);
		subscribesIntent = new Intent(this, MyJoinedCirclesActivity.class);

		// init() must run before initTab(), because initTab() and resetTab() read tabsGroupView,
		// which init() looks up.
		init();

		initTab();
	}

	private void init() {
		tabsGroupView = (RadioGroup) findViewById(R.id.tabsGroup);
		createsTabView = (RadioButton) findViewById(R.id.createsTab);
		subscribesTabView = (RadioButton) findViewById(R.id.subscribesTab);
		// Both buttons share one listener type that switches on the clicked view id.
		createsTabView.setOnClickListener(new MyOnPageChangeListener());
		subscribesTabView.setOnClickListener(new MyOnPageChangeListener());
	}

	/**
	 * 头标点击监听
	 */
	private class MyOnPageChangeListener implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.createsTab:
				currIndex = 0;
				tab = "tab" + currIndex;
				// The literal tag matches the value just stored in tab, so resetTab() highlights
				// the same button the TabHost shows.
				tabHost.setCurrentTabByTag("tab0");
				resetTab();
				break;
			case R.id.subscribesTab:
				currIndex = 1;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab1");
				resetTab();
				break;
			}
		}
	};

	private void initTab() {

		tabHost = getTabHost();

		// These two tags are the only values tab is expected to hold; the intents were built in
		// onCreate before this call.
		tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("tab0").setContent(createsIntent));
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(subscribesIntent));

		if (Utils.isNullOrEmpty(tab)) {
			tab = "tab0";
		}
		tabHost.setCurrentTabByTag(tab);

		int rbCount = tabsGroupView.getChildCount();

		// Every button is unchecked first so exactly one ends up checked below.
		for (int i = 0; i < rbCount; i++) {
			RadioButton child = (RadioButton) tabsGroupView.getChildAt(i);
			child.setChecked(false);
		}

		// The button index comes from the tag text, with 0 as the default: "tab1" becomes "1",
		// then 1, which checks the second radio button.
		int tabInt = Utils.toIntValue(tab.replace("tab", ""), 0);
		RadioButton child = (RadioButton) tabsGroupView.getChildAt(tabInt);
		child.setChecked(true);

		resetTab();
	}

	/**
	 * Matches each child i against "tab" + i, so the order of buttons in the group must follow the
	 * tag numbers; the match gets the "on" border, black bold text, and the others the "off"
	 * border and light black plain text.
	 */
	private void resetTab() {

		int rbCount = tabsGroupView.getChildCount();

		for (int i = 0; i < rbCount; i++) {

			RadioButton rb = (RadioButton) tabsGroupView.getChildAt(i);

			if (tab.equals("tab" + i)) {
				rb.setBackgroundResource(R.drawable.border_bottom_nav_on);
				rb.setTextColor(getResources().getColor(R.color.black));
				TextPaint tp = rb.getPaint();
				tp.setFakeBoldText(true);
			} else {
				rb.setBackgroundResource(R.drawable.border_bottom_nav_off);
				rb.setTextColor(getResources().getColor(R.color.light_black));
				TextPaint tp = rb.getPaint();
				tp.setFakeBoldText(false);
			}
		}
	}

	View.OnClickListener	activityListener	= new View.OnClickListener() {
													@Override
													public void onClick(View v) {

														if (R.id.backBtnBox == v.getId()) {
															finish();
														}else if (R.id.mySubscribesBtn == v.getId()) {
															Intent intent = new Intent(context, TabCircleSubscribesActivity.class);
															context.startActivity(intent);
														}else if (R.id.goBtn == v.getId()) {
															// Goes on only if the trimmed invite text is
															// non-empty; otherwise a tip is shown.
															String inviteStr = inviteInpView.getText().toString().trim();
															if(Utils.isNullOrEmpty(inviteStr)){
																Toast.makeText(context, getResources().getString(R.string.invite_to_join_circle_go_empty_tip),
																		Toast.LENGTH_SHORT).show();
																	return;
															}
															
															String invateStartS = getString(R.string.invite_id_sep1);
															String invateEndS = getString(R.string.invite_id_sep2);
															
															// Both markers come from string resources and the
															// first match of each is used; with a start marker
															// of length 2 found at 3 and the end marker at 10,
															// the id text is taken from 5 up to 10.
															int startIdx = inviteStr.indexOf(invateStartS);
															int endIdx = inviteStr.indexOf(invateEndS);
															
															if(startIdx == -1 || endIdx == -1 || endIdx < startIdx + invateStartS.length()){
																Toast.makeText(context, getResources().getString(R.string.invite_to_join_circle_go_invalid_tip),
																		Toast.LENGTH_SHORT).show();
																return;
															}
															// An end marker before the end of the start
															// marker is rejected above. Every "cir" is
															// removed from what is left, and the rest is passed
															// as circle_id.
															inviteStr = inviteStr.substring(startIdx+invateStartS.length(), endIdx).replace("cir", "");
															
															Bundle bundle = new Bundle();
															bundle.putString("circle_id", inviteStr);
															
															// The extracted id reaches CircleActivity as the
															// "circle_id" extra.
															Intent it = new Intent(context, CircleActivity.class);
															it.putExtras(bundle);
															context.startActivity(it);
														}
													}
												};

		class MessageHandler extends Handler {
			public void handleMessage(Message msg) {
			}
		}
}
