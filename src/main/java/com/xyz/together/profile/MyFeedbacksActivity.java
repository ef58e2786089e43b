/*
 * Shows the user's own feedback items as a paged list fetched from the profile worksheet web
 * service, and hosts two option popups that lead to a payment window. onCreate binds the views and
 * starts a background thread whose pullData result is posted to respHandler. Prev/next clicks move
 * start by pageSize and call pageRequest, which repeats the request and posts the result to
 * pagerHandler. On success, both handlers run readResults and then parseResultsPager, which
 * rebuild the rows and the pager from resultCount and start. activityListener routes every click,
 * including clicks on list rows built by the adapter.
 */
package com.xyz.together.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonWorkSheetListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class MyFeedbacksActivity extends ActivityBase {
	
	/**
	 * Held so that anonymous classes and threads can use the activity as a Context without
	 * qualifying this.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private ScrollView resultListWrapperView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private TextView postBtnView;
	private LinearLayout noResultsFoundBoxView;
	private Button postFirstBtnView;
	private LinearLayout homeTabsWrapView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;
	
	private JsonWorkSheetListAdapter adapter;
	private TransparentDialog hotItemComfirmDialogView;
	private TransparentDialog topItemComfirmDialogView;
	
	public Dialog loadingDialog;
		
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * Static, so the screen width is read once and then reused by every instance of this activity
	 * to size the pager buttons.
	 */
	private static int windowWidth = 0;
	
	private String itemType = null;
	private String itemSubtype = null;
	/**
	 * Offset of the first row of the current page, sent as "s". Prev/next move it by pageSize and
	 * clamp it to the range 0..resultCount.
	 */
	private int start = 0;
	/**
	 * Total row count reported by the server, read again on each successful response. It stays 0
	 * until the first response arrives.
	 */
	private int resultCount = 0;
	
	private String initialPayId = null;
	public String paymentId = "";
	public String subject = "好搭人增值服务";
	public String totalAmount = null;
	
	/**
	 * Receives the first-load result, while pagerHandler receives the results of page changes.
	 */
	private Handler respHandler;
	private Handler pagerHandler;
	
	/**
	 * Shows the top-item option dialog for the item whose id is optId. The dialog is created once
	 * with the first inflated layout; later calls dismiss and reshow that same instance. optId is
	 * stored as the tag of the close wrapper, so the opt1..opt4 click branch can read it back. All
	 * five views send their clicks to activityListener.
	 */
	@Override
	public void popupTopItemComfirmDialog(String optId) {
		View popup = LayoutInflater.from(context).inflate(R.layout.popup_top_item_box, null);
		if (topItemComfirmDialogView == null)
			topItemComfirmDialogView = new TransparentDialog(context, popup);
		else
			topItemComfirmDialogView.dismiss();
		Window window = topItemComfirmDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);
		LinearLayout closePopupBtnView = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
		closePopupBtnView.setTag(optId);
		closePopupBtnView.setOnClickListener(activityListener);
		LinearLayout opt1View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt1);
		opt1View.setOnClickListener(activityListener);
		LinearLayout opt2View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt2);
		opt2View.setOnClickListener(activityListener);
		LinearLayout opt3View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt3);
		opt3View.setOnClickListener(activityListener);
		LinearLayout opt4View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt4);
		opt4View.setOnClickListener(activityListener);
		topItemComfirmDialogView.show();
	}

	/**
	 * Same flow as the top-item dialog, but for the hot-item dialog, with its own view ids and its
	 * own dialog instance.
	 */
	@Override
	public void popupHotItemComfirmDialog(String optId) {
		View popup = LayoutInflater.from(context).inflate(R.layout.popup_hot_item_box, null);
		if (hotItemComfirmDialogView == null)
			hotItemComfirmDialogView = new TransparentDialog(context, popup);
		else
			hotItemComfirmDialogView.dismiss();
		Window window = hotItemComfirmDialogView.getWindow();
		window.setWindowAnimations(R.style.share_animation);
		LinearLayout closePopupBtnView = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
		closePopupBtnView.setTag(optId);
		closePopupBtnView.setOnClickListener(activityListener);
		LinearLayout opt1View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
		opt1View.setOnClickListener(activityListener);
		LinearLayout opt2View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
		opt2View.setOnClickListener(activityListener);
		LinearLayout opt3View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
		opt3View.setOnClickListener(activityListener);
		LinearLayout opt4View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
		opt4View.setOnClickListener(activityListener);
		hotItemComfirmDialogView.show();
	}
	
	/**
	 * Binds views and click listeners, builds the two result handlers, and then starts the first
	 * load. The views must be bound before the thread starts, because the handlers touch them.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_feedback_list);
        
        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
    	dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
        
    	bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		// The ads close button goes to rootActivityListener, not to this screen's listener.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		postBtnView = (TextView)findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		
        noResultsFoundBoxView = (LinearLayout)findViewById(R.id.noResultsFoundBox);
        postFirstBtnView = (Button)findViewById(R.id.postFirstBtn);
        postFirstBtnView.setOnClickListener(activityListener);
        
		resultListWrapperView = (ScrollView)findViewById(R.id.resultListWrapper);
		
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
        
        resultsPagerBoxView = (LinearLayout)findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button)findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button)findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);
		
		homeTabsWrapView = (LinearLayout)findViewById(R.id.homeTabsWrap);
		
        // Hides the loading box and reveals the list wrapper, then rebuilds the list and pager on
        // success. On failure the checks run in this order: a login flag opens LoginActivity with
        // a tip, then a 404 text, then a 500 text. Each of these is shown and ends the handler;
        // only when none is present does the failure box show the connection message.
        respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					resultListWrapperView.setVisibility(View.VISIBLE);
					
					int what = msg.what;
					Bundle data = msg.getData();
					
					if (LesConst.YES == what) {
						readResults(data);
						parseResultsPager(data);
					} else {
						String loggedin = data.getString(LesConst.LOGGED_IN);
						if (Utils.isNullOrEmpty(loggedin) == false) {
							//登录标记不为空，需要登录
							Bundle extras = new Bundle();
							extras.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(MyFeedbacksActivity.this, LoginActivity.class);
							intent.putExtras(extras);
							startActivity(intent);
							return;
						}
						
						String _404 = data.getString(LesConst.ERROR_404);
						if (Utils.isNullOrEmpty(_404) == false) {
							Toast.makeText(MyFeedbacksActivity.this,
									_404,
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						String _500 = data.getString(LesConst.ERROR_500);
						if (Utils.isNullOrEmpty(_500) == false) {
							Toast.makeText(MyFeedbacksActivity.this,
									_500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// Same as respHandler, except it leaves the list wrapper's visibility alone, since the
		// first load already made it visible.
		pagerHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int what = msg.what;
					Bundle data = msg.getData();
					
					if (LesConst.YES == what) {
						readResults(data);
						parseResultsPager(data);
					} else {
						String loggedin = data.getString(LesConst.LOGGED_IN);
						if (Utils.isNullOrEmpty(loggedin) == false) {
							//登录标记不为空，需要登录
							Bundle extras = new Bundle();
							extras.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(MyFeedbacksActivity.this, LoginActivity.class);
							intent.putExtras(extras);
							startActivity(intent);
							return;
						}
						
						String _404 = data.getString(LesConst.ERROR_404);
						if (Utils.isNullOrEmpty(_404) == false) {
							Toast.makeText(MyFeedbacksActivity.this,
									_404,
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						String _500 = data.getString(LesConst.ERROR_500);
						if (Utils.isNullOrEmpty(_500) == false) {
							Toast.makeText(MyFeedbacksActivity.this,
									_500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Runs the first load off the UI thread. The Looper is prepared before the request and
		// is quit after the message is posted, so loop() returns and the thread ends.
		class PullThread extends Thread {
			@Override
	        public void run() {
	            Looper.prepare();
	            Message msg = new Message();
	            
	            pullData(msg);
	            
	            respHandler.sendMessage(msg);
	            
	            Looper.myLooper().quit();
	            Looper.loop();
	        }
		}
		
		// start is still 0 here, so this first request fetches the first page.
		new PullThread().start();
    }
	
	/**
	 * Reloads the page at the current start; the prev/next branches update start before calling
	 * this. With resultCount 35, start 35 passes the guard and start 36 would not.
	 */
	public void pageRequest() {
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			
			// Clears the old rows at once, so the previous page is not shown while the new one
			// loads.
			resultListBoxView.removeAllViews();
			
			// The request runs off the UI thread and hands its result to pagerHandler, which
			// updates the views on the main thread. The Looper is quit after sending, so
			// Looper.loop() returns and this thread ends.
			new Thread() {
				public void run() {
					Looper.prepare();
		            Message msg = new Message();
		            
		            pullData(msg);
		            
		            pagerHandler.sendMessage(msg);
		            
		            Looper.myLooper().quit();
		            Looper.loop();
				}
			}.start();
		}
	}
	
	/**
	 * Runs on the caller's background thread. It sends item type and subtype only when they are
	 * non-empty, plus offset "s" and page size "l", and lets MsgWrapper fill msg from the
	 * response. If the request throws, the stack trace is printed and msg is left as it was; the
	 * caller still sends it.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> kvs = new HashMap<String, String>();
			if (Utils.isNullOrEmpty(itemType) == false)
				kvs.put("item_type", itemType);
			if (Utils.isNullOrEmpty(itemSubtype) == false)
				kvs.put("item_subtype", itemSubtype);
			kvs.put("s", ""+start);
			kvs.put("l", ""+pageSize);
			MsgWrapper.wrap(new RequestWS().request(context, kvs,
					LesConst.WEB_SERVICE_ROOT+"/profile/myworksheets"), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//读取结果列表数据
	private void readResults(Bundle data) {
		// Read before the pager is drawn, because parseResultsPager decides its layout from
		// resultCount.
		resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		
		// Removing the old rows first keeps successive pages from stacking in the same box.
		resultListBoxView.removeAllViews();
		
		String resultList = data.getString(AppConst.RESULT_LIST);
		// A null or empty string shows the no-results box; listResults treats an empty JSON array
		// the same way.
		if (Utils.isNullOrEmpty(resultList)) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			listResults(resultList);
		}
	}
	
	//对翻页器分页处理
	private void parseResultsPager(Bundle data) {
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		// Three cases: more than one page but fewer than two full pages shows a single full-width
		// button; two or more pages shows prev and next as needed; otherwise the pager is hidden.
		// Example with pageSize 10, resultCount 15 and start 0: the next label carries 15-10 = 5
		// and takes the full width.
		if (pageSize < resultCount && resultCount < pageSize*2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下"+((this.resultCount-this.pageSize))+"条");
				nextBtnView.setVisibility(View.VISIBLE);

				nextBtnView.setWidth(windowWidth);
			} else {
				// On the second page of this short case only prev is shown, and its label carries
				// pageSize.
				prevBtnView.setVisibility(View.VISIBLE);
				
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上"+((this.pageSize))+"条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= pageSize*2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			boolean showPrev = false;
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
			} else {
				showPrev = true;
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上"+((this.pageSize))+"条");
			}
			boolean showNext = false;
			// The next button is hidden once the current page reaches resultCount, i.e. on the
			// last page.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
			} else {
				showNext = true;
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下"+((this.pageSize))+"条");
			}

			if (showPrev && showNext) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth  / 2);
			} else if (showPrev) {
				prevBtnView.setWidth(windowWidth);
			} else if (showNext) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}
	
    /**
     * Parses the JSON array of rows and lets the adapter build one view per row. The adapter gets
     * activityListener, so row clicks reach the worksheet branch. Parse errors are swallowed,
     * leaving the list box empty with the failure box hidden.
     */
    private void listResults(String _rs) {
		resultListBoxView.setVisibility(View.VISIBLE);
    	loadFailedBoxView.setVisibility(View.GONE);
    	
		try {
			JSONArray rs = new JSONArray(_rs);
			if (rs.length() == 0) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			} else {
				noResultsFoundBoxView.setVisibility(View.GONE);
	
				adapter = new JsonWorkSheetListAdapter(context, activityListener, rs, true);
				adapter.addViews();
				
				View convertView = null;
				List<View> items = adapter.getItems();
				if (items != null && items.size() > 0) {
					for (int i=0; i<items.size(); i++) {
						convertView = items.get(i);
						// Inserting at index i keeps the rows in the adapter's order.
						resultListBoxView.addView(convertView, i);
					}
				}
				// Posted so the scroll runs after the new rows are laid out, which returns each
				// new page to its top.
				resultListWrapperView.post(new Runnable() {
					public void run() {
						resultListWrapperView.scrollTo(0, 0);
					}
				});
			}
		} catch (Exception e) {}
    }
    
	//页面监听处理
	private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (R.id.backBtn == v.getId()) {
        		back();
        	} else if (R.id.prevBtn == v.getId()) {
        		// Clamped at 0: start 5 with pageSize 10 becomes 0 rather than -5.
        		start = Math.max(start-pageSize, 0);
        		
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				if (start+pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
        		
        		pageRequest();
        	} else if (R.id.nextBtn == v.getId()) {
        		// Capped at resultCount: start 30 with pageSize 10 and resultCount 35 gives 35,
        		// which hides next in the check below.
        		start = Math.min(start+pageSize, resultCount);
        		
				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
        		
        		pageRequest();
        	} else if (R.id.postBtn == v.getId() ||
        			R.id.postFirstBtn == v.getId()) {
            	// The header post button and the empty-state button both open the same
            	// add-feedback screen.
            	Intent intent = new Intent(MyFeedbacksActivity.this, AddFeedbackActivity.class);
            	startActivity(intent);
		    } else if (R.id.refreshBtn == v.getId()) {
		    	// Starts a fresh instance of this screen, whose onCreate runs the first load again
		    	// from start 0.
		    	Intent intent = new Intent(MyFeedbacksActivity.this, MyFeedbacksActivity.class);
		    	startActivity(intent);
        	} else if (R.id.closePopupItemHotWrapper == v.getId()) {
        		hotItemComfirmDialogView.cancel();
        	} else if (R.id.hot_opt1 == v.getId() ||
        			R.id.hot_opt2 == v.getId() ||
        			R.id.hot_opt3 == v.getId() ||
        			R.id.hot_opt4 == v.getId()) {
        		// The option type comes from the clicked view's tag.
        		String optType = v.getTag().toString();
        		
        		// The item id is read from the close wrapper's tag, set when the dialog opened,
        		// before the dialog is cancelled. optId and optType are stored on the activity
        		// before the payment window opens.
        		optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
        		MyFeedbacksActivity.this.optType = optType;
        		hotItemComfirmDialogView.cancel();
        		
        		popupPayWindow(null);
        	} else if (R.id.closePopupItemTopWrapper == v.getId()) {
        		topItemComfirmDialogView.cancel();
        	} else if (R.id.opt1 == v.getId() ||
        			R.id.opt2 == v.getId() ||
        			R.id.opt3 == v.getId() ||
        			R.id.opt4 == v.getId()) {
        		String optType = v.getTag().toString();
        		
        		// Same hand-off as the hot-item options, reading the id from the top-item dialog's
        		// close wrapper.
        		optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
        		MyFeedbacksActivity.this.optType = optType;
        		topItemComfirmDialogView.cancel();
        		
        		popupPayWindow(null);
        	} else if (R.id.worksheet == v.getId()) {
        		// A row's tag holds its item id, which is passed as the item_id extra to the
        		// detail screen.
        		String itemId = (String)v.getTag();
            	
            	Bundle extras = new Bundle();
            	extras.putString("item_id", itemId);
            	Intent intent = new Intent(MyFeedbacksActivity.this, MyFeedbackActivity.class);
            	intent.putExtras(extras);
            	startActivity(intent);
        	}
        }
	};
}
