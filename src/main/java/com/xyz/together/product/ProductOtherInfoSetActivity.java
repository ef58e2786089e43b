/*
 * Edits a product's extra details: a "new" flag with its percentage, a trade reason and a
 * recommendation text. Values start from the shared edit state and are saved through a web
 * service. Save checks the three inputs on the calling thread, posts them from a worker thread,
 * and hands the reply to updateHandler; on success that handler opens CompleteProductActivity and
 * finishes this screen. The flag goes into the edit state as soon as it is toggled, while the text
 * fields are read only when saving.
 */
package com.xyz.together.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class ProductOtherInfoSetActivity extends ActivityBase {
	
	private final Context context = this;
	private ProductEditState proEditState = AppConst.proEditState;
	
	private ImageView backBtnView;
	private TextView saveBtnView;
	private LinearLayout itemNewBoxView;
	private ImageView itemNewIconView;
	private EditText newPercentageInpView;
	private EditText tradeReasonDescInpView;
	private EditText recommendDescInpView;
	private Handler updateHandler;	
	public Dialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//窗体初始化设置  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_other_info_set);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		newPercentageInpView = (EditText) findViewById(R.id.newPercentageInp);
		String newPercentage = proEditState.getNewPercentage();
		if (!Utils.isNullOrEmpty(newPercentage)) {
			newPercentageInpView.setText(newPercentage);
		}
		
		itemNewBoxView = (LinearLayout) findViewById(R.id.itemNewBox);
		itemNewIconView = (ImageView) findViewById(R.id.itemNewIcon);
		
		// The box's tag holds the checked state; it stays unset when the flag is 0, and the 0
		// default in toIntValue reads a missing tag as unchecked.
		if (proEditState.getItemNew() == 0) {
    		itemNewIconView.setImageResource(R.drawable.nopicked);
    	} else {
    		itemNewIconView.setImageResource(R.drawable.yespicked);
    		itemNewBoxView.setTag("1");
    	}
    	itemNewBoxView.setOnClickListener(
    		new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int itemNew = Utils.toIntValue(v.getTag(), 0);
					if (itemNew == 0) {
						itemNewIconView.setImageResource(R.drawable.yespicked);
						proEditState.setItemNew(1);
						v.setTag("1");
						
						// Checking fills in 10, the highest value updateItem accepts; unchecking
						// restores the default percentage string.
						newPercentageInpView.setText("10");
					} else {
						itemNewIconView.setImageResource(R.drawable.nopicked);
						proEditState.setItemNew(0);
						newPercentageInpView.setText(getResources().getString(R.string.default_new_percentage));
						v.setTag("0");
					}
				}
    		}
    	);
    	
    	tradeReasonDescInpView = (EditText) findViewById(R.id.tradeReasonDescInp);
    	String tradeReason = proEditState.getTradeReasonDesc();
    	tradeReasonDescInpView.setText(tradeReason);
    	
    	recommendDescInpView = (EditText) findViewById(R.id.recommendDescInp);
    	String recommendDesc = proEditState.getRecommendDesc();
    	recommendDescInpView.setText(recommendDesc);
		
		updateHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					msg.getData();
					// Only a successful save leaves this screen; failures stay here so the user
					// can retry.
					if (code == LesConst.YES) {						
						Toast.makeText(ProductOtherInfoSetActivity.this,
							ProductOtherInfoSetActivity.this.getResources().getString(R.string.saved),
							Toast.LENGTH_SHORT).show();
						
						Intent newActivity = new Intent(ProductOtherInfoSetActivity.this,
							CompleteProductActivity.class);
                		startActivity(newActivity);
                		
                		finish();
					} else {
						Toast.makeText(ProductOtherInfoSetActivity.this,
							ProductOtherInfoSetActivity.this.getResources().getString(
								R.string.service_unavailable), Toast.LENGTH_SHORT)
							.show();
					}
				} catch (Exception ex) {
					Toast.makeText(ProductOtherInfoSetActivity.this,
						ProductOtherInfoSetActivity.this.getResources().getString(
							R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				ProductOtherInfoSetActivity.this.back();
			} else if (R.id.saveBtn == v.getId()) {
				updateItem();
			}
		}
	};
	
	public void updateItem() {	
		final String newPercentage = newPercentageInpView.getText().toString().trim();
		// Accepted range is above 0 up to 10 inclusive: "10" passes, while "0" and "10.5" are
		// rejected and focus returns to the field.
		if (Utils.toFloatValue(newPercentage) <= 0 || Utils.toFloatValue(newPercentage) > 10) {
			Toast.makeText(this, getResources().getString(R.string.new_percentage_invalid_hint), Toast.LENGTH_SHORT).show();
    		newPercentageInpView.requestFocus();
    		return;
		}
		final String tradeReason = tradeReasonDescInpView.getText().toString().trim();
		// Both text limits count characters after trimming; the first field that fails gets focus
		// and the save stops.
		if (tradeReason.length() > 500) {
			Toast.makeText(this, "发起交易原因最多500字符", Toast.LENGTH_SHORT).show();
    		tradeReasonDescInpView.requestFocus();
    		return;
		}
		final String recommendDesc = recommendDescInpView.getText().toString().trim();
		if (recommendDesc.length() > 500) {
			Toast.makeText(this, "推荐理由最多500字符", Toast.LENGTH_SHORT).show();
    		recommendDescInpView.requestFocus();
    		return;
		}
		
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>() ;
				params.put("item_id", "" + proEditState.getProId());
				// item_new is read from the edit state when the thread runs, so it reflects the
				// latest toggle rather than the field values captured above.
				params.put("item_new", "" + proEditState.getItemNew());
				params.put("new_percentage", newPercentage);
				params.put("trade_reason_desc", tradeReason);
				params.put("recommend_desc", recommendDesc);
				
				String targetPath = LesConst.WEB_SERVICE_ROOT + "/profile/app/updateotherinfo";				
				String jsonResult = new RequestWS().request(context, params,
					targetPath);
				Message msg = new Message();
				MsgWrapper.wrap(jsonResult, msg);
				updateHandler.sendMessage(msg);
			};
		}.start();
	}
}
