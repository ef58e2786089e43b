/*
 * Shows the photos of one folder in a selectable grid; the photos arrive as file paths in the
 * "data" extra. On finish it appends the chosen paths to the photo list in the shared tweet edit
 * state and opens the tweet editor.
 */
package com.xyz.together.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.CommunityChildAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoUploadDirPhotosActivity extends ActivityBase {
	private final Context context = this;

	private ImageView backBtnView;
	private TextView finishBtnView;
	
	private CommunityChildAdapter adapter;
	
	private GridView mGridView;

	//返回的图片路径的结果集  
	private List<String> list=new ArrayList<String>();  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload_dir_photos);  //设置1     

		backBtnView = (ImageView) this.findViewById(R.id.backBtn); // back big
		backBtnView.setOnClickListener(activityListener);

		finishBtnView = (TextView) this.findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		
		mGridView=(GridView) findViewById(R.id.child_grid);     //设置2

		Intent intent=getIntent();                            //设置3

		//实例适配器  
		List<String> fileList= intent.getStringArrayListExtra("data");
		// Paths whose files no longer exist are dropped, so three paths with one deleted file give
		// a grid of two. Grid positions index this filtered list.
		if(fileList!=null && fileList.size()>0){
			// 删除本机不存在的图片
			for(String url:fileList){
				File imgFile=new File(url);
				if(imgFile.exists()){
					list.add(url);
				}
			}
		}
		adapter=new CommunityChildAdapter(context, list,mGridView);                                 //设置4  
		mGridView.setAdapter(adapter);                                           //设置5  

		// list is created with the field and never set to null here, so only the empty case shows
		// the toast.
		if(list == null||list.size()==0){
			Toast.makeText(context, getResources().getString (R.string.noData),Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( R.id.backBtn == v.getId() ) {
				back();
			} else if (R.id.finishBtn == v.getId()) {
				TweetEditState tweetEditState = AppConst.tweetEditState;  
				
				List<Integer> selectItems=adapter.getSelectItems();
				// Selected positions from the adapter are turned back into paths through getItem.
				// They are added after the photos already in the state, so earlier picks are kept.
				if(selectItems.size()>0){
					List<String> itemPhotos= tweetEditState.getItemPhotos();
					for(Integer i : selectItems){
						itemPhotos.add(adapter.getItem(i).toString());
					}
				}
				Intent intent=new Intent(context, AddTweetActivity.class);
				startActivity(intent);
				finish();
			} 
		}
	}; 

}
