/*
 * Shows the user's tags of one skill type, taken from the "skill_type" intent extra, in an
 * editable grid, next to a picker grid of popular tags of the same type. When the user is logged
 * in, onCreate starts two background threads. They fetch both lists from the web service and post
 * the wrapped replies to handlers made on the UI thread, which build the TagColAdapter for each
 * grid. A tag is added either by typing it in a popup or by tapping a popular tag; a successful
 * add reloads the whole list. Removal goes through an options dialog, then a confirm dialog, then
 * a remove request, and a successful reply drops the item from the adapter locally. One shared
 * click listener routes every button by view id.
 */
package com.xyz.together.profile.tag;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TagColAdapter;
import com.xyz.adapter.holder.TagListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTagsActivity extends ActivityBase {
	/**
	 * Alias of the activity, so anonymous listeners, handlers and threads can build intents,
	 * toasts and requests with it.
	 */
	private final Context context = this;
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private Handler respHandler, popularRespHandler, removeHandler, postNewItemHandler;
	private LinearLayout loadFailedBoxView, switchBoxView;
	private TextView loadFailedTextView, postBtnView, switchTextView;
	private ImageView refreshBtnView;
	private GridView listItemsBoxView, popularItemsBoxView;
	private LinearLayout postNewBoxView;

	/**
	 * Matched case-insensitively against OUTBOUND and INBOUND; when the extra is absent it stays
	 * null, and neither title nor switch-text branch runs.
	 */
	String tagType = null;

	/**
	 * popularTagsArr is changed in place by fillPopularTagsDataSet, which adds a "pick" key to
	 * tags already added.
	 */
	JSONArray myTagsArr = null, popularTagsArr = null;
	public Dialog loadingDialog;

	/**
	 * adapter stays null until the first successful list pull; updateRemoveData reads and rewrites
	 * its item array.
	 */
	TagColAdapter adapter = null, popularAdapter = null;
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtnBox == view.getId()) {
				back();
			} else if (R.id.postBtn == view.getId()) {
				// Opening AddTagActivity with no "tag_id" and cleared shared edit state, unlike
				// the edit branch below, which passes the row's id.
				AppConst.tagEditState.clear();
				Bundle bundle = new Bundle();
				Intent intent = new Intent(context, AddTagActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.switchBox == view.getId()) {
				Bundle bundle = new Bundle();
				// Opens a new instance for the opposite type without finishing this one; if
				// tagType matches neither constant, the bundle stays empty.
				if (AppConst.OUTBOUND.equalsIgnoreCase(tagType)) {
					bundle.putString("skill_type", AppConst.INBOUND);
				} else if (AppConst.INBOUND.equalsIgnoreCase(tagType)) {
					bundle.putString("skill_type", AppConst.OUTBOUND);
				}
				Intent intent = new Intent(context, MyTagsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.postNewBox == view.getId()) {
				popupNewTagWindow();
			} else if (R.id.editBtn == view.getId()) {
				try {
					// The edit button's tag holds the row's JSONObject; a missing "id" or a tag of
					// another type falls into the catch and shows a toast.
					String tagId = ((JSONObject) view.getTag()).getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("tag_id", tagId);
					Intent intent = new Intent(context, AddTagActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.itemOpt == view.getId()) { // item opt button click
				try {
					JSONObject jsonObj = (JSONObject) view.getTag();
					showOptDialog(jsonObj);
				} catch (Exception e) {
					try {
						Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
					} catch (Exception e2) {
						Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
					}
				}
			} else if (R.id.removeTag == view.getId() || R.id.removeItemBox == view.getId()) {
				// Closes the options dialog first, so only the confirm dialog is left on screen.
				hideOptDialog();
				try {
					JSONObject jsonObj = (JSONObject) view.getTag();
					popupComfirmDialog(jsonObj);
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.addNew == view.getId()) {
				saveNewItemData();
			} else if (R.id.refreshBtn == view.getId()) {
				// Refresh starts a fresh instance with the same skill_type and finishes this one.
				Bundle bundle = new Bundle();
				bundle.putString("skill_type", tagType);
				Intent intent = new Intent(context, MyTagsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		}
	};

	/**
	 * Each popular cell's tag is a TagListHolder; the "pick" key on its itemObj marks a tag
	 * already added from this screen.
	 */
	private AdapterView.OnItemClickListener tagPickerListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int i, long arg3) {

			try {
				JSONObject tagObj = ((TagListHolder) view.getTag()).itemObj;
				if (tagObj.has("pick")) { // already picked
					Toast.makeText(context, getResources().getString(R.string.tag_added), Toast.LENGTH_SHORT).show();
					return;
				}

				String value = tagObj.getString("title");
				// The save request and the local "pick" mark happen together; the mark is set at
				// once, without waiting for the server's reply.
				saveNewItemDataWrapper(value);
				fillPopularTagsDataSet(tagObj);

			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_proof_list);

		Intent intent = getIntent();
		if (intent != null) {
			tagType = intent.getStringExtra("skill_type");
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		if (AppConst.OUTBOUND.equalsIgnoreCase(tagType)) {
			pageTitleView.setText(getString(R.string.outbound_header));
		} else if (AppConst.INBOUND.equalsIgnoreCase(tagType)) {
			pageTitleView.setText(getString(R.string.inbound_header));
		}

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener); // bind click action

		switchBoxView = (LinearLayout) findViewById(R.id.switchBox);
		switchBoxView.setOnClickListener(activityListener); // bind click action
		switchTextView = (TextView) findViewById(R.id.switchText);
		if (AppConst.OUTBOUND.equalsIgnoreCase(tagType)) {
			switchTextView.setText(getString(R.string.inbound_header));
		} else if (AppConst.INBOUND.equalsIgnoreCase(tagType)) {
			switchTextView.setText(getString(R.string.outbound_header));
		}

		postBtnView = (TextView) findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener); // bind click action

		listItemsBoxView = (GridView) findViewById(R.id.listItemsBox);
		popularItemsBoxView = (GridView) findViewById(R.id.popularItemsBox);

		postNewBoxView = (LinearLayout) findViewById(R.id.postNewBox);
		postNewBoxView.setOnClickListener(activityListener); // bind click action

		// On YES the list is rebuilt. Otherwise the checks run in order: a logged-in flag opens
		// the login popup, then a 404 text or a 500 text is shown as a toast, and with none of
		// these the connection-unavailable box appears. Any exception shows the data-unloaded box.
		respHandler = new MessageHandler() {
			public void handleMessage(Message m) {
				try {

					Bundle data = m.getData();

					if (m.what == LesConst.YES) {
						parseResult(data);
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}

						String ERROR_404 = data.getString(LesConst.ERROR_404);

						if (!Utils.isNullOrEmpty(ERROR_404)) {
							Toast.makeText(context, ERROR_404, Toast.LENGTH_SHORT).show();
							return;
						}

						String ERROR_500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(ERROR_500)) {
							Toast.makeText(context, ERROR_500, Toast.LENGTH_SHORT).show();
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

		// Failures of the popular list are not reported; the picker grid just stays empty.
		popularRespHandler = new MessageHandler() {
			public void handleMessage(Message m) {
				try {
					Bundle data = m.getData();
					if (m.what == LesConst.YES) {
						parsePopularResult(data);
					}
				} catch (Exception e) {

				}
			}
		};

		// Both handlers the threads post to are assigned above, so they exist before any reply
		// arrives; when the user is logged out, no data is requested.
		if (AppConst.userState.isLoggedIn()) {
			Thread pullData = new PullThread();
			pullData.start();

			Thread pullPopularData = new PullPopularThread();
			pullPopularData.start();

		}

		// On success the removed id comes back in the reply's "item_id" and is filtered out
		// locally. A logged-in flag opens LoginActivity with a tip instead of the popup that the
		// other handlers use.
		removeHandler = new MessageHandler() {
			public void handleMessage(Message m) {
				try {
					int status = m.what;
					Bundle data = m.getData();
					if (status == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						String valueStuffId = data.getString("item_id");
						updateRemoveData(valueStuffId);
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}

						String ERROR_404 = data.getString(LesConst.ERROR_404);

						if (!Utils.isNullOrEmpty(ERROR_404)) {
							Toast.makeText(context, ERROR_404, Toast.LENGTH_SHORT).show();
							return;
						}

						String ERROR_500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(ERROR_500)) {
							Toast.makeText(context, ERROR_500, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// A successful add clears the input and re-pulls the whole list, rather than appending the
		// new tag to the adapter.
		postNewItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message m) {
				try {

					Bundle data = m.getData();

					if (m.what == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
						if (titleInpView != null) {
							titleInpView.setText("");
						}
						Thread pullData = new PullThread();
						pullData.start();
					} else {
						if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}
						String ERROR_500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(ERROR_500)) {
							Toast.makeText(context, ERROR_500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	/**
	 * The request runs off the UI thread; the message is filled synchronously and then sent, so
	 * the handler always gets the finished result.
	 */
	class PullPopularThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullPopularData(msg, 0);
			popularRespHandler.sendMessage(msg);
		}
	}

	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * PullThread always passes start 0 as the "s" offset. An exception is only printed, and the
	 * caller still sends the message as it stands.
	 */
	private void pullData(Message m, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", "" + start);
			params.put("skill_type", tagType);

			String jsonString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myproofs");
			MsgWrapper.wrap(jsonString, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing or empty RESULT_LIST leaves the current grid as it is; a JSON parse error is
	 * swallowed. Each success replaces both the array and the adapter.
	 */
	private void parseResult(Bundle data) {
		String json = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(json)) {
			try {
				myTagsArr = new JSONArray(json);

				adapter = new TagColAdapter(context, R.layout.tag_item_edit, myTagsArr, activityListener, true, true, true);
				listItemsBoxView.setAdapter(adapter);

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Always asks for the first AppConst.TOP_30 items over "all" time; the facet is tagType with
	 * "skill" appended.
	 */
	private void pullPopularData(Message m, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();

			params.put("s", "0");
			params.put("l", "" + AppConst.TOP_30);
			params.put("mode", AppConst.APP_ID);
			params.put("time_gap", "all");
			params.put("facet", tagType + "skill");

			String jsonString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/hottags");
			MsgWrapper.wrap(jsonString, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The item click listener is attached only here, so the picker reacts to taps only after its
	 * list has loaded.
	 */
	private void parsePopularResult(Bundle data) {

		String json = data.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(json)) {
			try {
				popularTagsArr = new JSONArray(json);

				popularAdapter = new TagColAdapter(context, R.layout.tag_item_picker, popularTagsArr, activityListener, false, true, false);
				popularItemsBoxView.setAdapter(popularAdapter);
				popularItemsBoxView.setOnItemClickListener(tagPickerListener);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Marks the first popular tag whose title equals the picked one, ignoring case, so picking
	 * "Java" marks an entry titled "java". It then sets a fresh adapter so the grid redraws the
	 * mark.
	 */
	private void fillPopularTagsDataSet(JSONObject jsonObj) {

		if (popularTagsArr == null || popularTagsArr.length() <= 0) {
			return;
		}
		for (int i = 0; i < popularTagsArr.length(); i++) {
			try {
				JSONObject tmpObj = popularTagsArr.getJSONObject(i);

				if (jsonObj.getString("title").equalsIgnoreCase(tmpObj.getString("title"))) {
					if (!tmpObj.has("pick")) {
						tmpObj.put("pick", 1);
					}
					break;
				}

			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		popularAdapter = new TagColAdapter(context, R.layout.tag_item_picker, popularTagsArr, activityListener, false, true, false);
		popularItemsBoxView.setAdapter(popularAdapter);

	}

	/**
	 * Cancels the options dialog only if it has already been created.
	 */
	private void hideOptDialog() {
		if (optDialogView != null) {
			optDialogView.cancel();
		}
	}

	/**
	 * Both dialogs are created on first use and reused after that.
	 */
	TransparentDialog optDialogView = null, newTagWindow = null;

	/**
	 * The close and remove listeners are bound again on every call, so the remove box's tag always
	 * points to the row just tapped.
	 */
	private void showOptDialog(JSONObject jsonObj) {

		if (optDialogView == null) {
			View popupView = LayoutInflater.from(context).inflate(R.layout.edit_common_item_opts_box, null);
			optDialogView = new TransparentDialog(context, popupView);
		}

		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		TextView closeDialogBtnView = (TextView) optDialogView.findViewById(R.id.closeDialog);
		closeDialogBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				optDialogView.cancel();
			}
		});

		LinearLayout removeItemBox = (LinearLayout) optDialogView.findViewById(R.id.removeItemBox);
		removeItemBox.setTag(jsonObj);
		removeItemBox.setOnClickListener(activityListener);

		optDialogView.show();
	}

	/**
	 * The remove request runs on its own thread; if it throws, no message is sent and the user
	 * sees no feedback.
	 */
	private void removeItem(final String itemId) {

		Thread submitThread = new Thread() {
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", "" + itemId);

					String jsonStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/removeproof");
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					removeHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		submitThread.start();
	}

	/**
	 * Builds a new array without the matching id rather than removing in place. For example, ids
	 * "3","7","9" with itemId "7" give "3","9". The ids are compared with case-sensitive equals,
	 * and an exception here, including a null adapter, is only printed.
	 */
	private void updateRemoveData(String itemId) {
		try {
			JSONArray newArr = new JSONArray();
			JSONArray arr = adapter.getItemArr();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jsonObj = arr.getJSONObject(i);
				if (!jsonObj.getString("id").equals(itemId)) {
					newArr.put(jsonObj);
				}
			}
			adapter.setItemArr(newArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reused across deletions; the view inflated in popupComfirmDialog is used only when this
	 * dialog is first created.
	 */
	CommonDialog delComfirmDialogView = null;

	/**
	 * The OK listener is bound again on each call, so it captures the current itemObj. A missing
	 * "id" is ignored silently after the dialog closes.
	 */
	private void popupComfirmDialog(final JSONObject itemObj) {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, view);
		}

		TextView cancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				delComfirmDialogView.cancel();
			}
		});

		TextView okBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				delComfirmDialogView.cancel();

				try {
					String itemId = itemObj.getString("id");
					removeItem(itemId); // del item
				} catch (Exception e) {

				}

			}
		});

		delComfirmDialogView.show();
	}

	/**
	 * Set each time the new-tag popup opens; saveNewItemData reads it without a null check and is
	 * reached from the addNew button.
	 */
	EditText titleInpView = null;

	/**
	 * A dialog that already exists is dismissed and then shown again, so its window animation
	 * plays once more.
	 */
	private void popupNewTagWindow() {
		View popupView = LayoutInflater.from(context).inflate(R.layout.popup_add_tag_box, null);

		if (newTagWindow == null) {
			newTagWindow = new TransparentDialog(context, popupView);
			LinearLayout closePopupItemWrapperView = (LinearLayout) popupView.findViewById(R.id.closePopupItemWrapper);
			closePopupItemWrapperView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					newTagWindow.dismiss();
				}
			});
		} else {
			newTagWindow.dismiss();
		}
		// Looked up through the dialog, so it is the input field actually on screen.
		titleInpView = (EditText) newTagWindow.findViewById(R.id.titleInp);

		TextView addNewBtn = (TextView) popupView.findViewById(R.id.addNew);
		addNewBtn.setOnClickListener(activityListener);

		newTagWindow.getWindow().setWindowAnimations(R.style.share_animation);

		newTagWindow.show();
	}

	/**
	 * Trims the title, rejects it if empty and caps it at 200 characters. For example, a
	 * 201-character title shows the max-characters message with "#" replaced by "200" and moves
	 * focus back to the input.
	 */
	private void saveNewItemData() {
		String title = titleInpView.getText().toString().trim();

		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(context, getResources().getString(R.string.pls_value_stuff_title_hint), Toast.LENGTH_SHORT).show();
			return;
		}

		if (title.length() > 200) {
			Toast.makeText(context, getResources().getString(R.string.max_characters_allowed).replace("#", "200"), Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return;
		}

		saveNewItemDataWrapper(title);

	}

	/**
	 * Used for both typed and picked titles. The params are built on the calling thread and
	 * captured final by the worker; item_type is always AppConst.APP_ID.
	 */
	private void saveNewItemDataWrapper(String title) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("title", title);
		params.put("skill_type", tagType);
		params.put("item_type", AppConst.APP_ID);

		Thread pushDataThread = new Thread() {
			public void run() {
				// This thread prepares its own Looper and quits it after the message is sent, so
				// it then ends. The handler gets the message because it
				// was created on the UI thread, not on this one.
				Looper.prepare();
				Message msg = new Message();
				pushNewItemData(msg, params);
				postNewItemHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		pushDataThread.start();
	}

	/**
	 * An exception is only printed; the caller still sends the message, and the handler works out
	 * what it got from its contents.
	 */
	private void pushNewItemData(Message m, Map<String, String> params) {
		try {

			String jsonString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/valuestuff/additem");
			MsgWrapper.wrap(jsonString, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
