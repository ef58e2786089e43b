/*
 * Shows the wallet balance and a paged list of transaction records for one of two account kinds,
 * chosen by the launching intent's "type" extra, and lets the user request a withdrawal. onCreate
 * wires the views and four handlers, then starts one thread that fetches the profile (balance) and
 * one that fetches the first page of records. Each worker thread wraps its web-service response
 * into a Message and sends it to a handler, and the handler updates the views. Scrolling to the
 * footer fetches the next page at an offset equal to the current record count and appends it to
 * the adapter's array; the shared loading, hasMore and itemCount fields stop repeated or needless
 * requests.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TransactionRecordListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人钱包
 */
public class MyWalletActivity extends ListActivityBase implements AbsListView.OnScrollListener
{
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView pageTitleView;
	private TextView payAccountBtnView;
	private TextView moneyValView;
	private TextView withdrawBtnView;
	private LinearLayout resultListLoadingBoxView;
	private ImageView refreshBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout noResultsFoundBoxView;
	private Button manageBtnView;
	private TextView withdrawHistoryView;
	
	private TransactionRecordListAdapter adapter;
	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler profileHandler;
	/**
	 * Total number of records the server reports for this account kind; set from RESULT_COUNT on
	 * every first-page load and compared against the loaded count and the next offset.
	 */
	private int itemCount = 0;
	/**
	 * Cleared once a later page returns fewer than TOP_10 records, which stops further loadMore
	 * requests.
	 */
	private boolean hasMore = true;
	/**
	 * Balance text from the profile response; it stays "0" until displayUserInfo finds a matching
	 * field, so withdrawal is refused before the profile arrives.
	 */
	String balance = "0";
	
	// 加载更多 
    private View loadMoreView;
    /**
     * True while a next-page request is in flight; set by the scroll listener and reset by
     * moreResultsHandler when the response arrives.
     */
    private boolean loading = false;
    private ListView listViewView;
    /**
     * Adapter position of the last visible row as computed in onScroll, including the footer row.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
	
	private Handler withdrawHandler;
	private String type;
	/**
	 * Server-side account kind sent as "type" in list requests and as "tx_type" in withdrawals; it
	 * stays null when the "type" extra is neither TASK nor "tx".
	 */
	private String txType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_wallet);
		
		final Intent intent = getIntent();
		if (intent != null) 
		{
			type = Utils.toStringValue(intent.getStringExtra("type"), null);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// The same "type" value later selects which profile field displayUserInfo reads as the
		// balance.
		if (AppConst.TASK.equalsIgnoreCase(type))
		{
			pageTitleView.setText(getString(R.string.my_fee_yes));
			txType = AppConst.EARNING;
		}
		else if ("tx".equalsIgnoreCase(type))
		{
			pageTitleView.setText(getString(R.string.my_tx_yes));
			txType = AppConst.TX_BALANCE;
		}
		payAccountBtnView = (TextView) findViewById(R.id.payAccountBtn);
		payAccountBtnView.setOnClickListener(activityListener);
		moneyValView = (TextView) findViewById(R.id.moneyVal);
		withdrawBtnView = (TextView) findViewById(R.id.withdrawBtn);
		withdrawBtnView.setOnClickListener(activityListener);
		
		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		withdrawHistoryView = (TextView) findViewById(R.id.withdrawHistory);
		withdrawHistoryView.setOnClickListener(activityListener);
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		manageBtnView = (Button) findViewById(R.id.manageBtn);
		manageBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		
		listViewView = getListView();
		
		// 加载更多
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        // The footer is added before any adapter is set and stays in the list; only its visibility
        // changes after that.
        final Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
		
		// Handles the first-page response, both at startup and after the refresh button, so it
		// always hides the full-screen loading box first.
		respHandler = new MessageHandler()
		{
			public void handleMessage(Message msg) 
			{
				resultListLoadingBoxView.setVisibility(View.GONE);
				
				try
				{
					final int respCode = msg.what;
					final Bundle bundle = msg.getData();
					
					if (respCode == LesConst.YES)
					{
						// On success, readResults replaces the adapter and resets itemCount.
						readResults(bundle);
					}
					else
					{
						// If the request fails and no logged-in user name is returned, a
						// connection error is shown. If a name is present, the login window is shown.
						final String userName = bundle.getString(LesConst.LOGGED_IN);
						if (Utils.isNullOrEmpty(userName))
						{
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						}
						popupLoginWindow(null);
					}
				}
				catch (Exception e)
				{
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		moreResultsHandler = new MessageHandler()
		{
			public void handleMessage(Message msg) 
			{
				try
				{
					// The footer is hidden and loading is cleared before the response code is
					// checked, so a failed page still lets the next scroll retry.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					final int respCode = msg.what;
					final Bundle bundle = msg.getData();
					
					if (respCode == LesConst.YES)
					{
						final String resultList = bundle.getString(AppConst.RESULT_LIST);
						
						if (!Utils.isNullOrEmpty(resultList))
						{
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							// Keeps the user near where they were after rows are appended, e.g.
							// visibleLastIndex 10 with 8 visible rows selects position 4.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}
					else
					{
						final String userName = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(userName))
						{
							popupLoginWindow(null);
						}
						else
						{
							final String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500))
							{
								Toast.makeText(MyWalletActivity.this, error500, Toast.LENGTH_SHORT).show();	
								return;
							}
							
							Toast.makeText(MyWalletActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch (Exception e)
				{
					Toast.makeText(MyWalletActivity.this, getResources().getString(R.string.DATA_UNLOADED), 
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Acts only when the response code is YES; inside that branch, an empty "user_info" is
		// reported as error 500, error 404 or a connection failure, in that order of preference.
		profileHandler = new MessageHandler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				try
				{
					int respCode = msg.what;
					Bundle respData = msg.getData();
					
					if (LesConst.YES == respCode)
					{
						String profile = respData.getString("user_info");
						
						if (!Utils.isNullOrEmpty(profile))
						{
							displayUserInfo(profile);
						}
						else
						{
							String error404 = respData.getString(LesConst.ERROR_404);
							String error500 = respData.getString(LesConst.ERROR_500);
							
							if (!Utils.isNullOrEmpty(error500))
							{
								// Error 500 goes to the full-screen failure box, while error 404
								// only raises a toast.
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(error500);
							}
							else if (!Utils.isNullOrEmpty(error404))
							{
								Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
							}
							else
							{
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							}
						}
					}
				}
				catch (Exception e)
				{
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		withdrawHandler = new MessageHandler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				final int respCode = msg.what;

				try
				{
					// On success the balance shown becomes zero and the withdraw button is greyed
					// and made unclickable, so a second request cannot be sent from this screen.
					if (respCode == LesConst.YES)
					{
						Toast.makeText(context, getString(R.string.ACTION_SUCCEED_N_WAIT), Toast.LENGTH_SHORT).show();
						
						moneyValView.setText(getString(R.string.zero));
						withdrawBtnView.setBackground(getResources().getDrawable(R.drawable.border_lighter_gray_radius));
						withdrawBtnView.setClickable(false);
					}
					else
					{
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e)
				{
					Toast.makeText(context, getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The profile and first-page requests run in parallel; their handlers touch different
		// views, apart from the shared failure box.
		new PullProfileThread().start();
		new PullThread().start();
	}
	
	View.OnClickListener activityListener = new View.OnClickListener()
	{
		public void onClick(View view) 
		{
			if (R.id.backBtn == view.getId())
			{
				back();
			}
			else if (R.id.withdrawBtn == view.getId())
			{
				// Requires the stored balance text to parse to at least 5 before posting; a
				// balance of 4.99 shows a toast and sends nothing.
				if (Utils.toDoubleValue(balance) < 5)
				{
					Toast.makeText(context, getResources().getString(R.string.withdraw_forbidden2), Toast.LENGTH_SHORT).show();
					return;
				}
				
				postWithdrawData();
			}
			else if (R.id.withdrawHistory == view.getId())
			{
				final Bundle extras = new Bundle();
				// The history screen gets the account kind prefixed with "withdraw", so it lists
				// withdrawals for the same kind as this wallet.
				extras.putString("tx_type", "withdraw" + txType);
				final Intent intent = new Intent(context, MyTransactionRecordsActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			}
			else if (R.id.manageBtn == view.getId())
			{
				final Intent intent = new Intent(context, MyProductsActivity.class);
				startActivity(intent);
			}
			else if (R.id.refreshBtn == view.getId())
			{
				// Reloads from offset 0 through PullThread, so the result arrives at respHandler
				// and replaces the whole list.
				loadFailedBoxView.setVisibility(View.GONE);
				resultListLoadingBoxView.setVisibility(View.VISIBLE);
				new PullThread().start();
			}
			else if (R.id.payAccountBtn == view.getId())
			{
				final Intent intent = new Intent(context, PayAccountSettingsActivity.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * 发送提现请求
	 */
	private void postWithdrawData()
	{
		Map<String, String> params = new HashMap<String, String>();
		// The map is read inside the worker thread below, so it must not be reassigned after this
		// point.
		params.put("tx_type", txType);
		
		new Thread()
    	{
    		public void run()
    		{
		    	// The blocking network call runs off the UI thread; only the wrapped Message
		    	// reaches withdrawHandler.
		    	String response = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + 
		    			"/profile/addwithdrawnotice");
		    	
				Message respMsg = new Message();
				MsgWrapper.wrap(response, respMsg);
				withdrawHandler.sendMessage(respMsg);
    		}
    	}.start();
	}

	/**
	 * 拉取用户信息
	 */
	class PullProfileThread extends Thread
	{
		public void run()
		{
			Message msg = new Message();
			pullProfileData(msg);
			profileHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 拉取用户信息
	 * @param msg
	 */
	private void pullProfileData(Message msg)
	{
		try
		{
			// The previous login time is read before being overwritten with the current time, so
			// the request carries the earlier value, and only when one was stored.
			final String lastLoginTime = Utils.readFile("last_login.together.ini");
			
			Utils.saveFile("last_login.together.ini", Utils.getCurrentTime());
			Map<String, String> params = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(lastLoginTime))
			{
				params.put("last_login", lastLoginTime);
			}
			
			String response = new RequestWS().request(
					context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			
			// If any step throws, the exception is printed and msg is sent unchanged, so
			// profileHandler sees whatever default code an empty Message carries.
			MsgWrapper.wrap(response, msg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示用户信息
	 * @param profile
	 */
	private void displayUserInfo(String profile)
	{
		try
		{
			JSONObject profileObj = new JSONObject(profile);
			// When the type matches neither branch, balance keeps its previous value, which is
			// still displayed.
			if (AppConst.TASK.equalsIgnoreCase(type))
			{
				balance = profileObj.getString("my_earnings");
			}
			else if ("tx".equalsIgnoreCase(type))
			{
				balance = profileObj.getString("my_tx_balance");
			}
			moneyValView.setText(balance);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 拉取服务端数据
	 */
	class PullThread extends Thread
	{
    	public void run()
    	{
    		Message msg = new Message();
    		pullData(msg, 0);
			respHandler.sendMessage(msg);
    	}
	}
	
	/**
	 * 向服务端请求数据
	 */
	private void pullData(Message msg, int start)
	{
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			// "s" is the zero-based offset and "l" the page size of TOP_10, so the second page of
			// a full first page starts at s=10.
			params.put("type", txType);
			params.put("s", start + "");
			params.put("l", LesConst.TOP_10 + "");
			
			String response = new RequestWS().request(
					context, params, LesConst.WEB_SERVICE_ROOT + "/profile/mytransactionrecords");
			
			// As in pullProfileData, a failure leaves msg unwrapped and it is still sent to the
			// caller's handler.
			MsgWrapper.wrap(response, msg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取结果
	 * @param bundle
	 */
	private void readResults(Bundle bundle)
	{
		// itemCount is reset from every first-page response, which also makes the scroll
		// listener's offset check use the latest server total.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		
		// Clears the old adapter's rows before a reload, so an empty reload does not leave stale
		// records visible.
		if (adapter != null) adapter.setItemArr(new JSONArray());
		String resultList = bundle.getString(AppConst.RESULT_LIST);
				
		if (Utils.isNullOrEmpty(resultList))
		{
			loadFailedBoxView.setVisibility(View.GONE);
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		}
		else
		{
			listResults(resultList);
		}
		
		// Hides the footer when nothing was listed or when the first page already holds every
		// record, e.g. 7 records with a total of 7.
		if (adapter == null || adapter.getCount() >= itemCount)
		{
			loadMoreView.setVisibility(View.GONE);
		}
	}
	
	private void listResults(String resultList)
	{
		// A new adapter replaces the old one on every first-page load rather than being refilled.
		initAdapter(resultList);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Resets the scroll position so a reload starts from the top.
		listViewView.scrollTo(0, 0);
	}
	
	private void initAdapter(String resultList)
	{
		JSONArray resultListArr = null;
		
		try
		{
			if (resultList != null)
			{
				resultListArr = new JSONArray(resultList);
			}
			
			// An empty array shows the no-results box, but the adapter is still built, with a null
			// array when resultList was null.
			if (resultListArr == null || resultListArr.length() == 0)
			{
				loadFailedBoxView.setVisibility(View.GONE);
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			}
			
			adapter = new TransactionRecordListAdapter(context, 
					R.layout.transaction_record_item, resultListArr, activityListener);
		}
		catch(Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void listMoreItems(String resultList)
	{
		JSONArray resultListArr;
		
		try 
		{
			resultListArr = new JSONArray(resultList); 
			// New rows are appended to the adapter's own array in place, so the adapter sees them
			// without being rebuilt.
			JSONArray dataArr = adapter.getItemArr();
			
			for (int i = 0; i < resultListArr.length(); i++)
			{
				JSONObject itemObj = resultListArr.getJSONObject(i);
				dataArr.put(itemObj);
			}
			
			adapter.notifyDataSetChanged();
			
			// A short page marks the end of the data; for example, 3 records when TOP_10 is
			// requested means no further requests.
			if (resultListArr.length() < LesConst.TOP_10) 
			{
				hasMore = false;
			}
		}
		catch (Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
     * 滑动监听
     */
	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) 
	{
		// Only records the visible window; loading is triggered later, when scrolling stops.
		this.visibleItemCount = visibleItemCount;
	    // For example, 8 rows visible from position 5 give a last visible index of 12.
	    visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// no results loaded yet
		if (adapter == null)
		{
			return;
		}
		
		// With the footer placed after the records, lastIndex equals the record count and is the
		// footer's position, e.g. 10 records put the footer at 10.
		int itemsLastIndex = adapter.getCount() - 1;
        int lastIndex = itemsLastIndex + 1;
        
        // Loads only once scrolling has stopped with the footer as the last visible row and no
        // request in flight; lastIndex doubles as the next page's offset.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex
                && !loading)
        {
            loadMore(lastIndex);
            loading = true;
        }
	}
	
	/**
     * 上拉加载
     * @param start
     */
    public void loadMore(int start)
    {
    	// Requests only while the offset is below the server total and no short page has been
    	// seen; otherwise it just clears the loading flag.
    	if (start < itemCount && hasMore)
    	{
	    	loadMoreView.setVisibility(View.VISIBLE);
	    	
	        new Thread()
	    	{
	    		public void run()
	    		{
	        		Message msg = new Message();
	    			// start is the record count captured when scrolling stopped; the response goes
	    			// to moreResultsHandler, which appends it.
	    			pullData(msg, start);
	    			moreResultsHandler.sendMessage(msg);
	    		}
	    	}.start();
    	}
    	else loading = false;
    }
}
