/*
 * Lets the user build a list of prices for a tweet item, each with a price type and a unit, and
 * keeps that list in the shared `TweetEditState`. `listPrices` rebuilds the rows from the stored
 * string when the screen opens. `addPrice` and the delete branch of the click listener then keep
 * the on-screen rows and the stored string in step. Tapping the unit box starts a background
 * request in `pullUnits`. Its reply reaches `unitsHandler` on the UI thread, which opens the unit
 * picker dialog. Finishing adds the current input and returns to `AddTweetActivity`.
 */
package com.xyz.together.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.product.ListPriceUnitsWS;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPricesSetActivity extends ActivityBase {
	private final Context context = this;
	private ImageView backBtnView;
	private TextView finishView;
	private Handler unitsHandler;
	private LinearLayout priceTypeRadioBoxView, priceType0View, priceType1View, pricesWrapView,priceInpUnitPickerWrapView;
	private EditText priceInpView;
	private Button addPriceView;
	private TextView priceUnitView;
	private ImageView priceType0IconView, priceType1IconView;
	/**
	 * An empty string means no price type has been picked yet. It is set from the tag of the
	 * tapped type row, and both validators reject it while it is empty.
	 */
	String priceType = "";
	/**
	 * The prices live here as one string: JSON objects with keys p, pu and pt, joined by
	 * `LesConst.VALUE_SP`. `listPrices`, `addPrice` and the delete branch all read or rewrite this
	 * one string.
	 */
	private TweetEditState tweetEditState = AppConst.tweetEditState;
	private CommonDialog unitPickerDialogView;
	/**
	 * Every clickable view routes through this one listener: the header buttons, the type rows,
	 * the unit picker dialog and each price row's delete icon. It picks a branch by view id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.priceType0 == v.getId() || R.id.priceType1 == v.getId()) {
				priceType = (String) v.getTag();
				// Acts as a radio group: each child of the radio box is a row whose first child is
				// its check icon. Only the row whose tag equals the picked type gets the picked
				// drawable, and every other row is reset.
				int childrenCount = priceTypeRadioBoxView.getChildCount();
				for (int i = 0; i < childrenCount; i++) {
					LinearLayout rowBox = (LinearLayout) priceTypeRadioBoxView.getChildAt(i);
					ImageView checkView = (ImageView) rowBox.getChildAt(0);
					if (priceType.equals(rowBox.getTag())) {
						checkView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}else{
						checkView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			} else if (R.id.finish == v.getId()) {
				if (isPriceValid()) {
					// Adds the current input to the stored list, as the add button does, so rows
					// added earlier are kept.
					addPrice();
					Intent intent = new Intent(context, AddTweetActivity.class);
					startActivity(intent);
					finish();
				}
			} else if (R.id.priceInpUnitPickerWrap == v.getId()) {
				pullUnits();
			} else if (R.id.optItem == v.getId()) {
				unitPickerDialogView.cancel();
				// The option's tag holds the decoded unit name. The whole label, prefix included,
				// is what `addPrice` later stores as the unit.
				String unit = v.getTag().toString();
				priceUnitView.setText("￥/" + unit);
			} else if (R.id.closePopupInnerWrapper == v.getId()) {
				unitPickerDialogView.cancel();
			} else if (R.id.addPrice == v.getId()) {
				if (checkPrice()) {
					// 内容填写正确
					addPrice();
				}
			}else if (R.id.priceDel == v.getId()) {
				// The delete icon's tag is the exact JSON string stored for that row, so it is
				// removed by exact match. Every identical entry is dropped together.
				String delPrice = v.getTag().toString();
				String prices = tweetEditState.getPrices();
				if(!Utils.isNullOrEmpty(prices)){
					String[] priceArr = prices.split(LesConst.VALUE_SP);
					StringBuffer keptPricesBuffer = new StringBuffer();
					for(String price : priceArr){
						if(!price.equals(delPrice)){
							// Each kept entry is prefixed with the separator, and the leading one
							// is then stripped. With entries A, B, C and B deleted, the buffer
							// becomes SP A SP C, then A SP C. Deleting the only entry leaves an
							// empty string.
							keptPricesBuffer.append(LesConst.VALUE_SP).append(price);
						}
					}
					StringBuffer pricesBuffer = keptPricesBuffer;
					if(keptPricesBuffer.length() > 0){
						// Both `split` and `replaceFirst` treat `VALUE_SP` as a regular
						// expression.
						pricesBuffer = new StringBuffer().append(keptPricesBuffer.toString().replaceFirst(LesConst.VALUE_SP, ""));
					}
					tweetEditState.setPrices(pricesBuffer.toString());
					// The delete icon sits two levels inside the row inflated from `price_item`.
					// Removing the grandparent drops the whole row from the list.
					LinearLayout rowBox = (LinearLayout)v.getParent().getParent();
					pricesWrapView.removeView(rowBox);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet_prices_set);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		finishView = (TextView) findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);

		priceTypeRadioBoxView = (LinearLayout) findViewById(R.id.priceTypeRadioBox);

		priceType0View = (LinearLayout) findViewById(R.id.priceType0);
		priceType0View.setOnClickListener(activityListener);
		priceType0IconView = (ImageView) findViewById(R.id.priceType0Icon);
		priceType1View = (LinearLayout) findViewById(R.id.priceType1);
		priceType1View.setOnClickListener(activityListener);
		priceType1IconView = (ImageView) findViewById(R.id.priceType1Icon);

		priceInpView = (EditText) findViewById(R.id.priceInp);

		priceInpUnitPickerWrapView = (LinearLayout) findViewById(R.id.priceInpUnitPickerWrap);
		priceInpUnitPickerWrapView.setOnClickListener(activityListener);

		priceUnitView = (TextView) findViewById(R.id.priceUnit);

		addPriceView = (Button) findViewById(R.id.addPrice);
		addPriceView.setOnClickListener(activityListener);

		pricesWrapView = (LinearLayout) findViewById(R.id.pricesWrap);
		
		listPrices();

		// Runs on the UI thread with the message built by `pullUnits`. A `what` of `LesConst.YES`
		// with a non-empty list opens the picker. Any other `what` shows a connection toast, and
		// an exception while building the dialog shows a data-not-loaded toast.
		unitsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) {
						String lsobj = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(lsobj)) {
							popupUnitPickerDialog(lsobj);
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	
	// check if the data is valid
	private boolean isPriceValid() {
		// Runs the same three checks as `checkPrice`. First a type must be picked, then the
		// trimmed input must be non-empty, then it must parse to a number above zero. The first
		// failure shows a toast, moves focus and returns false.
		if (Utils.isNullOrEmpty(priceType)) {
			Toast.makeText(context, getString(R.string.price_type_empty), Toast.LENGTH_SHORT).show();
			priceTypeRadioBoxView.requestFocus();
			return false;
		}
		String price = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(price)) {
			Toast.makeText(context, getString(R.string.pls_fill_price), Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		}
		float priceNum = Utils.toFloatValue(price);
		// Zero and negative amounts are rejected here. Whether unparsable text also lands here
		// depends on what `Utils.toFloatValue` returns for it.
		if (priceNum <= 0) {
			Toast.makeText(context, getString(R.string.pls_fill_price_right), Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		}
		return true;
	}
	// check if the data is valid
	private boolean checkPrice() {
		if (Utils.isNullOrEmpty(priceType)) {
			Toast.makeText(context, getString(R.string.price_type_empty), Toast.LENGTH_SHORT).show();
			priceTypeRadioBoxView.requestFocus();
			return false;
		}
		String price = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(price)) {
			Toast.makeText(context, getString(R.string.pls_fill_price), Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		}
		float priceNum = Utils.toFloatValue(price);
		if (priceNum <= 0) {
			Toast.makeText(context, getString(R.string.pls_fill_price_right), Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		}
		return true;
	}
	

	private void addPrice() {
		// The typed text is reformatted by `Utils.calculate2` before being stored, so the stored p
		// value can differ from what was typed.
		String price = priceInpView.getText().toString().trim();
		price = Utils.calculate2(Utils.toDoubleValue(price));
		// price unit
		String unit = priceUnitView.getText().toString().trim();
		JSONObject priceObj;
		try {
			priceObj = new JSONObject();
			priceObj.put("p", price);
			priceObj.put("pu", unit);
			priceObj.put("pt", priceType);
			// `getPrices()` must return a non-null string here, since `indexOf` and the
			// concatenation below use it directly.
			String prices = tweetEditState.getPrices();
			String priceStrNew = priceObj.toString();
			// A price whose JSON text already occurs in the stored string is neither shown nor
			// stored again. This keeps a repeated add or finish from duplicating a row.
			if(prices.indexOf(priceStrNew) == -1){
				LinearLayout rowBox = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.price_item, null);
				String priceStr = price + LesConst.PAIR_SP + unit;
				TextView priceView = (TextView) rowBox.findViewById(R.id.price);
				priceView.setText(priceStr);
				ImageView delView = (ImageView)rowBox.findViewById(R.id.priceDel);
				delView.setTag(priceStrNew);
				delView.setOnClickListener(activityListener);
				pricesWrapView.addView(rowBox);
				// On an empty list the result starts with the separator, which the next step
				// strips. So one price is stored as its bare JSON.
				prices += LesConst.VALUE_SP+ priceStrNew;
				if(prices.startsWith(LesConst.VALUE_SP)){
					prices = prices.replaceFirst(LesConst.VALUE_SP, "");
				}
				tweetEditState.setPrices(prices);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The input is reset whether or not the price was added, or whether building the JSON
		// failed.
		priceInpView.setText(getResources().getString(R.string.price_inp_tip));
	}
	
	private void listPrices(){
		String prices = tweetEditState.getPrices();
		if(!Utils.isNullOrEmpty(prices)){
			// Each stored entry is parsed on its own. An entry that fails to parse is logged and
			// skipped, so the remaining rows still appear.
			String[] priceArr = prices.split(LesConst.VALUE_SP);
			for(String aprice : priceArr){
				try {
					LinearLayout rowBox = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.price_item, null);
					
					JSONObject priceObj = new JSONObject(aprice);
					String price = priceObj.getString("p");
					String unit = priceObj.getString("pu");
					String priceStr = price + LesConst.PAIR_SP + unit;
					
					TextView priceView = (TextView) rowBox.findViewById(R.id.price);
					priceView.setText(priceStr);
					ImageView delView = (ImageView)rowBox.findViewById(R.id.priceDel);
					// Tags the delete icon with the raw stored text rather than re-serialised
					// JSON. This lets the delete branch match it exactly.
					delView.setTag(aprice);
					delView.setOnClickListener(activityListener);
					pricesWrapView.addView(rowBox);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void pullUnits() {
		final int lowBrdLimit = 0;
		final int topBrdLimit = LesConst.TOP_100;
		// The request runs off the UI thread. `MsgWrapper` turns the response into a `Message`
		// that `unitsHandler` (set up in `onCreate`) handles on the UI thread.
		new Thread() {
			@Override
			public void run() {
				String content = new ListPriceUnitsWS().request(context, lowBrdLimit, topBrdLimit);
				Message msg = new Message();
				MsgWrapper.wrap(content, msg);
				unitsHandler.sendMessage(msg);
			}
		}.start();
	}

	private void popupUnitPickerDialog(String lsobj) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View popupCWrapper = inflater.inflate(R.layout.rows_popup_box, null);
		
		// A new dialog is built on every successful load. The field always points to the latest
		// one, which the option and close branches cancel.
		unitPickerDialogView = new CommonDialog(context, popupCWrapper);
		
		TextView popupTitleView = (TextView) unitPickerDialogView.findViewById(R.id.popupTitle);
		popupTitleView.setText("选择价格单位");
		
		LinearLayout closePopupWidget = (LinearLayout) unitPickerDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupWidget.setOnClickListener(activityListener);
		if (!Utils.isNullOrEmpty(lsobj)) {
			LinearLayout rowsBoxView = (LinearLayout)unitPickerDialogView.findViewById(R.id.rowsBox);
			rowsBoxView.removeAllViews();
			// The list holds objects separated by `OBJECT_SP`. Each object's fields are separated
			// by `VALUE_SP`, and field 1 holds the UTF-8 encoded unit name.
			String[] ls = lsobj.split(LesConst.OBJECT_SP);
			String[] obj;

			String pUnit;
			LinearLayout optBoxView;
			for (int i = 0; i < ls.length; i++) {
				obj = ls[i].split(LesConst.VALUE_SP);
				pUnit = Utils.decodeUTF8(obj[1]);

				optBoxView = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
				optBoxView.setOnClickListener(activityListener);
				optBoxView.setTag(pUnit);
				TextView optTxtView = (TextView) optBoxView.findViewById(R.id.optTxt);
				optTxtView.setText(pUnit);
				// Each option is tagged with its unit name, which the listener reads when the
				// option is tapped.
				rowsBoxView.addView(optBoxView, i);
			}
		}
		unitPickerDialogView.show();
	}

}
