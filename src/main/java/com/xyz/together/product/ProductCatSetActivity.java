/*
 * Lets the user pick a product category from a list fetched from the web service. onCreate wires
 * the views and starts a PullThread, which calls pullData off the main thread and posts the
 * wrapped response to respHandler; that handler hides the loading box and passes the result list
 * to displayResultInfo, which builds one row per category through PickCatsAdapter. Tapping a row
 * writes its id and name into the shared AppConst.proEditState. If that state has no product id
 * the screen simply goes back; otherwise updateItem sends the category to the server, and
 * updateHandler opens CompleteProductActivity on success.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.PickCatsAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatSetActivity extends ActivityBase{
    private final Context context = this;
    String pickedKey="picked";
    private LinearLayout allCatListView;
    private LinearLayout dataLoadingBoxView; //数据加载中
    private LinearLayout loadFailedBoxView; //数据加载失败
    private TextView loadFailedTextView;
    private ImageView refreshBtnView; //上传失败，或加载失败刷新按钮
    private ImageView backBtnView; //返回按钮
    private TextView saveBtnView;
    JSONArray catsJSONArray = null;

    /**
     * Refers to the object held in AppConst.proEditState when the activity is built; the click
     * handler writes through AppConst.proEditState and reads through this field, so both must name
     * the same object.
     */
    private ProductEditState proEditState = AppConst.proEditState;
    private Handler respHandler; //返回结果
    private Handler updateHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_cat_set);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        allCatListView = (LinearLayout) findViewById(R.id.allCatList);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        //获取结果并处理
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int what = msg.what;
                    Bundle __rsp_data = msg.getData();
                    // Any what other than LesConst.YES, and any exception while building the list,
                    // both end in the same service-unavailable toast.
                    if (what == LesConst.YES) {
                        String resultList = __rsp_data.getString(AppConst.RESULT_LIST);
                        //显示获取的结果
                        displayResultInfo(resultList);
                    } else {
                        Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Started only after respHandler is assigned, because PullThread.run dereferences
        // respHandler once the request returns.
        PullThread pt = new PullThread();
        pt.start();

        updateHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle __rsp_data = msg.getData();
                    if (what == LesConst.YES) {
                        Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        // On a successful save the flow moves to CompleteProductActivity and this
                        // screen finishes, so Back does not return to it.
                        Intent intent = new Intent(ProductCatSetActivity.this, CompleteProductActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };

    }

    /**
     * One listener is shared by the buttons and, through PickCatsAdapter, by every category row;
     * it dispatches on the clicked view's id.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if(R.id.catItem == v.getId()){
                // A category row's tag is expected to hold that category's JSONObject.
                JSONObject catJSON= (JSONObject)v.getTag();
                try {
                    // Concatenating with an empty string stores the id as text whether the JSON
                    // holds a number or a string, e.g. 12 becomes "12".
                    AppConst.proEditState.setCats(catJSON.get("id")+"");
                    AppConst.proEditState.setCatsName(catJSON.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Without a product id, the choice is only kept in the edit state for later use;
                // for an existing product it is sent to the server at once.
                if(Utils.isNullOrEmpty(proEditState.getProId())){
                    back();
                }else{
                    updateItem(); //更新数据库
                }
            }
        }
    };

    /**
     * 拉取数据
     * @param msg
     */
    private void pullData(Message msg) {
        // Exceptions are only printed, and PullThread still sends the message even when nothing
        // was written into it.
        try {
            Map<String, String> params = new HashMap<String, String>();
            String is_digital=Utils.readFile("quality.together.ini"); //可显示平台服务分类
            // The is_digital parameter is sent only when the file read returns non-empty content.
            if(!Utils.isNullOrEmpty(is_digital)) {
                params.put("is_digital",""+is_digital);
            }
            params.put("mode",""+AppConst.APP_ID);
            params.put("l",""+AppConst.TOP_100);

            RequestWS rws = new RequestWS();
            String resp = rws.request(context, params, LesConst.WEB_SERVICE_ROOT +"/navcategories");
            // Fills msg so that respHandler can read its what code and the RESULT_LIST string from
            // its data.
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示请求到的结果
     * @param resultList
     */
    private void displayResultInfo(String resultList) {
        // A null or empty list shows the no-data box and skips parsing.
        if(Utils.isNullOrEmpty(resultList)){
            showNoResults();
            return;
        }
        try {
            catsJSONArray = new JSONArray(resultList);
            if(catsJSONArray.length()==0){
                showNoResults();
            }
            // The adapter gets activityListener, so taps on the rows it builds reach the catItem
            // branch of onClick.
            PickCatsAdapter adapter = new PickCatsAdapter(context, activityListener, catsJSONArray, "product");
            ArrayList<View> views = adapter.getViews();
            // Inserting at index i keeps the rows in the order the server returned them; a null
            // view list adds nothing.
            for (int i = 0; null != views && i < views.size(); i++) {
                allCatListView.addView(views.get(i), i);
            }
            allCatListView.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 没有可显示的数据
     */
    private void showNoResults(){
        // Reuses the load-failed box with a warning icon; making the icon unclickable stops it
        // from acting as a refresh button for an empty result.
        refreshBtnView.setImageResource(R.drawable.icon_warn);
        refreshBtnView.setVisibility(View.VISIBLE);
        refreshBtnView.setClickable(false);
        loadFailedTextView.setText(getResources().getString(R.string.noData));
        loadFailedBoxView.setVisibility(View.VISIBLE);
    }


    /**
     * Performs the request on a worker thread, because Android forbids network access on the main
     * thread.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * 检查数据
     */
    private boolean checkData(){
        // Fails with a toast when there are no rows to choose from.
        if(allCatListView==null || allCatListView.getChildCount()==0)
        {
            Toast.makeText(ProductCatSetActivity.this, "请选择分类", Toast.LENGTH_SHORT).show();
            return false;
        }
        int size=allCatListView.getChildCount();
        StringBuffer catsSBuf=new StringBuffer();
        StringBuffer catsnameSBuf=new StringBuffer();

        View catLayView;
        JSONObject catJSON;
        // Only rows whose tag JSON has the pickedKey entry count; a row whose id or name cannot be
        // read is skipped silently.
        for(int i=0;i<size;i++){
            catLayView=allCatListView.getChildAt(i);
            catJSON= (JSONObject) catLayView.getTag();
            if(catJSON.has(pickedKey)){
                try {
                    catsSBuf.append(",").append(catJSON.getString("id"));
                    catsnameSBuf.append(" ").append(catJSON.getString("name"));
                }catch(Exception e){}
            }
        }
        // Each value was appended with a leading separator, so the first character is dropped:
        // picked ids 3 and 7 give ",3,7", which becomes "3,7", and names A and B give "A B".
        if(catsSBuf.length()>0) {
            catsSBuf.deleteCharAt(0);
        }
        if(catsnameSBuf.length()>0){
            catsnameSBuf.deleteCharAt(0);
        }

        // Fails when no row is picked, and the edit state is left unchanged.
        if(catsSBuf.length() == 0){
            Toast.makeText(ProductCatSetActivity.this, "请选择分类", Toast.LENGTH_SHORT).show();
            return false;
        }
        proEditState.setCats(catsSBuf.toString());
        proEditState.setCatsName(catsnameSBuf.toString());
        return true;
    }


    /**
     * 联网更新数据库
     */
    public void updateItem(){
        // Sends the product id and the current category string, then hands the wrapped response to
        // updateHandler on the main side.
        new Thread(){
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("item_id",""+proEditState.getProId());
                params.put("cat",""+proEditState.getCats());

                RequestWS rws = new RequestWS();
                String resp = rws.request(context,params,LesConst.WEB_SERVICE_ROOT +"/profile/app/updatecategory");

                Message msg=new Message();
                MsgWrapper.wrap(resp, msg);
                updateHandler.sendMessage(msg);
            }
        }.start();
    }

}
