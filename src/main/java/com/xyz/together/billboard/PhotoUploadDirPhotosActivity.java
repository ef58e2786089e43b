/*
 * Shows a grid of photo paths passed in the "data" string-list extra, keeping only paths whose
 * files exist, and lets the user pick some of them. On finish, the paths at the adapter's selected
 * positions are appended to the shared edit state's tail photo list. AddItemActivity is then
 * started and this screen closes.
 */
package com.xyz.together.billboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.BillboardChildAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoUploadDirPhotosActivity extends ActivityBase {

    private GridView mGridView;
    private BillboardChildAdapter adapter;
    private List<String> list = new ArrayList<>();
    private RelativeLayout backBtnBoxView;
    private TextView finishBtnView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_upload_dir_photos);

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        finishBtnView = (TextView) findViewById(R.id.finishBtn);
        finishBtnView.setOnClickListener(activityListener);

        mGridView = (GridView) findViewById(R.id.child_grid);

        ArrayList<String> data = getIntent().getStringArrayListExtra("data");


        // Paths keep their incoming order, and a missing file is dropped without notice. Grid
        // positions therefore refer to this filtered list, not to the extra.
        if (data != null && data.size() > 0) {
            for (int i = 0; i <= data.size() - 1; i++) {
                String path = data.get(i);

                File file = new File(path);
                if (file.exists()) {
                    this.list.add(path);
                }
            }
        }

        adapter = new BillboardChildAdapter(this, this.list, mGridView, null);
        mGridView.setAdapter(adapter);


        // 如果没有图片则给与提示
        if (list == null || list.size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtnBox == view.getId()) {
                back();
            } else if (R.id.finishBtn == view.getId()) {
                //AddItemActivity 初始化

                //全局变量文件的处理
                List<Integer> selectedItems = adapter.getSelectItems();
                // This appends rather than replaces, so photos already in the tail list stay, and
                // picking the same path on two visits adds it twice. Each index is read back
                // through adapter.getItem, so it must be a position in the filtered list.
                if (selectedItems.size() > 0) {
                    List<String> mPhotoList = AppConst.billboardEditState.getTailPhotos();
                    for (Integer index : selectedItems) {
                        mPhotoList.add(adapter.getItem(index).toString());
                    }
                }

                Intent intent = new Intent(PhotoUploadDirPhotosActivity.this, AddItemActivity.class);
                startActivity(intent);

                finish();
            }
        }
    };
}
