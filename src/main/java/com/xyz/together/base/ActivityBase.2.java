package com.xyz.together.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.FindPassActivity;
import com.xyz.together.LoginOptionsActivity;
import com.xyz.together.MainActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.buy.CheckOutActivity;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.CompleteProductActivity;
import com.xyz.together.profile.MyNoticesActivity;
import com.xyz.together.user.UserHomeActivity;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class ActivityBase extends Activity {

	
	 /**
	  * Worker that posts a check report off the UI thread. Call every setter before start(),
	  * because run() reads the fields once and any unset field goes into the post map as null.
	  */
	 class AddCheckThread extends Thread {
		
		private String productId = null;
		private String checkType = null;
		private String checkNote = null;
		private String postType = null;
		
		public void setProductId(String productId) {
			this.productId = productId;
		}
		public void setCheckType(String checkType) {
			this.checkType = checkType;
		}
		public void setCheckNote(String checkNote) {
			this.checkNote = checkNote;
		}
		public void setPostType(String postType) {
			this.postType = postType;
		}
		@Override
		public void run() {
			Map<String, String> postMap = new HashMap<String, String>();
			postMap.put("product_id", productId);
			postMap.put("check_type", checkType);
			postMap.put("note", checkNote);
			postMap.put("post_type", postType);
			
			Message msg = new Message();
			// addCheckData fills msg from the post result on this worker thread.
			// addCheckRespHandler then receives it on the handler's own thread, so UI updates
			// belong there and not here.
			addCheckData(msg, postMap);
			addCheckRespHandler.sendMessage(msg);
		}
	 }

    public String optId = null;
    public String optType = null;
    TransparentDialog itemInteractionsDialogView = null;
    protected CommonDialog versionUdpDialogView;
    protected CommonDialog confirmDialogView;
    protected CommonDialog loginDialogView;
    private CommonDialog addedToCartDialog;
    private CommonDialog delComfirmDialogView;
    private CommonDialog proCommentDialogView;
    private TransparentDialog hotItemComfirmDialogView;
    private TransparentDialog topItemComfirmDialogView;

    protected String offerType = "price";
    protected String offerPercent = "5";
    protected TransparentDialog itemOptDialogView;
    protected TransparentDialog itemOfferDialogView;
    protected TransparentDialog itemCheckDialogView;
    protected String checkType;
    protected TransparentDialog offerOptDialogView;
    protected TransparentDialog checkOptDialogView;
    
    protected RelativeLayout bannerContainerView;    
    protected FrameLayout bannerContainerBoxView;
    
    // 新版本app升级链接
    private static String newAppVersionUrl = null;
    private static int newAppVersionChkInterval;
    
	/**
	 * Single click listener shared by all screens that extend this class. It dispatches on the
	 * view id, and only the first matching branch runs. Most branches take their data from the
	 * view's tag: a JSONObject of the item, a product id string, or "id,encodedName". The cast or
	 * toString on that tag must match what the layout stored.
	 */
	protected View.OnClickListener rootActivityListener =  new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.itemOpt0 == v.getId()
                    || R.id.itemOpt1 == v.getId()) {
            	JSONObject curObj = (JSONObject)(v.getTag());
            	popupItemOptDialog(curObj);
            } else if (R.id.optOfferBox == v.getId()) {
                // The option menu is closed before the offer dialog opens, so only one popup is
                // shown at a time.
                if (itemOptDialogView != null) {
                    itemOptDialogView.cancel();
                }
                JSONObject curObj = (JSONObject)(v.getTag());
                popupItemOfferDialog(curObj);
            } else if (R.id.privateSubmitOffer == v.getId()
                    || R.id.publicSubmitOffer == v.getId()) {
                String curPostType = "private";
                String curOfferValue = "";
                String curOfferNote = "";

                if (R.id.privateSubmitOffer == v.getId()) {
                    curPostType = "private";
                } else {
                    curPostType = "public";
                }

                // In "percent" mode the offer value is the preset offerPercent, and any typed
                // amount is ignored. In "price" mode it is read from offerInp below. If the offer
                // dialog is null, the value stays "".
                if ("percent".equals(offerType)) {
                    curOfferValue = offerPercent;
                }

                if (itemOfferDialogView != null) {
                    curOfferNote = ((EditText)(itemOfferDialogView.findViewById(R.id.msgInp)))
                    		.getText().toString().trim();

                    if ("price".equals(offerType)) {
                        curOfferValue = ((EditText)(itemOfferDialogView.findViewById(R.id.offerInp)))
                        		.getText().toString().trim();
                    }
                }

                // A tag without "id", or a "price" string that is not JSON, aborts the post
                // without any message. The dialog below is still closed either way.
                try {
                    JSONObject curObj = (JSONObject)(v.getTag());
                    AddOfferThread worker = new AddOfferThread();
                    worker.setProductId(curObj.getString("id"));
                    
                    // "price" holds a JSON string whose "p" key is the current price. It is parsed
                    // a second time here rather than read as a nested object.
                    if (curObj.has("price")) {
                    	JSONObject priceObj = new JSONObject(curObj.getString("price"));
                    	worker.setCurrentValue(priceObj.getString("p"));
                    }                    
                    
                    worker.setPostType(curPostType);
                    worker.setOfferNote(curOfferNote);
                    worker.setOfferType(offerType);
                    worker.setOfferValue(curOfferValue);
                    worker.start();
                } catch (Exception e) { }

                if (itemOfferDialogView != null) {
                    itemOfferDialogView.cancel();
                }
            } else if (R.id.optCheckBox == v.getId()) {
                // Same as the offer path: the option menu closes before the check dialog opens.
                if (itemOptDialogView != null) {
                    itemOptDialogView.cancel();
                }
                JSONObject curObj = (JSONObject)(v.getTag());
                popupItemCheckDialog(curObj);
            } else if (R.id.optPostSimilarBox == v.getId()) {
                // Posting a similar item requires login. A null tag means the item data has not
                // loaded yet, so a toast is shown instead of opening an empty form.
                if (AppConst.userState.isLoggedIn()) {
                	JSONObject curObj = (JSONObject)(v.getTag());
                	if (curObj == null) {
                		Toast.makeText(ActivityBase.this, 
                				ActivityBase.this.getResources().getString(R.string.data_unloaded),
                    			Toast.LENGTH_SHORT).show();
                		return;
                	}                	
                	
                	try {
                    	// 清除发布须传入的产品基本信息
                    	AppConst.proEditState.clear();
                    	
                    	String productType = curObj.getString("product_type");
    	            	// Only the task type is set explicitly. Any other product_type keeps
    	            	// whatever clear() leaves as the default.
    	            	if (AppConst.TASK.equalsIgnoreCase(productType)) {
    	            		AppConst.proEditState.setProductType(AppConst.TASK);
    	            	}
    	                    	
    	            	String curCatId = curObj.getString("cat_ids");
    	            	String curCat = curObj.getString("cat");
    	            	String curTags = curObj.getString("tags");
    	            	AppConst.proEditState.setCats(curCatId);
    	            	AppConst.proEditState.setCatsName(curCat);
    	            	AppConst.proEditState.setTags(curTags);
                    	
                    	goToProductCreate(curObj);
                	} catch (Exception e) {}
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.optReportBox == v.getId()) {
            	if (AppConst.userState.isLoggedIn()) {
            		// A report requires login. A tag without "id" is only logged, and no dialog
            		// opens.
            		if (itemOptDialogView != null) {
                        itemOptDialogView.cancel();
                    }
                    
                    String curProId;

                    try {
                        JSONObject curObj = (JSONObject)(v.getTag());
                        curProId = curObj.getString("id");
                        popupFlagDialog(curProId);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
            	} else {
            		popupLoginWindow(null);
            	}                
            } else if (R.id.optBuyBox == v.getId()) {
            	// Checkout requires login. The option menu closes before the checks run, even if
            	// one of them stops the purchase.
            	if(AppConst.userState.isLoggedIn()){
                    if (itemOptDialogView != null) {
                        itemOptDialogView.cancel();
                    }
                    
                    try {
                        JSONObject curObj = (JSONObject)(v.getTag());
                        String productId = curObj.getString("id");

                        int onShelfVal = Utils.toIntValue(curObj.getString("on_shelf"));

                        int inventoryVal = Utils.toIntValue(curObj.getString("inventory"));

                        String itemTypeVal = curObj.getString("item_type");
                        String productTypeVal = curObj.getString("product_type");
                        // Read with getInt, unlike the neighbouring fields, which go through
                        // toIntValue. A missing or non-numeric value therefore throws and lands in
                        // the catch below.
                        int postTimeStatusVal = curObj.getInt("post_time_status");
                        int beforeOrAfter = Utils.toIntValue(curObj.getString("before_after"));

                        String priceJsonVal = curObj.getString("price").trim();
                        // An empty or blank "price" gives an empty price string instead of a parse
                        // error.
                        String priceVal = Utils.isNullOrEmpty(priceJsonVal)?"":
                        	(new JSONObject(priceJsonVal)).getString("p");

                        // Checks run in this order, and the first one that fails shows its toast
                        // and stops: expired task, off shelf, no inventory, then the auction
                        // window. Checkout opens only when all of them pass.
                        if (AppConst.TASK.equalsIgnoreCase(productTypeVal)
                        		&& postTimeStatusVal == 0) {
                        	Toast.makeText(ActivityBase.this, 
                        			ActivityBase.this.getString(R.string.info_expired),
                        			Toast.LENGTH_LONG).show();
                        	return;
                        }

                        if (onShelfVal == 0) {
                        	Toast.makeText(ActivityBase.this, 
                        			ActivityBase.this.getString(R.string.info_off_shelf),
                        			Toast.LENGTH_LONG).show();
                        	return;
                        }

                        if (inventoryVal <= 0) {
                        	Toast.makeText(ActivityBase.this, 
                        			ActivityBase.this.getString(R.string.inventory_tag0),
                        			Toast.LENGTH_LONG).show();
                        	return;
                        }

                        if ("auction".equals(itemTypeVal)) {
                            // before_after 0 means the auction has not started and 2 means it has
                            // ended. Any other value is allowed through to checkout.
                            if (beforeOrAfter == 0) {
                            	Toast.makeText(ActivityBase.this, 
                            			ActivityBase.this.getString(R.string.not_start),
                            			Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (beforeOrAfter == 2) {
                            	Toast.makeText(ActivityBase.this, 
                            			ActivityBase.this.getString(R.string.ended),
                            			Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        Bundle checkoutBundle = new Bundle();
                        checkoutBundle.putString("pro_id", productId+"");
                        checkoutBundle.putString("inventory", inventoryVal+"");
                        // Checkout from this button always starts with a quantity of 1. The
                        // inventory is passed along so the next screen can bound it.
                        checkoutBundle.putString("quantity", 1+"");
                        checkoutBundle.putString("price", priceVal);

                        Intent intent = new Intent(ActivityBase.this, CheckOutActivity.class);
                        intent.putExtras(checkoutBundle);
                        ActivityBase.this.startActivity(intent);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
            	}else{
            		popupLoginWindow(null);
            	}
            } else if (R.id.privateSubmitCheck == v.getId()
                    || R.id.publicSubmitCheck == v.getId()) {
                String curPostType = "private";
                String curCheckNote = "";

                // Any id other than privateSubmitCheck here is publicSubmitCheck, so the post type
                // becomes "public".
                if (R.id.privateSubmitCheck != v.getId()) {
                    curPostType = "public";
                }

                if (itemCheckDialogView != null) {
                    curCheckNote = ((EditText)(itemCheckDialogView.findViewById(R.id.msgInp)))
                    		.getText().toString().trim();
                }

                // A check report needs a non-empty reason. Otherwise only a toast is shown and the
                // dialog stays open for input.
                if (Utils.isNullOrEmpty(curCheckNote)) {
                	Toast.makeText(ActivityBase.this, 
        				ActivityBase.this.getResources().getString(R.string.tell_check_reason),
            			Toast.LENGTH_SHORT).show();
                } else {
                	try {
                        JSONObject curObj = (JSONObject)(v.getTag());
                        AddCheckThread worker = new AddCheckThread();
                        worker.setProductId(curObj.getString("id"));

                        worker.setPostType(curPostType);
                        worker.setCheckNote(curCheckNote);
                        worker.setCheckType(checkType);
                        worker.start();
                    } catch (Exception e) { }

                    if (itemCheckDialogView != null) {
                        itemCheckDialogView.cancel();
                    }
                }
            } else if (R.id.offerOpt == v.getId()) {
                // Any offer option dialog already showing is closed before a new one is opened for
                // this item.
                if (offerOptDialogView != null) {
                    offerOptDialogView.cancel();
                }
                JSONObject curObj = (JSONObject)(v.getTag());
                popupOfferOptDialog(curObj);
            } else if (R.id.checkOpt == v.getId()) {
                if (checkOptDialogView != null) {
                    checkOptDialogView.cancel();
                }
                JSONObject curObj = (JSONObject)(v.getTag());
                popupCheckOptDialog(curObj);
            } else if (R.id.actCancel == v.getId()) {
            	versionUdpDialogView.cancel();
            	// 一定时间内不再提示升级
            	Date date = new Date();
            	// Stores the time, in milliseconds, of the next allowed upgrade prompt: now plus
            	// newAppVersionChkInterval, as applied by Utils.dateAfter. The prompt is
            	// suppressed until that time.
            	Utils.saveFile("appv.together.ini",
            					Utils.dateAfter(date, newAppVersionChkInterval).getTime()+"");
            } else if (R.id.actConfirm == v.getId()) {
            	downloadNewApp(newAppVersionUrl);
            } else if(R.id.findPass == v.getId()){
            	Intent intent = new Intent(ActivityBase.this,FindPassActivity.class);
            	ActivityBase.this.startActivity(intent);
            } else if(R.id.loginPopBtn == v.getId()){
            	popupLogin();
            } else if(R.id.signupBtn == v.getId()){
            	Intent intent = new Intent(ActivityBase.this,LoginOptionsActivity.class);
            	ActivityBase.this.startActivity(intent);
            } else if(R.id.closeLogPopupWrapper == v.getId()){
            	loginDialogView.cancel();
            } else if (R.id.confirmDialogBtn == v.getId()) {
            	confirmDialogView.cancel();
            } else if(R.id.homeTab1 == v.getId()){
            	// The tab's tag holds its nav index. Nothing happens when that tab is already the
            	// current one, so the same screen is not stacked again.
            	if(AppConst.userState.getNavOn()!=Utils.toIntValue(v.getTag())){
    		        Bundle bundle = new Bundle();
    		        bundle.putString("app_loaded", ""+LesConst.YES);
    		        Intent intent = new Intent(ActivityBase.this, MainActivity.class);
    		        intent.putExtras(bundle);
    		        ActivityBase.this.startActivity(intent);
                }
            	
            } else if(R.id.homeTab2 == v.getId()){
            	if(AppConst.userState.getNavOn()!=Utils.toIntValue(v.getTag())){
	            	Bundle bundle = new Bundle();
	                bundle.putString("tab", "tab1");
	                Intent intent = new Intent(ActivityBase.this, TabMainActivity.class);
	                intent.putExtras(bundle);
	                ActivityBase.this.startActivity(intent);
                }
            } else if(R.id.homeTab3 == v.getId()){
            	if(AppConst.userState.isLoggedIn()){
            		// A fresh publish always starts from an empty edit state.
            		AppConst.proEditState.clear();
	                Intent intent = new Intent(ActivityBase.this, AddProductActivity.class);
	                ActivityBase.this.startActivity(intent);
            	}else{
            		popupLoginWindow(null);
            	}
            } else if (R.id.homeTab4 == v.getId()) {
            	// The current-tab check runs before the login check, so tapping the active tab
            	// never prompts for login.
            	if(AppConst.userState.getNavOn()!=Utils.toIntValue(v.getTag())){
	            	if (AppConst.userState.isLoggedIn()) {
	            		Intent intent = new Intent(ActivityBase.this, MyNoticesActivity.class);
	                    ActivityBase.this.startActivity(intent);
	            	} else {
	            		popupLoginWindow(null);
	            	}
            	}
            } else if (R.id.homeTab5 == v.getId()) {
            	if(AppConst.userState.getNavOn()!=Utils.toIntValue(v.getTag())){
	            	if (AppConst.userState.isLoggedIn()) {
		            	Bundle bundle = new Bundle();
		                bundle.putString("tab", "tab3");
		                Intent intent = new Intent(ActivityBase.this, TabMainActivity.class);
		                intent.putExtras(bundle);
		                ActivityBase.this.startActivity(intent);
	            	} else {
	            		popupLoginWindow(null);
	            	}
            	}
            } else if (R.id.closeBuyPopupWrapper == v.getId()
            			|| R.id.addedConfirm == v.getId()) {
            	addedToCartDialog.cancel();
            } else if (R.id.itemOpt == v.getId()) {
                // The tag is the id of the arrow that opened the menu, passed on so the option
                // dialog knows its anchor.
                String optArrowId = v.getTag().toString();
                showItemOptDialog(optArrowId);
            } else if (R.id.delBtn == v.getId()) {
                hideItemOptDialog();
                // The delete button's tag carries the product id on into the confirm dialog.
                String curProId = v.getTag().toString();
                popupComfirmDialog(curProId);
            } else if (R.id.delCancel == v.getId()) {
                delComfirmDialogView.cancel();
            } else if (R.id.delConfirm == v.getId()) {
                delComfirmDialogView.cancel();
                // The confirm button's tag must hold the same product id. The dialog is closed
                // before delPro is called.
                String curProId = v.getTag().toString();
                delPro(curProId);
            } else if (R.id.topBtn == v.getId()) {
                String curProId = v.getTag().toString();
                popupTopItemComfirmDialog(curProId);
            } else if (R.id.closePopupItemHotWrapper == v.getId()) {
                hotItemComfirmDialogView.cancel();
            } else if (R.id.hot_opt1 == v.getId()
                        || R.id.hot_opt2 == v.getId()
                        || R.id.hot_opt3 == v.getId()
                        || R.id.hot_opt4 == v.getId()) {

                // The product id comes from the tag on the dialog's close button, and the chosen
                // option comes from the tapped view's tag. Both are stored in public fields before
                // the dialog is cancelled and alipay() runs.
                optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
                optType = v.getTag().toString();

                hotItemComfirmDialogView.cancel();
                alipay();

            } else if (R.id.modBtn == v.getId()) {
                hideItemOptDialog();
                String curProId = v.getTag().toString();
                
                // 清除发布须传入的产品基本信息
            	AppConst.proEditState.clear();
                AppConst.proEditState.setProId(curProId);
                
                Bundle bundle = new Bundle();  
                bundle.putString("pro_id", curProId);
                Intent intent = new Intent(ActivityBase.this,
                		CompleteProductActivity.class);
                intent.putExtras(bundle);
                ActivityBase.this.startActivity(intent);

            } else if (R.id.closePopupItemTopWrapper == v.getId()) {
                topItemComfirmDialogView.cancel();
            } else if (R.id.opt1 == v.getId()
                        || R.id.opt2 == v.getId()
                        || R.id.opt3 == v.getId()
                        || R.id.opt4 == v.getId()) {

                // Same pattern as the hot options: the product id is taken from the close button's
                // tag, and the option type from the tapped view.
                optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
                optType = v.getTag().toString();

                topItemComfirmDialogView.cancel();
                alipay();
            } else if (R.id.proItem == v.getId()
            			|| R.id.colItem0 == v.getId()
            			|| R.id.colItem1 == v.getId()
            			|| R.id.promotionItem == v.getId()) {
                JSONObject curObj = (JSONObject)(v.getTag());
                goToProduct(curObj);
            } else if (R.id.itemBiz == v.getId()
        			|| R.id.colItem0 == v.getId()
        			|| R.id.colItem1 == v.getId()) {
                // 标签格式: 用户id,编码后的用户名
                String[] curTags = v.getTag().toString().split(",");
                // The tag must contain at least one comma. A tag without one throws on curTags[1].
                // The name part is UTF-8 encoded and is decoded and trimmed here.
                String pureUserId = curTags[0];
                String pureUserNm = Utils.decodeUTF8(curTags[1]).trim();

            	Bundle bundle = new Bundle();  
                bundle.putString("user_id", pureUserId);
                bundle.putString("user_name", pureUserNm);
                Intent intent = new Intent(ActivityBase.this, UserHomeActivity.class);
                intent.putExtras(bundle);
                ActivityBase.this.startActivity(intent);
            } else if (R.id.replies == v.getId()) {
            	if(AppConst.userState.isLoggedIn()){
            		String curProId = v.getTag().toString();
                    popupProCommentDialog(curProId);
            	}else{
            		popupLoginWindow(null);
            	}
            } else if (R.id.commentConfirm == v.getId()) {
                // The dialog is cancelled first, but its input view is still read below.
                // Cancelling does not discard the view, so the typed text is still available.
                proCommentDialogView.cancel();
                if(AppConst.userState.isLoggedIn()){
                	String curProId = v.getTag().toString();
                    String curCommentMsg = ((EditText)(proCommentDialogView.findViewById(R.id.commentInp)))
                    		.getText().toString().trim();

                    // The comment is passed even if it is empty. No empty check is made on this
                    // path.
                    postProReply(curProId, curCommentMsg);
                }else{
                	popupLoginWindow(null);
                }
            } else if (R.id.favs == v.getId()) {
            	if(AppConst.userState.isLoggedIn()){
            		String curProId = v.getTag().toString();
                	favPro(curProId);
            	}else{
            		popupLoginWindow(null);
            	}
            } else if (R.id.likes == v.getId()) {
                if(AppConst.userState.isLoggedIn()){
                	String curProId = v.getTag().toString();
                    likePro(curProId);
                }else{
                	popupLoginWindow(null);
                }
            } else if (R.id.shutAdsBtn == v.getId()){
            	// 关闭广告横幅
            	bannerContainerView.removeAllViews();
            	bannerContainerBoxView.setVisibility(View.GONE);
            } else if (R.id.submitInteractionBtn == v.getId()){
            	if(AppConst.userState.isLoggedIn()){
            		
            		try {
            			EditText msgInputView = (EditText)(itemInteractionsDialogView.findViewById(R.id.msgInp));
            			String msgTxt = msgInputView.getText().toString().trim();
            			 
            			if (Utils.isNullOrEmpty(msgTxt)) {
            				Toast.makeText(ActivityBase.this, 
		                                    ActivityBase.this.getResources().getString(R.string.input_empty),
		                                    Toast.LENGTH_SHORT).show();
	                    } else {
	                    	// The recipient user id is carried in the tag of the submit button
	                    	// itself.
	                    	String curNotifUserId = 
	                    			(String)(((TextView)(itemInteractionsDialogView.findViewById(R.id.submitInteractionBtn))).getTag());
	                    	
		                	Map<String, String> postMap = new HashMap<String, String>();
							// Direct messages carry empty item fields and are told apart only by
							// msg_type.
							postMap.put("item_id", "");
							postMap.put("item_type", "");
							postMap.put("detail", msgTxt);
							postMap.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
							postMap.put("notification_user_id", curNotifUserId);
							postInteractionData(postMap);
							
							// The input is cleared only after the post has been handed off. An
							// empty message keeps the dialog as it is.
							msgInputView.setText("");
	                    }
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
            	} else {
            		popupLoginWindow(null);
            	}
            } else if (R.id.offerOpt == v.getId()) {
                JSONObject curObj = (JSONObject)(v.getTag());
                if (AppConst.userState.isLoggedIn()) {
                    try {
                        popupItemOfferDialog(curObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.checkOpt == v.getId()) {
                JSONObject curObj = (JSONObject)(v.getTag());
                if (AppConst.userState.isLoggedIn()) {
                    try {
                        popupItemCheckDialog(curObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    popupLoginWindow(null);
                }
            }

            return;
        }
    };
}
