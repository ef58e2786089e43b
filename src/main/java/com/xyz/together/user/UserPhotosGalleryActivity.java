/*
 * Shows one user's photos in a swipeable ViewFlipper and can delete the one on screen. onCreate
 * wires the views and a gesture detector, then starts PullThread, which fetches the photo list and
 * sends it to respHandler. respHandler has parsePhotos build one tagged ImageView per JSON entry
 * and jump to the photo matching the "image" extra. Flings move the shared pos index, and
 * printCalculateInfo reads currentPicId and currentPicUrl from the child at pos. A confirmed
 * delete runs removePhoto on a worker thread, and delPhotoHandler then drops both the view and the
 * photoList entry at pos so the two stay index-aligned.
 */
package com.xyz.together.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.profile.RemoveUserPhotoWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPhotosGalleryActivity extends ActivityBase {
	private final Context context = this;
	
	private RelativeLayout bannerBoxView;
	private ViewFlipper photoGalleryView;
	private TextView picCounterView;
	
	/**
	 * Index of the shown photo, used both for photoList and for the flipper's children, so every
	 * change must keep it valid for both.
	 */
	private int pos = 0;
	/**
	 * Stays null until parsePhotos succeeds; the counter and fling code treat null as "no list".
	 */
	private JSONArray photoList = null;
	private String userId = null;
	private String imagePath = null;
	/**
	 * Raw JSON array text from the service, kept so parsePhotos can re-read it.
	 */
	private String imageSet = null;
	private String profile = null;
	private String currentPicId = null;
	private String currentPicUrl = null;

	private TextView skipView; 
	private static final String SKIP_TEXT = "点击跳过 %d";

	private CommonDialog delComfirmDialogView;
	
    private ImageView removePhotoView;
	private RelativeLayout backBtnBoxView;
	private Handler respHandler;
	private Handler delPhotoHandler;
	
	private ViewGroup container;
	private ImageView splashHolder;
	private RelativeLayout splashBoxView;

	/**
	 * Shared by the back button, the delete icon and both dialog buttons. Delete needs a logged-in
	 * user, otherwise the login window opens. Confirm closes the dialog before the request starts.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.removePhoto == v.getId()){
				if (AppConst.userState.isLoggedIn()) {
					popupComfirmDialog();
				} else {
					popupLoginWindow(null);
				}
			}  else if (R.id.delCancel == v.getId()){
				delComfirmDialogView.cancel();
			}  else if (R.id.delConfirm == v.getId()){
				delComfirmDialogView.cancel();
				removePhoto();
			} 
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_photos_gallery);

		// 开屏页面
		container = (ViewGroup) this.findViewById(R.id.splash_container);
		skipView = (TextView) findViewById(R.id.skip_view);
		splashHolder = (ImageView) findViewById(R.id.splash_holder);
        
    	Intent it = getIntent();
		if (it != null){ 
			userId = it.getStringExtra("user_id");
			imagePath = it.getStringExtra("image");
			profile = it.getStringExtra("pro");
		}

		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener); 
        
    	removePhotoView = (ImageView) findViewById(R.id.removePhoto);
		removePhotoView.setOnClickListener(activityListener);
		// The delete icon is only made visible when the "pro" extra is non-empty; otherwise the
		// layout's own visibility stays.
		if(!Utils.isNullOrEmpty(profile)) removePhotoView.setVisibility(View.VISIBLE);

		photoGalleryView = (ViewFlipper) findViewById(R.id.viewPager);
        picCounterView = (TextView) findViewById(R.id.picCounter);
		splashBoxView = (RelativeLayout) findViewById(R.id.splashBox);
		
		// Receives events only through onTouchEvent below.
		gDetector = new GestureDetector(new GestureDetector.OnGestureListener(){
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            // With zero or one photo there is nothing to swipe to, so the fling is not
	            // consumed.
	            if (photoList == null || photoList.length() <= 1) return false;
	            // A start x greater than the end x means the finger moved left, which advances;
	            // with 3 photos and pos 2 this shows the "finished" toast instead.
	            if (e1.getX() > e2.getX()) {
	            	if (photoList == null || pos >= photoList.length()-1){
	            		Toast.makeText(UserPhotosGalleryActivity.this, getResources().getString(R.string.PHOTO_FINISHED), Toast.LENGTH_SHORT).show();
	            		return false;
	            	}

	            	pos++;
	            	photoGalleryView.showNext();
                    photoGalleryView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                    photoGalleryView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
                    printCalculateInfo();
	            } else if (e1.getX() < e2.getX()) {
	            	// Moving right at pos 0 stops at the first photo the same way.
	            	if (pos <= 0){
	            		Toast.makeText(UserPhotosGalleryActivity.this, getResources().getString(R.string.PHOTO_FINISHED), Toast.LENGTH_SHORT).show();
	            		return false;
	            	}
	            	
	            	pos--;
	            	photoGalleryView.showPrevious();
                    photoGalleryView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
                    photoGalleryView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
                    printCalculateInfo();
				} else return false;
				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				// do nothing
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				// do nothing
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// currentPicUrl is null until printCalculateInfo has run and again right after a
				// delete.
				popupScreenPhotoWindow(currentPicUrl);
				return false;
			}
			
			public boolean onDoubleTap(MotionEvent e) {
				if (photoGalleryView.isFlipping())
					photoGalleryView.stopFlipping();
				else 
					photoGalleryView.startFlipping();
				return true;
			}
		});

        respHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
                try {
                    int action = msg.what;
                    Bundle data = msg.getData();

                    // On success the result bundle holds the JSON array string under RESULT_LIST;
                    // any parse or UI exception ends in the DATA_UNLOADED toast.
                    if(action == LesConst.YES){
						imageSet = data.getString(AppConst.RESULT_LIST);
						
						if(Utils.isNullOrEmpty(imageSet)){
	                    	Toast.makeText(UserPhotosGalleryActivity.this, getResources().getString(R.string.DATA_EMPTY), Toast.LENGTH_SHORT).show();
						} else {
							parsePhotos();
						}
					} else {
						Toast.makeText(UserPhotosGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(UserPhotosGalleryActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
        // Started only after respHandler is assigned, because the thread sends its message to it.
        new PullThread().start();

		delPhotoHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
                int action = msg.what;

				try {
                    if(action == LesConst.YES){
    					Toast.makeText(UserPhotosGalleryActivity.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();

    					// Removes the child and the photoList entry at pos, then refreshes the
    					// counter and the current id.
    					photoGalleryView.removeViewAt(pos);   
    					photoList.remove(pos);
    					// Keeps pos in range after a removal: deleting pos 2 of 3 leaves 2 entries
    					// and pos 1. Deleting the only photo leaves pos 0 and the counter reads "1
    					// / 0".
    					if (pos >= photoList.length() && pos > 0) pos--;
    					// Cleared so a second delete cannot reuse the removed id before
    					// printCalculateInfo refills it.
    					currentPicId = null;
    					currentPicUrl = null;
    					printCalculateInfo();
    				} else {
    					Toast.makeText(UserPhotosGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
    				}
				} catch(Exception e) {
					Toast.makeText(UserPhotosGalleryActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
    }

 	/**
 	 * Sends uid and s as strings, so a null userId is sent as the text "null". On an exception msg
 	 * is left unfilled, and PullThread still sends it.
 	 */
 	private void pullData(Message msg, int status) {
		try {
			Map map = new HashMap();
			
			map.put("uid", ""+userId);
			map.put("s", ""+status);
			MsgWrapper.wrap(new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/users/photos"), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Picks the start photo by comparing each entry's "normal" URL with the "image" extra. If none
     * matches, pos keeps its current value, 0 on first load.
     */
    private void parsePhotos(){
		if(Utils.isNullOrEmpty(imageSet)) {
			Toast.makeText(this, getResources().getString(R.string.no_photos), Toast.LENGTH_SHORT).show();
		}else {
			try {
				photoList = new JSONArray(imageSet);
				
				if( photoList.length() > 0){
					for (int i = 0; i < photoList.length(); i++) {
						JSONObject o = photoList.getJSONObject(i);
						if(o.getString("normal").equals(imagePath)){
							pos = i;
							break;
						}
					}
					
					parsePhotoInfo();
					// Must follow parsePhotoInfo, since the children it selects are only added
					// there.
					photoGalleryView.setDisplayedChild(pos);
					
	            	printCalculateInfo();
				}else{
					Toast.makeText(this, getResources().getString(R.string.no_photos), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    private void printCalculateInfo() {
        // Shows a 1-based position over the total, for example pos 0 of 5 gives "1 / 5".
        picCounterView.setText((pos + 1) + " / " + (photoList == null ? "1" : photoList.length()));

		ImageView iv = (ImageView) photoGalleryView.getChildAt(pos);
		// No child exists at pos when the flipper is empty, for example after the last delete, so
		// the current id and URL stay null.
		if (iv == null) return;
		
    	// The tag is the photo's JSONObject attached in parsePhotoInfo, which supplies "id" for
    	// deletion and "normal" for viewing.
    	JSONObject jo = (JSONObject) iv.getTag();
    	try {
			currentPicId = jo.getString("id");
			currentPicUrl = jo.getString("normal");
		} catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Adds children in list order so child i matches photoList entry i. A bad entry shows a toast
     * and gets no child. Glide loads each URL into its view, and its errors are swallowed.
     */
    private void parsePhotoInfo() {
        for (int i = 0; i < photoList.length(); i++) {
			String url = null;
			ImageView iv = null;
			try {
				JSONObject o = photoList.getJSONObject(i);
				url = o.getString("normal");
				iv = (ImageView) View.inflate(context, R.layout.gallery_photo_item, null);
				iv.setTag(o);
				photoGalleryView.addView(iv);
			}catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                continue;
			}

			try {
				Glide.with(context).load(url).into(iv);
			} catch (Exception e) {
			}
        }
    }

    /**
     * The dialog is created once and reused, so on later calls the freshly inflated view is not
     * used. Its button listeners are set again each time.
     */
    private void popupComfirmDialog() {
		View retryDialog = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		
        if (null == delComfirmDialogView){
        	delComfirmDialogView = new CommonDialog(context, retryDialog);
        }
        
        TextView tv_tip = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
        tv_tip.setText(getResources().getString(R.string.remove_pic_confirm));
        
        tv_tip = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        tv_tip.setOnClickListener(activityListener);
        
        tv_tip = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        tv_tip.setOnClickListener(activityListener);

        delComfirmDialogView.show();
    }
    
    /**
     * Sends currentPicId off the main thread and hands the wrapped reply to delPhotoHandler, which
     * updates the gallery.
     */
    private void removePhoto() {
		(new Thread() {
			public void run() {
		    	Message msg = new Message();
				String respStr = new RemoveUserPhotoWS().request(context, currentPicId);
				MsgWrapper.wrap(respStr, msg);

				delPhotoHandler.sendMessage(msg);
			}
		}).start();
    }

	/**
	 * canJump is false while the activity is paused and set back to true in onResume.
	 */
	protected void onPause() {
		super.onPause();
		canJump = false;
	}

	protected void onResume() {
		super.onResume();
		canJump = true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		return super.onKeyDown(keyCode, keyEvent);
	}

	GestureDetector gDetector=null;
	/**
	 * Every touch the activity receives goes to gDetector, which is assigned in onCreate before
	 * any touch can arrive.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return gDetector.onTouchEvent(event);
	}
	
	private void checkAndRequestPermission() {
		// do nothing
	}
	public boolean canJump = false;
	/**
	 * Loads the list with status 0 and always posts msg to respHandler, even if pullData failed.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
}
