/*
 * Shows the signed-in user's browsed products as a paged list, with tap-through to product pages,
 * user homes and ad links, favourite toggling and item deletion. onCreate wires the views, builds
 * three handlers and starts PullThread for the first page. Each load runs pullData on a worker
 * thread and posts the wrapped reply to respHandler (first load) or pagerHandler (prev/next
 * pages). Both handlers fill the list through listResults and set up the pager through
 * parseResultsPager. The paging state shared by the click listener, pullData and parseResultsPager
 * is start, resultCount and pageSize.
 */
package com.xyz.together.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.profile.RemoveProFavWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBrowseHistoryActivity extends ListActivityBase {
	
	private final Context context = this;
	
	private ListView dataResultListView;
	private ProductListRowAdapter dataAdapter;
	
	private ImageView backBtnView;
	private ImageView refreshBtnView;	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout dataResultListBoxView;    
	private FrameLayout pageBodyView;
	private CommonDialog delComfirmDialogView;

	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;    
    
	private static int windowWidth = 0; 

	private Handler delCommentHandler;
	private Handler respHandler;
	private Handler pagerHandler;
  
	/**
	 * Row offset of the current page, sent to the server as "s"; the prev/next buttons move it by
	 * pageSize.
	 */
	private int start = 0;
    /**
     * Total number of rows reported by the first load; only respHandler sets it, so page loads
     * keep that first value.
     */
    private int resultCount = 0;
    int pageSize = LesConst.TOP_20; 	
    
    private View.OnClickListener activityListener = new View.OnClickListener() {

    	public void onClick(View v) {
    		if(R.id.backBtn == v.getId()) {
    			back();				
    		}
    		else if(R.id.prevBtn == v.getId()) {    		
    			// Moves back one page but never below zero, e.g. start 40 and pageSize 20 give 20,
    			// and start 10 gives 0, which hides Prev.
    			start = Math.max(start - pageSize , 0);		
    			if(start == 0) {
    				prevBtnView.setVisibility(View.GONE);
    			}    			
    			// Next comes back when at least one more page starts within the results, e.g.
    			// start 20, pageSize 20, resultCount 35 gives 40 > 35, so Next stays as it was.
    			if((start+pageSize) <= resultCount) {
        			nextBtnView.setVisibility(View.VISIBLE);
    			}    			
    			pageRequest();
    		}
    		else if(R.id.nextBtn == v.getId()) {    			
    			// Capped at resultCount so the offset never passes the end; with resultCount 35
    			// and pageSize 20, 0 becomes 20, and 20 becomes 35, which hides Next.
    			start = Math.min(start + pageSize , resultCount);
    			if(start >= resultCount) {
    				nextBtnView.setVisibility(View.GONE);
    			}
    			if(start >= pageSize) {
        			prevBtnView.setVisibility(View.VISIBLE);
    			}
    			pageRequest();
    		}
			else if(R.id.delBtn == v.getId()) {
				String itemId = (String)v.getTag();
				popupComfirmDialog(itemId);
			}    		
			else if(R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				try {
					JSONObject item = (JSONObject)v.getTag();    				
	    			goToProduct(item);					
				}
				catch(Exception e) {					
				}
			}
			else if(R.id.posterPhoto ==v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId()
				|| R.id.adderPhoto0 ==v.getId() || R.id.posterName0 == v.getId()
				|| R.id.adderPhoto1 ==v.getId() || R.id.posterName1 == v.getId()) {
				
				String userId = v.getTag().toString();
				
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);				
			}
			else if(R.id.favsIcon==v.getId() || R.id.favsIcon0==v.getId() || R.id.favsIcon1==v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					
					// The tag holds the current state and the id together, e.g. "on123" gives id
					// "123"; the icon and tag are flipped before favPro is called.
					String rawId = v.getTag().toString();
					String itemId = rawId.replace("on", "").replace("off", "");
					
					if(rawId.startsWith("on")) {					
						((ImageView)v).setImageResource(R.drawable.ilike_off);
						((ImageView)v).setTag("off"+itemId);
					}
					else {					
						((ImageView)v).setImageResource(R.drawable.ilike_on);
						((ImageView)v).setTag("on"+itemId);
					}
					
					favPro(itemId);
					
				}
				else {
					popupLoginWindow(null);
				}			
			}
			else if(R.id.refreshBtn == v.getId()) {	
    			// Refresh opens a new instance of this screen, whose onCreate loads the first page
    			// again.
    			Intent refreshIntent = new Intent(context, MyBrowseHistoryActivity.class);
    			startActivity(refreshIntent);				
			}    		
    	}
    };
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_browse_history);
        
		backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener); 
        
        dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
    	loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
    	loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
    	refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);	        
        pageBodyView = (FrameLayout)findViewById(R.id.pageBody);
        dataResultListBoxView = (LinearLayout)findViewById(R.id.dataResultListBox);        
        dataResultListView = getListView();
        
        resultsPagerBoxView = (LinearLayout)findViewById(R.id.resultsPagerBox);
        prevBtnView = (Button)findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
        nextBtnView = (Button)findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener); 
        
        // Handles the first load: it is the only handler that reads RESULT_COUNT, which then
        // drives the pager for every later page.
        respHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
        			dataLoadingBoxView.setVisibility(View.GONE);
        			
        			int result = msg.what;              
                    Bundle data = msg.getData();
                    
                    if(result==LesConst.YES) {
                    	
                        resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
                    	String ret_data = data.getString(AppConst.RESULT_LIST);
                    	
                    	if(Utils.isNullOrEmpty(ret_data)) {
                    		showNoResults();
                    	}
                    	else {
                    		listResults(ret_data);               			
                    	}
                    	
                    	parseResultsPager(data);
                    	
                    }
                    else {
                        //未登录或登陆超时
                        String not_login = data.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(not_login)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyBrowseHistoryActivity.this.context, LoginActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            return;
                        }
                        
                        String status_404 = data.getString(LesConst.ERROR_404);                        
                        if(!Utils.isNullOrEmpty(status_404)) {                        	
                        	loadFailedTextView.setText(status_404);
        					loadFailedBoxView.setVisibility(View.VISIBLE);
        					return;
                        }    
                        String status_500 = data.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(status_500)) {                        	
                        	loadFailedTextView.setText(status_500);
        					loadFailedBoxView.setVisibility(View.VISIBLE);
                        	return;
                        }
                        
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
        				loadFailedBoxView.setVisibility(View.VISIBLE);                           
                    }                   
                	
                }
                catch(Exception e) {                
                	loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
    				loadFailedBoxView.setVisibility(View.VISIBLE); 
                }
        	}
        };    	  
        
        // Handles prev/next page loads; same flow as respHandler except resultCount is not
        // updated.
        pagerHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
        			dataLoadingBoxView.setVisibility(View.GONE);
        			int result = msg.what;              
                    Bundle data = msg.getData();
        			if(result==LesConst.YES) {               	                	
  	                    String ret_data = data.getString(AppConst.RESULT_LIST);
  	                    if(Utils.isNullOrEmpty(ret_data)) {
                    		showNoResults();
                    	}
                    	else {
                    		listResults(ret_data);               			
                    	}
                    	
                    	parseResultsPager(data);
        			}
        			else {
        				//未登录或登陆超时
                        String not_login = data.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(not_login)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(MyBrowseHistoryActivity.this.context, LoginActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            return;
                        }
                        
        				String status_404 = data.getString(LesConst.ERROR_404);                        
	   		   			if(!Utils.isNullOrEmpty(status_404)) {                        	
	   		   				loadFailedTextView.setText(status_404);
	   		   				loadFailedBoxView.setVisibility(View.VISIBLE);
	   		   				return;
	   		   			}    
	   		   			String status_500 = data.getString(LesConst.ERROR_500);
	   		   			if(!Utils.isNullOrEmpty(status_500)) {                        	
	   		   				loadFailedTextView.setText(status_500);
	   		   				loadFailedBoxView.setVisibility(View.VISIBLE);
	   		   				return;
	   		   			}
		   		   
		   		   		loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
		   		   		loadFailedBoxView.setVisibility(View.VISIBLE);
	               	}          	
                }
                catch(Exception e) {
                	e.printStackTrace();
                	loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
    				loadFailedBoxView.setVisibility(View.VISIBLE); 
                }
        	}
        };
        
        // Started only after respHandler is assigned, because the thread posts its reply to that
        // handler.
        new PullThread().start();
		
                
		// On a successful delete, looks for the child of the list box whose tag equals the
		// returned item_id; if several match, the last one is removed, and if none match nothing
		// changes.
		delCommentHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
        			int result = msg.what;
        			if(result == LesConst.YES) {
        				Bundle data = msg.getData();
    					String item_id = data.getString("item_id");
                    	int pos = -1;
                    	int cnt = dataResultListBoxView.getChildCount();
                    	for(int i=0;i<cnt;i++) {
                   			if((dataResultListBoxView.getChildAt(i).getTag().toString()).equals(item_id)) {
                   				pos = i;                    				
                   			}
                   		}
                    	if(pos>-1) {
                    		dataResultListBoxView.removeViewAt(pos);
                    	}
        			}
        			else {
        				// A non-success reply only shows a toast; the row stays on screen.
        				Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
        			}
                }
                catch(Exception e) {
                	Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
        	}
        };
    }

    class PullThread extends Thread {
        public void run() {
        	// The looper is quit before Looper.loop, so this worker thread ends after it posts its
        	// single message.
        	Looper.prepare();
        	Message respMsg = new Message();
		    // If the request throws, respMsg is still sent as created, without the wrapped reply
		    // fields.
		    pullData(respMsg);
            respHandler.sendMessage(respMsg);
            Looper.myLooper().quit();
			Looper.loop();
        }
    }
	
    /**
     * Chooses pager layout from resultCount, start and pageSize. Between one and two pages (e.g.
     * pageSize 20, resultCount 35) only one button shows, full width: on the first page Next reads
     * "下15条", otherwise Prev reads "上20条". From two full pages up each button shows as needed and
     * they split the width when both show. One page or less hides the pager.
     */
    private void parseResultsPager(Bundle pager) {
    	
    	// Screen width is cached in a static field after the first lookup and shared by every
    	// instance.
    	if(windowWidth==0)	windowWidth = Utils.getWindowWidth(this);	
    	
    	boolean prevFlag = false, nextFlag = false;
    	
    	if((pageSize < resultCount) && (resultCount < (2*pageSize))) {    		
    		resultsPagerBoxView.setVisibility(View.VISIBLE);
			    		
			if(start == 0) {
				prevBtnView.setVisibility(View.GONE);
				// The label counts only the rows left for the second page, resultCount minus
				// pageSize.
				nextBtnView.setText("下" + (resultCount-pageSize) + "条");
    			nextBtnView.setVisibility(View.VISIBLE);
    			nextBtnView.setWidth(windowWidth);
			}
			else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
    	}
    	else if(resultCount >= (2*pageSize)) {
    		resultsPagerBoxView.setVisibility(View.VISIBLE);
    		if(start == 0) {
    			prevBtnView.setVisibility(View.GONE);
    		}
    		else {
    			prevFlag = true;
    			prevBtnView.setVisibility(View.VISIBLE);
    			prevBtnView.setText("上" + pageSize + "条");
    		}
    		// Next is hidden once the current page reaches the last row.
    		if(start + pageSize >= resultCount) {
    			nextBtnView.setVisibility(View.GONE);    				
    		}
    		else {
    			nextFlag = true;
    			nextBtnView.setVisibility(View.VISIBLE);
    			nextBtnView.setText("下" + pageSize + "条");
    		}
    		// Both buttons share the width in halves; a single button takes the whole width.
    		if(prevFlag && nextFlag) {
				prevBtnView.setWidth(windowWidth/2);
				nextBtnView.setWidth(windowWidth/2);
			}
			else if(prevFlag) {
				prevBtnView.setWidth(windowWidth);
			}
			else if(nextFlag) {
				nextBtnView.setWidth(windowWidth);
			}    			
    	}
		else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}	
    }
    
    /**
     * Reuses the failure box as the empty-state message and swaps the refresh icon for a warning
     * icon; hideNoResults reverses each of these steps.
     */
    private void showNoResults() {
    	loadFailedTextView.setText(getResources().getString(R.string.noData));
    	refreshBtnView.setImageResource(R.drawable.icon_warn);
    	loadFailedBoxView.setVisibility(View.VISIBLE);	    			
    	dataResultListBoxView.setVisibility(View.GONE);
    }
    
    private void hideNoResults() {
    	loadFailedTextView.setText("");
    	refreshBtnView.setImageResource(R.drawable.refresh1);
    	loadFailedBoxView.setVisibility(View.GONE);	    			
    	dataResultListBoxView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Parses the JSON array, toggles the empty state and builds a new adapter on each call, so the
     * list shows only the current page; a parse failure leaves the views as they were.
     */
    private void listResults(String result) {
    	
    	pageBodyView.setVisibility(View.VISIBLE);
    	
    	try {
			JSONArray list = new JSONArray(result); 
			if(list.length()==0) {
				showNoResults();
			}
			else {
				hideNoResults();
			}			
			dataAdapter = new ProductListRowAdapter(context, R.layout.product_item_row, list, commonActivityListener);			
			dataResultListView.setAdapter(dataAdapter);
			dataAdapter.notifyDataSetChanged();
			
            dataResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {            	
            	@Override  
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
        			
        			// Product rows carry either a ProductItemListHolder or the product JSONObject
        			// as tag, so both forms are accepted.
        			if(R.id.proItem == view.getId()) {
        				JSONObject aProductItem;
        				if(view.getTag() instanceof ProductItemListHolder) {
        					ProductItemListHolder holder = (ProductItemListHolder)view.getTag();
        					aProductItem = holder.item;        					
        				}
        				else {
        					aProductItem = (JSONObject)view.getTag(); 
        				}
        				goToProduct(aProductItem);
        			}
        			else if(R.id.adItem == view.getId()) {
        				// Ad rows keep their target URL in the tag; it is opened with ACTION_VIEW
        				// in whatever app handles that URI.
        				String adReferUrl = (String)view.getTag();
        				Uri uri = Uri.parse(adReferUrl);  
        	            Intent intent = new Intent();  
        	            intent.setAction(Intent.ACTION_VIEW);  
        	            intent.setData(uri);  
        	            context.startActivity(intent);
        			}
    			}
    		});
			
			dataResultListBoxView.setVisibility(View.VISIBLE);
	    	
		}catch(Exception e) {
						
		}    	
    }
	
    /**
     * Fills respMsg from the browsed-products service for the current start offset; the caller
     * posts the message to a handler.
     */
    private void pullData(Message respMsg) {		
		try {
			Map<String,String> params = new HashMap<String,String>();
            params.put("s", ""+start);
			String result = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/mybrowsedproducts");
			MsgWrapper.wrap(result, respMsg);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void pageRequest() {
		// A new page is only requested while the offset is within the total count; the old rows
		// are cleared and the loading box shown until pagerHandler runs.
		if(start<=resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			dataAdapter.removeAllViews();
			// Each page request runs on a thread that ends after posting its result.
			new Thread() {
				public void run() {
					Looper.prepare();
					Message respMsg = new Message();
					pullData(respMsg);
					pagerHandler.sendMessage(respMsg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		}		
	}
    
    /**
     * The dialog is built on the first call and reused; both buttons are bound again on every call
     * so Confirm deletes the proId of the latest popup.
     */
    @SuppressLint("InflateParams")
    private void popupComfirmDialog(final String proId

    ) {
    	View innerView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null); 
    	if(delComfirmDialogView==null)	delComfirmDialogView = new CommonDialog(context, innerView);
    	
    	final TextView cancelBtnView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
    	cancelBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});

    	final TextView confirmBtnView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
    	confirmBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				delItem(proId);
			}
		});
    	delComfirmDialogView.show();
    }
    
    /**
     * Runs the removal service on a background thread and hands the wrapped reply to
     * delCommentHandler, which takes the matching row off the screen.
     */
    public void delItem(final String proId 
    
    ) {
    	try {
    		new Thread() {
    			public void run() {
    				String result = new RemoveProFavWS().request(context, proId);
    				Message respMsg = new Message();
					MsgWrapper.wrap(result, respMsg);
					delCommentHandler.sendMessage(respMsg);					
    			}
    		}.start();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	delComfirmDialogView.cancel();
    }
    
}
