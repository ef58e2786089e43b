/*
 * Shows a product's photos one page at a time in a ViewFlipper. onCreate reads the product id and
 * starting index, then starts PullThread to ask the gateway for the photo list. respHandler turns
 * the JSON reply into one flipper page per photo. Flings move the flipper and the shared index
 * pos, and single taps toggle the title bar. After each move, printCalculateInfo refreshes the
 * title counter, currentPicUrl and currentPic. The popup menu then acts on those values: it shares
 * the downloaded photo, saves the cached bitmap on a worker thread, or favourites it on the
 * server.
 */
package com.xyz.together.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.FavPhotoWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemPhotosGalleryActivity extends ActivityBase {

    /**
     * The activity itself, kept as a field so the inner classes and the worker threads have a
     * Context to pass to services and inflaters.
     */
    private final Context context = this;

    /*后退按钮*/
    private ImageView backBtnView;

    /*刷新按钮*/
    private ImageView refreshBtnView;

    /*标题栏*/
    private RelativeLayout bannerBoxView;

    /*页面标题*/
    private TextView pageTitleView;

    /*数据加载中区域*/
    private LinearLayout dataLoadingBoxView;

    /*加载失败区域*/
    private LinearLayout loadFailedBoxView;

    /*加载失败提示*/
    private TextView loadFailedTextView;

    /*图片列表*/
    private FrameLayout photoGalleryView;

    /*浏览区*/
    private ViewFlipper viewPagerView;

    /*图片分享、保存、收藏*/
    private LinearLayout opPicOptsBoxView;

    /*设置选项弹出层*/
    private PopupWindow settingsWindow;

    /*设置选项列表*/
    private ListView settingsOptItemsView;

    /*设置项配置数组*/
    private String[] settingsOptItemList;

    /*网关服务器响应操作*/
    private Handler respHandler;

    /**
     * Shows the outcome of saveFileRunnable as a toast; the message carries its text under the key
     * "res_msg".
     */
    private Handler downloadPhotoHandler;

    /*收藏图片*/
    private Handler addPhotoToFavHandler;

    /*商品ID*/
    private long proId;

    /*起始显示的图片位置索引*/
    private int start = 0;

    /*当前图片的位置索引*/
    private int pos = 0;

    /**
     * Stays null until a reply is parsed. Its length is the photo count used for the title and for
     * wrapping pos, and flings are ignored while it is null or holds one photo.
     */
    private JSONArray photoList = null;

    /**
     * URL of the photo on screen, read from the page's ImageView tag by printCalculateInfo; both
     * the share and favourite actions send it.
     */
    private String currentPicUrl = null;

    /**
     * Drawing-cache bitmap of the visible page, captured by printCalculateInfo; the save action
     * compresses this bitmap, so it has the view's rendered size.
     */
    private Bitmap currentPic = null;

    /*声明GestureDetector 手势检测类*/
    GestureDetector gDetector = null;

    /**
     * Computed once when the class loads. The trailing slash lets saveFile append a bare file name
     * directly.
     */
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/dgc/download/photo/";

    /**
     * Binds views and click listeners, builds the gesture detector and three result handlers, and
     * starts the photo request. respHandler is assigned before PullThread starts because the
     * thread posts to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_photo_gallery);

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras arrive as strings; unparseable or missing values fall back to product 0
            // and the first photo.
            proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0L);
            start = Utils.toIntValue(intent.getStringExtra("start"), 0);
        }

        bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        pageTitleView = (TextView) findViewById(R.id.pageTitle);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        photoGalleryView = (FrameLayout) findViewById(R.id.photoGallery);

        viewPagerView = (ViewFlipper) findViewById(R.id.viewPager);

        opPicOptsBoxView = (LinearLayout) findViewById(R.id.opPicOptsBox);
        opPicOptsBoxView.setOnClickListener(activityListener);

        // Fed only from onTouchEvent, so it sees the touches that no view in the window consumed.
        gDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                // INVISIBLE rather than GONE keeps the bar's layout space, so the photo area does
                // not jump when the bar is toggled.
                if (bannerBoxView.getVisibility() == View.VISIBLE) {
                    bannerBoxView.setVisibility(View.INVISIBLE);
                } else {
                    bannerBoxView.setVisibility(View.VISIBLE);
                }

                return false;
            }

            public boolean onDoubleTap(MotionEvent e) {
                if (viewPagerView.isFlipping()) {
                    viewPagerView.stopFlipping();
                } else {
                    viewPagerView.startFlipping();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // With no list or a single photo there is nothing to flip to, so the fling is not
                // consumed.
                if (photoList == null || photoList.length() <= 1) {
                    return false;
                }

                /*设置动画*/
                if (e1.getX() > e2.getX()) {
                    // A right-to-left swipe (start x greater than end x) advances. The animations
                    // are set after showNext, so each flip runs with the animations left by the
                    // previous fling.
                    viewPagerView.showNext();
                    viewPagerView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                    viewPagerView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);

                    // Mirrors the flipper's own wrap-around: with 5 photos and pos 4, the flipper
                    // returns to child 0 and pos becomes 0.
                    if (photoList != null && pos < photoList.length() - 1) {
                        pos++;
                    } else {
                        pos = 0;
                    }
                    // Refreshes the title and the current URL and bitmap so the menu actions
                    // target the new page.
                    printCalculateInfo();
                } else if (e1.getX() < e2.getX()) {
                    viewPagerView.showPrevious();
                    viewPagerView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
                    viewPagerView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);

                    if (pos > 0) {
                        pos--;
                    } else {
                        // Backwards from the first page wraps to the last: with 5 photos, pos 0
                        // becomes 4, just as showPrevious wraps.
                        pos = photoList.length() - 1;
                    }
                    printCalculateInfo();
                } else {
                    // Equal x positions mean a purely vertical fling, which neither moves pages
                    // nor is consumed.
                    return false;
                }

                return true;

            }
        });

        // Runs once per PullThread reply and hides the loading box first whatever the outcome. A
        // YES with a non-empty list builds pages; otherwise, or on any exception while building,
        // the failure box is shown with a reason.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    /*数据加载中区域*/
                    dataLoadingBoxView.setVisibility(View.GONE);

                    /* 获取响应消息 */
                    int signal = msg.what;
                    /* 获取返回数据 */
                    Bundle bundle = msg.getData();

                /* 请求成功 */
                    if (signal == LesConst.YES) {

                        // The JSON array text of the photos, read from the bundle filled from the
                        // gateway response.
                        String result = bundle.getString(AppConst.RESULT_LIST);
                        if ((Utils.isNullOrEmpty(result))) {
                            loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED) /*DATA_UNLOADED*/);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            return;
                        }

                        parsePhotos(result);

                        // The flipper clamps an out-of-range start: with 5 pages, start 7 shows
                        // child 0 and a negative start shows the last child. pos is read back so
                        // it matches the page really shown.
                        viewPagerView.setDisplayedChild(start);
                        pos = viewPagerView.getDisplayedChild();

                        printCalculateInfo();

                        /*服务器无响应提示*/
                    } else {
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE) /*CONN_NOT_AVAILABLE*/);
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED) /*DATA_UNLOADED*/);
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };
        // Network work is kept off this thread. The reply comes back through respHandler, which
        // touches the views.
        new PullThread().start();

        downloadPhotoHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

            /* 获取请求消息代号 */
                int signal = msg.what;

            /* 获取返回数据 */
                Bundle bundle = msg.getData();

                // Filled by saveFileRunnable: the target directory on success, a failure text
                // otherwise.
                String msgStr = bundle.getString("res_msg");

                /* 保存成功 */
                try {
                    // On NO the toast shows the connection-unavailable string rather than res_msg;
                    // res_msg is shown only on success or if the toast throws.
                    if (signal == LesConst.YES) {
                        Toast.makeText(ItemPhotosGalleryActivity.this, msgStr, Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(ItemPhotosGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE) /*CONN_NOT_AVAILABLE*/, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(ItemPhotosGalleryActivity.this, msgStr, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Reports the favourite request: YES gives a success toast, any other signal a connection
        // message, and an exception the failure text.
        addPhotoToFavHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                try {
                    /*检测网关服务器返回的消息结果*/
                    if (msg.what == LesConst.YES) {
                        Toast.makeText(ItemPhotosGalleryActivity.this, getResources().getString(R.string.FAV_SUCCEED) /*FAV_SUCCEED*/, Toast.LENGTH_SHORT).show();

                        /*服务器无响应*/
                    } else {
                        Toast.makeText(ItemPhotosGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE) /*CONN_NOT_AVAILABLE*/, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(ItemPhotosGalleryActivity.this, getResources().getString(R.string.FAV_FAILED) /*FAV_FAILED*/, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Runs the request on its own thread and always posts the message, even when pullData caught
     * an error, so the loading box is hidden in every case.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();

            /* 调用网关服务器 */
            ItemPhotosGalleryActivity.this.pullData(msg);

            ItemPhotosGalleryActivity.this.respHandler.sendMessage(msg);
        }
    }

    /**
     * Sends the product id as item_id to the gateway's photos endpoint and lets MsgWrapper.wrap
     * fill msg from the response. Any exception is printed and leaves msg as it was.
     */
    private void pullData(Message msg) {
        try {

            /* 网关服务器上的地址 */
            String url = (LesConst.WEB_SERVICE_ROOT + "/app/item/photos");

            /*要传递的参数*/
            Map<String, String> params = new HashMap<String, String>();
            // Concatenation turns the long id into its decimal text, e.g. 42 becomes "42".
            params.put("item_id", "" + proId);

            /* 调用网关服务器 */
            String response = new RequestWS().request(context, params, url);

            MsgWrapper.wrap(response, msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the parsed array before pages are built, so the title count reflects every element.
     * Malformed JSON is swallowed, leaving photoList and the flipper unchanged.
     */
    private void parsePhotos(String result) {
        if (Utils.isNullOrEmpty(result)) {
            Toast.makeText(this, getResources().getString(R.string.noData) /*noData*/, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONArray jsonArr = null;

        try {
            jsonArr = new JSONArray(result);
            photoList = jsonArr;
            parsePhotoInfo(jsonArr);
        } catch (Exception e) {
        }
    }

    /**
     * 解析每张图片的JSON数据
     *
     * @param jsonArr
     */
    private void parsePhotoInfo(JSONArray jsonArr) {

        /*为每张图片添加一个浏览视图*/
        JSONObject jsonObj;
        // Each element becomes one page; an element that is not an object or lacks a url string is
        // skipped silently and adds no page.
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                jsonObj = jsonArr.getJSONObject(i);

                String url = jsonObj.getString("url");

                View slider = View.inflate(context, R.layout.photo_gallery_item, null);

                ImageView bigPicView = (ImageView) slider.findViewById(R.id.bigPic);
                // The URL rides on the view as its tag so printCalculateInfo can later tell which
                // photo a page holds.
                bigPicView.setTag(url);

                viewPagerView.addView(slider);

                // The page is added before its image is requested, so it appears in the flipper at
                // once.
                loadGalleryImage(bigPicView, url);

            } catch (Exception e) {
            }
        }
    }

    /**
     * 分页的计算信息
     */
    private void printCalculateInfo() {

        // Shows "pos+1 / count", e.g. "3 / 5" for pos 2 of five photos, and "1 / 1" while no list
        // exists. It then captures the URL and rendered bitmap of the page at pos. A missing page
        // or any other error shows a data-not-loaded toast.
        try {
            int photoCnt = 1;
            if (photoList != null) {
                photoCnt = photoList.length();
            }

            /*向页面标题插入当前页数和总页数信息*/
            pageTitleView.setText((pos + 1) + " / " + photoCnt);

            ImageView bigPicView = (ImageView) viewPagerView.getChildAt(pos).findViewById(R.id.bigPic);

            if (bigPicView != null) {
                // Renders the view into its cache so getDrawingCache returns the on-screen bitmap
                // that the save action writes.
                bigPicView.buildDrawingCache();

                currentPicUrl = (String) bigPicView.getTag();

                currentPic = bigPicView.getDrawingCache();

            }

        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.DATA_UNLOADED) /*DATA_UNLOADED*/, Toast.LENGTH_SHORT).show();
        }
    }

    /*!
     * 弹出设置选项
     */
    private void popupSettings() {
        // The popup is built on the first call only and reused afterwards, keeping its listener
        // and adapter.
        String[] settingOpts = getResources().getStringArray(R.array.pic_settings_items);

        View popupOptsView = LayoutInflater.from(this.context).inflate(R.layout.popup_opts,
                null);

        if (null == settingsWindow) {
            settingsOptItemsView = (ListView) popupOptsView.findViewById(R.id.popupOptItems);
            settingsOptItemsView.setOnItemClickListener(picOptClickListener);
            settingsOptItemList = settingOpts;
            settingsOptItemsView.setAdapter(new SettingsOptItemsAdapter());

            // Fixed width of 240 pixels; the height wraps the option list.
            settingsWindow = new PopupWindow(popupOptsView,
                    240,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            // A background drawable together with outside touchable and focusable lets taps
            // outside or the back key close the popup.
            settingsWindow.setBackgroundDrawable(new BitmapDrawable());
            settingsWindow.setFocusable(true);
            settingsWindow.setOutsideTouchable(true);
        }

        // Anchored below the options box and shifted 165 pixels left of it.
        settingsWindow.showAsDropDown(opPicOptsBoxView, -165, 0);

        settingsWindow.update();
    }

    /*!
     * 设置选项点击处理
     */
    private AdapterView.OnItemClickListener picOptClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions follow the option array: 0 shares, 1 saves, and 2 favourites the current
            // photo.
            if (position == 0) {
                settingsWindow.dismiss();

                URLImageGetter imageGetter = new URLImageGetter(context);
                // Returns at once; the download runs in an AsyncTask whose completion opens the
                // share chooser.
                imageGetter.getDrawable(currentPicUrl);

            } else if (position == 1) {
                settingsWindow.dismiss();

                // Recaptured just before saving so the bitmap is of the page now on screen.
                printCalculateInfo();
                new Thread(saveFileRunnable).start();

            } else if (position == 2) {
                settingsWindow.dismiss();

                /*已登录*/
                if (AppConst.userState.isLoggedIn()) {

                    favPhoto();

                } else {/*未登录*/
                    // Users who are not logged in get the login popup instead, and nothing is
                    // favourited.
                    popupLoginWindow(null);

                }
            }

        }
    };

    /**
     * Runs on a worker thread. Any exception, such as a null bitmap or a storage error, is
     * reported as NO with the download-failed text.
     */
    private Runnable saveFileRunnable = new Runnable() {
        public void run() {
            try {
                /*将当前图片保存到照片目录*/
                saveFile(currentPic, PictureUtil.createImageFile());

                Message msg = new Message();
                msg.what = LesConst.YES;
                // The success text names the album directory, not the individual file.
                msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);

                downloadPhotoHandler.sendMessage(msg);

            } catch (Exception e) {
                Message msg = new Message();
                msg.what = LesConst.NO;
                msg.getData().putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
                downloadPhotoHandler.sendMessage(msg);
            }
        }
    };

    /*!
     * 设置选项列表适配器
     */
    private final class SettingsOptItemsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // settingsOptItemList is assigned in popupSettings before this adapter is attached, so
            // it is never null here.
            return settingsOptItemList.length;
        }

        @Override
        public Object getItem(int position) {
            return settingsOptItemList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // New rows get a holder stored as their tag and their label set at inflation; recycled
            // rows reuse the stored holder.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.popup_opt_item, null);
                holder = new ViewHolder();

                holder.popupOptItem = (TextView) convertView.findViewById(R.id.popupOptItem);

                holder.popupOptItem.setText(settingsOptItemList[position]);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            return convertView;
        }

        /**
         * 列表项视图构件对象
         */
        private final class ViewHolder {
            TextView popupOptItem;
        }
    }

    /*!
     * 收藏图片
     */
    private void favPhoto() {
        // Sends currentPicUrl off the UI thread and posts the wrapped reply to
        // addPhotoToFavHandler.
        new Thread() {

            @Override
            public void run() {

                Message msg = new Message();
                /* 执行服务器操作 */

                String response = new FavPhotoWS().request(context, currentPicUrl);

                /* 返回请求消息 */

                MsgWrapper.wrap(response, msg);

                addPhotoToFavHandler.sendMessage(msg);
            }

        }.start();
    }

    /**
     * 保存图片到本地
     *
     * @param bmp
     * @param filePath
     * @throws IOException
     */
    public void saveFile(Bitmap bmp, String filePath) throws IOException {
        // Creates the album directory when it is missing, then writes the bitmap as JPEG at
        // quality 80. filePath is appended to ALBUM_PATH, so it must be a bare file name. Write
        // errors propagate as IOException to the caller.
        String filepath = ALBUM_PATH;
        File file = new File(filepath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File f = new File(filepath + filePath);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }

    /**
     * 分享图片
     *
     * @param pic
     */
    private void shareTo(Drawable pic) {
        // Builds an ACTION_SEND intent carrying subject, text and an image stream. If converting
        // or writing the image throws, the error is printed and no chooser appears.
        String content = getResources().getString(R.string.app_name) + "图片分享 ";
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_SUBJECT, "分享图片"); // 主题

        intent.putExtra(Intent.EXTRA_TEXT, content);// 内容

        // Extra read by SMS apps for the message body.
        intent.putExtra("sms_body", content);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("Kdescription", content);

        intent.setType("image/*");// 设置类型

        try {
			/*为图片分享添加内容*/
            Bitmap bitmap = ImageUtil.drawableToBitmap(pic);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // PNG is lossless, so the quality argument 0 does not reduce image quality.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);

            byte[] bitmapdata = bos.toByteArray();

            File file = createImageFile();

            FileOutputStream fos = new FileOutputStream(file);

            fos.write(bitmapdata);

            fos.close();
            // A file URI pointing at the PNG just written, for the receiving app to read.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            startActivity(Intent.createChooser(intent, "分享图片"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步获取网络图片并分享
     */
    protected class URLImageGetter implements Html.ImageGetter {

        /**
         * Not read by any code in this class.
         */
        TextView textView;
        Context context;

        public URLImageGetter(Context context) {
            this.context = context;
        }


        @Override
        public Drawable getDrawable(String imageUrl) {
            // Always returns null; the drawable is delivered later through onPostExecute instead.
            ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask();
            asyncTask.execute(imageUrl);
            return null;
        }

        /**
         * Needs an Activity as context because of the cast. The bounds are screen width by three
         * quarters of it, e.g. 1080 wide gives 1080×810.
         */
        public Rect getDefaultImageBounds(Context context) {
            WindowManager wm = ((Activity) context).getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            int height =  width * 3 / 4;
            return new Rect(0, 0, width, height);
        }

        /**
         * 异步下载图片
         *
         */
        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {


            @Override
            protected Drawable doInBackground(String... params) {

                String imageUrl = params[0];
                // Runs on the task's worker thread, so the network read never blocks the UI.
                return fetchDrawable(imageUrl);
            }

            @Override
            protected void onPostExecute(Drawable result) {
                // A failed download yields null and is dropped without any message to the user.
                if(null != result){
                    /*分享*/
                    shareTo(result);
                }

            }

            /**
             * Downloads and decodes the image, rebuilds it as a BitmapDrawable, then sets bounds
             * to fit the default image rectangle. Any failure while fetching returns null.
             */
            public Drawable fetchDrawable(String imageUrl) {
                Drawable drawable = null;
                URL url = null;
                try {
                    url = new URL(imageUrl);
                    drawable =BitmapDrawable.createFromResourceStream(context.getResources(), null, url.openStream(), "", null);
                    Bitmap bitmap =  ImageUtil.drawableToBitmap(drawable);
                    maxZoom(bitmap);

                    drawable =  new BitmapDrawable(getResources(), bitmap);

                } catch (Exception e) {
                    return null;
                }


                Rect rect = getDefaultImageBounds(context);
                int imageWidth = rect.width();
                int imageHeight = rect.height();

                // The larger ratio decides the scale so both sides fit, clamped to 1 so small
                // images are never enlarged. For a 2160×1620 image on a 1080-wide screen, both
                // ratios are 2 and the bounds become 1080×810. For a 540×300 image, the ratio
                // stays 1.
                double rateWidth = drawable.getIntrinsicWidth() / Double.valueOf(imageWidth);
                double rateHeight = drawable.getIntrinsicHeight() / Double.valueOf(imageHeight);
                double ratio = rateWidth > rateHeight ? rateWidth : rateHeight;
                if (ratio < 1) {
                    ratio = 1;
                }

                //调整到一个屏幕的尺寸，宽度和高度按比例
                drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / ratio), (int) (drawable.getIntrinsicHeight() / ratio));

                return drawable;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key opens the same popup as the options box, and the event still goes on to the
        // base class.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            popupSettings();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumed are passed to the gesture detector for taps and flings.
        return gDetector.onTouchEvent(event);
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int nId = v.getId();

            if (R.id.backBtn == nId) {
                back();

            } else if (R.id.refreshBtn == nId) {
			   /* 重新打开图片浏览页 */
                Bundle data = new Bundle();

                // Reopens a fresh gallery with the same product and the original start index, not
                // the current pos, as strings the way onCreate expects.
                data.putString("pro_id", "" + proId);
                data.putString("start", "" + start);

                Intent intent = new Intent(ItemPhotosGalleryActivity.this, ItemPhotosGalleryActivity.class);

			    /* 设置数据包 */
                intent.putExtras(data);

                startActivity(intent);


            } else if (R.id.opPicOptsBox == nId) {
			   /* 弹出操作选项 */
                popupSettings();
            }
        }
    };
}
