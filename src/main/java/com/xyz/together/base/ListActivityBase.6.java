package com.xyz.together.base;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.webservice.endpoint.LoginWS;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.LikeShWS;
import com.xyz.together.webservice.endpoint.product.UpdateShWS;
import com.xyz.utils.AsyncImageLoader;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.PictureUtil;
import com.xyz.utils.Validator;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ListActivityBase extends ListActivity {

    private final Context context = this;

    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

    private ProgressDialog mProgressDialog;

    protected Matrix matrix = new Matrix();
    private float minScaleR;

    private DisplayMetrics dm;

    // Bottom navigation bar
    protected RelativeLayout homeTab1View;
    protected ImageView homeBtnView;
    protected RelativeLayout homeTab2View;
    protected ImageView catsBtnView;
    protected RelativeLayout homeTab3View;
    protected TextView discoveryCountView;
    protected RelativeLayout homeTab4View;
    protected ImageView msgBtnView;
    protected RelativeLayout homeTab5View;
    protected ImageView meBtnView;

    protected CommonDialog confirmDialogView;
    protected CommonDialog loginDialogView;

    public static ProductEditState proEditStateSaved;

    protected static Handler likeItemHandler;
    protected Handler uploadHandler;
    protected Handler likeProHandler;
    protected Handler favProHandler;
    protected Handler loginHandler;
    protected Handler logoutHandler;
    
    public void back() {
        this.finish();
    }
    
    protected View inflateBottomNavBar(int navIndex, ViewGroup vg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layoutV = inflater.inflate(R.layout.bottom_nav_bar, vg);

        AppConst.userState.setNavOn(navIndex);

        // Home
        homeTab1View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab1);
        homeTab1View.setOnClickListener(rootActivityListener);
        if (navIndex == Utils.toIntValue(homeTab1View.getTag())) {
            homeBtnView = (ImageView)
                    layoutV.findViewById(R.id.homeBtn);
            homeBtnView.setImageResource(R.drawable.home_on);
        }

        // Cats
        homeTab2View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab2);
        homeTab2View.setOnClickListener(rootActivityListener);
        if (navIndex == Utils.toIntValue(homeTab2View.getTag())) {
            catsBtnView = (ImageView)
                    layoutV.findViewById(R.id.catsBtn);
            catsBtnView.setImageResource(R.drawable.cats_on);
        }
        
        homeTab3View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab3);
        homeTab3View.setOnClickListener(rootActivityListener);

        discoveryCountView = (TextView) layoutV.findViewById(R.id.discoveryCount);

        // Messages
        homeTab4View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab4);
        homeTab4View.setOnClickListener(rootActivityListener);
        if (navIndex == Utils.toIntValue(homeTab4View.getTag())) {
            msgBtnView = (ImageView)
                    layoutV.findViewById(R.id.msgBtn);
            msgBtnView.setImageResource(R.drawable.msg_on);
        }

        // Me
        homeTab5View = (RelativeLayout)
                layoutV.findViewById(R.id.homeTab5);
        homeTab5View.setOnClickListener(rootActivityListener);
        if (navIndex == Utils.toIntValue(homeTab5View.getTag())) {
            meBtnView = (ImageView)
                    layoutV.findViewById(R.id.meBtn);
            meBtnView.setImageResource(R.drawable.mine_on);
        }

        return layoutV;
    }

    protected void addLoggedUser(Map<String, String> kvs) {
        long userId = AppConst.userState.getUserId();
        kvs.put("log_ui", "" + userId);

        String username = "";
        String userpass = "";
        String logiInfo = Utils.readTxtFile("log_ui.together.ini");

        if (!Utils.isNullOrEmpty(logiInfo)) {

            // Parsing log info
            String[] parts = logiInfo.split(LesConst.OBJECT_SP);
            username = Utils.decodeUTF8(parts[0], "");

            if (parts.length > 1)
                userpass = Utils.decodeUTF8(parts[1], "");
        }
        if (Utils.isNullOrEmpty(username)
                || Utils.isNullOrEmpty(userpass))
            return;

        kvs.put("cookie_un", username);
        kvs.put("cookie_up", userpass);
    }

    protected void popupLoginWindow(String message) {
        Intent i = new Intent(this, LoginActivity.class);
        this.startActivity(i);
    }

    protected void popupLogin() {

        if (AppConst.userState.getIsLogining())
            return;

        final EditText userNameView = (EditText) loginDialogView.findViewById(R.id.userNameInp);
        final String userName = userNameView.getText().toString().trim();

        EditText passView = (EditText) loginDialogView.findViewById(R.id.passInp);
        final String userPass = passView.getText().toString().trim();

        if (!Validator.validatePassword(userPass)) {
            Toast toast = Toast.makeText(this, "用户名/邮箱或密码错误", Toast.LENGTH_SHORT);
            toast.show();
            userNameView.requestFocus();
            return;
        }

        // Save log info
        String saveS = Utils.encodeUTF8(userName)
                + LesConst.OBJECT_SP
                + Utils.encodeUTF8(userPass);
        Utils.saveFile("log_ui.together.ini", saveS);

        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String result = new LoginWS().request(userName, userPass);
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);

                    ListActivityBase.this.loginHandler.sendMessage(msg);
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void popupConfirmWindow(String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layoutV = inflater.inflate(R.layout.confirm_dialog, null);

        TextView textV = (TextView) layoutV.findViewById(R.id.tipText);
        if (!Utils.isNullOrEmpty(message))
            textV.setText(message);

        TextView confirmBtn = (TextView) layoutV.findViewById(R.id.confirmDialogBtn);
        confirmBtn.setOnClickListener(rootActivityListener);

        if (confirmDialogView == null)
            confirmDialogView = new CommonDialog(context, layoutV);
        confirmDialogView.show();
    }
    
    public void logout() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    HashMap<String, String> kvs = new HashMap<String, String>();
                    String result = new RequestWS().request(
                            ListActivityBase.this.context,
                            kvs,
                            LesConst.WEB_SERVICE_ROOT + "/app/logout");
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);

                    ListActivityBase.this.logoutHandler.sendMessage(msg);
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadImage(ImageView imageView, String imageURL) {

        Drawable cacheImage = asyncImageLoader.loadDrawable(imageURL, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
                Bitmap roundedCorner = ImageUtil.getRoundedCornerBitmap(bitmap, 0.0f);
                imageView.setImageBitmap(roundedCorner);
            }
        });

        if (cacheImage != null) {
            imageView.setImageDrawable(cacheImage);
        }
    }

    protected File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photo_" + timeStamp + ".png";

        File imageFile = new File(PictureUtil.getAlbumDir(), imageFileName);
        return imageFile;
    }

    protected String visibleText(int index) {
    	String vt = getResources().getString(R.string.visible_0);
    	if (index == 1)
    		vt = getResources().getString(R.string.visible_1);
    	else if (index == 2)
    		vt = getResources().getString(R.string.visible_2);
    	else if (index == 3)
    		vt = getResources().getString(R.string.visible_3);
    	else if (index == 4)
    		vt = getResources().getString(R.string.visible_4);
    	return vt;
    }

    protected String activityText(String userActivity) {

        String[] parts = null;
        if (!Utils.isNullOrEmpty(userActivity))
            parts = userActivity.split(LesConst.OBJECT_SP);

        int actId = -1;
        if (parts != null && parts.length > 0)
            actId = Utils.toIntValue(parts[0]);

        if (actId == 0)
            return getResources().getString(R.string.act_0);

        if (actId == 1)
            return getResources().getString(R.string.act_1);

        if (actId == 2)
            return getResources().getString(R.string.act_2);

        if (actId == 3)
            return getResources().getString(R.string.act_3);

        return "";
    }

    protected void uploadPhotosRunnable(final String proId, final String detail) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare(); // For Error - Can't create handler inside thread that has not called Looper.prepare()
                    uploadPhotos(proId, detail);
                    Looper.loop();
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadPhotos(String proId, String detail) {

        try {
            PhotoUploadTask uploadV = new PhotoUploadTask();
            uploadV.setProId(proId);
            uploadV.setDetail(detail);

            if (proEditStateSaved.getTotalPhotos().size() == 1)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 2)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 3)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 4)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 5)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 6)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , proEditStateSaved.getTotalPhotos().get(5)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 7)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , proEditStateSaved.getTotalPhotos().get(5)
                        , proEditStateSaved.getTotalPhotos().get(6)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 8)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , proEditStateSaved.getTotalPhotos().get(5)
                        , proEditStateSaved.getTotalPhotos().get(6)
                        , proEditStateSaved.getTotalPhotos().get(7)
                        , "0");

            if (proEditStateSaved.getTotalPhotos().size() == 9)
                uploadV.execute(
                        proEditStateSaved.getTotalPhotos().get(0)
                        , proEditStateSaved.getTotalPhotos().get(1)
                        , proEditStateSaved.getTotalPhotos().get(2)
                        , proEditStateSaved.getTotalPhotos().get(3)
                        , proEditStateSaved.getTotalPhotos().get(4)
                        , proEditStateSaved.getTotalPhotos().get(5)
                        , proEditStateSaved.getTotalPhotos().get(6)
                        , proEditStateSaved.getTotalPhotos().get(7)
                        , proEditStateSaved.getTotalPhotos().get(8)
                        , "0");

        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
            int uploadingCount = proEditStateSaved.getUploadingCount() - 1;
            proEditStateSaved.setUploadingCount(uploadingCount);
            if (uploadingCount <= 0 && mProgressDialog != null) {
                mProgressDialog.dismiss();

                proEditStateSaved.clear();
            }
        }
    }

    private void updateProPhotos(final String proId, final String detail, final String proPhotoIds) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String result = new UpdateShWS().request(
                            ListActivityBase.this.context,
                            proId,
                            detail, proPhotoIds);
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    ListActivityBase.this.uploadHandler.sendMessage(msg);
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void maxZoom(Bitmap bitmap) {
        if (bitmap == null)
            return;

        float scaleX = (float) dm.widthPixels / bitmap.getWidth();
        float scaleY = (float) dm.heightPixels / bitmap.getHeight();
        minScaleR = Math.min(scaleX, scaleY);

        matrix.postScale(minScaleR, minScaleR);
    }

    public void likePro(final String proId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String result = new LikeShWS().request(
                        ListActivityBase.this.context,
                        proId);
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                ListActivityBase.this.likeProHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    public void likeItem(final String itemId) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {

                    HashMap<String, String> kvs = new HashMap<String, String>();
                    kvs.put("item_id", "" + itemId);

                    String result = new RequestWS().request(
                            ListActivityBase.this.context,
                            kvs,
                            LesConst.WEB_SERVICE_ROOT + "/tweets/like");
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    ListActivityBase.likeItemHandler.sendMessage(msg);
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void favPro(final String proId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                HashMap<String, String> kvs = new HashMap<String, String>();
                kvs.put("item_id", "" + proId);

                String result = new RequestWS().request(
                        ListActivityBase.this.context,
                        kvs,
                        LesConst.WEB_SERVICE_ROOT + "/app/addfavorite");
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                ListActivityBase.this.favProHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    private void pullMsgData(Message msg) {
        try {
            String result = new RequestWS().request(
                    context,
                    null,
                    LesConst.WEB_SERVICE_ROOT + "/profile/newmsgcount");
            MsgWrapper.wrap(result, msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Close this page when the user has exited
        if (AppConst.userState.isExit()) {
            this.finish();
        }
    }

    protected void storeWeiboApi(String value) {
        try {
            String[] parts = value.split(LesConst.VALUE_SP);
            if (parts.length > 0) {
                AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, parts[0]);
                AppConst.KVS.put(AppConst.WEIBO_AK, parts[1]);
                AppConst.KVS.put(AppConst.WEIBO_AS, parts[2]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void storeWeixinApi(String value) {
        try {
            String[] parts = value.split(LesConst.VALUE_SP);
            if (parts.length > 0) {
                AppConst.KVS.put(AppConst.WEIXIN_AK, parts[0]);
                AppConst.KVS.put(AppConst.WEIXIN_AS, parts[1]);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
