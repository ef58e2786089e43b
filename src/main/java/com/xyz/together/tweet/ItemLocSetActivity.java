/*
 * Lets the user pick a country, province, city and county, plus a street address and a nearby
 * neighbor, for the tweet being edited, and writes the result into the shared TweetEditState.
 * onCreate fills the inputs from that state, then starts background threads that fetch each
 * location list from the web service. Each thread posts its result to a Handler, which parses it
 * on the handler's thread. The init handlers mark the id already saved in the state, while the
 * pull handlers, fired by taps on an input, mark the id picked on this screen. Save validates
 * through setProLoc, copies everything into the state and returns to AddTweetActivity; the set and
 * clear overrides keep the input texts and picked ids in step.
 */
package com.xyz.together.tweet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.xyz.state.TweetEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current selection lives in countryId, provId, cityId, countyId and the name fields from
 * ActivityBase; the fields declared here only cache lists, mark picked ids and hold views.
 */
public class ItemLocSetActivity extends ActivityBase
{
	/**
	 * Final reference to the activity itself, so the anonymous listener, handlers and threads can
	 * pass it wherever a Context is needed.
	 */
	private final Context context = this;

	// country, province and city  
	private String countriesInfo = null;
	/**
	 * Each *IdPicked holds the id to mark when that level's list is next shown, and each *Info
	 * holds the raw JSON list from the last successful response. Only countriesInfo is reused
	 * without a new request.
	 */
	private String countryIdPicked = null;
	private String provsInfo = null;
	private String provIdPicked = null;
	private String citiesInfo = null;
	private String cityIdPicked = null;
	private String countiesInfo = null;
	private String countyIdPicked = null;

	// component
	private ImageView backBtnView;
	private TextView saveBtnView;

	private EditText bizCountryInpView;
	private ImageView bizCountryInpPickerView;

	private EditText bizProvInpView;
	private ImageView bizProvInpPickerView;

	private EditText bizCityInpView;
	private ImageView bizCityInpPickerView;

	private EditText bizCountyInpView;
	private ImageView bizCountyInpPickerView;

	private EditText bizLocInpView;

	private EditText bizNearInpView;
	private LinearLayout bizNearPickerBoxView;
	
	/**
	 * Created anew for each neighbor response; the row-pick and close branches of the listener
	 * cancel whichever dialog was created last.
	 */
	private TransparentDialog neighborsBoxDialogView; // neighbors dialog popup
	
	// States
	private TweetEditState tweetEditState = AppConst.tweetEditState;	

	// Handler
	private Handler countryInitHandler;
	/**
	 * The Init handlers serve the loads started in onCreate and the Loc handlers serve taps on the
	 * inputs. Both read the same endpoints' output but differ in which id they mark.
	 */
	private Handler provInitHandler;
	private Handler cityInitHandler;
	private Handler countyInitHandler;
	
	private Handler provinceLocHandler;
	private Handler cityLocHandler;
	private Handler countyLocHandler;
	
	private Handler neighborsHandler;

	/**
	 * Methods
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tweet_loc_set);

		// Components
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		// **** country input 
		bizCountryInpView = (EditText) findViewById(R.id.bizCountryInp);
		// Not focusable, so a tap goes straight to the click listener and the field cannot be
		// typed into; its value comes only from the picker.
		bizCountryInpView.setFocusable(false);
		bizCountryInpView.setFocusableInTouchMode(false);
		// The tag names the level. Only the country branch of the listener reads it, passing it to
		// parseLocsData as the data type.
		bizCountryInpView.setTag("country");
		bizCountryInpView.setOnClickListener(activityListener);
		
		bizCountryInpPickerView = (ImageView) findViewById(R.id.bizCountryInpPicker);
		bizCountryInpPickerView.setTag("country");
		bizCountryInpPickerView.setOnClickListener(activityListener);

		// **** prov input 
		bizProvInpView = (EditText) findViewById(R.id.bizProvInp);
		bizProvInpView.setFocusable(false);
		bizProvInpView.setFocusableInTouchMode(false);
		bizProvInpView.setTag("prov");
		bizProvInpView.setOnClickListener(activityListener);
		
		bizProvInpPickerView = (ImageView) findViewById(R.id.bizProvInpPicker);
		bizProvInpPickerView.setTag("prov");
		bizProvInpPickerView.setOnClickListener(activityListener);

		// **** city input 
		bizCityInpView = (EditText) findViewById(R.id.bizCityInp);
		bizCityInpView.setFocusable(false);
		bizCityInpView.setFocusableInTouchMode(false);
		bizCityInpView.setTag("city");
		bizCityInpView.setOnClickListener(activityListener);
		
		bizCityInpPickerView = (ImageView) findViewById(R.id.bizCityInpPicker);
		bizCityInpPickerView.setTag("city");
		bizCityInpPickerView.setOnClickListener(activityListener);
		
		// **** county input 
		bizCountyInpView = (EditText) findViewById(R.id.bizCountyInp);
		bizCountyInpView.setFocusable(false);
		bizCountyInpView.setFocusableInTouchMode(false);
		bizCountyInpView.setTag("county");
		bizCountyInpView.setOnClickListener(activityListener);
		
		bizCountyInpPickerView = (ImageView) findViewById(R.id.bizCountyInpPicker);
		bizCountyInpPickerView.setTag("county");
		bizCountyInpPickerView.setOnClickListener(activityListener);

		// **** location input
		bizLocInpView = (EditText) findViewById(R.id.bizLocInp);

		// **** neighbor input 
		bizNearInpView = (EditText) findViewById(R.id.bizNearInp);
		bizNearPickerBoxView = (LinearLayout) findViewById(R.id.bizNearPickerBox);
		bizNearPickerBoxView.setOnClickListener(activityListener);

		// location info 
		String address = tweetEditState.getAddress();
		bizLocInpView.setText(address);
		String neighborName = tweetEditState.getNeighborName();
		bizNearInpView.setText(neighborName);
		// The neighbor id travels in the tag and the name in the text; addNeighbor sets both and
		// setProLoc reads both back.
		bizNearInpView.setTag(tweetEditState.getNeighbor());

		// With no saved country, the default id goes into both the state and the inherited
		// countryId, so the province load below has a country to send.
		if (Utils.isNullOrEmpty(tweetEditState.getCountryId())) {
			String defaultCountryId = "" + LesConst.DEFAULT_COUNTRY_ID;
			tweetEditState.setCountryId(defaultCountryId);
			countryId = defaultCountryId;
		}

		initCountries(); // load countries
		initProvinces(countryId); // load the provinces
		
		String provinceId = tweetEditState.getProvinceId();
		// Cities and counties are fetched only when a parent id was saved earlier, so on a first
		// visit only the country and province lists load.
		if (!Utils.isNullOrEmpty(provinceId)) {
			initCities(provinceId); // load the cities
		}
		
		String cityId = tweetEditState.getCityId();
		if (!Utils.isNullOrEmpty(cityId)) {
			initCounties(cityId); // load the counties
		}

		// Handlers
		countryInitHandler = new MessageHandler() {
			// Success is what equal to LesConst.YES, with the list JSON under RESULT_LIST. The
			// saved country id is passed so the parse can mark it. A non-success result or any
			// exception, including a parse error, shows DATA_UNLOADED.
			@Override
			public void handleMessage(Message msg)
			{
				try {
					int result = msg.what;
					Bundle msgData = msg.getData();
					if (result == LesConst.YES) {
						String countryId = tweetEditState.getCountryId();
						countriesInfo = msgData.getString(AppConst.RESULT_LIST);
						parsePickedLocData("country", countriesInfo, countryId);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		provInitHandler = new MessageHandler() {
			// Same shape as the country handler, marking the saved province id.
			@Override
			public void handleMessage(Message msg)
			{
				try {
					int result = msg.what;
					Bundle msgData = msg.getData();
					if (result == LesConst.YES) {
						String provinceId = tweetEditState.getProvinceId();
						provsInfo = msgData.getString(AppConst.RESULT_LIST);
						parsePickedLocData("prov", provsInfo, provinceId);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		cityInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg)
			{
				try {
					int result = msg.what;
					Bundle msgData = msg.getData();
					if (result == LesConst.YES) {
						String cityId = tweetEditState.getCityId();
						citiesInfo = msgData.getString(AppConst.RESULT_LIST);
						parsePickedLocData("city", citiesInfo, cityId);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		countyInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg)
			{
				try {
					int result = msg.what;
					Bundle msgData = msg.getData();
					if (result == LesConst.YES) {
						String countyId = tweetEditState.getCountyId();
						countiesInfo = msgData.getString(AppConst.RESULT_LIST);
						parsePickedLocData("county", countiesInfo, countyId);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		provinceLocHandler = new MessageHandler() {
			// Serves a tap on the province input. Unlike provInitHandler, it marks provIdPicked
			// rather than the id saved in the state.
			@Override
			public void handleMessage(Message msg)
			{
				try {
					int result = msg.what;
					Bundle msgData = msg.getData();
					if (result == LesConst.YES) {
						provsInfo = msgData.getString(AppConst.RESULT_LIST);
						// provIdPicked marks the current choice in the picker list. It is null
						// after clearProvinceData, so no entry is marked.
						// City and county are cleared only when a province is picked from the list.
						parseLocsData("prov", provsInfo, provIdPicked);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		

		cityLocHandler = new MessageHandler() {
			// Serves a tap on the city input and marks cityIdPicked; the county handler below does
			// the same for counties.
			@Override
			public void handleMessage(Message msg)
			{
				try {
					int result = msg.what;
					Bundle msgData = msg.getData();
					if (result == LesConst.YES) {
						citiesInfo = msgData.getString(AppConst.RESULT_LIST);
						parseLocsData("city", citiesInfo, cityIdPicked);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		countyLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg)
			{
				try {
					int result = msg.what;
					Bundle msgData = msg.getData();
					if (result == LesConst.YES) {
						countiesInfo = msgData.getString(AppConst.RESULT_LIST);
						parseLocsData("county", countiesInfo, countyIdPicked);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		neighborsHandler = new MessageHandler() {
			// A successful but empty list gives NO_NEARBY_DATA instead of an empty popup; only a
			// non-empty list opens the dialog.
			@Override
			public void handleMessage(Message msg)
			{
				try {
					int result = msg.what;
					Bundle msgData = msg.getData();
					if (result == LesConst.YES) {
						String neighborsInfo = msgData.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(neighborsInfo)) {
							popupNeighborsDialog(neighborsInfo);
						} else {						
							Toast.makeText(context, getResources().getString(R.string.NO_NEARBY_DATA), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};		
		
	}
	
	
	// Init countries
	private void initCountries()
	{
		// The country list takes no parameters, so the map stays empty.
		final Map<String, String> params = new HashMap<String, String>();

		new Thread() {

			@Override
			public void run()
			{
				try {
					String wsUrl = LesConst.WEB_SERVICE_ROOT + "/countries";
					// The request blocks, so it runs on the worker thread and only the Message is
					// handed back to the handler. If the request or the wrap throws, the trace is
					// printed and no message is sent, so no toast appears for that case.
					String result = (new RequestWS()).request(context, params, wsUrl);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					countryInitHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	
	// Init provinces
	private void initProvinces(final String countryId)
	{

		new Thread() {

			@Override
			public void run()
			{
				try {
					Map<String, String> params = new HashMap<String, String>();
					// countryId is put as given, so a null id stays a null map value, unlike
					// pullProvinces, which passes it through string concatenation.
					params.put("country_id", countryId);

					String wsUrl = LesConst.WEB_SERVICE_ROOT + "/provinces";
					String result = (new RequestWS()).request(context, params, wsUrl);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					provInitHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	
	// init cities
	private void initCities(final String provId)
	{
		new Thread() {

			@Override
			public void run()
			{
				try {
					Map<String, String> params = new HashMap<String, String>();
					// Called from onCreate only with a non-empty saved province id.
					params.put("prov_id", provId);

					String wsUrl = LesConst.WEB_SERVICE_ROOT + "/cities";
					String result = (new RequestWS()).request(context, params, wsUrl);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					cityInitHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	
	// init counties
	private void initCounties(final String cityId)
	{
		new Thread() {

			@Override
			public void run()
			{
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", cityId);

					String wsUrl = LesConst.WEB_SERVICE_ROOT + "/counties";
					String result = (new RequestWS()).request(context, params, wsUrl);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					countyInitHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	
	// Pull provinces
	private void pullProvinces(final String countryId)
	{
		new Thread() {

			@Override
			public void run()
			{
				try {
					Map<String, String> params = new HashMap<String, String>();
					// The empty-string prefix turns a null id into the text "null" before it is
					// sent; pullCities and pullCounties do the same.
					params.put("country_id", ""+countryId);

					String wsUrl = LesConst.WEB_SERVICE_ROOT + "/provinces";
					String result = (new RequestWS()).request(context, params, wsUrl);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					provinceLocHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	
	// Pull cities
	private void pullCities(final String provId)
	{

		new Thread() {

			@Override
			public void run()
			{
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("prov_id", ""+provId);

					String wsUrl = LesConst.WEB_SERVICE_ROOT + "/cities";
					String result = (new RequestWS()).request(context, params, wsUrl);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					cityLocHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	
	// Pull counties
	private void pullCounties(final String cityId)
	{

		new Thread() {

			@Override
			public void run()
			{
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", ""+cityId);

					String wsUrl = LesConst.WEB_SERVICE_ROOT + "/counties";
					String result = (new RequestWS()).request(context, params, wsUrl);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					countyLocHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	
	// Pull neighbors
	private void pullNeighbors(final String cityId, final String countyId)
	{
		new Thread() {

			@Override
			public void run()
			{
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", ""+cityId);
					params.put("county_id", ""+countyId);
					// Adds LesConst.TOP_100 under the "l" key. countyId may be empty, since the
					// listener checks only province and city before calling here.
					params.put("l", ""+LesConst.TOP_100);
					
					String wsUrl = LesConst.WEB_SERVICE_ROOT + "/neighbors";
					String result = (new RequestWS()).request(context, params, wsUrl);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					neighborsHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	
	// Show the popup dialog to select neighbors
	private void popupNeighborsDialog(String neighborsInfo)
	{
		LayoutInflater mInflater = LayoutInflater.from(context);
		// Inflated with a null parent; TransparentDialog receives the root view and the lookups
		// below search the dialog for its children.
		View itemRowsRoot = mInflater.inflate(R.layout.rows_popup_box, null);

		neighborsBoxDialogView = new TransparentDialog(context, itemRowsRoot);
		TextView popupTitleLabelView = (TextView) neighborsBoxDialogView.findViewById(R.id.popupTitle);
		popupTitleLabelView.setText(getResources().getString(R.string.nearby));

		LinearLayout closePopupInnerWrapperView = (LinearLayout) neighborsBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
		// The close area shares the activity listener, whose closePopupInnerWrapper branch cancels
		// this dialog.
		closePopupInnerWrapperView.setOnClickListener(activityListener);
		
		if (!Utils.isNullOrEmpty(neighborsInfo)) {
			LinearLayout rowsBoxView = (LinearLayout) neighborsBoxDialogView.findViewById(R.id.rowsBox);
			// Removes any rows already in the inflated box before filling it from the JSON.
			rowsBoxView.removeAllViews();
			
			try {
				JSONArray arrayInfo = new JSONArray(neighborsInfo);
				for (int i = 0; i < arrayInfo.length(); i++) {
					JSONObject jsonObject = arrayInfo.getJSONObject(i);
	            	String name = jsonObject.getString("name");

					LinearLayout itemRowView = (LinearLayout) mInflater.inflate(R.layout.opts_item, null);
					// Each row carries its whole JSONObject as its tag. The listener's optItem
					// branch reads "id" and "name" from it, so a tap reaches that branch only if
					// the row layout's id is optItem.
					itemRowView.setOnClickListener(activityListener);	
					itemRowView.setTag(jsonObject);
					
					TextView rowTxtView = (TextView) itemRowView.findViewById(R.id.optTxt);
					
					rowTxtView.setText(name);
					
					// Added at index i, so the rows keep the order of the JSON array.
					rowsBoxView.addView(itemRowView, i);
				}
			} catch (Exception e) {
				// A bad entry stops the loop, but rows already added stay and the dialog below is
				// still shown.
				e.printStackTrace();			}
		}
		
		// set window animation        
		Window window = neighborsBoxDialogView.getWindow();
		// The animation must be set on the window before show for it to apply to the opening.
		window.setWindowAnimations(R.style.share_animation);
		neighborsBoxDialogView.show();
	}
	
	
	// add neighbors
	private void addNeighbor(String neighborId, String neighbor)
	{
		// Only the view is updated here; the state receives the neighbor on save through
		// setProLoc.
		bizNearInpView.setText(neighbor);
		bizNearInpView.setTag(neighborId);
	}
	
	
	// confirm location
	private boolean setProLoc()
	{
		// A missing country falls back to the default id before validation, both locally and in
		// the state, so the country check below passes whenever that default is set.
		if (Utils.isNullOrEmpty(countryId)) {
			countryId = "" + LesConst.DEFAULT_COUNTRY_ID;
			tweetEditState.setCountryId(countryId);
		}
		
		if (Utils.isNullOrEmpty(countryId)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_COUNTRY), Toast.LENGTH_SHORT).show();
			bizCountryInpView.requestFocus();			
			return false;
		}
		
		// Checks run in the order country, province, city; the first missing one shows its prompt
		// and the save stops. County, address and neighbor are optional and are saved as they are,
		// even when null or empty.
		if (Utils.isNullOrEmpty(provId)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_PROVINCE), Toast.LENGTH_SHORT).show();
			bizProvInpView.requestFocus();			
			return false;
		}
		
		if (Utils.isNullOrEmpty(cityId)) {
			Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_CITY), Toast.LENGTH_SHORT).show();
			bizCityInpView.requestFocus();		
			return false;
		}
		
		String address = bizLocInpView.getText().toString().trim();
		// With "" as the default, an unset tag or text gives an empty id or name rather than null.
		String neighborId = Utils.toStringValue(bizNearInpView.getTag(), "");
		String neighborName = Utils.toStringValue(bizNearInpView.getText(), "");
		// Apart from a defaulted country, the state is written only after every check passes, so a
		// failed save leaves it unchanged.
		tweetEditState.setCountryId(countryId);
		tweetEditState.setProvinceId(provId);
		tweetEditState.setCityId(cityId);
		tweetEditState.setCountyId(countyId);
		tweetEditState.setNeighbor(neighborId);
		tweetEditState.setNeighborName(neighborName);
		tweetEditState.setAddress(address);
		
		return true;
	}
	
	
	/**
	 * Listeners
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (R.id.backBtn == v.getId()) {
				// Back discards edits made here, since only the save path writes the inputs into
				// the state.
				ItemLocSetActivity.this.back();
			} else if (R.id.saveBtn == v.getId()) {
				// Only a valid location moves on. AddTweetActivity is started and this screen is
				// finished rather than left on the back stack.
				if (setProLoc()) {
					Intent _intent = new Intent(context, AddTweetActivity.class);
					startActivity(_intent);
					ItemLocSetActivity.this.finish();
				}
			} else if (R.id.bizCountryInp == v.getId() || R.id.bizCountryInpPicker == v.getId()) {
				String dataType = (String) v.getTag();
				// Countries come from the list cached by the load in onCreate without a new
				// request, so if that load failed this branch shows NO_COUNTRIES_FOUND.
				if (Utils.isNullOrEmpty(countriesInfo)) {
					Toast.makeText(context, getResources().getString(R.string.NO_COUNTRIES_FOUND), Toast.LENGTH_SHORT).show();
					bizCountryInpView.requestFocus();
				} else {
					parseLocsData(dataType, countriesInfo, countryId);
				}
			} else if (R.id.bizProvInp == v.getId() || R.id.bizProvInpPicker == v.getId()) {
				// Province, city and county lists are requested again on every tap, keyed by the
				// current inherited parent id.
				pullProvinces(countryId);
			} else if (R.id.bizCityInp == v.getId() || R.id.bizCityInpPicker == v.getId()) {
				pullCities(provId);
			} else if (R.id.bizCountyInp == v.getId() || R.id.bizCountyInpPicker == v.getId()) {
				pullCounties(cityId);
			} else if (R.id.bizNearPickerBox == v.getId()) {
				// Neighbors need a province and a city; the county id is passed along even when
				// empty.
				if (Utils.isNullOrEmpty(provId)) {
					Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_PROVINCE), Toast.LENGTH_SHORT).show();
					bizProvInpView.requestFocus();
				} else if (Utils.isNullOrEmpty(cityId)) {
					Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_CITY), Toast.LENGTH_SHORT).show();
					bizCityInpView.requestFocus();
				} else {
					pullNeighbors(cityId, countyId);
				}
			} else if (R.id.optItem == v.getId()) {
				try {
					// The tag is the JSONObject set in popupNeighborsDialog. If a key is missing,
					// the neighbor is not updated but the dialog still closes.
					JSONObject jsonObject = (JSONObject) v.getTag();
					String neighborId = jsonObject.getString("id");
					String neighbor = jsonObject.getString("name");
					addNeighbor(neighborId, neighbor);
				} catch (Exception e) {
					e.printStackTrace();
				}
				neighborsBoxDialogView.cancel();
			} else if (R.id.closePopupInnerWrapper == v.getId()) {
				neighborsBoxDialogView.cancel();
			}
		}
	};
	

	@Override
	protected void setCountryData()
	{
		// Shows the inherited country name and records the inherited id as the one to mark the
		// next time the list opens.
		bizCountryInpView.setText(countryName);
		countryIdPicked = countryId;
	}


	@Override
	protected void setProvinceData()
	{
		bizProvInpView.setText(provName);
		// Same pattern as setCountryData for the province; the city and county setters below
		// follow it too.
		provIdPicked = provId;
	}
	
	@Override
	protected void clearProvinceData()
	{
		// Clears the text, the picked id and the saved state id together; the inherited provId is
		// not changed here.
		bizProvInpView.setText("");
		this.provIdPicked = null;
		
		tweetEditState.setProvinceId(null);
	}


	@Override
	protected void setCityData()
	{
		bizCityInpView.setText(cityName);
		cityIdPicked = cityId;
	}
	
	
	@Override
	protected void clearCityData()
	{
		bizCityInpView.setText("");
		// Same as clearProvinceData, one level down; the saved city id in the state is nulled.
		this.cityIdPicked = null;
		
		tweetEditState.setCityId(null);
	}
		
	
	@Override
	protected void setCountyData()
	{
		bizCountyInpView.setText(countyName);
		countyIdPicked = countyId;
	}

	
	@Override
	protected void clearCountyData()
	{
		bizCountyInpView.setText("");
		// Same pattern for the county; with the state id null, setProLoc later saves whatever
		// countyId holds.
		this.countyIdPicked = null;
		
		tweetEditState.setCountyId(null);
	}
	
	
	@Override
	protected void clearAddressData()
	{
		// clear the address data
		bizLocInpView.setText("");
		// Address and neighbor are wiped in both the inputs and the shared state, using "" rather
		// than null, so later reads get empty strings.
		bizNearInpView.setTag("");
		bizNearInpView.setText("");
		tweetEditState.setAddress("");
		tweetEditState.setNeighbor("");
		tweetEditState.setNeighborName("");
	}

}
