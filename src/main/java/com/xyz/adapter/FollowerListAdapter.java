/*
 * Builds one inflated row per record in a JSON array and hands those fixed views to a list widget
 * by position. Nothing is shown until addViews runs, and every further addViews call appends to
 * the same list. Photo, name, remove and answer views all use the single listener given to the
 * constructor, with tags that identify the record.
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
 * 跟隨者Adapter
 */
public class FollowerListAdapter extends ImageLoader {

    private Context          context;
    private JSONArray        fanArr;
    private View.OnClickListener activityListener;
    /**
     * Null until the first addViews call with a non-empty array; afterwards it only grows.
     */
    private List<View>       items;
    /**
     * Controls whether the remove button is made visible and wired; when false it is left exactly
     * as the follower_item layout defines it.
     */
    private boolean          profile;

    public FollowerListAdapter(Context context, View.OnClickListener activityListener, JSONArray fanArr, boolean profile){
        this.context = context;
        this.activityListener = activityListener;
        this.fanArr = fanArr;
        this.profile = profile;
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
        // Hands back the position, not the record behind it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The stored row is returned as is and convertView is unused, so items must already
        // contain this position.
        return items.get(position);
    }

    public List<View> getItems(){
        return items;
    }

    public void addViews(){
        addViews(fanArr);
    }

    public void addViews(JSONArray fanArr){
        // Null or empty input changes nothing, so a list built by earlier calls stays as it was.
        if(fanArr!=null && fanArr.length()>0){
            if(items == null){
                items = new ArrayList<View>();
            }

            for(int i=0; i<fanArr.length(); i++){
                try{
                    // getString throws when id, photo or name is absent; the catch skips that
                    // record without adding its row, and later records are still processed.
                    JSONObject fanData = fanArr.getJSONObject(i);
                    String id = fanData.getString("id");
                    View vg = View.inflate(context, R.layout.follower_item, null);
                    vg.setTag(id);

                    ImageView photoView = (ImageView)vg.findViewById(R.id.userPhoto);
                    TextView nameView   = (TextView)vg.findViewById(R.id.userName);
                    TextView cancelView = (TextView)vg.findViewById(R.id.removeFan);
                    TextView answerView = (TextView)vg.findViewById(R.id.answerMsg);

                    loadImage(photoView, fanData.getString("photo"));
                    photoView.setOnClickListener(activityListener);
                    photoView.setTag(id);

                    String name = fanData.getString("name");
                    nameView.setText(name);
                    nameView.setOnClickListener(activityListener);
                    nameView.setTag(id);

                    if(profile){
                        cancelView.setVisibility(View.VISIBLE);
                        cancelView.setTag(id);
                        cancelView.setOnClickListener(activityListener);
                    }

                    String name_enc = Utils.encodeUTF8(name);
                    // Tag is the id, OBJECT_SP, then the encoded name; for id 7 the listener can
                    // split on OBJECT_SP to get 7 and the encoded name back.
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
