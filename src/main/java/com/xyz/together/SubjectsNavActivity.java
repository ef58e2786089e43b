/*
 * Fills a navigation home screen from web-service JSON: a grid of circles, a flipping strip of top
 * items, plus parse paths for category navs and two ad slots. Each section follows one path: a
 * load method makes the request, wraps the response into a Message and sends it to that section's
 * Handler. The handler checks for LesConst.YES and passes the data Bundle to the matching parse
 * method, which builds adapter views and makes them visible. onCreate binds every view and creates
 * every handler before starting PullThread, which runs the circle and promotion loads. One shared
 * click listener routes all taps.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.adapter.AdsProductListAdapter;
import com.xyz.adapter.AppCircleAdapter;
import com.xyz.adapter.AppNavAdapter;
import com.xyz.adapter.BchainAdsProductListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.globalcircle.CircleActivity;
import com.xyz.together.globalcircle.CircleNavActivity;
import com.xyz.together.product.SearchActivity;
import com.xyz.together.product.SearchHintActivity;
import com.xyz.together.webservice.endpoint.AppNavsWS;
import com.xyz.together.webservice.endpoint.ads.LoadAdsWS;
import com.xyz.together.webservice.endpoint.ads.LoadBchainAdsWS;
import com.xyz.together.webservice.endpoint.circle.SearchCirclesWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectsNavActivity extends ActivityBase 
{
	
	/**
	 * Kept as a field so the web-service calls and adapters, reached from the worker thread and
	 * anonymous classes, get the activity without a qualified this.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private RelativeLayout searchBtnBoxView;
	
	private ImageView bannerAd1View;
	private LinearLayout bchainAdResultsBoxView;
	
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private TextView topItemsTitleView;
	
	private ViewFlipper resultsBox4TopView;
	
	private RelativeLayout allCatsHeaderBoxView;
	private TextView viewMoreCatsView;
	private GridView appNavsBoxView;
	
	private RelativeLayout allCirclesHeaderBoxView;
	private TextView viewMoreCirclesView;
	private GridView appCirclesBoxView;
	
	private LinearLayout middleAdResultsBoxView;
	
	private LinearLayout homeTabsWrapView;
	
	private AppNavAdapter appNavAdapter;
	private AppCircleAdapter appCircleAdapter;
	
    /**
     * Each Handler field pairs with one load method, which sends to it, and one parse method,
     * which its handleMessage calls; all are null until onCreate assigns them.
     */
    private Handler appNavsHandler;
    private Handler appCirclesHandler;
    
    private Handler promotionsHandler;
    
    private Handler bchainAdsHandler;
    
    private Handler digitchanAdsHandler;
    
    /**
     * Dispatches on the view id; for category items it reads its data from the view's tag, so the
     * adapters must set the tag in the form each branch expects.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {  
    	  
        @Override  
        public void onClick(View v) {
        	if (R.id.backBtn == v.getId()) {
        		back();
        	} else if (R.id.bannerAd1 == v.getId()) {
        		Intent intent = new Intent(SubjectsNavActivity.this, AboutShopActivity.class);  
				startActivity(intent);
        	} else if (R.id.searchBtnBox == v.getId()) {
        		Intent intent = new Intent(SubjectsNavActivity.this, SearchHintActivity.class);  
        		startActivity(intent);
        	} else if (R.id.viewMoreCats == v.getId()) {
        		Intent intent = new Intent(SubjectsNavActivity.this, CategoryNavActivity.class);  
				startActivity(intent);
			} else if (R.id.viewMoreCircles == v.getId()) {
				Intent intent = new Intent(SubjectsNavActivity.this, CircleNavActivity.class);  
				startActivity(intent);
        	}  else if (R.id.catItemSearch == v.getId()) {
        		// The tag must be a JSONObject; a missing or non-numeric field is only logged,
        		// leaving catId at 0 or catName empty, and the search still starts. For example
        		// {"id":42,"name":"Books"} yields cat_id "42", cat_name "Books" and the common
        		// page size as "l".
        		JSONObject cat = (JSONObject)v.getTag();
        		
        		long catId = 0;
				try {
					catId = cat.getLong("id");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				String catName = "";
				try {
					catName = cat.getString("name");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				Bundle bundle = new Bundle();
				
				bundle.putString("cat_id", catId + "");
				bundle.putString("cat_name", catName);
				bundle.putString("l", LesConst.COMMON_PAGE_SIZE + "");
				
				Intent intent = new Intent(SubjectsNavActivity.this, SearchActivity.class);  
				intent.putExtras(bundle);
				startActivity(intent);
			}  else if (R.id.catItemView == v.getId()) {
				// Tag holds separator-joined values: [1] category id, [2] UTF-8 encoded name
				String[] values = ((String)v.getTag()).split(LesConst.VALUE_SP);
				
				Bundle bundle = new Bundle();
				
				bundle.putString("cat_id", values[1]);
				bundle.putString("cat_name", Utils.decodeUTF8(values[2]));
				
				Intent intent = new Intent(SubjectsNavActivity.this, CategoryListActivity.class);  
				intent.putExtras(bundle);
				startActivity(intent);
        	}  else if (R.id.refreshBtn == v.getId()) {
        		// reloadPage starts a fresh instance of this screen, whose onCreate repeats every
        		// request.
        		reloadPage();
        	}
        }  
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjects_nav);
        
        //===== backBtn
        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(clickListener);
        
        //===== banner
        bannerAd1View = (ImageView) this.findViewById(R.id.bannerAd1);
        bannerAd1View.setOnClickListener(clickListener);
        
        //===== Bchain
        bchainAdResultsBoxView = (LinearLayout) this.findViewById(R.id.bchainAdResultsBox);
		
		resultListLoadingBoxView = (LinearLayout) this.findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(clickListener);
		
		//===== Pull view to show: Promotions
		topItemsTitleView = (TextView) this.findViewById(R.id.topItemsTitle);
		
		//===== Pull view to show: Promotions
        resultsBox4TopView = (ViewFlipper) this.findViewById(R.id.resultsBox4Top);
       
        //===== Pull view to show: Category
        allCatsHeaderBoxView = (RelativeLayout) this.findViewById(R.id.allCatsHeaderBox);
        viewMoreCatsView = (TextView) this.findViewById(R.id.viewMoreCats);
        viewMoreCatsView.setOnClickListener(clickListener);
      	appNavsBoxView = (GridView) this.findViewById(R.id.appNavsBox);
        
        //===== Pull view to show: Circles
      	allCirclesHeaderBoxView = (RelativeLayout) this.findViewById(R.id.allCirclesHeaderBox);
        viewMoreCirclesView = (TextView) this.findViewById(R.id.viewMoreCircles);
        viewMoreCirclesView.setOnClickListener(clickListener);
      	appCirclesBoxView = (GridView) this.findViewById(R.id.appCirclesBox);
      	
      	//===== Digitchan Ad
      	middleAdResultsBoxView = (LinearLayout) this.findViewById(R.id.middleAdResultsBox);
        
        searchBtnBoxView = (RelativeLayout) this.findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(clickListener);
        
        homeTabsWrapView = (LinearLayout) this.findViewById(R.id.homeTabsWrap);
        
        // Every handler must exist before PullThread starts at the end of onCreate; a load that
        // ran first would hit a null handler, and its catch would only log it, dropping that
        // section's data.
        appNavsHandler = new MessageHandler() {

    		@Override
    		public void handleMessage(Message msg) {
    			try{
    				int action = msg.what;
    				Bundle bundle = msg.getData();
    				
    				// A code other than LesConst.YES, or an exception while parsing, is dropped
    				// silently, leaving the nav grid and its header hidden.
    				if (action == LesConst.YES) {
    					parseAppNavs(bundle);
    				}
    			}catch(Exception e){
    			}
    		}
    	};
    	
    	appCirclesHandler = new MessageHandler() {

    		@Override
    		public void handleMessage(Message msg) {
    			try{
    				int action = msg.what;
    				Bundle bundle = msg.getData();
    				
    				if (action == LesConst.YES) {
    					parseAppCircles(bundle);
    				}
    			}catch(Exception e){
    			}
    		}
    	};
    	
    	digitchanAdsHandler = new MessageHandler() {

    		@Override
    		public void handleMessage(Message msg) {
    			try {
        			int action = msg.what;
        			Bundle bundle = msg.getData();
        			
        			// Unlike the nav, circle and promotion handlers, the two ad handlers tell the
        			// user: a non-YES code shows the connection-unavailable toast, and an
        			// exception while parsing shows the data-unloaded toast.
        			if (action == LesConst.YES) {
        				parsedigitchanAds(bundle);
        			} else {
        				Toast.makeText(SubjectsNavActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
        			}
        		} catch (Exception e) {
        			Toast.makeText(SubjectsNavActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
        		}
    		}
    	};
    	
    	bchainAdsHandler = new MessageHandler() {

    		@Override
    		public void handleMessage(Message msg) {
    			try {
        			int action = msg.what;
        			Bundle bundle = msg.getData();
        			
        			if (action == LesConst.YES) {
        				parseBchainAds(bundle);
        			} else {
        				Toast.makeText(SubjectsNavActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
        			}
        		} catch (Exception e) {
        			Toast.makeText(SubjectsNavActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
        		}
    		}
    	};
        
    	promotionsHandler = new MessageHandler() {

    		@Override
    		public void handleMessage(Message msg) {
    			try{
    				int action = msg.what;
    				Bundle bundle = msg.getData();
    				
    				if (action == LesConst.YES) {
    					parseAppPromotionss(bundle);
    				}
    			}catch(Exception e){
    			}
    		}
    	};
        
        // Circles are fetched, then promotions, one after the other; each result goes to its
        // handler as soon as it arrives, so the circle grid can appear before promotions load.
        new PullThread().start();
    }
    
    /**
     * Reads the JSON array under "navs" and maps each object into id, image, title, code and
     * nav_type entries for AppNavAdapter. Every object needs all five source keys: a missing one
     * throws JSONException, which aborts the whole parse before the section is made visible. A
     * null or empty string does nothing.
     */
    private void parseAppNavs(Bundle bundle) {
    	String result = bundle.getString("navs");
    	
		if (!Utils.isNullOrEmpty(result)) {
			try {
				JSONArray json = new JSONArray(result);
		 		List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
		 		
		 		for(int i = 0; i < json.length(); i++) {
					JSONObject navJson = (JSONObject) json.get(i);  
					
					Map<String,Object> map = new HashMap<String,Object>(); 
					
			        map.put("id", navJson.get("id"));
			        map.put("image", navJson.get("icon_url"));
			        map.put("title", navJson.get("name"));
			        map.put("code", navJson.get("code"));
			        map.put("nav_type", navJson.get("nav_type"));
			         
			        listitem.add(map);
		 		}
		 		
		 		// A new adapter is built on each call and replaces any earlier one on the grid.
		 		appNavAdapter = new AppNavAdapter(this, listitem);
		 		appNavsBoxView.setAdapter(appNavAdapter);
				
				//===== Product: Item click
		 		appNavsBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
					
					// listitem is the same list given to the adapter, so position indexes the
					// tapped entry directly.
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
		            	Map<String, Object> item = listitem.get(position);
		            	String itemCode = item.get("code") + "";
		            	String navType = item.get("nav_type") + "";
		            	String navName = item.get("title") + "";
		            	
		    			Bundle bundle = new Bundle();
		    				
		    			// A '#' in the nav code becomes ',' in the category id, so a code "3#7" is
		    			// passed as cat_id "3,7".
		    			bundle.putString("cat_id", itemCode.replace("#", ","));
		    			bundle.putString("cat_name", navName);
		    			
		    			// Only navs whose type is "search" open anything; for any other type the
		    			// bundle is built and the tap does nothing.
		    			if("search".equals(navType)) {
		    				Intent intent = new Intent(SubjectsNavActivity.this, SearchActivity.class);  
		    				intent.putExtras(bundle);
		    				startActivity(intent);
		    			}
		            }
		        });
		 		
		 		// Header and grid are shown only after the adapter and listener are set, so a
		 		// failed parse leaves both hidden.
		 		allCatsHeaderBoxView.setVisibility(View.VISIBLE);
		 		appNavsBoxView.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    } 
    
    /**
     * Same flow as parseAppNavs, but reads the array under "rl", needs id, name, circle_icon and
     * code in every object, and a tap opens CircleActivity for the tapped circle.
     */
    private void parseAppCircles(Bundle bundle) {
    	String result = bundle.getString("rl");
    	
		if (!Utils.isNullOrEmpty(result)) {
			try {
				JSONArray json = new JSONArray(result);
		 		List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
		 		
		 		for(int i = 0; i < json.length(); i++) {
					JSONObject circleJson = (JSONObject) json.get(i);  
					
					Map<String,Object> map = new HashMap<String,Object>(); 
					
			        map.put("id", circleJson.get("id"));
			        map.put("title", circleJson.get("name"));
			        map.put("image", circleJson.get("circle_icon"));
			        map.put("code", circleJson.get("code"));
			         
			        listitem.add(map);
		 		}
		 		
		 		appCircleAdapter = new AppCircleAdapter(this, listitem);
		 		appCirclesBoxView.setAdapter(appCircleAdapter);
				
				//===== Product: Item click
		 		appCirclesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
					
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
		            	Map<String, Object> item = listitem.get(position);
		            	String circleId = item.get("id") + "";
		            	
		    			Bundle bundle = new Bundle();
		    				
		    			// The id is turned into a string with any '#' replaced by ','; a numeric
		    			// id such as 15 passes through as "15".
		    			bundle.putString("circle_id", circleId.replace("#", ","));
		    			
		    			Intent intent = new Intent(SubjectsNavActivity.this, CircleActivity.class);  
		    			intent.putExtras(bundle);
		    			startActivity(intent);
		            }
		        });
		 		
		 		allCirclesHeaderBoxView.setVisibility(View.VISIBLE);
		 		appCirclesBoxView.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Keeps the network requests off the UI thread; each load method catches its own exceptions,
     * so a failure in loadAppCircles still lets loadAppPromotions run.
     */
    class PullThread extends Thread{
		@Override
		public void run() {
			loadAppCircles();
			loadAppPromotions();
		}
	}
    
    /**
     * Any exception, including one from the request itself, is only logged, and no message reaches
     * appNavsHandler.
     */
    private void loadAppNavs() {
		try {
			AppNavsWS ws = new AppNavsWS();
			
			String result = ws.request(context);
			
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			appNavsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    private void loadAppCircles() {
		try {
			SearchCirclesWS searchCirclesWS = new SearchCirclesWS();
	    	
	    	// Fixed arguments: the grid always shows page one of the search with no keyword,
	    	// address or role filter, sized by LesConst.TOP_12.
	    	String page = "1";
	    	long catId = 0;
	    	String kw = null;
	    	String addrCode = null;
	    	String roleKey = null;
	    	int lowestRole = 0;
			
			String result = searchCirclesWS.request(context, page, kw, catId, addrCode, roleKey, lowestRole, LesConst.TOP_12);
			
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			appCirclesHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Starts a new SubjectsNavActivity rather than re-running the loads in place, so every section
     * is rebuilt from empty views and fetched again by the new instance's PullThread.
     */
    @Override
	protected void reloadPage() {
		Intent intent = new Intent(SubjectsNavActivity.this, SubjectsNavActivity.class);  
		startActivity(intent);
	}
    
    /**
     * Passes the caller's zone with a fixed second argument to the ads service and forwards the
     * wrapped result to digitchanAdsHandler.
     */
    protected void loaddigitchanAds(int zone) {
		try {
			LoadAdsWS ws = new LoadAdsWS();
			
			String result = ws.request(context, zone, 2);
			
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			digitchanAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void loadBchainAds() {
		try {
			LoadBchainAdsWS ws = new LoadBchainAdsWS();
			
			String result = ws.request(context, 3);
			
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			bchainAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * The wrapped result goes to promotionsHandler, whose parse method fills the flipper.
     */
    protected void loadAppPromotions() {
		try {
			ShowTopItemsWS ws = new ShowTopItemsWS();
			
			String result = ws.request(context, null, null, LesConst.TOP_5);
			
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Builds the ad rows under "rl" through AdsProductListAdapter and adds only the first view to
     * the middle ad box, even when the array holds more rows. Views are appended, so a second
     * delivery would add another ad beside the first.
     */
    private void parsedigitchanAds(Bundle bundle) {
    	String result = bundle.getString("rl");
    	
		if (!Utils.isNullOrEmpty(result)) {
			try {
				JSONArray jsonRows = new JSONArray(result);
				
				AdsProductListAdapter adapter = new AdsProductListAdapter(context, jsonRows, null);
				adapter.addViews();
				
				List<View> views = adapter.getItems();

				if (views != null && views.size() > 0) {
					if (views != null && views.size() > 0) {
						View view = views.get(0);
						middleAdResultsBoxView.addView(view);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Same as parsedigitchanAds but with BchainAdsProductListAdapter and the bchain ad box; again
     * only the first view is shown.
     */
    private void parseBchainAds(Bundle bundle) {
    	String result = bundle.getString("rl");
    	
		if (!Utils.isNullOrEmpty(result)) {
			try {
				JSONArray jsonRows = new JSONArray(result);
				
				BchainAdsProductListAdapter adapter = new BchainAdsProductListAdapter(context, jsonRows);
				adapter.addViews();
				
				List<View> views = adapter.getItems();

				if (views != null && views.size() > 0) {
					if (views != null && views.size() > 0) {
						View view = views.get(0);
						bchainAdResultsBoxView.addView(view);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Adds every row view from JsonRowProductListAdapter to the ViewFlipper, then starts automatic
     * flipping so the top items rotate one at a time. Any Exception is caught here, not only
     * JSONException, so a failure while adding views leaves the flipper holding the views added so
     * far and not flipping.
     */
    private void parseAppPromotionss(Bundle bundle) {
    	String result = bundle.getString("rl");
    	
		if (!Utils.isNullOrEmpty(result)) {
			try {
				JSONArray jsonRows = new JSONArray(result);
				
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, jsonRows, false, true);
				adapter.addViews();
				
				List<View> views = adapter.getItems();

				if (views != null && views.size() > 0) {
					if (views != null && views.size() > 0) {
						for (int i = 0; i < views.size(); i++) {
							View view = views.get(i);
							resultsBox4TopView.addView(view);
						}
					}
				}
				
				// Runs even when the adapter returned no views; an empty flipper then shows
				// nothing.
				resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
}
