/*
 * Shows the signed-in user's favourite photos one page at a time and lets them open or remove each
 * one. onCreate wires the views and handlers, then starts a PullThread; its pullData call fetches
 * the page at start and hands the wrapped reply to respHandler on the UI thread. The prev and next
 * buttons move start and call pageRequest, which fetches the same way but replies to pagerHandler.
 * Removal stores the tapped row's tag in favToDel, asks for confirmation, and delFav's thread
 * reports to favHandler, which drops the matching row. The start, resultCount and userInfo fields
 * are shared between these steps.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.PhotoFavListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.PhotoActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.profile.MyPhotoFavsWS;
import com.xyz.together.webservice.endpoint.profile.RemovePhotoFavWS;

import java.util.List;

public class MyPhotoFavsActivity extends ActivityBase {
 
	private ImageView backBtnView;
    private TextView pageTitleView;
    private ScrollView scrollBoxView;
    private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private LinearLayout resultListBoxView;
    private LinearLayout resultsPagerBoxView;
    private Button prevBtnView;
    private Button nextBtnView;
    
    /**
     * Built on the first removal request and then reused, so later requests only rebind its
     * buttons.
     */
    private CommonDialog delComfirmDialogView;

    private Handler respHandler;
    private Handler pagerHandler;
    private Handler favHandler;
    private final Context context=this;

	/**
	 * Offset of the first row on the current page; pullData sends it with every request, and the
	 * paging buttons move it in steps of pageSize.
	 */
	private int start = 0;
	/**
	 * Total number of favourites as last reported by the server; it drives the pager layout and
	 * the bounds of start.
	 */
	private int resultCount = 0;

    /**
     * Tag of the row awaiting confirmation; set when a remove button is tapped and used when the
     * dialog is confirmed.
     */
    private String favToDel = null;
    /**
     * Read from the first response only and passed to each adapter that listResults builds.
     */
    private String userInfo = null;
    /**
     * Static, so the screen width is measured once and shared by every instance of this screen.
     */
    private static int windowWidth;
    private PhotoFavListAdapter adapter = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_photo_favs);
        backBtnView = (ImageView)this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        pageTitleView = (TextView)this.findViewById(R.id.pageTitle);
        pageTitleView.setOnClickListener(activityListener);
        scrollBoxView = (ScrollView)this.findViewById(R.id.scrollBox);
        dataLoadingBoxView = (LinearLayout)this.findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
        resultsPagerBoxView = (LinearLayout)findViewById(R.id.resultsPagerBox);
        prevBtnView = (Button)this.findViewById(R.id.prevBtn);
        prevBtnView.setOnClickListener(activityListener);
        nextBtnView = (Button)this.findViewById(R.id.nextBtn);
        nextBtnView.setOnClickListener(activityListener);

        // Handles the first load. A success with an empty list shows the empty text and hides
        // refresh, because refreshing would fetch the same empty list. A failure shows the
        // connection text and keeps refresh visible.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int success = msg.what;
                    Bundle data = msg.getData();
                    if (success==LesConst.YES) {
                        // Falls back to 0 when the count is missing or not a number, which leaves
                        // the pager hidden.
                        resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT), 0);
                        userInfo = data.getString("user");
                        String results = data.getString(AppConst.RESULT_LIST);
                        if (Utils.isNullOrEmpty(results)) {
                            loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                        } else {
                            listResults(results);
                        }
                        parseResultsPager(data);
                    } else {
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };
        // Started before pagerHandler and favHandler are assigned; respHandler, which this thread
        // uses, is already set.
        Thread thread = new PullThread();
        thread.start();

        // Handles page changes. A failure first checks for a login flag, then for a request error
        // and then for a service error, and toasts only the first one present.
        pagerHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int success = msg.what;
                    Bundle data = msg.getData();
                    if (success==LesConst.YES) {
                        readResults(data);
                        parseResultsPager(data);
                    } else {
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow("会话已过期，请重新登录");
                        } else {
                            String requestError = data.getString(LesConst.ERROR_404);
                            if (!Utils.isNullOrEmpty(requestError)) {
                                Toast.makeText(MyPhotoFavsActivity.this, requestError, Toast.LENGTH_SHORT).show();
                            } else {
                                String serviceError = data.getString(LesConst.ERROR_500);
                                if (!Utils.isNullOrEmpty(serviceError)) {
                                    Toast.makeText(MyPhotoFavsActivity.this, serviceError, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the reply to delFav. On success it removes each row whose tag equals the
        // returned photo_url, then shows the empty text if no rows remain.
        favHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int success = msg.what;
                    Bundle data = msg.getData();
                    if (success==LesConst.YES) {
                        String photoUrl = data.getString("photo_url");
                        if (Utils.isNullOrEmpty(photoUrl)) {
                            Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.DATA_EMPTY), Toast.LENGTH_SHORT).show();
                        }
                        int childCount = resultListBoxView.getChildCount();
                        for (int i=0; i<childCount; i++) {
                            View view = resultListBoxView.getChildAt(i);
                            // Rows without a tag are skipped, so only rows that carry a photo URL
                            // can match.
                            if (null!=view && null!=view.getTag() && view.getTag().toString().equals(photoUrl)) {
                                resultListBoxView.removeViewAt(i);
                            }
                        }
                        if (resultListBoxView.getChildCount()==0) {
                            loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * One listener shared by the screen buttons, the rows the adapter builds and the confirm
     * dialog. It dispatches on the clicked view's id, and for rows it reads the photo URL from the
     * view's tag.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View widget) {
            if (R.id.backBtn==widget.getId()) {
                back();
            } else if (R.id.favPhoto==widget.getId()) {
                String photoUrl = widget.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("photo_url", photoUrl);
                Intent intent = new Intent(MyPhotoFavsActivity.this, PhotoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.removeFavItem==widget.getId()) {
                // The login check happens before the dialog opens, so a signed-out user never
                // reaches delFav.
                if (AppConst.userState.isLoggedIn()) {
                    favToDel = widget.getTag().toString();
                    popupComfirmDialog();
                } else {
                    popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
                }
            } else if (R.id.delCancel==widget.getId()) {
                delComfirmDialogView.cancel();
            } else if (R.id.delConfirm==widget.getId()) {
                // Closes the dialog before the request starts; favToDel still holds the tag from
                // the tap that opened it.
                delComfirmDialogView.cancel();
                delFav(favToDel);
            } else if (R.id.prevBtn==widget.getId()) {
                // Clamped at 0. For example, with pageSize 10, start 20 becomes 10 and start 5
                // becomes 0, which also hides prev.
                start = Math.max(start-pageSize, 0);
                if (start==0) {
                    prevBtnView.setVisibility(View.GONE);
                }
                if (start+pageSize<=resultCount) {
                    nextBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();
            } else if (R.id.nextBtn==widget.getId()) {
                // Clamped at resultCount. For example, with pageSize 10 and resultCount 15, start
                // 10 becomes 15, which is not below resultCount, so next is hidden.
                start = Math.min(start+pageSize, resultCount);
                if (start>=resultCount) {
                    nextBtnView.setVisibility(View.GONE);
                }
                if (start>=pageSize) {
                    prevBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();
            } else if (R.id.refreshBtn==widget.getId()) {
                // Refresh opens a fresh copy of this screen instead of calling pageRequest.
                Intent intent = new Intent(MyPhotoFavsActivity.this, MyPhotoFavsActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Runs on a worker thread and only fills msg. If the request or wrapping throws, msg is posted
     * unchanged, and the handler's check against LesConst.YES decides how that is shown.
     */
    private void pullData(Message msg) {
        try {
            MyPhotoFavsWS rq = new MyPhotoFavsWS();
            String response = rq.request(context, start, LesConst.DEFAULT_LIST_SIZE);
            MsgWrapper.wrap(response, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by page changes: it replaces the current rows, and a missing list (null, not empty)
     * shows the "no more favourites" text.
     */
    private void readResults(Bundle data) {
        // Unlike the first load, this call passes no default value.
        resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
        resultListBoxView.removeAllViews();
        String rs = data.getString(AppConst.RESULT_LIST);
        if (rs!=null) {
            listResults(rs);
        } else {
            loadFailedTextView.setText("没有收藏或找不到更多收藏");
            loadFailedBoxView.setVisibility(View.VISIBLE);
            refreshBtnView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three pager layouts from resultCount and pageSize. If the count is more than
     * one page but less than two, one full-width button links to the other page. If the count is
     * two pages or more, prev and next appear as needed and share the width. Otherwise the pager
     * is hidden.
     */
    private void parseResultsPager(Bundle data) {
        if (windowWidth==0) {
            windowWidth = Utils.getWindowWidth(MyPhotoFavsActivity.this);
        }
        // Example: with pageSize 10 and resultCount 15, at start 0 only next shows, labelled with
        // the 5 remaining rows; elsewhere only prev shows.
        if (pageSize<resultCount && resultCount<pageSize*2) {
            resultsPagerBoxView.setVisibility(View.VISIBLE);
            if (start==0) {
                prevBtnView.setVisibility(View.GONE);
                nextBtnView.setText("下"+(resultCount-pageSize)+"条");
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setWidth(windowWidth);
            } else {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setWidth(windowWidth);
                prevBtnView.setText("上"+pageSize+"条");
                nextBtnView.setVisibility(View.GONE);
            }
        } else if (resultCount>=pageSize*2) {
            resultsPagerBoxView.setVisibility(View.VISIBLE);
            boolean showPrevBtn, showNextBtn;
            if (start==0) {
                prevBtnView.setVisibility(View.GONE);
                showPrevBtn = false;
            } else {
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setText("上"+pageSize+"条");
                showPrevBtn = true;
            }
            // Next is hidden once the current page reaches the end of resultCount.
            if (start+pageSize>=resultCount) {
                nextBtnView.setVisibility(View.GONE);
                showNextBtn = false;
            } else {
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setText("下"+pageSize+"条");
                showNextBtn = true;
            }
            // Only the visible buttons are resized; a hidden button keeps its old width.
            if (showPrevBtn && showNextBtn) {
                prevBtnView.setWidth(windowWidth/2);
                nextBtnView.setWidth(windowWidth/2);
            } else if (showPrevBtn) {
                prevBtnView.setWidth(windowWidth);
            } else if (showNextBtn) {
                nextBtnView.setWidth(windowWidth);
            }
        } else {
            resultsPagerBoxView.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the reply on LesConst.PAIR_SP into one string per favourite. The adapter turns those
     * strings into views that use activityListener, and the views are appended in order.
     */
    private void listResults(String rs) {
        resultListBoxView.setVisibility(View.VISIBLE);
        loadFailedBoxView.setVisibility(View.GONE);
        String[] favItemInfos = rs.split(LesConst.PAIR_SP);
        adapter = new PhotoFavListAdapter(context, activityListener, favItemInfos, userInfo);
        adapter.addViews();
        List<View> favItemViews = adapter.getItems();
        if (favItemViews!=null && favItemViews.size()>0) {
            for (int i=0; i<favItemViews.size(); i++) {
                View view = favItemViews.get(i);
                resultListBoxView.addView(view, i);
            }
        }
        // Posted rather than called directly, so the scroll to the top happens after the new rows
        // are laid out.
        scrollBoxView.post(new Runnable() {
            @Override
            public void run() {
                scrollBoxView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Runs only while start is at most resultCount. It shows the loading box and clears the list
     * first, so old rows never stay on screen beside the loader.
     */
    public void pageRequest() {
        if (start<= resultCount) {
            dataLoadingBoxView.setVisibility(View.VISIBLE);
            resultListBoxView.removeAllViews();
            Thread thread = new Thread() {
                @Override 
                public void run() {
                    Message msg = new Message();
                    pullData(msg);
                    pagerHandler.sendMessage(msg);
                }
            };
            thread.start();
        }
    }

    /**
     * The request runs on a new thread and its result always goes to favHandler. The catch covers
     * only creating and starting the thread, not errors inside run.
     */
    public void delFav(String favItemInfo) {
        try {
            Thread thread = new Thread() {
                public void run() {
                    RemovePhotoFavWS rq = new RemovePhotoFavWS();
                    String response = rq.request(context, favItemInfo);
                    Message msg = new Message();
                    MsgWrapper.wrap(response, msg);
                    favHandler.sendMessage(msg);
                }
            };
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new layout is inflated on every call but is used only when the dialog is first created.
     * The title and button listeners are set again each time, so every show has them bound.
     */
    private void popupComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogContent = inflater.inflate(R.layout.confirm_del, null);
        if (delComfirmDialogView==null) {
           delComfirmDialogView = new CommonDialog(context, dialogContent);
        }
        TextView pageTitleView = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
        pageTitleView.setText(getResources().getString(R.string.remove_fav_confirm));
        TextView cancelBtnView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
        cancelBtnView.setOnClickListener(activityListener);
        TextView okBtnView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
        okBtnView.setOnClickListener(activityListener);
        delComfirmDialogView.show();
    }

    /**
     * Used only for the first load; its result goes to respHandler, which also records userInfo.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }
}
