/*
 * Edits a broker's location (country, province, city, optional county, a free-text address and a
 * nearby neighborhood) and saves it to the server. Each network call runs on its own worker thread
 * and returns its result as a Message to a Handler, and the Handler's code then updates the views;
 * which Handler gets the reply decides whether a list preselects a saved value or is simply listed
 * for picking. With a broker id in the intent, the saved record is fetched first and readResults
 * starts parallel country, province, city and county loads. Without an id, only countries and
 * provinces are loaded. The id and name fields shared with the list code are inherited, and
 * saveLoc reads those ids, checks country, province and city, posts them, and on success opens the
 * broker account screen.
 */
package com.xyz.together.broker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.broker.SaveBrokerLocWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCitiesWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCountiesWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalCountriesWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalNeighborsWS;
import com.xyz.together.webservice.endpoint.json.location.GlobalProvincesWS;
import com.xyz.together.webservice.endpoint.profile.broker.MyBrokerWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务商位置设置
 */
public class BrokerLocSetActivity extends ActivityBase {
    /**
     * The activity itself, handed to every web-service request, including those made on worker
     * threads, and to the dialogs and inflaters.
     */
    private final Context context = this;

    /**
     * 返回按钮
     */
    private ImageView backBtnView;
    /**
     * 保存修改按钮
     */
    private TextView saveBtnView;

    /**
     * 国家
     */
    private EditText bizCountryInpView;
    /**
     * 国家下拉按钮
     */
    private ImageView bizCountryInpPickerView;
    /**
     * 省份
     */
    private EditText bizProvInpView;
    /**
     * 省份下拉按钮
     */
    private ImageView bizProvInpPickerView;
    /**
     * 城市
     */
    private EditText bizCityInpView;
    /**
     * 城市下拉按钮
     */
    private ImageView bizCityInpPickerView;
    /**
     * 县城
     */
    private EditText bizCountyInpView;
    /**
     * 县城下拉按钮
     */
    private ImageView bizCountyInpPickerView;
    /**
     * 详细地址
     */
    private EditText bizLocInpView;
    /**
     * 附近
     */
    private EditText bizNearInpView;
    /**
     * Tap target that fetches neighborhoods for the chosen city and county; the listener requires
     * a province and a city first.
     */
    private LinearLayout bizNearPickerBoxView;
    /**
     * Neighborhood popup built by popupNeighborsDialog and replaced each time it is rebuilt; the
     * row and close branches of activityListener cancel whichever instance is current.
     */
    private ActivityBase.TransparentDialog neighborsBoxDialogView;

    /**
     * Wrappers around the province, city and county inputs; a tap on a wrapper or on its input
     * fetches that level's list again.
     */
    private LinearLayout bizProvWrapperView;
    private LinearLayout bizCityWrapperView;
    private LinearLayout bizCountyWrapperView;

    /**
     * 处理请求响应
     */
    private Handler respHandler;

    /**
     * 正在加载
     */
    public Dialog loadingDialog;

    /**
     * 国家数据初始化
     */
    private Handler countryInitHandler;
    /**
     * 省份数据初始化
     */
    private Handler provInitHandler;
    /**
     * 城市数据初始化
     */
    private Handler cityInitHandler;
    /**
     * 县数据初始化
     */
    private Handler countyInitHandler;

    /**
     * 省
     */
    private Handler provinceLocHandler;
    /**
     * 城市
     */
    private Handler cityLocHandler;
    /**
     * 选择地区 县
     */
    private Handler countyLocHandler;
    /**
     * 附近
     */
    private Handler neighborsHandler;

    /**
     * 提交数据
     */
    private Handler saveHandler;
    /**
     * Shown while saveLoc's worker thread runs; saveHandler cancels it when the result arrives.
     */
    public Dialog progressDialog;

    /**
     * Broker id from the "biz_id" extra. When it stays 0, onCreate skips fetching a saved record,
     * and saveLoc still sends it as the string "0".
     */
    private long bizId;
    /**
     * Saved broker record parsed by readResults, null until then. provInitHandler checks for null,
     * while the city and county init handlers read it directly because initCities and initCounties
     * are only started from readResults after it is set.
     */
    JSONObject bizInfoObj = null;

    /**
     * 国家数据
     */
    private String countriesInfo = null;
    /**
     * Set by setCountryData; the country tap passes the inherited countryId, not this field, to
     * parseLocsData.
     */
    private String countryIdPicked = null;
    /**
     * 省份数据
     */
    private String provsInfo = null;
    /**
     * Set by setProvinceData and reset to null by clearProvinceData; provinceLocHandler passes it
     * to parseLocsData as the current choice when the list is refetched.
     */
    private String provIdPicked = null;
    /**
     * 城市数据
     */
    private String citiesInfo = null;
    /**
     * Set by setCityData, reset by clearCityData, and passed by cityLocHandler as the current
     * choice.
     */
    private String cityIdPicked = null;
    /**
     * 县数据
     */
    private String countiesInfo = null;
    /**
     * Set by setCountyData, reset by clearCountyData, and passed by countyLocHandler as the
     * current choice.
     */
    private String countyIdPicked = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broker_loc_set);

        // A missing intent leaves bizId at 0, which selects the new-entry branch at the end of
        // onCreate.
        final Intent intent = getIntent();
        if (intent != null) {
            bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        // 国家
        bizCountryInpView = (EditText) findViewById(R.id.bizCountryInp);
        // Made unfocusable so a tap reaches activityListener instead of starting text entry; the
        // province, city and county inputs get the same treatment below.
        bizCountryInpView.setFocusable(false);
        bizCountryInpView.setFocusableInTouchMode(false);
        // The country branch of activityListener passes this tag as the list type to
        // parseLocsData.
        bizCountryInpView.setTag("country");
        bizCountryInpView.setOnClickListener(activityListener);
        // 国家下拉按钮
        bizCountryInpPickerView = (ImageView) findViewById(R.id.bizCountryInpPicker);
        bizCountryInpPickerView.setTag("country");
        bizCountryInpPickerView.setOnClickListener(activityListener);
        // 省份
        bizProvInpView = (EditText) findViewById(R.id.bizProvInp);
        bizProvInpView.setFocusable(false);
        bizProvInpView.setFocusableInTouchMode(false);
        bizProvInpView.setTag("prov");
        bizProvInpView.setOnClickListener(activityListener);
        // A tap on the wrapper or on the input both fetch provinces for the current countryId.
        bizProvWrapperView = (LinearLayout) findViewById(R.id.bizProvWrapper);
        bizProvWrapperView.setTag("prov");
        bizProvWrapperView.setOnClickListener(activityListener);
        // 省份下拉按钮
        bizProvInpPickerView = (ImageView) findViewById(R.id.bizProvInpPicker);
        bizProvInpPickerView.setTag("prov");
        bizProvInpPickerView.setOnClickListener(activityListener);
        // 城市
        bizCityInpView = (EditText) findViewById(R.id.bizCityInp);
        bizCityInpView.setFocusable(false);
        bizCityInpView.setFocusableInTouchMode(false);
        bizCityInpView.setTag("city");
        bizCityInpView.setOnClickListener(activityListener);
        bizCityWrapperView = (LinearLayout) findViewById(R.id.bizCityWrapper);
        bizCityWrapperView.setTag("city");
        bizCityWrapperView.setOnClickListener(activityListener);
        // 城市下拉按钮
        bizCityInpPickerView = (ImageView) findViewById(R.id.bizCityInpPicker);
        bizCityInpPickerView.setTag("city");
        bizCityInpPickerView.setOnClickListener(activityListener);
        // 县
        bizCountyInpView = (EditText) findViewById(R.id.bizCountyInp);
        bizCountyInpView.setFocusable(false);
        bizCountyInpView.setFocusableInTouchMode(false);
        bizCountyInpView.setTag("county");
        bizCountyInpView.setOnClickListener(activityListener);
        bizCountyWrapperView = (LinearLayout) findViewById(R.id.bizCountyWrapper);
        bizCountyWrapperView.setTag("county");
        bizCountyWrapperView.setOnClickListener(activityListener);
        // 县下拉按钮
        bizCountyInpPickerView = (ImageView) findViewById(R.id.bizCountyInpPicker);
        bizCountyInpPickerView.setTag("county");
        bizCountyInpPickerView.setOnClickListener(activityListener);
        // 具体位置
        bizLocInpView = (EditText) findViewById(R.id.bizLocInp);
        // 附近
        bizNearInpView = (EditText) findViewById(R.id.bizNearInp);
        bizNearPickerBoxView = (LinearLayout) findViewById(R.id.bizNearPickerBox);
        bizNearPickerBoxView.setOnClickListener(activityListener);

        // Receives the saved broker record fetched by PullThread. Success hands the bundle to
        // readResults. A failure whose bundle carries a LesConst.LOGGED_IN value opens
        // LoginActivity with the not-logged-in tip. Any other failure only closes the loading
        // dialog, with no toast.
        respHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Cancelled before the status is examined, so the dialog closes whatever the
                    // outcome.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }

                    int status_code = msg.what;
                    Bundle bundleResult = msg.getData();
                    if (status_code == LesConst.YES) {
                        readResults(bundleResult);
                    } else if (!Utils.isNullOrEmpty(bundleResult.getString(LesConst.LOGGED_IN))) {
                        Bundle data = new Bundle();
                        data.putString("tip", getString(R.string.not_login_tip));

                        Intent intent = new Intent(BrokerLocSetActivity.this, LoginActivity.class);
                        intent.putExtras(data);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        };

        // Country list for the first load. countryId may already hold the saved country set by
        // readResults. If not, it falls back to LesConst.DEFAULT_COUNTRY_ID as a string, and
        // parsePickedLocData gets the list together with that id to preselect.
        countryInitHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status_code = msg.what;
                    Bundle values = msg.getData();
                    if (status_code == LesConst.YES) {
                        countriesInfo = values.getString("countries");
                        if (countryId == null) {
                            countryId = "" + LesConst.DEFAULT_COUNTRY_ID;
                        }
                        parsePickedLocData("country", countriesInfo, countryId);
                    } else {
                        Toast.makeText(BrokerLocSetActivity.this,
                                getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Province list for the first load, started from onCreate or readResults. Unlike
        // provinceLocHandler it goes through parsePickedLocData, and like every handler here it
        // shows the service-unavailable toast on a failed status or on any exception.
        provInitHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status_code = msg.what;
                    Bundle values = msg.getData();
                    if (status_code == LesConst.YES) {
                        // The province to preselect comes from the loaded broker record, not from
                        // a user pick; with no record there is none to preselect.
                        String provId = bizInfoObj == null ? null : bizInfoObj.getString("prov_id");
                        provsInfo = values.getString("provinces");
                        parsePickedLocData("prov", provsInfo, provId);
                    } else {
                        Toast.makeText(BrokerLocSetActivity.this,
                                getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // City list for the first load, requested only by readResults when the saved prov_id is
        // non-zero; it preselects the saved city_id, and a missing key lands in the catch and
        // shows the toast.
        cityInitHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status_code = msg.what;
                    Bundle values = msg.getData();
                    if (status_code == LesConst.YES) {
                        String cityId = bizInfoObj.getString("city_id");
                        citiesInfo = values.getString("cities");
                        parsePickedLocData("city", citiesInfo, cityId);
                    } else {
                        Toast.makeText(BrokerLocSetActivity.this,
                                getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // County list for the first load, requested only when the saved city_id is non-zero; the
        // saved county_id is preselected.
        countyInitHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status_code = msg.what;
                    Bundle values = msg.getData();
                    if (status_code == LesConst.YES) {
                        String countyId = bizInfoObj.getString("county_id");
                        countiesInfo = values.getString("counties");
                        parsePickedLocData("county", countiesInfo, countyId);
                    } else {
                        Toast.makeText(BrokerLocSetActivity.this,
                                getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Province list fetched on a province tap; each reply replaces provsInfo.
        provinceLocHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status_code = msg.what;
                    Bundle values = msg.getData();
                    if (status_code == LesConst.YES) {
                        provsInfo = values.getString("provinces");
                        // provIdPicked marks the current choice in the freshly fetched list.
                        // City and county are cleared only when a province is picked from it.
                        parseLocsData("prov", provsInfo, provIdPicked);
                    } else {
                        Toast.makeText(BrokerLocSetActivity.this,
                                getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // City list fetched on a city tap for the current provId; the reply replaces citiesInfo
        // and cityIdPicked marks the current choice.
        cityLocHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status_code = msg.what;
                    Bundle values = msg.getData();
                    if (status_code == LesConst.YES) {
                        citiesInfo = values.getString("cities");
                        parseLocsData("city", citiesInfo, cityIdPicked);
                    } else {
                        Toast.makeText(BrokerLocSetActivity.this,
                                getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // County list fetched on a county tap for the current cityId; the reply replaces
        // countiesInfo and countyIdPicked marks the current choice.
        countyLocHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status_code = msg.what;
                    Bundle values = msg.getData();
                    if (status_code == LesConst.YES) {
                        countiesInfo = values.getString("counties");
                        parseLocsData("county", countiesInfo, countyIdPicked);
                    } else {
                        Toast.makeText(BrokerLocSetActivity.this,
                                getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Neighborhoods for the chosen city and county. Any non-empty AppConst.RESULT_LIST string
        // opens the popup, so an empty JSON array "[]" opens a popup with no rows, while an empty
        // or missing string only shows the no-nearby-data toast.
        neighborsHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status_code = msg.what;
                    Bundle values = msg.getData();
                    if (status_code == LesConst.YES) {
                        String neighborsInfo = values.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(neighborsInfo)) {
                            popupNeighborsDialog(neighborsInfo);
                        } else {
                            Toast.makeText(BrokerLocSetActivity.this,
                                    getResources().getString(R.string.NO_NEARBY_DATA), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(BrokerLocSetActivity.this,
                                getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Result of saveLoc. Success opens BrokerAccountActivity with the same biz_id as a string
        // and finishes this activity, so back does not return here. Failure keeps the screen and
        // its entries for another try.
        saveHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    int status_code = msg.what;
                    Bundle bundle = msg.getData();
                    if (status_code == LesConst.YES) {
                        Bundle data = new Bundle();
                        data.putString("biz_id", "" + bizId);

                        Intent intent = new Intent(BrokerLocSetActivity.this, BrokerAccountActivity.class);
                        intent.putExtras(data);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(BrokerLocSetActivity.this,
                                getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // With a broker id, the saved record is fetched first and readResults starts the list
        // loads. Otherwise only countries and provinces, with no country, are loaded, and the city
        // and county lists wait for a tap.
        if (bizId != 0) {
            Thread pullDataThread = new PullThread();
            pullDataThread.start();

            // Closed by respHandler when the record reply arrives.
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
            loadingDialog.show();
        } else {
            initCountries();
            initProvinces(null);
        }
    }

    /**
     * Fetches the broker record off the UI thread and hands the Message to respHandler. It is sent
     * even if pullData caught an error, in which case the Message keeps its defaults.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message message = new Message();
            pullData(message);
            respHandler.sendMessage(message);
        }
    }
    /**
     * 获取
     *
     * @param msg
     */
    private void pullData(Message msg) {
        try {
            MyBrokerWS ws = new MyBrokerWS();
            // The record is requested by bizId, and MsgWrapper.wrap fills msg from the response;
            // respHandler reads its what and data.
            String respJsonStr = ws.request(context, bizId);
            MsgWrapper.wrap(respJsonStr, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the AppConst.BIZ_INFO JSON and starts the first list loads, one worker thread each,
     * so their replies may arrive in any order. It then fills the address input, and fills the
     * neighbor input with the saved names as text and the saved ids as tag.
     */
    private void readResults(Bundle bundleResult) {
        String bizInfo = bundleResult.getString(AppConst.BIZ_INFO);
        // A reply without a record leaves the form empty and starts no list loads.
        if (bizInfo == null) {
            return;
        }
        try {
            bizInfoObj = new JSONObject(bizInfo);

            initCountries();
            String countryId = bizInfoObj.getString("country_id");
            // A country id of 0 means none was saved, so provinces are requested without a
            // country. A saved country becomes the current one.
            if (Utils.toLongValue(countryId) == 0) {
                initProvinces(null);
            } else {
                this.countryId = countryId;
                initProvinces(countryId);
            }

            // Cities are requested only for a saved province whose id converts to a non-zero
            // number; the same rule for the city decides whether counties are requested below.
            String provId = bizInfoObj.getString("prov_id");
            if (Utils.toLongValue(provId) != 0) {
                initCities(provId);
            }

            String cityId = bizInfoObj.getString("city_id");
            if (Utils.toLongValue(cityId) != 0) {
                initCounties(cityId);
            }

            String location = bizInfoObj.getString("address");
            bizLocInpView.setText(location);

            // saveLoc reads the tag, not the text, so an untouched record resends the same
            // neighbor ids.
            String neighborIds = bizInfoObj.getString("neighborhood_ids");
            String neighbors = bizInfoObj.getString("neighborhoods");
            bizNearInpView.setText(neighbors);
            bizNearInpView.setTag(neighborIds);
        } catch (Exception e) {
            // JSONObject.getString throws on a missing key, so fields after it stay unfilled,
            // while list loads already started keep running.
            Toast.makeText(this, "数据加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the country list for countryInitHandler. Failures are only printed, so no toast
     * appears and countriesInfo stays null, which makes a later country tap show
     * NO_COUNTRIES_FOUND.
     */
    private void initCountries() {
        new Thread() {
            @Override
            public void run() {
                try {
                    GlobalCountriesWS ws = new GlobalCountriesWS();
                    String respJsonStr = ws.request(context);
                    Message message = new Message();
                    MsgWrapper.wrap(respJsonStr, message);
                    countryInitHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same request as pullProvinces, but answered by provInitHandler, which preselects the saved
     * province; countryId may be null.
     */
    private void initProvinces(final String countryId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    GlobalProvincesWS ws = new GlobalProvincesWS();
                    String respJsonStr = ws.request(context, countryId);
                    Message message = new Message();
                    MsgWrapper.wrap(respJsonStr, message);
                    provInitHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The province id is converted to a number for the city service, while the county service
     * takes the city id as a string.
     */
    private void initCities(final String provId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    GlobalCitiesWS ws = new GlobalCitiesWS();
                    String respJsonStr = ws.request(context, Utils.toLongValue(provId));
                    Message message = new Message();
                    MsgWrapper.wrap(respJsonStr, message);
                    cityInitHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Answered by countyInitHandler; only started from readResults with a non-zero saved city id.
     */
    private void initCounties(final String cityId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    GlobalCountiesWS ws = new GlobalCountiesWS();
                    String respJsonStr = ws.request(context, cityId);
                    Message message = new Message();
                    MsgWrapper.wrap(respJsonStr, message);
                    countyInitHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs on every province tap; the reply goes to provinceLocHandler. countryId may still be
     * null if no country has been set yet.
     */
    private void pullProvinces(final String countryId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    GlobalProvincesWS ws = new GlobalProvincesWS();
                    String respJsonStr = ws.request(context, countryId);
                    Message message = new Message();
                    MsgWrapper.wrap(respJsonStr, message);
                    provinceLocHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs on a city tap with the current provId, which may be null when no province has been
     * chosen; it is converted to a number before the request.
     */
    private void pullCities(final String provId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    GlobalCitiesWS ws = new GlobalCitiesWS();
                    String respJsonStr = ws.request(context, Utils.toLongValue(provId));
                    Message message = new Message();
                    MsgWrapper.wrap(respJsonStr, message);
                    cityLocHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs on a county tap with the current cityId; the reply goes to countyLocHandler.
     */
    private void pullCounties(final String cityId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    GlobalCountiesWS ws = new GlobalCountiesWS();
                    String respJsonStr = ws.request(context, cityId);
                    Message message = new Message();
                    MsgWrapper.wrap(respJsonStr, message);
                    countyLocHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Requests neighborhoods for cityId and countyId with the fixed arguments 0L and
     * LesConst.TOP_100. countyId may be null, because the listener checks only the province and
     * the city.
     */
    private void pullNeighbors(final String cityId, final String countyId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    GlobalNeighborsWS ws = new GlobalNeighborsWS();
                    String respJsonStr = ws.request(context, cityId, countyId, 0L, LesConst.TOP_100);
                    Message message = new Message();
                    MsgWrapper.wrap(respJsonStr, message);
                    neighborsHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds a new popup on each call, with one row per neighbor in the JSON array. Each row is
     * tagged with its JSONObject so the optItem branch of activityListener can read its id and
     * name. A parse error stops adding rows, but the popup still opens with the rows already
     * added.
     */
    private void popupNeighborsDialog(String neighborsInfo) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.rows_popup_box, null);
        neighborsBoxDialogView = new ActivityBase.TransparentDialog(context, dialogView);

        TextView popupTitleView = (TextView) neighborsBoxDialogView.findViewById(R.id.popupTitle);
        popupTitleView.setText(getResources().getString(R.string.nearby));

        LinearLayout closePopupInnerWrapperView = (LinearLayout) neighborsBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
        // Handled by the closePopupInnerWrapper branch of activityListener, which cancels the
        // popup.
        closePopupInnerWrapperView.setOnClickListener(activityListener);

        if (!Utils.isNullOrEmpty(neighborsInfo)) {
            LinearLayout rowsBoxView = (LinearLayout) neighborsBoxDialogView.findViewById(R.id.rowsBox);
            rowsBoxView.removeAllViews();

            try {
                JSONArray infoArray = new JSONArray(neighborsInfo);
                for (int i = 0; i < infoArray.length(); i++) {
                    JSONObject neighbor = infoArray.getJSONObject(i);

                    String name = neighbor.getString("name");

                    LinearLayout optItemView = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
                    optItemView.setOnClickListener(activityListener);
                    optItemView.setTag(neighbor);

                    TextView infoView = (TextView) optItemView.findViewById(R.id.optTxt);
                    infoView.setText(name);

                    // Inserting at index i after i rows keeps the array order.
                    rowsBoxView.addView(optItemView, i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        neighborsBoxDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        neighborsBoxDialogView.show();
    }

    /**
     * Replaces any saved neighbors with this single one: the name for display and the id in the
     * tag that saveLoc sends.
     */
    private void addNeighbor(String neighborId, String neighborName) {
        bizNearInpView.setText(neighborName);
        bizNearInpView.setTag(neighborId);
    }

    /**
     * Checks country, province and city in that order and stops at the first missing one with a
     * toast; the county is optional. Values come from the inherited id fields, not the *Picked
     * copies. The request runs on a worker thread, and the progress dialog shown after it starts
     * is closed by saveHandler.
     */
    private void saveLoc() {
        if (Utils.isNullOrEmpty(countryId)) {
            Toast.makeText(this, getResources().getString(R.string.PLEASE_SELECT_COUNTRY),
                    Toast.LENGTH_SHORT).show();
            bizCountryInpView.requestFocus();
            return;
        }

        if (Utils.isNullOrEmpty(provId)) {
            Toast.makeText(this, getResources().getString(R.string.PLEASE_SELECT_PROVINCE),
                    Toast.LENGTH_SHORT).show();
            bizProvInpView.requestFocus();
            return;
        }

        if (Utils.isNullOrEmpty(cityId)) {
            Toast.makeText(this, getResources().getString(R.string.PLEASE_SELECT_CITY),
                    Toast.LENGTH_SHORT).show();
            bizCityInpView.requestFocus();
            return;
        }

        String location = bizLocInpView.getText().toString().trim();
        // The tag holds ids from the saved record or from addNeighbor. With no tag the value is
        // "", which is also what clearAddressData leaves.
        String neighbor = Utils.toStringValue(bizNearInpView.getTag(), "");

        final Map<String, String> params = new HashMap<String, String>();
        params.put("biz_id", "" + bizId);
        params.put("country_id", countryId);
        params.put("prov_id", provId);
        params.put("city_id", cityId);
        // countyId may be null here, since the county is not checked above; HashMap stores the
        // null value.
        params.put("county_id", countyId);
        params.put("address1", location);
        params.put("neighbor", neighbor);

        new Thread() {
            @Override
            public void run() {
                // prepare() gives this worker thread a Looper, so code run here may create
                // Handlers or Toasts. The looper is quit before loop(), so the thread ends after
                // the result is sent.
                Looper.prepare();

                Message message = new Message();
                pushData(message, params);
                // Sent even when pushData caught an error, so saveHandler still runs and closes
                // the progress dialog.
                saveHandler.sendMessage(message);

                Looper.myLooper().quit();
                Looper.loop();
            }
        }.start();

        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        progressDialog.show();
    }

    /**
     * 提交数据
     *
     * @param msg
     */
    private void pushData(Message msg, final Map<String, String> params) {
        try {
            SaveBrokerLocWS ws = new SaveBrokerLocWS();
            // Posts the parameter map; on an exception msg is left as it was created, and
            // saveHandler handles whatever status that carries.
            String respJsonStr = ws.request(context, params);

            MsgWrapper.wrap(respJsonStr, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面交互响应
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the view id. Country uses the cached countriesInfo without a request,
            // while province, city and county fetch their list again on each tap.
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.saveBtn == view.getId()) {
                saveLoc();
            } else if (R.id.bizCountryInp == view.getId() || R.id.bizCountryInpPicker == view.getId()) {
                // The "country" tag set in onCreate names the list type for parseLocsData.
                String tag = (String) view.getTag();
                if (Utils.isNullOrEmpty(countriesInfo)) {
                    Toast.makeText(BrokerLocSetActivity.this,
                            getResources().getString(R.string.NO_COUNTRIES_FOUND), Toast.LENGTH_SHORT).show();
                    bizCountryInpView.requestFocus();
                    return;
                } else {
                    parseLocsData(tag, countriesInfo, countryId);
                }
            } else if (R.id.bizProvWrapper == view.getId() || R.id.bizProvInp == view.getId()) {
                pullProvinces(countryId);
            } else if (R.id.bizCityWrapper == view.getId() || R.id.bizCityInp == view.getId()) {
                pullCities(provId);
            } else if (R.id.bizCountyWrapper == view.getId() || R.id.bizCountyInp == view.getId()) {
                pullCounties(cityId);
            } else if (R.id.bizNearPickerBox == view.getId()) {
                // Neighborhoods require a province and a city; the county is optional and is
                // passed as is.
                if (Utils.isNullOrEmpty(provId)) {
                    Toast.makeText(BrokerLocSetActivity.this, getResources().getString(R.string.PLEASE_SELECT_PROVINCE),
                        Toast.LENGTH_SHORT).show();
                    bizProvInpView.requestFocus();
                    return;
                }
                if (Utils.isNullOrEmpty(cityId)) {
                    Toast.makeText(BrokerLocSetActivity.this, getResources().getString(R.string.PLEASE_SELECT_CITY),
                            Toast.LENGTH_SHORT).show();
                    bizCityInpView.requestFocus();
                    return;
                }
                pullNeighbors(cityId, countyId);
            } else if (R.id.optItem == view.getId()) {
                try {
                    JSONObject neighbor = (JSONObject) view.getTag();
                    String id = neighbor.getString("id");
                    String name = neighbor.getString("name");
                    addNeighbor(id, name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cancelled outside the try, so the popup closes even when the row's data could
                // not be read.
                neighborsBoxDialogView.cancel();
            } else if (R.id.closePopupInnerWrapper == view.getId()) {
                neighborsBoxDialogView.cancel();
            }
        }
    };

    /**
     * 设置国家
     */
    @Override
    protected void setCountryData() {
        // Base-class hook, not called from this class's own code; it shows the inherited
        // countryName and records countryId as the picked country.
        bizCountryInpView.setText(countryName);
        countryIdPicked = countryId;
    }

    /**
     * 设置省(份)
     */
    @Override
    protected void setProvinceData() {
        // Shows the inherited provName and records provId as picked, so the next province refetch
        // marks it as the current choice.
        bizProvInpView.setText(provName);
        provIdPicked = provId;
    }

    /**
     * 清除省(份)
     */
    @Override
    protected void clearProvinceData() {
        // Empties the province input and forgets the picked id; the inherited provId itself is not
        // touched here.
        bizProvInpView.setText("");
        provIdPicked = null;
    }

    /**
     * 设置城市
     */
    @Override
    protected void setCityData() {
        // Shows the inherited cityName and records cityId as picked for the next city refetch.
        bizCityInpView.setText(cityName);
        cityIdPicked = cityId;
    }

    /**
     * 清除城市
     */
    @Override
    protected void clearCityData() {
        // Empties the city input and forgets the picked city id.
        bizCityInpView.setText("");
        cityIdPicked = null;
    }

    /**
     * 设置县
     */
    @Override
    protected void setCountyData() {
        // Shows the inherited countyName and records countyId as picked for the next county
        // refetch.
        bizCountyInpView.setText(countyName);
        countyIdPicked = countyId;
    }

    /**
     * 清除县
     */
    @Override
    protected void clearCountyData() {
        // Empties the county input and forgets the picked county id.
        bizCountyInpView.setText("");
        countyIdPicked = null;
    }

    /**
     * 清除详细地址（包括附近）
     */
    @Override
    protected void clearAddressData() {
        // Clears the address and the neighbor. The tag is set to "" so saveLoc sends an empty
        // neighbor instead of earlier ids.
        bizLocInpView.setText("");
        bizNearInpView.setTag("");
        bizNearInpView.setText("");
    }

}
