/*
 * Builds one order summary view per delimited order string and serves those prebuilt views,
 * ignoring convertView. getCount stays 0 until addViews has built the list, and removeAllViews
 * empties the adapter again.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends ImageLoader {

    private List<View> items;
    private Context context;
    private String[] orderArr;

    public OrderListAdapter(Context context, String[] orderArr) {
        this.context = context;
        this.orderArr = orderArr;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return items.get(i);
    }

    public List<View> getItems(){
        return items;
    }

    public void addViews(){
        addViews(orderArr);
    }


    /**
     * After splitting on LesConst.VALUE_SP, field 0 becomes the view tag, 1 the order number, 2
     * the paid amount, 4 the UTF-8-decoded status and 5 the time. An entry with too few fields
     * throws, is printed and is skipped. Repeat calls append to the existing list.
     */
    public void addViews(String[] items){
        if(items!=null && items.length>0){
            if(this.items==null){
                this.items = new ArrayList<View>();
            }
            int size = items.length;
            for(int i=0; i<size; i++){
                try {
                    String[] info = items[i].split(LesConst.VALUE_SP);
                    View view = View.inflate(context, R.layout.order_result, null);
                    view.setTag(info[0]);

                    TextView tv = (TextView) view.findViewById(R.id.orderNo);
                    tv.setText(info[1]);

                    String payAmount = info[2];
                    tv = (TextView) view.findViewById(R.id.totalAmount);
                    // An amount equal to LesConst.EMPTY_VALUE hides the total line. Any other
                    // value is appended to the layout's preset text.
                    if(LesConst.EMPTY_VALUE.equals(payAmount)){
                        tv.setVisibility(View.GONE);
                    }else{
                        tv.setText(tv.getText()+payAmount);
                    }


                    String orderStatus = Utils.decodeUTF8(info[4]);
                    tv = (TextView) view.findViewById(R.id.orderStatus);
                    tv.setText(orderStatus);

                    String merchantAddTime = info[5];
                    tv = (TextView) view.findViewById(R.id.orderTime);
                    tv.setText(merchantAddTime);

                    this.items.add(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void removeAllViews(){
        this.items = null;
    }
}
