/*
 * Shows two embedded ListActivity screens in a TabHost, one started with role "buyer" under tag
 * "tab0" and one with role "seller" under "tab1", and switches between them with a strip of radio
 * buttons. onCreate reads the starting tag, builds both intents, then calls init and initTab. The
 * shared tab field holds the selected tag: clicks change it, move the TabHost and restyle the
 * buttons through resetTab. The back box finishes the activity.
 */
package com.xyz.together.profile.product.check;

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

public class TabChecksActivity extends TabActivity {
    private final Context context = this;
    
    private RelativeLayout backBtnBoxView; //返回
    
    private RadioGroup tabsGroupView;
    private RadioButton sendTabView;
    private RadioButton receiveTabView;
    
    private TabHost tabHost;
    
    private Intent sellerIntent;
    private Intent buyerIntent;
    
    /**
     * Holds the tag "tab" plus an index, and resetTab matches it against "tab" plus each radio
     * child's position, so the tag numbers and the order of the buttons must stay aligned.
     */
    private String tab = "tab0";
    
    //参数
    private int currIndex = 0;//当前标签索引
	/**
	 * Both radio buttons share this listener: sendTab selects "tab0" (the buyer list) and
	 * receiveTab selects "tab1" (the seller list), then the buttons are restyled.
	 */
	private class MyOnPageChangeListener implements View.OnClickListener {
        public void onClick(View v) {
        	switch(v.getId()) {
        	case R.id.sendTab:
                currIndex = 0;
                tab = "tab" + currIndex;
                tabHost.setCurrentTabByTag(tab);
                resetTab();
        		break;
        	case R.id.receiveTab:
                currIndex = 1;
                tab = "tab" + currIndex;
                tabHost.setCurrentTabByTag(tab);
                resetTab();
        		break;
        	}
        }
    }
    
    //初始化界面
    private void init() {
        tabsGroupView = (RadioGroup)findViewById(R.id.tabsGroup);
        
        sendTabView = (RadioButton) findViewById(R.id.sendTab);
        receiveTabView = (RadioButton) findViewById(R.id.receiveTab);
        
        sendTabView.setOnClickListener(new MyOnPageChangeListener());
        receiveTabView.setOnClickListener(new MyOnPageChangeListener());
    }
    
    // 初始化tab标签
    private void initTab() {
        tabHost = getTabHost();

        tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("tab0")
                .setContent(buyerIntent));
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1")
                .setContent(sellerIntent));

        if (Utils.isNullOrEmpty(tab))
            tab = "tab0";
        tabHost.setCurrentTabByTag(tab);

        int size = tabsGroupView.getChildCount();
        for (int i = 0; i < size; i++) {
            RadioButton rd = (RadioButton) tabsGroupView.getChildAt(i);
            rd.setChecked(false);
        }
        // Strips the prefix and parses the rest, passing 0 as the default; for example "tab1"
        // gives "1", so the second radio child is checked.
        int index = Utils.toIntValue(tab.replace("tab", ""), 0);
        RadioButton rd = (RadioButton) tabsGroupView.getChildAt(index);
        rd.setChecked(true);

        resetTab();

    }

    class MessageHandler extends Handler {
        public void handleMessage(android.os.Message msg) {
        };
    }

    /**
     * Highlights the selected button with the "on" border, black text and fake bold, and resets
     * every other button to the "off" look.
     */
    private void resetTab() {
        int size = tabsGroupView.getChildCount();
        for (int i = 0; i < size; i++) {
            RadioButton rd = (RadioButton) tabsGroupView.getChildAt(i);
            if (tab.equals("tab" + i)) {
                rd.setBackgroundResource(R.drawable.border_bottom_nav_on);
                rd.setTextColor(getResources().getColor(R.color.black));
                rd.getPaint().setFakeBoldText(true);// 加粗
            } else {
                rd.setBackgroundResource(R.drawable.border_bottom_nav_off);
                rd.setTextColor(getResources().getColor(R.color.light_black));
                rd.getPaint().setFakeBoldText(false);
            }
        }
    }

    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
            	finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_checks);
        // Measures the window width only while the shared static is still 0, so it is measured at
        // most once.
        if (LesConst.windowWidth == 0) {
            LesConst.windowWidth = Utils.getWindowWidth(this);
        }
        
        //左顶部菜单
        this.backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);//返回
        this.backBtnBoxView.setOnClickListener(activityListener);
        
        //接收参数
        Intent intent = getIntent();
        if(intent != null) {
            String tabStr = intent.getStringExtra("tab");
            // Passes "tab0" as the fallback for a missing "tab" extra.
            tab = Utils.toStringValue(tabStr, "tab0");
        }
        
        // Both tabs launch the same ListActivity; they differ only in the "role" extra.
        buyerIntent = new Intent(this, ListActivity.class);

        Bundle buyBundle = new Bundle();
        buyBundle.putString("role", "buyer");
        buyerIntent.putExtras(buyBundle);

        sellerIntent = new Intent(this, ListActivity.class);

        Bundle sellBundle = new Bundle();
        sellBundle.putString("role", "seller");
        sellerIntent.putExtras(sellBundle);

        // init must run first, because initTab reads tabsGroupView, which init looks up.
        init();
        initTab();
    }

}
