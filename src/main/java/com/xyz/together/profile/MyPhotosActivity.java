/*
 * Shows the signed-in user's profile photo from the web service and uploads new avatar images to
 * the avatar endpoint. In onCreate a PullThread fetches the profile off the main thread and posts
 * a Message to respHandler, which either shows the "original" avatar URL or sends the user to
 * login, or toasts an error. When started with add_photo equal to LesConst.YES and a non-empty
 * static userPhotos map, a background thread runs uploadPhotos, which passes the map's keys to
 * PhotoUploadTask under a progress dialog. The submit path instead writes the chosen image bytes
 * to a new file and sends that file through FileUploadTask. An upload result of "0" counts as
 * success: the activity starts a fresh copy of itself and finishes, so the new avatar gets pulled
 * again.
 */
package com.xyz.together.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyPhotosActivity extends ActivityBase {

    /**
     * Alias for this activity. It is also used from PullThread's background thread, in pullData,
     * and later by Glide.
     */
    private final Context context=this;

    /**
     * Read from the "add_photo" string extra in onCreate and compared with LesConst.YES to decide
     * whether the queued photos upload on start.
     */
    private int addPhoto = LesConst.NO;

    private ImageView backBtnView,  userPhotoView;
    private Button changeBtnView, albumBtnView;
    private Handler respHandler;

    /**
     * Static and insertion-ordered, so it outlives this activity. Only its keys, which are local
     * file paths, are used here, in insertion order. uploadPhotos handles 1 to 9 keys, and the map
     * is cleared only after a successful batch upload.
     */
    public static Map<String, String> userPhotos = new LinkedHashMap<>();

    // Member variables
    private Bitmap myBitmap;
    /**
     * Full-size bytes of the picked or captured image. The submit branch writes them to a new file
     * and uploads it; null means nothing has been chosen.
     */
    private byte[] mContent;

    // take photo or pick from device
    private static final int TAKE_PHOTO_REQUEST = 1;
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    private static final int PICK_PHOTO_REQUEST = 0;
    /**
     * Set as a side effect of createImageFile. It is the path that gets uploaded, and the
     * camera-cancel branch deletes it.
     */
    private String currentPhotoPath;

    /**
     * Size passed to ImageUtil.zoomBitmap for the on-screen preview only; the bytes in mContent
     * keep the original resolution.
     */
    private int PHOTO_WIDTH = 150;
    private int PHOTO_HEIGHT = 150;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_photo);

        Intent intent = getIntent();
        if (null!=intent) {
            // The flag arrives as a string extra and is converted to an int, with 0 passed as the
            // default.
            this.addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0);
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        userPhotoView = (ImageView) findViewById(R.id.userPhoto);
        userPhotoView.setOnClickListener(activityListener);

        changeBtnView = (Button) findViewById(R.id.changeBtn);
        changeBtnView.setOnClickListener(activityListener);

        albumBtnView = (Button) findViewById(R.id.albumBtn);
        albumBtnView.setOnClickListener(activityListener);

        // especially for handling message from remote server
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {

                    int type = msg.what;
                    Bundle bd = msg.getData();

                    if (type == LesConst.YES) {
                        String userInfoStr = bd.getString("user_info");//for profile
                        if (!Utils.isNullOrEmpty(userInfoStr)) {
                            displayUserInfo(userInfoStr);
                        }

                    } else {

                        // Failure keys are checked in a fixed order: not logged in opens
                        // LoginActivity with a tip, then the 404 text is toasted, then the 500
                        // text, and otherwise a generic connection message is shown.
                        String notLoggedInMsg = bd.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(notLoggedInMsg)) {

                            Bundle bd1=new Bundle();
                            bd1.putString("tip", getString(R.string.not_login_tip));

                            Intent intent1 = new Intent(MyPhotosActivity.this, LoginActivity.class);
                            intent1.putExtras(bd1);
                            startActivity(intent1);
                            return;
                        }

                        String _404 = bd.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(_404)) {
                            Toast.makeText(MyPhotosActivity.this, _404, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String _500 = bd.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(_500)) {
                            Toast.makeText(MyPhotosActivity.this, _500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(MyPhotosActivity.this, MyPhotosActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(MyPhotosActivity.this, "个人照片加载失败.", Toast.LENGTH_SHORT).show();
                }

            }
        };

        (new PullThread()).start();

        // uploading avatar...
        if(addPhoto == LesConst.YES && userPhotos.size() > 0) {
            // The upload starts on another thread. The dialog shown next is dismissed in
            // PhotoUploadTask.onPostExecute.
            uploadPhotosRunnable();
            mProgressDialog = ProgressDialog.show(this, null, this.getResources().getString(R.string.PIC_UPLOADING));
        }

    }

    /**
     * A single listener for every clickable view, dispatched by view id.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (R.id.backBtn == v.getId()) {

                back();

            } else if (R.id.userPhoto == v.getId()) {
                // displayUserInfo stores the avatar URL as the view's tag, so the tag stays null
                // until the profile has loaded.
                String pic_url = (String) v.getTag();
                popupScreenPhotoWindow(pic_url);

            } else if (R.id.changeBtn == v.getId()) {

                Bundle bd = new Bundle();
                bd.putString("profile", ""+LesConst.YES);

                Intent intent = new Intent(MyPhotosActivity.this, UserPhotoUploadDirsActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
                // finish() removes this screen, so the next screen does not return here.
                finish();

            } else if (R.id.albumBtn == v.getId()) {
                Intent intent = new Intent(MyPhotosActivity.this, AddUserPhotoActivity.class);
                startActivity(intent);
                finish();

            } else if (R.id.submit == v.getId()) {

                // submit the avatar
                if (mContent == null) {
                    Toast.makeText(MyPhotosActivity.this, "请选择照片", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // createImageFile only builds the File object; what matters is that it sets
                    // currentPhotoPath, which the stream below opens.
                    File image = createImageFile();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));
                    bos.write(mContent);
                    bos.close();
                }catch(Exception e) {
                    e.printStackTrace();
                }

                // This check catches a failed write above, whose exception was only printed.
                File file = new File(currentPhotoPath);
                if(!file.exists()) {
                    Toast.makeText(MyPhotosActivity.this, "请选择照片." , Toast.LENGTH_SHORT).show();
                    return;
                }

                uploadPhoto();
            }
        }
    };

    /**
     * Runs on PullThread. It sends an empty query to /profile/myprofile and lets MsgWrapper.wrap
     * fill in msg's what and data; if the request throws, msg is sent on unchanged.
     */
    private void pullData(Message msg) {
        try {
            Map<String, Object> queryMap = new HashMap<>();
            String URL=LesConst.WEB_SERVICE_ROOT+"/profile/myprofile";

            String response=new RequestWS().request(context, queryMap, URL);
            MsgWrapper.wrap(response, msg);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an "avatar_obj" object in the JSON. Its "original" URL becomes the tag and the
     * displayed image: GIF URLs go through loadImage and all others through Glide. Any parse error
     * is swallowed and the view stays as it was.
     */
    private void displayUserInfo(String userInfoStr) {
        try {

            JSONObject jsonObject = new JSONObject(userInfoStr);
            JSONObject avatarObj = jsonObject.getJSONObject("avatar_obj");
            if(avatarObj.has("original")) {
                String avatorUrl = avatarObj.getString("original");
                userPhotoView.setTag(avatorUrl);

                if(avatorUrl.endsWith("gif") || avatorUrl.endsWith("GIF")) {
                    loadImage(userPhotoView, avatorUrl);
                }else {
                    Glide.with(context).load(avatorUrl).into(userPhotoView);
                }
            }

        }catch(Exception e) {
        }
    }

    /**
     * Builds a fresh Message, fills it through pullData, and hands it to respHandler for the UI
     * thread.
     */
    class PullThread extends Thread {

        @Override
        public void run() {
            Message m = new Message();
            pullData(m);
            respHandler.sendMessage(m);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver resolver = getContentResolver();

        if (requestCode == PICK_PHOTO_REQUEST) { // result for picking photo
            if (resultCode == Activity.RESULT_OK) {
                Uri originalUri = data.getData(); // 获得图片的uri
                try {

                    // The whole stream is read into memory and kept unscaled for upload; only the
                    // preview bitmap is shrunk to 150x150.
                    mContent = readStream(resolver.openInputStream(Uri.parse(originalUri.toString()))); // uri to bytes
                    myBitmap = getPicFromBytes(mContent, null);
                    myBitmap = ImageUtil.zoomBitmap(myBitmap, PHOTO_WIDTH, PHOTO_HEIGHT);
                    userPhotoView.setImageBitmap(myBitmap);

                } catch (Exception e) {

                    Toast.makeText(MyPhotosActivity.this, "照片加载失败.", Toast.LENGTH_SHORT).show();
                }

            }

        }else if(requestCode == TAKE_PHOTO_REQUEST) {

            if(resultCode == Activity.RESULT_OK) {

                try {
                    // A capture intent without an output extra returns a small bitmap under
                    // "data". It is re-encoded as JPEG at quality 100 so that submit can write it
                    // out like a picked image.
                    Bundle bd = data.getExtras();
                    myBitmap = (Bitmap) bd.get("data");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    mContent = baos.toByteArray();
                    myBitmap = ImageUtil.zoomBitmap(myBitmap, PHOTO_WIDTH, PHOTO_HEIGHT);

                }catch (Exception e) {
                    e.printStackTrace();
                }

                // If the block above threw, this shows whatever bitmap myBitmap already held.
                userPhotoView.setImageBitmap(myBitmap);

            } else { // camera cancelled

                // Cancelling the camera removes the file at currentPhotoPath.
                PictureUtil.deleteTempFile(currentPhotoPath);

            }

        }
    }

    /**
     * Returns null for null bytes; opts only selects which decodeByteArray overload is used.
     */
    public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        if (bytes != null)
            if (opts != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            } else {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        return null;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. For example, 2500 bytes arrive
     * as 1024, 1024 and 452, then -1. Both streams are closed after a full read.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;
    }

    /**
     * Takes the "data" bitmap from the result, round-trips it through a BitmapDrawable, and rounds
     * the corners with radius 0 before showing it.
     */
    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(photo);
            Bitmap rounded = ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(drawable), 0);

            userPhotoView.setImageBitmap(rounded);
        }

    }

    private void pickAPhoto() {

        // Requests any openable image; the result comes back as PICK_PHOTO_REQUEST.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO_REQUEST);

    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST);
    }

    @Override
    protected File createImageFile() throws IOException {
        // The name is "photo_" plus a per-second timestamp plus ".jpg", so two calls within the
        // same second give the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName="photo_" + timeStamp + ".jpg";

        File image = new File(PictureUtil.getAlbumDir(), imageFileName);
        currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Starts FileUploadTask with currentPhotoPath and "0"; FileUploadTask only reads the first
     * parameter.
     */
    private void uploadPhoto() {

        try {
            String param2="0";
            FileUploadTask uploadTask = new FileUploadTask();
            uploadTask.execute(currentPhotoPath, param2);

        }catch(Exception e) {
            Toast.makeText(MyPhotosActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * mProgressDialog belongs to the batch upload, progressDialog to the single-file upload.
     */
    private ProgressDialog mProgressDialog;
    public ProgressDialog progressDialog;

    /**
     * Runs uploadPhotos on a new thread so onCreate does not wait for the map to be copied.
     */
    private void uploadPhotosRunnable() {

        try {

            Thread thread = new Thread() {
                @Override
                public void run() {
                    // The thread gets its own Looper before uploadPhotos runs, because a failure
                    // there shows a Toast from this thread. The looper is quit afterwards, so
                    // Looper.loop() returns and the thread ends.
                    Looper.prepare();
                    uploadPhotos();

                    Looper.myLooper().quit();
                    Looper.loop();
                }
            };
            thread.start();

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads several files in one request. The varargs are file paths followed by one trailing
     * flag, and the call returns the server's code string, where "0" means success.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {

        private List<String> resultSet = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            // the last parameter is a flag, not a file path
            List<File> files = new ArrayList<>();
            // Stops before the last element, the flag. For example, (a, b, "0") has length 3, so
            // only i = 0 and 1 are read, and paths that are not regular files are skipped.
            for(int i=0; i<params.length-1; i++) {
                String filePath = params[i];
                File f = new File(filePath);
                if(f.isFile()) {
                    files.add(f);
                }
            }

            Map<String, String> queryMap = new HashMap<>();
            // The logged-in user's fields go into the form parameters alongside the files.
            addLoggedUser(queryMap);

            String URL = LesConst.WEB_SERVICE_ROOT+"/profile/uploadavatar";

            String msgString = (new MessageHelper(MyPhotosActivity.this)).sendParamsPosts(URL, files, queryMap, resultSet);

            return msgString;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String code) {

            if ("0".equals(code)) {
                mProgressDialog.dismiss(); // uploading alert
                // Clearing the map stops the relaunched activity from uploading the same photos
                // again.
                userPhotos.clear(); // clear user photos map

                Toast.makeText(MyPhotosActivity.this, MyPhotosActivity.this.getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(MyPhotosActivity.this, MyPhotosActivity.class);
                startActivity(intent);
                finish();

            }else {
                Toast.makeText(MyPhotosActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();

                mProgressDialog.dismiss();
            }

        }
    }

    /**
     * Single-file upload of the image written by the submit branch. The dialog opens in
     * onPreExecute on the UI thread; on a non-"0" result it is only dismissed.
     */
    private class FileUploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String filePath = params[0];
            File file = new File(filePath);

            String URL = LesConst.WEB_SERVICE_ROOT + "/profile/uploadavatar";

            String msgString = (new MessageHelper(MyPhotosActivity.this)).sendPost(URL, file);

            return msgString;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MyPhotosActivity.this, null, getResources().getString(R.string.DATA_POSTING));
        }

        @Override
        protected void onPostExecute(String msgString) {
            progressDialog.dismiss();

            if ("0".equals(msgString)) {

                Toast.makeText(MyPhotosActivity.this, MyPhotosActivity.this.getResources().getString(R.string.uploaded),Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(MyPhotosActivity.this, MyPhotosActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Copies the map's keys in insertion order and passes them as varargs followed by the "0"
     * flag. For example, three paths give execute(p0, p1, p2, "0"). Counts of 0 or above 9 start
     * no task.
     */
    private void uploadPhotos() {

        try {

            PhotoUploadTask uploadTask = new PhotoUploadTask();

            List<String> paths = new ArrayList<>();
            for (String photoPath : userPhotos.keySet()) {
                paths.add(photoPath);
            }

            int size = paths.size();
            if(size == 1) {
                String param2 = "0";
                uploadTask.execute(paths.get(0), param2);

            }else if(size == 2) {
                String param3 = "0";
                uploadTask.execute(paths.get(0), paths.get(1), param3);

            }else if(size == 3) {
                String param4 = "0";
                uploadTask.execute(paths.get(0), paths.get(1), paths.get(2), param4);

            }else if(size == 4) {
                String param5 = "0";
                uploadTask.execute(paths.get(0), paths.get(1), paths.get(2), paths.get(3), param5);

            }else if(size == 5) {
                String param6 = "0";
                uploadTask.execute(paths.get(0), paths.get(1), paths.get(2), paths.get(3), paths.get(4), param6);

            }else if(size == 6) {
                String param7 = "0";
                uploadTask.execute(paths.get(0), paths.get(1), paths.get(2), paths.get(3), paths.get(4), paths.get(5), param7);

            }else if(size == 7) {
                String param8 = "0";
                uploadTask.execute(paths.get(0), paths.get(1), paths.get(2), paths.get(3), paths.get(4), paths.get(5), paths.get(6), param8);

            }else if(size == 8) {
                String param9 = "0";
                uploadTask.execute(paths.get(0), paths.get(1), paths.get(2), paths.get(3), paths.get(4), paths.get(5), paths.get(6), paths.get(7), param9);

            }else if(size == 9){
                String param10 = "0";
                uploadTask.execute(paths.get(0), paths.get(1), paths.get(2), paths.get(3), paths.get(4), paths.get(5), paths.get(6), paths.get(7), paths.get(8), param10);
            }

        }catch(Exception e) {
            Toast.makeText(MyPhotosActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
        }
    }


}
