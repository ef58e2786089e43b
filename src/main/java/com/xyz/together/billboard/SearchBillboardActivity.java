/*
 * Shows billboard search results for the keyword, sort, tag and category id read from the
 * launching intent, fetching them from SearchItemsWS on background threads and handing each
 * response to a main-thread Handler. The first page comes from PullThread into respHandler, which
 * either fills a fresh adapter through readInitialResults or shows the failure box. Later pages
 * are requested by the scroll listener through loadMore and appended by moreResultsHandler. The
 * loading, hasMore and itemCount fields gate paging, so a scroll does not start another page
 * request while one is pending, and requests stop once the server's total or a short page is
 * reached. Clicking search or refresh starts a new instance of this same activity with the current
 * criteria rather than reloading in place.
 */
package com.xyz.together.billboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonRowBillboardListAdapter;
import com.xyz.adapter.holder.RowBillboardListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.billboard.SearchItemsWS;
import com.xyz.utils.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索
 **/
public class SearchBillboardActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	
	/**
	 * Held so anonymous listeners and threads can pass the activity wherever a Context is
	 * required.
	 */
	private final Context context = this;
	
	private JsonRowBillboardListAdapter adapter;
	private View loadMoreView;
	/**
	 * Total result count reported by the server in the first response; loadMore stops once the
	 * requested offset reaches it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared when a page returns fewer than LesConst.TOP_20 rows and never set back to true in
	 * this instance, since a new search starts a new activity.
	 */
	private boolean hasMore = true;
	/**
	 * True while a page request is in flight; cleared by moreResultsHandler when the page arrives,
	 * or by loadMore itself when no request is made.
	 */
	private boolean loading = false;
	/**
	 * Adapter position of the last visible row, updated by onScroll and compared with the adapter
	 * count to detect that the footer is in view.
	 */
	private int visibleLastIndex = 0;  
    private int visibleItemCount;      
	private String keyword; //关键词
	private String sort; //排序
	private String tag; //类别名称
	private String catId; //类别id
	private ImageView backBtnView;
	private RelativeLayout searchBoxView;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	private TextView searchTextBtnView;
	private ImageView createNewBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private TextView postItemView;
	
	private Handler respHandler;
	private Handler moreResultsHandler;
	
	/**
	 * Shared click handler for toolbar buttons and for row subviews, since it is also handed to
	 * the adapter; it branches on the view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){ //返回
				back();
			} else if(R.id.searchBtnBox == v.getId() //搜索
					|| R.id.searchTextBtn == v.getId()
					|| R.id.refreshBtn == v.getId()){ 
				// A new search relaunches this activity with the typed keyword plus the current
				// category, tag and sort, so the list and paging state start empty; empty values
				// are left out, so the new instance reads them as null.
				String k = searchInpView.getText().toString().trim();
				Bundle bundle = new Bundle();
				if(!Utils.isNullOrEmpty(k)) bundle.putString("k", k);
				if(!Utils.isNullOrEmpty(catId)) bundle.putString("cat_id", catId);
				if(!Utils.isNullOrEmpty(tag)) bundle.putString("tag", tag);
				if(sort != null) bundle.putString("sort", sort);
				bundle.putString("l", pageSize + "");
				Intent intent = new Intent(SearchBillboardActivity.this, SearchBillboardActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.adderPhoto == v.getId() //用户资料
					|| R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()){
				// Avatar and poster-name views are expected to carry the poster's user id as their
				// tag.
				String userId = v.getTag().toString();
				viewUserItem(userId);
			} else if(R.id.rowBillboardItem == v.getId()){ //查看项目
				// A row's tag may be either the view holder or the JSON item itself; the holder is
				// unwrapped to its itemObj so both lead to the same lookup.
				Object obj = v.getTag();
				if(obj instanceof RowBillboardListHolder){
					obj = ((RowBillboardListHolder) obj).itemObj;
				}
				if(obj instanceof JSONObject){
					try {
						JSONObject item = (JSONObject) obj;
						// relative_item_type picks the target screen; types other than product or
						// shop do nothing, and a missing key throws into the empty catch, so the
						// click is ignored.
						String type = item.getString("relative_item_type");
						String itemId = item.getString("relative_item_id");
						if(AppConst.INTERACTION_PRODUCT.equals(type)){ //商品
							Bundle bundle = new Bundle();
							bundle.putString("pro_id", itemId);
							Intent intent = new Intent(SearchBillboardActivity.this, ProductActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} else if(AppConst.INTERACTION_SHOP.equals(type)){ //店铺
							Bundle bundle = new Bundle();
							bundle.putString("biz_id", itemId);
							Intent intent = new Intent(SearchBillboardActivity.this, ShopActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					} catch(Exception e){
					}
				}
			} else if(R.id.createNewBtn == v.getId() //发布项目
					|| R.id.postItem == v.getId()){
				Intent intent = new Intent(SearchBillboardActivity.this, PickItemTypeActivity.class);
				startActivity(intent);
			}
		}
		
	};
	
	/**
	 * Same routing as the rowBillboardItem branch above, used when the ListView reports a
	 * whole-row click.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object obj = view.getTag();
			if(obj instanceof RowBillboardListHolder){
				obj = ((RowBillboardListHolder) obj).itemObj;
			}
			if(obj instanceof JSONObject){
				try {
					JSONObject item = (JSONObject) obj;
					String type = item.getString("relative_item_type");
					String itemId = item.getString("relative_item_id");
					if(AppConst.INTERACTION_PRODUCT.equals(type)){ //商品
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", itemId);
						Intent intent = new Intent(SearchBillboardActivity.this, ProductActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else if(AppConst.INTERACTION_SHOP.equals(type)){ //店铺
						Bundle bundle = new Bundle();
						bundle.putString("biz_id", itemId);
						Intent intent = new Intent(SearchBillboardActivity.this, ShopActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch (Exception e) {
				}
			}
		}
		
	};
	
	/**
	 * 分享项目到第三方
	 */
	private void shareTo(Drawable bmp) {
		// The same text goes into subject, body and sms_body so that each kind of share target
		// receives it.
		String subject = "立即扫描二维码或点击链接下载" + getResources().getString(R.string.app_name) + "客户端：" + LesConst.WEBSITE_ROOT + "download/app/android/Together.apk";
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
		sendIntent.putExtra("sms_body", subject);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.putExtra("Kdescription", subject);
		//分享图片
		sendIntent.setType("image/*");
		try {
			Bitmap bitmap = ImageUtil.drawableToBitmap(bmp);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 0 does not reduce the image.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] bt = baos.toByteArray();
			// The bitmap is written to a file so it can be attached as EXTRA_STREAM through a file
			// Uri.
			File file = createImageFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bt);
			fos.close();
			Uri uri = Uri.fromFile(file);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(sendIntent, "分享" + getResources().getString(R.string.app_name) + "到社交媒体"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billboard_search);
		//获取搜索条件
		Intent intent = getIntent();
		// Each criterion may be null; pullData and the search button both skip null or empty ones.
		if(intent != null){
			keyword = intent.getStringExtra("k");
			sort = intent.getStringExtra("sort");
			tag = intent.getStringExtra("tag");
			catId = intent.getStringExtra("cat_id");
		}
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		searchInpView.setFocusableInTouchMode(true);
		if(!Utils.isNullOrEmpty(keyword)){ //显示关键词
			searchInpView.setText(keyword);
		}
		searchTextBtnView = (TextView) findViewById(R.id.searchTextBtn);
		searchTextBtnView.setOnClickListener(activityListener);
		createNewBtnView = (ImageView) findViewById(R.id.createNewBtn);
		createNewBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		postItemView = (TextView) findViewById(R.id.postItem);
		postItemView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		// The footer row with a spinning image marks where the next page loads; its position
		// equals the adapter count, which onScrollStateChanged relies on.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(anim);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		//加载数据(首次)
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try{
					// The loading box is hidden and the search box shown whatever the outcome, so
					// the user can retry.
					dataLoadingBoxView.setVisibility(View.GONE);
					searchBoxView.setVisibility(View.VISIBLE);
					int what = msg.what;
					Bundle data = msg.getData();
					// msg.what equal to LesConst.YES is treated as success; any other value shows
					// the connection-unavailable text, and an exception while reading shows
					// data_unloaded instead.
					if(LesConst.YES == what){
						readInitialResults(data);
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e){
					loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}

		};
		//加载更多(翻页)
		moreResultsHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try{
					loadMoreView.setVisibility(View.GONE);
					// Cleared first so a later scroll can request another page even if this one
					// failed.
					loading = false;
					int what = msg.what;
					Bundle data = msg.getData();
					if(LesConst.YES == what){
						String resultList = data.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(resultList)){
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							// Scrolls back near where the user was; e.g. with visibleLastIndex 20
							// and 8 rows visible, the selection goes to row 14.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(SearchBillboardActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e){
					Toast.makeText(SearchBillboardActivity.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}

		};
		//点赞项目
		likeItemHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try{
					int what = msg.what;
					Bundle data = msg.getData();
					if(LesConst.YES == what){
						//什么也不用做
						String itemId = data.getString("item_id"); //项目id
						String likeCount = data.getString("like_count"); //点赞次数
						int liked = Utils.toIntValue(data.getString("liked"), 0); //0：未点赞，1：已点赞
					} else {
						Toast.makeText(SearchBillboardActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e){
					Toast.makeText(SearchBillboardActivity.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}

		};
		(new PullThread()).start(); //加载数据(首次)
	}
	
	/**
	 * 加载数据	
	 */
	private void pullData(Message msg, int offset){
		// Builds parameters only from non-empty criteria and asks for LesConst.TOP_20 rows from
		// offset; the response is packed into msg for the caller to post, and on an exception msg
		// is left as created.
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			if(!Utils.isNullOrEmpty(keyword)) parameters.put("keyword", keyword);
			if(!Utils.isNullOrEmpty(catId)) parameters.put("cat_id", catId);
			if(!Utils.isNullOrEmpty(tag)) parameters.put("tag", tag);
			if(!Utils.isNullOrEmpty(sort)) parameters.put("sort", sort);
			MsgWrapper.wrap(new SearchItemsWS().request(context, parameters, offset, LesConst.TOP_20), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//加载数据(首次)
	private void readInitialResults(Bundle data){
		// The total count from the first page bounds all later offsets in loadMore.
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		//清除已有的列表数据
		if(adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		String resultList = data.getString(AppConst.RESULT_LIST);
		// A present but empty list still goes to listResults, where an empty array ends in the
		// no-results box.
		if(resultList != null){ //有数据
			refreshBtnView.setImageResource(R.drawable.refresh1);
			refreshBtnView.setVisibility(View.GONE);
			listResults(resultList);
		} else { //无数据
			showNoResults();
		}
	}
	
	/**
	 * Reuses the failure box with the warn icon and a prompt text, leaving refresh visible so the
	 * user can search again.
	 */
	private void showNoResults(){
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		loadFailedTextView.setText(getResources().getString(R.string.promote_product_biz_in_here));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}
	
	private void hideNoResults(){
		refreshBtnView.setImageResource(R.drawable.refresh1);
		loadFailedBoxView.setVisibility(View.GONE);
	}
	
	/**
	 * 显示查询结果
	 */
	private void listResults(String resultList){
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		// On a first load, initAdapter leaves adapter null when the list is empty or cannot be
		// parsed, so the else branch below shows the no-results box.
		initAdapter(resultList);
		setListAdapter(adapter);
		if(adapter != null) adapter.notifyDataSetChanged();
		else showNoResults();
	}
	
	private void initAdapter(String resultList){
		if(Utils.isNullOrEmpty(resultList)) return;
		try {
			JSONArray data = new JSONArray(resultList);
			if(data.length() == 0){ //无数据
				showNoResults();
				return;
			}
			hideNoResults();
			// Both this listener and the base class's rootActivityListener go to the adapter, so
			// clicks on row subviews come back to this activity.
			adapter = new JsonRowBillboardListAdapter(context, R.layout.list_billboard_row_box, data, activityListener, rootActivityListener);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 翻页
	 */
	private void listMoreItems(String resultList){
		try {
			// Appends the new rows; a page shorter than TOP_20 means the server has nothing
			// further, e.g. 7 rows returned sets hasMore to false.
			JSONArray jsonData = new JSONArray(resultList);
			adapter.appendViews(jsonData);
			adapter.notifyDataSetChanged();
			if(jsonData.length() < LesConst.TOP_20){ //没有更多数据
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Loop.prepare gives the request a Looper; it is quit once the first request is sent, so the thread ends.
	 */
	class PullThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			Message msg = new Message();
			pullData(msg, 0);
			// respHandler was created on the main thread, so its handleMessage runs there and can
			// touch views.
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}

	}
	
	//滚动翻页
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;  
    	// Index of the last row in view; with first row 12 and 9 rows visible it is 20.
    	visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits at index count, one past the last data row, so loading starts only when
		// scrolling stops with the footer as the last visible item.
		int count = adapter.getCount(); //底部加载视图的位置
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == count && !loading) { 
			loadMore(count);
			loading = true;
		}
	}
	
	//加载数据(翻页)
	public void loadMore(final int start) {
		// start is the current adapter count, used as the server offset; requests stop once it
		// reaches itemCount or a short page has cleared hasMore.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					// Posting through moreResultsHandler moves the append onto the main thread.
					moreResultsHandler.sendMessage(msg);
				};
			}.start();
		} else {
			loading = false;
		}
	}
	
	//查看用户基本资料
	private void viewUserItem(String userId){
		Bundle bundle = new Bundle();
		bundle.putString("user_id", userId);
		Intent intent = new Intent(context, UserHomeActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	//回复项目留言
	private void replyItem(String itemId){
		// Opens ItemActivity for the item, with target set to reply.
		Bundle bundle = new Bundle();
		bundle.putString("item_id", itemId);
		bundle.putString("target", "reply");
		Intent intent = new Intent(context, ItemActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
}
