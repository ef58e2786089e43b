/*
 * Shows one interaction thread, meaning a root item with its paged replies, or, when only a user
 * id is given, a direct-message page for that user, and lets a logged-in user reply with text,
 * emoticons or photos. Network calls run on plain threads that fill a Message and post it to one
 * of four handlers, which update the views on the main thread. The handlers and readers share
 * itemInfoObj, photosSet, adapter and the paging fields itemCount, hasMore and loading. Reading
 * the initial result must come before paging or replying to an item, since both read itemInfoObj.
 * A photo upload triggered by the launching intent ends by restarting this activity through
 * reloadPage.
 */
package com.xyz.together.profile;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import com.xyz.adapter.JsonInteractionListAdapter;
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
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.user.UserHomeActivity;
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

/**
 * Implements the scroll listener itself so that scrolling to the footer row can request the next
 * page of replies.
 */
public class MyInteractionItemActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {
	/**
	 * Kept as a field so the listeners, handlers and worker threads can reach the activity without
	 * qualifying this.
	 */
	private final Context context = this;
	/**
	 * Total reply count taken from "replies_count" in the initial result; loadMore stops
	 * requesting once its start offset reaches it.
	 */
	private int itemCount = 0;
	/**
	 * Shown in onCreate while the first pull runs; respHandler and userHandler cancel it when
	 * their result arrives.
	 */
	public Dialog loadingDialog;
	/**
	 * Parsed "item_info" of the initial response; the view-source click, the reply post and the
	 * reply filtering all read it, so they do nothing useful until readInitialResults has set it.
	 */
	private JSONObject itemInfoObj = null;
	/**
	 * Set only when the root item is a product that carries a "query_item"; its id becomes the tag
	 * of the edit-price button.
	 */
	private JSONObject queryItemObj = null;
	/**
	 * Photo records handed to every adapter built here; readMoreResults and postInteractionHandler
	 * append the photos of new pages and new posts to this same array.
	 */
	private JSONArray photosSet = null;
	private JsonInteractionListAdapter adapter;
	private ListView listViewView;
	private View loadMoreView;
	/**
	 * True while a page request is in flight, so a second idle scroll at the footer does not start
	 * another one; moreResultsHandler clears it.
	 */
	private boolean loading = false;
	/**
	 * Becomes false once listMoreItems receives fewer replies than pageSize.
	 */
	private boolean hasMore = true;
	/**
	 * Both values are recorded by onScroll and used to detect the footer and to restore the scroll
	 * position after a page is appended.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private String itemId;
	private ImageView refreshBtnView;
	private TextView pageTitleView;
	private TextView viewSourceView;
	private TextView editPriceBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout noticeBarView;
	private TextView noticeTextView;
	private View headerView;
	private RelativeLayout backBtnBoxView;
	/**
	 * 1 once readInitialResults has added the header view; onScrollStateChanged adds it to the row
	 * count because the header takes list position 0.
	 */
	private int hasHeader = 0;
	private EditText interactionInpView;
	private TextView postInputView;
	private LinearLayout replyBoxView;
	private LinearLayout noLoginGuideBoxView;
	private Button loginView;
	private ImageView media;
	private String userId;
	private LinearLayout resultListBoxView;
	/**
	 * Read from the "add_photo" extra; when it equals LesConst.YES and userPhotos has entries,
	 * onCreate starts the upload.
	 */
	private int addPhoto = LesConst.NO;
	/**
	 * Static, so it outlives any one instance of this activity; uploadPhotos uses its keys as file
	 * paths in insertion order and a successful upload clears it.
	 */
	public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();
	private ProgressDialog mProgressDialog;
	private GridView mGridView;
	private ImageView mFace;
	private GridViewFaceAdapter mGVFaceAdapter;
	/**
	 * Used by the emoticon toggle to show or hide the soft keyboard for the reply box.
	 */
	private InputMethodManager imm;
	private Handler respHandler;
	private Handler userHandler;
	private Handler moreResultsHandler;
	private Handler postInteractionHandler;
	/**
	 * One listener dispatches every click by view id. It is also handed to each
	 * JsonInteractionListAdapter, which is why it handles row ids such as interactionItem, whose
	 * tag holds an InteractionListHolder.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				MyInteractionItemActivity.this.back();
			} else if (R.id.explore == v.getId()) {
				Intent intent = new Intent(context, TabMainActivity.class);
				MyInteractionItemActivity.this.startActivity(intent);
			} else if (R.id.login == v.getId()) {
				MyInteractionItemActivity.this.popupLoginWindow(null);
			} else if (R.id.refreshBtn == v.getId()) {
				MyInteractionItemActivity.this.reloadPage();
			} else if (R.id.editPriceBtn == v.getId()) {
				// Clears the shared product edit state before opening the editor; the button's tag
				// is the query item id set in readInitialResults.
				AppConst.proEditState.clear();
				String proId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);
				Intent intent = new Intent(context, AddProductActivity.class);
				intent.putExtras(bundle);
				MyInteractionItemActivity.this.startActivity(intent);
			} else if (R.id.itemPhoto == v.getId()) {
				String pic = (String) v.getTag();
				MyInteractionItemActivity.this.popupScreenPhotoWindow(pic);
			} else if (R.id.media == v.getId()) {
				// Block lists are strings checked with "," as the separator; a match ends the
				// click with a toast and nothing is opened.
				if (Utils.containsItems(AppConst.userState.getBlackList(), ""
						+ MyInteractionItemActivity.this.userId, ",")) {
					Toast.makeText(
							MyInteractionItemActivity.this.context,
							MyInteractionItemActivity.this
									.getString(R.string.blocked_by_you),
							Toast.LENGTH_SHORT).show();
					return;
				} else if (!Utils.isNullOrEmpty(MyInteractionItemActivity.this.userId)
						&& Utils.containsItems(AppConst.userState
								.getBlockers(), ""
								+ MyInteractionItemActivity.this.userId, ",")) {
					Toast.makeText(
							MyInteractionItemActivity.this.context,
							MyInteractionItemActivity.this
									.getString(R.string.blocked_by),
							Toast.LENGTH_SHORT).show();
					return;
				 }
				// Passes whichever of the two ids exist, then finishes this activity, so backing
				// out of the photo screen does not return to this instance.
				Bundle bundle = new Bundle();
				if(!Utils.isNullOrEmpty(MyInteractionItemActivity.this.itemId)) {
					bundle.putString("interaction_id", MyInteractionItemActivity.this.itemId);
				} 
				if(!Utils.isNullOrEmpty(MyInteractionItemActivity.this.userId)) {
					bundle.putString("user_id", MyInteractionItemActivity.this.userId);
				}
				Intent intent = new Intent(context,UserPhotoUploadDirsActivity.class);
				intent.putExtras(bundle);
				MyInteractionItemActivity.this.startActivity(intent);
				MyInteractionItemActivity.this.finish();	
			}else if (R.id.posterPhoto == v.getId()
					|| R.id.pageTitle == v.getId()) {
				// Tag is a user id, set on the title by readInitialResults or displayUserInfo.
				String userId = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(MyInteractionItemActivity.this.context,
						UserHomeActivity.class);
				intent.putExtras(bundle);
				MyInteractionItemActivity.this.startActivity(intent);

			} else if (R.id.viewSource == v.getId()) {
				// Ignored until the initial result has arrived. This branch compares types exactly
				// and covers community, product and biz, while the row branch below ignores case
				// and also handles tasks.
				if (MyInteractionItemActivity.this.itemInfoObj == null) {
					return;
				}
				try {
					String itemType = MyInteractionItemActivity.this.itemInfoObj
							.getString("query_item_type");
					String itemId = MyInteractionItemActivity.this.itemInfoObj
							.getString("query_item_id");
					if (AppConst.INTERACTION_COMMUNITY
							.equals(itemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("item_id", itemId);
						Intent intent = new Intent(
								MyInteractionItemActivity.this.context, TweetActivity.class);
						intent.putExtras(bundle);
						MyInteractionItemActivity.this.context
								.startActivity(intent);
					} else if (AppConst.INTERACTION_PRODUCT
							.equals(itemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", itemId);
						Intent intent = new Intent(
								MyInteractionItemActivity.this.context, ProductActivity.class);
						intent.putExtras(bundle);
						MyInteractionItemActivity.this.context
								.startActivity(intent);
					} else if (AppConst.INTERACTION_BIZ
							.equals(itemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("biz_id", itemId);
						Intent intent = new Intent(
								MyInteractionItemActivity.this.context, ShopActivity.class);
						intent.putExtras(bundle);
						MyInteractionItemActivity.this.context
								.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.interactionItem == v.getId()) {
				// Each row's holder keeps the row's JSON, whose query item type picks the detail
				// screen to open with the query item id.
				InteractionListHolder holder = (InteractionListHolder) v
						.getTag();
				JSONObject info = holder.item;
				try {
					final String itemType = info
							.getString("query_item_type");
					final String itemId = info
							.getString("query_item_id");
					if (AppConst.INTERACTION_COMMUNITY
							.equalsIgnoreCase(itemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("item_id", itemId);
						Intent intent = new Intent(
								MyInteractionItemActivity.this.context, TweetActivity.class);
						intent.putExtras(bundle);
						MyInteractionItemActivity.this.context
								.startActivity(intent);
					} else if (AppConst.INTERACTION_PRODUCT
							.equalsIgnoreCase(itemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", itemId);
						Intent intent = new Intent(
								MyInteractionItemActivity.this.context, ProductActivity.class);
						intent.putExtras(bundle);
						MyInteractionItemActivity.this.context
								.startActivity(intent);
					} else if (AppConst.INTERACTION_TASK
							.equalsIgnoreCase(itemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", itemId);
						Intent intent = new Intent(
								MyInteractionItemActivity.this.context, Task20Activity.class);
						intent.putExtras(bundle);
						MyInteractionItemActivity.this.context
								.startActivity(intent);
					} else if (AppConst.INTERACTION_BIZ
							.equalsIgnoreCase(itemType)) {
						Bundle bundle = new Bundle();
						bundle.putString("biz_id", itemId);
						Intent intent = new Intent(
								MyInteractionItemActivity.this.context, ShopActivity.class);
						intent.putExtras(bundle);
						MyInteractionItemActivity.this.context
								.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.postInput == v.getId()) {
				// Same block checks as the media button, but both require a non-empty userId here.
				if (!Utils.isNullOrEmpty(MyInteractionItemActivity.this.userId)
						&& Utils.containsItems(AppConst.userState
								.getBlackList(), ""
								+ MyInteractionItemActivity.this.userId, ",")) {
					Toast.makeText(
							MyInteractionItemActivity.this.context,
							MyInteractionItemActivity.this
									.getString(R.string.blocked_by_you),
							Toast.LENGTH_SHORT).show();
					return;
				} else if (!Utils.isNullOrEmpty(MyInteractionItemActivity.this.userId)
						&& Utils.containsItems(AppConst.userState
								.getBlockers(), ""
								+ MyInteractionItemActivity.this.userId, ",")) {
					Toast.makeText(
							MyInteractionItemActivity.this.context,
							MyInteractionItemActivity.this
									.getString(R.string.blocked_by),
							Toast.LENGTH_SHORT).show();
					return;
				 }
				
				String inputText = MyInteractionItemActivity.this.interactionInpView.getText()
						.toString().trim();
				if (Utils.isNullOrEmpty(inputText)) {
					return;
				}
				// With an itemId the reply is tied to the root item's id, type, adder and message
				// type; otherwise it is a message addressed to userId. A missing field throws
				// before anything is posted, and then the typed text is kept.
				if (AppConst.userState.isLoggedIn()) {
					try {
						final Map<String, String> input = new HashMap<String, String>();
						input.put("detail", inputText);
						if (!Utils.isNullOrEmpty(MyInteractionItemActivity.this.itemId)) {
							String sourceId = MyInteractionItemActivity.this.itemInfoObj
									.getString("id");
							String itemType = MyInteractionItemActivity.this.itemInfoObj
									.getString("query_item_type");
							String notificationUserId = MyInteractionItemActivity.this.itemInfoObj
									.getString("adder_id");
							String sourceType = MyInteractionItemActivity.this.itemInfoObj
									.getString("message_type");
							input.put("item_id", sourceId);
							input.put("item_type", itemType);
							input.put("msg_type", sourceType);
							input.put("source_id",
									MyInteractionItemActivity.this.itemInfoObj
											.getString("id"));
							input.put("notification_user_id",
									notificationUserId);
						} else if (!Utils.isNullOrEmpty(MyInteractionItemActivity.this.userId)) {
							input.put("notification_user_id",
									MyInteractionItemActivity.this.userId);
						}
						postInteractionItemData(input);
						// The input is cleared right after the thread starts, before the server
						// has answered.
						MyInteractionItemActivity.this.interactionInpView.setText("");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					MyInteractionItemActivity.this.popupLoginWindow(null);
				}
			}
		}
	};
	/**
	 * The tapped cell's tag is the emoticon text; an ImageSpan over that text shows the picture at
	 * 35 by 35 pixels while the text itself stays in the field, and it is inserted at the cursor.
	 */
	private GridView.OnItemClickListener faceClickListener = new GridView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SpannableString ss = new SpannableString(view.getTag().toString());
			Drawable d = getResources().getDrawable(
					(int) mGVFaceAdapter.getItemId(position));
			d.setBounds(0, 0, 35, 35);// 设置表情图片的显示大小
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			ss.setSpan(span, 0, view.getTag().toString().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			interactionInpView.getText().insert(
					interactionInpView.getSelectionStart(), ss);

		}
	};
	/**
	 * Tapping the face icon switches between the emoticon grid and the soft keyboard.
	 */
	private View.OnClickListener facesClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			showOrHideIMM();
		}
	};

	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		mGridView = (GridView) findViewById(R.id.tweet_pub_faces);
		mGridView.setAdapter(mGVFaceAdapter);
		mGridView.setOnItemClickListener(faceClickListener);
	}

	/**
	 * Setting the tag to 1 first makes the toggle take its keyboard branch, so tapping the input
	 * always ends with the keyboard shown and the grid hidden.
	 */
	private void showIMM() {
		mFace.setTag(1);
		showOrHideIMM();
	}

	private void hideIMM() {
		imm.hideSoftInputFromWindow(mFace.getWindowToken(), 0);
	}
	/**
	 * 显示表情
	 */
	private void showFace() {
		mFace.setImageResource(R.drawable.widget_bar_keyboard);
		mFace.setTag(1);
		mGridView.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏表情
	 */
	private void hideFace() {
		mFace.setImageResource(R.drawable.widget_bar_face);
		mFace.setTag(null);
		mGridView.setVisibility(View.GONE);
	}

	/**
	 * 显示或隐藏键盘
	 */
	private void showOrHideIMM() {
		// The face icon's tag holds the mode: null means the grid is hidden, 1 means it is
		// showing.
		if (mFace.getTag() == null) {
			imm.hideSoftInputFromWindow(mFace.getWindowToken(), 0);// 隐藏软键盘
			showFace();
		} else {
			imm.showSoftInput(interactionInpView, 0);
			hideFace();
		}
	}

	/**
	 * Reads the ids and the add_photo flag from the intent, binds every view, builds the four
	 * response handlers, and only then starts the first pull, so the handlers exist before any
	 * worker posts to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction_item);
		Intent intent = getIntent();
		if (intent != null) {
			itemId = intent.getStringExtra("item_id");
			userId = intent.getStringExtra("user_id");
			// A missing or non-numeric "add_photo" becomes 0.
			addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0);
		}
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setOnClickListener(activityListener);
		viewSourceView = (TextView) findViewById(R.id.viewSource);
		viewSourceView.setOnClickListener(activityListener);
		noticeBarView = (LinearLayout) findViewById(R.id.noticeBar);
		noticeTextView = (TextView) findViewById(R.id.noticeText);
		editPriceBtnView = (TextView) findViewById(R.id.editPriceBtn);
		editPriceBtnView.setOnClickListener(activityListener);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = this.getListView();
		// Init load-more footer
		LayoutInflater inflater = getLayoutInflater();
		// The footer with its spinning image is added here, before any adapter is set; it counts
		// as the last list position in onScrollStateChanged.
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(
				hyperspaceJumpAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		// Init Face
		mFace = (ImageView) findViewById(R.id.emo);
		mFace.setOnClickListener(facesClickListener);
		media = (ImageView) findViewById(R.id.media);
		media.setOnClickListener(activityListener);

		// Init reply box view
		interactionInpView = (EditText) findViewById(R.id.interactionInp);
		postInputView = (TextView) findViewById(R.id.postInput);
		postInputView.setOnClickListener(activityListener);
		// The post button is visible only while the field holds text, for example one typed
		// character shows it and deleting it hides it again.
		interactionInpView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (Utils.isNullOrEmpty(MyInteractionItemActivity.this.interactionInpView
						.getText().toString())) {
					MyInteractionItemActivity.this.postInputView
							.setBackgroundResource(R.drawable.border_lighter_grey);
					MyInteractionItemActivity.this.postInputView
							.setTextColor(MyInteractionItemActivity.this
									.getResources().getColor(
											R.color.middle_grey));
					MyInteractionItemActivity.this.postInputView
							.setVisibility(View.GONE);
				} else {
					MyInteractionItemActivity.this.postInputView
							.setBackgroundResource(R.drawable.border_app_color);
					MyInteractionItemActivity.this.postInputView
							.setTextColor(MyInteractionItemActivity.this
									.getResources().getColor(R.color.white));
					MyInteractionItemActivity.this.postInputView
							.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		interactionInpView.setOnClickListener(new View.OnClickListener() {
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
		// The progress dialog stays up until PhotoUploadTask's onPostExecute dismisses it.
		if (addPhoto == LesConst.YES && userPhotos.size() > 0) {
			uploadPhotosRunnable();
			mProgressDialog = ProgressDialog.show(this, null, getResources()
					.getString(R.string.PIC_UPLOADING));
		}

		/**
		 * Handle returned results for the interaction item
		 */
		this.respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					MyInteractionItemActivity.this.loadingDialog.cancel();
					int responseCode = message.what;
					Bundle data = message.getData();
					if (responseCode == LesConst.YES) {
						// A parse failure inside readInitialResults is caught there with its own
						// toast, so it does not reach this handler's catch.
						MyInteractionItemActivity.this.readInitialResults(data);
					} else {
						String isLogin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLogin)) {
							MyInteractionItemActivity.this.popupLoginWindow(null);
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyInteractionItemActivity.this.context,
									error500, Toast.LENGTH_SHORT).show();
							return;
						}
						MyInteractionItemActivity.this.loadFailedTextView
								.setText(MyInteractionItemActivity.this
										.getResources().getString(
												R.string.CONN_NOT_AVAILABLE));
						MyInteractionItemActivity.this.loadFailedBoxView
								.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					MyInteractionItemActivity.this.loadFailedTextView
							.setText(MyInteractionItemActivity.this
									.getResources().getString(
											R.string.data_unloaded));
					MyInteractionItemActivity.this.loadFailedBoxView
							.setVisibility(View.VISIBLE);
				}
			}
		};
		// Same flow as respHandler, but success shows the other user's name in the title instead
		// of building a list.
		this.userHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					MyInteractionItemActivity.this.loadingDialog.cancel();
					int responseCode = message.what;
					Bundle data = message.getData();
					if (responseCode == LesConst.YES) {
						String userInfo = data.getString("user_info");
						displayUserInfo(userInfo);
					} else {
						String isLogin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLogin)) {
							MyInteractionItemActivity.this.popupLoginWindow(null);
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyInteractionItemActivity.this.context,
									error500, Toast.LENGTH_SHORT).show();
							return;
						}
						MyInteractionItemActivity.this.loadFailedTextView
								.setText(MyInteractionItemActivity.this
										.getResources().getString(
												R.string.CONN_NOT_AVAILABLE));
						MyInteractionItemActivity.this.loadFailedBoxView
								.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					MyInteractionItemActivity.this.loadFailedTextView
							.setText(MyInteractionItemActivity.this
									.getResources().getString(
											R.string.data_unloaded));
					MyInteractionItemActivity.this.loadFailedBoxView
							.setVisibility(View.VISIBLE);
				}
			}
		};
		// The footer is hidden and loading cleared before the data is read, so a failed page still
		// lets the next idle scroll try again.
		this.moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					MyInteractionItemActivity.this.loadMoreView.setVisibility(View.GONE);
					loading = false;
					int responseCode = message.what;
					Bundle data = message.getData();
					if (responseCode == LesConst.YES) {
						MyInteractionItemActivity.this.readMoreResults(data);
					} else {
						String isLogin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLogin)) {
							MyInteractionItemActivity.this.popupLoginWindow(null);
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyInteractionItemActivity.this.context,
									error500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(
								MyInteractionItemActivity.this.context,
								MyInteractionItemActivity.this.getResources()
										.getString(
												R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							MyInteractionItemActivity.this.context,
							MyInteractionItemActivity.this.getResources()
									.getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// A successful post hides keyboard and grid, appends the new item's photos to photosSet,
		// and shows the item at the top of the list, creating the adapter when none exists yet, as
		// on a user-only page.
		this.postInteractionHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message message) {
				try {
					int responseCode = message.what;
					Bundle data = message.getData();
					if (responseCode == LesConst.YES) {
						Toast.makeText(
								MyInteractionItemActivity.this.context,
								MyInteractionItemActivity.this.getResources()
										.getString(R.string.sended),
								Toast.LENGTH_SHORT).show();
						hideIMM();
						hideFace();
						String newItem = data.getString("new_item");
						if (!Utils.isNullOrEmpty(newItem)) {
							JSONObject newItemObj = new JSONObject(newItem);
							JSONArray newPhotosInfoArray = newItemObj
									.getJSONArray("photos");
							if (newPhotosInfoArray != null
									&& newPhotosInfoArray.length() > 0) {
								if (photosSet == null) {
									photosSet = new JSONArray();
								}
								for (int i = 0; i < newPhotosInfoArray.length(); i++) {
									photosSet.put(newPhotosInfoArray.getJSONObject(i));
								}
							}
							resultListBoxView.setVisibility(View.VISIBLE);
							JSONArray newItems = new JSONArray();
							newItems.put(newItemObj);
							if (adapter == null) {
								adapter = new JsonInteractionListAdapter(
										context, newItems, photosSet,
										activityListener, AppConst.ITEM);
								MyInteractionItemActivity.this
										.setListAdapter(adapter);
							} else {
								adapter.prependViews(newItems);
							}
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								MyInteractionItemActivity.this.context,
								MyInteractionItemActivity.this.getResources()
										.getString(
												R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyInteractionItemActivity.this.context, e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Logged-in users get the item pull when itemId is set, else the user pull; others see
		// only the login guide and no reply box.
		if (AppConst.userState.isLoggedIn()) {
			if(!Utils.isNullOrEmpty(itemId)) {
				new PullInteractionThread().start();
			} else if(!Utils.isNullOrEmpty(userId)) {
				new PullUserThread().start();
			}
			loadingDialog = createLoadingDialog(context,MyInteractionItemActivity.this.getResources().getString(R.string.data_loading));
			loadingDialog.show();
		} else {
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
			replyBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the first page, offset 0, off the main thread and hands the filled message to
	 * respHandler.
	 */
	class PullInteractionThread extends Thread {

		@Override
		public void run() {
			Message message = new Message();
			MyInteractionItemActivity.this.pullData(message, 0);
			MyInteractionItemActivity.this.respHandler.sendMessage(message);
		}
	}

	/**
	 * Fetches the other user's profile off the main thread for userHandler.
	 */
	class PullUserThread extends Thread {

		@Override
		public void run() {
			Message message = new Message();
			MyInteractionItemActivity.this.pullUserData(message);
			MyInteractionItemActivity.this.userHandler.sendMessage(message);
		}
	}

	/**
	 * Posts the item id and the offset "s" to the item endpoint and lets MsgWrapper.wrap fill the
	 * message from the response; on an exception the caller still sends the message as it stands.
	 */
	private void pullData(Message message, int s) {
		try {
			Map<String, String> input = new HashMap<String, String>();
			input.put("item_id", "" + this.itemId);
			input.put("s", "" + s);
			String resultStr = new RequestWS().request(this.context, input,
					LesConst.WEB_SERVICE_ROOT + "/profile/myinteractionitem");
			MsgWrapper.wrap(resultStr, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as pullData for the user endpoint, sending only the user id.
	 */
	private void pullUserData(Message message) {
		try {
			Map<String, String> input = new HashMap<String, String>();
			input.put("user_id", "" + this.userId);
			String resultStr = new RequestWS().request(this.context, input,
					LesConst.WEB_SERVICE_ROOT + "/users/item");
			MsgWrapper.wrap(resultStr, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the page from the first response: edit-price button, view-source label, title, header
	 * layout, reply list and footer state. Any JSON error aborts the rest and shows its message as
	 * a toast.
	 */
	private void readInitialResults(Bundle data) {
		resultListBoxView.setVisibility(View.VISIBLE);
		try {
			this.itemInfoObj = new JSONObject(data.getString("item_info"));
			this.photosSet = new JSONArray(this.itemInfoObj
					.getString("photos"));
			// The value is discarded; the call only matters in that a missing "message_type"
			// throws and aborts the method.
			this.itemInfoObj.getString("message_type");
			String queryItemType = this.itemInfoObj.getString("query_item_type");
			if(AppConst.INTERACTION_PRODUCT.equals(queryItemType) && this.itemInfoObj.has("query_item")) {
				this.queryItemObj = this.itemInfoObj.getJSONObject("query_item");
				String queryItemAdderId = this.queryItemObj != null && this.queryItemObj.has("adder_id") ? 
						this.queryItemObj.getString("adder_id") : "";
				// The button appears only when the current user added the product, for example
				// user 42 against adder_id "42".
				if((""+AppConst.userState.getUserId()).equals(queryItemAdderId)) {
					editPriceBtnView.setVisibility(View.VISIBLE);
					editPriceBtnView.setTag(this.queryItemObj.getString("id"));
				}
			}
			String viewSource = "";
			if (AppConst.INTERACTION_COMMUNITY.equals(queryItemType)) {
				viewSource = this.context.getResources().getString(
						R.string.community);
			} else if (AppConst.INTERACTION_PRODUCT.equals(queryItemType)) {
				viewSource = this.context.getResources().getString(
						R.string.shs);
			} else if (AppConst.INTERACTION_TASK.equals(queryItemType)) {
				viewSource = this.context.getResources().getString(
						R.string.task);
			}  else if (AppConst.INTERACTION_SHOP.equals(queryItemType)) {
				viewSource = this.context.getResources().getString(
						R.string.shop_page);
			}
			// An unknown type leaves the label empty and hides the link; a known one is prefixed
			// with the "see" string.
			if (Utils.isNullOrEmpty(viewSource)) {
				viewSourceView.setVisibility(View.GONE);
			} else {
				viewSource = this.context.getResources().getString(R.string.see)
						+ viewSource;
				viewSourceView.setText(viewSource);
			}
			this.itemCount = Utils.toIntValue(this.itemInfoObj
					.getString("replies_count"));
			String pageTitle = "";
			LayoutInflater inflater = MyInteractionItemActivity.this
					.getLayoutInflater();
			// When the current user added the root item, this is their own post: the sender layout
			// is used and the title names the notified user, such as "[c7]Name". Otherwise the
			// receiver layout names the adder.
			if (this.itemInfoObj.getString("adder_id").equals(
					"" + AppConst.userState.getUserId())) {
				headerView = inflater.inflate(R.layout.interaction_post_item, null);
				pageTitle = pageTitle
						+ (this.itemInfoObj.has("notification_user_code") ? ("[" + this.itemInfoObj
								.getString("notification_user_code") + "]")
								: "");
				pageTitle = pageTitle
						+ this.itemInfoObj.getString("notification_user_name");
				pageTitleView.setTag(this.itemInfoObj
						.getString("notification_user_id"));
			}  else {
				headerView = inflater.inflate(R.layout.interaction_receive_item, null);
				pageTitle = pageTitle
						+ (this.itemInfoObj.has("adder_code") ? ("[" + this.itemInfoObj
								.getString("adder_code") + "]") : "");
				pageTitle = pageTitle
						+ this.itemInfoObj.getString("adder_name");
				pageTitleView.setTag(this.itemInfoObj.getString("adder_id"));
			}
			pageTitleView.setText(pageTitle);
			// The header goes in before setListAdapter so it appears above the replies.
			this.listViewView.addHeaderView(headerView);
			hasHeader = 1;
			this.initAdapter();
			this.setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			// For example itemCount 5 with 5 replies already in the adapter hides the footer at
			// once.
			if (adapter.getCount() >= this.itemCount) {
				loadMoreView.setVisibility(View.GONE);
			}
			LinearLayout resultHeader = (LinearLayout) headerView
					.findViewById(R.id.interactionItem);
			// The root item is drawn into the header by the adapter, which is why the reply lists
			// leave it out.
			adapter.fillView(itemInfoObj, resultHeader);
		} catch (Exception e) {
			Toast toast = Toast.makeText(MyInteractionItemActivity.this.context, e.getMessage(), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Copies the replies except any whose id matches the root item's id, compared ignoring case,
	 * and builds a new adapter over them; on failure adapter stays as it was.
	 */
	private void initAdapter() {
		try {
			JSONArray interactionArray = itemInfoObj.getJSONArray("replies");
			JSONArray newInteractionArray = new JSONArray();
			for(int i=0;i<interactionArray.length();i++) {
				JSONObject intercationObjectChild = interactionArray.getJSONObject(i);
				if(!intercationObjectChild.getString("id").equalsIgnoreCase(itemInfoObj.getString("id"))) {
					newInteractionArray.put(intercationObjectChild);
				}
			}	
			adapter = new JsonInteractionListAdapter(context, newInteractionArray, photosSet,
					activityListener, AppConst.ITEM);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * An empty page returns early and leaves hasMore unchanged. Otherwise the page's photos join
	 * photosSet and its replies are appended.
	 */
	private void readMoreResults(Bundle data) {
		try {
			JSONObject dataObj = new JSONObject(data.getString("item_info"));
			JSONArray interactionArray = dataObj.getJSONArray("replies");
			if (interactionArray.length() == 0) {
				return;
			}
			JSONArray newPhotosInfoArray = dataObj
						.getJSONArray("photos");
			if (newPhotosInfoArray != null
							&& newPhotosInfoArray.length() > 0) {
			for (int i = 0; i < newPhotosInfoArray.length(); i++) {
				this.photosSet.put(newPhotosInfoArray.getJSONObject(i));
			}
			}
			this.listMoreItems(interactionArray);
			adapter.notifyDataSetChanged();
			// Scrolls so the rows that were visible stay in view, for example last index 12 with 6
			// visible rows selects position 8.
			listViewView.setSelection(visibleLastIndex
					- visibleItemCount + 2); // 设置选中项
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filters out the root item the same way as initAdapter, then appends to the existing adapter
	 * or creates one. A filtered page shorter than the inherited pageSize, such as 7 of 10, marks
	 * the end of the list.
	 */
	private void listMoreItems(JSONArray interactionArray) {
		try {
			JSONArray newInteractionArray = new JSONArray();
			for(int i=0;i<interactionArray.length();i++) {
				JSONObject intercationObjectChild = interactionArray.getJSONObject(i);
				if(!intercationObjectChild.getString("id").equalsIgnoreCase(itemInfoObj.getString("id"))) {
					newInteractionArray.put(intercationObjectChild);
				}
			}
			if (adapter == null) {
				adapter = new JsonInteractionListAdapter(context,
						newInteractionArray, this.photosSet, activityListener, AppConst.ITEM);
				this.setListAdapter(adapter);
			} else {
				adapter.appendViews(newInteractionArray);
			}
			if (newInteractionArray.length() < pageSize) { // no more data
				this.hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only records positions; the request itself waits for the scroll to stop.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// For example 10 rows with a header: the header is position 0, rows are 1 to 10, so
		// itemsLastIndex is 10 and the footer is position 11.
		int itemsLastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1); // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			if(!loading) {
				loadMore(lastIndex);
				loading = true;
			}
		}
	}

	/**
	 * start is the footer position from onScrollStateChanged and is sent as the "s" offset.
	 * Nothing is requested once it reaches itemCount or hasMore is false.
	 */
	public void loadMore(final int start) {
		if (start < this.itemCount && this.hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message message = new Message();
					MyInteractionItemActivity.this.pullData(message, start);
					MyInteractionItemActivity.this.moreResultsHandler.sendMessage(message);
				}
			}.start();
		} else {
			loading = false;
		}		
	}

	/**
	 * Sends the reply map to the add-interaction endpoint on a worker thread and hands the wrapped
	 * result to postInteractionHandler.
	 */
	private void postInteractionItemData(final Map<String, String> input) {
		new Thread() {
			public void run() {
				String resultStr = new RequestWS().request(
						MyInteractionItemActivity.this.context, input,
						LesConst.WEB_SERVICE_ROOT
								+ "/profile/addinteraction");
				Message message = new Message();
				MsgWrapper.wrap(resultStr, message);
				MyInteractionItemActivity.this.postInteractionHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Runs uploadPhotos on a new worker thread so collecting paths and starting the task happen
	 * off the main thread.
	 */
	private void uploadPhotosRunnable() {
			
			try {
				new Thread() {
					@Override
					public void run() {
						// This worker thread gets a Looper so that the Toast in uploadPhotos'
						// catch block can be shown from it. The looper is then quit, so
						// Looper.loop returns and the thread ends.
						Looper.prepare();
						uploadPhotos();
						Looper.myLooper().quit();
						Looper.loop();
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	/**
	 * Copies the map's keys in insertion order and passes one to nine paths plus a trailing "0"
	 * marker, for example three photos run execute(p0, p1, p2, "0"); other counts start no task.
	 */
	private void uploadPhotos() {
		try {

			PhotoUploadTask task = new PhotoUploadTask();
			List<String> photosList = new ArrayList<String>();
			for (String key : userPhotos.keySet()) {
				photosList.add(key);
			}
			int photosNum = photosList.size();
			if (photosNum == 1) {
				task.execute(photosList.get(0), "0");
			} else if (photosNum == 2) {
				task.execute(photosList.get(0), photosList.get(1), "0");
			} else if (photosNum == 3) {
				task.execute(photosList.get(0), photosList.get(1),
						photosList.get(2), "0");
			} else if (photosNum == 4) {
				task.execute(photosList.get(0), photosList.get(1),
						photosList.get(2), photosList.get(3), "0");
			} else if (photosNum == 5) {
				task.execute(photosList.get(0), photosList.get(1),
						photosList.get(2), photosList.get(3), photosList.get(4),
						"0");
			} else if (photosNum == 6) {
				task.execute(photosList.get(0), photosList.get(1),
						photosList.get(2), photosList.get(3), photosList.get(4),
						photosList.get(5), "0");
			} else if (photosNum == 7) {
				task.execute(photosList.get(0), photosList.get(1),
						photosList.get(2), photosList.get(3), photosList.get(4),
						photosList.get(5), photosList.get(6), "0");
			} else if (photosNum == 8) {
				task.execute(photosList.get(0), photosList.get(1),
						photosList.get(2), photosList.get(3), photosList.get(4),
						photosList.get(5), photosList.get(6), photosList.get(7),
						"0");
			} else if (photosNum == 9) {
				task.execute(photosList.get(0), photosList.get(1),
						photosList.get(2), photosList.get(3), photosList.get(4),
						photosList.get(5), photosList.get(6), photosList.get(7),
						photosList.get(8), "0");
			}
		} catch (Exception e) {
			Toast.makeText(context,
					getResources().getString(R.string.ACTION_FAILED),
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Uploads the chosen files in one request; its result string decides success in onPostExecute.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... files) {
			// The last argument is a marker, not a photo path
			List<File> fileList = new ArrayList<File>();
			// The loop stops before the trailing marker, and paths that are not existing regular
			// files are dropped, so fileList can be shorter than the arguments.
			for (int i = 0; i < files.length - 1; i++) {
				String photoPath = files[i];
				File file = new File(photoPath);
				if (file.isFile()) {
					fileList.add(file);
				}
			}

			Map<String, String> input = new HashMap<String, String>();
			// The logged-in user's fields go in first, then the target: the item as source_id, or
			// else the user as notification_user_id.
			MyInteractionItemActivity.this.addLoggedUser(input);
			if(!Utils.isNullOrEmpty(MyInteractionItemActivity.this.itemId)) {
				input.put("source_id", MyInteractionItemActivity.this.itemId);
			} else if(!Utils.isNullOrEmpty(MyInteractionItemActivity.this.userId)) {
				input.put("notification_user_id", MyInteractionItemActivity.this.userId);
			}
			MessageHelper messageHelper = new MessageHelper(
					MyInteractionItemActivity.this.context);
			String result = messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT
					+ "/profile/uploadsessionphotos", fileList, input, resultSet);
			return result;
		}

		@Override
		protected void onPostExecute(String resultStr) {
			// A result of "0" means success: the static map is cleared and addPhoto reset to NO,
			// so the restarted instance built by reloadPage does not upload the same photos again.
			if ("0".equals(resultStr)) {
				mProgressDialog.dismiss();
				MyInteractionItemActivity.userPhotos.clear();
				Toast toast = Toast.makeText(
						MyInteractionItemActivity.this.context,
						MyInteractionItemActivity.this.getResources().getString(
								R.string.uploaded), Toast.LENGTH_SHORT);
				toast.show();
				MyInteractionItemActivity.this.addPhoto = LesConst.NO;
				MyInteractionItemActivity.this.reloadPage();
				MyInteractionItemActivity.this.finish();
			} else {
				Toast toast = Toast.makeText(
						MyInteractionItemActivity.this.context,
						MyInteractionItemActivity.this.getResources().getString(
								R.string.PIC_UPLOADING_FAILED),
						Toast.LENGTH_SHORT);
				toast.show();
				MyInteractionItemActivity.this.mProgressDialog.dismiss();
			}
		}
	}
	/**
	 * Restarts this activity with the same ids and the current add_photo value, then finishes this
	 * instance, so every field and view is rebuilt from a fresh pull.
	 */
	@Override
	public void reloadPage() {
		try {
			Bundle bundle = new Bundle();
			if(!Utils.isNullOrEmpty(this.itemId)) {
				bundle.putString("item_id", this.itemId);
			}
			if(!Utils.isNullOrEmpty(this.userId)) {
				bundle.putString("user_id", this.userId);
			}
			bundle.putString("add_photo", ""+addPhoto);
			Intent intent = new Intent(MyInteractionItemActivity.this.context,
					MyInteractionItemActivity.class);
			intent.putExtras(bundle);
			MyInteractionItemActivity.this.context.startActivity(intent);
			this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows "[code]name" when a code is present, else just the name, and tags the title with the
	 * user id for the profile click. A parse error leaves the title unchanged.
	 */
	private void displayUserInfo(String userInfo) {
		try {
			JSONObject userInfoObj = new JSONObject(userInfo);
			String pageTitle = (userInfoObj.has("code") ? ("[" + userInfoObj
					.getString("code") + "]") : "")
					+ userInfoObj.getString("name");
			pageTitleView.setText(pageTitle);
			pageTitleView.setTag(userInfoObj.getString("id"));
		} catch (Exception e) {

		}
	}
}
