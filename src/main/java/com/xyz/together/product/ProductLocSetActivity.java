/*
 * Lets the user pick a product's country, province, city, optional county, street address and a
 * nearby neighborhood, then saves them by creating a new item or by updating the location of an
 * existing one. Each list lookup and save runs on a fresh worker thread that wraps the web-service
 * reply into a Message and sends it to one of the Handler fields built in onCreate. Those handlers
 * parse the reply, toast failures and choose the next step. The ProductEditState held in AppConst
 * carries the selection, item id, photos, video, session id and upload counter. After a new item
 * is created, its photos are sent in one batch and then its video, and the screen moves on to
 * ProductBaseInfoSetActivity; an update instead returns to CompleteProductActivity.
 */
package com.xyz.together.product;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.MyVideoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes members inherited from ActivityBase: countryId, provId, cityId, countyId, their
 * names, parseLocsData, parsePickedLocData, createLoadingDialog, addLoggedUser and back. Location
 * state is therefore split between this class and its base.
 */
public class ProductLocSetActivity extends ActivityBase {
	/**
	 * One loading dialog serves both the photo and the video upload, and each upload replaces it
	 * with a new one. Several paths cancel it only after a null check, because the photo upload
	 * may skip creating it.
	 */
	public Dialog loadingDialog;

	private ImageView backBtnView;
	private TextView saveBtnView;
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
	 * There is one reply handler per request kind. The four *Init handlers mark the ids saved in
	 * proEditState, and the three *Loc handlers mark the ids picked on this screen. The rest drive
	 * the neighbor popup, the save and the upload steps.
	 */
	private Handler countryInitHandler;
	private Handler provInitHandler;
	private Handler cityInitHandler;
	private Handler countyInitHandler;
	private Handler provinceLocHandler;
	private Handler cityLocHandler;
	private Handler countyLocHandler;
	private Handler neighborsHandler;
	private Handler uploadPhotosHandler;
	private Handler uploadVideoHandler;
	private Handler uploadProgressHandler;
	private Handler newHandler;
	private Handler updateHandler;
	
	private final Context context = this;
	/**
	 * Created by popupNeighborsDialog. The row and close clicks that cancel it come from views
	 * inside this dialog, so it is already set when they fire.
	 */
	private TransparentDialog neighborsBoxDialogView;
	
	/**
	 * Holds the raw JSON list strings last received for each level. countriesInfo stays null until
	 * the country list arrives, and the country picker will not open while it is null or empty.
	 */
	private String countriesInfo = null;
	/**
	 * Picked ids are recorded by the set*Data overrides and nulled by clear*Data. The *Loc
	 * handlers pass them to parseLocsData, so a reopened list gets the current pick.
	 */
	private String countryIdPicked = null;
	private String provsInfo = null;
	private String provIdPicked = null;
	private String citiesInfo = null;
	private String cityIdPicked = null;
	private String countiesInfo = null;
	private String countyIdPicked = null;
	/**
	 * Refers to the ProductEditState object held in AppConst, so values written here live in that
	 * object rather than in this activity.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	/**
	 * Assigned only by schedule(), which creates a new single-thread executor on each call.
	 */
	private ScheduledExecutorService scheduler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_loc_set);
		
		// Each location input, its wrapper and its picker share a tag naming the level. Only the
		// country branch of activityListener reads the tag, passing it to parseLocsData as the
		// list key.
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		bizCountryInpView = (EditText) findViewById(R.id.bizCountryInp);
		// With focus disabled the field takes no typing, and a tap reaches activityListener as a
		// click. The value is set from a list rather than typed; the same is done for province,
		// city and county.
		bizCountryInpView.setFocusable(false);
		bizCountryInpView.setFocusableInTouchMode(false);
		bizCountryInpView.setTag("country");
		bizCountryInpView.setOnClickListener(activityListener);
		bizCountryInpPickerView = (ImageView) findViewById(R.id.bizCountryInpPicker);
		bizCountryInpPickerView.setTag("country");
		bizCountryInpPickerView.setOnClickListener(activityListener);
		bizProvInpView = (EditText) findViewById(R.id.bizProvInp);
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
		bizNearPickerBoxView.setOnClickListener(activityListener);
		
		// Restores the address and neighbor from the shared state, so the screen shows what was
		// entered before.
		String bizAddress = proEditState.getAddress();
		String bizNearbyName = proEditState.getNeighborName();
		bizLocInpView.setText(bizAddress);
		bizNearInpView.setText(bizNearbyName);
		// The neighbor id rides in the view tag next to its displayed name, and checkData reads
		// the tag back as the id to save.
		bizNearInpView.setTag(proEditState.getNeighbor());
		
		String defaultCountryId = proEditState.getCountryId();
		// When no country is stored, the default id goes into both the state and the inherited
		// countryId field. For example, an empty stored id becomes "" + DEFAULT_COUNTRY_ID,
		// provinces of that country are loaded, and the country check in checkData passes.
		if (Utils.isNullOrEmpty(defaultCountryId)) {
			defaultCountryId = "" + LesConst.DEFAULT_COUNTRY_ID;
			proEditState.setCountryId(defaultCountryId);
			countryId = defaultCountryId;
		}
		// The country and province lists are requested at once. Cities and counties are requested
		// only when a province or city id was saved, because those lists need a parent id.
		initCountries();
		
		initProvinces(defaultCountryId);
		
		String defaultProvId = proEditState.getProvinceId();
		if (!Utils.isNullOrEmpty(defaultProvId)) {
			initCities(defaultProvId);
		}
		
		String defaultCityId = proEditState.getCityId();
		if (!Utils.isNullOrEmpty(defaultCityId)) {
			initCounties(defaultCityId);
		}
		
		// Handles the startup country list. On LesConst.YES it keeps the raw list in countriesInfo
		// and hands it to parsePickedLocData together with the saved country id. Any other code,
		// or an exception, shows the service-unavailable toast.
		countryInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						String defaultCountryId = proEditState.getCountryId();

						countriesInfo = bundleData.getString(AppConst.RESULT_LIST);
						parsePickedLocData("country", countriesInfo, defaultCountryId);						
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Works the same way for provinces. The saved province id may be null, for example after
		// clearProvinceData ran.
		provInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						String defaultProvinceId = proEditState.getProvinceId();
						
						provsInfo = bundleData.getString(AppConst.RESULT_LIST);
						parsePickedLocData("prov", provsInfo, defaultProvinceId);						
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles the startup city list, passed on with the city id saved in the state.
		cityInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						String defaultCityId = proEditState.getCityId();
						
						citiesInfo = bundleData.getString(AppConst.RESULT_LIST);
						parsePickedLocData("city", citiesInfo, defaultCityId);						
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles the startup county list, passed on with the saved county id. This list is
		// requested only when a city id was saved.
		countyInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						String defaultCountyId = proEditState.getCountyId();
						
						countiesInfo = bundleData.getString(AppConst.RESULT_LIST);
						parsePickedLocData("county", countiesInfo, defaultCountyId);						
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles the province list requested by a tap. Unlike provInitHandler, it passes
		// provIdPicked, the id last set by setProvinceData, to parseLocsData.
		provinceLocHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						// City and county are cleared only when a province is picked from the list,
						// so closing it keeps them.
						provsInfo = bundleData.getString(AppConst.RESULT_LIST);
						parseLocsData("prov", provsInfo, provIdPicked);
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles the city list requested by a tap, passed to parseLocsData with cityIdPicked.
		cityLocHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						citiesInfo = bundleData.getString(AppConst.RESULT_LIST);
						parseLocsData("city", citiesInfo, cityIdPicked);
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles the county list requested by a tap, passed to parseLocsData with countyIdPicked.
		countyLocHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						countiesInfo = bundleData.getString(AppConst.RESULT_LIST);
						parseLocsData("county", countiesInfo, countyIdPicked);
						
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Opens the neighbor picker for the list returned by pullNeighbors.
		neighborsHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						String nearbyData = bundleData.getString(AppConst.RESULT_LIST);
						// A successful reply with an empty or missing list is reported as no
						// nearby data instead of opening an empty popup.
						if (Utils.isNullOrEmpty(nearbyData)) {
							String failed = getResources().getString(R.string.NO_NEARBY_DATA);
							Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
						} else {
							popupNeighborsDialog(nearbyData);
						}   
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handles the reply to newItem. The reply must carry the new item id under
		// LesConst.ITEM_ID; an empty id counts as a failed post even when the code is YES.
		newHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						String productId = bundleData.getString(LesConst.ITEM_ID);
						
						if (Utils.isNullOrEmpty(productId)) {
							String failed = getResources().getString(R.string.POST_FAILED);
							Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();  
						} else {
							// The id is stored before any upload starts, because uploadPhotos and
							// updateProVideo read it from the state. A later save then takes the
							// update path in activityListener.
							proEditState.setProId(productId);
							
							// With no photos and no video the flow goes straight to the next page.
							// Otherwise the photos go first, and the video is sent only after the
							// photo handler sees the counter reach zero.
							if (proEditState.getTotalPhotos().size() == 0 && proEditState.getVideo() == null) {
								goToNextPage();
								return;
							}
							if (proEditState.getPhotoCount() > 0) {
								uploadPhotos();
							} else {
								if (proEditState.getVideo() != null) {
									uploadVideoRunnable();
								}
							}
						}
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// A successful location update shows the saved toast, opens CompleteProductActivity and
		// finishes this activity.
		updateHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					Bundle bundleData = msg.getData();
					if (resultCode == LesConst.YES) {
						String saved = getResources().getString(R.string.saved);
						Toast.makeText(context, saved, Toast.LENGTH_SHORT).show();
						
						// go back to product activity view
						Intent intent = new Intent(context, CompleteProductActivity.class);
						startActivity(intent);
						
						finish();
					} else {
						String failed = getResources().getString(R.string.service_unavailable);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.service_unavailable);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Runs once per photo batch after updateProPhotos replies. It cancels the loading dialog
		// first, then lowers the shared uploadingCount. When the count reaches zero, it continues
		// with the video or the next page.
		uploadPhotosHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null) {
						loadingDialog.cancel();
					}

					int resultCode = msg.what;
					if (resultCode == LesConst.YES) {
						int uploadingCount = proEditState.getUploadingCount();
						uploadingCount = uploadingCount - 1;
						// The success path clamps the counter at zero. For example, a count of 1
						// becomes 0 and the flow continues; a count already at 0 also stays 0 and
						// continues.
						if (uploadingCount < 0) {
							uploadingCount = 0;
						}
						proEditState.setUploadingCount(uploadingCount);

						if (uploadingCount <= 0) {
							String posted = getResources().getString(R.string.ALL_PHOTOS_POSTED);
							Toast.makeText(context, posted, Toast.LENGTH_SHORT).show();
							
							if (proEditState.getVideo() != null) {
								uploadVideoRunnable();
							} else {
								goToNextPage();
							}
						}
					} else {
						// A failed batch still lowers the counter. At zero it moves to the next
						// page without trying the video, so a failure does not keep the user on
						// this screen.
						String failed = getResources().getString(R.string.PHOTO_UPLOADING_FAILED);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
						
						int uploadingCount = proEditState.getUploadingCount();
						uploadingCount = uploadingCount - 1;
						proEditState.setUploadingCount(uploadingCount);

						if (uploadingCount <= 0) {
							if (loadingDialog != null) {
								loadingDialog.cancel();
							}

							goToNextPage();
						}
					}
				} catch (Exception e) {
					// An exception while handling the reply is treated like a failed batch.
					String failed = getResources().getString(R.string.PHOTO_UPLOADING_FAILED);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();

					int uploadingCount = proEditState.getUploadingCount();
					uploadingCount = uploadingCount - 1;
					proEditState.setUploadingCount(uploadingCount);

					if (uploadingCount <= 0) {
						if (loadingDialog != null) {
							loadingDialog.cancel();
						}

						goToNextPage();
					}
				}
			}
		};
		
		// Both success and failure of the video update lead to the next page; only the toast
		// differs.
		uploadVideoHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					
					if (resultCode == LesConst.YES) {
						String posted = getResources().getString(R.string.VIDEO_POSTED);
						Toast.makeText(context, posted, Toast.LENGTH_SHORT).show();
					
						goToNextPage();
					} else {
						String failed = getResources().getString(R.string.VIDEO_UPLOADING_FAILED);
						Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
						
						goToNextPage();
					}
				} catch (Exception e) {
					String failed = getResources().getString(R.string.VIDEO_UPLOADING_FAILED);
					Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
					
					goToNextPage();
				}
			}
		};
		
		uploadProgressHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					if (resultCode == LesConst.YES) {
						Bundle bundleData = msg.getData();
						String progressObj = bundleData.getString("progress_obj");
						if (loadingDialog != null) {
							if (progressObj != null) {
								new JSONObject(progressObj);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	}
	
	/**
	 * Loads the country list with no parameters. A request exception is only printed, so no
	 * message reaches the handler and no toast appears.
	 */
	private void initCountries() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					
					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT + "/countries";
					
					String jsonStr = requestWS.request(context, params, urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					countryInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Sends the startup province request for the given country; the reply goes to provInitHandler.
	 */
	private void initProvinces(final String countryId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("country_id", countryId);
					
					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT + "/provinces";
					
					String jsonStr = requestWS.request(context, params, urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					provInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Sends the startup city request for a saved province; the reply goes to cityInitHandler.
	 */
	private void initCities(final String provId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("prov_id", provId);
					
					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT + "/cities";
					
					String jsonStr = requestWS.request(context, params, urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					cityInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Sends the startup county request for a saved city; the reply goes to countyInitHandler.
	 */
	private void initCounties(final String cityId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", cityId);
					
					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT + "/counties";
					
					String jsonStr = requestWS.request(context, params, urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					countyInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Called on a province tap with the inherited countryId. The "" + prefix turns a null id into
	 * the text "null" instead of throwing.
	 */
	private void pullProvinces(final String countryId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("country_id", "" + countryId);

					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT + "/provinces";

					String jsonStr = requestWS.request(context, params, urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					provinceLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Called on a city tap with the inherited provId; the reply goes to cityLocHandler.
	 */
	private void pullCities(final String provinceId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("prov_id", "" + provinceId);

					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT + "/cities";

					String jsonStr = requestWS.request(context, params, urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					cityLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Called on a county tap with the inherited cityId; the reply goes to countyLocHandler.
	 */
	private void pullCounties(final String cityId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", "" + cityId);

					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT + "/counties";

					String jsonStr = requestWS.request(context, params, urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					countyLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Requests neighbors for the city and county ids. The caller checks that a city is set, while
	 * a null county is sent as the text "null".
	 */
	private void pullNeighbors(final String cityId, final String countyId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("city_id", "" + cityId);
					params.put("county_id", "" + countyId);
					params.put("l", "" + LesConst.TOP_100);

					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT + "/neighbors";

					String jsonStr = requestWS.request(context, params, urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					neighborsHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Builds a fresh TransparentDialog from the rows_popup_box layout on every call. Each JSON
	 * object in the array becomes a clickable row that shows its name.
	 */
	private void popupNeighborsDialog(String nearbyData) {
		LayoutInflater factory = LayoutInflater
				.from(context);
		View rowsPopupBoxView = factory.inflate(
				R.layout.rows_popup_box, null);
		neighborsBoxDialogView = new TransparentDialog(context,
				rowsPopupBoxView);

		TextView popupTitle = (TextView) neighborsBoxDialogView
				.findViewById(R.id.popupTitle);
		String nearby = getResources().getString(R.string.nearby);
		popupTitle.setText(nearby);

		LinearLayout closePopupInnerWrapper = (LinearLayout) neighborsBoxDialogView
				.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(activityListener);
		
		if (!Utils.isNullOrEmpty(nearbyData)) {
			LinearLayout optsBoxView = (LinearLayout) neighborsBoxDialogView
					.findViewById(R.id.rowsBox);
			// The rows box is cleared before filling, so only the rows from this reply are shown.
			optsBoxView.removeAllViews();
			try {
				JSONArray optsInfoArray = new JSONArray(nearbyData);
				int listLength = optsInfoArray.length();
				for (int i = 0; i < listLength; i++) {
					JSONObject optInfoObj = optsInfoArray.getJSONObject(i);
					String nearbyName = optInfoObj.getString("name");
	
					LinearLayout optItemView = (LinearLayout) factory.inflate(
							R.layout.opts_item, null);
					optItemView.setOnClickListener(activityListener);
					// The whole JSON object rides in the row's tag, so the click handler can read
					// both id and name without keeping the array.
					optItemView.setTag(optInfoObj);
					TextView optTxtView = (TextView) optItemView
							.findViewById(R.id.optTxt);
					optTxtView.setText(nearbyName);

					// Inserting at index i keeps rows in array order. If an object lacks "name",
					// the exception ends the loop, and the rows built so far are still shown.
					optsBoxView.addView(optItemView, i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Window dialogWindow = neighborsBoxDialogView.getWindow();
		dialogWindow
				.setWindowAnimations(R.style.share_animation); // 添加动画
		neighborsBoxDialogView.show();
	}

	/**
	 * Updates only the view. The neighbor reaches proEditState when checkData copies the text and
	 * tag on save.
	 */
	private void addNeighbor(String neighborId, String neighborName) {
		bizNearInpView.setText(neighborName);
		bizNearInpView.setTag(neighborId);
	}
	
	/**
	 * Routes clicks by view id. Location inputs open or fetch their lists, the neighbor box
	 * fetches neighbors, and popup rows pick a neighbor. The save button validates and then
	 * creates or updates the item.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.bizCountryInp == view.getId()
					|| R.id.bizCountryInpPicker == view.getId()) {
				String requestKey = (String) view.getTag();
				
				// The country list comes only from the startup request. If that request failed or
				// has not arrived yet, a tap shows a not-found toast instead of a picker.
				if (Utils.isNullOrEmpty(countriesInfo)) {
					String nonFound = getResources().getString(R.string.NO_COUNTRIES_FOUND);
					Toast.makeText(context, nonFound, Toast.LENGTH_SHORT).show();
					bizCountryInpView.requestFocus();
				} else {
					parseLocsData(requestKey, countriesInfo, countryId);
				}
			} else if (R.id.bizProvWrapper == view.getId()
					|| R.id.bizProvInp == view.getId()) {
				// Province, city and county lists are fetched again on every tap, using the parent
				// id currently held in the inherited fields.
				pullProvinces(countryId);
			} else if (R.id.bizCityWrapper == view.getId()
					|| R.id.bizCityInp == view.getId()) {
				pullCities(provId);
			} else if (R.id.bizCountyWrapper == view.getId()
					|| R.id.bizCountyInp == view.getId()) {
				pullCounties(cityId);
			} else if (R.id.bizNearPickerBox == view.getId()) {
				// Neighbors need both a province and a city. The county is optional and may be
				// null when sent.
				if (Utils.isNullOrEmpty(provId)) {
					String prompt = getResources().getString(R.string.PLEASE_SELECT_PROVINCE);
					Toast.makeText(context, prompt, Toast.LENGTH_SHORT)
							.show();
					bizProvInpView.requestFocus();
					return;
				}
				if (Utils.isNullOrEmpty(cityId)) {
					String prompt = getResources().getString(R.string.PLEASE_SELECT_CITY);
					Toast.makeText(context, prompt, Toast.LENGTH_SHORT)
							.show();
					bizCityInpView.requestFocus();
					return;
				}
				pullNeighbors(cityId, countyId);
			} else if (R.id.optItem == view.getId()) {
				// Handles a tap on a neighbor row. The dialog is cancelled even when the tag
				// cannot be read, so a bad row just leaves the neighbor unchanged.
				try {
					JSONObject neighborInfo = (JSONObject) view.getTag();
					String neighborId = neighborInfo.getString("id");
					String neighborName = neighborInfo.getString("name");
					addNeighbor(neighborId, neighborName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				neighborsBoxDialogView.cancel();
			} else if (R.id.closePopupInnerWrapper == view.getId()) {
				neighborsBoxDialogView.cancel();
			} else if (R.id.saveBtn == view.getId()) {
				if (checkData()) {
					// An empty item id means the item has not been created yet, so this save
					// creates it. Once newHandler has stored an id, the same button updates the
					// item's location.
					if (Utils.isNullOrEmpty(proEditState.getProId())) {
						newItem();
					} else {
						updateItem();
					}
				}
			}
		}
	};
	
	/**
	 * Validates category, country, province and city in that order, stopping at the first gap with
	 * a toast and focusing that field. Only when all pass are the location, neighbor and address
	 * copied into proEditState, so newItem and updateItem read checked values.
	 */
	private boolean checkData() {
		String catId = proEditState.getCats();
		// A category is required only for a new item; updateItem does not send one.
		if (Utils.isNullOrEmpty(proEditState.getProId()) && Utils.isNullOrEmpty(catId)) {
			String catReq = getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY);
			Toast.makeText(context, catReq, Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		if (Utils.isNullOrEmpty(countryId)) {
			String prompt = getResources().getString(R.string.PLEASE_SELECT_COUNTRY);
			Toast.makeText(context, prompt, Toast.LENGTH_SHORT)
					.show();
			bizCountryInpView.requestFocus();
			return false;
		}
		
		if (Utils.isNullOrEmpty(provId)) {
			String prompt = getResources().getString(R.string.PLEASE_SELECT_PROVINCE);
			Toast.makeText(context, prompt, Toast.LENGTH_SHORT)
					.show();
			bizProvInpView.requestFocus();
			return false;
		}

		if (Utils.isNullOrEmpty(cityId)) {
			String prompt = getResources().getString(R.string.PLEASE_SELECT_CITY);
			Toast.makeText(context, prompt, Toast.LENGTH_SHORT)
					.show();
			bizCityInpView.requestFocus();
			return false;
		}

		// The address is trimmed. The neighbor id and name are converted with an empty default.
		String bizAddress = bizLocInpView.getText().toString().trim();
		String bizNeighbor = Utils.toStringValue(bizNearInpView.getTag(), "");
		String bizNeighborName = Utils.toStringValue(bizNearInpView.getText(), "");
		
		// The county is copied even when null, so an earlier county in the state is overwritten
		// when none is picked now.
		proEditState.setCountryId(countryId);
		proEditState.setProvinceId(provId);
		proEditState.setCityId(cityId);
		proEditState.setCountyId(countyId);
		proEditState.setNeighbor(bizNeighbor);
		proEditState.setNeighborName(bizNeighborName);
		proEditState.setAddress(bizAddress);
		
		return true;
	}
	
	public void newItem() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("country_id", "" + proEditState.getCountryId());
				params.put("prov_id", "" + proEditState.getProvinceId());
				params.put("city_id", "" + proEditState.getCityId());
				params.put("county_id", "" + proEditState.getCountyId());
				params.put("address1", "" + proEditState.getAddress());
				params.put("neighbor", "" + proEditState.getNeighbor());
				// Only the create call sends the category. As elsewhere, "" + turns any null value
				// into the text "null".
				params.put("cat", "" + proEditState.getCats());

				RequestWS requestWS = new RequestWS();
				String urlPath = LesConst.WEB_SERVICE_ROOT + "/app/additem";

				String jsonStr = requestWS.request(context, params, urlPath);
				Message msg = new Message();
				MsgWrapper.wrap(jsonStr, msg);
				newHandler.sendMessage(msg);
			}
		};
		thread.start();
	}
	
	/**
	 * Sends the existing item id with the checked location; the reply goes to updateHandler.
	 */
	public void updateItem() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("item_id", "" + proEditState.getProId());
				params.put("country_id", "" + proEditState.getCountryId());
				params.put("prov_id", "" + proEditState.getProvinceId());
				params.put("city_id", "" + proEditState.getCityId());
				params.put("county_id", "" + proEditState.getCountyId());
				params.put("address1", "" + proEditState.getAddress());
				params.put("neighbor", "" + proEditState.getNeighbor());
				
				RequestWS requestWS = new RequestWS();
				String urlPath = LesConst.WEB_SERVICE_ROOT + "/profile/app/updatelocation";
				
				String jsonStr = requestWS.request(context, params, urlPath);
				Message msg = new Message();
				MsgWrapper.wrap(jsonStr, msg);
				updateHandler.sendMessage(msg);
			}
		};
		thread.start();
	}
	
	/**
	 * Starts a photo upload only when the counter shows none running. The counter is set to 1
	 * because all photos go up in one task. The matching decrement happens in uploadPhotosHandler
	 * or in a failure path.
	 */
	private void uploadPhotos() {
		if (proEditState != null) {
			int uploadingCount = proEditState.getUploadingCount();
			if (uploadingCount == 0) {
				if (proEditState.getPhotoCount() > 0) {
					uploadPhotosRunnable(proEditState.getProId());

					uploadingCount = 1;
					proEditState.setUploadingCount(uploadingCount);
					
					// No loading dialog is created when isPicUploadingDialogShowed returns true,
					// so loadingDialog may be null or an older dialog in the later cancel checks.
					if (!proEditState.isPicUploadingDialogShowed()) {
						String uploadingStr = getResources().getString(R.string.PIC_UPLOADING);
						loadingDialog = createLoadingDialog(context, uploadingStr);
						loadingDialog.show();
					}
				} else {
					proEditState.setUploadingCount(uploadingCount);
				}
			}
		}
	}
	
	/**
	 * The worker prepares a Looper before building the AsyncTask, so code on that thread that
	 * needs a looper can run. The looper is quit once the task has been started, so Looper.loop()
	 * returns and the thread ends.
	 */
	protected void uploadPhotosRunnable(final String proId) {
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					uploadPhotos(proId);
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes each photo path as a separate vararg, followed by the marker "0" that the task skips
	 * as its last parameter. For example, 3 photos run execute(p0, p1, p2, "0"). Zero photos, or
	 * more than 9, start no task.
	 */
	private void uploadPhotos(String proId) {
		try {
			PhotoUploadTask photoUploadTask = new PhotoUploadTask();
			photoUploadTask.setProId(proId);
			int fileNumber = proEditState.getTotalPhotos().size();

			if (fileNumber == 1) {
				photoUploadTask.execute(proEditState.getTotalPhotos().get(
						0), "0");
			} else if (fileNumber == 2) {
				photoUploadTask.execute(proEditState.getTotalPhotos().get(
						0), proEditState.getTotalPhotos().get(1), "0");
			} else if (fileNumber == 3) {
				photoUploadTask.execute(proEditState.getTotalPhotos().get(
						0), proEditState.getTotalPhotos().get(1),
						proEditState.getTotalPhotos().get(2), "0");
			} else if (fileNumber == 4) {
				photoUploadTask.execute(proEditState.getTotalPhotos().get(
						0), proEditState.getTotalPhotos().get(1),
						proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3), "0");
			} else if (fileNumber == 5) {
				photoUploadTask.execute(proEditState.getTotalPhotos().get(
						0), proEditState.getTotalPhotos().get(1),
						proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3),
						proEditState.getTotalPhotos().get(4), "0");
			} else if (fileNumber == 6) {
				photoUploadTask.execute(proEditState.getTotalPhotos().get(
						0), proEditState.getTotalPhotos().get(1),
						proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3),
						proEditState.getTotalPhotos().get(4),
						proEditState.getTotalPhotos().get(5), "0");
			} else if (fileNumber == 7) {
				photoUploadTask.execute(proEditState.getTotalPhotos().get(
						0), proEditState.getTotalPhotos().get(1),
						proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3),
						proEditState.getTotalPhotos().get(4),
						proEditState.getTotalPhotos().get(5),
						proEditState.getTotalPhotos().get(6), "0");
			} else if (fileNumber == 8) {
				photoUploadTask.execute(proEditState.getTotalPhotos().get(
						0), proEditState.getTotalPhotos().get(1),
						proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3),
						proEditState.getTotalPhotos().get(4),
						proEditState.getTotalPhotos().get(5),
						proEditState.getTotalPhotos().get(6),
						proEditState.getTotalPhotos().get(7), "0");
			} else if (fileNumber == 9) {
				photoUploadTask.execute(proEditState.getTotalPhotos().get(
						0), proEditState.getTotalPhotos().get(1),
						proEditState.getTotalPhotos().get(2),
						proEditState.getTotalPhotos().get(3),
						proEditState.getTotalPhotos().get(4),
						proEditState.getTotalPhotos().get(5),
						proEditState.getTotalPhotos().get(6),
						proEditState.getTotalPhotos().get(7),
						proEditState.getTotalPhotos().get(8), "0");
			}
		} catch (Exception e) {
			// An exception before the task starts counts as a finished batch. The next page opens
			// only when the counter is at or below zero and a loading dialog exists.
			String photoUploadFailed = getResources().getString(R.string.ACTION_FAILED);
			Toast.makeText(context, photoUploadFailed, Toast.LENGTH_SHORT).show();
			
			int uploadingCount = proEditState.getUploadingCount();
			uploadingCount = uploadingCount - 1;
			proEditState.setUploadingCount(uploadingCount);
			if (uploadingCount <= 0) {
				if (loadingDialog != null) {
					loadingDialog.cancel();
					
					goToNextPage();
				}
			}
		}
	}	
	/**
	 * Uploads the given files for one item in a single sendParamsPosts call. On success it records
	 * the returned photo ids through updateProPhotos.
	 */
	private class PhotoUploadTask extends
			AsyncTask<String, Void, String> {

		/**
		 * Filled by sendParamsPosts; its first entry is read as the photo ids.
		 */
		private List<String> resultSet = new ArrayList<String>();

		private String proId = null;

		public void setProId(String proId) {
			this.proId = proId;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... paramiter) {
			String actionUrl = LesConst.WEB_SERVICE_ROOT
					+ "/app/uploaditemphotos";

			// the last parameter is not a file path
			List<File> files = new ArrayList<File>();
			// The loop stops before the trailing marker. Paths that are not existing regular files
			// are dropped, so a batch can upload fewer files than were passed.
			for (int i = 0; i < paramiter.length - 1; i++) {
				String filePath = paramiter[i];
				File file = new File(filePath);
				if (file.isFile()) {
					files.add(file);
				}
			}

			Map<String, String> params = new HashMap<String, String>();
			// setProId must be called before execute, or a null item id is sent.
			params.put("pro_id", proId);
			addLoggedUser(params);

			MessageHelper msgHelper = new MessageHelper(context);
			return msgHelper.sendParamsPosts(actionUrl, files, params,
					resultSet);
		}

		@Override
		protected void onPostExecute(String result) {
			// "0" from sendParamsPosts is the success code. If the result set is empty, the ids
			// passed on are null.
			if ("0".equals(result)) {
				String proPhotoIds = null;
				if (resultSet.size() > 0) {
					proPhotoIds = resultSet.get(0);
				}

				updateProPhotos(proId, proPhotoIds);
			} else {
				String failed = getResources().getString(
						R.string.DATA_POSTING_FAILED);
				Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();

				// A failed post lowers the counter itself, because uploadPhotosHandler is not
				// reached on this path. At zero it moves on only when a loading dialog exists.
				int uploadingCount = proEditState.getUploadingCount();
				uploadingCount = uploadingCount - 1;
				proEditState.setUploadingCount(uploadingCount);
				if (uploadingCount <= 0) {
					if (loadingDialog != null) {
						loadingDialog.cancel();
						
						goToNextPage();
					}
				}
			}
		}
	}
	
	/**
	 * Records the uploaded photo ids against the item. Its reply goes to uploadPhotosHandler,
	 * which does the counting.
	 */
	private void updateProPhotos(final String proId, final String proPhotoIds) {
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Looper.prepare gives this thread a looper while it works. Quitting before
					// loop() makes loop() return at once, so the thread ends after sending its
					// message.
					Looper.prepare();
					Map<String, String> params = new HashMap<String, String>();
					params.put("pro_id", proId);
					params.put("pro_photos", proPhotoIds);

					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT
							+ "/app/updateitemphotos";

					String jsonStr = requestWS.request(context, params,
							urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					uploadPhotosHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the video upload unless the video's duration exceeds 15000. In that case only a toast
	 * is shown, and no next-page step follows from here.
	 */
	protected void uploadVideoRunnable() {
		MyVideoBean video = proEditState.getVideo();
		if (15000 < video.getDuration()) {
			String prompt = getResources().getString(R.string.VIDEO_TO_LONG);
			Toast.makeText(context, prompt, Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					// The worker needs a looper because uploadVideo creates the loading dialog and
					// the task on this thread. Looper.loop() keeps the thread alive until the
					// dialog's dismiss listener quits the looper.
					Looper.prepare();
					uploadVideo();
					Looper.loop();
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads the video file, sending the session id both as a parameter and in the URL query. On
	 * success it stores the returned video URL and saves it to the item through uploaded.
	 */
	private class VideoUploadTask extends
			AsyncTask<String, Void, String> {

		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... paramiter) {
			// the last parameter is not a file path
			List<File> files = new ArrayList<File>();
			for (int i = 0; i < paramiter.length - 1; i++) {
				String filePath = paramiter[i];
				File file = new File(filePath);
				if (file.isFile()) {
					files.add(file);
				}
			}

			Map<String, String> params = new HashMap<String, String>();
			// The session id is created once and kept in the state, so uploadProgress queries with
			// the same id.
			String sessionId = proEditState.getSessionId();
			if (Utils.isNullOrEmpty(sessionId)) {
				sessionId = Utils.getSessionId();
				proEditState.setSessionId(sessionId);
			}
			params.put("session_id", sessionId);
			addLoggedUser(params);
			
			String actionUrl = LesConst.WEB_SERVICE_ROOT + "/app/uploaditemvideo?session_id=" + sessionId;
			
			MessageHelper msgHelper = new MessageHelper(context);
			return msgHelper.sendParamsPosts(actionUrl, files, params, resultSet);
		}

		@Override
		protected void onPostExecute(String result) {
			// On "0", the first result, decoded with Utils.decodeUTF8, becomes the video URL. With
			// no results the URL stays null, and null is still stored and sent.
			if ("0".equals(result)) {
				String videoUrl = null;
				if (resultSet.size() > 0) {
					String vUrl = resultSet.get(0);
					videoUrl = Utils.decodeUTF8(vUrl, "");
				}

				proEditState.setVideoUrl(videoUrl);
				
				uploaded(videoUrl);
			} else {
				String failed = getResources().getString(
						R.string.DATA_POSTING_FAILED);
				Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();

				// On failure the dialog is cancelled, which ends the worker's loop through the
				// dismiss listener. No next-page step follows.
				loadingDialog.cancel();
			}
		}
	}
	
	/**
	 * Runs on the worker started by uploadVideoRunnable. It shows the loading dialog, then runs
	 * VideoUploadTask with the video path and the trailing "0" marker.
	 */
	private void uploadVideo() {
		try {
			String uploadingStr = getResources().getString(R.string.VIDEO_UPLOADING);
			loadingDialog = createLoadingDialog(context, uploadingStr);
			loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dialog delivers this callback through a handler tied to the thread that
					// created it, which is the upload worker. myLooper() is therefore that
					// worker's looper, and quitting it ends its Looper.loop().
					Looper.myLooper().quit();
				}
			});
			loadingDialog.show();
			
			VideoUploadTask videoUploadTask = new VideoUploadTask();
			MyVideoBean video = proEditState.getVideo();
			if (video != null) {
				videoUploadTask.execute(video.getPath(), "0");
			}
		} catch (Exception e) {
			String videoUploadFailed = getResources().getString(R.string.UPLOADING_FAILED);
			Toast.makeText(context, videoUploadFailed, Toast.LENGTH_SHORT).show();

			// If showing the dialog or starting the task fails, the dialog is cancelled, which
			// also ends the worker's loop.
			loadingDialog.cancel();
		}
	}
	
	/**
	 * Called on a successful video post. Cancelling the dialog first ends the upload worker's
	 * loop; then a separate thread records the URL.
	 */
	private void uploaded(String videoUrl) {
		try {
			loadingDialog.cancel();
			updateProVideo(videoUrl);
		} catch (Exception e) {
			String failed = getResources().getString(
					R.string.saving_failed);
			Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Saves the uploaded video URL on the item. The reply goes to uploadVideoHandler, which moves
	 * to the next page either way.
	 */
	private void updateProVideo(final String videoUrl) {
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", proEditState.getProId());
					params.put("video_url", videoUrl);

					RequestWS requestWS = new RequestWS();
					String urlPath = LesConst.WEB_SERVICE_ROOT
							+ "/app/updateitemvideo";

					String jsonStr = requestWS.request(context, params,
							urlPath);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					uploadVideoHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the request on the calling thread, using the session id stored by VideoUploadTask, and
	 * sends the reply to uploadProgressHandler.
	 */
	private void uploadProgress() {
		try {
			String sessionId = proEditState.getSessionId();
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_id", sessionId);
		
			RequestWS requestWS = new RequestWS();
			String urlPath = LesConst.WEB_SERVICE_ROOT + "/trackuploadprogress";
		
			String jsonStr = requestWS.request(context, params, urlPath);
			Message msg = new Message();
			MsgWrapper.wrap(jsonStr, msg);
			uploadProgressHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls uploadProgress at once and then every 2000 ms on one executor thread.
	 */
	public void schedule() {
		scheduler = Executors.newSingleThreadScheduledExecutor();

		scheduler.scheduleAtFixedRate(new Runnable() {
		    public void run() {
		    	// The catch matters because scheduleAtFixedRate cancels all later runs once a run
		    	// throws.
		    	try {
		    		uploadProgress();
		    	} catch(Exception e) {
		    		
		    	}
		    }
		}, 0, 2000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Opens ProductBaseInfoSetActivity and finishes this activity, removing it from the back
	 * stack.
	 */
	private void goToNextPage() {
		Intent intent = new Intent(context, ProductBaseInfoSetActivity.class);
		startActivity(intent);
		
		finish();
	}

	/**
	 * Shows the inherited countryName and records countryId as the picked id. The province, city
	 * and county setters below follow the same pattern with their own fields.
	 */
	@Override
	protected void setCountryData() {
		bizCountryInpView.setText(countryName);
		countryIdPicked = countryId;
	}

	@Override
	protected void setProvinceData() {
		bizProvInpView.setText(provName);
		provIdPicked = provId;
	}

	/**
	 * Clearing a province also nulls it in proEditState, so the saved state no longer holds the
	 * old province. The city and county clears below do the same at their level.
	 */
	@Override
	protected void clearProvinceData() {
		bizProvInpView.setText("");
		provIdPicked = null;
		proEditState.setProvinceId(null);
	}

	@Override
	protected void setCityData() {
		bizCityInpView.setText(cityName);
		cityIdPicked = cityId;
	}

	@Override
	protected void clearCityData() {
		bizCityInpView.setText("");
		cityIdPicked = null;
		proEditState.setCityId(null);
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
		proEditState.setCountyId(null);
	}

	/**
	 * Empties the address and neighbor both on screen and in the state. Empty strings are used
	 * rather than null, so checkData later saves empty text.
	 */
	@Override
	protected void clearAddressData() {
		bizLocInpView.setText("");
		bizNearInpView.setTag("");
		bizNearInpView.setText("");
		
		proEditState.setAddress("");
		proEditState.setNeighbor("");
		proEditState.setNeighborName("");
	}
}
