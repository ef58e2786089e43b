/*
 * Lets the user set a shop's location (country, province, city, county, street address and one
 * nearby business area) and saves it to the web service. Every network call runs on a new worker
 * thread that fills a Message through MsgWrapper and sends it to one of the Handler fields, whose
 * handleMessage then updates the views. When a nonzero biz_id arrives, the shop record is fetched
 * first and its saved IDs drive a cascade of country, province, city and county list loads;
 * otherwise the country list and the default country's provinces are loaded. The current IDs and
 * names (countryId, provId, cityId, countyId, countryName and so on) are inherited fields, and the
 * overridden set and clear hooks copy them into the inputs and the *IdPicked fields. Saving
 * requires a country, province and city, then opens ShopAccountActivity for the same shop.
 */
package com.xyz.together.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopLocSetActivity extends ActivityBase {
	/**
	 * Kept as a field so the anonymous listener, the handlers and the worker threads can all reach
	 * the activity as a Context without qualifying this.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private TextView saveBtnView;
	/**
	 * Parsed from the biz_id extra; it stays 0 when there is no intent, and 0 selects the path
	 * that loads no shop record and starts from the default country.
	 */
	private long bizId;					// 当前店铺
	private EditText bizCountryInpView;
	private ImageView bizCountryInpPickerView;
	private EditText bizProvInpView;
	private LinearLayout bizProvWrapperView;
	private ImageView bizProvInpPickerView;
	private EditText bizCityInpView;
	private LinearLayout bizCityWrapperView;
	private ImageView bizCityInpPickerView;
	private EditText bizCountyInpView;
	private LinearLayout bizCountyWrapperView;
	private ImageView bizCountyInpPickerView;
	private EditText bizLocInpView;
	private EditText bizNearInpView;
	private LinearLayout bizNearPickerBoxView;
	/**
	 * Receives the /biz/item shop record fetched by PullThread and restores the form from it.
	 */
	private Handler respHandler;
	/**
	 * The four init handlers receive lists loaded on entry and restore a selection through
	 * parsePickedLocData, while the Loc handlers below serve taps on the inputs.
	 */
	private Handler countryInitHandler;
	private Handler cityInitHandler;
	private Handler provInitHandler;
	private Handler countyInitHandler;
	/**
	 * The three Loc handlers receive lists fetched when the user taps a field and pass the
	 * currently picked ID to parseLocsData, so the picker knows what is already chosen.
	 */
	private Handler provinceLocHandler;
	private Handler cityLocHandler;
	private Handler countyLocHandler;
	private Handler neighborsHandler;
	private Handler saveHandler;
	public Dialog loadingDialog;			// 载入...
	public Dialog progressDialog;			// 保存...
	/**
	 * Rebuilt on every neighbors reply; onClick cancels it after a row is picked or the close area
	 * is tapped.
	 */
	private TransparentDialog neighborsBoxDialogView;//附近商圈弹框
	//商圈 start =========================
	JSONObject bizInfoObj = null;
	/**
	 * Each *Info field caches the raw JSON list string from the last countries, provinces, cities
	 * or counties reply; the country list is only fetched on entry, so country taps depend on this
	 * cache.
	 */
	private String countriesInfo = null;
	/**
	 * Each *IdPicked field holds the ID currently shown in its input; the set and clear hooks at
	 * the end of the class keep it in step with the text.
	 */
	private String countryIdPicked = null;
	private String provsInfo = null;
	private String provIdPicked = null;
	private String citiesInfo = null;
	private String cityIdPicked = null;
	private String countiesInfo = null;
	private String countyIdPicked = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_loc_set);
		
		Intent it = getIntent();
		// Without an intent bizId keeps its default 0 and the new-shop path is taken.
		if (it != null) {
			String bizId2 = it.getStringExtra("biz_id");
			bizId = Utils.toLongValue(bizId2);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		bizCountryInpView = (EditText) findViewById(R.id.bizCountryInp);
		//让EditText获取不到焦点
		bizCountryInpView.setFocusable(false);
		bizCountryInpView.setFocusableInTouchMode(false);
		// The tag names the level; for the country input and its picker icon it is passed to
		// parseLocsData as the source of the pick.
		bizCountryInpView.setTag("country");
		bizCountryInpView.setOnClickListener(activityListener);
		bizCountryInpPickerView = (ImageView) findViewById(R.id.bizCountryInpPicker);
		bizCountryInpPickerView.setTag("country");
		bizCountryInpPickerView.setOnClickListener(activityListener);
		bizProvInpView = (EditText) findViewById(R.id.bizProvInp);
		//让EditText获取不到焦点
		bizProvInpView.setFocusable(false);
		bizProvInpView.setFocusableInTouchMode(false);
		bizProvInpView.setTag("prov");
		bizProvInpView.setOnClickListener(activityListener);
		bizProvWrapperView = (LinearLayout) findViewById(R.id.bizProvWrapper);
		bizProvWrapperView.setTag("prov");
		bizProvWrapperView.setOnClickListener(activityListener);
		bizProvInpPickerView = (ImageView) findViewById(R.id.bizProvInpPicker);
		bizProvInpPickerView.setTag("prov");
		bizProvInpPickerView.setOnClickListener(activityListener);
		bizCityInpView = (EditText) findViewById(R.id.bizCityInp);
		//让EditText获取不到焦点
		bizCityInpView.setFocusable(false);
		bizCityInpView.setFocusableInTouchMode(false);
		bizCityInpView.setTag("city");
		bizCityInpView.setOnClickListener(activityListener);
		bizCityWrapperView = (LinearLayout) findViewById(R.id.bizCityWrapper);
		bizCityWrapperView.setTag("city");
		bizCityWrapperView.setOnClickListener(activityListener);
		bizCityInpPickerView = (ImageView) findViewById(R.id.bizCityInpPicker);
		bizCityInpPickerView.setTag("city");
		bizCityInpPickerView.setOnClickListener(activityListener);
		bizCountyInpView = (EditText) findViewById(R.id.bizCountyInp);
		//让EditText获取不到焦点
		bizCountyInpView.setFocusable(false);
		bizCountyInpView.setFocusableInTouchMode(false);
		bizCountyInpView.setTag("county");
		bizCountyInpView.setOnClickListener(activityListener);
		bizCountyWrapperView = (LinearLayout) findViewById(R.id.bizCountyWrapper);
		bizCountyWrapperView.setTag("county");
		bizCountyWrapperView.setOnClickListener(activityListener);
		bizCountyInpPickerView = (ImageView) findViewById(R.id.bizCountyInpPicker);
		bizCountyInpPickerView.setTag("county");
		bizCountyInpPickerView.setOnClickListener(activityListener);
		bizLocInpView = (EditText) findViewById(R.id.bizLocInp);
		bizNearInpView = (EditText) findViewById(R.id.bizNearInp);
		bizNearPickerBoxView = (LinearLayout) findViewById(R.id.bizNearPickerBox);
		// Tapping the neighbor box fetches nearby areas for the chosen city; the neighbor input
		// itself has no listener.
		bizNearPickerBoxView.setOnClickListener(activityListener);
		
		
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					// The loading dialog is closed first, so it also disappears when the request
					// failed or the reply cannot be read.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						readResults(data);
					} else {
						// 1.未登录
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						// A non-empty LOGGED_IN value in a failed reply sends the user to
						// LoginActivity with the not-logged-in tip; other failures are silent, and
						// any exception is swallowed.
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle extras = new Bundle();
							extras.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(extras);
							startActivity(intent);
						}
					}
				} catch (Exception ex) {
				}
			}
			
		};
		
		//商圈 start ====================================
		countryInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						countriesInfo = data.getString(AppConst.RESULT_LIST);
						// 当前国家
						if (countryId == null) {
							countryId = "" + LesConst.DEFAULT_COUNTRY_ID;
						}
						parsePickedLocData("country", countriesInfo, countryId);
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		provInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						// 当前省级ID
						String provIdPicked2 = bizInfoObj == null ? null : bizInfoObj.getString("prov_id");
						provsInfo = data.getString(AppConst.RESULT_LIST);
						parsePickedLocData("prov", provsInfo, provIdPicked2);
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		cityInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						// 当前城市
						String cityIdPicked2 = bizInfoObj.getString("city_id");
						citiesInfo = data.getString(AppConst.RESULT_LIST);
						parsePickedLocData("city", citiesInfo, cityIdPicked2);
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		countyInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						// 当前区县
						String countyIdPicked2 = bizInfoObj.getString("county_id");
						countiesInfo = data.getString(AppConst.RESULT_LIST);
						parsePickedLocData("county", countiesInfo, countyIdPicked2);
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		provinceLocHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						// Refreshes the cached province list on every tap, so the picker always
						// reflects the country selected at that moment.
						provsInfo = data.getString(AppConst.RESULT_LIST);
						// City and county are cleared only when a province is picked from the
						// list, so closing it keeps them.
						parseLocsData("prov", provsInfo, provIdPicked);
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		cityLocHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						// cityIdPicked marks the city currently shown, so the picker can present
						// it as the current choice.
						citiesInfo = data.getString(AppConst.RESULT_LIST);
						parseLocsData("city", citiesInfo, cityIdPicked);
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		countyLocHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						countiesInfo = data.getString(AppConst.RESULT_LIST);
						// countyIdPicked marks the county currently shown, or is null after a
						// clear.
						parseLocsData("county", countiesInfo, countyIdPicked);
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		neighborsHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						String result = data.getString(AppConst.RESULT_LIST);
						// An empty list shows a no-nearby-data toast instead of opening an empty
						// dialog.
						if (Utils.isNullOrEmpty(result)) {
							Toast.makeText(context, getResources().getString(R.string.NO_NEARBY_DATA),
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						// 弹框展示附近商圈
						popupNeighborsDialog(result);
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		saveHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					// The saving dialog is closed before the result is read, so it closes on
					// failure too.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					
					if (resultFlag == LesConst.YES) {
						// On success the same biz_id is forwarded to ShopAccountActivity and this
						// form is finished, so Back does not return to it; on failure the form
						// stays with a toast.
						Bundle extras = new Bundle();
						extras.putString("biz_id", "" + bizId);
						Intent intent = new Intent(context, ShopAccountActivity.class);
						intent.putExtras(extras);
						startActivity(intent);
						finish(); // 结束当前页面
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
			
		};

		// A nonzero bizId edits an existing shop, and the loading dialog stays up until
		// respHandler cancels it when the record reply arrives.
		if (bizId != 0) {
			PullThread puller = new PullThread();
			puller.start();
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
			loadingDialog.show();
		} else {
			initCountries();
			initProvinces(AppConst.DEFAULT_COUNTRY_ID);
			// Assigned on the UI thread after both loads have started; countryInitHandler only
			// applies its own default while countryId is still null.
			countryId = AppConst.DEFAULT_COUNTRY_ID;
		}
	}

	//activity事件监听
	View.OnClickListener activityListener = new View.OnClickListener() {    
		  
	    @Override    
	    public void onClick(View v) {     
	    	// Views are told apart by ID: country taps reuse the cached list, province, city and
	    	// county taps re-fetch their list using the parent ID selected at that moment, and the
	    	// last two branches serve the neighbors dialog.
	    	if (R.id.backBtn == v.getId()) {
	    		back();
    		} else if (R.id.saveBtn == v.getId()) {
    			saveLoc();
    		} else if (R.id.bizCountryInp == v.getId() || R.id.bizCountryInpPicker == v.getId()) {
    			// 从弹框中选择国家
    			String from = (String) v.getTag();
    			// The country list comes only from the cache filled on entry; if that load failed
    			// or returned nothing, the user gets a toast instead of a picker.
    			if (Utils.isNullOrEmpty(countriesInfo)) {
					Toast.makeText(context, getResources().getString(R.string.NO_COUNTRIES_FOUND),
							Toast.LENGTH_SHORT).show();
					bizCountryInpView.requestFocus();
					return;
				}
    			
    			parseLocsData(from, countriesInfo, countryId);
    		} else if (R.id.bizProvWrapper == v.getId() || R.id.bizProvInp == v.getId()) {
    			// 从弹框中选择省份
    			pullProvinces(countryId);
    		} else if (R.id.bizCityWrapper == v.getId() || R.id.bizCityInp == v.getId()) {
    			// 从弹框中选择城市
    			pullCities(provId);
    		} else if (R.id.bizCountyWrapper == v.getId() || R.id.bizCountyInp == v.getId()) {
    			// 从弹框中选择区县
    			pullCounties(cityId);
    		} else if (R.id.bizNearPickerBox == v.getId()) {
    			// 从弹框中选择附近商圈
    			if (Utils.isNullOrEmpty(provId)) {
    				// Nearby areas need a province and a city, checked in that order with focus
    				// moved to the first missing one; the county is not checked and is sent as it
    				// stands.
    				Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_PROVINCE),
    						Toast.LENGTH_SHORT).show();
					bizProvInpView.requestFocus();
    				return;
    			}
    			if (Utils.isNullOrEmpty(cityId)) {
    				Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_CITY),
    						Toast.LENGTH_SHORT).show();
					bizCityInpView.requestFocus();
    				return;
    			}
    			// 拉取附近商圈
    			pullNeighbors(cityId, countyId);
    		} else if (R.id.optItem == v.getId()) {
    			// 选择项
    			try {
    				// Each row's tag is the JSON object of its area, set in popupNeighborsDialog,
    				// so the id and name are read back here; a row missing either is logged and
    				// the dialog still closes.
    				JSONObject obj = (JSONObject) v.getTag();
    				String neighborId = obj.getString("id");
    				String neighborName = obj.getString("name");
    				addNeighbor(neighborId, neighborName);
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
    			// 关闭弹框
    			neighborsBoxDialogView.cancel();
    		} else if (R.id.closePopupInnerWrapper == v.getId()) {
    			// 关闭弹框
    			neighborsBoxDialogView.cancel();
    		}
	    }
    };
	
	/**
	 * Runs on PullThread: posts biz_id to /biz/item, e.g. bizId 42 is sent as "42", and fills msg
	 * through MsgWrapper; a failed request is only logged, and the caller still sends the unfilled
	 * msg.
	 */
	private void pullData(Message msg) { 
		try {
			RequestWS requestWs = new RequestWS();
			Map<String, String> params = new HashMap<String, String>();
			params.put("biz_id", "" + bizId);
			String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/biz/item");
			MsgWrapper.wrap(respData, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
	    }
	}
	
	// 加载数据
	private void readResults(Bundle data) {
		String bizInfo = data.getString(AppConst.BIZ_INFO);
		// A reply without BIZ_INFO leaves the form untouched, with no country or province list
		// loaded.
		if (bizInfo == null) {
			return;
		}
		
		try {
			// 解析数据
			bizInfoObj = new JSONObject(bizInfo);
  			// Starts the list loads in parallel; each handler restores its own saved ID when its
  			// reply arrives, so they can complete in any order.
  			initCountries();			// 加载国家数据
			String countryId2 = bizInfoObj.getString("country_id");
			// A missing-value or zero country_id, e.g. "0", loads the default country's provinces
			// and leaves countryId as it was.
			if (Utils.toLongValue(countryId2) == 0) {
				initProvinces(AppConst.DEFAULT_COUNTRY_ID);
			} else {
				countryId = countryId2;
				initProvinces(countryId2);	// 加载省级数据
			}
			String provId2 = bizInfoObj.getString("prov_id");
			// Cities and counties are only loaded when the saved parent ID is nonzero, e.g.
			// prov_id "0" skips the city list and leaves that input empty.
			if (Utils.toLongValue(provId2) != 0) {
				initCities(provId2);			// 加载城市数据
			}
			String cityId2 = bizInfoObj.getString("city_id");
			if (Utils.toLongValue(cityId2) != 0) {
				initCounties(cityId2);		// 加载区县数据
			}
			
			String address = bizInfoObj.getString("address");
			bizLocInpView.setText(address);
			// The neighbor IDs go into the tag and the names into the text; saveLoc later sends
			// the tag, not the text.
			String neighborIds = bizInfoObj.getString("neighborhood_ids");
			String neighbors = bizInfoObj.getString("neighborhoods");
			bizNearInpView.setText(neighbors);
			bizNearInpView.setTag(neighborIds);
		} catch (Exception ex) {
			// JSONObject.getString throws for a missing key, so the restore stops at that point
			// with a toast, while the list loads already started keep running.
			Toast.makeText(context, "数据加载失败", Toast.LENGTH_SHORT).show();
			return;
		}
	}
	
	//商圈 start =======================================
	/**
	 * 加载国家数据
	 */
	private void initCountries() {
		// Fetches the whole country list with no parameters and hands it to countryInitHandler; a
		// failed request is logged and nothing is sent, so the country input stays empty.
		Thread thread = new Thread() {
			public void run() {
				try {
					RequestWS requestWs = new RequestWS();
					Map<String, String> params = new HashMap<String, String>();
					String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/countries");
				    Message msg = new Message();
				    MsgWrapper.wrap(respData, msg);
				    countryInitHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
			    }
			}
		};
		thread.start();
	}
	
	/**
	 * 加载省级数据
	 * @param countryId2 国家ID
	 */
	private void initProvinces(final String countryId2) {
		// Same pattern as initCountries, keyed by country_id and delivering to provInitHandler,
		// which restores the saved province instead of opening a picker.
		Thread thread = new Thread() {
			public void run() {
				try {
					RequestWS requestWs = new RequestWS();
					Map<String, String> params = new HashMap<String, String>();
					params.put("country_id", countryId2);
					String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/provinces");
				    Message msg = new Message();
				    MsgWrapper.wrap(respData, msg);
				    provInitHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
			    }
			}
		};
		thread.start();
	}
	
	/**
	 * 加载城市数据
	 * @param provId2 省级ID
	 */
	private void initCities(final String provId2) {
		// Loads the city list for a saved prov_id and delivers it to cityInitHandler.
		Thread thread = new Thread() {
			public void run() {
				try {
					RequestWS requestWs = new RequestWS();
					Map<String, String> params = new HashMap<String, String>();
					params.put("prov_id", provId2);
					String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/cities");
				    Message msg = new Message();
				    MsgWrapper.wrap(respData, msg);
				    cityInitHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
			    }
			}
		};
		thread.start();
	}
	
	/**
	 * 加载区县数据
	 * @param cityId2 城市ID
	 */
	private void initCounties(final String cityId2) {
		// Loads the county list for a saved city_id and delivers it to countyInitHandler.
		Thread thread = new Thread() {
			public void run() {
				try {
					RequestWS requestWs = new RequestWS();
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", cityId2);
					String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/counties");
				    Message msg = new Message();
				    MsgWrapper.wrap(respData, msg);
				    countyInitHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
			    }
			}
		};
		thread.start();
	}
	
	/**
	 * 拉取省级
	 * @param countryId2 国家ID
	 */
	private void pullProvinces(final String countryId2) {
		// Unlike initProvinces, the reply goes to provinceLocHandler, which opens the picker; the
		// string concatenation turns a null country ID into the text "null".
		Thread t = new Thread() {
			public void run() {
				try { 
					RequestWS requestWs = new RequestWS();
					Map<String, String> params = new HashMap<String, String>();
					params.put("country_id", "" + countryId2);
					String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/provinces");
				    Message msg = new Message();
				    MsgWrapper.wrap(respData, msg);
				    provinceLocHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
			    }
			}
		};
		
		t.start();
	}
	
	/**
	 * 拉取城市
	 * @param provId2 省级ID
	 */
	private void pullCities(final String provId2) {
		// Fetched on each tap of the city field with the province currently selected, and
		// delivered to cityLocHandler.
		Thread t = new Thread() {
			public void run() {
				try { 
					RequestWS requestWs = new RequestWS();
					Map<String, String> params = new HashMap<String, String>();
					params.put("prov_id", "" + provId2);
					String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/cities");
				    Message msg = new Message();
				    MsgWrapper.wrap(respData, msg);
				    cityLocHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
			    }
			}
		};
		
		t.start();
	}
	
	/**
	 * 拉取区县
	 * @param cityId2 城市ID
	 */
	private void pullCounties(final String cityId2) {
		// Fetched on each tap of the county field with the city currently selected, and delivered
		// to countyLocHandler.
		Thread t = new Thread() {
			public void run() {
				try { 
					RequestWS requestWs = new RequestWS();
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", "" + cityId2);
					String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/counties");
				    Message msg = new Message();
				    MsgWrapper.wrap(respData, msg);
				    countyLocHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
			    }
			}
		};
		
		t.start();
	}
	
	/**
	 * 拉取附近商圈
	 * @param cityId2 城市ID
	 * @param countyId2 区县ID
	 */
	private void pullNeighbors(final String cityId2, final String countyId2) {
		// Sends city_id, county_id and LesConst.TOP_100 as l to /neighbors and passes the reply to
		// neighborsHandler; a null county becomes the text "null".
		Thread t = new Thread() { 
			public void run() { 
				try {
					RequestWS requestWs = new RequestWS();
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", "" + cityId2);
					params.put("county_id", "" + countyId2);
					params.put("l", "" + LesConst.TOP_100);
					String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/neighbors");
				    Message msg = new Message();
				    MsgWrapper.wrap(respData, msg);
				    neighborsHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
			    }
			}
		};
		
		t.start();
	}
	
	/**
	 * 选择商圈弹框 
	 * @param result
	 */
	private void popupNeighborsDialog(String result) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.rows_popup_box, null);
		// A fresh dialog is built for each reply and stored in neighborsBoxDialogView so onClick
		// can cancel it.
		neighborsBoxDialogView = new TransparentDialog(context, view);
		TextView titleView = (TextView) neighborsBoxDialogView.findViewById(R.id.popupTitle);
		titleView.setText(getResources().getString(R.string.nearby));
		LinearLayout closePopupInnerBtn = (LinearLayout) neighborsBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerBtn.setOnClickListener(activityListener);
		if (!Utils.isNullOrEmpty(result)) {
			LinearLayout rowsBox = (LinearLayout) neighborsBoxDialogView.findViewById(R.id.rowsBox);
			rowsBox.removeAllViews();
			try {
				// Rows are added at index i, keeping the reply's order; if one row fails to parse,
				// the rows before it stay and the rest are skipped.
				JSONArray rows = new JSONArray(result);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject rowObj = rows.getJSONObject(i);
					String name = rowObj.getString("name");
					LinearLayout row = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
					row.setOnClickListener(activityListener);
					// The whole JSON object is stored as the tag so onClick can read both id and
					// name when the row is tapped.
					row.setTag(rowObj);
					TextView nameView = (TextView) row.findViewById(R.id.optTxt);
					nameView.setText(name);
					rowsBox.addView(row, i);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		Window window = neighborsBoxDialogView.getWindow();
        // The animation is set on the window before show so it applies when the dialog opens.
        window.setWindowAnimations(R.style.share_animation);
        neighborsBoxDialogView.show();
	}
	
	/**
	 * 添加商圈
	 * @param id
	 * @param name
	 */
	private void addNeighbor(String id, String name) {
		// Replaces rather than appends, so only the last picked area is kept; saveLoc reads its ID
		// from the tag.
		bizNearInpView.setText(name);
		bizNearInpView.setTag(id);
	}
	
	/**
	 * 店铺位置设置，保存
	 */
	private void saveLoc() {
		// 校验保存数据
		if (Utils.isNullOrEmpty(countryId)) {
			// Country, province and city are checked in that order and the first missing one gets
			// focus; the county is optional.
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_COUNTRY),
					Toast.LENGTH_SHORT).show();
			bizCountryInpView.requestFocus();
			return;
		}
		if (Utils.isNullOrEmpty(provId)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_PROVINCE),
					Toast.LENGTH_SHORT).show();
			bizProvInpView.requestFocus();
			return;
		}
		if (Utils.isNullOrEmpty(cityId)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_CITY),
					Toast.LENGTH_SHORT).show();
			bizCityInpView.requestFocus();
			return;
		}
		
		final String address = bizLocInpView.getText().toString().trim();
		// The neighbor ID is read from the tag with "" as the fallback when no area has been set.
		String neighborId = Utils.toStringValue(bizNearInpView.getTag(), "");
		
		// 保存
		final Map<String, String> params = new HashMap<String, String>();
		params.put("biz_id", "" + bizId);
		params.put("country_id", countryId);
		params.put("prov_id", provId);
		params.put("city_id", cityId);
		// countyId is not validated, so it can be null here.
		params.put("county_id", countyId);
		params.put("address1", address);
		params.put("neighbor", neighborId);
		
		Thread t = new Thread() {
			public void run() {
				// Looper.prepare gives this worker its own message loop for the duration of the
				// request.
				Looper.prepare();
				Message msg = new Message();
				pushData(msg, params);
				saveHandler.sendMessage(msg);
				// The looper is quit first, so Looper.loop() returns and this worker thread ends
				// after it has posted the save result.
				Looper.myLooper().quit();
				Looper.loop(); 
			} 
		}; 
		
		t.start();
		
		// Shown on the UI thread right after the worker starts; saveHandler cancels it when the
		// result arrives.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
	}
	
	/**
	 * 提交数据
	 * @param msg
	 * @param params
	 */
	private void pushData(Message msg, Map<String, String> params) { 
		try {
			RequestWS requestWs = new RequestWS();
			// On failure the exception is logged and msg stays unfilled, yet the caller still
			// sends it to saveHandler.
			String respData = requestWs.request(context, params, LesConst.WEB_SERVICE_ROOT + "/biz/saveloc");
			MsgWrapper.wrap(respData, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void setCountryData() {
		// Shows countryName in the input and records countryId as countryIdPicked.
		bizCountryInpView.setText(countryName);
		countryIdPicked = countryId;
	}

	@Override
	protected void setProvinceData() {
		bizProvInpView.setText(provName);
		// provIdPicked is what provinceLocHandler hands to parseLocsData as the current choice.
		provIdPicked = provId;
	}

	@Override
	protected void clearProvinceData() {
		// Empties the input and the picked ID, so the next province picker starts with no current
		// choice.
		bizProvInpView.setText("");
		provIdPicked = null;
	}

	@Override
	protected void setCityData() {
		bizCityInpView.setText(cityName);
		// cityIdPicked is what cityLocHandler hands to parseLocsData as the current choice.
		cityIdPicked = cityId;
	}

	@Override
	protected void clearCityData() {
		// Empties the input and the picked ID, so the next city picker starts with no current
		// choice.
		bizCityInpView.setText("");
		cityIdPicked = null;
	}

	@Override
	protected void setCountyData() {
		// Shows countyName and records countyId as the county currently chosen.
		bizCountyInpView.setText(countyName);
		countyIdPicked = countyId;
	}

	@Override
	protected void clearCountyData() {
		// Empties the input and the picked ID, so the next county picker starts with no current
		// choice.
		bizCountyInpView.setText("");
		countyIdPicked = null;
	}
	
	@Override
	protected void clearAddressData() {
		bizLocInpView.setText("");
		// With the tag set to "", saveLoc sends an empty neighbor until a new area is picked.
		bizNearInpView.setTag("");
		bizNearInpView.setText("");
	}
	
	//拉取加载数据
	class PullThread extends Thread {
		@Override
		public void run() {
			// The message is always sent, filled or not, so respHandler can close the loading
			// dialog in every case.
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
        }
	}
}
