/*
 * Shows a paged list of interactions for the item named by the "item_id" extra. onCreate wires the
 * views and starts a background fetch of the page at offset 0, whose result goes to respHandler;
 * that handler either fills the adapter or shows a no-data, login, error or connection state. When
 * scrolling stops with the footer row visible, loadMore fetches from the adapter's current count
 * and posts to moreResultsHandler, which appends the rows. The flags loading and hasMore, together
 * with the itemCount reported by the first response, decide whether another fetch starts; row
 * clicks open a detail screen, and the refresh button restarts this screen.
 */
package com.xyz.together.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonInteractionListAdapter;
import com.xyz.adapter.holder.InteractionListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.profile.interaction.MyProductInteractionsWS;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProductInteractionsActivity extends ListActivityBase implements  AbsListView.OnScrollListener {
	
	private final Context context = this;	
	private RelativeLayout bannerBoxView;
	private RelativeLayout backBtnBoxView;
	private ImageView refreshBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout resultListBoxView;
	private ListView listViewView;
	private LinearLayout replyBoxView;
	private View loadMoreView;	
	private JsonInteractionListAdapter adapter;	
	
	/**
	 * Total reported by the first response's RESULT_COUNT; loadMore fetches only while the next
	 * offset is below it.
	 */
	private int itemCount = 0;
	private String itemId;
	public Dialog loadingDialog;
	private Handler respHandler;
	private Handler moreResultsHandler;
	
	/**
	 * Keeps a second idle-at-bottom scroll from starting another fetch while one is pending;
	 * moreResultsHandler clears it when the page result arrives.
	 */
	private boolean loading=false; //是否正在加载数据
	private boolean hasMore = true; //是否还有更多数据
	/**
	 * Set in onScroll and compared with the footer's list position in onScrollStateChanged.
	 */
	private int visibleLastIndex = 0; //最后的可视项索引
	private int visibleItemCount; //当前窗口可见项总数

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction_item);
		
		Intent intent = getIntent();
		if(intent!= null){
			itemId = Utils.toStringValue( intent.getStringExtra("item_id"));
		}
		
		bannerBoxView = (RelativeLayout)findViewById(R.id.bannerBox);
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		loadFailedBoxView =(LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView =(TextView)findViewById(R.id.loadFailedText);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		
		listViewView=this.getListView();
		
		loadMoreView=getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAni = AnimationUtils.loadAnimation(
				context,
				R.anim.loading_animation);
		loadMoreView
				.findViewById(R.id.loadingImg)
				.startAnimation(loadingAni);
		listViewView.addFooterView(loadMoreView);

		listViewView.setOnScrollListener(this);
		
		replyBoxView = (LinearLayout)findViewById(R.id.replyBox);
		replyBoxView.setVisibility(View.GONE);
		
		// Handles the first page. A YES result fills the list; otherwise a non-empty LOGGED_IN
		// value opens the login popup, a non-empty ERROR_500 text is toasted, and anything else
		// shows the connection message in the failure box. Any exception shows data_unloaded
		// instead.
		respHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					// The dialog is created and shown at the end of onCreate, after the thread
					// starts, and is closed here whatever the outcome.
					loadingDialog.cancel();
					int whatValue = msg.what;
					Bundle data = msg.getData();
					if(whatValue == LesConst.YES){
						readInitialResults(data);
					}else{
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)){
							popupLoginWindow(null);
						}else{
							String error500 = data.getString(LesConst.ERROR_500);
							if(!Utils.isNullOrEmpty(error500)){
								Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
							}else{
								loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
								loadFailedBoxView.setVisibility(View.VISIBLE);
							}
						}
					}
				}catch(Exception e){
					loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Handles a later page. The footer is hidden and loading is cleared first, so a failed
		// page still lets the next scroll retry; failures are toasted rather than shown in the
		// failure box, so rows already on screen stay visible.
		moreResultsHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					loadMoreView.setVisibility(View.GONE);
					loading=false;	
					int whatValue = msg.what;
					Bundle data = msg.getData();
					if(whatValue == LesConst.YES){
						readMoreResults(data);
					}else{
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)){
							popupLoginWindow(null);
						}else{
							String error500 = data.getString(LesConst.ERROR_500);
							if(!Utils.isNullOrEmpty(error500)){
								Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}catch(Exception e){
					Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// 启动线程
		PullThread pullThread = new PullThread();
		pullThread.start();
		
		// 请稍后的加载条
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		loadingDialog.show();
	}
	
	/**
	 * 线程工作类
	 *
	 */
	class PullThread extends Thread{
		/**
		 * Fetches the first page, from offset 0, off the UI thread and hands the filled message to
		 * respHandler.
		 */
		public void run() {
        	Message msg = new Message();
        	pullData(msg, 0);
        	respHandler.sendMessage(msg);  
        }
	}
	
	/**
	 * Requests pageSize rows for itemId starting at startIndex, and MsgWrapper copies the response
	 * into msg. If the request throws, the caller still sends the unfilled message, whose what is
	 * 0 and whose data is an empty bundle.
	 */
	private void pullData(Message msg, int startIndex){
		
		//构造Ws
		try {
			MyProductInteractionsWS ws = new MyProductInteractionsWS();
			MsgWrapper.wrap(ws.request(context, itemId, startIndex, pageSize), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 第一次加载数据
	 * @param b
	 */
	private void readInitialResults(Bundle b){	
		resultListBoxView.setVisibility(View.VISIBLE);
		// Recorded before the list is parsed, so the footer check below and later loadMore calls
		// can compare against it.
		itemCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));
		String jsonArray= b.getString(AppConst.RESULT_LIST);
		// initAdapter creates the adapter only for a non-empty array, so it is attached only when
		// it exists.
		if(!Utils.isNullOrEmpty(jsonArray)){
			bannerBoxView.setVisibility(View.VISIBLE);
			loadFailedBoxView.setVisibility(View.VISIBLE);
			refreshBtnView.setVisibility(View.VISIBLE);
			refreshBtnView.setImageResource(R.drawable.refresh1);
			loadFailedBoxView.setVisibility(View.GONE);//去掉该条重新加载
			initAdapter(jsonArray);	
			if(adapter != null){
				this.setListAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
		else{	
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
		// Hides the footer when nothing was parsed or every row is already loaded, e.g. itemCount
		// 8 with 8 adapter rows.
		if(adapter == null || adapter.getCount() >= itemCount){
			loadMoreView.setVisibility(View.GONE);
		}
	}	

	
	/**
	 * 设置adapter
	 * @param jsonArray
	 */
	private void initAdapter(String jsonArray){
		try {
			// If parsing throws, the exception is only printed and adapter stays null, so
			// readInitialResults attaches no list.
			JSONArray json = new JSONArray(jsonArray);
			if(json.length() == 0 ){
				loadFailedTextView.setText(getResources().getString(R.string.noData));
				refreshBtnView.setImageResource(R.drawable.icon_warn);
				loadFailedBoxView.setVisibility(View.VISIBLE);
			}else{
				loadFailedBoxView.setVisibility(View.VISIBLE);
				refreshBtnView.setVisibility(View.VISIBLE);
				refreshBtnView.setImageResource(R.drawable.refresh1);
				loadFailedBoxView.setVisibility(View.GONE); //去掉重新加载栏位
				// activityListener is passed on so row clicks reach the interactionItem branch
				// below.
				adapter = new JsonInteractionListAdapter(context, json, null, activityListener, AppConst.LIST);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取更多后的回调
	 * @param b
	 */
	private void readMoreResults(Bundle b){
		String jsonArray= b.getString(AppConst.RESULT_LIST);
		if(!Utils.isNullOrEmpty(jsonArray)){
			// Appends the page to the existing adapter; this path assumes readInitialResults has
			// already created one.
			listMoreItems(jsonArray);	
			adapter.notifyDataSetChanged();
			// visibleLastIndex minus visibleItemCount plus 2 is the first visible position plus
			// one, e.g. first 10 and count 6 give last 15 and selection 11.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); //重置位置
		}
	}	
	
	/**
	 * 加载更多数据项到adapter
	 * @param jsonArray
	 */
	private void listMoreItems(String jsonArray){
		try {
			JSONArray json = new JSONArray(jsonArray);
			adapter.appendViews(json);
			adapter.notifyDataSetChanged();
			// A page shorter than pageSize is taken as the last one and stops further fetches. A
			// parse error is swallowed and leaves hasMore unchanged.
			if( json.length() < pageSize){
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 当滑动屏幕时调用该方法
      *   view -当前视图，这里指的是listView 
      *   firstVisibleItem -当前能看见的第一个列表项 
      *   visibleItemCount -当前能看见的列表项个数（小半个也算） 
      *   totalItemCount -列表项共数;
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		//当前窗口可见项总数
		this.visibleItemCount = visibleItemCount;
		//最后的可视项索引
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	
	/**
	 * 滑动状态改变时调用该方法
	 * view -当前视图， 
				 *  scrollState ：有三种状态，分别是：
				 *  SCROLL_STATE_FLING :用户依靠惯性在滑动（自己离开屏幕之后）
				 *  SCROLL_STATE_IDLE  :停止滑动
				 *  SCROLL_STATE_TOUCH_SCROLL :手指接触着屏幕
				 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Nothing is paged until the first page has produced an adapter.
		if (adapter == null) {
			return;
		}
		//判断 1滚动到最后一个 2.已经停止滚动 3.未在加载
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		// The footer is added before any rows, so it sits right after them at position
		// adapter.getCount(); with 20 rows (positions 0 to 19) it is position 20, and loadMore(20)
		// asks for rows from offset 20.
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			this.loadMore(lastIndex);
			loading = true;
		}
	}
	
	/**
	 * 读取更多数据
	 * @param start
	 */
	public void loadMore(final int start){
		//判断是否有更多数据
		if(start < itemCount && hasMore){
			loadMoreView.setVisibility(View.VISIBLE);
			
			// Runs the request off the UI thread and delivers the filled message to
			// moreResultsHandler.
			Thread t = new Thread(){
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			};
			t.start();
		}else{
			loading=false;
		}
	}
			

	/**
	 * 页面功能事件监听器
	 */
	private View.OnClickListener  activityListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			// Dispatches on the clicked view's id; the explore, login and interactionItem ids come
			// from views that carry this listener, such as the adapter's rows.
			if(R.id.backBtnBox == v.getId()){
				back();
			}
			else if(R.id.explore == v.getId()){
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
			}
			else if(R.id.login == v.getId()){
				popupLoginWindow(null);
			}			
			else if(R.id.refreshBtn == v.getId()){
				reloadCurrentPage();
			}		
			else if(R.id.interactionItem == v.getId()){
				try{
					// The row view carries a holder of its JSON object as a tag. Its "id" is passed
					// on as the item_id extra.
					JSONObject jsonObj = ((InteractionListHolder) v.getTag()).item;		
					// Throws if the row object has no "id", and the catch then only prints the
					// error, so nothing opens.
					String productId = jsonObj.getString("id");
					Bundle b = new Bundle();
					b.putString("item_id", productId);
					Intent intent = new Intent(context, MyInteractionItemActivity.class);
					intent.putExtras(b);
					context.startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
				}				
			}
		}
	};
	
	private void reloadCurrentPage(){
		// Starts a new instance of this screen with the same item_id extra to reload all data,
		// and finishes the current one.
		Intent i = new Intent(context, MyProductInteractionsActivity.class);
		i.putExtra("item_id", itemId);
		startActivity(i);
		finish();
	}


}
