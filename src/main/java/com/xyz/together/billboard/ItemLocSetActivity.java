/*
 * Lets the user pick a province, city and optional county, then a nearby "neighbor" entry and a
 * free-text address, for an item being edited. Each list is fetched by a web-service call on a new
 * worker thread. The result goes into a Message and is sent to one of six handlers, which parse it
 * or show a "data unloaded" toast. On open, the saved selection is read back from the shared
 * BillboardEditState. On finish it is written back there and AddItemActivity is started. The
 * current ids and names (provId, provName, cityId, …) and the parsing helpers come from
 * ActivityBase, so the set/clear overrides at the end are the points where those picks reach this
 * screen's views.
 */
package com.xyz.together.billboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.BillboardEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.json.location.GlobalCitiesWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCountiesWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalNeighborsWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalProvincesWS;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemLocSetActivity extends ActivityBase {

	/**
	 * Holds the activity itself so the anonymous threads and handlers can pass a Context to the
	 * web services and the inflater.
	 */
	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private TextView finishBtnView;

	private LinearLayout bizProvWrapperView;
	private EditText bizProvInpView;

	private LinearLayout bizCityWrapperView;
	private EditText bizCityInpView;

	private LinearLayout bizCountyWrapperView;
	private EditText bizCountyInpView;

	private EditText bizLocInpView;
	private EditText bizNearInpView;
	private LinearLayout bizNearPickerBoxView;

	/**
	 * Built anew on each successful neighbor load; the option-row and close clicks cancel
	 * whichever dialog was built last.
	 */
	private TransparentDialog neighborsBoxDialogView;

	/**
	 * The three init handlers restore the saved selection on open. The three loc/neighbors
	 * handlers answer the user's taps by opening a picker.
	 */
	private Handler provInitHandler;
	private Handler cityInitHandler;
	private Handler countyInitHandler;
	private Handler cityLocHandler;
	private Handler countyLocHandler;
	private Handler neighborsHandler;

	/**
	 * Raw JSON text of the last loaded list for each level. The province picker refuses to open
	 * while provsInfo is still null or empty.
	 */
	private String provsInfo = null;
	/**
	 * Id shown as the current pick in each field, set by the set/clear overrides below.
	 * cityIdPicked and countyIdPicked are passed to parseLocsData when the city or county list
	 * opens.
	 */
	private String provIdPicked = null;
	private String citiesInfo = null;
	private String cityIdPicked = null;
	private String countiesInfo = null;
	private String countyIdPicked = null;

	/**
	 * State management: singleton.
	 */
	private BillboardEditState billboardEditState = AppConst.billboardEditState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billboard_loc_set);

		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		finishBtnView = (TextView) this.findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);

		// The three location inputs are made non-focusable so a tap reaches the click listener
		// instead of opening the keyboard. Each input and its wrapper share one tag, so either
		// view passes the same picker name.
		bizProvInpView = (EditText) this.findViewById(R.id.bizProvInp);
		bizProvInpView.setFocusable(false);
		bizProvInpView.setFocusableInTouchMode(false);
		bizProvInpView.setTag("prov");
		bizProvInpView.setOnClickListener(activityListener);
		bizProvWrapperView = (LinearLayout) this.findViewById(R.id.bizProvWrapper);
		bizProvWrapperView.setTag("prov");
		bizProvWrapperView.setOnClickListener(activityListener);

		bizCityInpView = (EditText) this.findViewById(R.id.bizCityInp);
		bizCityInpView.setFocusable(false);
		bizCityInpView.setFocusableInTouchMode(false);
		bizCityInpView.setTag("city");
		bizCityInpView.setOnClickListener(activityListener);
		bizCityWrapperView = (LinearLayout) this.findViewById(R.id.bizCityWrapper);
		bizCityWrapperView.setTag("city");
		bizCityWrapperView.setOnClickListener(activityListener);

		bizCountyInpView = (EditText) this.findViewById(R.id.bizCountyInp);
		bizCountyInpView.setFocusable(false);
		bizCountyInpView.setFocusableInTouchMode(false);
		bizCountyInpView.setTag("county");
		bizCountyInpView.setOnClickListener(activityListener);
		bizCountyWrapperView = (LinearLayout) this.findViewById(R.id.bizCountyWrapper);
		bizCountyWrapperView.setTag("county");
		bizCountyWrapperView.setOnClickListener(activityListener);

		bizLocInpView = (EditText) this.findViewById(R.id.bizLocInp);
		bizNearInpView = (EditText) this.findViewById(R.id.bizNearInp);

		bizLocInpView = (EditText) this.findViewById(R.id.bizLocInp);
		bizNearInpView = (EditText) this.findViewById(R.id.bizNearInp);
		bizNearPickerBoxView = (LinearLayout) this.findViewById(R.id.bizNearPickerBox);
		bizNearPickerBoxView.setOnClickListener(this.activityListener);

		// state
		String address = this.billboardEditState.getAddress();
		// The neighbor's name is shown as text while its id rides in the tag; setCommunityLoc
		// later reads the id back from the tag.
		this.bizLocInpView.setText(address);

		String neighbor = this.billboardEditState.getNeighbor();
		this.bizNearInpView.setText(this.billboardEditState.getNeighborName());
		this.bizNearInpView.setTag(neighbor);

		// Cities are fetched only when a province id was saved, and counties only when a city id
		// was saved. For example, state with province and city but no county issues three
		// requests, one per level.
		initProvinces();
		String provinceId = this.billboardEditState.getProvinceId();
		if (!Utils.isNullOrEmpty(provinceId)) {
			this.initCities(provinceId);
		}
		String cityId = this.billboardEditState.getCityId();
		if (!Utils.isNullOrEmpty(cityId)) {
			this.initCounties(cityId);
		}

		// The loads above run on their own threads and send to the handler fields, which are
		// assigned only here.
		initLoadHandlers();
	}

	/**
	 * One listener serves the header buttons, the location inputs, the neighbor picker and the
	 * rows and close button inside the neighbors dialog, telling them apart by view id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtnBox == view.getId()) {
				back();
			} else if (R.id.finishBtn == view.getId()) {
				// The next screen opens only when setCommunityLoc accepted the selection and saved
				// it. Otherwise that method has already shown a toast and focused the missing
				// field.
				if (setCommunityLoc()) {
					Intent intent = null;
					intent = new Intent(ItemLocSetActivity.this, AddItemActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				if (R.id.bizProvWrapper == view.getId() || R.id.bizProvInp == view.getId()) {
					// Is "prov" for both the input and its wrapper, from the tags set in onCreate.
					String picker = (String) view.getTag();

					if (Utils.isNullOrEmpty(provsInfo)) {
						Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.no_prov_data),
								Toast.LENGTH_SHORT).show();
						bizProvInpView.requestFocus();
						return;
					}

					parseLocsData(picker, provsInfo, provId);
				} else if (R.id.bizCityWrapper == view.getId() || R.id.bizCityInp == view.getId()) {
					// Cities and counties are fetched again on every tap instead of reusing
					// citiesInfo or countiesInfo, so each tap shows the list for the current
					// parent id.
					pullCities(provId);
				} else if (R.id.bizCountyWrapper == view.getId() || R.id.bizCountyInp == view.getId()) {
					pullCounties(cityId);
				} else if (R.id.bizNearPickerBox == view.getId()) {
					// Province and city must be chosen before neighbors are fetched; the county
					// may be empty and is passed as it stands.
					if (Utils.isNullOrEmpty(provId)) {
						Toast.makeText(ItemLocSetActivity.this, "请选择省份", Toast.LENGTH_SHORT).show();
						bizProvInpView.requestFocus();
						return;
					}
					if (Utils.isNullOrEmpty(cityId)) {
						Toast.makeText(ItemLocSetActivity.this, "请选择城市", Toast.LENGTH_SHORT).show();
						bizCityInpView.requestFocus();
						return;
					}
					pullNeighbors(cityId, countyId);
				} else if (R.id.optItem == view.getId()) {
					try {
						// The tag is the JSONObject stored on the row by popupNeighborsDialog. If
						// reading id or name throws, the field is left as it was but the dialog is
						// still closed.
						JSONObject jsonNode = (JSONObject) view.getTag();
						String neighborId = jsonNode.getString("id");
						String neighborName = jsonNode.getString("name");
						addNeighbor(neighborId, neighborName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					neighborsBoxDialogView.cancel();
				} else if (R.id.closePopupInnerWrapper == view.getId()) {
					neighborsBoxDialogView.cancel();
				}
			}
		}
	};

	private void initLoadHandlers() {
		// A message counts as success only when what equals LesConst.YES. A failure code and an
		// exception both show the same toast.
		this.provInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) // true
					{
						// Restores the saved province as the preselected entry, unlike the loc
						// handlers, which use the id picked on this screen.
						String provinceId = billboardEditState.getProvinceId();
						provsInfo = bundle.getString("provinces");
						parsePickedLocData("prov", provsInfo, provinceId);
					} else {
						Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		this.cityInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) // true
					{
						String cityId = billboardEditState.getCityId();
						citiesInfo = bundle.getString("cities");
						parsePickedLocData("city", citiesInfo, cityId);
					} else {
						Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		this.countyInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) // true
					{
						String countyId = billboardEditState.getCountyId();
						countiesInfo = bundle.getString("counties");
						parsePickedLocData("county", countiesInfo, countyId);
					} else {
						Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The county is cleared only when a city is picked from the fresh city list, so closing
		// the list keeps it.
		this.cityLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) // true
					{
						// Opens the city list with the current cityIdPicked as its preselected
						// value.
						String picker = "city";
						citiesInfo = bundle.getString("cities");
						parseLocsData(picker, citiesInfo, cityIdPicked);
					} else {
						Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		this.countyLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) // true
					{
						String picker = "county";
						countiesInfo = bundle.getString("counties");
						parseLocsData(picker, countiesInfo, countyIdPicked);
					} else {
						Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		this.neighborsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) // true
					{
						String resultList = bundle.getString(AppConst.RESULT_LIST);
						// A successful call with an empty list shows a toast instead of an empty
						// dialog.
						if (Utils.isNullOrEmpty(resultList)) {
							Toast.makeText(ItemLocSetActivity.this,
									"还没有任何周边数据",
									Toast.LENGTH_SHORT).show();
						} else {
							popupNeighborsDialog(resultList);
						}
					} else {
						Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private void initProvinces() {
		new Thread() {
			public void run() {
				// If the request throws, the exception is only printed and no message is sent, so
				// the screen shows no toast for that failure.
				try {
					String result = new GlobalProvincesWS().request(
							ItemLocSetActivity.this.context,
							null);

					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					provInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Used only from onCreate, where its result goes to cityInitHandler to restore a saved city.
	 * pullCities makes the same call but routes to cityLocHandler to open the picker.
	 */
	private void initCities(final String provId) {
		new Thread() {
			public void run() {
				try {
					String result = new GlobalCitiesWS().request(
							ItemLocSetActivity.this.context,
							Utils.toLongValue(provId));

					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					cityInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void initCounties(final String cityId) {
		new Thread() {
			public void run() {
				try {
					String result = new GlobalCountiesWS().request(
							ItemLocSetActivity.this.context,
							cityId);

					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					countyInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void pullCities(final String provId) {
		new Thread() {
			public void run() {
				try {
					String result = new GlobalCitiesWS().request(ItemLocSetActivity.this.context,
							Utils.toLongValue(provId));

					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					cityLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void pullCounties(final String cityId) {
		new Thread() {
			public void run() {
				try {
					String result = new GlobalCountiesWS().request(ItemLocSetActivity.this.context,
							cityId);

					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					countyLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void pullNeighbors(final String cityId, final String countyId) {
		new Thread() {
			public void run() {
				try {
					// Asks for neighbors of the city and, if set, the county, with 0L and
					// LesConst.TOP_100 passed as the remaining arguments.
					String result = new GlobalNeighborsWS().request(
							ItemLocSetActivity.this.context,
							cityId, countyId,
							0L,
							LesConst.TOP_100);

					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					neighborsHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Expects a JSON array of objects that each carry at least "name"; the click handler later
	 * also reads "id" from them.
	 */
	private void popupNeighborsDialog(String neighborsInfo) {
		// 动态渲染整个列表
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View dialogBoxView = inflater.inflate(R.layout.rows_bottom_popup_box,
				null);

		// The dialog wraps the inflated view, so its children are looked up through the dialog.
		neighborsBoxDialogView = new TransparentDialog(this.context, dialogBoxView);

		TextView popupTitleView = (TextView) (neighborsBoxDialogView
				.findViewById(R.id.popupTitle));
		popupTitleView.setText("周边");

		LinearLayout closePopupInnerWrapperView = (LinearLayout) neighborsBoxDialogView
				.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapperView
				.setOnClickListener(this.activityListener);

		if (!Utils.isNullOrEmpty(neighborsInfo)) {
			LinearLayout rowsBoxView = (LinearLayout) neighborsBoxDialogView
					.findViewById(R.id.rowsBox);
			// Clears any rows the layout may hold before filling it from this result.
			rowsBoxView.removeAllViews();

			try {
				JSONArray neiborsArr = new JSONArray(neighborsInfo);
				for (int i = 0; i < neiborsArr.length(); i++) {
					JSONObject neiborNode = neiborsArr.getJSONObject(i);
					String neiborName = neiborNode.getString("name");

					LinearLayout optView = (LinearLayout) inflater.inflate(
							R.layout.opts_item, null);
					optView.setOnClickListener(activityListener);

					optView.setTag(neiborNode);
					TextView optTxtView = (TextView) optView.findViewById(R.id.optTxt);
					optTxtView.setText(neiborName);

					// Rows are inserted at their array index, so the list keeps the server order.
					// If parsing fails partway, the rows built so far stay and the dialog still
					// opens.
					rowsBoxView.addView(optView, i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		neighborsBoxDialogView.getWindow().setWindowAnimations(
				R.style.share_animation);
		neighborsBoxDialogView.show();
	}

	/**
	 * Keeps the field's convention of name as text and id as tag, the same pair onCreate restores
	 * from state.
	 */
	private void addNeighbor(String neighborId, String neighborName) {
		this.bizNearInpView.setText(neighborName);
		this.bizNearInpView.setTag(neighborId);
	}

	/**
	 * Checks that a province and a city are chosen, then saves ids, neighbor and address to the
	 * shared state and returns true; otherwise it toasts, focuses the field and returns false.
	 */
	private boolean setCommunityLoc() {
		StringBuffer locBuffer = new StringBuffer();
		if (Utils.isNullOrEmpty(provId)) {
			Toast.makeText(ItemLocSetActivity.this, "请选择省份", Toast.LENGTH_SHORT).show();
			bizProvInpView.requestFocus();
			return false;
		}
		// The location text joins the names with no separator. For example, province "P", city
		// "C", county "K" and address "12 Road" give "PCK12 Road".
		locBuffer.append(provName);

		if (Utils.isNullOrEmpty(cityId)) {
			Toast.makeText(ItemLocSetActivity.this, "请选择城市", Toast.LENGTH_SHORT).show();
			bizCityInpView.requestFocus();
			return false;
		}
		locBuffer.append(cityName).append(countyName);

		// Address is trimmed before it is saved, so blank input is stored as an empty string.
		String address = bizLocInpView.getText().toString().trim();
		locBuffer.append(address);

		// The id comes from the tag, which after clearAddressData is the empty string rather than
		// null.
		String neighborId = (String) bizNearInpView.getTag();
		String neighborName = Utils.toStringValue(bizNearInpView.getText(), "");

		// Written to the shared state read by onCreate, so reopening this screen shows these
		// values again.
		this.billboardEditState.setProvinceId(provId);
		this.billboardEditState.setCityId(cityId);
		this.billboardEditState.setCountyId(countyId);
		this.billboardEditState
				.setNeighbor(Utils.filterEmptyNullValue(neighborId).trim());
		this.billboardEditState.setNeighbor(neighborId); // 只方便登记周边ID
		this.billboardEditState.setNeighborName(neighborName); // 只方便此处界面显示周边名称
		this.billboardEditState.setAddress(address);
		this.billboardEditState.setLocText(locBuffer.toString());

		return true;
	}

	/* override methods */

	/**
	 * 更新省份.
	 */
	@Override
	protected void setProvinceData() {
		// Mirrors the inherited provName and provId into the province field and provIdPicked.
		this.bizProvInpView.setText(provName);
		this.provIdPicked = provId;
	}

	/**
	 * 更新地区.
	 */
	@Override
	protected void setCityData() {
		// The city field and cityIdPicked follow the inherited cityName and cityId; cityLocHandler
		// passes cityIdPicked to mark the current city.
		this.bizCityInpView.setText(cityName);
		this.cityIdPicked = cityId;
	}

	/**
	 * 清除地区.
	 */
	@Override
	protected void clearCityData() {
		// Empties the city field and drops the picked id so the next city list opens with nothing
		// preselected.
		this.bizCityInpView.setText("");
		this.cityIdPicked = null;
	}

	/**
	 * 更新城镇.
	 */
	@Override
	protected void setCountyData() {
		// The county field and countyIdPicked follow the inherited countyName and countyId.
		this.bizCountyInpView.setText(countyName);
		this.countyIdPicked = countyId;
	}

	/**
	 * 清除城镇.
	 */
	@Override
	protected void clearCountyData() {
		// Resets the county field and picked id so the county list opens with no preselection.
		this.bizCountyInpView.setText("");
		this.countyIdPicked = null;
	}

	/**
	 * 清除周边.
	 */
	@Override
	protected void clearAddressData() {
		// Clears the typed address and both parts of the neighbor field. The tag becomes "" so
		// setCommunityLoc still reads it as a String.
		this.bizLocInpView.setText("");
		this.bizNearInpView.setTag("");
		this.bizNearInpView.setText("");
	}

}
