package com.xyz.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Counts down on the button that asks for a verification code: while it runs the button shows the
 * seconds left and cannot be tapped; at the end it shows its own text again and can be tapped.
 */
public class CountDownTimerUtils extends CountDownTimer {
	private Context context;
	private TextView mTextView;
	private CharSequence originalText;

	/**
	 * @param millisInFuture    length of the countdown, in milliseconds
	 * @param countDownInterval time between two ticks, in milliseconds
	 */
	public CountDownTimerUtils(Context context, TextView textView, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.context = context;
		this.mTextView = textView;
		// Taken now, so onFinish puts back the text the button had when the timer was made.
		this.originalText = textView.getText();
	}

	/**
	 * Runs on every tick; at 1500 ms left the text shows 2, and 0 never shows, since onFinish
	 * takes over.
	 */
	@Override
	public void onTick(long millisUntilFinished) {
		mTextView.setClickable(false);
		mTextView.setEnabled(false);
		// Rounded up, so the first tick of a 60000 ms countdown shows 60.
		mTextView.setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
	}

	@Override
	public void onFinish() {
		mTextView.setText(originalText);
		mTextView.setClickable(true);
		mTextView.setEnabled(true);
	}
}
