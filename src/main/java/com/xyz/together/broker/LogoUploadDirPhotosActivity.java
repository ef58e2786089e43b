/*
 * Shows the image paths passed in the "data" extra as a selectable grid and uploads one chosen
 * picture as a broker logo. onCreate keeps only the paths that exist on disk and hands that list
 * to LogoChildAdapter. The finish button takes the first selected position, stores its path in
 * currentPhotoPath and starts the upload. The upload is a PhotoUploadTask started from a
 * short-lived worker thread, while a progress dialog covers the screen. A reply of "0" opens
 * BrokerAccountActivity for the same biz_id and closes this screen; any other reply shows a toast
 * and removes the dialog.
 */
package com.xyz.together.broker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.adapter.LogoChildAdapter;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogoUploadDirPhotosActivity extends ActivityBase {

    /**
     * Business id read from the "biz_id" string extra. It stays 0 when the intent has no extras,
     * and it is sent as a string both in the upload and to BrokerAccountActivity.
     */
    private long bizId;
    /**
     * Paths shown in the grid. The adapter's positions index this list, so it holds only paths
     * whose files existed when onCreate ran.
     */
    private List<String> list = new ArrayList<String>();
    private LogoChildAdapter adapter;
    private TextView finishBtnView;
    private ImageView backBtnView;
    private GridView mGridView;
    /**
     * Path chosen on the last finish tap; uploadPhotos reads it later on the worker thread.
     */
    private String currentPhotoPath;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uphoto_upload_dir_photos);

        Bundle bundle = getIntent().getExtras();
        // 获取传回的参数
        if (bundle != null) {
            // toLongValue is given 0L as its fallback, so a missing biz_id string leaves bizId at
            // 0.
            this.bizId= Utils.toLongValue(bundle.getString("biz_id"),0L) ;
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        finishBtnView = (TextView) findViewById(R.id.finishBtn);
        finishBtnView.setOnClickListener(activityListener);

        mGridView = (GridView) findViewById(R.id.child_grid);

        List<String> mlist = getIntent().getStringArrayListExtra("data");
        if (mlist == null || mlist.size() <= 0) {
        } else {
            for (String string : mlist) {
                // Stale paths are dropped here. For example, if three paths are passed and one
                // file was deleted, the grid shows two cells.
                if((new File(string)).exists()) {
                    list.add(string);
                }
            }
        }

        adapter = new LogoChildAdapter(this, list,
                mGridView);
        mGridView.setAdapter(adapter);

        // The adapter is already set, so the grid is empty rather than unset; the toast only tells
        // the user that nothing was found.
        if (list == null || list.size() == 0) {
            Toast.makeText(this,getResources().getString(R.string.data_empty),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(R.id.backBtn==v.getId()) {
                back();
            } else if(R.id.finishBtn==v.getId()){
                // Only the first selected item is used; currentPhotoPath is reset on each tap, so
                // after a failed upload a second finish tap sends the photo selected now.
                List<Integer> selectedItems=adapter.getSelectItems();
                // With nothing selected the tap does nothing: no dialog and no upload.
                if(selectedItems.size()>0) {
                    currentPhotoPath=null;
                    for (Integer item : selectedItems) {
                        if(currentPhotoPath!=null) break;
                        // Selected items are grid positions, which are mapped back to paths
                        // through the adapter.
                        currentPhotoPath=adapter.getItem(item).toString();
                    }
                    uploadPhotosRunnable();
                }
            }
        }
    };

    /**
     * The worker thread prepares a Looper because AsyncTask.execute and the Toast in uploadPhotos
     * expect a Looper on the calling thread. The looper is quit before Looper.loop(), so the
     * thread ends once the upload is started.
     */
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
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Shown on the calling thread right after the worker starts. It is dismissed only on a
        // failed reply, because a success finishes the activity.
        mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.PIC_UPLOADING));
    }

    private void uploadPhotos(){
        try{
            PhotoUploadTask uploadTask = new PhotoUploadTask();
            List<String> sData;
            sData=new ArrayList<>();
            sData.add(currentPhotoPath);
            // sData always holds exactly one path here, so only the Size == 1 branch runs; the
            // other branches cover two to nine paths. Every branch appends "0" as the last
            // argument, and doInBackground drops it.
            int Size = sData.size();
            if (Size ==1) {
                uploadTask.execute(new String[] {	sData.get(0),
                        "0"
                });
            } else if (Size ==2) {
                uploadTask.execute(new String[] {	sData.get(0),
                        sData.get(1),
                        "0"
                });
            } else if (Size ==3) {
                uploadTask.execute(new String[] {	sData.get(0),
                        sData.get(1),
                        sData.get(2),
                        "0"
                });
            } else if (Size ==4) {
                uploadTask.execute(new String[] {	sData.get(0),
                        sData.get(1),
                        sData.get(2),
                        sData.get(3),
                        "0"
                });
            } else if (Size ==5) {
                uploadTask.execute(new String[] {	sData.get(0),
                        sData.get(1),
                        sData.get(2),
                        sData.get(3),
                        sData.get(4),
                        "0"
                });
            } else if (Size ==6) {
                uploadTask.execute(new String[] {	sData.get(0),
                        sData.get(1),
                        sData.get(2),
                        sData.get(3),
                        sData.get(4),
                        sData.get(5),
                        "0"
                });
            } else if (Size ==7) {
                uploadTask.execute(new String[] {	sData.get(0),
                        sData.get(1),
                        sData.get(2),
                        sData.get(3),
                        sData.get(4),
                        sData.get(5),
                        sData.get(6),
                        "0"
                });
            } else if (Size ==8) {
                uploadTask.execute(new String[] {	sData.get(0),
                        sData.get(1),
                        sData.get(2),
                        sData.get(3),
                        sData.get(4),
                        sData.get(5),
                        sData.get(6),
                        sData.get(7),
                        "0"
                });
            } else if (Size ==9) {
                uploadTask.execute(new String[] {	sData.get(0),
                        sData.get(1),
                        sData.get(2),
                        sData.get(3),
                        sData.get(4),
                        sData.get(5),
                        sData.get(6),
                        sData.get(7),
                        sData.get(8),
                        "0"
                });
            }
        }catch(Exception e){
            // Exceptions while creating or starting the task become a short toast instead of
            // escaping the worker thread.
            Toast.makeText(this,getResources().getString(R.string.ACTION_FAILED),Toast.LENGTH_SHORT).show();
        }
    }

    private class PhotoUploadTask extends AsyncTask<String, Void, String> {
        /**
         * Handed to sendParamsPosts along with the files and params.
         */
        private List<String> resultSet=new ArrayList<>();
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... sData) {
            // Worked example: for ["/p/a.jpg", "0"] the length is 2, so the loop runs for s = 0
            // only. a.jpg is kept if it is a regular file; a path that is gone or that names a
            // directory is skipped.
            List<File> files=new ArrayList<>();
            //最后一个值是“0”，去掉。
            for (int s=0;s<sData.length-1;s++) {
                String fileName=sData[s];
                File file=new File(fileName);
                if(file.isFile()) {
                    files.add(file);
                }
            }
            Map<String,String> params=new HashMap<String,String>();
            // bizId is sent as a decimal string, so it goes as "0" when no biz_id was passed.
            params.put("biz_id",""+bizId);

            // addLoggedUser, which is inherited from ActivityBase, adds further fields to params
            // before the post.
            addLoggedUser(params);

            MessageHelper msgHelper=new MessageHelper(LogoUploadDirPhotosActivity.this);

            // The returned string drives onPostExecute, where only "0" counts as success.
            return msgHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT+"/sh/uplbrokerlogo", files, params, resultSet);
        }

        @Override
        protected void onPostExecute(String result) {
            // 需要用主线程显示下传的结果。
            if("0".equals(result)){
                // On "0" the screen hands biz_id to BrokerAccountActivity and finishes. Any other
                // reply, including null, shows a toast and dismisses the dialog.
                Bundle bundle = new Bundle();
                bundle.putString("biz_id", "" + bizId);

                Intent detailIntent = new Intent(LogoUploadDirPhotosActivity.this,BrokerAccountActivity.class);
                detailIntent.putExtras(bundle);
                startActivity(detailIntent);
                finish();
            } else {
                Toast.makeText(LogoUploadDirPhotosActivity.this,getResources().getString(R.string.PIC_UPLOADING_FAILED)
                        ,Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
            }
        }
    }
}
