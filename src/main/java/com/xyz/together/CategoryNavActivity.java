/*
 * Builds the category navigation page: a collapsible tree of all categories plus slots for ads and
 * a flipping row of top products. onCreate wires the views and handlers, then PullThread fetches
 * the navcategories list and respHandler renders it through genNavCatViews into allCatListView.
 * Each ad or promotion loader performs its request on the calling thread, wraps the reply in a
 * Message and posts it to its own handler, which parses the result list and adds views to the
 * matching container. A single click listener serves back, banner, search, category selection,
 * subtree toggling and reload.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.adapter.AdsProductListAdapter;
import com.xyz.adapter.BchainAdsProductListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.tweet.SearchActivity;
import com.xyz.together.tweet.SearchHintActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.ads.LoadAdsWS;
import com.xyz.together.webservice.endpoint.ads.LoadBchainAdsWS;
import com.xyz.together.webservice.endpoint.product.ShowTopItemsWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品分类导航页
 */
public class CategoryNavActivity extends ActivityBase {
	private final Context context = this;

	/**
	 * Forwarded to search and reload so later screens keep the same content type; onCreate
	 * overwrites it with null when the launching intent has no content_type extra, since
	 * getStringExtra returns null then.
	 */
	private String contentType = "";// 内容类型

	private TextView pageTitleView;// 页面标题
	private ImageView backBtnView;// 返回按钮

	private RelativeLayout searchBtnBoxView;// 搜索框

	private LinearLayout resultListLoadingBoxView;// 列表加载提示框
	private LinearLayout loadFailedBoxView;// 加载失败提示框
	private TextView loadFailedTextView;// 加载失败提示语句
	private ImageView refreshBtnView;// 重新加载按钮

	private LinearLayout allCatListView;// 所有分类列表容器视图
	private ViewFlipper resultsBox4TopView;// 热销产品容器视图
	private TextView topItemsTitleView;// 热销推荐文本
	private ImageView bannerAd1View;// 广告图
	private LinearLayout bchainAdResultsBoxView;// 通证广告容器视图

	private LinearLayout middleAdResultsBoxView;// 中部广告视图
	private Handler respHandler, promotionsHandler, digitchanAdsHandler, bchainAdsHandler;

	private View.OnClickListener activityListener = new View.OnClickListener() {// 点击事件响应
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.bannerAd1 == view.getId()) {
				Intent intent = new Intent(context, AboutShopActivity.class);
				startActivity(intent);
			} else if (R.id.searchBtnBox == view.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("content_type", contentType);
				Intent intent = new Intent(context, SearchHintActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.optTxt == view.getId()) {
				try {
					// Category label views carry their JSON object as the tag; a missing id yields
					// a null cat_id, and a JSONException is logged and nothing is opened.
					JSONObject catObj = (JSONObject) view.getTag();
					String catId = Utils.toStringValue(catObj.getString("id"), null);
					String catName = Utils.toStringValue(catObj.getString("name"), "");
					Bundle bundle = new Bundle();
					bundle.putString("cat_id", catId);
					bundle.putString("cat_name", catName);
					bundle.putString("content_type", contentType);
					bundle.putString("l", "" + LesConst.COMMON_PAGE_SIZE);
					Intent intent = new Intent(context, SearchActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (R.id.goTo == view.getId()) {
				// The tag holds this button's expand state, and childrenBox is found by searching
				// from the view three parents above the button. Example: tag ON hides the
				// children, stores OFF and shows more_unfold; any other value, including no tag
				// yet since equalsIgnoreCase(null) is false, shows them, stores ON and shows less.
				String status = (String) view.getTag();
				View childrenBox = ((View) view.getParent().getParent().getParent())
						.findViewById(R.id.childrenBox);
				ImageView unfoldBtn = null;
				if (AppConst.ON.equalsIgnoreCase(status)) {
					childrenBox.setVisibility(View.GONE);
					view.setTag(AppConst.OFF);
					unfoldBtn = (ImageView) view;
					unfoldBtn.setImageResource(R.drawable.more_unfold);
				} else {
					childrenBox.setVisibility(View.VISIBLE);
					view.setTag(AppConst.ON);
					unfoldBtn = (ImageView) view;
					unfoldBtn.setImageResource(R.drawable.less);
				}
			} else if (R.id.refreshBtn == view.getId()) {
				reloadPage();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cat_nav);
		Intent intent = getIntent();
		if (intent != null) {
			contentType = intent.getStringExtra("content_type");
		}
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
		bannerAd1View = (ImageView) this.findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(activityListener);
		bchainAdResultsBoxView = (LinearLayout) this.findViewById(R.id.bchainAdResultsBox);
		resultListLoadingBoxView = (LinearLayout) this.findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		resultsBox4TopView = (ViewFlipper) this.findViewById(R.id.resultsBox4Top);
		allCatListView = (LinearLayout) findViewById(R.id.allCatList);
		middleAdResultsBoxView = (LinearLayout) findViewById(R.id.middleAdResultsBox);
		searchBtnBoxView = (RelativeLayout) this.findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					resultListLoadingBoxView.setVisibility(View.GONE);
					int opFlag = msg.what;
					Bundle respData = msg.getData();
					// Only respHandler hides the loading box; the ad and promotion handlers leave
					// it alone. A non-empty list adds the tree, an empty one shows the empty-data
					// message, a failure flag shows the connection message, and any exception
					// while rendering shows the unloaded message.
					if (opFlag == LesConst.YES) {
						String respStr = respData.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(respStr)) {
							displayAllCats(respStr);
						}
						if (Utils.isNullOrEmpty(respStr)) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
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
		digitchanAdsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int opFlag = msg.what;
					Bundle respData = msg.getData();
					if (opFlag == LesConst.YES) {
						parsedigitchanAds(respData);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		bchainAdsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int opFlag = msg.what;
					Bundle respData = msg.getData();
					if (opFlag == LesConst.YES) {
						parseBchainAds(respData);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Unlike the two ad handlers, failures here are dropped with no toast, so the promotions
		// row simply never appears.
		promotionsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int opFlag = msg.what;
					Bundle respData = msg.getData();
					if (opFlag == LesConst.YES) {
						parseAppPromotionss(respData);
					}
				} catch (Exception e) {}
			}
		};
		// Started last, after every handler is assigned, so respHandler exists when the thread
		// posts.
		PullThread pt = new PullThread();
		pt.start();
	}

	/**
	 * 拉数据线程
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			// The message is posted even if pullData caught an exception, leaving the outcome to
			// the message's what value.
			respHandler.sendMessage(msg);
		}
	}

	private void pullData(Message msg) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// Only the app id is sent here, unlike the category list screen, which also sends
			// cat_id and an offset.
			params.put("mode", "" + AppConst.APP_ID);
			RequestWS request = new RequestWS();
			String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/navcategories";
			String respStr = request.request(context, params, serviceUrl);
			MsgWrapper.wrap(respStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void displayAllCats(String catsJsonStr) {
		if (Utils.isNullOrEmpty(catsJsonStr)) {
			return;
		}
		// The container is shown before parsing, so malformed JSON leaves it visible but empty;
		// activityListener is passed along, and it is the listener that handles the optTxt and
		// goTo ids.
		allCatListView.setVisibility(View.VISIBLE);
		try {
			JSONArray catArr = new JSONArray(catsJsonStr);
			List<View> catViews = genNavCatViews(catArr, null, activityListener);
			if (catViews != null && catViews.size() > 0) {
				for (View catView : catViews) {
					allCatListView.addView(catView);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void reloadPage() {
		// Starts a new instance with the same content_type, so the category list is fetched again
		// from scratch.
		Intent intent = new Intent(context, CategoryNavActivity.class);
		intent.putExtra("content_type", contentType);
		startActivity(intent);
	}

	/**
	 * 数码链接广告
	 */
	protected void loaddigitchanAds(int channelId) {
		try {
			// channelId and the third argument go straight to the web service; the reply reaches
			// digitchanAdsHandler whatever its outcome, but an exception before sendMessage means
			// nothing is posted.
			String respStr = (new LoadAdsWS()).request(context, channelId, 2);
			Message msg = new Message();
			MsgWrapper.wrap(respStr, msg);
			digitchanAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 区块链接广告
	 */
	protected void loadBchainAds() {
		try {
			// Same pattern as loaddigitchanAds, with bchainAdsHandler receiving the wrapped reply.
			String respStr = new LoadBchainAdsWS().request(context, 3);
			Message msg = new Message();
			MsgWrapper.wrap(respStr, msg);
			bchainAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 应用热销产品
	 */
	protected void loadAppPromotions() {
		try {
			// Asks for LesConst.TOP_5 items with both other arguments left null.
			String respStr = (new ShowTopItemsWS()).request(context, null, null, LesConst.TOP_5);
			Message msg = new Message();
			MsgWrapper.wrap(respStr, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parsedigitchanAds(Bundle respData) {
		String resultListStr = respData.getString("rl");
		// Only the first view built from the list is added, so one ad shows however many the reply
		// holds; an empty or absent list adds nothing.
		if (!Utils.isNullOrEmpty(resultListStr)) {
			try {
				JSONArray itemArr = new JSONArray(resultListStr);
				AdsProductListAdapter adapter = new AdsProductListAdapter(context, itemArr, null);
				adapter.addViews();
				List<View> listItems = adapter.getItems();
				if (listItems != null && listItems.size() > 0) {
					int i = 0;
					if (listItems.size() > 0) {
						View listItem = listItems.get(i);
						middleAdResultsBoxView.addView(listItem);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void parseBchainAds(Bundle respData) {
		String resultListStr = respData.getString("rl");
		// Mirrors parsedigitchanAds: only the first built view goes into bchainAdResultsBoxView.
		if (!Utils.isNullOrEmpty(resultListStr)) {
			try {
				JSONArray itemArr = new JSONArray(resultListStr);
				BchainAdsProductListAdapter adapter = new BchainAdsProductListAdapter(context, itemArr);
				adapter.addViews();
				List<View> listItems = adapter.getItems();
				if (listItems != null && listItems.size() > 0) {
					int i = 0;
					if (listItems.size() > 0) {
						View listItem = listItems.get(i);
						bchainAdResultsBoxView.addView(listItem);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void parseAppPromotionss(Bundle respData) {
		String resultListStr = respData.getString("rl");
		if (!Utils.isNullOrEmpty(resultListStr)) {
			try {
				JSONArray itemArr = new JSONArray(resultListStr);
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, itemArr, false, true);
				adapter.addViews();
				List<View> listItems = adapter.getItems();
				if (listItems != null && listItems.size() > 0) {
					// Every built view becomes one page of the ViewFlipper, in list order.
					for (int i = 0; i < listItems.size(); ++i) {
						View listItem = listItems.get(i);
						resultsBox4TopView.addView(listItem);
					}
				}
				// Flipping starts only when the JSON array has at least one entry; the count comes
				// from the array, not from the views built.
				int promotionsCount = itemArr.length();
				if (promotionsCount > 0) {
					resultsBox4TopView.setVisibility(View.VISIBLE);
					resultsBox4TopView.startFlipping();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
