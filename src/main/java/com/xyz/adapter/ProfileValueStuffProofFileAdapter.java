/*
 * Binds a JSON array of proof-file entries, photos or videos, to rows of the given layout. It does
 * this either through the adapter's getView path or by building a standalone list of views with
 * addViews. Both paths go through fillView, which writes "pos" and "file_type" back into each JSON
 * object and sets that object as the tag on the edit and option buttons, so the shared click
 * listener can read which row was tapped. The fileType given at construction decides whether each
 * entry's video URL or its "url_normal" image is read. appendViews only grows itemArr, so the
 * views returned by getItems reflect only what addViews last built.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileValueStuffProofFileAdapter extends ImageLoader {
    /**
     * Compared case-insensitively with "video" and "photo" in fillView; any other value leaves
     * both URLs null, so every row shows the no-picture drawable.
     */
    private String fileType;
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Receives clicks from the edit-title and option buttons; the clicked view's tag is the row's
     * JSON object.
     */
    private View.OnClickListener activityListener;
    protected int resource;
    /**
     * Root views built by addViews; null until the first addViews call and again after
     * removeAllViews.
     */
    private List<View> items;

    private JSONArray itemArr;

    public ProfileValueStuffProofFileAdapter(Context context, int resource, JSONArray itemArr, String fileType, View.OnClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;

        // A null array is replaced by an empty one, so itemArr is not null after construction or
        // setItemArr.
        if(itemArr == null){
            this.itemArr = new JSONArray();
        }else{
            this.itemArr = itemArr;
        }

        this.fileType = fileType;
        this.activityListener = listener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray itemArr) {
        if(itemArr == null){
            this.itemArr = new JSONArray();
        }else{
            this.itemArr = itemArr;
        }
    }

    @Override
    public int getCount() {
        int size = 0;
        if(itemArr != null) {
            size = this.itemArr.length();
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        try {
            // JSONArray.get throws for an out-of-range position; the exception is swallowed and
            // null is returned.
            return itemArr.get(position);
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(this.resource, null);
            holder = new ItemHolder();
            // The holder caches only the proofFileItem container; fillView looks up each child
            // inside it on every bind.
            holder.itemView = (LinearLayout) convertView.findViewById(R.id.proofFileItem);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        try{
            // If the position has no JSON object, the exception is swallowed and the holder keeps
            // the object from its previous bind.
            holder.itemObj = this.itemArr.getJSONObject(position);
        }catch (Exception e){}

        try{
            fillView(position, this.itemArr.getJSONObject(position), holder.itemView);
        }catch (Exception e){}

        return convertView;
    }

    public void fillView(int position, JSONObject item, View convertView) {
        try {
            // Stored as a string so the listener can read the row index from the tagged object,
            // e.g. position 3 gives "3".
            item.put("pos", ""+position);
            String title = "";
            if(item.has("title")){
                title = item.getString("title");
            }
            ((TextView) convertView.findViewById(R.id.itemTitle)).setText(title);


            String code = null;
            if(item.has("code")) {
                code = item.getString("code");
            }
            TextView itemTag = (TextView) convertView.findViewById(R.id.itemTag);
            // A missing or empty code hides the tag; a code of "A7" is shown as "#A7".
            if(!Utils.isNullOrEmpty(code)) {
                itemTag.setText("#" + code);
                itemTag.setVisibility(View.VISIBLE);
            }else{
                itemTag.setVisibility(View.GONE);
            }

            TextView editTitleBtn = (TextView) convertView.findViewById(R.id.editTitleBtn);
            editTitleBtn.setTag(item);
            editTitleBtn.setOnClickListener(activityListener);
            editTitleBtn.setVisibility(View.VISIBLE);

            String imageURI = null;
            String videoUrl = null;
            if ("video".equalsIgnoreCase(fileType)) {
                // getString throws when the key is absent; the outer catch then shows a toast, and
                // the option button and images of this row stay unbound.
                videoUrl = item.getString(AppConst.VIDEO_URL);
            } else if ("photo".equalsIgnoreCase(fileType)) {
                imageURI = item.getString("url_normal");
            }

            // Written into the tagged object so the listener can tell photo entries from video
            // entries.
            item.put("file_type", fileType);
            ImageView itemOpt = (ImageView) convertView.findViewById(R.id.itemOpt);
            itemOpt.setTag(item);
            itemOpt.setOnClickListener(activityListener);
            itemOpt.setVisibility(View.VISIBLE);

            ImageView posterImageView = (ImageView) convertView.findViewById(R.id.postPhoto);
            // Reset to the placeholder first, so a recycled row does not keep the previous row's
            // image while Glide loads.
            posterImageView.setImageResource(R.drawable.img_bg_hor_card);

            FrameLayout videoBox = (FrameLayout) convertView.findViewById(R.id.videoItemBox);
            ImageView videoView = (ImageView) convertView.findViewById(R.id.videoItem);
            videoView.setImageResource(R.drawable.img_bg_hor_card);

            // Taken only when fileType is video and the entry has a non-empty URL; the poster is
            // hidden and the URL goes to Glide for videoView.
            if (!Utils.isNullOrEmpty(videoUrl)) { // 视频
                posterImageView.setVisibility(View.GONE);
                videoBox.setVisibility(View.VISIBLE);

                try {
                    Glide.with(this.context)
                            .load(videoUrl)
                            .into(videoView);
                } catch (Exception ex) {

                }
            } else {
                videoBox.setVisibility(View.GONE);
                posterImageView.setVisibility(View.VISIBLE);
                // Reached for photo rows, and for any row without a video URL, including video
                // rows whose URL is empty.
                if(Utils.isNullOrEmpty(imageURI)){
                    posterImageView.setImageResource(R.drawable.no_pic_vertical);
                }else{
                    try {
                        Glide.with(this.context)
                                .load(imageURI)
                                .into(posterImageView);
                    } catch (Exception ex) {

                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while filling the row is reported only as a short toast with the
            // exception message.
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the last view whose tag string equals html; the views built by addViews are not
     * tagged here, so they are skipped unless a tag is set elsewhere.
     */
    public void delView(String html) {
        int offset = -1;
        for (int i = 0; i < this.items.size(); i++) {
            View v = this.items.get(i);
            if (v.getTag() != null && v.getTag().toString().equals(html)) {
                offset = i;
            }
        }
        if (offset > -1) {
            // This only drops the view from items; a view already attached to a parent layout is
            // not detached here.
            this.items.remove(offset);
        }
    }

    public void addViews() {
        addViews(itemArr);
    }

    public void addViews(JSONArray arr) {
        // An empty or null array leaves items unchanged, possibly still null.
        if (arr == null || arr.length() <= 0) {
            return;
        }

        // Views are appended, so calling addViews twice without removeAllViews gives each entry
        // two views.
        if (this.items == null)
            this.items = new ArrayList<View>();

        int size = arr.length();
        for (int i = 0; i < size; i++) {
            View itemView = inflater.inflate(this.resource, null);
            View mPhotoImageView = itemView.findViewById(R.id.proofFileItem);

            try {
                // The tag is the entry's "id" string, empty when the key is absent, and is what
                // delView compares against.
                itemView.setTag(arr.getJSONObject(i).optString("id"));
                // i is the index within arr, so when arr differs from itemArr the written "pos" is
                // relative to arr.
                fillView(i, arr.getJSONObject(i), mPhotoImageView);
            } catch (Exception e) {
            }

            // The view is added even when tagging or filling threw.
            this.items.add(itemView);
        }
    }

    public void appendViews(JSONArray arr) {
        if(arr == null) {
            return;
        }
        if(itemArr == null) {
            itemArr = new JSONArray();
        }
        int size = arr.length();
        for(int i = 0; i < size; i ++){
            try {
                // New entries go after existing ones, e.g. 3 existing plus 2 appended gives length
                // 5.
                itemArr.put(arr.get(i));
            } catch (Exception e) {
            }
        }
    }

    public List<View> getItems() {
        return items;
    }

    public void removeAllViews() {
        this.items = null;
    }

}
