package com.xyz.box;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * The app's plain dialog: the given view in the middle of the screen, with no title and no frame
 * of its own, so the view's own background shows. Callers find the view's buttons through
 * findViewById, and close it with dismiss or cancel.
 */
public class CommonDialog extends Dialog {

	public CommonDialog(Context context, View view) {
		super(context);
		// The title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
		// A transparent window background means only the view's own background shows, with no
		// default dialog frame.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
}
