/*
 * Shows the screen seen after a certification is submitted, with two QR images that Glide loads
 * from string-resource links. Tapping an image opens it full screen, and the save links download
 * the same link through MyAsyncTask. The copy links put the text held in the tapped view's tag on
 * the clipboard. All of these views go through one shared listener that dispatches on the view id.
 */
package com.xyz.together.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.assistant.MyAsyncTask;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

/** @Description 认证已提交 */

public class CertPostedActivity extends ActivityBase {
/* Common variables */
    private final Context context = this;

/* user info view */
    private ImageView backBtnView;
    private ImageView wxImgView;  // 名片图片View
    private TextView saveToPhone1View;  // 保存到本地View
    private TextView copyWechatView;
    private ImageView gzhImgView;  // 公众号图片View
    private TextView saveToPhone2View;  // 保存到本地View
    private TextView copyGzhView;

/* others */
    // Activity层监听器--监听其中的按钮
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                // 返回
                back();
            } else if (R.id.wxImg == v.getId()) {  // 显示微信名片图片
                // The full-screen popup gets the same resource link that Glide loads into the
                // thumbnail.
                popupScreenPhotoWindow(getString(R.string.qrcode_cs_wx_link));
            } else if (R.id.gzhImg == v.getId()) {  // 显示公众号图片
                popupScreenPhotoWindow(getString(R.string.qrcode_uybrain_link));
            } else if (R.id.saveToPhone1 == v.getId()) {  // 保存微信名片图片
                // The downloaded image comes from the same link that is displayed, so the saved
                // file and the shown image always use one source.
                MyAsyncTask imgDownloadTask = new MyAsyncTask(context, null, null);
                imgDownloadTask.execute(new String[]{getString(R.string.qrcode_cs_wx_link)});
            } else if (R.id.saveToPhone2 == v.getId()) {  // 保存公众号图片
                MyAsyncTask imgDownloadTask = new MyAsyncTask(context, null, null);
                imgDownloadTask.execute(new String[]{getString(R.string.qrcode_uybrain_link)});
            } else if (R.id.copyWechat == v.getId() || R.id.copyGzh == v.getId()) {  // 复制
                // 要复制的内容保存在控件的tag中
                String msg = (String) v.getTag();
                // 获取ClipboardManager实例
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // ClipData对象封装纯文本到剪切板
                ClipData clipData = ClipData.newPlainText("Label", msg);
                // 设置ClipData对象到ClipboardManager
                clipboardManager.setPrimaryClip(clipData);
                // 提示已复制
                Toast.makeText(CertPostedActivity.this, getString(R.string.data_copy_done), Toast.LENGTH_SHORT).show();
            }
        } //onClick() end
    };

    /**
     * 生命周期
     * 初始化，设置视图
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_posted);
        getIntent();
// 1. 初始化用户组件
        // 1. 后退按钮
        this.backBtnView = (ImageView)findViewById(R.id.backBtn);
        this.backBtnView.setOnClickListener(this.activityListener);
        // 2. 微信名片图片
        this.wxImgView = (ImageView)findViewById(R.id.wxImg);
        this.wxImgView.setOnClickListener(this.activityListener);
        // Any exception thrown while starting the load is ignored, so the remaining views still
        // get their listeners and this image simply stays empty.
        try {
Glide.with(this.context)
            .load(getString(R.string.qrcode_cs_wx_link))
            .into(this.wxImgView);  // 名片图片View
        } catch (Exception ex) {}
        // 3.1 复制微信号
        this.copyWechatView = (TextView)findViewById(R.id.copyWechat);
        this.copyWechatView.setOnClickListener(this.activityListener);
        // 3.2 保存微信名片
        this.saveToPhone1View = (TextView)findViewById(R.id.saveToPhone1);
        this.saveToPhone1View.setOnClickListener(this.activityListener);
        // 5. 公众号图片
        this.gzhImgView = (ImageView)findViewById(R.id.gzhImg);
        this.gzhImgView.setOnClickListener(this.activityListener);
        // Same as the first image: a failure to start the load leaves the view blank but does not
        // stop setup of the copy and save links below.
        try {
Glide.with(this.context)
            .load(getString(R.string.qrcode_uybrain_link))
            .into(this.gzhImgView);  // 公众号图片View
        } catch (Exception ex) {}
        // 6.1 复制公众号
        this.copyGzhView = (TextView)findViewById(R.id.copyGzh);
        this.copyGzhView.setOnClickListener(this.activityListener);
        // 6.2 保存公众号
        this.saveToPhone2View = (TextView)findViewById(R.id.saveToPhone2);
        this.saveToPhone2View.setOnClickListener(this.activityListener);
    } //onCreate() end

} //class end
