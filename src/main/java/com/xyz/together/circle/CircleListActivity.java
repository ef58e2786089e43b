/*
 * Shows a paged, filterable list of circles loaded from the web service, with tabs, a keyword
 * search and join requests. Each request runs on its own background Thread, which fills a Message
 * through MsgWrapper.wrap and posts it to one of the handlers built in onCreate; those handlers
 * then update the views and the adapter. pullData reads the shared filter fields, so a tab or
 * search click must set them before it starts a PullTabThread. Paging depends on onScroll and
 * onScrollStateChanged tracking the visible rows, and on the hasMore, loading and itemCount fields
 * that loadMore and moreCirclesHandler update.
 */
package com.xyz.together.circle;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.PrivateCircleBrowseAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.circle.CreateCircleActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleListActivity extends ListActivityBase implements AbsListView.OnScrollListener
{
	/**
	 * Captured once so the anonymous listeners and background threads can reach the activity as a
	 * Context without qualifying this.
	 */
	private final Context context = this;
	private RelativeLayout backBtnBoxView;
	private LinearLayout commonSearchIconBoxView;
	private EditText searchInpView;
	private LinearLayout postNewBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout tabsInnerBoxView;
	private TextView squareTabView;
	private TextView studyRoomTabView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private TextView browseAllView;
	public Dialog progressDialog;
	private LinearLayout resultListBoxView;
	private ListView listViewView;
	private LinearLayout resultsEmptyBoxView;
	private View loadMoreView;
	private PrivateCircleBrowseAdapter adapter;
	/**
	 * Adapter position of the last visible row, updated by onScroll; when it reaches the footer's
	 * position, loadMore is triggered.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Paging guards: hasMore turns false once a page comes back short, loading blocks overlapping
	 * loadMore calls, and itemCount holds the total reported by the server.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	private int itemCount = 0;
	/**
	 * Request filters read by pullData on a background thread; each click handler sets them before
	 * starting a fetch.
	 */
	private String keyword = "";
	private String filterByCat = "";
	private String filterByNearby = "";
	private String filterType = "";
	Map<String, String> subscribeMap = new HashMap<String, String>();// circles already applied for; key and value are both the circle id
	private Handler respHandler;
	private Handler catsRespHandler;
	private Handler tabRespHandler;
	private Handler moreCirclesHandler;
	private Handler joinCircleHandler;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_list);
		getIntent();
		// back btn
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(this.activityListener);
		// search on top
		commonSearchIconBoxView = (LinearLayout) findViewById(R.id.commonSearchIconBox);
		commonSearchIconBoxView.setOnClickListener(this.activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		// create new circle
		postNewBoxView = (LinearLayout) findViewById(R.id.postNewBox);
		postNewBoxView.setOnClickListener(this.activityListener);
		// loading data
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		// tabs
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);
		squareTabView = (TextView) findViewById(R.id.squareTab);
		squareTabView.setOnClickListener(this.activityListener);
		// init style
		squareTabView.setTextColor(this.getResources().getColor(R.color.app_color));
		squareTabView.getPaint().setFakeBoldText(true);
		studyRoomTabView = (TextView) findViewById(R.id.studyRoomTab);
		studyRoomTabView.setOnClickListener(this.activityListener);
		// load failed
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(this.activityListener);
		// browse all
		browseAllView = (TextView) findViewById(R.id.browseAll);
		browseAllView.setOnClickListener(this.activityListener);
		// list box
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = this.getListView();
		listViewView.setSelector(R.drawable.transparent_bg);
		listViewView.setOnItemClickListener(itemClickListener);
		// The footer is added before any adapter is set, because older platform versions only
		// accept footer views added before setListAdapter.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);
		// pull data
		this.respHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// The loading box is hidden in every branch, including failure, so the spinner
					// never stays on screen.
					dataLoadingBoxView.setVisibility(View.GONE);
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES)
					{
						// A missing or unparsable count falls back to 0, and loadMore then refuses
						// to fetch further pages because start is never below 0.
						itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT), 0);
						String resultArr = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(resultArr))
						{
							resultsEmptyBoxView.setVisibility(View.VISIBLE);
						}
						initAdapter(resultArr);
						CircleListActivity.this.setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
					else
					{
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// Started only after respHandler is assigned, since PullThread posts its result to that
		// handler.
		PullThread pd = this.new PullThread();
		pd.start();
		catsRespHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES)
					{
						String arrsrc = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(arrsrc))
							return;
						// remove existing category tabs
						List<View> subViews = new ArrayList<View>();
						// Child views are collected first and removed afterwards, because removing
						// by index while iterating would shift the later indices and skip tabs;
						// the subscribe, recommend and nearby tabs are kept.
						int tabCnt = CircleListActivity.this.tabsInnerBoxView.getChildCount();
						for (int i = 0; i < tabCnt; i++)
						{
							if (CircleListActivity.this.tabsInnerBoxView.getChildAt(i) == null)
								continue;
							if (CircleListActivity.this.tabsInnerBoxView.getChildAt(i).getId() != R.id.subscribeTab
									&& CircleListActivity.this.tabsInnerBoxView.getChildAt(i).getId() != R.id.recommendTab
									&& CircleListActivity.this.tabsInnerBoxView.getChildAt(i).getId() != R.id.nearbyTab)
								subViews.add(CircleListActivity.this.tabsInnerBoxView.getChildAt(i));
						}
						if (subViews.size() > 0)
							for (int i = 0; i < subViews.size(); i++)
							{
								CircleListActivity.this.tabsInnerBoxView.removeView(subViews.get(i));
							}
						JSONArray arrobj = new JSONArray(arrsrc);
						JSONArray arrTmp = new JSONArray();
						// filterModeCats copies the categories to show into arrTmp, and only those
						// become tabs.
						Utils.filterModeCats(arrobj, arrTmp, null);
						if (arrTmp.length() > 0)
						{
							for (int i = 0; i < arrTmp.length(); i++)
							{
								try
								{
									JSONObject tmpObj = (JSONObject) arrTmp.get(i);
									String name = Utils.toStringValue(tmpObj.getString("name"), null);
									// Each category tab stores its id as a String tag; entries
									// missing a name or id are skipped, and a malformed entry only
									// drops that one tab through the inner catch.
									String cat_id = Utils.toStringValue(tmpObj.getLong("id"), null);
									if (name == null || cat_id == null)
										continue;
									TextView mView = (TextView) LayoutInflater.from(CircleListActivity.this.context).inflate(R.layout.home_tab_item, null);
									mView.setText(name);
									mView.setTag(cat_id);
									mView.setOnClickListener(CircleListActivity.this.activityListener);
									CircleListActivity.this.tabsInnerBoxView.addView(mView);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		tabRespHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES)
					{
						readTabResults(bundle);
					}
					else
					{
						Toast.makeText(CircleListActivity.this.context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e)
				{
					Toast.makeText(CircleListActivity.this.context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		this.moreCirclesHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					loadMoreView.setVisibility(View.GONE);
					// Cleared before the status check, so a failed or empty page still lets the
					// next scroll to the footer try again.
					loading = false;
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES)
					{
						String resultset = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(resultset))
							return;
						listCircles(resultset);
						adapter.notifyDataSetChanged();
						// Restores the list near where the user was: with visibleLastIndex 20 and
						// visibleItemCount 6, the first visible row was 15, and selection moves to
						// 16.
						listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
					}
				}
				catch (Exception e)
				{
					Toast.makeText(CircleListActivity.this.context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		this.joinCircleHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES)
					{
						String item_id = bundle.getString("item_id");
						// Remembering the id lets the item option button answer "already applied"
						// locally instead of sending the request again.
						subscribeMap.put(item_id, item_id);
						popupConfirmWindow(getResources().getString(R.string.subscribe_posted_and_wait));
					}
					else
					{
						Toast.makeText(CircleListActivity.this.context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e)
				{
					Toast.makeText(CircleListActivity.this.context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Builds the query from the current filters plus a paging window starting at offset start with
	 * DEFAULT_LIST_SIZE rows, and blocks on the network call, so it must run off the UI thread.
	 * Errors are only printed, and the caller still posts the Message it passed in.
	 */
	private void pullData(Message message, int start)
	{
		try
		{
			RequestWS requestWS = new RequestWS();
			Map<String, String> dataMap = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(this.filterType))
			{
				dataMap.put("filter_by", filterType);
			}
			// Both filters write the same filter_by key, so a non-empty filterByNearby replaces
			// filterType: with filterType "a" and filterByNearby "b", only "b" is sent.
			if (!Utils.isNullOrEmpty(this.filterByNearby))
			{
				dataMap.put("filter_by", filterByNearby);
			}
			if (!Utils.isNullOrEmpty(this.filterByCat))
			{
				dataMap.put("cat_id", filterByCat);
			}
			if (!Utils.isNullOrEmpty(keyword))
			{
				dataMap.put("keyword", keyword);
			}
			dataMap.put("mode", AppConst.APP_ID + "");
			dataMap.put("item_type", AppConst.CIRCLE + "");
			// s is the row offset: 0 for a fresh list, or the current item count when loadMore
			// asks for the next page.
			dataMap.put("s", start + "");
			dataMap.put("l", LesConst.DEFAULT_LIST_SIZE + "");
			String result = requestWS.request(context, dataMap, LesConst.WEB_SERVICE_ROOT + "/circle/list");
			MsgWrapper.wrap(result, message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void pullCatsData(Message message)
	{
		try
		{
			RequestWS requestWS = new RequestWS();
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("mode", AppConst.APP_ID + "");
			dataMap.put("l", AppConst.TOP_100 + "");
			String result = requestWS.request(context, dataMap, LesConst.WEB_SERVICE_ROOT + "/navcategories");
			MsgWrapper.wrap(result, message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	class PullThread extends Thread
	{
		@Override
		public void run()
		{
			// Always fetches from offset 0 and hands the result to respHandler, which replaces the
			// whole list.
			Message message = new Message();
			pullData(message, 0);
			respHandler.sendMessage(message);
		}
	}

	class PullCatsThread extends Thread
	{
		@Override
		public void run()
		{
			Message message = new Message();
			pullCatsData(message);
			catsRespHandler.sendMessage(message);
		}
	}

	class PullTabThread extends Thread
	{
		@Override
		public void run()
		{
			Message message = new Message();
			pullData(message, 0);
			tabRespHandler.sendMessage(message);
		}
	}

	/**
	 * One listener serves the header buttons, both fixed tabs, the search icon, the refresh
	 * button, and the itemLink and itemOpt views inside each row, whose tag holds that row's
	 * JSONObject; it dispatches on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (R.id.backBtnBox == v.getId())
			{
				back();
			}
			else if (R.id.postNewBox == v.getId())
			{
				if (AppConst.userState.isLoggedIn())
				{
					Intent intent = new Intent(context, CreateCircleActivity.class);
					startActivity(intent);
				}
				else
				{
					popupLoginWindow(null);
				}
			}
			else if (R.id.itemLink == v.getId())
			{
				JSONObject item = (JSONObject) v.getTag();
				try
				{
					String circle_id = item.getString("id");
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", circle_id);
					Intent intent = new Intent(CircleListActivity.this.context, CircleActivity.class);
					intent.putExtras(bundle);
					CircleListActivity.this.context.startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (R.id.itemOpt == v.getId())
			{
				JSONObject item = (JSONObject) v.getTag();
				try
				{
					// A profile_joined value of 1 means the user is already a member, so no
					// request is sent.
					if (item.getInt("profile_joined") == 1)
					{
						Toast.makeText(context, getResources().getString(R.string.you_already_joined), Toast.LENGTH_SHORT).show();
						return;
					}
					final String circle_id = item.getString("id");
					if (subscribeMap.containsKey(circle_id))
					{
						Toast.makeText(context, getResources().getString(R.string.you_already_applied), Toast.LENGTH_SHORT).show();
						return;
					}
					subscribeCircle(item);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (R.id.squareTab == v.getId() || R.id.studyRoomTab == v.getId())
			{
				// Ignores tab clicks while a progress dialog is showing, so two tab loads cannot
				// overlap.
				if (progressDialog != null && progressDialog.isShowing())
					return;
				filterByCat = "";
				// Clearing filterType to null and then reading the square tab's tag means the
				// study room tab sends no type filter, and a square tab without a tag sends none
				// either.
				filterType = null;
				if (R.id.squareTab == v.getId())
				{
					filterType = (String) v.getTag();
					filterByNearby = "";
				}
				else if (R.id.studyRoomTab == v.getId())
				{
					filterByNearby = Utils.toStringValue(v.getTag());
				}
				// reset title style
				TextView title = ((TextView) v);
				title.setTextColor(getResources().getColor(R.color.app_color));
				title.getPaint().setFakeBoldText(true);
				LinearLayout parent = (LinearLayout) v.getParent();
				int cnt = parent.getChildCount();
				// Every child of the tab bar is cast to TextView, so only TextViews may be added
				// to it; all tabs except the clicked one go back to the plain colour and normal
				// weight.
				for (int i = 0; i < cnt; i++)
				{
					TextView currentTitle = (TextView) parent.getChildAt(i);
					String cat_id = (String) currentTitle.getTag();
					// fixed tabs stay highlighted only when clicked, category tabs when matching the selected category
					if (R.id.squareTab == v.getId() || R.id.studyRoomTab == v.getId())
					{
						if (currentTitle.getId() == v.getId())
							continue;
					}
					else if (filterByCat.equals(cat_id))
						continue;
					currentTitle.setTextColor(getResources().getColor(R.color.light_black));
					currentTitle.getPaint().setFakeBoldText(false);
				}
				String ontime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
				SharedPreferences pref = getSharedPreferences("group_tabs_results", 0);
				// The cache key joins filterType, filterByCat, keyword and the current minute, so
				// saved results are reused only within the same minute; a null filterType appears
				// in the key as the text "null".
				String resultSet = pref.getString(filterType + filterByCat + keyword + ontime, "");
				if (Utils.isNullOrEmpty(resultSet))
				{
					loadTabResults();
				}
				else
				{
					fillListResults(resultSet, false);
				}
			}
			else if (R.id.commonSearchIconBox == v.getId())
			{
				keyword = searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(keyword))
				{
					searchInpView.requestFocus();
					return;
				}
				loadTabResults();
			}
			else if (R.id.refreshBtn == v.getId())
			{
				// Refresh starts a new instance of this activity, which reloads the first page in
				// its onCreate.
				Intent intent = new Intent(CircleListActivity.this.context, CircleListActivity.class);
				startActivity(intent);
			}
		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Relies on the adapter setting each row's tag; a row without a tag, such as the footer, is ignored.
			if (view.getTag() == null)
				return;
			// The row tag is used directly as the circle id passed to CircleActivity.
			String circle_id = view.getTag().toString();
			Bundle bundle = new Bundle();
			bundle.putString("circle_id", circle_id + "");
			Intent intent = new Intent(CircleListActivity.this.context, CircleActivity.class);
			intent.putExtras(bundle);
			CircleListActivity.this.startActivity(intent);
		}
	};

	private void loadTabResults()
	{
		// A new tab or search starts a fresh list, so both paging guards are reset before the
		// first page is fetched.
		this.hasMore = true;
		this.loading = false;
		PullTabThread ptd = this.new PullTabThread();
		ptd.start();
	}

	private void readTabResults(Bundle bundle)
	{
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		fillListResults(bundle.getString(AppConst.RESULT_LIST), true);
	}

	private void fillListResults(String resultset, boolean save)
	{
		// The old rows are removed and the list redrawn before the new results are shown, so rows
		// from the previous filter never appear under the new one.
		if (adapter != null)
		{
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			this.listViewView.invalidate();
		}
		if (resultset != null)
		{
			this.listResults(resultset);
		}
		else
		{
			refreshBtnView.setImageResource(R.drawable.icon_warn);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.noData));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
		if (save)
		{
			String ontime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			SharedPreferences pref = getSharedPreferences("group_tabs_results", 0);
			SharedPreferences.Editor ed = pref.edit();
			// The result is saved under the same minute-based key the tab click looks up, which
			// lets a repeat click within that minute skip the network.
			ed.putString(filterType + filterByCat + keyword + ontime, resultset);
			ed.commit();
		}
	}

	private void listResults(String resultset)
	{
		initAdapter(resultset);
		this.setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}

	private void initAdapter(String resultset)
	{
		try
		{
			// Each call builds a new adapter from the parsed array and passes it activityListener
			// so the row buttons reach onClick; if parsing fails, a toast shows the error and the
			// previous adapter stays in place.
			JSONArray item = new JSONArray(resultset);
			if (item.length() == 0)
			{
				resultsEmptyBoxView.setVisibility(View.VISIBLE);
			}
			else
			{
				resultsEmptyBoxView.setVisibility(View.GONE);
			}
			adapter = new PrivateCircleBrowseAdapter(context, R.layout.private_circle_browse, item, activityListener);
			adapter.addViews();
		}
		catch (Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void listCircles(String resultset)
	{
		if (Utils.isNullOrEmpty(resultset))
			return;
		try
		{
			JSONArray item = new JSONArray(resultset);
			for (int i = 0; i < item.length(); i++)
			{
				// New rows are appended to the adapter's own array; the caller calls
				// notifyDataSetChanged to show them.
				adapter.getItemArr().put(item.get(i));
			}
			// A page shorter than DEFAULT_LIST_SIZE means the server has no further rows, so later
			// scrolls stop fetching.
			if (item.length() < LesConst.DEFAULT_LIST_SIZE)
			{
				this.hasMore = false;
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		this.visibleItemCount = visibleItemCount;
		// For example, with firstVisibleItem 5 and 6 rows visible, the last visible index is 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		int itemsLastIndex = adapter.getCount() - 1;
		// The footer sits right after the data rows, so its position equals the adapter count;
		// with 20 rows the footer is at 20, and reaching it while idle requests the page starting
		// at 20.
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex)
		{
			if (this.loading == false)
			{
				loadMore(lastIndex);
				this.loading = true;
			}
		}
	}

	public void loadMore(final int start)
	{
		// A fetch starts only while the offset is below the server total and no short page has
		// arrived; otherwise loading is cleared at once so a later scroll can check again.
		if (start < itemCount && this.hasMore == true)
		{
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread()
			{
				public void run()
				{
					Message message = new Message();
					pullData(message, start);
					moreCirclesHandler.sendMessage(message);
				}
			}.start();
		}
		else
		{
			this.loading = false;
		}
	}

	private void subscribeCircle(JSONObject circle)
	{
		try
		{
			// The id is read on the calling thread, so a row without an id fails here and no
			// request thread is started.
			final String circle_id = circle.getString("id");
			new Thread()
			{
				public void run()
				{
					RequestWS requestWS = new RequestWS();
					Map<String, String> data = new HashMap<String, String>();
					data.put("item_id", circle_id);
					String result = requestWS.request(context, data, LesConst.WEB_SERVICE_ROOT + "/profile/circle/subscribecircle");
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					joinCircleHandler.sendMessage(msg);
				}
			}.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
