/*
 * Shows a paged list of products belonging to the user whose id arrives in the "user_id" extra.
 * onCreate wires the views and a load-more footer, then PullThread fetches the first page from the
 * users/products web service off the main thread and posts the result to respHandler, which sets
 * the title count and builds the adapter. When the list comes to rest at the footer, loadMore
 * starts a worker thread that fetches the next page by start offset and hands it to
 * moreResultsHandler, which appends the rows to the adapter's array. The loading and hasMore
 * flags, itemCount and the scroll-position fields are shared between the scroll callbacks and the
 * handlers, and together they decide whether another page request starts.
 */
package com.xyz.together.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * Holds the activity itself so that inner listeners, handlers and worker threads can pass it
	 * to toasts, intents and the web request.
	 */
	private final Context context = this;
	private TextView pageTitleView;
	private ImageView backBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout noResultsFoundBoxView;	
	private ProductListRowAdapter adapter; // the basic adapter
	private View loadMoreView; // load more view

	private Handler respHandler;
	private Handler moreResultsHandler;
	private String userId;
	/**
	 * Total number of products reported in the first response; loadMore compares the next start
	 * offset against it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared once a page returns fewer than LesConst.TOP_10 rows, after which loadMore stops
	 * requesting.
	 */
	private boolean hasMore = true;
	/**
	 * True while a follow-up request is in flight, so repeated idle scroll events don't start
	 * duplicate requests; moreResultsHandler clears it when the page arrives.
	 */
	private boolean loading = false;
	private int visibleLastIndex = 0; // current view's last item index
	private int visibleItemCount; // current count of view items
	/**
	 * Added into the footer index computed in onScrollStateChanged to allow for a list header;
	 * nothing here changes it from 0.
	 */
	private int hasHeader = 0; // The value is 0 or 1
	public Dialog progressDialog;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_product_list);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// When the extra is absent, userId stays null and pullData's string concatenation
			// sends the text "null" as uid.
			userId = extras.getString("user_id");
		}
		
		// Get views
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);        
        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);        
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        listViewView = this.getListView();

        // listview load more configuration ==============================================================================================
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(anim);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
        
        noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);        

        // Create handler to display results taken from another thread =============================================================
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	try {
	            	dataLoadingBoxView.setVisibility(View.GONE);	            	
	            	int resultCode = msg.what;
	            	Bundle assoc = msg.getData();
	            	
		            if (resultCode == LesConst.YES) {        		
		        	    parseResults(assoc);
		            }
		            else {
		            	loadFailedTextView.setText(context.getResources().getString(R.string.CONN_NOT_AVAILABLE)); 
		            	loadFailedBoxView.setVisibility(View.VISIBLE);
		            }
            	}
            	catch (Exception e) {
            		loadFailedTextView.setText(context.getResources().getString(R.string.DATA_UNLOADED)); 
	            	loadFailedBoxView.setVisibility(View.VISIBLE);	
            	}
            }
        };
        // Hides the footer spinner and clears loading before parsing, so scrolling can trigger
        // another request even if this page then fails to parse.
        moreResultsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
            	try {
	            	loadMoreView.setVisibility(View.GONE);
	            	loading = false;
	            	int resultCode = msg.what;
	            	Bundle assoc = msg.getData();
	            	
		            if (resultCode == LesConst.YES) {  
		        	    String pros = assoc.getString(AppConst.RESULT_LIST);		            
				        // A missing or empty list leaves the adapter and the scroll position
				        // unchanged.
				        if (!Utils.isNullOrEmpty(pros)) {	
				        	listMoreItems(pros);
				        	adapter.notifyDataSetChanged();
				        	// Moves the list back near where the user was after rows are appended;
				        	// e.g. visibleLastIndex 10 with visibleItemCount 8 selects position 4.
				        	listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
			            }			        	
		            }
		            else {
		            	Toast toast=Toast.makeText(context, 
                      			   getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                        toast.show();
		            }
            	}
            	catch (Exception e) {
            		Toast toast=Toast.makeText(context, 
                  			getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
                    toast.show();
            	}
            }
        };

     	// Listen and pull ===========================================================================================================
		new PullThread().start();
	}
	
	/**
	 * Fetches the first page (start 0) on a background thread and sends the message to
	 * respHandler, so that all view updates happen on the main thread.
	 */
	class PullThread extends Thread {
		public void run() {
			// Prepares a looper for this thread before looping; it is quit after the message is
			// sent, so Looper.loop returns and the thread ends.
			Looper.prepare();
			 
			Message msg = new Message();
			
			//retrieve user's products
			pullData(msg, 0);

			respHandler.sendMessage(msg);

			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Builds the query with uid as the user id, s as the start offset and l as the page size
	 * LesConst.TOP_10. If the request throws, the exception is printed and msg is left as it was
	 * created before being sent.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", ""+userId);
			params.put("s", ""+start);
			params.put("l", ""+LesConst.TOP_10);
			String ret = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/users/products");
			MsgWrapper.wrap(ret, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The title becomes the product label followed by the total, e.g. label then " 25". A missing
	 * list shows the empty state; an empty string goes on to listResults, which also shows it.
	 */
	private void parseResults(Bundle assoc) {		
        itemCount = Utils.toIntValue(assoc.getString(AppConst.RESULT_COUNT));
        pageTitleView.setText(getString(R.string.product_item) + " " + itemCount);        
        String results = assoc.getString(AppConst.RESULT_LIST);
        if (results==null) {
        	showNoResults();
        }
        else {
        	fillInitialResults(results);
        }	
	}
	
	private void showNoResults() {	
		resultListBoxView.setVisibility(View.GONE);
		noResultsFoundBoxView.setVisibility(View.VISIBLE);		
	}
	
	private void hideNoResults() {
		resultListBoxView.setVisibility(View.VISIBLE);
		noResultsFoundBoxView.setVisibility(View.GONE);	
	}
	
	/**
	 * Repeats the null test made in parseResults, so when called from there only the listResults
	 * branch runs.
	 */
	private void fillInitialResults(String results) {
		if(results != null) {
			listResults(results);
		}
		else {
			showNoResults();
		}
	}

	/**
	 * Hides any earlier failure box, then builds a fresh adapter from the JSON array text,
	 * attaches it and scrolls to the top.
	 */
	private void listResults(String pros) {	
		loadFailedBoxView.setVisibility(View.GONE);
        if (Utils.isNullOrEmpty(pros)) {        	
        	showNoResults();
        }
        else {		        
        	initAdapter(pros);
	   		setListAdapter(adapter);
	   		adapter.notifyDataSetChanged();
	   		listViewView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Replaces the adapter with one backed by the parsed array and passes it
	 * commonActivityListener for row clicks. The text "[]" still creates an adapter but shows the
	 * no-results box. A parse failure is printed and leaves the previous adapter in place.
	 */
	private void initAdapter(String results) {
		JSONArray arr = null;		
    	try {
    		if(results != null)arr = new JSONArray(results);
	    	if(arr.length() == 0) {
	    		showNoResults();
	    	}else{
	    		hideNoResults();
	    	}
	    	adapter = new ProductListRowAdapter(context, R.layout.product_item_row, arr, commonActivityListener);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Appends each object of the new page into the adapter's own array, so the handler's
	 * notifyDataSetChanged shows them. A page shorter than TOP_10, e.g. 7 rows when the size is
	 * 10, marks the list as exhausted.
	 */
	private void listMoreItems(String pros) {
		try {
			JSONArray arr = new JSONArray(pros);
			JSONArray standardArr = adapter.getItemArr();
			for (int i = 0; i < arr.length(); i++) {
				standardArr.put(arr.getJSONObject(i));
			}
			if (arr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Records the visible window for the idle check; e.g. first visible 5 with 6 items visible
	 * gives visibleLastIndex 10.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer's position: with 10 rows and no header it is 10, which equals the row count
		// and so also serves as the start offset of the next page. A request starts only when the
		// list is idle, the footer is the last visible item and no load is in progress.
		int lastIndex = adapter.getCount() - 1 + hasHeader + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * Requests only while start is below the server's total and the last page was full; e.g. with
	 * itemCount 25, start 20 proceeds and start 25 stops. The fetch runs on a plain thread and
	 * posts its result to moreResultsHandler.
	 */
	public void loadMore(final int start) {
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);

			new Thread(  ) {
				public void run(  ) {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}
	
	/**
	 * ====================================ACTIVITY LISTENER================================================== 
	 */
	private android.view.View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (R.id.backBtn == v.getId()) {
        		back();
        	}        	
        	else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()) {
        		// The user id to open is read from the tapped view's tag.
        		String _userId = v.getTag().toString();
    			Bundle data = new Bundle();                
                data.putString("user_id", _userId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(data);
                startActivity(intent);	                
	        } 
        	else if (R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId()) {
        		String _userId = v.getTag().toString();
    			Bundle data = new Bundle();                
                data.putString("user_id", _userId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(data);
                startActivity(intent);	                
	        } 
        	else if (R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
        		String _userId = v.getTag().toString();
    			Bundle data = new Bundle();                
                data.putString("user_id", _userId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(data);
                startActivity(intent);	                
	        } 
        	else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
        		if (AppConst.userState.isLoggedIn()) {
	                String iconTag = v.getTag().toString();
	                String proId = iconTag.replace("on", "").replace("off", "");
	                // The count view's id differs between row layouts, so favsCount, favsCount0
	                // and favsCount1 are tried in turn inside the icon's parent.
	                TextView countTV = (TextView) ((LinearLayout)v.getParent()).findViewById(R.id.favsCount);
	                if (countTV == null) { countTV = (TextView) ((LinearLayout)v.getParent()).findViewById(R.id.favsCount0); }
	                if (countTV == null) { countTV = (TextView) ((LinearLayout)v.getParent()).findViewById(R.id.favsCount1); }
	                int favCountNum = Utils.toIntValue(countTV.getText());
	                if (iconTag.startsWith("on")) {
	                	favCountNum--;
	                	countTV.setText("" + favCountNum);
	                	((ImageView)v).setImageResource(R.drawable.ilike_off);
	                	((ImageView)v).setTag("off" + proId);
	                	countTV.setTextColor(context.getResources().getColor(R.color.middle_grey));
	                }
	                else {
	                	favCountNum++;
	                	countTV.setText("" + favCountNum);
	                	((ImageView)v).setImageResource(R.drawable.ilike_on);
	                	((ImageView)v).setTag("on" + proId);
	                	countTV.setTextColor(context.getResources().getColor(R.color.red_letter));
	                }
	                favPro(proId);
        		}
        		else {
        			popupLoginWindow(null);
        		}
	        } 
        	else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
            	try {
            		// Here the tag holds the product JSON; a failed cast is caught and ignored, so
            		// the tap does nothing.
            		JSONObject proItem = (JSONObject)v.getTag();
	            	goToProduct(proItem);	       
            	}
            	catch (Exception e) {
            	}
	        }  
        	else if (R.id.refreshBtn == v.getId()) {
        		reloadPage();
	        } 
        }
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        	if (R.id.proItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
        		// A row's tag is either a ProductItemListHolder whose item field is the product,
        		// or the JSONObject itself.
        		JSONObject proItem = (view.getTag() instanceof ProductItemListHolder)?((ProductItemListHolder)view.getTag()).item:(JSONObject)view.getTag();	         	         
        		goToProduct(proItem);
        	}
        	else if (R.id.adItem == view.getId()) {
        		// Ad rows carry a URI string in their tag, which is opened with the generic view
        		// action.
        		Uri adUri = Uri.parse((String)view.getTag());
        		Intent i = new Intent();
        		i.setAction("android.intent.action.VIEW");
        		i.setData(adUri);
        		context.startActivity(i);
        	}
    	}
    };
    
    /**
     * reset the page with current parameters
     */	
	@Override
	protected void reloadPage() {
		Bundle data = new Bundle();                
        data.putString("user_id", userId);
        data.putString("l", ""+pageSize);
        Intent intent = new Intent(context, ProductListActivity.class);
        intent.putExtras(data);
        startActivity(intent);	
	}
}
