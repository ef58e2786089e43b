/*
 * Shows a scrolling list of cert rows fetched from the "/appcerts" web service, twenty rows per
 * request, and lets the user search, filter, open a user's profile, and follow, like or favorite
 * rows. onCreate binds the views and builds one Handler per request type on the main thread, then
 * starts PullThread for the first page. Each network call runs on a worker thread, which calls
 * RequestWS, wraps the response into a Message with MsgWrapper and sends it to the matching
 * handler. The handlers update the UI and the adapter's JSON array on the main thread. Searching
 * and filtering do not reload in place: they start a new CertsActivity whose intent extras carry
 * the query.
 */
package com.xyz.together;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.xyz.adapter.CertListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.holder.RowCertListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.StartCertActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetching certs.
 */
public class CertsActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {

	/**
	 * The activity itself, kept as a field so the anonymous listeners and worker threads below can
	 * pass it to intents, toasts and RequestWS without writing CertsActivity.this.
	 */
	private final Context context = this;

	private static int windowWidth;
	
	private ImageView backBtnView;
	private TextView certBtnView;
	private ImageView bannerAdView;
	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;
	private RelativeLayout searchBoxView;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	private TextView filterBtnView;
	private CommonDialog filterDialogView;
	private CommonDialog facetsFilterDialogView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ImageView tabEmptyIconView;
	private LinearLayout tabBoxEmptyView;
	private TextView tabEmptyView;
	private TextView postNewItemView;

	/**
	 * Created by initAdapter once the first page arrives, so it is null until then. listMoreItems,
	 * the update*Data methods, onScrollStateChanged and the more-results handler all read it and
	 * need it set first.
	 */
	private CertListAdapter adapter;
	public Dialog progressDialog;

	/**
	 * Footer row of the list that holds the spinning loading image; its list position is just
	 * after the last data row, which onScrollStateChanged uses to detect that the user reached the
	 * end.
	 */
	private View loadMoreView; // for loading-more button
    private Handler moreResultsHandler;
    private Handler promotionsHandler;
	
    private Handler followHandler;
    private Handler likeItemHandler;
    private Handler favItemHandler;

    /**
     * Receives the first page from PullThread; the other handlers receive the later pages, the
     * follow/like/favorite replies and the promotions.
     */
    private Handler respHandler;

	/**
	 * Search text from the launching intent's "k" extra; pullData sends it with every page
	 * request, so later pages keep the same query.
	 */
	private String keyword;

	/**
	 * Total result count reported by the server for the first page; loadMore stops once a start
	 * offset reaches it.
	 */
	private int itemCount = 0;

	// synchronization and decision to load, if has changed, etc
	private boolean hasMore = true;
	/**
	 * True while a next-page request is in flight, so repeated idle scroll events at the list end
	 * start only one request; the more-results handler clears it when the reply arrives.
	 */
	private boolean loading = false;
	/**
	 * Adapter position of the last visible row, set by onScroll. Example: first visible 10 with 8
	 * rows visible gives 17.
	 */
	private int visibleLastIndex = 0; // the last one
	private int visibleItemCount; 

	/**
	 * Activity listener, implementing 'onClick(View v)'
	 **/
	private android.view.View.OnClickListener activityListener = new android.view.View.OnClickListener() {
		// Dispatches on the clicked view's id; one listener serves the toolbar, the filter dialog
		// buttons and the clickable parts of each row, which CertListAdapter receives through
		// initAdapter.
		@Override
		public void onClick(View v) {
			// back
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.certBtn == v.getId() || R.id.postNewItem == v.getId()) {
				// for certing-up
				if (AppConst.userState.isLoggedIn()) {
					Intent page = new Intent(context, StartCertActivity.class);
					startActivity(page);			
				} else {
					// pop up login prompt window					
					popupLoginWindow(null);
				}				
			} else if (R.id.searchBtnBox == v.getId()
					|| R.id.refreshBtn == v.getId()) {
				// Search and refresh both restart this activity with the current input text; an
				// empty input sends no "k", so the new instance lists everything.
				String k = searchInpView.getText().toString().trim();

				Bundle b = new Bundle();
				if (!Utils.isNullOrEmpty(k)) {
					b.putString("k", k);
				}

				// The page size goes along as "l" next to the query, as a string.
				b.putString("l", pageSize + "");// should carry the limit parameter along.				
				Intent intent = new Intent(context, CertsActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			} else if (R.id.linkItem == v.getId()) {
				// filter by category or tag
				Bundle b = new Bundle();
				// The tag's colon-separated parts choose the scope. "cat:<id>" filters by
				// category; "tag:<tag>:<catId>:<encodedCatName>" needs four parts, since indexes 2
				// and 3 are read, and the last part goes through Utils.decodeUTF8.
				String tag = v.getTag().toString();// cat:2 or tag:security
				String[] tagParts = tag.split(":");
				String flag = tagParts[0];
				String scope_value = tagParts[1];
				String linkName = ((TextView) v).getText().toString();
				if ("cat".equals(flag)) {
					b.putString("cat_id", scope_value);
					b.putString("cat_name", linkName);
				} else if ("tag".equals(flag)) {
					// For a tag link the link's own text becomes the search keyword "k", so the
					// search box of the new instance shows it.
					b.putString("tag", scope_value);
					b.putString("k", linkName);
					b.putString("cat_id", tagParts[2]);
					b.putString("cat_name", Utils.decodeUTF8(tagParts[3]));
				}
				b.putString("l", pageSize + ""); // should carry the limit
													// parameter along.

				Intent intent = new Intent(context, CertsActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			} else if (R.id.closeSearchFiltersPopupWrapper == v.getId()
					|| R.id.filterBtn == v.getId()) {
				if(R.id.filterBtn == v.getId()) {
				      // initialize popup window
					LayoutInflater mLayoutInflater = LayoutInflater.from(context);
					View popupWin = mLayoutInflater.inflate(R.layout.search_filter, null);
					
					// The dialog is built once with the first inflated layout and reused on later
					// clicks.
					if (null == filterDialogView) {
						filterDialogView = new CommonDialog(context, popupWin);
					}
						
					// Each of the two buttons gets half the display width minus 65 pixels; on a
					// 1080-pixel display that is (1080 - 65) / 2 = 507.
					int width = filterDialogView.getWindow().getWindowManager().getDefaultDisplay().getWidth() - 65;
			        
					// Both groups get toggleListener, so their ToggleButtons behave like radio
					// buttons and at most one stays checked per group.
					RadioGroup sortGroup = (RadioGroup)popupWin.findViewById(R.id.sortByBox);
					sortGroup.setOnCheckedChangeListener(toggleListener);
					
					RadioGroup priceGroup = (RadioGroup)popupWin.findViewById(R.id.priceBox);
					priceGroup.setOnCheckedChangeListener(toggleListener);

					Button confirmBtn = (Button)filterDialogView.findViewById(R.id.confirmFilter);
					confirmBtn.setWidth(width / 2);
					confirmBtn.setOnClickListener(activityListener);
					
					Button cancelBtn = (Button)filterDialogView.findViewById(R.id.cancelFilter);
					cancelBtn.setWidth(width / 2);
					cancelBtn.setOnClickListener(activityListener);
					
					// show popup window
					filterDialogView.show();
				} else {
					facetsFilterDialogView.cancel();
				}
			} else if (R.id.confirmFilter == v.getId()) {

				// The dialog is closed first; its views are still read below to build the new
				// query.
				filterDialogView.cancel();

				Bundle b = new Bundle();
				
				String orderBy = "";
				RadioGroup sortGroup = (RadioGroup)filterDialogView.findViewById(R.id.sortByBox);
				// getCheckedRadioButtonId returns -1 when nothing is checked, so "sort" is added
				// only when some sort button is on, and its tag becomes the value.
				int checkedId = sortGroup.getCheckedRadioButtonId();
				if(checkedId > 0) {
					ToggleButton sortCon = (ToggleButton)filterDialogView.findViewById(checkedId);
					orderBy = sortCon.getTag().toString();			
				}				
				if(!Utils.isNullOrEmpty(orderBy)) {
					b.putString("sort", orderBy);
				}				
				
				// Joins the tags of every checked price button with "|". With buttons 1 and 3
				// checked and tags A and C the buffer becomes "A|C|", and the trailing bar is
				// removed to give "A|C". With none checked no "price" extra is sent.
				StringBuffer rangeBuf = new StringBuffer();				
				LinearLayout priceGroup = (LinearLayout)filterDialogView.findViewById(R.id.priceBox);
				ToggleButton range1 = (ToggleButton)priceGroup.findViewById(R.id.price1);
				if(range1.isChecked()) {
					rangeBuf.append(range1.getTag().toString()).append("|");
				}
				ToggleButton range2 = (ToggleButton)priceGroup.findViewById(R.id.price2);
				if(range2.isChecked()) {
					rangeBuf.append(range2.getTag().toString()).append("|");
				}
				ToggleButton range3 = (ToggleButton)priceGroup.findViewById(R.id.price3);
				if(range3.isChecked()) {
					rangeBuf.append(range3.getTag().toString()).append("|");
				}
				ToggleButton range4 = (ToggleButton)priceGroup.findViewById(R.id.price4);
				if(range4.isChecked()) {
					rangeBuf.append(range4.getTag().toString()).append("|");
				}			
				if(rangeBuf.toString().endsWith("|")) {
					//remove the last '|'
					rangeBuf.deleteCharAt(rangeBuf.length() - 1);
					b.putString("price", rangeBuf.toString());
				}
				
				String k = searchInpView.getText().toString().trim();
				if(!Utils.isNullOrEmpty(k)) {
					b.putString("k", k);
				}

				b.putString("l", pageSize + ""); // should carry the limit
													// parameter along.
				Intent intent = new Intent(context, CertsActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			} else if (R.id.cancelFilter == v.getId()) {
				filterDialogView.cancel();
			} else if (R.id.posterPhoto == v.getId()
					|| R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				// Photo and name views of a row carry the user id as their tag, which becomes the
				// "user_id" extra of the profile page.
				String userId = v.getTag().toString();
				Bundle b = new Bundle();
				b.putString("user_id", userId);

				Intent profilePage = new Intent(context, UserHomeActivity.class);
				profilePage.putExtras(b);
				startActivity(profilePage);
			} else if(R.id.followBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString();
					followUser(itemId);
				} else {
					popupLoginWindow(null);					
				}
			} else if (R.id.likeIcon == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The icon's tag holds the row id with an "on" or "off" state marker;
					// stripping both markers leaves the bare id, so "on42" gives "42".
					String itemId = v.getTag().toString().replace("on", "")
							.replace("off", "");
					likeItem(itemId);
				} else {
					// pop up login prompt window
					popupLoginWindow(null);								
				}
			} else if (R.id.favIcon == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString().replace("on", "")
							.replace("off", "");
					favItem(itemId);
				} else {
					// pop up login prompt window
					popupLoginWindow(null);								
				}
			} else if(R.id.rowCert == v.getId()) {
				try {
					// The row's holder carries the row's JSON, whose "id" is passed as "user_id";
					// if the tag is not a holder or "id" is absent, the click does nothing.
					String id = ((RowCertListHolder)v.getTag()).item.getString("id");
					
					Bundle b = new Bundle();
					b.putString("user_id", id);
					
					Intent intent = new Intent(context, UserHomeActivity.class);
					intent.putExtras(b);
					context.startActivity(intent);				
				}catch(Exception e){
				}
			}
		}

	};
	
	// assistant for toggle among options
	private android.widget.RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener() {  
	  @Override  
	  public void onCheckedChanged(RadioGroup arg0, int id) {  
		  // Makes the group's children exclusive: every child is set checked only if its id equals
		  // the newly checked id. Every child must be a ToggleButton, or the cast throws.
		  for(int i = 0; i < arg0.getChildCount(); i ++) {
			  ToggleButton radio = (ToggleButton)arg0.getChildAt(i);  
			  radio.setChecked(radio.getId() == id ? true : false);  
		  }		  
	  }  
	};

	private android.widget.AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A row's tag is either a RowCertListHolder or the row's JSONObject itself; both paths
			// end with the JSON whose "id" opens the profile.
			JSONObject item = null;
			if (view.getTag() instanceof RowCertListHolder) {
				item = ((RowCertListHolder) view.getTag()).item;
			} else {
				item = (JSONObject) view.getTag();
			}

			// A null or malformed row, for example the footer, whose tag is neither type, throws
			// here and shows a "data unloaded" toast instead of navigating.
			try {
				// redirect to adder info page
				Bundle b = new Bundle();
				b.putString("user_id", item.getString("id"));

				Intent profilePage = new Intent(context,
						UserHomeActivity.class);
				profilePage.putExtras(b);
				startActivity(profilePage);
			} catch (Exception e) {
				Toast.makeText(context,
						getResources().getString(R.string.data_unloaded),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Checks the clicked button in its parent group, which fires toggleListener so the other
	 * buttons turn off; the view's parent has to be a RadioGroup.
	 */
	public void onToggle1(View view) {  
        ((RadioGroup)view.getParent()).check(view.getId());  
    }  
  
    public void onToggle2(View view) {  
        ((RadioGroup)view.getParent()).check(view.getId());  
    }  

	/** Sharing information to friends **/
	@SuppressWarnings("unused")
	private void shareTo(Drawable icon) {
		// The shared text is the download guidance string followed by the site root and the APK
		// path.
		String msg = getResources().getString(R.string.app_download_guidance);

		String webRoot = msg + LesConst.WEBSITE_ROOT + "apps/Together.apk";

		msg = webRoot;
		
		Intent in = new Intent(Intent.ACTION_SEND);
		// 设置共享标题
		in.putExtra(Intent.EXTRA_SUBJECT, msg);
		// 设置共享内容
		in.putExtra(Intent.EXTRA_TEXT, msg);
		// The same text also goes into "sms_body" and "Kdescription" extras, so apps that read
		// those keys get it too.
		in.putExtra("sms_body", msg);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		in.putExtra("Kdescription", msg);
		
		in.setType("text/plain");

		try {
			startActivity(Intent.createChooser(in, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up and listeners attached before any data is requested, because the
		// handlers built below touch these views when replies arrive.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certs);

		// Null when the activity is opened without a query; setText(null) then leaves the search
		// box empty.
		keyword = getIntent().getStringExtra("k");
		
		//back
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		// tabs navigation
		certBtnView = (TextView) findViewById(R.id.certBtn);
		certBtnView.setOnClickListener(activityListener);

		// banner ads
		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);

		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
		
		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);

		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		searchInpView.setText(keyword);
		// to make it focus in text
		searchInpView.setFocusableInTouchMode(true);		
		
		filterBtnView = (TextView) findViewById(R.id.filterBtn);
		filterBtnView.setOnClickListener(activityListener);
		
		// result list
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		
		// The footer is built and its loading animation started once. It is added to the list
		// before setListAdapter runs in listResults, because older Android versions accept footers
		// only before an adapter is set.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loading = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(loading);

		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		
		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
		
		postNewItemView = (TextView) findViewById(R.id.postNewItem);
		postNewItemView.setOnClickListener(activityListener);

		// 异步执行
		respHandler = new ListActivityBase.MessageHandler() {
			// A reply with LesConst.YES is parsed into the list; any other state shows "connection
			// not available". A parse exception shows "data unloaded". Both failure paths reveal
			// the failed box, whose refresh button restarts the search.
			@Override
			public void handleMessage(Message msg) {
				try {
					// hide process bar
					dataLoadingBoxView.setVisibility(View.GONE);

					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						parseResults(bundle);
					} else {
						// reload
						loadFailedTextView
								.setText(getResources().getString(
										R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// more
		moreResultsHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// The footer is hidden and loading cleared before the reply is checked, so a
				// failed page request does not block the next one.
				try {
					// hide loading text
					loadMoreView.setVisibility(View.GONE);

					// clear states
					CertsActivity.this.loading = false;

					int state = msg.what;
					Bundle bundle = msg.getData();

					if (state == LesConst.YES) {
						String rstList = bundle
								.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(rstList)) {
							// After appending, the selection moves to visibleLastIndex -
							// visibleItemCount + 2, one row below the old first visible row.
							// Example: last 20 with 8 visible was first 13, so the list shows
							// position 14.
							listMoreItems(rstList);
							// notify changing
							adapter.notifyDataSetChanged();
							// locate at the forward top one
							listViewView
									.setSelection(visibleLastIndex
											- visibleItemCount + 2);
						}
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// follow handler
		followHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						updateFollowData(bundle);
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// like handler
		likeItemHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						updateLikeData(bundle);						
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// fav handler
		favItemHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						updateFavData(bundle);						
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// promotions handler, failures are silent
		promotionsHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int state = msg.what;
					Bundle bundle = msg.getData();
					if (state == LesConst.YES) {
						parseAppPromotionss(bundle);
					}
				} catch (Exception e) {
				}
			}
		};

		// data loading
		new PullThread().start();
	}

	/** pulling logics **/
	private void pullData(Message msg, int start) {
		// Builds the request for one page: app id, start offset "s", a fixed page size of
		// LesConst.TOP_20 as "l", and "k" only when a keyword exists. It then fills msg for the
		// caller to send. It runs on a worker thread, and a failure only prints the trace, leaving
		// msg as it was.
		try {
			// prepare
			Map<String, String> attr = new HashMap<String, String>();
			attr.put("app", AppConst.APP_ID + "");
			attr.put("s", start + "");
			attr.put("l", LesConst.TOP_20 + "");
			if (!Utils.isNullOrEmpty(keyword)) {
				attr.put("k", keyword);
			}
			// fetch data
			String respStr = new RequestWS().request(context, attr,
					LesConst.WEB_SERVICE_ROOT + "/appcerts");

			// The handlers read msg.what, compared with LesConst.YES, and msg.getData() from the
			// Message filled here.
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/** parsing results **/
	private void parseResults(Bundle bundle) {
		// RESULT_COUNT is the server's total, not the size of this page, and it drives paging in
		// onScrollStateChanged and loadMore.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String rstList = bundle.getString(AppConst.RESULT_LIST);
		// A missing result list turns the refresh button into a warning icon with a "no certs
		// found" message; an existing list puts the normal refresh icon back.
		if (rstList == null) {
			loadFailedTextView.setText(getResources().getString(R.string.no_certs_found));
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		} else {
			refreshBtnView.setImageResource(R.drawable.refresh1);

			fillInitialResults(rstList);
		}
	}

	/** fill in the first page of results **/
	private void fillInitialResults(String rstList) {
		if (rstList != null) {
			// list items
			listResults(rstList);
		} else {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		}
	}

	private void listResults(String rstList) {
		// show results
		loadFailedBoxView.setVisibility(View.GONE);

		// An empty string shows the empty-state box instead of creating an adapter.
		if (Utils.isNullOrEmpty(rstList)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		} else {
			initAdapter(rstList);

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();

			// show top
			listViewView.scrollTo(0, 0);
		}
	}

	/**
	 * Parses the JSON text into the adapter's backing array. Invalid JSON leaves an empty array
	 * and does not change the empty-box visibility; a valid but empty array shows the empty box.
	 */
	private void initAdapter(String rstList) {
		JSONArray list = new JSONArray();
		if (rstList != null) {
			try {
				list = new JSONArray(rstList);
				try {
					if (list.length() == 0) {
						tabBoxEmptyView.setVisibility(View.VISIBLE);
					} else {
						tabBoxEmptyView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
		}

		// Each call replaces the adapter, so the first page always starts a fresh list.
		adapter = new CertListAdapter(context,
				R.layout.list_item_cert_box, list, activityListener);
	}

	/** for scrolling-page **/
	private void listMoreItems(String rstList) {
		try {
			JSONArray arr = new JSONArray(rstList);
			// New rows are put onto the array obtained from adapter.getItemArr(); the more-results
			// handler then calls notifyDataSetChanged to redraw.
			JSONArray cachedList = adapter.getItemArr();

			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				cachedList.put(item);
			}

			// A page shorter than LesConst.TOP_20 means the server has nothing after it, so
			// hasMore turns false and loadMore stops. A parse error leaves hasMore unchanged.
			if (arr.length() < LesConst.TOP_20) {
				// no more results
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// firstVisibleItem == 0 first entry position， 1 2 3 ...
		this.visibleItemCount = visibleItemCount;
		// With firstVisibleItem 0 and 10 rows visible the last visible index is 9.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// adapter.getCount()：set data count
		int itemsLastIndex = adapter.getCount() - 1 + 1; // last + load more
															// button
		int lastIndex = itemsLastIndex + 0; // instead of load-more button

		// The adapter count equals the footer's list position: 20 data rows occupy 0 to 19 and the
		// footer is 20. A request starts only when scrolling stops with the footer as the last
		// visible row and the server's total exceeds one page. The count is then the start offset
		// of the next page.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && LesConst.TOP_20 < itemCount) {
			// synchronized
			if (!loading) {
				loadMore(itemsLastIndex);
				loading = true;
			}
		}
	}

	/** for loading more **/
	public void loadMore(final int start) {

		// Requests the next page only while the offset is below the server's total and the last
		// page was full. Example: itemCount 45 allows starts 20 and 40, and start 60 is refused.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					// pull more
					Message message = new Message();
					pullData(message, start);
					// notify
					moreResultsHandler.sendMessage(message);
				}
			}.start();
		} else {
			// out of bound
			loading = false;
		}
	}
	
	/** load promotions of app **/
	protected void loadAppPromotions() {
		try {
			// Fetches up to LesConst.TOP_5 promoted items on the calling thread and hands the
			// wrapped reply to promotionsHandler, which applies it on the main thread.
			String respStr = new ShowTopItemsWS().request(context, null,
					null, LesConst.TOP_5);
			Message message = new Message();
			MsgWrapper.wrap(respStr, message);

			promotionsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** parsing promotions of the app **/
	private void parseAppPromotionss(Bundle bundle) {
		// Reads the "rl" list, builds one view per item through JsonRowProductListAdapter and adds
		// each to the flipper, which is shown and starts cycling only when the list is not empty.
		// Malformed JSON is printed and nothing is shown.
		String rstList = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(rstList)) {
			try {
				JSONArray list = new JSONArray(rstList);
				JsonRowProductListAdapter topItemsAdp = new JsonRowProductListAdapter(context, rootActivityListener, list, false, true);
				topItemsAdp.addViews();
				List<View> topItems = topItemsAdp.getItems();
				if (null != topItems && topItems.size() > 0) {
					for (int i = 0; i < topItems.size(); i ++) {
						View v = topItems.get(i);								
						resultsBox4TopView.addView(v);
					}
				}
					
				// flipping
				if (list.length() > 0) {
					resultsBox4TopView.setVisibility(View.VISIBLE);
					resultsBox4TopView.startFlipping();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the user id to the follow endpoint on a new thread; followHandler then applies the
	 * reply through updateFollowData on the main thread.
	 */
	public void followUser(final String proId) {
		try {
			new Thread() {
				@Override
				public void run() {
					// prepare
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("user_id", proId + "");
					// fetch data
					String respStr = new RequestWS().request(context, attr,
							LesConst.WEB_SERVICE_ROOT + "/users/item/follow");
					Message message = new Message();
					MsgWrapper.wrap(respStr, message);

					followHandler.sendMessage(message);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as followUser, posting the row id as "item_id" to the like endpoint and
	 * replying through likeItemHandler.
	 */
	@Override
	public void likeItem(final String proId) {
		try {
			new Thread() {
				@Override
				public void run() {
					// prepare
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("item_id", proId + "");
					
					// fetch data
					String respStr = new RequestWS().request(context, attr,
							LesConst.WEB_SERVICE_ROOT + "/tweets/like");
					Message message = new Message();
					MsgWrapper.wrap(respStr, message);

					likeItemHandler.sendMessage(message);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern, posting the row id as "item_id" to the add-favorite endpoint and replying
	 * through favItemHandler.
	 */
	public void favItem(final String proId) {
		try {
			new Thread() {
				@Override
				public void run() {
					// prepare
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("item_id", proId + "");
					// fetch data
					String respStr = new RequestWS().request(context, attr,
							LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite");
					Message message = new Message();
					MsgWrapper.wrap(respStr, message);

					favItemHandler.sendMessage(message);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * update fav data
	 * 
	 * @param bundle
	 */
	private void updateFavData(Bundle bundle) {
		// Copies every row into a new array and sets "favers_count" and "faved" on the row whose
		// "id" matches the reply's "item_id". A row without "id" makes getString throw, and the
		// whole update is skipped before setItemArr, so the list stays as it was.
		try {
			int favCount = Utils.toIntValue(bundle.getString("fav_count"));
			String itemId = bundle.getString("item_id");
			String faved = bundle.getString("faved");

			JSONArray newItemArr = new JSONArray();
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject row = itemArr.getJSONObject(i);
				String id = row.getString("id");
				// A null "item_id" in the reply matches no row, so the list is rewritten
				// unchanged.
				if (id.equals(itemId)) {
					row.put("favers_count", "" + favCount);
					row.put("faved", faved);
				}
				newItemArr.put(row);
			}
			adapter.setItemArr(newItemArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * update follow data across user related list
	 * 
	 * @param bundle
	 */
	private void updateFollowData(Bundle bundle) {
		// Rows match on "adder_id" rather than "id", so every row added by the followed user gets
		// the new "followed" value, not just the clicked one.
		try {
			String pi = bundle.getString("user_id");
			String followed = bundle.getString("followed");

			JSONArray nl = new JSONArray();
			JSONArray orl = adapter.getItemArr();
			for (int i = 0; i < orl.length(); i++) {
				JSONObject row = orl.getJSONObject(i);
				String id = row.getString("adder_id");
				if (id.equals(pi)) {
					row.put("followed", followed + "");
				}
				nl.put(row);
			}
			adapter.setItemArr(nl);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * update like data
	 * 
	 * @param bundle
	 */
	private void updateLikeData(Bundle bundle) {
		try {
			int likeCount = Utils.toIntValue(bundle.getString("like_count"));
			String item_id = bundle.getString("item_id");
			String liked = bundle.getString("liked");

			// Sets "likers_count" and "liked" on the row whose "id" matches the reply's "item_id";
			// concatenation with "" turns a null "liked" into the text "null".
			JSONArray nl = new JSONArray();
			JSONArray orl = adapter.getItemArr();
			for (int i = 0; i < orl.length(); i++) {
				JSONObject row = orl.getJSONObject(i);
				String id = row.getString("id");
				if (id.equals(item_id)) {
					row.put("likers_count", "" + likeCount);
					row.put("liked", "" + liked);
				}
				nl.put(row);
			}
			adapter.setItemArr(nl);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * First-page loader. The Looper is quit before Looper.loop, so this thread ends after the
	 * request. Results reach the UI because respHandler was created on the main thread in onCreate,
	 * so handleMessage runs there.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			// prepare gives this worker thread a Looper before the request runs.
			Looper.prepare();
			// pulling data
			Message message = new Message();
			pullData(message, 0);
			// load results
			respHandler.sendMessage(message);

			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
