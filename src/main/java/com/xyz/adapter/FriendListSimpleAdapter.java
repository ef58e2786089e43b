/*
 * Builds simple photo-and-name friend rows from delimited strings and serves the prebuilt views by
 * position. addViews must run before the list reads the adapter, and repeat calls append rows.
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

/**
 * 好友清單Adapter
 */
public class FriendListSimpleAdapter extends ImageLoader {

    private Context          context;
    private String[]         friendArr;
    private List<View>       items;

    /**
     * Passed as both width and height to loadZoomedImage, so every photo is requested at 60 by 60.
     */
    private final int PHOTO_WIDTH = 60;

    public FriendListSimpleAdapter(Context context, String[] friendArr){
        this.context = context;
        this.friendArr = friendArr;
    }

    @Override
    public int getCount() {
        if(items == null){
            return 0;
        }else{
            return items.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the prebuilt row; convertView is ignored and items must already hold this
        // position.
        return items.get(position);
    }

    public List<View> getItems(){
        return items;
    }

    public void addViews(){
        addViews(friendArr);
    }

    public void addViews(String[] newArr){
        if(newArr!=null && newArr.length>0){
            if(items == null){
                items = new ArrayList<View>();
            }

            for(int i=0; i<newArr.length; i++){
                try{
                    // Fields are id, encoded name and photo path; split treats VALUE_SP as a
                    // regex, and fewer than three fields throw inside the try, so that entry is
                    // skipped.
                    String[] newData = newArr[i].split(LesConst.VALUE_SP);
                    String id = newData[0];// id,name,photo,...
                    View vg = View.inflate(context, R.layout.friend_item_simple, null);
                    vg.setTag(id);

                    ImageView photoView = (ImageView)vg.findViewById(R.id.userPhoto);
                    TextView nameView   = (TextView)vg.findViewById(R.id.userName);

                    loadZoomedImage(photoView, LesConst.WEBSITE_ROOT + newData[2], PHOTO_WIDTH, PHOTO_WIDTH);
                    // Photo and name carry the id as a tag but get no click listener, so taps on
                    // them are not handled by this adapter.
                    photoView.setTag(id);

                    String name = Utils.decodeUTF8(newData[1]);
                    nameView.setText(name);
                    nameView.setTag(id);

                    items.add(vg);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

}
