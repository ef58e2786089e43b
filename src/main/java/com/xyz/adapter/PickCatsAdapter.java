/*
 * Builds one selectable row per category JSON object and marks each row as chosen or not against
 * the category string held in the product or tweet edit state. getView returns null and the views
 * are taken from getViews, so this class is used as a view factory rather than a standard adapter.
 * Each row is tagged with its JSON object and wired to the caller's click listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickCatsAdapter extends ImageLoader{

    private Context context;
    private View.OnClickListener clickListener;
    private JSONArray catsJSONArray;
    /**
     * Compared case-insensitively with "product" and "tweet"; any other value leaves the
     * selected-category string null.
     */
    private String itemType;

    public PickCatsAdapter(Context context, View.OnClickListener vl, JSONArray catsJSONArray, String itemType){

        this.context = context;
        this.clickListener = vl;
        this.catsJSONArray = catsJSONArray;
        this.itemType = itemType;
    }

    public int getCount() {
        if(catsJSONArray != null){
            return catsJSONArray.length();
        }
        return 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Returns null, not an empty list, when the array is null or empty, so callers must check for
     * null.
     */
    public ArrayList<View> getViews(){

        ArrayList<View> catItems = null;

        if(catsJSONArray != null && catsJSONArray.length()>0){

            catItems = new ArrayList<View>();

            // This one reference is reused across iterations. If get(i) throws a JSONException,
            // catObj still holds the previous element, or this empty object at i = 0, and the row
            // is built from that.
            JSONObject catObj = new JSONObject();

            for (int i = 0; i < catsJSONArray.length(); i++) {

                try{

                    catObj = (JSONObject) catsJSONArray.get(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                View menu = View.inflate(context, R.layout.pick_cat_item, null);

                // Stays "" when "id" is missing. Because "id" and "name" are read in one try, a
                // missing id also leaves the name label unset.
                String catId = "";
                TextView catName = (TextView)menu.findViewById(R.id.catName);

                try {
                    catId = catObj.getString("id");
                    catName.setText(catObj.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String productCats = null;
                // The choice of edit state decides which stored selection the rows reflect.
                if("product".equalsIgnoreCase(itemType)){
                    productCats = AppConst.proEditState.getCats();
                }else if("tweet".equalsIgnoreCase(itemType)){
                    productCats = AppConst.tweetEditState.getCats();
                }

                TextPaint paint = catName.getPaint();

                ImageView catCheck = (ImageView)menu.findViewById(R.id.catCheck);
                // The selection check passes the state's category string, catId and a comma
                // separator to Utils.containsItems; a match gives the app colour, fake bold and
                // the check_on icon.
                if(Utils.containsItems(productCats, catId, ",")){

                    catName.setTextColor(context.getResources().getColor(R.color.app_color));
                    paint.setFakeBoldText(true);
                    catCheck.setImageDrawable(context.getResources().getDrawable(R.drawable.check_on));
                }else{

                    catName.setTextColor(context.getResources().getColor(R.color.black));
                    paint.setFakeBoldText(false);
                    catCheck.setImageDrawable(context.getResources().getDrawable(R.drawable.check_off));
                }

                // The row carries the whole JSON object, so the listener can read both its id and
                // its name.
                menu.setTag(catObj);
                menu.setOnClickListener(clickListener);

                catItems.add(menu);
            }
        }

        return catItems;

    }
}
