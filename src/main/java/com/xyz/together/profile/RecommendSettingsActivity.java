/*
 * Lets the user pick recommendation channels from a grid filled by a web service and saves the
 * choice. onCreate starts one thread that pulls the channel list and, for a logged-in user,
 * another that pulls the profile; each thread hands its response to a handler, which fills
 * myTagsArr (the channel objects) or contentType (comma-separated picked ids). pickItems marks
 * every object whose id is in contentType with a "pick" key, and grid taps toggle that key. Finish
 * or tour turns the picks back into contentType, saves it locally and in the user state, posts it
 * to the server when logged in, and then opens the main tab screen.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ChannelGridAdapter;
import com.xyz.adapter.holder.TagListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User Recommend Settings Activity
 */
public class RecommendSettingsActivity extends ActivityBase {
	/**
	 * Lets the anonymous listeners and background threads reach this activity as a Context.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView finishView, tourView, feedbackView;

	private GridView listItemsBoxView;
	private CommonDialog confirmPickingDialogView;
	private Handler respNavsHandler, respProfileHandler, updateHandler;

	/**
	 * Stays null until the channel-list response is parsed; a "pick" key on an entry marks it as
	 * selected.
	 */
	JSONArray myTagsArr = null;
	private ChannelGridAdapter adapter;
	/**
	 * Comma-separated picked channel ids such as "3,7", the value "-1" after choosing random
	 * exploration, or empty when nothing is chosen.
	 */
	String contentType = "";
	
	/**
	 * Shared by the back, finish, tour and feedback views and dispatched on the clicked view's id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				RecommendSettingsActivity.this.back();
			} else if (R.id.finish == view.getId() || R.id.tour == view.getId()) {
				// Only finish requires login; tour goes on for an anonymous user, and then the
				// choice is saved only locally.
				if (R.id.finish == view.getId() && !AppConst.userState.isLoggedIn()) {
					RecommendSettingsActivity.this.popupLoginWindow(null);
					return;
				}
				
				String directContentType = checkItems();
				// Empty both when nothing is ticked and when the channel list has not loaded yet,
				// and both cases show the reminder dialog.
				if (Utils.isNullOrEmpty(directContentType)) { // no item picked yet
					confirmPicking();
				} else {
					contentType = directContentType.toString();
					doPostData();
				}
			} else if (R.id.feedback == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(RecommendSettingsActivity.this.context, 
							AddFeedbackActivity.class);
					RecommendSettingsActivity.this.startActivity(intent);
				} else {
					RecommendSettingsActivity.this.popupLoginWindow(null);
				}
			}
		}
	};
	private AdapterView.OnItemClickListener tagPickerListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int index, long realIndex) {
			try {
				// Relies on the adapter storing a TagListHolder in each cell's tag, whose itemObj
				// is that cell's channel object; toggling "pick" flips its selection.
				JSONObject itemJsonobj = ((TagListHolder)view.getTag()).itemObj;
				if (itemJsonobj.has("pick")) {
					itemJsonobj.remove("pick");
				} else {
					itemJsonobj.put("pick", "");
				}
				
				// Looks up the entry with the same id, ignoring case, and writes the toggled
				// object back at that index so checkItems sees the change; with no match the array
				// is left as it is.
				int foundIndex = -1;
				if (myTagsArr != null && myTagsArr.length() > 0) {
					for (int i = 0; i < myTagsArr.length(); i++) {
						if (myTagsArr.getJSONObject(i).getString("id").equalsIgnoreCase(itemJsonobj.getString("id"))) {
							foundIndex = i;
							break;
						}
					}
				}
				if (foundIndex != -1) {
					myTagsArr.put(foundIndex, itemJsonobj);
				}
				// The grid is rebound and redrawn so the toggled cell shows its new state.
				adapter.setItemArr(myTagsArr);
				adapter.notifyDataSetChanged();
				
			} catch (Exception e) {
				Toast.makeText(RecommendSettingsActivity.this.context, 
						e.getMessage(), Toast.LENGTH_SHORT).show();
				return ;
			}
		}
	};

	/**
	 * Reminder dialog shown when finish or tour is pressed with nothing picked; the CommonDialog
	 * is built on the first call and reused, and its texts and listeners are set again on each
	 * call.
	 */
	private void confirmPicking() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.confirm_dialog_cc, null);

		if (null == confirmPickingDialogView) {
			confirmPickingDialogView = new CommonDialog(context, dialogView);
		}

		TextView tipView = (TextView) confirmPickingDialogView
				.findViewById(R.id.tipText);
		tipView.setText(getResources().getString(R.string.pick_one_channel_tip));

		TextView confirmView = (TextView) confirmPickingDialogView
				.findViewById(R.id.actConfirm);
		confirmView.setText(getResources().getString(R.string.continue_pick));
		// Continue picking only closes the dialog so the user stays on the grid.
		confirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmPickingDialogView.dismiss();
			}
		});

		TextView cancelView = (TextView) confirmPickingDialogView
				.findViewById(R.id.actCancel);
		cancelView.setText(getResources().getString(R.string.random_explore));
		cancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Random exploration stores "-1" instead of ids and then goes on exactly as if
				// channels had been picked.
				contentType = "-1";
				confirmPickingDialogView.dismiss();
				doPostData();
			}
		});

		confirmPickingDialogView.show();
	}

	/**
	 * Saves locally before any network call, so the choice is kept even when the user is anonymous
	 * or the update fails; a logged-in user moves on only after updateHandler reports success.
	 */
	private void doPostData() {
		// save the channel info locally
		Utils.saveFile("channel.together.ini", contentType);
		AppConst.userState.setMyChannels(contentType);
		if (AppConst.userState.isLoggedIn()) {
			updateItem();
		} else {
			goToNextPage();
		}
	}

	/**
	 * Puts a comma before each picked id and then deletes the first character, so picks 3 and 7
	 * give ",3,7" and then "3,7"; an entry that throws is skipped, and with no picks the result is
	 * "".
	 */
	private String checkItems() {
		StringBuffer contentTypeStrBuf = new StringBuffer();

		if (myTagsArr != null && myTagsArr.length() > 0) {
			for (int i = 0; i < myTagsArr.length(); i++) {
				try {
					JSONObject _channelJsonobj = myTagsArr.getJSONObject(i);
					if (_channelJsonobj.has("pick")) {
						contentTypeStrBuf.append(",").append(
								_channelJsonobj.getString("id"));
					}
				} catch (Exception e) {}
			}

			if (contentTypeStrBuf.toString().length() > 0) {
				contentTypeStrBuf.deleteCharAt(0);
			}
		}
		return contentTypeStrBuf.toString();
	}
	/**
	 * Only adds "pick" and never removes it; for each id in contentType the inner loop stops at
	 * the first matching channel, and ids with no match are ignored.
	 */
	private void pickItems() {
		if (Utils.isNullOrEmpty(contentType)) {
			return;
		}
		
		if (myTagsArr != null && myTagsArr.length() > 0) {
			// initialize UI and pick channels
			for (String picked: contentType.split(",")) {
				for (int i = 0; i < myTagsArr.length(); i++) {
					try {
						JSONObject channelJsonobj = myTagsArr.getJSONObject(i);
						if (channelJsonobj.getString("id").equalsIgnoreCase(picked)) { // channel ID
							channelJsonobj.put("pick", "");
							break;
						}
					} catch (Exception e) {}
				}
			}

			// When this runs from readNavResults the adapter is not built yet, so the marks reach
			// the grid through the adapter built right after.
			if (adapter != null) {
				adapter.setItemArr(myTagsArr);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_settings);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		finishView = (TextView) findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);
		tourView = (TextView) findViewById(R.id.tour);
		tourView.setOnClickListener(activityListener);
		feedbackView = (TextView) findViewById(R.id.feedback);
		feedbackView.setOnClickListener(activityListener);

		listItemsBoxView = (GridView) findViewById(R.id.listItemsBox);

		// attach handler to get response
		respProfileHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int rspCode = msg.what;
					Bundle rspBundle = msg.getData();
					if (rspCode == LesConst.YES) {
						readProfileResults(rspBundle);
					} else {
						if (!Utils.isNullOrEmpty(rspBundle.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
	
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						} else {
							String error404 = rspBundle.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
								return ;
							}
							
							String error500 = rspBundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
								return ;
							} 
							
							Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// attach handler to get response
		respNavsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int rspCode = msg.what;
					Bundle rspBundle = msg.getData();
					if (rspCode == LesConst.YES) {
						readNavResults(rspBundle);
					} else {
						String error500 = rspBundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
							return ;
						} 
						
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Success raises the flag that makes the recommendations reload and then moves on; any
		// failure stays on this screen, so the user can retry.
		updateHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int rspCode = msg.what;
					msg.getData();
					if (rspCode == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						AppConst.userState.setReloadIndexRecommends(1);
						goToNextPage();
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The two replies can arrive in either order; because both readers call pickItems, the
		// picks are applied by whichever reply comes second.
		new PullNavsThread().start();
		if (AppConst.userState.isLoggedIn()) {
			new PullProfileThread().start();
		}
	}
	
	class PullNavsThread extends Thread {
		public PullNavsThread() {
			// do nothing
		}

		public void run() {
			Message msg = new Message();
			// The message is sent even if pullNavsData caught an exception, carrying whatever had
			// been wrapped into it by then.
			pullNavsData(msg);
			respNavsHandler.sendMessage(msg);
		}
	}
	private void pullNavsData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The app id goes as the "mode" parameter.
			params.put("mode", ""+AppConst.APP_ID);
			
			// perform post-request operation
			String responseText = (new RequestWS()).request(context, params, 
					LesConst.WEB_SERVICE_ROOT + "/navchannels");
			MsgWrapper.wrap(responseText, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void readNavResults(Bundle rspBundle) {
		String chresponse = rspBundle.getString(AppConst.RESULT_LIST); // get content types
		if (!Utils.isNullOrEmpty(chresponse)) {
			try {
				// Replaces any earlier channel list, and pickItems must run before the adapter is
				// built so the new grid starts with the profile's picks shown.
				myTagsArr = new JSONArray(chresponse);
				pickItems();
				
				adapter = new ChannelGridAdapter(context, 
					R.layout.channel_item_picker, myTagsArr, contentType, null);
				listItemsBoxView.setAdapter(adapter);
				listItemsBoxView.setOnItemClickListener(tagPickerListener);
			} catch (Exception e) {}
		}
	}
	
	class PullProfileThread extends Thread {
		public PullProfileThread() {
			// do nothing
		}

		public void run() {
			Message msg = new Message();
			pullProfileData(msg);
			respProfileHandler.sendMessage(msg);
		}
	}
	/**
	 * Sends no parameters of its own to the profile endpoint.
	 */
	private void pullProfileData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			String responseText = (new RequestWS()).request(context, params, 
					LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			MsgWrapper.wrap(responseText, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void readProfileResults(Bundle rspBundle) {
		String propResponseText = rspBundle.getString("user_info"); // get profile
		// A reply without user_info leaves contentType as it was.
		if (propResponseText == null) {
			return ;
		}

		try {
			JSONObject responseJsonobj = new JSONObject(propResponseText);
			// If content_type is missing, getString throws and the exception is swallowed, so no
			// picks are applied.
			contentType = responseJsonobj.getString("content_type"); // id based string, delimited by comma
			pickItems();
		} catch (Exception e) {}
	}
	
	/**
	 * contentType is read when the thread runs, after doPostData has already set it, and the reply
	 * goes to updateHandler.
	 */
	public void updateItem() { // post request
		Thread thread = new Thread() { 
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("contentType", contentType);
				
				String responseText = (new RequestWS()).request(context, params, 
					LesConst.WEB_SERVICE_ROOT + "/profile/updaterecommendsettings");
				Message msg = new Message();
				MsgWrapper.wrap(responseText, msg);
				updateHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Starts the main tab screen without finishing this activity, so back returns here.
	 */
	private void goToNextPage() {
		Intent intent = new Intent(context, TabMainActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
