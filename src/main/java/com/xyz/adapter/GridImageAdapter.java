/*
 * Shows a grid of images from a JSON array of objects with url and id keys, in two ways. getView
 * recycles cells through a GridListHolder and reads itemArr directly, so getCount follows itemArr.
 * addViews instead builds a separate list of views tagged with each id, which delView and
 * removeAllViews edit and getItems exposes. Both paths bind images through fillView, which loads
 * the url with Glide and tags the image with its JSON object for the shared click listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.GridListHolder;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 網格列表
 */
public class GridImageAdapter extends ImageLoader {

    protected LayoutInflater inflater;
    protected int resource;

    private View.OnClickListener activityListener;
    private Context context;
    private JSONArray itemArr;
    private List<View> items;

    public GridImageAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        // itemArr is never null after construction or setItemArr, since a null argument becomes an
        // empty array.
        if(itemArr==null){
            this.itemArr = new JSONArray();
        }else{
            this.itemArr = itemArr;
        }
        this.activityListener = activityListener;
    }

    public JSONArray getItemArr(){
        return itemArr;
    }

    public void setItemArr(JSONArray itemArr){
        if(itemArr==null){
            this.itemArr = new JSONArray();
        }else{
            this.itemArr = itemArr;
        }
    }

    @Override
    public int getCount() {
        if(itemArr==null){
            return 0;
        }else{
            return itemArr.length();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int index) {
        try{
            // An out-of-range index makes JSONArray.get throw, and null is returned instead.
            return itemArr.get(index);
        }catch(Exception e){
            return null;
        }
    }

    @Override
    public View getView(int position, View convert, ViewGroup container) {
        GridListHolder gridListHolder;
        if (convert == null) {
            convert = inflater.inflate(resource, null);
            // The holder is stored as the cell's tag, so a recycled cell reuses its already found
            // ImageView.
            gridListHolder = new GridListHolder();
            gridListHolder.itemView = (ImageView)convert.findViewById(R.id.child_image);
            convert.setTag(gridListHolder);
        } else {
            gridListHolder = (GridListHolder)convert.getTag();
        }

        try{
            JSONObject item = itemArr.getJSONObject(position);
            fillView(item, gridListHolder.itemView);
            // itemObj records which object the recycled cell now shows.
            gridListHolder.itemObj = item;
        }catch(Exception e){
        }

        return convert;
    }

    /**
     *
     * @param item 資訊
     * @param convert 包裝View
     */
    public void fillView(JSONObject item, View convert){
        String url = null;

        try{
            // A missing url throws here, so the image gets no tag, no listener and no load.
            url = item.getString("url");
            // convert is the ImageView itself at both call sites; findViewById also matches the
            // view it is called on, so this returns that same view.
            ImageView imageView = (ImageView)convert.findViewById(R.id.child_image);
            // The whole JSON object is the tag, so the click listener receives the item rather
            // than an index.
            imageView.setTag(item);
            imageView.setOnClickListener(activityListener);
            try{
                Glide.with(context).load(url).into(imageView);
            }catch(Exception e){}
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Compares each row's tag string with id and removes the last match only; throws if items is
     * null, and rows without a tag are skipped.
     */
    public void delView(String id){
        int index = -1;
        for(int i=0; i<items.size(); i++){
            if(items.get(i).getTag() != null && items.get(i).getTag().toString().equals(id)){
                index = i;
            }
        }

        // index stays -1 when no tag matches, and items is then left as it is.
        if(index>-1){
            items.remove(index);
        }
    }

    public void addViews(){
        if(itemArr!=null && itemArr.length()>0){
            addViews(itemArr);
        }
    }

    public void addViews(JSONArray itemArr){
        if(itemArr!=null && itemArr.length()>0){
            if(items == null){
                items = new ArrayList<View>();
            }

            int length = itemArr.length();
            for(int i=0; i<length; i++){
                View convert = inflater.inflate(resource, null);
                ImageView imageView = (ImageView)convert.findViewById(R.id.child_image);
                try{
                    // optString does not throw for a missing id; if getJSONObject throws, the view
                    // is still added, untagged, and delView never matches it.
                    convert.setTag(itemArr.getJSONObject(i).optString("id"));
                    fillView(itemArr.getJSONObject(i), imageView);
                }catch(Exception e){}
                items.add(convert);
            }
        }
    }

    public List<View> getItems(){
        return items;
    }

    /**
     * 除去所有的item,準備更新
     */
    public void removeAllViews(){
        // Dropping the list lets the next addViews start a fresh one; itemArr and getView are
        // unaffected.
        items = null;
    }

}
