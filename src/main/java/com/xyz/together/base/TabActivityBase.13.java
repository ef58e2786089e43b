package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.assistant.VibrateUtil;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.profile.TabInteractionsActivity;
import com.xyz.together.profile.order.OrderFromActivity;
import com.xyz.together.profile.order.OrderToActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabActivityBase extends TabActivity {
  private final Context context = this;
  protected String from;
  private CommonDialog flagDialogView;
  protected CommonDialog privacyConfirmDialogView; ///隐私权限弹出框
  protected TransparentDialog moreOptsDialogView;

  private Handler postReportDataHandler;
  protected Handler favListTasteItemHandler;
  protected Handler likeListTasteItemHandler;
  protected TransparentDialog productCreateOptDialogView;

  /**
   * This field uses the TransparentDialog type declared in ListActivityBase, not the inner class
   * below.
   */
  ListActivityBase.TransparentDialog itemActionsDialogView = null;
  TransparentDialog optTasteDialogView = null;
  JSONArray myGroups = null;
  JSONArray myGroupsJoined = null;
  TransparentDialog myGroupsDialogView = null;
  protected Handler myGroupsHandler;
  protected Handler myGroupsJoinedHandler;

  protected class TransparentDialog extends Dialog {
    public TransparentDialog(Context context,View view) {
      super(context);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
      this.setContentView(view);
      Window window = this.getWindow();
      window.setBackgroundDrawableResource(android.R.color.transparent);

      WindowManager.LayoutParams params = window.getAttributes();
      // Anchored to the bottom-left at full screen width, so the dialog behaves as a bottom sheet.
      window.setGravity(Gravity.BOTTOM|Gravity.LEFT);
      params.y = 0;
      int width = getResources().getDisplayMetrics().widthPixels;
      params.width = width;

      window.setAttributes(params);
    }
  }

  //显示商品的更多菜单操作开关
  protected void showMoreOptsDialog(View.OnClickListener listener){
    // The dialog and its listeners are created once; a different listener passed on a later call
    // is ignored.
    if (moreOptsDialogView == null) {
      View v = LayoutInflater.from(context).inflate(R.layout.common_posted_opts_box, null);
      moreOptsDialogView = new TransparentDialog(context,v);
      ((ImageView) moreOptsDialogView.findViewById(R.id.closePopup)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (moreOptsDialogView != null)moreOptsDialogView.dismiss();
        }
      });
      ((RelativeLayout) moreOptsDialogView.findViewById(R.id.viewOpt)).setOnClickListener(listener);
      ((RelativeLayout) moreOptsDialogView.findViewById(R.id.completeItemOpt)).setOnClickListener(listener);
      ((RelativeLayout) moreOptsDialogView.findViewById(R.id.postOpt)).setOnClickListener(listener);
      ((RelativeLayout) moreOptsDialogView.findViewById(R.id.manItemsOpt)).setOnClickListener(listener);
    }
    moreOptsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
    moreOptsDialogView.show();
  }

  //系統通知 推送通知
  protected void pushNotification(String type,Bundle bundle,int id,String title,String content){
    String mType = type;
    Context mContext = context;
    Intent intent = null;

    try{
      if( AppConst.BOUGHT_ORDER.equalsIgnoreCase(mType) ){
        intent = new Intent(mContext, OrderFromActivity.class);
      }else if( AppConst.SOLD_ORDER.equalsIgnoreCase(mType) ){
        intent = new Intent(mContext, OrderToActivity.class);
      }else if(AppConst.SYS_NOTICE.equalsIgnoreCase(mType) || AppConst.USER_MESSAGE.equalsIgnoreCase(mType)){
        intent = new Intent(mContext, TabInteractionsActivity.class);
      }
      // Unknown types post no notification.
      if(intent == null){
        return;
      }

      if( bundle != null ){ intent.putExtras(bundle);}

      //Building Your Back Stack
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      // The parent stack is added so Back from the opened screen returns through its declared
      // parent activities instead of leaving the app.
      stackBuilder.addNextIntentWithParentStack(intent);

      // FLAG_UPDATE_CURRENT with request code 0 means every notification shares one PendingIntent,
      // whose extras are replaced by the latest bundle; older notifications then open with the
      // newest extras.
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,AppConst.COMMON_CHANNEL_ID)
              .setSmallIcon(id)
              .setContentTitle(title)
              .setContentText(content)
              .setPriority(NotificationCompat.PRIORITY_DEFAULT)
              .setContentIntent(resultPendingIntent)
              .setAutoCancel(true);
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
      // A random id keeps each notification separate instead of replacing the previous one; two
      // calls can still collide if the same id comes up.
      int _id = Utils.getRandomId();
      notificationManager.notify(_id, mBuilder.build());
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  //举报弹框
  private void popupFlagDialog(String proId){
    View popupView = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
    // The dialog is built once with the first inflated view; later calls inflate a fresh popupView
    // that is not used. Listeners are rebound each time so the current proId is captured.
    if (flagDialogView == null) {flagDialogView = new CommonDialog(context,popupView);}
    View.OnClickListener _listener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        flagDialogView.dismiss();
        String tag = (String)view.getTag();
        submitReportData(proId,tag);
      }
    };
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt1)).setOnClickListener(_listener);
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt2)).setOnClickListener(_listener);
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt3)).setOnClickListener(_listener);
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt4)).setOnClickListener(_listener);
    ((RelativeLayout) flagDialogView.findViewById(R.id.opt5)).setOnClickListener(_listener);
    ((LinearLayout) flagDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v){
        flagDialogView.dismiss();
      }
    });
    flagDialogView.show();
  }
  private void submitReportData(final String proId,final  String detail){
    new Thread() {
      public void run() {
        // The Looper is prepared and then looped so this worker thread stays alive after posting;
        // loop() does not return, so the thread is not released once the report is sent.
        Looper.prepare();
        Map<String, String> dataPost = new HashMap<String, String>();
        dataPost.put("item_id",""+proId);
        dataPost.put("type","product");
        dataPost.put("detail",""+detail);
        RequestWS client = new RequestWS();
        String result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/addflag");
        Message msg = new Message();
        MsgWrapper.wrap(result, msg);
        // Results reach the UI only through postReportDataHandler; this class never assigns it, so
        // the handler must be set before a report option is tapped.
        postReportDataHandler.sendMessage(msg);
        Looper.loop();
      }
    }.start();
  }
  /**
   * 弹框确认是否告知用户隐私说明
   */
  protected void popupPrivacyConfirmWindow(){
    View popupView = LayoutInflater.from(context).inflate(R.layout.privacy_confirm_dialog,null);
    ((TextView)popupView.findViewById(R.id.tipTextEntry)).setMovementMethod(LinkMovementMethod.getInstance());
    ((TextView)popupView.findViewById(R.id.cancelBtn)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Cancelling the privacy prompt closes this activity; the null check only guards against
          // a tap before the dialog field is assigned.
          if(privacyConfirmDialogView != null){
            privacyConfirmDialogView.dismiss();
            finish();
          }
        }
      });
      ((TextView)popupView.findViewById(R.id.confirmBtn)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if(privacyConfirmDialogView != null){
            // Confirmation is recorded in a file so callers can check whether the prompt was
            // already accepted.
            Utils.saveFile("privacy.together.ini",""+ LesConst.YES);
            privacyConfirmDialogView.dismiss();
          }
        }
      });
      // The dialog keeps the content view from its first creation, but the listeners above are
      // bound to the newly inflated popupView. On later calls the shown dialog's buttons keep the
      // listeners from the first call.
      if (privacyConfirmDialogView == null) {privacyConfirmDialogView = new CommonDialog(context,popupView);}
      privacyConfirmDialogView.show();
  }

  protected void goToProduct(JSONObject product) {
    try{
      String pro_id = product.getString("id");
      String product_type = product.has("product_type")?product.getString("product_type"):"";
      // product.get throws if "hasOldStepData" is absent, and the catch below then skips
      // navigation entirely, even for non-task products.
      int hasOldStepData = Utils.toIntValue(product.get("hasOldStepData"));
      Bundle extras = new Bundle();
      extras.putString("pro_id", pro_id);
      Class<?> cls = ProductActivity.class;
      if(AppConst.TASK.equalsIgnoreCase(product_type)){
        // Task products with old step data open TaskActivity; any other value, including a missing
        // flag converted to another number, opens Task20Activity.
        if(hasOldStepData==1){
          cls = TaskActivity.class;
        }else{
          cls = Task20Activity.class;
        }
      }
      Intent intent = new Intent(context,cls);
      intent.putExtras(extras);
      startActivity(intent);
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  protected void goToProductCreate(JSONObject product) {
    try{
      // The product object only selects the creation screen; none of its data is passed on.
      String product_type = product.has("product_type")?product.getString("product_type"):"";
      Intent intent;
      if(AppConst.TASK.equalsIgnoreCase(product_type)){
        intent = new Intent(context, ProductTaskSetActivity.class);
      }else{
        intent = new Intent(context, AddProductActivity.class);
      }
      startActivity(intent);
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * 手机震动
   */
  protected void virate(Context context, long seconds){
    VibrateUtil.vibrate(context,seconds);
  }

  /**
   * 手机取消震动
   */
  protected void virateCancel(Context context){
    VibrateUtil.virateCancel(context);
  }

  //查找context对应的activity对象
  protected Activity findActivity(Context context){
    if(context instanceof Activity) {
      return (Activity)context;
    }else if(context instanceof ContextWrapper){
      // Unwraps nested ContextWrappers until an Activity is found; returns null when the chain
      // ends without one.
      return findActivity(((ContextWrapper)context).getBaseContext());
    }
    return null;
  }

  /**
   * 隐藏创建商品的dialog
   */
  protected void hideProductCreateOptDialog(){
    if(productCreateOptDialogView != null){
      productCreateOptDialogView.dismiss();
    }
  }

  /**
   * 创建商品的选择弹框视图
   */
  protected void popupProductCreateOptDialog() {
    if (productCreateOptDialogView == null) {
      View v = LayoutInflater.from(context).inflate(R.layout.create_product_opts_box, null);
      productCreateOptDialogView = new TransparentDialog(context, v);
    }
    //关闭弹框
    ImageView closePopup = (ImageView) productCreateOptDialogView.findViewById(R.id.closePopup);
    // All three options share productCreateOptActivityListener, which is not declared here and
    // must be provided elsewhere to tell them apart by view id.
    closePopup.setOnClickListener(productCreateOptActivityListener);
    //创建考核
    RelativeLayout postTask = (RelativeLayout) productCreateOptDialogView.findViewById(R.id.postTask);
    postTask.setOnClickListener(productCreateOptActivityListener);
    //创建普通商品
    RelativeLayout postDefault = (RelativeLayout) productCreateOptDialogView.findViewById(R.id.postDefault);
    postDefault.setOnClickListener(productCreateOptActivityListener);
    // The dialog is shown only when not already visible, so repeated taps do not stack show calls.
    if (!productCreateOptDialogView.isShowing()) productCreateOptDialogView.show();
  }

  /**
   * 启动微信扫码页面
   * @param context
   */
  protected void goWxScan(Context context) {
    try {
      // getLaunchIntentForPackage returns null when the package is not installed; the resulting
      // NullPointerException is caught and turned into the not-found toast.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
      intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
      context.startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(context, context.getResources().getString(R.string.no_wx_found), Toast.LENGTH_SHORT).show();
    }
  }

  protected void hideItemActions(){
    if(itemActionsDialogView != null){
      itemActionsDialogView.cancel();
    }
  }

  //显示喜欢、逛逛、加到清单弹窗
  protected void showListTasteOptDialog(final String itemId){
    hideItemActions();
    if( optTasteDialogView == null ) {
      View _itemView = LayoutInflater.from(context).inflate(R.layout.fav_like_dialog_box, null);
      optTasteDialogView = new TransparentDialog(context, _itemView);
    }
    // The animation is reapplied on every show because the dialog instance is reused.
    optTasteDialogView.getWindow().setWindowAnimations(R.style.share_animation);

    TextView closeDialog = (TextView)optTasteDialogView.findViewById(R.id.closeDialog);
    closeDialog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        optTasteDialogView.cancel();
      }
    });
    //清单喜欢
    LinearLayout likeItemBox = (LinearLayout)optTasteDialogView.findViewById(R.id.likeItemBox);
    final TextView likeItem = (TextView)optTasteDialogView.findViewById(R.id.likeItem);
    likeItemBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        optTasteDialogView.cancel();
        likeListTasteItem(itemId);
      }
    });
    //清单逛逛
    LinearLayout favItemBox = (LinearLayout)optTasteDialogView.findViewById(R.id.favItemBox);
    final TextView favItem = (TextView)optTasteDialogView.findViewById(R.id.favItem);
    favItemBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        optTasteDialogView.cancel();
        favListTasteItem(itemId);
      }
    });
    //清单添加到专辑
    LinearLayout addItemToAlbumBox = (LinearLayout)optTasteDialogView.findViewById(R.id.addItemToAlbumBox);
    TextView addItemToAlbum = (TextView)optTasteDialogView.findViewById(R.id.addItemToAlbum);

    addItemToAlbumBox.setVisibility(View.VISIBLE);
    addItemToAlbumBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Adding to an album only closes the dialog; no request is sent here.
        optTasteDialogView.cancel();
      }
    });
    //清单显示成tip
    LinearLayout tipItemBox = (LinearLayout)optTasteDialogView.findViewById(R.id.tipItemBox);
    // The tip option is hidden and its listener does nothing, so it has no effect.
    tipItemBox.setVisibility(View.GONE);//box隐藏
    tipItemBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

      }
    });
    optTasteDialogView.show();
  }

  protected void favListTasteItem(final String itemId){
    new Thread() {
      public void run() {
        Map<String, String> dataPost = new HashMap<String, String>();
        dataPost.put("item_id",""+itemId);
        RequestWS client = new RequestWS();
        String result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/taste/favtaste");
        Message msg = new Message();
        MsgWrapper.wrap(result, msg);
        // favListTasteItemHandler and likeListTasteItemHandler must be assigned before these
        // requests finish, or sendMessage throws on the worker thread.
        favListTasteItemHandler.sendMessage(msg);
      }
    }.start();
  }

  protected void likeListTasteItem(final String itemId){
    new Thread() {
      public void run() {
        Map<String, String> dataPost = new HashMap<String, String>();
        dataPost.put("item_id",""+itemId);
        RequestWS client = new RequestWS();
        String result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/taste/liketaste");
        Message msg = new Message();
        MsgWrapper.wrap(result, msg);
        likeListTasteItemHandler.sendMessage(msg);
      }
    }.start();
  }

  //拉取用户圈子
  protected void pullMyGroups(final int tab){
    new Thread() {
      public void run() {
        try{
          Map<String, String> dataPost = new HashMap<String, String>();
          dataPost.put("s", "0");
          // Requests start at offset 0 and ask for at most LesConst.TOP_100 circles.
          dataPost.put("l", ""+LesConst.TOP_100);
          RequestWS client = new RequestWS();
          String result = "";
          // Only tab values 0 and 1 issue a request; any other value leaves result empty and no
          // handler is notified.
          if(tab == 0){//我创建的圈子
            result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/circle/mycirclelist");
          }else if(tab == 1){//我加入的圈子
            result = client.request(context, dataPost, LesConst.WEB_SERVICE_ROOT+"/profile/circle/mysubscribingcirclelist");
          }
          Message msg = new Message();
          MsgWrapper.wrap(result, msg);
          if(tab == 0){//我创建的圈子
            myGroupsHandler.sendMessage(msg);
          }else if(tab == 1){ //我加入的圈子
            myGroupsJoinedHandler.sendMessage(msg);
          }
        }catch(Exception e){e.printStackTrace();}
      }
    }.start();
  }

  protected void pickAGroup(int tab){
    if(tab == 0){//我创建的圈子
      // A null cache means the list was never fetched; pullMyGroups only sends the result to a
      // handler, so the handler is expected to store the array and show the dialog.
      if(myGroups == null){
        pullMyGroups(tab);
      }else{
        showMyGroupsDialogView(tab);
      }
    }else if(tab == 1){ //我加入的圈子
      if(myGroupsJoined == null){
        pullMyGroups(tab);
      }else{
        showMyGroupsDialogView(tab);
      }
    }
  }

  protected void showMyGroupsDialogView(final int tab){
    try{
      if(myGroupsDialogView == null) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_group_share_box, null);
        myGroupsDialogView = new TransparentDialog(context,popupView);
      }else{
        // An existing dialog is dismissed before its contents are rebuilt, so switching tabs
        // redraws the same dialog instead of stacking a second one.
        myGroupsDialogView.dismiss();
      }
      myGroupsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
      try {
        //我创建的
        JSONObject groupObj = null;
        final TextView myGroupsTabView = ((TextView)myGroupsDialogView.findViewById(R.id.myGroupsTab));
        //我加入的
        final TextView myGroupsJoinedTabView = ((TextView)myGroupsDialogView.findViewById(R.id.myGroupsJoinedTab));
          //我创建的的
          myGroupsTabView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              myGroupsTabView.setTextColor(getResources().getColor(R.color.app_color));
              myGroupsTabView.setBackgroundResource(R.drawable.border_bottom_nav_on);
              myGroupsJoinedTabView.setTextColor(getResources().getColor(R.color.light_black));
              myGroupsJoinedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off);
              // The tab index is taken from the view's tag, so the layout tags must hold 0 and 1
              // for pickAGroup to act.
              pickAGroup(Utils.toIntValue(myGroupsTabView.getTag()));
            }
          });
          //我加入的
          myGroupsJoinedTabView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              myGroupsTabView.setTextColor(getResources().getColor(R.color.light_black));
              myGroupsTabView.setBackgroundResource(R.drawable.border_bottom_nav_off);
              myGroupsJoinedTabView.setTextColor(getResources().getColor(R.color.app_color));
              myGroupsJoinedTabView.setBackgroundResource(R.drawable.border_bottom_nav_on);
              pickAGroup(Utils.toIntValue(myGroupsJoinedTabView.getTag()));
            }
          });

          //关闭底部弹窗
          ImageView closePopup = (ImageView)myGroupsDialogView.findViewById(R.id.closePopup);
          closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              myGroupsDialogView.dismiss();
            }
          });
          LinearLayout itemBox = null;
          LinearLayout groupsBox = (LinearLayout)myGroupsDialogView.findViewById(R.id.itemsBox);
          groupsBox.removeAllViews();
          final LayoutInflater inflater = LayoutInflater.from(context);
          // Any tab other than 0 or 1 gives null here, and groups.length() then throws; the outer
          // catch swallows it and the dialog is not shown.
          final JSONArray groups = (tab==0)?myGroups:(tab==1)?myGroupsJoined:null;
          // Each row is inserted at index i after removeAllViews, so rows keep the server's order.
          for (int i = 0; i < groups.length(); i++) {
            groupObj = groups.getJSONObject(i);
            final JSONObject resultObjVal = groupObj;
            // The displayed text comes from the "name" field despite the variable name id.
            String id = resultObjVal.getString("name");
            String circle_icon = resultObjVal.getString("circle_icon");
            itemBox = (LinearLayout) inflater.inflate(R.layout.circle_item_share, null);
            itemBox.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                myGroupsDialogView.dismiss();
                // showShareMessageDialogView is not declared in this class, so a subclass or other
                // code must provide it.
                showShareMessageDialogView(resultObjVal);
              }
            });
            itemBox.setTag(resultObjVal);
            ImageView ava = (ImageView) itemBox.findViewById(R.id.listCirclePhoto);
            // Glide loads the icon only when a URL is present; otherwise the bundled default icon
            // is set so a recycled-looking row never shows a blank image.
            if (!Utils.isNullOrEmpty(circle_icon)) {
              try {
                Glide.with(context).load(circle_icon).into(ava);
              } catch (Exception e) {
              }
            }else{
              ava.setImageResource(R.drawable.default_group_icon);
            }
            ((TextView) itemBox.findViewById(R.id.circleName)).setText(id);
            groupsBox.addView(itemBox, i);
          }
          myGroupsDialogView.show();
      } catch (Exception e) {e.printStackTrace();}
    }catch (Exception e){
      e.printStackTrace();
    }
  }
}
