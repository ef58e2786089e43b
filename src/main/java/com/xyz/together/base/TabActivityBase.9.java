package com.xyz.together.base;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.ShareByEmailActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCountriesWS;
import com.xyz.utils.ImageUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for tab screens that share a product to WeChat, Weibo, QQ, groups, email or the clipboard,
 * and that host the interaction and country-picker popups. The share content lives in static
 * fields, so every instance shares whatever was set last.
 */
public class TabActivityBase extends TabActivity {
    private final Context context = this;
    protected TextView locTextView;

    private Handler pickCountryHandler;

    protected String from;

    /**
     * Pool of five threads used by the WeChat and Weibo shares. Those tasks download the
     * thumbnail, so the download never runs on the UI thread.
     */
    protected ExecutorService executorService = Executors.newFixedThreadPool(5);

    protected Handler postInteractionHandler;

    // ------------------- WECHAT (微信) -------------------------
    protected static IWXAPI wxApi;

    /**
     * Passed as SHARE_TO_QQ_EXT_INT in every QQ share request.
     */
    protected int mExtarFlag = 0x00; // QQ default flag value for sharing

    /**
     * 默认分享类型
     */
    protected int shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;

    /**
     * Static share payload read by every share path. Each one builds the product URL from itemId,
     * so itemId must be set before a share button is tapped.
     */
    protected static String itemId = "", title = "", imageUrl = "", description = "";

    // --------------------- QQ SHARE (腾讯QQ) ---------------------------
    protected QQShare mQQShare = null;

    // =================== SHARING (微信，微博，QQ分享) ======================
    protected FullScreenDialog shareDialogView;

    protected CommonDialog shareToWeixinDialogView;

    TransparentDialog itemInteractionsDialogView = null;

    TransparentDialog pickCountryDialogView = null;

    CommonDialog joinMemberComfirmDialogView;

    /**
     * Dialog sized to fill the screen below the status bar, anchored at the top-left corner.
     */
    protected class FullScreenDialog extends Dialog {

        public FullScreenDialog(Context context, View view) {
            super(context, R.style.mydialog);
            // set view
            setContentView(view);

            // set attributes
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
            // Top-left gravity with a zero offset pins the window to the corner, so the size from
            // setParams alone decides what it covers.
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.y = 0;
            lp.x = 0;
            setParams(lp);

            getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        }

        /**
         * Sets the size directly on the given params. Example: a 1920-pixel-high display with the
         * visible frame starting at 72 gives a height of 1848.
         */
        private void setParams(ViewGroup.LayoutParams params) {
            DisplayMetrics dm = new DisplayMetrics();
            TabActivityBase.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            Rect rect = new Rect();
            View view = getWindow().getDecorView(); // 获得decorView
            // Called from the constructor, possibly before the window is laid out. If rect.top is
            // still 0 here, the height becomes the full display height.
            view.getWindowVisibleDisplayFrame(rect); // 获得状态栏高度

            params.height = dm.heightPixels - rect.top;
            params.width = dm.widthPixels;
        }

    }

    /**
     * Only logged-in users get the share panel; everyone else sees the login popup instead. A new
     * panel is inflated on every call.
     */
    protected void shareProduct() {
        if (AppConst.userState.isLoggedIn()) {
            View view = LayoutInflater.from(context).inflate(R.layout.product_share_panel, null);
            this.shareDialogView = new FullScreenDialog(context, view);

            // =============== 微信分享 启用
            shareDialogView.getWindow().setGravity(Gravity.FILL);
            Button wxBtn = (Button) view.findViewById(R.id.weixinBtn);
            wxBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only checks whether WeChat is installed. The WeChat dialog is built once and
                    // then reused, so its button listeners stay bound to whichever shareDialogView
                    // exists at that time.
                    if (wxApi.isWXAppInstalled()) {
                        // allow user to choose to share to "Friend" or "Circle of friends"
                        if (shareToWeixinDialogView == null) {
                            View ll = LayoutInflater.from(TabActivityBase.this.context).inflate(
                                    R.layout.share_to_weixin, null);
                            shareToWeixinDialogView = new CommonDialog(TabActivityBase.this.context, ll);
                            TextView msgActionBtn = (TextView) shareToWeixinDialogView.findViewById(R.id.msgAction);
                            msgActionBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Both dialogs are closed before the share starts. The first
                                    // argument selects the WeChat chat; the next handler passes 1
                                    // to select the timeline.
                                    shareDialogView.cancel();
                                    shareToWeixinDialogView.cancel();
                                    wechatShare(0);
                                }
                            });

                            TextView circleActionBtn = (TextView) shareToWeixinDialogView.findViewById(R.id.circleAction);
                            circleActionBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    shareDialogView.cancel();
                                    shareToWeixinDialogView.cancel();
                                    wechatShare(1);
                                }
                            });

                            TextView cancelActionBtn = (TextView) shareToWeixinDialogView.findViewById(R.id.cancelAction);
                            cancelActionBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    shareToWeixinDialogView.cancel();
                                }
                            });
                        }

                        shareToWeixinDialogView.show();
                    } else {
                        Toast.makeText(TabActivityBase.this,
                                R.string.weixin_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            //=============== 微博分享
            Button weiboBtn = (Button) view.findViewById(R.id.weiboBtn);
            weiboBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialogView.dismiss();
                    setWebpageObj();
                }
            });

            //================== QQ分享
            Button qqBtn = (Button) view.findViewById(R.id.qqBtn);
            qqBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The QQ share is built from the static fields when the button is clicked, not
                    // when the panel opens.
                    shareDialogView.dismiss();

                    final Bundle params = new Bundle();
                    String shareUrl = LesConst.WEBSITE_ROOT + "products/" + itemId;

                    params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
                    params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareUrl);
                    params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
                    params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);

                    // This puts the same key a second time with the same value, so the request
                    // does not change.
                    params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);

                    //手Q客户端顶部，替换“返回”按钮
                    params.putString(QQShare.SHARE_TO_QQ_APP_NAME, getResources().getString(R.string.app_name));

                    // shareType also controls the cancel toast in doShareToQQ: no toast is shown
                    // when it is 5.
                    params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, shareType);
                    params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, mExtarFlag);

                    doShareToQQ(params);
                }
            });

            // ============= 群分享
            Button groupBtn = (Button) view.findViewById(R.id.groupBtn);
            groupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialogView.dismiss();
                    // The argument 0 is passed unchanged to pickAGroup.
                    pickAGroup(0);
                }
            });

            // ============= SEND EMAIL 邮件分享
            Button emailBtn = (Button) view.findViewById(R.id.emailBtn);
            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialogView.dismiss();

                    Bundle bundle = new Bundle();

                    // These extra keys are what ShareByEmailActivity receives. Renaming them on
                    // only one side drops the data.
                    bundle.putString("product_id", itemId);
                    bundle.putString("title", title);
                    bundle.putString("text", description);

                    Intent intent = new Intent(TabActivityBase.this, ShareByEmailActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });

            //============ COPY LINK
            Button copyLinkBtn = (Button) view.findViewById(R.id.copyLinkBtn);
            copyLinkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialogView.dismiss();

                    android.text.ClipboardManager cmb = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies the description text, not a link, even though the button is named
                    // copyLinkBtn.
                    cmb.setText(description);

                    Toast.makeText(TabActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
                }
            });

            // =========== close share window
            ImageView closeShareBox = (ImageView) view.findViewById(R.id.closeBtn);
            closeShareBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialogView.cancel();
                }
            });

            shareDialogView.show();
        } else {
            popupLoginWindow(null);
        }
    }

    /**
     * A flag of 0 sends the share to a WeChat chat; any other value sends it to the timeline.
     * Nothing is sent when imageUrl is null. An empty imageUrl still goes through.
     */
    protected void wechatShare(final int flag) {
        if (imageUrl != null) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = LesConst.WEBSITE_ROOT + "products/" + itemId;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = title;
                        msg.description = description;
                        // This download and cast run on a pool thread. A failure, or a drawable
                        // that is not a BitmapDrawable, lands in the catch block and nothing is
                        // shared, with no message to the user.
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) ImageUtil.loadImageFromUrl(imageUrl);
                        Bitmap thumb = bitmapDrawable.getBitmap();
                        msg.setThumbImage(thumb);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // The current time in milliseconds serves as the transaction id, so two
                        // requests started in the same millisecond get the same id.
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                        wxApi.sendReq(req);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // =================== 微博分享 ===============================

    protected static IWBAPI mWBAPI;

    /**
     * Text share content: a fixed prefix, the title, then the product URL.
     */
    protected TextObject getTextObj() {
        TextObject textObject = new TextObject();
        textObject.text = "盼她商品分享：" + title + " " + LesConst.WEBSITE_ROOT + "products/" + itemId;
        return textObject;
    }

    /**
     * 创建多媒体（网页）消息对象并分享到微博。
     */
    protected void setWebpageObj() {
        // Skips the share with no message to the user when imageUrl is null or empty.
        if (!Utils.isNullOrEmpty(imageUrl)) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                        // This text object is replaced by the webpage object further down, so only
                        // the webpage is actually sent.
                        weiboMessage.mediaObject = getTextObj();

                        final WebpageObject webpageObject = new WebpageObject();
                        // A random UUID is used as the identify value, so it is new for every
                        // share.
                        webpageObject.identify = UUID.randomUUID().toString();
                        webpageObject.title = title;
                        webpageObject.description = description;

                        BitmapDrawable bitmapDrawable = (BitmapDrawable) ImageUtil.loadImageFromUrl(imageUrl);
                        Bitmap bitmap = bitmapDrawable.getBitmap();

                        // If compression fails, thumbData stays unset and the share still goes
                        // ahead without a thumbnail.
                        ByteArrayOutputStream baos = null;
                        try {
                            baos = new ByteArrayOutputStream();
                            // The thumbnail is compressed as a JPEG at quality 85.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                            byte[] bytes = baos.toByteArray();
                            webpageObject.thumbData = bytes;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (baos != null) {
                                    baos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        webpageObject.actionUrl = LesConst.WEBSITE_ROOT + "products/" + itemId;
                        webpageObject.defaultText = title + " " + description;
                        weiboMessage.mediaObject = webpageObject;
                        // Called from the pool thread, not the UI thread.
                        mWBAPI.shareMessage(findActivity(context), weiboMessage, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // ========================= QQ分享 ===========================
    protected void doShareToQQ(final Bundle params) {
        // The QQ share call runs on a new plain thread. The toasts in its callbacks are made from
        // whatever thread QQ uses to invoke them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mQQShare.shareToQQ(TabActivityBase.this, params, new IUiListener() {
                    @Override
                    public void onCancel() {
                        // When shareType is 5, a cancel produces no toast.
                        if (shareType != 5) {
                            Toast.makeText(TabActivityBase.this, "你已取消QQ分享", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onComplete(Object o) {
                        Toast.makeText(TabActivityBase.this, "已分享", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(UiError uiError) {
                        Toast.makeText(TabActivityBase.this, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    // ===================== ITEM INTERACTIONS (用户交互) ======================================

    protected void showJsonItemInteractions(String itemId) {
        // The dialog is built once and reused. If it was already built, it is dismissed first so
        // the show call below starts clean.
        if (itemInteractionsDialogView == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.msg_interaction_box, null);
            this.itemInteractionsDialogView = new TransparentDialog(context, view);

        } else {
            itemInteractionsDialogView.dismiss();
        }

        itemInteractionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        try {
            final TextView submitInteractionBtn = (TextView) itemInteractionsDialogView.findViewById(R.id.submitInteractionBtn);
            // The item id travels to rootActivityListener through the view tag. The listener is
            // attached again on every call, so the tag always holds the latest id.
            submitInteractionBtn.setTag(itemId);
            submitInteractionBtn.setOnClickListener(rootActivityListener);

            final TextView closePopupBtn = (TextView) itemInteractionsDialogView.findViewById(R.id.closePopup);
            closePopupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemInteractionsDialogView.cancel();
                }
            });

            itemInteractionsDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the data off the UI thread and hands the wrapped response to postInteractionHandler,
     * which must already be assigned.
     */
    private void postInteractionData(final Map<String, String> data) {
        new Thread() {
            public void run() {
                String json = new RequestWS().request(context, data, LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction");
                Message msg = new Message();
                MsgWrapper.wrap(json, msg);
                postInteractionHandler.sendMessage(msg);
            }
        }.start();
    }

    // ============================ MEMBERSHIP ===========================================

    protected void popupJoinMemberComfirmDialog(String message) {
        // A new layout is inflated on every call, but it is only used the first time the dialog is
        // built.
        View ll = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (joinMemberComfirmDialogView == null) {
            joinMemberComfirmDialogView = new CommonDialog(context, ll);
        }

        TextView tipText = (TextView) joinMemberComfirmDialogView.findViewById(R.id.tipText);
        // A null message falls back to the members-only notice text.
        tipText.setText(message == null ? getResources().getString(R.string.function_members_only_notice) : message);

        TextView actCancel = (TextView) joinMemberComfirmDialogView.findViewById(R.id.actCancel);
        actCancel.setText(getResources().getString(R.string.forget_it));

        actCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinMemberComfirmDialogView.cancel();
            }
        });

        TextView actConfirm = (TextView) joinMemberComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirm.setText(getResources().getString(R.string.join_us_now));

        actConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinMemberComfirmDialogView.cancel();
                Intent intent = new Intent(TabActivityBase.this, OpenMembershipActivity.class);
                startActivity(intent);
            }
        });

        joinMemberComfirmDialogView.show();
    }

    /**
     * Untitled dialog with a transparent background, anchored at the bottom-left and as wide as
     * the display.
     */
    protected class TransparentDialog extends Dialog {
        public TransparentDialog(Context context, View popupView) {
            super(context);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(popupView);
            Window dialogWindow = this.getWindow();
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            //set gravity to bottom left
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            //set margin
            lp.y = 0;
            lp.width = getResources().getDisplayMetrics().widthPixels;
            dialogWindow.setAttributes(lp);
        }
    }

    // ============== country picker =====================

    protected void pickCountries() {
        new Thread() {
            public void run() {
                try {
                    String json = new GlobalCountriesWS().request(context);
                    Message msg = new Message();
                    MsgWrapper.wrap(json, msg);
                    pickCountryHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    protected void showPickCountryDialogView(String countries) {
        // A null or empty list shows a toast and opens no dialog.
        if (Utils.isNullOrEmpty(countries)) {
            Toast.makeText(TabActivityBase.this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            if (pickCountryDialogView == null) {
                View view = LayoutInflater.from(context).inflate(R.layout.location_pick_box, null);
                this.pickCountryDialogView = new TransparentDialog(context, view);
            } else {
                pickCountryDialogView.dismiss();
            }

            pickCountryDialogView.getWindow().setWindowAnimations(R.style.share_animation);

            try {
                TextView boxTitle = (TextView) pickCountryDialogView.findViewById(R.id.boxTitle);

                // Get current selected country if any
                final String currentCountryId = AppConst.userState.getCurCountryId();
                String currentCountryName = AppConst.userState.getCurCountryName();

                // Default title if no country selected
                if (Utils.isNullOrEmpty(currentCountryName)) {
                    boxTitle.setText(getResources().getString(R.string.default_country));
                } else {
                    boxTitle.setText(currentCountryName);
                }

                final LinearLayout itemsBox = (LinearLayout) pickCountryDialogView.findViewById(R.id.itemsBox);
                // The rows are rebuilt each time, so old countries do not pile up when the dialog
                // is reused.
                itemsBox.removeAllViews();

                final LayoutInflater inflater = LayoutInflater.from(context);

                // A malformed JSON string, or a record missing "id" or "name", stops the loop
                // early. It goes to the inner catch, so no dialog is shown.
                JSONArray records = new JSONArray(countries);

                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);

                    final String itemId = record.getString("id");
                    final String itemName = record.getString("name");
                    LinearLayout radioBtn = (LinearLayout) inflater.inflate(R.layout.icon_opts_item, null);
                    radioBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppConst.userState.setCurCountryId(itemId);
                            AppConst.userState.setCurCountryName(itemName);

                            // Save selected country id and name
                            Utils.saveFile("country_meta", itemId + "#" + itemName);
                            if (locTextView != null) {
                                // update button text with new country name
                                locTextView.setText(itemName);
                            }

                            // The page reloads before the dialog is dismissed.
                            reloadPage();
                            pickCountryDialogView.dismiss();
                        }
                    });
                    // The whole JSON record is stored as the row's tag.
                    radioBtn.setTag(record);

                    ImageView logoIcon = (ImageView) radioBtn.findViewById(R.id.optIcon);
                    // The icon_url field is optional; rows without it keep the layout's default
                    // icon.
                    String iconUrl = record.has("icon_url") ? record.getString("icon_url") : null;
                    if (!Utils.isNullOrEmpty(iconUrl)) {
                        loadImage(logoIcon, iconUrl);
                    }
                    TextView titleView = (TextView) radioBtn.findViewById(R.id.optTxt);
                    titleView.setText(record.getString("name"));

                    // nopicked / yespicked
                    ImageView pickIcon = (ImageView) radioBtn.findViewById(R.id.goTo);
                    if (itemId.equals(currentCountryId)) {
                        pickIcon.setImageResource(R.drawable.yespicked);
                    } else {
                        pickIcon.setImageResource(R.drawable.nopicked);
                    }

                    // select default country
                    if (Utils.isNullOrEmpty(currentCountryId) && itemId.equals(getResources().getString(R.string.default_country_id))) {
                        pickIcon.setImageResource(R.drawable.yespicked);
                    }

                    // Inserting at i keeps the rows in the same order as the JSON array.
                    itemsBox.addView(radioBtn, i);
                }

                pickCountryDialogView.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
