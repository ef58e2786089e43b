/*
 * Contact screen: four buttons copy the text stored in their view tags to the clipboard, the QR
 * image opens in a popup, and the save button hands the QR link to a MyAsyncTask. saveFileRunnable
 * takes the bitmap shown in the QR image view, writes it as a JPEG under ALBUM_PATH through
 * saveFile, and reports the result to downloadPhotoHandler. That handler turns the message status
 * and its "res_msg" text into a toast on the main thread.
 */
package com.xyz.together;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MyAsyncTask;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactUsActivity extends ActivityBase {

    private final Context context = this;
    private ImageView backBtnView;//返回按钮（控件对象）
    private ImageView qqOfficialImgView;
    private TextView saveToPhoneView;
    private LinearLayout dialPhoneBtnView;
    private LinearLayout copyWxBtnView;
    private LinearLayout copyWxBtn2View;
    private LinearLayout copyGzhBtnView;
    private Handler downloadPhotoHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        getIntent();

        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener( activityListener );

        qqOfficialImgView = (ImageView)findViewById(R.id.qqOfficialImg);
        qqOfficialImgView.setOnClickListener( activityListener );

        saveToPhoneView = (TextView) findViewById(R.id.saveToPhone);
        saveToPhoneView.setOnClickListener( activityListener );

        dialPhoneBtnView = (LinearLayout) findViewById(R.id.dialPhoneBtn);
        dialPhoneBtnView.setOnClickListener( activityListener );

        copyWxBtnView = (LinearLayout) findViewById(R.id.copyWxBtn);
        copyWxBtnView.setOnClickListener( activityListener );

        copyWxBtn2View = (LinearLayout) findViewById(R.id.copyWxBtn2);
        copyWxBtn2View.setOnClickListener( activityListener );

        copyGzhBtnView = (LinearLayout) findViewById(R.id.copyGzhBtn);
        copyGzhBtnView.setOnClickListener( activityListener );

        // res_msg is read before the try block; it is shown on success, while any other status
        // shows the connection text instead.
        downloadPhotoHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                int statusCode = msg.what;
                Bundle mBundle = msg.getData();
                String resMsg = mBundle.getString("res_msg");
                try {
                    if (statusCode == LesConst.YES) {
                        Toast.makeText(ContactUsActivity.this, resMsg, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(ContactUsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception ex) {
                    // If building the toast fails, it falls back to the message text sent by the
                    // worker.
                    Toast.makeText(ContactUsActivity.this, resMsg, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            int vid = v.getId();
            if (R.id.backBtn == vid){
                back();
            }
            else if(R.id.qqOfficialImg == vid) {
                // The QR link string is passed to the inherited popup method; the image view's
                // bitmap is not used for this.
                popupScreenPhotoWindow( getString(R.string.qrcode_uybrain_link) );
            }
            else if(R.id.saveToPhone == vid) {//保存图片到手机
                // The task gets only the link string as its argument, with null for both extra
                // constructor arguments.
                MyAsyncTask myTask = new MyAsyncTask(context, null, null);
                myTask.execute(getString(R.string.qrcode_uybrain_link));
            }
            else if(R.id.dialPhoneBtn == vid || R.id.copyWxBtn == vid || R.id.copyWxBtn2 == vid || R.id.copyGzhBtn == vid) {
                // Each of these buttons stores the text to copy as its view tag, so any of them
                // copies whatever its tag holds, not only a phone number. It is placed on the
                // clipboard as plain text under the label "Label".
                String phoneNumber = (String)v.getTag();
                ClipboardManager myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("Label", phoneNumber);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(ContactUsActivity.this, getString(R.string.data_copy_done), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * If the image view does not hold a BitmapDrawable, the cast throws, and the catch block sends
     * a NO status with the download-failed text.
     */
    private Runnable saveFileRunnable = new Runnable(){//事件运行线程，保存图片到手机
        @Override
        public void run() {
            try {
                // 把图片写到sd卡
                Bitmap bitmap = ((BitmapDrawable)qqOfficialImgView.getDrawable()).getBitmap();
                // The value from createImageFile is appended straight to ALBUM_PATH in saveFile,
                // so it is treated as a name relative to that folder.
                String path = PictureUtil.createImageFile();
                saveFile(bitmap, path);

                Message msg = new Message();
                msg.what = LesConst.YES;
                // The success text names the album folder, not the full file name.
                msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);
                downloadPhotoHandler.sendMessage(msg);
            }
            catch (Exception e) {
                Message msg = new Message();
                msg.what = LesConst.NO;
                msg.getData().putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
                downloadPhotoHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Creates the album folder if it is missing, then writes the bitmap as a JPEG at quality 80
     * through a buffered stream. The path is ALBUM_PATH + fileName with nothing put between them,
     * so ALBUM_PATH must end with a separator. Any IOException is passed to the caller, which
     * reports it as a failed download.
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException {
        File ddir = new File(ALBUM_PATH);
        if (!ddir.exists()) {
            ddir.mkdirs();
        }
        File f = new File(ALBUM_PATH + fileName);

        FileOutputStream fos = new FileOutputStream(f);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);

        bos.flush();
        bos.close();
    }

}
