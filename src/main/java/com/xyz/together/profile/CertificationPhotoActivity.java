/*
 * Shows the user's identity-certification state and uploads new certification photos. The status,
 * the thumbnail link and the original image link arrive as intent extras and set the button text,
 * the tip and the preview. When the intent also carries add_photo equal to YES and the static
 * userPhotos map holds paths, onCreate starts an upload at once, with a progress dialog. The
 * upload runs on a new Thread that starts a PhotoUploadTask over the map's keys. On success the
 * map is cleared, and a non-cancelable dialog, whose OK button finishes the activity, reports that
 * verification is pending.
 */
package com.xyz.together.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description  身份认证
 */
public class CertificationPhotoActivity extends ActivityBase {
/* Common variables */
    private final Context context = this;
    /**
     * Set from the add_photo extra; only LesConst.YES triggers the upload in onCreate.
     */
    private int addPhoto = LesConst.NO;

/* user info view */
    private ImageView backBtnView;
    private ImageView userPhotoView;
    private ProgressDialog mProgressDialog;

/* others */
    // Activity层监听器--监听其中的按钮
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {  // 返回
                back();
            } else if (R.id.certificateBtn == v.getId()) {  // 照片认证提交
                // While verifying (0), a new submission is refused; any other state, including -1
                // when no status was passed, opens UserPhotoUploadDirsActivity with certification
                // set to YES.
                if (certificationVerified == 0) {  // 验证中
                    Toast.makeText(CertificationPhotoActivity.this,
                            getResources().getString(R.string.certification_verifying),
                            Toast.LENGTH_SHORT)
                            .show();
                } else{
                    Bundle data = new Bundle();
                    data.putString("certification", LesConst.YES + "");
                    Intent intent = new Intent(CertificationPhotoActivity.this, UserPhotoUploadDirsActivity.class);
                    intent.putExtras(data);
                    startActivity(intent);
                }
            } else if (R.id.userPhoto == v.getId()) {  // 照片预览
                // Opens the original image link; this listener is attached to the photo view only
                // when a thumbnail link exists.
                popupScreenPhotoWindow(certificationOriginal);
            }
        } //onClick() end
    }; //activityListener() end

/* 显示用户信息 */
    public ProgressDialog progressDialog;
    /**
     * -1 means no status was passed; 0 is verifying, 1 is valid and 2 is not valid, matching the
     * button texts set in onCreate.
     */
    int certificationVerified = -1;  // 是否认证
    String certificationThumb = null;
    String certificationOriginal = null;

/* Activity data */
    private Button certificateBtnView;
    private TextView certificateTipView;

    /**
     * Static, so it is shared by every instance. Its keys are the photo file paths in insertion
     * order; the values are not read here. It is cleared only after a successful upload, and a
     * failed upload leaves the entries in place.
     */
    public static Map<String, String> userPhotos = new LinkedHashMap<>();

    /**
     * 生命周期
     * 初始化，设置视图
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification_photo);
        // 接收从Activity传递的对象
        Intent intent = getIntent();
        if (intent != null) {
            // 0 and -1 are passed to toIntValue as the defaults for add_photo and certification.
            this.addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0);
            this.certificationVerified = Utils.toIntValue(intent.getStringExtra("certification"), -1);
            this.certificationThumb = intent.getStringExtra("certification_thumb");
            this.certificationOriginal = intent.getStringExtra("certification_original");
        }
// 1. 初始化用户组件
        // 1. 后退按钮
        this.backBtnView = (ImageView)findViewById(R.id.backBtn);
        this.backBtnView.setOnClickListener(this.activityListener);
        // 2. 认证照片
        this.userPhotoView = (ImageView)findViewById(R.id.userPhoto);
        // 4. 身份认证按钮
        this.certificateBtnView = (Button)findViewById(R.id.certificateBtn);
        this.certificateBtnView.setOnClickListener(this.activityListener);
        // 5. 认证标志
        this.certificateTipView = (TextView)findViewById(R.id.certificateTip);
        // Only states 1 and 2 switch the tip to the re-certify text; 0 and -1 keep the layout's
        // text.
        if (this.certificationVerified == 1 || this.certificationVerified == 2) {
            this.certificateTipView.setText(getResources().getString(R.string.certification_again_tip));  // 重新认证提示
        }
        // 6. 身份证照片预览
        if (!Utils.isNullOrEmpty(this.certificationThumb)) {
            loadImage(this.userPhotoView, this.certificationThumb);
            this.userPhotoView.setOnClickListener(this.activityListener);  // 身份证照片预览监听器
        }
// 7. 设置身份认证按钮
        if (this.certificationVerified == 0) {  // 验证中
            this.certificateBtnView.setText(getResources().getString(R.string.certification_verifying));
        } else if (this.certificationVerified == 1) {  // 已认证
            this.certificateBtnView.setText(getResources().getString(R.string.certification_valid));
        } else if (this.certificationVerified == 2){
            this.certificateBtnView.setText(getResources().getString(R.string.certification_not_valid));
        }

// 8. 更新用户信息
    // 提交用户认证图片数据
        // 判断是否是添加照片直接启动图片上传
        if (this.addPhoto == LesConst.YES) {
            // An empty map starts no upload and shows no dialog.
            if (0 < userPhotos.size()) {
                this.uploadPhotosRunnable();
                // 显示提交进度
                this.mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.PIC_UPLOADING));
            } /*if (0 < userPhotos.size()) END*/
        }
    } //onCreate() end

    /*** Upload Photos */
    private void uploadPhotosRunnable() {
        try {
            new Thread() {
                public void run() {
                    Looper.prepare();
                    uploadPhotos();
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 上传照片
    private void uploadPhotos() {
        try {
            // 用户认照片
            PhotoUploadTask photoUploadTask = new PhotoUploadTask();
            // Copies the key set into a list so the paths can be taken by position; the order
            // follows the LinkedHashMap's insertion order.
            List<String> photoList = new ArrayList<>();
            for (String photo : userPhotos.keySet()) {
                photoList.add(photo);
            }
            // 上传用户认证照片
            int photoSize = photoList.size();
            // Each branch passes the paths followed by a trailing "0", which doInBackground drops.
            // For 3 photos the array has 4 elements, and paths 0 to 2 are uploaded. Branches exist
            // for counts 1 through 9.
            if (photoSize == 1) {
                photoUploadTask.execute(new String[] {
                        // 执行上传图片请求
                        photoList.get(0),
                        "0" });
            } else if (photoSize == 2) {
                photoUploadTask.execute(new String[] {
                        // 执行上传图片请求
                        photoList.get(0),
                        photoList.get(1),
                        "0" });
            } else if (photoSize == 3) {
                photoUploadTask.execute(new String[] {
                        // 执行上传图片请求
                        photoList.get(0),
                        photoList.get(1),
                        photoList.get(2),
                        "0" });
            } else if (photoSize == 4) {
                photoUploadTask.execute(new String[] {
                        // 执行上传图片请求
                        photoList.get(0),
                        photoList.get(1),
                        photoList.get(2),
                        photoList.get(3),
                        "0" });
            } else if (photoSize == 5) {
                photoUploadTask.execute(new String[] {
                        // 执行上传图片请求
                        photoList.get(0),
                        photoList.get(1),
                        photoList.get(2),
                        photoList.get(3),
                        photoList.get(4),
                        "0" });
            } else if (photoSize == 6) {
                photoUploadTask.execute(new String[] {
                        // 执行上传图片请求
                        photoList.get(0),
                        photoList.get(1),
                        photoList.get(2),
                        photoList.get(3),
                        photoList.get(4),
                        photoList.get(5),
                        "0" });
            } else if (photoSize == 7) {
                photoUploadTask.execute(new String[] {
                        // 执行上传图片请求
                        photoList.get(0),
                        photoList.get(1),
                        photoList.get(2),
                        photoList.get(3),
                        photoList.get(4),
                        photoList.get(5),
                        photoList.get(6),
                        "0" });
            } else if (photoSize == 8) {
                photoUploadTask.execute(new String[] {
                        // 执行上传图片请求
                        photoList.get(0),
                        photoList.get(1),
                        photoList.get(2),
                        photoList.get(3),
                        photoList.get(4),
                        photoList.get(5),
                        photoList.get(6),
                        photoList.get(7),
                        "0" });
            } else if (photoSize == 9) {
                photoUploadTask.execute(new String[] {
                        // 执行上传图片请求
                        photoList.get(0),
                        photoList.get(1),
                        photoList.get(2),
                        photoList.get(3),
                        photoList.get(4),
                        photoList.get(5),
                        photoList.get(6),
                        photoList.get(7),
                        photoList.get(8),
                        "0" });
            }
        } catch (Exception e) {
            // Any exception while building or starting the task ends as an ACTION_FAILED toast.
            Toast.makeText(this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
        }
    } //uploadPhotos() end

    /*******   弹窗       ****/
    CommonDialog confirmDialogView = null;
    @Override
    protected void popupConfirmWindow(String hintText) {
        View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);  // 创建弹窗View
        TextView textView = (TextView)view.findViewById(R.id.tipText);  // 提示信息
        // 提示信息
        if (!Utils.isNullOrEmpty(hintText)) {
            textView.setText(hintText);
        }
        // "好"按钮
        TextView confirmButton = (TextView)view.findViewById(R.id.confirmDialogBtn);  // "好"按钮
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is the only way to close the dialog, since it is not cancelable; it
                // cancels the dialog and then finishes the activity.
                if (null != confirmDialogView) {
                    confirmDialogView.cancel();
                    CertificationPhotoActivity.this.finish();
                }
            }
        });

        // The dialog is built on the first call and reused on later calls.
        if (this.confirmDialogView == null) {
            confirmDialogView = new CommonDialog(context, view);
        }
        confirmDialogView.setCancelable(false);
        confirmDialogView.show();
    } //popupConfirmWindow() end

/* 上传文件HTTP服务请求 */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {
        /**
         * Handed to sendParamsPosts on each run, together with the files and parameters.
         */
        private List<String> resultSet = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
        } //onPreExecute()方法用于在执行后台任务前做一些UI操作

        @Override
        protected String doInBackground(String... urls) {
            int dataLen = urls.length;
            List<File> fileSet = new ArrayList<>();
            // Stops one element before the end to skip the trailing marker, and drops paths that
            // are not existing regular files, so a list of only missing files still posts with no
            // attachments.
            for (int i = 0; i < dataLen - 1/*剔除最后一个参数*/; i++) {
                String fileName = urls[i];
                File fileData = new File(fileName);
                if (fileData.isFile()) {
                    fileSet.add(fileData);
                }
            }
            Map<String, String> restParams = new HashMap<>();
            // Adds the logged-in user's parameters through the base class before the post is sent.
            addLoggedUser(restParams);
            MessageHelper msgHelper = new MessageHelper(CertificationPhotoActivity.this);
            return msgHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/profile/addcertification", fileSet, restParams, resultSet);
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the exact string "0" counts as success; any other result, null included, keeps
            // the photos in the map and shows the failure toast.
            if ("0".equals(result)) {
                mProgressDialog.dismiss();
                userPhotos.clear();  //清空，避免重复上传
                Toast.makeText(CertificationPhotoActivity.this, getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT).show();
                popupConfirmWindow(getResources().getString(R.string.certification_verifying));
            } else {  //上传失败
                Toast.makeText(CertificationPhotoActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
            }

        } //onPostExecute() end
    } /*class PhotoUploadTask end*/

}  //class Cert...
