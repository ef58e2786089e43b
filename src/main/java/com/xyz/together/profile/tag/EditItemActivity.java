/*
 * Lets the user edit the title and summary of one item. When the launching intent carries
 * "item_id", PullThread fetches that item off the UI thread and respHandler fills both inputs and
 * keeps the item's type. Saving checks the inputs, then a worker thread posts title, summary, type
 * and any id, and postHandler reports the outcome; on success it opens the item list and closes
 * this screen. Both handlers treat failure in a fixed order: a logged-in flag opens the login
 * popup first, then a server error text is shown, and otherwise a generic connection message
 * appears.
 */
package com.xyz.together.profile.tag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditItemActivity extends ActivityBase {
	private final Context context = this;

	private RelativeLayout backBtnBoxView = null;

	private LinearLayout loadFailedBoxView = null;

	private TextView loadFailedTextView = null;

	private ImageView refreshBtnView = null;

	private TextView saveBtnView = null;

	private EditText titleInpView = null;

	private EditText descInpView = null;

	private Handler respHandler = null;
	private Handler postHandler = null;

	/**
	 * Taken from the intent; it decides both whether the item is fetched and whether save sends an
	 * id.
	 */
	private String itemId = null;
	/**
	 * Filled only by a successful fetch and sent back unchanged on save, so it stays null when
	 * nothing was loaded.
	 */
	private String itemType = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_profile_edit_value_stuff);

		Intent intent = getIntent();

		if (intent != null) {
			this.itemId = intent.getStringExtra("item_id");
		}
		
		this.backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		this.backBtnBoxView.setOnClickListener(activityListener);
		
		this.bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		this.bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
		this.shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		this.shutAdsBtnView.setOnClickListener(rootActivityListener);

		this.loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		this.loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		
		this.refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		this.refreshBtnView.setOnClickListener(activityListener);

		this.saveBtnView = (TextView) this.findViewById(R.id.saveBtn);
		this.saveBtnView.setOnClickListener(activityListener);

		this.titleInpView = (EditText) this.findViewById(R.id.titleInp);
		this.descInpView = (EditText) this.findViewById(R.id.descInp);

		// Receives PullThread's message; YES means the message data holds the item as a JSON
		// string under "item_info".
		this.respHandler = new MessageHandler() {
			@SuppressWarnings("deprecation")
			@Override
            public void handleMessage(Message msg) {
				try {
					Bundle data = msg.getData();
					if (msg.what == LesConst.YES) {
						String itemInfo = data.getString("item_info");
						if (!Utils.isNullOrEmpty(itemInfo)) {
							try {
								JSONObject itemObj = new JSONObject(itemInfo);
								// JSONObject.getString throws on a missing key, so fields set
								// before that key stay set; for example, with no "summary" the
								// title is filled, the description is left as it was, itemType
								// stays null, and the inner toast appears.
								String title = itemObj.getString("title");
								titleInpView.setText(title);
								String desc = itemObj.getString("summary");
                                descInpView.setText(desc);
                                itemType = itemObj.getString("item_type");
							} catch (Exception e) {
	                            Toast.makeText(context,
	                            		getResources().getString(R.string.data_unloaded),
	                            		Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// Checks run in a fixed order and each one returns, so only one message is
						// shown; a logged-in flag wins over any error text.
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String e404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(e404)) {
                            Toast.makeText(context, e404, Toast.LENGTH_SHORT).show();
							return;
						}
						String e500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(e500)) {
                            Toast.makeText(context, e500, Toast.LENGTH_SHORT).show();
							return;
						}
                        Toast.makeText(context,
                        		getResources().getString(R.string.CONN_NOT_AVAILABLE),
                        		Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
                    Toast.makeText(context,
                    		getResources().getString(R.string.DATA_UNLOADED),
                    		Toast.LENGTH_SHORT).show();
				}
            }
		};

		// Without an id nothing is fetched, the inputs start empty, and save later posts no
		// item_id.
		if (this.itemId != null) {
			PullThread pullThread = new PullThread();
			pullThread.start();
		}

		// On success it goes to the item list and finishes this screen. Unlike respHandler, it
		// does not check for a 404 text.
		this.postHandler = new MessageHandler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle data = msg.getData();
					if (msg.what == LesConst.YES) {
						Toast.makeText(context,
								getResources().getString(R.string.DATA_SAVED),
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(context,
								MyItemsActivity.class);
						startActivity(intent);
						EditItemActivity.this.finish();
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String e500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(e500)) {
							Toast.makeText(context, e500, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						Toast.makeText(context,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							context,
							getResources().getString(
									R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtnBox == view.getId()) {
				back();
			} else if (R.id.saveBtn == view.getId()) {
				save();
			} else if (R.id.refreshBtn == view.getId()) {
				// Refresh opens a new copy of this screen with the same "item_id" extra and closes
				// this one, so that copy reloads the item.
				Intent intent = new Intent(context, EditItemActivity.class);
				intent.putExtra("item_id", itemId);
				startActivity(intent);
				EditItemActivity.this.finish();
			}
		}
	};

	/**
	 * Runs on PullThread. If the request throws, the exception is only printed and msg is still
	 * sent to respHandler without having been filled.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put("item_id", this.itemId);
			String wsUrl = LesConst.WEB_SERVICE_ROOT + "/valuestuff/item";
			String res = new RequestWS().request(context, reqParams, wsUrl);
			MsgWrapper.wrap(res, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void save() {
		// The title is trimmed first, so a title of only spaces counts as empty and blocks the
		// save.
		String title = this.titleInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(this.context,
					getResources().getString(R.string.pls_value_stuff_title_hint), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		String desc = this.descInpView.getText().toString().trim();
        // The length is measured after trimming. A 2001-character summary is refused with a
        // message built around the limit 2000, and focus moves to the summary field.
        if (desc.length() > 2000) {
            Toast.makeText(this.context,
            		getResources().getString(R.string.V000018) + "2000" + getResources().getString(R.string.V000019),
            		Toast.LENGTH_SHORT).show();
            this.descInpView.requestFocus();
            return;
        }
        
		// Built on the UI thread and captured as final by the worker thread below, which only
		// reads it.
		final Map<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("title", title);
		reqParams.put("summary", desc);
		reqParams.put("item_type", itemType);
		if (this.itemId != null) {
			reqParams.put("item_id", this.itemId);
		}

		Thread conn = new Thread() {
			@Override
			public void run() {
				// The looper is quit once the message is sent, so Looper.loop() returns and this
				// thread ends after each save.
				Looper.prepare();
				Message msg = new Message();
				pushData(msg, reqParams);
				// Sent after pushData returns, so postHandler gets either the filled message or an
				// empty one if the request threw.
				postHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		conn.start();
	}

	/**
	 * Posts the edit with the same request and wrap steps as pullData, but to the edit endpoint,
	 * and runs on save's worker thread.
	 */
	private void pushData(Message msg, Map<String, String> reqParams) {
		try {
			String wsUrl = LesConst.WEB_SERVICE_ROOT + "/profile/editvaluestuff";
			String res = new RequestWS().request(context, reqParams, wsUrl);
			MsgWrapper.wrap(res, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Started only from onCreate when an item id is present; its one message goes to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
