/*
 * Shows one match order's interaction thread, loads it page by page, posts new replies and can
 * upload picked photos. onCreate wires the views and, if the user is logged in, starts
 * PullOrderThread; its result reaches orderHandler, then readInitialResults builds the list
 * adapter. Scrolling to the footer calls loadMore, whose background fetch returns through
 * moreResultsHandler into readMoreResults and listMoreItems. A post runs postInteractionItemData
 * on a thread, and postInteractionHandler prepends the reply. pulledCount, itemCount and hasMore
 * are shared by these paths and decide the next page offset and when paging stops.
 */
package com.xyz.together.profile.order.match;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.GridViewFaceAdapter;
import com.xyz.adapter.MatchOrderInteractionListAdapter;
import com.xyz.adapter.holder.InteractionListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.profile.UserPhotoUploadDirsActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMatchOrderInteractionsActivity extends ListActivityBase implements OnScrollListener {
	private final Context context = this;
	/**
	 * Total interaction count reported by the first load; loadMore stops asking for pages once
	 * pulledCount reaches it.
	 */
	private int itemCount = 0;
	/**
	 * Stays null until the first load succeeds; the viewSource click returns early while it is
	 * null, and displayOrderInfo and the list filters read its "id".
	 */
	private JSONObject orderInfoObj = null;
	private JSONObject queryItemObj = null;
	/**
	 * Photo records handed to the adapter; later pages and newly posted replies append to this
	 * same array.
	 */
	private JSONArray photosSet = null;
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private TextView editPriceBtnView;
	private ImageView refreshBtnView;
	public Dialog loadingDialog;
	/**
	 * Parsed from the "add_photo" extra; when it equals LesConst.YES, onCreate uploads the paths
	 * held in userPhotos.
	 */
	private int addPhoto = LesConst.NO;
	private EditText interactionInpView;
	private InputMethodManager imm;
	private Button loginView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout noticeBarView;
	private TextView noticeTextView;
	private LinearLayout resultListBoxView;
	private Handler orderHandler;
	private Handler moreResultsHandler;
	private View loadMoreView;
	/**
	 * True while a page request is in flight, so repeated idle scroll events at the footer don't
	 * start overlapping requests.
	 */
	private boolean loading = false;
	/**
	 * Cleared by listMoreItems when a page returns fewer than AppConst.TOP_15 rows, which stops
	 * later loadMore calls.
	 */
	private boolean hasMore = true;
	/**
	 * Position of the last visible row, including the footer, as recorded by onScroll and compared
	 * with the footer index in onScrollStateChanged.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Server-side offset for the next page: raw rows received so far plus replies posted from this
	 * screen.
	 */
	private int pulledCount = 0;
	private LinearLayout replyBoxView;
	private LinearLayout noLoginGuideBoxView;
	/**
	 * Static, so it is shared by every instance of this screen; keys are local image paths in
	 * insertion order, and it is cleared only after an upload succeeds.
	 */
	static public Map<String, String> userPhotos = new LinkedHashMap<String, String>();
	private ProgressDialog mProgressDialog;
	/**
	 * Nothing in this class changes it from 0, so the scroll math counts no header row.
	 */
	private int hasHeader = 0;
	private ImageView media;
	private ListView listViewView;
	private TextView viewSourceView;
	private TextView postInputView;
	private Handler postInteractionHandler;
	private View headerView;
	private MatchOrderInteractionListAdapter adapter;
	private String orderId;
	private String itemId;
	private String userId;
	// 添加表情专用 UImageview
	private ImageView mFace;
	// 添加表情专用 distinguish the keyboard
	private GridViewFaceAdapter mGVFaceAdapter;
	private GridView mGridView;
	/**
	 * Single click handler that dispatches on view id; it is also passed into the list adapter, so
	 * row views such as itemPhoto and interactionItem are handled here too.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.explore == v.getId()) {
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
			} else if (R.id.login == v.getId()) {
				popupLoginWindow(null);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			} else if (R.id.editPriceBtn == v.getId()) {
				AppConst.proEditState.clear();
				// The button's tag must hold the product id; shared edit state is cleared first so
				// the editor starts empty for that product.
				String proId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);
				Intent intent = new Intent(context, AddProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.itemPhoto == v.getId()) {
				String photoId = (String) v.getTag();
				popupScreenPhotoWindow(photoId);
			} else if (R.id.media == v.getId()) {
				// Block checks run before opening the photo picker: a user on your own block list
				// is refused first, then one who has blocked you.
				if (Utils.containsItems(AppConst.userState.getBlackList(), "" + userId, ",")) {
					Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
					return;
				}
				if (!Utils.isNullOrEmpty(userId) && Utils.containsItems(AppConst.userState.getBlockers(), "" + userId, ",")) {
					Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
					return;
				}
				Bundle bundle = new Bundle();
				if (!Utils.isNullOrEmpty(itemId)) {
					bundle.putString("interaction_id", itemId);
				}
				if (!Utils.isNullOrEmpty(userId)) {
					bundle.putString("user_id", userId);
				}
				if (!Utils.isNullOrEmpty(orderId)) {
					bundle.putString("match_order_id", orderId);
				}
				Intent intent = new Intent(context, UserPhotoUploadDirsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// This screen closes after the picker opens, so it is no longer on the back stack.
				finish();
			} else if (R.id.viewSource == v.getId()) {
				if (orderInfoObj == null) {
					return;
				}
				try {
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					// Opens the matching-orders list for this order with filter type "0".
					bundle.putString("filter_type", "0");
					Intent intent = new Intent(context, MatchOrdersActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.interactionItem == v.getId()) {
				// Row views carry an InteractionListHolder tag whose item is the row's JSON; the
				// query_item_type picks the detail screen, and an unknown type opens nothing.
				JSONObject item = ((InteractionListHolder) v.getTag()).item;
				try {
					String queryItemType = item.getString("query_item_type");
					String queryItemId = item.getString("query_item_id");
					if (AppConst.INTERACTION_COMMUNITY.equalsIgnoreCase(queryItemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("item_id", queryItemId);
						Intent intent = new Intent(context, TweetActivity.class);
						intent.putExtras(bundle);
						context.startActivity(intent);
					} else if (AppConst.INTERACTION_PRODUCT.equalsIgnoreCase(queryItemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", queryItemId);
						Intent intent = new Intent(context, ProductActivity.class);
						intent.putExtras(bundle);
						context.startActivity(intent);
					} else if (AppConst.INTERACTION_TASK.equalsIgnoreCase(queryItemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", queryItemId);
						Intent intent = new Intent(context, Task20Activity.class);
						intent.putExtras(bundle);
						context.startActivity(intent);
					} else if (AppConst.INTERACTION_BIZ.equalsIgnoreCase(queryItemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("biz_id", queryItemId);
						Intent intent = new Intent(context, ShopActivity.class);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (R.id.postInput == v.getId()) {
				// Posting is refused, with a toast, when the other user is blocked either way;
				// whitespace-only text is trimmed to empty and ignored.
				if (!Utils.isNullOrEmpty(userId) && Utils.containsItems(AppConst.userState.getBlackList(), "" + userId, ",")) {
					Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
					return;
				}
				if (!Utils.isNullOrEmpty(userId) && Utils.containsItems(AppConst.userState.getBlockers(), "" + userId, ",")) {
					Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
					return;
				}
				String detail = interactionInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(detail)) {
					return;
				}
				if (AppConst.userState.isLoggedIn()) {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("detail", detail);

						// The itemId field only selects this branch; the local itemId that shadows
						// it, plus the type, message type and notification user, all come from the
						// loaded order JSON.
						if (!Utils.isNullOrEmpty(itemId)) {
							String itemId = orderInfoObj.getString("id");
							String itemType = orderInfoObj.getString("query_item_type");
							String notificationUserId = orderInfoObj.getString("adder_id");
							params.put("item_id", itemId);
							params.put("item_type", itemType);
							params.put("msg_type", orderInfoObj.getString("message_type"));
							params.put("source_id", orderInfoObj.getString("id"));
							params.put("notification_user_id", notificationUserId);
						} else if (!Utils.isNullOrEmpty(userId)) {
							params.put("notification_user_id", userId);
						} else if (!Utils.isNullOrEmpty(orderId)) {
							params.put("item_id", orderId);
							params.put("item_type", "matchorder");
						}
						postInteractionItemData(params);
						// The input is cleared as soon as the request thread is started, before
						// the server answers.
						interactionInpView.setText("");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

	/**
	 * Toggles between the soft keyboard and the face grid each time the face icon is tapped.
	 */
	private OnClickListener faceClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showOrHideIMM();
		}
	};

	/**
	 * Builds the face grid; tapping a face inserts that face's text code at the cursor, drawn as
	 * its image.
	 */
	private void initGridView() {
		// 创建字符适配对象
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		mGridView = (GridView) findViewById(R.id.tweet_pub_faces);
		// 设置适配器
		mGridView.setAdapter(mGVFaceAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cell's tag holds the face's text code; an ImageSpan over the whole code
				// makes the field draw the image while the text stays in the string.
				SpannableString ss = new SpannableString(view.getTag().toString());
				Drawable d = getResources().getDrawable((int) mGVFaceAdapter.getItemId(position));
				// Bounds are in pixels, so every face is drawn 35 by 35 whatever the screen
				// density.
				d.setBounds(0, 0, 35, 35);// 设置表情图片的显示大小
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(span, 0, view.getTag().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				int index = interactionInpView.getSelectionStart();
				Editable editable = interactionInpView.getText();
				editable.insert(index, ss);
			}
		});
	}

	/**
	 * Setting the tag to 1 makes showOrHideIMM take its keyboard branch, so tapping the input
	 * always brings back the keyboard and hides the faces.
	 */
	private void showIMM() {
		// 添加表情专用,切换标识 an sign
		mFace.setTag(1);
		showOrHideIMM();
	}

	private void hideIMM() {
		imm.hideSoftInputFromWindow(mFace.getWindowToken(), 0);
	}

	/**
	 * The tag set here marks the grid as showing, so the next toggle switches back to the
	 * keyboard.
	 */
	private void showFace() {
		mFace.setImageResource(R.drawable.widget_bar_keyboard);
		// 添加表情专用,切换标识 an sign
		mFace.setTag(1);
		mGridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Clearing the tag means the next toggle will show the faces again.
	 */
	private void hideFace() {
		mFace.setImageResource(R.drawable.widget_bar_face);
		// 添加表情专用,切换标识 an sign
		mFace.setTag(null);
		mGridView.setVisibility(View.GONE);
	}

	private void showOrHideIMM() {
		// no tag: hide the keyboard and show the faces; tag set: show the keyboard and hide the faces
		if (mFace.getTag() == null) {
			imm.hideSoftInputFromWindow(mFace.getWindowToken(), 0);
			showFace();
		} else {
			imm.showSoftInput(interactionInpView, 0);
			hideFace();
		}
	}

	/**
	 * Reads the extras, wires views and listeners, creates the three result handlers and starts
	 * the first load only for a logged-in user; a signed-out user sees the login guide instead of
	 * the reply box.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction_item);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing "order_id" becomes null; "add_photo" falls back to 0 when absent or not a
			// number.
			orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
			itemId = intent.getStringExtra("item_id");
			userId = intent.getStringExtra("user_id");
			addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0);
		}
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setOnClickListener(activityListener);
		viewSourceView = (TextView) findViewById(R.id.viewSource);
		viewSourceView.setOnClickListener(activityListener);
		viewSourceView.setText(getString(R.string.view_source));
		noticeBarView = (LinearLayout) findViewById(R.id.noticeBar);
		noticeTextView = (TextView) findViewById(R.id.noticeText);
		editPriceBtnView = (TextView) findViewById(R.id.editPriceBtn);
		editPriceBtnView.setOnClickListener(activityListener);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		// The footer is added before any adapter is set, so it always sits one row past the last
		// data row, which the scroll check in onScrollStateChanged relies on.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		mFace = (ImageView) findViewById(R.id.emo);
		mFace.setOnClickListener(faceClickListener);
		// media
		media = (ImageView) findViewById(R.id.media);
		media.setOnClickListener(activityListener);

		interactionInpView = (EditText) findViewById(R.id.interactionInp);
		postInputView = (TextView) findViewById(R.id.postInput);
		postInputView.setOnClickListener(activityListener);
		// The send button is shown only while the input holds text, and is hidden again when the
		// text is emptied.
		interactionInpView.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (Utils.isNullOrEmpty(interactionInpView.getText().toString())) {
					postInputView.setBackgroundResource(R.drawable.border_lighter_grey);
					postInputView.setTextColor(getResources().getColor(R.color.middle_grey));
					postInputView.setVisibility(View.GONE);
				} else {
					postInputView.setBackgroundResource(R.drawable.border_app_color);
					postInputView.setTextColor(getResources().getColor(R.color.black));
					postInputView.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		interactionInpView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showIMM();
			}
		});
		initGridView();
		replyBoxView = (LinearLayout) findViewById(R.id.replyBox);
		noLoginGuideBoxView = (LinearLayout) findViewById(R.id.noLoginGuideBox);
		loginView = (Button) findViewById(R.id.login);
		loginView.setOnClickListener(activityListener);

		// Uploads start only when the screen was opened with add_photo = YES and at least one path
		// is waiting; the progress dialog is dismissed in PhotoUploadTask.onPostExecute.
		if (addPhoto == LesConst.YES) {
			if (userPhotos.size() > 0) {
				uploadPhotosRunnable();
				mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.PIC_UPLOADING));
			}
		}

		// Handles the first-load result: success builds the list, and a login marker opens the
		// login popup. A server error message is shown as a toast, and any other failure shows the
		// connection-failed box.
		orderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// loadingDialog is created in onCreate right after PullOrderThread starts;
					// this handler closes it whatever the outcome.
					loadingDialog.cancel();
					int success = msg.what;
					Bundle resultBundle = msg.getData();
					if (success == LesConst.YES) {
						readInitialResults(resultBundle);
					} else {
						if (!Utils.isNullOrEmpty(resultBundle.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}
						String error = resultBundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {
					loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Handles a later page: it hides the footer spinner and clears loading before anything
		// else, then either merges the rows or reports the failure by toast.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int success = msg.what;
					Bundle resultBundle = msg.getData();
					if (success == LesConst.YES) {
						readMoreResults(resultBundle);
					} else {
						if (!Utils.isNullOrEmpty(resultBundle.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}
						String error = resultBundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handles the post result: on success it closes the keyboard and face grid and adds the
		// server's copy of the new reply at the top of the list.
		postInteractionHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int success = msg.what;
					Bundle resultBundle = msg.getData();
					if (success == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
						hideIMM();
						hideFace();
						// When "new_item" is empty nothing is added to the list, though the sent
						// toast has already shown.
						String newItem = resultBundle.getString("new_item");
						if(!Utils.isNullOrEmpty(newItem)){
							JSONObject newItemObj = new JSONObject(newItem);
							JSONArray photos = newItemObj.getJSONArray("photos");
							// Photos attached to the new reply join photosSet so the adapter can
							// find them for that row.
							if (photos != null && photos.length() > 0) {
								if (photosSet == null) {
									photosSet = new JSONArray();
								}
								for (int i = 0; i < photos.length(); i++) {
									photosSet.put(photos.getJSONObject(i));
								}
							}
							resultListBoxView.setVisibility(View.VISIBLE);

							JSONArray newItems = new JSONArray();
							newItems.put(newItemObj);//前端显示一条
							// If the thread was empty and no adapter exists yet, the new reply
							// becomes the adapter's only row.
							if (adapter == null) {
								adapter = new MatchOrderInteractionListAdapter(context, newItems, photosSet, activityListener, AppConst.ITEM);
								setListAdapter(adapter);
							} else {
								adapter.prependViews(newItems);
							}
							adapter.notifyDataSetChanged();
							// The server lists newest first, so the new reply shifts its offsets by one.
							pulledCount++;
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Signed-out users never trigger a load, so no adapter is created in that case.
		if (AppConst.userState.isLoggedIn()) {
			Thread thread = new PullOrderThread();
			thread.start();
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
			loadingDialog.show();
		} else {
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
			replyBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * Background thread for the first load; it fills a Message from the order request and hands it
	 * to orderHandler.
	 */
	class PullOrderThread extends Thread {
		public PullOrderThread() {
		}

		public void run() {
			Message message = new Message();
			pullOrderData(message);
			orderHandler.sendMessage(message);
		}
	}

	/**
	 * Requests one page of interactions at offset start, AppConst.TOP_15 rows at a time, and packs
	 * the JSON reply into message via MsgWrapper.
	 */
	private void pullInteractionData(Message message, int start) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("order_id", "" + orderId);
			params.put("s", "" + start);
			params.put("l", "" + AppConst.TOP_15);
			String result = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/mymatchorderinteractions");
			MsgWrapper.wrap(result, message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Requests the order itself along with its first interactions; unlike the paging request it
	 * sends no "s" offset.
	 */
	private void pullOrderData(Message message) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("order_id", "" + orderId);
			params.put("l", "" + AppConst.TOP_15);
			String result = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/matchedorders/item");
			MsgWrapper.wrap(result, message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the first load's order, photos, interactions and total count, sets the title, then
	 * builds and installs the adapter.
	 */
	private void readInitialResults(Bundle resultBundle) {
		resultListBoxView.setVisibility(View.VISIBLE);
		try {
			orderInfoObj = new JSONObject(resultBundle.getString("order"));
			photosSet = new JSONArray(resultBundle.getString("interaction_photos"));
			itemArr = new JSONArray(resultBundle.getString("interactions"));
			// pulledCount counts raw rows before initAdapter filters any out, so it matches the
			// server's offset. For example, 15 rows received means the next page starts at 15.
			pulledCount = itemArr.length();
			itemCount = Utils.toIntValue(resultBundle.getString("interaction_count"));
			displayOrderInfo();
			initAdapter();
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Raw interaction rows from the first load; initAdapter reads them.
	 */
	JSONArray itemArr = null;

	/**
	 * Builds the adapter from itemArr, leaving out any row whose id equals the order's own id,
	 * because that entry is not listed as a reply.
	 */
	private void initAdapter() {
		try {
			JSONArray items = new JSONArray();
			for (int i = 0; i < itemArr.length(); i++) {
				JSONObject item = itemArr.getJSONObject(i);
				if (!item.getString("id").equalsIgnoreCase(orderInfoObj.getString("id"))) {
					items.put(item);
				}
			}
			adapter = new MatchOrderInteractionListAdapter(context, items, photosSet, activityListener, AppConst.ITEM);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Merges one later page: it bumps the offset, appends its photos, appends the rows and scrolls
	 * back near where the user was.
	 */
	private void readMoreResults(Bundle resultBundle) {
		try {
			JSONArray items = new JSONArray(resultBundle.getString("interactions"));
			// The offset grows before the empty check; an empty page returns without touching the
			// list.
			pulledCount += items.length();
			if (items.length() == 0) {
				return;
			}
			JSONArray photos = new JSONArray(resultBundle.getString("interaction_photos"));
			if (photos.length() > 0) {
				for (int i = 0; i < photos.length(); i++) {
					photosSet.put(photos.getJSONObject(i));
				}
			}

			listMoreItems(items);
			adapter.notifyDataSetChanged();
			// Keeps the view near the old bottom. With visibleLastIndex 15 and 8 rows visible, the
			// list is positioned at row 9.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops the order's own row from a page, then appends the rest to the adapter, or creates the
	 * adapter if none exists.
	 */
	private void listMoreItems(JSONArray items) {
		try {
			JSONArray filteredItems = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (!item.getString("id").equalsIgnoreCase(orderInfoObj.getString("id"))) {
					filteredItems.put(item);
				}
			}
			if (adapter == null) {
				adapter = new MatchOrderInteractionListAdapter(context, filteredItems, photosSet, activityListener, AppConst.ITEM);
				setListAdapter(adapter);
			} else {
				adapter.appendViews(filteredItems);
			}
			// A short page marks the end. For example, 9 rows against a page size of 15 sets
			// hasMore to false.
			if (filteredItems.length() < AppConst.TOP_15) {
				hasMore = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Records the last visible index for the footer check and the reposition after a page loads;
	 * firstVisibleItem 10 with 6 visible gives 15.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Does nothing if no adapter exists yet, for example when signed out or before the first
		// load finishes.
		int itemsLastIndex = adapter.getCount() - 1;// 数据集最后一项的索引
		int headerCount = (hasHeader == 0) ? 0 : 1;// header count
		// This is the footer's index. With 15 rows and no header it is 15. The next page offset
		// is the number of rows received from the server plus the replies posted here.
		int lastIndex = itemsLastIndex + headerCount + 1;// 加1是因为上面有footer...
		// 最后可见条目的索引等于数据集总数加头部、尾部视图总数时如果没有正在加载更多，就开始异步加载更多
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(pulledCount);
			loading = true;
		}
	}

	/**
	 * Starts a background page fetch from offset start while rows remain. With itemCount 40, start
	 * 30 fetches; start 40 only clears loading.
	 */
	public void loadMore(final int start) {
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullInteractionData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * Sends the reply parameters on a new thread and passes the wrapped reply to
	 * postInteractionHandler; nothing here shows progress while it runs.
	 */
	private void postInteractionItemData(final Map<String, String> params) {
		new Thread() {
			public void run() {
				String result = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction");
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				postInteractionHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Runs uploadPhotos on a thread with its own Looper; Looper.loop() then blocks, so the thread
	 * stays alive after the task is handed off.
	 */
	private void uploadPhotosRunnable() {
		try {
			Thread thread = new Thread() {
				public void run() {
					Looper.prepare();
					uploadPhotos();
					Looper.loop();
				}
			};
			thread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the userPhotos paths in insertion order and starts a PhotoUploadTask with them plus a
	 * trailing "0".
	 */
	private void uploadPhotos() {
		try {
			PhotoUploadTask task = new PhotoUploadTask();
			List<String> userPhotosArrayList = new ArrayList<String>();
			for (String key : userPhotos.keySet()) {
				userPhotosArrayList.add(key);
			}
			// Only 1 to 9 paths start a task. For example, 3 paths give the array {p0, p1, p2,
			// "0"}; 0 or more than 9 start nothing.
			int size = userPhotosArrayList.size();
			if (size == 1) {
				task.execute(new String[] { userPhotosArrayList.get(0), "0" });
			} else if (size == 2) {
				task.execute(new String[] { userPhotosArrayList.get(0), userPhotosArrayList.get(1), "0" });
			} else if (size == 3) {
				task.execute(new String[] { userPhotosArrayList.get(0), userPhotosArrayList.get(1), userPhotosArrayList.get(2), "0" });
			} else if (size == 4) {
				task.execute(new String[] { userPhotosArrayList.get(0), userPhotosArrayList.get(1), userPhotosArrayList.get(2), userPhotosArrayList.get(3),
						"0" });
			} else if (size == 5) {
				task.execute(new String[] { userPhotosArrayList.get(0), userPhotosArrayList.get(1), userPhotosArrayList.get(2), userPhotosArrayList.get(3),
						userPhotosArrayList.get(4), "0" });
			} else if (size == 6) {
				task.execute(new String[] { userPhotosArrayList.get(0), userPhotosArrayList.get(1), userPhotosArrayList.get(2), userPhotosArrayList.get(3),
						userPhotosArrayList.get(4), userPhotosArrayList.get(5), "0" });
			} else if (size == 7) {
				task.execute(new String[] { userPhotosArrayList.get(0), userPhotosArrayList.get(1), userPhotosArrayList.get(2), userPhotosArrayList.get(3),
						userPhotosArrayList.get(4), userPhotosArrayList.get(5), userPhotosArrayList.get(6), "0" });
			} else if (size == 8) {
				task.execute(new String[] { userPhotosArrayList.get(0), userPhotosArrayList.get(1), userPhotosArrayList.get(2), userPhotosArrayList.get(3),
						userPhotosArrayList.get(4), userPhotosArrayList.get(5), userPhotosArrayList.get(6), userPhotosArrayList.get(7), "0" });
			} else if (size == 9) {
				task.execute(new String[] { userPhotosArrayList.get(0), userPhotosArrayList.get(1), userPhotosArrayList.get(2), userPhotosArrayList.get(3),
						userPhotosArrayList.get(4), userPhotosArrayList.get(5), userPhotosArrayList.get(6), userPhotosArrayList.get(7), userPhotosArrayList.get(8),
						"0" });
			}
		} catch (Exception ex) {
			Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uploads the picked images in the background and, on success, clears userPhotos and
	 * relaunches this screen.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		/**
		 * Passed to MessageHelper.sendParamsPosts along with the files.
		 */
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			List<File> photos = new ArrayList<File>();
			// The loop stops one short of the end because the last argument is the trailing "0",
			// not a path; paths that are not existing files are dropped.
			for (int i = 0; i < params.length - 1; i++) {
				String imagePath = params[i];
				File file = new File(imagePath);
				if (file.isFile()) {
					photos.add(file);
				}
			}
			Map<String, String> imageMap = new HashMap<String, String>();
			addLoggedUser(imageMap);
			// The upload is attached in the same priority order as a text post: interaction item
			// first, then direct user, then the order.
			if (!Utils.isNullOrEmpty(itemId)) {
				imageMap.put("source_id", itemId);
			} else if (!Utils.isNullOrEmpty(userId)) {
				imageMap.put("notification_user_id", userId);
			} else if (!Utils.isNullOrEmpty(orderId)) {
				imageMap.put("item_id", orderId);
				imageMap.put("item_type", "matchorder");
			}
			MessageHelper msgHelper = new MessageHelper(context);
			return msgHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/profile/uploadsessionphotos", photos, imageMap, resultSet);
		}

		@Override
		protected void onPostExecute(String result) {
			// A result of "0" counts as success; any other value, including null, keeps userPhotos
			// so the same paths are still there for another try.
			if ("0".equals(result)) {
				mProgressDialog.dismiss();
				userPhotos.clear();
				Toast.makeText(context, getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT).show();
				// Reset before reloadPage so the relaunched screen gets add_photo = NO and does
				// not upload again.
				addPhoto = LesConst.NO;
				reloadPage();
				finish();
			} else {
				Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Relaunches this screen with the same ids and the current addPhoto value, then finishes this
	 * instance, which redoes the whole first load.
	 */
	public void reloadPage() {
		try {
			Bundle bundle = new Bundle();
			if (!Utils.isNullOrEmpty(orderId)) {
				bundle.putString("order_id", orderId);
			}
			if (!Utils.isNullOrEmpty(itemId)) {
				bundle.putString("item_id", itemId);
			}
			if (!Utils.isNullOrEmpty(userId)) {
				bundle.putString("user_id", userId);
			}
			bundle.putString("add_photo", "" + addPhoto);
			Intent intent = new Intent(context, MyMatchOrderInteractionsActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
			finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/************* displayOrderInfo **************/
	private void displayOrderInfo() {
		// Shows the order id in brackets as the page title and keeps the raw id as the title
		// view's tag; a missing id leaves the title unchanged.
		try {
			String orderTitle = "[" + orderInfoObj.getString("id") + "]";
			pageTitleView.setText(orderTitle);
			pageTitleView.setTag(orderInfoObj.getString("id"));
		} catch (Exception ex) {
		}
	}
}
