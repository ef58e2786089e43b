/*
 * Shows one product review fetched by the id in the intent and lets a logged-in user vote on it.
 * onCreate binds the views, builds respHandler and starts a PullThread, whose ShowProductReviewWS
 * response reaches respHandler, which either fills the page through printProductReview or shows a
 * failure box with a refresh button. Votes follow the same pattern: vote posts on a worker thread
 * and voteHandler updates the count and restores the tip. The item id and name parsed from the
 * review are kept in fields for the link to the product.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.VoteReviewWS;
import com.xyz.together.webservice.endpoint.product.ShowProductReviewWS;

public class ProductReviewActivity extends ActivityBase {
	private final Context context = this;

	/**
	 * Read from the "review_id" extra with 0 passed as the default; it keys both the review fetch
	 * and every vote.
	 */
	private long reviewId = 0;
	/**
	 * Only the value "product" makes the view-item link open ProductActivity.
	 */
	private String ref = null;
	/**
	 * Filled by printProductReview from columns 13 and 14; null until a review has loaded.
	 */
	private String itemId = null;
	private String itemName = null;

	private Handler respHandler;
	private Handler voteHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_biz_review);

		Intent intent = this.getIntent();
		if (intent != null) {
			reviewId = Utils.toLongValue(intent.getStringExtra("review_id"), 0);
			ref = Utils.toStringValue(intent.getStringExtra("ref"), null);
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		viewProductView = (TextView) findViewById(R.id.viewItemReviewed);
		viewProductView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		reviewerInfoView = (RelativeLayout) findViewById(R.id.reviewerInfo);
		reviewerInfoView.setOnClickListener(activityListener);
		reviewerPhotoView = (ImageView) findViewById(R.id.reviewerPhoto);
		reviewerNameView = (TextView) findViewById(R.id.reviewerName);
		reviewerFriendsView = (TextView) findViewById(R.id.reviewerFriends);
		reviewerReviewCountView = (TextView) findViewById(R.id.reviewerReviewCount);
		reviewRatingView = (ImageView) findViewById(R.id.reviewRating);
		reviewTimeView = (TextView) findViewById(R.id.reviewTime);
		reviewTextView = (TextView) findViewById(R.id.reviewText);
		reviewTipView = (TextView) findViewById(R.id.reviewTip);
		usefulBoxView = (RelativeLayout) findViewById(R.id.usefulBox);
		usefulCountView = (TextView) findViewById(R.id.usefulCount);
		usefulBoxView.setOnClickListener(activityListener);
		funnyBoxView = (RelativeLayout) findViewById(R.id.funnyBox);
		funnyCountView = (TextView) findViewById(R.id.funnyCount);
		funnyBoxView.setOnClickListener(activityListener);
		coolBoxView = (RelativeLayout) findViewById(R.id.coolBox);
		coolCountView = (TextView) findViewById(R.id.coolCount);
		coolBoxView.setOnClickListener(activityListener);
		complimentBoxView = (RelativeLayout) findViewById(R.id.complimentBox);
		complimentBoxView.setOnClickListener(activityListener);

		// Runs once per PullThread: hides the loading box, then shows the content on a YES code
		// with a non-empty "pro_review" string; otherwise, or on an exception while drawing, it
		// shows the failure box with a reason.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int code = msg.what;

					// 获取网络服务器端返回的数据信息
					Bundle data = msg.getData();

					if (LesConst.YES == code) {
						String result = data.getString("pro_review");
						if (Utils.isNullOrEmpty(result)) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} else {
							printProductReview(result);
							scrollBoxView.setVisibility(View.VISIBLE);
						}
					} else {
						loadFailedTextView.setText(LesConst.CONN_UNAVAILABLE);
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// Clicks cannot be delivered until onCreate returns, so voteHandler below is assigned
		// before any vote can start.
		new PullThread().start();

		voteHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					// 获取网络服务器端返回的数据信息
					Bundle data = msg.getData();
					// An empty count means the vote was not recorded and shows a post-failed
					// toast.
					if (LesConst.YES == code) {
						String voteCount = data.getString("vote_count");
						String voteType = data.getString("vote_type");
						if (Utils.isNullOrEmpty(voteCount)) {
							Toast.makeText(ProductReviewActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT)
									.show();
						} else {
							voteResult(voteType, voteCount);
						}
						// The tip, set to a posting message by vote, is restored 20 ms later in
						// every branch, including the exception path.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								reviewTipView.setText(getResources().getString(R.string.was_review));
							}
						}, 20);
					} else {
						Toast.makeText(ProductReviewActivity.this, LesConst.CONN_UNAVAILABLE, Toast.LENGTH_SHORT).show();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								reviewTipView.setText(getResources().getString(R.string.was_review));
							}
						}, 20);
					}
				} catch (Exception e) {
					Toast.makeText(ProductReviewActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							reviewTipView.setText(getResources().getString(R.string.was_review));
						}
					}, 20);
				}
			}
		};
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.viewItemReviewed == v.getId()) {
				// With ref "product" the product page opens with the id and name from the loaded
				// review; any other ref, including none, just goes back.
				if ("product".equals(ref)) {
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", itemId);
					bundle.putString("pro_name", itemName);
					Intent intent = new Intent(ProductReviewActivity.this, ProductActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					back();
				}
			} else if (R.id.reviewerInfo == v.getId()) {
				// The tag is the reviewer id set by printProductReview; before a review loads it
				// is null, and so is the user_id extra.
				String user = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", user);
				Intent intent = new Intent(ProductReviewActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.usefulBox == v.getId() || R.id.funnyBox == v.getId() || R.id.coolBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The vote type is the tapped box's tag; only "useful", "funny" or "cool" let
					// voteResult update a count.
					String voteType = v.getTag().toString();
					vote(voteType);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Swaps the failure box for the loading box and refetches; respHandler hides the
				// loading box again when the result arrives.
				loadFailedBoxView.setVisibility(View.GONE);
				dataLoadingBoxView.setVisibility(View.VISIBLE);
				new PullThread().start();
			} else if (R.id.complimentBox == v.getId()) {
				// Logged-in users get no action here.
				if (!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
				}
			}
		}
	};

	// 定义头部控件
	private ImageView backBtnView;
	private TextView pageTitleView;
	private TextView viewProductView;

	// 定义内容控件
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private RelativeLayout reviewerInfoView;
	private ImageView reviewerPhotoView;
	private TextView reviewerNameView;
	private TextView reviewerFriendsView;
	private TextView reviewerReviewCountView;
	private ImageView reviewRatingView;
	private TextView reviewTimeView;
	private TextView reviewTextView;
	private TextView reviewTipView;
	private RelativeLayout usefulBoxView;
	private TextView usefulCountView;
	private RelativeLayout funnyBoxView;
	private TextView funnyCountView;
	private RelativeLayout coolBoxView;
	private TextView coolCountView;
	private RelativeLayout complimentBoxView;
	private TextView sendComplimentView;

	/**
	 * 读取后台数据
	 */
	private void pullData(Message msg) {
		// A failing request or wrap is caught so PullThread still sends the message with whatever
		// code it holds; a code other than YES leads respHandler to the failure box.
		try {
			String response = new ShowProductReviewWS().request(context, reviewId);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * 投票
	 */
	private void vote(final String voteType) {
		reviewTipView.setText(getResources().getString(R.string.DATA_POSTING));
		try {
			new Thread() {
				@Override
				public void run() {
					String response = new VoteReviewWS().request(context, reviewId, voteType);
					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					voteHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示投票结果
	 */
	private void voteResult(String voteType, String voteCount) {
		// Replaces the whole count text with the new count in parentheses, while
		// printProductReview appends it after the label already in the view; an unknown type
		// changes nothing.
		if ("useful".equals(voteType)) {
			usefulCountView.setText(" (" + voteCount + ")");
		} else if ("funny".equals(voteType)) {
			funnyCountView.setText(" (" + voteCount + ")");
		} else if ("cool".equals(voteType)) {
			coolCountView.setText(" (" + voteCount + ")");
		}
	}

	/**
	 * 显示评论信息
	 */
	private void printProductReview(String result) {
		// Fields are positional: 1 text, 2 rating, 3 time, 4 reviewer id, 5 name, 6 photo path, 7
		// friends, 8 review count, 9 to 11 the useful, funny and cool counts, 13 item id, 14 item
		// name; columns 0 and 12 are not read. Fewer columns throw, which respHandler turns into
		// the failure box.
		String[] cols = result.split(LesConst.VALUE_SP);
		// Text fields are decoded with Utils.decodeUTF8; ids, counts and the time are used as
		// sent.
		String reviewText = Utils.decodeUTF8(cols[1]);
		double reviewRating = Utils.toDoubleValue(cols[2]);
		String reviewTime = cols[3];

		String reviewerId = cols[4];
		reviewerInfoView.setTag(reviewerId);
		String reviewerName = Utils.decodeUTF8(cols[5]);
		String reviewerPhotoUrl = cols[6];
		// The photo path from the response is joined to WEBSITE_ROOT to form the URL passed to
		// loadImage.
		reviewerPhotoUrl = LesConst.WEBSITE_ROOT + reviewerPhotoUrl;
		String reviewerFriends = cols[7];
		String reviewerReviewCount = cols[8];

		String usefulVoteCount = cols[9];
		// Appended to the label already in the view, so a label "Useful" and a count of 3 give
		// "Useful (3)".
		usefulCountView.setText(usefulCountView.getText() + " (" + usefulVoteCount + ")");
		String funnyVoteCount = cols[10];
		funnyCountView.setText(funnyCountView.getText() + " (" + funnyVoteCount + ")");
		String coolVoteCount = cols[11];
		coolCountView.setText(coolCountView.getText() + " (" + coolVoteCount + ")");

		itemId = cols[13];
		itemName = Utils.decodeUTF8(cols[14]);

		pageTitleView.setText(itemName);
		loadImage(reviewerPhotoView, reviewerPhotoUrl);
		reviewerPhotoView.setTag(reviewerId);
		reviewerNameView.setText(reviewerName);
		reviewerNameView.setTag(reviewerId);
		reviewerFriendsView.setText(reviewerFriends + " 好友");
		reviewerReviewCountView.setText(reviewerReviewCount + " 评价");

		// The rating becomes a drawable name; getIdentifier returns 0 when no drawable of that
		// name exists in the package, and the rating image is then left unchanged.
		String ratingImg = Utils.parseBigStarImg(reviewRating, 1);
		int imgResId = context.getResources().getIdentifier(ratingImg, "drawable", "com.xyz.together");
		if (imgResId > 0) {
			Drawable ratingImgDrawable = context.getResources().getDrawable(imgResId);
			reviewRatingView.setImageDrawable(ratingImgDrawable);
		}

		reviewTimeView.setText(reviewTime);
		// The review text is rendered as HTML with AppTagHandler for extra tags, and
		// LinkMovementMethod makes its links tappable.
		reviewTextView.setText(Html.fromHtml(reviewText, null, new AppTagHandler()));
		reviewTextView.setClickable(true);
		reviewTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
