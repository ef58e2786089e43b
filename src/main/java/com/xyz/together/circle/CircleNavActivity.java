/*
 * Shows a grid of circles loaded from the web service's circle list, optionally filtered by a
 * keyword taken from the "key" intent extra. onCreate binds the views and click listeners, then
 * starts PullThread, which calls pullData for the first page and sends the filled Message to
 * respHandler. respHandler hides the loading box, shows the membership notice and the empty or
 * failure boxes as needed, and passes the JSON text to initAdapter to fill the grid. Search and
 * refresh never reload in place: each starts a new instance of this activity carrying the keyword.
 */
package com.xyz.together.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.ListCircleAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.profile.OpenMembershipActivity;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleNavActivity extends ActivityBase {
    private final Context context = this;

    private ImageView backBtnView;
    private LinearLayout searchBtnBoxView;
    private EditText searchInpView;
    private LinearLayout membershipNoticeBoxView;
    private GridView appCirclesBoxView;
    private LinearLayout loadFailedBoxView;
    private LinearLayout resultsEmptyBoxView;
    private ImageView refreshBtnView;
    private LinearLayout dataLoadingBoxView;
    private TextView loadFailedTextView;
    private Handler respHandler;
    private Handler profileRespHandler;
    private ListCircleAdapter adapter;
    private int visibleLastIndex = 0;
    private int visibleItemCount; // 当前窗口可见项总数
    private boolean hasMore = true;// 数据加载完全的判断标识符
    private boolean loading = false;// 正在加载中的判断标识符
    private int userNameVerified = 0;
    /**
     * Search term. onCreate sets it from the "key" extra, pullData sends it as the keyword
     * parameter, and the search and refresh buttons overwrite it with the input box text before
     * relaunching.
     */
    private String keyword;
    private TextView membershipBtnView;
    CommonDialog joinMembershipComfirmDialogView;
    private TextView addTuiView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_nav);

        Intent intent = getIntent();
        if (intent != null) {
            String intentString = intent.getStringExtra("key");
            keyword = Utils.toStringValue(intentString, null);
        }

        // buttons
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);

        searchInpView = (EditText) findViewById(R.id.searchInp);
        // Prefills the search box so a screen started by a search shows the term it is filtering
        // on.
        if (keyword != null) {
            searchInpView.setText(keyword);
        }

        addTuiView = (TextView) findViewById(R.id.addTui);
        addTuiView.setOnClickListener(activityListener);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);// data loading box
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        membershipNoticeBoxView = (LinearLayout) findViewById(R.id.membershipNoticeBox);
        membershipBtnView = (TextView) findViewById(R.id.membershipBtn);
        membershipBtnView.setOnClickListener(activityListener);

        appCirclesBoxView = (GridView) findViewById(R.id.appCirclesBox);
        resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);

        // Handles the Message that PullThread fills. The loading box is hidden first, so it
        // disappears on success, on failure and when an exception is thrown here.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int status = msg.what;
                    Bundle data = msg.getData();
                    if (status == LesConst.YES) {
                        int isMember = Utils.toIntValue(data.getString("is_profile_member"), 0);
                        // Only a member flag of 0 reveals the membership notice; any other value
                        // leaves the box as the layout defines it.
                        if (isMember == 0) {
                            membershipNoticeBoxView.setVisibility(View.VISIBLE);
                        }
                        String resultContent = data.getString(AppConst.RESULT_LIST);
                        // An empty result shows the empty box. initAdapter returns early for the
                        // same input, so the grid keeps its layout visibility.
                        if (Utils.isNullOrEmpty(resultContent)) {
                            resultsEmptyBoxView.setVisibility(View.VISIBLE);
                        }
                        initAdapter(resultContent);
                    }
                    else {
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception ex) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // The request runs on a separate thread. Only the first page, start index 0, is requested,
        // since PullThread is the only caller of pullData.
        Thread pullThread = new PullThread();
        pullThread.start();
    }

    /**
     * Builds the request parameters: s is the start offset and l the page size. For the first page
     * this gives s="0" and l=DEFAULT_LIST_SIZE. MsgWrapper.wrap copies the service response into
     * the given message. On an exception the stack trace is printed and the message is left as the
     * caller created it.
     */
    private void pullData(Message message, int newIndex) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("s", "" + newIndex);
            params.put("l", "" + LesConst.DEFAULT_LIST_SIZE);
            // A null or empty keyword is left out entirely, so the service receives no filter.
            if (!Utils.isNullOrEmpty(keyword)) {
                params.put("keyword", keyword);
            }
            RequestWS ws = new RequestWS();
            MsgWrapper.wrap(ws.request(context, params, LesConst.WEB_SERVICE_ROOT + "/circle/list"), message);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            // The message is sent even when pullData failed, so the handler still runs and hides
            // the loading box.
            respHandler.sendMessage(msg);
        }
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View buttonView) {
            if (R.id.backBtn == buttonView.getId()) {
                back();
            }
            else if (R.id.searchBtnBox == buttonView.getId()) {
                // Empty input does nothing. Otherwise a new instance of this activity is started
                // with the term, and this screen is not finished.
                keyword = searchInpView.getText().toString();
                if (!Utils.isNullOrEmpty(keyword)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("key", keyword);
                    Intent intent = new Intent(CircleNavActivity.this, CircleNavActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
            else if (R.id.addTui == buttonView.getId()) {
                // Adding requires a logged-in user; otherwise the login popup from ActivityBase is
                // shown instead.
                if (AppConst.userState.isLoggedIn()) {
                    Intent addIntent = new Intent(CircleNavActivity.this, AddProductActivity.class);
                    startActivity(addIntent);
                }
                else {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.membershipBtn == buttonView.getId()) {
                // The membership screen is reached only when logged in, in the same way as the add
                // button.
                if (AppConst.userState.isLoggedIn()) {
                    Intent updateIntent = new Intent(CircleNavActivity.this, OpenMembershipActivity.class);
                    startActivity(updateIntent);
                }
                else {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.refreshBtn == buttonView.getId()) {
                // Unlike search, refresh relaunches even with empty input. In that case no "key"
                // extra is put, so the new screen loads the unfiltered list.
                Bundle bundle = new Bundle();
                keyword = searchInpView.getText().toString();
                if (!Utils.isNullOrEmpty(keyword)) {
                    bundle.putString("key", keyword);
                }
                Intent intent = new Intent(CircleNavActivity.this, CircleNavActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    private void popupJoinCircleComfirmDialog() {
        LayoutInflater factory = LayoutInflater.from(context);
        final View dialogView = factory.inflate(R.layout.confirm_dialog_cc, null);

        if (joinMembershipComfirmDialogView == null) {
            joinMembershipComfirmDialogView = new CommonDialog(context, dialogView);
        }

        TextView dialogTipText = (TextView) joinMembershipComfirmDialogView.findViewById(R.id.tipText);
        dialogTipText.setText(getResources().getString(R.string.members_only_notice));

        TextView cancelBtn = (TextView) joinMembershipComfirmDialogView.findViewById(R.id.actCancel);
        cancelBtn.setText(getResources().getString(R.string.forget_it));
        // cancel
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                joinMembershipComfirmDialogView.cancel();
                CircleNavActivity.this.finish();
            }
        });

        TextView confirmBtn = (TextView) joinMembershipComfirmDialogView.findViewById(R.id.actConfirm);
        confirmBtn.setText(getResources().getString(R.string.join_us_now));
        // confirm
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                joinMembershipComfirmDialogView.cancel();
                Intent intent = new Intent(CircleNavActivity.this, OpenMembershipActivity.class);
                startActivity(intent);
                CircleNavActivity.this.finish();
            }
        });
        // display the dialog
        joinMembershipComfirmDialogView.show();
    }

    // tag format: "<circleId>,<circleType>,<circleName>"
    private AdapterView.OnItemClickListener circleItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String tag = view.getTag().toString();
            String[] tagArr = tag.split(",");
            String circleId = tagArr[0];
            long circleType = Utils.toLongValue(tagArr[1], 0);
            String circleName = tagArr[2];
            if (circleType == 0) {
                Bundle bundle = new Bundle();
                bundle.putString("circle_id", circleId + "");
                bundle.putString("circle_name", circleName);
                Intent intent = new Intent(CircleNavActivity.this,
                        com.xyz.together.globalcircle.CircleListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putString("circle_id", circleId);
                Intent intent = new Intent(CircleNavActivity.this, com.xyz.together.globalcircle.CircleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    // initial the circle list
    private void initAdapter(String resultJason) {
        // Null or empty input leaves the grid untouched; the handler has already shown the empty
        // box for this case.
        if (Utils.isNullOrEmpty(resultJason)) {
            return;
        }
        try {
            // Declared final so the item click listener below can read the same parsed array that
            // feeds the adapter.
            final JSONArray circleArr = new JSONArray(resultJason);
            adapter = new ListCircleAdapter(context, circleArr);
            appCirclesBoxView.setAdapter(adapter);
            appCirclesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // The clicked position is used directly as the index into circleArr. If
                        // reading that element fails, the stack trace is printed and nothing
                        // opens.
                        JSONObject circle = circleArr.getJSONObject(i);
                        // Concatenating with "" turns the id into a string whatever its JSON type,
                        // so a numeric 42 becomes "42".
                        String circleId = circle.get("id") + "";
                        Bundle bundle = new Bundle();
                        // Every '#' in the id is replaced with ',' before it is passed on, so
                        // "12#3" is sent as "12,3".
                        bundle.putString("circle_id", (circleId.replace("#", ",")));
                        Intent intent = new Intent(CircleNavActivity.this,
                                com.xyz.together.globalcircle.CircleActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // The grid becomes visible only after its adapter is set. A parse failure skips this
            // step, and the empty catch below leaves no failure message on screen.
            appCirclesBoxView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            // do nothing
        }
    }
}
