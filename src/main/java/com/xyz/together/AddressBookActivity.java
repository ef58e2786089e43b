/*
 * Shows the signed-in user's friends as a paged list, with a toolbar, an options popup and a share
 * action. onCreate wires every button to one shared click listener, adds a "load more" footer and
 * starts PullThread, which fetches the first page off the main thread and posts it to respHandler.
 * That handler builds the adapter, or shows an empty or failure message. When scrolling stops on
 * the footer, loadMore fetches the next page from the current row count and moreFriendsHandler
 * appends it. friendCount, hasMore and loading decide whether another page may be requested.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.FriendListSimpleAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.SearchActivity;
import com.xyz.together.user.FriendThumbActivity;
import com.xyz.together.webservice.endpoint.profile.MyFriendsWS;
import com.xyz.utils.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressBookActivity extends ListActivityBase implements OnScrollListener {
	private final Context context = this;
	private PopupWindow settingsWindow;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private TextView addFriendBtnView;
	private ImageView refreshBtnView;
	private ImageView backBtnView;
    private RelativeLayout searchBtnBoxView;
    private RelativeLayout optsBtnBoxView;
    private ListView listViewView;
    private View loadMoreView;

    private Handler respHandler;
    private Handler moreFriendsHandler;
    private FriendListSimpleAdapter adapter;

    /**
     * Adapter position of the last visible item, footer included; onScroll keeps it current and
     * onScrollStateChanged compares it with the footer's position.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    /**
     * Total friend count from the first response; loadMore stops asking once the next begin index
     * reaches it.
     */
    private int friendCount = 0;
    private boolean hasMore = true;
    /**
     * Blocks a second page request while one is in flight; moreFriendsHandler clears it when the
     * page arrives.
     */
    private boolean loading = false;
    
	private LinearLayout homeTabsWrapView;

	/**
	 * Shared by the toolbar buttons and the popup options; it picks the action from the clicked
	 * view's id.
	 */
	private OnClickListener activityListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.addFriendBtn == v.getId()) {
	        	Intent intent = new Intent(AddressBookActivity.this, FriendSearchHintActivity.class);
	        	startActivity(intent);
			} else if(R.id.searchBtnBox == v.getId()) {
	        	Intent intent = new Intent(AddressBookActivity.this, SearchActivity.class);
	        	startActivity(intent);
			} else if (R.id.optsBtnBox == v.getId()) {
				// The popup is inflated on the first tap and reused; options 1, 3 and 4 are routed
				// back to this same listener.
				if (settingsWindow == null) {
					LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.home_popup_opts, null);				
					
					LinearLayout opt1 = (LinearLayout) layout.findViewById(R.id.popupOpt1);
					opt1.setOnClickListener(activityListener);
					
					LinearLayout opt3 = (LinearLayout) layout.findViewById(R.id.popupOpt3);
					opt3.setOnClickListener(activityListener);
					
					LinearLayout opt4 = (LinearLayout) layout.findViewById(R.id.popupOpt4);
					opt4.setOnClickListener(activityListener);
					
					settingsWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// On Android, a PopupWindow with a background drawable and outside-touchable
					// set closes when the user taps outside it.
					settingsWindow.setBackgroundDrawable(new BitmapDrawable());
					settingsWindow.setFocusable(true);
					settingsWindow.setOutsideTouchable(true);
				}
				// The x offset of -160 pixels moves the popup left of the anchor's left edge so it
				// stays under the options button.
				settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
				settingsWindow.update();
			} else if (R.id.popupOpt1 == v.getId()) {
				settingsWindow.dismiss();
				Drawable picDrawable = getResources().getDrawable(R.drawable.app_android);
				shareTo(picDrawable);
			} else if (R.id.popupOpt2 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(AddressBookActivity.this, FriendSearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.popupOpt3 == v.getId()) {
				settingsWindow.dismiss();
				// Adding a product needs a logged-in user; otherwise the inherited login popup is
				// shown.
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(AddressBookActivity.this, AddProductActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.popupOpt4 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(AddressBookActivity.this, FeedbackActivity.class);
				startActivity(intent);
			} else if(R.id.refreshBtn == v.getId()) {
	        	// Refresh starts a fresh instance of this screen, which runs the whole first-page
	        	// load again.
	        	Intent intent = new Intent(AddressBookActivity.this, AddressBookActivity.class);
	        	startActivity(intent);
			}
		}
	};
	
	/**
	 * Builds one message with the app name and download URL, and puts it in the subject, the text,
	 * the SMS body and a custom extra so that different targets can pick it up. It then writes the
	 * icon as a PNG file and attaches it. If the conversion or the file write throws, the error is
	 * printed and no chooser opens.
	 */
	private void shareTo(Drawable iconDrawable) {
		String message = "立即扫描二维码或点击链接下载" + getResources().getString(R.string.app_name) 
				+ "客户端：" + LesConst.WEBSITE_ROOT + "apps/Together.apk";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, message);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra("sms_body", message);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", message);
		intent.setType("image/*");
		
		try {
			Bitmap iconBitmap = ImageUtil.drawableToBitmap(iconDrawable);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality value of 0 here.
			iconBitmap.compress(CompressFormat.PNG, 0, stream);
			byte[] streamBytes = stream.toByteArray();
			File file = createImageFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(streamBytes);
			fos.close();
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			
			startActivity(Intent.createChooser(intent, "分享" + getResources().getString(R.string.app_name) + "到社交媒体"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    private OnItemClickListener circleItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The row's tag must hold the friend's user id; a row without a tag throws here.
        	String uid = view.getTag().toString();
        	Bundle data = new Bundle();
        	data.putString("user_id", uid);
        	Intent intent = new Intent(AddressBookActivity.this, FriendThumbActivity.class);
        	intent.putExtras(data);
        	startActivity(intent);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_book);
        
        // initialize components
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
        
        searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);
        
        optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
        optsBtnBoxView.setOnClickListener(activityListener);
        
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        
        addFriendBtnView = (TextView) findViewById(R.id.addFriendBtn);
        addFriendBtnView.setOnClickListener(activityListener);
        
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        listViewView = this.getListView();
        listViewView.setSelector(R.drawable.transparent_bg);
        listViewView.setOnItemClickListener(circleItemClickListener);
        
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        // The footer is not selectable and sits one position after the last adapter row, which
        // onScrollStateChanged relies on. Older Android versions need footers added before
        // setListAdapter.
        listViewView.addFooterView(loadMoreView, null, false);
        listViewView.setOnScrollListener(this);
        
		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
		this.inflateBottomNavBar(2, homeTabsWrapView);
		
		// Handles the first page on the main thread after PullThread finishes.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int what = msg.what;
					Bundle data = msg.getData();
					if (what == LesConst.YES) {
						// A missing or non-numeric count becomes 0, so loadMore will never fetch
						// another page.
						friendCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT), 0);
						String resultList = data.getString(AppConst.RESULT_LIST);
						// An empty result still falls through to build an empty adapter, so the
						// footer-based scroll logic has an adapter to count.
						if (Utils.isNullOrEmpty(resultList)) {
							loadFailedTextView.setText("你的通讯录是空的");
							loadFailedBoxView.setVisibility(View.VISIBLE);
							addFriendBtnView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
						}

						initAdapter(resultList);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		new PullThread().start();
		
		// Clears loading and hides the footer before handling the data, so a failed page still
		// lets the next scroll retry.
		moreFriendsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int what = msg.what;
					Bundle data = msg.getData();
					if (what == LesConst.YES) {
						String resultList = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listFriends(resultList);
							adapter.notifyDataSetChanged();
							// Keeps the view near where the user was; for example, with
							// visibleLastIndex 19 and 8 visible items, the first visible row was
							// 12 and position 13 is selected.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}
				} catch (Exception e) {
					Toast.makeText(AddressBookActivity.this, 
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	// pull data from server
	private void pullData(Message msg, int beginIdx) {
		try {
			MyFriendsWS ws = new MyFriendsWS();
			// Asks for DEFAULT_LIST_SIZE friends starting at beginIdx; MsgWrapper fills msg from
			// the response. If this throws, msg stays as created and the caller still sends it.
			String result = ws.request(context, beginIdx, LesConst.DEFAULT_LIST_SIZE);
			MsgWrapper.wrap(result, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void initAdapter(String data) {
		// A null page gives the adapter a null array; an empty or malformed string gives it an
		// empty one through rows.
		String[] listData = data != null? rows(data) : null;
		adapter = new FriendListSimpleAdapter(context, listData);
		adapter.addViews();
	}
	
	/**
	 * The friends of a /ws/my_friends page (a JSON array of {id, name, photo}, as MyFriendsActivity
	 * reads it) as the adapter's rows: id, encoded name, photo path.
	 */
	private static String[] rows(String data) {
		// Any parse failure drops the whole page and returns an empty array. Photo URLs lose the
		// site root, so WEBSITE_ROOT + "img/a.jpg" becomes "img/a.jpg".
		try {
			JSONArray friends = new JSONArray(data);
			String[] rows = new String[friends.length()];
			for (int i = 0; i < rows.length; i++) {
				JSONObject friend = friends.getJSONObject(i);
				rows[i] = friend.getString("id") + LesConst.VALUE_SP + Utils.encodeUTF8(friend.getString("name"))
						+ LesConst.VALUE_SP + friend.getString("photo").replace(LesConst.WEBSITE_ROOT, "");
			}
			return rows;
		} catch (Exception e) {
			return new String[0];
		}
	}

	private void listFriends(String data) {
		String[] newList = rows(data);
		adapter.addViews(newList);
		
		// A short page marks the end; for example, with a page size of 20, a page of 7 rows stops
		// further requests.
		if (newList.length < LesConst.DEFAULT_LIST_SIZE) {
			hasMore = false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 20 rows at positions 0–19 the footer is at 20, and 20 is also the begin index of
		// the next page.
		int itemsLastIndex = adapter.getCount() - 1 + 1; // include the 'Load more' view item
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == itemsLastIndex && !loading) {
			loadMore(itemsLastIndex);
			loading = true;
		}
	}
	
	public void loadMore(final int beginIdx) {
		// Fetches only while rows remain by the reported total and the last page was full; for
		// example, with friendCount 45 and 40 rows loaded, it fetches from 40.
		if (beginIdx < friendCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			// The request runs off the main thread, and the handler brings the result back to the
			// UI thread.
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, beginIdx);
					moreFriendsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}
    
    /**
     * Loads the first page, starting at index 0, and hands it to respHandler.
     */
    class PullThread extends Thread {
    	public void run() {
    		Message msg = new Message();
    		pullData(msg, 0);
    		respHandler.sendMessage(msg);
    	}
    }
}
