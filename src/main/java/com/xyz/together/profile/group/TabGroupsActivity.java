/*
 * Shows two tabbed screens inside a TabHost: the groups listed by MyGroupsActivity and those
 * listed by MyJoinedGroupsActivity. A RadioGroup serves as the visible tab bar. The field tab
 * holds the selected tag and drives both which host tab is shown and how each radio button is
 * styled. Radio child i is paired with tag "tab"+i. The screen also handles back, opening
 * TabGroupSubscribesActivity, and turning a typed invite text into a group id for GroupActivity.
 */
package com.xyz.together.profile.group;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.xyz.together.group.GroupActivity;

public class TabGroupsActivity extends TabActivity 
{

	/**
	 * Kept so the anonymous listener can show toasts and start activities from this activity.
	 */
	private final Context context = this; 
	private RelativeLayout backBtnBoxView;
	
	private EditText inviteInpView;
	private TextView goBtnView;
	private TextView mySubscribesBtnView;

	private Intent myGroupsIntent;
	private Intent myJoinedGroupsIntent;
	 
    private TabHost tabHost;
    private RadioGroup tabsGroupView;
    private RadioButton createsTabView; 
    private RadioButton subscribesTabView; 

    /**
     * Tag of the selected tab, always "tab" followed by the radio position; it starts as "tab0"
     * unless the launching intent supplies one.
     */
    private String tab = "tab0";
    private int currIndex = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_groups);
		
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		inviteInpView = (EditText)findViewById(R.id.inviteInp);
		goBtnView = (TextView)findViewById(R.id.goBtn);
		goBtnView.setOnClickListener(activityListener);
		
		mySubscribesBtnView = (TextView)findViewById(R.id.mySubscribesBtn);
		mySubscribesBtnView.setOnClickListener(activityListener);
		
		Intent intent = getIntent();
		if(intent != null)
		{
			// The "tab" extra chooses the opening tab, so "tab1" opens on the joined groups list.
			tab = Utils.toStringValue(intent.getStringExtra("tab"), "tab0");
		}
		
        // Built before initTab, because the tab specs use these intents as their content.
        myGroupsIntent = new Intent(this, MyGroupsActivity.class);
        myJoinedGroupsIntent = new Intent(this, MyJoinedGroupsActivity.class);
        
        // init must run first, since initTab reads tabsGroupView.
        init();
		initTab();
		
	}

	private void init()
	{
		tabsGroupView = (RadioGroup) findViewById(R.id.tabsGroup);
		createsTabView = (RadioButton) findViewById(R.id.createsTab); 	        
		subscribesTabView = (RadioButton) findViewById(R.id.subscribesTab); 

		createsTabView.setOnClickListener(new MyOnPageChangeListener());
		subscribesTabView.setOnClickListener(new MyOnPageChangeListener()); 		
	}
	
	private void initTab() 
	{
		tabHost = this.getTabHost();
        tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("tab0").setContent(myGroupsIntent));
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(myJoinedGroupsIntent));        
		
        if(Utils.isNullOrEmpty(tab))
        {
        	tab = "tab0";
        }
        tabHost.setCurrentTabByTag(tab);
		// Every radio is cleared first so that only the one matching tab ends up checked.
		int iCount = tabsGroupView.getChildCount();		
		for(int i = 0; i < iCount; i++)
		{
			RadioButton radio = (RadioButton) tabsGroupView.getChildAt(i);
			radio.setChecked(false);
		}
		// Removes the "tab" prefix to get the radio position, so "tab1" gives "1" and then index
		// 1; 0 is passed as the fallback.
		int index = Utils.toIntValue(tab.replace("tab", ""), 0);
		((RadioButton) tabsGroupView.getChildAt(index)).setChecked(true);    		
		
		resetTab();
	}
	
	/**
	 * Restyles the bar after each tab change: the radio at position i gets the "on" border, app
	 * color and bold text when tab equals "tab"+i, and the others get the "off" look.
	 */
	private void resetTab()
	{
		int iCount = tabsGroupView.getChildCount();		
		for(int i = 0; i < iCount; i++) 
		{
			RadioButton radio = (RadioButton)tabsGroupView.getChildAt(i); 
			if(tab.equals("tab"+i)) 
			{
				radio.setBackgroundResource(R.drawable.border_bottom_nav_on); 
				radio.setTextColor(getResources().getColor(R.color.app_color));
				radio.getPaint().setFakeBoldText(true);				
			}
			else
			{
				radio.setBackgroundResource(R.drawable.border_bottom_nav_off);
				radio.setTextColor(getResources().getColor(R.color.light_black));
				radio.getPaint().setFakeBoldText(false);				
			}
		}
	}

	/**
	 * Attached to both radio buttons; each click updates currIndex and tab before switching the
	 * host and restyling, so resetTab sees the new tag.
	 */
	private class MyOnPageChangeListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			int id = v.getId();			
			switch(id) 
			{
				case R.id.createsTab:
					currIndex = 0;
					tab = "tab"+currIndex;
					tabHost.setCurrentTabByTag("tab0");
					resetTab();
					break;	
				case R.id.subscribesTab:
					currIndex = 1;
					tab = "tab"+currIndex;
					tabHost.setCurrentTabByTag("tab1");
					resetTab();
					break;
			}
		}
	}
	
	/**
	 * Dispatches by view id: back closes the screen, the subscribes button opens its list, and go
	 * parses the invite text.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			if(R.id.backBtnBox == view.getId())
			{
				finish();
			}
			else if(R.id.mySubscribesBtn == view.getId())
			{				
				Intent intent = new Intent(context, TabGroupSubscribesActivity.class);
				context.startActivity(intent);	
			}
			else if(R.id.goBtn == view.getId())
			{				
				String inviteId = inviteInpView.getText().toString().trim();
				if(Utils.isNullOrEmpty(inviteId))
				{					
					Toast.makeText(context, getResources().getString(R.string.invite_to_join_group_go_empty_tip), Toast.LENGTH_SHORT).show();
					return;
				}
				
				String sep1 = getString(R.string.invite_id_sep1);
				String sep2 = getString(R.string.invite_id_sep2);
				int iIndex1 = inviteId.indexOf(sep1);
				int iIndex2 = inviteId.indexOf(sep2);
				// Rejects text missing either separator, or where the second separator starts
				// before the first one ends; this also keeps the substring start no greater than
				// its end.
				if(iIndex1 == -1 || iIndex2 == -1 || iIndex2 < iIndex1 + sep1.length())
				{
					Toast.makeText(context, getResources().getString(R.string.invite_to_join_group_go_invalid_tip), Toast.LENGTH_SHORT).show(); 
					return;
				}				
				
				// The id is the text between the two separators with "grp" removed, so sep1 +
				// "grp42" + sep2 yields "42".
				String id = inviteId.substring(iIndex1+sep1.length(), iIndex2).replace("grp", "");
				
				Bundle bundle = new Bundle();
				// GroupActivity receives the parsed id under the key "circle_id".
				bundle.putString("circle_id", id);
				
				Intent intent = new Intent(context, GroupActivity.class);
				intent.putExtras(bundle);
				
				context.startActivity(intent);	
				
			}		
		}
	};

	/**
	 * Handler subclass whose handleMessage takes no action on any message.
	 */
	class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
		}		
	}
	
}
