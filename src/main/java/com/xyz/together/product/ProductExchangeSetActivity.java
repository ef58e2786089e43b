/*
 * Edits the exchange details of the product being edited: a list of wanted categories shown in
 * catInp and a free-text description, both stored in the shared AppConst.proEditState. Categories
 * come from ShowAllCatsWS on a worker thread and reach catsHandler, which caches the first list
 * and shows it with popupCatOptsDialog. The dialog's row taps come back to activityListener, which
 * either drills into child categories or passes the name to addCat. The finish button stores both
 * fields through setProExchange and moves on to AddProductActivity.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.product.ShowAllCatsWS;

/**
 * 产品求换货信息设置
 */
public class ProductExchangeSetActivity extends ActivityBase {
	private final Context context = this;
	private ImageView backBtnView;
	private TextView finishView;
	private EditText catInpView;
	private EditText exchangeDescInpView;
	private LinearLayout catPickerBoxView;

	/**
	 * Shared edit state; the text fields are filled from it in onCreate and written back to it
	 * only by setProExchange.
	 */
	private ProductEditState proEditState = AppConst.proEditState;

	private Handler catsHandler;
	private CommonDialog catsBoxDialogView;
	private String rootCatInfoSet=null; //一级分类信息集合

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_exchange_set);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		finishView = (TextView) findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);

		catInpView = (EditText) findViewById(R.id.catInp);
		exchangeDescInpView = (EditText) findViewById(R.id.exchangeDescInp);
		catPickerBoxView=(LinearLayout)findViewById(R.id.catPickerBox);
		catPickerBoxView.setOnClickListener(activityListener);

		//显示曾经填写过的
		String cat = proEditState.getExchangeCat();
		catInpView.setText(cat);

		String exchangeDesc = proEditState.getExchangeDesc();
		exchangeDescInpView.setText(exchangeDesc);

		catsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle __rsp_data = msg.getData();
					if (what == LesConst.YES) {
						String resultList = __rsp_data.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							// Only the first list is cached. Lists fetched after tapping a row
							// with children are shown but do not replace the cache.
							if(rootCatInfoSet == null) rootCatInfoSet = resultList;
							popupCatOptsDialog(resultList);
						}
					} else {
						// A failed request and an exception while handling the reply show
						// different messages.
						Toast.makeText(ProductExchangeSetActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductExchangeSetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.finish == v.getId()) {
                if(setProExchange()){
                    // The next screen is opened only after validation succeeds, and this screen
                    // finishes so it leaves the back stack.
                    Intent intent = new Intent(ProductExchangeSetActivity.this,AddProductActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else if (R.id.catPickerBox == v.getId()) {
				// The first tap fetches the top level from the network; later taps reopen the
				// cached list without a request.
				if(rootCatInfoSet==null){
                	pullCats(null); // 获取一级分类
				}else{
					popupCatOptsDialog(rootCatInfoSet);
				}
			} else if (R.id.goToBox == v.getId()) {
				// Row tags hold the raw row string: field 0 is the has-children flag, field 1 the
				// category id and field 2 the UTF-8-encoded name.
				String catStr = v.getTag().toString();
				String[] arr = catStr.split(LesConst.VALUE_SP);
				int hasChild = Utils.toIntValue(arr[0]);
				String cat_id = arr[1];
				String cat_name = Utils.decodeUTF8(arr[2]);
				// When hasChild equals YES, the children of the category are fetched and shown.
				// Otherwise the category is added.
				if (hasChild != LesConst.YES) {
					addCat(cat_name);
				} else {
					pullCats(cat_id);
				}
				// The dialog closes after every choice; when drilling down, a new dialog appears
				// once the children arrive in catsHandler.
				catsBoxDialogView.cancel();
			} else if (R.id.optTxt == v.getId()) {
				String catStr = v.getTag().toString();
				String[] arr = catStr.split(LesConst.VALUE_SP);
				// A tap on the name text always adds that category, even when it has children.
				String cat_name = Utils.decodeUTF8(arr[2]);
				addCat(cat_name);
				catsBoxDialogView.cancel();
			} else if (R.id.closePopupInnerWrapper == v.getId()) {
				catsBoxDialogView.cancel();
			}
		}
	};

	/**
	 * 联网获取分类 (the children of catId; the first level when it is null)
	 */
	private void pullCats(final String catId) {
        new Thread() {
            @Override
            public void run() {
				ShowAllCatsWS rws = new ShowAllCatsWS();
				// A null catId asks for the first level, otherwise the children of that id.
				String resultInfo = rws.request(context, catId);

                Message msg = new Message();
				MsgWrapper.wrap(resultInfo,msg);
                catsHandler.sendMessage(msg);
            }
        }.start();
	}

	/**
	 * 弹出分类选择框
	 */
	private void popupCatOptsDialog(String infoSet) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View box= inflater.inflate(R.layout.rows_popup_box, null);
		// A new dialog is built on each call, and catsBoxDialogView always points to the latest
		// one, which the row and close taps cancel.
		catsBoxDialogView = new CommonDialog(context, box);

		TextView titleView = (TextView) catsBoxDialogView.findViewById(R.id.popupTitle);
		titleView.setText("选择分类");
		LinearLayout closeWrapper = (LinearLayout) catsBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
		closeWrapper.setOnClickListener(activityListener);
		if (!Utils.isNullOrEmpty(infoSet)) {
			LinearLayout rowsBox = (LinearLayout) catsBoxDialogView.findViewById(R.id.rowsBox);
			// Clears whatever the inflated layout already holds in rowsBox before the fetched rows
			// are added.
			rowsBox.removeAllViews();
			// Rows are separated by OBJECT_SP and fields by VALUE_SP, the same format that
			// activityListener splits again from the tags.
			String[] rows = infoSet.split(LesConst.OBJECT_SP);

			for (int i = 0; i < rows.length; i++) {
				String row = rows[i];

				String[] arr = row.split(LesConst.VALUE_SP);
				String cat_name = Utils.decodeUTF8(arr[2]);

				LinearLayout optItemView = (LinearLayout) inflater.inflate(
						R.layout.opts_item, null);
				//设置内容
				TextView optTxtView = (TextView) optItemView.findViewById(R.id.optTxt);
				optTxtView.setText(cat_name);
				optTxtView.setOnClickListener(activityListener);
				// Both the text and the arrow box carry the same row string, so either tap can
				// recover the id, the flag and the name.
				optTxtView.setTag(row); //作为标识

				LinearLayout goToBoxView = (LinearLayout) optItemView.findViewById(R.id.goToBox);
				goToBoxView.setOnClickListener(activityListener);
				goToBoxView.setTag(row); //作为标识

				rowsBox.addView(optItemView, i);
			}
		}
		catsBoxDialogView.show();
	}

	/**
	 * 添加分类
	 */
	private void addCat(String cat_name) {
		String cats = catInpView.getText().toString().trim();
		String[] catsarr = cats.split(LesConst.PAIR_SP); // 防重复
		// The check runs before the new name is added, so a list of 3 takes no fourth.
		if (catsarr.length >= 3) {
			Toast.makeText(this, "最多只能添加3 个分类", Toast.LENGTH_SHORT).show();
			return;
		}

		boolean isDup = false;
		StringBuffer newCatSBuf = new StringBuffer();
		for (String catname : catsarr) {
			// A duplicate is not appended again, and the existing names are kept in their order:
			// with A and B present, adding B leaves "A B" unchanged, while adding C gives A, B, C
			// joined by PAIR_SP.
			if (catname.equals(cat_name)) {
				isDup = true;
			}
			newCatSBuf.append(LesConst.PAIR_SP).append(catname);
		}

		if (!isDup) {
			newCatSBuf.append(LesConst.PAIR_SP).append(cat_name);
		}
		if (newCatSBuf.length() > 0) {
			// Removes the leading separator written before the first name.
			newCatSBuf.deleteCharAt(0);
		}
		catInpView.setText(newCatSBuf);
	}

	/**
	 * 设置产品求换货信息
	 */
	private boolean setProExchange() {
		String cat = catInpView.getText().toString().trim();
		String exchangeDesc = exchangeDescInpView.getText().toString().trim();
		// A description longer than 500 characters is rejected and nothing is stored; the category
		// text is not checked here.
		if(exchangeDesc.length()>500){
			Toast.makeText(this, "描述最多500字符", Toast.LENGTH_SHORT).show();
			return false;
		}

		proEditState.setExchangeCat(cat);
		proEditState.setExchangeDesc(exchangeDesc);
		return true;
	}

}
