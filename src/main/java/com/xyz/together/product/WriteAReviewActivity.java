/*
 * Lets the user pick a star rating and write review text for a product, then posts both through
 * WriteAReviewWS on a background thread. The product id, product name and review type come from
 * intent extras. The chosen rating is stored as a string tag on reviewRatingView by the star click
 * handler. submitReview checks that a rating is set and that the text has at least 10 characters.
 * It then shows a progress dialog and starts the request. The thread wraps the result into a
 * Message for reviewHandler. On success the handler opens ProductActivity with the inserted id; on
 * failure it shows the login popup when a LOGGED_IN value is present, or a failure toast
 * otherwise.
 */
package com.xyz.together.product;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.WriteAReviewWS;

public class WriteAReviewActivity extends ActivityBase {
	
	private final Context context = this;
	private ImageView backBtnView;
	private TextView finishBtnView;
	public ProgressDialog progressDialog;
	private Handler reviewHandler;
	/**
	 * 0 is the fallback given to Utils.toLongValue when pro_id is absent.
	 */
	private long proId = 0;
	private String proName = null;
	private LinearLayout reviewRatingBoxView;
	private TextView reviewRatingView;
	private EditText reviewInpView;
	private TextView ratingTipView;
	
	private String reviewType = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_a_review);

		Intent dataIntent = this.getIntent();
		if(dataIntent != null)
		{
			proId = Utils.toLongValue(dataIntent.getStringExtra("pro_id"), 0);
			proName = Utils.toStringValue(dataIntent.getStringExtra("pro_name"), null);
			reviewType = Utils.toStringValue(dataIntent.getStringExtra("review_type"), null);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		finishBtnView = (TextView) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		
		reviewRatingView = (TextView) findViewById(R.id.reviewRating);
		
		reviewRatingBoxView = (LinearLayout) findViewById(R.id.reviewRatingBox);
		// Only children whose tag converts to a positive int are treated as stars and get the
		// click listener.
		int childCount = reviewRatingBoxView.getChildCount();
		for(int i = 0; i < childCount; i++)
		{
			View child = reviewRatingBoxView.getChildAt(i);
			int tag = Utils.toIntValue(child.getTag());
			if(tag > 0)
			{
				child.setOnClickListener(activityListener);
			}
		}
		
		ratingTipView = (TextView) findViewById(R.id.ratingTip);
		
		reviewInpView = (EditText) findViewById(R.id.reviewInp);
		
		// Runs on the main thread with the Message the request thread sends.
		reviewHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				String inserted = "";
				try
				{
					// Dismissed first so the dialog closes on every outcome; if anything below
					// throws, the catch shows the failure toast.
					progressDialog.dismiss();
					
					int success = msg.what;
					Bundle data = msg.getData();
					// msg.what carries the success flag filled in by MsgWrapper.wrap.
					if(success == LesConst.YES)
					{
						inserted = data.getString(LesConst.DATA_INSERTED);
						// Even on success, an empty inserted value is reported as a failed post.
						if(Utils.isNullOrEmpty(inserted))
						{
							Toast.makeText(WriteAReviewActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(WriteAReviewActivity.this, getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
						
							Bundle bundle = new Bundle();
							// pro_id is passed back as a string, the same form this screen reads
							// it in.
							bundle.putString("pro_id", "" + proId);
							bundle.putString("pro_name", proName);
							bundle.putString(LesConst.DATA_INSERTED, inserted);
							
							Intent intent = new Intent(WriteAReviewActivity.this, ProductActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
					else
					{
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						// A non-empty LOGGED_IN value selects the login popup; an empty or missing
						// one gives the generic failure toast.
						if(!Utils.isNullOrEmpty(loggedIn)) //didn't log in
						{
							popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
						}
						else 
						{
							Toast.makeText(WriteAReviewActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch(Exception ee)
				{
					Toast.makeText(WriteAReviewActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	private void submitReview()
	{
		// This string is what is sent to the service; the int below is only used for the zero
		// check.
		String reviewRating = reviewRatingView.getTag().toString();
		int intRating = Utils.toIntValue(reviewRating);
		
		if(intRating == 0)
		{
			Toast.makeText(context, "请选择评分", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final String reviewText = reviewInpView.getText().toString();
		
		// Length counts Java chars: a 9-character text is rejected and a 10-character text passes.
		if(Utils.isNullOrEmpty(reviewText) || reviewText.length() < 10)
		{
			Toast.makeText(context, "评论不能少于10个字符", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Stays visible until reviewHandler dismisses it.
		progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.DATA_POSTING));
		
		try 
		{
			new Thread() 
			{
				@Override
				public void run() 
				{
					WriteAReviewWS ws = new WriteAReviewWS();
					// The returned string goes to MsgWrapper.wrap, which fills the Message that
					// reviewHandler reads.
					String review_id = ws.request(context, proId, reviewRating, reviewText, reviewType);

					Message message = new Message();
					MsgWrapper.wrap(review_id, message);
					reviewHandler.sendMessage(message);
				}
			}.start();
		} 
		catch (Exception e) 
	    {
			e.printStackTrace();
	    }
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.finishBtn == v.getId()) {
				submitReview();
			} 
			else if (R.id.reviewRatingGreyBtn1 == v.getId() || R.id.reviewRatingGreyBtn2 == v.getId()
					|| R.id.reviewRatingGreyBtn3 == v.getId() || R.id.reviewRatingGreyBtn4 == v.getId()
					|| R.id.reviewRatingGreyBtn5 == v.getId()) {
				// Each star's tag is its rating value, and it becomes the tag read by
				// submitReview.
				int tag = Utils.toIntValue(v.getTag().toString());
				reviewRatingView.setTag("" + tag);
				
				String tip = reviewTip(tag);
				// An empty tip from reviewTip falls back to the generic rating hint.
				if(Utils.isNullOrEmpty(tip))
				{
					ratingTipView.setText(R.string.rating_hint);
				}
				else
				{
					ratingTipView.setText(tip);
				}
				
				int childCount = reviewRatingBoxView.getChildCount();
				for(int i = 0; i < childCount; i++)
				{
					View child = reviewRatingBoxView.getChildAt(i);
					int intTag = Utils.toIntValue(child.getTag());
					if(intTag > 0)
					{
						// Colours by child index. For tag 3, the stars at indexes 0, 1 and 2 turn
						// yellow and the rest grey, so star children must sit first, in rating
						// order.
						if(i < tag)
						{
							((ImageView)child).setImageDrawable(getResources().getDrawable(R.drawable.stars_yel));
						}
						else 
						{
							((ImageView)child).setImageDrawable(getResources().getDrawable(R.drawable.stars_grey));
						}
					}
				}
			}
		}
	};
}
