/*
 * Plays one video from the "video_url" extra, shows a loading dialog until the player is prepared,
 * then counts the remaining seconds down once a second in a tip label. A java.util.Timer on a
 * background thread only posts empty messages, and the Handler built in onCreate updates the label
 * on the main thread. The current second count is kept in the label's tag between ticks. Tapping
 * the video goes back, and the confirm branch of the shared click listener clears the videos in
 * the shared tweet edit state before reopening the tweet editor.
 */
package com.xyz.together.tweet;

import android.annotation.SuppressLint;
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
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

import java.util.Timer;
import java.util.TimerTask;

public class ItemVideoGalleryActivity extends ActivityBase {
	private final Context context = this;

	/**
	 * Shared through AppConst, so clearing its videos here is seen by the tweet editor opened
	 * afterwards.
	 */
	private TweetEditState communityItemEditState = AppConst.tweetEditState;
	private CommonDialog delComfirmDialogView;
	private TextView tipTextView;
	private VideoView bigVideoView;
	private String videoUrl="";
	public Dialog loadingDialog;

	@SuppressLint("HandlerLeak")
	@Override	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_gallery);
	   
		Intent intent=this.getIntent();
		if(intent!=null) {
			videoUrl = intent.getStringExtra("video_url");
		}
		tipTextView = (TextView) this.findViewById(R.id.tipText);
		bigVideoView = (VideoView) this.findViewById(R.id.bigVideo);
		bigVideoView.setOnClickListener(activityListener);
		
		parseVideoInfo();
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
		// Each tick reads the count from the tag, lowers it by one but never below zero, and
		// writes text and tag back. At zero the label keeps showing zero until onDestroy cancels
		// the timer.
		timeHandler = new Handler() {
			// 2.重写消息处理函数
			public void handleMessage(Message msg) {
				int secondCount = Utils.toIntValue(tipTextView.getTag());
				if (secondCount > 0) {
					secondCount--;
				}
				tipTextView.setText(Utils.getTimeText(secondCount * 1000));
				tipTextView.setTag(secondCount);
			}
		};
	}

	private void parseVideoInfo() {
		bigVideoView.setVideoURI(Uri.parse(videoUrl));
		bigVideoView.start();

		bigVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadingDialog.cancel();
				// The duration is in milliseconds while the tag keeps whole seconds, so a 65400 ms
				// clip shows its full length here and stores "65".
				int countTime = bigVideoView.getDuration();
				tipTextView.setText(Utils.getTimeText(countTime));
				tipTextView.setTag(countTime / 1000 + "");

				tipTextView.setVisibility(View.VISIBLE);
				schedule();
			}
		});
	}

	Handler timeHandler;
	Timer timer = null;

	private void schedule() {
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// 1.定义一个Message对象，相当于发送一个消息
				Message message = new Message();
				// 2.将Message对象发送出去
				timeHandler.sendMessage(message);
			}
		};
		if(timer != null) {
			timer.cancel();
		}
		// Any earlier timer is cancelled first so two timers never tick the same label. With a
		// zero delay the first tick runs at once, so a 65 s clip drops to 64 right after it is
		// prepared.
		timer = new Timer();
		timer.scheduleAtFixedRate(task, 0, 1000);// 程序运行起来，延时0毫秒，每隔1000毫秒执行一次task()
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				/* back */
				back();
			}else if (R.id.delVideoBox == v.getId()) {
				// 删除视频
				popupComfirmDialog();
				
			}else if (R.id.delCancel == v.getId()) {
				// 取消操作
				delComfirmDialogView.cancel();
				
			}else if (R.id.delConfirm == v.getId()) {
				// 确认操作
				delComfirmDialogView.cancel();
				// 如果有视频，删除它
				if(communityItemEditState.getVideos().size()>0){
					communityItemEditState.getVideos().clear();
				}
				// 返回商品添加页面
				Intent intent=new Intent(context, AddTweetActivity.class);
				// The editor is started fresh and this screen finished, so back does not lead to
				// the removed video.
				startActivity(intent);
				
				finish();
			}else if (R.id.bigVideo == v.getId()) {
				back();
			}
		}
	};

	private void popupComfirmDialog() {
		View vDialog = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);

		// The dialog is built on the first call and reused. Its title and both buttons are found
		// through the dialog, and the buttons go to the same activityListener as the page.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, vDialog);
		}
		TextView pageTitle = delComfirmDialogView.findViewById(R.id.pageTitle);

		pageTitle.setText(getResources().getString(R.string.remove_video_confirm));

		TextView action = delComfirmDialogView.findViewById(R.id.delCancel);
		action.setOnClickListener(activityListener);

		action = delComfirmDialogView.findViewById(R.id.delConfirm);
		action.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tick source so the timer thread stops posting messages to the handler.
		if(timer!=null) {
			timer.cancel();
		}
		
	}
}
