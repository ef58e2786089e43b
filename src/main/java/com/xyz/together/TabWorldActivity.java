/*
 * Shows three circle lists as tabs in a TabHost, each tab's content its own activity, with a
 * RadioGroup of styled buttons acting as the visible tab bar. onCreate reads the starting tag from
 * the "tab" extra, defaulting to "tab0", builds the three content intents, then init binds the
 * buttons and initTab adds the tabs, selects the starting one and styles the buttons. The tab
 * field holds the current tag and is shared by initTab, resetTab and the button listener, keeping
 * the TabHost selection and button styles in step.
 */
package com.xyz.together;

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
import com.xyz.together.circle.CircleListActivity;
import com.xyz.together.profile.circle.MyCirclesActivity;
import com.xyz.together.profile.circle.MyJoinedCirclesActivity;

public class TabWorldActivity extends TabActivity
{
	private final Context context = this;
	
	private RelativeLayout backBtnBoxView;
	
	private RadioGroup tabsGroupView;

	private TabHost tabHost;

	private Intent intent0;

	private Intent intent1;
	
	private Intent intent2;

	private RadioButton publicTabView;
	
	private RadioButton subscribeTabView;
	
	private RadioButton createTabView;
	
	/**
	 * Tags "tab0" to "tab2" must follow the RadioGroup's child order, since the number after "tab"
	 * is used as a child index.
	 */
	private String tab = "tab0";
	
	private int currIndex = 0;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_tab_world);
         
         backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
         backBtnBoxView.setOnClickListener(activityListener);
  
	     Intent intent = this.getIntent();
	     
	     if(intent != null){
	    	 tab = Utils.toStringValue(intent.getStringExtra("tab"), "tab0");
	     }
        
	     // Intent for public circles
	     intent0 = new Intent(this, CircleListActivity.class);
	     
	     // Intent for joined circles
	     intent1 = new Intent(this, MyJoinedCirclesActivity.class);
	     
	     intent2 = new Intent(this, MyCirclesActivity.class);
      
	     // init must run before initTab, which reads tabsGroupView; the intents built above must
	     // also exist before initTab uses them as tab content.
	     init();
	     
	     initTab();
	 }
	
	// =====================================================================
	  // 初始化	
	// =====================================================================
	  private void init() {
		  tabsGroupView = (RadioGroup) this.findViewById(R.id.tabsGroup);
		  
		  publicTabView = (RadioButton)this.findViewById(R.id.publicTab);
		  subscribeTabView = (RadioButton)this.findViewById(R.id.subscribeTab);
		  createTabView = (RadioButton)this.findViewById(R.id.createTab);
		  
		  publicTabView.setOnClickListener(new MyOnPageChangeListener());
		  subscribeTabView.setOnClickListener(new MyOnPageChangeListener());
		  createTabView.setOnClickListener(new MyOnPageChangeListener());
	  }

	  private void initTab() 
	  {
		  tabHost = this.getTabHost();
		
		  tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("tab0").setContent(intent0));
		  
		  tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(intent1));
		  
		  tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("tab2").setContent(intent2));	
		  
		  if(Utils.isNullOrEmpty(tab)){
			  tab = "tab0";
		  }
		  
		  tabHost.setCurrentTabByTag(tab);
		  
		  // Every child is cast to RadioButton, so the group must hold only the tab buttons.
		  int rbCount = tabsGroupView.getChildCount(); 

		  for (int i=0;i < rbCount;i++) { 
			  RadioButton rb = (RadioButton)tabsGroupView.getChildAt(i); 
			  rb.setChecked(false); 
		  } 

		  // Tab tag "tabN" maps to the N-th radio button
		  String str = tab.replace("tab", "");
		  // For example "tab2" becomes "2", parsed to 2, selecting the third button; 0 is passed
		  // as the fallback value for the parse.
		  int tabIndex = Utils.toIntValue(str, 0);
		  RadioButton rbTap = (RadioButton)tabsGroupView.getChildAt(tabIndex); 
		  
		  rbTap.setChecked(true); 
		  
		  this.resetTab();
	 }
	  
	 /**
	  * The button whose index matches the current tag gets the black border and white bold text;
	  * all others get the light grey border and black normal text.
	  */
	 private void resetTab(){
			int rbCount = tabsGroupView.getChildCount(); 
			
			for (int i=0;i < rbCount;i++) { 
				RadioButton rb = (RadioButton)tabsGroupView.getChildAt(i); 
				
				if(tab.equals("tab" + i)){
					rb.setBackgroundResource(R.drawable.border_black); 
				    rb.setTextColor(this.getResources().getColor(R.color.white));
				    rb.getPaint().setFakeBoldText(true);
				} else {
					rb.setBackgroundResource(R.drawable.border_light_grey); 
					rb.setTextColor(this.getResources().getColor(R.color.black));
					rb.getPaint().setFakeBoldText(false);
				}
			} 
	 }
	
	/**
	 * One instance is made per button but holds no state; each case writes the shared index and
	 * tag, switches the TabHost and restyles, while any other id is ignored.
	 */
	private class MyOnPageChangeListener implements View.OnClickListener{
	    @Override
		 public void onClick(View v) {
			switch (v.getId()) {
			case R.id.publicTab:
				currIndex = 0;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab0");
				resetTab();

				break;
			case R.id.subscribeTab:
				currIndex = 1;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab1");
				resetTab();

				break;
			case R.id.createTab:
				currIndex = 2;
				tab = "tab" + currIndex;
				tabHost.setCurrentTabByTag("tab2");
				resetTab();

				break;
			}
	    }
	}
	
	/**
	 * handleMessage is empty, so any message sent to this handler is discarded.
	 */
	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
		}
	}
		
	//Button的click事件  
    View.OnClickListener activityListener = new View.OnClickListener() {  
        
        @Override  
        public void onClick(View v) {
        	 if (R.id.backBtnBox == v.getId()) {
        		 finish();
        	 }
        }
    };
}
