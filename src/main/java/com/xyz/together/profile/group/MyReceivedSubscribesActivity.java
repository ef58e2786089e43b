/*
 * Shows the circle join requests the signed-in user has received as a paged list, where each row
 * can be accepted or declined. Network calls run on worker threads and hand their results to the
 * UI thread through four Handlers. Each worker fills a Message with MsgWrapper.wrap, and each
 * handler checks what against LesConst.YES. The first page, at offset 0, builds the
 * CircleSubscribeAdapter, and later pages are appended to the adapter's own JSONArray when
 * scrolling stops with the footer in view. Accepting or declining posts to the joincircle endpoint
 * and, on success, rewrites that row's process_state in place; a profile request runs only for
 * logged-in users.
 */
package com.xyz.together.profile.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CircleSubscribeAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.group.GroupActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类表示我的收到的圈子申请
 */
public class MyReceivedSubscribesActivity extends ListActivityBase implements OnScrollListener {
	/**
	 * The activity itself, used as the context for intents, requests, dialogs and toasts.
	 */
	private final Context context = this;
	/**
	 * Total reported by RESULT_COUNT with the first page; loadMore only fetches while the next
	 * offset is below it.
	 */
	private int itemCount = 0;
	private ImageView backBtnView;
	
	private ImageView bannerAd1View;
	
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	/**
	 * Stays null until the first page has at least one row; onScrollStateChanged returns early
	 * while it is null, so paging cannot start before then.
	 */
	private CircleSubscribeAdapter adapter;
	
	/**加载更多的页面视图*/
	private View loadMoreView;
	/**是否有更多数据*/
	private boolean hasMore = true;
	/**是否正在加载更多*/
	private boolean loading = false;
	/**可见的最后一项的位置*/
	private int visibleLastIndex = 0;
	/**一个屏幕能显示项目的个数*/
	private int visibleItemCount;
	
	/**
	 * Made visible only when the first page is missing or empty.
	 */
	private LinearLayout profileResultBoxView;
	
	/**
	 * Built on first use and reused afterwards; the yes and no buttons are rebound to the current
	 * row each time it pops up.
	 */
	private TransparentDialog optDialogView;
	private TransparentDialog notAllowDialogView;
	
	private Handler resultsHandler;
	private Handler moreResultsHandler;
	private Handler updateItemHandler;
	private Handler respProfileHandler;
	
	/**
	 * Filled by readProfileResults from the profile response's user_info.
	 */
	private int profileFollowerCount;
	private int profileMember;
	private int profileMemberExpired;

	/**
	 * Dispatches on view id; row, yes and no views carry their subscription JSONObject as the view
	 * tag.
	 */
	private OnClickListener activityListener = new OnClickListener(){
		public void onClick(View view) {
			if(R.id.backBtn == view.getId()){
				MyReceivedSubscribesActivity.this.back();
			}else if(R.id.adderItem == view.getId()){
				JSONObject jsonObj = (JSONObject)view.getTag();
				try{
					// A missing adder_id throws JSONException, which is caught below, so nothing
					// opens.
					String userId = jsonObj.getString("adder_id");
					Bundle bundle = new Bundle();
					bundle.putString("user_id", userId);
					Intent intent = new Intent(MyReceivedSubscribesActivity.this.context, UserHomeActivity.class);
					intent.putExtras(bundle);
					MyReceivedSubscribesActivity.this.context.startActivity(intent);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(R.id.circleItem == view.getId()){
				JSONObject jsonObj = (JSONObject)view.getTag();
				try{
					String circleId = jsonObj.getString("entry_id");
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", circleId);
					Intent intent = new Intent(MyReceivedSubscribesActivity.this.context, GroupActivity.class);
					intent.putExtras(bundle);
					MyReceivedSubscribesActivity.this.context.startActivity(intent);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(R.id.itemOpt == view.getId()){
				JSONObject jsonObj = (JSONObject)view.getTag();
				try{
					MyReceivedSubscribesActivity.this.popupOptsDialogView(jsonObj);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(R.id.yesBtn == view.getId() || R.id.noBtn == view.getId()){
				//确认或不确认
				MyReceivedSubscribesActivity.this.hideOptsDialogView();
				// The tag was set on these buttons by popupOptsDialogView, so it is the row the
				// dialog was opened for.
				JSONObject jsonObj = (JSONObject)view.getTag();
				try{
					String subscribeId = jsonObj.getString("id");
					// noBtn sends join_type "0" and yesBtn sends "1".
					int joinType = R.id.noBtn == view.getId() ? 0:1;
					MyReceivedSubscribesActivity.this.updateItem(subscribeId, "" +joinType);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(R.id.refreshBtn == view.getId()){
				MyReceivedSubscribesActivity.this.reloadPage();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_circle_subscribes);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		bannerAd1View = (ImageView)findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(activityListener);
		
		resultListLoadingBoxView = (LinearLayout)findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		
		//步骤1：创建listView对象
		listViewView = this.getListView();
        //步骤2：给listView对象选择一个“脚”，并使其生效
	    loadMoreView = getLayoutInflater().inflate(R.layout.load_more,null);
	    
	    // The footer keeps its animation for the activity's lifetime; only its visibility is
	    // toggled while pages load.
	    Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
	    loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation); //加载动画图片
	    
	    // As a footer it sits at position adapter.getCount(), which is the index
	    // onScrollStateChanged waits for.
	    listViewView.addFooterView(loadMoreView);
	    
	    //步骤3:设置滚动监听器,要实现它的那两个方法
	    listViewView.setOnScrollListener(this);
	    
		profileResultBoxView = (LinearLayout)findViewById(R.id.profileResultBox);
	    
		// Handles the first page; on failure the loading box is swapped for the failure box, whose
		// refresh button calls reloadPage.
		resultsHandler = new MessageHandler(){
    		public void handleMessage(Message msg) {
    			try{
    				int reson = msg.what ;
    				Bundle bundle = msg.getData();
    				if(reson == LesConst.YES) {
    					MyReceivedSubscribesActivity.this.parseResults(bundle);
    				}else{
    					resultListLoadingBoxView.setVisibility(View.GONE);
    					loadFailedBoxView.setVisibility(View.VISIBLE);
    				}
    			}catch(Exception excp){
    				//数据未能载入
    			}
    		}
    	};
    	
    	moreResultsHandler = new MessageHandler(){
    		public void handleMessage(Message msg) {
    			try{
    				// The footer is hidden and loading is cleared before the result is checked, so
    				// a failed page still lets a later scroll retry.
    				loadMoreView.setVisibility(View.GONE);
    				loading = false;
    				int reson = msg.what ;
    				Bundle bundle = msg.getData();
    				if(reson == LesConst.YES) {
    					String resultList = bundle.getString(AppConst.RESULT_LIST);
    					if(!Utils.isNullOrEmpty(resultList)){
    						MyReceivedSubscribesActivity.this.listMoreItems(resultList);
    						
    						MyReceivedSubscribesActivity.this.adapter.notifyDataSetChanged();
    						
    						// Example: with 30 rows the footer is at 30, so visibleLastIndex is
    						// 30; with 8 rows on screen, selection goes to 30 - 8 + 2 = 24,
    						// keeping the view near where the user stopped.
    						MyReceivedSubscribesActivity.this.listViewView.setSelection(visibleLastIndex
    								- visibleItemCount + 2);//滚动到指定的位置
    					}
    				}else{
    					//网络故障或其它故障
    					String errorStr = MyReceivedSubscribesActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE);
    					Toast.makeText(context, errorStr, Toast.LENGTH_SHORT).show();
    				}
    			}catch(Exception excp){
    				//数据未能载入
    				String errorStr = MyReceivedSubscribesActivity.this.getResources().getString(R.string.DATA_UNLOADED);
    				Toast.makeText(context, errorStr, Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
    	// Expects the wrapped response bundle to carry subscribe_id and join_type, which are then
    	// written into the matching row.
    	updateItemHandler = new MessageHandler(){
    		public void handleMessage(Message msg) {
    			try{
    				int reson = msg.what ;
    				if(reson == LesConst.YES) {
    					Bundle bundle = msg.getData();
    					String subscribeId = bundle.getString("subscribe_id");
    					String processState = bundle.getString("join_type");
    					MyReceivedSubscribesActivity.this.updateDataSet(subscribeId, processState);
    				}else{
    					//网络故障或其它故障
    					String errorStr = MyReceivedSubscribesActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE);
    					Toast.makeText(context, errorStr, Toast.LENGTH_SHORT).show();
    				}
    			}catch(Exception excp){
    				//数据未能载入
    				String loadFailedText = MyReceivedSubscribesActivity.this.getResources().getString(R.string.data_unloaded);
    		    	Toast.makeText(MyReceivedSubscribesActivity.this, loadFailedText, Toast.LENGTH_SHORT).show();
    			}
    		}
   	   	};
   	   	
   	   	// On success the profile counts are stored; otherwise LOGGED_IN, ERROR_404 and ERROR_500
   	   	// are checked in that order, and the first non-empty one decides the outcome.
   	   	respProfileHandler = new MessageHandler(){
    		public void handleMessage(Message msg) {
    			try{
    				int reason = msg.what;
    				Bundle bundle = msg.getData();
    				if(reason == LesConst.YES) {
    					MyReceivedSubscribesActivity.this.readProfileResults(bundle);
    					
    				}else{
    					String loggedIn = bundle.getString(LesConst.LOGGED_IN);
    					if(!Utils.isNullOrEmpty(loggedIn)){
    						//如果未登录
    						Bundle bd = new Bundle();
    						bd.putString("tip", "请先登录你的帐户");
    						Intent intent = new Intent(MyReceivedSubscribesActivity.this, LoginActivity.class);
    						intent.putExtras(bd);
    						MyReceivedSubscribesActivity.this.startActivity(intent);
    					
    						// Finishing removes this screen, so going back from the login screen
    						// does not return to it.
    						MyReceivedSubscribesActivity.this.finish();
    						return;
    					}
    					String error404 = bundle.getString(LesConst.ERROR_404);
    					if(!Utils.isNullOrEmpty(error404)){
    						//Toast形式提示
    						Toast.makeText(MyReceivedSubscribesActivity.this, error404, Toast.LENGTH_SHORT).show();
    						return;
    					}
    					String error500 = bundle.getString(LesConst.ERROR_500);
    					if(!Utils.isNullOrEmpty(error500)){
    						//Toast形式提示
    						Toast.makeText(MyReceivedSubscribesActivity.this, error500, Toast.LENGTH_SHORT).show();
    					}
    				}
    			}catch(Exception excp){
    				//数据未能载入
    			}
    		}
    	};
        
    	// The list request always starts, while the profile request runs only for a logged-in
    	// user, so respProfileHandler may never fire.
    	PullThread pullThread = new PullThread();
        pullThread.start();
        
        if(AppConst.userState.isLoggedIn()){
        	PullProfileThread pullProfileThread = new PullProfileThread();
        	pullProfileThread.start(); 
        }
	}

	/**
	 * itemCount is set before the empty check. When the list is empty or unparsable, adapter stays
	 * null and paging never starts.
	 */
	private void parseResults(Bundle bundle) {
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		if(Utils.isNullOrEmpty(resultList)) {
			profileResultBoxView.setVisibility(View.VISIBLE);
			return;
		}
		try {
			JSONArray jsonArr = new JSONArray(resultList);
			
			if(jsonArr.length() == 0){
				profileResultBoxView.setVisibility(View.VISIBLE);
				return;
			}
			
			this.initAdapter(jsonArr);
			
			setListAdapter(adapter);
			
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initAdapter(final JSONArray jsonArr){
		adapter = new CircleSubscribeAdapter(context, R.layout.circle_subscribe_edit, jsonArr, activityListener, AppConst.RECEIVE);
	}
	
	/**加载数据*/
	private void loadResults(int start){
		try{
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", "" + start);
			params.put("l", "" + LesConst.TOP_30);
			RequestWS request = new RequestWS();
			String results = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/myreceivedsubscribelist");
			
			Message message = new Message();
			MsgWrapper.wrap(results, message);
			
			resultsHandler.sendMessage(message);
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**
	 * Fills the caller's message rather than sending it; if the request throws, the caller still
	 * sends the message unfilled.
	 */
	private void loadMoreItems(Message message, int start){
		try{
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", "" + start);
			params.put("l", "" + LesConst.TOP_30);
			RequestWS request = new RequestWS();
			String results = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/myreceivedsubscribelist");
			MsgWrapper.wrap(results, message);
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**
	 * Appends into the adapter's own array from getItemArr, so the caller's notifyDataSetChanged
	 * shows the new rows. Example: pages of 30 and then 12 give 12 < 30, so hasMore becomes false
	 * and no further page is requested.
	 */
	private void listMoreItems(final String resultList) {
		try {
			JSONArray jsonArr = new JSONArray(resultList);
			
			JSONArray moreJsonArr = adapter.getItemArr();
			for(int i = 0 ; i < jsonArr.length(); i ++){
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				moreJsonArr.put(jsonObj);
			}
			
			if(jsonArr.length() < LesConst.TOP_30){
				this.hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 滚动时一直回调 */
	public void onScroll(AbsListView arg0, int first, int visibleCount, int total) {
		// Example: first 22 and visibleCount 9 give visibleLastIndex 22 + 9 - 1 = 30.
		this.visibleItemCount = visibleCount;
		// 计算最后可见条目的索引
		visibleLastIndex = first + visibleCount - 1;
	}

	/** 滚动状态改变时回调, 停在最后一行时加载更多 */
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		if(adapter == null){
			return;
		}
		//滚到最后一行
		int lastIndex = adapter.getCount() - 1 + 1;
		// lastIndex equals the row count, which is the footer's position (30 when 30 rows are
		// shown), so a page loads only when scrolling stops with the footer visible.
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex
				&& !loading){
		    loadMore(lastIndex);
		    loading = true;
		}
	}
	
	/** 从URL获取数据, 然后通知Adapter更新列表数据 */
	public void loadMore(final int start) {
		// start is the current row count and therefore the offset of the next page. Example:
		// itemCount 45 and start 30 fetch a page; a start of 45 or more does not.
		if(start < this.itemCount && this.hasMore){
			loadMoreView.setVisibility(View.VISIBLE);
			Thread loadMoreTh = new Thread(){
				public void run(){
					Message message = new Message();
					MyReceivedSubscribesActivity.this.loadMoreItems(message, start);
					MyReceivedSubscribesActivity.this.moreResultsHandler.sendMessage(message);
				}
			};
			loadMoreTh.start();
		}else{
			loading = false;
		}
	}
	
	public void hideOptsDialogView(){
		if(optDialogView != null){
			optDialogView.dismiss();
		}
	}
	
	/**
	 * The dialog is built once, from the first layout inflated; later calls dismiss it, rebind yes
	 * and no to the new row, and show it again.
	 */
	public void popupOptsDialogView(JSONObject jsonObj){
        LayoutInflater inflaterDl = LayoutInflater.from(context);
        View layout = inflaterDl.inflate(R.layout.request_process_box, null);

        if(optDialogView == null){
        	optDialogView = new TransparentDialog(context, layout);
        }else{
        	optDialogView.dismiss();
        }
        
        optDialogView.getWindow().setWindowAnimations(R.style.share_animation);//设置窗口弹出动画
        
		RelativeLayout yesBtnView = (RelativeLayout)optDialogView.findViewById(R.id.yesBtn);
		yesBtnView.setTag(jsonObj);
		yesBtnView.setOnClickListener(activityListener);
		RelativeLayout noBtnView = (RelativeLayout)optDialogView.findViewById(R.id.noBtn);
		noBtnView.setTag(jsonObj);
		noBtnView.setOnClickListener(activityListener);
		ImageView closeView = (ImageView)optDialogView.findViewById(R.id.closePopup);
		closeView.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				optDialogView.dismiss();
			}
		});

        optDialogView.show();
	}
	
	/**
	 * Runs the request off the UI thread, and updateItemHandler applies the result. joinType is
	 * "1" to accept and "0" to decline.
	 */
	public void updateItem(final String subscribeId, final String joinType){
		try{
			Thread updateTh = new Thread(){
				public void run(){
					Map<String, String> params = new HashMap<String, String>();
					params.put("subscribe_id", subscribeId);
					params.put("join_type", joinType);
					RequestWS request = new RequestWS();
					String results = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/joincircle");
					Message message = new Message();
					MsgWrapper.wrap(results, message);
					MyReceivedSubscribesActivity.this.updateItemHandler.sendMessage(message);
				}
			};
			updateTh.start();
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/** 更新列表数据 */
	public void updateDataSet(String subscribeId, String processState){
		// Compares ids as strings because the id field may hold a number. Every matching row is
		// updated, and the list is redrawn even when none matched.
		try{
			JSONArray jsonArr = adapter.getItemArr();
			if(jsonArr != null){
				for(int i = 0 ; i < jsonArr.length(); i ++){
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					if(subscribeId.equals("" + jsonObj.get("id"))){
						jsonObj.put("process_state", processState);
					}
				}
			}
			
			adapter.notifyDataSetChanged();
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**************************成员信息加载**********************************/
	private void pullProfileData(Message message){
		try{
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", "0");
			params.put("l", "" + LesConst.TOP_10);
			
			RequestWS request = new RequestWS();
			String results = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			
			MsgWrapper.wrap(results, message);
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**读取成员详情*/
	private void readProfileResults(Bundle bundle) {
		// The fields are read in order and any failure is swallowed. Example: if isProfileMember
		// is missing, followers_count is already stored, while both membership fields keep their
		// previous values.
		String userInfo = bundle.getString("user_info");
		if(Utils.isNullOrEmpty(userInfo)) {
			return;
		}
		JSONObject userInfoJson = null;
		try {
			userInfoJson = new JSONObject(userInfo);
			
			profileFollowerCount = Utils.toIntValue(userInfoJson.getString("followers_count"));
			profileMember = Utils.toIntValue(userInfoJson.getString("isProfileMember"));
			profileMemberExpired = Utils.toIntValue(userInfoJson.getString("isProfileMembershipExpired"));
					
		} catch (Exception e) {
		}
	}
	
	public void hideNotAllowDialogView(){
		if(notAllowDialogView != null){
			notAllowDialogView.dismiss();
		}
	}
	
	/**
	 * Works like popupOptsDialogView: a single dialog is built once and re-shown, with its two
	 * option buttons routed to activityListener.
	 */
	public void popupNotAllowDialogView(){
        LayoutInflater inflaterDl = LayoutInflater.from(context);
        View layout = inflaterDl.inflate(R.layout.circle_allow_box, null);

        if(notAllowDialogView == null){
        	notAllowDialogView = new TransparentDialog(context, layout);
        }else{
        	notAllowDialogView.dismiss();
        }
        
        notAllowDialogView.getWindow().setWindowAnimations(R.style.share_animation);//设置窗口弹出动画
        
		RelativeLayout openMembershipView = (RelativeLayout)notAllowDialogView.findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);
		
		RelativeLayout fanPlusView = (RelativeLayout)notAllowDialogView.findViewById(R.id.fanPlus);
		fanPlusView.setOnClickListener(activityListener);
		
		ImageView closeView = (ImageView)notAllowDialogView.findViewById(R.id.closePopup);
		closeView.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				notAllowDialogView.dismiss();
			}
		});

        notAllowDialogView.show();
	}

	/**
	 * Loads the first page at offset 0 off the UI thread; resultsHandler receives the result.
	 */
	class PullThread extends Thread{
		public void run(){
			MyReceivedSubscribesActivity.this.loadResults(0);
		}
	}
	
	/**
	 * Fetches the profile off the UI thread and always posts the message to respProfileHandler,
	 * filled or not.
	 */
	class PullProfileThread extends Thread{
		public void run(){
			Message message = new Message();
			MyReceivedSubscribesActivity.this.pullProfileData(message);
			MyReceivedSubscribesActivity.this.respProfileHandler.sendMessage(message);
		}
	}
}
