/*
 * Shows one locally chosen photo full screen and lets the user remove it from the selection. It
 * works on the same map object as AddUserPhotoActivity.userPhotos, whose keys are image file paths
 * decoded with Utils.decodeFile. It shows the entry at index pos in the map's key iteration order.
 * Confirming a delete removes that key from the shared map, then starts AddUserPhotoActivity again
 * and finishes this screen. No network request is made.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditUserPhotoGalleryActivity extends ActivityBase {
	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private ImageView backBtnView;
	
	private TextView pageTitleView;
	
	private RelativeLayout bannerBoxView;
	private RelativeLayout delPicBoxView;
	
	private CommonDialog delComfirmDialogView;
	
	private ImageView bigPicView;
	
	/**
	 * This is the same object as the static map, not a copy, so removals here change the selection
	 * that AddUserPhotoActivity holds.
	 */
	private Map<String, String> userPhotos = AddUserPhotoActivity.userPhotos;
	
	private int pos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_photo_edit_gallery);
		
		// 初始化
		Intent intent = getIntent();
		if(intent != null) {
			pos = Utils.toIntValue(intent.getStringExtra("pos"), 0);
		}
		
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		
		delPicBoxView = (RelativeLayout) findViewById(R.id.delPicBox);
		delPicBoxView.setOnClickListener(activityListener);
		
		bigPicView = (ImageView) findViewById(R.id.bigPic);
		bigPicView.setOnClickListener(activityListener);
		
		// 加载数据
		parsePhotoInfo();
	}
	
	/** 按钮事件监听器 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            if(R.id.backBtn == v.getId()) { // 返回
            	back();
            } else if(R.id.delPicBox == v.getId()) { // 删除
            	// 删除照片
            	popupComfirmDialog();
            } else if(R.id.delCancel == v.getId()) { // 取消删除
            	delComfirmDialogView.cancel();
            } else if(R.id.delConfirm == v.getId()) { // 确定删除
            	delComfirmDialogView.cancel();
            	
            	// Walks the keys in iteration order to the pos-th one, which matches the photo
            	// parsePhotoInfo displayed. The loop breaks right after the remove, so the
            	// iteration does not continue over the changed map.
            	if(userPhotos.size() > 0) {
                    int count = 0;
            		for(String key : userPhotos.keySet()) {
            			if(count == pos) {
            				userPhotos.remove(key);
            				break;
            			}
            			count++;
                	}
            	}
            	
            	// Runs even when nothing was removed, as with an empty map.
            	Intent intent = new Intent(EditUserPhotoGalleryActivity.this, AddUserPhotoActivity.class);
	    		startActivity(intent);
	    		finish();
            } else if(R.id.bigPic == v.getId()) { // 切换标题栏显示
            	if(bannerBoxView.getVisibility() == View.VISIBLE) {
            		bannerBoxView.setVisibility(View.INVISIBLE);
            	} else {
            		bannerBoxView.setVisibility(View.VISIBLE);
            	}
            }
        }
	};
	
	/** 解析图片结果 */
	private void parsePhotoInfo() {
		List<String> photoMetas = new ArrayList<String>();
		for(String key : userPhotos.keySet()) {
			photoMetas.add(key);
		}
		// With no photos, the screen keeps its default title and shows no image.
		if(photoMetas.size() == 0) {
			return;
		}
		// Clamps pos to the last index. For example, pos 5 with 3 photos becomes 2 and the title
		// reads "3 / 3", and the delete branch then removes that same last photo.
		if(photoMetas.size() - 1 < pos) {
			pos = photoMetas.size() - 1;
		}
		pageTitleView.setText((pos + 1) + " / " + userPhotos.size());
		
		// 当前图片
		Bitmap bitmap = Utils.decodeFile(photoMetas.get(pos));
		maxZoom(bitmap);
		center(bigPicView, bitmap, true, true);
		bigPicView.setImageMatrix(matrix);
		bigPicView.setImageBitmap(bitmap);
	}
	
	// 删除确认窗
	private void popupComfirmDialog() {
		View inputServer = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		// Built once and reused. Each call rebinds the cancel and confirm buttons to
		// activityListener so their clicks reach the delete branches.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, inputServer);
		}
		
		TextView pageTitle = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
        pageTitle.setText(getResources().getString(R.string.remove_pic_confirm));
		
		TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel); // 取消
		delCancel.setOnClickListener(activityListener);

		TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm); // 确定删除
		delConfirm.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}
}
