/*
 * An Android screen that shows a paged feed list fetched from a web service, with "all", "offer"
 * and "check" tabs and a filter dialog for offer, check and category. Background threads call
 * pullData, which builds the request from the filterBy fields and the start offset and wraps the
 * JSON reply into a Message. The threads post that Message to one of the handlers created in
 * onCreate, and the handler fills or extends the list adapter. Scrolling to the footer at rest
 * calls loadMore for the next page, while hasMore, loading and itemCount decide whether another
 * page is requested. The same click listener serves the tabs, the filter box and the views inside
 * each feed row.
 */
package com.xyz.together.feed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.adapter.FeedListAdapter;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * The activity itself, kept as a field so anonymous listeners and worker threads can pass it
	 * where a Context is needed.
	 */
	private final Context context = this;
	/**
	 * Total result count read from the reply, and the upper bound loadMore checks the next start
	 * offset against.
	 */
	private int itemCount = 0;
	
	private LinearLayout dataLoadingBoxView;
	public Dialog progressDialog;
	private RelativeLayout mainPageView;
	private LinearLayout topTabsBoxView;
	private TextView tabAllView;
	private TextView tabOfferView;
	private TextView tabCheckView;
	private LinearLayout filterBoxView;
	private ListActivityBase.TransparentDialog filterDialogView;
	private ImageView bannerAdView;
	private LinearLayout bchainAdResultsBoxView;
	private TextView topItemsTitleView;
	private ViewFlipper tabResultsBox4TopView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private FeedListAdapter adapter;
	private View loadMoreView;
	/**
	 * hasMore turns false once a page returns fewer than LesConst.TOP_20 items, and loading blocks
	 * overlapping page requests; loadTabResults resets both.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	/**
	 * Both values are written by onScroll, and visibleLastIndex counts the footer row as a
	 * position.
	 */
	private int visibleItemCount;
	private int visibleLastIndex = 0;
	/**
	 * Only used as the prefix of the SharedPreferences key in fillListResults; the tab click
	 * handler reads into a local of the same name and leaves this field as it is.
	 */
	private String tabType = "";
	/**
	 * Offer and check hold "1" or empty, and category holds a category id, or empty or null;
	 * pullData sends only the non-empty ones.
	 */
	private String filterByOffer = "";
	private String filterByCheck = "";
	private String filterByCategory = "";
	float startX, endX;
	private Handler respHandler, tabRespHandler, moreResultsHandler, favItemHandler, catRespHandler, followHandler;
	/**
	 * Category list cached after the first successful fetch, so later picks reuse it instead of
	 * starting PullCatThread again.
	 */
	JSONArray catsJSONArray = null;
	
	@Override
	protected void setRadioCatData() {
		final TextView categoryPickedView = (TextView)filterDialogView.findViewById(R.id.categoryPicked);
		if(!Utils.isNullOrEmpty(radioCatName))
			categoryPickedView.setText(radioCatName);
		categoryPickedView.setTag(radioCatId);
		final ImageView pickCategoryView = (ImageView)filterDialogView.findViewById(R.id.pickCategory);
		pickCategoryView.setVisibility(View.GONE);
		final ImageView unpickCategoryView = (ImageView)filterDialogView.findViewById(R.id.unpickCategory);
		unpickCategoryView.setVisibility(View.VISIBLE);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_activity_home);
		
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
		
		mainPageView = (RelativeLayout)findViewById(R.id.mainPage);
		
		topTabsBoxView = (LinearLayout)findViewById(R.id.topTabsBox);
		
		tabAllView = (TextView)findViewById(R.id.tabAll);
		tabAllView.setOnClickListener(activityListener);
		
		tabOfferView = (TextView)findViewById(R.id.tabOffer);
		tabOfferView.setOnClickListener(activityListener);
		
		tabCheckView = (TextView)findViewById(R.id.tabCheck);
		tabCheckView.setOnClickListener(activityListener);
		
		filterBoxView = (LinearLayout)findViewById(R.id.filterBox);
		filterBoxView.setOnClickListener(activityListener);
		
		bannerAdView = (ImageView)findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		
		listViewView = getListView();
		
		// The footer holds the spinning loading image for paging, and it is added before this
		// class sets any adapter through listResults.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		
		// load animation
		Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);			
		View loadingImgView = loadMoreView.findViewById(R.id.loadingImg);
		loadingImgView.startAnimation(loadAnimation);
			
		listViewView.addFooterView(loadMoreView);		
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(this.itemClickListener);
		
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		bchainAdResultsBoxView = (LinearLayout)findViewById(R.id.bchainAdResultsBox);
				
		topItemsTitleView = (TextView)findViewById(R.id.topItemsTitle);
		tabResultsBox4TopView = (ViewFlipper)findViewById(R.id.tabResultsBox4Top);
		
		// Handles the first load: hides the loading box and cancels any progress dialog, then
		// fills the list on LesConst.YES, or shows the page with a connection-failure message
		// otherwise.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					if(progressDialog != null)
						progressDialog.cancel();
					int status = msg.what;
					Bundle bd = msg.getData();					
					if(status == LesConst.YES) {
						readInitialResults(bd);
					}	
					else {
						showPage(bd);
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);						
					}
				}
				catch(Exception e) {
					Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles reloads started by a tab click or the filter dialog, and replaces the whole list
		// on success.
		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if(progressDialog != null)
						progressDialog.cancel();
					int status = msg.what;
					Bundle bd = msg.getData();					
					if(status == LesConst.YES)
						readTabResults(bd);
					else
						Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
				catch(Exception e) {
					Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Clears loading before anything else so the next scroll can ask for another page. Items
		// are appended to the adapter's existing array, then the list is repositioned: with
		// visibleLastIndex 19 and visibleItemCount 8 the selection goes to 19 - 8 + 2 = 13.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = msg.what;
					Bundle bd = msg.getData();					
					if(status == LesConst.YES) {
						String resultListStr = bd.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(resultListStr)) {
							listMoreItems(bd.getString(AppConst.RESULT_LIST));
							adapter.notifyDataSetChanged();
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}						
					}
					else
						Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				}
				catch(Exception e) {
					Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The first fetch starts here, after respHandler has been assigned, because PullThread
		// posts its result to that handler.
		new PullThread().start();
		
		// Only reports a failed status with a toast, and does nothing on success.
		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					if(status != LesConst.YES) {						
						Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}										
				}
				catch(Exception e) {				
					Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// On success caches the parsed category array and passes it to pickRadioCatsData; a parse
		// failure and a failed status each show a different toast.
		catRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {

				try {					
					int status = msg.what;
					Bundle bd = msg.getData();
					
					if(status == LesConst.YES) {
						String retStr = bd.getString(AppConst.RESULT_LIST);
						try {
							catsJSONArray = (new JSONArray(retStr));
							pickRadioCatsData(catsJSONArray);
						}
						catch(Exception e) {
							Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
						}						
					}
					else {
						Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e) {
					Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
				
		// Reads the new follow state and the user id from the reply, then updates every loaded
		// item whose adder_id matches that id, ignoring case, so all rows by one poster change
		// together. For example followed "1" with user_id "42" sets "followed" to "1" on each item
		// with adder_id "42". Errors during the item update are swallowed.
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				int adderFollow;
				String adderId;
				try {
					int status = msg.what;
					Bundle bd = msg.getData();
					
					if(status == LesConst.YES) {
						adderFollow = Utils.toIntValue(bd.getString("followed"), 0);
						adderId = Utils.toStringValue(bd.getString("user_id"), "");
					}
					else {
						Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						return;
					}					
				}
				catch(Exception e) {
					Toast.makeText(FeedHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONArray itemArr = adapter.getItemArr();
					for(int i=0; i<itemArr.length(); i++) {
						JSONObject item = itemArr.getJSONObject(i);
						String adderId0 = item.getString("adder_id");
						if(adderId0.equalsIgnoreCase(adderId)) {																
							item.put("followed", adderFollow + "");
						}						
					}										
					adapter.notifyDataSetChanged();				
				}
				catch(Exception e) {					
				}				
			}
		};				
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {        
	        JSONObject item = null;
			// A row's tag is either a ColsProductItemListHolder that carries the item, or the
			// item's JSONObject itself.
			if(view.getTag() instanceof ColsProductItemListHolder) {
				ColsProductItemListHolder holder = (ColsProductItemListHolder)view.getTag();
				item = holder.item;
			}
			else
				item = (JSONObject)view.getTag();
			goToProduct(item);						
	    }
	};
	
	/**
	 * Also passed to each FeedListAdapter, so views inside the rows come here as well, told apart
	 * by view id, with their data kept in the view tags.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			JSONObject obj;
			String posterId;
			if(R.id.tabAll == v.getId() || R.id.tabOffer == v.getId() || R.id.tabCheck == v.getId()) {
				// The tab's tag names its type, and the category filter is left unchanged when the
				// tab changes.
				String tabType = (String)v.getTag();
				
				if("offer".equals(tabType)) {
					filterByOffer = "1";
					filterByCheck = "";
				}
				else if("check".equals(tabType)) {
					filterByOffer = "";
					filterByCheck = "1";					
				}
				else if("all".equals(tabType)) {
					filterByOffer = "";
					filterByCheck = "";					
				}
				
				// Only children that have a tag are treated as tabs; the clicked one gets the
				// black rounded border and white text, and the rest lose their background.
				int childrenCount = topTabsBoxView.getChildCount();
				for(int i = 0; i < childrenCount; i++){
				    View childAt = topTabsBoxView.getChildAt(i);					
					if (null != childAt.getTag()) {
						TextView tabView = (TextView)childAt;
						if(childAt.getId() == v.getId()) {
							tabView.setBackgroundResource(R.drawable.border_black_radius);
							tabView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							tabView.setBackgroundResource(0);
							tabView.setTextColor(getResources().getColor(R.color.light_black));
						}
					}
				}
				loadTabResults();
				return;
			}			
			else if(R.id.filterBox == v.getId()) {				
				popupFilterDialog();
			}						
			else if (R.id.activityOpt == v.getId()) {
				obj = (JSONObject)v.getTag();
				popupItemOptDialog(obj);
				return;
			}			
			else if(R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId() || 
					R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId() || 
					R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				// Poster and adder views carry the user id in their tag.
				String userId = v.getTag().toString();
				
				Bundle bd = new Bundle();
				bd.putString("user_id", userId);						
				Intent intent = new Intent(FeedHomeActivity.this, UserHomeActivity.class);
				intent.putExtras(bd);
				startActivity(intent);
			}
			else if(R.id.followPoster == v.getId()) {			
				posterId = v.getTag().toString();
				// Following needs a logged-in user, and otherwise the login window opens.
				if(AppConst.userState.isLoggedIn())
					followUser(posterId);
				else
					popupLoginWindow(null);
				return;
			}						
			else if(R.id.itemBox == v.getId()) {
				obj = (JSONObject)v.getTag();
				goToProduct(obj);
			}
			else if(R.id.refreshBtn == v.getId()) {
				// Restarts the tab host on "tab1", where reloadPage uses "tab0".
				Bundle bd = new Bundle();
				bd.putString("tab", "tab1");
				Intent intent = new Intent(FeedHomeActivity.this, TabMainActivity.class);
				intent.putExtras(bd);
				startActivity(intent);
			}
		}		
	};
	
	/**
	 * Makes a blocking network request, so it is only called from worker threads. For example, the
	 * offer tab asking for the page at offset 40 sends filter_by_offer=1 and s=40. If anything
	 * throws, the trace is printed and msg is posted without being wrapped, so its what keeps the
	 * Message default of 0.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			if(!Utils.isNullOrEmpty(filterByOffer)) {
				params.put("filter_by_offer", "" + filterByOffer);			
			}
			if(!Utils.isNullOrEmpty(filterByCheck)) {
				params.put("filter_by_check", "" + filterByCheck);			
			}
			if(!Utils.isNullOrEmpty(filterByCategory)) {
				params.put("filter_by_category", "" + filterByCategory);			
			}
			params.put("s", "" + start);			
			String url = LesConst.WEB_SERVICE_ROOT + "/feeds/search";
			RequestWS service = new RequestWS();
			String jsonString = service.request(context, params, url);									
			MsgWrapper.wrap(jsonString, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the category list, sending the app id as mode and AppConst.TOP_100 as l.
	 */
	private void pullCatData(Message msg) {
		try {
			String url = LesConst.WEB_SERVICE_ROOT + "/navcategories";
			Map<String, String> params = new HashMap<String, String>();
			params.put("mode", "" + AppConst.APP_ID);
			params.put("l", "" + AppConst.TOP_100);			
			RequestWS service = new RequestWS();
			String jsonString = service.request(context, params, url);			
			MsgWrapper.wrap(jsonString, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the follow request on its own thread and hands the wrapped reply to followHandler,
	 * which updates the matching rows.
	 */
	public void followUser(final String posterId) {		
		new Thread(){
			public void run() {												
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", "" + posterId);					
				String url = LesConst.WEB_SERVICE_ROOT + "/users/item/follow";
				RequestWS service = new RequestWS();	
				String jsonString = service.request(context, params, url);
								
				Message msg = new Message();
				MsgWrapper.wrap(jsonString, msg);
				followHandler.sendMessage(msg);				
			};								
		}.start();		
	}
	
	class PullCatThread extends Thread {
		/**
		 * Started from the filter dialog's pick button the first time, while catsJSONArray is
		 * still null.
		 */
		public void run() {
			Message msg = new Message();
			pullCatData(msg);
			catRespHandler.sendMessage(msg);
		}
	}

	class PullThread extends Thread {
		/**
		 * After the first page is posted, it also calls silentLogin on this same worker thread.
		 */
		public void run() {			
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			silentLogin();
		}
	}
	
	class PullTabThread extends Thread {
		/**
		 * Same request as PullThread, always from offset 0, but answered by tabRespHandler and
		 * without the login step.
		 */
		public void run() {			
			Message msg = new Message();
			pullData(msg, 0);
			tabRespHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The dialog is built once and reused afterwards. The two checkboxes keep their state as "on"
	 * or "" in their view tags, and the activity's filter fields change only when confirm is
	 * pressed. Closing the dialog any other way leaves the toggled tags in place for the next
	 * opening.
	 */
	private void popupFilterDialog() {
		if(filterDialogView == null) {
			LayoutInflater factory0 = LayoutInflater.from(context);			
			View activityFilter = factory0.inflate(R.layout.common_activity_filter, null);			
			filterDialogView = new TransparentDialog(context, activityFilter);
			
			final RelativeLayout filterByOfferBoxView = (RelativeLayout)activityFilter.findViewById(R.id.filterByOfferBox);
			filterByOfferBoxView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String filterByOffer = (String)v.getTag();
					ImageView checkBoxView = (ImageView)v.findViewById(R.id.filterByOfferCheck);
					if(Utils.isNullOrEmpty(filterByOffer)) {
						v.setTag("on");
						checkBoxView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					}
					else {
						v.setTag("");
						checkBoxView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}			
			});			
			
			final RelativeLayout filterByCheckBoxView = (RelativeLayout)activityFilter.findViewById(R.id.filterByCheckBox);
			filterByCheckBoxView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String filterByCheck = (String)v.getTag();
					ImageView checkBoxView = (ImageView)v.findViewById(R.id.filterByCheckBoxCheck);
					if(Utils.isNullOrEmpty(filterByCheck)) {
						v.setTag("on");
						checkBoxView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					}
					else {
						v.setTag("");
						checkBoxView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}			
			});
			
			// The label shows the current radioCatName only when the dialog is first built, and
			// setRadioCatData updates it later.
			final TextView categoryPickedView = (TextView)activityFilter.findViewById(R.id.categoryPicked);
			if(!Utils.isNullOrEmpty(radioCatName))
				categoryPickedView.setText(radioCatName);
			final ImageView pickCategoryView = (ImageView)activityFilter.findViewById(R.id.pickCategory);
			// The first pick fetches categories in the background, and later picks open the cached
			// list straight away.
			pickCategoryView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(catsJSONArray == null)
						new PullCatThread().start();
					else
						pickRadioCatsData(catsJSONArray);
				}
			});
			
			// Clearing the category brings the pick icon back and restores the browse prompt text.
			final ImageView unpickCategoryView = (ImageView)activityFilter.findViewById(R.id.unpickCategory);
			unpickCategoryView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pickCategoryView.setVisibility(View.VISIBLE);
					unpickCategoryView.setVisibility(View.GONE);
					categoryPickedView.setText(getResources().getString(R.string.browse_by_category));
					// Clearing the category resets the picked id and name, and the label's tag that
					// the confirm step reads the category from.
					categoryPickedView.setTag(null);
					radioCatId = null;
					radioCatName = null;
				}
			});
			
			Button confirmFilterBtn = (Button)activityFilter.findViewById(R.id.confirmFilter);
			confirmFilterBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String filterByOffer = (String)filterByOfferBoxView.getTag();
					if(Utils.isNullOrEmpty(filterByOffer))
						FeedHomeActivity.this.filterByOffer = "";
					else
						FeedHomeActivity.this.filterByOffer = "1";
					
					String filterByCheck = (String)filterByCheckBoxView.getTag();
					if(Utils.isNullOrEmpty(filterByCheck))
						FeedHomeActivity.this.filterByCheck = "";
					else
						FeedHomeActivity.this.filterByCheck = "1";
					
					// The category id comes from the label's tag, which setRadioCatData sets and
					// the unpick button clears.
					String category = (String)categoryPickedView.getTag();
					
					if(Utils.isNullOrEmpty(category))
						FeedHomeActivity.this.filterByCategory = null;
					else
						FeedHomeActivity.this.filterByCategory = category;
					
					// Reloads with the new filters from offset 0, then closes the dialog.
					loadTabResults();
					filterDialogView.cancel();
				}
			});
		}
		if(!filterDialogView.isShowing())
			filterDialogView.show();
	}
	
	/**
	 * Resets the paging flags so a new result set can be paged again, starts the fetch, and keeps
	 * the loading dialog in progressDialog so tabRespHandler can cancel it.
	 */
	private void loadTabResults() {				
		this.hasMore = true;
		this.loading = false;
		
		new PullTabThread().start();
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}
    
	/**
	 * Only reveals the main page; the bundle is not read.
	 */
	private void showPage(Bundle bd) {
		mainPageView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void reloadPage() {
		Bundle bd = new Bundle();
		bd.putString("tab", "tab0");
		Intent intent = new Intent(FeedHomeActivity.this, TabMainActivity.class);
		intent.putExtras(bd);
		startActivity(intent);
	}
	
	/**
	 * Differs from readTabResults only by making the main page visible first, which the first load
	 * needs.
	 */
	private void readInitialResults(Bundle bd) {
		mainPageView.setVisibility(View.VISIBLE);
		this.itemCount = Utils.toIntValue(bd.getString(AppConst.RESULT_COUNT));
		fillListResults(bd.getString(AppConst.RESULT_LIST), true);
	}
	
	private void readTabResults(Bundle bd) {
		this.itemCount = Utils.toIntValue(bd.getString(AppConst.RESULT_COUNT));
		fillListResults(bd.getString(AppConst.RESULT_LIST), true);
	}
	
	/**
	 * Empties the current adapter before the new list is built, and a null list shows the no-data
	 * box. With saveData the raw reply is stored under tabType followed by the time to the minute,
	 * so a reload within the same minute overwrites the entry.
	 */
	private void fillListResults(String resultListStr, boolean saveData) {
		if(adapter != null) {
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		} 
		if(resultListStr != null)
			listResults(resultListStr);
		else
			showNoResults();
		if(saveData) {
			SharedPreferences tabResults = getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
			String curTime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");		
			tabResults.edit().putString(tabType + curTime, resultListStr).commit();
		}
	}
	
	/**
	 * Shows the warning icon and the no-data text in the load-failed box.
	 */
	private void showNoResults() {
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		
		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Puts back the refresh icon and hides the load-failed box.
	 */
	private void hideNoResults() {
		refreshBtnView.setImageResource(R.drawable.refresh1);		
		loadFailedBoxView.setVisibility(View.GONE);
	}
	
	/**
	 * Does the same as readTabResults.
	 */
	private void displayTabResults(Bundle bd) {
		itemCount = Utils.toIntValue(bd.getString(AppConst.RESULT_COUNT));
		fillListResults(bd.getString(AppConst.RESULT_LIST), true);
	}

	/**
	 * Installs a new adapter each time rather than refilling the old one, and scrolls back to the
	 * top.
	 */
	private void listResults(String listStr) {
		initAdapter(listStr);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}
	
	/**
	 * A null or unparsable list becomes an empty array, which shows the no-data box; the adapter
	 * gets activityListener so row views report their clicks back here.
	 */
	private void initAdapter(String listStr) {
		JSONArray listArr = new JSONArray();
		try {				
			if(listStr != null)
				listArr = new JSONArray(listStr);
		}
		catch(Exception e) {
		}
		if(listArr.length() == 0)
			showNoResults();
		else
			hideNoResults();
		adapter = new FeedListAdapter(context,
				R.layout.feed_record,
				listArr,
				activityListener, 0);
	}
	
	/**
	 * Appends into the adapter's own array in place, so notifyDataSetChanged shows the new items.
	 * A page shorter than LesConst.TOP_20 means no further page, and a parse error leaves hasMore
	 * unchanged.
	 */
	private void listMoreItems(String listStr) {
		try {				
			JSONArray listArr = new JSONArray(listStr);
			JSONArray itemArr = adapter.getItemArr();
			JSONObject obj;
			for(int i=0; i<listArr.length(); i++) {
				obj = listArr.getJSONObject(i);
				itemArr.put(obj);
			}
			if(listArr.length() < LesConst.TOP_20)
				hasMore = false;			
		}
		catch(Exception e) {
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// For example, with first visible item 12 and 8 items visible, visibleLastIndex becomes
		// 19.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {				
		// With 20 loaded items adapterCount is 21 and itemsLastIndex is 20, the footer's position,
		// which is also the offset of the next page.
		int adapterCount = adapter.getCount() + 1; /*including the footer*/
		int itemsLastIndex = adapterCount - 1; /*index of the last item in the list*/
 		// Loads only when scrolling has stopped with the footer as the last visible row and no
 		// page request is already running.
 		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && 
 				visibleLastIndex == itemsLastIndex && !loading) {			
 			loadMore(itemsLastIndex);
 			loading = true;	
		}
	}
	
	/**
	 * Asks for the next page only while start is below the reported total and the last page was
	 * full. Otherwise it clears loading and returns, and in that case the footer stays as it was.
	 */
	public void loadMore(final int start) {
		if(start < this.itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
		}
		else {
			loading = false;
			return;
		}
		
		// Fetches the page at offset start on a worker thread, and moreResultsHandler appends it
		// to the list.
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreResultsHandler.sendMessage(msg);
			};		
		}.start();
	}
}
