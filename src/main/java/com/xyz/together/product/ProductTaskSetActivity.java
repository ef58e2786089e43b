/*
 * Drives the edit form for a task-type product, kept in the shared `AppConst.proEditState` object.
 * `onCreate` copies that state into the inputs. Clicks in the form and its pop-up dialogs all pass
 * through `activityListener`, which writes each choice back to the state. Background threads fetch
 * categories, compute the recharge amount and upload the item; each hands its reply to a `Handler`
 * on the main thread through a `Message` filled by `MsgWrapper.wrap`. Pressing finish runs
 * `checkPostData`, then `saveItemEditState`, then `updateItem`. On success, `updateHandler` stores
 * the returned id and `goToNextPage` picks the next screen.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TagAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on `ActivityBase` for `TransparentDialog`, `MessageHandler`, `loadingDialog`,
 * `parseNavCatsData` and the inherited `catId`/`catName` fields, which `setCatsData` copies into
 * the edit state.
 */
public class ProductTaskSetActivity extends ActivityBase {
	/**
	 * Kept as a field because inside the anonymous listeners, handlers and threads below, `this`
	 * would mean the inner object rather than the activity.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	/**
	 * Set from the "target" intent extra and stays null when the extra is absent. The value
	 * "complete" makes `goToNextPage` open `CompleteProductActivity`; anything else opens the task
	 * steps screen.
	 */
	String target = "";
	
	/**
	 * Refers to the `AppConst.proEditState` instance, so data is shared through it rather than
	 * through intent extras. `onResume` relies on this to pick up time values set elsewhere.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	
	private TextView finishView;
	private EditText titleInpView;
	private EditText descInpView;
	
	private EditText priceInpView;
	private TextView priceUnitView;
	private EditText inventoryInpView;
	
	/**
	 * Holds the tag of the chosen post-time option. Each pick from the time dialog also writes it
	 * to `proEditState`, and `resetOpt` compares against it to highlight the current option.
	 */
	String postTime = "";
	private LinearLayout postTimeWrapView; 
	private EditText postTimeInpView;
	
	/**
	 * Same role as `postTime`, but for the check-time field.
	 */
	String checkTime = "";
	private LinearLayout checkTimeWrapView; 
	private EditText checkTimeInpView;
	
	private EditText rechargeInpView;
	
	private RelativeLayout itemTypeBoxView;
	private EditText itemTypeInpView;
	/**
	 * Built lazily on the first `popItemTypePicker` call and reused after that.
	 */
	protected TransparentDialog itemTypePickerView;
	private RelativeLayout icatsBoxView;
	private EditText catsInpView;
	private RelativeLayout itagsBoxView;
	private EditText tagsInpView;
	private RelativeLayout itimeBoxView;
	private EditText timeInpView;
	
	/**
	 * `maxCount` holds the tag of the single chosen max-count option. `supports` is a
	 * comma-separated list of the tags of the ticked support boxes.
	 */
	String maxCount = "";
	String supports = "";
	String recharge = "";
	
	/**
	 * The click handler walks the direct children of this box. Each child must be a `LinearLayout`
	 * whose first child is the `ImageView` icon and whose tag is the option value; any other
	 * layout fails the casts.
	 */
	private LinearLayout maxCountsBoxView;
	private LinearLayout maxCount1BoxView;
	private ImageView maxCount1IconView;
	private LinearLayout maxCount2BoxView;
	private ImageView maxCount2IconView;
	private LinearLayout maxCountnBoxView;
	private ImageView maxCountnIconView;
	
	/**
	 * Has the same child layout contract as `maxCountsBoxView`, and is used to repaint the four
	 * support checkboxes.
	 */
	private LinearLayout tBoxView;
	private LinearLayout support1BoxView;
	private ImageView t1IconView;
	private LinearLayout support2BoxView;
	private ImageView t2IconView;
	private LinearLayout support3BoxView;
	private ImageView t3IconView;
	private LinearLayout support4BoxView;
	private ImageView t4IconView;
	
	/**
	 * The time dialog is created once and shown again on later opens. `timePickerTag` records
	 * which field, `AppConst.POST_TIME` or `AppConst.CHECK_TIME`, the open dialog is editing.
	 */
	ActivityBase.TransparentDialog timePickerDialogView;
	String timePickerTag = null;
	
	/**
	 * Handles clicks from the form and from the time picker and tagging dialogs, including tag
	 * remove views built by `TagAdapter`, by branching on the clicked view's id.
	 */
	OnClickListener activityListener = new OnClickListener(){

		@Override
		public void onClick(View v) {			
			if(R.id.backBtn == v.getId()){
				back();
			}else if(R.id.itemTypeBox == v.getId() || R.id.itemTypeInp == v.getId()){
				popItemTypePicker();
			}else if(R.id.icatsBox == v.getId() || R.id.catsInp == v.getId()){
				popCatsPicker();
			}else if(R.id.itagsBox == v.getId() || R.id.tagsInp == v.getId()){
				popTagsPicker();
			}else if(R.id.itimeBox == v.getId() || R.id.timeInp == v.getId()){
				// Stores price, inventory, recharge and the selections in the shared state first,
				// so they are still there when this screen resumes after the time screen.
				saveItemEditState();
				Intent nextStop = new Intent(context, ProductTimeSetActivity.class);
				startActivity(nextStop);
			}else if(R.id.addTagBtn == v.getId()){
				// `addTagBtn` only exists inside the tagging window, so there is nothing to read
				// until that window has been created.
				if(taggingWindow != null){
					EditText keyInp = (EditText)taggingWindow.findViewById(R.id.keyInp);
					String key = keyInp.getText().toString().trim();
					// A blank key adds nothing and leaves the input unchanged.
					if("".equalsIgnoreCase(key)){
						return;
					}
					
					// The tag list is one space-separated string. The new key is added with
					// `Utils.prependItem`, and the result is written to both the state and the
					// read-only tags field.
					String tagsV = Utils.prependItem(proEditState.getTags(), key, " ");
					
					proEditState.setTags(tagsV);
					tagsInpView.setText(tagsV);
					// Rebuilds the grid from the updated state, so the dialog shows the same list
					// that will be uploaded.
					fillTagsDataSet();
					
					keyInp.setText("");
				}
			}else if(R.id.removeTag == v.getId()){	
				if(taggingWindow != null){
					// The clicked remove view's tag is taken as the tag text. It is removed from
					// the space-separated list, and the field and grid are refreshed the same way
					// as for an add.
					String key = (String)v.getTag();
					String tagsV = Utils.removeItem(proEditState.getTags(), key, " ");
					
					proEditState.setTags(tagsV);
					tagsInpView.setText(tagsV);
					fillTagsDataSet();
				}
			}else if(R.id.maxCount1Box == v.getId() || R.id.maxCount2Box == v.getId() || R.id.maxCountnBox == v.getId()){
				// Single choice: `maxCount` becomes the clicked option's tag, then every child
				// icon is repainted. For example, clicking the box tagged like `maxCount2Box`
				// gives it `yespicked` and gives the other two `nopicked`.
				maxCount = (String)v.getTag();
				int childCount = maxCountsBoxView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					LinearLayout thisOpt = (LinearLayout)maxCountsBoxView.getChildAt(i);
					ImageView icon = (ImageView)thisOpt.getChildAt(0);
					String optTag = (String)thisOpt.getTag();
					
					if(maxCount.equals(optTag)){
						icon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}else{
						icon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
			}else if(R.id.support1Box == v.getId() || R.id.support2Box == v.getId()
				|| R.id.support3Box == v.getId() || R.id.support4Box == v.getId()){
				// Toggles membership. A tag already in the comma list is removed, otherwise it is
				// added. All four icons are then repainted from the new list, so several supports
				// can be on at once.
				String thisTag = (String)v.getTag();
				
				if(Utils.containsItems(supports, thisTag, ",")){
					supports = Utils.removeItem(supports, thisTag, ",");
				}else{
					supports = Utils.prependItem(supports, thisTag, ",");
				}
				
				int childCount = tBoxView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					LinearLayout thisOpt = (LinearLayout)tBoxView.getChildAt(i);
					ImageView icon = (ImageView)thisOpt.getChildAt(0);
					String optTag = (String)thisOpt.getTag();
					
					if(Utils.containsItems(supports, optTag, ",")){
						icon.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					}else{
						icon.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			}else if(R.id.postTimeWrap == v.getId() || R.id.postTimeInp == v.getId()
				|| R.id.checkTimeWrap == v.getId() || R.id.checkTimeInp == v.getId()){
				// Records which field the dialog is for before it opens, because
				// `popupTimePickerDialog` and `resetOpt` read `timePickerTag` to pick the title
				// and the highlighted option.
				timePickerTag = (String)v.getTag();
				
				popupTimePickerDialog();
			}else if(R.id.opt1 == v.getId() || R.id.opt2 == v.getId() || R.id.opt3 == v.getId() 
				|| R.id.opt4 == v.getId() || R.id.opt5 == v.getId() || R.id.optn == v.getId()){
				// The option's tag is the stored time value. It is written to the matching field
				// and state, and shown through `Utils.getTimeText`. If `timePickerTag` matches
				// neither constant, nothing is stored but the dialog still closes.
				String time = (String)v.getTag();
				
				if(AppConst.POST_TIME.equalsIgnoreCase(timePickerTag)){
					postTime = time;
					proEditState.setPostTime(postTime);
					postTimeInpView.setText(Utils.getTimeText(context, postTime));
				}else if(AppConst.CHECK_TIME.equalsIgnoreCase(timePickerTag)){
					checkTime = time;
					proEditState.setCheckTime(checkTime);
					checkTimeInpView.setText(Utils.getTimeText(context, checkTime));
				}
				closeTimePickerDialog();
				
			}else if(R.id.closePopupTimeWrapper == v.getId()){
				closeTimePickerDialog();
			} else if (R.id.finish == v.getId()) {
				// Saving and uploading only happen when every check passes. On failure,
				// `checkPostData` has already shown a toast and focused the field or opened the
				// relevant picker.
				if(checkPostData()){
					saveItemEditState();
					updateItem();
				}
			}
		}
	};
	
	/**
	 * A separate listener for the item type dialog. The dialog is hidden first, then the chosen
	 * option's tag becomes the item type, and its display text comes from `Utils.getItemTypeText`.
	 */
	OnClickListener itemTypeOptActivityListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(R.id.optSellBox == v.getId() || R.id.optBuyBox == v.getId()){
				hideItemTypePicker();
				String itemType = (String)v.getTag();
				proEditState.setItemType(itemType);
				itemTypeInpView.setText(Utils.getItemTypeText(context, proEditState.getItemType()));
			}else if(R.id.closePopup == v.getId()){
				hideItemTypePicker();
			}
		}
		
	};
	
	/**
	 * Caches the category list filtered to `AppConst.TASK`. It stays null until `catsHandler` has
	 * loaded it, and `popCatsPicker` reuses it instead of fetching again when it is non-empty.
	 */
	JSONArray catsJSONArray = null;
	/**
	 * Created on the first `popupTaggingWindow` call. The add and remove branches skip their work
	 * while it is null.
	 */
	TransparentDialog taggingWindow = null;
	TagAdapter adapter = null;
	
	/**
	 * The order matters here. The price watcher is registered before the handlers exist, but the
	 * only price text set in this method comes from `listPrices`, which runs last, after
	 * `calculateRechargeRespHandler` is assigned, so the thread it starts has a handler to post
	 * to.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_task_set);
		
		Intent intent = getIntent();
		if (intent != null) {
			target = intent.getStringExtra("target");
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		finishView = (TextView) findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);
		
		postTimeWrapView = (LinearLayout) findViewById(R.id.postTimeWrap);
		postTimeWrapView.setOnClickListener(activityListener);
		postTimeInpView = (EditText) findViewById(R.id.postTimeInp);
		postTimeInpView.setOnClickListener(activityListener);
		// Restores the saved post time. The field text is only set when a value exists, so an
		// empty field still fails the post time check on submit.
		postTime = proEditState.getPostTime();
		if(!Utils.isNullOrEmpty(postTime)){
			postTimeInpView.setText(Utils.getTimeText(context, postTime));
		}
		
		checkTimeWrapView = (LinearLayout) findViewById(R.id.checkTimeWrap);
		checkTimeWrapView.setOnClickListener(activityListener);
		checkTimeInpView = (EditText) findViewById(R.id.checkTimeInp);
		checkTimeInpView.setOnClickListener(activityListener);
		checkTime = proEditState.getCheckTime();
		if(!Utils.isNullOrEmpty(checkTime)){
			checkTimeInpView.setText(Utils.getTimeText(context, checkTime));
		}
		
		itemTypeBoxView = (RelativeLayout) findViewById(R.id.itemTypeBox);
		itemTypeBoxView.setOnClickListener(activityListener);
		itemTypeInpView = (EditText)findViewById(R.id.itemTypeInp);
		itemTypeInpView.setOnClickListener(activityListener);
		if(!Utils.isNullOrEmpty(proEditState.getItemType())){
			itemTypeInpView.setText(Utils.getItemTypeText(context, proEditState.getItemType()));
		}
		
		icatsBoxView = (RelativeLayout) findViewById(R.id.icatsBox);
		icatsBoxView.setOnClickListener(activityListener);
		catsInpView = (EditText)findViewById(R.id.catsInp);
		catsInpView.setOnClickListener(activityListener);
		if(!Utils.isNullOrEmpty(proEditState.getCats())){
			catsInpView.setText(proEditState.getCatsName());
		}
		
		itagsBoxView = (RelativeLayout) findViewById(R.id.itagsBox);
		itagsBoxView.setOnClickListener(activityListener);
		tagsInpView = (EditText)findViewById(R.id.tagsInp);
		tagsInpView.setOnClickListener(activityListener);
		if(!Utils.isNullOrEmpty(proEditState.getTags())){
			tagsInpView.setText(proEditState.getTags());
		}
		
		itimeBoxView = (RelativeLayout) findViewById(R.id.itimeBox);
		itimeBoxView.setOnClickListener(activityListener);
		timeInpView = (EditText)findViewById(R.id.timeInp);
		timeInpView.setOnClickListener(activityListener);
		// Shows the range as "begin date - end date". `onResume` repeats this so that changes made
		// on another screen appear here.
		if(!Utils.isNullOrEmpty(proEditState.getTimeBeginsDate())){
			timeInpView.setText(proEditState.getTimeBeginsDate() + " - " + proEditState.getTimeEndsDate());
		}
		
		titleInpView = (EditText) findViewById(R.id.titleInp);
		titleInpView.setText(proEditState.getTitle());
		
		descInpView = (EditText) findViewById(R.id.descInp);
		descInpView.setText(proEditState.getDetail());
		
		// Restores the max-count choice. Each of the three options whose tag, read through
		// `Utils.toStringValue`, equals the saved value gets the `yespicked` icon.
		maxCount = proEditState.getMaxCount();
		maxCountsBoxView = (LinearLayout)findViewById(R.id.maxCountsBox);
		maxCount1BoxView = (LinearLayout)findViewById(R.id.maxCount1Box);
		maxCount1BoxView.setOnClickListener(activityListener);
		maxCount1IconView = (ImageView)findViewById(R.id.maxCount1Icon);
		if( Utils.toStringValue(maxCount1BoxView.getTag()).equals(maxCount) ){
			maxCount1IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		maxCount2BoxView = (LinearLayout)findViewById(R.id.maxCount2Box);
		maxCount2BoxView.setOnClickListener(activityListener);
		maxCount2IconView = (ImageView)findViewById(R.id.maxCount2Icon);
		if( Utils.toStringValue(maxCount2BoxView.getTag()).equals(maxCount) ){
			maxCount2IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		maxCountnBoxView = (LinearLayout)findViewById(R.id.maxCountnBox);
		maxCountnBoxView.setOnClickListener(activityListener);
		maxCountnIconView = (ImageView)findViewById(R.id.maxCountnIcon);
		if( Utils.toStringValue(maxCountnBoxView.getTag()).equals(maxCount) ){
			maxCountnIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		
		// Restores the supports list. Each box whose tag appears in the saved comma list gets the
		// `check_on` icon.
		supports = proEditState.getSupports();
		tBoxView = (LinearLayout)findViewById(R.id.tBox);
		support1BoxView = (LinearLayout)findViewById(R.id.support1Box);
		support1BoxView.setOnClickListener(activityListener);
		t1IconView = (ImageView)findViewById(R.id.t1Icon);
		if(Utils.containsItems(supports, Utils.toStringValue(support1BoxView.getTag()), ",")){
			t1IconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}
		support2BoxView = (LinearLayout)findViewById(R.id.support2Box);
		support2BoxView.setOnClickListener(activityListener);
		t2IconView = (ImageView)findViewById(R.id.t2Icon);
		if(Utils.containsItems(supports, Utils.toStringValue(support2BoxView.getTag()), ",")){
			t2IconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}
		support3BoxView = (LinearLayout)findViewById(R.id.support3Box);
		support3BoxView.setOnClickListener(activityListener);
		t3IconView = (ImageView)findViewById(R.id.t3Icon);
		if(Utils.containsItems(supports, Utils.toStringValue(support3BoxView.getTag()), ",")){
			t3IconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}
		support4BoxView = (LinearLayout)findViewById(R.id.support4Box);
		support4BoxView.setOnClickListener(activityListener);
		t4IconView = (ImageView)findViewById(R.id.t4Icon);
		if(Utils.containsItems(supports, Utils.toStringValue(support4BoxView.getTag()), ",")){
			t4IconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}
		
		priceInpView = (EditText)findViewById(R.id.priceInp);
		// Each edit to the price starts a new `CalculateRechargeThread`. That thread does nothing
		// when price or quantity is not usable yet.
		priceInpView.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) {
				(new CalculateRechargeThread()).start();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
		});
		priceUnitView = (TextView)findViewById(R.id.priceUnit);
		
		// The saved inventory is put into the field before its watcher is attached, so restoring
		// it does not start a recharge calculation.
		inventoryInpView = (EditText)findViewById(R.id.inventoryInp);
		String inventory = proEditState.getInventory();
		if(!Utils.isNullOrEmpty(inventory)){
			inventoryInpView.setText(inventory);
		}
		inventoryInpView.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) {
				(new CalculateRechargeThread()).start();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
		});
		
		// The shown text needs both the saved recharge and the platform fee. For example, recharge
		// "10" and fee "2" give "10", then the `money_rmb1` text, then `recharge_title_format`
		// with its "#" replaced by "2". The raw amount goes in the view's tag, because
		// `saveOtherData` reads the tag and not the text.
		rechargeInpView = (EditText)findViewById(R.id.rechargeInp);
		String recharge = proEditState.getRecharge();
		if(!Utils.isNullOrEmpty(recharge)){
			String platfee = proEditState.getDeliveryFee();
			if(!Utils.isNullOrEmpty(platfee)){
				rechargeInpView.setText(recharge + getString(R.string.money_rmb1)
					+ getString(R.string.recharge_title_format).replace("#", platfee));
			}
			rechargeInpView.setTag(recharge);
		}
		
		// Runs on the main thread with the category reply. It closes the loading dialog if one is
		// showing, keeps only TASK categories, and opens the category picker with the current
		// `catId`. A non-YES reply, or any exception, shows the "data unloaded" toast.
		catsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (null != loadingDialog && loadingDialog.isShowing()) { 
						loadingDialog.dismiss(); 
					}
					
					int flag = msg.what;
					Bundle result = msg.getData();
					
					if(LesConst.YES == flag){
						String listJSON = result.getString(AppConst.RESULT_LIST);

						try {								
							// A new array is made for every reply, so a reload replaces the cache.
							// If filtering throws, the error is ignored, and the array may be
							// empty or only partly filled.
							catsJSONArray = new JSONArray();
							Utils.filterModeCats(new JSONArray(listJSON), catsJSONArray, AppConst.TASK);
						} catch (Exception e) {}
						
						parseNavCatsData(catsJSONArray, catId, AppConst.TASK, null);
						
					}else{
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// On a YES reply, stores the returned item id in the shared state, so a later `updateItem`
		// sends it as `item_id`, and then moves on through `goToNextPage`.
		updateHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle result = msg.getData();
					
					if(LesConst.YES == flag){
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						
						String entityId = result.getString(LesConst.ITEM_ID);
						proEditState.setProId(entityId);
						
						goToNextPage(entityId);
					}else{
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Shows the amount from "t_a" with the fee from "plat_fee" in the same format used in
		// `onCreate`, and stores the amount in the tag. A reply that is not YES, or an exception,
		// leaves the field as it was.
		calculateRechargeRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle result = msg.getData();
					
					if(LesConst.YES == flag){
						String orderPrice = result.getString("t_a");
						String feePlat = result.getString("plat_fee");
						
						rechargeInpView.setText(orderPrice + getString(R.string.money_rmb1)
								+ getString(R.string.recharge_title_format).replace("#", feePlat));
						rechargeInpView.setTag(orderPrice);
					}
				} catch (Exception ex) {
				}
			}
		};
		
		listPrices();
		
	}
	
	/**
	 * Each entry in the prices string, split on `LesConst.VALUE_SP`, must be a JSON object with
	 * "p" and "pu". Every parsed price is written into the price input, so with several entries
	 * the last one stays, and each write starts a recharge calculation. An entry that fails to
	 * parse is logged and skipped.
	 */
	private void listPrices(){
		String prices = proEditState.getPrices();
		if(!Utils.isNullOrEmpty(prices)){
			// `String.split` treats `LesConst.VALUE_SP` as a regular expression, not as literal
			// text.
			String[] pricesArray = prices.split(LesConst.VALUE_SP);
			for(String priceJSON : pricesArray){
				
				try {
					JSONObject thisPrice = new JSONObject(priceJSON);
					String price = thisPrice.getString("p");
					String unit = thisPrice.getString("pu");
					priceInpView.setText(price);
					
					LinearLayout priceBox = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.price_item, null);
					
					String pt = price + LesConst.PAIR_SP + unit;
					
					TextView priceView = (TextView)priceBox.findViewById(R.id.price);
					priceView.setText(pt);
					
					ImageView priceDel = (ImageView)priceBox.findViewById(R.id.priceDel);
					priceDel.setTag(priceJSON);
					priceDel.setOnClickListener(activityListener);
					
				} catch (Exception e) { e.printStackTrace();}
				
			}
		}
	}
	
	/**
	 * Checks run in a fixed order: category, tags, title, description, post time, check time,
	 * price, inventory. The first failure shows its message, focuses the field or opens the
	 * matching picker, and returns false.
	 */
	private boolean checkPostData(){
		if(Utils.isNullOrEmpty(proEditState.getCats())){
			Toast.makeText(context, getResources().getString(R.string.pick_a_task_cat), Toast.LENGTH_SHORT).show();
			popCatsPicker();
			return false;
		}
		
		String tags = proEditState.getTags();
		if(Utils.isNullOrEmpty(tags)){
			Toast.makeText(context, getResources().getString(R.string.tag_input_empty_note), Toast.LENGTH_SHORT).show();
			popTagsPicker();
			return false;
		}
		// Tags are counted by splitting on a single space. For example, "a b c d e f" gives 6,
		// which is more than 5 and is rejected.
		int keywordsNum = tags.split(" ").length;
		if(keywordsNum > 5){
			Toast.makeText(context, getResources().getString(R.string.V000015)+"5"+getResources().getString(R.string.task_name), Toast.LENGTH_SHORT).show();
			popTagsPicker();
			return false;
		}else if(tags.length() > 200){
			Toast.makeText(context, getResources().getString(R.string.task_name_to_long), Toast.LENGTH_SHORT).show();
			popTagsPicker();
			return false;
		}
		
		String title = titleInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(title)){
			Toast.makeText(context, getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return false;
		}else if(title.length() > 200){
			Toast.makeText(context, getResources().getString(R.string.V000013)+"200"+getResources().getString(R.string.V000014), Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return false;
		}
		String desc = descInpView.getText().toString().trim();
		if(desc.length() > 2000){
			Toast.makeText(context, getResources().getString(R.string.V000018)+"2000"+getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();
			descInpView.requestFocus();
			return false;
		}
		
		// The time checks read the displayed text, which is only filled once a value has been
		// restored or picked.
		String post_time = postTimeInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(post_time)){
			Toast.makeText(context, getResources().getString(R.string.post_time_fill_tip), Toast.LENGTH_SHORT).show();
			postTimeInpView.requestFocus();
			return false;
		}
		
		String check_time = checkTimeInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(check_time)){
			Toast.makeText(context, getResources().getString(R.string.check_time_fill_tip), Toast.LENGTH_SHORT).show();
			checkTimeInpView.requestFocus();
			return false;
		}
		
		// An empty price fails validation, so savePrice never keeps an earlier stored price.
		String price = priceInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(price)){
			Toast.makeText(context, getResources().getString(R.string.pls_fill_price), Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		}
		
		String inventory = inventoryInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(inventory)){
			Toast.makeText(context, getResources().getString(R.string.task_count_fill_tip), Toast.LENGTH_SHORT).show();
			inventoryInpView.requestFocus();
			return false;
		}else if(Utils.toIntValue(inventory) <= 0){
			Toast.makeText(context, getResources().getString(R.string.task_count_fill_tip2), Toast.LENGTH_SHORT).show();
			inventoryInpView.requestFocus();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Turns the price input into one JSON object: "p" is the value passed through
	 * `Utils.calculate2`, and "pu" is the text of `priceUnitView`.
	 */
	private void savePrice(){
		String price = priceInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(price)){
			return;
		}
		
		price = Utils.calculate2(Utils.toDoubleValue(price));
		String unit = priceUnitView.getText().toString().trim();
		try {
			JSONObject thisPrice = new JSONObject();
			thisPrice.put("p", price);
			thisPrice.put("pu", unit);
			
			String thisPriceV = thisPrice.toString();
			// Replaces the whole prices string with this single entry, so after a save the state
			// holds one price even if `listPrices` read several.
			proEditState.setPrices(thisPriceV);
		} catch (JSONException e) { e.printStackTrace(); }
	}

	/**
	 * Copies the current selections, the inventory text and the recharge amount from the recharge
	 * view's tag into the state. If no recharge was restored or calculated, the tag is null and
	 * null is stored.
	 */
	private void saveOtherData(){
		proEditState.setMaxCount(maxCount);
		proEditState.setSupports(supports);
		
		String inventory = inventoryInpView.getText().toString().trim();
		proEditState.setInventory(inventory);
		
		String recharge = (String)rechargeInpView.getTag();
		proEditState.setRecharge(recharge);
	}
	
	/**
	 * Must run before `updateItem`, because the upload reads prices, inventory and recharge back
	 * from the state rather than from the views.
	 */
	private void saveItemEditState(){
		savePrice();
		saveOtherData();
	}
	
	/**
	 * Builds the request off the main thread. `item_id`, `biz_id` and `circle_id` are only added
	 * when they are non-empty; every other key is always put, even when its value is null. The
	 * reply goes to `updateHandler`.
	 */
	public void updateItem(){
		(new Thread(){
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				
				String itemId = proEditState.getProId();
				if(!Utils.isNullOrEmpty(itemId)){
					params.put("item_id", ""+itemId);
				}
				String bizId = proEditState.getBizId();
				if(!Utils.isNullOrEmpty(bizId)){
					params.put("biz_id", ""+bizId);
				}
				String circleID = proEditState.getCircleId();
				if (!Utils.isNullOrEmpty(circleID)) {
					params.put("circle_id", circleID);
				}
				
				// Title and description are read from the inputs at upload time, because
				// `saveItemEditState` does not copy them into the state.
				String title = titleInpView.getText().toString().trim();
				String desc = descInpView.getText().toString().trim();
				params.put("item_type", proEditState.getItemType());
				params.put("title", title);
				params.put("desc", desc);
				params.put("prices", proEditState.getPrices());
				params.put("inventory", proEditState.getInventory());
				
				params.put("post_time", proEditState.getPostTime());
				params.put("check_time", proEditState.getCheckTime());
				params.put("max_count", maxCount);
				params.put("supports", supports);
				params.put("recharge", proEditState.getRecharge());
				
				params.put("cat", proEditState.getCats());
				params.put("tags", proEditState.getTags());
				params.put("time_begins_date", proEditState.getTimeBeginsDate());
				params.put("time_begins_time", proEditState.getTimeBeginsTime());
				params.put("time_ends_date", proEditState.getTimeEndsDate());
				params.put("time_ends_time", proEditState.getTimeEndsTime());
				
				params.put("app", "app");
				
				String result = (new RequestWS()).request(context, params ,
						LesConst.WEB_SERVICE_ROOT + "/profile/app/updatetradeinfo");

				// `MsgWrapper.wrap` turns the service reply into the message's `what` flag and
				// data bundle, which `updateHandler` reads.
				Message resultMSG = new Message();
				MsgWrapper.wrap(result, resultMSG);
				updateHandler.sendMessage(resultMSG);
			}
		}).start();
	}
	
	/**
	 * With target "complete", the app opens `CompleteProductActivity` and this screen finishes.
	 * Otherwise the steps screen opens with `pro_id` and `product_type` set to `AppConst.TASK`,
	 * and this screen stays on the stack.
	 */
	private void goToNextPage(String proId){
		if("complete".equalsIgnoreCase(target)){
			Intent stop = new Intent(context, CompleteProductActivity.class);
			this.startActivity(stop);
			finish();
		}else{
			Intent nextStop = null;
			Bundle paramBundle = new Bundle();
			
			String productType = AppConst.TASK;
			paramBundle.putString("pro_id", proId);
			paramBundle.putString("product_type", productType);
			
			nextStop = new Intent(context, com.xyz.together.product.ProductTaskStepsSetActivity.class);
			nextStop.putExtras(paramBundle);
			startActivity(nextStop);
		}
	}
	
	public void closeTimePickerDialog() {
		if(timePickerDialogView != null){
			timePickerDialogView.dismiss();
		}
	}
	/**
	 * The dialog is built with the first inflated view and reused after that. If it is already
	 * open, it is dismissed before being set up and shown again. The title and the highlighted
	 * option follow `timePickerTag`, so that must be set before this call.
	 */
	public void popupTimePickerDialog() {
		View popupView = LayoutInflater.from(context).inflate(R.layout.popup_task_time_picker_box, null);
		if(timePickerDialogView == null){
			timePickerDialogView = new TransparentDialog(context, popupView);
		}else{
			timePickerDialogView.dismiss();
		}
		timePickerDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		TextView popupTitle = (TextView)timePickerDialogView.findViewById(R.id.popupTitle);
		if(AppConst.POST_TIME.equalsIgnoreCase(timePickerTag)){
			popupTitle.setText(getString(R.string.post_time));
		}else if(AppConst.CHECK_TIME.equalsIgnoreCase(timePickerTag)){
			popupTitle.setText(getString(R.string.check_time));
		}
		
		LinearLayout closePopupTimeWrapper = (LinearLayout)timePickerDialogView.findViewById(R.id.closePopupTimeWrapper);
		closePopupTimeWrapper.setOnClickListener(activityListener);
		LinearLayout opt1 = (LinearLayout)timePickerDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(activityListener);
		resetOpt(opt1);
		LinearLayout opt2 = (LinearLayout)timePickerDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(activityListener);
		resetOpt(opt2);
		LinearLayout opt3 = (LinearLayout)timePickerDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(activityListener);
		resetOpt(opt3);
		LinearLayout opt4 = (LinearLayout)timePickerDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(activityListener);
		resetOpt(opt4);
		LinearLayout opt5 = (LinearLayout)timePickerDialogView.findViewById(R.id.opt5);
		opt5.setOnClickListener(activityListener);
		resetOpt(opt5);
		LinearLayout optn = (LinearLayout)timePickerDialogView.findViewById(R.id.optn);
		optn.setOnClickListener(activityListener);
		resetOpt(optn);
		
		timePickerDialogView.show();
	}

	/**
	 * The option's tag is its time value and its first child is the label. A label whose tag
	 * equals the current post or check time turns red and fake-bold; all others turn dark grey and
	 * normal. For example, if `postTime` equals `opt3`'s tag, only `opt3` is highlighted.
	 */
	private void resetOpt(LinearLayout opt){
		String thisHour = (String)opt.getTag();
		TextView itemText = (TextView)opt.getChildAt(0);
		
		if(AppConst.POST_TIME.equalsIgnoreCase(timePickerTag)){
			if(thisHour.equalsIgnoreCase(postTime)){
				itemText.setTextColor(getResources().getColor(R.color.mred));
				itemText.getPaint().setFakeBoldText(true);
			}else{
				itemText.setTextColor(getResources().getColor(R.color.dark_grey));
				itemText.getPaint().setFakeBoldText(false);
			}
		}else if(AppConst.CHECK_TIME.equalsIgnoreCase(timePickerTag)){
			if(thisHour.equalsIgnoreCase(checkTime)){
				itemText.setTextColor(getResources().getColor(R.color.mred));
				itemText.getPaint().setFakeBoldText(true);
			}else{
				itemText.setTextColor(getResources().getColor(R.color.dark_grey));
				itemText.getPaint().setFakeBoldText(false);
			}
		}
	}
	
	protected void hideItemTypePicker() {
		if(itemTypePickerView != null){
			itemTypePickerView.dismiss();
		}
	}
	
	/**
	 * Listeners and highlight colours are set on every call, so the dialog always reflects the
	 * current item type. It is only shown if it is not already showing.
	 */
	private void popItemTypePicker() {
		if(itemTypePickerView == null){
			View popupView = LayoutInflater.from(context).inflate(R.layout.popup_item_type_picker_box, null);

			itemTypePickerView = new TransparentDialog(context, popupView);
		}
		
		ImageView closePopup = (ImageView)itemTypePickerView.findViewById(R.id.closePopup);
		closePopup.setOnClickListener(itemTypeOptActivityListener);
		
		LinearLayout optSellBox = (LinearLayout)itemTypePickerView.findViewById(R.id.optSellBox);
		optSellBox.setOnClickListener(itemTypeOptActivityListener);
		TextView optSell = (TextView)itemTypePickerView.findViewById(R.id.optSell);
		ImageView optSellPicker = (ImageView)itemTypePickerView.findViewById(R.id.optSellPicker);
		if(AppConst.SELL.equalsIgnoreCase(proEditState.getItemType())){
			optSell.setTextColor(getResources().getColor(R.color.app_color));
			optSellPicker.setImageResource(R.drawable.yespicked);
		}else{
			optSell.setTextColor(getResources().getColor(R.color.dark_grey));
			optSellPicker.setImageResource(R.drawable.nopicked);
		}
		 
		LinearLayout optBuyBox = (LinearLayout)itemTypePickerView.findViewById(R.id.optBuyBox);
		optBuyBox.setOnClickListener(itemTypeOptActivityListener);
		TextView optBuy = (TextView)itemTypePickerView.findViewById(R.id.optBuy);
		ImageView optBuyPicker = (ImageView)itemTypePickerView.findViewById(R.id.optBuyPicker);
		if(AppConst.BUY.equalsIgnoreCase(proEditState.getItemType())){
			optBuy.setTextColor(getResources().getColor(R.color.app_color));
			optBuyPicker.setImageResource(R.drawable.yespicked);
		}else{
			optBuy.setTextColor(getResources().getColor(R.color.dark_grey));
			optBuyPicker.setImageResource(R.drawable.nopicked);
		}
		
		if(!itemTypePickerView.isShowing()){
			itemTypePickerView.show();
		}
	}
	
	/**
	 * Uses the cached TASK categories when they are present. Otherwise it fetches them, and
	 * `catsHandler` opens the picker once the reply arrives.
	 */
	private void popCatsPicker(){
		if(catsJSONArray != null && catsJSONArray.length() != 0){
			parseNavCatsData(catsJSONArray, proEditState.getCats(), AppConst.TASK, null);
		}else{
			pullCats();
		}
	}
	
	private void popTagsPicker(){
		popupTaggingWindow();
	}
	
	private Handler catsHandler;
	
	private Handler updateHandler, calculateRechargeRespHandler;
	
	private void pullCats() {
		(new PullCatsThread()).start();
	}

    /**
     * Runs the category request off the main thread. The message is sent to `catsHandler` even if
     * the request threw, in which case it carries no wrapped result.
     */
    class PullCatsThread extends Thread {
    	
        public void run() {
            Message resultMSG = new Message();
            pullCatsData(resultMSG);

            catsHandler.sendMessage(resultMSG);
        }
    }
	
	/**
	 * Asks the `/navcategories` service for categories, passing `AppConst.APP_ID` as "mode".
	 * Exceptions are only logged.
	 */
	private void pullCatsData(Message resultMSG) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mode", ""+AppConst.APP_ID);

			String result = (new RequestWS()).request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/navcategories");

			MsgWrapper.wrap(result, resultMSG);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The first call creates the dialog and its listeners. The close area always dismisses it,
	 * while the finish button refuses to close while the tag list is empty. Later calls dismiss
	 * the existing dialog, then refill and show it again.
	 */
	private void popupTaggingWindow() {
		View popupView = LayoutInflater.from(context).inflate(
				R.layout.common_task_tagging_view, null);
		if (taggingWindow == null) {
			taggingWindow = new TransparentDialog(context, popupView);

			TextView addTagBtn = (TextView) popupView.findViewById(R.id.addTagBtn);
			addTagBtn.setOnClickListener(activityListener);

			LinearLayout closePopupItemWrapper = (LinearLayout) popupView.findViewById(R.id.closePopupItemWrapper);
			closePopupItemWrapper.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					taggingWindow.dismiss();
				}
			});
			TextView finishBtn = (TextView) popupView.findViewById(R.id.finishBtn);
			finishBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (Utils.isNullOrEmpty(proEditState.getTags())) {
						Toast.makeText(context,
								getResources().getString(R.string.tag_input_empty_note),
								Toast.LENGTH_SHORT).show();
						
						return;
					}
					
					taggingWindow.dismiss();
				}
			});
		} else {
			taggingWindow.dismiss();
		}

		fillTagsDataSet();

		taggingWindow.getWindow().setWindowAnimations(R.style.share_animation);
		taggingWindow.show();
		
	}
	
	/**
	 * Each space-separated tag becomes one object with the tag as both "id" and "title". For
	 * example, "red big" gives two entries. A new `TagAdapter` wired to `activityListener` is set
	 * on the grid, which is why remove clicks reach the `removeTag` branch. `taggingWindow` must
	 * already exist.
	 */
	private void fillTagsDataSet(){
		JSONArray tags_json = new JSONArray();
		try {
			String tags = proEditState.getTags();
			if (!Utils.isNullOrEmpty(tags)) {
				String[] tagArray = tags.split(" ");
				
				for (String tag : tagArray) {
					JSONObject thisTag_Json = new JSONObject();
					thisTag_Json.put("id", tag);
					thisTag_Json.put("title", tag);

					tags_json.put(thisTag_Json);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		GridView tagsListView = (GridView) taggingWindow.findViewById(R.id.listItemsBox);
		adapter = new TagAdapter(context, R.layout.tag_item, tags_json, activityListener, true, false);
		
			tagsListView.setAdapter(adapter);
	}
	
	/**
	 * Copies the inherited `catId`/`catName` into the state and shows the name only when a
	 * category id is set.
	 */
	@Override
	protected void setCatsData() {
		proEditState.setCats(catId);
		proEditState.setCatsName(catName);
		
		if(!Utils.isNullOrEmpty(proEditState.getCats())){
			catsInpView.setText(proEditState.getCatsName());
		}
	}
	
	/**
	 * Runs the recharge request off the main thread. The message is always sent to
	 * `calculateRechargeRespHandler`, even when the request was skipped and the message is empty.
	 */
	class CalculateRechargeThread extends Thread {
    	
        public void run() {
            Message resultMSG = new Message();
            pullCalculateRechargeData(resultMSG);

            calculateRechargeRespHandler.sendMessage(resultMSG);
        }
    }
	
	/**
	 * Sends the current price and quantity. For example, price "10" with quantity "3" posts
	 * quantity "3" and price "10". A quantity of "0" returns early, so no request is made.
	 */
	private void pullCalculateRechargeData(Message resultMSG) {
		try {
			String price = priceInpView.getText().toString().trim();
			String inventory = inventoryInpView.getText().toString().trim();
			// Nothing to calculate until both price and a positive quantity are filled in
			if(Utils.isNullOrEmpty(price) || Utils.isNullOrEmpty(inventory) || Utils.toFloatValue(inventory) <= 0){
				return;
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("quantity", ""+inventory);
			params.put("price", price);

			String result = (new RequestWS()).request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/calculaterecharge");

			MsgWrapper.wrap(result, resultMSG);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Refreshes the time range text from the shared state each time the screen resumes, for
	 * example after returning from `ProductTimeSetActivity`, which the itime box opens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(!Utils.isNullOrEmpty(proEditState.getTimeBeginsDate())){
			timeInpView.setText(proEditState.getTimeBeginsDate() + " - " + proEditState.getTimeEndsDate());
		}
	}

}
