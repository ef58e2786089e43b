/*
 * Turns an array of delimited order-line strings into prebuilt item views showing photo, name,
 * price, quantity and subtotal, then serves them as a fixed list. addViews must run first. Until
 * then getCount is 0. getView ignores convertView and returns the stored view at that position.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

public class OrderItemAdapter extends ImageLoader {
    private View.OnClickListener activityListener;

    private List<View> items;
    private Context context;
    private String[] orderItemArr;

    private int status = 0;

    private boolean editable = false;


    public OrderItemAdapter(Context context, View.OnClickListener activityListener, String[] orderItemArr, int status,
                          boolean editable) {
        this.context = context;
        this.activityListener = activityListener;
        this.orderItemArr = orderItemArr;
        this.status = status;
        this.editable = editable;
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

    public List<View> getItems() {
        return items;
    }

    public void addViews() {
        addViews(orderItemArr);
    }


    /**
     * Each string is split on LesConst.VALUE_SP, which String.split treats as a regex. It needs at
     * least seven fields: 1 and the decoded 2 form the tag, 3 is the price, 4 the quantity, 5 the
     * subtotal and 6 the photo. A shorter string throws an index error, which is printed, and that
     * entry is skipped while later ones still get views.
     */
    public void addViews(String[] items) {
        if (items != null && items.length > 0) {
            if (this.items == null) {
                this.items = new ArrayList<View>();
            }
            int size = items.length;
            for (int i = 0; i < size; i++) {
                try {
                    String[] info = items[i].split(LesConst.VALUE_SP);
                    String itemName = Utils.decodeUTF8(info[2]);
                    View view = View.inflate(context, R.layout.order_result_details_item, null);
                    // The row and the name view carry the same tag: field 1 joined to the decoded
                    // name with OBJECT_SP. Only the row gets the click listener.
                    view.setTag(info[1] + LesConst.OBJECT_SP + itemName);
                    view.setOnClickListener(this.activityListener);

                    String itemPhoto = info[6];
                    loadImage((ImageView) view.findViewById(R.id.itemPhoto), itemPhoto);

                    TextView tv = (TextView) view.findViewById(R.id.itemName);
                    tv.setText(itemName);
                    tv.setTag(info[1] + LesConst.OBJECT_SP + itemName);

                    String itemPrice = Utils.decodeUTF8(info[3]);
                    tv = (TextView) view.findViewById(R.id.itemPrice);
                    // Price and subtotal are appended to the layout's preset text, which acts as a
                    // prefix. Each view is freshly inflated, so the text never accumulates.
                    tv.setText(tv.getText() + itemPrice);

                    String itemNumber = info[4];
                    tv = (TextView) view.findViewById(R.id.itemQuantity);
                    tv.setText("×" + itemNumber);

                    String itemSubtotal = info[5];
                    tv = (TextView) view.findViewById(R.id.itemSubtotal);
                    tv.setText(tv.getText() + itemSubtotal);


                    this.items.add(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
