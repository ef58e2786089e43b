/*
 * Shows a paged list of task items fetched from the server's search endpoint, with category tabs,
 * a keyword search dialog, a filter dialog and a picker for posting a new item. Each network call
 * runs on a plain background Thread that fills a Message through MsgWrapper and posts it to one of
 * the Handlers built in onCreate, so the views are only touched on the main thread. The fields
 * tabType, filterByCategory and searchByKeyword are shared between the UI and pullData, and every
 * control that changes them then calls loadTabResults to refetch from offset 0. Paging is driven
 * by onScrollStateChanged, which calls loadMore when the footer is reached; the loading and
 * hasMore flags gate it. onCreate creates every handler before it starts the first PullThread,
 * because the threads post to those handlers.
 */
package com.xyz.together;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CategoriesHotAdapter;
import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.TopSearchesAdapter;
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.SearchHintActivity;
import com.xyz.together.profile.BindMobileActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener, so the scroll position drives both the header's
 * visibility and the loading of further pages.
 */
public class EventHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2  = 7;
	/**
	 * Alias for the activity. Anonymous listeners, inner threads and the image getter use it for
	 * Intents, Toasts, inflation and web requests.
	 */
	private final Context context = this;
	
	private ProductListRowAdapter adapter;
	private GridView categoriesGridView;
	private ImageView iSearchView;
	private LinearLayout postNewBoxView;
	private View headerView;
	private View loadMoreView;
	/**
	 * Total number of results reported by the server in RESULT_COUNT. loadMore only requests
	 * offsets below this value.
	 */
	private int itemCount = 0;
	/**
	 * Cleared when a page comes back with fewer than LesConst.TOP_10 rows. Set back to true by
	 * loadTabResults whenever a new result set is requested.
	 */
	private boolean hasMore = true;
	/**
	 * Set once a page request is issued from onScrollStateChanged and cleared by
	 * moreResultsHandler, so each idle stop on the footer issues at most one request at a time.
	 */
	private boolean loading = false;
	/**
	 * List position of the last visible row, counted with the header at position 0 and the footer
	 * last. Written by onScroll and read by the paging check and by the scroll restore after an
	 * append.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	float startX;
	float endX;
	/**
	 * Created by loadTabResults and cancelled by tabRespHandler when the tab results arrive.
	 */
	public Dialog progressDialog;
	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private ImageView refreshBtnView;
	private TextView loadFailedTextView;
	private FrameLayout guide0BoxView;
	private RelativeLayout mainPageView;
	private LinearLayout topTabsBoxView;
	private TextView tabDiscoverView;
	private TextView tabFollowView;
	private TextView tabNearbyView;
	private TextView tabShopView;
	private LinearLayout switchTabBoxView;
	private TextView switchTabView;
	private TextView fixedDefaultTabView;
	private FrameLayout fixedTabsBoxWrapperView;
	private LinearLayout fixedTabsInnerBoxView;
	private Handler catRespHandler;
	/**
	 * Sent by pullData as trade_type when it equals AppConst.SELL or AppConst.BUY, ignoring case;
	 * otherwise it is sent as filter_type whenever it is non-empty.
	 */
	private String tabType = "all";
	/**
	 * An empty value means no category filter. Clicking the tab of the category that is already
	 * selected toggles this back to empty.
	 */
	private String filterByCategory = "";
	private String searchByKeyword = "";
	/**
	 * Navigation categories, fetched by PullCatThread the first time the filter dialog's category
	 * picker is opened and reused on later opens.
	 */
	JSONArray catsJSONArray = null;
	/**
	 * Built lazily by popupSearchDialog and then reused, so its input text and its top-searches
	 * grid stay between openings.
	 */
	private TransparentDialog searchDialogView;
	private TransparentDialog filterDialogView;
	
	/**
	 * Resolves a tapped row to its item JSON. The row's tag is either a ProductItemListHolder that
	 * carries the item or the JSONObject itself; a null item is ignored, and any other item goes
	 * to goToProduct.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View row, int arg2, long arg3) {
			JSONObject itemObj  = null;
			if(row.getTag() instanceof ProductItemListHolder){
				
				ProductItemListHolder holder = (ProductItemListHolder)row.getTag();
				itemObj = holder.item;
				
			}
			else itemObj = (JSONObject) row.getTag();
			if(itemObj == null) return;
			
			goToProduct(itemObj);
		}
	};
	
	/**
	 * One click listener shared by the tabs, the header views, the dialogs and the refresh button.
	 * It dispatches on the view id, and each branch reads the data it needs from the clicked
	 * view's tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			// Tab views carry their tab type in their tag. The loop restyles only children that
			// have a tag, so untagged children of the tab bar are left alone; the clicked tab gets
			// the black border and white text, and the others are greyed.
			if(R.id.tabDiscover == v.getId() || R.id.tabFollow == v.getId() || R.id.tabNearby == v.getId()){
				tabType = (String)v.getTag();
				int tabsCount = topTabsBoxView.getChildCount();
				for(int i = 0; i < tabsCount; i++){
					View tabInner = topTabsBoxView.getChildAt(i);
					if(tabInner.getTag() != null){
						TextView item = ((TextView)tabInner);
						if(tabInner.getId() == v.getId()){
							item.setBackgroundResource(R.drawable.border_black);
							item.setTextColor(getResources().getColor(R.color.white));
						}
						else{
							item.setBackgroundResource(R.drawable.border_light_grey);
							item.setTextColor(getResources().getColor(R.color.light_black));
						}
					}
				}
				loadTabResults();
			}
			else if(R.id.postNewBox == v.getId()){
				// Posting requires a login. Users whose cert value is 1 and who have no phone
				// number are sent to BindMobileActivity instead of the category picker.
				if(!AppConst.userState.isLoggedIn()){
					popupLoginWindow(null);
					return;
				}
				// Clears the tweet edit state left over from any earlier post before a new one
				// starts.
				AppConst.tweetEditState.clear();
				if(AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
					Intent createTweetActivity = new Intent(context, BindMobileActivity.class);
					startActivity(createTweetActivity);
					return;
				}
				popCatsPicker();
			}
			else if(R.id.iSearch == v.getId()){
				Bundle b = new Bundle();
	   			b.putString("search_type", AppConst.TASK);
	   			Intent searchBox = new Intent(context, SearchHintActivity.class);
	   			searchBox.putExtras(b);
	   			startActivity(searchBox);
			}
			else if(R.id.filterBox == v.getId()){
				popupFilterDialog();
			}
			else if(R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()
				|| R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()
				|| R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()){
				// Avatar and name views are tagged with the user id that UserHomeActivity receives
				// as user_id.
				String userId = v.getTag().toString();
				Bundle pBundle = new Bundle();
				pBundle.putString("user_id", userId);
				Intent postIntent = new Intent(context, UserHomeActivity.class);
				postIntent.putExtras(pBundle);
				startActivity(postIntent);
			}
			else if(R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()){
				if(!AppConst.userState.isLoggedIn()){
					popupLoginWindow(null);
					return;
				}
				// Like icons are tagged with "on" or "off" followed by the product id. The prefix
				// gives the current state, and stripping both words gives the id. For tag "on42"
				// with a count of 5, the count becomes 4, the icon turns off and the tag becomes
				// "off42". The view changes before favPro is called.
				String productIdStr = v.getTag().toString();
				String productId = productIdStr.replace("on", "").replace("off", "");
				LinearLayout parent = (LinearLayout)v.getParent();
				// The count view's id depends on the row layout, so favsCount, favsCount0 and
				// favsCount1 are tried in that order inside the icon's parent.
				TextView countView = (TextView)parent.findViewById(R.id.favsCount);
				if(countView == null) countView = (TextView)parent.findViewById(R.id.favsCount0);
				if(countView == null) countView = (TextView)parent.findViewById(R.id.favsCount1);
				
				int favorateCount = Utils.toIntValue(countView.getText());
				if(productIdStr.startsWith("on")){
					countView.setText("" + (favorateCount - 1));
					((ImageView)v).setImageResource(R.drawable.ilike_off);
					((ImageView)v).setTag("off" + productId);
					countView.setTextColor(context.getResources().getColor(R.color.middle_grey));
				}
				else{
					countView.setText("" + (favorateCount + 1));
					((ImageView)v).setImageResource(R.drawable.ilike_on);
					((ImageView)v).setTag("on" + productId);
					countView.setTextColor(context.getResources().getColor(R.color.red_letter));
				}
				favPro(productId);
			}
			else if(R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()
					|| R.id.slideItemBox == v.getId()){
				// A tag that is not a JSONObject throws a ClassCastException here, which is
				// swallowed, so the click does nothing.
				try
				{
					JSONObject itemObj = (JSONObject) v.getTag();
					if(itemObj == null) return;
					goToProduct(itemObj);
				}
				catch(Exception e){ }
			}
			else if(R.id.slideBillboardBox == v.getId()){
				// The billboard's relative_item_type chooses the target: a product opens
				// ProductActivity with pro_id, and a shop opens ShopActivity with biz_id. Any
				// other type is ignored, and a missing key throws a JSONException that is caught
				// silently.
				Object bulletinDataObj = v.getTag();
				if(bulletinDataObj instanceof JSONObject){
					try
					{
						JSONObject bulletinData = (JSONObject)bulletinDataObj;
						String relativeItemType = bulletinData.getString("relative_item_type");
						String relativeItemId = bulletinData.getString("relative_item_id");
						if(AppConst.INTERACTION_PRODUCT.equals(relativeItemType)){
							
							Bundle p1Bundle = new Bundle();
							p1Bundle.putString("pro_id", relativeItemId);
							Intent p1Intent = new Intent(context, ProductActivity.class);
							p1Intent.putExtras(p1Bundle);
							startActivity(p1Intent);
						}
						else if(AppConst.INTERACTION_SHOP.equals(relativeItemType)){
							
							Bundle sBundle = new Bundle();
							sBundle.putString("biz_id", relativeItemId);
							Intent ashopIntent = new Intent(context, ShopActivity.class);
							ashopIntent.putExtras(sBundle);
							startActivity(ashopIntent);
						}
					}catch(Exception e){}
				}
			}
			else if(R.id.adItem == v.getId()){
				// Ad views carry a URL string in their tag, which is handed to whichever app
				// handles ACTION_VIEW for it.
				String url = (String)v.getTag();
				Uri uri = Uri.parse(url);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");    
				intent.setData(uri);
				context.startActivity(intent); 
			}
			else if(R.id.closePopup == v.getId()){
				searchDialogView.dismiss();
			}
			else if(R.id.fixedDefaultTab == v.getId() || R.id.tabInnerItem == v.getId()){
				// The default fixed tab carries a String id, while inflated tabs carry the
				// category JSON whose "id" is read. For example, with filterByCategory "12",
				// clicking the tab with id "12" clears the filter and reloads unfiltered; clicking
				// id "7" switches the filter to "7".
				String categoryId = "";
				if(R.id.fixedDefaultTab == v.getId()){
					categoryId = Utils.toStringValue(v.getTag());
				}
				else if(R.id.tabInnerItem == v.getId()){
					try{
						JSONObject itemObj = (JSONObject)v.getTag();
						categoryId = itemObj.getString("id");
					}
					catch(Exception e){
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				}
				
				if(categoryId.equalsIgnoreCase(filterByCategory)) filterByCategory = "";
				else filterByCategory = categoryId;
				
				tabLevel = "fixed";
				// Both tab groups are restyled to match the new filter before the refetch, so the
				// highlight is right while the progress dialog shows.
				resetFixedTabGroup(fixedTabsInnerBoxView);
				resetTabGroup(categoriesGridView);
				loadTabResults();
			}
			else if(R.id.refreshBtn == v.getId()){
				reloadPage();
			}
		}
	};
	
	/**
	 * Gives a light grey background to each grid child whose tagged category id equals
	 * filterByCategory and a white background to the other tagged children. JSON tags give their
	 * "id", and String tags are the id itself. Only the child views the grid currently holds are
	 * touched.
	 */
	private void resetTabGroup(View tabGroup){
		String categoryId = "";
		GridView tabContainerView = (GridView)tabGroup;
		int tabCount = tabContainerView.getChildCount();
		for(int a = 0; a < tabCount; a++){
			View itemInnerView = tabContainerView.getChildAt(a);
			Object itemObj = itemInnerView.getTag();
			if(itemObj != null){
				if(itemObj instanceof JSONObject){
					try{
						categoryId = ((JSONObject) itemObj).getString("id");
					}
					catch(Exception e){
						categoryId = "";
					}
				}
				else if(itemObj instanceof String){
					categoryId = ((String)itemObj);
				}
				else{
					categoryId = "";
				}
				if(categoryId.equals(filterByCategory)) itemInnerView.setBackgroundResource(R.drawable.border_light_grey);
				else itemInnerView.setBackgroundResource(R.drawable.border_white);
			}
		}
	}
	
	private String tabLevel = "";
	/**
	 * The fixed tab bar holds two kinds of children. One is the default tab, a TextView with a
	 * String tag. The others are untagged boxes inflated from home_fixed_tab_item, whose label
	 * carries the category JSON. The child that matches filterByCategory is coloured with
	 * app_color, and inflated tabs are also made bold.
	 */
	private void resetFixedTabGroup(View tabGroup){
		String categoryId = "";
		TextView topTab = null;
		
		LinearLayout tabContainerView = (LinearLayout)tabGroup;
		int tabCount = tabContainerView.getChildCount();
		for(int a = 0; a < tabCount; a++){
			View itemInnerView = tabContainerView.getChildAt(a);
			Object itemObj = itemInnerView.getTag();
			
			if(itemObj == null){//JSONObject
				
				// This relies on the inflated box's label TextView sitting at child index 1.
				topTab = (TextView)((LinearLayout)itemInnerView).getChildAt(1);
				itemObj = topTab.getTag();
				
				categoryId = "";
				// A label whose tag is not JSON leaves categoryId empty, so it is highlighted only
				// when no filter is set.
				try{
					categoryId = ((JSONObject) itemObj).getString("id");
				}
				catch(Exception e){
					
				}

				if(categoryId.equals(filterByCategory)) {
					topTab.setTextColor(getResources().getColor(R.color.app_color));
					topTab.getPaint().setFakeBoldText(true);
				}
				else {
					topTab.setTextColor(getResources().getColor(R.color.light_black));
					topTab.getPaint().setFakeBoldText(false);
				}
			}
			else if(itemObj instanceof String){
				categoryId = (String)itemObj;
				if(categoryId.equals(filterByCategory)) ((TextView)itemInnerView).setTextColor(getResources().getColor(R.color.app_color));
				else ((TextView)itemInnerView).setTextColor(getResources().getColor(R.color.light_black));
			}
		}
	}
	
	/**
	 * The dialog is built on the first call only, and later calls reuse it. The search input is
	 * filled with the current keyword when one is set.
	 */
	private void popupSearchDialog(){
		if(searchDialogView == null){
			View layout = LayoutInflater.from(context).inflate(R.layout.common_search_view, null);
			searchDialogView = new TransparentDialog(context, layout);
			LinearLayout searchBtnBox = (LinearLayout)layout.findViewById(R.id.searchBtnBox);
			searchBtnBox.setOnClickListener(activityListener);
			
			TextView searchTextBtn = (TextView)layout.findViewById(R.id.searchTextBtn);
			searchTextBtn.setOnClickListener(activityListener);
			
			TextView cancelPopup = (TextView)layout.findViewById(R.id.closePopup);
			cancelPopup.setOnClickListener(activityListener);
		}
		
		EditText searchInputView = (EditText)searchDialogView.findViewById(R.id.searchInp);
		if(!Utils.isNullOrEmpty(searchByKeyword)) searchInputView.setText(searchByKeyword);
		
		// topSearchesList stays null until a fetch succeeds, so a failed fetch is tried again the
		// next time the dialog opens.
		if(topSearchesList == null) {
			PullTopSearchesThread t = new PullTopSearchesThread();
			t.start();
		}
		else{
			showTopSearches();
		}
		// The isShowing check keeps a second tap from stacking another show on a dialog that is
		// already open.
		if(!searchDialogView.isShowing()) searchDialogView.show();
	}
	
	class PullTopSearchesThread extends Thread {
          
        public void run() {
        	
        	loadTopSearches();
        }
	};
	
	/**
	 * Runs on PullTopSearchesThread and asks for AppConst.TOP_9 entries. If an exception is
	 * thrown, nothing is posted, and the dialog opens without a top-searches section.
	 */
	private void loadTopSearches(){
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("l", "" + AppConst.TOP_9);
        	RequestWS webService = new RequestWS();
			String jsonResult = webService.request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/app/topsearch");
			Message msg = new Message();
			MsgWrapper.wrap(jsonResult, msg);
			topSearchesHandler.sendMessage(msg);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Handler topSearchesHandler;
	
	JSONArray topSearchesList = null;
	/**
	 * Runs on the main thread through topSearchesHandler. An empty list string leaves
	 * topSearchesList null, so it is fetched again on the next opening.
	 */
	private void parseTopSearchesItems(Bundle data){
		String searchListStr = data.getString(AppConst.RESULT_LIST);
		if(!Utils.isNullOrEmpty(searchListStr)){
			try{
				topSearchesList = new JSONArray(searchListStr);
				showTopSearches();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Copies each entry's id and keyword into a map for TopSearchesAdapter. Tapping an entry makes
	 * its keyword the active search, closes the dialog and refetches. The section is made visible
	 * only when at least one entry exists.
	 */
	private void showTopSearches(){
		if(searchDialogView != null){
			LinearLayout topSearchesBox = (LinearLayout)searchDialogView.findViewById(R.id.topSearches);
			GridView topSearchesInnerBox = (GridView)searchDialogView.findViewById(R.id.topSearchesBox);
			try
			{
				final List<Map<String, Object>> searchItems = new ArrayList<Map<String, Object>>();
				Map<String, Object> searchItem = null;
				JSONObject jsonObj = null;
				for(int i = 0; i < topSearchesList.length(); i++){
					jsonObj = (JSONObject)topSearchesList.get(i);
					searchItem = new HashMap<String, Object>();
					searchItem.put("id", jsonObj.get("id"));
					searchItem.put("keyword", jsonObj.get("keyword"));
					searchItems.add(searchItem);
				}
				topSearchesInnerBox.setAdapter(new TopSearchesAdapter(context, searchItems));
				topSearchesInnerBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						String searchKeyword = "" + searchItems.get(position).get("keyword");
						searchByKeyword = searchKeyword;
						searchDialogView.cancel();
						loadTabResults();
					}
				});
				if(topSearchesList.length() > 0) topSearchesBox.setVisibility(View.VISIBLE);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Built once and reused. Each checkbox row keeps its state in its own tag, "on" or empty, and
	 * the tag decides which icon the next tap shows.
	 */
	private void popupFilterDialog(){
		if(filterDialogView == null){
			View layout = LayoutInflater.from(context).inflate(R.layout.common_search_filter, null);
			filterDialogView = new TransparentDialog(context, layout);
			RelativeLayout filterByOfferBox = (RelativeLayout)layout.findViewById(R.id.filterByOfferBox);
			filterByOfferBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String isChecked = (String)v.getTag();
					ImageView checkBox = (ImageView)v.findViewById(R.id.filterByOfferCheck);
					if(Utils.isNullOrEmpty(isChecked)){
						v.setTag("on");
						checkBox.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					}
					else{
						v.setTag("");
						checkBox.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			});
			
			RelativeLayout filterByCheckBox = (RelativeLayout)layout.findViewById(R.id.filterByCheckBox);
			filterByCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String isChecked = (String)v.getTag();
					ImageView checkBox = (ImageView)v.findViewById(R.id.filterByCheckBoxCheck);
					if(Utils.isNullOrEmpty(isChecked)){
						v.setTag("on");
						checkBox.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					}
					else{
						v.setTag("");
						checkBox.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			});
			// radioCatName and radioCatId are inherited fields that hold the category currently
			// picked through the radio picker. A name picked earlier is shown when the dialog is
			// first built.
			final TextView categoryPickedView = (TextView)layout.findViewById(R.id.categoryPicked);
			if(!Utils.isNullOrEmpty(radioCatName)) categoryPickedView.setText(radioCatName);
			final ImageView pickCategoryView  = (ImageView)layout.findViewById(R.id.pickCategory);
			pickCategoryView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Categories are fetched on the first tap, and catRespHandler then opens the
					// picker. Later taps reuse catsJSONArray directly.
					if(catsJSONArray == null){
						PullCatThread pullCatThread = new PullCatThread();
						pullCatThread.start();
					}
					else{
						pickRadioCatsData(catsJSONArray);
					}
				}
			});
			ImageView clearTypeView  = (ImageView)layout.findViewById(R.id.unpickCategory);
			clearTypeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Clearing swaps the clear icon back to the pick icon, restores the default
					// label, and drops both the label's tag and the inherited selection.
					pickCategoryView.setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					categoryPickedView.setText(getResources().getString(R.string.browse_by_category));
					categoryPickedView.setTag(null);
					radioCatId = null;
					radioCatName = null;
				}
			});
			Button confirmFilterView = (Button)layout.findViewById(R.id.confirmFilter);
			confirmFilterView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					// The category id comes from the label's tag, which setRadioCatData writes.
					// Only this id is carried into filterByCategory before the refetch.
					String categoryId = (String)categoryPickedView.getTag();
					if(Utils.isNullOrEmpty(categoryId)) filterByCategory = "";
					else filterByCategory = categoryId;
					filterDialogView.cancel();
					loadTabResults();
				}
			});
			TextView cancelPopup = (TextView)layout.findViewById(R.id.closePopup);
			cancelPopup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					filterDialogView.dismiss();
				}
			});
		}
		
		if(!filterDialogView.isShowing()) filterDialogView.show();
	}
	
	@Override
	protected void setRadioCatData(){
		final TextView categoryPickedView = (TextView)filterDialogView.findViewById(R.id.categoryPicked);
		if(!Utils.isNullOrEmpty(radioCatName)) {
			categoryPickedView.setText(radioCatName);
			categoryPickedView.setTag(radioCatId);
		}
		
		final ImageView pickCategoryView  = (ImageView)filterDialogView.findViewById(R.id.pickCategory);
		pickCategoryView.setVisibility(View.GONE);
		ImageView clearTypeView  = (ImageView)filterDialogView.findViewById(R.id.unpickCategory);
		clearTypeView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sends a text-only ACTION_SEND containing the download guidance and link. The same text goes
	 * into the subject, text and sms_body extras so that mail and messaging targets each find it.
	 * A failure to start the chooser is only logged.
	 */
	private void shareTo(Drawable imgDrawable){
	
		 String content = context.getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT+"apps/Dimjob.apk"; 
		 Intent msgIntent = new Intent(Intent.ACTION_SEND);   
		 msgIntent.putExtra(Intent.EXTRA_SUBJECT, content);   
		 msgIntent.putExtra(Intent.EXTRA_TEXT, content);   
		 msgIntent.putExtra("sms_body", content);
		 msgIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |  
				 			Intent.FLAG_ACTIVITY_NEW_TASK);
		 msgIntent.putExtra("Kdescription", content);   
		 msgIntent.setType("text/plain");   
		 try
		 {
			 context.startActivity(Intent.createChooser(msgIntent, "分享至"));
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
	}
	
	/**
	 * getDrawable returns null at once, so nothing is drawn inline. It starts a download, and once
	 * the image arrives, onPostExecute passes it to shareTo rather than back to the TextView.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		public URLImageGetter(Context context, TextView t) {
			this.context = context;
			this.textView = t;
		}

		@Override
		public Drawable getDrawable(String source) {
			new ImageGetterAsyncTask().execute(source);
			return null;
		}
		
		
		/**
		 * The bounds are the full display width and three quarters of it as height; a display 1080
		 * wide gives 1080 by 810.
		 */
		public Rect getDefaultImageBounds(Context context){
			WindowManager wm = ((Activity)context).getWindowManager();
			int ImgW = wm.getDefaultDisplay().getWidth();
			int ImgH = ImgW * 3/4;
			Rect imgRect = new Rect(0, 0, ImgW, ImgH);
			return imgRect;
		}

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			@Override
			protected void onPostExecute(Drawable result) {
				if(result != null) shareTo(result);
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			/**
			 * Runs off the main thread. It decodes the stream, converts it to a bitmap, applies
			 * maxZoom and wraps the result. Any exception returns null, and onPostExecute then
			 * skips the share.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
		        try 
		        {
		        	URL url = new URL(urlString);
		        	InputStream is = url.openStream();
		        	Drawable org = Drawable.createFromResourceStream(context.getResources(), null, 
		        					is, "", null);
		        	
		        	Bitmap bm = ImageUtil.drawableToBitmap(org);
		        	maxZoom(bm);
		        	
		        	drawable = new BitmapDrawable(getResources(), bm);
		        }
		        catch (Exception e) 
		        {
		        	return null;
		        }
				Rect imgDefaultRect = getDefaultImageBounds(context);
				
				int reqW = imgDefaultRect.width();
				int reqH = imgDefaultRect.height();
				// Divides by the larger of the two overflow ratios, but never by less than 1, so
				// images shrink to fit the default box and are never enlarged. For 2160 by 1080
				// into 1080 by 810, the ratios are 2 and 1.33, so the bounds become 1080 by 540;
				// for 400 by 300, both ratios are under 1, so it stays 400 by 300.
				double wRate = drawable.getIntrinsicWidth()/(double)reqW;
				double hRate = drawable.getIntrinsicHeight()/(double)reqH;
				double reqRate = (wRate>hRate)?wRate:hRate;
				if(reqRate < 1) reqRate = 1;
				drawable.setBounds(0, 0, 
						(int)(drawable.getIntrinsicWidth()/reqRate),
						(int)(drawable.getIntrinsicHeight()/reqRate));
				
				return drawable;
			}
		}
	}
	
	boolean pageLoaded = false;
	/**
	 * Binds views and listeners, adds the header (with the hot category grid) and the loading
	 * footer, and creates every result handler. It then starts the first page fetch at offset 0 as
	 * its last step.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_home);
		
		guide0BoxView = (FrameLayout)findViewById(R.id.guide0Box);
		mainPageView = (RelativeLayout)findViewById(R.id.mainPage);
		topTabsBoxView = (LinearLayout)findViewById(R.id.topTabsBox);
		tabDiscoverView = (TextView)findViewById(R.id.tabDiscover);
		tabDiscoverView.setOnClickListener(activityListener);
		tabFollowView = (TextView)findViewById(R.id.tabFollow);
		tabFollowView.setOnClickListener(activityListener);
		tabNearbyView = (TextView)findViewById(R.id.tabNearby);
		tabNearbyView.setOnClickListener(activityListener);
		tabShopView = (TextView)findViewById(R.id.tabShop);
		tabShopView.setOnClickListener(activityListener);
		switchTabBoxView = (LinearLayout)findViewById(R.id.switchTabBox);
		switchTabBoxView.setOnClickListener(activityListener);
		switchTabView = (TextView)findViewById(R.id.switchTab);
		iSearchView = (ImageView)findViewById(R.id.iSearch);
		iSearchView.setOnClickListener(activityListener);
		fixedTabsBoxWrapperView = (FrameLayout)findViewById(R.id.fixedTabsBoxWrapper);
		fixedTabsInnerBoxView = (LinearLayout)findViewById(R.id.fixedTabsInnerBox);
		fixedDefaultTabView = (TextView)findViewById(R.id.fixedDefaultTab);
		fixedDefaultTabView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		listViewView = getListView();
		// The header occupies list position 0 and shifts every row by one, which the paging
		// arithmetic in onScrollStateChanged accounts for.
		headerView = getLayoutInflater().inflate(R.layout.home_header_view, null);
		listViewView.addHeaderView(headerView);
		categoriesGridView = (GridView)headerView.findViewById(R.id.categoriesGrid);
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		// The footer's spinner animation is started once here. Afterwards the footer is only shown
		// or hidden.
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		
		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		postNewBoxView = (LinearLayout)findViewById(R.id.postNewBox);
		postNewBoxView.setOnClickListener(activityListener);
		
		// Handles the first page. On success the list is filled and cached. On failure the splash
		// is still replaced after the delay, and the connection message with its refresh button is
		// shown.
		respHandler = new MessageHandler(){
					        public void handleMessage(Message msg) {
					        	
					        	try{
						        	dataLoadingBoxView.setVisibility(View.GONE);
						        	
						        	int resultFlag = msg.what;
									Bundle data = msg.getData();
									
									if(resultFlag == LesConst.YES){
										readInitialResults(data);
			    						
									}

									else{
										
										delayShowPage();
										loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
										loadFailedBoxView.setVisibility(View.VISIBLE);
									}
					        	}
					        	catch(Exception ex){
					        		Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					        	}
					        }
						};
						
		// Handles a refetch after a tab, filter or search change. It closes the progress dialog
		// and replaces the whole list.
		tabRespHandler = new MessageHandler(){
							        public void handleMessage(Message msg) {
							        	
							        	try{
							        		if (progressDialog != null) progressDialog.cancel();
							        		int resultFlag = msg.what;
											Bundle data = msg.getData();
											if(resultFlag == LesConst.YES){
												readTabResults(data);
											}
											else{
												Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
											}
							        	}
							        	catch(Exception ex){
							        		Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
							        	}
							        }
							};
		
		// Handles an appended page. The footer is hidden and loading is cleared before the result
		// is checked, so a failed page can be retried on the next scroll to the footer.
		moreResultsHandler = new MessageHandler(){
					        public void handleMessage(Message msg) {
					        	
					        	try{
					        		loadMoreView.setVisibility(View.GONE);
					        		loading = false;
		
						        	int resultFlag = msg.what;
									Bundle data = msg.getData();
									
									if(resultFlag == LesConst.YES){
		
										String searchList = data.getString(AppConst.RESULT_LIST);
										if(!Utils.isNullOrEmpty(searchList)){
											listMoreItems(searchList);
											
											adapter.notifyDataSetChanged();								
											// Restores the scroll position after the append. With
											// visibleLastIndex 11 and 6 visible rows, the
											// selection becomes position 7.
											listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
										}
									}
									else{
										
										Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
									}
					        	}
					        	catch(Exception ex){
					        		Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					        	}
					        }
						};
						
		topSearchesHandler = new MessageHandler() {
	        public void handleMessage(Message msg) {
	        	
	        	try{
		        	int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if(resultFlag  == LesConst.YES){
						
						parseTopSearchesItems(data);
					}
	        	}
	        	catch(Exception ex){
	        		
	        	}
	        }
		};
		
		// A non-empty category response is saved to the cache file, and an empty one falls back to
		// that file. The result fills the fixed tabs and then opens the radio picker; any parse
		// failure shows DATA_UNLOADED.
		catRespHandler  = new MessageHandler() {
            public void handleMessage(Message msg) {
            	
            	try{
		        	int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag  == LesConst.YES){
						
						String dataBytes = data.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(dataBytes)){
							Utils.saveFile("cats_cache.together.ini", dataBytes);
						}
				    	try{
				    		if(Utils.isNullOrEmpty(dataBytes)) dataBytes = Utils.readFile("cats_cache.together.ini");
				    		catsJSONArray = new JSONArray(dataBytes);
				    		fillCats(dataBytes);
				    		pickRadioCatsData(catsJSONArray);
				    	}
				    	catch(Exception ex){
				    		Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				    	}
					}
					else{
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
            	}
            	catch(Exception ex){
            		Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
            	}
            }
        };
        // An empty hot-category list leaves catsHotJSONArray unchanged and returns. A non-empty
        // list replaces it and refills the post picker's grid.
        respHotCatsHandler  = new MessageHandler() {
            public void handleMessage(Message msg) {
            	
            	try{
		        	int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag  == LesConst.YES){
						
						String jsonArrStr = data.getString(AppConst.RESULT_LIST);
						if(Utils.isNullOrEmpty(jsonArrStr)) return;
						catsHotJSONArray = new JSONArray(jsonArrStr);
						fillCatsDataSet();
					}
            	}
            	catch(Exception ex){
            		
            	}
            }
        };
		PullThread t = new PullThread();
		t.start();
	}
	
	/**
	 * Keeps only the categories that Utils.filterModeCats selects for AppConst.TASK. It then
	 * rebuilds the fixed tab bar: every tab except fixedDefaultTab is removed, and one tab per
	 * category is inflated and tagged with its JSON.
	 */
	private void fillCatsArr(JSONArray catsJson){
		try
		{
			
			JSONArray allCatsArr;
			// A null input becomes an empty array, so only the default tab remains.
			if(catsJson == null) allCatsArr = new JSONArray();
			else allCatsArr = catsJson;
			
			JSONArray catsArr = new JSONArray();
			Utils.filterModeCats(allCatsArr, catsArr, AppConst.TASK);
			JSONObject categoryData;
			
			TextView categoryTab;
			int catsCount = catsArr.length();
			LayoutInflater flater = LayoutInflater.from(context);
			
			// The children to remove are collected first, because removing them inside the index
			// loop would shift the later children and skip some of them.
			List<View> removeList = new ArrayList<View>();
			int tabCount = fixedTabsInnerBoxView.getChildCount();
			for(int i = 0; i < tabCount; i++){
				if(fixedTabsInnerBoxView.getChildAt(i) == null) continue;
				if(fixedTabsInnerBoxView.getChildAt(i).getId() != R.id.fixedDefaultTab){
					removeList.add(fixedTabsInnerBoxView.getChildAt(i));
				}
			}
			if(removeList.size() > 0){
				for(int i = 0; i < removeList.size(); i++){
					fixedTabsInnerBoxView.removeView(removeList.get(i));
				}
			}
			
			for(int i = 0; i < catsCount; i++){
				categoryData = catsArr.getJSONObject(i);
			
				View innerTabBox = flater.inflate(R.layout.home_fixed_tab_item, null);
				categoryTab = (TextView)innerTabBox.findViewById(R.id.tabInnerItem);
				categoryTab.setText(categoryData.getString("name"));
				categoryTab.setTag(categoryData);
				categoryTab.setOnClickListener(activityListener);
				fixedTabsInnerBoxView.addView(innerTabBox);
			}
		}
		catch(Exception ex){
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	JSONArray catsHotJSONArray = null;
	CategoriesHotAdapter catsAdapter = null;

	/**
	 * An empty argument is replaced by the cached file's content. A string that fails to parse
	 * leaves the tabs as they were.
	 */
	private void fillCats(String dataBytes){
		
		if(Utils.isNullOrEmpty(dataBytes)){
			dataBytes = Utils.readFile("cats_cache.together.ini");
		}
		try{
			JSONArray allCatsArr = new JSONArray(dataBytes);
			fillCatsArr(allCatsArr);
		}
		catch(Exception ex){
			
		}
	}
	
	/**
	 * Stores the time thirty minutes from now in the given format as the next moment the
	 * categories should be refreshed.
	 */
	private void updateCatsCache(){
		
		String datetimeStr = Utils.formatDate(Utils.minuteAfter(new Date(), 30), "yyyy-MM-dd HH:mm:ss");
		Utils.saveFile("next_cats_update.together.ini", datetimeStr);
	}
	
	private Handler respHandler;
	private Handler tabRespHandler;
	private Handler moreResultsHandler;
	private Handler respHotCatsHandler;
	
	class PullHotCatsThread extends Thread {
		        
		public void run() {
			Message respMsg = new Message();
			pullHotCatsData(respMsg);
			respHotCatsHandler.sendMessage(respMsg);
		}
	};
	
	class PullThread extends Thread {
          
        public void run() {
        	Message respMsg = new Message();
        	pullData(respMsg, 0);
			respHandler.sendMessage(respMsg);
        }
	};
	
	/**
	 * Builds the search query from the shared filter fields and fills resultMsg for the caller's
	 * handler. For example, tabType "all", category "12" and an empty keyword give
	 * filter_type=all, filter_by_category=12, s=start and l=TOP_10. An exception leaves resultMsg
	 * unfilled, and the caller posts it anyway.
	 */
	private void pullData(Message resultMsg, int start){
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			if(!Utils.isNullOrEmpty(filterByCategory)) paramMap.put("filter_by_category", "" + filterByCategory);
			if(!Utils.isNullOrEmpty(searchByKeyword)) paramMap.put("filter_by_keyword", "" + searchByKeyword);
			if(AppConst.SELL.equalsIgnoreCase(tabType) 
				|| AppConst.BUY.equalsIgnoreCase(tabType)){
				paramMap.put("trade_type", "" + tabType);
			}
			else{
				if(!Utils.isNullOrEmpty(tabType)) paramMap.put("filter_type", "" + tabType);
			}
			
			// The quality code is read from a local file and is sent as is_digital only when
			// present.
			String qualityCode = Utils.readFile("quality.together.ini");
        	if(!Utils.isNullOrEmpty(qualityCode))paramMap.put("is_digital", "" + qualityCode);
        	
        	paramMap.put("product_type", AppConst.TASK);
        	paramMap.put("mode", AppConst.APP_ID);
			paramMap.put("s", start + "");
			paramMap.put("l", LesConst.TOP_10 + "");
			String jsonResult = new RequestWS().request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/app/search");
			MsgWrapper.wrap(jsonResult, resultMsg);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets paging so the new result set can page from its start, starts the fetch, and then
	 * shows a progress dialog that tabRespHandler cancels when the result arrives.
	 */
	private void loadTabResults(){
        hasMore = true;
		loading = false;
        PullTabThread pullTabThread = new PullTabThread();
		pullTabThread.start();
		
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}
	
	class PullTabThread extends Thread {
          
        public void run() {
        	Message respMsg = new Message();
        	pullData(respMsg, 0);
        	tabRespHandler.sendMessage(respMsg);
        }
	};
	
	class PullCatThread extends Thread {
        
		public void run() {
			Message respMsg = new Message();
			pullCatData(respMsg);
			catRespHandler.sendMessage(respMsg);
		}
	};
	
	/**
	 * Requests up to AppConst.TOP_100 navigation categories for this app mode, adding is_digital
	 * when the quality file has a value.
	 */
	private void pullCatData(Message resultMsg){
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			String qualityCode = Utils.readFile("quality.together.ini");
        	if(!Utils.isNullOrEmpty(qualityCode))paramMap.put("is_digital", "" + qualityCode);
        	paramMap.put("mode", AppConst.APP_ID);
			paramMap.put("l", AppConst.TOP_100 + "");
			
			String jsonResult = new RequestWS().request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/navcategories");
			MsgWrapper.wrap(jsonResult, resultMsg);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Waits 1500 ms before swapping the splash for the main page. The Handler is created on the
	 * calling thread, which is the main thread when this is called from the result handlers.
	 */
	private void delayShowPage(){
		(new Handler()).postDelayed(new Runnable(){

    	    public void run() {

    	    	try{
    	    		showPage();
    	    	}catch(Exception e){
    	    		e.printStackTrace();
    	    	}
    	    }
    	}, 1500);
	}
	
	private void showPage(){
		mainPageView.setVisibility(View.VISIBLE);
		guide0BoxView.setVisibility(View.GONE);
	}
	
	/**
	 * Restarts TabMainActivity with "tab2" in the "tab" extra instead of refetching within this
	 * activity.
	 */
	@Override
	protected void reloadPage(){
		
		Bundle b = new Bundle();
		b.putString("tab", "tab2");
		Intent i = new Intent(context, TabMainActivity.class);
		i.putExtras(b);
        startActivity(i);
	}
	
	@Override
	protected void onPause() {

		super.onPause();

	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	/**
	 * Consumes the back key's down event, so back does nothing on this screen. Other keys get the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Used for the first page only. It caches the list and then schedules the splash to be hidden.
	 */
	private void readInitialResults(Bundle data){
		
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		String listResult = data.getString(AppConst.RESULT_LIST);
		
		fillListResults(listResult, true);
		delayShowPage();
	}
	
	private void readTabResults(Bundle data){
		
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		String listResult = data.getString(AppConst.RESULT_LIST);
		
		fillListResults(listResult, false);
	}
	
	/**
	 * Empties the old adapter before building the new list. A null list shows the no-results
	 * state. When injectCache is set, the raw list JSON is saved in the "tabs_results" preferences
	 * under tabType followed by the time to the minute.
	 */
	private void fillListResults(String listResult, boolean injectCache){
		
		if(adapter != null) {
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		
		if(listResult != null){
			listResults(listResult);
		}
		else{
			showNoResults();
		}
		
		if(injectCache){
			
			String currentTime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			getSharedPreferences("tabs_results", Context.MODE_PRIVATE).edit().putString(tabType + currentTime, listResult).commit();
		}
	}
	
	/**
	 * Shows the list area, hides the failure box, discards the old adapter's views, and installs a
	 * new adapter for this result set.
	 */
	private void listResults(String searchListStr){
		
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		if(adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		initAdapter(searchListStr);
		
		setListAdapter(adapter);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * An empty or unparsable list shows the no-results state. A first page shorter than
	 * LesConst.TOP_10 rows turns paging off, because the server has nothing further to send.
	 */
	private void initAdapter(String searchListStr) {
	
		JSONArray searchJArr = null;
		try {
			if(searchListStr != null) searchJArr = new JSONArray(searchListStr);
			if(searchJArr == null || searchJArr.length() == 0){
				showNoResults();
			}
			else
			{		
				hideNoResults();
		    }
			adapter = new ProductListRowAdapter(context,
                                              R.layout.product_item_row,
                                              searchJArr,
                                              commonActivityListener);
			
			if(searchJArr.length() < LesConst.TOP_10){
				hasMore = false;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reuses the refresh button as a non-clickable warning icon, beside the no-event text.
	 */
	private void showNoResults(){
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		refreshBtnView.setClickable(false);
		loadFailedTextView.setText(getResources().getString(R.string.no_event));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Makes the refresh button clickable again, since showNoResults disabled it.
	 */
	private void hideNoResults(){
		refreshBtnView.setClickable(true);
		loadFailedBoxView.setVisibility(View.GONE);
	}
	
	/**
	 * Appends the new page in place to the adapter's existing array, and the caller then notifies
	 * the adapter. A page shorter than LesConst.TOP_10 ends paging.
	 */
	private void listMoreItems(String searchListStr){
		try {
			JSONArray searchJsonArr = new JSONArray(searchListStr);
			JSONArray existArr = adapter.getItemArr();
			for (int i = 0; i < searchJsonArr.length(); i++) {
				
				existArr.put(searchJsonArr.getJSONObject(i));
			}
			if(searchJsonArr.length() < LesConst.TOP_10) hasMore = false;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the visible range for the paging check. The header is hidden once the last visible
	 * position passes 6; for example, first 3 and count 5 give last 7, so the header is hidden.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		if(visibleLastIndex > 6){
			headerView.setVisibility(View.INVISIBLE);
		}
		else if(visibleLastIndex <= 6){
			headerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() -1;
        // lastIndex is the footer position. The start offset sent to the server is the row
        // count, so with 10 rows the footer is 11 and the offset is 10.
        int lastIndex = itemsLastIndex+1 + 1;
        // A page is requested only when scrolling has stopped, the footer is exactly the last
        // visible position, and no page request is in flight.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
            && visibleLastIndex == lastIndex
            && !loading) {
            loadMore(itemsLastIndex + 1);
            loading = true;
        }
	}
	
	/**
	 * Fetches the page at offset start only while that offset is below the reported total and the
	 * last page was full. For example, with itemCount 25, start 20 is fetched and start 30 is
	 * declined. The fetch runs on its own thread and posts to moreResultsHandler.
	 */
	public void loadMore(final int start) {

		if (start < itemCount && hasMore) {

			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {

				@Override
				public void run() {
					//get datalist from server
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		}
		else{
			
			loading = false;
		}
	}
	
		
	/**
	 * Requests the hot categories for this app mode. An exception leaves resultMsg unfilled before
	 * it is posted.
	 */
	private void pullHotCatsData(Message resultMsg){
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("mode", "" + AppConst.APP_ID);
			String jsonResult = new RequestWS().request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/hotnavcategories");
			MsgWrapper.wrap(jsonResult, resultMsg);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the picker window first. The grid is then filled from the cached hot categories, or it
	 * is filled by respHotCatsHandler after a fetch when there are none yet.
	 */
	private void popCatsPicker(){
		int hotCatLength = 0;
		if(catsHotJSONArray != null)hotCatLength = catsHotJSONArray.length();
		
		popupCatsWindow();
		if(hotCatLength == 0) new PullHotCatsThread().start();
		else fillCatsDataSet();
	}
	
	TransparentDialog catsWindow = null;
	/**
	 * The dialog and its buttons are built on the first call only. Later calls dismiss and show
	 * the same dialog again, with the window animation set before each show.
	 */
	private void popupCatsWindow(){
		
		View catsPopupView = LayoutInflater.from(context).inflate(R.layout.common_post_window_view, null);
		if(catsWindow == null){
		
			catsWindow = new TransparentDialog(context, catsPopupView);
			
			TextView popupTitle = (TextView)catsPopupView.findViewById(R.id.popupTitle);
			popupTitle.setText(getString(R.string.post));
			
			TextView cancelPopup = (TextView)catsPopupView.findViewById(R.id.cancelPopup);
			cancelPopup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					catsWindow.dismiss();
				}
			});
			
			TextView postOthers = (TextView)catsPopupView.findViewById(R.id.postOthers);
			postOthers.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					catsWindow.dismiss();
					if(!AppConst.userState.isLoggedIn()){
						popupLoginWindow(null);
					}
					else{
						AppConst.proEditState.clear();
						Intent createProActivity = new Intent(context, ProductTaskSetActivity.class);
			        	startActivity(createProActivity);
					}
				}
			});
		}
		else catsWindow.dismiss();
		
		catsWindow.getWindow().setWindowAnimations(R.style.share_animation);
		catsWindow.show();
	}
	
	/**
	 * Shows the no-tag section instead of the grid when there are no hot categories, and builds a
	 * new CategoriesHotAdapter on each call. It reads views from catsWindow, so popupCatsWindow
	 * must run first.
	 */
	private void fillCatsDataSet(){
		
		GridView listItemsDataSet = (GridView)catsWindow.findViewById(R.id.listItemsBox);
		LinearLayout noTagSection = (LinearLayout)catsWindow.findViewById(R.id.noTagSection);
		if(catsHotJSONArray == null || catsHotJSONArray.length() == 0){
			noTagSection.setVisibility(View.VISIBLE);
			listItemsDataSet.setVisibility(View.GONE);
		}
		else{
			noTagSection.setVisibility(View.GONE);
			listItemsDataSet.setVisibility(View.VISIBLE);
		}
		catsAdapter = new CategoriesHotAdapter(context, R.layout.item_col_black, catsHotJSONArray);
		listItemsDataSet.setAdapter(catsAdapter);
		listItemsDataSet.setOnItemClickListener(catPickerListener);
	}
	
	/**
	 * Each grid cell's tag is an ItemHolder whose JSON supplies the category id and name. They are
	 * written into the cleared product edit state before ProductTaskSetActivity opens; a missing
	 * key shows the exception message.
	 */
	private AdapterView.OnItemClickListener catPickerListener = new AdapterView.OnItemClickListener() {
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		
			if(catsWindow != null){
				try {
					
					JSONObject jObject = ((ItemHolder)view.getTag()).itemObj;
					final String name = jObject.getString("name");
					final String id = jObject.getString("id");
					AppConst.proEditState.clear();
					AppConst.proEditState.setCats(id);
					AppConst.proEditState.setCatsName(name);
					Intent postProductActivity = new Intent(context, ProductTaskSetActivity.class);
					startActivity(postProductActivity);
				} catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
			}
		}
  };
  
  /**
   * Choices in the browse filter window. An empty string means no choice, and the Clear button
   * resets all four to empty.
   */
  String itemType = "";
  String tradeType = "";
  String applierType = "";
  String joinType = "";
  TransparentDialog filterWindow = null;
  
	/**
	 * Marks each option whose tag equals the current choice when the window is first built. Filter
	 * refetches with the current fields, Clear empties them and refetches, and the two browse
	 * buttons open category or search screens with content_type EVENT.
	 */
	private void popupFilterWindow(){
		
		View popupView = LayoutInflater.from(context).inflate(R.layout.common_browse_filter_view, null);
		if(filterWindow == null){
		
			filterWindow = new TransparentDialog(context, popupView);
			
			TextView cancelPopup = (TextView)popupView.findViewById(R.id.cancelPopup);
			cancelPopup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
				}
			});
			itemTypeBoxView = (LinearLayout)popupView.findViewById(R.id.itemTypeBox);
			skillBoxView = (LinearLayout)popupView.findViewById(R.id.skillBox);
			skillBoxView.setOnClickListener(filterListener);
			skillIconView = (ImageView)popupView.findViewById(R.id.skillIcon);
			if(Utils.toStringValue(skillBoxView.getTag()).equals(itemType)){
				skillIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			resourceBoxView = (LinearLayout)popupView.findViewById(R.id.resourceBox);
			resourceBoxView.setOnClickListener(filterListener);
			resourceIconView = (ImageView)popupView.findViewById(R.id.resourceIcon);
			if(Utils.toStringValue(resourceBoxView.getTag()).equals(itemType)){
				resourceIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			applierTypeBoxView = (LinearLayout)popupView.findViewById(R.id.applierTypeBox);
			applierType0View = (LinearLayout)popupView.findViewById(R.id.applierType0);
			applierType0View.setOnClickListener(filterListener);
			applierType0IconView = (ImageView)popupView.findViewById(R.id.applierType0Icon);
			if(Utils.toStringValue(applierType0View.getTag()).equals(applierType)){
				applierType0IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			applierType1View = (LinearLayout)popupView.findViewById(R.id.applierType1);
			applierType1View.setOnClickListener(filterListener);
			applierType1IconView = (ImageView)popupView.findViewById(R.id.applierType1Icon);
			if(Utils.toStringValue(applierType1View.getTag()).equals(applierType)){
				applierType1IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			applierType2View = (LinearLayout)popupView.findViewById(R.id.applierType2);
			applierType2View.setOnClickListener(filterListener);
			applierType2IconView = (ImageView)popupView.findViewById(R.id.applierType2Icon);
			if(Utils.toStringValue(applierType2View.getTag()).equals(applierType)){
				applierType2IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			lineBoxView = (LinearLayout)popupView.findViewById(R.id.lineBox);
			offlineBoxView = (LinearLayout)popupView.findViewById(R.id.offlineBox);
			offlineBoxView.setOnClickListener(filterListener);
			offlineIconView = (ImageView)popupView.findViewById(R.id.offlineIcon);
			if(Utils.toStringValue(offlineBoxView.getTag()).equals(joinType)){
				offlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			onlineBoxView = (LinearLayout)popupView.findViewById(R.id.onlineBox);
			onlineBoxView.setOnClickListener(filterListener);
			onlineIconView = (ImageView)popupView.findViewById(R.id.onlineIcon);
			if(Utils.toStringValue(onlineBoxView.getTag()).equals(joinType)){
				onlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			onofflineBoxView = (LinearLayout)popupView.findViewById(R.id.onofflineBox);
			onofflineBoxView.setOnClickListener(filterListener);
			onofflineIconView = (ImageView)popupView.findViewById(R.id.onofflineIcon);
			if(Utils.toStringValue(onofflineBoxView.getTag()).equals(joinType)){
				onofflineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			TextView doFilterBtn = (TextView)popupView.findViewById(R.id.doFilter);
			doFilterBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
					loadTabResults();
				}
			});
			
			TextView doClearBtn = (TextView)popupView.findViewById(R.id.doClear);
			doClearBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
					itemType = "";
					tradeType = "";
					applierType = "";
					joinType = "";
					loadTabResults();
				}
			});
			
			TextView browseByCatBtn = (TextView)popupView.findViewById(R.id.browseByCat);
			browseByCatBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
					Bundle b = new Bundle();
					b.putString("content_type", AppConst.EVENT);
					Intent i = new Intent(context, CategoryNavActivity.class);
					i.putExtras(b);
			        startActivity(i);
				}
			});

			TextView browseBySearchBtn = (TextView)popupView.findViewById(R.id.browseBySearch);
			browseBySearchBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
					Bundle b = new Bundle();
					b.putString("content_type", AppConst.EVENT);
					Intent i = new Intent(context, com.xyz.together.tweet.SearchHintActivity.class);
					i.putExtras(b);
			        startActivity(i);
					
				}
			});
		}
		else filterWindow.dismiss();
		
		filterWindow.getWindow().setWindowAnimations(R.style.share_animation);
		filterWindow.show();
	}
	
	LinearLayout itemTypeBoxView, skillBoxView, resourceBoxView, applierTypeBoxView, lineBoxView;
	LinearLayout applierType0View, applierType1View, applierType2View, onlineBoxView, offlineBoxView, onofflineBoxView;
	ImageView skillIconView, resourceIconView, applierType0IconView, applierType1IconView, applierType2IconView;
	ImageView onlineIconView, offlineIconView, onofflineIconView;
	
	/**
	 * Each option group allows one choice. The clicked view's tag becomes the group's value, and
	 * then every child of that group is walked and its first child icon is set to picked or not
	 * picked. Each child must be a LinearLayout whose first child is an ImageView.
	 */
	View.OnClickListener filterListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(R.id.skillBox == v.getId() || R.id.resourceBox == v.getId()){
				itemType = (String)v.getTag();
				int size = itemTypeBoxView.getChildCount();
				LinearLayout child;
				ImageView pickedIcon;
				for(int i = 0; i < size; i++){
					child = (LinearLayout)itemTypeBoxView.getChildAt(i);
					pickedIcon = (ImageView)child.getChildAt(0);
					if(itemType.equals(child.getTag())) pickedIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					else pickedIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
				}
			}
			else if(R.id.applierType0 == v.getId() 
				|| R.id.applierType1 == v.getId() 
				|| R.id.applierType2 == v.getId()){
				
				applierType = (String)v.getTag();
				int size = applierTypeBoxView.getChildCount();
				LinearLayout child;
				ImageView pickedIcon;
				for(int i = 0; i < size; i++){
					child = (LinearLayout)applierTypeBoxView.getChildAt(i);
					pickedIcon = (ImageView)child.getChildAt(0);
					if(applierType.equals(child.getTag())) pickedIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					else pickedIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
				}
			}
			else if(R.id.offlineBox == v.getId() || R.id.onlineBox == v.getId() || R.id.onofflineBox == v.getId()){
				joinType = (String)v.getTag();
				int size = lineBoxView.getChildCount();
				LinearLayout child;
				ImageView pickedIcon;
				for(int i = 0; i < size; i++){
					child = (LinearLayout)lineBoxView.getChildAt(i);
					pickedIcon = (ImageView)child.getChildAt(0);
					if(joinType.equals(child.getTag())) pickedIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					else pickedIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
				}
			}
		}
	};
}
