/*
 * Shows a grid of albums loaded from a web service and lets the user open, rename or remove each
 * one. onCreate reads the intent extras, binds the views and installs three main-thread handlers,
 * then starts PullThread; loadReq posts to the listing endpoint and hands the wrapped response to
 * itemsHandler, whose parseResults builds the ListListAdapter and the tap-through to ListActivity.
 * Edits and deletes go from an options dialog to an edit or confirm dialog and then to a worker
 * thread. That thread's result handler patches the adapter's JSONArray in place or swaps in a
 * filtered copy, then refreshes the grid. itemsAdapter is assigned only by a non-empty load, so
 * the edit and delete handlers depend on that load having happened.
 */
package com.xyz.together.profile.product.material;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.xyz.adapter.ListListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListListActivity extends ActivityBase {
	/**
	 * Kept so anonymous listeners and worker threads can hand this activity to RequestWS and
	 * LayoutInflater.
	 */
	private final Context context = this;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	
	private TextView pageTitleView;
	private String productId;
	/**
	 * Only emptiness matters: any non-empty has_bar value hides the banner in onCreate.
	 */
	private String hasBar;
	/**
	 * checkId and opt are forwarded to ListActivity only when non-empty.
	 */
	private String checkId;
	private String opt;
	private ListListAdapter itemsAdapter;
	
	private ImageView backBtnView;
	private RelativeLayout bannerBoxView;
	private TextView tabEmptyView;
	private ImageView refreshBtnView;
	private LinearLayout tabBoxEmptyView;
	private ImageView tabEmptyIconView;
	
	private Handler itemsHandler;
	private Handler delItemHandler;
	private Handler updateItemHandler;
	/**
	 * Falls back to "seller" when the extra is absent, and is handed to the adapter.
	 */
	private String role;
	
	private GridView itemGridsView;
	
	private CommonDialog delComfirmDialogView;
	/**
	 * Created on first edit and reused afterwards, so popupEditDialog must reset its fields each
	 * time.
	 */
	private TransparentDialog editDialogView;
	/**
	 * One listener serves every tapped view; the payload travels in the view's tag: itemOpt,
	 * modBtn and delBtn carry the item JSONObject, and delConfirm carries the item id String, so
	 * tags and casts must stay in step.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}else if (R.id.itemOpt== v.getId()) {
				try {
					// Any cast or lookup error here is swallowed, so a wrongly tagged view simply
					// opens nothing.
					JSONObject itemObj=(JSONObject)v.getTag();
					if (itemObj!=null) {
						showItemOptDialog(itemObj);	
					}
				}catch(Exception e){};
			}  else if (R.id.modBtn== v.getId()) {
				JSONObject item=(JSONObject)v.getTag();
				hideItemOptDialog();
				popupEditDialog(item);		
			} else if (R.id.delBtn == v.getId()) {
				JSONObject item=(JSONObject)v.getTag();
				hideItemOptDialog();
				popupComfirmDialog(item);		
			}else if (R.id.delCancel== v.getId()) {
				hideDelComfirmDialog();		
			}else if (R.id.delConfirm== v.getId()) {
				// Set by popupComfirmDialog from the item's id, and null if the item had none.
				String itemId=(String)v.getTag();
				hideDelComfirmDialog();
				delItem(itemId);			
			}else if (R.id.refreshBtn== v.getId()) {
				reloadPage();		
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_item_grids);
    	
		Intent preIntent = getIntent();
    	if (preIntent != null) {
    		productId = preIntent.getStringExtra(LesConst.PRODUCT_ID);
    		hasBar = preIntent.getStringExtra("has_bar");
        	opt=preIntent.getStringExtra("opt");
    		checkId=preIntent.getStringExtra("check_id");
    		role=preIntent.getStringExtra("role");
    		if (role==null) {
    			role="seller";
    		}
    	}
    	
    	bannerBoxView = (RelativeLayout)this.findViewById(R.id.bannerBox);
    	if (!Utils.isNullOrEmpty(hasBar)) {
    		bannerBoxView.setVisibility(View.GONE);
    	}
    	backBtnView = (ImageView)this.findViewById(R.id.backBtn);
    	backBtnView.setOnClickListener(activityListener);
    	

    	pageTitleView = (TextView)this.findViewById(R.id.pageTitle);
    	pageTitleView.setText(getResources().getString(R.string.check_material));
    	
    	dataLoadingBoxView = (LinearLayout)this.findViewById(R.id.dataLoadingBox);
    	loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
    	loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
    	
    	refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);
    
    	itemGridsView = (GridView)this.findViewById(R.id.itemGrids);

    	
    	tabEmptyIconView = (ImageView)this.findViewById(R.id.tabEmptyIcon);
    	tabEmptyIconView.setOnClickListener(activityListener);	
    	tabBoxEmptyView = (LinearLayout)this.findViewById(R.id.tabBoxEmpty);
    	tabEmptyView = (TextView)this.findViewById(R.id.tabEmpty);
    	
    	
		// Runs on the main thread: it always hides the loading box, then renders on YES and
		// otherwise shows the connection message; any exception escaping parseResults shows the
		// data-unloaded message instead.
		itemsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
				    int ret = msg.what;
				    Bundle bundle = msg.getData();
				    if (ret == LesConst.YES) {
				    	parseResults(bundle);
				    }else {
					    loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
					    loadFailedBoxView.setVisibility(View.VISIBLE);
				    }
				}catch (Exception e2) {    
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}	
			}
		};
    	
    	(new PullThread()).start();	
    	
    	
		// On success it drops every item whose id matches the echoed item_id, ignoring case; for
		// example ids a, b, c with item_id "B" leave a and c.
		delItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				String itemId="";
				try {
					int ret = msg.what;
					Bundle bundle = msg.getData();
				    if (ret != LesConst.YES) {
						Toast.makeText(ListListActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();	
				    	return;	
				    }else {
				    	Toast.makeText(ListListActivity.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();	
						// The id comes from the response bundle rather than from the value delItem
						// sent.
						itemId=bundle.getString("item_id");
				    }
				}catch (Exception e2) {    
					Toast.makeText(ListListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();	
		   			return;
				}
				
				// Builds a filtered copy and installs it; an item without an id makes getString
				// throw, and the catch then leaves the grid as it was.
				try {
					JSONArray newItemArr=new JSONArray();
					JSONArray itemArr=itemsAdapter.getItemArr();
					JSONObject item;
					int len=itemArr.length();
					for (int i=0; i<len; i++) {
						item=itemArr.getJSONObject(i);
						if (!item.getString("id").equalsIgnoreCase(itemId)) {
							newItemArr.put(item);
						}
					}
					itemsAdapter.setItemArr(newItemArr);
					itemsAdapter.notifyDataSetChanged();
				}catch(Exception e) {};
			}
		};
		
		
		// On success it closes the edit dialog and writes the echoed title and desc into the first
		// item whose id matches.
		updateItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				String itemId="";
				String title="";
				String desc="";
				try {
					int ret = msg.what;
					Bundle bundle = msg.getData();
				    if (ret != LesConst.YES) {
						Toast.makeText(ListListActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();	
				    	return;	
				    }else {
				    	Toast.makeText(ListListActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();			
				    	
				    	hideEditDialog();
				    	
						itemId=bundle.getString("item_id");
						title=bundle.getString("title");
						desc=bundle.getString("desc");
				    }
				}catch (Exception e2) {    
					Toast.makeText(ListListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();	
		   			return;
				}
				
				// Mutates the JSONObject inside the adapter's array, so the same object already
				// tagged on views sees the new title and desc.
				try {
					JSONArray itemArr=itemsAdapter.getItemArr();
					JSONObject item;
					int len=itemArr.length();
					for (int i=0; i<len; i++) {
						item=itemArr.getJSONObject(i);
						if (item.getString("id").equalsIgnoreCase(itemId)) {
							item.put("title", title);
							item.put("desc", desc);
							break;
						}
					}
					itemsAdapter.notifyDataSetChanged();
				}catch(Exception e) {};
			}
		};
	};
	
	/**
	 * An absent or empty string and an empty array both show the empty box; malformed JSON is only
	 * printed, leaving the views unchanged.
	 */
	private void parseResults(Bundle bundle) {
	    String jsonStr = bundle.getString(AppConst.RESULT_LIST);
	    if (!Utils.isNullOrEmpty(jsonStr)) {
			try {
			    final JSONArray respItemObjList = new JSONArray(jsonStr);
			    if (respItemObjList.length()==0) {
			    	showNoResults();
			    } else {
					hideNoResults();

			    	
			    	// A new adapter is built on every successful load, replacing the one the
			    	// delete and update handlers used before.
			    	itemsAdapter = new ListListAdapter(this, respItemObjList, role, activityListener);
		    		itemGridsView.setAdapter(itemsAdapter);
		    		itemGridsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    			@Override
		    			public void onItemClick(AdapterView<?> arg0, View arg1,
		    					int index, long arg3) {  
		    				try {
		    	 				// Indexes the adapter's current array, which a delete replaces.
		    	 				JSONObject itemObj = itemsAdapter.getItemArr().getJSONObject(index);
		    					String albumId = itemObj.getString("id");
		    					// Stays empty when the item has no product_id, so ListActivity
		    					// always receives the key.
		    					String proId="";
		    					if (itemObj.has("product_id")) {
		    						proId = itemObj.getString("product_id");
		    					}
		    					
		    					Bundle bundle = new Bundle();
		    					bundle.putString(LesConst.ALBUM_ID, albumId);
		    					bundle.putString(LesConst.PRODUCT_ID, proId);
		    					if (!Utils.isNullOrEmpty(checkId)) {
		    						bundle.putString("check_id", checkId);
		    					}
		    					if (!Utils.isNullOrEmpty(opt)) {
		    						bundle.putString("opt", opt);
		    					}
		    					Intent intent = new Intent(ListListActivity.this, ListActivity.class);
		    					intent.putExtras(bundle);
		    					startActivity(intent);
		    				}catch (Exception e) {};
		    				
		    			}
		    		}
		    		);	
			    }    	
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    } else {
			showNoResults();
	    }
	}
	
	private void showNoResults() {
    	tabBoxEmptyView.setVisibility(View.VISIBLE);
    	itemGridsView.setVisibility(View.GONE);
	}
	
	private void hideNoResults() {
    	tabBoxEmptyView.setVisibility(View.GONE);
    	itemGridsView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps the network call in loadReq off the main thread.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {	
			loadReq();
		}
	}; 
	/**
	 * Posts a single "l" parameter set to LesConst.TOP_200; MsgWrapper turns the raw response into
	 * the message's what and data.
	 */
	private void loadReq() {
		try {
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("l", ""+LesConst.TOP_200);
			
			String res=(new RequestWS()).request(context, postData, LesConst.WEB_SERVICE_ROOT+"/profile/materials/listalbum");
			Message msg=new Message();
			MsgWrapper.wrap(res, msg);
			itemsHandler.sendMessage(msg);	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		// Restarts this activity with a fresh intent carrying the extras read in onCreate, except
		// has_bar: the fresh instance stands alone, outside any tab host.
		if (itemId != null) {
			bundle.putString(LesConst.ITEM_ID, itemId);
		}
		bundle.putString(LesConst.PRODUCT_ID, productId);
		bundle.putString("opt", opt);
		bundle.putString("check_id", checkId);
		bundle.putString("role", role);
		// Passes the inherited pageSize as "l" and an item id when one is set.
		bundle.putString("l", "" + pageSize);
		Intent intent = new Intent(ListListActivity.this, ListListActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		// Inside a tab host finish would close the host too, so only a standalone screen closes.
		if (getParent() == null) {
			finish();
		}
	}
	
	/**
	 * Built lazily once; each show re-tags modBtn and delBtn with the item just tapped, so the
	 * later click acts on the right one.
	 */
	TransparentDialog optDialogView=null;
	private void hideItemOptDialog() {
		if (optDialogView!=null) {
			optDialogView.cancel();
		}
	}
	private void showItemOptDialog(JSONObject item) {
		if (optDialogView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View popupView = inflater.inflate(
							R.layout.common_item_opts_box, null);				
			
			optDialogView=new TransparentDialog(context, popupView);
		}
		
		// Set on every show, so the animation also applies when the dialog is reused.
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		
		RelativeLayout modBtn = (RelativeLayout)optDialogView.findViewById(R.id.modBtn);
		modBtn.setTag(item);
		modBtn.setOnClickListener(activityListener);
		 
		RelativeLayout delBtn = (RelativeLayout)optDialogView.findViewById(R.id.delBtn);
		delBtn.setTag(item);
		delBtn.setOnClickListener(activityListener);
		
		ImageView shutBtn = (ImageView)optDialogView.findViewById(R.id.closePopup);
		shutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				optDialogView.cancel();
			}
		});	
		
		optDialogView.show();
	}
	
	
	
	private void hideDelComfirmDialog() {
		if (delComfirmDialogView!=null) {
			delComfirmDialogView.cancel();
		}
	}
	/**
	 * The freshly inflated view is only used when the dialog is first created; later calls reuse
	 * that first dialog and just re-tag delConfirm.
	 */
	private void popupComfirmDialog(JSONObject item) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.confirm_del, null);
			
		if (delComfirmDialogView==null) {
			delComfirmDialogView = new CommonDialog(context, view);
		}
		
		// A missing id leaves this null, and that null becomes the tag on delConfirm.
		String itemId=null;
		try {
			itemId=item.getString("id");
		}catch(Exception e){};
		
		TextView delTitleView = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		delTitleView.setText(getResources().getString(R.string.update_sh_confirm));
		
		TextView delCancelView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(activityListener);
		TextView delConfirmView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setTag(itemId);
		delConfirmView.setOnClickListener(activityListener);		
		
		delComfirmDialogView.show();			
	}
	
	
	
	/**
	 * Sends the removal from a new thread; delItemHandler then filters the grid by the item_id
	 * found in the response.
	 */
	public void delItem(final String itemId) {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> postData = new HashMap<String, String>();
				// String concatenation turns a null id into the text "null".
				postData.put("item_id", ""+itemId);
				String res=(new RequestWS()).request(context, postData, LesConst.WEB_SERVICE_ROOT+"/profile/materials/removealbum");
		    	
		    	Message msg=new Message();
				MsgWrapper.wrap(res, msg);
		    	
				delItemHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void hideEditDialog() {
		if (editDialogView!=null) {
			editDialogView.cancel();
		}
	}
	
	/**
	 * Dismisses the reused dialog before refilling it; the view inflated here only takes effect on
	 * the first call.
	 */
	private void popupEditDialog(final JSONObject item) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.common_update_meta_box, null);	
			
		if (editDialogView==null) {
			editDialogView = new TransparentDialog(context, view);
		}else {
			editDialogView.dismiss();
		}
		editDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		final EditText titleInpView = (EditText) editDialogView.findViewById(R.id.titleInp);
		final EditText descInpView = (EditText) editDialogView.findViewById(R.id.descInp);		
		
		try {
			// title must be present, or getString throws and the field filling and focus below are
			// skipped; desc falls back to empty through optString.
			String title=item.getString("title");
			String desc=item.optString("desc");
			// Fields are cleared when the item's value is empty or missing, as the dialog is reused.
			if (!Utils.isNullOrEmpty(title)) {
				titleInpView.setText(title);
			} else {
				titleInpView.setText("");
			}
			if (!Utils.isNullOrEmpty(desc)) {
				descInpView.setText(desc);
			} else {
				descInpView.setText("");
			}
			titleInpView.requestFocus();
		}catch(Exception e) {}
		
		TextView submitBtn = (TextView)editDialogView.findViewById(R.id.submitBtn);
		// Reads the trimmed inputs at tap time; the dialog stays open until updateItemHandler
		// reports success.
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				try{
					String itemId=item.getString("id");
					String title=titleInpView.getText().toString().trim();
					String desc=descInpView.getText().toString().trim();
					
					updateItem(itemId, title, desc);
					
				}catch (Exception e) {};
			}
		});
		
		editDialogView.show();			
	}
	
	
	/**
	 * Posts item_id, title and desc from a new thread; updateItemHandler applies the values echoed
	 * back in the response, not these arguments.
	 */
	public void updateItem(final String itemId, final String title, final String desc) {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> postData = new HashMap<String, String>();
				postData.put("item_id", ""+itemId);
				postData.put("title", ""+title);
				postData.put("desc", ""+desc);
				
				String res=(new RequestWS()).request(context, postData, LesConst.WEB_SERVICE_ROOT+"/profile/materials/updatealbum");
				Message msg=new Message();
				MsgWrapper.wrap(res, msg);
				
				updateItemHandler.sendMessage(msg);
			}
		}.start();
	}
	
	
	
}
