/*
 * Lets the user type a text entry, posts it to the web service, and opens the user's item list on
 * success. onCreate reads the extras, labels the header from the skill_type extra, and builds
 * postHandler. The save button calls save, which checks the text and starts a worker thread. That
 * thread calls pushData and hands the filled Message to postHandler. The handler then picks
 * between success, a login prompt, server error text and a generic connection toast.
 */
package com.xyz.together.tag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.profile.tag.MyItemsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class AddTagListActivity extends ActivityBase {

	private final Context context = this;

	/**
	 * Read from the "skill_type" extra and used only to pick the header label; it stays null when
	 * the extra is absent.
	 */
	String tagType = null;
	
	private TextView descHeaderView;
	private EditText descInpView;
	
	private RelativeLayout backBtnBoxView;
	private TextView saveBtnView;

	private Handler postHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_value_stuff);

		Intent intent = getIntent();

		if (intent != null) {
			itemId = intent.getStringExtra("item_id");
			tagType = intent.getStringExtra("skill_type");
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		descHeaderView = (TextView) findViewById(R.id.descHeader);
		descInpView = (EditText) findViewById(R.id.descInp);
		
		// equalsIgnoreCase is called on the constant, so a null tagType matches neither branch and
		// the header keeps its layout text.
		if(AppConst.OUTBOUND.equalsIgnoreCase(tagType)){
			descHeaderView.setText(getString(R.string.outbound_lbl));
		}
		else if(AppConst.INBOUND.equalsIgnoreCase(tagType)){
			descHeaderView.setText(getString(R.string.inbound_lbl));
		}
		
		// Reads the Message that pushData filled through MsgWrapper: a what equal to LesConst.YES
		// means saved, and any other value is explained from the bundle.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {

				try {
					Bundle resBundle = msg.getData();

					if (msg.what == LesConst.YES) {
						Toast.makeText(
								context,
								getResources().getString(
										R.string.DATA_SAVED), Toast.LENGTH_SHORT)
								.show();

						// After a save the user goes to MyItemsActivity and this screen finishes,
						// so Back does not return to the filled form.
						Intent intent = new Intent(context,
								MyItemsActivity.class);
						
						startActivity(intent);
						finish();
					}

					else {
						// A non-empty LOGGED_IN entry is checked before any error text, so a login
						// problem opens the login popup instead of a toast.
						if (!Utils.isNullOrEmpty(resBundle
								.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}

						// Server error text takes priority; CONN_NOT_AVAILABLE appears only when
						// ERROR_500 is empty or absent.
						String message = resBundle
								.getString(LesConst.ERROR_500);

						if (!Utils.isNullOrEmpty(message)) {
							Toast.makeText(context, message, Toast.LENGTH_SHORT)
									.show();
							return;
						} else {
							Toast.makeText(
									context,
									getResources().getString(
											R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any exception while reading the bundle or showing the result ends in the
					// posting-failed toast.
					Toast.makeText(
							context,
							getResources().getString(R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			}
			else if (R.id.saveBtn == v.getId()) {
				save();
			} 
			else if (R.id.refreshBtn == v.getId()) {
				Intent activityIntent = new Intent(context,
						AddTagListActivity.class);
				startActivity(activityIntent);
			}
		}
	};
	
	/**
	 * Checks the input, then posts it off the main thread; the result comes back through
	 * postHandler.
	 */
	private void save(){
		
		// Trimming first means input made only of spaces counts as empty.
		String title = descInpView.getText().toString().trim();
		
		if(Utils.isNullOrEmpty(title)){
			Toast.makeText(context, getResources().getString(R.string.pls_value_stuff_title_hint),
					Toast.LENGTH_SHORT).show();
			
			return;
		}
		else if(title.length() > 2000){
			// The limit applies after trimming; for example, 2001 characters shows
			// max_characters_allowed with "#" replaced by 2000 and moves focus back to the field.
			Toast.makeText(context, getResources().getString(R.string.max_characters_allowed).replace("#", "2000"),
					Toast.LENGTH_SHORT).show();
			
			descInpView.requestFocus();
			
			return;
		}
		
		final Map<String, String> params = new HashMap<String, String>();
		// The request body holds only the title key.
		params.put("title", title);

		Thread thread = new Thread() {
			public void run() {
				// Looper.prepare lets code on this worker thread that needs a Looper run;
				// it is quit once the message is sent, so the thread then ends.
				Looper.prepare();
				Message msg = new Message();

				pushData(msg, params);

				postHandler.sendMessage(msg);

				Looper.myLooper().quit();
				Looper.loop();
			}
		};

		thread.start();
	}
	
	/**
	 * Runs on the worker thread: sends params to the additem endpoint and lets MsgWrapper.wrap
	 * fill msg from the JSON reply. If the request or the wrapping throws, the stack trace is
	 * printed and msg is sent as it stands.
	 */
	private void pushData(Message msg, Map<String, String> params) {

		try {
			RequestWS requestWS = new RequestWS();
			String responseJson = requestWS.request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/valuestuff/additem");

			MsgWrapper.wrap(responseJson, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
