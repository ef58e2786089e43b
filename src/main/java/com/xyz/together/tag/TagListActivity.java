/*
 * Shows a paged list of tags fetched from the web service's /tags endpoint, with tabs, a keyword
 * search, loading more rows on scroll and a subscribe toggle on each item. Each request runs on a
 * worker thread that calls pullData, then posts the filled Message to one of four handlers, and
 * the handler updates views and the adapter. The handlers and scroll callbacks share the adapter,
 * itemCount, hasMore, loading and keyword fields. Tab results are cached in SharedPreferences
 * under a key that ends in the current minute, so a tab click reuses them only within that minute.
 */
package com.xyz.together.tag;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TagListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.tag.AddTagActivity;
import com.xyz.together.tweet.SearchActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagListActivity extends ListActivityBase implements AbsListView.OnScrollListener{

    private final Context context = this;
	private TagListAdapter adapter;

	private LinearLayout dataLoadingBoxView;
	private ListView listViewView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private View loadMoreView;
	private RelativeLayout backBtnBoxView;
	private LinearLayout commonSearchIconBoxView;
	private EditText searchInpView;
	private ImageView refreshBtnView;
	private TextView browseAllView;
	private TextView subscribeTabView;
	private TextView recommendTabView;
	private TextView nearbyTabView;
	private LinearLayout resultsEmptyBoxView;
	private Handler respHandler;
	private Handler tabRespHandler;
	private Handler moreItemsHandler;
	public Dialog progressDialog;
	private LinearLayout resultListBoxView;
	private LinearLayout tabsInnerBoxView;
	private LinearLayout openNewBoxView;

	/**
	 * Set by onScroll to the adapter position of the last visible row, which can be the load-more
	 * footer.
	 */
	private int visibleLastIndex = 0;   // current last index
	private int visibleItemCount;       // current item count

	/**
	 * Cleared by listMoreItems when a page comes back shorter than a full page, and reset to true
	 * before each tab or search load.
	 */
	private boolean hasMore = true;		// this is necessary for loading more when loading asynchronously
	/**
	 * Keeps onScrollStateChanged from starting a second page request while one is in flight;
	 * moreItemsHandler clears it when the reply arrives.
	 */
	private boolean loading = false;

	/**
	 * Total count reported by the server for the current query; loadMore only fetches while its
	 * start offset is below this.
	 */
	private int itemCount = 0;
	private String keyword = "";
	private String sortBy = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
     
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_tag_list);

        getIntent();

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		commonSearchIconBoxView = (LinearLayout) findViewById(R.id.commonSearchIconBox);
		commonSearchIconBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		
		openNewBoxView = (LinearLayout) findViewById(R.id.openNewBox);
		openNewBoxView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);
		subscribeTabView = (TextView) findViewById(R.id.subscribeTab);
		subscribeTabView.setOnClickListener(activityListener);
		
		recommendTabView = (TextView) findViewById(R.id.recommendTab);
		recommendTabView.setOnClickListener(activityListener);
		recommendTabView.setTextColor(getResources().getColor(R.color.app_color));
		recommendTabView.getPaint().setFakeBoldText(true); 
		
		nearbyTabView = (TextView) findViewById(R.id.nearbyTab);
		nearbyTabView.setOnClickListener(activityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		browseAllView = (TextView) findViewById(R.id.browseAll);
		browseAllView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
 
		listViewView = getListView();
		listViewView.setSelector(R.drawable.transparent_bg);
		listViewView.setOnItemClickListener(listItemClickListener);
		
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// ListView only accepts a footer added before setListAdapter, so this call must stay ahead
		// of the first adapter assignment in respHandler.
		listViewView.addFooterView(loadMoreView);   // add footer before adapter is set 
		listViewView.setOnScrollListener(this);
		
		resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);

	    respHandler = new MessageHandler() {
	    	public void handleMessage(Message msg) {
	    		try {
					dataLoadingBoxView.setVisibility(View.GONE);
	    			int resultCode = msg.what;
	    			Bundle bundle = msg.getData();
	    			if (resultCode == LesConst.YES) {
		    			// A missing or non-numeric count becomes 0, which makes loadMore refuse
		    			// every later page.
		    			itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT), 0);
		    			String listStr = bundle.getString(AppConst.RESULT_LIST);
		    			if (Utils.isNullOrEmpty(listStr)) {
		    				resultsEmptyBoxView.setVisibility(View.VISIBLE);
		    			}
		    			// If parsing fails inside initAdapter, adapter keeps its previous value;
		    			// when that is still null, the next calls throw and the catch shows the
		    			// data-unloaded text.
		    			initAdapter(listStr);
		        		setListAdapter(adapter);
		                adapter.notifyDataSetChanged();
	    			}
	    			else {
	    				loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
	    				loadFailedBoxView.setVisibility(View.VISIBLE);
	    			}
	    		} catch(Exception e) {
	    			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
	    			loadFailedBoxView.setVisibility(View.VISIBLE);
	    		}
  	    	}
	    };
	    // Started only after respHandler is assigned, because the thread's run method sends to it;
	    // it fetches the first page from offset 0.
	    new PullThread().start();
	    
	    tabRespHandler = new MessageHandler() {
	    	public void handleMessage(Message msg) {
	    		try {
	    			if (null != progressDialog) {
		    			progressDialog.cancel();
	    			}
	    			int resultCode = msg.what;
	    			Bundle bundle = msg.getData();
	    			if (resultCode == LesConst.YES) {
	    				readTabResults(bundle);
	    			}
	    			else {
	    				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
	    			}
	    		} catch(Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
	    		}
  	    	}
	    };
	    
	    moreItemsHandler = new MessageHandler() {
	    	public void handleMessage(Message msg) {
	    		try {
	    			// The footer is hidden and loading cleared before the result is checked, so a
	    			// failed page still lets the next idle scroll try again.
	    			loadMoreView.setVisibility(View.GONE); 			
	    			loading = false;
	    			
	    			int resultCode = msg.what;
	    			Bundle bundle = msg.getData();
	    			if (resultCode == LesConst.YES) {
	    				String listStr = bundle.getString(AppConst.RESULT_LIST);   // 获取查询的结果集
	    				if (!Utils.isNullOrEmpty(listStr)) {
	    					listMoreItems(listStr);

		    		        // 执行刷新
		    		        adapter.notifyDataSetChanged();
		    		        // Since the first visible row equals visibleLastIndex -
		    		        // visibleItemCount + 1, this selects the row just below it; for
		    		        // example, last 20 and count 9 gives 13.
		    		        listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);   // 设置选中项,否则刚加载完成时界面显示在顶部位置
		    			}
	    			}
	    		} catch(Exception e) {
    				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
	    		}
  	    	}
	    };
	    
	    // Declared as a field further down and assigned here, before any subscribe click can reach
	    // subscribeItem.
	    subscribeTagHandler = new MessageHandler() {
	    	public void handleMessage(Message msg) {
	    		try {
	    			int resultCode = msg.what;
	    			Bundle bundle = msg.getData();
	    			if(resultCode == LesConst.YES){
	    				// 更新本地用户信息
	    				String myTagsStr = bundle.getString("my_tags");
	    				if (!Utils.isNullOrEmpty(myTagsStr)) {
	    					// Replaces the locally held subscribed-tag set with the server's copy,
	    					// which subscribeItem later reads to choose add or remove.
	    					AppConst.userState.setTagsSet(new JSONArray(myTagsStr));	// 更新本地用户信息
	    				}
	    				// Redraws the rows from the adapter's current data after the tag set has
	    				// changed.
	    				adapter.notifyDataSetChanged();
	    				
	    				AppConst.userState.setShouldReloadRecommends(1);
	    			}
	    			else {
	    				Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
	    			}
	    		} catch(Exception e) {
	    			Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
	    		}
  	    	}
	    };
   }
	
    /**
     * Fetches the first page and hands it to respHandler for the initial list.
     */
    class PullThread extends Thread {
    	
    	public PullThread() {
    		super();
    	}
    	
    	@Override
    	public void run() {
    		Message msg = new Message();
    		pullData(msg, 0);
    		respHandler.sendMessage(msg);
    	}
    }
    
    /**
     * Same first-page fetch as PullThread, but the reply goes to tabRespHandler, which also closes
     * the progress dialog and replaces the list.
     */
    class PullTabThread extends Thread {
    	
    	public PullTabThread() {
    		super();
    	}
    	
    	@Override
    	public void run() {
    		Message msg = new Message();
    		pullData(msg, 0);
    		tabRespHandler.sendMessage(msg);
    	}
    }

	/**
	 * Fills msg via MsgWrapper with the server reply for the page at offset start; sort and
	 * keyword are sent only when not empty, and l is always the default page size. On any
	 * exception msg is left with whatever MsgWrapper set before the failure and is still sent by
	 * the caller.
	 */
	private void pullData(Message msg, int start){
		try {
			Map<String, String> params = new HashMap<String, String>();
			if(!Utils.isNullOrEmpty(sortBy)){
				params.put("sort", sortBy);
			}
			if(!Utils.isNullOrEmpty(keyword)){
				params.put("keyword", keyword);
			}
			params.put("mode", "" + AppConst.APP_ID);
			params.put("s", "" + start);
			params.put("l", "" + LesConst.DEFAULT_LIST_SIZE);

			String resp = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/tags");
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Resets paging state for a fresh first page, then shows a single reused loading dialog;
	 * tabRespHandler cancels it and tab clicks are ignored while it is showing.
	 */
	private void loadTabResults(){
		hasMore = true;
		loading = false;
		new PullTabThread().start();
		
		// show loading msg
		if(progressDialog == null){
			progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		}
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
	}
	
	private void readTabResults(Bundle bundle) {
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String listStr = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(listStr, true);
	}


	/**
	 * Clears the current adapter, then either builds a new one from listStr or, for null, shows
	 * the warning icon and the no-data text. With save true the raw listStr is stored under sortBy
	 * + keyword + the minute stamp, the same key the tab click reads back.
	 */
	private void fillListResults(String listStr, boolean save) {
		// reset
		if(adapter != null){
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}

		if (null != listStr) {
			listResults(listStr);
		} 
		else {
			refreshBtnView.setImageResource(R.drawable.icon_warn);
	       	refreshBtnView.setVisibility(View.VISIBLE);

	       	loadFailedTextView.setText(getResources().getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}

		if(save){
			Date nowDate = new Date();
			String createdAtStr = Utils.formatDate(nowDate, "yyyy-MM-dd HH:mm");
			SharedPreferences settings = getSharedPreferences("group_tabs_results", MODE_PRIVATE);
	        settings.edit().putString(sortBy + keyword + createdAtStr, listStr).commit();
		}
	}

	/**
	 * Each call builds a fresh adapter, so rows appended earlier by listMoreItems are dropped.
	 */
	private void listResults(String listStr) {
		initAdapter(listStr);
		setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        // 使scrollview到顶部
        listViewView.scrollTo(0, 0);
	}

	/**
	 * Shows the empty box for a zero-length array and hides it otherwise; a parse error only shows
	 * a toast and leaves adapter unchanged.
	 */
	private void initAdapter(String listStr) {
		try {
			JSONArray listArr = new JSONArray(listStr);
			if (listArr.length() == 0) {
				resultsEmptyBoxView.setVisibility(View.VISIBLE);
			}
			else {
				resultsEmptyBoxView.setVisibility(View.GONE);
			}
			// The listener passed here is activityListener, so clicks on colItem0, colItem1 and
			// itemLink inside the rows arrive in its onClick.
			adapter = new TagListAdapter(context, R.layout.tag_list_item_2cols_box, listArr, activityListener);
		} catch(Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends each object of the new page to the array returned by getItemArr. With a page size of
	 * 20, a reply of 7 items sets hasMore to false and ends paging.
	 */
	private void listMoreItems(String listStr){
		try {
			JSONArray loadMoreListArr = new JSONArray(listStr);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < loadMoreListArr.length(); i++) {
				itemArr.put(loadMoreListArr.getJSONObject(i));
			}
			if (loadMoreListArr.length() < LesConst.DEFAULT_LIST_SIZE) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override   
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount; 
        // For example, first visible 12 with 9 visible rows gives last index 20.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Throws if no adapter has been set yet, since adapter is read without a null check.
		int itemsLastIndex = adapter.getCount() - 1;    // 数据集最后一项的索引
		// The footer sits one position after the last data row, so reaching this index means the
		// user scrolled to the bottom.
		int lastIndex = itemsLastIndex + 1;             // 加上底部的loadMoreView项
     
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			// The offset passed is twice the footer position; with adapter.getCount() returning
			// 20, lastIndex is 20 and the request starts at 40.
			loadMore(lastIndex * 2);
			loading = true;
		}
	}

	public void loadMore(int start) {
		// Nothing is fetched once start reaches the server's count or a short page has been seen;
		// then loading is just cleared.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE); 
			
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreItemsHandler.sendMessage(msg);
				}
			}.start();
		}
		else {
			loading = false;
		}
	}

    @Override
    protected void onResume() {
    	super.onResume();
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Branches on the id of the clicked view, covering both controls in this layout and
			// views inside adapter rows.
			if (R.id.backBtnBox == v.getId()) {
				back();
			}
			else if(R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()){
				try {
					// Row views carry their JSON item as the view tag; a missing or wrong tag is
					// swallowed by the empty catch.
					JSONObject item = (JSONObject) v.getTag();	
					subscribeItem(item);
				} catch(Exception e) {
				}
			}
			else if(R.id.openNewBox == v.getId()){
				// Adding a tag needs a logged-in user; otherwise the login popup is shown instead.
				if(AppConst.userState.isLoggedIn()){
		    		Intent intent = new Intent(context, AddTagActivity.class);
		    		startActivity(intent);
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.itemLink == v.getId()){
				JSONObject item = (JSONObject) v.getTag();
				try {
					String title = item.getString("title");
					// Go to a topic-of-concern page
					Bundle bundle = new Bundle();
					bundle.putString("tag", title);
					Intent intent = new Intent(context, SearchActivity.class);
					intent.putExtras(bundle);
		            context.startActivity(intent);
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			else if(R.id.subscribeTab == v.getId() || R.id.recommendTab == v.getId() || R.id.nearbyTab == v.getId() || R.id.homeBrowseTab == v.getId()){
				// Ignores tab switches while a tab or search load is still showing its dialog.
				if(progressDialog != null && progressDialog.isShowing()){
					return;
				}
				
			    TextView curTab = (TextView) v;
			    curTab.setTextColor(getResources().getColor(R.color.app_color));
			    curTab.getPaint().setFakeBoldText(true); 
				
				// Every child of the tab bar is cast to TextView, so a non-TextView child would
				// throw here.
				LinearLayout tabsBox = (LinearLayout) v.getParent();
				int n = tabsBox.getChildCount();
				for (int i = 0; i < n; i++) {
				    TextView tabItem = (TextView) tabsBox.getChildAt(i);
				    String subTab = (String) tabItem.getTag();
				    // The clicked tab is skipped only for the three named tabs; for homeBrowseTab
				    // no child is skipped, so the loop recolours every child, including it if it
				    // sits in this box.
				    if ((R.id.subscribeTab == v.getId() || R.id.recommendTab == v.getId() || R.id.nearbyTab == v.getId()) && tabItem.getId() == v.getId()) {
				    	continue;
				    }
				    tabItem.setTextColor(getResources().getColor(R.color.light_black));
				    tabItem.getPaint().setFakeBoldText(false); 
				}
				
				Date nowDate = new Date();
				String createdAtStr = Utils.formatDate(nowDate, "yyyy-MM-dd HH:mm");
				SharedPreferences settings = getSharedPreferences("group_tabs_results", MODE_PRIVATE);
		        // Looks up results saved by fillListResults for the same sort, keyword and minute;
		        // a hit fills the list without a network call.
		        String searchResultsCache = settings.getString(sortBy + keyword + createdAtStr, "");
		        
		        // 根据客户端缓存确定是否需要重载数据
		        
		        if (Utils.isNullOrEmpty(searchResultsCache)) {
		        	loadTabResults();
		        }
		        else {
		        	fillListResults(searchResultsCache, false);
		        }
			}
			else if(R.id.commonSearchIconBox == v.getId()){
				// An empty trimmed keyword only focuses the input, but the field is still
				// overwritten with the empty string.
				keyword = searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(keyword)) {
					searchInpView.requestFocus();
					return;
				}
				loadTabResults();
			}
			else if(R.id.refreshBtn == v.getId()){
				// Starts a new instance of this activity, which repeats the whole first-page load.
				Intent intent = new Intent(context, TagListActivity.class);
				startActivity(intent);
			}
		}
	};

	private Handler subscribeTagHandler;

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// Opens SearchActivity with the row's title as the tag extra; a row without a JSON
				// tag or title does nothing.
				JSONObject item = (JSONObject) view.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("tag", "" + item.getString("title"));
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} catch(Exception e) {
			}				
		}
    };

	/**
	 * Toggles the user's subscription to the item's title on a worker thread; the reply goes to
	 * subscribeTagHandler.
	 */
	public void subscribeItem(JSONObject item){

		try {
			final String title = item.getString("title");
			final Map params = new HashMap<>();
			params.put("title", title);
			// The item type sent is the app id, the same value pullData sends as mode.
			params.put("item_type", AppConst.APP_ID);

			new Thread() {
				@Override
				public void run() {
					// The worker prepares its own Looper and quits it once the reply is sent, so
					// this thread then ends.
					Looper.prepare();
					Message msg = new Message();

					String suffix = "/profile/addproof";
					// Chooses the endpoint from the locally held tag set at send time: a title
					// already in the set is removed, otherwise it is added.
					if (Utils.containsTag(AppConst.userState.getTagsSet(), title)) {
						suffix = "/profile/removeproof";
					}
					
					String resp = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + suffix);
					MsgWrapper.wrap(resp, msg);
					subscribeTagHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch(Exception e) { 
		}
	}
}
