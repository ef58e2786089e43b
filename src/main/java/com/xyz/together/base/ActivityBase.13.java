package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.assistant.VibrateUtil;
import com.xyz.together.R;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.Task20Activity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBase extends Activity {
    private final Context context = this;

    protected String offerType = "price";
    protected String checkType = null;

    protected TransparentDialog productCreateOptDialogView;

    protected String from;

    ListActivityBase.TransparentDialog itemActionsDialogView = null;
    TransparentDialog optTasteDialogView = null;
    JSONArray myGroups = null;
    JSONArray myGroupsJoined = null;
    TransparentDialog myGroupsDialogView = null;
    TransparentDialog shareMessageDialogView = null;
    /**
     * These are static, so the item, share type and title set by one screen stay visible to every
     * other subclass instance until they are overwritten.
     */
    protected static String itemId = "", itemTypeShare = "", title = "";

    protected void goToProduct(JSONObject item) {
        try {
            String proId = item.getString("id");
            String proType = "";
            if (item.has("product_type")) {
                proType = item.getString("product_type");
            }
            // hasOldStepData is read unconditionally, so a JSON item without that key throws here
            // and the catch drops the navigation silently.
            int hasOldStepData = Utils.toIntValue(item.get("hasOldStepData"));
            Bundle bundle = new Bundle();
            bundle.putString("pro_id", proId);
            Intent openProDetails = null;
            // Only a task product chooses between the two task screens; every other type,
            // including a missing product_type, opens ProductActivity.
            if (AppConst.TASK.equalsIgnoreCase(proType)) {
                // A value of exactly 1 picks TaskActivity; 0, or any other number toIntValue
                // returns, picks Task20Activity.
                if (hasOldStepData == 1) {
                    openProDetails = new Intent(context, TaskActivity.class);
                } else {
                    openProDetails = new Intent(context, Task20Activity.class);
                }
            } else {
                openProDetails = new Intent(context, ProductActivity.class);
            }
            openProDetails.putExtras(bundle);
            startActivity(openProDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void goToProductCreate(JSONObject item) {
        try {
            String proType = "";
            if (item.has("product_type")) {
                proType = item.getString("product_type");
            }
            Intent openProCreate = null;
            if (AppConst.TASK.equalsIgnoreCase(proType)) {
                openProCreate = new Intent(context, ProductTaskSetActivity.class);
            } else {
                openProCreate = new Intent(context, AddProductActivity.class);
            }
            startActivity(openProCreate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void virate(Context ctx, long milSecond) {
        VibrateUtil.vibrate(ctx, milSecond);
    }

    protected void virateCancel(Context ctx) {
        VibrateUtil.virateCancel(ctx);
    }

    /**
     * Walks the ContextWrapper chain until an Activity is found; returns null for a context that
     * wraps no Activity.
     */
    protected Activity findActivity(Context context) {
        if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Bottom-anchored dialog without a title bar and with a transparent background, sized to the
     * full display width so the inflated view looks like a bottom sheet.
     */
    public class TransparentDialog extends Dialog {
        public TransparentDialog(Context context, View view) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(view);

            Window window = getWindow();
            // The transparent background removes the default dialog frame so only the inflated
            // layout is visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams wlp = window.getAttributes();

            // Gravity bottom-left with y set to 0 pins the window flush to the bottom edge.
            window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            wlp.y = 0;
            // stretch to the full screen width
            wlp.width = ActivityBase.this.getResources().getDisplayMetrics().widthPixels;

            // Attributes must be written back; changes to wlp have no effect until setAttributes
            // is called.
            window.setAttributes(wlp);
        }
    }

    protected void hideProductCreateOptDialog() {
        if (productCreateOptDialogView != null) {
            productCreateOptDialogView.dismiss();
        }
    }

    protected void popupProductCreateOptDialog() {
        // The dialog is built once and reused; listeners are re-attached on each call, which is
        // harmless because setOnClickListener replaces the previous one.
        if (productCreateOptDialogView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.create_product_opts_box, null);
            productCreateOptDialogView = new TransparentDialog(context, view);
        }
        ImageView closePopupView = (ImageView) productCreateOptDialogView.findViewById(R.id.closePopup);
        closePopupView.setOnClickListener(productCreateOptActivityListener);

        RelativeLayout postTaskOpView = (RelativeLayout) productCreateOptDialogView.findViewById(R.id.postTask);
        postTaskOpView.setOnClickListener(productCreateOptActivityListener);
        RelativeLayout postDefaultOpView = (RelativeLayout) productCreateOptDialogView.findViewById(R.id.postDefault);
        postDefaultOpView.setOnClickListener(productCreateOptActivityListener);

        // The show guard avoids re-showing an already visible dialog when the method is called
        // repeatedly.
        if (!productCreateOptDialogView.isShowing()) {
            productCreateOptDialogView.show();
        }
    }

    protected void goWxScan(Context context) {
        try {
            // getLaunchIntentForPackage returns null when WeChat is not installed, so putExtra
            // throws and the catch shows the not-found toast.
            Intent openWxScan = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            openWxScan.putExtra("LauncherUI.From.Scaner.Shortcut", true);
            context.startActivity(openWxScan);
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.no_wx_found), Toast.LENGTH_SHORT).show();
        }

    }

    protected void hideItemActions() {
        if (itemActionsDialogView != null) {
            itemActionsDialogView.cancel();
        }
    }

    protected void showListTasteOptDialog(final String itemId) {
        // Any open item-actions dialog is closed first so the two bottom dialogs never overlap.
        hideItemActions();
        if (optTasteDialogView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.fav_like_dialog_box, null);
            optTasteDialogView = new TransparentDialog(context, view);
        }
        // The animation is set on every call because the dialog instance is reused.
        optTasteDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        TextView closeDialog = (TextView) optTasteDialogView.findViewById(R.id.closeDialog);
        closeDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                optTasteDialogView.cancel();
            }
        });

        LinearLayout likeItemBox = (LinearLayout) optTasteDialogView.findViewById(R.id.likeItemBox);
        final TextView likeItem = (TextView) optTasteDialogView.findViewById(R.id.likeItem);
        likeItemBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                optTasteDialogView.cancel();
                likeListTasteItem(itemId);
            }
        });

        LinearLayout favItemBox = (LinearLayout) optTasteDialogView.findViewById(R.id.favItemBox);
        final TextView favItem = (TextView) optTasteDialogView.findViewById(R.id.favItem);
        favItemBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                optTasteDialogView.cancel();
                favListTasteItem(itemId);
            }
        });

        LinearLayout addItemToAlbumBox = (LinearLayout) optTasteDialogView.findViewById(R.id.addItemToAlbumBox);
        final TextView addItemToAlbum = (TextView) optTasteDialogView.findViewById(R.id.addItemToAlbum);
        // The album entry is forced visible each time and only closes the dialog; the tip entry is
        // hidden and does nothing.
        addItemToAlbumBox.setVisibility(View.VISIBLE);
        addItemToAlbumBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                optTasteDialogView.cancel();
            }
        });

        LinearLayout tipItemBox = (LinearLayout) optTasteDialogView.findViewById(R.id.tipItemBox);
        tipItemBox.setVisibility(View.GONE);
        tipItemBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
        optTasteDialogView.show();
    }

    /*
     * @type: 0 mine; 1 my joined
     */
    protected void pickAGroup(int type) {
        // A cached list is reused, so only the first request per type hits the server; the handler
        // for that type is expected to fill myGroups or myGroupsJoined and then call
        // showMyGroupsDialogView.
        if (type == 0) {
            if (myGroups == null) {
                pullMyGroups(type);
            } else {
                showMyGroupsDialogView(type);
            }
        } else if (type == 1) {
            if (myGroupsJoined == null) {
                pullMyGroups(type);
            } else {
                showMyGroupsDialogView(type);
            }
        }
    }

    protected void showMyGroupsDialogView(final int type) {
        try {
            if (myGroupsDialogView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.popup_group_share_box, null);
                myGroupsDialogView = new TransparentDialog(context, view);
            } else {
                // The reused dialog is dismissed first so its contents are rebuilt and shown again
                // from a clean state.
                myGroupsDialogView.dismiss();
            }
            myGroupsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
            try {
                final TextView myGroupsTabView = (TextView) myGroupsDialogView.findViewById(R.id.myGroupsTab);
                final TextView myGroupsJoinedTabView = (TextView) myGroupsDialogView.findViewById(R.id.myGroupsJoinedTab);
                myGroupsTabView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myGroupsTabView.setTextColor(getResources().getColor(R.color.app_color));
                        myGroupsTabView.setBackgroundResource(R.drawable.border_bottom_nav_on);
                        myGroupsJoinedTabView.setTextColor(getResources().getColor(R.color.light_black));
                        myGroupsJoinedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off);
                        // The tab's view tag decides which list to load, so the layout must tag
                        // myGroupsTab and myGroupsJoinedTab with 0 and 1; any other value makes
                        // pickAGroup do nothing.
                        pickAGroup(Utils.toIntValue(myGroupsTabView.getTag()));
                    }
                });
                myGroupsJoinedTabView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myGroupsTabView.setTextColor(getResources().getColor(R.color.light_black));
                        myGroupsTabView.setBackgroundResource(R.drawable.border_bottom_nav_off);
                        myGroupsJoinedTabView.setTextColor(getResources().getColor(R.color.app_color));
                        myGroupsJoinedTabView.setBackgroundResource(R.drawable.border_bottom_nav_on);
                        pickAGroup(Utils.toIntValue(myGroupsJoinedTabView.getTag()));
                    }
                });
                ImageView closePopupView = (ImageView) myGroupsDialogView.findViewById(R.id.closePopup);
                closePopupView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myGroupsDialogView.dismiss();
                    }
                });
                LinearLayout itemsBox = (LinearLayout) myGroupsDialogView.findViewById(R.id.itemsBox);
                // Rows are cleared before rebuilding, otherwise switching tabs would append the
                // second list below the first.
                itemsBox.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(context);
                JSONArray values = null;
                if (type == 0) {
                    values = myGroups;
                } else if (type == 1) {
                    values = myGroupsJoined;
                }
                // values stays null when type is neither 0 nor 1, so the length() call throws and
                // the outer catch swallows it without showing the dialog.
                for (int i = 0; i < values.length(); i++) {
                    final JSONObject resultObjVal = values.getJSONObject(i);
                    final String itemName = resultObjVal.getString("name");
                    final String photoUrl = resultObjVal.getString("circle_icon");
                    LinearLayout itemBox = (LinearLayout) inflater.inflate(R.layout.circle_item_share, null);
                    // Each row captures its own JSON object, so the share dialog receives the
                    // group that was tapped.
                    OnClickListener itemOnClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myGroupsDialogView.dismiss();
                            showShareMessageDialogView(resultObjVal);
                        }
                    };
                    itemBox.setOnClickListener(itemOnClickListener);
                    itemBox.setTag(resultObjVal);

                    ImageView listCirclePhotoView = (ImageView) itemBox.findViewById(R.id.listCirclePhoto);
                    if (!Utils.isNullOrEmpty(photoUrl)) {
                        try {
                            // A failed image load is ignored and leaves the row without the
                            // default icon.
                            Glide.with(context).load(photoUrl).into(listCirclePhotoView);
                        } catch (Exception e) {
                            // do nothing
                        }
                    } else {
                        listCirclePhotoView.setImageResource(R.drawable.default_group_icon);
                    }

                    TextView circleNameView = (TextView) itemBox.findViewById(R.id.circleName);
                    circleNameView.setText(itemName);

                    // Adding at index i keeps rows in the server's order.
                    itemsBox.addView(itemBox, i);
                }

                myGroupsDialogView.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showShareMessageDialogView(final JSONObject groupObj) {
        try {
            if (shareMessageDialogView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.interaction_box, null);
                shareMessageDialogView = new TransparentDialog(context, view);
            } else {
                // Dismissing the reused dialog before updating its views keeps a stale instance
                // from staying on screen.
                shareMessageDialogView.dismiss();
            }
            TextView popupTitleView = (TextView) shareMessageDialogView.findViewById(R.id.popupTitle);
            popupTitleView.setText(getString(R.string.share_to_group));
            TextView closePopupView = (TextView) shareMessageDialogView.findViewById(R.id.closePopup);
            closePopupView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    shareMessageDialogView.dismiss();
                }
            });
            final EditText msgInpView = (EditText) shareMessageDialogView.findViewById(R.id.msgInp);
            TextView submitInteractionBtn = (TextView) shareMessageDialogView.findViewById(R.id.submitInteractionBtn);
            submitInteractionBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    shareMessageDialogView.dismiss();
                    final String msg = msgInpView.getText().toString();
                    String groupId = "";
                    try {
                        // If the group object has no id, groupId stays empty and the request is
                        // still posted with an empty circle_id.
                        groupId = groupObj.getString("id");
                    } catch (Exception e) {

                    }
                    // The login check runs only after the dialog is dismissed, so a logged-out
                    // user loses the typed message context and gets the login window instead.
                    if (AppConst.userState.isLoggedIn()) {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            // The detail text is the shared static title alone when the message is
                            // empty, otherwise "title -- message", e.g. "Red bike -- look at
                            // this".
                            String content = Utils.isNullOrEmpty(msg) ? title : title + " -- " + msg;
                            params.put("detail", content);
                            params.put("circle_id", groupId);
                            params.put("item_id", itemId);
                            params.put("item_type", itemTypeShare);
                            postInteractionItemData(params);
                            // The input is cleared only after the request thread is started; if
                            // building the params throws, the typed text is kept.
                            msgInpView.setText("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        popupLoginWindow(null);
                    }
                }
            });
            shareMessageDialogView.getWindow().setWindowAnimations(R.style.share_animation);
            shareMessageDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected Handler likeListTasteItemHandler;

    protected void likeListTasteItem(final String itemId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", itemId + "");
                RequestWS request = new RequestWS();
                String msgJson = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/taste/liketaste");

                Message msg = new Message();
                MsgWrapper.wrap(msgJson, msg);

                // The handler is sent from the worker thread; a subclass must assign
                // likeListTasteItemHandler before this runs or the thread dies with a
                // NullPointerException.
                likeListTasteItemHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    protected Handler favListTasteItemHandler;

    protected void favListTasteItem(final String itemId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id", itemId + "");
                RequestWS request = new RequestWS();
                String msgJson = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/taste/favtaste");

                Message msg = new Message();
                MsgWrapper.wrap(msgJson, msg);

                // Same contract as the like request: favListTasteItemHandler must be set by the
                // subclass.
                favListTasteItemHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    protected Handler myGroupsHandler;
    protected Handler myGroupsJoinedHandler;

    protected void pullMyGroups(final int type) {
        Thread t = new Thread() {
            @Override
            public void run() {
                String msgJson = "";
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    // Paging starts at offset 0 and asks for at most LesConst.TOP_100 groups, so
                    // groups beyond that limit never appear in the picker.
                    params.put("s", "0");
                    params.put("l", LesConst.TOP_100 + "");
                    RequestWS request = new RequestWS();
                    if (type == 0) {
                        msgJson = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mycirclelist");
                    } else if (type == 1) {
                        msgJson = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/circle/mysubscribingcirclelist");
                    }
                    Message msg = new Message();
                    MsgWrapper.wrap(msgJson, msg);
                    // Each type reports to its own handler, so the receiver knows which cache
                    // field to fill without inspecting the payload.
                    if (type == 0) {
                        myGroupsHandler.sendMessage(msg);
                    } else if (type == 1) {
                        myGroupsJoinedHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    protected void initBanner() {

    }

    protected void setRadioCatData() {

    }

    protected void setProvinceData() {

    }

    protected void clearProvinceData() {

    }

    protected void setCityData() {

    }

    protected void clearCityData() {

    }

    protected void setCountyData() {

    }

    protected void clearCountyData() {

    }

    protected void clearAddressData() {

    }

    protected void setCatsData() {

    }

    protected void setCountryData() {

    }

    protected void popupUpdateOrderDeliveryDialogView(String orderType) {

    }

    protected Handler postInteractionHandler;

    private void postInteractionItemData(final Map<String, String> requestMap) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                RequestWS request = new RequestWS();
                String msgJsonStr = request.request(context, requestMap, LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction");
                Message msg = new Message();
                MsgWrapper.wrap(msgJsonStr, msg);
                // postInteractionHandler must be assigned by the subclass before a share is
                // submitted.
                postInteractionHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    protected void alipayClicked() {
        // do nothing
    }

    protected void wechatpayClicked() {
        // do nothing
    }

    protected void reloadPage() {
        // do nothing
    }

    protected void updateOrderStatus(final String orderId, final String newStatus, final String review) {
        // do nothing
    }

    /**
     * Worker that posts an offer; all setters must be called before start, since unset fields go
     * to the request as null.
     */
    class AddOfferThread extends Thread {
        private String productId = null, offerType = null, offerValue = null, offerNote = null, postType = null,
                currentValue = null;

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setOfferType(String offerType) {
            this.offerType = offerType;
        }

        public void setOfferValue(String offerValue) {
            this.offerValue = offerValue;
        }

        public void setCurrentValue(String currentValue) {
            this.currentValue = currentValue;
        }

        public void setOfferNote(String offerNote) {
            this.offerNote = offerNote;
        }

        public void setPostType(String postType) {
            this.postType = postType;
        }

        @Override
        public void run() {
            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("product_id", this.productId);
            requestMap.put("offer_type", this.offerType);
            requestMap.put("offer_price", this.offerValue);
            requestMap.put("current_price", this.currentValue);
            requestMap.put("note", this.offerNote);
            requestMap.put("post_type", this.postType);

            Message msg = new Message();
            addOfferData(msg, requestMap);

            // addOfferRespHandler is private and never assigned in this class, so sendMessage here
            // meets a null handler unless it is set through reflection.
            addOfferRespHandler.sendMessage(msg);
        }
    }

    private Handler addOfferRespHandler;

    /**
     * Worker that posts a check; like AddOfferThread, unset fields are sent as null.
     */
    class AddCheckThread extends Thread {
        private String productId = null, checkType = null, checkNote = null, postType = null;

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
            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("product_id", this.productId);
            requestMap.put("check_type", this.checkType);
            requestMap.put("note", this.checkNote);
            requestMap.put("post_type", this.postType);

            Message msg = new Message();
            addCheckData(msg, requestMap);

            addCheckRespHandler.sendMessage(msg);
        }
    }

    private Handler addCheckRespHandler;

    /**
     * Worker that changes an offer's status and reports to updateOfferRespHandler.
     */
    class UpdateOfferThread extends Thread {
        private String offerId = null, newStatus = null;

        public void setOfferId(String offerId) {
            this.offerId = offerId;
        }

        public void setNewStatus(String newStatus) {
            this.newStatus = newStatus;
        }

        @Override
        public void run() {
            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("offer_id", this.offerId);
            requestMap.put("new_status", this.newStatus);

            Message msg = new Message();
            updateOfferData(msg, requestMap);

            updateOfferRespHandler.sendMessage(msg);
        }
    }

    private Handler updateOfferRespHandler;

    /**
     * Worker that changes a check's status with a review note sent as the note field.
     */
    class UpdateCheckThread extends Thread {
        private String checkId = null, newStatus = null, review = null;

        public void setCheckId(String checkId) {
            this.checkId = checkId;
        }

        public void setNewStatus(String newStatus) {
            this.newStatus = newStatus;
        }

        public void setReview(String review) {
            this.review = review;
        }

        @Override
        public void run() {
            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("check_id", this.checkId);
            requestMap.put("note", this.review);
            requestMap.put("new_status", this.newStatus);

            Message msg = new Message();
            updateCheckData(msg, requestMap);

            updateCheckRespHandler.sendMessage(msg);
        }
    }

    private Handler updateCheckRespHandler;

    /**
     * Worker that locks an offer by id and reports to lockOfferRespHandler.
     */
    class LockOfferThread extends Thread {
        private String offerId = null;

        public void setOfferId(String offerId) {
            this.offerId = offerId;
        }

        @Override
        public void run() {
            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("offer_id", this.offerId);

            Message msg = new Message();
            lockOfferData(msg, requestMap);

            lockOfferRespHandler.sendMessage(msg);
        }
    }

    private Handler lockOfferRespHandler;
}
