/*
 * Shows a selectable grid of image paths taken from the "data" extra, keeping only files that
 * exist on disk. Finish appends the picked paths to the photo list of the shared
 * AppConst.proEditState. It then opens EditProductPhotosActivity for task-type products,
 * forwarding entry_type, or AddProductActivity otherwise, and finishes itself.
 */
package com.xyz.together.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ChildAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoUploadDirPhotosActivity extends ActivityBase {

	private GridView mGridView;
	private ImageView backBtnView;
	private ChildAdapter adapter;
	private TextView finishBtnView;
	private String entryType = null;
	private List<String> list = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload_dir_photos);
		
		Intent intent = getIntent();
		if(intent != null) {
			this.entryType = intent.getStringExtra("entry_type");
		}
		
		backBtnView = (ImageView)  findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		finishBtnView = (TextView)  findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		
		mGridView = (GridView) findViewById(R.id.child_grid);
		
		// keep only the paths that still exist on disk
		List<?> tmpData = getIntent().getStringArrayListExtra("data");
		// A null or empty extra leaves list empty, so the grid is blank and the empty-data toast
		// below is shown.
		if(tmpData != null && tmpData.size() > 0) {
			for(Object onePath : tmpData) {
				if(new File(onePath.toString()).exists()) {
					list.add(onePath.toString());
				}
			}
		}
		
		// The adapter is built on the same filtered list, so the indices returned by
		// getSelectItems refer to positions in it.
		adapter = new ChildAdapter(PhotoUploadDirPhotosActivity.this, list, mGridView);
		mGridView.setAdapter(adapter);
		
		// list is created when the field is declared, so only the size check can trigger the
		// toast.
		if(list == null || list.size() == 0) {
			Toast.makeText(PhotoUploadDirPhotosActivity.this, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
		}
	}
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.finishBtn==v.getId()){
				
				ProductEditState proEditState = AppConst.proEditState;
				
				List<Integer> selectNumList=adapter.getSelectItems();
				if(selectNumList.size()>0){
					
					// Picked paths are added, in the order getSelectItems returns them, to the
					// list returned by getProPhotos. Paths that are already present are not
					// checked for.
					List<String> proPhotos = proEditState.getProPhotos();
					for(Integer i:selectNumList){
						proPhotos.add(adapter.getItem(i).toString());
					}
					
				}
				
				
				// Calling equalsIgnoreCase on the constant means a null product type falls through
				// to the AddProductActivity branch.
				if(AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())) {
					
					Bundle bundle = new Bundle();
					// entry_type is forwarded only when it was non-empty on arrival.
					if(!Utils.isNullOrEmpty(entryType)) {	
						bundle.putString("entry_type", entryType);
					}
					Intent intent = new Intent(PhotoUploadDirPhotosActivity.this, EditProductPhotosActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					
				} else {	
					Intent intent = new Intent(PhotoUploadDirPhotosActivity.this, AddProductActivity.class);
					startActivity(intent);
				}
				
				
				// Finishing here keeps this picker out of the back stack behind the next screen.
				finish();
				
			}
		}
	};
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
