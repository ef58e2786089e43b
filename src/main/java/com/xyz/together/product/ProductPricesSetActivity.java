/*
 * Lets the user build the price list of a product being edited, kept as one delimited string in
 * the shared ProductEditState. onCreate draws a row for each stored entry, and each add or delete
 * changes both that string and the row views so the two stay in step. The unit label comes from a
 * picker dialog filled by a web service call on a worker thread, whose result reaches
 * unitsHandler. Finishing folds any valid pending input into the list and moves on to
 * CompleteProductActivity.
 */
package com.xyz.together.product;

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
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.product.ListPriceUnitsWS;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPricesSetActivity extends ActivityBase {

	private final Context context = this;
	/**
	 * Shared through AppConst, so prices set here outlive this activity; each stored entry is the
	 * text of a JSON object with "p" and "pu", and entries are joined by LesConst.VALUE_SP.
	 */
	private ProductEditState proEditState = AppConst.proEditState;

	// 定义头部控件
	private ImageView backBtnView;
	private TextView finishView;

	// 定义内容控件
	private EditText priceInpView;
	private LinearLayout priceInpUnitPickerWrapView;
	/**
	 * Receives the unit list posted by pullUnits; a YES code with a non-empty list opens the
	 * picker, any other code shows a connection toast, and an exception while handling shows a
	 * data-not-loaded toast.
	 */
	private Handler unitsHandler;
	private TextView priceUnitView;
	private Button addPriceView;
	private LinearLayout pricesWrapView;

	// 定义弹出控件
	private CommonDialog unitPickerDialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_prices_set);

		// 初始化头部控件
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		finishView = (TextView) findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);

		// 初始化内容控件
		priceInpView = (EditText) findViewById(R.id.priceInp);
		priceInpUnitPickerWrapView = (LinearLayout) findViewById(R.id.priceInpUnitPickerWrap);
		priceInpUnitPickerWrapView.setOnClickListener(activityListener);
		priceUnitView = (TextView) findViewById(R.id.priceUnit);
		addPriceView = (Button) findViewById(R.id.addPrice);
		addPriceView.setOnClickListener(activityListener);
		pricesWrapView = (LinearLayout) findViewById(R.id.pricesWrap);

		listPrices();
		unitsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					// 获取网络服务器端返回的数据信息
					Bundle data = msg.getData();
					if (LesConst.YES == code) {
						String strList = data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(strList))
							popupUnitPickerDialog(strList);
					} else {
						Toast.makeText(ProductPricesSetActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductPricesSetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}

	/**
	 * One listener serves every clickable view here, including rows added later by addPrice,
	 * listPrices and the picker, and dispatches on view id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.finish == v.getId()) {
				if (isPriceValid()) {
					// A valid entry still in the box is added to the stored list, as the add
					// button does. With no valid input the stored list is left as it is.
					addPrice();
				}
				// CompleteProductActivity is started whether or not a price was added, and this
				// screen is finished so back does not return to it.
				Intent intent = new Intent(ProductPricesSetActivity.this, CompleteProductActivity.class);
				startActivity(intent);
				ProductPricesSetActivity.this.finish();
			} else if (R.id.priceInpUnitPickerWrap == v.getId()) {
				pullUnits();
			} else if (R.id.optItem == v.getId()) {
				// Option rows carry the unit name as their tag, so picking "kg" sets the label
				// "￥/kg"; that whole label is what addPrice later stores as "pu".
				unitPickerDialogView.cancel();
				String unit = v.getTag().toString();
				priceUnitView.setText("￥/" + unit);
			} else if (R.id.closePopupInnerWrapper == v.getId()) {
				unitPickerDialogView.cancel();
			} else if (R.id.addPrice == v.getId()) {
				if (checkPrice())
					addPrice();
			} else if (R.id.priceDel == v.getId()) {
				// The tag is the exact stored JSON text of the row, so removal matches by string
				// equality against each stored entry.
				String currentPrice = v.getTag().toString();
				String _prices = proEditState.getPrices();
				if (!Utils.isNullOrEmpty(_prices)) {
					String[] list = _prices.split(LesConst.VALUE_SP);
					StringBuffer b = new StringBuffer();
					// Every entry equal to the tag is dropped and each kept one gets a leading
					// separator: with separator S and entries A, B, C, deleting B builds "SASC",
					// and stripping the first separator below leaves "ASC". If nothing is kept,
					// the stored prices become empty.
					for (String temp : list) {
						if (!temp.equals(currentPrice)) {
							b.append(LesConst.VALUE_SP).append(temp);
						}
					}
					StringBuffer b2 = b;
					if (b.length() > 0) {
						b2 = new StringBuffer();
						b2.append(b.toString().replaceFirst(LesConst.VALUE_SP, ""));
					}
					_prices = b2.toString();
					proEditState.setPrices(_prices);

					// Expects the delete icon to sit two levels below the row root inflated from
					// price_item; that root is what gets removed.
					LinearLayout priceItemWrap = (LinearLayout) v.getParent().getParent();
					pricesWrapView.removeView(priceItemWrap);
				}
			}
		}
	};

	/**
	 * 检查价格是否有效
	 */
	private boolean isPriceValid() {
		// Same rule as checkPrice without toasts or focus change: blank input or a value at or
		// below zero is rejected.
		String p = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(p)) {
			return false;
		}
		double cvt = Utils.toFloatValue(p);
		return !(cvt <= 0);
	}

	/**
	 * 检查该次输入的价格是否符合规则
	 */
	private boolean checkPrice() {
		String p = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(p)) {
			Toast.makeText(this, "请填写价格", Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		} else {
			double cvt = Utils.toFloatValue(p);
			if (cvt <= 0) {
				Toast.makeText(this, "请正确填写价格", Toast.LENGTH_SHORT).show();
				priceInpView.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * 将新的价格加入到列表中
	 */
	private void addPrice() {
		// The amount goes through Utils.calculate2 first, so the row text and the duplicate check
		// use that formatted value, not the raw input.
		String p = Utils.calculate2(Utils.toDoubleValue(priceInpView.getText().toString().trim()));
		String pu = priceUnitView.getText().toString().trim();
		try {
			JSONObject priceObject = new JSONObject();
			priceObject.put("p", p);
			priceObject.put("pu", pu);

			String _prices = proEditState.getPrices();
			String priceItem = priceObject.toString();
			// A substring search over the whole stored string is the duplicate check, so an
			// identical price and unit pair is not added twice, though the input is still reset
			// below.
			if (_prices.indexOf(priceItem) == -1) {
				LinearLayout item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.price_item, null);
				String pvu = p + LesConst.PAIR_SP + pu;
				((TextView) item.findViewById(R.id.price)).setText(pvu);
				ImageView priceDel = (ImageView) item.findViewById(R.id.priceDel);
				priceDel.setTag(priceItem);
				priceDel.setOnClickListener(activityListener);
				pricesWrapView.addView(item);

				// Appending to an empty list leaves a leading separator, which the next step
				// strips.
				_prices += LesConst.VALUE_SP + priceItem;
				if (_prices.startsWith(LesConst.VALUE_SP))
					_prices = _prices.replaceFirst(LesConst.VALUE_SP, "");
				proEditState.setPrices(_prices);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		priceInpView.setText(getResources().getString(R.string.price_inp_tip));
	}

	/**
	 * 列出商品原有价格信息
	 */
	private void listPrices() {
		// An entry that fails to parse or lacks "p" or "pu" is skipped by the catch, while the
		// other entries are still shown.
		String _prices = proEditState.getPrices();
		if (!Utils.isNullOrEmpty(_prices)) {
			String[] prices = _prices.split(LesConst.VALUE_SP);
			for (String price : prices) {
				try {
					LinearLayout item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.price_item, null);

					JSONObject priceObject = new JSONObject(price);
					String p = priceObject.getString("p");
					String pu = priceObject.getString("pu");
					String pvu = p + LesConst.PAIR_SP + pu;
					((TextView) item.findViewById(R.id.price)).setText(pvu);

					ImageView priceDel = (ImageView) item.findViewById(R.id.priceDel);
					// The raw stored text is the tag, so the delete branch can match it exactly.
					priceDel.setTag(price);
					priceDel.setOnClickListener(activityListener);
					pricesWrapView.addView(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 查询商品价格单位列表
	 */
	private void pullUnits() {
		new Thread() {
			@Override
			public void run() {
				// The response is packed into a Message by MsgWrapper and handed to unitsHandler;
				// the worker thread touches no views.
				String reponse = new ListPriceUnitsWS().request(context, 0, LesConst.TOP_100);
				Message msg = new Message();
				MsgWrapper.wrap(reponse, msg);
				unitsHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 弹出选择价格单位的对话框
	 */
	private void popupUnitPickerDialog(String list) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.rows_popup_box, null);
		// A new dialog is built on each request and kept in the field so the option and close
		// clicks can cancel it.
		unitPickerDialogView = new CommonDialog(context, dialogView);
		((TextView) unitPickerDialogView.findViewById(R.id.popupTitle)).setText("选择价格单位");
		((LinearLayout) unitPickerDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(activityListener);

		if (!Utils.isNullOrEmpty(list)) {
			LinearLayout rowsBoxView = (LinearLayout) unitPickerDialogView.findViewById(R.id.rowsBox);
			rowsBoxView.removeAllViews();

			// Rows are split by OBJECT_SP and columns by VALUE_SP; only column 1, the encoded unit
			// name, is used.
			String[] rows = list.split(LesConst.OBJECT_SP);
			for (int index = 0; index < rows.length; ++index) {
				String row = rows[index];
				String[] cols = row.split(LesConst.VALUE_SP);

				String u = Utils.decodeUTF8(cols[1]);

				LinearLayout item = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
				// The listener's optItem branch relies on this row's root view having the optItem
				// id.
				item.setOnClickListener(activityListener);
				item.setTag(u);
				((TextView) item.findViewById(R.id.optTxt)).setText(u);
				rowsBoxView.addView(item, index);
			}
		}
		unitPickerDialogView.show();
	}
}
