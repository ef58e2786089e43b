/*
 * Lets the user choose how a product is traded (sell, auction, free or buy) and enter its price,
 * min or max price, auction window and step, inventory and delivery fee. onCreate reads the shared
 * ProductEditState to fill the form, then shows or hides sections for the stored type. Tapping a
 * type tile reruns that layout through resetItemType. Finish first copies the form into the state
 * with saveItemEditState, then runs the check methods in order. If all pass, it either closes the
 * screen or, when the state has a product id, posts the trade data on a worker thread and lets
 * updateHandler react to the reply.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductTradeSetActivity extends ActivityBase {

	/**
	 * Held so the anonymous listeners, the worker thread and the handler can pass the activity as
	 * a Context for toasts, inflation and the web request.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView finishView;
	
	private LinearLayout priceBoundaryBoxView;
	private LinearLayout priceOriBoxView;
	private LinearLayout priceBoxView;
	private LinearLayout deliveryBoxView;
	private EditText deliveryInpView;
	private EditText inventoryInpView;
	private TextView priceUnitView;
	private TextView priceBoundaryUnitView;
	
	private LinearLayout auctionInpWrapView;
	private LinearLayout inventoryInpBoxView;
	private LinearLayout auctionStepPriceInpBoxView;
	private EditText auctionStepPriceInpView;
	private DatePicker auctionBeginsDateInpPickerView;
	private DatePicker auctionEndsDateInpPickerView;
	private TimePicker auctionBeginsTimeInpPickerView;
	private TimePicker auctionEndsTimeInpPickerView;
	
	/**
	 * The same object as AppConst.proEditState, so every value written here through its setters is
	 * seen by any other code that reads that shared state.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	private TextView priceInpHeaderView;
	private TextView priceBoundaryInpHeaderView;
	private EditText priceInpView;
	private EditText priceBoundaryInpView;
	private EditText priceOriInpView;
	private LinearLayout itemTypeSellView;
	private ImageView itemTypeSellIconView;
	
	private LinearLayout itemTypeAuctionView;
	private ImageView itemTypeAuctionIconView;
	
	private LinearLayout itemTypeFreeView;
	private ImageView itemTypeFreeIconView;
	
	private LinearLayout itemTypeBuyView;
	private ImageView itemTypeBuyIconView;
	
	private LinearLayout itemTypeBoxView;
	
	/**
	 * The trade type currently picked; it is compared against the tiles' tags, read by hideAuction
	 * and sent as item_type, and resetItemType copies it into proEditState.
	 */
	String itemType = "";
	
	/**
	 * Created in onCreate and used by updateItem's worker thread to hand the web service reply
	 * back for the toast and page change.
	 */
	private Handler updateHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_trade_set);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		finishView = (TextView)findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);
		
		priceBoundaryBoxView = (LinearLayout) findViewById(R.id.priceBoundaryBox);
		priceOriBoxView = (LinearLayout) findViewById(R.id.priceOriBox);
		priceBoxView = (LinearLayout) findViewById(R.id.priceBox);
		deliveryBoxView = (LinearLayout) findViewById(R.id.deliveryBox);
		
		priceInpHeaderView = (TextView) findViewById(R.id.priceInpHeader);
		priceBoundaryInpHeaderView = (TextView) findViewById(R.id.priceBoundaryInpHeader);
		priceInpView = (EditText) findViewById(R.id.priceInp);
		priceBoundaryInpView = (EditText) findViewById(R.id.priceBoundaryInp);
		// When the price field loses focus, its trimmed text overwrites the boundary field, so
		// typing 12.5 and moving on also puts 12.5 into the min or max price, which the user can
		// then edit.
		priceInpView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					String price = priceInpView.getText().toString().trim();
					priceBoundaryInpView.setText(price);
				}
			}
		});
		priceOriInpView = (EditText) findViewById(R.id.priceOriInp);
				
		auctionInpWrapView = (LinearLayout) findViewById(R.id.auctionInpWrap);
		inventoryInpBoxView = (LinearLayout) findViewById(R.id.inventoryInpBox);
		auctionStepPriceInpBoxView = (LinearLayout) findViewById(R.id.auctionStepPriceInpBox);
		auctionStepPriceInpView = (EditText) findViewById(R.id.auctionStepPriceInp);
		auctionStepPriceInpView.setText(proEditState.getAuctionStepPrice());	
		
		// Must be set before the tile branches below, because hideAuction reads this field to
		// decide whether the boundary box stays hidden for free items.
		itemType = proEditState.getItemType();
		
		// Icon containers
		itemTypeBoxView = (LinearLayout) findViewById(R.id.itemTypeBox);
		
		// Sell
		itemTypeSellView = (LinearLayout) findViewById(R.id.itemTypeSell);
		itemTypeSellView.setOnClickListener(activityListener);
		itemTypeSellIconView = (ImageView) findViewById(R.id.itemTypeSellIcon);
		// Each tile carries its type in its tag; when it equals the stored type, the tile gets the
		// picked icon and the matching sections are shown. The branches below repeat this for
		// auction, free and buy.
		String sell = Utils.toStringValue(itemTypeSellView.getTag());
		if (sell.equals(proEditState.getItemType())) {
			itemTypeSellIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			hideAuction();
			showPriceMeta();
		}
		
		// Auction
		itemTypeAuctionView = (LinearLayout) findViewById(R.id.itemTypeAuction);
		itemTypeAuctionView.setOnClickListener(activityListener);
		itemTypeAuctionIconView = (ImageView) findViewById(R.id.itemTypeAuctionIcon);
		
		String auction = Utils.toStringValue(itemTypeAuctionView.getTag());
		if (auction.equals(proEditState.getItemType())) {
			itemTypeAuctionIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			showAuction();
			showPriceMeta();
		}
		
		// Free
		itemTypeFreeView = (LinearLayout) findViewById(R.id.itemTypeFree);
		itemTypeFreeView.setOnClickListener(activityListener);
		itemTypeFreeIconView = (ImageView) findViewById(R.id.itemTypeFreeIcon);
		String free = Utils.toStringValue(itemTypeFreeView.getTag());
		if (free.equals(proEditState.getItemType())) {
			itemTypeFreeIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			hideAuction();
			showPriceMeta();
			// Free items have no min or max price, so the boundary box is hidden.
			priceBoundaryBoxView.setVisibility(View.GONE);
		}
		// Buy
		itemTypeBuyView = (LinearLayout) findViewById(R.id.itemTypeBuy);
		itemTypeBuyView.setOnClickListener(activityListener);
		itemTypeBuyIconView = (ImageView) findViewById(R.id.itemTypeBuyIcon);
		String buy = Utils.toStringValue(itemTypeBuyView.getTag());
		if (buy.equals(proEditState.getItemType())) {
			itemTypeBuyIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			// For buy, the boundary field is the highest accepted price, so its header takes the
			// max price label.
			priceBoundaryInpHeaderView.setText(getResources().getString(R.string.max_price));
			hideAuction();
			showPriceMeta();
		}	

		
		auctionBeginsDateInpPickerView = (DatePicker) findViewById(R.id.auctionBeginsDateInpPicker);
		
		// The current hour and minute seed both time pickers and also become the stored begin and
		// end times when the state has none yet, joined with a colon.
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		String defaultTime = Utils.padZeroValue(hour) + ":" + Utils.padZeroValue(minute);
				
		if (Utils.isNullOrEmpty(proEditState.getAuctionBeginsTime())) {
			proEditState.setAuctionBeginsTime(defaultTime);
		}
		if (Utils.isNullOrEmpty(proEditState.getAuctionEndsTime())) {
			proEditState.setAuctionEndsTime(defaultTime);
		}
		
		auctionBeginsTimeInpPickerView = (TimePicker) findViewById(R.id.auctionBeginsTimeInpPicker);
		auctionBeginsTimeInpPickerView.setIs24HourView(true);
		auctionBeginsTimeInpPickerView.setCurrentHour(hour);
		auctionBeginsTimeInpPickerView.setCurrentMinute(minute);
		auctionBeginsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
		 
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Rebuilds the time with a leading zero below 10, so hour 9 and minute 5 give
				// 09:05, the form that setAuctionData and checkAuction later split on the colon.
				StringBuilder sb = new StringBuilder();
				sb.append(hourOfDay < 10 ? "0" + hourOfDay : String.valueOf(hourOfDay)).append(":")
						.append(minute < 10 ? "0" + minute : String.valueOf(minute));
				String auctionBeginsTime = sb.toString();
				proEditState.setAuctionBeginsTime(auctionBeginsTime);
			}
		});
		
		auctionEndsDateInpPickerView = (DatePicker) findViewById(R.id.auctionEndsDateInpPicker);
		auctionEndsTimeInpPickerView = (TimePicker) findViewById(R.id.auctionEndsTimeInpPicker);
		auctionEndsTimeInpPickerView.setIs24HourView(true);
		auctionEndsTimeInpPickerView.setCurrentHour(hour);
		auctionEndsTimeInpPickerView.setCurrentMinute(minute);
		auctionEndsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
		 
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Same formatting as the begin listener, writing the end time instead.
				StringBuilder sb = new StringBuilder();
				sb.append(hourOfDay < 10 ? "0" + hourOfDay : String.valueOf(hourOfDay)).append(":")
						.append(minute < 10 ? "0" + minute : String.valueOf(minute));
				String auctionEndsTime = sb.toString();
				proEditState.setAuctionEndsTime(auctionEndsTime);
			}
		});
		
		// Only auction items load stored values into the pickers; this runs after all four pickers
		// are found because setAuctionData writes into them.
		if ("auction".equals(proEditState.getItemType())) {
			setAuctionData();
		}
		// The price box is made visible for every type, including when no stored type matched a
		// tile.
		showPriceMeta();
		
		deliveryInpView = (EditText) findViewById(R.id.deliveryInp);
		String deliveryFee = proEditState.getDeliveryFee();
		// Stored fee and inventory are copied into their inputs only when non-empty.
		if (!Utils.isNullOrEmpty(deliveryFee)) {
			deliveryInpView.setText(deliveryFee);
		}
		
		
		inventoryInpView = (EditText) findViewById(R.id.inventoryInp);
		String inventory = proEditState.getInventory();
		if (!Utils.isNullOrEmpty(inventory)) {
			inventoryInpView.setText(inventory);
		}
		
		priceUnitView = (TextView)findViewById(R.id.priceUnit);
		priceBoundaryUnitView = (TextView)findViewById(R.id.priceBoundaryUnit);
		
		// Fills the price and boundary inputs from the JSON entries kept in the state; both inputs
		// were found earlier in onCreate.
		listPrices();
		listBoundaryPrices();
		priceInpView.requestFocus();
		
        // Runs when updateItem sends its message. msg.what, filled in by MsgWrapper.wrap from the
        // reply, is compared with LesConst.YES; success toasts and opens the completion screen,
        // while any other value or an exception toasts that the service is unavailable.
        updateHandler = new MessageHandler() {
 		   
            public void handleMessage(Message msg) {
            	try {
            		int errno = msg.what;
            		msg.getData();
            		if (errno == LesConst.YES) {
            			Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
            			goToNextPage();
            		} else {
            			Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
	            	}
            	} catch (Exception e) {
            		Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
            	}
            }
        };
	}
	
	/**
	 * Stores the price field as a one-entry JSON string, with key p for the amount normalized by
	 * Utils.calculate2 and key pu for the unit label text, the shape listPrices parses back. An
	 * empty field returns early and keeps whatever price was stored before.
	 */
	private void savePrice() {
		String priceStr = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(priceStr)) {
			return;
		}
		double price = Utils.toDoubleValue(priceStr);
		priceStr = Utils.calculate2(price);
		String priceUnit = priceUnitView.getText().toString().trim();
		try {
			JSONObject json = new JSONObject();
			json.put("p", priceStr);
			json.put("pu", priceUnit);
			String proPrice = json.toString();
			proEditState.setPrices(proPrice);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as savePrice for the boundary field and its unit, written through setBoundaryPrices and
	 * read back by listBoundaryPrices.
	 */
	private void saveBoundaryPrice() {
		String priceStr = priceBoundaryInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(priceStr)) {
			return;
		}
		double price = Utils.toDoubleValue(priceStr);
		priceStr = Utils.calculate2(price);
		String priceUnit = priceBoundaryUnitView.getText().toString().trim();
		try {
			JSONObject json = new JSONObject();
			json.put("p", priceStr);
			json.put("pu", priceUnit);
			String proPrice = json.toString();
			proEditState.setBoundaryPrices(proPrice);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * Stores the original price through calculate2 as a plain string, not JSON; empty input leaves
	 * the stored value.
	 */
	private void savePriceOri() {
		String priceStr = priceOriInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(priceStr)) {
			return;
		}
		double price = Utils.toDoubleValue(priceStr);
		priceStr = Utils.calculate2(price);
		proEditState.setPriceOri(priceStr);
	}

	private void showPriceMeta() {
		priceBoxView.setVisibility(LinearLayout.VISIBLE);
	}
	
	/**
	 * Auction layout: the price header becomes the auction price label, the boundary box is
	 * hidden, and the step price box and the date and time pickers are shown.
	 */
	private void showAuction() {

		priceInpHeaderView.setText(getResources().getString(R.string.auction_price));
		priceBoundaryBoxView.setVisibility(View.GONE);
		auctionStepPriceInpBoxView.setVisibility(View.VISIBLE);
		auctionInpWrapView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverse of showAuction, except that the boundary box stays hidden when itemType is free, so
	 * this relies on itemType being current.
	 */
	private void hideAuction() {
		priceInpHeaderView.setText(getResources().getString(R.string.price_by_one));
		priceBoundaryBoxView.setVisibility("free".equals(itemType) ? View.GONE : View.VISIBLE);
		auctionStepPriceInpBoxView.setVisibility(View.GONE);
		auctionInpWrapView.setVisibility(View.GONE);
	}
	
	private void clearAuctionData() {

	}
	
	/**
	 * Pushes stored auction values into the inputs. Dates are kept as year-month-day and split on
	 * dashes, and DatePicker months count from zero, so a stored month of 3 is passed as 2. Times
	 * are split on the colon into hour and minute. Each piece is applied only when its stored
	 * string is non-empty, and such a string must have all its parts for the array indexes to
	 * exist.
	 */
	private void setAuctionData() {
		String auctionStepPrice = proEditState.getAuctionStepPrice();
		auctionStepPriceInpView.setText(auctionStepPrice);
		
		String auctionBeginsDate = proEditState.getAuctionBeginsDate();
		String auctionBeginsTime = proEditState.getAuctionBeginsTime();
		String auctionEndsDate = proEditState.getAuctionEndsDate();
		String auctionEndsTime = proEditState.getAuctionEndsTime();
		
		if (!Utils.isNullOrEmpty(auctionBeginsDate)) {
			String[] temp = auctionBeginsDate.split("-");
			auctionBeginsDateInpPickerView.init(Utils.toIntValue(temp[0]), Utils.toIntValue(temp[1]) - 1, Utils.toIntValue(temp[2]),  null);
		}
		
		if (!Utils.isNullOrEmpty(auctionBeginsTime)) {
			String[] temp = auctionBeginsTime.split(":");
			auctionBeginsTimeInpPickerView.setCurrentHour(Utils.toIntValue(temp[0]));
			auctionBeginsTimeInpPickerView.setCurrentMinute(Utils.toIntValue(temp[1]));
		}
		
		if (!Utils.isNullOrEmpty(auctionEndsDate)) {
			String[] temp = auctionEndsDate.split("-");
			auctionEndsDateInpPickerView.init(Utils.toIntValue(temp[0]), Utils.toIntValue(temp[1]) - 1, Utils.toIntValue(temp[2]), null);
		}
		
		if (!Utils.isNullOrEmpty(auctionEndsTime)) {
			String[] temp = auctionEndsTime.split(":");
			auctionEndsTimeInpPickerView.setCurrentHour(Utils.toIntValue(temp[0]));
			auctionEndsTimeInpPickerView.setCurrentMinute(Utils.toIntValue(temp[1]));
		}
	}
	
	
	
	/**
	 * Nothing is saved for any type other than auction. Otherwise the step price text is stored as
	 * typed and each date picker is written back as year-month-day, adding one to the zero-based
	 * month. The times are not read here because the time listeners already keep them in the
	 * state.
	 */
	private void saveAuctionData() {
		if (!"auction".equals(proEditState.getItemType())) {
			clearAuctionData();
			return;
		}		
		
		String auctionStepPrice = auctionStepPriceInpView.getText().toString().trim();
		proEditState.setAuctionStepPrice(auctionStepPrice);
		
		int year = auctionBeginsDateInpPickerView.getYear();
		int month = auctionBeginsDateInpPickerView.getMonth();
		int day = auctionBeginsDateInpPickerView.getDayOfMonth();
		String auctionBeginsDate = year + "-" + Utils.padZeroValue(month + 1) + "-" + Utils.padZeroValue(day);
		proEditState.setAuctionBeginsDate(auctionBeginsDate);

		year = auctionEndsDateInpPickerView.getYear();
		month = auctionEndsDateInpPickerView.getMonth();
		day = auctionEndsDateInpPickerView.getDayOfMonth();
		String auctionEndsDate = year + "-" + Utils.padZeroValue(month + 1) + "-" + Utils.padZeroValue(day);
		proEditState.setAuctionEndsDate(auctionEndsDate);
		
	}
	
	/**
	 * Non-auction types always pass. For auctions, the stored dates and times must be present, the
	 * end must be later than the begin, and the step price must be a positive number. Each failure
	 * toasts its message, focuses the input concerned and returns false at the first problem.
	 */
	private boolean checkAuction() {
		if (!"auction".equals(proEditState.getItemType())) {
			return true;
		}
		
		// These dates come from saveAuctionData, which the finish handler runs before this check.
		String auctionBeginsDate = proEditState.getAuctionBeginsDate();
		if (Utils.isNullOrEmpty(auctionBeginsDate)) {
			Toast.makeText(context, getResources().getString(R.string.V00003), Toast.LENGTH_SHORT).show();
			auctionBeginsDateInpPickerView.requestFocus();
			return false;
		}
		
		String auctionEndsDate = proEditState.getAuctionEndsDate();
		if (Utils.isNullOrEmpty(auctionEndsDate)) {
			Toast.makeText(context, getResources().getString(R.string.V00004), Toast.LENGTH_SHORT).show();
			auctionEndsDateInpPickerView.requestFocus();
			return false;
		}
		
		
		String auctionBeginsTime = proEditState.getAuctionBeginsTime();
		if (Utils.isNullOrEmpty(auctionBeginsTime)) {
			Toast.makeText(context, getResources().getString(R.string.V00005), Toast.LENGTH_SHORT).show();
			auctionBeginsTimeInpPickerView.requestFocus();
			return false;
		}
		
		String auctionEndsTime = proEditState.getAuctionEndsTime();
		if (Utils.isNullOrEmpty(auctionEndsTime)) {
			Toast.makeText(context, getResources().getString(R.string.V00006), Toast.LENGTH_SHORT).show();
			auctionEndsTimeInpPickerView.requestFocus();
			return false;
		}
		
		// Each calendar starts from the current moment, takes the picker date and the stored hour
		// and minute, and keeps the current seconds and milliseconds.
		Calendar beginsDateWithTime = Calendar.getInstance();
		beginsDateWithTime.set(Calendar.YEAR, auctionBeginsDateInpPickerView.getYear());
		beginsDateWithTime.set(Calendar.MONTH, auctionBeginsDateInpPickerView.getMonth());
		beginsDateWithTime.set(Calendar.DAY_OF_MONTH, auctionBeginsDateInpPickerView.getDayOfMonth());
		String[] auctionBeginsTimeArr = auctionBeginsTime.split(":");
		beginsDateWithTime.set(Calendar.HOUR_OF_DAY, Utils.toIntValue(auctionBeginsTimeArr[0]));
		beginsDateWithTime.set(Calendar.MINUTE, Utils.toIntValue(auctionBeginsTimeArr[1]));

		Calendar endsDateWithTime = Calendar.getInstance();
		endsDateWithTime.set(Calendar.YEAR, auctionEndsDateInpPickerView.getYear());
		endsDateWithTime.set(Calendar.MONTH, auctionEndsDateInpPickerView.getMonth());
		endsDateWithTime.set(Calendar.DAY_OF_MONTH, auctionEndsDateInpPickerView.getDayOfMonth());
		String[] auctionEndsTimeArr = auctionEndsTime.split(":");
		endsDateWithTime.set(Calendar.HOUR_OF_DAY, Utils.toIntValue(auctionEndsTimeArr[0]));
		endsDateWithTime.set(Calendar.MINUTE, Utils.toIntValue(auctionEndsTimeArr[1]));
				
		// End time must be later than begin time
		if (endsDateWithTime.after(beginsDateWithTime) == false || (auctionBeginsDate.equals(auctionEndsDate) && auctionBeginsTime.equals(auctionEndsTime))) {
			// Reached when the end is not after the begin, or when both date strings and both time
			// strings match. The second test is needed because the two calendars were created at
			// slightly different instants, so they may differ in milliseconds even for equal
			// picks.
			Toast.makeText(context, getResources().getString(R.string.V00007), Toast.LENGTH_SHORT).show();
			auctionEndsDateInpPickerView.requestFocus();
			return false;
		}
		
		String auctionStepPrice = auctionStepPriceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(auctionStepPrice)) {
			Toast.makeText(context, getResources().getString(R.string.V00001), Toast.LENGTH_SHORT).show();
			auctionStepPriceInpView.requestFocus();
			return false;
		}
		// Zero is refused as well as negatives, unlike the price check, which allows 0.
		if (Utils.toFloatValue(auctionStepPrice) <= 0) {
			Toast.makeText(context, getResources().getString(R.string.V00002), Toast.LENGTH_SHORT).show();
			auctionStepPriceInpView.requestFocus();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Applies a newly tapped type: it stores the type in the state, then sets the price input and
	 * which sections show. Free forces the price to 0, locks the field and saves it at once so the
	 * state holds the 0 price; other types unlock the field. Buy labels the boundary as the
	 * maximum price, and every other non-auction type labels it as the minimum.
	 */
	private void resetItemType() {
		proEditState.setItemType(itemType);
		
		if ("free".equals(itemType)) {
			priceInpView.setText("0");
			priceInpView.setEnabled(false);
			priceBoundaryBoxView.setVisibility(View.GONE);
			savePrice();
		} else {
			priceInpView.setEnabled(true);
		}
		
		if ("auction".equals(itemType)) {
			showAuction();
		} else {

			hideAuction();
			if ("buy".equals(itemType)) {
				priceBoundaryInpHeaderView.setText(getResources().getString(R.string.max_price));
			} else {
				priceBoundaryInpHeaderView.setText(getResources().getString(R.string.min_price));
			}
		}
		
		showPriceMeta();
		
		
	}
	
	/**
	 * Splits the stored prices on LesConst.VALUE_SP, parses each entry as JSON with keys p and pu,
	 * and puts its amount in the price input, so with several entries the last one that parses
	 * wins; an entry that fails to parse is skipped. A price_item row with a label and a delete
	 * tag is also inflated for each entry.
	 */
	private void listPrices() {
		String proPrice = proEditState.getPrices();
		if (!Utils.isNullOrEmpty(proPrice)) {
			String[] temp = proPrice.split(LesConst.VALUE_SP);
			for (String proPriceTemp : temp) {
				try {
					JSONObject json = new JSONObject(proPriceTemp);
					String price = json.getString("p");
					String priceUnit = json.getString("pu");
					priceInpView.setText(price);
					LinearLayout priceBox = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.price_item, null);
					String priLabel = price + LesConst.PAIR_SP + priceUnit;
					((TextView)priceBox.findViewById(R.id.price)).setText(priLabel);
					ImageView priceDel = ((ImageView)priceBox.findViewById(R.id.priceDel));
					priceDel.setTag(proPriceTemp);
					priceDel.setOnClickListener(activityListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		}
	}
	
	/**
	 * Same parsing as listPrices, applied to the boundary prices and filling the boundary input.
	 */
	private void listBoundaryPrices() {
		String proPrice = proEditState.getBoundaryPrices();
		
		if (!Utils.isNullOrEmpty(proPrice)) {
			String[] temp = proPrice.split(LesConst.VALUE_SP);
			for (String proPriceTemp : temp) {
				try {
					JSONObject json = new JSONObject(proPriceTemp);
					String price = json.getString("p");
					String priceUnit = json.getString("pu");
					priceBoundaryInpView.setText(price);
					LinearLayout priceBox = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.price_item, null);
					String priLabel = price + LesConst.PAIR_SP + priceUnit;
					((TextView)priceBox.findViewById(R.id.price)).setText(priLabel);
					ImageView priceDel = ((ImageView)priceBox.findViewById(R.id.priceDel));
					priceDel.setTag(proPriceTemp);
					priceDel.setOnClickListener(activityListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		}
	}
	
	private void listPriceOri() {
		String priceOri = proEditState.getPriceOri();
		
		if (!Utils.isNullOrEmpty(priceOri)) {
			try {
				priceOriInpView.setText(priceOri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The price must be present and not negative, so 0 passes, which free items depend on since
	 * resetItemType sets their price to 0.
	 */
	private boolean checkPrice() {
		
		String price = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(price)) {
			Toast.makeText(context, getString(R.string.pls_fill_price), Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		}
		if (Utils.toFloatValue(price) < 0) {
			Toast.makeText(context, getString(R.string.pls_fill_price_right), Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		}
		
		// Auctions and free items hide the boundary box, so the min/max price is only required for
		// the other types. Buy asks for a maximum; sell asks for a minimum.
		if (!"auction".equals(proEditState.getItemType()) && !"free".equals(proEditState.getItemType())) {
			String name = null;
			if ("buy".equals(proEditState.getItemType())) {
				name = getResources().getString(R.string.max_price);
			} else {
				name = getResources().getString(R.string.min_price);
			}
			String boundaryPrice = priceBoundaryInpView.getText().toString().trim();
			if (Utils.isNullOrEmpty(boundaryPrice)) {
				// The toast joins the fill-in prompt with the max or min label chosen above.
				Toast.makeText(context, getString(R.string.PLEASE_FILL) + name, Toast.LENGTH_SHORT).show();
				priceBoundaryInpView.requestFocus();
				return false;
			}
			if (Utils.toFloatValue(boundaryPrice) < 0) {
				Toast.makeText(context, getString(R.string.pls_fill_right) + name, Toast.LENGTH_SHORT).show();
				priceBoundaryInpView.requestFocus();
				return false;
			}
		}
		
		return true;
		
	}
	
	private boolean checkDfee() {		
		String dfee = deliveryInpView.getText().toString().trim();
		// An empty fee is allowed; saveDeliveryFee stores it as 0.
		if (Utils.toFloatValue(dfee) < 0) {
			Toast.makeText(context, getResources().getString(R.string.V00009), Toast.LENGTH_SHORT).show();
			deliveryInpView.requestFocus();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Formats with Utils.calculate rather than the calculate2 used for prices.
	 */
	private void saveDeliveryFee() {
		double fee = Utils.toDoubleValue(deliveryInpView.getText().toString().trim());
		String fee2 = Utils.calculate(fee);
		proEditState.setDeliveryFee(fee2);
	}
	
	/**
	 * Only checks that a type has been picked, either by tapping a tile in this session or
	 * restored from the state in onCreate.
	 */
	private boolean checkItemType() {
		if (Utils.isNullOrEmpty(itemType)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_TRANSACTION_TYPE), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Inventory must be given, and its toIntValue result must be above zero, so 0 is refused.
	 */
	private boolean checkInventory() {
		String inventoryStr = inventoryInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(inventoryStr)) {
			Toast.makeText(context, getResources().getString(R.string.V000010), Toast.LENGTH_SHORT).show();
			inventoryInpView.requestFocus();
			return false;
		}
		if (Utils.toIntValue(inventoryStr) <= 0) {
			Toast.makeText(context, getResources().getString(R.string.V000011), Toast.LENGTH_SHORT).show();
			inventoryInpView.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * Stored as typed, without normalizing.
	 */
	private void saveInventory() {
		String inventory = inventoryInpView.getText().toString().trim();
		proEditState.setInventory(inventory);
	}
	
	/**
	 * Copies every form field into proEditState; the finish handler calls this before validating,
	 * so checkAuction can read the dates it writes.
	 */
	private void saveItemEditState() {
		savePrice();
		saveBoundaryPrice();
		saveAuctionData();
		saveInventory();
		saveDeliveryFee();
	}
	
	/**
	 * One listener serves the back arrow, the four type tiles and finish, told apart by view id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {

		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.itemTypeSell == view.getId()
					|| R.id.itemTypeAuction == view.getId()
					|| R.id.itemTypeBuy == view.getId()
					|| R.id.itemTypeFree == view.getId()
					) {
				// The tile's tag is the type string. The loop then treats every child of
				// itemTypeBoxView as a LinearLayout whose first child is its icon, and marks only
				// the one whose tag equals the picked type.
				itemType = (String)view.getTag();
				
				int childCount = itemTypeBoxView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					LinearLayout boxView = (LinearLayout) itemTypeBoxView.getChildAt(i);
					ImageView icon = (ImageView) boxView.getChildAt(0);
					Object boxTag = boxView.getTag();
					if (itemType.equals(boxTag)) {
						icon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						icon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}	
				}
				
				resetItemType();
				
				
				
			} else if (R.id.finish == view.getId()) {
				// The checks short-circuit in order, so only the first failing one toasts. With no
				// product id there is nothing to update on the server, so the screen just closes
				// and the edits stay in the shared state; with an id, the trade data is sent.
				saveItemEditState();
				if (checkItemType() && checkPrice()
						&& checkAuction()
						&& checkInventory()
						&& checkDfee()
						) {
					if (Utils.isNullOrEmpty(proEditState.getProId())) {
						back();
					} else {
						updateItem();
					}
				}
			}
			
		}
	};
	
	

	/**
	 * Sends the stored trade data on a new thread so the request does not block the UI thread,
	 * then passes the result through MsgWrapper into updateHandler. The auction fields are sent
	 * only for auction items, and item_type comes from the itemType field, which resetItemType
	 * keeps equal to the state's type.
	 */
	public void updateItem() {
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + proEditState.getProId());
				params.put("prices", proEditState.getPrices());
				params.put("boundary_prices", proEditState.getBoundaryPrices());
				params.put("inventory", proEditState.getInventory());
				params.put("item_type", itemType);
				
				if ("auction".equals(itemType)) {
					params.put("auction_step_price", proEditState.getAuctionStepPrice());
					params.put("auction_begins_date", proEditState.getAuctionBeginsDate());
					params.put("auction_begins_time", proEditState.getAuctionBeginsTime());
					params.put("auction_ends_date", proEditState.getAuctionEndsDate());
					params.put("auction_ends_time", proEditState.getAuctionEndsTime());
				}
				
				RequestWS ws = new RequestWS();
				String webUrl = LesConst.WEB_SERVICE_ROOT + "/profile/app/updatetradeinfo";
		    	String result = ws.request(context, params, webUrl);

				Message message = new Message();
				MsgWrapper.wrap(result, message);
				updateHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Opens the completion screen and finishes this one, so pressing back does not return to the
	 * form.
	 */
	private void goToNextPage() {
		Intent intent = new Intent(context, CompleteProductActivity.class);
		startActivity(intent);
		finish();
	}
}
