package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class TabActivityBase extends TabActivity {

    /**
     * These static fields are shared by every instance and subclass. The share dialog reads
     * whatever values were stored last, not values tied to this activity.
     */
    protected static String itemId = "";
    protected static String itemTypeShare = "";
    protected static String title = "";

    private Handler addCheckRespHandler;
    private Handler addCheckReviewRespHandler;
    private Handler addOfferRespHandler;
    private Handler lockOfferRespHandler;
    private Handler updateCheckRespHandler;
    private Handler updateOfferRespHandler;

    protected String from;

    protected Handler msgHandler;
    protected Handler postInteractionHandler;
    private final Context context = this;
    boolean isFirstLoad = false;
    protected String offerType = "price";
    protected String checkType;
    protected String reviewType;

    protected void clearProvinceData() {
    }

    protected void clearCityData() {
    }

    protected void clearCountyData() {
    }

    protected void clearAddressData() {
    }

    protected void setCatsData() {
    }

    protected void setRadioCatData() {
    }

    protected void setProvinceData() {

    }

    protected void setCityData() {

    }

    protected void setCountyData() {

    }

    protected void setCountryData() {

    }

    protected void reloadPage() {
    }

    protected void initBanner() {
    }

    protected class TransparentDialog extends Dialog {

        public TransparentDialog(Context context, View view) {
            super(context);
            // requestWindowFeature must come before setContentView, or Android throws when the
            // content is already set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(view);
            Window window = getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams wl = window.getAttributes();
            // Anchors the dialog to the bottom-left corner with no vertical offset, and stretches
            // it to the full screen width in pixels.
            window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            wl.y = 0;
            wl.width = getResources().getDisplayMetrics().widthPixels;
            window.setAttributes(wl);
        }
    }

    TransparentDialog shareMessageDialogView = null;

    /**
     * Reuses one dialog for every call. An existing dialog is dismissed first and then shown
     * again; the listeners are bound anew each time, so they capture the current groupObj.
     */
    protected void showShareMessageDialogView(final JSONObject groupObj) {
        try {
            if (shareMessageDialogView == null) {
                View interactionDialogView = LayoutInflater.from(context).inflate(R.layout.interaction_box, null);
                shareMessageDialogView = new TransparentDialog(context, interactionDialogView);
            } else {
                shareMessageDialogView.dismiss();
            }
            TextView titleView = (TextView) shareMessageDialogView.findViewById(R.id.popupTitle);
            titleView.setText(getString(R.string.share_to_group));
            TextView closePopupView = (TextView) shareMessageDialogView.findViewById(R.id.closePopup);
            closePopupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    shareMessageDialogView.dismiss();
                }
            });
            final EditText msgInpView = (EditText) shareMessageDialogView.findViewById(R.id.msgInp);
            TextView submitInteractionBtn = (TextView) shareMessageDialogView.findViewById(R.id.submitInteractionBtn);
            submitInteractionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The dialog is dismissed before the text is read. That works because the
                    // EditText keeps its content after dismissal.
                    shareMessageDialogView.dismiss();
                    String msg = msgInpView.getText().toString();
                    // Stays empty when groupObj has no "id" entry. The post still goes out, with
                    // an empty circle_id.
                    String groupId = "";
                    try {
                        groupId = groupObj.getString("id");
                    } catch (Exception e) {
                    }
                    if (AppConst.userState.isLoggedIn()) {
                        try {
                            Map<String, String> data = new HashMap<String, String>();
                            // With title "Shoes" and message "nice", the detail becomes "Shoes --
                            // nice". An empty or null message sends the title alone.
                            data.put("detail", Utils.isNullOrEmpty(msg) ? title : title + " -- " + msg);
                            data.put("circle_id", groupId);
                            data.put("item_id", itemId);
                            data.put("item_type", itemTypeShare);
                            postInteractionItemData(data);
                            // The input is cleared only after the request thread has been started.
                            // If building the data throws, the typed text is kept.
                            msgInpView.setText("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // When the user is not logged in, nothing is posted and the typed message
                        // stays in the input.
                        popupLoginWindow(null);
                    }
                }
            });
            Window window = shareMessageDialogView.getWindow();
            window.setWindowAnimations(R.style.share_animation);
            shareMessageDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the network call on its own thread to keep it off the UI thread. The result reaches
     * the UI only through postInteractionHandler, which must be assigned before the thread runs;
     * otherwise sendMessage is called on null.
     */
    private void postInteractionItemData(Map<String, String> data) {
        new Thread() {
            @Override
            public void run() {
                String req = LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction";
                RequestWS request = new RequestWS();
                String str = request.request(context, data, req);
                Message tsg = new Message();
                MsgWrapper.wrap(str, tsg);
                postInteractionHandler.sendMessage(tsg);
            }
        }.start();
    }

    protected class FullScreenDialog extends Dialog {
        public FullScreenDialog(Context context, View view) {
            super(context, R.style.mydialog);
            setContentView(view);
            WindowManager.LayoutParams params =
                    new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.y = 0;
            params.x = 0;
            setParams(params);
            this.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        }

        /**
         * Sizes the params to the display width and to the display height minus the top of the
         * visible frame. For example, 1920 minus a 63 px status bar gives 1857. Only the params
         * object passed in is changed.
         */
        private void setParams(ViewGroup.LayoutParams params) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            TabActivityBase.this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

            params.height = outMetrics.heightPixels - rect.top;
            params.width = outMetrics.widthPixels;
        }
    }

    protected void popupUpdateOrderDeliveryDialogView(String orderId) {

    }

    protected void updateOrderStatus(String orderId, String deliveryCompany, String deliveryNumber) {

    }

    protected void alipayClicked() {

    }

    protected void wechatpayClicked() {

    }

    protected static class MessageHandler extends Handler {
        public MessageHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {

        }
    }

    /**
     * Fills a Message through pullMsgData off the UI thread, then hands it to msgHandler.
     * msgHandler must be non-null by then.
     */
    class MessageThread extends Thread {

        public MessageThread() {
            super();
        }

        @Override
        public void run() {
            Message msg = new Message();
            pullMsgData(msg);
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Loads the image of the given source and shares the item with it.
     */
    protected class ShareToImageGetter implements Html.ImageGetter {
        Context context;
        TextView textView;
        private String itemId;
        private String title;

        public ShareToImageGetter(Context context, TextView textView, String itemId, String title) {
            this.context = context;
            this.textView = textView;
            this.itemId = itemId;
            this.title = title;
        }

        /**
         * Always returns null, so Html renders no image in the text. The loaded image is used only
         * for sharing, once the download succeeds.
         */
        @Override
        public Drawable getDrawable(String source) {
            ImageGetterAsyncTask task = new ImageGetterAsyncTask();
            task.execute(source);
            return null;
        }

        /**
         * The box is the display width at a 4:3 ratio. A 1080 px wide display gives 1080 x 810.
         */
        public Rect getDefaultImageBounds(Context context) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = width * 3 / 4;
            // bounds
            Rect r = new Rect(0, 0, width, height);
            return r;
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

            @Override
            protected void onPostExecute(Drawable widerDrawable) {
                // A failed download yields null. In that case the share is skipped without any
                // message.
                if (widerDrawable != null) {
                    shareTo(itemId, title, widerDrawable);
                }
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            /**
             * Returns null on a bad URL, a network error or an undecodable image. Otherwise it
             * returns a drawable scaled to fit the default box.
             */
            public Drawable fetchDrawable(String url) {
                Drawable drawable;
                try {
                    URL src = new URL(url);
                    Drawable d = Drawable.createFromResourceStream(context.getResources(), null, src.openStream(), "", null);
                    Bitmap orgBitmap = ImageUtil.drawableToBitmap(d);
                    maxZoom(orgBitmap);
                    drawable = new BitmapDrawable(getResources(), orgBitmap);
                } catch (Exception e) {
                    return null;
                }

                Rect r = getDefaultImageBounds(context);
                int width = r.width();
                int height = r.height();

                double widthRatio = (double) drawable.getIntrinsicWidth() / (double) width;
                double heightRatio = (double) drawable.getIntrinsicHeight() / (double) height;

                // Uses the larger of the two ratios so that both sides fit. For example, a
                // 2160x900 image in a 1080x810 box gives ratios 2.0 and about 1.11. The image is
                // divided by 2, giving 1080x450.
                double minRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
                // Clamping to 1 means small images are never enlarged. A 500x300 image keeps its
                // own size.
                if (minRatio < 1) {
                    minRatio = 1;
                }
                // change the scale of the image
                drawable.setBounds(0, 0, (int) ((double) drawable.getIntrinsicWidth() / minRatio),
                        (int) ((double) drawable.getIntrinsicHeight() / minRatio));
                return drawable;
            }
        }
    }

    protected class URLImageGetter implements Html.ImageGetter {
        Context context;
        TextView textView;

        public URLImageGetter(Context context, TextView textView) {
            this.context = context;
            this.textView = textView;
        }

        /**
         * Returns a placeholder at once. The real image is placed into it after the background
         * load finishes.
         */
        public Drawable getDrawable(String source) {
            URLDrawable urlDrawable = new URLDrawable(context);
            ImageGetterAsyncTask task = new ImageGetterAsyncTask(urlDrawable);
            task.execute(source);
            // return reference to URLDrawable which will asynchronously load the image specified in the src tag
            return urlDrawable;
        }

        public Rect getDefaultImageBounds(Context context) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = width * 3 / 4;
            // bounds
            Rect r = new Rect(0, 0, width, height);
            return r;
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            URLDrawable urlDrawable;

            public ImageGetterAsyncTask(URLDrawable d) {
                this.urlDrawable = d;
            }

            @Override
            protected void onPostExecute(Drawable widerDrawable) {
                // On failure, the placeholder icon stays in the text.
                if (widerDrawable != null) {
                    urlDrawable.drawable = widerDrawable;
                    urlDrawable.loaded = true;
                    // Asks for a new layout so the TextView measures and draws the swapped-in
                    // image.
                    textView.requestLayout();
                }
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            public Drawable fetchDrawable(String url) {
                Drawable drawable;
                try {
                    URL src = new URL(url);
                    Drawable d = Drawable.createFromResourceStream(context.getResources(), null, src.openStream(), "", null);
                    Bitmap orgBitmap = ImageUtil.drawableToBitmap(d);
                    maxZoom(orgBitmap);
                    drawable = new BitmapDrawable(getResources(), orgBitmap);
                } catch (Exception e) {
                    return null;
                }

                Rect r = getDefaultImageBounds(context);
                int width = r.width();
                int height = r.height();

                double widthRatio = (double) drawable.getIntrinsicWidth() / (double) width;
                double heightRatio = (double) drawable.getIntrinsicHeight() / (double) height;

                double minRatio = widthRatio > heightRatio ? widthRatio : heightRatio;

                if (minRatio < 1) {
                    minRatio = 1;
                }
                // change the scale of the image
                drawable.setBounds(0, 0, (int) ((double) drawable.getIntrinsicWidth() / minRatio),
                        (int) ((double) drawable.getIntrinsicHeight() / minRatio));
                return drawable;
            }
        }
    }

    /**
     * A drawable that only delegates drawing to its inner drawable. The inner drawable starts as
     * the launcher icon at the default 4:3 bounds and is replaced once the image loads.
     */
    protected class URLDrawable extends BitmapDrawable {
        protected Drawable drawable;
        protected boolean loaded = false;

        public URLDrawable(Context context) {
            // Both this wrapper and the placeholder take the full default box. The text reserves
            // that space before any image arrives.
            this.setBounds(getDefaultImageBounds(context));
            // use a default image
            drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
            drawable.setBounds(getDefaultImageBounds(context));
        }

        @Override
        public void draw(Canvas canvas) {
            // Draws nothing while the inner drawable is null.
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        public Rect getDefaultImageBounds(Context context) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = width * 3 / 4;
            // bounds
            Rect r = new Rect(0, 0, width, height);
            return r;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public boolean isLoaded() {
            return loaded;
        }
    }

    /**
     * Sends offerId as "offer_id". If setOfferId was never called, the value is null. The response
     * goes to lockOfferRespHandler, which must be set before start.
     */
    class LockOfferThread extends Thread {

        private String offerId = null;

        public void setOfferId(String offerId) {
            this.offerId = offerId;
        }

        @Override
        public void run() {
            Map<String, String> data = new HashMap<String, String>();
            data.put("offer_id", offerId);
            Message tsg = new Message();
            lockOfferData(tsg, data);
            lockOfferRespHandler.sendMessage(tsg);
        }
    }

    /**
     * Each setter must be called before start(). Any unset field is put into the request map as
     * null.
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
            Map<String, String> data = new HashMap<String, String>();
            data.put("product_id", productId);
            data.put("check_type", checkType);
            data.put("note", checkNote);
            data.put("post_type", postType);
            Message tsg = new Message();
            addCheckData(tsg, data);
            addCheckRespHandler.sendMessage(tsg);
        }
    }

    /**
     * offerValue and currentValue are sent under the keys "offer_price" and "current_price". Unset
     * fields go out as null.
     */
    class AddOfferThread extends Thread {

        private String productId = null;
        private String offerType = null;
        private String offerValue = null;
        private String currentValue = null;
        private String offerNote = null;
        private String postType = null;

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
            Map<String, String> data = new HashMap<String, String>();
            data.put("product_id", productId);
            data.put("offer_type", offerType);
            data.put("offer_price", offerValue);
            data.put("current_price", currentValue);
            data.put("note", offerNote);
            data.put("post_type", postType);
            Message tsg = new Message();
            addOfferData(tsg, data);
            addOfferRespHandler.sendMessage(tsg);
        }
    }

    /**
     * Sends offer_id and new_status. The result goes to updateOfferRespHandler.
     */
    class UpdateOfferThread extends Thread {

        private String offerId = null;
        private String newStatus = null;

        public void setOfferId(String offerId) {
            this.offerId = offerId;
        }

        public void setNewStatus(String newStatus) {
            this.newStatus = newStatus;
        }

        @Override
        public void run() {
            Map<String, String> data = new HashMap<String, String>();
            data.put("offer_id", offerId);
            data.put("new_status", newStatus);
            Message tsg = new Message();
            updateOfferData(tsg, data);
            updateOfferRespHandler.sendMessage(tsg);
        }
    }

    /**
     * The review text is sent under the key "note", next to check_id and new_status.
     */
    class UpdateCheckThread extends Thread {

        private String checkId = null;
        private String newStatus = null;
        private String review = null;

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
            Map<String, String> data = new HashMap<String, String>();
            data.put("check_id", checkId);
            data.put("note", review);
            data.put("new_status", newStatus);
            Message tsg = new Message();
            updateCheckData(tsg, data);
            updateCheckRespHandler.sendMessage(tsg);
        }
    }

    /**
     * The review text is sent under the key "note", next to review_type.
     */
    class AddCheckReviewThread extends Thread {

        private String checkId = null;
        private String reviewType = null;
        private String review = null;

        public void setCheckId(String checkId) {
            this.checkId = checkId;
        }

        public void setReviewType(String reviewType) {
            this.reviewType = reviewType;
        }

        public void setReview(String review) {
            this.review = review;
        }

        @Override
        public void run() {
            Map<String, String> data = new HashMap<String, String>();
            data.put("check_id", checkId);
            data.put("note", review);
            data.put("review_type", reviewType);
            Message tsg = new Message();
            addCheckReviewData(tsg, data);
            addCheckReviewRespHandler.sendMessage(tsg);
        }
    }

    class TheWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every branch sends the same Referer header. Only the middle branch also marks that
            // the first load has happened.
            Map<String, String> mapHeader = new HashMap<String, String>();
            if (url.contains("wx.tenpay.com")) {
                mapHeader.put("Referer", LesConst.WEBSITE_ROOT);
            } else if (!isFirstLoad) {
                mapHeader.put("Referer", LesConst.WEBSITE_ROOT);
                isFirstLoad = true;
            } else {
                mapHeader.put("Referer", LesConst.WEBSITE_ROOT);
            }
            doSchemeJump(url, mapHeader);
            // Returning true means the WebView does not load the URL itself. Navigation is left
            // entirely to doSchemeJump.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // pages with certificate errors are rejected by the default handling
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Map<String, String> mapHeader = new HashMap<String, String>();
            mapHeader.put("Referer", LesConst.WEBSITE_ROOT);
            view.loadUrl(url, mapHeader);
            return true;
        }
    }

    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // At full progress, hides the videoIconBox found in the WebView's grandparent. The
            // grandparent is expected to be a FrameLayout; any other layout throws, and the
            // exception is caught and logged.
            if (progress == 100) {
                try {
                    FrameLayout parent_1 = (FrameLayout) view.getParent().getParent();
                    parent_1.findViewById(R.id.videoIconBox).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Activity progress runs from 0 to 10000. WebView progress of 100 maps to 10000.
            setProgress(progress * 100);
            super.onProgressChanged(view, progress);
        }
    }

    public class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Hands the download URL to whatever app handles ACTION_VIEW. If no app can handle it,
            // startActivity throws ActivityNotFoundException.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

}
