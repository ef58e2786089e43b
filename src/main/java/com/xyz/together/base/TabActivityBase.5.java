package com.xyz.together.base;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.profile.order.StartTransactionActivity;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabActivityBase extends TabActivity{
	
	/**
	 * Same object as this; kept so inner classes such as the AlertDialog builder can reach the
	 * activity as a Context without qualifying TabActivityBase.this.
	 */
	private final Context context = this;
	public Dialog loadingDialog;
	public String optId = null;
	public String optType = null;
	
    protected GridView dataResultListView;
    protected GridView recommendResultListView;
    protected GridView brandResultListView;
    protected GridView nearbyResultListView;
    
    protected LinearLayout resultListBoxView;
    protected LinearLayout resultListBox1View;
    protected LinearLayout resultListBox2View;
    
    protected TextView discoveryCountView;
    protected TextView newMsgCountView;
    
    protected CommonDialog loginDialogView;
    
	private DisplayMetrics dm;	
	
    /**
     * These order and product update fields are static, so every activity built on this class
     * shares them. Each onCreate resets them to null, which wipes any value a previous screen left
     * behind.
     */
    protected static String orderIdUpd = null;
    protected static String orderUpd = null;
    protected static String proIdUpd = null;
    protected static String proUpd = null;
    protected static String orderUpdType = null;
    
    TransparentDialog itemInteractionsDialogView = null;
    JSONArray myGroups = null;
    JSONArray myGroupsJoined = null;
    
    private Handler postReportDataHandler;
    private Handler addCheckRespHandler;
    private Handler addCheckReviewRespHandler;
    private Handler addOfferRespHandler;
    private Handler alipayHandler;
    private Handler alipayRespHandler;
    private Handler alipaySignHandler;
    private Handler lockOfferRespHandler;
    private Handler pickCountryHandler;
    private Handler pickLanguageHandler;
    private Handler updateCheckRespHandler;
    private Handler updateOfferRespHandler;
    protected Handler delProHandler;
    protected Handler favListTasteItemHandler;
    protected Handler favProHandler;
    protected Handler hotProHandler;
    protected Handler likeListTasteItemHandler;
    protected Handler likeProHandler;
    protected Handler loginHandler;
    protected Handler logoutHandler;
    protected Handler msgHandler;
    protected Handler myGroupsHandler;
    protected Handler myGroupsJoinedHandler;
    protected Handler offshelfProHandler;
    protected Handler postInteractionHandler;
    protected Handler replyProHandler;
    protected Handler silentLoginHandler;
    protected Handler topProHandler;
    protected Handler updateOrderHandler;
    protected Handler versionUdpHandler;
    
	/**
	 * This is static, so the payment check count is shared by all instances and survives activity
	 * restarts. The response handler below calls rescanAlipay() only while the count is below 10.
	 * After that it shows paying_failed instead.
	 */
	private static int alipayRespCheckedTimes = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		//getting screen info
		dm = new DisplayMetrics();
		// The screen metrics are read once per creation and stored in dm.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		//initiates task state variables
		orderIdUpd = null;
		orderUpd = null;
		proIdUpd = null;
		proUpd = null;
		orderUpdType = null;
		
		//posting report data handler
		postReportDataHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(TabActivityBase.this, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
					} else {
						Bundle reportDataBundle = msg.getData();
						String reportDataInvalidMsg = reportDataBundle.getString(LesConst.SUBMIT);
						Toast.makeText(TabActivityBase.this, reportDataInvalidMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//signing in handler
		loginHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {	        		
		        		Toast.makeText(TabActivityBase.this, "登录成功", Toast.LENGTH_SHORT).show();
		        		Bundle loginDataBundle = msg.getData();
						long uid = Utils.toLongValue(loginDataBundle.getString("uid"), 0L);
		        		String uname = loginDataBundle.getString("uname");
						String uphoto = loginDataBundle.getString("uphoto");
						int hasuphoto = Utils.toIntValue(loginDataBundle.getString("hasuphoto"));
						String uphone = loginDataBundle.getString("uphone");	        		
		        		AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
		        		// loginDialogView must already be showing (non-null) when a successful
		        		// login arrives. Otherwise the cancel throws, and the catch reports a
		        		// login failure even though the user state is already set.
		        		loginDialogView.cancel();
		        		
		        		// The silent login runs before the reload so the stored user fields can be
		        		// refreshed from the server.
		        		silentLogin();
		        		
		        		//reloading the page
		        		reloadPage();
		        		
					} else {
						Bundle signInDataBundle = msg.getData();
						String signInErrmsg = signInDataBundle.getString(LesConst.SIGNIN);
						if (!Utils.isNullOrEmpty(signInErrmsg)){
			        		Toast.makeText(TabActivityBase.this, signInErrmsg, Toast.LENGTH_SHORT).show();
			       		 	}
					}
				} catch (Exception ex) {
					Toast.makeText(TabActivityBase.this, "抱歉, 登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//sign-out handler
		logoutHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {		
		        		// The user state is reset to logged out with empty fields. The two saved
		        		// login files are then blanked so the next start does not sign the user
		        		// back in.
		        		AppConst.userState.setLoggedIn(false, 0L, "", "", LesConst.NO, "");
		        		
		        		Utils.saveFile("log_ui.together.ini", "");
		        		Utils.saveFile("log_uid.together.ini", "");
		        		
		        		// After logout the app goes back to the main tab screen.
		        		Intent intent = new Intent(TabActivityBase.this, TabMainActivity.class);
		        		startActivity(intent);
					} else {
						Bundle logoutDataBundle = msg.getData();
						String errmsg_500 = logoutDataBundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errmsg_500)){
			        		Toast.makeText(TabActivityBase.this, errmsg_500, Toast.LENGTH_SHORT).show();
			       		 	} else {
			       		 		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
			       		 	}
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
		        }
			}
		};
		
		//message handler
		msgHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
					if(resultCode == LesConst.YES) {
						String mc = data.getString("mc");
						// Only a positive count shows the badges. A zero or unparsable count
						// leaves them as they were and does not hide them.
						if (Utils.toIntValue(mc) > 0) {
							if (discoveryCountView != null) {
								discoveryCountView.setVisibility(View.VISIBLE);
							}
							if (newMsgCountView != null) {
								newMsgCountView.setText(mc);
								newMsgCountView.setVisibility(View.VISIBLE);
							}
						}
					}       			    		   			
        		} catch (Exception ex) {
		    	}
			}
		};
		
		//version update checking handler
		versionUdpHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	// A successful version update closes this activity.
		        	if (msg.what == LesConst.YES) {
		        		finish();
					} else {
						Toast.makeText(TabActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(TabActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		//silent login handler
		silentLoginHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {
		        		Bundle silentLoginDataBundle = msg.getData();
		        		String resultStr = silentLoginDataBundle.getString("user");
		        		// An empty user string leaves the current login state untouched. A missing
		        		// JSON key throws, and the error is silently ignored.
		        		if (!Utils.isNullOrEmpty(resultStr)) {
		        			JSONObject user = new JSONObject(resultStr);
		        			long uid = Utils.toLongValue(user.getString("uid"), 0L);
			        		String uname = user.getString("uname");
							String uphoto = user.getString("uphoto");
							int hasuphoto = Utils.toIntValue(user.getString("hasuphoto"));
							String uphone = user.getString("uphone");	        		
			        		AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
		        		}
					}
				} catch (Exception ex) {}
			}
		};
		// This thread must start after msgHandler is assigned above, because its run() sends to
		// msgHandler. A thread started earlier would hit a null handler.
		new MessageThread().start();

		//integrated payment ali pay trade search
    	alipayHandler = new MessageHandler() {
    		
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				// what 1 starts a trade scan. what 2 shows the check result carried in
    				// msg.obj.
    				switch (msg.what) {
    				case 1:
    					scanAlipay();
    					break;
    				case 2:
    					Toast.makeText(TabActivityBase.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
    					break;
    				}
    			} catch (Exception ex) {}
    		}
    		
    	};
    	
    	// Ali Pay Signed
    	alipaySignHandler = new MessageHandler() {
    		
    		@Override
    		public void handleMessage(Message msg) {
    			try {
					int resultCode = msg.what;
					Bundle paymentTableBundle = msg.getData();
    				if(resultCode == LesConst.YES) {
    					// The signed payment data is passed on only when the sign step succeeds.
    					alipaySigned(paymentTableBundle);
    				}
    				else {
    					Toast.makeText(TabActivityBase.this, "签名失败！", Toast.LENGTH_SHORT).show();
    				}
    			} catch (Exception ex) {}
    		}
    		
    	};   	
        
		//Ali Pay response handler
		alipayRespHandler = new MessageHandler() {
			
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					Bundle data = msg.getData();
				    if(resultCode == LesConst.YES) {
				    	String paymentList = data.getString("payment");
				    	if (Utils.isNullOrEmpty(paymentList)) {
				    		// An empty payment list means the trade is not found yet, so it is
				    		// checked again until the shared counter reaches 10.
				    		if(alipayRespCheckedTimes < 10) {                		
		                		rescanAlipay();
		                	}
		                	else {
		                		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
		                	}
				    	}
				    	else {
				    		String[] paymentParts = paymentList.split(LesConst.VALUE_SP);
				    		// The payment string is split on LesConst.VALUE_SP and fields 1 and 3
				    		// must match for the trade to be accepted. There must be at least four
				    		// fields. Fewer throws an index exception, which the catch below turns
				    		// into another rescan or the failure toast.
				    		if (paymentParts[1].equals(paymentParts[3])) {
				    			// optType and optId must be set before the payment check starts. A
				    			// null optType throws here and goes to the retry path. A type that
				    			// starts with neither "top" nor "hot" does nothing.
				    			if (optType.startsWith("top")) {
						    		topPro(optId, optType);
						    	}
						    	else if (optType.startsWith("hot")) {
						    		hotPro(optId, optType);
						    	}
				    		}
				    		else{
				    			AlertDialog dialog = new AlertDialog.Builder(TabActivityBase.this.context).setTitle("警告")
				    					.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
				    					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    						@Override
				    						public void onClick(DialogInterface dialog, int which) {
				    							// Confirming the warning closes this activity, so
				    							// the promote step never runs for a mismatched
				    							// trade.
				    							finish();
				    							
				    						}
				    					}).show();
				    		}			    		
				    	}
				    }
				    else{
				    	// A non-YES result uses the same retry limit as an empty payment list.
				    	if(alipayRespCheckedTimes < 10) {                		
	                		rescanAlipay();
	                	}
	                	else {
	                		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
	                	}
				    }
				} catch (Exception ex) {
					// Any exception while parsing the result, including a short split or a null
					// optType, also counts as "not yet confirmed" and is retried under the same
					// limit.
					if(alipayRespCheckedTimes < 10) {                		
                		rescanAlipay();
                	}
                	else {
                		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                	}
				}
			}
		};
		
		//top product
		topProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.TOPPED), Toast.LENGTH_SHORT).show();
		        		
		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout itemBox = (LinearLayout)dataBox.getChildAt(j);
				        		// Every child of the boxes must carry a tag. A child with a null
				        		// tag throws, and the catch shows DATA_UNLOADED. The break leaves
				        		// only the current box, so the other boxes are still searched.
				        		if (itemBox.getTag().equals(optId)) {
				            		TextView favTv = (TextView)itemBox.findViewById(R.id.topBtn);
				            		
				            		favTv.setText(getResources().getText(R.string.item_topped));
		        					break;
		        				}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		//hot product
		hotProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	if (msg.what == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.HOTTED), Toast.LENGTH_SHORT).show();
		        		
		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout itemBox = (LinearLayout)dataBox.getChildAt(j);
				        		if (itemBox.getTag().equals(optId)) {
		        					break;
		        				}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//delete product
		delProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
		        		String deletedId = data.getString(LesConst.DATA_DELETED);

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)dataBox.getChildAt(j);
			        			if (shBox.getTag().equals(deletedId)) {
			        				// The break right after removeView is required. Removing a
			        				// child shifts the later indices, and num no longer matches
			        				// the child count.
			        				dataBox.removeView(shBox);
			        				break;
			        			}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//reply product
		replyProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.REPLIED), Toast.LENGTH_SHORT).show();
		        		String shId = data.getString("sh_id");
		        		String replyCount = data.getString("reply_count");

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)dataBox.getChildAt(j);
			        			// There is no break here, so every child with a matching tag in
			        			// each box gets the new reply count, shown for example as "reply
			        			// (3)".
			        			if (shBox.getTag().equals(shId)) {
			        				TextView replyTv = (TextView)shBox.findViewById(R.id.replies);
									replyTv.setText(getResources().getString(R.string.reply) + " (" + replyCount +")");
			        			}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
				
		//take off your products from the market
		offshelfProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
		        		String updatedId = data.getString(LesConst.DATA_UPDATED);
		        		int onshelf = Utils.toIntValue(data.getString(LesConst.ONSHELF), 0);

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout dataBox : dataBoxes) {
		        			int num = dataBox.getChildCount();
		        			for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)dataBox.getChildAt(j);
			        			if (shBox.getTag().equals(updatedId)) {
			        				TextView shTv = (TextView)shBox.findViewById(R.id.delBtn);
			        				// If the ONSHELF value is 0, or missing (default 0), the
			        				// button offers to put the item back on the shelf. Any other
			        				// value offers to take it off.
			        				if (onshelf  == 0) {
					        			shTv.setText(context.getResources().getString(R.string.onshelfItem));
			        				} else {
					        			shTv.setText(context.getResources().getString(R.string.offshelfItem));
			        				}
			        				break;
			        			}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//fav product
		favProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		String shId = data.getString("sh_id");
		        		String favCount = data.getString("fav_count");

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		
		        		List<GridView> dataBoxes1 = new ArrayList<GridView>();
		        		if (dataResultListView != null)
		        			dataBoxes1.add(dataResultListView);
		        		if (recommendResultListView != null)
		        			dataBoxes1.add(recommendResultListView);
		        		if (brandResultListView != null)
		        			dataBoxes1.add(brandResultListView);
		        		if (nearbyResultListView != null)
		        			dataBoxes1.add(nearbyResultListView);
		        		// Only the grid views are searched for the fav count. The views are cast
		        		// to LinearLayout, so grid items must be LinearLayouts with tags.
		        		for (GridView gridBox : dataBoxes1) {
			        		int num = gridBox.getChildCount();
			        		for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)gridBox.getChildAt(j);
				        		if (shBox.getTag().equals(shId)) {
				        			TextView favTv = (TextView)shBox.findViewById(R.id.favs);
				        			favTv.setText(getResources().getString(R.string.fav) + " (" + favCount +")");
				        		}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		//like product
		likeProHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.LIKED), Toast.LENGTH_SHORT).show();
		        		String shId = data.getString("sh_id");
		        		String likeCount = data.getString("like_count");

		        		List<LinearLayout> dataBoxes = new ArrayList<LinearLayout>();
		        		if (resultListBoxView != null)
		        			dataBoxes.add(resultListBoxView);
		        		if (resultListBox1View != null)
		        			dataBoxes.add(resultListBox1View);
		        		if (resultListBox2View != null)
		        			dataBoxes.add(resultListBox2View);
		        		for (LinearLayout linearBox : dataBoxes) {
			        		int num = linearBox.getChildCount();
			        		for (int j = 0; j < num; j++) {
								LinearLayout shBox = (LinearLayout)linearBox.getChildAt(j);
				        		// Every matching child is updated, not just the first one, because
				        		// the loop does not break.
				        		if (shBox.getTag().equals(shId)) {
				        			TextView likeTv = (TextView)shBox.findViewById(R.id.likes);
				            		likeTv.setText(getResources().getString(R.string.likes) + " (" + likeCount +")");
				        		}
		        			}/** END FOR (j) */
		        		}/** END FOR (i) */
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		//post interaction reply handler
        postInteractionHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
		        		if(itemInteractionsDialogView != null)
		        			itemInteractionsDialogView.cancel();
					}
					else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}  			
			}
		};
		
		//PICK COUNTRY handler
		pickCountryHandler = new MessageHandler() {
			public void handleMessage(Message msg) { 
		        try {  			    		   			
		        	int resultCode = msg.what;
					Bundle resultBundle = msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		String companyBundle = resultBundle.getString("countries");
		        		showPickCountryDialogView(companyBundle);
		        	}
		        	else
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//PICK LANGUAGE handler
		pickLanguageHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		String brandBundle = data.getString(AppConst.RESULT_LIST);
		        		showPickLanguageDialogView(brandBundle);
		        	}
		        	else {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
				
		//UPDATE ORDER RESP HANDLER
		updateOrderHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
        		// The dialog is cancelled before the try block, so loadingDialog must be non-null
        		// whenever this handler gets a message. An exception here is not caught by the
        		// handler's catch.
        		loadingDialog.cancel();
		        try {  			    		   			
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		String orderId = data.getString("order_id");
		        		String productType = data.getString("product_type");
		        		String itemType = data.getString("item_type"); 					
		         		String orderStatus = data.getString("new_status");
		         		String orderStatusText = "";
		         		if(data.containsKey("new_status_text"))
		         			orderStatusText = data.getString("new_status_text");
		         		
		         		updateOrderStatus(orderId, orderStatus, orderStatusText);
		         		
		         		// The jump to the delivery transaction happens only for a "pay_accepted"
		         		// update on an item that is neither a task nor a buy. Every other update
		         		// just shows UPDATE_SUCCEED.
		         		if("pay_accepted".equalsIgnoreCase(orderUpdType) && !AppConst.TASK.equalsIgnoreCase(productType) && !AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
		         			Toast.makeText(TabActivityBase.this, getResources().getString(R.string.digital_transaction_pay_appcepted), Toast.LENGTH_SHORT).show();
		         			// Clearing the shared type first means a later update message cannot
		         			// start the transaction screen a second time.
		         			orderUpdType = null;
		         			data.getString("adder_id");
		         			String totalFee = data.getString("order_amount");
		         			
		         			// Concatenating with "" turns a missing amount into the text "null"
		         			// rather than a null extra.
		         			totalFee = "" + totalFee;
		         			Bundle orderTransactionBundle = new Bundle();
		         			orderTransactionBundle.putString("order_id", orderId);
		         			orderTransactionBundle.putString("amount", totalFee);
		        			orderTransactionBundle.putString("transaction", "deliver");
		        			Intent intent = new Intent(TabActivityBase.this, StartTransactionActivity.class);
		        			intent.putExtras(orderTransactionBundle);
		        			startActivity(intent);
		         		}
		         		else
		         			Toast.makeText(TabActivityBase.this, getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
		        		// A non-empty LOGGED_IN value means the session is missing. The login
		        		// popup replaces the error toasts, and the return skips them.
		        		if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
			   				popupLoginWindow(null);
			   				return;
			   			}
		        		// A server 500 message takes priority over the generic connection toast.
		        		// The return keeps both from showing.
		        		String errmsg_500 = data.getString(LesConst.ERROR_500);
			       		if (!Utils.isNullOrEmpty(errmsg_500)){
		            		Toast.makeText(TabActivityBase.this, errmsg_500, Toast.LENGTH_SHORT).show();
		            		return;
		           		}
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//ADD OFFER RESP HANDLER
		addOfferRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		         		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//UPDATE OFFER RESP HANDLER
		updateOfferRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try { 
		        
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//LOCK OFFER RESP HANDLER
		lockOfferRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					Bundle resultBundle = msg.getData();
		        	if(resultCode == LesConst.YES) {
		         		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.price_locked), Toast.LENGTH_SHORT).show(); 
		         		String prId = resultBundle.getString(AppConst.ITEM_ID);
					 	String productType = resultBundle.getString(AppConst.PRODUCT_TYPE);
		         		// A minimal product object with only id and type is enough for goToProduct
		         		// to open the locked item.
		         		JSONObject productJsonObject = new JSONObject();
		         		productJsonObject.put("id", prId);
		         		productJsonObject.put("product_type", productType);
		         		goToProduct(productJsonObject);         		
		         		
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};		
		
		//ADD BID CHECK RESP HANDLER
		addCheckRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		         		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//UPDATE BID CHECK RESP HANDLER
		updateCheckRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try { 
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//ADD CHECK REVIEW RESP HANDLER
		addCheckReviewRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;
					msg.getData();
		        	if(resultCode == LesConst.YES) {
		         		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		        	}
		        	else {
			        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				} 
			}
		};
		
		//Fav or unfav a taste item
		favListTasteItemHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
		        try {
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		// Only a value of exactly 1 counts as faved. A missing or other value
		        		// shows the unfaved toast.
		        		int faved = Utils.toIntValue(data.getString("faved"));
		        		if (faved == 1) {
			        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.faved), Toast.LENGTH_SHORT).show();
		        		}
		        		else{
			        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.unfaved), Toast.LENGTH_SHORT).show();
		        		}
					}
					else {
						Toast.makeText(TabActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};	
		
		//Like or unlike a taste item
		likeListTasteItemHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  
		        	int resultCode = msg.what;
					Bundle data = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		// As with fav, only a value of 1 counts as liked.
		        		int liked = Utils.toIntValue(data.getString("liked"));
		        		if (liked == 1) {
			        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.liked), Toast.LENGTH_SHORT).show();
		        		}
		        		else{
			        		Toast.makeText(TabActivityBase.this, getResources().getString(R.string.unliked), Toast.LENGTH_SHORT).show();
		        		}
					}
					else {
						Toast.makeText(TabActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
		        	Toast.makeText(TabActivityBase.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		//GET MY GROUPS HANDLER
		myGroupsHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  			    		   			
		        	int resultCode = msg.what;        	
		        	Bundle resultBundle = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		String groupList = resultBundle.getString(AppConst.RESULT_LIST);
		        		if (!Utils.isNullOrEmpty(groupList)) { 
			        		try{
			        			// The groups dialog is shown only when the list parses. A JSON
			        			// error is printed but shows no toast. An empty list shows nothing
			        			// at all.
			        			myGroups = new JSONArray(groupList);
			        			// Mode 0 shows the user's own groups. The joined-groups handler
			        			// below uses mode 1.
			        			showMyGroupsDialogView(0);
			        		}
			        		catch(JSONException e){
			        			e.printStackTrace();
			        		}
			        	}      
					}
					else {
						Toast.makeText(TabActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {}
			}
		};
		
		//GET MY GROUPS JOINED HANDLER
		myGroupsJoinedHandler = new ListActivityBase.MessageHandler() {
			public void handleMessage(Message msg) {
		        try {  
		        	int resultCode = msg.what;        	
		        	Bundle resultBundle = msg.getData();
		        	if (resultCode == LesConst.YES) {
		        		String groupList = resultBundle.getString(AppConst.RESULT_LIST);
		        		if (!Utils.isNullOrEmpty(groupList)) { 
			        		try{
			        			myGroupsJoined = new JSONArray(groupList);
			        			showMyGroupsDialogView(1);
			        		}
			        		catch(JSONException e){
			        			e.printStackTrace();
			        		}
			        	}      
					}
					else {
						Toast.makeText(TabActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {}
			}
		};
	}	
	
	/**
	 * Fetches the message count off the main thread. The filled Message is then posted to
	 * msgHandler, so the badge views are only touched on the main thread.
	 */
	class MessageThread extends Thread {	
		@Override
		public void run() {	
			Message msg = new Message();
			pullMsgData(msg);
			msgHandler.sendMessage(msg);
		}
	}
	
    /**
     * This is an empty base handler that each field overrides. Because they are created in
     * onCreate, the handlers bind to the main thread's looper.
     */
    protected static class MessageHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) { }
    }
    
    
}
