/*
 * Lets the user set begin and end dates and times for a tweet item, kept in the shared
 * `TweetEditState`. The time pickers write to the state on every change. The dates are copied from
 * the date pickers only when the user taps finish. For an item that already has an id, finishing
 * also posts the four values to the server on a background thread. `updateHandler` then shows the
 * result and moves on to `AddTweetActivity`; without an id the screen just goes back.
 */
package com.xyz.together.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ItemTimeSetActivity extends ActivityBase {
	private final Context context = this;
	private ImageView backBtnView;
	private TextView finishView;
	private TextView dateTabView, timeTabView;
	private LinearLayout dateInpWrapView, timeInpWrapView;

	private DatePicker beginsDateInpPickerView,endsDateInpPickerView;
	private TimePicker beginsTimeInpPickerView,endsTimeInpPickerView;
	
	private Handler updateHandler;
	
	/**
	 * Shared with the other edit screens, so values written here survive leaving this activity.
	 */
	private TweetEditState tweetEditState = AppConst.tweetEditState;
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}else if (R.id.finish == v.getId()) {
				// Copies the date pickers into the state first, so the check and the upload see
				// the dates now on screen.
				saveTimeData();
				if (checkTime()) {
					// 内容填写正确
					if(Utils.isNullOrEmpty(tweetEditState.getItemId())){
						back();
					}else{
						updateItem();
					}
				}
			}else if (R.id.dateTab == v.getId()) {
				dateTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				timeTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				dateInpWrapView.setVisibility(View.VISIBLE);
				timeInpWrapView.setVisibility(View.GONE);
			}else if (R.id.timeTab == v.getId()) {
				dateTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				timeTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				dateInpWrapView.setVisibility(View.GONE);
				timeInpWrapView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet_time_set);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		finishView = (TextView) findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);
		
		dateTabView = (TextView) findViewById(R.id.dateTab);
		dateTabView.setOnClickListener(activityListener);
		timeTabView = (TextView) findViewById(R.id.timeTab);
		timeTabView.setOnClickListener(activityListener);
		
		dateInpWrapView = (LinearLayout)findViewById(R.id.dateInpWrap);
		
		timeInpWrapView = (LinearLayout)findViewById(R.id.timeInpWrap);

		beginsDateInpPickerView = (DatePicker)findViewById(R.id.timeBeginsDateInpPicker);
		
		// Both time pickers start at the current time. Begin and end times that are still empty in
		// the state default to that same `HH:mm` value.
		Calendar calendar = Calendar.getInstance();
		int beginHour = calendar.get(Calendar.HOUR_OF_DAY);
		int beginMinute = calendar.get(Calendar.MINUTE);
		String nowTimeStr = Utils.padZeroValue(beginHour)+":"+Utils.padZeroValue(beginMinute);
		if(Utils.isNullOrEmpty(tweetEditState.getBeginsTime())){
			tweetEditState.setBeginsTime(nowTimeStr);
		}
		if(Utils.isNullOrEmpty(tweetEditState.getEndsTime())){
			tweetEditState.setEndsTime(nowTimeStr);
		}
		//初始化
		beginsTimeInpPickerView = (TimePicker) findViewById(R.id.timeBeginsTimeInpPicker);
		beginsTimeInpPickerView.setIs24HourView(true);
		beginsTimeInpPickerView.setCurrentHour(beginHour);
		beginsTimeInpPickerView.setCurrentMinute(beginMinute);
		
		beginsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
			public void onTimeChanged(TimePicker timePick, int hour, int minute) {
				// Pads to two digits, so hour 9 and minute 5 are stored as 09:05, the format
				// `setTimeData` splits on the colon.
				String timeStr = (hour < 10 ? "0" + hour : hour) + ":" +(minute < 10 ? "0" + minute : minute);
				tweetEditState.setBeginsTime(timeStr);
			}
		});
		
		endsDateInpPickerView = (DatePicker)findViewById(R.id.timeEndsDateInpPicker);
		
		//初始化
		endsTimeInpPickerView = (TimePicker) findViewById(R.id.timeEndsTimeInpPicker);
		endsTimeInpPickerView.setIs24HourView(true);
		endsTimeInpPickerView.setCurrentHour(beginHour);
		endsTimeInpPickerView.setCurrentMinute(beginMinute);
		
		endsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
			public void onTimeChanged(TimePicker timePick, int hour, int minute) {
				String timeStr = (hour < 10 ? "0" + hour : hour) + ":" +(minute < 10 ? "0" + minute : minute);
				tweetEditState.setEndsTime(timeStr);
			}
		});
		
		// Runs after the defaults and listeners are in place, so saved values override the
		// pickers' initial current time.
		setTimeData();
		
		// Handles the reply posted by `updateItem`. Only a `what` of `LesConst.YES` leads to
		// `goToNextPage`; a failure or an exception leaves the user on this screen with a toast.
		updateHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						goToNextPage();
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	
	private void setTimeData(){
		String beginsDate = tweetEditState.getBeginsDate();
		String beginsTime = tweetEditState.getBeginsTime();
		String endsDate = tweetEditState.getEndsDate();
		String endsTime = tweetEditState.getEndsTime();
		if(!Utils.isNullOrEmpty(beginsDate)){
			String[] arr = beginsDate.split("-");
			// Dates are stored as year-month-day with a one-based month, while `DatePicker` uses
			// zero-based months. So 1 is subtracted here and added back in `saveTimeData`.
			beginsDateInpPickerView.init(Utils.toIntValue(arr[0]), (Utils.toIntValue(arr[1])-1), Utils.toIntValue(arr[2]), null);
		}
		if(!Utils.isNullOrEmpty(beginsTime)){
			String[] arr = beginsTime.split(":");
			beginsTimeInpPickerView.setCurrentHour(Utils.toIntValue(arr[0]));
			beginsTimeInpPickerView.setCurrentMinute(Utils.toIntValue(arr[1]));
		}
		if(!Utils.isNullOrEmpty(endsDate)){
			String[] arr = endsDate.split("-");
			endsDateInpPickerView.init(Utils.toIntValue(arr[0]), (Utils.toIntValue(arr[1])-1), Utils.toIntValue(arr[2]), null);
		}
		if(!Utils.isNullOrEmpty(endsTime)){
			String[] arr = endsTime.split(":");
			endsTimeInpPickerView.setCurrentHour(Utils.toIntValue(arr[0]));
			endsTimeInpPickerView.setCurrentMinute(Utils.toIntValue(arr[1]));
		}
	}
	
	/**
	 * Only the dates are copied here, because the time listeners already keep the times in the
	 * state up to date.
	 */
	private void saveTimeData(){
		// 缓存用户数据
		int y = beginsDateInpPickerView.getYear();
		int m = beginsDateInpPickerView.getMonth();
		int d = beginsDateInpPickerView.getDayOfMonth();
		String beginsDateStr = y + "-" + Utils.padZeroValue(m+1) + "-" + Utils.padZeroValue(d);
		tweetEditState.setBeginsDate(beginsDateStr);
		
		int y1 = endsDateInpPickerView.getYear();
		int m1 = endsDateInpPickerView.getMonth();
		int d1 = endsDateInpPickerView.getDayOfMonth();
		String endsDateStr = y1 + "-" + Utils.padZeroValue(m1+1) + "-" + Utils.padZeroValue(d1);
		tweetEditState.setEndsDate(endsDateStr);
	}

	// check if the data is valid
	private boolean checkTime() {
		// Replaces missing values with empty strings and then always returns true, so finishing
		// never stops here.
		if(Utils.isNullOrEmpty(tweetEditState.getBeginsDate())){
			tweetEditState.setBeginsDate("");
		}
		if(Utils.isNullOrEmpty(tweetEditState.getBeginsTime())){
			tweetEditState.setBeginsTime("");
		}
		if(Utils.isNullOrEmpty(tweetEditState.getEndsDate())){
			tweetEditState.setEndsDate("");
		}
		if(Utils.isNullOrEmpty(tweetEditState.getEndsTime())){
			tweetEditState.setEndsTime("");
		}
		
		return true;
	}
	
	public void updateItem(){
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// Appending an empty string turns the item id into a string for the parameter map.
				params.put("item_id", tweetEditState.getItemId() + "");
				params.put("time_begins_date", tweetEditState.getBeginsDate());
				params.put("time_begins_time", tweetEditState.getBeginsTime());
				params.put("time_ends_date", tweetEditState.getEndsDate());
				params.put("time_ends_time", tweetEditState.getEndsTime());
				String method = "/pro/updtimeinfo";
				String url = LesConst.WEB_SERVICE_ROOT + method;
				// Network work stays off the UI thread. The wrapped response is handed to
				// `updateHandler`, which touches the UI.
				String content = new RequestWS().request(context, params, url);
				Message msg = new Message();
				MsgWrapper.wrap(content, msg);
				updateHandler.sendMessage(msg);
			}
		}.start();
	}
	private void goToNextPage(){
		Intent intent = new Intent(context, AddTweetActivity.class);
		startActivity(intent);
		finish();
	}
}
