/*
 * Shows the tweets whose ids are stored in the local file browsed_tweet_items.together.ini,
 * fetching them page by page from the web service's /tweet/browsehistory endpoint. On create, a
 * PullThread requests the first page from offset 0 and posts the result to respHandler, which
 * builds the adapter and the "load more" footer. Scrolling to the footer while idle starts
 * loadMore on another thread, and moreResultsHandler appends that page to the adapter's array.
 * Like and favorite taps send their own background requests, and their handlers rewrite the
 * matching item's counts. Background threads never touch views; they only fill a Message for a
 * handler.
 */
package com.xyz.together.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TweetListAdapter;
import com.xyz.adapter.holder.RowTweetListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.tweet.TweetActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的某些浏览过的话题列表页
 * 
 */
public class MyTweetBrowseHistoryActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;

	private RelativeLayout bannerBoxView;
	private RelativeLayout backBtnBoxView;
	private ImageView refreshBtnView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout resultListBoxView;
	private ListView listViewView;

	private View loadMoreView; // 获取更多话题视图

	private LinearLayout noHistoryBoxView;
	private Button exploreView;
	public Dialog loadingDialog;

	private TweetListAdapter adapter;

	/**
	 * Total count reported by the server in RESULT_COUNT; it is compared with adapter.getCount()
	 * to decide whether more pages remain.
	 */
	private int itemCount = 0;// 话题总数
	/**
	 * Set when a scroll starts a page request and cleared by moreResultsHandler or by loadMore
	 * when nothing is left, so a second request is not sent while one is in flight.
	 */
	private boolean loading = false;// 防止连续加载数据条数错乱
	/**
	 * Filled by onScroll; the index counts the footer view as a list position, so it can reach
	 * adapter.getCount().
	 */
	private int visibleLastIndex = 0; // 最后一个可见视图项的索引
	private int visibleItemCount; // 当前窗口可见项总数

	private Handler respHandler; // 监听首次加载结果的句柄

	private Handler moreResultsHandler; // 监听更多话题结果的句柄

	private Handler favItemHandler;// 收藏话题句柄

	/**
	 * JSON object of the row whose option button was tapped last; the action dialog and the delete
	 * branch both read it, and it stays set after the dialog closes.
	 */
	private JSONObject optItemTag = null; // 记录当前操作的话题

	private CommonDialog delComfirmDialogView;

	/**
	 * One listener serves the banner buttons, the row views (it is handed to TweetListAdapter) and
	 * the action dialog, and dispatches on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == (v.getId())) {
				back();
			} else if (R.id.likeIcon == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String likeTag = v.getTag().toString();
					// The tag is the item id joined with an on/off state word, and stripping both
					// words leaves the id, e.g. "42off" becomes "42".
					String itemId = likeTag.replace("on", "").replace("off", "");
					likeItem(itemId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.favIcon == v.getId()) {// 收藏
				if (AppConst.userState.isLoggedIn()) {
					String favTag = v.getTag().toString();
					String itemId = favTag.replace("on", "").replace("off", "");
					favItem(itemId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.rowTweet == v.getId()) {
				// The row's tag is a holder carrying the item JSON; if the cast or the id lookup
				// fails, the exception is swallowed and no page opens.
				try {
					RowTweetListHolder holder = (RowTweetListHolder) v.getTag();
					String articleId = holder.item.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("item_id", articleId);
					Intent intent = new Intent(context, TweetActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {

				}
			} else if (R.id.rowTweetItem == v.getId()) {
				String itemId = "";
				// Only a RowTweetListHolder tag yields an id; any other tag leaves itemId empty
				// and the check below skips navigation.
				if (v.getTag() instanceof RowTweetListHolder) {
					RowTweetListHolder holder = (RowTweetListHolder) v.getTag();
					itemId = holder.itemId;
				}

				if (!Utils.isNullOrEmpty(itemId)) {
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					Intent intent = new Intent(context, TweetActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			} else if (R.id.optBtn == v.getId()) {
				// The option button's tag is the row's JSONObject, saved here so a later delete
				// tap knows which item it is for.
				optItemTag = (JSONObject) v.getTag();
				showItemActions();
			} else if (R.id.delItemBox == v.getId()) {// 删除
				try {
					// Uses the item chosen by the last option tap; if none was chosen the
					// exception is caught and nothing happens.
					String id = (String) optItemTag.get("id");
					popupComfirmDialog(id);
				} catch (Exception e) {
				}
			} else if (R.id.cancelItemBox == v.getId()) {
				hideItemActions(); // 取消
			} else if (R.id.explore == v.getId()) {// 去发现页面
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
			} else if (R.id.login == v.getId()) {
				popupLoginWindow(null);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadCurrentPage();
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RowTweetListHolder holder = (RowTweetListHolder) view.getTag();
			// Clicks on a list position whose view has no holder tag are ignored.
			if (holder == null) {
				return;
			}
			String articleId = holder.itemId;
			Bundle bundle = new Bundle();
			bundle.putString("item_id", articleId);
			Intent intent = new Intent(context, TweetActivity.class);
			intent.putExtras(bundle);
			MyTweetBrowseHistoryActivity.this.startActivity(intent);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_tweet_browse_history);
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		// The footer animation starts once here; later code only toggles the footer's visibility.
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation); // 动画效果
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		noHistoryBoxView = (LinearLayout) findViewById(R.id.noHistoryBox);
		exploreView = (Button) findViewById(R.id.explore);
		exploreView.setOnClickListener(activityListener);

		// Handles the first page: the loading dialog is closed first, then a YES result fills the
		// list. Otherwise a non-empty LOGGED_IN asks for login, an ERROR_500 text is toasted, and
		// anything else replaces the list with the connection-failed box.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadingDialog.cancel();
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						resultListBoxView.setVisibility(View.VISIBLE);
						readInitialResults(bundle);
					} else {
						if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
						} else {
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
							} else {
								loadFailedTextView.setText(getString(R.string.CONN_NOT_AVAILABLE));
								loadFailedBoxView.setVisibility(View.VISIBLE);
								resultListBoxView.setVisibility(View.GONE);
							}
						}
					}
				} catch (Exception e) {
					// A failure while reading the result shows the failure box but leaves the list
					// box's visibility as it was.
					loadFailedTextView.setText(getString(R.string.data_unloaded));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// The footer is hidden and loading cleared before the result is examined, so a failed page
		// can be requested again by scrolling back to the footer.
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);// 加载数据完成，隐藏“更多项记载中“视图
					loading = false;
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						readResults(bundle);
					} else {
						String loggedin = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedin)) {
							popupLoginWindow(null);
						} else {
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Only a YES result updates the row; any other code gets a generic connection toast, and a
		// failure while updating gets a data-not-loaded toast.
		likeItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						updateLikeData(bundle);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		favItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						updateFavData(bundle);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 立即加载数据
		Thread t = new PullThread();
		// respHandler cancels loadingDialog, so the dialog must be assigned before that handler
		// runs.
		t.start();
		loadingDialog = createLoadingDialog(context, getString(R.string.data_loading));
		loadingDialog.show();
	}

	// 加载数据
	private void pullData(Message msg, int st) { // st，已加载话题数量
		// Sends the whole stored id string with s as the offset and l as the page size, and the
		// server picks the page. If anything throws, the trace is printed and the caller still
		// sends msg without wrap having filled it.
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			String itemIds = Utils.readFile("browsed_tweet_items.together.ini");
			paramsMap.put("item_ids", itemIds);
			paramsMap.put("s", "" + st);
			paramsMap.put("l", "" + pageSize);
			String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT + "/tweet/browsehistory");
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: RESULT_COUNT 25 and a first page of 10 rows gives an adapter count of 10, which is
	 * below 25, so the footer stays visible for later pages.
	 */
	private void readInitialResults(Bundle bundle) {
		resultListBoxView.setVisibility(View.VISIBLE);
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String results = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(results)) {
			initAdapter(results);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			noHistoryBoxView.setVisibility(View.VISIBLE);
		}
		// The adapter is still null when no result text came back or the array could not be
		// parsed; then the footer is hidden.
		if (adapter == null || adapter.getCount() >= itemCount) {
			loadMoreView.setVisibility(View.GONE);
		}
	}

	private void initAdapter(String jsontext) {
		try {
			JSONArray arr = new JSONArray(jsontext);
			// An empty array still builds the adapter and footer, with the empty-history box shown
			// alongside.
			if (arr.length() == 0) {
				noHistoryBoxView.setVisibility(View.VISIBLE);
			}
			// The footer is added before setListAdapter is called in readInitialResults, which
			// older ListView versions require for footers.
			listViewView.addFooterView(loadMoreView); // 设置列表页底部加载更多的视图
			adapter = new TweetListAdapter(context, R.layout.list_item_tweet_box, arr, activityListener);
		} catch (Exception e) {
		}
	}

	private void readResults(Bundle bundle) {
		String jsontext = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(jsontext)) {
			listItems(jsontext);
			adapter.notifyDataSetChanged();
			// Keeps the scroll near where the user was. Example: visibleLastIndex 10 and 6 visible
			// rows give selection 6, one row below the previous first visible row 5.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
		}
	}

	private void listItems(String jsontext) {
		try {
			JSONArray arr = new JSONArray(jsontext);
			// Each new object is appended, in server order, to the array returned by
			// adapter.getItemArr().
			JSONArray itemsArr = adapter.getItemArr();
			for (int i = 0; i < arr.length(); i++) {
				itemsArr.put(arr.getJSONObject(i));
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Created on first use and reused for later option taps.
	 */
	TransparentDialog itemActionsDialogView = null; // 话题操作提示框

	protected void showItemActions() {
		if (itemActionsDialogView == null) {
			View diaV = LayoutInflater.from(context).inflate(R.layout.item_opt_dialog_box, null);
			itemActionsDialogView = new TransparentDialog(context, diaV);
		} else {
			// An existing dialog is dismissed before it is filled for the new item and shown
			// again.
			itemActionsDialogView.dismiss();
		}

		itemActionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		try {
			String itemTitle = optItemTag.getString("title"); // 话题标题
			((TextView) itemActionsDialogView.findViewById(R.id.itemTitle)).setText(itemTitle);

			LinearLayout editItemBox = (LinearLayout) itemActionsDialogView.findViewById(R.id.editItemBox);
			editItemBox.setTag(optItemTag);
			editItemBox.setOnClickListener(activityListener);
			// The edit entry is wired but hidden, so the dialog offers only delete and cancel.
			editItemBox.setVisibility(View.GONE);

			LinearLayout delItemBox = (LinearLayout) itemActionsDialogView.findViewById(R.id.delItemBox);
			delItemBox.setTag(optItemTag);
			delItemBox.setOnClickListener(activityListener);

			LinearLayout cancelItemBox = (LinearLayout) itemActionsDialogView.findViewById(R.id.cancelItemBox);
			cancelItemBox.setOnClickListener(activityListener);

			itemActionsDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void hideItemActions() {
		if (itemActionsDialogView != null) {
			itemActionsDialogView.cancel();
		}
	}

	private void popupComfirmDialog(final String proId) {
		View diaV = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		// The dialog is built once, but both button listeners are bound again on every call so
		// they capture the current proId.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, diaV);
		}
		// 取消
		TextView delCancelView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				delComfirmDialogView.cancel();
				hideItemActions();
			}
		});

		// 确定
		TextView delConfirmView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				delComfirmDialogView.cancel();
				hideItemActions();
				delItem(proId);
			}
		});

		delComfirmDialogView.show();
	}

	/**
	 * Rewrites the stored id list without id. For a one-character separator such as a comma,
	 * "a,b,c" with id "b" builds ",a,c", and dropping the first character leaves "a,c".
	 */
	public void delItem(String id) {
		String browsedItemsStr = Utils.readFile("browsed_tweet_items.together.ini");
		if (!Utils.isNullOrEmpty(browsedItemsStr)) {
			StringBuffer buf = new StringBuffer();
			String[] itemIdArr = browsedItemsStr.split(LesConst.OBJECT_SP);
			for (String itemId : itemIdArr) {
				if (!itemId.equals(id)) {
					buf.append(LesConst.OBJECT_SP).append(itemId);
				}
			}
			if (buf.length() > 0) {
				buf.deleteCharAt(0);
			}
			Utils.saveFile("browsed_tweet_items.together.ini", buf.toString());
		}
		// The row is removed from the adapter even when the stored file is empty.
		adapter.delView(id);
		adapter.notifyDataSetChanged();
		delComfirmDialogView.cancel();
	}

	/**
	 * Example: first visible 5 with 6 rows on screen gives visibleLastIndex 10.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Index of the last data row; the footer sits one position after it.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		// Loads only when scrolling has stopped on the footer, the total exceeds one page, and no
		// request is running. Example: 10 rows put the footer at index 10, so loadMore(10) asks
		// for rows from offset 10.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex
				&& pageSize < itemCount && !loading) {
			// 加载更多
			loadMore(lastIndex);
			loading = true;
		}
	}

	// 加载更多数据
	public void loadMore(final int start) {
		// The offset start is passed unchanged to pullData; when every row is already loaded, no
		// request is made and loading is cleared.
		if (null != adapter && adapter.getCount() < itemCount) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * Launches a fresh copy of this screen on top of the current one, which is not finished.
	 */
	private void reloadCurrentPage() {
		Intent intent = new Intent(context, MyTweetBrowseHistoryActivity.class);
		startActivity(intent);
	}

	// 用于更新话题某一项(顶)
	@Override
	public void likeItem(String itemId) {
		try {
			new Thread() {
				public void run() {
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("item_id", "" + itemId);
					String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT
							+ "/tweets/like");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					likeItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 用于更新话题某一项（收藏）
	public void favItem(String itemId) {
		try {
			new Thread() {
				public void run() {
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("item_id", "" + itemId);
					String result = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT
							+ "/tweets/addfavorite");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					favItemHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the item array with the same objects, setting favers_count and faved on the object
	 * whose id matches, then hands the array back to the adapter.
	 */
	private void updateFavData(Bundle bundle) {
		try {
			int favCount = Utils.toIntValue(bundle.getString("fav_count"));
			String itemId = bundle.getString("item_id");
			String faved = bundle.getString("faved");

			JSONArray newItemsArr = new JSONArray();
			JSONArray itemsArr = adapter.getItemArr();
			for (int i = 0; i < itemsArr.length(); i++) {
				JSONObject obj = itemsArr.getJSONObject(i);
				String id = obj.getString("id");
				if (id.equals(itemId)) {
					obj.put("favers_count", "" + favCount);
					obj.put("faved", faved);
				}
				newItemsArr.put(obj);
			}
			adapter.setItemArr(newItemsArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pass as updateFavData for likes. Because of the string concatenation, a missing "liked"
	 * value is stored as the text "null".
	 */
	private void updateLikeData(Bundle bundle) {
		try {
			int likeCount = Utils.toIntValue(bundle.getString("like_count"));
			String itemId = bundle.getString("item_id");
			String liked = bundle.getString("liked");

			JSONArray newItemsArr = new JSONArray();
			JSONArray itemsArr = adapter.getItemArr();
			for (int i = 0; i < itemsArr.length(); i++) {
				JSONObject obj = itemsArr.getJSONObject(i);
				String id = obj.getString("id");
				if (id.equals(itemId)) {
					obj.put("likers_count", "" + likeCount);
					obj.put("liked", "" + liked);
				}
				newItemsArr.put(obj);
			}
			adapter.setItemArr(newItemsArr);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载数据线程
	class PullThread extends Thread {
		/**
		 * First load always starts at row 0, and its result goes to respHandler rather than
		 * moreResultsHandler.
		 */
		public void run() {
			Message msg = new Message();
			// 第一次加载，从0行开始加载
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
}
