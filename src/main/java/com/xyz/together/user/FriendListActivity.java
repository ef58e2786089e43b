/*
 * Shows one user's friends in pages fetched from a web service, and lets a logged-in viewer send
 * that user a friend request as a private message. onCreate reads the user id and name from the
 * intent extras, binds the views, builds three handlers and starts the first fetch. Worker threads
 * call a service through pullData or SendMsgWS, wrap the raw reply into a Message with MsgWrapper
 * and post it to a handler, which updates the views. The fields start and resultCount drive
 * paging: the click listener moves start by pageSize, pageRequest reloads, and readResults and
 * parseResultsPager rebuild the list and pager buttons from each reply.
 */
package com.xyz.together.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.UserFriendListAdapter;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;
import com.xyz.together.webservice.endpoint.user.ShowUserFriendsWS;

import java.util.List;

public class FriendListActivity extends ActivityBase {
	/**
	 * The activity itself, kept so threads and anonymous classes can pass it to services, adapters
	 * and intents.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView pageTitleView;
	private LinearLayout dataLoadingBoxView;
	private ScrollView resultsInfoBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private Button addFriendView;
	private LinearLayout resultListBoxView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;
	
	private Handler msgHandler;
	private Handler respHandler;
	private Handler pagerHandler;
	
	private UserFriendListAdapter adapter;
	private CommonDialog sendMsgDialogView;
	
	/**
	 * Stays 0, and userName stays empty, when the intent carries no extras.
	 */
	private long userId;
	private String userName = "";
	/**
	 * Offset of the first friend on the current page; every request sends it together with
	 * pageSize.
	 */
	private int start = 0;
	/**
	 * Total number of friends from the latest successful reply; paging bounds use it.
	 */
	private int resultCount = 0;
	
	/**
	 * Static, so the screen width is measured once and shared by every instance of this activity;
	 * pager buttons are sized from it.
	 */
	private static int windowWidth = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_user_friend_list);
		
		// 解析->  用户id、用户名
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			userId = Utils.toLongValue(bundle.getString("user_id"), 0L);
			userName = Utils.toStringValue(bundle.getString("user_name"), "");
		}
		
		// 设置视图
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setText(userName +"的" + getResources().getString(R.string.friends));
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		resultsInfoBoxView = (ScrollView) findViewById(R.id.scrollBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		addFriendView = (Button) findViewById(R.id.addFriend);
		addFriendView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);
		
		// 消息处理接口
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					dataLoadingBoxView.setVisibility(View.GONE);
					// The add-friend button appears once the first reply arrives, whatever its
					// outcome.
					addFriendView.setVisibility(View.VISIBLE);
					int code = msg.what;
					Bundle bundle = msg.getData();
					if(code == LesConst.YES){
						readResults(bundle);
						parseResultsPager(bundle);
						return;
					}else{
						if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))){
							Bundle b = new Bundle();
							b.putString("tip", getString(R.string.not_login_tip));
				      		Intent i = new Intent(FriendListActivity.this, LoginActivity.class);
				      		i.putExtras(b);
							startActivity(i);
							return;
						}
						String m = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(m)){
			      			Toast.makeText(FriendListActivity.this, m, Toast.LENGTH_SHORT).show();
			      			return;
						}
						m = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(m)){
			      			Toast.makeText(FriendListActivity.this, m, Toast.LENGTH_SHORT).show();
			      			return;
						}
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e){
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// 消息处理接口 -> 分页
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					dataLoadingBoxView.setVisibility(View.GONE);
					int code = msg.what;
					Bundle bundle = msg.getData();
					if(code == LesConst.YES){
						readResults(bundle);
						parseResultsPager(bundle);
						return;
					}else{
						if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))){
							Bundle b = new Bundle();
							b.putString("tip", getString(R.string.not_login_tip));
				      		Intent i = new Intent(FriendListActivity.this, LoginActivity.class);
				      		i.putExtras(b);
							startActivity(i);
							return;
						}
						String m = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(m)){
			      			Toast.makeText(FriendListActivity.this, m, Toast.LENGTH_SHORT).show();
			      			return;
						}
						m = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(m)){
			      			Toast.makeText(FriendListActivity.this, m, Toast.LENGTH_SHORT).show();
			      			return;
						}
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e){
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);	
				}
			}
		};
			
		// 访问服务
		Thread tt = new PullThread();
		tt.start();
		
		// 消息处理接口
		msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					int code = msg.what;
					Bundle bundle = msg.getData();
					if(code == LesConst.YES){
						Toast.makeText(FriendListActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
						return;
					}else{
						if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))){
							Bundle b = new Bundle();
							b.putString("tip", getString(R.string.not_login_tip));
				      		Intent i = new Intent(FriendListActivity.this, LoginActivity.class);
				      		i.putExtras(b);
							startActivity(i);
							return;
						}
						String m = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(m)){
			      			Toast.makeText(FriendListActivity.this, m, Toast.LENGTH_SHORT).show();
			      			return;
						}
						m = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(m)){
			      			Toast.makeText(FriendListActivity.this, m, Toast.LENGTH_SHORT).show();
			      			return;
						}
						Toast.makeText(FriendListActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), 
								Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e){
					Toast.makeText(FriendListActivity.this, 
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * 访问好友列表
	 */
	class PullThread extends Thread {
		public void run(){
			Message msg = new Message();
			// If pullData throws, the message is posted without being filled by MsgWrapper.
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 访问好友列表
	 */
	private void pullData(Message message){
		// Requests pageSize friends from offset start; exceptions are printed and swallowed,
		// leaving the message as it was.
		try{
			String rawResp = (new ShowUserFriendsWS()).request(context, userId, start, pageSize);
			MsgWrapper.wrap(rawResp, message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取查询结果
	 * 
	 * @param bundle
	 */
	private void readResults(Bundle bundle){
		// 从返回值获取好友信息
		resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		// Cleared before listing so a reloaded page never shows rows from the previous one.
		resultListBoxView.removeAllViews();
		String rawResults = bundle.getString(AppConst.RESULT_LIST);
		if(rawResults != null){
			// 展示好友信息
			listResults(rawResults);
		}else{
			// 无数据时显示提示
			loadFailedTextView.setText(getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);
			// Refresh is hidden here because an empty list is a valid reply, not a load failure.
			refreshBtnView.setVisibility(View.GONE);
			return;
		}
	}
	
	/**
	 * 解析分页 
	 * 
	 * @param bundle 查询结果
	 */
	private void parseResultsPager(Bundle bundle){
		if(windowWidth == 0){
			windowWidth = Utils.getWindowWidth(FriendListActivity.this);
		}
		// Picks one of three layouts. With pageSize 10 and resultCount 15 there are exactly two
		// pages: on page one only next shows, labelled with 15 - 10 = 5 between two fixed
		// characters, at full width. A total of 20 or more uses the general branch. A total of 10
		// or fewer, including exactly pageSize, hides the pager.
		if(pageSize < resultCount && resultCount < pageSize * 2){
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			// In the two-page case start is either 0 or one page in, so this test alone decides
			// which single button to show.
			if(start == 0){
				// 查看更早
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText((char)19979 + "" + (resultCount - pageSize) + 
						(char)26465);
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			}else{
				// 查看更新
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText((char)19978 + "" + pageSize + 
						(char)26465);
				nextBtnView.setVisibility(View.GONE);
			}
		}else if(resultCount >= pageSize * 2){
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			boolean prev = false;
			boolean next = false;
			if(start == 0){
				prevBtnView.setVisibility(View.GONE);
			}else{
				// 查看更新
				prevBtnView.setVisibility(View.VISIBLE);
				// The label always carries pageSize, because moving back always crosses a full
				// page.
				prevBtnView.setText((char)19978 + "" + pageSize + 
						(char)26465);
				prev = true;
			}
			// next stays visible until the current page reaches resultCount.
			if(start + pageSize >= resultCount){
				nextBtnView.setVisibility(View.GONE);
			}else{
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText((char)19979 + "" + pageSize + 
						(char)26465);
				next = true;
			}
			// Two buttons share the row at half width each; a single button takes the full width.
			if(prev && next){
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			}else if(prev){
				prevBtnView.setWidth(windowWidth);
			}else if(next){
				nextBtnView.setWidth(windowWidth);
			}
		}else{
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 展示好友列表
	 * 
	 * @param rawResults 结果
	 */
	private void listResults(String rawResults){
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		// One string per friend; the adapter builds a row view from each, and receives
		// activityListener so clicks on rows come back to this activity.
		String[] objects = rawResults.split(LesConst.OBJECT_SP);
		adapter = new UserFriendListAdapter(context, activityListener, objects);
		adapter.addViews();
		// 展开列表
		List<View> views = adapter.getItems();
		if(views != null && views.size() > 0){
			for(int i = 0; i < views.size(); i++){
				View view = views.get(i);
				// Inserted at index i to keep the order of the reply.
				resultListBoxView.addView(view, i);
			}
		}
		// Posted so it runs after the current handler returns and the new rows are in place,
		// bringing each page back to the top.
		resultsInfoBoxView.post(new Runnable() {
	        @Override
	        public void run() {
	        	resultsInfoBoxView.scrollTo(0, 0);
	        }
		});
	}
	
	/**
	 *  从服务器查询记录-带page参数
	 */
	public void pageRequest() {
		// Skips the request when the offset lies past the last known total.
		if(start > resultCount){
			return;
		}
		// The spinner appears and the list empties before the thread starts; pagerHandler hides
		// the spinner when the reply arrives.
		dataLoadingBoxView.setVisibility(View.VISIBLE);
		resultListBoxView.removeAllViews();
		Thread thread = new Thread() { 
			public void run(){
				Message msg = new Message();
				pullData(msg);
				pagerHandler.sendMessage(msg);
			}
		};
		thread.start();
	}
	
	/**
	 *  发布消息
	 * 
	 * @param msgType 消息类别
	 * @param toId 接收对象Id
	 * @param msgAnswer 消息内容
	 */
	public void answerMsgPoster(final String msgType, final String toId, final String msgAnswer) {
		// 开始加载
		Thread tt = new Thread() {
			public void run(){
				try {
					String rawResp = (new SendMsgWS()).request(context, null, msgType, toId, msgAnswer);
					Message message = new Message();
					MsgWrapper.wrap(rawResp, message);
					msgHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		tt.start();
	}
	
	/**
	 * 发送短消息
	 */
	private void popupSendMsgDialog(int msgType){
		LayoutInflater inflater = LayoutInflater.from(context);
        View sendMsgBoxView = inflater.inflate(R.layout.msg_answer_box, null);
		// The dialog is built only on the first call; later calls reuse it, so the freshly
		// inflated box is used only the first time and the input is always looked up through the
		// dialog.
		if(sendMsgDialogView == null){
			sendMsgDialogView = new CommonDialog(context, sendMsgBoxView);
		}
		commonInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		// The message type travels in the tag; sendMsg reads it back from there.
		commonInpView.setTag(msgType + "");
		// The hint comes from the message_to string with "#" replaced by "@" and "T" replaced by
		// the user's name.
		commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").
				replace("T", userName));
		Button cancelBtnView = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
		cancelBtnView.setOnClickListener(activityListener);
		TextView finishBtnView = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		sendMsgDialogView.show();
	}
	
	public void sendMsg(){
		final TextView msgInpView = (TextView) sendMsgDialogView.findViewById(R.id.msgInp);
		final String msgType = msgInpView.getTag().toString();
		final String answerInp = msgInpView.getText().toString();
		// Empty input keeps the dialog open and sends nothing.
		if(Utils.isNullOrEmpty(answerInp)){
			Toast.makeText(this, "请输入私信内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// This try covers only creating and starting the thread; a failure inside run is not
		// caught here.
		try {
			// 开始加载
			Thread tt = new Thread() {
				public void run(){
					String rawResp = (new SendMsgWS()).request(context, 
							null, msgType, userId + "", answerInp);
					Message message = new Message();
					MsgWrapper.wrap(rawResp, message);
					msgHandler.sendMessage(message);
				}
			};
			tt.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 关闭输入框
		sendMsgDialogView.cancel();
	}
	
	/**
	 * One listener for the header, pager, dialog and friend-row views, dispatching on the clicked
	 * view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View target) {
			if (R.id.backBtn == target.getId()) { // 返回
				back();
			}else if(R.id.addFriend == target.getId()){ // 加为好友 
				// 如果登陆，弹出好友请求输入框
				if(AppConst.userState.isLoggedIn()){
					popupSendMsgDialog(LesConst.USER_TO_USER_FRIEND);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.cancelBtn == target.getId()){ // 取消
				if(sendMsgDialogView != null){
					sendMsgDialogView.dismiss();
				}
			}else if(R.id.finishBtn == target.getId()){ // 完成
				sendMsg();
			}else if(R.id.prevBtn == target.getId()){ // 查看更新
				// Moves back one page, never below 0. With pageSize 10, start 10 becomes 0 and
				// prev hides; parseResultsPager sets visibility again when the reply arrives.
				start = Math.max(start - pageSize, 0);
				if(start == 0){
					prevBtnView.setVisibility(View.GONE);
				}
				if((start + pageSize) <= resultCount){
					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			}else if(R.id.nextBtn == target.getId()){ // 查看更早
				// Moves forward one page but never past the total, so pageRequest's guard passes.
				// With pageSize 10 and resultCount 25, start 10 becomes 20; next stays because 20
				// < 25, and prev shows because 20 >= 10.
				start = Math.min(start + pageSize, resultCount);
				if(start >= resultCount){
					nextBtnView.setVisibility(View.GONE);
				}
				if(start >= pageSize){
					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			}else if(R.id.friendItem == target.getId()){ // 好友主页
				// The row's tag holds the friend's user id; this local shadows the field of the
				// same name.
				String userId = target.getTag().toString();
				Bundle b = new Bundle();
				b.putString("user_id", userId);
				Intent i = new Intent(context, UserHomeActivity.class);
				i.putExtras(b);
				startActivity(i);
			}else if(R.id.refreshBtn == target.getId()){ // 刷新
				// Refresh starts this activity again with the same user id and name rather than
				// reloading in place.
				Bundle b = new Bundle();
				b.putString("user_id", userId+"");
				b.putString("user_name", userName);
				Intent intent = new Intent(context, FriendListActivity.class);
				intent.putExtras(b);
				context.startActivity(intent);
			}
		}
    };
}
