/*
 * Lets the user collect pending photos, see the album photos already on the server, and upload the
 * pending ones. Pending photos live in the static userPhotos map, which is shared by every
 * instance and to which this screen adds camera captures; listPhotos draws their local files in
 * rows of four at the top of a LinearLayout. At start, a background thread fetches the existing
 * album list and passes it through respHandler to parsePhotos, which fills a GridView. Submit
 * starts a looper thread that runs PhotoUploadTask with every pending path; on success the pending
 * set is cleared and this screen restarts. Taps on rows, grid items and popup buttons all go to
 * one click listener that branches on the view id.
 */
package com.xyz.together.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.xyz.adapter.AlbumPhotoChildAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.profile.RemoveUserPhotoWS;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUserPhotoActivity extends ActivityBase {

    /**
     * Kept so the background threads and web-service calls below can be given the activity as a
     * Context without naming the outer class.
     */
    private final Context context = this;

    /**
     * Static, so the width measured by the first instance's onCreate is reused by later instances
     * in the same process; zero means it has not been measured yet.
     */
    private static int windowWidth = 0;
    /**
     * Pending photos keyed by path; in this file the key and value are always the same local path.
     * LinkedHashMap keeps insertion order, which sets both the index listPhotos tags each
     * thumbnail with and the order the paths are handed to the upload task. Because it is static,
     * the set outlives this activity, and the code here clears it only after a successful upload
     * or update.
     */
    public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();
    /**
     * Sent as photo_ids by finishData, and reset to null whenever the pending set is cleared after
     * success.
     */
    public static String userPhotoIds;
    /**
     * Camera capture is refused once userPhotos reaches this count; uploadPhotos has a branch for
     * each count from 1 up to this value of 9.
     */
    public static int MAX_PHOTO_COUNT = 9;
    public static int MAX_PROFILE_PHOTO_COUNT = 1;

    private static final int PHOTO_WIDTH = 100;
    private static final int PHOTO_HEIGHT = 100;

    /**
     * Request code that links the camera intent from takePhoto to its branch in onActivityResult.
     */
    private static final int TAKE_PHOTO_REQUEST = 1;

    private ImageView backBtnView;
    private TextView submitView;
    private LinearLayout photosInsertedBoxView;
    private GridView photosExistedBoxView;
    private RelativeLayout photoInsertsBoxView;
    private TransparentDialog insertsDialogView;
    private ProgressDialog mProgressDialog;
    private CommonDialog delComfirmDialogView;

    private AlbumPhotoChildAdapter albumPhotoChildAdapter;

    private Handler respHandler;
    private Handler delPhotoHandler;
    private Handler photoHandler;

    /**
     * Raw JSON array text of the existing album photos, set by respHandler and read by
     * parsePhotos.
     */
    private String imageSet = null;
    /**
     * Id that removePhoto passes to the remove-photo web service.
     */
    private String currentPicId = null;
    /**
     * myBitmap and mContent hold the camera thumbnail and its JPEG bytes, and are used only on the
     * fallback path in onActivityResult.
     */
    private Bitmap myBitmap;
    private byte[] mContent;
    /**
     * Absolute path chosen by createImageFile before each capture; onActivityResult reads it back,
     * so it must be set before the camera returns.
     */
    private String currentPhotoPath;
    /**
     * Number of rows listPhotos added at the top of photosInsertedBoxView; onActivityResult
     * removes exactly that many before redrawing, so this count must match what is on screen.
     */
    private int insertedRowCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_photo);

        if (AddUserPhotoActivity.windowWidth == 0) {
            AddUserPhotoActivity.windowWidth = Utils.getWindowWidth(this);
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        submitView = (TextView) findViewById(R.id.submit);
        submitView.setOnClickListener(activityListener);

        photoInsertsBoxView = (RelativeLayout) findViewById(R.id.photoInsertsBox);
        photoInsertsBoxView.setOnClickListener(activityListener);

        photosInsertedBoxView = (LinearLayout) findViewById(R.id.photosInsertedBox);
        photosExistedBoxView = (GridView) findViewById(R.id.photosExistedBox);

        // Draws any pending photos already in the shared map, such as ones left from an earlier
        // visit, before anything is fetched from the server.
        listPhotos();

        // Built on the UI thread in onCreate; it receives the album list from PullThread. On
        // success a non-empty list string is parsed into the grid, and an empty one leaves the
        // grid as it was. Any other result code shows a connection toast, and an exception while
        // handling shows a data-not-loaded toast.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int code = msg.what;
                    Bundle data = msg.getData();
                    if (code == LesConst.YES) {
                        imageSet = data.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(imageSet)) {
                            parsePhotos();
                        }
                    } else {
                        Toast.makeText(AddUserPhotoActivity.this,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(AddUserPhotoActivity.this,
                            getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Reports the outcome of removePhoto as a toast only; it does not refresh the grid or the
        // pending rows.
        delPhotoHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                int code = msg.what;
                try {
                    if (code == LesConst.YES) {
                        Toast.makeText(AddUserPhotoActivity.this, getResources()
                                .getString(R.string.REMOVED), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(AddUserPhotoActivity.this,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(AddUserPhotoActivity.this,
                            getResources().getString(R.string.ACTION_FAILED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the reply from FinishThread. It dismisses the progress dialog first. On success
        // it clears the pending state, shows an uploaded toast, opens MyPhotosActivity and
        // finishes this screen.
        photoHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    mProgressDialog.dismiss();
                    int code = msg.what;
                    Bundle data = msg.getData();
                    if (code == LesConst.YES) {
                        userPhotos.clear();
                        userPhotoIds = null;
                        Toast.makeText(AddUserPhotoActivity.this,
                                getResources().getString(R.string.uploaded),
                                Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(AddUserPhotoActivity.this,
                                MyPhotosActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // A non-empty LOGGED_IN value in the reply bundle marks the session as
                        // invalid, so the login popup opens instead of the generic upload-failed
                        // toast.
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
                        } else {
                            Toast.makeText(AddUserPhotoActivity.this,
                                    getResources().getString(R.string.PIC_UPLOADING_FAILED),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(AddUserPhotoActivity.this,
                            getResources().getString(R.string.PIC_UPLOADING_FAILED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Started only after all three handlers are assigned; PullThread posts to respHandler, and
        // that field would still be null if the thread ran earlier.
        PullThread pullThread = new PullThread();
        pullThread.start();

    }

    /**
     * Requests the user's photos with an l parameter of LesConst.TOP_100 and fills msg from the
     * reply through MsgWrapper. If the request throws, the trace is printed and the caller still
     * sends msg in its initial state.
     */
    private void pullData(Message msg, int offset) {
        try {
            Map<String, String> aParams = new HashMap<String, String>();
            aParams.put("l", LesConst.TOP_100 + "");

            RequestWS mRequest = new RequestWS();
            String result = mRequest.request(context, aParams, LesConst.WEB_SERVICE_ROOT
                    + "/users/photos");
            MsgWrapper.wrap(result, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the album request off the UI thread and then posts the filled message to respHandler.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * Builds the grid from imageSet. Each array element must be an object with a normal string,
     * and those strings become the adapter's list in array order. The adapter receives the grid
     * and the shared click listener, so a tap on an album photo comes back to activityListener. An
     * empty array leaves the grid untouched. A malformed element throws before the adapter is
     * built, and the exception is caught here, so the grid keeps its previous contents.
     */
    private void parsePhotos() {
        if (!Utils.isNullOrEmpty(imageSet)) {
            try {
                JSONArray jArray = new JSONArray(imageSet);
                int len = jArray.length();
                if (len > 0) {
                    List<String> photos = new ArrayList<String>();
                    for (int i = 0; i < len; i++) {
                        JSONObject jData = jArray.getJSONObject(i);

                        photos.add(jData.getString("normal"));
                    }

                    albumPhotoChildAdapter = new AlbumPhotoChildAdapter(AddUserPhotoActivity.this,
                            photos, photosExistedBoxView, activityListener);
                    photosExistedBoxView.setAdapter(albumPhotoChildAdapter);

                    setGridViewHeight(photosExistedBoxView);

                    albumPhotoChildAdapter.notifyDataSetChanged();

                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the delete-confirmation dialog only on the first call and reuses it afterwards. Its
     * title and buttons are looked up through the dialog itself, so each call rewires the buttons
     * that the dialog actually shows. Cancel and confirm clicks are sent to activityListener.
     */
    private void popupComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(AddUserPhotoActivity.this);
        View delConfirmView = inflater.inflate(R.layout.confirm_del, null);
        if (delComfirmDialogView == null) {
            delComfirmDialogView = new CommonDialog(AddUserPhotoActivity.this, delConfirmView);
        }

        TextView pageTitleView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
        pageTitleView.setText(getResources().getString(R.string.remove_pic_confirm));

        TextView cancelBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        cancelBtnView.setOnClickListener(activityListener);

        TextView okBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        okBtnView.setOnClickListener(activityListener);

        delComfirmDialogView.show();
    }

    /**
     * Calls the remove-photo service with currentPicId on a new thread, which keeps the network
     * call off the UI thread, and posts the wrapped reply to delPhotoHandler.
     */
    private void removePhoto() {
        Thread thread = new Thread() {
            public void run() {
                RemoveUserPhotoWS mRemoveUserPhotoWS = new RemoveUserPhotoWS();
                String data = mRemoveUserPhotoWS.request(context, currentPicId);

                Message msg = new Message();
                MsgWrapper.wrap(data, msg);
                delPhotoHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * A single listener serves the back button, the add box, the two buttons of the insert popup,
     * the pending-photo thumbnails, the album grid items and submit. It branches on the id of the
     * clicked view.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.photoInsertsBox == v.getId()) {
                popupInsertPicDialog();
            } else if (R.id.pic == v.getId()) {
                // The insert popup is closed before moving on, for both the album-picker choice
                // and the camera choice.
                insertsDialogView.cancel();

                Intent intent = new Intent(AddUserPhotoActivity.this,
                        UserPhotoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.camera == v.getId()) {
                insertsDialogView.cancel();

                // Capture is allowed only while fewer than MAX_PHOTO_COUNT photos are pending. For
                // example, with 9 pending, the photo_max toast shows and no camera starts.
                if (userPhotos.size() < MAX_PHOTO_COUNT) {
                    takePhoto();
                } else {
                    Toast.makeText(AddUserPhotoActivity.this, getResources()
                            .getString(R.string.photo_max), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.itemPhoto1 == v.getId() || R.id.itemPhoto2 == v.getId()
                    || R.id.itemPhoto3 == v.getId() || R.id.itemPhoto4 == v.getId()) {
                // The tag holds the photo's index from listPhotos as a string such as "3"; that
                // index is passed on as the pos extra, also as a string.
                int pos = Utils.toIntValue(v.getTag());
                Bundle bundle = new Bundle();
                bundle.putString("pos", pos + "");

                Intent intent = new Intent(AddUserPhotoActivity.this,
                        EditUserPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.albumPhoto == v.getId()) {
                // Falls back to position 0 when the tag is not the adapter's ViewHolder.
                int pos = 0;
                Object tagObj = v.getTag();
                if (tagObj instanceof AlbumPhotoChildAdapter.ViewHolder) {
                    pos = ((AlbumPhotoChildAdapter.ViewHolder) tagObj).getPos();
                }

                Bundle bundle = new Bundle();
                bundle.putString("pos", pos + "");

                Intent intent = new Intent(AddUserPhotoActivity.this,
                        EditAlbumPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.submit == v.getId()) {
                // With pending photos, the upload thread starts and a progress dialog appears,
                // which PhotoUploadTask dismisses when it finishes. With none, submit just opens
                // the home tab.
                if (userPhotos.size() > 0) {
                    uploadPhotosRunnable();
                    mProgressDialog = ProgressDialog.show(AddUserPhotoActivity.this, null,
                            getResources().getString(R.string.PIC_UPLOADING));
                } else {
                    goHome();
                }
            }
        }
    };

    /**
     * Creates the insert popup on the first call, wiring its picture and camera buttons to
     * activityListener and its inner wrapper to dismiss it. Later calls dismiss the existing popup
     * and show it again with the same share_animation window style.
     */
    private void popupInsertPicDialog() {
        LayoutInflater inflater = LayoutInflater.from(AddUserPhotoActivity.this);
        View insertPicView = inflater.inflate(R.layout.photo_inserts_box, null);
        if (insertsDialogView == null) {
            insertsDialogView = new TransparentDialog(AddUserPhotoActivity.this, insertPicView);

            TextView pictureBtnView = (TextView) insertPicView.findViewById(R.id.pic);
            pictureBtnView.setOnClickListener(activityListener);

            TextView cameraBtnView = (TextView) insertPicView.findViewById(R.id.camera);
            cameraBtnView.setOnClickListener(activityListener);

            LinearLayout innerWrapper = (LinearLayout) insertPicView
                    .findViewById(R.id.closePopupInnerWrapper);
            innerWrapper.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    insertsDialogView.dismiss();
                }
            });
        } else {
            insertsDialogView.dismiss();
        }

        insertsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        insertsDialogView.show();
    }

    /**
     * This lays out pending photos in rows of four. It adds rows at fixed indices and keeps their
     * count in insertedRowCount, so a caller removes the earlier rows before listing again. Paths
     * whose local file no longer exists are skipped, and that also skips every http URL key.
     */
    private void listPhotos() {
        // Keeps only the keys whose file exists, in map order, so each index j below matches the
        // position written into the tags.
        List<String> list = new ArrayList<String>();
        for (String key : userPhotos.keySet()) {
            File imageFile = new File(key);
            if (imageFile.exists()) {
                list.add(key);
            }
        }
        // Rows needed, rounded up: 6 photos give (6+3)/4 = 2 rows. rowTotal and ext split the same
        // count into 6/4 = 1 full row and 6%4 = 2 left over.
        insertedRowCount = (list.size() + 3) / 4;
        if (list.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(AddUserPhotoActivity.this);
            int rowTotal = list.size() / 4;
            int ext = list.size() % 4;

            // Each full row fills slots 1 to 4 in order, starting from index i*4, with the slot
            // chosen by j%4. The row is added at index i, so rows stay at the top in order.
            for (int i = 0; i < rowTotal; i++) {
                View rowView = inflater.inflate(R.layout.row_4squares_box, null);

                for (int j = i * 4; j < (i + 1) * 4; j++) {
                    if (j >= list.size()) {
                        break;
                    }

                    int pos = j % 4;
                    ImageView photo = null;
                    if (pos == 0) {
                        photo = (ImageView) rowView.findViewById(R.id.itemPhoto1);
                    } else if (pos == 1) {
                        photo = (ImageView) rowView.findViewById(R.id.itemPhoto2);
                    } else if (pos == 2) {
                        photo = (ImageView) rowView.findViewById(R.id.itemPhoto3);
                    } else if (pos == 3) {
                        photo = (ImageView) rowView.findViewById(R.id.itemPhoto4);
                    }

                    String photoPath = list.get(j);
                    // A local path is decoded into a bitmap and tagged with its index alone; the
                    // http form tags the path and the index joined by a comma.
                    if (photoPath.startsWith("http")) {
                        loadImage(photo, photoPath);
                        photo.setTag(photoPath + "," + j);
                    } else {
                        photo.setImageBitmap(Utils.decodeFile(photoPath));
                        photo.setTag(j + "");
                    }

                    photo.setOnClickListener(activityListener);
                }

                photosInsertedBoxView.addView(rowView, i);
            }
            // The final partial row shows only its first ext slots and hides the rest with GONE,
            // so they take no space. It starts at index size-ext; for example, 6 photos with ext 2
            // fill slots 1 and 2 with indices 4 and 5.
            if (ext > 0) {
                View rowView = inflater.inflate(R.layout.row_4squares_box, null);
                ImageView photo1 = (ImageView) rowView.findViewById(R.id.itemPhoto1);
                ImageView photo2 = (ImageView) rowView.findViewById(R.id.itemPhoto2);
                ImageView photo3 = (ImageView) rowView.findViewById(R.id.itemPhoto3);
                ImageView photo4 = (ImageView) rowView.findViewById(R.id.itemPhoto4);

                if (ext == 1) {
                    photo2.setVisibility(View.GONE);
                    photo3.setVisibility(View.GONE);
                    photo4.setVisibility(View.GONE);

                    int pos = list.size() - 1;
                    String photoPath = list.get(pos);
                    if (photoPath.startsWith("http")) {
                        loadImage(photo1, photoPath);
                        photo1.setTag(photoPath + "," + pos);
                    } else {
                        photo1.setImageBitmap(Utils.decodeFile(photoPath));
                        photo1.setTag(pos + "");
                    }
                    photo1.setOnClickListener(activityListener);
                } else if (ext == 2) {
                    photo3.setVisibility(View.GONE);
                    photo4.setVisibility(View.GONE);

                    int pos = list.size() - 2;
                    String photoPath = list.get(pos);
                    if (photoPath.startsWith("http")) {
                        loadImage(photo1, photoPath);
                        photo1.setTag(photoPath + "," + pos);
                    } else {
                        photo1.setImageBitmap(Utils.decodeFile(photoPath));
                        photo1.setTag(pos + "");
                    }
                    photo1.setOnClickListener(activityListener);

                    pos++;
                    photoPath = list.get(pos);
                    if (photoPath.startsWith("http")) {
                        loadImage(photo2, photoPath);
                        photo2.setTag(photoPath + "," + pos);
                    } else {
                        photo2.setImageBitmap(Utils.decodeFile(photoPath));
                        photo2.setTag(pos + "");
                    }
                    photo2.setOnClickListener(activityListener);
                } else if (ext == 3) {
                    photo4.setVisibility(View.GONE);

                    int pos = list.size() - 3;
                    String photoPath = list.get(pos);
                    if (photoPath.startsWith("http")) {
                        loadImage(photo1, photoPath);
                        photo1.setTag(photoPath + "," + pos);
                    } else {
                        photo1.setImageBitmap(Utils.decodeFile(photoPath));
                        photo1.setTag(pos + "");
                    }
                    photo1.setOnClickListener(activityListener);

                    pos++;
                    photoPath = list.get(pos);
                    if (photoPath.startsWith("http")) {
                        loadImage(photo2, photoPath);
                        photo2.setTag(photoPath + "," + pos);
                    } else {
                        photo2.setImageBitmap(Utils.decodeFile(photoPath));
                        photo2.setTag(pos + "");
                    }
                    photo2.setOnClickListener(activityListener);

                    pos++;
                    photoPath = list.get(pos);
                    if (photoPath.startsWith("http")) {
                        loadImage(photo3, photoPath);
                        photo3.setTag(photoPath + "," + pos);
                    } else {
                        photo3.setImageBitmap(Utils.decodeFile(photoPath));
                        photo3.setTag(pos + "");
                    }
                    photo3.setOnClickListener(activityListener);
                }

                // Added right after the full rows, at index rowTotal, so all rows stay together at
                // the top and match the count removed later.
                photosInsertedBoxView.addView(rowView, rowTotal);
            }
        }
    }

    /**
     * Opens TabMainActivity on the tab named by the tab extra, tab3. This activity is not finished
     * here, so it stays on the back stack.
     */
    private void goHome() {
        Bundle bundle = new Bundle();
        bundle.putString("tab", "tab3");

        Intent intent = new Intent(AddUserPhotoActivity.this, TabMainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Only TAKE_PHOTO_REQUEST is handled. A successful capture adds the path, then removes the old
     * rows and redraws, because listPhotos adds rows rather than replacing them. A cancelled or
     * failed capture deletes the prepared file through PictureUtil. An exception while saving the
     * thumbnail stops the step before the path is added; an exception while redrawing comes after
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case TAKE_PHOTO_REQUEST:
            if (resultCode == RESULT_OK) {
                try {
                    // The camera writes the full photo at currentPhotoPath (EXTRA_OUTPUT). Only a
                    // camera that ignores it leaves just the small thumbnail in the "data" extra;
                    // that thumbnail is then saved there. The file is registered as a pending photo.
                    if (!new File(currentPhotoPath).exists()) {
                        myBitmap = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        mContent = bos.toByteArray();
                        OutputStream fout = new BufferedOutputStream(new FileOutputStream(
                                currentPhotoPath));
                        fout.write(mContent);
                        fout.close();
                    }

                    // Putting the same path twice keeps a single entry in its original position.
                    userPhotos.put(currentPhotoPath, currentPhotoPath);
                    // Removes the rows drawn by the last listPhotos call, which sit at indices 0
                    // to insertedRowCount-1; listPhotos then sets the count again for the new
                    // layout.
                    photosInsertedBoxView.removeViews(0, insertedRowCount);
                    listPhotos();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                PictureUtil.deleteTempFile(currentPhotoPath);
            }
            break;
        }
    }

    private void takePhoto() {
        // createImageFile sets currentPhotoPath, and the camera is given that file, through the
        // app's FileProvider, as its output target for the full photo.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.xyz.together.provider", createImageFile()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result arrives in onActivityResult under TAKE_PHOTO_REQUEST.
        startActivityForResult(cameraIntent, TAKE_PHOTO_REQUEST);
    }

    /**
     * Only picks a path and stores it in currentPhotoPath; this method does not create the file.
     * The name is photo_ plus the current time formatted as yyyyMMdd_HHmmss, then .jpg, inside the
     * directory from PictureUtil.getAlbumDir().
     */
    @Override
    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photo_" + timeStamp + ".jpg";
        File storageDir = PictureUtil.getAlbumDir();
        File image = new File(storageDir, imageFileName);

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * The upload runs on a new thread that has its own Looper. That lets AsyncTask and Toast be
     * called from it. The looper is quit once uploadPhotos returns, so the thread ends.
     */
    private void uploadPhotosRunnable() {
        try {
            Thread thread = new Thread() {
                public void run() {
                    Looper.prepare();
                    uploadPhotos();
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            };
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the pending paths in map order and passes them to PhotoUploadTask with a trailing
     * "0", which doInBackground leaves out of the file list. The varargs call is written out for
     * each count from 1 to 9; for example, three paths run execute(p0, p1, p2, "0"). A failure
     * while starting the task shows an action-failed toast, which the looper prepared by the
     * calling thread allows.
     */
    private void uploadPhotos() {
        try {
            PhotoUploadTask task = new PhotoUploadTask();
            List<String> localPaths = new ArrayList<String>();
            for (String key : userPhotos.keySet()) {
                localPaths.add(key);
            }
            int pathCount = localPaths.size();
            if (pathCount == 1) {
                task.execute(localPaths.get(0), "0");
            } else if (pathCount == 2) {
                task.execute(localPaths.get(0), localPaths.get(1), "0");
            } else if (pathCount == 3) {
                task.execute(localPaths.get(0), localPaths.get(1), localPaths.get(2), "0");
            } else if (pathCount == 4) {
                task.execute(localPaths.get(0), localPaths.get(1), localPaths.get(2),
                        localPaths.get(3), "0");
            } else if (pathCount == 5) {
                task.execute(localPaths.get(0), localPaths.get(1), localPaths.get(2),
                        localPaths.get(3), localPaths.get(4), "0");
            } else if (pathCount == 6) {
                task.execute(localPaths.get(0), localPaths.get(1), localPaths.get(2),
                        localPaths.get(3), localPaths.get(4), localPaths.get(5), "0");
            } else if (pathCount == 7) {
                task.execute(localPaths.get(0), localPaths.get(1), localPaths.get(2),
                        localPaths.get(3), localPaths.get(4), localPaths.get(5), localPaths.get(6),
                        "0");
            } else if (pathCount == 8) {
                task.execute(localPaths.get(0), localPaths.get(1), localPaths.get(2),
                        localPaths.get(3), localPaths.get(4), localPaths.get(5), localPaths.get(6),
                        localPaths.get(7), "0");
            } else if (pathCount == 9) {
                task.execute(localPaths.get(0), localPaths.get(1), localPaths.get(2),
                        localPaths.get(3), localPaths.get(4), localPaths.get(5), localPaths.get(6),
                        localPaths.get(7), localPaths.get(8), "0");
            }
        } catch (Exception e) {
            Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the pending files in one request through MessageHelper and passes the server's reply
     * string to the UI side.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {
        private List<String> resultSet = new ArrayList<String>();

        /**
         * Reads every argument except the last, so the arguments "/a.jpg", "/b.jpg", "0" give i =
         * 0 and 1. Paths that are not existing regular files are dropped without notice. The
         * request carries the logged-in user's fields from addLoggedUser and an ITEM_TYPE of
         * album, and resultSet is also handed to sendParamsPosts. The returned string goes to
         * onPostExecute unchanged.
         */
        protected String doInBackground(String... paths) {
            List<File> files = new ArrayList<File>();
            for (int i = 0; i < (paths.length - 1); i++) {
                File file = new File(paths[i]);
                if (file.isFile()) {
                    files.add(file);
                }
            }

            Map<String, String> params = new HashMap<String, String>();
            addLoggedUser(params);
            params.put(AppConst.ITEM_TYPE, "album");

            MessageHelper helper = new MessageHelper(AddUserPhotoActivity.this);
            String retMsg = helper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT
                    + "/profile/uploadphotos", files, params, resultSet);

            return retMsg;
        }

        protected void onPreExecute() {
        }

        /**
         * A reply of exactly "0" counts as success. The pending state is cleared and this screen
         * restarts as a new instance, so the grid is fetched again and the pending rows start
         * empty. Any other reply, including null, keeps the pending photos so the user can retry,
         * and the dialog is dismissed after the toast.
         */
        protected void onPostExecute(String result) {
            if ("0".equals(result)) {
                userPhotos.clear();
                userPhotoIds = null;
                mProgressDialog.dismiss();
                Intent intent = new Intent(AddUserPhotoActivity.this, AddUserPhotoActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(AddUserPhotoActivity.this,
                        getResources().getString(R.string.PIC_UPLOADING_FAILED),
                        Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
            }
        }

    }

    /**
     * Posts the stored userPhotoIds as photo_ids to the update-photos endpoint and fills msg from
     * the reply; if the request throws, msg stays as created.
     */
    private void finishData(Message msg) {
        try {
            Map<String, String> aParams = new HashMap<String, String>();
            aParams.put("photo_ids", userPhotoIds);

            RequestWS mRequest = new RequestWS();
            String result = mRequest.request(context, aParams, LesConst.WEB_SERVICE_ROOT
                    + "/profile/updatephotos");

            MsgWrapper.wrap(result, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This thread prepares a Looper so the request code may use handlers, and quits it before
     * Looper.loop(), so the thread ends.
     */
    class FinishThread extends Thread {
        public void run() {
            Looper.prepare();
            Message msg = new Message();
            // The message is posted whether or not the request succeeded, so photoHandler always
            // receives a reply and can dismiss the progress dialog.
            finishData(msg);
            photoHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }
}
