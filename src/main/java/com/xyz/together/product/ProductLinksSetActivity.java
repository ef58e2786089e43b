/*
 * Lets the user view, add, edit, delete and reorder the links of one product, keeping a local
 * JSONArray in step with a web service. On create it takes the product id and a starting link list
 * from the shared edit state, then pulls the item in the background; the item's "links" field
 * replaces the list and the rows are rebuilt. Delete, up and down change the local array and
 * redraw first, then send the change from a worker thread. Add and edit go through a popup whose
 * done button posts the link, and the save reply triggers a fresh pull. Each worker thread hands
 * its reply to a handler built in onCreate, so onCreate must finish before any user-started
 * request.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonLinkListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductLinksSetActivity extends ActivityBase {
	
	private final Context context = this;
	/**
	 * Sent as item_id by the pull, remove and exchange requests; postLinkData reads the id from
	 * the edit state instead.
	 */
	private String proId = null;
	String pickedKey = "picked";
	/**
	 * Set only by the done button and never cleared here; while true, postLinkData shows a loading
	 * dialog and updateHandler reloads the list after a successful save.
	 */
	boolean refresh = false;
	private ProductEditState proEditState = AppConst.proEditState;
	
	private ImageView backBtnView;
	private LinearLayout addBoxView;
	private LinearLayout itemListView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	/**
	 * Edits never change this array in place; they build a new one and swap it in. Row positions
	 * carried in view tags are indexes into whichever array was current when the rows were drawn.
	 */
	public static JSONArray linksArr;
	private Handler updateHandler;
	private CommonDialog delComfirmDialogView;
	private Handler respHandler;
	private Handler removeHandler;
	private Handler exchangeHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//窗体初始化设置  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_links_set);
		
		Intent intent = getIntent();
		if (intent != null) {
			// The edit state's id wins; the intent extra is read only when the state holds null.
			proId = proEditState.getProId();
			if (proId == null) {
				proId = intent.getStringExtra("pro_id");
			}
		}
		// Seeded so getNextLinkIndex and the edit actions have data before the pull returns,
		// although rows are first drawn only when the pull reply arrives.
		linksArr = proEditState.getLinks();
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		addBoxView = (LinearLayout) findViewById(R.id.addBox);
		addBoxView.setOnClickListener(activityListener);
		itemListView = (LinearLayout) findViewById(R.id.itemList);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		//加载链接数据的服务器响应句柄
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden for every reply, success or not.
					dataLoadingBoxView.setVisibility(View.GONE);
					int code = msg.what;
					Bundle msgData = msg.getData();
					if (code == LesConst.YES) {
						String info = msgData.getString("item_info");
						// An empty item_info leaves both the list and the rows as they were.
						if (!Utils.isNullOrEmpty(info)) {
							JSONObject itemObj = new JSONObject(info);
							// If the item has no "links" key, the array seeded from the edit state
							// is drawn instead.
							if (itemObj.has("links")) {
								linksArr = new JSONArray(itemObj.getString("links"));
							}
							displayDataSet();
							// An empty or null list reuses the failure box as a notice: a warning
							// icon, a refresh button that no longer takes clicks, and the
							// empty-links text.
							if (linksArr != null && linksArr.length() != 0) {
								loadFailedBoxView.setVisibility(View.GONE);
							} else {
								loadFailedBoxView.setVisibility(View.VISIBLE);
								refreshBtnView.setImageResource(R.drawable.icon_warn);
								refreshBtnView.setClickable(false);
								loadFailedTextView.setText(getString( R.string.empty_links_notice));
							}
						}
					} else {
						Toast.makeText(
							ProductLinksSetActivity.this,
							ProductLinksSetActivity.this.getResources().getString(
								R.string.service_unavailable), Toast.LENGTH_SHORT)
							.show();
					}
				} catch (Exception ex) {
					Toast.makeText(ProductLinksSetActivity.this,
						ProductLinksSetActivity.this.getResources().getString(
							R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// respHandler is already assigned above, so the thread can post to it; the other handlers
		// are only needed by later user actions.
		PullThread pullThread = new PullThread();
		pullThread.start();
		
		updateHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Closes the dialog that postLinkData opens after it starts the save thread.
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					int code = msg.what;
					msg.getData();
					if (code == LesConst.YES) {						
						// The reload replaces the local list with the server's copy, and that copy
						// is how a new or edited link shows up.
						if (refresh) {
							Toast.makeText(ProductLinksSetActivity.this,
								ProductLinksSetActivity.this.getResources().getString(R.string.saved),
								Toast.LENGTH_SHORT).show();
							reloadDataSet();
						}
					} else {
						Toast.makeText(ProductLinksSetActivity.this,
							ProductLinksSetActivity.this.getResources().getString(
								R.string.service_unavailable), Toast.LENGTH_SHORT)
							.show();
					}
				} catch (Exception ex) {
					Toast.makeText(ProductLinksSetActivity.this,
						ProductLinksSetActivity.this.getResources().getString(
							R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		removeHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					msg.getData();
					// Only a toast; the row was already removed locally before the request.
					if (code == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.REMOVED),
							Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ProductLinksSetActivity.this,
							ProductLinksSetActivity.this.getResources().getString(
								R.string.service_unavailable), Toast.LENGTH_SHORT)
							.show();
					}
				} catch (Exception ex) {
					Toast.makeText(ProductLinksSetActivity.this,
						ProductLinksSetActivity.this.getResources().getString(
							R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		exchangeHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					msg.getData();
					// Quiet on success because the swap is already on screen; the local order
					// stays swapped whatever the reply.
					if (code != LesConst.YES) {
						Toast.makeText(ProductLinksSetActivity.this,
							ProductLinksSetActivity.this.getResources().getString(
								R.string.service_unavailable), Toast.LENGTH_SHORT)
							.show();
					}
				} catch (Exception ex) {
					Toast.makeText(ProductLinksSetActivity.this,
						ProductLinksSetActivity.this.getResources().getString(
							R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Runs on PullThread. If the request throws, msg is passed on unfilled, and respHandler
	 * handles it by comparing its what code with LesConst.YES.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", "" + proId);
			String targetPath = LesConst.WEB_SERVICE_ROOT + "/app/item";
			String jsonResult = new RequestWS().request(context, params,
				targetPath);
			MsgWrapper.wrap(jsonResult, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * setPos must be called before start; pos is the index the row had in the array before it was
	 * removed locally.
	 */
	class RemoveThread extends Thread {
		private String pos;
		
		public void setPos(String pos) {
			this.pos = pos;
		}
		
		public void run() {
			Message msg = new Message();
			removeData(msg, pos);
			removeHandler.sendMessage(msg);
		}
	}
	
	/**
	 * tag carries the direction: upLink sends "-1" and downLink sends "1", both with the original
	 * pos of the moved row.
	 */
	class ExchangeThread extends Thread {
		private String pos;
		private String tag;
		
		public void setPos(String pos) {
			this.pos = pos;
		}
		
		public void setTag(String tag) {
			this.tag = tag;
		}
		
		public void run() {
			Message msg = new Message();
			exchangeData(msg, pos, tag);
			exchangeHandler.sendMessage(msg);
		}
	}
	
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Network half of a delete, run on RemoveThread; the int overload below edits the local array
	 * and then starts this.
	 */
	private void removeData(Message msg, String pos) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", "" + proId);
			params.put("pos", "" + pos);
			String targetPath = LesConst.WEB_SERVICE_ROOT
				+ "/app/removeitemlink";
			String jsonResult = new RequestWS().request(context, params,
				targetPath);
			MsgWrapper.wrap(jsonResult, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Tells the server the position and direction of the swap, not the resulting order.
	 */
	private void exchangeData(Message msg, String pos, String tag) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", "" + proId);
			params.put("pos", "" + pos);
			params.put("tag", "" + tag);
			String targetPath = LesConst.WEB_SERVICE_ROOT
				+ "/app/updownitemlink";
			String jsonResult = new RequestWS().request(context, params,
				targetPath);
			MsgWrapper.wrap(jsonResult, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void reloadDataSet() {
		PullThread pullThread = new PullThread();
		pullThread.start();
	}
	
	/**
	 * Clears and rebuilds every row from linksArr. The adapter gets activityListener, which reads
	 * a row's position from the clicked view's tag.
	 */
	private void displayDataSet() {
		itemListView.removeAllViews();
		
		JsonLinkListAdapter adapter = new JsonLinkListAdapter(context, activityListener, linksArr, true);
		adapter.addViews();
		List<View> items = adapter.getItems();
		
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				View item = items.get(i);
				itemListView.addView(item);
			}
		}
	}
	
	/**
	 * The dialog is built once and reused; a page view is inflated on every call but only the
	 * first is used. Both button listeners are set again on each call so they capture the current
	 * pos.
	 */
	private void popupComfirmDialog(final int pos) {
		final Context iniContext = context;
		LayoutInflater inflater = LayoutInflater.from(iniContext);
		View pageView = inflater.inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(iniContext, pageView);
		}
		
		((TextView) delComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.remove_link_confirm));
		
		((TextView) delComfirmDialogView.findViewById(R.id.delCancel)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						delComfirmDialogView.cancel();
					}
				});
		
		((TextView) delComfirmDialogView.findViewById(R.id.delConfirm)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						delComfirmDialogView.cancel();
						// Calls the int overload, which removes locally and then notifies the
						// server.
						removeData(pos);
					}
				});
		
		delComfirmDialogView.show();
	}
	
	private void removeData(int pos) {
		// A pos at or past the end does nothing. Example: [A,B,C] with pos 1 copies indexes 0 and
		// 2 into [A,C], redraws, then sends pos "1".
		if (pos < linksArr.length()) {
			JSONArray newArr = new JSONArray();
			for (int i = 0; i < linksArr.length(); i++) {
				if (i != pos) {
					try {
						newArr.put(linksArr.getJSONObject(i));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}			
			linksArr = newArr;
			displayDataSet();
			
			RemoveThread thread = new RemoveThread();
			thread.setPos("" + pos);
			thread.start();
		}
	}
	
	private void upLink(int pos) {
		// The first row cannot move up. Example: [A,B,C] with pos 2 fills index 1 from 2 and index
		// 2 from 1, giving [A,C,B], and sends pos "2" with tag "-1".
		if (pos > 0) {
			JSONArray newArr = new JSONArray();
			for (int i = 0; i < linksArr.length(); i++) {
				try {
					JSONObject item = linksArr.getJSONObject(i);
					if (i == (pos - 1)) {
						item = linksArr.getJSONObject(pos);
					} else if (i == pos) {
						item = linksArr.getJSONObject(pos - 1);
					}
					newArr.put(item);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			linksArr = newArr;
			displayDataSet();
			
			ExchangeThread thread = new ExchangeThread();
			thread.setPos("" + pos);
			thread.setTag("-1");
			thread.start();
		}
	}
	
	private void downLink(int pos) {
		// The last row cannot move down. Example: [A,B,C] with pos 0 gives [B,A,C] and sends pos
		// "0" with tag "1".
		if (pos < linksArr.length() - 1) {
			JSONArray newArr = new JSONArray();
			for (int i = 0; i < linksArr.length(); i++) {
				try {
					JSONObject item = linksArr.getJSONObject(i);
					if (i == pos) {
						item = linksArr.getJSONObject(pos + 1);
					} else if (i == (pos + 1)) {
						item = linksArr.getJSONObject(pos);
					}
					newArr.put(item);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			linksArr = newArr;
			displayDataSet();
			
			ExchangeThread thread = new ExchangeThread();
			thread.setPos("" + pos);
			thread.setTag("1");
			thread.start();
		}
	}
	
	/**
	 * Shared by the page buttons, the row views and the popup's close and done controls, and
	 * dispatches by view id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				ProductLinksSetActivity.this.back();
			} else if (R.id.addBox == v.getId()) {
				// -1 tells popupLinkDialog to open an empty popup for a new link at the end.
				popupLinkDialog(-1);
			} else if (R.id.linkItem == v.getId()) {
				int pos = Utils.toIntValue(v.getTag());
				popupLinkDialog(pos);
			} else if (R.id.itemUp == v.getId()) {
				int pos = Utils.toIntValue(v.getTag());
				upLink(pos);
			} else if (R.id.itemDel == v.getId()) {
				int pos = Utils.toIntValue(v.getTag());
				popupComfirmDialog(pos);
			} else if (R.id.itemDown == v.getId()) {
				int pos = Utils.toIntValue(v.getTag());
				downLink(pos);
			} else if (R.id.closePopupItemWrapper == v.getId()) {
				if (linkDialogView != null) {
					linkDialogView.cancel();
				}
			} else if (R.id.allDone == v.getId()) {
				// Set before posting so postLinkData closes the popup and shows the loading
				// dialog.
				refresh = true;
				postLinkData();
			}
		}
	};
	
	/**
	 * A new dialog replaces this one on every popupLinkDialog call; postLinkData and the close
	 * button act on the latest.
	 */
	TransparentDialog linkDialogView = null;
	private View getLinkView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.popup_link_edit_box, null);
	}
	
	/**
	 * Needs linkDialogView to be assigned already. A null obj leaves both inputs empty for a new
	 * link; the close and done listeners are attached in both cases.
	 */
	private void fillLinkView(JSONObject obj) {
		String title = null;
		String link = null;
		
		try {
			if (obj != null) {
				title = Utils.getSetInfo(obj, "title");
				link = Utils.getSetInfo(obj, AppConst.LINK);				
			}
			
			LinearLayout closePopupItemWrapper = (LinearLayout) linkDialogView
				.findViewById(R.id.closePopupItemWrapper);
			closePopupItemWrapper.setOnClickListener(activityListener);
			
			EditText titleInp = (EditText) linkDialogView
				.findViewById(R.id.titleInp);
			if (!Utils.isNullOrEmpty(title)) {
				titleInp.setText(title);
			}
			EditText linkInp = (EditText) linkDialogView
				.findViewById(R.id.linkInp);
			if (!Utils.isNullOrEmpty(link)) {
				linkInp.setText(link);
			}
			TextView allDone = (TextView) linkDialogView
				.findViewById(R.id.allDone);
			allDone.setOnClickListener(activityListener);
		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A new link gets the index just past the end: 3 links give 3, and a null list gives 0.
	 */
	private int getNextLinkIndex() {
		if (linksArr != null) {
			return linksArr.length();
		} else {
			return 0;
		}
	}
	
	/**
	 * An existing pos loads that link into the popup; an index outside the array throws inside the
	 * try, is caught, and no popup is shown.
	 */
	private void popupLinkDialog(int pos) {
		try {
			JSONObject obj = null;
			if (pos == -1) {
				pos = getNextLinkIndex();
			} else {
				obj = linksArr.getJSONObject(pos);
			}
			
			View linkView = getLinkView();
			linkDialogView = new TransparentDialog(context, linkView);
			linkDialogView.getWindow().setWindowAnimations(R.style.share_animation); 
			View linkItemView = linkDialogView.findViewById(R.id.linkItem);
			// The position is stored on the popup's own view so postLinkData can read it back at
			// save time.
			linkItemView.setTag("" + pos);
			
			fillLinkView(obj);
			
			linkDialogView.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Title, then link, must be non-blank after trimming; a failure shows a hint and keeps the
	 * popup open. The request goes out with the popup's position and does not touch linksArr,
	 * which changes only through the pull after a successful save.
	 */
	private void postLinkData() {
		final String pos = Utils.toStringValue(linkDialogView
			.findViewById(R.id.linkItem).getTag());
		
		EditText titleInp = (EditText) linkDialogView
			.findViewById(R.id.titleInp);
		final String title = titleInp.getText().toString().trim();
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(context,
				getResources().getString(R.string.item_title_hint),
				Toast.LENGTH_SHORT).show();
			return;
		}
		
		EditText linkInp = (EditText) linkDialogView
			.findViewById(R.id.linkInp);
		final String link = linkInp.getText().toString().trim();
		if (Utils.isNullOrEmpty(link)) {
			Toast.makeText(context,
				getResources().getString(R.string.link_inp_hint),
				Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Map<String, String> params = new HashMap<String, String>() ;
		params.put("item_id", "" + proEditState.getProId());
		params.put("pos", "" + pos);
		params.put("title", "" + title);
		params.put("link", link);
		
		new Thread() {
			public void run() {
				String targetPath = LesConst.WEB_SERVICE_ROOT + "/app/updateitemlink";				
				String jsonResult = new RequestWS().request(context, params,
					targetPath);
				Message msg = new Message();
				MsgWrapper.wrap(jsonResult, msg);
				updateHandler.sendMessage(msg);
			};
		}.start();
		
		// The dialog swap happens after the thread starts, on the calling thread.
		if (refresh) {
			linkDialogView.dismiss();
			loadingDialog = createLoadingDialog(context, getResources()
				.getString(R.string.DATA_POSTING));
			loadingDialog.show();
		}
	}
}
