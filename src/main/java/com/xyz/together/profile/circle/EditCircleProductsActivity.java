/*
 * Shows a paged, editable list of the items in the circle held by the static circleObjOpt, and
 * lets the user delete items or open the add screen. PullThread fetches the first page through
 * pullData, and respHandler renders it via readResults and listResults, which build the adapter.
 * Stopping a scroll on the footer row calls loadMore, whose thread fetches the next page for
 * moreResultsHandler to append; resultCount, hasMore and loading decide whether another request
 * starts. A delete goes from the confirm dialog to delItem's thread, then to delItemHandler and
 * updateDataSet, which filters the removed ids out of the adapter's array. circleObjOpt must be
 * set before launch, since every request reads its "id".
 */
package com.xyz.together.profile.circle;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonEditProductListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditCircleProductsActivity extends ListActivityBase implements AbsListView.OnScrollListener {	
	private final Context context = this;
	private ImageView backBtnView;
	private TextView addBtnView;
	private TextView pageTitleView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	
	private LinearLayout noResultsFoundBoxView;
	private Button postFirstBtnView;
	private TextView loadFailedTextView;
	
	private JsonEditProductListAdapter adapter;
	
	private View loadMoreView;
	
	/**
	 * Static and assigned from outside before launch; its "id" is sent as item_id when paging and
	 * as circle_id when deleting, and the same object is handed to the add screen.
	 */
	public static JSONObject circleObjOpt;
	
	/**
	 * Total reported with the first page; loadMore only requests another page while its start
	 * offset is below this.
	 */
	private int resultCount = 0;
	
	/**
	 * Cleared once any page returns fewer than TOP_20 entries, which stops further loadMore
	 * requests.
	 */
	private boolean hasMore = true;
	
	private ImageView refreshBtnView;
	
	private Handler respHandler;
	
	private Handler moreResultsHandler;
	
	private Handler delItemHandler;
	
	private Handler newExchangeHandler;
	
	public Dialog loadingDialog;
	
	CommonDialog delComfirmDialogView;
	
	/**
	 * Set after loadMore is triggered and cleared when moreResultsHandler runs, so repeated idle
	 * events at the bottom do not start overlapping page requests.
	 */
	private boolean loading = false;
	
	private int visibleLastIndex = 0;  // 最后的可视项索引  
	private int visibleItemCount;// 当前窗口可见项总数 
	
	/**
	 * Zero means the list has no header row; otherwise onScrollStateChanged shifts the last data
	 * index by one.
	 */
	private int hasHeader = 0;
	
	/**
	 * Shared by the toolbar buttons and each row's edit control; a row's tag must hold its
	 * JSONObject with an "id" for the delete prompt.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				
				back();
			} else if (R.id.addBtn == v.getId() || R.id.postFirstBtn == v.getId()) {
				try {

					// The add screen reads the circle from its own static field, so it is copied
					// across before the activity starts.
					AddCircleProductsActivity.circleObjOpt=circleObjOpt;
					
					Intent intent = new Intent(EditCircleProductsActivity.this, AddCircleProductsActivity.class);					
					startActivity(intent);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.editItem == v.getId()) {
				
				JSONObject itemObj = (JSONObject) v.getTag();
				
				try {
					String itemId = itemObj.getString("id");					
					popupComfirmDialog(itemId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			} else if (R.id.refreshBtn == v.getId()) {
				// Starts a new instance of this screen, which pulls the first page again;
				// circleObjOpt carries over because it is static.
				Intent intent = new Intent(EditCircleProductsActivity.this, EditCircleProductsActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_product_list);

		this.getIntent();
			
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pageTitleView=(TextView) findViewById(R.id.pageTitle);
		
		try {
			pageTitleView.setText(getString(R.string.edit_set_items));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		
		addBtnView = (TextView) findViewById(R.id.addBtn);
		addBtnView.setOnClickListener(activityListener);
		
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		
		postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
					
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		
		listViewView = this.getListView();
		
		// Footer with a spinning image; the scroll logic treats it as the row just after the last
		// data row.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		
		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		
		View loadingImgBox = loadMoreView.findViewById(R.id.loadingImg);
		
		loadingImgBox.startAnimation(operatingAnim);
		
		
		// Added here, before listResults sets the adapter, since older ListView versions only
		// accept footers added before an adapter.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);			
					
		// Handles the first-page reply: msg.what equal to LesConst.YES means success; otherwise
		// the bundle is checked in order for a login error (opens LoginActivity with a tip), then
		// a 404 and a 500 message (toasted), and anything else shows the connection-failed box.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {

					dataLoadingBoxView.setVisibility(View.GONE);

					int code = msg.what;

					Bundle data = msg.getData();
										
					if (code == LesConst.YES) {						
						readResults(data);
					} else {
						
						String error_un_login=data.getString(LesConst.LOGGED_IN);
						
						if (!Utils.isNullOrEmpty(error_un_login)) {					
										
							Bundle bundle = new Bundle();  
                		    bundle.putString("tip", "请先登录你的帐户");  
							
							Intent intent = new Intent(EditCircleProductsActivity.this,LoginActivity.class);
							intent.putExtras(bundle); 							 					
							startActivity(intent);
							
							return;
						}
						
						String error404 = data.getString(LesConst.ERROR_404);
						
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(EditCircleProductsActivity.this, error404, Toast.LENGTH_SHORT).show();					
							return;
						}
						
						String error500 = data.getString(LesConst.ERROR_500);
						
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(EditCircleProductsActivity.this, error500, Toast.LENGTH_SHORT).show();					
							return;
						}				
						
						loadFailedTextView.setText(EditCircleProductsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {

					loadFailedTextView.setText(EditCircleProductsActivity.this.getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				// Cleared before anything else, so a failed or empty page still lets the next
				// bottom scroll try again.
				loading = false;
				try {

					dataLoadingBoxView.setVisibility(View.GONE);			
					
					int code = msg.what;

					Bundle data = msg.getData();
										
					 if (code == LesConst.YES) {
						String resultListJson=data.getString(AppConst.RESULT_LIST);
		                                
						if (!Utils.isNullOrEmpty(resultListJson)) {							
						                                                                
	                       listMoreItems(resultListJson);
	                       
	                       adapter.notifyDataSetChanged();
	                       
	                       // Scrolls back near where the user was after rows were appended: with
	                       // 10 visible rows ending at index 25 the first visible row was 16, so
	                       // this selects 17.
	                       listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
	                                  
						}
					 } else {
						 						 						 						 
						 String error_un_login=data.getString(LesConst.LOGGED_IN);
							
							if (!Utils.isNullOrEmpty(error_un_login)) {					
											
								Bundle bundle = new Bundle();  
	                		    bundle.putString("tip", "请先登录你的帐户");  
								
								Intent intent = new Intent(EditCircleProductsActivity.this,LoginActivity.class);
								intent.putExtras(bundle); 								 					
								startActivity(intent);
								
								return;
							}
							
							String error404 = data.getString(LesConst.ERROR_404);
							
							if (!Utils.isNullOrEmpty(error404)) {
								Toast.makeText(EditCircleProductsActivity.this, error404, Toast.LENGTH_SHORT).show();					
								return;
							}
							
							String error500 = data.getString(LesConst.ERROR_500);
							
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(EditCircleProductsActivity.this, error500, Toast.LENGTH_SHORT).show();					
								return;
							}				
							
							loadFailedTextView.setText(EditCircleProductsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(View.VISIBLE);
					 }

				} catch (Exception e) {

					loadFailedTextView.setText(EditCircleProductsActivity.this.getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// On success the reply's "item_ids" are removed from the list; on failure only a toast is
		// shown and the list is unchanged.
		delItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					 
					int code = msg.what;

					Bundle data = msg.getData();
					
					if (code == LesConst.YES) {
						
						String item_ids=data.getString("item_ids");
						
						updateDataSet(item_ids);
						
					} else {
						Toast.makeText(EditCircleProductsActivity.this, 
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();		
					}

				} catch (Exception e) {
					
					Toast.makeText(EditCircleProductsActivity.this, 
							getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();						
				}
			}
		};

		// 初始化数据
		new PullThread().start();
	}
	
	/**
	 * Fills msg from one page request: s is the start offset and l the page size TOP_20, posted to
	 * /circle/item, and MsgWrapper.wrap sets msg's code and bundle from the response. If anything
	 * throws, msg keeps whatever it held and the caller still sends it.
	 */
	private void pullData(Message msg, int start) {
		try {
			
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("item_id", circleObjOpt.getString("id"));
			
			params.put("s", start + "");
			params.put("l", LesConst.TOP_20 + "");
			
			String respData = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/circle/item");
			
			MsgWrapper.wrap(respData, msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readResults(Bundle bundle) {

		// Saved for loadMore, which compares each new start offset against it.
		resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));

		String structuredResultListJson = bundle.getString(AppConst.RESULT_LIST);

		// A missing or empty list string shows the no-results box, which offers the post-first
		// button.
		if (Utils.isNullOrEmpty(structuredResultListJson)) {
			
			// 数据为空
			
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
			
		} else {
			                                
			noResultsFoundBoxView.setVisibility(View.GONE);
			
			listResults(structuredResultListJson);
			
	    }		
	}
	
	/**
	 * Builds a new adapter from the whole JSON array in "edit" mode, replacing any earlier one. A
	 * first page of, say, 13 rows is below TOP_20, so hasMore turns false and no further page is
	 * requested. Parse errors are swallowed, leaving the list as it was.
	 */
	private void listResults(String structuredResultListJson){
		
		loadFailedBoxView.setVisibility(View.GONE);		
		
		try {					    	
	    	
	    	JSONArray resultList = new JSONArray(structuredResultListJson);

			if (resultList.length() == 0) {

				noResultsFoundBoxView.setVisibility(View.VISIBLE);

			} else {
				
				if(resultList.length() < LesConst.TOP_20) {
		    		
		    		hasMore = false;
		    	}		
				
				adapter = new JsonEditProductListAdapter(this, R.layout.edit_product_list_item, resultList, activityListener, "edit",null);
	  		
				setListAdapter(adapter);
				
				adapter.notifyDataSetChanged();
								
		   }   
	    	
	    } catch (Exception e) {
	    	
	    }
	}
	
	/**
	 * Appends a further page to the existing adapter; it needs listResults to have created the
	 * adapter first.
	 */
	private void listMoreItems(String structuredResultListJson) {
		try {
			JSONArray resultList = new JSONArray(structuredResultListJson);
			adapter.addViews(resultList);
			adapter.notifyDataSetChanged();
			if(resultList.length() <  LesConst.TOP_20) {
	    		hasMore = false;
	    	}
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: 40 adapter rows with no header give itemsLastIndex 39 and lastIndex 40, the
		// footer's position; that value is also passed on as the next start offset.
		int itemsLastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1);    //数据集最后一项的索引
		
		int lastIndex = itemsLastIndex + 1;    //加上底部的loadMoreView项     
		
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& visibleLastIndex == lastIndex && !loading) {
			
			loadMore(lastIndex);
			
			loading = true;
		}
		
	}
	
	/**
	 * Starts a background request for the page at start only when start is below resultCount and
	 * hasMore is set; with resultCount 40 and start 40 nothing is requested.
	 */
	public void loadMore(final int start) {
				
		if (start< resultCount && hasMore) {
			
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
	 * The dialog is built once and reused, and its buttons get new listeners on every call so
	 * confirming deletes the latest itemId. A fresh layout is inflated each time, but only the
	 * first one builds the dialog.
	 */
	private void popupComfirmDialog(final String itemId) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.confirm_del, null);

		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, dialogView);
		}		

		TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});

		TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();				
				delItem(itemId);
			}
		});

		delComfirmDialogView.show();
	}
	
	/**
	 * Sends the circle id and this single item id to the delete endpoint on a background thread,
	 * and delItemHandler receives the wrapped reply on the handler's side.
	 */
	public void delItem(final String itemId) {
		
		try {
			new Thread() {
				public void run() {
					try {
					
						Map<String, String> params = new HashMap<String, String>();

						params.put("circle_id", circleObjOpt.getString("id"));
						
						params.put("item_ids", itemId);
						
						String respData = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/deletecircleitems");

						Message messageObj = new Message();

						MsgWrapper.wrap(respData, messageObj);
						
						delItemHandler.sendMessage(messageObj);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		delComfirmDialogView.cancel();
	}
	
	@SuppressWarnings("unchecked")
	public void updateDataSet(String deletitem_ids) {
		try {
										
			JSONArray itemArr = new JSONArray();
			
			JSONArray existItemArr = adapter.getItemArr();
												
			if (existItemArr != null) {						
								    
					Map<String,String> itemMap = new HashMap<String,String>();
					
					if(!Utils.isNullOrEmpty(deletitem_ids)){					
					
					   String[] itemIdsArr=deletitem_ids.split(",");
					
					   for(String item_id:itemIdsArr){
						
						   itemMap.put(item_id,item_id);
				       }
					}
					
					for(int i=0; i<existItemArr.length(); i++) {
						
						JSONObject iObj = existItemArr.getJSONObject(i);
						
						if (!itemMap.containsKey(iObj.get("id") + "")) {
							
							itemArr.put(iObj);
						}									
					}					
			}
			
			adapter.setItemArr(itemArr);
			
			adapter.notifyDataSetChanged();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads the first page at offset 0 off the main thread and posts the result to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			// Gives this thread its own looper, which is quit after the first-page result has
			// been posted, so the thread ends.
			Looper.prepare();
			Message msg = new Message();						
			pullData(msg, 0);			    
			respHandler.sendMessage(msg);			
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

}
