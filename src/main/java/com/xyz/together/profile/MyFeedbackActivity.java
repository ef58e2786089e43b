/*
 * Loads one feedback work-sheet item, named by the "item_id" intent extra, and shows its fields.
 * onCreate binds the views and two handlers, starts PullThread and then shows a loading dialog.
 * PullThread posts the /profile/showworksheet response, wrapped by MsgWrapper, to respHandler.
 * respHandler closes the dialog and either fills the page through parseItemInfo or shows the
 * failure box. quickItem sends a second request on its own thread and reports the outcome as
 * toasts through quickItemHandler.
 */
package com.xyz.together.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.order.OrderFromActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.v3profile.QuickMyWorkSheetWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyFeedbackActivity extends ActivityBase
{
	/**
	 * Kept as a Context for the web-service calls and the loading dialog, including from the
	 * worker threads.
	 */
	private final Context				context				= this;

	private Handler						respHandler;
	private Handler						quickItemHandler;

	private RelativeLayout				backBtnBoxVIew;
	private ScrollView					scrollBoxView;
	private LinearLayout				loadFailedBoxView;
	private TextView					loadFailedTextView;
	private ImageView					refreshBtnView;
	private TextView					itemIdView;
	private TextView					itemStatusView;
	private TextView					itemTypeView;
	private TextView					itemSubtypeView;
	private TextView					addTimeView;
	private TextView					noteTextView;
	private TextView					noticeTimeView;
	private TextView					processDescView;
	private TextView					quickItemView;
	private Button						viewFeedbackItemView;

	/**
	 * Read from the intent with null as the fallback; sent as "item_id" by both requests and
	 * passed on again by the refresh button.
	 */
	private String						itemId;

	public Dialog						loadingDialog;

	/**
	 * Picks the action by the clicked view's id, so each view bound below must have one of these
	 * four ids.
	 */
	private View.OnClickListener	activityListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (R.id.backBtnBox == v.getId())
			{
				back();
			}
			else if (R.id.viewFeedbackItem == v.getId())
			{
				// The tag is set only by parseItemInfo when "order_id" is non-empty, which is also
				// the only time this button is made visible.
				String orderId = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orderId);
				Intent intent = new Intent(MyFeedbackActivity.this, OrderFromActivity.class);
				intent.putExtras(bundle);
				MyFeedbackActivity.this.startActivity(intent);
			}

			else if (R.id.quickItem == v.getId())
			{
				quickItem();
			}
			else if (R.id.refreshBtn == v.getId())
			{
				// Refresh opens a new instance of this activity with the same item_id rather than
				// re-running PullThread in this one.
				Bundle bundle = new Bundle();
				bundle.putString("item_id", itemId);
				Intent intent = new Intent(MyFeedbackActivity.this, MyFeedbackActivity.class);
				intent.putExtras(bundle);
				MyFeedbackActivity.this.startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback);

		Intent infoIntent = getIntent();
		if (null != infoIntent)
		{
			itemId = Utils.toStringValue(infoIntent.getStringExtra("item_id"), null);
		}

		backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxVIew.setOnClickListener(this.activityListener);

		// The banner and ad fields are inherited from ActivityBase; the close button uses the base
		// class's rootActivityListener.
		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);

		shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(this.activityListener);

		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);

		itemIdView = (TextView) findViewById(R.id.itemId);
		quickItemView = (TextView) findViewById(R.id.quickItem);
		quickItemView.setOnClickListener(this.activityListener);

		itemTypeView = (TextView) findViewById(R.id.itemType);
		itemSubtypeView = (TextView) findViewById(R.id.itemSubtype);
		itemStatusView = (TextView) findViewById(R.id.itemStatus);
		addTimeView = (TextView) findViewById(R.id.addTime);
		noteTextView = (TextView) findViewById(R.id.noteText);
		noticeTimeView = (TextView) findViewById(R.id.noticeTime);
		processDescView = (TextView) findViewById(R.id.processDesc);
		viewFeedbackItemView = (Button) findViewById(R.id.viewFeedbackItem);
		viewFeedbackItemView.setOnClickListener(this.activityListener);

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// The dialog is cancelled before anything else; an exception here, as from any
					// later step, lands in the catch below and shows DATA_UNLOADED.
					loadingDialog.cancel();
					int what = msg.what;
					Bundle bundle = msg.getData();

					if (what == LesConst.YES)
					{
						scrollBoxView.setVisibility(View.VISIBLE);
						parseItemInfo(bundle);
					}
					else
					{
						// Errors are checked in a fixed order: a non-empty LOGGED_IN field means a
						// login prompt, then 404 text, then 500 text, then a generic connection
						// message.
						String loginField = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginField))
						{
							popupLoginWindow(null);
							return;
						}

						String errorMsg = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(errorMsg))
						{
							loadFailedTextView.setText(errorMsg);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							// For server errors the refresh button is hidden; the connection
							// fallback below leaves its visibility unchanged.
							refreshBtnView.setVisibility(View.GONE);
							return;
						}

						errorMsg = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorMsg))
						{
							loadFailedTextView.setText(errorMsg);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}

						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
					refreshBtnView.setVisibility(View.GONE);
				}
			}
		};

		quickItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int what = msg.what;
					Bundle bundle = msg.getData();

					if (what == LesConst.YES)
					{
						Toast.makeText(MyFeedbackActivity.this,
								MyFeedbackActivity.this.getResources().getString(R.string.quicked), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Same order as respHandler except that 404 text is not checked; any such
						// case falls through to the connection toast.
						String loginField = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginField))
						{
							popupLoginWindow(null);
							return;
						}

						String errorMsg = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorMsg))
						{
							Toast.makeText(MyFeedbackActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(MyFeedbackActivity.this,
								MyFeedbackActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e)
				{
					Toast.makeText(MyFeedbackActivity.this,
							MyFeedbackActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The request starts before loadingDialog is created and shown, while respHandler cancels
		// that dialog as its first step.
		new PullThread().start();
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
	}

	private void pullData(Message msg)
	{
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", itemId);
			// The response string is turned into msg's what and data by MsgWrapper, which the
			// handlers then read through LesConst keys.
			String resp = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/showworksheet");
			MsgWrapper.wrap(resp, msg);
		}
		catch (Exception e)
		{
			// On failure msg is still sent by PullThread, carrying whatever was set before the
			// exception.
			e.printStackTrace();
		}
	}

	private void parseItemInfo(Bundle bundle)
	{
		// Each label view's current text acts as a prefix and the JSON value is appended, e.g. a
		// label "ID: " with id "42" becomes "ID: 42"; parsing the same item twice would append
		// twice.
		String itemInfo = bundle.getString("item");

		try
		{
			// JSONObject.getString throws when a key is absent, and the empty catch then silently
			// skips every field after that key.
			JSONObject itemObj = new JSONObject(itemInfo);

			itemIdView.setText(itemIdView.getText() + itemObj.getString("id"));

			String statusText = itemObj.getString("status_text");
			itemStatusView.setText(itemStatusView.getText() + statusText);
			// The numeric status is kept as a string tag alongside the displayed status text.
			itemStatusView.setTag("" + itemObj.getInt("status"));

			addTimeView.setText(addTimeView.getText() + itemObj.getString("add_time"));

			itemTypeView.setText(itemTypeView.getText() + itemObj.getString("item_type_text"));
			itemTypeView.setTag(itemObj.getString("item_type"));

			// Optional sections stay hidden unless their value is non-empty; the subtype row shows
			// "item_subtype_text" but is tagged with the raw subtype.
			String itemSubtype = itemObj.getString("item_subtype");
			if (!Utils.isNullOrEmpty(itemSubtype))
			{
				itemSubtypeView.setText(itemSubtypeView.getText() + itemObj.getString("item_subtype_text"));
				itemSubtypeView.setTag(itemSubtype);
				itemSubtypeView.setVisibility(View.VISIBLE);
			}

			String detail = itemObj.getString("detail");
			if (!Utils.isNullOrEmpty(detail))
			{
				noteTextView.setText(noteTextView.getText() + detail);
				noteTextView.setVisibility(View.VISIBLE);
			}

			String noticeTime = itemObj.getString("notice_time");
			if (!Utils.isNullOrEmpty(noticeTime))
			{
				noticeTimeView.setText(noticeTimeView.getText() + noticeTime);
				noticeTimeView.setVisibility(View.VISIBLE);
			}

			String processDesc = itemObj.getString("process_desc");
			if (!Utils.isNullOrEmpty(processDesc))
			{
				processDescView.setText(processDescView.getText() + processDesc);
				processDescView.setVisibility(View.VISIBLE);
			}

			// A non-empty order id both tags and reveals the button that opens OrderFromActivity.
			String orderId = itemObj.getString("order_id");
			if (!Utils.isNullOrEmpty(orderId))
			{
				viewFeedbackItemView.setTag(orderId);
				viewFeedbackItemView.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Runs without a loading dialog; the work-sheet service is called off the UI thread and its
	 * result reaches quickItemHandler as a wrapped Message.
	 */
	public void quickItem()
	{
		new Thread() {
			public void run()
			{
				String resp = new QuickMyWorkSheetWS().request(context, itemId);
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				quickItemHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Fills a fresh Message through pullData and hands it to respHandler, which updates the views.
	 */
	class PullThread extends Thread
	{
		@Override
		public void run()
		{
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
