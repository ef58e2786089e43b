/*
 * Shows a paged, two-column product list for a keyword and an item-type tab, with a flipping
 * header of promoted items above it. onCreate wires the views and builds four handlers, then
 * PullThread fetches the first page through SearchWS off the main thread, hands it to respHandler,
 * and then fetches promotions through ShowTopItemsWS for promotionsHandler. A tab click restyles
 * the tabs and calls fillTab, which either reuses a SharedPreferences copy stored under the tab
 * type plus the current minute or starts PullTabThread, whose result comes back through
 * tabRespHandler and is stored again. Scrolling to the footer while idle calls loadMore, whose
 * worker thread passes the next page to moreResultsHandler to be appended. The fields tabType,
 * keyword, itemCount, hasMore and loading are shared by these paths, and worker threads read
 * tabType and keyword inside pullData.
 */
package com.xyz.together;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.adapter.JsonColsProductListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.globalcircle.CircleNavActivity;
import com.xyz.together.product.SearchHintActivity;
import com.xyz.together.tweet.TweetHomeActivity;
import com.xyz.together.webservice.endpoint.product.SearchWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own scroll listener, so onScroll and onScrollStateChanged drive the paging.
 */
public class ChannelsActivity extends ListActivityBase implements AbsListView.OnScrollListener{
	/**
	 * Holds this activity for resource and preference lookups made from the listener, the handlers
	 * and the worker threads.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private RelativeLayout searchBtnBoxView;
	
	private LinearLayout dataLoadingBoxView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private TextView auctionBoxView;
	private TextView buyBoxView;
	private TextView freeBoxView;
	private TextView circleBoxView;
	private TextView communityBoxView;
	private TextView discoverBoxView;

	private LinearLayout tabsBoxView;
	
	/**
	 * Item type sent to every search request, used as the prefix of the cache key, and compared
	 * with each tab view's tag in resetTab; onCreate replaces it with the "item_type" extra, or
	 * "auction" when that extra is absent.
	 */
	private String tabType = "auction";
	
    /**
     * Search keyword from the "k" extra, or "" when absent; it is sent unchanged with the first
     * page, with tab reloads and with every further page.
     */
    private String keyword = "";
    /**
     * Total count reported by the server for the current list; loadMore stops once its start
     * offset reaches this, so before any response arrives (value 0) no extra page is ever
     * requested.
     */
    private int itemCount = 0;
    
	public Dialog progressDialog;
	
    private JsonColsProductListAdapter adapter;
    /**
     * Updated on every onScroll call and read when a page arrives, to restore the scroll position.
     */
    private int visibleItemCount;
    
    /**
     * Adapter position of the last visible list row, headers and footer included; compared with
     * the footer position to detect the end of the list.
     */
    private int visibleLastIndex = 0;
	
	/**
	 * Becomes false once a page shorter than TOP_20 arrives; fillTab and loadTabResults set it
	 * back to true.
	 */
	private boolean hasMore = true;
	/**
	 * True while a next-page request is outstanding, so repeated idle scroll events at the footer
	 * do not start duplicate requests; moreResultsHandler clears it.
	 */
	private boolean loading =  false;
	
	private View loadMoreView;
	private View headerView;
	private ViewFlipper resultsBox4TopView;
	
	private int hasHeader = 0;

	/**
	 * Single click listener shared by the tabs, the navigation buttons, the product views and the
	 * favourite icons; it dispatches on the view id. The auction, buy and free tab views must
	 * carry their tab type as their tag, because that tag becomes tabType.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
			if (R.id.backBtn == v.getId()){
				back();
			}else if(R.id.auctionBox == v.getId()||R.id.buyBox == v.getId()||R.id.freeBox == v.getId()){
				tabType = (String) v.getTag();
				resetTab();
				fillTab();
			}else if(R.id.circleBox == v.getId()){
				Intent activityIntent = new Intent(ChannelsActivity.this, CircleNavActivity.class);  
				startActivity(activityIntent);
			}else if(R.id.communityBox == v.getId()){
				Bundle bundle = new Bundle();
	    		bundle.putString("tab", "tab1");
	            Intent i = new Intent(ChannelsActivity.this, TweetHomeActivity.class);
	            i.putExtras(bundle);
	            startActivity(i);
			}else if(R.id.discoverBox == v.getId()){
				Intent activityIntent = new Intent(ChannelsActivity.this, DiscoveryActivity.class);  
				startActivity(activityIntent);
			}else if(R.id.searchBtnBox == v.getId()){
				Intent activityIntent = new Intent(ChannelsActivity.this, SearchHintActivity.class);  
				startActivity(activityIntent);
    		}else if (R.id.proItem == v.getId()||
    		       R.id.colItem0 == v.getId() ||
    		       R.id.colItem1 == v.getId() ||
    		       R.id.slideItemBox == v.getId()){
    			// The tag is expected to be the product JSONObject; any exception from the cast or
    			// from goToProduct is swallowed, so the click then does nothing.
    			try {
    				JSONObject pro = (JSONObject) v.getTag();
        			goToProduct(pro); 
    			}catch(Exception e) {}
    		}else if(R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()){
				// Signed-out users get the login popup and the counter stays unchanged.
				if(AppConst.userState.isLoggedIn()){
					String favsTag = v.getTag().toString();
					// Icon tags hold "on" or "off" followed by the product id. Example: tag
					// "on123" gives proId "123", the count drops by one, and the tag becomes
					// "off123".
					String proId = favsTag.replace("on", "").replace("off", "");
					// The count view is looked up in the icon's parent under favsCount, then
					// favsCount0, then favsCount1, because the parent may hold any one of these
					// ids.
					LinearLayout infoBoxView = (LinearLayout)v.getParent();
					TextView favsCountView = (TextView)infoBoxView.findViewById(R.id.favsCount);
					if(favsCountView == null){
						favsCountView = (TextView)infoBoxView.findViewById(R.id.favsCount0);
					}
					if(favsCountView == null){
						favsCountView = (TextView)infoBoxView.findViewById(R.id.favsCount1);
					}
					int favsCount = Utils.toIntValue(favsCountView.getText());
					if(favsTag.startsWith("on")){
						--favsCount;
						favsCountView.setText(favsCount+"");
						ImageView favsIconView = (ImageView)v;
						favsIconView.setImageResource(R.drawable.ilike_off);
						favsIconView.setTag("off"+proId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					}else{
						++favsCount;
						favsCountView.setText(favsCount+"");
						ImageView favsIconView = (ImageView)v;
						favsIconView.setImageResource(R.drawable.ilike_on);
						favsIconView.setTag("on"+proId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
	    			// The icon and count are toggled on screen before favPro is called with the
	    			// id.
	    			favPro(proId);
				}else{
					popupLoginWindow(null);    			
				}
    		}else if(R.id.refreshBtn == v.getId()){
    			// Starts a fresh instance of this activity without extras, so its onCreate finds
    			// "k" and "item_type" absent.
    			Intent activityIntent = new Intent(ChannelsActivity.this,ChannelsActivity.class);  
    			startActivity(activityIntent);
    		}
        }
    };
    
    /**
     * Worker threads hand their results to these handlers with sendMessage; views are changed only
     * inside handleMessage.
     */
    private Handler respHandler;
    private Handler moreResultsHandler;
    private Handler tabRespHandler;
    private Handler promotionsHandler;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);
        
        Intent thisIntent = getIntent();
		if(thisIntent!=null){
			 keyword = Utils.toStringValue(thisIntent.getStringExtra("k"), "");
			 tabType = Utils.toStringValue(thisIntent.getStringExtra("item_type"), "auction");
		}
		searchBtnBoxView = (RelativeLayout)findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);	
		
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);	
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);		    	
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);   
		refreshBtnView.setOnClickListener(activityListener);
		
		tabsBoxView = (LinearLayout)findViewById(R.id.tabsBox);
		//init tabs
		auctionBoxView=(TextView)findViewById(R.id.auctionBox);
		auctionBoxView.setOnClickListener(activityListener); 
		buyBoxView=(TextView)findViewById(R.id.buyBox);
		buyBoxView.setOnClickListener(activityListener);
		freeBoxView=(TextView)findViewById(R.id.freeBox);
		freeBoxView.setOnClickListener(activityListener);
		circleBoxView=(TextView)findViewById(R.id.circleBox);
		circleBoxView.setOnClickListener(activityListener);
		communityBoxView=(TextView)findViewById(R.id.communityBox);
		communityBoxView.setOnClickListener(activityListener);
		discoverBoxView=(TextView)findViewById(R.id.discoverBox);
		discoverBoxView.setOnClickListener(activityListener);
		// Called here so the tab that matches an incoming "item_type" is highlighted from the
		// start.
		resetTab();
		
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
	    listViewView = getListView();
	    
	    headerView = getLayoutInflater().inflate(R.layout.search_header_view, null);
	    // Header and footer are added to the ListView here, before listResults sets any adapter.
	    listViewView.addHeaderView(headerView);
	    resultsBox4TopView = (ViewFlipper)headerView.findViewById(R.id.resultsBox4Top);
	    
	    loadMoreView =getLayoutInflater().inflate(R.layout.load_more,null); 
	    Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);  
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(hyperspaceJumpAnimation);//设置动画 
	    listViewView.addFooterView(loadMoreView);

	    
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
		
		//handle respond
		respHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					dataLoadingBoxView.setVisibility(View.GONE);
					int resCode = msg.what;
					Bundle data = msg.getData();
					if(resCode==LesConst.YES){
						parseResults(data);
					}else{
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
		    }
		};
		
		moreResultsHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					loadMoreView.setVisibility(View.GONE);
					// Cleared before the result is checked, so the user can scroll to the footer
					// again after a failed page to retry.
					loading = false;
					int resCode = msg.what;
					Bundle data = msg.getData();
					if(resCode==LesConst.YES){
						String more = data.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(more)){
							listMoreItems(more);
							adapter.notifyDataSetChanged();
							//set selection position
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}else{
						Toast.makeText(ChannelsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(ChannelsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
		    }
		};
		
		tabRespHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					// The dialog is cancelled before the result is checked, so it closes on both
					// success and failure.
					if(progressDialog!=null)progressDialog.cancel();
					
					int resCode = msg.what;
					Bundle data = msg.getData();
					if(resCode==LesConst.YES){
						readTabResults(data);
					}else{
						Toast.makeText(ChannelsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(ChannelsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
		    }
		};
		
		// Promotion failures are ignored, and the header flipper stays hidden.
		promotionsHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					int resCode = msg.what;
					Bundle data = msg.getData();
					if(resCode==LesConst.YES){
						parseAppPromotions(data);
					}
				}catch(Exception e){}
		    }
		};
		//first page load
        new PullThread().start();
    }
    
    /**
     * Sends the search with every filter left null or 0 except tabType and keyword, asking for
     * TOP_20 items from the given offset. MsgWrapper.wrap fills in msg, whose what and data the
     * handlers read. If the request throws, the caller still sends msg unfilled.
     */
    private void pullData(Message msg, int start){
    	String 
		categoryCode=null,
		min_price=null,
		max_price=null,
		provinceCode=null,
		cityCode=null,
		cityRegionCode=null;
		int 
		obtainGratis=0,
		freeRent=0;
		
		try{
			String results=new SearchWS().request(context, categoryCode, tabType, obtainGratis, freeRent, cityRegionCode, 
					keyword, 
					min_price,max_price,
					provinceCode, cityCode,
					start, LesConst.TOP_20);
			MsgWrapper.wrap(results, msg);
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
    
	/**
	 * Every child of tabsBox is cast to a TextView. The child whose tag equals tabType is shown
	 * bold in the app colour at size 25; all others are plain grey at size 18.
	 */
	private void resetTab(){
		int children = tabsBoxView.getChildCount();
		for(int i=0;i<children;i++){
			TextView tabView = (TextView)tabsBoxView.getChildAt(i);
			TextPaint tp = tabView.getPaint();
			if(tabType.equals(tabView.getTag())){
				tp.setFakeBoldText(true);				
				tabView.setTextColor(context.getResources().getColor(R.color.app_color));
				tabView.setTextSize(25);	
			}else{
				tp.setFakeBoldText(false);					
				tabView.setTextColor(context.getResources().getColor(R.color.middle_grey));
				tabView.setTextSize(18);
			}
		}
	}
    
	private void fillTab(){
		// The cache key is tabType followed by the current time to the minute. A stored result is
		// reused only when the same tab is opened again within the same clock minute in which it
		// was stored; otherwise a fresh request is made.
		String timePoint = Utils.formatDate(new Date(),"yyyy-MM-dd HH:mm");
		
		SharedPreferences sUserInfoPref = getSharedPreferences("tabs_results", 0);
        final String itemsResults = sUserInfoPref.getString(tabType + timePoint, "");
        if (Utils.isNullOrEmpty(itemsResults)){
        	loadTabResults();
        }else{
        	// The total is not cached, so paging for a cached tab ends on a short page instead.
        	itemCount = Integer.MAX_VALUE;
        	hasMore = true;
        	loading = false;
        	fillListResults(itemsResults, false);
        }
	}
	/**
	 * The thread is started before the dialog is created, yet tabRespHandler can only cancel the
	 * dialog after this method returns, because the handler runs on this same main thread.
	 */
	private void loadTabResults(){	
		hasMore = true;
	    loading = false;
	    
		new PullTabThread().start();
		
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();		
	}
	private void readTabResults(Bundle data){
		// Sets the paging limit from the server count, which loadMore then uses.
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		final String proListRes=data.getString(AppConst.RESULT_LIST);
		fillListResults(proListRes, true);
	}
	/**
	 * Clears the current adapter's products before showing the new list. A null list shows the
	 * empty tip with a warning refresh icon. Only results fetched from the web service (fromWS)
	 * are cached, under the minute current at the time they are stored.
	 */
	private void fillListResults(String proListRes, boolean fromWS){			
		if(adapter!=null){
			adapter.setProArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		
		if(proListRes!=null){
			refreshBtnView.setImageResource(R.drawable.refresh1);
			refreshBtnView.setVisibility(View.GONE);
			listResults(proListRes);
		}else{
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
			loadFailedBoxView.setVisibility(View.VISIBLE);	
		}
		
		if(fromWS){
        	String timePoint = Utils.formatDate(new Date(),"yyyy-MM-dd HH:mm");
    		SharedPreferences sUserInfoPref = getSharedPreferences("tabs_results", 0);
    		// commit writes synchronously on the main thread before this method returns.
    		sUserInfoPref.edit().putString(tabType + timePoint, proListRes).commit();
        }
	}
	
    
    //========================== promotions ====================
    private void loadAppPromotions(){
    	try{
    		ShowTopItemsWS promotionsWS = new ShowTopItemsWS();
			String results=promotionsWS.request(context, null, null, LesConst.TOP_5);
			Message msg = new Message();
			MsgWrapper.wrap(results, msg);
			promotionsHandler.sendMessage(msg);
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
    private void parseAppPromotions(Bundle data){
    	// Promotions are read under the literal key "rl", not AppConst.RESULT_LIST.
    	String promotionsRes = data.getString("rl");
    	if(!Utils.isNullOrEmpty(promotionsRes)){
    		resultsBox4TopView.setVisibility(View.VISIBLE);
    		hasHeader = 1;
    		try{
    			JSONArray arr = new JSONArray(promotionsRes);
    			// Row views are built by JsonRowProductListAdapter and each is added as one page
    			// of the ViewFlipper, which startFlipping then cycles through.
    			JsonRowProductListAdapter adapter4Pro = new JsonRowProductListAdapter(context,rootActivityListener, arr,false,true);
    	    	adapter4Pro.addViews();
    	    	List<View> items = adapter4Pro.getItems();
    			if(items!=null && items.size()>0){
    				for(int i=0;i<items.size();i++){
    					View thisItem = items.get(i);
    					resultsBox4TopView.addView(thisItem);
    				}
    			}
    			resultsBox4TopView.startFlipping();
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
    	}
    }
    //==========================================================
    private void parseResults(Bundle data){
    	// Stores the server total for paging, then shows the list, or the no-data message when no
    	// list is present.
    	itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
    	final String res = data.getString(AppConst.RESULT_LIST);
    	if(res==null){
    		loadFailedTextView.setText(getResources().getString(R.string.noData));
    		refreshBtnView.setImageResource(R.drawable.icon_warn);
    		loadFailedBoxView.setVisibility(View.VISIBLE);
    	}else{
    		refreshBtnView.setImageResource(R.drawable.refresh1);
    		fillInitialResults(res);
    	}
    }

	private void fillInitialResults(String proListRes){			
		if(proListRes!=null){
			refreshBtnView.setImageResource(R.drawable.refresh1);
			refreshBtnView.setVisibility(View.GONE);
			listResults(proListRes);
		}else{
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);	
		}
	}
	
	/**
	 * Shows the result area and hides the failure box. An empty or null string shows the no-data
	 * message with a warning refresh icon. Otherwise a new adapter replaces the old one, and the
	 * list scrolls back to the top.
	 */
	private void listResults(String proListRes){
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
			
		if(adapter!=null){
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		if(Utils.isNullOrEmpty(proListRes)){
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);		
		}else{
			//底层数据		
			initAdapter(proListRes);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}
	
    /**
     * Builds a fresh two-column adapter over the parsed array; if parsing throws, the exception is
     * printed and the adapter field keeps its previous value.
     */
    private void initAdapter(String proListRes){
		try {
			JSONArray listArr = null;
			if(proListRes!=null){
				listArr = new JSONArray(proListRes);
			}	
			adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box,listArr,activityListener,rootActivityListener);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     *
     * 加载更多
     */
     public void loadMore(final int start) {
    	// Returns without a request when the offset has reached the server total or the last page
    	// was short. Example: with itemCount 45 and 46 as the next offset (23 rows times two), no
    	// request is sent.
    	if(start>=itemCount||!hasMore){
    		loading = false;
    	}else{
    		loadMoreView.setVisibility(View.VISIBLE);
	    	// The request runs on a worker thread with the same filters as the first page, and its
	    	// result goes to moreResultsHandler.
	    	new Thread(){
				@Override
	            public void run() {
	                Message msg = new Message();
	                pullData(msg, start);
	                moreResultsHandler.sendMessage(msg);
				}
	        }.start();		
    	}
     }
     
     @Override
     public void onScroll(AbsListView view, int firstVisibleItem,
                     int visibleItemCount, int totalItemCount) {
    	  //节点数
    	  this.visibleItemCount=visibleItemCount; 
    	  // Index of the last visible adapter position, counting headers and the footer.
    	  visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
     }
     
     @Override
     public void onScrollStateChanged(AbsListView view, int scrollState) {
    	//最后的可视项索引 
    	if(adapter==null) return;
    	// Example: with 1 header and 10 rows, the rows sit at positions 1 to 10 and the footer at
    	// 11, which is the value computed here.
    	int lastIndex = adapter.getCount() - 1 + listViewView.getHeaderViewsCount() + 1;//header不计入Count,footer计入
    	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
    	    && visibleLastIndex == lastIndex
    	    && !loading) {
	    	// Each list row holds two products (two-column layout), so the row count times two
	    	// gives the product offset for the next page. Example: 20 products make 10 rows, so
	    	// the request starts at 20.
	    	loadMore(adapter.getCount()*2);
	    	// Set after loadMore returns; the page result arrives later through moreResultsHandler
	    	// on this thread, so that handler's reset to false always comes after this line.
	    	loading = true;
    	}
     }
     
     /**
      * Appends each new product to the array returned by adapter.getProArr; the handler then calls
      * notifyDataSetChanged. A page shorter than TOP_20 marks the end of the list.
      */
     private void listMoreItems(String proListRes){
    		try{
				JSONArray moreItemArr = new JSONArray(proListRes);
				JSONArray loadedArr = adapter.getProArr();
				for(int i=0;i<moreItemArr.length();i++){
					JSONObject pro = moreItemArr.getJSONObject(i);
					loadedArr.put(pro);
				}
				if(moreItemArr.length()<LesConst.TOP_20){
					hasMore = false;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
     }
     
     /**
      * Loads the first page (offset 0) and then the promotions, one after the other on the same
      * worker thread.
      */
     class PullThread extends Thread {
		 @Override
         public void run() {
             Message msg = new Message();
             pullData(msg, 0);
             respHandler.sendMessage(msg);
             //lookup advertisement
             loadAppPromotions();
         }
	 }
     
     /**
      * Reloads page 0 for the current tabType and reports the result to tabRespHandler.
      */
     class PullTabThread extends Thread {
		 @Override
         public void run() {
             Message msg = new Message();
             pullData(msg, 0);
             tabRespHandler.sendMessage(msg);
         }
	 }
     
     /**
      * A row's tag is either a ColsProductItemListHolder, whose item is the product, or the
      * product JSONObject itself; either way, the product is passed on to goToProduct.
      */
     private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View row, int position,
				long id) {
			JSONObject pro = null;
			if(row.getTag() instanceof ColsProductItemListHolder){
				ColsProductItemListHolder holder = (ColsProductItemListHolder)row.getTag();
				pro = holder.item;
			}else{
				pro = (JSONObject)row.getTag();
			}
			goToProduct(pro);
		}
	};
}
