/*
 * Plays one video full-screen from the "video_url" extra and shows a loading dialog until the
 * player is prepared. When the player is prepared, the dialog is cancelled, the total duration is
 * written into the tip label's text and tag, and a one-second timer starts. Each timer tick posts
 * an empty message to timeHandler, which reads the remaining seconds back from the tag, lowers
 * them by one and redraws the label. Tapping the video leaves the screen, and onDestroy cancels
 * the timer.
 */
package com.xyz.together.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

import java.util.Timer;
import java.util.TimerTask;

public class ItemVideoGalleryActivity extends ActivityBase {

	private final Context context = this;
	private VideoView bigVideoView;
	private ProductEditState proEditState = AppConst.proEditState;
	private CommonDialog delComfirmDialogView;
	private String videoUrl = "";
	public Dialog loadingDialog; 
	Timer timer = null;
	Handler timeHandler;
	private TextView tipTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_gallery);
		
		Intent intent = getIntent();
		if(intent != null) {
			// getStringExtra returns null when the extra is absent, so videoUrl is only non-empty
			// when the caller supplied a URL.
			videoUrl = intent.getStringExtra("video_url");	
		}
		
		tipTextView = (TextView) findViewById(R.id.tipText);
		
		bigVideoView = (VideoView) findViewById(R.id.bigVideo);
		bigVideoView.setOnClickListener(activityListener);
		
		// Playback starts before the loading dialog is shown; the dialog is cancelled later inside
		// the prepared callback, not here.
		parseVideoInfo();
		
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
		
		// counts the remaining seconds down once per tick
		timeHandler = new Handler() {
			public void handleMessage(Message msg) {

				// The tag starts as a String of whole seconds and becomes an Integer after the
				// first tick, and both forms go through Utils.toIntValue. For example, tag "65"
				// becomes 64 and the label shows the text for 64000 ms. At 0 the value stays 0, so
				// the label stops changing but the timer keeps firing.
				int remainSeconds = Utils.toIntValue(tipTextView.getTag());
				if(remainSeconds > 0) {
					remainSeconds = remainSeconds - 1;
				}
				String tipContent = Utils.getTimeText(remainSeconds * 1000);
				tipTextView.setText(tipContent);
				tipTextView.setTag(remainSeconds);

			}
		};
		
	}
	
	private void parseVideoInfo(){
		bigVideoView.setVideoURI(Uri.parse(videoUrl));
		bigVideoView.start();
		bigVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        @Override
	        public void onPrepared(MediaPlayer mp) {
	        	
	        	loadingDialog.cancel();
	        	
	        	int duration = bigVideoView.getDuration();
	        	
	        	String tipContent = Utils.getTimeText(duration);
				tipTextView.setText(tipContent);
				// Integer division drops the partial second, so a 65400 ms duration is stored as
				// tag "65".
				tipTextView.setTag("" + (duration / 1000));
				
				tipTextView.setVisibility(View.VISIBLE);
				
				// The countdown only starts once the duration is known, because it counts down
				// from the tag set just above.
				schedule();

	        }
	    });
	}
	
	/**
	 * The dialog object is built only on the first call and reused after that. Each call sets the
	 * title again and routes both the cancel and confirm buttons to activityListener.
	 */
	private void popupComfirmDialog() {
    	LayoutInflater inflater = LayoutInflater.from(context);
	    View delView = inflater.inflate(R.layout.confirm_del, null);

	    if(delComfirmDialogView == null) {
	    	delComfirmDialogView = new CommonDialog(context, delView);
	    }
	  	
	  	((TextView) delComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.remove_video_confirm));
	    
	    ((TextView) delComfirmDialogView.findViewById(R.id.delCancel)).setOnClickListener(activityListener);
		((TextView) delComfirmDialogView.findViewById(R.id.delConfirm)).setOnClickListener(activityListener);
	    
		delComfirmDialogView.show();
    }
	
	private void schedule(){
		    
		TimerTask task = new TimerTask() {
			  public void run() {
			     
				// The message carries no data, because the handler only needs the signal to tick.
				Message message = new Message();
				timeHandler.sendMessage(message);

			  }
			 };
		// Cancelling an earlier timer means a second prepared callback cannot leave two timers
		// decrementing the same tag.
		if(timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// With a delay of 0 the first tick fires at once, so the label drops one second right
		// after it shows the full duration.
		timer.scheduleAtFixedRate(task, 0, 1000);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Without this cancel, the timer thread would keep posting ticks after the activity is
		// gone.
		if(timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Both the back box and a tap on the video itself call back().
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			if(R.id.backBtnBox == v.getId()) {
				
				/*
				 * back
				 */
				back();
				
			} else if(R.id.bigVideo == v.getId()) {
				
				/*
				 * back
				 */
				back();
				
			} 
			
		}
	};

}
