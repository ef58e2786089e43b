/*
 * Shows a paged list of taste items from the web service, optionally filtered by biz_id and
 * album_id extras, and loads further pages as the user scrolls. onCreate wires the views and
 * builds two handlers, then starts PullThread. PullThread fetches the first page through pullData
 * and posts it to respHandler, whose readInitialResults and initAdapter build the adapter. When
 * scrolling stops on the footer row, onScrollStateChanged calls loadMore. loadMore fetches from
 * offset equal to the adapter's row count on a new thread, and moreResultsHandler appends the rows
 * via listMoreItems. The fields loading, hasMore and itemCount decide whether another page request
 * is made; click listeners open items, option dialogs, user pages or the add form.
 */
package com.xyz.together.taste;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonTasteListAdapter;
import com.xyz.adapter.holder.RowTasteListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class TasteListActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	
	private final Context context = this;
	private JsonTasteListAdapter adapter;
	/**
	 * Zero means no filter: pullData only sends biz_id and album_id when they are non-zero.
	 */
	private long bizId;
	private long albumId;
	
	private Handler respHandler;
	private Handler moreResultsHandler;
	
	// views
	private RelativeLayout backBtnBoxView;
	private LinearLayout dataLoadingBoxView;
	private ListView listViewView;
	private View loadMoreView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout resultListBoxView;
	private LinearLayout noResultsFoundBoxView;
	private ImageView refreshBtnView;
	private Button postNewBtnView;
	private TextView postNewView;
	
	/**
	 * Total row count reported by the server with the first page; loadMore stops once the offset
	 * reaches it.
	 */
	private int itemCount;
	/**
	 * Set true in onScrollStateChanged after loadMore is called and cleared by moreResultsHandler,
	 * so only one page request is started per reply.
	 */
	private boolean loading = false;
	/**
	 * Becomes false after a page returns fewer rows than pageSize.
	 */
	private boolean hasMore = true;
	private int visibleItemCount;
	/**
	 * List position of the last visible row, counting the footer, updated on every onScroll.
	 */
	private int visibleLastIndex = 0;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
        	String tid="";
			// Row tags are either a holder carrying the item id or the id string itself; a null or
			// empty id does nothing.
			if(view.getTag() instanceof RowTasteListHolder){
				tid = ((RowTasteListHolder)view.getTag()).itemId;
        	}
        	else{
        		tid = (String)view.getTag();
        	}
			
			if(Utils.isNullOrEmpty(tid)){
            	return;
            }
            
			Bundle params = new Bundle();
			params.putString("item_id", tid);
			Intent tIntent = new Intent(context, TasteActivity.class);
    		tIntent.putExtras(params);
    		context.startActivity(tIntent);
		}
    };
    
	// activity控件事件监听
  	private View.OnClickListener activityListener = new View.OnClickListener() {
           @Override
   		public void onClick(View view) {
           	String tag="";
           	
               if (R.id.backBtnBox == view.getId()) {
           		back();
           	}
           	else if (R.id.rowTasteItem == view.getId()) {
           		String tid="";
           		if(view.getTag() instanceof RowTasteListHolder){
           			tid = ((RowTasteListHolder)view.getTag()).itemId;
               	}
               	else{
               		tid = (String)view.getTag();
               	}
           		
               	if(Utils.isNullOrEmpty(tid)){
                   		return;
                   }
               	
				Bundle params = new Bundle();
				params.putString("item_id", tid);
				Intent tIntent = new Intent(context, TasteActivity.class);
        		tIntent.putExtras(params);
        		context.startActivity(tIntent);
        	}
               else if(R.id.optBtn == view.getId()){
               	String tid="";
           		if(view.getTag() instanceof RowTasteListHolder){
           			tid = ((RowTasteListHolder)view.getTag()).itemId;
               	}
               	else{
               		tid = "";
               	}
               	if(Utils.isNullOrEmpty(tid)){
               		return;
               	}
               	
               	showListTasteOptDialog(tid);
               }
               else if (R.id.posterPhoto == view.getId()
           			|| R.id.posterName == view.getId()) {
            	// Poster and adder views carry the user id in their tag, which is passed to
            	// UserHomeActivity.
            	tag = view.getTag().toString();
           		Bundle bundle = new Bundle();
           		bundle.putString("user_id", tag);
           		Intent i = new Intent(context,
           					UserHomeActivity.class);
           		i.putExtras(bundle);
           		startActivity(i);
           	} else if (R.id.adderPhoto0 == view.getId()
       			|| R.id.posterName0 == view.getId()) {
           		tag = view.getTag().toString();
        		Bundle bundle = new Bundle();
        		bundle.putString("user_id", tag);
        		Intent i = new Intent(context,
        					UserHomeActivity.class);
        		i.putExtras(bundle);
        		startActivity(i);
           	} else if (R.id.adderPhoto1 == view.getId()
        			|| R.id.posterName1 == view.getId()) {
               	tag = view.getTag().toString();
        		Bundle bundle = new Bundle();
        		bundle.putString("user_id", tag);
        		Intent i = new Intent(context,
        					UserHomeActivity.class);
        		i.putExtras(bundle);
        		startActivity(i);
               } 
               else if(R.id.postNew == view.getId()
               		|| R.id.postNewBtn == view.getId()){
               	// Posting needs a logged-in user; otherwise the login popup is shown instead.
               	if(AppConst.userState.isLoggedIn()){
                   	Intent i = new Intent(context, AddTasteActivity.class);
                   	startActivity(i);
               	}
               	else{
               		popupLoginWindow(null);
               	}
               }else if(R.id.refreshBtn == view.getId()) {
				// Refresh reopens the main tab screen on tab3.
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab3");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
           }
       };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_taste_list);
        
        Bundle params=this.getIntent().getExtras();
        if(params!=null){
        	// Extras arrive as strings; missing or unparsable values fall back to 0, meaning
        	// unfiltered.
        	bizId=Utils.toLongValue(params.getString("biz_id"),0L);
        	albumId=Utils.toLongValue(params.getString("album_id"),0L);
        }
        
        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		dataLoadingBoxView=(LinearLayout)findViewById(R.id.dataLoadingBox);
		loadFailedBoxView=(LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView=(LinearLayout)findViewById(R.id.resultListBox);
		listViewView = getListView();
		
		// The footer sits at list position equal to the adapter's row count, which
		// onScrollStateChanged uses to detect reaching the bottom.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more,null);
		
		Animation animation = AnimationUtils.loadAnimation(context, 
				R.anim.loading_animation);
		View loadingImg=loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(animation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		noResultsFoundBoxView=(LinearLayout)findViewById(R.id.noResultsFoundBox);
		
		postNewBtnView=(Button)findViewById(R.id.postNewBtn);
		postNewBtnView.setOnClickListener(activityListener);
		
		postNewView=(TextView)findViewById(R.id.postNew);
		postNewView.setOnClickListener(activityListener);
		
		// First-page reply. YES fills the list. Otherwise a logged-in flag opens LoginActivity;
		// else a 404 or 500 message is toasted; else the connection-unavailable panel is shown.
		// Any exception shows the data-unloaded panel.
		respHandler=new MessageHandler(){
			@Override
            public void handleMessage(Message msg) {
				try{
					dataLoadingBoxView.setVisibility(View.GONE);
					int resultCode=msg.what;
            		Bundle data = msg.getData();
    				if(resultCode==LesConst.YES) {
    					readInitialResults(data);
    				}
    				else{
    					String loggedIn=data.getString(LesConst.LOGGED_IN);
    		            if(!Utils.isNullOrEmpty(loggedIn)){
    		            	Bundle bundle = new Bundle();
    		    			bundle.putString("tip", "请先登录你的帐户");
    		    			Intent intent = new Intent(context, LoginActivity.class);
    		    			intent.putExtras(bundle);
    		    			
    		    			startActivity(intent);
    		            }
    		            else{
	    					String respCode404=data
								.getString(LesConst.ERROR_404);
				
	    					// 404错误
	    					if(!Utils.isNullOrEmpty(respCode404)){
	    							Toast.makeText(context, respCode404,
	    								Toast.LENGTH_SHORT).show();
	    					}
				
	    					else{
	    						String respCode500=data
	        							.getString(LesConst.ERROR_500);
	        			
	        					// 500错误
	        					if(!Utils.isNullOrEmpty(respCode500)){
	        						Toast.makeText(context, respCode500,
	        							Toast.LENGTH_SHORT).show();
	        					}
	        					else{
	        						loadFailedTextView.setText(getString(R.string.CONN_NOT_AVAILABLE));
		        					loadFailedBoxView.setVisibility(View.VISIBLE);
	        					}
	    					}
    		            }
    				}
				}
				catch(Exception e){
					loadFailedTextView.setText(getString(R.string.data_unloaded));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
				
            }
		};
		
		// Later-page reply; the footer is hidden and loading cleared first, so a failed page can
		// be requested again on the next scroll.
		moreResultsHandler=new MessageHandler(){
			@Override
            public void handleMessage(Message msg) {
				try{
					loadMoreView.setVisibility(View.GONE);
					loading=false;
					int resultCode=msg.what;
					Bundle data = msg.getData();
	
					if(resultCode==LesConst.YES) {
						listMoreResults(data);
					}
					else{
						String loggedIn=data.getString(LesConst.LOGGED_IN);
			            if(!Utils.isNullOrEmpty(loggedIn)){
			            	popupLoginWindow(null);
							return;
			            }
			            
						String respCode500=data
								.getString(LesConst.ERROR_500);
					
						// 500错误
						if(!Utils.isNullOrEmpty(respCode500)){
								Toast.makeText(context, respCode500,
									Toast.LENGTH_SHORT).show();
								return;
						}
						else{
							Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				catch(Exception e){
					Toast.makeText(context, getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
            }
		};
		
		// 起动线程读取数据
		PullThread pt = new PullThread();
		pt.start();
    }
	class PullThread extends Thread {
		public void run() {
			// pullData fills this message in place; if the request throws, the exception is
			// printed and the message is sent as it was.
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
	
	private void pullData(Message msg, int startIndex) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			if(bizId!=0){
				params.put("biz_id", "" + bizId);
			}
			
			if(albumId!=0){
				params.put("album_id", "" + albumId);
			}

			// s is the offset of the first row wanted and l the number of rows per page.
			params.put("s", "" + startIndex);
			params.put("l", "" + pageSize);

			MsgWrapper.wrap(new RequestWS().request(
					context,
					params,
					LesConst.WEB_SERVICE_ROOT + "/taste/list"), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void readInitialResults(Bundle data){
		// Stored for loadMore, which stops requesting once its offset reaches this count.
		itemCount=Utils.toIntValue(data
				.getString(AppConst.RESULT_COUNT));
		
		String content=data.getString(AppConst.RESULT_LIST);
		
		// A null or empty list string shows the no-results box without setting an adapter.
		if(!Utils.isNullOrEmpty(content)) {
			initAdapter(content);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		else{
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		}
	}
	private void initAdapter(String contents){
		if(Utils.isNullOrEmpty(contents)){
			return;
		}
		
		JSONArray resultArray;
		
		try {
			resultArray = new JSONArray(contents);
			// An empty array still gets an adapter; only the visible box differs.
			if(resultArray.length()==0){
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			}
			else{
				resultListBoxView.setVisibility(View.VISIBLE);
			}
			
			adapter=new JsonTasteListAdapter(context,
				R.layout.list_taste_row_box, resultArray, activityListener,1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void listMoreResults(Bundle data){
		String content=data.getString(AppConst.RESULT_LIST);
		
		// Only a null list shows the empty tip; a non-null string goes to listMoreItems, where
		// parse errors are swallowed.
		if(content!=null) {
			listMoreItems(content);
		}
		else{
			loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
			loadFailedBoxView.setVisibility(View.VISIBLE);
			refreshBtnView.setVisibility(View.GONE);
		}
	}
	
	private void listMoreItems(String contents){
		try{
			JSONArray resultArray = new JSONArray(contents);
			adapter.appendViews(resultArray);
			adapter.notifyDataSetChanged();
			
			// For example, with a pageSize of 10 and 7 rows returned, hasMore becomes false and
			// paging stops.
			if(resultArray.length()<pageSize){
				hasMore=false;
			}
			
		}catch(Exception e){
		}
		
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount=visibleItemCount;
		// For example, first visible 5 and 4 visible gives last visible position 8.
		visibleLastIndex = firstVisibleItem + visibleItemCount-1;
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null) {
			return;
		}
		int totalItemCount = adapter.getCount();
		// With 20 adapter rows at positions 0 to 19, the footer is at 20; that is both the trigger
		// position and the next page's offset.
		int lastIndex = totalItemCount - 1 + 1;// “加载更多”条目的索引
		// 滑动到底部自动加载
		if (scrollState == SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			if (!loading) {
				loadMore(lastIndex);
				loading = true;
			}
		}
	}
	public void loadMore(final int start){
		// Requests only while the offset is below the server total and the previous page was full;
		// otherwise it clears loading without fetching.
		if (start < itemCount && hasMore) {
			// 显示“正在加载...”条目
			loadMoreView.setVisibility(View.VISIBLE);
			// The request runs off the main thread; its reply is handled on the main thread by
			// moreResultsHandler.
			Thread t = new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				};
			};
			t.start();

		}else{
			loading=false;
		}
	}
}
