/*
 * Builds friend rows from delimited strings and serves the prebuilt views by position. Each entry
 * is split on VALUE_SP into id, encoded name and photo path; rows are made only by addViews and
 * appended on every call, so getCount is 0 before the first non-empty call. All clickable children
 * share the constructor's listener and are tagged with the id.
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

public class FriendListAdapter extends ImageLoader {

    private Context          context;
    private String[]         friendArr;
    private View.OnClickListener activityListener;
    private List<View>       items;

    public FriendListAdapter(Context context, View.OnClickListener activityListener, String[] friendArr){
        this.context = context;
        this.activityListener = activityListener;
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
        // convertView is ignored; the row for this position must already be in items.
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
                    // String.split treats VALUE_SP as a regular expression. An entry with fewer
                    // than three fields throws ArrayIndexOutOfBoundsException, which the catch
                    // below absorbs, skipping that row.
                    String[] newData = newArr[i].split(LesConst.VALUE_SP);
                    String id = newData[0];// id,name,photo,...
                    View vg = View.inflate(context, R.layout.friend_item, null);
                    vg.setTag(id);

                    ImageView photoView = (ImageView)vg.findViewById(R.id.userPhoto);
                    TextView nameView   = (TextView)vg.findViewById(R.id.userName);
                    TextView cancelView = (TextView)vg.findViewById(R.id.removeFriend);
                    TextView answerView = (TextView)vg.findViewById(R.id.answerMsg);

                    // The photo field is a path appended to WEBSITE_ROOT, so a field a.jpg loads
                    // WEBSITE_ROOT followed by a.jpg.
                    loadImage(photoView, LesConst.WEBSITE_ROOT+newData[2]);
                    photoView.setOnClickListener(activityListener);
                    photoView.setTag(id);

                    // The name field arrives encoded; it is decoded for display and encoded again
                    // below for the answer tag.
                    String name = Utils.decodeUTF8(newData[1]);
                    nameView.setText(name);
                    nameView.setOnClickListener(activityListener);
                    nameView.setTag(id);

                    // The remove button is shown and wired for every row; there is no flag to hide
                    // it.
                    cancelView.setVisibility(View.VISIBLE);
                    cancelView.setTag(id);
                    cancelView.setOnClickListener(activityListener);

                    String name_enc = Utils.encodeUTF8(name);
                    // Tag is id, OBJECT_SP, then encoded name, so the listener can recover both.
                    answerView.setTag(id+LesConst.OBJECT_SP+name_enc);
                    answerView.setOnClickListener(activityListener);

                    items.add(vg);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

}
