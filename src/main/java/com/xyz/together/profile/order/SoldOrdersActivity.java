/*
 * Shows the seller's sold orders in a paged list filtered by status tabs, and lets the seller
 * change an order's status or save its delivery company and tracking number. onCreate wires the
 * tabs, the list footer and four Handlers; background threads call the web service and post the
 * wrapped result to one of those Handlers, which then updates the shared adapter, the paging
 * fields and the dialogs. The first page comes from PullThread through respHandler, and later
 * pages come from loadMore through moreResultsHandler, which appends to the adapter's JSON array.
 * Status changes run confirmManageOrder, then manageOrder, then manageOrderHandler; delivery info
 * runs the delivery dialog, then udpOrder, then addOrderDeliveryHandler. onResume applies a change
 * another screen stored in the static orderIdUpd and orderUpd values.
 */
package com.xyz.together.profile.order;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonOrdersAdapter;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.base.ListActivityBase;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.v2profile.AddOrderDeliveryInfoWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list's scroll listener itself, so onScroll and onScrollStateChanged drive the
 * loading of further pages when the footer row comes into view.
 */
public class SoldOrdersActivity extends ListActivityBase implements AbsListView.OnScrollListener {
    private final Context context = SoldOrdersActivity.this;
    /**
     * Status filter sent as the "status" request parameter; it comes from the "filter_type" extra
     * or from the tag of the tab last tapped, and an empty value marks the all-orders tab as
     * selected.
     */
    private String filterType;
    private Handler respHandler;
    private LinearLayout resultListLoadingBoxView;
    private LinearLayout resultListBoxView;
    private LinearLayout noResultsFoundBoxView;
    private JsonOrdersAdapter adapter;
    private ListView listViewView;
    private TextView allOrdersTabView;
    private TextView unpayOrdersTabView;
    private TextView predeliverOrdersTabView;
    private TextView deliveringOrdersTabView;
    private TextView finishedOrdersTabView;
    private TextView cancelledOrdersTabView;
    private ImageView refreshBtnView;
    private Button manageBtnView;
    private Handler moreResultsHandler;
    /**
     * Total result count reported with the first page; loadMore stops once the start offset
     * reaches it.
     */
    private int itemCount = 0;
    /**
     * Reset to true with every first page and cleared when a later page returns fewer rows than
     * LesConst.TOP_15.
     */
    private boolean hasMore = true;
    /**
     * Set before a page request starts and cleared when it finishes or is refused, so a second
     * idle scroll event cannot start a duplicate request.
     */
    private boolean loading = false;
    /**
     * Adapter position of the last visible row, footer included, as recorded by onScroll.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    private View loadMoreView;
    private TextView oldVersionLinkView;
    private ImageView backBtnView;
    private Handler manageOrderHandler;
    private CommonDialog confirmManageOrderDialogView;
    private Handler addOrderDeliveryHandler;
    /**
     * Shared by manageOrder and udpOrder; each call replaces it, and the matching handler cancels
     * it when the response arrives.
     */
    public Dialog loadingDialog;
    private TransparentDialog manageOrderDeliveryDialogView;
    /**
     * Last delivery company and tracking number saved in this activity; the delivery dialog is
     * prefilled from them the next time it opens.
     */
    private String orderDeliveryCompany = "";
    private String orderDeliveryNo = "";
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    /**
     * Shown after a tab tap and cancelled by respHandler when that tab's first page arrives.
     */
    public Dialog loadingTabDialog;
    private EditText deliveryCompanyInpView;
    private TransparentDialog deliveryCompaniesBoxDialogView;
    private CommonDialog sellerNoticeDialogView;

    /**
     * Opens the order detail screen for the tapped row, passing the order id as the "order_id"
     * extra.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The id is read from the item JSON held in the row's ObjectHolder tag; a row
                // whose tag is not such a holder throws here, and the catch below stops the tap
                // from crashing.
                String orderId = "" + ((ObjectHolder) (view.getTag())).itemObj.get("id");

                Bundle bundle = new Bundle();
                bundle.putString("order_id", orderId);

                Intent intent = new Intent(SoldOrdersActivity.this, OrderToActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows the seller notice dialog; the dialog is built only on the first call, so the view
     * inflated on later calls is discarded.
     */
    private void popupNoticeDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.seller_notice_dialog, null);
        if (sellerNoticeDialogView == null)
        {
            sellerNoticeDialogView = new CommonDialog(context, view);

            TextView confirmDialogBtnView = (TextView) view.findViewById(R.id.confirmDialogBtn);
            confirmDialogBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sellerNoticeDialogView.dismiss();
                    // Saving LesConst.YES to this file when the notice is confirmed records that
                    // it has been acknowledged.
                    Utils.saveFile("seller_notice.together.ini", "" + LesConst.YES);
                }
            });
        }

        sellerNoticeDialogView.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sold_orders);

        // A filter given by the launching intent decides both the first request and which tab
        // starts highlighted.
        Intent intentIn = getIntent();
        if (intentIn != null) {
            filterType = intentIn.getStringExtra("filter_type");
            filterType = Utils.toStringValue(filterType, null);
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        oldVersionLinkView = (TextView) findViewById(R.id.oldVersionLink);
        oldVersionLinkView.setOnClickListener(activityListener);

        resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);

        manageBtnView = (Button) findViewById(R.id.manageBtn);
        manageBtnView.setOnClickListener(activityListener);

        allOrdersTabView = (TextView)findViewById(R.id.allOrdersTab);
        allOrdersTabView.setOnClickListener(activityListener);
        // Each tab is highlighted (bold, app color, bottom border) only if its tag equals
        // filterType, so the XML tags must match the status values the service expects.
        if (Utils.isNullOrEmpty(filterType)) {
            allOrdersTabView.setTypeface(allOrdersTabView.getTypeface(), Typeface.BOLD);
            allOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            allOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        unpayOrdersTabView = (TextView)findViewById(R.id.unpayOrdersTab);
        unpayOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(unpayOrdersTabView.getTag()).equals(filterType)) {
            unpayOrdersTabView.setTypeface(unpayOrdersTabView.getTypeface(), Typeface.BOLD);
            unpayOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            unpayOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        predeliverOrdersTabView = (TextView)findViewById(R.id.predeliverOrdersTab);
        predeliverOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(predeliverOrdersTabView.getTag()).equals(filterType)) {
            predeliverOrdersTabView.setTypeface(predeliverOrdersTabView.getTypeface(), Typeface.BOLD);
            predeliverOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            predeliverOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        deliveringOrdersTabView = (TextView)findViewById(R.id.deliveringOrdersTab);
        deliveringOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(deliveringOrdersTabView.getTag()).equals(filterType)) {
            deliveringOrdersTabView.setTypeface(deliveringOrdersTabView.getTypeface(), Typeface.BOLD);
            deliveringOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            deliveringOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        finishedOrdersTabView = (TextView)findViewById(R.id.finishedOrdersTab);
        finishedOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(finishedOrdersTabView.getTag()).equals(filterType)) {
            finishedOrdersTabView.setTypeface(finishedOrdersTabView.getTypeface(), Typeface.BOLD);
            finishedOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            finishedOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        cancelledOrdersTabView = (TextView)findViewById(R.id.cancelledOrdersTab);
        cancelledOrdersTabView.setOnClickListener(activityListener);
        if (Utils.toStringValue(cancelledOrdersTabView.getTag()).equals(filterType)) {
            cancelledOrdersTabView.setTypeface(cancelledOrdersTabView.getTypeface(), Typeface.BOLD);
            cancelledOrdersTabView.setTextColor(getResources().getColor(R.color.app_color));
            cancelledOrdersTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        listViewView = getListView();

        // The load-more footer has its animation started once here; later only its visibility
        // changes, shown by loadMore and hidden by moreResultsHandler.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(scaleAnimation);

        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);

        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);

        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

        // For the last login name, sets the key name + ORDER_CHECK to YES in the shared user-state
        // object; if there is no saved name or no state object, nothing is recorded.
        String lastLoginName = Utils.readFile("last_login.together.ini");
        if (!Utils.isNullOrEmpty(lastLoginName)) {
            final JSONObject stateObj = AppConst.userState.getStatsObj();
            if (stateObj != null) {
                try {
                    stateObj.put(lastLoginName + AppConst.ORDER_CHECK, LesConst.YES);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Receives the first page for the current filter, from onCreate or a tab tap, and either
        // rebuilds the list or shows the failure box.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                resultListLoadingBoxView.setVisibility(View.GONE);

                if (loadingTabDialog != null) {
                    loadingTabDialog.cancel();
                }

                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    // A failure shows the connection message only when the response carries no
                    // LOGGED_IN value; when it does carry one, this handler shows nothing.
                    if (flag == LesConst.YES) {
                        readInitialResults(bundle);
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (Utils.isNullOrEmpty(loggedIn)) {
                            loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the page, such as malformed JSON inside
                    // readInitialResults, replaces the list with the data-not-loaded message.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Receives a later page; it clears the footer and the loading flag first, so the next
        // scroll to the bottom can request again even if this page failed.
        moreResultsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;

                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        listMoreResults(bundle);
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        // A non-empty LOGGED_IN value on failure opens the login window; otherwise
                        // the server's 500 message is shown if present, or else the connection
                        // message.
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                        } else {
                            String message500 = bundle.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(message500)) {
                                Toast.makeText(SoldOrdersActivity.this, message500, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Nothing is requested when the user is not logged in, so the list boxes stay as the
        // layout defines them.
        if (AppConst.userState.isLoggedIn()) {
            PullThread thread = new PullThread();
            thread.start();
        }

        // On success, applies the status returned by the server to the matching loaded row, so the
        // list updates without reloading.
        manageOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Cancelled before the try so the saving dialog closes whatever the outcome.
                loadingDialog.cancel();

                try {
                    int flag = msg.what;
                    final Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        String orderId = bundle.getString("order_id");
                        String newStatus = bundle.getString("new_status");
                        // When the response has no status text, the row's status_text is set to an
                        // empty string.
                        String newStatusText = bundle.containsKey("new_status_text") ? bundle.getString("new_status_text") : "";

                        updateOrderStatus(orderId, newStatus, newStatusText);
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                        } else {
                            String message500 = bundle.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(message500)) {
                                Toast.makeText(SoldOrdersActivity.this, message500, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // On success, only the delivery dialog is closed and a saved toast is shown; loaded rows
        // are not changed.
        addOrderDeliveryHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        manageOrderDeliveryDialogView.cancel();
                        Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                        } else {
                            String message500 = bundle.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(message500)) {
                                Toast.makeText(SoldOrdersActivity.this, message500, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Fetches the first page (offset 0) for the current filterType and posts the result to
     * respHandler.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * Requests one page of sold orders starting at the given offset and fills msg through
     * MsgWrapper; if filterType is null, "" + filterType sends the text "null". Exceptions are
     * only printed, so callers still post msg as it stands.
     */
    private void pullData(Message msg, int start) {
        try {
            Map<String, String> paramPairs = new HashMap<String, String>();
            paramPairs.put("status", "" + filterType);
            paramPairs.put("s", "" + start);
            paramPairs.put("l", "" + LesConst.TOP_15);

            RequestWS requestWS = new RequestWS();
            String resultString = requestWS.request(context, paramPairs, LesConst.WEB_SERVICE_ROOT + "/profile/orders/sold");

            MsgWrapper.wrap(resultString, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with a first page: the old adapter is emptied, the counters are reset from
     * the response, and a new adapter is built from the JSON list.
     */
    private void readInitialResults(Bundle bundle) {
        loadFailedBoxView.setVisibility(View.GONE);
        resultListBoxView.setVisibility(View.VISIBLE);

        if (adapter != null) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
        }

        String countStr = bundle.getString(AppConst.RESULT_COUNT);
        // itemCount is the server's total, not the length of this page; for example, a total of 40
        // lets loadMore keep requesting until the start offset reaches 40.
        itemCount = Utils.toIntValue(countStr);
        hasMore = true;
        if (itemCount == 0) {
            noResultsFoundBoxView.setVisibility(View.VISIBLE);
        } else {
            noResultsFoundBoxView.setVisibility(View.GONE);
        }

        String resultList = bundle.getString(AppConst.RESULT_LIST);
        // With an empty result list no new adapter is built, so the emptied old adapter, or none
        // at all, stays in place.
        if (!Utils.isNullOrEmpty(resultList)) {
            resultListBoxView.setVisibility(View.VISIBLE);

            initAdapter(resultList);
            setListAdapter(adapter);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a fresh adapter over the parsed array and hands it the activity click listener, so
     * row buttons report back to activityListener; if parsing fails, the exception is swallowed
     * and the previous adapter stays.
     */
    private void initAdapter(String unreadData) {
        try {
            if (!Utils.isNullOrEmpty(unreadData)) {
                JSONArray productArr = new JSONArray(unreadData);
                adapter = new JsonOrdersAdapter(context, R.layout.order_result_details, productArr, orderOptActivityListener);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Appends each object of the new page to the adapter's own JSONArray in order, then refreshes,
     * so positions keep matching the offsets sent to the service.
     */
    private void listMoreResults(Bundle bundle) {
        String resultContent = bundle.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(resultContent)) {
            try {
                JSONArray resultArr = new JSONArray(resultContent);
                JSONArray arr = adapter.getItemArr();
                for (int i = 0; i < resultArr.length(); i++) {
                    JSONObject obj = resultArr.getJSONObject(i);
                    arr.put(obj);
                }
                adapter.notifyDataSetChanged();

                // A short page marks the end; a page of exactly TOP_15 rows leaves hasMore set,
                // and the stop then relies on itemCount.
                if (resultArr.length() < LesConst.TOP_15) {
                    hasMore = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with firstVisibleItem 25 and 6 visible rows, visibleLastIndex is 25 + 6 - 1 =
        // 30.
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
        // Position one past the last data row is where the footer sits; with 30 loaded orders the
        // footer is at position 30.
        int lastIndex = itemsLastIndex + 1;
        // Paging starts only when scrolling stops with the footer as the last visible row and no
        // request is running; with 30 rows, visibleLastIndex 30 triggers loadMore(30).
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
            loading = true;

            loadMore(lastIndex);
        }
    }

    /**
     * The start offset equals the number of rows already loaded; a request runs only while that is
     * below the server total and the last page was full.
     */
    public void loadMore(final int start) {
        if (start < itemCount && hasMore) {
            loadMoreView.setVisibility(View.VISIBLE);

            new Thread() {
                public void run() {
                    Message msg = new Message();
                    pullData(msg, start);
                    moreResultsHandler.sendMessage(msg);
                }
            }.start();

        } else {
            // Clears the flag when no request is made, because moreResultsHandler, which normally
            // clears it, will not run.
            loading = false;
        }
    }

    /**
     * Fills the # placeholder in the are_you_confirm text with the tapped button's label and asks
     * for confirmation before manageOrder sends the change.
     */
    private void confirmManageOrder(final String orderId, final String status, String statusText) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.confirm_dialog_cc, null);
        if (confirmManageOrderDialogView == null) {
            // The dialog is created once with the first inflated view; later calls read that
            // dialog's own views, and the view inflated again above goes unused.
            confirmManageOrderDialogView = new CommonDialog(context, view);
        }

        TextView pageTitleView = (TextView) confirmManageOrderDialogView.findViewById(R.id.pageTitle);

        String text = getResources().getString(R.string.are_you_confirm);
        text = text.replace("#", statusText);
        pageTitleView.setText(text);

        TextView confirmViewView = (TextView) confirmManageOrderDialogView.findViewById(R.id.actConfirm);
        // Listeners are set again on every call so the confirm button captures the current orderId
        // and status rather than those of an earlier order.
        confirmViewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmManageOrderDialogView.dismiss();

                manageOrder(orderId, status);
            }
        });

        TextView cancelViewView = (TextView) confirmManageOrderDialogView.findViewById(R.id.actCancel);
        cancelViewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmManageOrderDialogView.dismiss();
            }
        });

        confirmManageOrderDialogView.show();
    }

    /**
     * Posts the new status for one order to the update endpoint on a background thread;
     * manageOrderHandler closes the saving dialog and applies the result.
     */
    public void manageOrder(final String orderId, final String status) {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {
            public void run() {

                Map<String, String> paramPairs = new HashMap<String, String>();
                paramPairs.put("order_id", orderId);
                paramPairs.put("order_status", status);

                RequestWS requestWS = new RequestWS();
                String resultString = requestWS.request(context, paramPairs, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

                Message msg = new Message();
                MsgWrapper.wrap(resultString, msg);
                manageOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Sends the encoded delivery JSON for one order on a background thread;
     * addOrderDeliveryHandler closes the saving dialog and reports the result.
     */
    public void udpOrder(final String orderId, final String deliveryInfo2) {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {
            public void run() {

                AddOrderDeliveryInfoWS addOrderDeliveryInfoWS = new AddOrderDeliveryInfoWS();
                String resultString = addOrderDeliveryInfoWS.request(context, orderId, deliveryInfo2);

                Message msg = new Message();
                MsgWrapper.wrap(resultString, msg);
                addOrderDeliveryHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Serves both the delivery dialog and the company picker: the input field or its picker icon
     * opens the list of companies, and a tapped row copies its tag into the input.
     */
    private OnClickListener deliveryActivityListener = new OnClickListener() {
        public void onClick(View view) {
            if (R.id.deliveryCompanyInp == view.getId() || R.id.deliveryCompanyInpPicker == view.getId()) {
                String[] deliveryCompanies = getResources().getStringArray(R.array.delivery_companies);
                popupDeliveryCompaniesDialog(deliveryCompanies);
            } else if (R.id.optItem == view.getId()) {
                // The row tag holds the company name set in popupDeliveryCompaniesDialog; storing
                // it here lets the save button accept a company even when none was saved before.
                orderDeliveryCompanyPicked = (String)view.getTag();

                // The input is looked up through the delivery dialog, which must already exist;
                // the picker is opened only from that dialog's views.
                deliveryCompanyInpView = (EditText) manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
                deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);

                deliveryCompaniesBoxDialogView.cancel();
            }
        }
    };

    /**
     * Company chosen in the picker; it takes precedence over orderDeliveryCompany when the
     * delivery info is saved.
     */
    private String orderDeliveryCompanyPicked = "";

    /**
     * Builds the picker once and on each call rebuilds its rows from the given names; a null or
     * empty array leaves the rows from the previous opening in place.
     */
    private void popupDeliveryCompaniesDialog(String[] deliveryCompanies) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rows_popup_box, null);
        if (deliveryCompaniesBoxDialogView == null) {
            deliveryCompaniesBoxDialogView = new TransparentDialog(context, view);
        }
        Window dlgwin = deliveryCompaniesBoxDialogView.getWindow();
        dlgwin.setWindowAnimations(R.style.share_animation);

        TextView popupTitleView = (TextView) deliveryCompaniesBoxDialogView.findViewById(R.id.popupTitle);
        popupTitleView.setText("选择快递公司");

        LinearLayout closePopupInnerWrapperBtnView = (LinearLayout) deliveryCompaniesBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
        closePopupInnerWrapperBtnView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                deliveryCompaniesBoxDialogView.cancel();
            }
        });

        if (deliveryCompanies != null && deliveryCompanies.length > 0) {
            LinearLayout rowsBoxView = (LinearLayout) deliveryCompaniesBoxDialogView.findViewById(R.id.rowsBox);
            // Old rows are removed before adding, so reopening the picker does not duplicate the
            // company list.
            rowsBoxView.removeAllViews();

            for (int i = 0; i < deliveryCompanies.length; i++) {
                String deliveryCompany = deliveryCompanies[i];

                LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
                rowView.setOnClickListener(deliveryActivityListener);
                rowView.setTag(deliveryCompany);

                TextView optTxtView = (TextView) rowView.findViewById(R.id.optTxt);
                optTxtView.setText(deliveryCompany);

                rowsBoxView.addView(rowView, i);
            }
        }

        deliveryCompaniesBoxDialogView.show();
    }

    @Override
    public void popupUpdateOrderDeliveryDialogView(final String orderId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.popup_edit_delivery_info_box, null);
        if (manageOrderDeliveryDialogView == null) {
            manageOrderDeliveryDialogView = new TransparentDialog(context, view);
        }
        Window dlgwin = manageOrderDeliveryDialogView.getWindow();
        dlgwin.setWindowAnimations(R.style.share_animation);

        // This local shadows the deliveryCompanyInpView field; the final local is what the save
        // listener below refocuses.
        final EditText deliveryCompanyInpView = (EditText) manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
        if (!Utils.isNullOrEmpty(orderDeliveryCompany)) {
            deliveryCompanyInpView.setText(orderDeliveryCompany);
        }
        deliveryCompanyInpView.setOnClickListener(deliveryActivityListener);

        ImageView deliveryCompanyInpPickerView = (ImageView) manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInpPicker);
        deliveryCompanyInpPickerView.setOnClickListener(deliveryActivityListener);

        final EditText value0View = (EditText) manageOrderDeliveryDialogView.findViewById(R.id.value0);
        value0View.setText(orderDeliveryNo);

        TextView closePopupBtnView = (TextView) manageOrderDeliveryDialogView.findViewById(R.id.closePopup);
        closePopupBtnView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                manageOrderDeliveryDialogView.dismiss();
            }
        });

        TextView saveBtnView = (TextView) manageOrderDeliveryDialogView.findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                String deliveryNo = value0View.getText().toString().trim();
                // The tracking number is trimmed and required; a company is required only if none
                // was saved before and none was picked, and each missing value shows a prompt and
                // stops the save.
                if (Utils.isNullOrEmpty(deliveryNo)) {
                    Toast.makeText(SoldOrdersActivity.this, "请填写运单号", Toast.LENGTH_SHORT).show();
                    return;
                } else if (Utils.isNullOrEmpty(orderDeliveryCompany) && Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
                    Toast.makeText(SoldOrdersActivity.this, "请选择快递公司", Toast.LENGTH_SHORT).show();
                    deliveryCompanyInpView.requestFocus();
                    return;
                } else {
                    orderDeliveryNo = deliveryNo;
                }

                // A picked company replaces the saved one, so the request uses the newest choice.
                if (!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
                    orderDeliveryCompany = orderDeliveryCompanyPicked;
                }

                try {
                    // The JSON maps the company name to the tracking number, for example
                    // {"company": "number"}, and is encoded with Utils.encodeUTF8 before sending.
                    final JSONObject deliveryInfo2 = new JSONObject();
                    deliveryInfo2.put(orderDeliveryCompany, orderDeliveryNo);

                    udpOrder(orderId, Utils.encodeUTF8(deliveryInfo2.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        manageOrderDeliveryDialogView.show();
    }

    @Override
    public void updateOrderStatus(String orderId, String status, String statusText) {
        try {
            JSONArray orderArr = adapter.getItemArr();
            if (orderArr != null) {
                for (int i = 0; i < orderArr.length(); i++) {
                    JSONObject obj = orderArr.getJSONObject(i);
                    if (orderId.equals(obj.getString("id"))) {
                        obj.put("status", status);
                        obj.put("status_text", statusText);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies a status change made on another screen each time this screen returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateOrderSet();
    }

    /**
     * Maps the stored action keyword to a status: transfered_certification becomes delivering,
     * guarantee and plat_fee become unpaid, and payed_certification becomes preparing; keywords
     * are compared ignoring case.
     */
    public void updateOrderSet() {
        try {
            String orderIdUpd = SoldOrdersActivity.orderIdUpd;
            String orderUpd = SoldOrdersActivity.orderUpd;

            // Before the first page arrives adapter is null, so this call throws; the catch below
            // prints the exception and the list stays unchanged.
            JSONArray orderArr = adapter.getItemArr();
            if (orderArr != null && !Utils.isNullOrEmpty(orderIdUpd) && !Utils.isNullOrEmpty(orderUpd)) {
                for (int i = 0; i < orderArr.length(); i++) {
                    JSONObject obj = orderArr.getJSONObject(i);
                    String id = obj.getString("id");
                    if (orderIdUpd.equals(id)) {
                        if ("transfered_certification".equalsIgnoreCase(orderUpd)) {
                            obj.put("status", "" + LesConst.ORDER_DELIVERING);
                            obj.put("status_text", getResources().getString(R.string.delivering));
                        } else if ("guarantee".equalsIgnoreCase(orderUpd)) {
                            obj.put("status", "" + LesConst.ORDER_UNPAY);
                            obj.put("status_text", getResources().getString(R.string.unpay));
                        } else if ("payed_certification".equalsIgnoreCase(orderUpd)) {
                            obj.put("status", "" + LesConst.ORDER_PREPARING);
                            obj.put("status_text", getResources().getString(R.string.order_action_0));
                        } else if ("plat_fee".equalsIgnoreCase(orderUpd)) {
                            obj.put("status", "" + LesConst.ORDER_UNPAY);
                            obj.put("status_text", getResources().getString(R.string.unpay));
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Handles the screen's buttons and the row buttons the adapter reports here, choosing
            // the action by view id and reading order data from the view's tag.
            if (R.id.backBtn == view.getId()) {
                back();

            } else if (R.id.allOrdersTab == view.getId()
                    || R.id.unpayOrdersTab == view.getId()
                    || R.id.predeliverOrdersTab == view.getId()
                    || R.id.deliveringOrdersTab == view.getId()
                    || R.id.finishedOrdersTab == view.getId()
                    || R.id.cancelledOrdersTab == view.getId()) {

                // All six tabs are reset to the plain style before the tapped one is highlighted,
                // so exactly one tab looks selected.
                List<TextView> tabViews = new ArrayList<TextView>(); //创建list对象
                tabViews.add(allOrdersTabView);
                tabViews.add(unpayOrdersTabView);
                tabViews.add(predeliverOrdersTabView);
                tabViews.add(deliveringOrdersTabView);
                tabViews.add(finishedOrdersTabView);
                tabViews.add(cancelledOrdersTabView);
                for (TextView tabView : tabViews) {
                    tabView.setBackgroundResource(0);
                    tabView.setTypeface(null, Typeface.NORMAL);
                    tabView.setTextColor(getResources().getColor(R.color.light_black));
                }
                view.setBackgroundResource(R.drawable.border_bottom_app_color);
                ((TextView) view).setTypeface(null, Typeface.BOLD);
                ((TextView) view).setTextColor(getResources().getColor(R.color.app_color));

                // The tab's tag becomes the new filter, and PullThread reloads from offset 0 so
                // readInitialResults replaces the list.
                filterType = (String) view.getTag();

                PullThread thread = new PullThread();
                thread.start();

                loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
                loadingTabDialog.show();

            } else if (R.id.orderDeliveredBtn == view.getId()
                    || R.id.cancelOrderBtn == view.getId()) {
                // The button's tag carries the order id; the chosen target status is sent only
                // after confirmation.
                String orderId = (String) view.getTag();

                String status = "";
                if (R.id.orderDeliveredBtn == view.getId()) {
                    status = "" + LesConst.ORDER_DELIVERING;
                } else if (R.id.cancelOrderBtn == view.getId()) {
                    status = "" + LesConst.ORDER_CANCELED;
                }

                // The button's label is the action text shown in the confirmation question.
                String statusText = ((TextView) view).getText().toString();

                confirmManageOrder(orderId, status, statusText);
            } else if (R.id.addDeliveryBtn == view.getId()) {
                String orderId = (String) view.getTag();

                popupUpdateOrderDeliveryDialogView(orderId);
            } else if (R.id.manageBtn == view.getId()) {
                final Intent intent = new Intent(SoldOrdersActivity.this, MyProductsActivity.class);
                startActivity(intent);
            } else if (R.id.refreshBtn == view.getId()) {
                // Starts a new instance of this screen without a filter_type extra, so it opens
                // with no filter and loads from the first page.
                final Intent intent = new Intent(SoldOrdersActivity.this, SoldOrdersActivity.class);
                startActivity(intent);
            } else if (R.id.listOrderItemItem == view.getId()) {
                try {
                    // The row tag is expected to be the order JSON; if the cast or goToProduct
                    // throws, the exception is printed and the tap does nothing.
                    final JSONObject order = (JSONObject) view.getTag();
                    goToProduct(order);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
