/*
 * Hosts two child activities, the favourite tweets list and the favourite products list, in a
 * TabHost under tags "tab0" and "tab1". The field tab holds the current tag and drives both the
 * TabHost and the styling of the radio buttons that act as the visible tab bar. The starting tab
 * comes from the "tab" intent extra, and clicks on the radio buttons switch it afterwards.
 */
package com.xyz.together.profile;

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

/**
 * Tabbed view of the user's favourite tweets and products
 */
public class TabFavsActivity extends TabActivity {
	private final Context context = this;
	
	private RelativeLayout backBtnBoxView;
	
	private RadioGroup tabsGroupView;
	private RadioButton tweetsTabView;
	private RadioButton productsTabView;
	
	private Intent intent0, intent1;
	private TabHost tabHost;
	
	private String tab = "tab0";
	private int currIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_favs);
		
		// The window width is stored once in a shared static field and reused while it stays
		// non-zero.
		if(LesConst.windowWidth == 0) {
			LesConst.windowWidth = Utils.getWindowWidth(this);
		}
		
		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		Intent intent = getIntent();
		if(intent != null){
			// The extra is expected in the form "tab0" or "tab1", with "tab0" as the fallback
			// passed to Utils.toStringValue.
			tab = Utils.toStringValue(intent.getStringExtra("tab"), "tab0");
		}
		
		intent0 = new Intent(this, MyTweetFavsActivity.class);
		intent1 = new Intent(this, MyProductFavsActivity.class);
		
		init();
		initTab();
	}
	
	/**
	 * Initialization
	 */
	private void init(){
		tabsGroupView = (RadioGroup) this.findViewById(R.id.tabsGroup);
		
		tweetsTabView = (RadioButton) this.findViewById(R.id.tweetsTab);
		productsTabView = (RadioButton) this.findViewById(R.id.productsTab);
		
		tweetsTabView.setOnClickListener(new MyOnPageChangeListener());
		productsTabView.setOnClickListener(new MyOnPageChangeListener());
	}
	
	private void initTab(){
		tabHost = this.getTabHost();

        // The tags given here are the values that setCurrentTabByTag and resetTab compare against,
        // so they must keep the "tab" plus index form.
        tabHost.addTab(tabHost.newTabSpec("tab0")
                .setIndicator("tab0")
                .setContent(intent0));

        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator("tab1")
                .setContent(intent1));
        
        if(Utils.isNullOrEmpty(tab)) {
        	tab = "tab0";
        }
        
		tabHost.setCurrentTabByTag(tab);
		
		int total_count = tabsGroupView.getChildCount();
		
		for(int i=0;i<total_count;i++){
			((RadioButton)tabsGroupView.getChildAt(i))
					.setChecked(false);
		}
		
		// Derives the button index from the tag, for example "tab1" gives "1" and so the second
		// radio child. 0 is the fallback passed to Utils.toIntValue.
		int currPosition = Utils.toIntValue(tab.replace("tab", ""), 0);
		((RadioButton)tabsGroupView.getChildAt(currPosition))
			.setChecked(true);
		
		resetTab();
	}
	
	/**
	 * Click event listener on button
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtnBox == v.getId()) {
				finish();
			}
		}
	};
	
	private class MyOnPageChangeListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Each case sets tab to the same "tab"+index string used when the tabs were added, and
			// then restyles the buttons to match.
			switch(v.getId()){
			case R.id.tweetsTab: 
				currIndex = 0;
				tab = "tab"+currIndex;
				tabHost.setCurrentTabByTag(tab);
				resetTab();
				break;
			case R.id.productsTab: 
				currIndex = 1;
				tab = "tab"+currIndex;
				tabHost.setCurrentTabByTag(tab);
				resetTab();
				break;
			}
		}		
	}
	
	/**
	 * Styles the i-th radio child as on when tab equals "tab"+i and as off otherwise. This relies
	 * on the children's order matching the tab indexes.
	 */
	private void resetTab(){
		int count = tabsGroupView.getChildCount();
		for(int i=0; i<count; i++){
			RadioButton curr = (RadioButton)tabsGroupView.getChildAt(i);
			
			if(tab.equals("tab"+i)){
				//On
				curr.setBackgroundResource(R.drawable.border_bottom_nav_on);
				curr.setTextColor(getResources().getColor(R.color.black));
				curr.getPaint().setFakeBoldText(true);
				
			}else{
				//Off
				curr.setBackgroundResource(R.drawable.border_bottom_nav_off);
				curr.setTextColor(getResources().getColor(R.color.light_black));
				curr.getPaint().setFakeBoldText(false);
			}
		}
	}
	
	class MessageHandler extends Handler {
		public void handleMessage(Message msg) {
		}
	}
}
