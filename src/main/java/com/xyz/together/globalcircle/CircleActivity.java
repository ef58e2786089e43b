/*
 * Shows one circle's header and a paged two-column item list, and runs the flow for joining the
 * circle, including paid joins through Alipay or WeChat Pay. onCreate reads circle_id, key and
 * sort from the intent and starts two background fetches: a prepay request that yields a pay id,
 * and the first page from SearchCircleWS. Each background thread wraps its reply with MsgWrapper
 * and sends it to one of the Handler fields assigned in onCreate, whose handleMessage updates
 * views and shared state. printCircleInfo sets needPay, joinPrice and profileJoined, and later
 * clicks, payments and paging read these fields. A confirmed payment, or a join that needs no
 * payment, calls joinCircle, whose success reloads the page after one second.
 */
package com.xyz.together.globalcircle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.xyz.adapter.JsonColsProductListAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.circle.JoinPublicCircleWS;
import com.xyz.together.webservice.endpoint.circle.SearchCircleWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own ListView's scrolling so that stopping with the load-more footer in view
 * requests the next page.
 */
public class CircleActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	/**
	 * Held so that anonymous listeners, worker threads and dialogs can reach the activity as a
	 * Context.
	 */
	private final Context context = this;

	private ImageView backBtnView;
	private TextView pageTitleView;
	private EditText searchInpView;
	private LinearLayout searchBtnBoxView;

	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private LinearLayout circleItemView;
	private ImageView circlePhotoView;
	private TextView circleNameView;
	private TextView itemCountView;
	private TextView memberCountView;
	private TextView joinCircleView;
	private TextView joinedTagView;
	
	private JsonColsProductListAdapter adapter;

	/**
	 * circleId, keyword and sort come from the intent and go into every SearchCircleWS request and
	 * into the intents that reopen this screen.
	 */
	private String circleId = null;
	private String keyword = null;
	private String sort = null;
	private String circleIcon = null;
	/**
	 * Total item count from the circle header; loadMore makes no request once the skip reaches it.
	 */
	private int circleItemCount = 0;
	/**
	 * Set from the first-page reply before printCircleInfo runs; a value of 1 waives the join
	 * price.
	 */
	private int userVerified = 0;

	private LinearLayout resultsEmptyBoxView;
	
	private LinearLayout profileResultBoxView;
	private TextView profileResultView;
	private Button joinNowView;
	
	private TextView addItemView;

	private View loadMoreView;
	private ListView listViewView;
	/**
	 * Updated by onScroll as the adapter position of the last visible row, which can be the footer
	 * row.
	 */
	private int visibleLastIndex   = 0;
	private int visibleItemCount;

	/**
	 * Starts true and is cleared only by printCircleInfo, so a join click before the header has
	 * loaded opens the pay window.
	 */
	private boolean needPay = true;
    /**
     * The pay id returned by the prepay request; wechatpayClicked refuses to start until it is
     * set.
     */
    private String initialPayId = null;
	/**
	 * True while a WeChat Pay poll is queued or in flight, so a second click does not start a
	 * parallel poll chain.
	 */
	private boolean wechatpayScanning = false;
	/**
	 * msg.what codes for alipayHandler: SDK_PAY_FLAG follows PayTask.pay, and SDK_CHECK_FLAG only
	 * shows a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * With a 2 second delay before each repeat poll, 150 repeats cover roughly five minutes plus
	 * request time.
	 */
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * Static; each count is reset to zero when its kind of payment starts. Once it reaches the
	 * limit, no further polls start.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
	/**
	 * Runs each single poll of the Alipay or WeChat Pay notice service.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	/**
	 * Set by alipaySigned from the signing reply, then sent with every Alipay poll.
	 */
	public String paymentId = "";
	/**
	 * Sent as the order subject in the map that is passed to the Alipay signing service.
	 */
	public String subject = "加入群聊";
	/**
	 * Raw join_price text from the header; used as the amount in both payment flows and in the
	 * join button label.
	 */
	public String joinPrice = "";
	/**
	 * 0 means the user has not joined; in that case the item list stays hidden and the join
	 * controls are shown.
	 */
	int profileJoined = 0;

	/**
	 * Created on first use and then reused for every later popup.
	 */
	CommonDialog joinCircleComfirmDialogView;

	/**
	 * hasMore is cleared once a page returns fewer than TOP_20 items, and loading blocks a second
	 * page request while one is in flight.
	 */
	private boolean hasMore = true;
	private boolean loading = false;

	private Handler prepayRespHandler, respHandler, alipayHandler, alipaySignHandler, alipayRespHandler, wechatpayRespHandler, moreItemsHandler, joinCircleHandler;

	/**
	 * Shared by the header controls and the adapter's row views, and dispatches on the clicked
	 * view's id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}

			else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				try {
	            	// The adapter stores each item's JSONObject in the view tag; any exception is
	            	// swallowed, so a missing or wrong tag makes the click do nothing.
	            	JSONObject item = (JSONObject) v.getTag();
					goToProduct(item);
				} catch (Exception e) {}
			}

			else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				// These views carry the poster's user id as their tag.
				String posterId = v.getTag().toString();
				Bundle bundle=new Bundle();
	        	bundle.putString("user_id", posterId);
	        	Intent intent = new Intent(context, UserHomeActivity.class);
	        	intent.putExtras(bundle);
	        	startActivity(intent);
			}

			else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}

				// The tag holds the like state as a prefix on the item id. For example, "on123"
				// gives itemId "123": it counts as liked, so the count drops by one and the tag
				// becomes "off123".
				String tg = v.getTag().toString();
				String itemId = tg.replace("on", "").replace("off", "");
				// The count view's id depends on whether the row is a single item or the left or
				// right column, so each id is tried in the icon's parent.
				TextView target1 = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount);
				if (null == target1) {
					target1 = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount0);
				}
				if (null == target1) {
					target1 = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount1);
				}
				// The count and icon change locally before favPro is called, so the screen
				// reflects the new state straight away.
				int num = Utils.toIntValue(target1.getText());
				if (tg.startsWith("on")) {
					target1.setText(""+(--num));
					ImageView target2 = (ImageView) v;
					target2.setImageResource(R.drawable.ilike_off);
					target2.setTag("off" + itemId);
					target1.setTextColor(context.getResources().getColor(R.color.middle_grey));
				} else {
					target1.setText(""+(++num));
					ImageView target2 = (ImageView) v;
					target2.setImageResource(R.drawable.ilike_on);
					target2.setTag("on" + itemId);
					target1.setTextColor(context.getResources().getColor(R.color.red_letter));
				}

				favPro(itemId);
			}

			else if (R.id.searchBtnBox == v.getId()) {
				// A search opens a new instance of this activity with the same circle and sort
				// plus the typed keyword; an empty keyword opens nothing.
				Bundle bundle = new Bundle();

				bundle.putString("circle_id", circleId);

				keyword = searchInpView.getText().toString();
				if (Utils.isNullOrEmpty(keyword)) {
					return;
				} else {
					bundle.putString("key", keyword);
				}

				if (!Utils.isNullOrEmpty(sort)) {
					bundle.putString("sort", sort);
				}

				Intent intent = new Intent(CircleActivity.this, CircleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
			else if (R.id.joinBtn == v.getId() || R.id.joinNow == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// Whether to pay is decided by needPay, which printCircleInfo derives from the
					// price and userVerified.
					if (needPay) {
						popupPayWindow(null);
					} else {
						joinCircle();
					}
				} else {
					popupLoginWindow(null);
				}
			}
			
			else if (R.id.addItem == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", circleId);
					bundle.putString("circle_name", circleNameView.getText().toString());

					Intent intent = new Intent(CircleActivity.this, AddProductActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}

			else if (R.id.refreshBtn == v.getId()) {
				// Unlike search, refresh also accepts an empty keyword and reopens the unfiltered
				// circle; this instance is not finished, so it stays on the back stack.
				Bundle bundle = new Bundle();
				
				bundle.putString("circle_id", circleId);
				
				keyword = searchInpView.getText().toString();
				if (!Utils.isNullOrEmpty(keyword)) {
					bundle.putString("key", keyword);
				}
				
				if (!Utils.isNullOrEmpty(sort)) {
					bundle.putString("sort", sort);
				}
				
				Intent intent = new Intent(CircleActivity.this, CircleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Depending on the row layout, the adapter tags each row either with a ProductItemListHolder,
	 * whose item is used, or with the item JSONObject itself.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
			JSONObject item = null;
            if (v.getTag() instanceof ProductItemListHolder) {
		        ProductItemListHolder holderItem = (ProductItemListHolder) v.getTag();
		        item = holderItem.item;
			} else {
				item = (JSONObject) v.getTag();
			}
            
            goToProduct(item);
		}
	};

	/**
	 * Called when Alipay is chosen in the pay window.
	 */
	@Override
    public void alipayClicked() {
		alipay();
	}

	@Override
    public void wechatpayClicked() {
		// The WeChat Pay page needs the prepay id, and until prepayRespHandler stores it the user
		// only sees a toast.
		if (Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(CircleActivity.this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}

    	// The payment page URL carries the amount, the payer's user id and the prepay id. The page
    	// opens in WebPageActivity while this activity polls the server for the result.
    	String wechatpayWebPath = getResources().getString(R.string.wechat_pay_web_link) + "?ta=" + joinPrice
    			+ "&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
    	wechatpayWebPath += "&pay_type=addvalue";
		
		Bundle bundle = new Bundle();
		bundle.putString("url", wechatpayWebPath);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
    	Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(bundle);
    	startActivity(intent);
    	
    	// Resetting the counter gives a repeat click a fresh 150 polls; if a chain is already
    	// running, it continues with the reset count and no new chain starts.
    	wechatpayRespCheckedTimes = 0;
    	if (!wechatpayScanning) {
    		wechatpayScanning = true;
    		scanWechatpay();
    	}
    }
	
	/**
	 * Sends one WeChat Pay notice request on the pool and delivers the wrapped reply to
	 * wechatpayRespHandler, which decides whether to poll again.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    CheckoutWechatpaySynNoticeWS wse = new CheckoutWechatpaySynNoticeWS();
                    String wcs = wse.request(context, initialPayId);

                    Message msg = new Message();
                    MsgWrapper.wrap(wcs, msg);
                    wechatpayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
	}
	
	/**
	 * Schedules the next poll 2 seconds later. The counter rises as soon as the poll is scheduled,
	 * before that poll runs.
	 */
	private void rescanWechatpay() {
		wechatpayScanning = true;
		new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
    			scanWechatpay();
            }
        }, 2000);

		wechatpayRespCheckedTimes++;
	}

	/**
	 * Fetches the prepay reply off the main thread and hands it to prepayRespHandler, which stores
	 * pay_id.
	 */
	class PullPrepayThread extends Thread {
		@Override
        public void run() {
        	Message msg = new Message();
        	pullPrepayData(msg);
			prepayRespHandler.sendMessage(msg);
		}
	}

    /**
     * Posts an empty parameter map to the prepay endpoint. If the request throws, msg is sent as
     * created, with nothing filled in by MsgWrapper.
     */
    private void pullPrepayData(Message msg) {
    	try {
			Map<String,String> params = new HashMap<String,String>();
	        String wcs = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/prepay");
	
	        MsgWrapper.wrap(wcs, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Reads the launch extras, binds views and listeners, then assigns the handlers and starts the
	 * prepay and first-page threads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle);

		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras become null, and null leaves out keyword or sort in the search
			// request.
			circleId = Utils.toStringValue(intent.getStringExtra("circle_id"), null);
            keyword = Utils.toStringValue(intent.getStringExtra("key"), null);
            sort = Utils.toStringValue(intent.getStringExtra("sort"), null);
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);

		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		if (keyword != null) {
			searchInpView.setText(keyword);
		}
		
		addItemView = (TextView) findViewById(R.id.addItem);
		addItemView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		circleItemView = (LinearLayout) findViewById(R.id.circleItem);
		circlePhotoView = (ImageView) findViewById(R.id.circlePhoto);
		circleNameView = (TextView) findViewById(R.id.circleName);
		itemCountView = (TextView) findViewById(R.id.itemCount);
		memberCountView = (TextView) findViewById(R.id.memberCount);
		joinedTagView = (TextView) findViewById(R.id.joinedTag);
		joinCircleView = (TextView) findViewById(R.id.joinBtn);
		joinCircleView.setOnClickListener(activityListener);

		resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);

		profileResultBoxView = (LinearLayout) findViewById(R.id.profileResultBox);
		profileResultView = (TextView) findViewById(R.id.profileResult);
		joinNowView = (Button) findViewById(R.id.joinNow);
		joinNowView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();

		// The footer is added before any adapter is set, which older ListView versions require.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		/* prepare for payment */
        prepayRespHandler = new MessageHandler() {
        	@Override
            public void handleMessage(Message msg) {
        		try {
        			int result = msg.what;
        			Bundle bundle = msg.getData();
        			if (result == LesConst.YES) {
        				initialPayId = bundle.getString("pay_id");
        			} else {
        				String errorMsg = bundle.getString(LesConst.ERROR_500);
        				if (!Utils.isNullOrEmpty(errorMsg)) {
        					Toast.makeText(CircleActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        				} else {
        					new AlertDialog.Builder(context).setTitle("警告").setMessage("本次连接不可用，请重新加载")
		        				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    	        			public void onClick(DialogInterface d, int i) {
		    	        				finish();
		    	        			}
		    	        		}).show();
        				}
        			}
        		} catch (Exception e) {
        			new AlertDialog.Builder(context).setTitle("警告").setMessage("本次数据加载失败，请重新加载")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface d, int i) {
	        				finish();
	        			}
	        		}).show();
        		}
        	}
        };
		// Started only after prepayRespHandler is assigned, because the thread sends its reply to
		// that field.
		PullPrepayThread prepayThread = new PullPrepayThread();
		prepayThread.start();

		/* first screen data */
        respHandler = new MessageHandler() {
        	@Override
            public void handleMessage(Message msg) {
        		try {
	                dataLoadingBoxView.setVisibility(View.GONE);

	                int result = msg.what;
				    Bundle bundle = msg.getData();
				    if (result == LesConst.YES) {
				    	String item = bundle.getString("item");
				    	if (item == null) {
				    		loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
				    		loadFailedBoxView.setVisibility(View.VISIBLE);
				    		return;
				    	}
				    	
				    	// Must be set before printCircleInfo, which reads it to decide needPay.
				    	userVerified = Utils.toIntValue(bundle.getString("user_verified"), 0);
				    	printCircleInfo(item);
				    	
				    	String proList = bundle.getString(AppConst.RESULT_LIST);
				    	// An empty list ends here with no adapter set; onScrollStateChanged then
				    	// pages nothing.
				    	if (Utils.isNullOrEmpty(proList)) {
				    		resultsEmptyBoxView.setVisibility(View.VISIBLE);
				    		return;
				    	}

				    	initAdapter(proList);
				    	setListAdapter(adapter);
					    adapter.notifyDataSetChanged();
				    } else {
				    	loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
		        		loadFailedBoxView.setVisibility(View.VISIBLE);
				    }
        		} catch (Exception e) {
        			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
	        		loadFailedBoxView.setVisibility(View.VISIBLE);
        		}
        	}
        };
		// Started after respHandler is assigned. The handlers assigned below are reached only
		// through later clicks, payments or paging.
		PullThread thread = new PullThread();
		thread.start();

        // SDK_PAY_FLAG starts polling the server whatever result string PayTask returned, so
        // payment is judged only by the server notice.
        alipayHandler = new MessageHandler() {
        	@Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
	                    case SDK_PAY_FLAG: {
	                        scanAlipay();
	                        break;
	                    } case SDK_CHECK_FLAG: {
	                        Toast.makeText(CircleActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
	                        break;
	                    } default:
	                        break;
                    }
                } catch (Exception e) {}
            }
        };
        
        // A successful signing reply goes to alipaySigned, which launches PayTask; any other reply
        // only shows a toast.
        alipaySignHandler = new MessageHandler() {
        	@Override
            public void handleMessage(Message msg) {
        		try {
	        		int result = msg.what;
	    			Bundle bundle = msg.getData();
	    			if (result == LesConst.YES) {
	    				alipaySigned(bundle);
	    			} else {
	    				Toast.makeText(CircleActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
	    			}
        		} catch (Exception e) {}
            }
        };

        // An empty payment field or a failed reply polls again until the counter reaches the
        // limit, and after that polling stops with no message. A non-empty payment field is
        // checked before the join.
        alipayRespHandler = new MessageHandler() {
        	@Override
            public void handleMessage(Message msg) {
	        	try {
	        		int result = msg.what;
	        		Bundle bundle = msg.getData();
	        		if (result == LesConst.YES) {
	        			String payInfo = bundle.getString("payment");
	        			if (Utils.isNullOrEmpty(payInfo)) {
	        				if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
	        					rescanAlipay();
	        				}
	        			} else {
	        				String[] payInfos = payInfo.split(LesConst.VALUE_SP);
	        				// Fields 1 and 3 of the split payment text must match. A mismatch
	        				// shows a dialog that closes the activity, and fewer than four fields
	        				// throws, which the catch below turns into another poll.
	        				if (!payInfos[1].equals(payInfos[3])) {
	        					new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
	    		        			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    		        			public void onClick(DialogInterface d, int i) {
	    		        				finish();
	    		        			}
	    		        		}).show();
	    		        		return;
	        				}
	        				joinCircle();
	        			}
	        		} else if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
	    				rescanAlipay();
	    			}
	        	} catch (Exception e) {
	        		if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
	    				rescanAlipay();
	    			}
	        	}
        	}
        };
        
        // Follows the same rules as the Alipay handler. The scanning flag is cleared first because
        // this poll has finished, and rescanWechatpay sets it again.
        wechatpayRespHandler = new MessageHandler() {
        	@Override
            public void handleMessage(Message msg) {
	        	wechatpayScanning = false;
	        	try {
	        		int result = msg.what;
	        		Bundle bundle = msg.getData();
	        		if (result == LesConst.YES) {
	        			String payInfo = bundle.getString("payment");
	        			if (Utils.isNullOrEmpty(payInfo)) {
	        				if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
	        					rescanWechatpay();
	        				}
	        			} else {
	        				String[] payInfos = payInfo.split(LesConst.VALUE_SP);
	        				if (!payInfos[1].equals(payInfos[3])) {
	        					new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
	    		        			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    		        			public void onClick(DialogInterface d, int i) {
	    		        				finish();
	    		        			}
	    		        		}).show();
	    		        		return;
	        				}
	        				Toast.makeText(CircleActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
	        				joinCircle();
	        			}
	        		} else if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
	        			rescanWechatpay();
					}
	        	} catch (Exception e) {
	        		if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
	        			rescanWechatpay();
					}
	        	}
        	}
        };

		// Hides the footer and clears loading for every reply. An empty page only shows a toast.
		moreItemsHandler = new MessageHandler() {
        	@Override
            public void handleMessage(Message msg) {
        		try {
	        		loadMoreView.setVisibility(View.GONE);
	        		loading = false;
	
	                int result = msg.what;
	        		Bundle bundle = msg.getData();
	                if (result == LesConst.YES) {
	            		String proList = bundle.getString(AppConst.RESULT_LIST);
	            		if (!Utils.isNullOrEmpty(proList)) {
		            		listItems(proList);
					        adapter.notifyDataSetChanged();
		            		// Keeps the view near its previous position. For example, a last
		            		// visible index of 20 with 6 rows visible selects row 16.
		            		listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
	            		} else {
	            			Toast.makeText(CircleActivity.this, getResources().getString(R.string.NO_MORE), Toast.LENGTH_SHORT).show();
	            		}
	            	}
        		} catch (Exception e) {
        			Toast.makeText(CircleActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
        		}
        	}
        };

		// On success it shows a toast and calls reloadPage one second later, so the page is
		// rebuilt with the new membership state.
		joinCircleHandler = new MessageHandler() {
			@Override
            public void handleMessage(Message msg) {
                try {
                    int result = msg.what;
        		    Bundle bundle = msg.getData();
        		    if (result == LesConst.YES) {
                        Toast.makeText(CircleActivity.this, getResources().getString(R.string.JOINED), Toast.LENGTH_SHORT).show();
        		    	new Handler().postDelayed(new Runnable(){
        	                @Override
        					public void run() {
        	                	reloadPage();
        	                }
        		    	}, 1000);
                    } else {
                    	Toast.makeText(CircleActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
        		    }
                } catch (Exception e) {
                	Toast.makeText(CircleActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
                }
                
                return;
            }
		};
	}

	/**
	 * Fetches the first page, with skip 0, and delivers it to respHandler.
	 */
	class PullThread extends Thread {
		@Override
        public void run() {
        	Message msg = new Message();
        	pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

    /**
     * Requests one page of up to TOP_20 items, starting at skip, with the current circle, keyword
     * and sort. If the request throws, msg is left as created.
     */
    private void pullData(Message msg, int skip) {
    	try {
	        String wcs = new SearchCircleWS().request(context, circleId, keyword, sort, skip, LesConst.TOP_20);
	
	        MsgWrapper.wrap(wcs, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Everything sits in one try, so a missing or mistyped key stops the method at that point, and
     * any fields after it keep their defaults. For example, a missing circle_icon leaves needPay
     * true.
     */
    private void printCircleInfo(String item) {
    	circleItemView.setVisibility(View.VISIBLE);
    	
    	try {
    		JSONObject json = new JSONObject(item);

    		String circle_name = json.getString("name");
    		
    		pageTitleView.setText(circle_name);
            
    		circleNameView.setText(circle_name);
    		
    		circleIcon = json.getString("circle_icon");
    		if (!Utils.isNullOrEmpty(circleIcon)) {
    			try {
    				Glide.with(context).load(circleIcon).into(circlePhotoView);
    			} catch (Exception e) {}
    		}
            
            String item_count = Utils.toStringValue(json.get("item_count"));
			itemCountView.setText(item_count + " 个" + getResources().getString(R.string.item_list));
			circleItemCount = Utils.toIntValue(item_count);

			String member_count = Utils.toStringValue(json.get("member_count"));
			memberCountView.setText(member_count + " 位" + getResources().getString(R.string.set_members));

			joinPrice = Utils.toStringValue(json.get("join_price"));
			// A price of "0" or a verified user makes the join free. For example, "9.9" with
			// userVerified 0 keeps needPay true.
			if (Utils.toDoubleValue(joinPrice, 0.0) <= 0.0 || userVerified == 1) {
				needPay = false;
			}

			// Switches between the join controls, for non-members, and the item list plus the add
			// button, for members.
			profileJoined = Utils.toIntValue(json.get("profile_joined"), 0);
			if (profileJoined == 0) {
				joinCircleView.setVisibility(View.VISIBLE);
				profileResultBoxView.setVisibility(View.VISIBLE);
				resultListBoxView.setVisibility(View.GONE);
			} else {
				profileResultBoxView.setVisibility(View.GONE);
				resultListBoxView.setVisibility(View.VISIBLE);
				joinedTagView.setVisibility(View.VISIBLE);
				addItemView.setVisibility(View.VISIBLE);
			}

			// Appends the price to the button's current text, so each call adds it again.
			joinNowView.setText(joinNowView.getText() + "（支付￥" + joinPrice + "）");
			joinCircleView.setOnClickListener(activityListener);
    	} catch (Exception e) {}
    }
	
	/**
	 * Builds the two-column adapter from the first page. If the JSON does not parse, adapter keeps
	 * its previous value.
	 */
	private void initAdapter(String json) {
		if (Utils.isNullOrEmpty(json)) {
			return;
		}
		
		try {
			JSONArray arr = new JSONArray(json);
			adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, arr, activityListener, rootActivityListener);
		} catch (Exception e) {}

		// Keeps the list hidden for non-members even when items arrived.
		if (profileJoined == 0) {
			resultListBoxView.setVisibility(View.GONE);
		}
	}

    /**
     * Appends a later page to the adapter's existing array. A page shorter than TOP_20 ends
     * paging; for example, pages of 20 and then 7 set hasMore false.
     */
    private void listItems(String json) {
		if (Utils.isNullOrEmpty(json)) {
			return;
		}

		if (profileJoined == 0) {
			resultListBoxView.setVisibility(View.GONE);
		}

		try {
			JSONArray arrayList = new JSONArray(json);

			JSONArray arr = adapter.getProArr();
			if (arr == null) {
				arr = new JSONArray();
			}
			
			int i = 0;
			for (; i < arrayList.length(); i++) {
				arr.put(arrayList.get(i));
			}
			adapter.setProArr(arr);

			if (arrayList.length() < LesConst.TOP_20) {
				hasMore = false;
			}
		} catch (Exception e) {}
	}

	/**
	 * Sends one Alipay notice request for paymentId, which alipaySigned must have set, and passes
	 * the wrapped reply to alipayRespHandler.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    CheckoutAlipaySynNoticeWS wse = new CheckoutAlipaySynNoticeWS();
                    String wcs = wse.request(context, paymentId);

                    Message msg = new Message();
                    MsgWrapper.wrap(wcs, msg);
                    alipayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
	}
	
	/**
	 * Same timing rules as rescanWechatpay: the next poll runs 2 seconds later and the counter
	 * rises at once.
	 */
	private void rescanAlipay() {
		new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
            	scanAlipay();
            }
        }, 2000);

		alipayRespCheckedTimes++;
	}
	
	/**
	 * Refuses when needPay is false, which happens for a free or unknown price and for verified
	 * users.
	 */
	private void alipay() {
		if (!needPay) {
			Toast.makeText(this, "支付金额有误", Toast.LENGTH_LONG).show();
			return;
		} else {
			alipaySign(getAlipayOrderInfo());
		}
	}

	/**
	 * The signing request carries only the subject and the amount, under the key ta.
	 */
	private Map<String,String> getAlipayOrderInfo() {
		Map<String,String> infos = new HashMap<String,String>();
		infos.put("subject", subject);
		infos.put("ta", joinPrice);

		return infos;
	}
	
	/**
	 * The signing call runs on its own thread, and its reply reaches alipaySignHandler.
	 */
	private void alipaySign(final Map<String,String> orderInfoMap) {
        Thread signThread = new Thread() {
            @Override
            public void run() {
			    String wcs = new CheckoutAlipaySignWS().request(context, orderInfoMap);
			    Message msg = new Message();
                MsgWrapper.wrap(wcs, msg);
			    alipaySignHandler.sendMessage(msg);
            }
        };

        signThread.start();
	}
	
	/**
	 * Both order_info and payment_id are required. PayTask.pay blocks until the Alipay flow ends,
	 * so it runs on a new thread, and its result string is posted under SDK_PAY_FLAG.
	 */
	private void alipaySigned(Bundle bundle) {
		final String orderInfo = bundle.getString("order_info");
		paymentId = bundle.getString("payment_id");
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(CircleActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(CircleActivity.this);
                String result = alipay.pay(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };

        // Resets the counter so this payment gets a full 150 polls.
        alipayRespCheckedTimes = 0;
        Thread payThread = new Thread(payRunnable);
        payThread.start();
	}
	
	/**
	 * Sends the join request for circleId off the main thread, and joinCircleHandler reports the
	 * outcome.
	 */
	private void joinCircle() {
		new Thread() {
            @Override
            public void run() {
    			JoinPublicCircleWS wse = new JoinPublicCircleWS();
    			String wcs = wse.request(context, circleId);
    			
    			// deliver messages
    			Message msg = new Message();
                MsgWrapper.wrap(wcs, msg);
    			joinCircleHandler.sendMessage(msg);
            }

        }.start();
	}

	/**
	 * Builds the dialog once and resets its text and listeners on every call. Either button closes
	 * the activity; the confirm button first opens OpenMembershipActivity.
	 */
	private void popupJoinCircleComfirmDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View formView = layoutInflater.inflate(R.layout.confirm_dialog_cc, null);
		
		if (joinCircleComfirmDialogView == null) {
			joinCircleComfirmDialogView = new CommonDialog(context, formView);
		}

		TextView tipText = ((TextView) joinCircleComfirmDialogView.findViewById(R.id.tipText));
		tipText.setText(getResources().getString(R.string.members_only_notice));

		TextView actCancel = ((TextView) joinCircleComfirmDialogView.findViewById(R.id.actCancel));
		actCancel.setText(getResources().getString(R.string.forget_it));
		actCancel.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	joinCircleComfirmDialogView.cancel();
			    finish();
			}
		});
		
		final TextView actConfirm = ((TextView) joinCircleComfirmDialogView.findViewById(R.id.actConfirm));
		actConfirm.setText(getResources().getString(R.string.join_us_now));
		actConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	joinCircleComfirmDialogView.cancel();
            	Intent intent = new Intent(CircleActivity.this, OpenMembershipActivity.class);
				startActivity(intent);
			    finish();
			}
		});
		
		joinCircleComfirmDialogView.show();
	}

	/**
	 * Reopens the screen with only circle_id, dropping keyword and sort, and finishes this
	 * instance so that the reload does not stack up.
	 */
	@Override
	protected void reloadPage() {
		Bundle bundle = new Bundle();
        
		bundle.putString("circle_id", circleId);

        Intent intent = new Intent(CircleActivity.this, CircleActivity.class);
    	intent.putExtras(bundle);
    	startActivity(intent);
    	finish();
    }
    
    /**
     * For example, firstVisibleItem 10 with 6 rows visible gives visibleLastIndex 15.
     */
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	this.visibleItemCount = visibleItemCount;
    	visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Before the first page arrives, or after it failed or was empty, there is no adapter and
		// nothing to page.
		if (adapter == null) {
			return;
		}
		// The adapter count is also the footer's position, so lastIndex matches visibleLastIndex
		// only when the footer is on screen.
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			// The skip counts items, while the adapter counts rows, and the layout shows two items
			// per row. For example, 10 rows give skip 20, the item count of one full first page.
			final int skip = lastIndex * 2;
			loadMore(skip);
			loading = true;
		}
	}

    /**
     * Makes no request once skip reaches the circle's item count or a short page has ended paging.
     * For example, with 35 items, skip 40 returns at once.
     */
    public void loadMore(final int skip) {
    	if (skip >= circleItemCount || !hasMore) {
    		loading = false;
    		return;
    	}

    	loadMoreView.setVisibility(View.VISIBLE);
    	
    	new Thread() {
            @Override
            public void run() {
            	Message msg = new Message();
            	pullData(msg, skip);
                moreItemsHandler.sendMessage(msg);
            }

        }.start();
    }

}
