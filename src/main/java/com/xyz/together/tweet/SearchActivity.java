/*
 * Runs a post search screen: it sends keyword, category, tag and filter values to the
 * "/tweets/search" web service and shows the JSON rows in a paged TweetListAdapter list. onCreate
 * copies the search values from the launching Intent, builds the views and the reply handlers,
 * then starts PullThread for the first page. Each network call runs on a separate thread, wraps
 * the reply into a Message and sends it to one of the handlers, which update the views and the
 * adapter's shared JSON array. The search button and link taps start a new instance of this
 * activity with fresh extras, while the filter popup reloads the list in place through
 * PullTabThread. Scrolling to the footer fetches the next page, and like, favourite and follow
 * replies patch the matching rows by id.
 */
package com.xyz.together.tweet;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.AboutMembershipActivity;
import com.xyz.together.CategoryNavActivity;
import com.xyz.together.FeedbackActivity;
import com.xyz.together.FriendSearchHintActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.RecommendSettingsActivity;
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
 * Search results screen; it is also its list's scroll listener, which it uses to track the last
 * visible row and trigger paging.
 */
public class SearchActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * Replaced on every full load by initAdapter; like, favourite, follow and paging all edit the
	 * JSON array this adapter holds, so it must exist before any of those replies arrive.
	 */
	private TweetListAdapter adapter;
	
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView pageTitleView;
	private RelativeLayout optsBtnBoxView;
	private ImageView bannerAdView;
	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;
	
	private RelativeLayout searchBoxView;
	private EditText searchInpView;
	private LinearLayout searchBtnBoxView;
	private TextView filterBtnView; 
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private ImageView tabEmptyIconView;
	private LinearLayout tabBoxEmptyView;
	private TextView tabEmptyView;
	private TextView postNewItemView;
	private LinearLayout noChannelBoxView;
	private TextView setChannelView;
	
	/**
	 * Channel reported by the server in the "my_channel" reply field; parseResults fills it.
	 */
	String contentChannel = "";
	/**
	 * Channel stored on the device, from the user state or the channel.together.ini file; sent as
	 * "my_content_channel" when not empty.
	 */
	String myContentChannel = "";
	private String contentType = "";

	/**
	 * Search text from the "k" extra; also pre-fills the search box and is reused by
	 * loadAppPromotions.
	 */
	private String keyword;
	
	private View loadMoreView; 
	
	private CommonDialog facetsFilterDialogView;
	private CommonDialog filterDialogView;
	/**
	 * Category id and name from the Intent; when present they are carried into every new search
	 * this screen starts.
	 */
	private String catId = null;
	private String catName = null;

	/**
	 * Tag filter values from the Intent, each sent to the server only when not null or empty.
	 */
	private String tag;
	private String tagOutbound;
	private String tagInbound;
	private String filterType;
	/**
	 * filterType and timeGap together choose the "hot" page titles in setPageTitle.
	 */
	private String timeGap; //week, all
	private String sort;
	
	/**
	 * Total match count from the server's RESULT_COUNT; paging only starts when it is above one
	 * page of LesConst.TOP_20.
	 */
	private int itemCount = 0;
	/**
	 * Cleared when a page comes back shorter than TOP_20, after which loadMore requests nothing
	 * more; loadTabResults sets it again.
	 */
	private boolean hasMore = true;
	/**
	 * Blocks a second page request while one is running; moreResultsHandler clears it when the
	 * page reply arrives.
	 */
	private boolean loading = false;
	/**
	 * Position of the last row on screen, kept by onScroll and compared with the footer position
	 * in onScrollStateChanged.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	
	private static int windowWidth;

	private PopupWindow settingsWindow;
	
	private Handler respHandler;
	private Handler tabRespHandler;
	private Handler moreResultsHandler;
	private Handler followHandler;
	private Handler likeItemHandler;
	private Handler favItemHandler;
	private Handler promotionsHandler;
	
	/**
	 * Shared click handler for the toolbar, popup menu, search controls and the row widgets the
	 * adapter binds; it dispatches on the clicked view's id, and several branches read ids or JSON
	 * rows from the view's tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// back() comes from ListActivityBase.
			if(R.id.backBtn == v.getId()) {
				back();
			}else if(R.id.optsBtnBox == v.getId()) {
				// Created once; a background drawable together with focusable and
				// outside-touchable lets a tap outside the popup close it.
				if(settingsWindow == null) {
					LayoutInflater pinflater = LayoutInflater.from(context);
		 			View popupView = pinflater.inflate(R.layout.home_popup_opts, null);
		 			LinearLayout opt1View = (LinearLayout) popupView.findViewById(R.id.popupOpt1);
		 			opt1View.setOnClickListener(activityListener);
		 			LinearLayout opt3View = (LinearLayout) popupView.findViewById(R.id.popupOpt3);
		 			opt3View.setOnClickListener(activityListener);
		 			LinearLayout opt4View = (LinearLayout) popupView.findViewById(R.id.popupOpt4);
		 			opt4View.setOnClickListener(activityListener);
		 			LinearLayout opt5View = (LinearLayout) popupView.findViewById(R.id.popupOpt5);
		 			opt5View.setOnClickListener(activityListener);
		 			settingsWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
		 		                LayoutParams.WRAP_CONTENT);
		 			settingsWindow.setBackgroundDrawable(new BitmapDrawable()); 
		 			settingsWindow.setFocusable(true);
		 			settingsWindow.setOutsideTouchable(true);
				}
				// Shown 160 pixels to the left of the options button so the popup stays on screen.
				settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
				settingsWindow.update();
	 		}else if(R.id.popupOpt1 == v.getId()) {
	 			settingsWindow.dismiss();
	 			Resources res = getResources(); 
	 			Drawable drawable =res.getDrawable(R.drawable.app_android);
	 			shareTo(drawable);
	 		}else if(R.id.popupOpt2 == v.getId()) {
 				settingsWindow.dismiss();
 				Intent intent = new Intent(context, FriendSearchHintActivity.class);
		    	startActivity(intent);
	 		}else if(R.id.popupOpt3 == v.getId()) { 
	 			settingsWindow.dismiss();
	 			// Posting needs a login; the shared edit state is cleared first so the new post
	 			// form starts empty.
	 			if(AppConst.userState.isLoggedIn()){
	 				AppConst.proEditState.clear();
 					Intent intent = new Intent(context, AddTweetActivity.class);
 			    	startActivity(intent); 
 				}else {
 					popupLoginWindow(null);
 				} 
	 		}else if(R.id.popupOpt4 == v.getId()) {
	 			settingsWindow.dismiss();
	 			Intent intent = new Intent(context, FeedbackActivity.class);
		    	startActivity(intent);
	 		}else if(R.id.popupOpt5 == v.getId()) {
	 			settingsWindow.dismiss();
	 			Intent intent = new Intent(context, AboutMembershipActivity.class);
		    	startActivity(intent);
	 		} else if(R.id.searchBtnBox == v.getId() || R.id.refreshBtn == v.getId()) {
	 			// While no channel is set, searching is blocked and the user is asked to pick one.
	 			if(showNoChannel) {
	 				confirmPicking();
					return;
				}
				// A search starts a new SearchActivity instead of reloading this one; only values
				// that are not null are put in the extras, so the new screen sees null for the
				// rest.
				String keyword = searchInpView.getText().toString().trim();
				Bundle bundle = new Bundle();
 				if(!Utils.isNullOrEmpty(keyword)) {
 					bundle.putString("k", keyword);
 				} 
 				if(filterType != null) {
 					bundle.putString("filter_type", filterType);
 				}
 				if(timeGap != null) {
 					bundle.putString("time_gap", timeGap);
 				}
 				if(tagOutbound != null) {
 					bundle.putString("tag_outbound", tagOutbound);
 				}
 				if(tagInbound != null) {
 					bundle.putString("tag_inbound", tagInbound);
 				}
 				if(sort != null) {
 					bundle.putString("sort", sort);
 				}
 				if(catId != null) {
 					bundle.putString("cat_id", catId);
 				}
 				if(catName != null) {
 					bundle.putString("cat_name", catName);
 				}
 				if(contentType != null) {
 					bundle.putString("content_type", contentType);
 				}
 				// pageSize comes from ListActivityBase.
 				bundle.putString("l", "" + pageSize);
		    	Intent intent = new Intent(context, SearchActivity.class);
		    	intent.putExtras(bundle);
	 			startActivity(intent);
				
	 		} else if(R.id.linkItem == v.getId()) {
	 			// The link tag is colon separated: "cat:<id>" opens that category, while
	 			// "tag:<id>:<catId>:<encodedCatName>" also carries the category, whose name is
	 			// UTF-8 decoded.
	 			Bundle bundle = new Bundle();
				String tagStr = v.getTag().toString();
				String[] tagArr = tagStr.split(":");
				String tagName = tagArr[0];
				String id = tagArr[1];
				String name = ((TextView)v).getText().toString();
				// For a tag link the link text becomes the keyword, so the new screen shows it in
				// the search box.
				if("cat".equals(tagName)) {
					bundle.putString("cat_id", id);
					bundle.putString("cat_name", name);
				}else if("tag".equals(tagName)) {
					bundle.putString("tag", id);
					bundle.putString("k", name);
					bundle.putString("cat_id", tagArr[2]);
					String cName = Utils.decodeUTF8(tagArr[3]);
					bundle.putString("cat_name", cName);
				}
				if(sort != null) {
 					bundle.putString("sort", sort);
 				}
 				// Unlike the search branch, contentType is passed even when null.
 				bundle.putString("content_type", contentType);
				bundle.putString("l", "" + pageSize);
		    	Intent intent = new Intent(context, SearchActivity.class);
		    	intent.putExtras(bundle);
	 			startActivity(intent); 
	 			
	 		} else if(R.id.closeSearchFiltersPopupWrapper == v.getId()) {
				facetsFilterDialogView.cancel();
				
	 		} else if(R.id.filterBtn == v.getId()) {  
	 			if(showNoChannel) {
	 				confirmPicking();
					return;
				} 
				popupFilterWindow();
				
	 		} else if(R.id.confirmFilter == v.getId()) { 
	 			// Reads the sort and price choices from the dialog, then starts a new search
	 			// screen with them.
	 			filterDialogView.cancel();
	 			
	 			Bundle bundle = new Bundle();
	 			// getCheckedRadioButtonId returns -1 when nothing is checked, so the sort value is
	 			// taken only for a real id; it is the checked button's tag.
	 			RadioGroup sortRgView = (RadioGroup) filterDialogView.findViewById(R.id.sortByBox);
	 			String sortBy = null;
	 			int sortId = sortRgView.getCheckedRadioButtonId();
	 			if(sortId > 0) {
	 				ToggleButton sortCview = (ToggleButton) filterDialogView.findViewById(sortId);
	 				Object sortTag = sortCview.getTag(); 
	 				sortBy = sortTag.toString();
	 			}
	 			if(!Utils.isNullOrEmpty(sortBy)) {
	 				bundle.putString("sort", sortBy); 
	 			}
	 			
	 			// Each checked price tag is appended with "|" and the last separator is dropped;
	 			// with price1 and price3 checked the value is "<tag1>|<tag3>". With none checked
	 			// the buffer stays empty and no price is sent.
	 			StringBuffer priceBff = new StringBuffer();
	 			LinearLayout subBoxView = (LinearLayout) filterDialogView.findViewById(R.id.priceBox); 
    			ToggleButton price1View = (ToggleButton) subBoxView.findViewById(R.id.price1);
    			if(price1View.isChecked()) {
    				priceBff.append(price1View.getTag().toString()).append("|");
    			} 
    			ToggleButton price2View = (ToggleButton) subBoxView.findViewById(R.id.price2);
    			if(price2View.isChecked()) {
    				priceBff.append(price2View.getTag().toString()).append("|");
    			}
    			ToggleButton price3View = (ToggleButton) subBoxView.findViewById(R.id.price3);
    			if(price3View.isChecked()) {
    				priceBff.append(price3View.getTag().toString()).append("|");
    			}
    			ToggleButton price4View = (ToggleButton) subBoxView.findViewById(R.id.price4);
    			if(price4View.isChecked()) {
    				priceBff.append(price4View.getTag().toString()).append("|");
    			}
    			if(priceBff.toString().endsWith("|")) {
    				priceBff.deleteCharAt(priceBff.length()-1);
    				bundle.putString("price", priceBff.toString());
    			}
    			

    			// A search with neither keyword nor category is dropped here without starting a
    			// new screen.
    			String keyword = searchInpView.getText().toString().trim();
				if(!Utils.isNullOrEmpty(keyword)) {
	 				if(!Utils.isNullOrEmpty(catId)) {
	 	 				bundle.putString("k", keyword);
	 	 			}else {
	 	 				bundle.putString("k", keyword); 
	 	 			}
	 			}else {
	 				if(Utils.isNullOrEmpty(catId)) {
	 					return;
	 				} 
	 			}
	 			if(!Utils.isNullOrEmpty(catId)) { 
		 			bundle.putString("cat_id", catId);
	 			}
	 			if(!Utils.isNullOrEmpty(catName)) { 
		 			bundle.putString("cat_name", catName);
	 			}
	 			// The page size from ListActivityBase is sent as "l".
	 			bundle.putString("content_type", contentType);
	 			bundle.putString("l", "" + pageSize);
		    	Intent intent = new Intent(context, SearchActivity.class);
		    	intent.putExtras(bundle);
		    	startActivity(intent);
	 			
	 		} else if(R.id.cancelFilter == v.getId()) {
	 			filterDialogView.cancel();
	 			
	 		} else if(R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId()
	 				|| R.id.posterName == v.getId() || R.id.adderPhoto0 == v.getId()
	 				|| R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId()
	 				|| R.id.posterName1 == v.getId()){
	 			
			  	// Poster photos and names carry the poster's user id as their tag.
			  	String adderId = v.getTag().toString();
				Bundle bundle = new Bundle();
 				bundle.putString("user_id", adderId);
		    	Intent intent = new Intent(context, UserHomeActivity.class);
		    	intent.putExtras(bundle);
	 			startActivity(intent); 
	 		} else if(R.id.followBtn == v.getId()) { 
 				if(AppConst.userState.isLoggedIn()){
	 				// The follow button's tag is the user id to follow.
	 				String userId = v.getTag().toString();
	 				followUser(userId); 
	 			}else {
	 				popupLoginWindow(null);
	 			}
	 		} else if(R.id.likeIcon == v.getId()) { 
 				if(AppConst.userState.isLoggedIn()){
     				String itemId = v.getTag().toString();
     				// The like and favourite icons' tags hold the item id with an "on" or "off"
     				// state word; for example "57on" becomes "57".
     				itemId = itemId.replace("on", "").replace("off", "");
     				likeItem(itemId); 
     			}else {
     				popupLoginWindow(null);
     			}
	 		} else if(R.id.favIcon == v.getId()) { 
 				if(AppConst.userState.isLoggedIn()){
     				String itemId = v.getTag().toString();
     				itemId = itemId.replace("on", "").replace("off", "");
     				favItem(itemId); 
     			}else {
     				popupLoginWindow(null);
     			}
	 		} else if(R.id.rowTweet == v.getId()) { 
	 			// The row holder carries the JSON row; a row without "id" makes getString throw,
	 			// and the tap is then ignored without a message.
	 			try {
	 				RowTweetListHolder holder = (RowTweetListHolder)v.getTag();
	 				JSONObject item = holder.item;
		 			String itemId = item.getString("id");
	 				Bundle bundle = new Bundle();
	 				bundle.putString("item_id", itemId);
	    			Intent intent = new Intent(context, TweetActivity.class);
	    			intent.putExtras(bundle);
	    			context.startActivity(intent);
	 			}catch(Exception e) {
	 			}
	 		} else if(R.id.setChannel == v.getId()) {
				Intent intent = new Intent(context, RecommendSettingsActivity.class);
		    	startActivity(intent); 
	 		}
		}
	};

	/**
	 * Makes the parent RadioGroup check this toggle; the view's parent must be a RadioGroup or the
	 * cast throws. onToggle2 does the same.
	 */
	public void onToggle1(View v){
		RadioGroup parentView = (RadioGroup)v.getParent();
		parentView.check(v.getId());
	}
	
	public void onToggle2(View v){
		RadioGroup parentView = (RadioGroup)v.getParent();
		parentView.check(v.getId());
	}
	
	/**
	 * Makes a group of ToggleButtons act as radio buttons: only the child whose id is checkedId
	 * stays checked. Every child of the group must be a ToggleButton.
	 */
	private RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for(int i=0; i<group.getChildCount(); i++) {
				ToggleButton v = (ToggleButton)group.getChildAt(i);
				v.setChecked(v.getId() == checkedId);
			}
		}
	};
	

	/**
	 * Opens the tapped post in TweetActivity.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
    		JSONObject item;
    		// The row tag can be a RowTweetListHolder or the JSON row itself. A null tag casts to
    		// a null item, whose getString throws inside the try, so the data_unloaded toast is
    		// shown.
    		Object objTag = view.getTag();
    		if(objTag instanceof RowTweetListHolder) {
    			RowTweetListHolder itemCtrl = (RowTweetListHolder)objTag;
    			item = itemCtrl.item;
    		}else {
    			item = (JSONObject)objTag;
    		}
        	try {
        		String itemId = item.getString("id"); 
				Bundle bundle = new Bundle();
				bundle.putString("item_id", itemId);
    			Intent intent = new Intent(context, TweetActivity.class);
    			intent.putExtras(bundle);
    			startActivity(intent);
       		}catch(Exception e) {
       			Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
       		}
		}
	};
	
	public Dialog progressDialog;
	
	/**
	 * Set by parseResults and onResume; while true, search and filter taps open the pick-channel
	 * dialog.
	 */
	boolean showNoChannel = false;
	
	/**
	 * Filter values from the filter popup; pullData always sends all four, as empty strings when
	 * unset.
	 */
	String itemType = "";
	String tradeType = "";
	String applierType = "";
	String joinType = "";
	
	/**
	 * Built on the first popupFilterWindow call; the view fields below point into it and exist
	 * only after that.
	 */
	ListActivityBase.TransparentDialog filterWindow = null;
	LinearLayout contentTypeBoxView;
	LinearLayout itemTypeBoxView;
	LinearLayout applierTypeBoxView;
	LinearLayout feedBoxView, tweetBoxView, feedOrBoxView;
	ImageView feedIconView, tweetIconView, feedOrIconView;
	LinearLayout applierType0View, applierType1View, applierType2View;
	ImageView applierType0IconView, applierType1IconView, applierType2IconView;
	LinearLayout lineBoxView;
	LinearLayout offlineBoxView;
	ImageView offlineIconView;
	LinearLayout onlineBoxView;
	ImageView onlineIconView;
	LinearLayout onofflineBoxView;
	ImageView onofflineIconView;
	
	/**
	 * Click handler for the filter popup rows; each tapped row's tag becomes the chosen value for
	 * its group.
	 */
	View.OnClickListener filterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.feedBox == v.getId() || R.id.tweetBox == v.getId() || R.id.feedOrBox == v.getId()) {
				// Every child of the group box must be a LinearLayout whose first child is its
				// check icon; only the row whose tag equals the new value gets the picked icon.
				contentType = (String) v.getTag();
				
				int subCtn = contentTypeBoxView.getChildCount();
	       		for(int i=0; i<subCtn; i++) { 
	       			LinearLayout row = (LinearLayout) contentTypeBoxView.getChildAt(i);
	       			ImageView checkIconView = (ImageView) row.getChildAt(0);
	       			if(contentType.equals(row.getTag())) {
	       				checkIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
	       			}else {
	       				checkIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
	       			}
	       		} 
	       		
			}else if(R.id.applierType0 == v.getId() || R.id.applierType1 == v.getId() || R.id.applierType2 == v.getId()) {
				applierType = (String) v.getTag();
				
				int subCtn = applierTypeBoxView.getChildCount();
	       		for(int i=0; i<subCtn; i++) { 
	       			LinearLayout row = (LinearLayout) applierTypeBoxView.getChildAt(i);
	       			ImageView checkIconView = (ImageView) row.getChildAt(0);
	       			if(applierType.equals(row.getTag())) {
	       				checkIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
	       			}else {
	       				checkIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
	       			}
	       		}
	       		
			}else if(R.id.offlineBox == v.getId() || R.id.onlineBox == v.getId() || R.id.onofflineBox == v.getId()) {
				joinType = (String) v.getTag();
				
				int subCtn = lineBoxView.getChildCount();
	       		for(int i=0; i<subCtn; i++) { 
	       			LinearLayout row = (LinearLayout) lineBoxView.getChildAt(i);
	       			ImageView checkIconView = (ImageView) row.getChildAt(0);
	       			if(joinType.equals(row.getTag())) {
	       				checkIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
	       			}else {
	       				checkIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
	       			}
	       		}
	       		
			}
		}
	}; 
	
	/**
	 * Opens the system share chooser with a download message: the guidance string, then
	 * LesConst.WEBSITE_ROOT, then "apps/Together.apk".
	 */
	private void shareTo(Drawable drawable) {
		String appstore = getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT + "apps/Together.apk";
 		Intent intent = new Intent(Intent.ACTION_SEND);
 	    intent.putExtra(Intent.EXTRA_SUBJECT, appstore);
 	    intent.putExtra(Intent.EXTRA_TEXT, appstore);
 	    intent.putExtra("sms_body", appstore);
 	    // The same text goes into the subject, body, SMS body and "Kdescription" extras, so apps
 	    // that read any of these keys get it.
 	    intent.setFlags(Intent.FILL_IN_DATA|Intent.FLAG_ACTIVITY_NEW_TASK);
 	    intent.putExtra("Kdescription",appstore);
 	    intent.setType("text/plain");
 	    // If no app can take the share, the exception is printed and nothing else happens.
 	    try{
 	    	startActivity(Intent.createChooser(intent, "分享至"));
 	    }catch(Exception e){
 	    	e.printStackTrace();
 	    }
	}
	
	/**
	 * Later checks overwrite earlier ones: the hot-posts title wins over an inbound tag, which
	 * wins over an outbound tag. Any other filterType or timeGap leaves the layout's title text.
	 */
	private void setPageTitle() { 
		if(!Utils.isNullOrEmpty(tagOutbound)) {
			pageTitleView.setText(getString(R.string.outbound_lbl) + tagOutbound);
 		}
		if(!Utils.isNullOrEmpty(tagInbound)) {
			pageTitleView.setText(getString(R.string.inbound_lbl) + tagInbound);
 		}
		if("hot".equalsIgnoreCase(filterType)) {
			if("week".equalsIgnoreCase(timeGap)) {
				pageTitleView.setText(getString(R.string.week_hot_posts));
			}else if("all".equalsIgnoreCase(timeGap)) {
				pageTitleView.setText(getString(R.string.all_hot_posts));
			}
 		}
	}
	
	/**
	 * The channel saved in the user state is used first; only when it is null or empty is the
	 * local channel file read.
	 */
	private void getMyContentChannel() {
		myContentChannel = AppConst.userState.getMyChannels();
		if(Utils.isNullOrEmpty(myContentChannel)) {
			myContentChannel = Utils.readTxtFile("channel.together.ini");
		}
	}
	
	/**
	 * The Intent extras are read before the views are built, because setPageTitle and the search
	 * box text depend on them; any extra that is missing stays null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tweet_search);
		
		getMyContentChannel();
		
		Intent intent = this.getIntent();
		if(null != intent) { 
			contentType = intent.getStringExtra("content_type");
			keyword = intent.getStringExtra("k");
			sort = intent.getStringExtra("sort");
			tag = intent.getStringExtra("tag");
			catId = intent.getStringExtra("cat_id");
			catName = intent.getStringExtra("cat_name");
			filterType = intent.getStringExtra("filter_type"); 
			timeGap = intent.getStringExtra("time_gap"); 
			tagOutbound = intent.getStringExtra("tag_outbound"); 
			tagInbound = intent.getStringExtra("tag_inbound"); 
  		}
	 
		// Views from activity_tweet_search; a missing id here would throw on the cast or on
		// setOnClickListener.
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		setPageTitle();
		
		optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
		optsBtnBoxView.setOnClickListener(activityListener);

		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
		
		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		searchInpView.setFocusableInTouchMode(true);
		// Shows the current search text so a refined search starts from it.
		if(keyword != null) {
			searchInpView.setText(keyword);
		}
		filterBtnView = (TextView) findViewById(R.id.filterBtn);
		filterBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		// listViewView and resultListBoxView are fields of ListActivityBase.
		listViewView = this.getListView();
		
		//footer shown while more results are loading
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(anim);
		// The footer sits at position adapter.getCount() in the list, which is the index
		// onScrollStateChanged waits for.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
	 	listViewView.setOnItemClickListener(itemClickListener);  
		
		tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
		postNewItemView = (TextView) findViewById(R.id.postNewItem);
		postNewItemView.setOnClickListener(activityListener);
		noChannelBoxView = (LinearLayout) findViewById(R.id.noChannelBox);
		setChannelView = (TextView) findViewById(R.id.setChannel);
		setChannelView.setOnClickListener(activityListener);

		// Every reply handler is assigned before the PullThread start at the end of onCreate, so
		// no worker thread can post to a handler that is still null. respHandler handles the first
		// page: it hides the loading box and shows the search box whatever the result.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE); 
					searchBoxView.setVisibility(View.VISIBLE);
					
					int code = msg.what;
					Bundle bundle = msg.getData();
					// MsgWrapper puts the reply status in msg.what; only LesConst.YES counts as
					// success.
					if(LesConst.YES == code) { 
						parseResults(bundle); 
					}else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
	 					loadFailedBoxView.setVisibility(View.VISIBLE);
					} 
 				}catch(Exception e){ 
 					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
 					loadFailedBoxView.setVisibility(View.VISIBLE); 
				} 
			} 
		};
		
		// Handles in-place filter reloads; the loading dialog is closed first so it goes away on
		// success, error or exception.
		tabRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null) {
 	     				progressDialog.cancel();
 	     			}
					int code = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == code) { 
						readTabResults(bundle); 
					}else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
	 					 		Toast.LENGTH_SHORT).show();
					} 
 				}catch(Exception e){ 
 					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
 					 		Toast.LENGTH_SHORT).show();
				} 
			} 
		};
		
		// Handles a next-page reply; loading is cleared first so a failed page does not block
		// later scrolling.
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE); 
					loading = false;
					int code = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == code) { 
						// An empty page changes nothing, and the list stays where it is.
						String resultList = bundle.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged(); 
							// visibleLastIndex - visibleItemCount + 2 equals the first visible row
							// plus one; with rows 12 to 20 on screen (9 rows) it selects row 13,
							// so the view stays near where the user was after the refresh.
							listViewView.setSelection(visibleLastIndex - visibleItemCount +2); 
 						}
					}else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
		 					 		Toast.LENGTH_SHORT).show();
					} 
				}catch(Exception e){ 
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
		 					 		Toast.LENGTH_SHORT).show();
				} 
			} 
		};
		
		// Follow, like and favourite replies each patch matching rows in the adapter's JSON array;
		// failures show a toast and leave the list as it was.
		followHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
  					int code = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == code) { 
						updateFollowData(bundle);
					}else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
		 					 		Toast.LENGTH_SHORT).show();
					} 
				}catch(Exception e){  
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
		 					 		Toast.LENGTH_SHORT).show();
				} 
			} 
		};
		
		likeItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
 				try {
  					int code = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == code) { 
						updateLikeData(bundle);
					}else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
  					 		Toast.LENGTH_SHORT).show();
					} 
				}catch(Exception e){  
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
  					 		Toast.LENGTH_SHORT).show();
				} 
			} 
		};
		
		favItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
 				try {  					 
  					int code = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == code) { 
						updateFavData(bundle);
					}else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
  					 		Toast.LENGTH_SHORT).show();
					} 
				}catch(Exception e){  
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
  					 		Toast.LENGTH_SHORT).show();
				} 
			} 
		};
		
		// Failures of the promotions request are ignored without a message.
		promotionsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
 				try {  					 
  					int code = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == code) { 
						parseAppPromotionss(bundle);
					}
				}catch(Exception e){
				} 
			} 
		};
		
		// The first page is fetched off the UI thread; its reply goes to respHandler.
		new PullThread().start(); 
	}
	
	/**
	 * Runs on a worker thread: it builds the search form from the current fields and does a
	 * blocking request for one page of LesConst.TOP_20 rows starting at iniStart. Any failure is
	 * printed and leaves msg as it was, so the handler then finds no LesConst.YES status.
	 */
	private void pullData(Message msg, int iniStart) {
		try{
			Map<String, String> data = new HashMap<String, String>();
			if(!Utils.isNullOrEmpty(catId)) {
				data.put("cat_id", "" + catId);
			}
			if(!Utils.isNullOrEmpty(keyword)) {
				data.put("keyword", "" + keyword);
			}
			if(!Utils.isNullOrEmpty(tag)) {
				data.put("tag", "" + tag);
			}
			if(!Utils.isNullOrEmpty(tagOutbound)) {
				data.put("tag_outbound", "" + tagOutbound);
			}
			if(!Utils.isNullOrEmpty(tagInbound)) {
				data.put("tag_inbound", "" + tagInbound);
			}
			if(!Utils.isNullOrEmpty(filterType)) {
				data.put("filter_type", "" + filterType);
			}
			if(!Utils.isNullOrEmpty(timeGap)) {
				data.put("time_gap", "" + timeGap);
			}
			if(!Utils.isNullOrEmpty(sort)) {
				data.put("sort", "" + sort);
			}
			if(!Utils.isNullOrEmpty(contentType)) {
				data.put("content_type", "" + contentType);
			}
			if(!Utils.isNullOrEmpty(myContentChannel)) {
				data.put("my_content_channel", myContentChannel); 
			}
			// These four come from the filter popup and are always sent, as empty strings when
			// unset, so the server sees the keys every time.
			data.put("item_type", "" + itemType);
			data.put("trade_type", "" + tradeType);
			data.put("applier_type", "" + applierType);
			data.put("join_type", "" + joinType); 
			data.put("mode", "" + AppConst.APP_ID); 
			// "s" is the row offset: 0 for the first page, then the index of the first row not yet
			// loaded.
			data.put("s", "" + iniStart);
			data.put("l", "" + LesConst.TOP_20);

			String url = LesConst.WEB_SERVICE_ROOT + "/tweets/search";
			RequestWS service = new RequestWS();
			String json = service.request(context, data, url);
			
	   		// Copies the reply's status and fields into msg for the handler to read.
	   		MsgWrapper.wrap(json, msg);
 		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the total count and the server channel, then shows the list unless the no-channel
	 * prompt takes over.
	 */
	private void parseResults(Bundle bundle) { 
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT)); 
		contentChannel = bundle.getString("my_channel"); 
		
		// Returning here leaves the list empty; onResume reloads once a channel is set.
		showNoChannel = showNoChannel();
		if(showNoChannel) {
			return;
		}
		// A missing RESULT_LIST shows the no-data message with a warning icon in the failure box;
		// otherwise the refresh icon comes back.
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		if(resultList == null) {
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}else { 
			refreshBtnView.setImageResource(R.drawable.refresh1);
			fillInitialResults(resultList);
		}   
	}
	
	/**
	 * The no-channel box shows only when both the server channel and the local channel are null or
	 * empty; the return value says whether it is showing.
	 */
	private boolean showNoChannel() {
		if(Utils.isNullOrEmpty(contentChannel) && Utils.isNullOrEmpty(myContentChannel)) {
			noChannelBoxView.setVisibility(View.VISIBLE);
			return true;
		}else {
			noChannelBoxView.setVisibility(View.GONE);
			return false;
		}
	}
	
	/**
	 * Built on the first confirmPicking call and reused; its buttons get new listeners on each
	 * call.
	 */
	private CommonDialog confirmPickingDialogView;
	private void confirmPicking () {
		LayoutInflater pinflater = LayoutInflater.from(context);
		View dialogView = pinflater.inflate(R.layout.confirm_dialog_cc, null);
		if (confirmPickingDialogView == null) {
			confirmPickingDialogView = new CommonDialog(context, dialogView);
		}
		((TextView)confirmPickingDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.pick_channel_first));
		TextView confirmView = (TextView) confirmPickingDialogView.findViewById(R.id.actConfirm);
		// Confirm closes the dialog and opens the channel settings screen, after which onResume
		// checks the channel again.
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPickingDialogView.dismiss();
				Intent intent = new Intent(context, RecommendSettingsActivity.class);
		    	startActivity(intent); 
			}
		});
		TextView cancelView = (TextView) confirmPickingDialogView.findViewById(R.id.actCancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPickingDialogView.dismiss();
			}
		});
		confirmPickingDialogView.show();
	}
	
	/**
	 * parseResults calls this only with a list that is not null; the empty-box branch covers a
	 * null list.
	 */
	private void fillInitialResults(String resultList) {  
		if(resultList != null) {
			listResults(resultList); 
		}else {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		}
	} 
	
	/**
	 * Hides the failure box, then either shows the empty box for a null or empty list or puts a
	 * new adapter on the list and scrolls it to the top.
	 */
	private void listResults(String resultList) { 
		loadFailedBoxView.setVisibility(View.GONE);
		if(Utils.isNullOrEmpty(resultList)) { 
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		}else {
			initAdapter(resultList);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}
	
	/**
	 * A list that is not valid JSON is swallowed, and the adapter is then built on an empty array;
	 * the empty box follows the parsed length.
	 */
	private void initAdapter(String resultList) {
		JSONArray itemArr = new JSONArray();
		try {
			if(resultList!= null) {
				itemArr = new JSONArray(resultList);
				if(itemArr.length() == 0) {
					tabBoxEmptyView.setVisibility(View.VISIBLE);
				}else {
					tabBoxEmptyView.setVisibility(View.GONE);
				}
			} 
		}catch(Exception e) {
		}
		
		adapter = new TweetListAdapter(context, R.layout.list_item_tweet_box, itemArr, activityListener);
	}
	
	/**
	 * Appends the new page's rows to the adapter's own array in place, so the caller must call
	 * notifyDataSetChanged. A page with fewer than TOP_20 rows, say 7, means the end was reached
	 * and hasMore is cleared.
	 */
	private void listMoreItems(String moreResultList) {
 		try{
			JSONArray moreItemArr = new JSONArray(moreResultList);
			JSONArray itemArr = adapter.getItemArr();
			for(int i=0; i<moreItemArr.length(); i++) {
				itemArr.put(moreItemArr.getJSONObject(i));
			}
			if(moreItemArr.length() < LesConst.TOP_20) {
				hasMore = false;
			}
		}catch(Exception e) {
		}
	}
	
	/**
	 * Keeps the last visible index; with first row 10 and 8 rows visible it is 17.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {  
		this.visibleItemCount = visibleItemCount;    
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
	}

	/**
	 * Fires when scrolling stops with the footer as the last visible row; with 20 loaded rows the
	 * footer is at 20, and the next page starts at offset 20.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {  
		int lastIndex = adapter.getCount()-1 + 1;
 		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {  
 			// Paging needs more matches than one page and no request in flight; loading is set
 			// after the call so the next idle stop does not start a second request.
 			if(LesConst.TOP_20 < itemCount) {
 				if(!loading) {
					loadMore(lastIndex);   
					loading = true;
 				}
 			}
		}  
	}
	
    /**
     * Loads the page starting at start on a new thread, only while start is below the server total
     * and the last page was full; otherwise it only clears loading. For example, with 45 matches
     * and start 40 it shows the footer and requests rows from 40.
     */
    public void loadMore(final int start){   
    	if(start < itemCount && hasMore) {
 			loadMoreView.setVisibility(View.VISIBLE); 
			new Thread(){
				public void run(){ 
	      			Message msg = new Message();
	      			pullData(msg, start);
	      			moreResultsHandler.sendMessage(msg);
	      		}
			}.start();
    	}else {
    		loading = false;
    	}
	}
	
	/**
	 * Fetches up to LesConst.TOP_5 promoted items for the current category and keyword on the
	 * calling thread and posts the reply to promotionsHandler.
	 */
	protected void loadAppPromotions() {
		try {
			String json = new ShowTopItemsWS().request(context, catId, keyword, LesConst.TOP_5);
			Message msg = new Message();
   			MsgWrapper.wrap(json, msg);
   			promotionsHandler.sendMessage(msg);
		}catch(Exception e) {
			e.printStackTrace();
		}
	} 
	
	/**
	 * Reads the promotions array from the "rl" reply field and adds one view per item to the
	 * flipper.
	 */
	private void parseAppPromotionss(Bundle bundle) { 
		String promotions = bundle.getString("rl");
		boolean isBrand = true;
		if(!Utils.isNullOrEmpty(promotions)) {
			try {
				JSONArray promotionsArr = new JSONArray(promotions);
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, promotionsArr, false, isBrand);
				adapter.addViews();
				List<View> productViews = adapter.getItems();
				// The flipper is shown and starts cycling only when the array has at least one
				// item; an empty or missing list leaves it as it was.
				if(productViews != null && productViews.size() > 0) {
					for(int j=0; j<productViews.size(); j++) {
						View proView = productViews.get(j);
						resultsBox4TopView.addView(proView);
					}
				}
				if(promotionsArr.length() > 0) {
					resultsBox4TopView.setVisibility(View.VISIBLE);
					resultsBox4TopView.startFlipping();
				}
			} catch (JSONException e) { 
				e.printStackTrace();
			}
		} 
	}
	
    /**
     * Sends a follow request for userId on a new thread; the reply goes to followHandler, which
     * runs updateFollowData.
     */
    public void followUser(final String userId){  
		try {
			new Thread(){
				public void run(){
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("user_id", "" + userId);
	    			
	    			String url = LesConst.WEB_SERVICE_ROOT + "/users/item/follow";
	    			RequestWS service = new RequestWS();
	    			String json = service.request(context, data, url); 
		    		
		    		Message msg = new Message();
					MsgWrapper.wrap(json, msg);
					followHandler.sendMessage(msg);
	    		}
			}.start();  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
	public void likeItem(final String itemId){  
		try {
			new Thread(){
				public void run(){
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("item_id", "" + itemId);
	    			
	    			String url = LesConst.WEB_SERVICE_ROOT + "/tweets/like";
	    			RequestWS service = new RequestWS();
	    			String json = service.request(context, data, url);  
		    		Message msg = new Message();
					MsgWrapper.wrap(json, msg);
					likeItemHandler.sendMessage(msg);
	    		}
			}.start();  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void favItem(final String itemId){  
		try {
			new Thread(){
				public void run(){
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("item_id", "" + itemId);
	    			
	    			String url = LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite";
	    			RequestWS service = new RequestWS();
	    			String json = service.request(context, data, url); 
		    		
		    		Message msg = new Message();
					MsgWrapper.wrap(json, msg);
					favItemHandler.sendMessage(msg);
	    		}
			}.start();  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Sets the favourite count and state on every row whose "id" equals the reply's item_id. The
	 * rows themselves are the same objects, put into a new array that replaces the adapter's
	 * array. A row without "id" throws, and the rest of the update is then skipped.
	 */
	private void updateFavData(Bundle bundle) { 
		try {
			int favCount = Utils.toIntValue(bundle.getString("fav_count")); 
			String itemId = bundle.getString("item_id");
			String faved = bundle.getString("faved");
			JSONArray itemArr = new JSONArray();
			JSONArray oldItemArr = adapter.getItemArr();
			for(int i=0; i<oldItemArr.length(); i++) {
				JSONObject jsonObj = oldItemArr.getJSONObject(i); 
				// Counts are stored as strings, in the same form as the rest of the row fields.
				if(jsonObj.getString("id").equals(itemId)) {
					jsonObj.put("favers_count", "" + favCount);
					jsonObj.put("faved", faved);
				}
				itemArr.put(jsonObj);
			}
			adapter.setItemArr(itemArr);
			adapter.notifyDataSetChanged();
		}catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Sets the followed state on every row whose "adder_id" equals the followed user, so all posts
	 * by that user on screen change at once.
	 */
	private void updateFollowData(Bundle bundle) {  
		try {
			String userId = bundle.getString("user_id"); 
			String followed = bundle.getString("followed");
 			JSONArray itemArr = new JSONArray();
			JSONArray oldItemArr = adapter.getItemArr();
			for(int i=0; i<oldItemArr.length(); i++) {
				JSONObject jsonObj = oldItemArr.getJSONObject(i); 
				if(jsonObj.getString("adder_id").equals(userId)) {
					jsonObj.put("followed", "" + followed);
				}
				itemArr.put(jsonObj);
			}
			adapter.setItemArr(itemArr);
			adapter.notifyDataSetChanged();
		}catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Same pattern as updateFavData, for the like count and liked state.
	 */
	private void updateLikeData(Bundle bundle) { 
		try {
			int likeCount = Utils.toIntValue(bundle.getString("like_count")); 
			String itemId = bundle.getString("item_id");
			String liked = bundle.getString("liked");
			JSONArray itemArr = new JSONArray();
			JSONArray oldItemArr = adapter.getItemArr(); 
			for(int i=0; i<oldItemArr.length(); i++) {
				JSONObject jsonObj = oldItemArr.getJSONObject(i); 
				if(jsonObj.getString("id").equals(itemId)) {
					jsonObj.put("likers_count", "" + likeCount);
					jsonObj.put("liked", "" + liked);
				}
				itemArr.put(jsonObj);
			}
			adapter.setItemArr(itemArr);
			adapter.notifyDataSetChanged();
		}catch(Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Shows the in-place filter popup; picking values and pressing the filter button reloads this
	 * screen's list instead of opening a new one.
	 */
	@SuppressLint("InflateParams")
	private void popupFilterWindow() {
 		LayoutInflater pinflater = LayoutInflater.from(context);
		View popupView = pinflater.inflate(R.layout.common_browse_filter_view, null);
		// The popup and its listeners are built only once; the check icons are set from the
		// current values only at that time, and later changes are drawn by filterListener.
		if (filterWindow == null) {
			filterWindow = new ListActivityBase.TransparentDialog(context, popupView);
			TextView cancelView = (TextView) popupView.findViewById(R.id.cancelPopup);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
				}
			});
			
			// Each row's tag holds its filter value; a row whose tag equals the current value
			// starts with the picked icon.
			contentTypeBoxView = (LinearLayout) popupView.findViewById(R.id.contentTypeBox);
			feedBoxView = (LinearLayout) popupView.findViewById(R.id.feedBox);
			feedBoxView.setOnClickListener(filterListener);
			feedIconView = (ImageView) popupView.findViewById(R.id.feedIcon);
			if(Utils.toStringValue(feedBoxView.getTag()).equals(contentType)) {
				feedIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			tweetBoxView = (LinearLayout) popupView.findViewById(R.id.tweetBox);
			tweetBoxView.setOnClickListener(filterListener);
			tweetIconView = (ImageView) popupView.findViewById(R.id.tweetIcon);
			if(Utils.toStringValue(tweetBoxView.getTag()).equals(contentType)) {
				tweetIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			feedOrBoxView = (LinearLayout) popupView.findViewById(R.id.feedOrBox);
			feedOrBoxView.setOnClickListener(filterListener);
			feedOrIconView = (ImageView) popupView.findViewById(R.id.feedOrIcon);
			if(Utils.toStringValue(feedOrBoxView.getTag()).equals(contentType)) {
				feedOrIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			itemTypeBoxView = (LinearLayout) popupView.findViewById(R.id.itemTypeBox);
			
			applierTypeBoxView = (LinearLayout) popupView.findViewById(R.id.applierTypeBox);
			applierType0View = (LinearLayout) popupView.findViewById(R.id.applierType0);
			applierType0View.setOnClickListener(filterListener);
			applierType0IconView = (ImageView) popupView.findViewById(R.id.applierType0Icon);
			if(Utils.toStringValue(applierType0View.getTag()).equals(applierType)) {
				applierType0IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			applierType1View = (LinearLayout) popupView.findViewById(R.id.applierType1);
			applierType1View.setOnClickListener(filterListener);
			applierType1IconView = (ImageView) popupView.findViewById(R.id.applierType1Icon);
			if(Utils.toStringValue(applierType1View.getTag()).equals(applierType)) {
				applierType1IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			applierType2View = (LinearLayout) popupView.findViewById(R.id.applierType2);
			applierType2View.setOnClickListener(filterListener);
			applierType2IconView = (ImageView) popupView.findViewById(R.id.applierType2Icon);
			if(Utils.toStringValue(applierType2View.getTag()).equals(applierType)) {
				applierType2IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			lineBoxView = (LinearLayout) popupView.findViewById(R.id.lineBox);
			offlineBoxView = (LinearLayout) popupView.findViewById(R.id.offlineBox);
			offlineBoxView.setOnClickListener(filterListener);
			offlineIconView = (ImageView) popupView.findViewById(R.id.offlineIcon);
			if(Utils.toStringValue(offlineBoxView.getTag()).equals(joinType)) {
				offlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			onlineBoxView = (LinearLayout) popupView.findViewById(R.id.onlineBox);
			onlineBoxView.setOnClickListener(filterListener);
			onlineIconView = (ImageView) popupView.findViewById(R.id.onlineIcon);
			if(Utils.toStringValue(onlineBoxView.getTag()).equals(joinType)) {
				onlineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			onofflineBoxView = (LinearLayout) popupView.findViewById(R.id.onofflineBox);
			onofflineBoxView.setOnClickListener(filterListener);
			onofflineIconView = (ImageView) popupView.findViewById(R.id.onofflineIcon);
			if(Utils.toStringValue(onofflineBoxView.getTag()).equals(joinType)) {
				onofflineIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			}
			
			// Filtering keeps the keyword, category and tags and reloads with the values picked in
			// the popup.
			TextView doFilterView = (TextView) popupView.findViewById(R.id.doFilter);
			doFilterView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss(); 
					loadTabResults();
				}
			});
			
			// Clearing resets contentType and the four popup values to empty, then reloads; the
			// check icons in the popup are not redrawn here.
			TextView doClearView = (TextView) popupView.findViewById(R.id.doClear);
			doClearView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss(); 
					itemType = "";
					tradeType = "";
					applierType = "";
					joinType = "";
					contentType = "";
					loadTabResults();
				}
			});
			
			// These two links leave the search for category browsing or the search hint screen.
			TextView browseByCat = (TextView) popupView.findViewById(R.id.browseByCat);
			browseByCat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
					Intent intent = new Intent(context, CategoryNavActivity.class);
			    	startActivity(intent);
				}
			});
			TextView browseBySearch = (TextView) popupView.findViewById(R.id.browseBySearch);
			browseBySearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterWindow.dismiss();
					Intent intent = new Intent(context, SearchHintActivity.class);
			    	startActivity(intent);
				}
			});
		} else { 
			// On later calls the existing popup is dismissed before being shown again.
			filterWindow.dismiss();
		}
		filterWindow.getWindow().setWindowAnimations(R.style.share_animation);
		filterWindow.show();
	}
	
	/**
	 * Resets paging for a fresh first page, starts the request and shows a loading dialog, which
	 * tabRespHandler closes.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;
		new PullTabThread().start();
		progressDialog = createLoadingDialog(SearchActivity.this, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}
	
	/**
	 * Stores the new total, then replaces the list contents with the new page.
	 */
	private void readTabResults(Bundle bundle) { 
 		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT)); 
 		
 		String resultList = bundle.getString(AppConst.RESULT_LIST); 	
		fillListResults(resultList, true);  
	}
	
	/**
	 * The old adapter is emptied before the new list is shown; a null list shows the empty box
	 * instead of the failure box.
	 */
	private void fillListResults(String resultList, boolean dataOk) { 
		if(adapter != null) {
  			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
 		}
  		
		if(resultList != null) {
			listResults(resultList); 
		}else {
			loadFailedBoxView.setVisibility(View.GONE); 
			tabBoxEmptyView.setVisibility(View.VISIBLE);
		}
	} 

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Re-reads the local channel so a change made in the settings screen is seen here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The channel is read again on resume, so a channel picked in settings clears the prompt
		// and loads the results here.
		getMyContentChannel();
		if(showNoChannel) {
			showNoChannel = showNoChannel();
			if(!showNoChannel) {
				loadTabResults();
			}
		}
	}
	
	/**
	 * Fetches the first page for onCreate and posts it to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			// This thread prepares its own Looper and quits it after posting the first result, so it
			// ends. PullTabThread does the same request without a Looper and then ends.
			Looper.prepare();
  			Message msg = new Message();
  			pullData(msg, 0);
  			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Fetches the first page again for a filter reload and posts it to tabRespHandler.
	 */
	class PullTabThread extends Thread {
		public void run() {
  			Message msg = new Message();
  			pullData(msg, 0);
  			tabRespHandler.sendMessage(msg);
		}
	}
}
