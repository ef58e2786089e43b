/*
 * Shows a scrolling list of proof items for the user id passed in the intent, loaded from the
 * "/users/proofs" web service one page at a time. Each network call runs on a background thread
 * that wraps the response into a Message and posts it to a handler, which updates the views on the
 * main thread: respHandler for the first page, moreResultsHandler for later pages and
 * likeItemHandler for likes. Scroll callbacks track the last visible row. When scrolling stops
 * with the footer row in view, loadMore asks for the next page, guarded by the loading and hasMore
 * flags and by the total count the server reports. Row buttons share one click listener that likes
 * an item, opens a details dialog listing its videos and photos, or opens a photo or video.
 */
package com.xyz.together.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ValueStuffProofAdapter;
import com.xyz.adapter.ValueStuffProofFileAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.ItemVideoGalleryActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProofListActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;
	
	/**
	 * Read from the "user_id" intent extra and sent with every page request; it stays null when
	 * the activity was started without an intent.
	 */
	private String userId = null;
	
	private RelativeLayout backBtnBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private TextView postBtnView;
	private LinearLayout resultListBoxView;
	
	private ListView listViewView;
    /**
     * Total number of items the server reports, taken from RESULT_COUNT in parseResult; loadMore
     * stops asking once its offset reaches this value.
     */
    private int itemCount = 0;
	
	private Handler respHandler;
	
	public Dialog loadingDialog;
	
	/**
	 * Created on the first details popup and reused afterwards, so each popup overwrites the
	 * fields of the previous one.
	 */
	private TransparentDialog detailsDialogView;

    /**
     * Latest visible row count from onScroll, used by readMoreResults to keep the list near where
     * the user was.
     */
    private int visibleItemCount;

	
	ValueStuffProofAdapter adapter = null;
	
	/**
	 * Counts the footer row too, so it equals the footer's position when the user has scrolled to
	 * the very end.
	 */
	private int visibleLastIndex = 0;   //最后的可视项索引   
    
	private View loadMoreView;
	
	/**
	 * True while a next-page request is in flight, so scroll events do not start a second one;
	 * moreResultsHandler clears it.
	 */
	private boolean loading = false;
	/**
	 * Set to false once a page comes back shorter than pageSize, and nothing in this class sets it
	 * back to true.
	 */
	private boolean hasMore = true;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_value_stuff_proof_list);
		
		Intent intent = getIntent();
		if (intent != null) {
			userId = intent.getStringExtra("user_id");
		}
		
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		postBtnView = (TextView)findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		
		listViewView = getListView();
		
		// The footer is a real list position placed after all data rows, which is why
		// onScrollStateChanged compares against the adapter count and not the count minus one.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null); 
		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation); 		
		View mProgress = loadMoreView.findViewById(R.id.loadingImg); 
		mProgress.startAnimation(operatingAnim);

		listViewView.addFooterView(loadMoreView); 
		listViewView.setOnScrollListener(this);
		
		// Handles the first page. On failure the checks run in a fixed order (login prompt, 404
		// toast, 500 toast, then the connection-failed box), and the first non-empty one wins.
		respHandler = new MessageHandler() {
			@Override 
			public void handleMessage (Message message) {
			    try {
			    	Bundle respData = message.getData();
				    if (message.what == LesConst.YES) {	
				    	parseResult(respData);			    	
				    } else {
				    	String loggedIn = respData.getString(LesConst.LOGGED_IN);
				    	if (!Utils.isNullOrEmpty(loggedIn)) {
	                    	popupLoginWindow(null);
	                    	return;
	                    }
				    	String err404 = respData.getString(LesConst.ERROR_404);
				    	if (!Utils.isNullOrEmpty(err404)) {
				    		Toast toast = Toast.makeText(context, err404, Toast.LENGTH_SHORT);
					    	toast.show();
				    		return;
			    		}
				    	String err500 = respData.getString(LesConst.ERROR_500);
				    	if (!Utils.isNullOrEmpty(err500)) {
				    		Toast toast = Toast.makeText(context, err500, Toast.LENGTH_SHORT);
					    	toast.show();
				    		return;
			    		}
				    	loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
		    			loadFailedBoxView.setVisibility(View.VISIBLE);
				    }
			    } catch (Exception e) {
			    	// Any exception while parsing or showing the first page ends in the
			    	// DATA_UNLOADED message in the failure box.
			    	loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
	    			loadFailedBoxView.setVisibility(View.VISIBLE);
			    }
			}
		};
		
		moreResultsHandler = new MessageHandler() {
			@Override 
			public void handleMessage (Message message) {
			    try {
			    	// Hides the footer and clears the loading flag before anything else, so a
			    	// failed page still lets the next scroll try again.
			    	loadMoreView.setVisibility(View.GONE);
			    	loading = false;
			    	
			    	int respCode = message.what;
			    	Bundle respData = message.getData();
			    	if (respCode == LesConst.YES) {
			    		readMoreResults(respData);
			    	} else {				    	
				    	String loggedIn = respData.getString(LesConst.LOGGED_IN);
				    	if (!Utils.isNullOrEmpty(loggedIn)) {
	                    	popupLoginWindow(null);
	                    	return;
	                    }
				    	String serverErr = respData.getString(LesConst.ERROR_500);
				    	if (!Utils.isNullOrEmpty(serverErr)) {
				    		Toast toast = Toast.makeText(context, serverErr, Toast.LENGTH_SHORT);
					    	toast.show();
				    		return;
			    		}
				    	Toast toast = Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
				    	toast.show();
			    	}
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT);
			    	toast.show();
			    }
			}
		};
		
		new PullThread().start();
		
		likeItemHandler = new MessageHandler() {
			 @Override 
		     public void handleMessage (Message message) { 
				try {
					int respCode = message.what;
					Bundle respData = message.getData();

				    if (respCode == LesConst.YES) {
				    	updateLikedData(respData);
				    } else {
				    	Toast toast = Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
				    	toast.show();
				    }
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT);
			    	toast.show();
				}
				
			 }
		};
	}
	
	private Handler likeHandler;
	
	private Handler moreResultsHandler;
	
	View.OnClickListener activityListener = new View.OnClickListener() {		
		@Override
		public void onClick(View view) {
			// Rows carry their data in the view tag: a JSONObject for the like and details
			// buttons, and a path string for photos and videos.
			if (R.id.backBtnBox == view.getId()) { 
				back();
			} else if (R.id.likeBtn == view.getId()) {
				try {
					String itemId = ((JSONObject)view.getTag()).getString("id");
					likeItem(itemId);
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT);
			    	toast.show();
				}
			} else if (R.id.viewDetailsBtn == view.getId()) {
				try {
					JSONObject item = (JSONObject)view.getTag();
					popupDetailsDialog(item);
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT);
			    	toast.show();
				}
			} else if (R.id.postPhoto == view.getId()) {
				String photoPath = (String)view.getTag();
				popupScreenPhotoWindow(photoPath);
			} else if (R.id.videoItem == view.getId()) {
				String videoPath = (String)view.getTag();
				
    			Bundle bundle = new Bundle();
    			bundle.putString("video_url", videoPath);
    			Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
    			intent.putExtras(bundle);
    			startActivity(intent);     			
			} else if (R.id.refreshBtn == view.getId()) {
				// Refresh starts a new instance of this activity with the same user_id instead of
				// reloading the list in place.
				Bundle bundle = new Bundle();
		    	bundle.putString("user_id", userId);
				Intent intent = new Intent(context, ProofListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} 
		}
	};
	
	class PullThread extends Thread {		
		@Override
		public void run() {
			Message message = new Message();
			// The first page always starts at offset 0.
			pullData(message, 0);
			respHandler.sendMessage(message);
		}		
	}
	
	/**
	 * Sends the start offset as the "s" parameter, as a decimal string. If the request or the
	 * wrapping throws, the error is only logged and the caller still sends the message it passed
	 * in.
	 */
	private void pullData(Message message, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("user_id", userId);
			params.put("s", start + "");
			String respString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/users/proofs");
			MsgWrapper.wrap(respString, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parseResult(Bundle respData) {
		// Stored for loadMore, which compares the next offset against this total.
		itemCount = Utils.toIntValue(respData.getString(AppConst.RESULT_COUNT));
		
		String resultList = respData.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(resultList)) {
			JSONArray items;
    		try {
				items = new JSONArray(resultList);
			
				// A non-empty page enables refresh and hides the failure box. An empty page shows
				// the warning icon, disables refresh and shows DATA_EMPTY, but the empty adapter
				// is still installed below.
				if (items.length() > 0) {
					refreshBtnView.setImageResource(R.drawable.refresh1);
					refreshBtnView.setClickable(true);
					loadFailedBoxView.setVisibility(View.GONE);
				} else {
					refreshBtnView.setImageResource(R.drawable.icon_warn);
					refreshBtnView.setClickable(false);
					loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
				
				// Each first-page load builds a new adapter that replaces the old one, then
				// scrolls back to the top.
				adapter = new ValueStuffProofAdapter(context, R.layout.value_stuff_proof, items, activityListener);
	            setListAdapter(adapter);
	            
	            adapter.notifyDataSetChanged();
	            
	            listViewView.scrollTo(0, 0);
    		} catch (Exception e) {				
    		}
    		
		}
	
	}
		
	@Override
	public void likeItem(final String itemId) {
		new Thread() {
			 @Override 
		     public void run() { 
				 Map<String, String> params = new HashMap<String, String>();
				 params.put("item_id", itemId + "");
				 String respString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/valuestuff/likeproof");
				 Message message = new Message();
				 MsgWrapper.wrap(respString, message);
				 likeItemHandler.sendMessage(message);
		     }
		}.start();
	}
	
	/**
	 * Copies every item, in order, into a new array and patches like_count and liked on each item
	 * whose id matches, so duplicate ids are all updated. An item without "id" throws, and the
	 * method stops before setItemArr.
	 */
	private void updateLikedData(Bundle respData) {
		try {
			String itemId = respData.getString("item_id");
			String likeCount = respData.getString("like_count");
			String liked = respData.getString("liked");
			
			JSONArray newItems = new JSONArray();
			
			JSONArray oldItems = adapter.getItemArr();
			for (int i=0; i<oldItems.length(); i++) {
				JSONObject oldItem = oldItems.getJSONObject(i);
				String oldItemId = oldItem.getString("id");
				
				if (oldItemId.equals(itemId)) {
					oldItem.put("like_count", likeCount);
					oldItem.put("liked", liked);
				}
				newItems.put(oldItem);
			}
			
			adapter.setItemArr(newItems);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void popupDetailsDialog(JSONObject item) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.popup_proof_details_box, null);
		// The dialog is built once from the first inflated layout, and later calls only fill in
		// new values.
		if (detailsDialogView == null) {
			detailsDialogView = new TransparentDialog(context, dialogView);
		}
		
		ImageView closeBtn = (ImageView)detailsDialogView.findViewById(R.id.closePopup);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailsDialogView.cancel();
			}
		});
		
		try {
			TextView itemTitleView = (TextView)detailsDialogView.findViewById(R.id.itemTitle);
			itemTitleView.setText(item.getString("title"));
			
			TextView itemDescView = (TextView)detailsDialogView.findViewById(R.id.itemDesc);
			itemDescView.setText(item.getString("summary"));
			
			// "code" is optional; it is shown as "#code" only when present and non-empty, and the
			// tag is hidden otherwise.
			String code = null;
			if (item.has("code")) {
				code = item.getString("code");
			}
			TextView itemTagView = (TextView)detailsDialogView.findViewById(R.id.itemTag);
			if (!Utils.isNullOrEmpty(code)) {
				itemTagView.setText("#" + code);
				itemTagView.setVisibility(View.VISIBLE);
			} else {
				itemTagView.setVisibility(View.GONE);
			}
			
			LinearLayout proofFileItemsView = (LinearLayout)detailsDialogView.findViewById(R.id.proofFileItems);
			// the dialog is reused, so drop the files of the previously shown item
			proofFileItemsView.removeAllViews();
			
			// Videos and photos are JSON array strings, each turned into file rows by
			// ValueStuffProofFileAdapter; video rows are added before photo rows.
			String videos = null;
			if (item.has("videos")) {
				videos = item.getString("videos");
			}
			if (!Utils.isNullOrEmpty(videos)) {
				JSONArray videoArr = new JSONArray(videos);
				
				ValueStuffProofFileAdapter vspFileAdapter = new ValueStuffProofFileAdapter(
						context, R.layout.proof_file_item, videoArr, "video", activityListener);
				vspFileAdapter.addViews();
				List<View> fileViews = vspFileAdapter.getItems();
				if (fileViews != null && fileViews.size() > 0) {
					for (int i = 0; i < fileViews.size(); i ++) {
						proofFileItemsView.addView(fileViews.get(i));
					}
				}
			}
			
			String photos = null;
			if (item.has(AppConst.PHOTO_RECORDS)) {
				photos = item.getString(AppConst.PHOTO_RECORDS);
			}
			if (!Utils.isNullOrEmpty(photos)) {
				JSONArray photoArr = new JSONArray(photos);
				
				ValueStuffProofFileAdapter vspFileAdapter = new ValueStuffProofFileAdapter(
						context, R.layout.proof_file_item, photoArr, "photo", activityListener);
				vspFileAdapter.addViews();
				List<View> fileViews = vspFileAdapter.getItems();
				if (fileViews != null && fileViews.size() > 0) {
					for (int i = 0; i < fileViews.size(); i ++) {
						proofFileItemsView.addView(fileViews.get(i));
					}
				}
			}
		} catch (Exception e) {
			// If parsing fails partway, a toast appears and the dialog still opens with whatever
			// fields were already filled.
			Toast toast = Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT);
	    	toast.show();
		}
		
		detailsDialogView.show();
	}
	
	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount -1;	
	}

	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {  
        // Example: with 10 items, itemsLastIndex is 9 and the footer is at 10. When scrolling
        // stops with visibleLastIndex 10, loadMore(10) asks for items starting at offset 10.
        int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引   
        int lastIndex = itemsLastIndex + 1;             //加上底部的loadView项   
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
        		&& visibleLastIndex == lastIndex) {  
        	
        	// The flag is checked before loadMore, so a second idle event at the footer does
        	// nothing while a request is pending.
        	if (!loading) {
        		loadMore(lastIndex);
        		loading = true;
        	}
        }		
    }
	
	/**
	 * start is the count of rows already loaded. Example: if itemCount is 25, start 20 fetches
	 * another page, while start 25 only clears the loading flag and returns.
	 */
	public void loadMore(final int start) {
		if (start >= itemCount || !hasMore) {
    		loading = false;
    		return;
    	}
    	
    	loadMoreView.setVisibility(View.VISIBLE);
		new Thread() {
			@Override 
		    public void run() { 
				Message message = new Message();
				pullData(message, start);
				moreResultsHandler.sendMessage(message);
		    }
		}.start();	
	}
	
	private void readMoreResults(Bundle bundle) {
		String processedData = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(processedData)) {
			listMoreItems(processedData);
			
			adapter.notifyDataSetChanged();
			
			// visibleLastIndex - visibleItemCount + 1 is the first visible row, so this selects
			// the row just below it. Example: 10 and 5 give row 7.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
		}
	}
	
	private void listMoreItems(String delta) {		
		try {
			JSONArray items = new JSONArray(delta);
			
			// New items are added after the adapter's current ones, not in place of them.
			adapter.appendViews(items);
			
			adapter.notifyDataSetChanged();
			
			// A page shorter than pageSize is treated as the last one, so later scrolls to the
			// footer stop inside loadMore.
			if (items.length() < pageSize) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}
}
