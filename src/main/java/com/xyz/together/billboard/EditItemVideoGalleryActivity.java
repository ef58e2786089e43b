/*
 * Plays the single video attached to the item being edited and offers to delete it. On creation
 * the video's path and formatted duration are read from the shared edit state and playback starts.
 * Deletion goes through a confirmation dialog that is created once and reused. Confirming empties
 * the whole video list in the edit state, opens AddItemActivity and closes this screen. The back
 * button calls the inherited back().
 */
package com.xyz.together.billboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.BillboardEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

public class EditItemVideoGalleryActivity extends ActivityBase {

	private final Context context = this;
	
	private RelativeLayout bannerBoxView;
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;	
	private TextView tipTextView;
	private RelativeLayout delVideoBoxView;
	private VideoView bigVideoView;
	
	/**
	 * Refers to the same object as AppConst.billboardEditState, so clearing videos here changes
	 * the shared state.
	 */
	private BillboardEditState billboardEditState = AppConst.billboardEditState;
	
	private CommonDialog delComfirmDialogView;
	
	/**
	 * Read from the "pos" extra as in the photo gallery, but the video shown comes from
	 * getVideo(), which takes no index.
	 */
	private int pos = 0;
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_edit_gallery);
	
		Intent intent = getIntent();
		if (intent != null)
		{
			pos = Utils.toIntValue(intent.getStringExtra("pos"), 0);
		}
		
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);		
		tipTextView = (TextView) findViewById(R.id.tipText);
		
		
		delVideoBoxView = (RelativeLayout) findViewById(R.id.delVideoBox);
		delVideoBoxView.setOnClickListener(activityListener);
		
		bigVideoView = (VideoView) findViewById(R.id.bigVideo);
		bigVideoView.setOnClickListener(activityListener);
		
		parseVideoInfo();
	}
	
	private void parseVideoInfo()
	{
		// A null result from getVideo() would make getPath() throw, so a video must be set in the
		// edit state before this screen opens.
		VideoUploadDirItemsActivity.VideoBean video = billboardEditState.getVideo();
		String videoPath = video.getPath();
        bigVideoView.setVideoPath(videoPath);
        
        // Utils.getTimeText turns the duration into the text shown; the tip is made visible only
        // once that text is set.
        tipTextView.setText(Utils.getTimeText(video.getDuration()));
        tipTextView.setVisibility(View.VISIBLE);        
          
        //调用start()方法后，VideoView才可以播放  
        bigVideoView.start();
	}
	
	private void popupComfirmDialog()
	{
		// As in the photo gallery, only the first inflated layout backs the dialog; views inflated
		// on later calls are dropped.
		View dView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);  
		if (delComfirmDialogView == null)
		{	  	
			delComfirmDialogView = new CommonDialog(context, dView);
		}
        TextView contentView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
        // Same dialog layout as the photo screen; only the message differs.
        contentView.setText(getResources().getString(R.string.remove_video_confirm));
          
        TextView delCancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);  
        delCancelBtn.setOnClickListener(activityListener);  
          
        TextView delConfirmBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        delConfirmBtn.setOnClickListener(activityListener);  
         
        delComfirmDialogView.show();
	}
	
	/**
	 * Dispatches on view id; the video view is registered too but matches no branch, so taps on it
	 * do nothing here.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId())
			{
				back();				
			}
			else if (R.id.delVideoBox == v.getId())
			{
				popupComfirmDialog();
			}
			else if (R.id.delCancel == v.getId())
			{
				delComfirmDialogView.cancel();
			}
			else if (R.id.delConfirm == v.getId())
			{
				delComfirmDialogView.cancel();	
				// The size check only guards the call; clear() removes every video, not an entry
				// chosen by pos.
				if (billboardEditState.getVideos().size() > 0)
				{
					billboardEditState.getVideos().clear();				 
				}
				
				// Starting a new AddItemActivity and finishing this one keeps this gallery off the
				// back stack.
				Intent intent = new Intent(EditItemVideoGalleryActivity.this, AddItemActivity.class);
				startActivity(intent);
				EditItemVideoGalleryActivity.this.finish();
			}			
		}  	
    };
    
	
}
