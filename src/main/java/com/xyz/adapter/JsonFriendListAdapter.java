/*
 * Builds one friend row per JSON object, with an avatar, a name, a remove button and a reply
 * button, all carrying the friend's id for the shared click listener. Rows exist only after
 * addViews runs. getCount and getView work from those prebuilt views and never read friendArr
 * itself.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取json类型的数据
 * 存放列表项的views
 * 之后我们再将这个views放进ListView 
 */
public class JsonFriendListAdapter extends ImageLoader {
    
    private Context context;
    private JSONArray friendArr;
    // 存放列表项视图的List
    private List<View> items;

    private View.OnClickListener activityListener;
    
    public JsonFriendListAdapter(Context context, 
            View.OnClickListener activityListener,
            JSONArray friendArr) {
        super();
        this.context = context;
        this.activityListener = activityListener;
        this.friendArr = friendArr;
    }
    
    @Override
    public int getCount() {
        // The count comes from the built views, so it is zero until addViews is called.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a friend object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the prebuilt view and ignores convertView, so every row is kept in memory for
        // the life of the list.
        return items.get(position);
    }
    
    public List<View> getItems() {
        return items;
    }

    /**
     * 产生列表项视图，并加入到items里面
     */
    public void addViews() {
        // Builds from the array given at construction, and repeating the call appends every friend
        // again.
        addViews(friendArr);
    };

    public void addViews(JSONArray friendArr) {
        if (friendArr != null && friendArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }
            for (int ii = 0; ii < friendArr.length(); ii++) {
                JSONObject friend = null;
                // A friend missing id, photo or name throws before items.add, so that friend is
                // left out and the loop moves on to the next.
                try {
                    friend = friendArr.getJSONObject(ii);
                    String item_id = friend.getString("id");
                    View view = View.inflate(context, R.layout.friend_item, null);
                    view.setTag(item_id);
                    ImageView userPhotoImg = (ImageView) view.findViewById(R.id.userPhoto);
                    TextView userName = (TextView) view.findViewById(R.id.userName);
                    TextView removeFriend = (TextView) view
                            .findViewById(R.id.removeFriend);
                    TextView answerMsg = (TextView) view
                            .findViewById(R.id.answerMsg);

                    // The photo value is passed to the inherited loadImage as given, with no
                    // site-root prefix.
                    loadImage(userPhotoImg, friend.getString("photo"));
                    userPhotoImg.setOnClickListener(activityListener);
                    userPhotoImg.setTag(item_id);

                    String name = friend.getString("name");
                    userName.setText(name);
                    userName.setOnClickListener(activityListener);
                    userName.setTag(item_id);

                    removeFriend.setVisibility(View.VISIBLE);
                    removeFriend.setTag(item_id);
                    removeFriend.setOnClickListener(activityListener);
                    // The reply tag packs the id and the name with LesConst.OBJECT_SP between
                    // them. The name is first passed through Utils.encodeUTF8, so the listener
                    // gets both from a single tag.
                    answerMsg.setTag(item_id + LesConst.OBJECT_SP + Utils.encodeUTF8(name));
                    answerMsg.setOnClickListener(activityListener);
                    items.add(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
