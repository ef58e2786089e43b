/*
 * Lets a shopper fill in or pick a delivery address for an order, then passes that address to the
 * checkout screen. Each network call runs on its own background thread, wraps the reply in a
 * Message and posts it to one of six handlers. The handlers update the shared location strings,
 * picked ids and form fields. On start the screen fetches the user's saved address list, and
 * either loads one address (when an addr_id extra is given) or fetches the province list. Saving
 * posts the form only when no address id is held yet. In every case it ends by opening
 * CheckOutActivity with pro_id and addr_id.
 */
package com.xyz.together.buy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.buy.SaveAddressWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCitiesWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCountiesWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalProvincesWS;
import com.xyz.together.webservice.endpoint.user.ShowUserDeliveryAddrWS;
import com.xyz.together.webservice.endpoint.profile.ShowDeliveryAddrWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Province, city and county ids and names (provId, cityId, countyId, provName and so on) are
 * inherited from ActivityBase. The validation and the POST both read those inherited ids, while
 * the *Picked fields here track what the pickers show.
 */
public class SetOrderAddressActivity extends ActivityBase {
	private final Context context = this;
	/**
	 * Each *Info string holds the raw location list last received for that level and is handed to
	 * the base class parsers. Each *IdPicked holds the id currently shown in the matching input.
	 */
	private String provsInfo = null;
	private String provIdPicked = null;
	private String citiesInfo = null;
	private String cityIdPicked = null;
	private String countiesInfo = null;
	private String countyIdPicked = null;
	/**
	 * Filled by the save click on the UI thread and read by pushData on the background thread, so
	 * it carries the form values across threads.
	 */
	private Bundle postData = new Bundle();
	/**
	 * Raw saved-address list as received: records joined by LesConst.OBJECT_SP, fields within a
	 * record joined by LesConst.VALUE_SP.
	 */
	String delAddrsInfo = null;
	
	private ImageView backBtnView;
	private TextView pickDeliveryAddrView;
	private EditText receiverNameView;
	private EditText receiverPhoneView;
	private EditText bizProvInpView;
	private ImageView bizProvInpPickerView;
	private EditText bizCityInpView;
	private ImageView bizCityInpPickerView;
	private EditText bizCountyInpView;
	private ImageView bizCountyInpPickerView;
	private EditText deliveryAddrDetailView;
	private TextView saveBtnView;
	private TextView addNewView;
	
	private String proId;
	/**
	 * Zero means no stored address yet, so saving must POST the form. Any other value makes save
	 * skip the POST and go straight to checkout with this id.
	 */
	private long deliveryAddressId;
	/**
	 * Built on the first "pick existing address" click and reused on later clicks.
	 */
	private CommonDialog delAddrsDialogView;
	private Handler provInitHandler;
	private Handler cityLocHandler;
	private Handler countyLocHandler;
	private Handler deliAddrOptionsHandler;
	private Handler pickDeliAddrHandler;
	private Handler postHandler;
	public Dialog progressDialog;
	public Dialog loadingDialog;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_delivery_loc_set);
		
		Intent intent = getIntent();
		if (null != intent) {
			proId = Utils.toStringValue(intent.getStringExtra("pro_id"), null);
			// A missing or unparsable addr_id becomes 0L, which selects the blank-form path below.
			deliveryAddressId = Utils.toLongValue(intent.getStringExtra("addr_id"), 0L);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pickDeliveryAddrView = (TextView) findViewById(R.id.pickDeliveryAddr);
		pickDeliveryAddrView.setOnClickListener(activityListener);
		
		receiverNameView = (EditText) findViewById(R.id.receiverNameInp);
		receiverPhoneView = (EditText) findViewById(R.id.receiverPhoneInp);
		
		bizProvInpView = (EditText) findViewById(R.id.bizProvInp);
		// Location inputs cannot take focus, so a tap fires the click listener and opens a picker
		// instead of the keyboard.
		bizProvInpView.setFocusable(false);
		bizProvInpView.setFocusableInTouchMode(false);
		// The tag names the location level. The province branch of the click listener passes it to
		// parseLocsData.
		bizProvInpView.setTag("prov");
		bizProvInpView.setOnClickListener(activityListener);
		
		bizProvInpPickerView = (ImageView) findViewById(R.id.bizProvInpPicker);
		bizProvInpPickerView.setTag("prov");
		bizProvInpPickerView.setOnClickListener(activityListener);
		
		bizCityInpView = (EditText) findViewById(R.id.bizCityInp);
		bizCityInpView.setFocusable(false);
		bizCityInpView.setFocusableInTouchMode(false);
		bizCityInpView.setTag("city");
		bizCityInpView.setOnClickListener(activityListener);
		
		bizCityInpPickerView = (ImageView) findViewById(R.id.bizCityInpPicker);
		bizCityInpPickerView.setTag("city");
		bizCityInpPickerView.setOnClickListener(activityListener);
		
		bizCountyInpView = (EditText) findViewById(R.id.bizCountyInp);
		bizCountyInpView.setFocusable(false);
		bizCountyInpView.setFocusableInTouchMode(false);
		bizCountyInpView.setTag("county");
		bizCountyInpView.setOnClickListener(activityListener);
		
		bizCountyInpPickerView = (ImageView) findViewById(R.id.bizCountyInpPicker);
		bizCountyInpPickerView.setTag("county");
		bizCountyInpPickerView.setOnClickListener(activityListener);
		
		deliveryAddrDetailView = (EditText) findViewById(R.id.deliveryAddrDetail);
		
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		addNewView = (TextView) findViewById(R.id.addNew);
		addNewView.setOnClickListener(activityListener);
		// Linking to a fresh address form is only offered when this screen was opened for an
		// existing address.
		if (0 == deliveryAddressId) {
			addNewView.setVisibility(View.GONE);
		}
		
		// Receives the province list for a new address and hands it to the base parser together
		// with the current provId.
		provInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (LesConst.YES == status) {
						provsInfo = data.getString("provinces");
						parsePickedLocData("prov", provsInfo, provId);
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		cityLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (LesConst.YES == status) {
						citiesInfo = data.getString("cities");
						// The city list is shown with the current city pick; the county is
						// cleared only when a city is picked from it.
						parseLocsData("city", citiesInfo, cityIdPicked);
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		countyLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (LesConst.YES == status) {
						countiesInfo = data.getString("counties");
						parseLocsData("county", countiesInfo, countyIdPicked);
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Stores the saved-address list and reveals the pick link only if splitting gives more
		// than one record. For example, "a" + OBJECT_SP + "b" gives 2 and shows the link, while a
		// single record leaves the link as it is.
		deliAddrOptionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (LesConst.YES == status) {
						delAddrsInfo = data.getString("del_addr_list");
						if (!Utils.isNullOrEmpty(delAddrsInfo) && 1 < delAddrsInfo.split(LesConst.OBJECT_SP).length) {
							pickDeliveryAddrView.setVisibility(View.VISIBLE);
						}
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles a single loaded address, either from the addr_id extra or from a pick in the
		// popup. It first closes the loading dialog that pullDeliveryAddr opened.
		pickDeliAddrHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (null != loadingDialog) {
					loadingDialog.cancel();
				}
				
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (LesConst.YES == status) {
						// Fills all three location levels and their lists from the reply before
						// the text fields are set.
						setPickedSpinnerOptions(data);
						
						String pickedAddrInfo = data.getString("del_addr");
						if (!Utils.isNullOrEmpty(pickedAddrInfo)) {
							try {
								JSONObject delAddrJson = new JSONObject(pickedAddrInfo);
								// Adopting the loaded address's id means a later save skips the
								// POST and reuses this id for checkout.
								deliveryAddressId = Utils.toLongValue(delAddrJson.getString("id"));
								receiverNameView.setText(delAddrJson.getString("consignee"));
								receiverPhoneView.setText(delAddrJson.getString("phone"));
								deliveryAddrDetailView.setText(delAddrJson.getString("address"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Result of the save POST. On success it opens checkout with the new id and closes this
		// screen. On failure it checks in order: a login marker, then a server error message, then
		// a generic connection toast.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (null != progressDialog && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					
					Bundle data = msg.getData();
					int status = msg.what;
					if (LesConst.YES == status) {
						long addressId = Utils.toLongValue(data.getString("addressId"));
						addrSaved(addressId);
			        	SetOrderAddressActivity.this.finish();
					} else {
						// A non-empty login marker means the request needs a login, so the login
						// popup is shown and no toast appears.
						String hasLoggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(hasLoggedIn)) {
							popupLoginWindow(null);
							return;
						}
						
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(SetOrderAddressActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The saved-address list is fetched in every case, independently of which of the two loads
		// below runs.
		pullDeliveryAddrs();
		
		// An existing address loads its own location lists with the address itself. Only a new
		// address needs the separate province fetch.
		if (0 < deliveryAddressId) {
			pullDeliveryAddr(""+deliveryAddressId);
		} else {
			initProvinces();
		}
	}
	
	/**
	 * Builds the popup of saved addresses, one row per record. Each record must carry at least
	 * seven VALUE_SP fields: id, consignee, phone, province, city, county, detail, with fields 1
	 * to 6 UTF-8 decoded.
	 */
	private void parseDelivAddrsData(String delAddrsInfo) {
		String[] delAddrs = delAddrsInfo.split(LesConst.OBJECT_SP);
		
        LayoutInflater inflater = LayoutInflater.from(context);
    	LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.popup_inner_box, null);

        TextView popupTitle = (TextView) dialogLayout.findViewById(R.id.popupTitle);
        popupTitle.setText(getResources().getString(R.string.order_addr_used));
        
        LinearLayout closePopupInnerWrapper = (LinearLayout) dialogLayout.findViewById(R.id.closePopupInnerWrapper);
        closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delAddrsDialogView.cancel();
			}
		});
        
        LinearLayout popupList = (LinearLayout) dialogLayout.findViewById(R.id.popupList);
        View addrView = null;
        TextView deliveryAddrTextView = null;
        ToggleButton deliveryAddrChk = null;
        String[] oneDelAddr = null;
        String consignee = null;
        String phone = null;
        String province = null;
        String city = null;
        String county = null;
        String address = null;
        String addrDetail = null;
        
        for (String delAddr : delAddrs) {
			oneDelAddr = delAddr.split(LesConst.VALUE_SP);
			addrView = inflater.inflate(R.layout.delivery_addr_item, null);
			deliveryAddrChk = (ToggleButton) addrView.findViewById(R.id.deliveryAddrChk);
			// The record id is stored on the toggle so toggleListener knows which address to load.
			deliveryAddrChk.setTag(oneDelAddr[0]);
			deliveryAddrChk.setOnCheckedChangeListener(toggleListener);
			
			deliveryAddrTextView = (TextView) addrView.findViewById(R.id.receiverName);
			consignee = Utils.decodeUTF8(oneDelAddr[1]);
			// The decoded value is appended to whatever label text the row layout already holds.
			deliveryAddrTextView.setText(deliveryAddrTextView.getText() + consignee);
			
			deliveryAddrTextView = (TextView) addrView.findViewById(R.id.receiverPhone);
			phone = Utils.decodeUTF8(oneDelAddr[2]);
			deliveryAddrTextView.setText(deliveryAddrTextView.getText() + phone);
			
			province = Utils.decodeUTF8(oneDelAddr[3]);
			city = Utils.decodeUTF8(oneDelAddr[4]);
			// When province and city are equal the name is shown once. For example, province "P"
			// and city "P" give "P" rather than "PP". County and detail are appended only when
			// non-empty.
			if (!province.equals(city)) {
				addrDetail = province + city;
			} else {
				addrDetail = province;
			}
			
			county = Utils.decodeUTF8(oneDelAddr[5]);
			if (!Utils.isNullOrEmpty(county)) {
				addrDetail += county;
			}
			
			address = Utils.decodeUTF8(oneDelAddr[6]);
			if (!Utils.isNullOrEmpty(address)) {
				addrDetail += address;
			}
			
			deliveryAddrTextView = (TextView) addrView.findViewById(R.id.locInfo);
			deliveryAddrTextView.setText(deliveryAddrTextView.getText() + addrDetail);
			
			popupList.addView(addrView);
		}
		
        delAddrsDialogView = new CommonDialog(context, dialogLayout);
        delAddrsDialogView.show();
	}
	
	/**
	 * Fetches the cities of the given province on each call, with nothing cached. The reply
	 * reaches cityLocHandler.
	 */
	private void pullCities(final String proId) {
		new Thread() {
			@Override
			public void run() {
				try {
					GlobalCitiesWS citiesWS = new GlobalCitiesWS();
					// The province id string is parsed to a long here, whereas pullCounties passes
					// the city id to its request as a string.
					String citiesJson = citiesWS.request(context, Utils.toLongValue(proId));
					Message msg = new Message();
					MsgWrapper.wrap(citiesJson, msg);
					cityLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void pullCounties(final String cityId) {
		new Thread() {
			@Override
			public void run() {
				try {
					GlobalCountiesWS countiesWS = new GlobalCountiesWS();
					String countiesJson = countiesWS.request(context, cityId);
					Message msg = new Message();
					MsgWrapper.wrap(countiesJson, msg);
					countyLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Requests the current user's saved addresses with no parameters. The reply goes to
	 * deliAddrOptionsHandler.
	 */
	private void pullDeliveryAddrs() {
		new Thread() {
			@Override
			public void run() {
				try {
					ShowUserDeliveryAddrWS myDeliveryAddrsWS = new ShowUserDeliveryAddrWS();
					String delAddrsJson = myDeliveryAddrsWS.request(context, null);
					Message msg = new Message();
					MsgWrapper.wrap(delAddrsJson, msg);
					deliAddrOptionsHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Starts the fetch and then shows a loading dialog. pickDeliAddrHandler cancels it when the
	 * reply arrives and checks it for null first.
	 */
	private void pullDeliveryAddr(final String deliveryAddrId) {
		new Thread() {
			@Override
			public void run() {
				try {
					ShowDeliveryAddrWS deliveryAddrWS = new ShowDeliveryAddrWS();
					String delAddrJson = deliveryAddrWS.request(context, deliveryAddrId);
					Message msg = new Message();
					MsgWrapper.wrap(delAddrJson, msg);
					pickDeliAddrHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
	}
	
	/**
	 * Loads all three levels from a reply like setPickedSpinnerOptions does, but only sets the
	 * *Picked ids and leaves the inherited ids unchanged.
	 */
	private void setSpinnerOptions(Bundle data) {
		provIdPicked = data.getString("prov_sel");
		cityIdPicked = data.getString("city_sel");
		countyIdPicked = data.getString("county_sel");
		
		provsInfo = data.getString("prov_info");
		parsePickedLocData("prov", provsInfo, provIdPicked);
		
		citiesInfo = data.getString("cities_info");
		parsePickedLocData("city", citiesInfo, cityIdPicked);

		countiesInfo = data.getString("counties_info");
		parsePickedLocData("county", countiesInfo, countyIdPicked);
	}
	
	/**
	 * Sets the inherited ids as well as the *Picked ids, so the save validation sees the loaded
	 * province and city as chosen.
	 */
	private void setPickedSpinnerOptions(Bundle data) {
		provId = provIdPicked = data.getString("prov_sel");
		cityId = cityIdPicked = data.getString("city_sel");
		countyId = countyIdPicked = data.getString("county_sel");
		
		provsInfo = data.getString("prov_info");
		parsePickedLocData("prov", provsInfo, provIdPicked);
		
		citiesInfo = data.getString("cities_info");
		parsePickedLocData("city", citiesInfo, cityIdPicked);

		countiesInfo = data.getString("counties_info");
		parsePickedLocData("county", countiesInfo, countyIdPicked);
	}
	
	/**
	 * The background thread both sends the request and posts its result. The progress dialog is
	 * assigned here and cancelled by postHandler.
	 */
	private void save() {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
                pushData(msg);
                postHandler.sendMessage(msg);
			}
		}.start();
		
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
	}
	
	/**
	 * Hands pro_id and addr_id to checkout as strings. String concatenation turns a null proId
	 * into the text "null".
	 */
	private void addrSaved(long addressId) {
		Bundle bundle = new Bundle();
		
		bundle.putString("pro_id", proId+"");
		bundle.putString("addr_id", addressId+"");
		
		Intent intent = new Intent(SetOrderAddressActivity.this, CheckOutActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
	}
	
	/**
	 * Copies postData into request parameters and runs the blocking save request on the calling
	 * background thread. If the request throws, msg is posted without being wrapped.
	 */
	private void pushData(Message msg) {
		Map<String, String> orderParams = new HashMap<String, String>();
        
        orderParams.put("city_id", postData.getString("city_id"));
        // The county id is sent as district_id and may be null, since the save validation does not
        // require a county.
        orderParams.put("district_id", postData.getString("district_id"));
        orderParams.put("consignee", postData.getString("consignee"));
        orderParams.put("phone", postData.getString("phone"));
        orderParams.put("address", postData.getString("address"));
        orderParams.put("address_id", postData.getString("address_id"));
        
        try {
        	SaveAddressWS orderWS = new SaveAddressWS();
        	String response = orderWS.request(context, orderParams);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes every click on the screen by view id. Picker inputs and their icons share a branch
	 * per location level.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {//返回箭头
				back();
			} else if (R.id.saveBtn == v.getId()) {//保存
				String consignee = receiverNameView.getText().toString().trim();
				if ("".equals(consignee)) {
					Toast.makeText(SetOrderAddressActivity.this, "请填写收货人姓名", Toast.LENGTH_SHORT).show();
					receiverNameView.requestFocus();
					return;
				}
				String phone = receiverPhoneView.getText().toString().trim();
				if ("".equals(phone)) {
					Toast.makeText(SetOrderAddressActivity.this, "请填写联系电话", Toast.LENGTH_SHORT).show();
					receiverPhoneView.requestFocus();
					return;
				}
				// Province and city are checked through the inherited ids, not the *Picked ones. A
				// county is optional.
				if (Utils.isNullOrEmpty(provId)) {
					Toast.makeText(SetOrderAddressActivity.this, "请选择省份", Toast.LENGTH_SHORT).show();
					bizProvInpView.requestFocus();
					return;
				}
				if (Utils.isNullOrEmpty(cityId)) {
					Toast.makeText(SetOrderAddressActivity.this, "请选择城市", Toast.LENGTH_SHORT).show();
					bizCityInpView.requestFocus();
					return;
				}
				String address = deliveryAddrDetailView.getText().toString().trim();
				if ("".equals(address)) {
					Toast.makeText(SetOrderAddressActivity.this, "请填写详细地址", Toast.LENGTH_SHORT).show();
					deliveryAddrDetailView.requestFocus();
					return;
				}
				
				// An address that already has an id is passed straight to checkout without sending
				// the edited fields.
				if (0 != deliveryAddressId) {
					addrSaved(deliveryAddressId);
					return;
				}
				
				postData.putString("city_id", cityId);
				postData.putString("district_id", countyId);
				postData.putString("consignee", consignee);
				postData.putString("phone", phone);
				postData.putString("address", address);
				// The existing inline comment holds: this line is only reached when
				// deliveryAddressId is 0, so "0" is always sent.
				postData.putString("address_id", deliveryAddressId+"");//因为上面已处理了deliveryAddressId有值的情况，所以这里必为0
				
				save();
				
				return;
			} else if (R.id.pickDeliveryAddr == v.getId()) {//使用已有地址
				// On a repeat open, every toggle is unchecked so that picking the same row again
				// fires the checked listener once more.
				if (null != delAddrsDialogView) {
					delAddrsDialogView.show();
					
					LinearLayout popupList = (LinearLayout) delAddrsDialogView.findViewById(R.id.popupList);
					int size = popupList.getChildCount();
					View popupItem = null;
					ToggleButton deliveryAddrChk = null;
					for (int z=0; z < size; z++) {
						popupItem = popupList.getChildAt(z);
						deliveryAddrChk = (ToggleButton) popupItem.findViewById(R.id.deliveryAddrChk);
						deliveryAddrChk.setChecked(false);
					}
					return;
				}
				
				// First open builds the popup from the list received by deliAddrOptionsHandler.
				parseDelivAddrsData(delAddrsInfo);
				
				return;
			} else if (R.id.bizProvInp == v.getId() || R.id.bizProvInpPicker == v.getId()) {//省
				// The province list is cached from the first fetch. If it has not arrived yet, the
				// user is asked to retry instead of a fetch being started.
				String tag = (String)v.getTag();
				
				if (Utils.isNullOrEmpty(provsInfo)) {
					Toast.makeText(SetOrderAddressActivity.this, "找不到可用的省份，请稍后重试", Toast.LENGTH_SHORT).show();
					bizProvInpView.requestFocus();
					return;
				}
				
				parseLocsData(tag, provsInfo, provId);
				return;
			} else if (R.id.bizCityInp == v.getId() || R.id.bizCityInpPicker == v.getId()) {//城市
				// Each tap on a city or county input fetches a fresh list for the currently held
				// parent id.
				pullCities(provId);
				return;
			} else if (R.id.bizCountyInp == v.getId() || R.id.bizCountyInpPicker == v.getId()) {//区、县、镇
				pullCounties(cityId);
				return;
			} else if (R.id.addNew == v.getId()) {
				Bundle bundle = new Bundle();
				
				bundle.putString("pro_id", proId+"");
				
				Intent intent = new Intent(SetOrderAddressActivity.this, SetOrderAddressActivity.class);
		        intent.putExtras(bundle);
		        startActivity(intent);
			}
		}
	};
	
	/**
	 * Only a check acts, not an uncheck: it closes the popup and loads the chosen address by the
	 * id stored in the toggle's tag.
	 */
	private CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				delAddrsDialogView.cancel();
				String deliveryAddrId = buttonView.getTag().toString();
				pullDeliveryAddr(deliveryAddrId);
			}
		}
	};
	
	/**
	 * Fetches all provinces with no parameters. The reply is handled by provInitHandler.
	 */
	private void initProvinces() {
		new Thread() {
			@Override
			public void run() {
				try {
					GlobalProvincesWS provincesWS = new GlobalProvincesWS();
					String provsJson = provincesWS.request(context, null);
					Message msg = new Message();
					MsgWrapper.wrap(provsJson, msg);
					provInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The province, city and county setters each show the chosen name and copy the inherited id
	 * into the matching *Picked field, keeping picker state and display in step.
	 */
	@Override
	protected void setProvinceData() {
		bizProvInpView.setText(provName);
		provIdPicked = provId;
	}

	@Override
	protected void setCityData() {
		bizCityInpView.setText(cityName);
		cityIdPicked = cityId;
	}

	/**
	 * The clear methods empty both the shown text and the picked id for their level. The inherited
	 * id itself is left as it was.
	 */
	@Override
	protected void clearCityData() {
		bizCityInpView.setText("");
		cityIdPicked = null;
	}

	@Override
	protected void setCountyData() {
		bizCountyInpView.setText(countyName);
		countyIdPicked = countyId;
	}

	@Override
	protected void clearCountyData() {
		bizCountyInpView.setText("");
		countyIdPicked = null;
	}
	
	/**
	 * Only the free-text detail field is cleared. The receiver's name and phone stay as they are.
	 */
	@Override
	protected void clearAddressData() {
		deliveryAddrDetailView.setText("");
	}
}
