/*
 * Builds every favourite-photo row ahead of time from separator-delimited strings and hands those
 * finished views to a list widget. getCount and getView only read the prebuilt list, so addViews
 * must run before the adapter is shown, or the list stays empty. Each row shows the same user
 * avatar and name, parsed once per call from userInfo, plus its own photo and add time. The row,
 * the photo and the remove button are all tagged with the decoded photo URI, and clicks go to the
 * activity listener.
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

public class PhotoFavListAdapter extends ImageLoader {

    private Context context;
    private View.OnClickListener activityListener;
    /**
     * Each entry is split on LesConst.VALUE_SP: field 0 is the encoded photo URI and field 1 the
     * add time.
     */
    private String[] favArr;
    /**
     * Stays null until the first non-empty addViews call, and getCount reports 0 for null.
     */
    private List<View> items;

    /**
     * Split on VALUE_SP: index 1 is the encoded user name and index 3 is an avatar path appended
     * to WEBSITE_ROOT, so at least four fields are needed.
     */
    private String userInfo;

    public PhotoFavListAdapter(Context context, View.OnClickListener activityListener, String[] favArr, String userInfo){

        this.context = context;
        this.activityListener = activityListener;
        this.favArr = favArr;
        this.userInfo = userInfo;

    }

    @Override
    public int getCount() {
        if(items != null){
            return items.size();
        }
        return 0;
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
        // Ignores convertView and returns the prebuilt row; position must be below items.size(),
        // which getCount bounds.
        return items.get(position);
    }

    public List<View> getItems(){
        return this.items;
    }

    public void addViews(){
        addViews(favArr);
    }

    /**
     * Appends to any rows already built, so a second call with the same array duplicates them; a
     * null or empty array changes nothing.
     */
    public void addViews(String[] favArr){

        if(favArr != null && favArr.length > 0){

            if(items == null){
                items = new ArrayList<View>();
            }

            // This parse sits outside the per-row try, so a userInfo with fewer than four fields
            // throws out of addViews before any row is built.
            String[] uInfo = userInfo.split(LesConst.VALUE_SP);
            String userName = Utils.decodeUTF8(uInfo[1]);
            // 用户头像链接
            String userPhotoUri = LesConst.WEBSITE_ROOT + uInfo[3];

            for(int i=0; i<favArr.length; i++) {

                // A malformed entry is printed and skipped while the loop continues, so items can
                // end up shorter than favArr.
                try {
                    String rowObj = favArr[i];
                    String[] row = rowObj.split(LesConst.VALUE_SP);
                    String photoUri = Utils.decodeUTF8(row[0]);
                    String addTime = row[1];
                    View view = View.inflate(context, R.layout.pic_fav_item, null);

                    // The same decoded URI tags the row, the photo and the remove button, so the
                    // shared listener can identify the entry from any of them.
                    view.setTag(photoUri);

                    ImageView userPhoto = (ImageView) view.findViewById(R.id.userPhoto);
                    TextView userNameView = (TextView)view.findViewById(R.id.userName);
                    TextView addTimeView = (TextView)view.findViewById(R.id.addTime);
                    ImageView favPhoto = (ImageView) view.findViewById(R.id.favPhoto);
                    TextView removeFavItem = (TextView) view.findViewById(R.id.removeFavItem);

                    // The avatar URI is identical for every row; only favPhoto gets a per-row URI.
                    loadImage(userPhoto, userPhotoUri);
                    userNameView.setText(userName);
                    addTimeView.setText(addTime);

                    loadImage(favPhoto, photoUri);
                    favPhoto.setTag(photoUri);
                    favPhoto.setOnClickListener(activityListener);

                    removeFavItem.setTag(photoUri);
                    removeFavItem.setOnClickListener(activityListener);

                    items.add(view);

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }

        }
    }
}
