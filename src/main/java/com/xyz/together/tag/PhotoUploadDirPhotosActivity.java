/*
 * Shows a grid of image paths passed in the data extra and lets the user pick some to attach. Only
 * paths whose files still exist are kept. On finish, the paths of the selected grid items are
 * appended to the photo list of the shared AppConst.tagEditState. Then AddTagActivity is opened
 * with add_file set and this screen closes.
 */
package com.xyz.together.tag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProofFileChildAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.state.TagEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.tag.AddTagActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoUploadDirPhotosActivity extends ActivityBase {

	private final Context context = this;

	private GridView mGridView;
	private ImageView backBtnView;
	private TextView finishBtnView;
	
	private ProofFileChildAdapter adapter;

	/**
	 * Paths that passed the existence check, and the adapter's backing data.
	 */
	private List<String> list = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_upload_dir_photos);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		finishBtnView = (TextView) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		
		mGridView = (GridView) findViewById(R.id.child_grid);
		
		Intent intent = getIntent();
		List<String> data = intent.getStringArrayListExtra("data");
		// A missing or empty extra leaves the list empty, which leads to the no-data toast below.
		if (data != null && data.size() > 0) {
			for (String item : data) {
				File f = new File(item);
				if (f.exists()) {
					list.add(item);
				}
			}
		}
		adapter = new ProofFileChildAdapter(PhotoUploadDirPhotosActivity.this, list, mGridView);
		mGridView.setAdapter(adapter);
		
		if (list == null || list.size() == 0) {
			Toast.makeText(context,
					getResources().getString(R.string.noData),
					Toast.LENGTH_SHORT).show();
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.finishBtn == v.getId()) {
				TagEditState tagEditState = AppConst.tagEditState;
				
				// Selected entries are positions in the adapter, turned back into paths with
				// getItem. Nothing checks them against paths already in itemPhotos, so picking the
				// same photo twice adds it twice.
				List<Integer> selectItems = adapter.getSelectItems();
				if (selectItems.size() > 0) {
					List<String> itemPhotos = tagEditState.getItemPhotos();
					for (Integer i : selectItems) {
						itemPhotos.add(adapter.getItem(i).toString());
					}
					
				}
				// AddTagActivity is started even when nothing was selected, with add_file set to
				// YES either way.
				Bundle b = new Bundle();
				b.putString("add_file", "" + LesConst.YES);
				Intent i = new Intent(context, AddTagActivity.class);
				i.putExtras(b);
				startActivity(i);
				finish();
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
