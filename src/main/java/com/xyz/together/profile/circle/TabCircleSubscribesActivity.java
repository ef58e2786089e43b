/*
 * Shows received and posted subscribes as two tabs, each running its own activity, with a radio
 * group standing in for the tab bar. The starting tab comes from the "tab" extra and defaults to
 * "tab0". The tab string is the shared state: "tab" plus an index that must match a radio button's
 * child position. init must run before initTab, which reads the radio group; clicks then update
 * tab, switch the host and restyle the buttons through resetTab.
 */
package com.xyz.together.profile.circle;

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

public class TabCircleSubscribesActivity extends TabActivity {
	
	private final Context context = this;

	private TabHost tabHost;

	private Intent intent0;
	private Intent intent1;

	private RadioGroup tabsGroupView;
	private RadioButton receiveTabView;
	private RadioButton sendTabView;
	
	/**
	 * Tag of the shown tab; its numeric suffix is also the index of the matching radio button.
	 */
	private String tab = "tab0";
	
	private int currIndex = 0;

	private RelativeLayout backBtnBoxView;	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab_group_subscribes);

		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		Intent intent = getIntent();
		if (intent != null) {
			String	intentTab = intent.getStringExtra("tab");
			
			tab = Utils.toStringValue(intentTab, "tab0");
		}
        
		intent0 = new Intent(this, MyReceivedSubscribesActivity.class);
		intent1= new Intent(this, MyPostedSubscribesActivity.class);

		init();
		
		initTab();
    }
	
    /*
     * 初始化
     */
    private void init(){
    	tabsGroupView = (RadioGroup)findViewById(R.id.tabsGroup);
    	receiveTabView = (RadioButton)findViewById(R.id.receiveTab);
    	sendTabView = (RadioButton)findViewById(R.id.sendTab);
    	
    	sendTabView.setOnClickListener(new MyOnPageChangeListener());
    	receiveTabView.setOnClickListener(new MyOnPageChangeListener());
    }    
    
    private void initTab(){
		tabHost = getTabHost();

		tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("tab0").setContent(intent0));
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(intent1));
    	
    	if (Utils.isNullOrEmpty(tab)) 
    		tab = "tab0";
    	
    	tabHost.setCurrentTabByTag(tab);

    	// Unchecks every button first so that exactly one ends up checked below.
    	int cnt = tabsGroupView.getChildCount();
		for (int i=0; i<cnt; i++) {
			RadioButton btn = (RadioButton)tabsGroupView.getChildAt(i);
			btn.setChecked(false);
		}
    	
		// Example: "tab1" becomes "1" and then 1, selecting the second radio child. This local
		// hides the field currIndex, which only the click listener updates.
		int currIndex = Utils.toIntValue(tab.replace("tab", ""), 0);
    	
		RadioButton btn = (RadioButton)tabsGroupView.getChildAt(currIndex);
		btn.setChecked(true);    	
		
		resetTab();
    }
    
    /**
     * Styles the button whose position matches tab as selected and every other button as plain.
     */
    private void resetTab() {
    	RadioButton btn = null;
    	
    	int cnt = tabsGroupView.getChildCount();
    	
    	for (int i=0; i<cnt; i++) {
    		btn = (RadioButton)tabsGroupView.getChildAt(i);
    		
    		if (tab.equals("tab" + i)) {
        		btn.setBackgroundResource(R.drawable.border_black);
        		btn.setTextColor(getResources().getColor(R.color.white));
        		btn.getPaint().setFakeBoldText(true); 
    		} else {
        		btn.setBackgroundResource(R.drawable.border_light_grey);
        		btn.setTextColor(getResources().getColor(R.color.black));
        		btn.getPaint().setFakeBoldText(false); 
    		}
    	}
    }

    /*
     * 页卡切换监听
     */
    private class MyOnPageChangeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            
            case R.id.receiveTab:
             	 currIndex = 0;
                break;
            case R.id.sendTab:
             	 currIndex = 1;
                break;
            default:
                // A click from any other view returns without changing tab or restyling.
                return;
            }

            tab = "tab" + currIndex;
			tabHost.setCurrentTabByTag(tab);
			
			resetTab();
        }
    }
    
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Only the back box is handled here; it closes the activity and with it both tabs.
			if (R.id.backBtnBox == v.getId()) {
				finish();
			} 
		}
	};    	
	
	class MessageHandler extends Handler {
		public void handleMessage(Message msg) {
		}
	}	
}
