/*
 * Files a report about an item. It reads item_id and type from the intent, checks the typed
 * reason, and posts the three values to the addflag endpoint on a background thread. postHandler
 * then shows a success toast and goes back, or shows the server's SUBMIT message.
 */
package com.xyz.together;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class FlagActivity extends ActivityBase {

	private final Context context = this;
	
	private String itemId;
	private String type;
	private ImageView backBtnView;
	private TextView saveBtnView;
	private Handler postHandler;
	private EditText flagDescView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flag);
		
		Intent intent = getIntent();
		if (intent != null) {
			// null is the fallback, so a missing extra is sent as null in the report.
			itemId = Utils.toStringValue(intent.getStringExtra("item_id"), null);
			type = Utils.toStringValue(intent.getStringExtra("type"), null);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		flagDescView = (EditText) findViewById(R.id.flagDesc);
		
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(FlagActivity.this, getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show(); // 操作成功
						back();
					} else {
						Bundle bundle = msg.getData();
						String submit = bundle.getString(LesConst.SUBMIT);
						Toast.makeText(FlagActivity.this, submit, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(FlagActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show(); // 操作失败
				}
			}
		};
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // 返回
				back();
			} else if (R.id.saveBtn == v.getId()) {
				submitData();
			}
		}
	};
	
	private void submitData() {
		String detailRaw = flagDescView.getText().toString();
		if (Utils.isNullOrEmpty(detailRaw)) {
			Toast.makeText(FlagActivity.this, "请输入举报理由", Toast.LENGTH_SHORT).show();
			flagDescView.requestFocus();
			return;
		}
		// The length limit is checked on the raw text, before filterText runs.
		if (detailRaw.length() > 2000) {
			Toast.makeText(FlagActivity.this, "举报理由最多2000 字符", Toast.LENGTH_SHORT).show();
			flagDescView.requestFocus();
			return;
		}
		final String detailTemp = Utils.filterText(detailRaw, "");
		
		// 发送数据
		Thread postThread = new Thread() {
			public void run() {
				// Gives this worker thread its own Looper before the request and message are
				// built.
				Looper.prepare();
				Map param = new HashMap<String, String>();
				param.put("item_id", itemId);
				param.put("type", type);
				param.put("detail", detailTemp);
				String response = new RequestWS().request(context, param, LesConst.WEB_SERVICE_ROOT + "/profile/addflag");
				Message msgHand = new Message();
				MsgWrapper.wrap(response, msgHand);
				postHandler.sendMessage(msgHand);
				// quit comes before loop, so loop returns at once and the thread can end.
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		postThread.start();
	}
}
