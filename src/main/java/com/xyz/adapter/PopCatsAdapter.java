/*
 * Turns "id + separator + encoded name" strings into category menu rows, each tagged for the
 * caller's click listener. getView returns null, so the rows are obtained from getViews.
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

public class PopCatsAdapter extends ImageLoader {

    private Context context;
    private View.OnClickListener clickListener;
    private String[] catArr;

    public PopCatsAdapter(Context context, View.OnClickListener vl, String[] catArr){
        
        this.context = context;
        this.clickListener = vl;
        this.catArr = catArr;
    }
    
    public int getCount() {
        if(catArr != null){
            return catArr.length;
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
    
    public ArrayList<View> getViews(){

        ArrayList<View> menuItems = null;
        
        if(catArr != null && catArr.length>0){
        
            menuItems = new ArrayList<View>();
            
            for (int i = 0; i < catArr.length; i++) {

                String menuInfo = catArr[i];
                // There is no try here, so an entry with fewer than two fields throws out of
                // getViews.
                String[] menuInfoArr = menuInfo.split(LesConst.VALUE_SP);
                
                String menuId = menuInfoArr[0];
                String menuName = Utils.decodeUTF8(menuInfoArr[1]);

                View menu = View.inflate(context, R.layout.search_cat_item, null);

                TextView catName = (TextView)menu.findViewById(R.id.catName);
                catName.setText(menuName);
                // The label carries only the id, while the row carries the id and the name
                // together.
                catName.setTag(menuId);                

                // The tag is rebuilt in the id, VALUE_SP, encoded-name layout from the decoded
                // name.
                menu.setTag(menuId + LesConst.VALUE_SP + Utils.encodeUTF8(menuName));
                menu.setOnClickListener(clickListener);

                menuItems.add(menu);
            }
        }

        // Null when catArr is null or empty.
        return menuItems;
        
    }
}
