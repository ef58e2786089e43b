/*
 * Lets the user view and save where they live as a chain of country, province, city, optional
 * county and a nearby neighbor. Every network call runs on a new thread that wraps the web service
 * response into a Message with MsgWrapper and sends it to one handler field, whose handleMessage
 * updates the screen or shows a toast. On start the profile is pulled if the user is logged in;
 * its ids fill the *IdPicked fields and start the init* fetches for each level, while taps on a
 * level start the pull* fetches instead. The save button checks the picked ids and posts them,
 * closing the activity on success.
 */
package com.xyz.together.profile;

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
import com.xyz.state.ProductEditState;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The countryId, provId, cityId, countyId fields and their *Name counterparts used below are not
 * declared here, so they come from ActivityBase; the set* and clear* overrides copy them into this
 * class's own picked ids.
 */
public class LivingCitySetActivity extends ActivityBase{
	
	/**
	 * Kept as a field so the worker threads and the dialog code can hand the activity to RequestWS
	 * and LayoutInflater.
	 */
	private final Context context = this;
	private ImageView backBtnView;//backward button
	private TextView saveBtnView;//save button
	
	private EditText countryInpView;
	private EditText provInpView;
	private EditText cityInpView;
	private EditText countyInpView;
	private EditText nearInpView;
	
	private ImageView countryInpPickerView;
	private ImageView provInpPickerView;
	private ImageView cityInpPickerView;
	private ImageView countyInpPickerView;
	private LinearLayout provWrapperView;
	private LinearLayout cityWrapperView;
	private LinearLayout countyWrapperView;
	private LinearLayout nearPickerBoxView;
	/**
	 * Replaced on each popupNeighborsDialog call; the option and close clicks cancel whichever
	 * dialog was built last.
	 */
	private TransparentDialog neighborsBoxDialogView;
	
	/**
	 * Receives the profile pulled by PullThread; it is assigned before PullThread starts because
	 * that thread sends to it.
	 */
	private Handler respHandler;
	/**
	 * The four init handlers serve the fetches started from displayUserInfo and pair each list
	 * with the id read from the profile.
	 */
	private Handler countryInitHandler;
	private Handler provInitHandler;
	private Handler cityInitHandler;
	
	private Handler countyInitHandler;
	/**
	 * These three serve the fetches started by taps on a level and pass the list on to
	 * parseLocsData instead.
	 */
	private Handler provinceLocHandler;
	private Handler cityLocHandler;
	private Handler countyLocHandler;
	private Handler neighborsHandler;
	private Handler postHandler;
	
	/**
	 * Raw JSON list text from the last fetch of each level, each paired with the id chosen at that
	 * level; the ids are what saveData submits, and null or empty means nothing is picked at that
	 * level.
	 */
	private String countriesInfo=null;
	private String countryIdPicked=null;
	private String provsInfo=null;
	private String provIdPicked=null;
	private String citiesInfo=null;
	private String cityIdPicked=null;
	private String countiesInfo=null;
	private String countyIdPicked=null;
	/**
	 * Supplies the neighbor name and id shown when the screen opens, before any profile arrives.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_living_city_set);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		saveBtnView = (TextView)findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		countryInpView = (EditText)findViewById(R.id.countryInp);
		// The location inputs are made unfocusable so a tap reaches the click listener instead of
		// opening the keyboard; the tag holds the level name, which the listener passes on for the
		// country row.
		countryInpView.setFocusable(false);
		countryInpView.setFocusableInTouchMode(false);
		countryInpView.setTag("country");
		countryInpView.setOnClickListener(activityListener);

		countryInpPickerView = (ImageView)findViewById(R.id.countryInpPicker);
		countryInpPickerView.setTag("country");
		countryInpPickerView.setOnClickListener(activityListener);
		
		provInpView = (EditText)findViewById(R.id.provInp);
		provInpView.setFocusable(false);
		provInpView.setFocusableInTouchMode(false);
		provInpView.setTag("prov");
		provInpView.setOnClickListener(activityListener);

		provWrapperView = (LinearLayout)findViewById(R.id.provWrapper);
		provWrapperView.setTag("prov");
		provWrapperView.setOnClickListener(activityListener);

		provInpPickerView = (ImageView)findViewById(R.id.provInpPicker);
		provInpPickerView.setTag("prov");
		provInpPickerView.setOnClickListener(activityListener);
		
		cityInpView = (EditText)findViewById(R.id.cityInp);
		cityInpView.setFocusable(false);
		cityInpView.setFocusableInTouchMode(false);
		cityInpView.setTag("city");
		cityInpView.setOnClickListener(activityListener);

		cityWrapperView = (LinearLayout)findViewById(R.id.cityWrapper);
		cityWrapperView.setTag("city");
		cityWrapperView.setOnClickListener(activityListener);

		cityInpPickerView = (ImageView)findViewById(R.id.cityInpPicker);
		cityInpPickerView.setTag("city");
		cityInpPickerView.setOnClickListener(activityListener);
		
		countyInpView = (EditText)findViewById(R.id.countyInp);
		countyInpView.setFocusable(false);
		countyInpView.setFocusableInTouchMode(false);
		countyInpView.setTag("county");
		countyInpView.setOnClickListener(activityListener);
		
		countyWrapperView = (LinearLayout)findViewById(R.id.countyWrapper);
		countyWrapperView.setTag("county");
		countyWrapperView.setOnClickListener(activityListener);

		countyInpPickerView = (ImageView)findViewById(R.id.countyInpPicker);
		countyInpPickerView.setTag("county");
		countyInpPickerView.setOnClickListener(activityListener);
		
		// The neighbor input keeps its default focus; the id that gets saved lives in its tag, not
		// in its text.
		nearInpView = (EditText)findViewById(R.id.nearInp);
		
		nearPickerBoxView = (LinearLayout)findViewById(R.id.nearPickerBox);
		nearPickerBoxView.setOnClickListener(activityListener);
		
		// Prefills the neighbor from proEditState; displayUserInfo may overwrite both text and tag
		// later.
		String neighborName = proEditState.getNeighborName();
		nearInpView.setText(neighborName);
		nearInpView.setTag(proEditState.getNeighbor());
		
		respHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int winStatus = msg.what;
					Bundle bundle = msg.getData();

					// On success an empty user_info means no profile came back; then the 500 text
					// wins over the 404 text, and with neither a generic connection message shows.
					if(winStatus==LesConst.YES){
						String userInfoStr = bundle.getString("user_info");

						if(!Utils.isNullOrEmpty(userInfoStr)){
							displayUserInfo(userInfoStr);
						}else{
							String err404Txt = bundle.getString(LesConst.ERROR_404);
							String err500Txt = bundle.getString(LesConst.ERROR_500);

							if(!Utils.isNullOrEmpty(err500Txt)){
								Toast.makeText(LivingCitySetActivity.this, err500Txt, Toast.LENGTH_SHORT).show();
							}else if(!Utils.isNullOrEmpty(err404Txt)){
								Toast.makeText(LivingCitySetActivity.this, err404Txt, Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						// On failure a LOGGED_IN entry opens LoginActivity with a not-logged-in
						// tip; otherwise 404 text is checked before 500 text, the reverse of the
						// success branch.
						String loginTxt = bundle.getString(LesConst.LOGGED_IN);

						if(!Utils.isNullOrEmpty(loginTxt)){
							Bundle param = new Bundle();
							param.putString("tip", getString(R.string.not_login_tip));
							Intent myIntent = new Intent(LivingCitySetActivity.this, LoginActivity.class);
							myIntent.putExtras(param);
							startActivity(myIntent);
						}else{
							String msgTxt = bundle.getString(LesConst.ERROR_404);

							if(!Utils.isNullOrEmpty(msgTxt)){
								Toast.makeText(LivingCitySetActivity.this, msgTxt, Toast.LENGTH_SHORT).show();
							}else{
								msgTxt = bundle.getString(LesConst.ERROR_500);

								if(!Utils.isNullOrEmpty(msgTxt)){
									Toast.makeText(LivingCitySetActivity.this, msgTxt, Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}catch(Exception e){
					// Any exception thrown while handling the message ends in a single
					// DATA_UNLOADED toast.
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The profile is fetched only for a logged-in user; otherwise the picked ids stay null
		// until levels are picked by hand, and the country list loads on the first tap of the
		// country input.
		if(AppConst.userState.isLoggedIn()){
			PullThread pullThread = new PullThread();
			pullThread.start();
		}
		
		// Stores the country list and hands it, with the id from the profile, to
		// parsePickedLocData; a non-YES status and an exception both give the same
		// service_unavailable toast.
		countryInitHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int status = msg.what;
					Bundle bundle = msg.getData();
	
					if(status==LesConst.YES){
						countriesInfo = bundle.getString(AppConst.RESULT_LIST);
						
						parsePickedLocData("country", countriesInfo, countryIdPicked);
					}else{
						Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Same pattern one level down, keyed by provIdPicked; citiesInfo and countiesInfo below
		// follow it too.
		provInitHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int status = msg.what;
					Bundle bundle = msg.getData();
	
					if(status==LesConst.YES){
						provsInfo = bundle.getString(AppConst.RESULT_LIST);
						
						parsePickedLocData("prov", provsInfo, provIdPicked);
					}else{
						Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		cityInitHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int status = msg.what;
					Bundle bundle = msg.getData();
	
					if(status==LesConst.YES){
						citiesInfo = bundle.getString(AppConst.RESULT_LIST);
						
						parsePickedLocData("city", citiesInfo, cityIdPicked);
					}else{
						Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		countyInitHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int status = msg.what;
					Bundle bundle = msg.getData();
	
					if(status==LesConst.YES){
						countiesInfo = bundle.getString(AppConst.RESULT_LIST);
						
						parsePickedLocData("county", countiesInfo, countyIdPicked);
					}else{
						Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Answers pullProvinces after a tap; unlike provInitHandler it calls parseLocsData with
		// the current pick.
		provinceLocHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int status = msg.what;
					Bundle bundle = msg.getData();
	
					if(status==LesConst.YES){
						provsInfo = bundle.getString(AppConst.RESULT_LIST);
						
						// City and county are cleared only when a province is picked from the list.
						parseLocsData("prov", provsInfo, provIdPicked);
					}else{
						Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		cityLocHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int status = msg.what;
					Bundle bundle = msg.getData();
	
					if(status==LesConst.YES){
						citiesInfo = bundle.getString(AppConst.RESULT_LIST);
						
						// The county is cleared only when a city is picked from the list.
						parseLocsData("city", citiesInfo, cityIdPicked);
					}else{
						Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		countyLocHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int status = msg.what;
					Bundle bundle = msg.getData();
	
					if(status==LesConst.YES){
						countiesInfo = bundle.getString(AppConst.RESULT_LIST);
						
						parseLocsData("county", countiesInfo, countyIdPicked);
					}else{
						Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// An empty neighbor list gives NO_NEARBY_DATA instead of an empty dialog.
		neighborsHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					int status = msg.what;
					Bundle bundle = msg.getData();
	
					if(status==LesConst.YES){
						String neighborsInfo = bundle.getString(AppConst.RESULT_LIST);
						
						if(Utils.isNullOrEmpty(neighborsInfo)){
							Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.NO_NEARBY_DATA), Toast.LENGTH_SHORT).show();
						}else{
							popupNeighborsDialog(neighborsInfo);
						}
					}else{
						Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// On success the activity closes right after the DATA_SAVED toast; on failure a LOGGED_IN
		// entry opens the inherited login popup, else the 500 text or a generic connection message
		// shows, and 404 text is not checked here.
		postHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{
					Bundle bundle = msg.getData();

					if(msg.what==LesConst.YES){
						Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
						
						finish();
					}else{
						String loginTxt = bundle.getString(LesConst.LOGGED_IN);

						if(!Utils.isNullOrEmpty(loginTxt)){
							popupLoginWindow(null);
						}else{
							String msgTxt = bundle.getString(LesConst.ERROR_500);

							if(!Utils.isNullOrEmpty(msgTxt)){
								Toast.makeText(LivingCitySetActivity.this, msgTxt, Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}catch(Exception e){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Each init* and pull* method follows one pattern: build params on a worker thread, call
	 * RequestWS at WEB_SERVICE_ROOT plus a path, wrap the response and send it to its handler. If
	 * the request throws, only the stack trace is printed and no message is sent, so no handler
	 * runs and no toast appears.
	 */
	private void initCountries(){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();

					//get country info...
					RequestWS objWS = new RequestWS();
					String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/countries");

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					countryInitHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Sends country_id; the answer goes to provInitHandler, which pairs it with provIdPicked.
	 */
	private void initProvinces(final String countryId){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("country_id", countryId);

					//get province info...
					RequestWS objWS = new RequestWS();
					String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/provinces");

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					provInitHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Sends prov_id; only called by displayUserInfo when the profile has a non-empty prov_id.
	 */
	private void initCities(final String provId){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("prov_id", provId);

					//get city info...
					RequestWS objWS = new RequestWS();
					String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/cities");

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					cityInitHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Sends city_id; only called by displayUserInfo when the profile has a non-empty city_id.
	 */
	private void initCounties(final String cityId){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", cityId);

					//get county info...
					RequestWS objWS = new RequestWS();
					String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/counties");

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					countyInitHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Same request as initProvinces, but answered by provinceLocHandler, so the list goes to
	 * parseLocsData instead of parsePickedLocData.
	 */
	private void pullProvinces(final String countryId){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("country_id", countryId);

					//get province info...
					RequestWS objWS = new RequestWS();
					String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/provinces");

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					provinceLocHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void pullCities(final String provId){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("prov_id", provId);

					//get city info...
					RequestWS objWS = new RequestWS();
					String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/cities");

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					cityLocHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void pullCounties(final String cityId){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", cityId);

					//get county info...
					RequestWS objWS = new RequestWS();
					String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/counties");

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					countyLocHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * county_id may be null when no county is picked; l carries LesConst.TOP_100 turned into a
	 * string.
	 */
	private void pullNeighbors(final String cityId, final String countyId){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", cityId);
					params.put("county_id", countyId);
					params.put("l", LesConst.TOP_100+"");

					//get neighbor info...
					RequestWS objWS = new RequestWS();
					String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/neighbors");

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					neighborsHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Builds a new TransparentDialog from rows_popup_box with one opts_item row per entry of the
	 * JSON array; each row is tagged with its whole JSONObject so the click listener can read id
	 * and name back later.
	 */
	private void popupNeighborsDialog(String neighborsInfo){
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.rows_popup_box, null);
		neighborsBoxDialogView = new TransparentDialog(context, layout);

		TextView popupTitleView = (TextView)neighborsBoxDialogView.findViewById(R.id.popupTitle);
		popupTitleView.setText(getResources().getString(R.string.nearby));

		LinearLayout closePopupInnerWrapperView = (LinearLayout)neighborsBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapperView.setOnClickListener(activityListener);

		if(!Utils.isNullOrEmpty(neighborsInfo)){
			LinearLayout rowsBoxView = (LinearLayout)neighborsBoxDialogView.findViewById(R.id.rowsBox);
			// Empties the row box, then adds each row at index i so the rows keep the array order.
			rowsBoxView.removeAllViews();

			try{
				JSONArray jArray = new JSONArray(neighborsInfo);
				
				for(int i=0;i<jArray.length();i++){
					JSONObject profile = jArray.getJSONObject(i);
					String neighborName = profile.getString("name");
					
					LinearLayout row = (LinearLayout)inflater.inflate(R.layout.opts_item, null);
					row.setOnClickListener(activityListener);
					row.setTag(profile);
					
					TextView optTxtV = (TextView)row.findViewById(R.id.optTxt);
					optTxtV.setText(neighborName);
					rowsBoxView.addView(row, i);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		Window dialogWindow = neighborsBoxDialogView.getWindow();
		dialogWindow.setWindowAnimations(R.style.share_animation);//share_animation is the animation file
		neighborsBoxDialogView.show();
	}
	
	/**
	 * The text shows the name; the tag keeps the id that saveData sends as neighbor.
	 */
	private void addNeighbor(String neighbor, String neighborName){
		nearInpView.setText(neighborName);
		nearInpView.setTag(neighbor);
	}
	
	/**
	 * Runs on PullThread and fills the caller's message in place instead of returning a value; if
	 * the request throws, msg stays as created and PullThread still sends it.
	 */
	private void pullData(Message msg){
		try{
			Map<String, String> params = new HashMap<String, String>();

			//get personal info from webservice...
			RequestWS objWS = new RequestWS();
			String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");

			//send result to UI thread via a message...
			MsgWrapper.wrap(response, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Restores the saved picks from the profile JSON: an empty country_id falls back to
	 * DEFAULT_COUNTRY_ID, countries and provinces are fetched each time, cities only for a
	 * non-empty prov_id and counties only for a non-empty city_id. The fetches run on separate
	 * threads, and each init handler reads its picked id when its message arrives.
	 */
	private void displayUserInfo(String userInfoStr){
		try{
			JSONObject userInfoObj = new JSONObject(userInfoStr);

			countryIdPicked = userInfoObj.getString("country_id");
			
			if(Utils.isNullOrEmpty(countryIdPicked)){
				countryIdPicked = LesConst.DEFAULT_COUNTRY_ID+"";
			}
			
			initCountries();
			initProvinces(countryIdPicked);
			
			// getString throws when a key is absent, so a profile without prov_id, city_id or
			// county_id skips every later step, the neighbor included, while fetches already
			// started keep running.
			provIdPicked = userInfoObj.getString("prov_id");
			
			if(!Utils.isNullOrEmpty(provIdPicked)){
				initCities(provIdPicked);
			}
			
			cityIdPicked = userInfoObj.getString("city_id");

			if(!Utils.isNullOrEmpty(cityIdPicked)){
				initCounties(cityIdPicked);
			}
			
			countyIdPicked = userInfoObj.getString("county_id");

			// The neighbor is optional: only when neighbor_id is present does it replace the value
			// set from proEditState in onCreate.
			if(userInfoObj.has("neighbor_id")){
				String neighbor = userInfoObj.getString("neighbor_id");
				String neighborName = userInfoObj.getString("neighbor");
				nearInpView.setText(neighborName);
				nearInpView.setTag(neighbor);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Country, province and city are required and checked in that order, with the first gap
	 * toasted and focused; county and neighbor are not checked, so countyIdPicked may be sent as
	 * null. For example, after clearCityData the save stops at PLEASE_SELECT_CITY.
	 */
	private void saveData(){
		if(Utils.isNullOrEmpty(countryIdPicked)){
			Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.PLEASE_SELECT_COUNTRY), Toast.LENGTH_SHORT).show();
			countryInpView.requestFocus();
			return;
		}

		if(Utils.isNullOrEmpty(provIdPicked)){
			Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.PLEASE_SELECT_PROVINCE), Toast.LENGTH_SHORT).show();
			provInpView.requestFocus();
			return;
		}

		if(Utils.isNullOrEmpty(cityIdPicked)){
			Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.PLEASE_SELECT_CITY), Toast.LENGTH_SHORT).show();
			cityInpView.requestFocus();
			return;
		}
		
		// The id comes from the tag, so a name typed by hand into nearInpView is not what gets
		// saved.
		String neighbor = Utils.toStringValue(nearInpView.getTag(), "");
		// The map is filled on the UI thread before the worker starts, so taps made during the
		// request don't change what this save sends.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("country", countryIdPicked);
		params.put("prov", provIdPicked);
		params.put("city", cityIdPicked);
		params.put("county", countyIdPicked);
		params.put("neighbor", neighbor);

		new Thread(){
			public void run(){
				// The thread prepares a Looper and quits it once the message is sent, so loop
				// returns and the thread ends.
				Looper.prepare();

				Message msg = new Message();
				pushData(msg, params);
				postHandler.sendMessage(msg);

				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * Like pullData, fills msg in place; on exception the blank msg still reaches postHandler,
	 * which then reads whatever what and data it holds.
	 */
	private void pushData(Message msg, Map<String, String> params){
		try{
			RequestWS objWS = new RequestWS();
			String response = objWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/savelocation");

			//send the result back to UI thread via a message...
			MsgWrapper.wrap(response, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the inherited countryName and countryId into the input and into the id that saveData
	 * submits; the other set* overrides do the same for their level.
	 */
	@Override
	protected void setCountryData(){
		countryInpView.setText(countryName);
		countryIdPicked = countryId;
	}

	@Override
	protected void setProvinceData(){
		provInpView.setText(provName);
		provIdPicked = provId;
	}

	/**
	 * Empties the province text and id; with provIdPicked null, saveData stops at
	 * PLEASE_SELECT_PROVINCE until another province is set.
	 */
	@Override
	protected void clearProvinceData(){
		provInpView.setText("");
		provIdPicked = null;
	}
	
	@Override
	protected void setCityData(){
		cityInpView.setText(cityName);
		cityIdPicked = cityId;
	}

	@Override
	protected void clearCityData(){
		cityInpView.setText("");
		cityIdPicked = null;
	}
	
	@Override
	protected void setCountyData(){
		countyInpView.setText(countyName);
		countyIdPicked = countyId;
	}

	@Override
	protected void clearCountyData(){
		countyInpView.setText("");
		countyIdPicked = null;
	}

	/**
	 * Clears both tag and text of the neighbor, so the id saveData reads from the tag is empty.
	 */
	@Override
	protected void clearAddressData(){
		nearInpView.setTag("");
		nearInpView.setText("");
	}

	/**
	 * A single listener serves every clickable view, dialog rows and the dialog close area
	 * included, and branches on the view id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(R.id.backBtn==v.getId()){
				back();
			}else if(R.id.saveBtn==v.getId()){
				saveData();
			}else if(R.id.countryInp==v.getId() || R.id.countryInpPicker==v.getId()){
				// The tag set in onCreate, "country", is the level name handed to parseLocsData.
				String locLevel = (String)v.getTag();
				
				// Until the country list has loaded, a tap only starts the fetch and shows
				// data_loading; a later tap works once countryInitHandler has stored
				// countriesInfo.
				if(Utils.isNullOrEmpty(countriesInfo)){
					initCountries();
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.data_loading), Toast.LENGTH_SHORT).show();
					
					countryInpView.requestFocus();
					return;
				}

				// Uses the inherited countryId as the current pick.
				parseLocsData(locLevel, countriesInfo, countryId);
			}else if(R.id.provWrapper==v.getId() || R.id.provInp==v.getId()){
				// Province, city and county lists are fetched again on every tap, keyed by the
				// inherited id of the level above.
				pullProvinces(countryId);
			}else if(R.id.cityWrapper==v.getId() || R.id.cityInp==v.getId()){
				pullCities(provId);
			}else if(R.id.countyWrapper==v.getId() || R.id.countyInp==v.getId()){
				pullCounties(cityId);
			}else if(R.id.nearPickerBox==v.getId()){
				// Neighbors need a province and a city in the inherited ids; the county may be
				// empty.
				if(Utils.isNullOrEmpty(provId)){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.PLEASE_SELECT_PROVINCE), Toast.LENGTH_SHORT).show();
					provInpView.requestFocus();
					return;
				}
				
				if(Utils.isNullOrEmpty(cityId)){
					Toast.makeText(LivingCitySetActivity.this, getResources().getString(R.string.PLEASE_SELECT_CITY), Toast.LENGTH_SHORT).show();
					cityInpView.requestFocus();
					return;
				}

				pullNeighbors(cityId, countyId);
			}else if(R.id.optItem==v.getId()){
				try{
					JSONObject neighborObj = (JSONObject)v.getTag();
					String neighbor = neighborObj.getString("id");
					String neighborName = neighborObj.getString("name");
					addNeighbor(neighbor, neighborName);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				neighborsBoxDialogView.cancel();
			}else if(R.id.closePopupInnerWrapper==v.getId()){
				neighborsBoxDialogView.cancel();
			}
		}
	};
	
	/**
	 * Fetches the profile off the UI thread, posts it to respHandler, then calls the inherited
	 * silentLogin on this same worker thread.
	 */
	class PullThread extends Thread{
		public void run(){
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
			
			silentLogin();
		}
	}
	
}//END PAGE
