/*
 * Shows the reviews about one user, named by the user_id and user_name extras, and loads them from
 * ShowUserReviewsWS in pages of COMMON_PAGE_SIZE. A background thread fetches the first page at
 * offset 0 and posts it to respHandler, and the "more" button fetches later pages and posts them
 * to moreReviewsHandler. Both handlers pass the review_info string to displayReviews, which splits
 * it into reviews and appends their views below those already shown. The more button's tag holds
 * the offset of the last extra page loaded.
 */
package com.xyz.together.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.UserReviewsAdapter;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.ProductReviewActivity;
import com.xyz.together.webservice.endpoint.user.ShowUserReviewsWS;

import java.util.ArrayList;

public class ReviewListActivity extends ActivityBase {
	private final Context context = this;
	
	private ImageView backBtnView;

	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private TextView pageTitleView;
	
	private ScrollView reviewListWrapperView;
	private LinearLayout reviewListBoxView;
	
	private Button moreReviewsBtnView;
	
	private long userId;
	private String userName;
	
	private Handler respHandler;
	private Handler moreReviewsHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_review_list);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// The id arrives as a string extra and is parsed to a long, with 0 as the default
			// given to toLongValue.
			userId = Utils.toLongValue(bundle.getString("user_id"), 0L);
			userName = bundle.getString("user_name");
		}
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView)findViewById(R.id.pageTitle);
		pageTitleView.setText(userName + "的评价");
		
		dataLoadingBoxView = (LinearLayout)this.findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		reviewListWrapperView = (ScrollView)findViewById(R.id.reviewListWrapper);
		reviewListBoxView = (LinearLayout)findViewById(R.id.reviewListBox);
		
		moreReviewsBtnView = (Button)findViewById(R.id.moreReviewsBtn);
		moreReviewsBtnView.setOnClickListener(activityListener);
		
		// Hides the loading box first, whatever the outcome. An empty review_info counts as "no
		// reviews" and also hides the refresh button.
		respHandler = new MessageHandler() {
			@Override 
			public void handleMessage (Message message) {
			    try {
			    	dataLoadingBoxView.setVisibility(View.GONE);
			    	
				    if (message.what == LesConst.YES) {	
				    	String reviewsStr = message.getData().getString("review_info");
				    	if (Utils.isNullOrEmpty(reviewsStr)) {
				    		loadFailedTextView.setText("没有评价或找不到更多评价");
				    		loadFailedBoxView.setVisibility(View.VISIBLE);
				    		refreshBtnView.setVisibility(View.GONE);
				    		return;
				    	}

				    	displayReviews(reviewsStr);
				    } else {
				    	// The 404 and 500 texts come from the server response and are shown in the
				    	// failure box rather than as toasts.
				    	String err404 = message.getData().getString(LesConst.ERROR_404);
				    	if (!Utils.isNullOrEmpty(err404)) {
				    		loadFailedTextView.setText(err404);
					    	loadFailedBoxView.setVisibility(View.VISIBLE);
				    		return;
			    		}
				    	String err500 = message.getData().getString(LesConst.ERROR_500);
				    	if (!Utils.isNullOrEmpty(err500)) {
				    		loadFailedTextView.setText(err500);
					    	loadFailedBoxView.setVisibility(View.VISIBLE);
				    		return;
			    		}
				    	
			    		loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
		    			loadFailedBoxView.setVisibility(View.VISIBLE);
				    }
			    } catch (Exception e) {
			    	loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
	    			loadFailedBoxView.setVisibility(View.VISIBLE);
			    }
			}
		};
		
		new PullThread().start();
		
		moreReviewsHandler = new MessageHandler() {
			@Override 
			public void handleMessage (Message message) {
				// The button is re-enabled before any checks, so it works again after both success
				// and failure.
				moreReviewsBtnView.setEnabled(true);
			    try {
			    	if (message.what == LesConst.YES) {	
				    	String reviewsStr = message.getData().getString("review_info");
				    	// An empty extra page means there is nothing left, so the button is
				    	// removed.
				    	if (Utils.isNullOrEmpty(reviewsStr)) {
				    		moreReviewsBtnView.setVisibility(View.GONE);
				    		return;
				    	}
				    	
				    	// The tag advances only after a non-empty page. Example: with a page size
				    	// of 10, the first click requests offset 10 and the tag becomes 10, and
				    	// the next click requests offset 20.
				    	int start = Utils.toIntValue(moreReviewsBtnView.getTag(), 0);
				    	start += LesConst.COMMON_PAGE_SIZE;
				    	moreReviewsBtnView.setTag(start);

				    	displayReviews(reviewsStr);
				    } else {
				    	Toast toast = Toast.makeText(ReviewListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
				    	toast.show();
				    }
			    } catch (Exception e) {
			    	Toast toast = Toast.makeText(ReviewListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
			    	toast.show();
			    }
			}
		};		
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.moreReviewsBtn == view.getId()) {
				pullReviews();
			} else if (R.id.userReviewItem == view.getId()) {
				String reviewId = (String)view.getTag();
				Bundle bundle = new Bundle();
        		bundle.putString("review_id", reviewId);
        		bundle.putString("ref", "product");
        		
        		Intent intent = new Intent(ReviewListActivity.this, ProductReviewActivity.class);
        		intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.refreshBtn == view.getId()) {
				Bundle bundle = new Bundle();
		    	// Refresh starts a new instance of this activity, passing the id and name back as
		    	// strings.
		    	bundle.putString("user_id", "" + userId);
		    	bundle.putString("user_name", "" + userName);
				Intent intent = new Intent(ReviewListActivity.this, ReviewListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	class PullThread extends Thread {		
		@Override
		public void run() {
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
		}		
	}
	
	private void pullData(Message message) {
		try {
			ShowUserReviewsWS showUserReviewsWS = new ShowUserReviewsWS();
			// The first page always covers offset 0 to COMMON_PAGE_SIZE.
			String respString = showUserReviewsWS.request(context, userId, 0, LesConst.COMMON_PAGE_SIZE);
			MsgWrapper.wrap(respString, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void pullReviews() {
		// A missing tag counts as 0, meaning only the first page has been loaded so far.
		int start = Utils.toIntValue(moreReviewsBtnView.getTag(), 0);
		// Disabled until moreReviewsHandler runs, so repeated taps cannot request the same page
		// twice.
		moreReviewsBtnView.setEnabled(false);
    	
    	try {
			new Thread() {
				 @Override 
			     public void run() {
					// Requests the page after the one recorded in the tag, which is why the
					// handler later adds the same page size to the tag.
					String respString = new ShowUserReviewsWS().request(context, userId, start + LesConst.COMMON_PAGE_SIZE, LesConst.COMMON_PAGE_SIZE);
					
					Message message = new Message();
					MsgWrapper.wrap(respString, message);
					moreReviewsHandler.sendMessage(message);
			     }
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void displayReviews(String rawdata) {
		reviewListWrapperView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		
		// review_info holds several reviews joined by OBJECT_SP, and each piece becomes one review
		// view.
		String[] reviews = rawdata.split(LesConst.OBJECT_SP);
		if (reviews == null) {
			return;
		}
				
		UserReviewsAdapter userReviewsAdapter = new UserReviewsAdapter(context, activityListener, reviews, false);
		ArrayList<View> reviewViews = userReviewsAdapter.getViews();
		if (reviewViews != null && reviewViews.size() > 0) {
			// Views are inserted starting at the current child count, so each new page goes after
			// the reviews already shown.
			int viewCount = reviewListBoxView.getChildCount();
			for (int i = 0; i < reviewViews.size(); i ++) {
				reviewListBoxView.addView(reviewViews.get(i), viewCount + i);
			}
		}
	}
	
}
