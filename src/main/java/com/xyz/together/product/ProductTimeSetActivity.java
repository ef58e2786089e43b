/*
 * Edits the start and end date and time of a product held in the shared AppConst.proEditState.
 * onCreate sets both time pickers to the current time, fills empty stored times with it, attaches
 * listeners that write each time change back into the state, and then loads stored dates and times
 * into the pickers through setTimeData. Dates are read from the pickers only when Finish is
 * tapped, in saveTimeData. After checkTime, a product without an id just goes back, leaving the
 * values in the shared state, while a product with an id is sent to the update service on a worker
 * thread whose reply reaches updateHandler, which opens CompleteProductActivity on success.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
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

/**
 * 时间设置
 */
public class ProductTimeSetActivity extends ActivityBase {
    private final Context context = this;

    private ImageView backBtnView;
    private TextView finishView; // 完成

    private DatePicker timeBeginsDateInpPickerView; // 时间起始日期输入框
    private TimePicker timeBeginsTimeInpPickerView; // 时间起始时间输入框
    private DatePicker timeEndsDateInpPickerView; // 时间截止日期输入框
    private TimePicker timeEndsTimeInpPickerView; // 时间截止时间输入框

    private Handler updateHandler;

    /**
     * The same object as AppConst.proEditState, so values written here stay visible to any code
     * reading that field after this screen closes.
     */
    private ProductEditState proEditState = AppConst.proEditState; // 商品编辑状态

    String itemType = ""; // 条目类型

    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) { // 返回
                back();
            } else if (R.id.finish == v.getId()) { // 完成
                // Dates must be copied out of the pickers first, because date changes are not
                // recorded anywhere else and updateItem reads them from the state.
                saveTimeData();

                if (checkTime()) {
                    // Without a product id nothing is sent and the values stay in proEditState;
                    // with an id the update request is made and the screen closes only after a
                    // successful reply.
                    if (Utils.isNullOrEmpty(proEditState.getProId())) {
                        back();
                    } else {
                        updateItem(); // 修改数据
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_time_set);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        finishView = (TextView) findViewById(R.id.finish);
        finishView.setOnClickListener(activityListener);

        itemType = proEditState.getItemType();

        // 时间起始日期输入框
        timeBeginsDateInpPickerView = (DatePicker) findViewById(R.id.timeBeginsDateInpPicker);
        // 获取当前系统时间，初始化时间历
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Current time, used both as the default for empty stored times and as the first position
        // of both time pickers.
        String timeStr = Utils.padZeroValue(hour) + ":" + Utils.padZeroValue(minute);

        // 格式形如 12:00
        if (Utils.isNullOrEmpty(proEditState.getTimeBeginsTime())) proEditState.setTimeBeginsTime(timeStr);
        if (Utils.isNullOrEmpty(proEditState.getTimeEndsTime())) proEditState.setTimeEndsTime(timeStr);

        // 设置起始时间
        timeBeginsTimeInpPickerView = (TimePicker) findViewById(R.id.timeBeginsTimeInpPicker);
        timeBeginsTimeInpPickerView.setIs24HourView(true);// 设置为24小时制
        // These starting values are replaced by setTimeData below whenever a stored time exists.
        timeBeginsTimeInpPickerView.setCurrentHour(hour);// 小时设为当前系统时间
        timeBeginsTimeInpPickerView.setCurrentMinute(minute);// 分钟设为当前系统时间

        timeBeginsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                // Manual zero padding, so hour 9 and minute 5 give "09:05"; each change goes
                // straight into the shared state, so times need no separate save step.
                String timeStr = (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
                proEditState.setTimeBeginsTime(timeStr);
            }
        });

        timeEndsDateInpPickerView = (DatePicker) findViewById(R.id.timeEndsDateInpPicker);
        // 设置截止时间
        timeEndsTimeInpPickerView = (TimePicker) findViewById(R.id.timeEndsTimeInpPicker);
        timeEndsTimeInpPickerView.setIs24HourView(true); // 设置为24小时制
        // 小时设为当前系统时间
        timeEndsTimeInpPickerView.setCurrentHour(hour);
        // 分钟设为当前系统时间
        timeEndsTimeInpPickerView.setCurrentMinute(minute);

        timeEndsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour,
                                      int minute) {
                String timeStr = (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
                proEditState.setTimeEndsTime(timeStr);
            }
        });

        // Runs after the empty-time defaults above, so stored values take precedence over the
        // current time in the pickers.
        setTimeData(); // 展示已输入的数据

        // Receives the reply of updateItem; on failure it only shows a toast and the screen stays
        // open, so Finish can be tapped again.
        updateHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    if (respCode == LesConst.YES) {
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
     * 展示已输入的数据
     */
    private void setTimeData() {
        String timeBeginsDate = proEditState.getTimeBeginsDate();
        String timeBeginsTime = proEditState.getTimeBeginsTime();
        String timeEndsDate = proEditState.getTimeEndsDate();
        String timeEndsTime = proEditState.getTimeEndsTime();

        // 起始时间
        if (!Utils.isNullOrEmpty(timeBeginsDate)) {
            // 2017-11-23
            String[] dateParts = timeBeginsDate.split("-");
            // The stored month is 1-based while DatePicker months are 0-based, so a stored month
            // of 11 becomes index 10; the date needs three '-' separated parts.
            timeBeginsDateInpPickerView.init(Utils.toIntValue(dateParts[0]), Utils.toIntValue(dateParts[1]) - 1, Utils.toIntValue(dateParts[2]), null);
        }
        if (!Utils.isNullOrEmpty(timeBeginsTime)) {
            // Expects HH:mm, for example "12:00" becomes hour 12 and minute 0. A value without ':'
            // throws on timeParts[1].
            String[] timeParts = timeBeginsTime.split(":");
            timeBeginsTimeInpPickerView.setCurrentHour(Utils.toIntValue(timeParts[0]));
            timeBeginsTimeInpPickerView.setCurrentMinute(Utils.toIntValue(timeParts[1]));
        }

        // 截止时间
        if (!Utils.isNullOrEmpty(timeEndsDate)) {
            String[] dateParts = timeEndsDate.split("-");
            // Same conversion as for the start date.
            timeEndsDateInpPickerView.init(Utils.toIntValue(dateParts[0]), Utils.toIntValue(dateParts[1]) - 1, Utils.toIntValue(dateParts[2]), null);
        }
        if (!Utils.isNullOrEmpty(timeEndsTime)) {
            String[] timeParts = timeEndsTime.split(":");
            timeEndsTimeInpPickerView.setCurrentHour(Utils.toIntValue(timeParts[0]));
            timeEndsTimeInpPickerView.setCurrentMinute(Utils.toIntValue(timeParts[1]));
        }
    }

    private void clearTimeData() {

    }

    /**
     * 保存时间数据
     */
    private void saveTimeData() {
        // 保存起始时间
        int year = timeBeginsDateInpPickerView.getYear();
        // getMonth is 0-based, so one is added back before formatting; a picker month index of 1
        // is stored as month 2.
        int month = timeBeginsDateInpPickerView.getMonth();
        int day = timeBeginsDateInpPickerView.getDayOfMonth();
        // 格式形如 2017-02-02
        String date = year + "-" + Utils.padZeroValue(month + 1) + "-" + Utils.padZeroValue(day);
        proEditState.setTimeBeginsDate(date);

        // 保存截止时间
        year = timeEndsDateInpPickerView.getYear();
        month = timeEndsDateInpPickerView.getMonth();
        day = timeEndsDateInpPickerView.getDayOfMonth();
        date = year + "-" + Utils.padZeroValue(month + 1) + "-" + Utils.padZeroValue(day);
        proEditState.setTimeEndsDate(date);
    }

    /**
     * 检测有效性
     * @return 是否通过检测
     */
    private boolean checkTime() {
        // 起始日期
        if (Utils.isNullOrEmpty(proEditState.getTimeBeginsDate())) {
            proEditState.setTimeBeginsDate("");
        }

        if (Utils.isNullOrEmpty(proEditState.getTimeBeginsTime())) {
            proEditState.setTimeBeginsTime("");
        }

        // 截止日期/时间
        if (Utils.isNullOrEmpty(proEditState.getTimeEndsDate())) {
            proEditState.setTimeEndsDate("");
        }

        if (Utils.isNullOrEmpty(proEditState.getTimeEndsTime())) {
            proEditState.setTimeEndsTime("");
        }

        // Always passes; the checks above only turn null values into empty strings, so updateItem
        // sends empty strings rather than null for unset values.
        return true;
    }

    /** 修改条目数据 */
    public void updateItem() {
        // Posts the product id and the four date and time values to the updtimeinfo endpoint off
        // the UI thread; the values are read from proEditState when the thread runs, not when the
        // button was tapped.
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();

                params.put("item_id", "" + proEditState.getProId());
                params.put("time_begins_date", proEditState.getTimeBeginsDate());
                params.put("time_begins_time", proEditState.getTimeBeginsTime());
                params.put("time_ends_date", proEditState.getTimeEndsDate());
                params.put("time_ends_time", proEditState.getTimeEndsTime());

                RequestWS ws = new RequestWS();
                String endpoint = LesConst.WEB_SERVICE_ROOT + "/pro/updtimeinfo";

                String responseMsgStr = ws.request(context, params, endpoint); // 请求WebService
                Message msg = new Message();
                MsgWrapper.wrap(responseMsgStr, msg);
                updateHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 去下一个页面
     */
    private void goToNextPage() {
        // Finishing removes this screen, so going back from CompleteProductActivity does not
        // return to the time editor.
        startActivity(new Intent(context, CompleteProductActivity.class));

        // 关闭当前页面
        finish();
    }
}
