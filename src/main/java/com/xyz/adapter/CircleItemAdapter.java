/*
 * Builds one row view per circle in a JSONArray up front and serves those views directly, so the
 * list shows nothing until addViews has run.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleItemAdapter extends ImageLoader {

    private Context context;
    private JSONArray circleArr;
    private List<View> items;


    public CircleItemAdapter(Context context, JSONArray circleArr) {
        this.context = context;
        this.circleArr = circleArr;
    }

    @Override
    public int getCount() {
        // The count follows the built views, not circleArr.
        return items != null ?items.size():0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the circle data.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The prebuilt view is returned and convertView is ignored, so nothing is recycled.
        return items.get(i);
    }

    public List<View> getItems() {
        return items;
    }

    public void addViews() {
        addViews(circleArr);
    }

    /**
     * Views are appended to any existing ones, so calling this twice duplicates rows.
     */
    public void addViews(JSONArray items2) {
        if (items2 != null && items2.length() > 0) {
            //初始化列表
            if (items == null) {
                items = new ArrayList<View>();
            }
            for (int i = 0; i < items2.length(); i++) {
                try {
                    // A non-object entry, or a missing name, circle_icon or update_time, throws.
                    // The exception is printed and only that circle is skipped, since the view is
                    // added last.
                    JSONObject obj2 = (JSONObject) items2.get(i);

                    String id = Utils.toStringValue(obj2.get("id"));
                    // A missing parent_id throws at get; otherwise Utils.toLongValue converts it
                    // with 0 as the default.
                    long pid = Utils.toLongValue(obj2.get("parent_id"), 0L);
                    String name = obj2.getString("name");
                    View convertView = View.inflate(context, R.layout.circle_item, null);
                    // For example, id 12, parent 0 and name Books give the tag "12,0,Books"; a
                    // comma inside the name adds further fields.
                    String tags = id + "," + pid + "," + name;
                    convertView.setTag(tags);
                    ImageView photo = (ImageView) convertView.findViewById(R.id.listCirclePhoto);
                    TextView circleName = (TextView) convertView.findViewById(R.id.circleName);
                    TextView membersCount = (TextView) convertView.findViewById(R.id.membersCount);
                    TextView itemCount = (TextView) convertView.findViewById(R.id.itemCount);
                    TextView updateTime = (TextView) convertView.findViewById(R.id.updateTime);
                    ImageView isParent = (ImageView) convertView.findViewById(R.id.isParent);
                    //代码绑定
                    circleName.setText(name);
                    circleName.setTag(id);

                    //加载图片
                    String circleIcon = obj2.getString("circle_icon");
                    // A non-empty icon url goes through the inherited loadImage; otherwise
                    // default_photo is shown.
                    if (!Utils.isNullOrEmpty(circleIcon)) {
                        this.loadImage(photo,circleIcon);
                    } else {
                        photo.setImageResource(R.drawable.default_photo);
                    }
                    photo.setTag(id);
                    String mbrCount = Utils.toStringValue(obj2.get("member_count"),"0");
                    String prdCount = Utils.toStringValue(obj2.get("item_count"),"0");
                    itemCount.setText(prdCount + " 个产品");
                    updateTime.setText(obj2.getString("update_time"));
                    //层级，如果Pid为0，则为一级
                    if (pid == 0) {
                        // Only the top-level case sets visibility, so other rows keep whatever the
                        // circle_item layout declares for isParent.
                        isParent.setVisibility(View.VISIBLE);
                    }

                    items.add(convertView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
