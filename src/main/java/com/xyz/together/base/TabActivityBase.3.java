package com.xyz.together.base;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import com.tencent.connect.share.QQShare;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.FlagActivity;
import com.xyz.together.R;
import com.xyz.together.WriteEmailActivity;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.profile.order.AddGuaranteeActivity;
import com.xyz.together.profile.order.PhotoUploadDirsActivity;
import com.xyz.together.profile.order.StartTransactionActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabActivityBase extends TabActivity {

    /**
     * These three are static, so they outlive any one activity instance. A later screen, reached
     * through PhotoUploadDirsActivity or the pay window, can still see which order and which field
     * were being updated.
     */
    protected static String orderIdUpd = null;
	protected static String orderUpd = null;
	protected static String orderUpdType = null;

    /**
     * This is a borderless dialog pinned to the bottom-left corner of the screen and stretched to
     * the full display width in pixels.
     */
    protected class TransparentDialog extends Dialog {
        public TransparentDialog(Context context, View view) {
            super(context);
            // The title feature has to be requested before setContentView. Requesting it after
            // content is set throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(view);
            Window window = getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            params.y = 0;
            DisplayMetrics dm = TabActivityBase.this.getResources().getDisplayMetrics();
            params.width = dm.widthPixels;
            window.setAttributes(params);
        }
    }

    private final Context context = this;
    private CommonDialog itemLongPressedDialogView;
    TransparentDialog optDialogView = null;
    protected View.OnClickListener longPressedItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Share the item
        	if(R.id.popupOpt0 == v.getId()){
				itemLongPressedDialogView.dismiss();
				TextView item = (TextView)itemLongPressedDialogView.findViewById(R.id.itemTitle);
				TextView picHolder = (TextView)itemLongPressedDialogView.findViewById(R.id.itemPic);
				String vString = (String)v.getTag();
				String pUrl = (String)picHolder.getTag();
                // With no picture URL on the dialog, the app's own icon is shared. Otherwise the
                // remote picture is fetched first, and sharing continues from ShareToImageGetter.
                if(pUrl == null){
                    Drawable drawable = getResources().getDrawable(R.drawable.app_android);
                    shareTo(vString, "", drawable);
                } else {
                    new ShareToImageGetter(context, item, vString, item.getText().toString()).getDrawable(pUrl);
                }
			}
			// Copy the link
			else if(R.id.popupOpt1 == v.getId()){
				itemLongPressedDialogView.dismiss();
				String vString = (String)v.getTag();
				// The copy, view and email options all build the same public link: the site root,
				// then "sh/", then the item id taken from the button's tag.
				vString = LesConst.WEBSITE_ROOT + "sh/"+vString;
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(vString);
				Toast.makeText(TabActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
			}
			// fav a product
			else if(R.id.popupOpt2 == v.getId()){
				itemLongPressedDialogView.dismiss();
				// Saving a favourite and flagging an item both need a signed-in user. Otherwise
				// the login window opens and the item id is dropped.
				if(AppConst.userState.isLoggedIn()){
	            	String vString = (String)v.getTag();
	            	favPro(vString);
				}
				else {
					popupLoginWindow(null);
				}
			}	
			// View in website
			else if(R.id.popupOpt3 == v.getId()){
				itemLongPressedDialogView.dismiss();
				String vString = (String)v.getTag();
				vString = LesConst.WEBSITE_ROOT + "sh/"+vString;
            	Uri uri = Uri.parse(vString);
            	Intent it = new Intent(Intent.ACTION_VIEW, uri);
            	// No ActivityNotFoundException is caught here, unlike goToTarget. If no app can
            	// view the link, this call throws.
            	startActivity(it);
			}
			// Flag a product
			else if(R.id.popupOpt4 == v.getId()){
				itemLongPressedDialogView.dismiss();
				if(AppConst.userState.isLoggedIn()){
	            	String item_id = (String)v.getTag();
	                Bundle bundle = new Bundle();
	                bundle.putString("item_id", ""+item_id);
	                bundle.putString("type", LesConst.SH);
	                Intent mIntent = new Intent(TabActivityBase.this, FlagActivity.class);
	                mIntent.putExtras(bundle);
	                startActivity(mIntent);
				}
				else {
					popupLoginWindow(null);
				}
			}
			// Send by Email
			else if(R.id.popupOpt5 == v.getId()){
				itemLongPressedDialogView.dismiss();
				String vString = (String)v.getTag();
				TextView item = (TextView)itemLongPressedDialogView.findViewById(R.id.itemTitle);
                Bundle bundle = new Bundle();
                // This cast needs getText() to return a String. A styled or spannable title would
                // fail with a ClassCastException here.
                bundle.putString("title", (String)item.getText());
                bundle.putString("text", LesConst.WEBSITE_ROOT +"sh/"+vString);
                Intent intent = new Intent(TabActivityBase.this, WriteEmailActivity.class);
                intent.putExtras(bundle);
				TabActivityBase.this.startActivity(intent);
			}
        }
    };
    
    protected int mExtarFlag = 0x00;
    protected int shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;
    protected QQShare mQQShare = null;

    TransparentDialog itemInteractionsDialogView=null;
    String interactionMessageType = "msg";

    TransparentDialog pickCountryDialogView = null;

    TransparentDialog webpageNoticeView = null;
    WebView webpageView = null;

    boolean isFirstLoad = false;
    TransparentDialog pickLanguageDialogView = null;

    protected String offerType = "price";
    protected String offerPercent = "5";

    TransparentDialog  optOrderDialogView = null;
    protected String orderIdPaying = null;
    protected String initialPayId = "";

    /*
     * Order activity
     */
    protected View.OnClickListener orderOptActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.itemOpt == v.getId()) {
                JSONObject orderObj = (JSONObject)v.getTag();
                showOptOrderDialogView(orderObj);
            }
            else if(R.id.listOrderItemItem == v.getId()){
                try{
                    ObjectHolder holder = (ObjectHolder)v.getTag();
                    // Values are joined to "" so that a numeric id or type from the JSON is passed
                    // on as a string.
                    String pro_id = ""+holder.itemObj.get("id");
                    String pro_type = ""+holder.itemObj.get("item_type");
                    JSONObject orderObj = new JSONObject();
                    orderObj.put("id", pro_id);
                    orderObj.put("product_type", pro_type);
                    goToProduct(orderObj);
                } catch(Exception e){}
            }
            else if(R.id.orderCheckBtn == v.getId()){
                // The option dialog is hidden before the tag is parsed, so it closes even when the
                // order JSON turns out to be unusable.
                hideOptOrderDialogView();
                try{
                    JSONObject proObj = (JSONObject)v.getTag();
                    String pro_type = "";
                    if(proObj.has(AppConst.PRODUCT_TYPE)){
                        pro_type = proObj.getString(AppConst.PRODUCT_TYPE);
                    }
                    // Only task products open TaskActivity. For any other product type this button
                    // does nothing beyond closing the dialog.
                    if(AppConst.TASK.equalsIgnoreCase(pro_type)){
                        String id = ""+proObj.get("id");
                        String product_id= ""+proObj.get("product_id");
                        Bundle bundle = new Bundle();
                        bundle.putString("order_id", ""+id);
                        bundle.putString("pro_id", product_id);
                        bundle.putString("target", AppConst.CHECK_ITEM);
                        Intent mIntent = new Intent(TabActivityBase.this, TaskActivity.class);
                        mIntent.putExtras(bundle);
                        startActivity(mIntent);
                    }
                } catch(Exception e){}
            }
            else if(R.id.orderPayBtn == v.getId()){
                hideOptOrderDialogView();
                try{
                    JSONObject proObj = (JSONObject)v.getTag();
                    String pro_type = "";
                    if(proObj.has(AppConst.PRODUCT_TYPE)){
                        pro_type = proObj.getString(AppConst.PRODUCT_TYPE);
                    }
                    // The flag can arrive as a number or a string, so Utils.toIntValue is used
                    // instead of getInt.
                    int guaranteePayed = 0;
                    if(proObj.has("guaranteePayed")){
                        guaranteePayed = Utils.toIntValue(proObj.get("guaranteePayed"));
                    }
                    // A missing "guaranteePayed" field counts as 0. Payment is blocked until the
                    // guarantee has been paid, and the user is told to wait.
                    if(guaranteePayed == 0){
                        popupConfirmWindow(getResources().getString(R.string.wait_for_guarantee));
                        return;
                    }
                    String order_id = ""+proObj.get("id");
                    String order_amount = ""+proObj.get("total_amount");
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("amount", ""+order_amount);
                    bundle.putString("transaction", "pay");
                    Intent mIntent = new Intent(TabActivityBase.this, StartTransactionActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                } catch(Exception e){}
            }
            else if(R.id.orderPayPlatFeeBtn == v.getId()) {// 支付平台服务费
                hideOptOrderDialogView();
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();

                    orderIdPaying = ""+orderObj.get("id");

                    if(orderObj.has("initial_pay_id")){
                        initialPayId = ""+orderObj.get("initial_pay_id");
                    }
                    // The order id and the "plat_fee" marker are kept here before the pay window
                    // opens. Whatever reacts once payment returns can then tell which order and
                    // which fee it belongs to.
                    orderIdUpd = orderIdPaying;
                    orderUpd = "plat_fee";
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("order_id", orderIdPaying);
                    dataObj.put("transaction", "plat_fee");
                    popupPayWindow(dataObj);
                } catch(Exception e){}
            }
            else if(R.id.orderPayPlatFeePayedBtn == v.getId()){// 上传付款凭证
                hideOptOrderDialogView();
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String order_id = ""+orderObj.get("id");
                    orderIdUpd = order_id;
                    orderUpd = "plat_fee";
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("upd_key", "plat_fee_payed_certification");
                    Intent mIntent = new Intent(TabActivityBase.this, PhotoUploadDirsActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                } catch(Exception e){}
            }
            else if(R.id.orderPayGuaranteeBtn == v.getId()) {// 支付担保金
                hideOptOrderDialogView();
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    int guaranteePayed  = 0;
                    if(orderObj.has("guaranteePayed")){
                        guaranteePayed = Utils.toIntValue(orderObj.get("guaranteePayed"));
                    }
                    // A value of 1 means the guarantee is already paid, so paying it again is
                    // refused. Any other value, including a missing field read as 0, lets the
                    // guarantee screen open.
                    if(guaranteePayed == 1){
                        popupConfirmWindow(getResources().getString(R.string.guarantee_payed));
                        return;
                    }
                    String order_id = ""+orderObj.get("id");
                    String order_amount = ""+orderObj.get("total_amount");
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("amount", ""+order_amount);
                    Intent mIntent = new Intent(TabActivityBase.this, AddGuaranteeActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                } catch(Exception e){}
            }
            else if(R.id.orderAcceptBtn == v.getId()) {// To Accept Order
                // Here the dialog is hidden only after confirmUpdateOrder returns. If a field is
                // missing, the exception skips the hide and the option dialog stays open, unlike
                // the branches that hide it first.
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String status = ""+LesConst.ORDER_ACCEPTED;
                    String id = ""+orderObj.get("id");
                    // Both the title and the tip come from string resources, so the wording of
                    // this confirmation can change without touching the status value sent with it.
                    String confirmTitle = getResources().getString(R.string.confirm_order_accepted);
                    String confirmTip = getResources().getString(R.string.confirm_order_accepted_tip);
                    confirmUpdateOrder(id, status, confirmTitle, confirmTip);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderDeliveredBtn == v.getId()) {// To 已发货 button
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String status = ""+LesConst.ORDER_DELIVERING;
                    String id = ""+orderObj.get("id");
                    String confirmTitle = getResources().getString(R.string.confirm_delivered);
                    String confirmTip = getResources().getString(R.string.confirm_delivered_tip);
                    confirmUpdateOrder(id, status, confirmTitle, confirmTip);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.addDeliveryBtn == v.getId()) {// To 添加物流单号 button
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String id = ""+orderObj.get("id");
                    popupUpdateOrderDeliveryDialogView(id);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderReceivedBtn == v.getId() || R.id.cancelOrderBtn == v.getId()) {// To 收货 or 取消订单 button
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    // getString throws when "product_type" or "item_type" is missing. The catch
                    // below then swallows it, so neither the receive nor the cancel confirmation
                    // appears for such an order.
                    String pro_type = orderObj.getString("product_type");
                    String item_type = orderObj.getString("item_type");
                    String status = "";
                    String id = "";
                    String confirmTitle = "";
                    String confirmTip = "";
                    if(R.id.orderReceivedBtn == v.getId()) {
                        // For task products and buy items, confirming receipt moves the order to
                        // UNPAY, since payment still follows the work. Any other order is FINISHED
                        // at this point.
                        if(AppConst.TASK.equalsIgnoreCase(pro_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(item_type)){
                            status = ""+LesConst.ORDER_UNPAY;
                            confirmTitle = getResources().getString(R.string.confirm_task_received);
                        }
                        else {
                            status = ""+LesConst.ORDER_FINISHED;
                            confirmTitle = getResources().getString(R.string.confirm_received);
                        }
                        confirmTip = getResources().getString(R.string.confirm_received_tip);
                    }
                    else if(R.id.cancelOrderBtn == v.getId()) {
                        status = ""+LesConst.ORDER_CANCELED;
                        confirmTitle = getResources().getString(R.string.confirm_cancel);
                        confirmTip = getResources().getString(R.string.confirm_cancel_tip);
                    }
                    id = ""+orderObj.get("id");
                    confirmUpdateOrder(id, status, confirmTitle, confirmTip);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderPayedBtn == v.getId()){// 上传付款凭证
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String order_id = ""+orderObj.get("id");
                    orderIdUpd = order_id;
                    orderUpd = "payed_certification";
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("upd_key", "payed_certification");
                    Intent mIntent = new Intent(TabActivityBase.this, PhotoUploadDirsActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);

                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderPayAcceptedBtn == v.getId()){// 转账接受
                try{
                    // orderUpdType is set before the tag is read, so it stays "pay_accepted" even
                    // when reading the order fields throws and no confirmation is shown.
                    orderUpdType = "pay_accepted";
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String pro_type = orderObj.getString("product_type");
                    String item_type = orderObj.getString("item_type");
                    String status = "";
                    String id = "";
                    String confirmTitle = "";
                    String confirmTip = "";
                    // For task products and buy items, an accepted payment ends the order
                    // (FINISHED). Any other order moves to PREPARING, because goods still have to
                    // be sent.
                    if(AppConst.TASK.equalsIgnoreCase(pro_type) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(item_type)){
                        status = ""+LesConst.ORDER_FINISHED;
                    }
                    else {
                        status = ""+LesConst.ORDER_PREPARING;
                    }
                    confirmTitle = getResources().getString(R.string.confirm_pay_accepted);
                    confirmTip = getResources().getString(R.string.confirm_pay_accepted_tip);

                    id = ""+orderObj.get("id");
                    confirmUpdateOrder(id, status, confirmTitle, confirmTip);
                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
            else if(R.id.orderTransferedBtn == v.getId()){// 上传转账凭证
                try{
                    JSONObject orderObj = (JSONObject)v.getTag();
                    String order_id = ""+orderObj.get("id");
                    orderIdUpd = order_id;
                    orderUpd = "transfered_certification";
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", ""+order_id);
                    bundle.putString("upd_key", "transfered_certification");
                    Intent mIntent = new Intent(TabActivityBase.this, PhotoUploadDirsActivity.class);
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);

                    hideOptOrderDialogView();
                } catch(Exception e){}
            }
        }
    };

    protected View.OnClickListener productCreateOptActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The edit state is cleared before the product type is set, so the next screen starts
            // from a fresh draft that carries only the chosen type.
            if(R.id.postDefault == v.getId()){
                hideProductCreateOptDialog();
                if(AppConst.userState.isLoggedIn()){
                    AppConst.proEditState.clear();
                    String product = (String)v.getTag();
                    AppConst.proEditState.setProductType(product);
                    Intent intent = new Intent(context, AddProductActivity.class);
                    startActivity(intent);
                }
                else {
                    popupLoginWindow(null);
                }
            }
            else if(R.id.postTask== v.getId()){
                hideProductCreateOptDialog();
                if(AppConst.userState.isLoggedIn()){
                    AppConst.proEditState.clear();
                    String product = (String)v.getTag();
                    AppConst.proEditState.setProductType(product);
                    Intent intent = new Intent(context, ProductTaskSetActivity.class);
                    startActivity(intent);
                }
                else {
                    popupLoginWindow(null);
                }
            }
            else if(R.id.closePopup == v.getId()){
                hideProductCreateOptDialog();
            }
        }
    };

    ListActivityBase.TransparentDialog itemActionsDialogView = null;

    TransparentDialog optTasteDialogView = null;
    JSONArray myGroups = null;
    JSONArray myGroupsJoined = null;
    TransparentDialog myGroupsDialogView=null;
    TransparentDialog shareMessageDialogView = null;

    /**
     * This opens the installed app's launch intent if the package exists. Otherwise it falls back
     * to opening the URL as a plain view intent.
     */
    protected static void launchApp(Context context, String packageName, String url){
        if (isAppInstalled(context, packageName)) {
            // getLaunchIntentForPackage can return null for a package that has no launcher
            // activity, and startActivity would then fail.
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } else {
            goToTarget(context, url);
        }
    }

    /**
     * Looking up the package info with flags 0 is used only to test presence.
     * NameNotFoundException means the package is not installed.
     */
    protected static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected static void goToTarget(Context context, String url){
        Uri uri = Uri.parse(url);
        Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
        try{
            context.startActivity(mIntent);
        }catch(ActivityNotFoundException e){
            return;
        }
    }
}
