/*
 * Confirmation screen shown after a tweet is added, offering four ways on: back to the main tabs,
 * a fresh post, the user's tweets, or the user's items. onCreate reads "item_id" into itemId and
 * wires every button to one click listener, which switches on the view id and starts the matching
 * activity.
 */
package com.xyz.together.tweet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.MyTweetsActivity;
import com.xyz.together.profile.tag.MyItemsActivity;

public class TweetAddedActivity extends ActivityBase {

	private final Context context = this;
	private long itemId = 0;

	private Button newItemBtnView;
	private Button manItemsBtnView;
	private LinearLayout postValueStuffView;
	private ImageView closeBtnView;

	public Dialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tweet_added);

		Intent intent = this.getIntent();
		if (intent != null) {
			// Utils.toLongValue is given 0L as the fallback, so itemId stays 0 when the extra
			// gives no value.
			this.itemId = Utils.toLongValue(intent.getStringExtra("item_id"), 0L);
		}

		// close
		closeBtnView = (ImageView) findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);

		// banner
		bannerContainerBoxView = findViewById(R.id.bannerContainerBox);
		bannerContainerView = findViewById(R.id.bannerContainer);

		// post btn
		newItemBtnView = (Button)findViewById(R.id.newItemBtn);
		newItemBtnView.setOnClickListener(activityListener);

		// manage items btn
		manItemsBtnView = (Button)findViewById(R.id.manItemsBtn);
		manItemsBtnView.setOnClickListener(activityListener);

		// go
		postValueStuffView = (LinearLayout)findViewById(R.id.postValueStuff);
		postValueStuffView.setOnClickListener(activityListener);
	}

	/**
	 * None of the branches calls finish(), so this screen stays on the back stack beneath
	 * whichever activity is opened.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// close
			if (R.id.closeBtn == v.getId()) {
				Intent intent = null;
				// The close button returns to TabMainActivity with no extras, unlike the new-item
				// branch below.
				intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
			}

			// go
			else if (R.id.newItemBtn == v.getId()) {
				// 清空编辑状态,开始一个新的编辑
				AppConst.tweetEditState.clear();
				// Clearing the shared AppConst.tweetEditState first matters because the video
				// screens read and write that same object; the "tab" extra tells TabMainActivity
				// which tab to show.
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab2");
				Intent intent = null;
				intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);		// 切到 tab2
				startActivity(intent);
			}

			// go
			else if (R.id.manItemsBtn == v.getId()) {
				Intent intent = null;
				intent = new Intent(context, MyTweetsActivity.class);
				startActivity(intent);
			}

			// my items
			else if (R.id.postValueStuff == v.getId()) {
				Intent intent = null;
				intent = new Intent(context, MyItemsActivity.class);
				startActivity(intent);
			}

		}
	};

}
