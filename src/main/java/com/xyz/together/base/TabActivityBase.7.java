package com.xyz.together.base;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.profile.order.StartTransactionActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.HotShWS;
import com.xyz.together.webservice.endpoint.product.TopShWS;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class  TabActivityBase extends TabActivity {
	private final Context context = this;
	protected String from;
	
	private TransparentDialog topItemComfirmDialogView;
	private TransparentDialog hotItemComfirmDialogView;
	private CommonDialog itemLongPressedDialogView;
	protected FullScreenDialog payDialogView;
	protected class FullScreenDialog extends Dialog {
		public FullScreenDialog(Context context, View view) {
			super(context, R.style.mydialog);
			this.setContentView(view);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.y = 0;
			params.x = 0;
			this.setParams(params);
			getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		}
		
		// sizes the params to the screen area below the visible frame's top
		private void setParams(ViewGroup.LayoutParams params) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Rect rect = new Rect();
			this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			// The height is the display height minus the top of the visible frame, e.g. 1920 - 72
			// = 1848 pixels when a 72 pixel bar sits above the frame.
			params.height = dm.heightPixels - rect.top;
			params.width = dm.widthPixels;
		}
	}
	
	protected class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View v) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(v);
			
			Window win = this.getWindow();
			// in order to set the background-transparent
			win.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams lp = win.getAttributes();
			win.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			lp.y = 0;
			
			// dialog spans the full screen width
			lp.width = getResources().getDisplayMetrics().widthPixels;
			win.setAttributes(lp);
		}
	}
	
	// pop up top confirm box for the item
	protected void popupTopItemComfirmDialog(String itemId) {
		View popupTopItemComfirmDialog = LayoutInflater.from(context).inflate(R.layout.popup_top_item_box, null);
		
		// first time configuration
		if (topItemComfirmDialogView == null) {
			topItemComfirmDialogView = new TransparentDialog(context, popupTopItemComfirmDialog);
		} else {
			// Dismissing before show lets the reused dialog be shown again for a new item without
			// stacking a second window.
			topItemComfirmDialogView.dismiss();
		}
		topItemComfirmDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		LinearLayout closePopupItemTopWrapper = (LinearLayout)topItemComfirmDialogView
			.findViewById(R.id.closePopupItemTopWrapper);
		// The item id rides on the close wrapper's tag, so the shared listener reads it from
		// there; the option rows carry no tag.
		closePopupItemTopWrapper.setTag(itemId);
		closePopupItemTopWrapper.setOnClickListener(rootActivityListener);
		
		LinearLayout opt1 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(rootActivityListener);
		LinearLayout opt2 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(rootActivityListener);
		LinearLayout opt3 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(rootActivityListener);
		LinearLayout opt4 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(rootActivityListener);
		
		topItemComfirmDialogView.show();
	}
	
	protected Handler topProHandler;
	/**
	 * The request runs on a new thread, and its result is posted to topProHandler, which must be
	 * set before calling or the send will fail on a null handler.
	 */
	public void topPro(final String itemId, final String days) {
		new Thread() {
			@Override
			public void run() {
				String data = new TopShWS().request(context, itemId, days);
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				topProHandler.sendMessage(msg);
			}
		}.start();
	}
	
	// pop up hot confirm box for the item
	protected void popupHotItemComfirmDialog(String itemId) {
		View popupHotItemComfirmDialog = LayoutInflater.from(context).inflate(R.layout.popup_hot_item_box, null);
		
		// first time configuration
		if (hotItemComfirmDialogView == null) {
			hotItemComfirmDialogView = new TransparentDialog(context, popupHotItemComfirmDialog);
		} else {
			hotItemComfirmDialogView.dismiss();
		}
		hotItemComfirmDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		LinearLayout closePopupItemHotWrapper = (LinearLayout)hotItemComfirmDialogView
			.findViewById(R.id.closePopupItemHotWrapper);
		// The item id is stored on the close wrapper's tag for the shared listener.
		closePopupItemHotWrapper.setTag(itemId);
		closePopupItemHotWrapper.setOnClickListener(rootActivityListener);
		
		LinearLayout hot_opt1 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
		hot_opt1.setOnClickListener(rootActivityListener);
		LinearLayout hot_opt2 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
		hot_opt2.setOnClickListener(rootActivityListener);
		LinearLayout hot_opt3 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
		hot_opt3.setOnClickListener(rootActivityListener);
		LinearLayout hot_opt4 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
		hot_opt4.setOnClickListener(rootActivityListener);
		
		hotItemComfirmDialogView.show();
	}
	
	protected Handler hotProHandler;
	/**
	 * Same pattern as topPro, but the result goes to hotProHandler, which must be assigned first.
	 */
	public void hotPro(final String itemId, final String days) {
		new Thread() {
			@Override
			public void run() {
				String data = new HotShWS().request(context, itemId, days);
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				hotProHandler.sendMessage(msg);
			}
		}.start();
	}
	
	protected Handler delProHandler;
	/**
	 * The removal result is posted to delProHandler, which must be assigned before the call.
	 */
	public void delPro(final String itemId) {
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> reqParam = new HashMap<String, Object>();
				// Appending an empty string turns a null id into the text "null" instead of
				// failing.
				reqParam.put("item_id", itemId + "");
				String data = new RequestWS().request(context, reqParam,
					LesConst.WEB_SERVICE_ROOT + "/profile/app/removeitem");
				
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				delProHandler.sendMessage(msg);
			}
		}.start();
	}
	
	protected Handler offshelfProHandler;
	/**
	 * The shelf toggle result is posted to offshelfProHandler, which must be assigned before the
	 * call.
	 */
	public void offshelfPro(final String itemId) {
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> reqParam = new HashMap<String, Object>();
				reqParam.put("item_id", itemId + "");
				String data = new RequestWS().request(context, reqParam,
					LesConst.WEB_SERVICE_ROOT + "/profile/app/onoffshelfitem");
				
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				offshelfProHandler.sendMessage(msg);
			}
		}.start();
		
	}
	
	protected String[] filterSkippedItems(String[] cplStyleEntries) {
		
		List<String> newEntries = new ArrayList<String>();
		String jsonData = Utils.readFile("is.together.ini");
		if (!Utils.isNullOrEmpty(jsonData)) {
			String[] skipArray = jsonData.split(LesConst.OBJECT_SP);
			for (String entry : cplStyleEntries) {
				// Only the part before the first VALUE_SP separator is compared against the skip
				// list, so an entry without the separator is matched whole.
				String[] arr = entry.split(LesConst.VALUE_SP);
				String key = arr[0];
				boolean allow = true;
				// A null or empty ini file leaves the input array returned as is; otherwise a new
				// array is built, keeping the input order.
				for (String skipKey : skipArray) {
					if (skipKey.equals(key)) {
						allow = false;
						break;
					}
				}
				if (allow) {
					newEntries.add(entry);
				}
			}
			cplStyleEntries = new String[newEntries.size()];
			newEntries.toArray(cplStyleEntries);
		}
		return cplStyleEntries;
	}
	
	protected void popupPayWindow(JSONObject txDataObj) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View popup = inflater.inflate(R.layout.pay_options_panel, null);
		
		// A fresh full screen dialog replaces payDialogView on each call, so the close and pay
		// listeners cancel whichever dialog is current at click time.
		payDialogView = new FullScreenDialog(context, popup);
		payDialogView.getWindow().setGravity(Gravity.FILL);
		
		TextView closeBtn = (TextView)popup.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payDialogView.cancel();
			}
		});
		
		String alipayJsonStr, alipayMethod = null, alipayUrl = null;
		String wxPayJsonStr, wxMethod = null, wxUrl = null;
		String payMethods = null;
		String transaction = null;
		String order_id = null;
		String pay_key = null;
		String amount = null;
		
		// Any JSON failure is swallowed, so values read before it are kept and the rest stay null;
		// a missing "pay_methods" key leaves both pay options hidden.
		try {
			JSONObject jsonObj = AppConst.userState.getPayInfoObj();
			if (jsonObj != null) {
				payMethods = jsonObj.getString("pay_methods");
				if (jsonObj.has("alipay")) {
					alipayJsonStr = jsonObj.getString("alipay");
					JSONObject alipayObj = new JSONObject(alipayJsonStr);
					alipayMethod = alipayObj.getString(AppConst.PAY_METHOD);
					alipayUrl = alipayObj.getString(AppConst.PAY_URL);
				}
				if (jsonObj.has("wechatpay")) {
					wxPayJsonStr = jsonObj.getString("wechatpay");
					JSONObject wechatObj = new JSONObject(wxPayJsonStr);
					wxMethod = wechatObj.getString(AppConst.PAY_METHOD);
					wxUrl = wechatObj.getString(AppConst.PAY_URL);
				}
			}
			
			if (txDataObj != null) {
				transaction = Utils.getSetInfo(txDataObj, "transaction");
				order_id = Utils.getSetInfo(txDataObj, "order_id");
				pay_key = Utils.getSetInfo(txDataObj, "pay_key");
				amount = Utils.getSetInfo(txDataObj, "amount");
			}
		} catch (Exception e1) {
		}
		
		// Copies into final locals so the click listeners below can capture them.
		final String wechatpayMethodFinal = wxMethod;
		final String wechatpayUrlFinal = wxUrl;
		final String alipayMethodFinal = alipayMethod;
		final String alipayUrlFinal = alipayUrl;
		
		RelativeLayout alipayLayout = (RelativeLayout)popup.findViewById(R.id.alipayWrapper);
		String payTypeAl = (String)alipayLayout.getTag();
		final Bundle extras = new Bundle();
		// Only non-empty transaction fields go into the extras that are forwarded to
		// StartTransactionActivity.
		if (!Utils.isNullOrEmpty(transaction)) {
			extras.putString("transaction", transaction);
		}
		if (!Utils.isNullOrEmpty(order_id)) {
			extras.putString("order_id", order_id);
		}
		if (!Utils.isNullOrEmpty(pay_key)) {
			extras.putString("pay_key", pay_key);
		}
		if (!Utils.isNullOrEmpty(amount)) {
			extras.putString("amount", amount);
		}
		
		alipayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The comparison is called on the constant, so a null method is simply treated as
				// not a QR code and falls through to alipayClicked.
				if (AppConst.QR_CODE.equalsIgnoreCase(alipayMethodFinal)) {
					// The extras bundle is shared by both pay listeners, so pay_url is overwritten
					// by whichever option is clicked.
					extras.putString("pay_url", alipayUrlFinal);
					Intent intent = new Intent(TabActivityBase.this, StartTransactionActivity.class);
					intent.putExtras(extras);
					TabActivityBase.this.startActivity(intent);
				} else {
					alipayClicked();
				}
				payDialogView.cancel();
			}
		});
		
		// The option shows only when its layout tag appears in the comma separated pay_methods
		// list.
		if (Utils.containsItems(payMethods, payTypeAl, ",")) {
			alipayLayout.setVisibility(View.VISIBLE);
		} else {
			alipayLayout.setVisibility(View.GONE);
		}
		
		RelativeLayout wechatpayLayout = (RelativeLayout)popup.findViewById(R.id.wechatWrapper);
		String payTypeWX = (String)wechatpayLayout.getTag();
		
		wechatpayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A null method falls through to wechatpayClicked, as with the alipay option.
				if (AppConst.QR_CODE.equalsIgnoreCase(wechatpayMethodFinal)) {
					extras.putString("pay_url", wechatpayUrlFinal);
					Intent intent = new Intent(TabActivityBase.this, StartTransactionActivity.class);
					intent.putExtras(extras);
					TabActivityBase.this.startActivity(intent);
				} else {
					wechatpayClicked();
				}
				payDialogView.cancel();
			}
		});
		
		// Visibility follows the wechat layout's tag against the same comma separated list.
		if (Utils.containsItems(payMethods, payTypeWX, ",")) {
			wechatpayLayout.setVisibility(View.VISIBLE);
		} else {
			wechatpayLayout.setVisibility(View.GONE);
		}
		
		payDialogView.show();
	}
	
	/**
	 * Back press may cancel the dialog, but a touch outside does not; the caller is the one who
	 * must show it.
	 */
	protected Dialog createLoadingDialog(Context context, String msg) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout)v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView)v.findViewById(R.id.loadingImg);
		TextView tipTextView = (TextView)v.findViewById(R.id.tipTextView);
		
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		
		tipTextView.setText(msg);
		
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		// Only the inner dialog_view layout becomes the content, stretched to fill the dialog
		// window.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		loadingDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		
		return loadingDialog;
		
	}
	
	protected void popupItemLongPressedDialog(String itemId, String title, String img) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View itemLongPressedDialog = inflater.inflate(R.layout.item_long_pressed, null);
		
		LinearLayout popupOpt0 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt0);
		popupOpt0.setTag(itemId);
		popupOpt0.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt1 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt1);
		popupOpt1.setTag(itemId);
		popupOpt1.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt2 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt2);
		popupOpt2.setTag(itemId);
		popupOpt2.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt3 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt3);
		popupOpt3.setTag(itemId);
		popupOpt3.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt4 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt4);
		popupOpt4.setTag(itemId);
		popupOpt4.setOnClickListener(longPressedItemListener);
		
		LinearLayout popupOpt5 = (LinearLayout)itemLongPressedDialog.findViewById(R.id.popupOpt5);
		popupOpt5.setTag(itemId);
		popupOpt5.setOnClickListener(longPressedItemListener);
		
		TextView titleView = (TextView)itemLongPressedDialog.findViewById(R.id.itemTitle);
		titleView.setText(title);
		TextView picView = (TextView)itemLongPressedDialog.findViewById(R.id.itemPic);
		// The image value is kept on the tag of the picture text view rather than shown as text.
		picView.setTag(img);
		
		// the dialog is built on the freshly inflated view so it shows this item
		itemLongPressedDialogView = new CommonDialog(context, itemLongPressedDialog);
		
		itemLongPressedDialogView.show();
		
	}
	
	protected void parseCatsData(String jsonArrayData, String cat_id_3_selected, String cat_id_2_selected) {
		// Parse failures are printed and dropped, so malformed input leaves nothing parsed and no
		// error reaches the caller.
		try {
			JSONArray jsonArray = new JSONArray(jsonArrayData);
			parseCatsData(jsonArray, cat_id_3_selected, cat_id_2_selected);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
