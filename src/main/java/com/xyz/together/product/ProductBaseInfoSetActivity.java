/*
 * Edits an item's base info, prefilled from the shared AppConst.proEditState: a trade type, a
 * title, a description and two on/off flags. The picked trade type lives in the tradeType field
 * and is shown by fillTradeType, while each flag lives in its view's tag, where "1" means on and
 * null or "" means off. Save validates the text, then a worker thread posts the fields to the
 * updatebaseinfo endpoint. The reply is wrapped into a Message for updateHandler, which on success
 * opens CompleteProductActivity and finishes this screen.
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

public class ProductBaseInfoSetActivity extends ActivityBase {
	
	private final Context context = this;
	private ProductEditState proEditState = AppConst.proEditState;
	private TextView saveBtnView;
	private ImageView backBtnView;
	private EditText titleInpView;
	private EditText descInpView;
	private LinearLayout tradeTypeBoxView;
	private LinearLayout tradeType1View;
	private LinearLayout tradeType2View;
	private LinearLayout tradeType3View;
	private LinearLayout supportOfferView;
	private ImageView supportOfferIconView;
	private LinearLayout supportCheckView;
	private ImageView supportCheckIconView;
	/**
	 * Starts as "normal" but is replaced from proEditState in onCreate before it is first drawn.
	 */
	String tradeType = "normal";
	public Dialog loadingDialog;
	/**
	 * Receives the wrapped reply that the worker thread in updateItem posts.
	 */
	private Handler updateHandler;

	// marks the child whose tag matches the current trade type as picked
	private void fillTradeType() {
		
		// Each child of tradeTypeBox is cast to a LinearLayout whose first child is its icon
		// ImageView. A different child layout would fail here with a ClassCastException.
		int subCount = tradeTypeBoxView.getChildCount();
		
		for(int i = 0; i < subCount; i++) {
			LinearLayout tradeTypeBoxSub = (LinearLayout) tradeTypeBoxView.getChildAt(i);
			ImageView tradeIconView = (ImageView)tradeTypeBoxSub.getChildAt(0);
			
			// Matching uses the String value, so a child tagged "normal" is marked picked when
			// tradeType is "normal". If no tag matches, every icon shows nopicked.
			if(tradeType.equals(tradeTypeBoxSub.getTag())) {
				tradeIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			} else {
				tradeIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_base_info_set);
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		saveBtnView = (TextView)findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		tradeTypeBoxView = (LinearLayout)findViewById(R.id.tradeTypeBox);
		
		tradeType1View = (LinearLayout) findViewById(R.id.tradeType1);
		tradeType1View.setOnClickListener(activityListener);
		
		tradeType2View = (LinearLayout) findViewById(R.id.tradeType2);
		tradeType2View.setOnClickListener(activityListener);
		
		tradeType3View = (LinearLayout) findViewById(R.id.tradeType3);
		tradeType3View.setOnClickListener(activityListener);
		
		// tradeType must be set before fillTradeType runs, because the icons are drawn from this
		// field.
		tradeType = proEditState.getTradeType();
		fillTradeType();
		
		titleInpView = (EditText)findViewById(R.id.titleInp);
		String title = proEditState.getTitle();
		titleInpView.setText(title);
		
		descInpView = (EditText)findViewById(R.id.descInp);
		String descripStr = proEditState.getDetail();
		descInpView.setText(descripStr);
		
		supportOfferView = (LinearLayout) findViewById(R.id.supportOffer);
		supportOfferView.setOnClickListener(activityListener);
		
		String supportOffer = proEditState.getSupportOffer();
		// Keeping the stored value in the tag lets the click handler toggle it and lets updateItem
		// read it back. Any non-empty value counts as on.
		supportOfferView.setTag(supportOffer);
		
		supportOfferIconView = (ImageView) findViewById(R.id.supportOfferIcon);
		
		if(Utils.isNullOrEmpty(supportOffer)) {
			supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
		} else {
			supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}
		
		supportCheckView = (LinearLayout) findViewById(R.id.supportCheck);
		supportCheckView.setOnClickListener(activityListener);	
		
		String supportCheck = proEditState.getSupportCheck();
		supportCheckView.setTag(supportCheck);
		
		supportCheckIconView = (ImageView) findViewById(R.id.supportCheckIcon);
		
		if(Utils.isNullOrEmpty(supportCheck)) {
			supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
		} else {
			supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}	
		
		// Replies are handled here, so the toasts and startActivity run in this handler's
		// handleMessage.
		updateHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				
				try {
					
					int mode = msg.what;
					
					Bundle data = msg.getData();
					
					// Any what value other than LesConst.YES, including a failed request, is shown
					// as service unavailable.
					if(mode == LesConst.YES) {
						
						Toast.makeText(ProductBaseInfoSetActivity.this, ProductBaseInfoSetActivity.this.getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						
						Intent intent = new Intent(ProductBaseInfoSetActivity.this, CompleteProductActivity.class);
						startActivity(intent);
						// Finishing removes the form, so going back from CompleteProductActivity
						// does not return to it.
						finish();
						
					} else {
						Toast.makeText(ProductBaseInfoSetActivity.this, ProductBaseInfoSetActivity.this.getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
					
	

				} catch(Exception e) {

					// An exception while handling the reply gets the same unavailable toast
					// instead of crashing the handler.
					Toast.makeText(ProductBaseInfoSetActivity.this, ProductBaseInfoSetActivity.this.getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.tradeType1 == v.getId() || R.id.tradeType2 == v.getId() || R.id.tradeType3 == v.getId()) {
				// The three trade-type views carry the same string tags that fillTradeType
				// compares against, so the tapped view's tag becomes the new selection.
				tradeType = (String) (v.getTag());
				fillTradeType();
			} else if(R.id.supportOffer == v.getId() || R.id.supportCheck == v.getId()) {
				
				// The toggle works on the tag. A null or "" tag becomes "1" and shows check_on,
				// and a "1" tag becomes "" and shows check_off.
				String selected = (String) v.getTag();
				
				if(Utils.isNullOrEmpty(selected)) {
					
					v.setTag("1");
					
					if(R.id.supportOffer == v.getId()) {
						supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else if(R.id.supportCheck == v.getId()) {
						supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					}
					
				} else {
					
					v.setTag("");
					
					if(R.id.supportOffer == v.getId()) {
						supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					} else if(R.id.supportCheck == v.getId()) {
						supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			
			} else if(R.id.saveBtn == v.getId()) {
				updateItem();
			}
		}
	};
	
	/**
	 * Checks run in order: empty title, then a title over 200 characters, then a description over
	 * 2000 characters. The first failure shows a toast, focuses the field and returns before any
	 * request is sent. An empty description is allowed; a 201-character title is rejected with
	 * V000013 + "200" + V000014.
	 */
	public void updateItem() {
		
		final String title = titleInpView.getText().toString().trim();
		
		if(Utils.isNullOrEmpty(title)) {	
        	Toast.makeText(ProductBaseInfoSetActivity.this, ProductBaseInfoSetActivity.this.getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();
        	titleInpView.requestFocus();
        	return;
		}
		
		int maxTitleLen = 200;
    	if(title.length() > maxTitleLen) {
        	Toast.makeText(ProductBaseInfoSetActivity.this, ProductBaseInfoSetActivity.this.getResources().getString(R.string.V000013) + (maxTitleLen) + ProductBaseInfoSetActivity.this.getResources().getString(R.string.V000014), Toast.LENGTH_SHORT).show();
        	titleInpView.requestFocus();
        	return;
    	}
    	
    	final String desc = descInpView.getText().toString().trim();
    	
    	int maxDescLen = 2000;
    	if(desc.length() > maxDescLen) {
        	Toast.makeText(ProductBaseInfoSetActivity.this, ProductBaseInfoSetActivity.this.getResources().getString(R.string.V000018) + (maxDescLen) + ProductBaseInfoSetActivity.this.getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();
        	descInpView.requestFocus();
        	return;
    	}
    	
		// Both flags are read from their tags on the UI thread into finals, but tradeType is read
		// from the field inside the thread.
		final String supportOffer = (String) supportOfferView.getTag();
		final String supportCheck = (String) supportCheckView.getTag();
		
		// The request runs on a new thread rather than the UI thread. Its result comes back only
		// through updateHandler.
		new Thread() {
			public void run(){

				Map<String,String> paramMap = new HashMap<String,String>();
				String routerPath = LesConst.WEB_SERVICE_ROOT + "/profile/app/updatebaseinfo";
				// Appending "" turns the item id into the string form the parameter map needs.
				paramMap.put("item_id", proEditState.getProId() + "");
				paramMap.put("trade_type", tradeType);
				paramMap.put("title", title);
				paramMap.put("desc", desc);
				paramMap.put("support_offer", supportOffer);
				paramMap.put("support_check", supportCheck);     		
				String content = new RequestWS().request(context, paramMap, routerPath);
				Message message = new Message();
				// MsgWrapper.wrap fills the message from the response text, and the handler then
				// branches on its what value.
				MsgWrapper.wrap(content, message);
				updateHandler.sendMessage(message);
				
			}
		}.start();
	}

}
