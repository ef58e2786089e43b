/*
 * A feedback form where the user picks a category tab, and for two categories also a subtype,
 * writes a description and submits it to the web service. Tab and subtype clicks store the tapped
 * view's tag in itemType or itemSubtype and recolour the buttons. The "order" tab also shows a
 * field that, when tapped, fetches the user's bought orders on a worker thread and lists them in a
 * popup that sets orderId. Both network calls run on plain threads and return their results
 * through ordersHandler and postHandler, which onCreate creates. submitData validates the form,
 * then either posts directly or first asks for confirmation when an order feedback has no order
 * picked.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFeedbackActivity extends ActivityBase {

    private ImageView backBtnView;
    private TextView saveBtnView;

    private TextView ordersTabView;
    private TextView guranteeTabView;
    private TextView demandsTabView;
    private TextView bugReportTabView;
    private TextView othersTabView;
    private LinearLayout orderPicksBoxView;
    private TextView orderQueryBtnView;
    private TextView orderTuikuanBtnView;
    private LinearLayout guranteePicksBoxView;
    private TextView guranteeItemBtnView;
    private TextView guranteeSellerBtnView;
    private EditText pickAnOrderView;
    private EditText feedbackDescView;

    /**
     * Tag of the selected category tab; it stays null until a tab is tapped, and submitData
     * rejects that.
     */
    private String itemType;
    /**
     * Tag of the selected second-level button; it is cleared whenever a different tab is chosen,
     * so a subtype from one category is never sent with another.
     */
    private String itemSubtype;
    /**
     * Id of the order picked from the popup list; it stays null until a row is tapped and is
     * passed as the highlighted id each time the list is reopened.
     */
    private String orderId;
    private String orderInfoSet;

    private Handler postHandler;
    private Handler ordersHandler;

    /**
     * Both dialogs are built on first use and reused afterwards.
     */
    private CommonDialog popupOrderListDialogView;
    private CommonDialog emptyComfirmDialogView;

    private final Context context = this;

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(R.id.backBtn == v.getId()) {
                back();
            } else if(R.id.ordersTab == v.getId()
                || R.id.guranteeTab == v.getId()
                || R.id.demandsTab == v.getId()
                || R.id.bugReportTab == v.getId()
                || R.id.othersTab == v.getId()) {
                // Only a change of tab resets the subtype; tapping the already selected tab keeps
                // the current subtype and its red highlight. A tab without a tag always resets.
                if (v.getTag() == null || !v.getTag().equals(itemType)) {
                    itemSubtype = null;
                    orderQueryBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
                    orderTuikuanBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
                    guranteeItemBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
                    guranteeSellerBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
                }
                // The tab's tag becomes the category; for example, tapping a tab tagged "order"
                // sets itemType to "order", and the branch below then shows the order pickers.
                itemType = (String)v.getTag();

                // All tabs are greyed first so that only the tapped one ends up highlighted.
                ordersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                guranteeTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                demandsTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                bugReportTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                othersTabView.setTextColor(getResources().getColor(R.color.dark_grey));

                ((TextView)v).setTextColor(getResources().getColor(R.color.app_color));

                // Only "order" and "gurantee" have second-level choices; any other tag hides both
                // picker boxes and the order field.
                if ("order".equals(itemType)) {
                    orderPicksBoxView.setVisibility(View.VISIBLE);
                    pickAnOrderView.setVisibility(View.VISIBLE);
                    guranteePicksBoxView.setVisibility(View.GONE);
                } else if ("gurantee".equals(itemType)) {
                    orderPicksBoxView.setVisibility(View.GONE);
                    pickAnOrderView.setVisibility(View.GONE);
                    guranteePicksBoxView.setVisibility(View.VISIBLE);
                } else {
                    orderPicksBoxView.setVisibility(View.GONE);
                    pickAnOrderView.setVisibility(View.GONE);
                    guranteePicksBoxView.setVisibility(View.GONE);
                }
            } else if(R.id.orderQueryBtn == v.getId() || R.id.orderTuikuanBtn == v.getId()) {
                // Picking a subtype keeps itemSubtype until the user switches to another tab, which
                // clears it.
                itemSubtype = (String)v.getTag();
                // Both order subtype buttons are greyed before the tapped one turns red, so at
                // most one appears selected.
                orderQueryBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
                orderTuikuanBtnView.setTextColor(getResources().getColor(R.color.dark_grey));

                ((TextView)v).setTextColor(getResources().getColor(R.color.red));
            } else if(R.id.guranteeItemBtn == v.getId() || R.id.guranteeSellerBtn == v.getId()) {
                itemSubtype = (String)v.getTag();
                guranteeItemBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
                guranteeSellerBtnView.setTextColor(getResources().getColor(R.color.dark_grey));

                ((TextView)v).setTextColor(getResources().getColor(R.color.red));
            } else if(R.id.pickAnOrder == v.getId()) {
                // The order field acts as a button here: tapping it starts the order fetch instead
                // of just focusing the field.
                pullOrders();
            } else if(R.id.saveBtn == v.getId()) {
                submitData();
            }
        }
    };


    /**
     * Performs the request on a new thread and sends the wrapped result to ordersHandler, which
     * passes it to parseOrdersData together with the current orderId.
     */
    private void pullOrders() {
        new Thread() {
            public void run()
            {
                try {
                    Map<String, String> valuePairs = new HashMap<String, String>();

                    // Asks for the first page: start offset "0" and a limit of pageSize orders.
                    valuePairs.put("s", "0");
                    valuePairs.put("l", String.valueOf(pageSize));

                    String request_url = LesConst.WEB_SERVICE_ROOT + "/profile/orders/bought";
                    RequestWS webService = new RequestWS();
                    String requestResult = webService.request(context, valuePairs, request_url);

                    Message msg = new Message();
                    MsgWrapper.wrap(requestResult, msg);

                    ordersHandler.sendMessage(msg);
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds one row per order in the JSON array and shows the dialog; pickedOrderId decides which
     * row is drawn as selected.
     */
    private void parseOrdersData(String jsonStr, final String pickedOrderId) {
        // An empty response shows a toast and no dialog.
        if (Utils.isNullOrEmpty(jsonStr)) {
            Toast.makeText(AddFeedbackActivity.this, "没有可选择的数据，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }

        LayoutInflater li = LayoutInflater.from(context);
        View confirmInnerView = li.inflate(R.layout.popup_list_box, null);

        // The dialog is built from the first inflated layout; on later calls the existing dialog's
        // views are looked up and refilled.
        if (popupOrderListDialogView == null) {
            popupOrderListDialogView = new CommonDialog(context, confirmInnerView);
        }

        TextView popupTitle = (TextView) popupOrderListDialogView.findViewById(R.id.popupTitle);
        popupTitle.setText(getResources().getString(R.string.pick_orders));

        LinearLayout closePopupBtnWrapper = (LinearLayout) popupOrderListDialogView.findViewById(R.id.closePopupInnerWrapper);
        closePopupBtnWrapper.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                popupOrderListDialogView.cancel();
            }

        });

        LinearLayout popupListWrapper = (LinearLayout) popupOrderListDialogView.findViewById(R.id.popupList);
        // Clearing the list first stops rows from an earlier opening from piling up when the
        // reused dialog is filled again.
        popupListWrapper.removeAllViews();

        if (Utils.isNullOrEmpty(jsonStr)) {
            popupOrderListDialogView.show();
            return;
        }

        try {
            JSONArray myJsonArray = null;

            // A malformed string leaves myJsonArray null, so no rows are built and no dialog is
            // shown.
            try {
                myJsonArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An empty array also shows no dialog, because show() is only reached inside this
            // branch.
            if (myJsonArray != null && myJsonArray.length() > 0) {
                for (int i = 0; i < myJsonArray.length(); i++) {
                    // Each row has its own try, so an object missing a field such as "order_no" is
                    // skipped while the remaining orders are still listed.
                    try {
                        JSONObject obj = (JSONObject)myJsonArray.get(i);

                        final String orderId = Utils.toStringValue(obj.getString("id"), "");
                        final String orderNo = Utils.toStringValue(obj.getString("order_no"), "");
                        final String totalAmount = Utils.toStringValue(obj.getString("total_amount"), "");
                        final String statusText = Utils.toStringValue(obj.getString("status_text"), "");
                        final String addTime = Utils.toStringValue(obj.getString("add_time"), "");

                        // The label joins the order number, the currency string plus amount, and
                        // the add time with slashes; for example, order N1 with amount 30 and time
                        // T gives "N1/" + money_rmb + "30/T".
                        final String orderText = orderNo + "/" + getString(R.string.money_rmb) + totalAmount + "/" + addTime;

                        View oneListItemView = li.inflate(R.layout.list_item_box, null);

                        // The JSON object is kept on the row so the click handler can read the id
                        // back from the tapped view.
                        oneListItemView.setTag(obj);
                        oneListItemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                try {
                                    JSONObject obj = (JSONObject)arg0.getTag();

                                    // Stores the picked id on the activity field, not the final
                                    // local of the same name, so submitData and later list
                                    // openings see it.
                                    AddFeedbackActivity.this.orderId = Utils.toStringValue(obj.getString("id"), null);

                                    setOrdersData(orderText);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                popupOrderListDialogView.cancel();
                            }
                        });

                        TextView itemNameView = (TextView) oneListItemView.findViewById(R.id.optTxt);
                        itemNameView.setText(orderText);

                        ImageView actIconView = (ImageView) oneListItemView.findViewById(R.id.goTo);

                        // Compares against the id picked earlier; before any pick, pickedOrderId
                        // is null, equals returns false, and every row is drawn unpicked.
                        if (orderId.equals(pickedOrderId)) {
                            itemNameView.setTextColor(getResources().getColor(R.color.red));
                            actIconView.setImageResource(R.drawable.yespicked);
                        } else {
                            itemNameView.setTextColor(getResources().getColor(R.color.dark_grey));
                            actIconView.setImageResource(R.drawable.nopicked);
                        }

                        popupListWrapper.addView(oneListItemView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                popupOrderListDialogView.show();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void setOrdersData(String orderText) {
        pickAnOrderView.setText(orderText);
    }

	/**
	 * Looks up every tab and button and wires it to activityListener; the tags the listener reads
	 * as category and subtype come from the layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_feedback);

        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        saveBtnView = (TextView) this.findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        ordersTabView = (TextView) this.findViewById(R.id.ordersTab);
        ordersTabView.setOnClickListener(activityListener);

        guranteeTabView = (TextView) this.findViewById(R.id.guranteeTab);
        guranteeTabView.setOnClickListener(activityListener);

        demandsTabView = (TextView) this.findViewById(R.id.demandsTab);
        demandsTabView.setOnClickListener(activityListener);

        bugReportTabView = (TextView) this.findViewById(R.id.bugReportTab);
        bugReportTabView.setOnClickListener(activityListener);

        othersTabView = (TextView) this.findViewById(R.id.othersTab);
        othersTabView.setOnClickListener(activityListener);

        orderPicksBoxView = (LinearLayout) this.findViewById(R.id.orderPicksBox);
        orderQueryBtnView = (TextView) this.findViewById(R.id.orderQueryBtn);
        orderQueryBtnView.setOnClickListener(activityListener);

        orderTuikuanBtnView = (TextView) this.findViewById(R.id.orderTuikuanBtn);
        orderTuikuanBtnView.setOnClickListener(activityListener);

        guranteePicksBoxView = (LinearLayout) this.findViewById(R.id.guranteePicksBox);
        guranteeItemBtnView = (TextView) this.findViewById(R.id.guranteeItemBtn);
        guranteeItemBtnView.setOnClickListener(activityListener);

        guranteeSellerBtnView = (TextView) this.findViewById(R.id.guranteeSellerBtn);
        guranteeSellerBtnView.setOnClickListener(activityListener);

        pickAnOrderView = (EditText) this.findViewById(R.id.pickAnOrder);
        pickAnOrderView.setOnClickListener(activityListener);

        feedbackDescView = (EditText) this.findViewById(R.id.feedbackDesc);

        ordersHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    int RESULT = msg.what;
                    Bundle b = msg.getData();

                    // On success the list stored under AppConst.RESULT_LIST is parsed with the
                    // current orderId, so an earlier pick shows as selected.
                    if (RESULT == LesConst.YES) {
                        String returnedMsg = b.getString(AppConst.RESULT_LIST);
                        parseOrdersData(returnedMsg, orderId);
                    } else {
                        Toast.makeText(AddFeedbackActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                } catch ( Exception e ) {
                    Toast.makeText(AddFeedbackActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    int RESULT = msg.what;
                    Bundle b = msg.getData();

                    // A successful post shows a toast and leaves the screen; otherwise the text
                    // under LesConst.SUBMIT is shown and the form stays filled for another try.
                    if (RESULT == LesConst.YES) {
                        Toast.makeText(AddFeedbackActivity.this, getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
                        back();
                    } else {
                        String resultText = b.getString(LesConst.SUBMIT);
                        Toast.makeText(AddFeedbackActivity.this, resultText, Toast.LENGTH_SHORT).show();
                    }
                } catch ( Exception e ) {
                    Toast.makeText(AddFeedbackActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Checks run in order and stop at the first failure: category chosen, subtype chosen for
     * "order" or "gurantee", description non-empty, then description at most 2000 characters.
     */
    private void submitData() {
        if (Utils.isNullOrEmpty(itemType)) {
            Toast.makeText(AddFeedbackActivity.this, getString(R.string.pick_work_from_type), Toast.LENGTH_SHORT).show();
            return;
        }

        if ("order".equals(itemType) || "gurantee".equals(itemType)) {
            if (Utils.isNullOrEmpty(itemSubtype)) {
                Toast.makeText(AddFeedbackActivity.this, "请选择二级分类", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The text is trimmed, so a description of only whitespace counts as empty.
        final String tmpDesc = feedbackDescView.getText().toString().trim();

        if (Utils.isNullOrEmpty(tmpDesc)) {
            Toast.makeText(AddFeedbackActivity.this, getString(R.string.feedback_detail_empty), Toast.LENGTH_SHORT).show();
            feedbackDescView.requestFocus();
            return;
        }

        // A description of exactly 2000 characters passes; 2001 is refused.
        if (tmpDesc.length() > 2000) {
            Toast.makeText(AddFeedbackActivity.this, getString(R.string.feedback_detail_overflow), Toast.LENGTH_SHORT).show();
            feedbackDescView.requestFocus();
            return;
        }

        // Only the order category carries an order id; an order feedback with none picked needs
        // confirmation first. Other categories pass an empty id, which postData then leaves out of
        // the request.
        if ("order".equals(itemType)) {
            if (Utils.isNullOrEmpty(orderId)) {
                popuEmptyComfirmDialog(orderId, tmpDesc);
            } else {
                postData(orderId, tmpDesc);
            }
        } else {
            postData("", tmpDesc);
        }
    }

    /**
     * Listeners are set again on each call, so confirming posts the orderId and text from the most
     * recent call even though the dialog is reused.
     */
    private void popuEmptyComfirmDialog(final String orderId, final String tmpDesc) {
        LayoutInflater li = LayoutInflater.from(context);
        View confirmInnerView = li.inflate(R.layout.confirm_dialog_cc, null);

        if (emptyComfirmDialogView == null) {
            emptyComfirmDialogView = new CommonDialog(context, confirmInnerView);
        }

        TextView textTip = (TextView) emptyComfirmDialogView.findViewById(R.id.tipText);
        textTip.setText(getResources().getString(R.string.empty_order_notice));

        TextView actCancel = (TextView) emptyComfirmDialogView.findViewById(R.id.actCancel);
        actCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                emptyComfirmDialogView.cancel();
            }
        });

        TextView actConfirm = (TextView) emptyComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closes the dialog before posting, so it is not left open during the request.
                emptyComfirmDialogView.cancel();
                postData(orderId, tmpDesc);
            }
        });

        emptyComfirmDialogView.show();
    }

    /**
     * Shows a posting toast, then sends the form on a new thread; item_type, item_subtype and
     * order_id are added only when non-empty, while detail is always sent.
     */
    private void postData(final String orderId, final String tmpDesc) {
        Toast.makeText(AddFeedbackActivity.this, getResources().getString(R.string.DATA_POSTING), Toast.LENGTH_SHORT).show();

        new Thread() {
            public void run()
            {
                Map<String, String> valuePairs = new HashMap<String, String>();

                // itemType and itemSubtype are read from the activity fields when the thread runs,
                // not when postData is called.
                if (!Utils.isNullOrEmpty(itemType)) {
                    valuePairs.put("item_type", itemType);
                }
                if (!Utils.isNullOrEmpty(itemSubtype)) {
                    valuePairs.put("item_subtype", itemSubtype);
                }
                if (!Utils.isNullOrEmpty(orderId)) {
                    valuePairs.put("order_id", orderId);
                }
                valuePairs.put("detail", tmpDesc);

                String request_url = LesConst.WEB_SERVICE_ROOT + "/profile/addworksheet";
                RequestWS webService = new RequestWS();
                String requestResult = webService.request(context, valuePairs, request_url);

                Message msg = new Message();
                MsgWrapper.wrap(requestResult, msg);

                // postHandler shows the outcome and, on success, closes the screen.
                postHandler.sendMessage(msg);
            }
        }.start();
    }

}
