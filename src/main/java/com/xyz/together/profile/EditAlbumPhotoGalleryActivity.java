/*
 * Shows one photo from the user's album full screen and lets the user delete it. On create it
 * reads the index pos from the launching intent. PullThread then fetches the album list, and
 * respHandler passes the JSON array to parsePhotoInfo, which keeps the entry at pos as photoMeta
 * and loads its original image. Deleting asks for confirmation in a reused dialog. A worker thread
 * then posts the photo id to the remove endpoint, and on success delPhotoHandler opens
 * AddUserPhotoActivity and closes this screen. Tapping the image toggles the title bar.
 */
package com.xyz.together.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditAlbumPhotoGalleryActivity extends ActivityBase {
	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private ImageView backBtnView;
	
	private TextView pageTitleView;
	
	private RelativeLayout bannerBoxView;
	private RelativeLayout delPicBoxView;
	
	private CommonDialog delComfirmDialogView;
	
	private ImageView bigPicView;
	
	/**
	 * Maps the index strings "0", "1" and so on to each photo's original URL, in list order. It is
	 * filled by parsePhotoInfo.
	 */
	private Map<String, String> albumPhotos = new LinkedHashMap<String, String>();
	
	private Handler respHandler;
	private Handler delPhotoHandler;
	
	private String imageSet = null;
	/**
	 * Zero-based index of the photo to show, read from the "pos" string extra with 0 as the
	 * default given to Utils.toIntValue.
	 */
	private int pos = 0;
	
	/**
	 * The JSON object at index pos. It stays null when pos is past the end of the list, so
	 * parsePhotoInfo stops early and removePhoto shows the invalid-data toast instead of sending a
	 * request.
	 */
	private JSONObject photoMeta = null;

	public Dialog progressDialog;
	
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
		
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					
					// An empty or missing list leaves the screen blank and shows no toast.
					if(what == LesConst.YES) {
						imageSet = bundle.getString(AppConst.RESULT_LIST);

						if(!Utils.isNullOrEmpty(imageSet)) {
							parsePhotoInfo();
						}
					} else {
						Toast.makeText(EditAlbumPhotoGalleryActivity.this, EditAlbumPhotoGalleryActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(EditAlbumPhotoGalleryActivity.this, EditAlbumPhotoGalleryActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		delPhotoHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				 int what = msg.what;
				 try {
					 if(what == LesConst.YES) {
						 Toast.makeText(EditAlbumPhotoGalleryActivity.this, EditAlbumPhotoGalleryActivity.this.getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						 
						 Intent intent = new Intent(EditAlbumPhotoGalleryActivity.this, AddUserPhotoActivity.class);
						 startActivity(intent);
						 finish();
					 } else {
						 Toast.makeText(EditAlbumPhotoGalleryActivity.this, EditAlbumPhotoGalleryActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					 }
				 } catch(Exception e) {
					 Toast.makeText(EditAlbumPhotoGalleryActivity.this, EditAlbumPhotoGalleryActivity.this.getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				 } finally {
					 progressDialog.cancel();
				 }
			}
		};
		// 加载数据
		new PullThread().start();
	}
	
	/** 按钮事件监听器 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            if(R.id.backBtn == v.getId()) { // 返回
            	back();
            } else if(R.id.delPicBox == v.getId()) { // 删除按钮
            	popupComfirmDialog();
            } else if(R.id.delCancel == v.getId()) { // 取消删除
            	delComfirmDialogView.cancel();
            } else if(R.id.delConfirm == v.getId()) { // 确认删除
            	delComfirmDialogView.cancel();
    			
    			removePhoto();
            } else if(R.id.bigPic == v.getId()) { // 切换标题栏显示
            	// INVISIBLE hides the bar but keeps its space in the layout.
            	if(bannerBoxView.getVisibility() == View.VISIBLE) {
            		bannerBoxView.setVisibility(View.INVISIBLE);
            	} else {
            		bannerBoxView.setVisibility(View.VISIBLE);
            	}
            }
        }
	};
	
	/** 拉取照片数据 */
	private void pullData(Message msg, int page) {
		try {
			// 要获取的内容
			String reqUrl = LesConst.WEB_SERVICE_ROOT + "/users/photos";
			
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			// Caps the list at LesConst.TOP_100 entries. The order of the returned list defines
			// the indexes that pos refers to.
			params.put("l", LesConst.TOP_100 + ""); // 数量上限

			String result = new RequestWS().request(context, params, reqUrl);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 解析图片结果 */
	private void parsePhotoInfo() {
		if(Utils.isNullOrEmpty(imageSet)) {
			return;
		}
		
		try {
			JSONArray imageIds = new JSONArray(imageSet);
			if(imageIds.length() > 0) {
				// Keeps scanning after pos is found, so albumPhotos holds the whole list.
				for(int i = 0; i < imageIds.length(); i++) {
					JSONObject jsonObj = imageIds.getJSONObject(i);
					String imageUrl = jsonObj.getString("original");
					
					albumPhotos.put(i + "", imageUrl);
					if(i == pos) {
						photoMeta = jsonObj;
					}
				}
			}
			
			if(photoMeta == null) {
				return;
			}
			// For example, pos 2 in a list of 5 gives the title "3 / 5".
			pageTitleView.setText((pos + 1) + " / " + imageIds.length());
			
			// 当前图片
			String imageUrl = photoMeta.getString("original");
			// URLs ending in "gif" or "GIF" go to the inherited loadImage. Any other URL,
			// including other letter cases of the extension, goes to Glide.
			if(!imageUrl.endsWith("gif") && !imageUrl.endsWith("GIF")) {
				Glide.with(context).load(imageUrl).into(bigPicView);
			} else {
				loadImage(bigPicView, imageUrl);
			}
		} catch (Exception e) {
		}
	}
	
	// 删除确认窗
	private void popupComfirmDialog() {
		View inputServer = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		// The dialog is built once and reused. Later calls look up its views again and rebind the
		// listeners before showing it.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, inputServer);
		}
		
		TextView pageTitle = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
        pageTitle.setText(getResources().getString(R.string.remove_pic_confirm));
		
		TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel); // 取消
		delCancel.setOnClickListener(activityListener);

		TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm); // 确认删除
		delConfirm.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}
	
	// 删除照片
	private void removePhoto() {
		if(photoMeta == null) {
			Toast.makeText(EditAlbumPhotoGalleryActivity.this, EditAlbumPhotoGalleryActivity.this.getResources().getString(R.string.DATA_INVALID), Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			// The id is read before the thread starts. If the id is missing, the exception falls
			// into the empty catch and no request is sent.
			final String currentPicId = photoMeta.getString("id");
			final Thread saveThread = new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("photo_id", currentPicId + "");
					
					String reqUrl = LesConst.WEB_SERVICE_ROOT + "/profile/removephoto";
					String respStr = new RequestWS().request(context, params, reqUrl);
					
					Message msg = new Message();
					MsgWrapper.wrap(respStr, msg);
					delPhotoHandler.sendMessage(msg);
				}
			};
			saveThread.start();
		} catch (Exception e) {
		}
		
		// Shown after the request thread starts; delPhotoHandler cancels it in its finally block.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_removing));
		progressDialog.show();
	}
	
	/**
	 * Fetches the album off the UI thread and posts the wrapped reply to respHandler, passing 0 as
	 * the page.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
}
