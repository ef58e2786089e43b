/*
 * Shows a paged list of check records for one item. onCreate reads the item id and role from the
 * intent, wires the views and starts PullThread, which fetches the first batch from offset 0 and
 * posts it to respHandler to build the CheckListAdapter. When the loading footer becomes the last
 * visible row after scrolling stops, loadMore fetches the next batch at the current item count on
 * a worker thread, and moreResultsHandler appends it. The loading and hasMore flags, with the
 * total from the first response, decide whether another batch is asked for. One listener handles
 * back, refresh, row and user clicks.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CheckListAdapter;
import com.xyz.adapter.holder.RowCheckListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1.pull data for the main list
 * 2.load the next batch until there are no more
 * 3.maintenance the main list
 */
public class ListActivity extends ListActivityBase implements AbsListView.OnScrollListener 
{

    // data list
    private String itemId;
    /**
     * Sent with each request and passed to the adapter; pullData picks the endpoint from it, and
     * only the value "broker" keeps the banner visible.
     */
    private String role;              // === buyer/seller ===
    private CheckListAdapter adapter;
    /**
     * Total reported by the first response; loadMore requests another batch only while the next
     * start offset is below it.
     */
    private int itemcount = 0;      // total count of results
    /**
     * Cleared by listMoreItems when a batch comes back shorter than LesConst.TOP_10; nothing in
     * this class sets it back to true.
     */
    private boolean hasMore = true;     // false means no more results to load
    /**
     * Set by onScrollStateChanged when a batch is requested and cleared by moreResultsHandler, so
     * further idle scrolls at the bottom do not start parallel requests.
     */
    private boolean loading = false;    // whether the list is loading
    /**
     * ListView position with the footer counted, so it can equal the footer's own position.
     */
    private int visibleLastIndex = 0;   // the last item seen 
    /**
     * Kept with visibleLastIndex so moreResultsHandler can restore the scroll position after
     * appending.
     */
    private int visibleItemCount;       // the number of visible items
    
    // UI
    private RelativeLayout bannerBoxView;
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
    /**
     * Receives each next-batch result from the thread started in loadMore; respHandler handles
     * only the first batch.
     */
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
				// The photo and name views carry the user id in their tag, which is passed on as
				// the user_id extra.
				String userId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(ListActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.itemBox == id)
			{
				try
				{
					// the tag is either the row holder or the item itself
					Object tag = view.getTag();
					JSONObject item;
					if(tag instanceof RowCheckListHolder)
					{
						item = ((RowCheckListHolder)tag).getItem();
					}
					else
					{
						item = (JSONObject)tag;
					}
					if(item != null)
					{
						// A missing item_id throws a JSONException, which the empty catch
						// swallows, so the click then does nothing.
						String proId = item.getString("item_id");
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", proId);
						Intent intent = new Intent(ListActivity.this, ProductActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
				catch(Exception e)
				{
				}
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
        
        setContentView(R.layout.activity_item_list);
        
        Intent intent = getIntent();
        if(intent != null)
        {
        	itemId = intent.getStringExtra(LesConst.ITEM_ID);
        	role = intent.getStringExtra(LesConst.ROLE);
        }
        
        // top box
        bannerBoxView = (RelativeLayout)findViewById(R.id.bannerBox);
        // A missing role extra or any value other than "broker" hides the banner; equals is called
        // on the literal, so a null role is handled.
        if(!"broker".equals(role))
        {
        	bannerBoxView.setVisibility(View.GONE);
        }
        // back button
        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        // page title
        pageTitleView = (TextView)findViewById(R.id.pageTitle);
        pageTitleView.setText(getResources().getString(R.string.check_records));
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
        // The footer is added before any adapter is set, so it sits at position
        // adapter.getCount(), which onScrollStateChanged compares against.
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
					// msg.what and the data bundle were filled by MsgWrapper.wrap inside pullData.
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
					// The footer is hidden and loading cleared before the status is checked, so
					// after a failed batch another idle scroll to the bottom can try again.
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
							// visibleLastIndex - visibleItemCount + 2 equals firstVisibleItem + 1:
							// with rows 5 to 10 visible, 10 - 6 + 2 = 6, so the list lands one row
							// past where it stood.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}
					else
					{
						Toast.makeText(ListActivity.this,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e)
				{
					Toast.makeText(ListActivity.this,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		
		// The first batch is fetched off the UI thread; views change only inside respHandler.
		PullThread pt = new PullThread();
    	pt.start();

    }

    /**
     * Requests one batch of at most LesConst.TOP_10 records starting at startNum and stores the
     * response in msg for the caller to post; an exception is printed and msg keeps whatever it
     * had.
     */
    private void pullData(Message msg, int startNum)
    {
    	String jsonData = "";
    	try
    	{
    		// params
    		Map<String,String> paramMap = new HashMap<String,String>();
    		paramMap.put("item_id", itemId);
    		paramMap.put("role", role);
    	    paramMap.put("s", startNum+"");
	        paramMap.put("l", LesConst.TOP_10+"");
			// request
	        RequestWS rws = new RequestWS();
	        // Only buyer and seller, ignoring case, have an endpoint; for any other role no
	        // request is made and jsonData keeps its initial value when wrapped.
	        if("buyer".equalsIgnoreCase(role))
	        {
	        	jsonData = rws.request(context, paramMap, LesConst.WEB_SERVICE_ROOT+"/profile/checks/myitems");
	        }
	        else if("seller".equalsIgnoreCase(role))
	        {
	        	jsonData = rws.request(context, paramMap, LesConst.WEB_SERVICE_ROOT+"/profile/checks/myinbounditems");
	        }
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
		// Recorded before the list is examined so loadMore can compare later start offsets with
		// it.
		itemcount = Utils.toIntValue(resultCount);
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		// Without a result list only the empty box is shown and no adapter is built, so
		// onScrollStateChanged also never pages.
		if(resultList == null)
		{
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			fillInitialResults(resultList);
		}
    }
    
	private void fillInitialResults(String jsonStr)
	{
		// has data
		if(jsonStr != null)
		{
			// list
			listResults(jsonStr);
		}
		// no data
		else
		{
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * An empty string shows the empty box; otherwise the adapter is rebuilt, installed and the
     * list scrolled back to its top.
     */
    private void listResults(String jsonStr)
	{
		// no data
		if(Utils.isNullOrEmpty(jsonStr))
		{
			tabBoxEmptyView.setVisibility(View.VISIBLE);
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
			resultArr = (jsonStr!=null)? new JSONArray(jsonStr) : null;
			// An empty array still builds an adapter; only the empty box visibility differs
			// between the two cases.
			if(resultArr.length() == 0)
			{
				tabBoxEmptyView.setVisibility(View.VISIBLE);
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
    
    /**
     * Appends each object of the batch to the array returned by adapter.getItemArr(); the caller
     * then calls notifyDataSetChanged. A parse error leaves earlier items and hasMore as they
     * were.
     */
    private void listMoreItems(String moreResultList)
	{
		try
		{
			JSONArray moreResultArr = new JSONArray(moreResultList);
			JSONArray itemArr = adapter.getItemArr();
			int jrCnt = moreResultArr.length();
			for(int i=0;i<jrCnt;i++)
			{
				itemArr.put(moreResultArr.getJSONObject(i));
			}
			
			// A short batch, e.g. 4 records against the TOP_10 limit, means nothing further; a
			// last batch that is exactly full leaves hasMore true, and the start < itemcount check
			// in loadMore stops paging instead.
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
			// The message goes to respHandler, whose handleMessage is where the views are updated.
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
		// With 10 rows the adapter count is 10, so itemsLastIndex is 9 and the footer sits at
		// lastIndex 10; loading starts only when that footer is the last visible row once
		// scrolling has stopped.
		int itemsLastIndex = adapter.getCount()-1;  // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;         // 加上底部的loaderView
		// 如果到了最底部进行自动加载
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& visibleLastIndex == lastIndex && !loading) 
		{
			// The count doubles as the next start offset, because rows 0 to count-1 are already
			// loaded.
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
    	if(start < itemcount && hasMore)
    	{
    		// Shown only while a request is in flight; moreResultsHandler hides it again.
    		loadMoreView.setVisibility(View.VISIBLE);
    		// Each batch uses a new plain thread, and its result reaches the views through
    		// moreResultsHandler.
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
		// Starts a fresh copy of this activity with the same item id and role so onCreate fetches
		// from offset 0 again; null values are left out of the extras.
		Bundle bundle = new Bundle();
		if(itemId != null)
		{
			bundle.putString(LesConst.ITEM_ID, itemId);
		}
		if(role != null)
		{
			bundle.putString(LesConst.ROLE, role);
		}
		Intent intent = new Intent(ListActivity.this, ListActivity.class);
		intent.putExtras(bundle);
    	startActivity(intent);
	}
	
	@Override
	public void refreshDataSet()
	{
		// refreshObj is set in the base class; only an object carrying check_id changes the list.
		if(refreshObj != null && refreshObj.has("check_id"))
		{
			String checkId;
			try 
			{
				checkId = refreshObj.getString("check_id");
				String itemStatus = refreshObj.getString("item_status");
				//  find the ID; update the status attach
				JSONArray itemArr = adapter.getItemArr();
				for(int i=0;i<itemArr.length();i++)
				{
					JSONObject obj = itemArr.getJSONObject(i);
					if(obj.getString("id").equalsIgnoreCase(checkId))
					{
						obj.put("status", itemStatus);
					}
				}
				
				adapter.notifyDataSetChanged();
			}
			catch (Exception e)
			{
			}
		}

	}

}
