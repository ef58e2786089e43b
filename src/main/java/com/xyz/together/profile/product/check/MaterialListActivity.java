/*
 * Shows a paged list of material records for one item, built like the check-record list. onCreate
 * reads the item id and role, wires the views and starts PullThread, which fetches the first batch
 * from offset 0 and posts it to respHandler to build the adapter. When the loading footer becomes
 * the last visible row after scrolling stops, loadMore fetches the next batch at the current item
 * count on a worker thread, and moreResultsHandler appends it. Only the item id and paging values
 * go to the server; role goes to the adapter and the reload intent.
 */
package com.xyz.together.profile.product.check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CheckListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 1.pull data for the main list
 * 2.load the next batch until there are no more
 * 3.maintenance the main list
 */
public class MaterialListActivity extends ListActivityBase implements AbsListView.OnScrollListener 
{

    // data list
    private String itemId;
    /**
     * Not sent to the server here; it is passed to CheckListAdapter and carried into the reload
     * intent.
     */
    private String role;              // === buyer/seller ===
    private CheckListAdapter adapter;
    /**
     * Total from the first response; loadMore stops once the next start offset reaches it.
     */
    private int itemCount = 0;      // total count of results
    /**
     * Cleared by listMoreItems when a batch comes back shorter than LesConst.TOP_10; nothing here
     * sets it back to true.
     */
    private boolean hasMore = true;     // false means no more results to load
    /**
     * Set by onScrollStateChanged when a batch is requested and cleared by moreResultsHandler, so
     * further idle scrolls at the bottom do not start parallel requests.
     */
    private boolean loading = false;    // whether the list is loading
    /**
     * ListView position with the footer counted, set by onScroll and compared with the footer
     * position.
     */
    private int visibleLastIndex = 0;   // the last item seen 
    /**
     * Kept with visibleLastIndex so moreResultsHandler can restore the scroll position after
     * appending.
     */
    private int visibleItemCount;       // the number of visible items
    
    // UI
    private ImageView backBtnView;
    private TextView pageTitleView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private View loadMoreView;
    private ImageView tabEmptyIconView;
    private LinearLayout tabBoxEmptyView;
    private TextView tabEmptyView;
    
    // env
    private final Context context = this;
    
    // Thread
    private Handler respHandler;
    private Handler moreResultsHandler;

    // listener
    private View.OnClickListener activityListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			int id = view.getId();
			if(R.id.backBtn == id)
			{
				back();
			}
			// poster / adder photos and names open the user's home page
			else if(R.id.posterPhoto == id || R.id.adderPhoto == id
					|| R.id.posterName == id || R.id.adderPhoto0 == id
					|| R.id.posterName0 == id || R.id.adderPhoto1 == id
					|| R.id.posterName1 == id)
			{
				// Photo and name views carry the user id in their tag, passed on as the user_id
				// extra.
				String userId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(MaterialListActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.refreshBtn == id)
			{
				reloadPage();
			}
		}
    };


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the check-record list, but nothing here touches the banner.
        setContentView(R.layout.activity_item_list);
        Intent intent = getIntent();
        if(intent != null)
        {
        	itemId = intent.getStringExtra(LesConst.ITEM_ID);
        	role = intent.getStringExtra(LesConst.ROLE);
        }
        
        // back button
        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        // page title
        pageTitleView = (TextView)findViewById(R.id.pageTitle);
        pageTitleView.setText(getResources().getString(R.string.check_material));
        dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        // result list box
        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
        listViewView = this.getListView();
        // 把底部的一个View  加入到 ListView中去
        LayoutInflater inflater = this.getLayoutInflater();
        // Added before any adapter is set, so the footer sits at position adapter.getCount(),
        // which onScrollStateChanged compares against.
        loadMoreView = inflater.inflate(R.layout.load_more,null);
        Animation loadingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnim);
        listViewView.addFooterView(loadMoreView);    // 设置列表底部视图
        listViewView.setOnScrollListener(this);
		
		// tab empty
        tabEmptyIconView = (ImageView)findViewById(R.id.tabEmptyIcon);
        tabEmptyIconView.setOnClickListener(activityListener);
		tabBoxEmptyView = (LinearLayout)findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView)findViewById(R.id.tabEmpty);
        
      //response result
		respHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) 
			{
				try
				{
					// Hidden first so the loading box disappears on success, on failure and on
					// exceptions alike.
					dataLoadingBoxView.setVisibility(View.GONE);
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES)
					{
						parseResults(bundle);
					}
					// failed
					else
					{
						// show the failed box
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
			    		loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch(Exception e)
				{
					// show the failed box
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
		    		loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		//response result
		moreResultsHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) 
			{
				try
				{
					// Cleared before the status check so that a failed batch can be tried again by
					// another idle scroll to the bottom.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES)
					{
						String resultList = bundle.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(resultList))
						{
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							// Equals firstVisibleItem + 1: with rows 3 to 8 visible, 8 - 6 + 2 =
							// 4.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}
					else
					{
						Toast.makeText(MaterialListActivity.this,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e)
				{
					Toast.makeText(MaterialListActivity.this,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		
		// The first batch is fetched off the UI thread; only respHandler changes the views.
		PullThread pt = new PullThread();
    	pt.start();

    }

    /**
     * Requests one batch of up to LesConst.TOP_10 records from the album endpoint starting at
     * startNum and lets MsgWrapper.wrap fill msg; an exception is printed and msg keeps its
     * defaults.
     */
    private void pullData(Message msg, int startNum)
    {
    	try
    	{
    		// params
    		Map<String,String> paramMap = new HashMap<String,String>();
    		paramMap.put("item_id", itemId);
    	    paramMap.put("s", startNum+"");
	        paramMap.put("l", LesConst.TOP_10+"");
			// request
	        RequestWS rws = new RequestWS();
	        String jsonData = rws.request(context, paramMap, LesConst.WEB_SERVICE_ROOT+"/profile/materials/album");
			MsgWrapper.wrap(jsonData, msg);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void parseResults(Bundle bundle)
    {
    	String resultCount = bundle.getString(AppConst.RESULT_COUNT);
		// Recorded first so later start offsets in loadMore can be compared with it.
		itemCount = Utils.toIntValue(resultCount);
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		// Without a result list the failure box is reused with the empty tip and a warning icon,
		// and no adapter is built; with a list the refresh icon is restored before listing.
		if(resultList == null)
		{
			loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
			refreshBtnView.setImageResource(R.drawable.icon_warn);
    		loadFailedBoxView.setVisibility(View.VISIBLE);
		}
		else
		{
			refreshBtnView.setImageResource(R.drawable.refresh1);
			fillInitialResults(resultList);
		}
    }
    
	private void fillInitialResults(String jsonStr)
	{
		// has data
		if(jsonStr != null)
		{
			// Resets the icon that the no-data branch below swaps to a warning, and hides it.
			tabEmptyIconView.setImageResource(R.drawable.refresh1);
			tabEmptyIconView.setVisibility(View.GONE);
			// list
			listResults(jsonStr);
		}
		// no data
		else
		{
			tabEmptyIconView.setImageResource(R.drawable.icon_warn);
			tabEmptyIconView.setVisibility(View.VISIBLE);
			tabEmptyView.setText(getResources().getString(R.string.noData));
			tabEmptyView.setVisibility(View.VISIBLE);
		}
	}
    
    private void listResults(String jsonStr)
	{
    	// A list response hides any failure box left showing from earlier.
    	loadFailedBoxView.setVisibility(View.GONE);
		// no data
		if(Utils.isNullOrEmpty(jsonStr))
		{
			tabBoxEmptyView.setVisibility(View.VISIBLE);
			tabEmptyView.setText(getResources().getString(R.string.noData));
		}
		else
		{
			initAdapter(jsonStr);
			setListAdapter(adapter);
			
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}
    
    private void initAdapter(String jsonStr)
    {
        JSONArray resultArr = null;
		try 
		{
			// An empty array still builds an adapter; it only shows the empty box with the no-data
			// text.
			resultArr = (jsonStr!=null)? new JSONArray(jsonStr) : null;
			if(resultArr.length() == 0)
			{
				tabBoxEmptyView.setVisibility(View.VISIBLE);
				tabEmptyView.setText(getResources().getString(R.string.noData));
			}
			else
			{
				tabBoxEmptyView.setVisibility(View.GONE);
			}
			
			adapter = new CheckListAdapter(context, R.layout.check_record, resultArr, role, activityListener, rootActivityListener);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
    
    private void listMoreItems(String moreResultList)
	{
		try
		{
			// Appends each object to the array from adapter.getItemArr(); the caller then calls
			// notifyDataSetChanged, and a parse error leaves earlier items and hasMore as they
			// were.
			JSONArray moreResultArr = new JSONArray(moreResultList);
			JSONArray itemArr = adapter.getItemArr();
			int jrCnt = moreResultArr.length();
			for(int i=0;i<jrCnt;i++)
			{
				itemArr.put(moreResultArr.getJSONObject(i));
			}
			
			// A batch shorter than the limit, e.g. 7 against TOP_10, ends paging; an exactly full
			// last batch is stopped by the start < itemCount check in loadMore instead.
			if(moreResultArr.length() < LesConst.TOP_10)
			{
				hasMore=false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    	
	}
    
    class PullThread extends Thread 
	{
		@Override
		public void run() 
		{
			// 子线程中是不能修改UI的
			Looper.prepare();
			Message msg = new Message();
			// pull data
			pullData(msg,0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	//onScrollStateChanged     当滚动状态改变时被调用
	//firstVisibleItem    当前能看见的第一个列表项ID（从0开始）
	//visibleItemCount    当前能看见的列表项个数（小半个也算）
	//totalItemCount    列表项共数
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
	{
		this.visibleItemCount = visibleItemCount;   // 当前ListView界面中可见条目
		visibleLastIndex = (firstVisibleItem+visibleItemCount)-1; // 索引是从0开始
	}
	
	// scrollState=SCROLL_STATE_IDLE   滚动停止
	// scrollState=SCROLL_STATE_TOUCH_SCROLL   正在滚动
	// scrollState=SCROLL_STATE_FLING     惯性滑动
	/**
	 * 只有在监听OnScroll的onScrollStateChanged的方法中监听“view.getLastVisiblePosition()”才有意义。
	 * 开启异步加载线程的“临界点”一定在onScrollStateChanged中，而且必须是“手指离开屏幕后”再请求，
	 * 这样最容易让人接受，而不会觉得“列表自己在动”。
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// Before the first page arrives, or after it failed, there is no adapter and nothing to page.
		if(adapter == null)
		{
			return;
		}
		int itemsLastIndex = adapter.getCount()-1;  // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;         // 加上底部的loaderView
		// 如果到了最底部进行自动加载
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& visibleLastIndex == lastIndex && !loading) 
		{
			// The adapter count is also the next start offset: with 10 rows loaded, the footer is
			// at position 10 and the next request asks from 10.
			loadMore(lastIndex);
			loading = true;
		}
	}
    
    /**
     * 按照start循环获取
     *
     */
    public void loadMore(final int start)
    {
    	// process logic
    	if(start < itemCount && hasMore)
    	{
    		// Visible only while a request is in flight; moreResultsHandler hides it again.
    		loadMoreView.setVisibility(View.VISIBLE);
    		// Each batch runs on a new plain thread and hands its result to moreResultsHandler.
    		new Thread(){
    			public void run()
    			{
    				Message msg = new Message();
                	pullData(msg,start);
                	moreResultsHandler.sendMessage(msg);
    			}
    		}.start();
    	}
    	else
    	{
			loading=false;
    	}
    }

	/**
	 * Reload the Page
	 */
	@Override
	protected void reloadPage()
	{
		// Starts a fresh copy of this activity carrying the item id and role, left out when null,
		// so the list is fetched again from offset 0.
		Bundle bundle = new Bundle();
		if(itemId != null)
		{
			bundle.putString(LesConst.ITEM_ID, itemId);
		}
		if(role != null)
		{
			bundle.putString(LesConst.ROLE, role);
		}
		// pageSize comes from the base class; onCreate here reads only the item id and role
		// extras.
		bundle.putString("l", pageSize+"");
		Intent intent = new Intent(MaterialListActivity.this, MaterialListActivity.class);
		intent.putExtras(bundle);
    	startActivity(intent);
	}

}
