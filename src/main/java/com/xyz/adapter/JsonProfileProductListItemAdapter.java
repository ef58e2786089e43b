/*
 * Builds one inflated view per element of a JSON array of product posts; getViews does the work in
 * a single pass and getCount reports the array length. Two listeners are used: the post box and
 * the title carry the whole item JSON to activityListener, while the options icon carries the item
 * id to rootActivityListener. Each row shows a video or first-photo thumbnail, price, a topped
 * tag, view count and date. The poster name is always hidden.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//该类用于管理完全来自json的product数据
public class JsonProfileProductListItemAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener activityListener;
    /**
     * Receives clicks from the options icon only, with the item id as its tag.
     */
    private View.OnClickListener rootActivityListener;
    private JSONArray resultArr;
    private boolean editable;

    public JsonProfileProductListItemAdapter(Context context,View.OnClickListener activityListener,View.OnClickListener rootActivityListener,JSONArray resultArr,boolean editable){
        this.context=context;
        this.activityListener = activityListener;
        this.rootActivityListener = rootActivityListener;
        this.resultArr = resultArr;
        this.editable = editable;
    }
    @Override
    public int getCount() {
        if (resultArr!=null) return resultArr.length();
        else return 0;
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
        return null;
    }

    public ArrayList<View> getViews(){
        if(resultArr!=null&&resultArr.length()>0){
            ArrayList<View> tmpList = new ArrayList<View>();
            for(int i = 0; i<resultArr.length(); i++){
                // A failure anywhere in an element, such as a missing key, a price that is not
                // JSON or a wrong type, skips that element after printing the stack trace; later
                // elements are still built.
                try{
                    JSONObject itemJson = resultArr.getJSONObject(i);
                    String itemId = itemJson.getString("id");
                    String memberId=itemJson.getString("adder_id");
                    String memberNm = itemJson.getString("adder_name");
                    String itemDate=itemJson.getString("add_time");
                    String itemTitle=itemJson.getString("title");
                    String price=itemJson.getString("price");
                    // The price arrives as a JSON string whose "p" field is the display value, so
                    // "{\"p\":\"25\"}" becomes "25". An empty price is kept as is, and the label
                    // then shows only the currency string.
                    if(Utils.isNullOrEmpty(price)==false){
                        JSONObject price1JSON=new JSONObject(price);
                        price=price1JSON.getString("p");
                    }
                    itemJson.getString("city");
                    int isTop=Utils.toIntValue(itemJson.getString("is_top"));
                    Utils.toIntValue(itemJson.getString("is_hot"));
                    JSONArray photosArr = (JSONArray)itemJson.get("photos");
                    String videoUrl=itemJson.getString("video_url").trim();

                    View baseView = View.inflate(context, R.layout.common_1_photo, null);
                    LinearLayout postBox=(LinearLayout) baseView.findViewById(R.id.postBox);
                    // The box and the title are tagged with the full item object rather than just
                    // its id, so the listener receives every field.
                    postBox.setTag(itemJson);
                    postBox.setOnClickListener(activityListener);
                    ImageView postPhoto = (ImageView) baseView.findViewById(R.id.postPhoto);
                    // The placeholder drawable is set before any load, so a pending or failed load
                    // leaves a background rather than an empty view.
                    postPhoto.setImageResource(R.drawable.img_bg_hor);

                    FrameLayout videoItemBox=(FrameLayout)baseView.findViewById(R.id.videoItemBox);
                    ImageView videoItem=(ImageView)baseView.findViewById(R.id.videoItem);
                    videoItem.setImageResource(R.drawable.img_bg_hor);
                    // A video URL wins over photos: the photo view is hidden and Glide errors are
                    // ignored.
                    if(Utils.isNullOrEmpty(videoUrl)==false){
                        postPhoto.setVisibility(View.GONE);
                        videoItemBox.setVisibility(View.VISIBLE);
                        try{ Glide.with(context).load(videoUrl).into(videoItem); }catch (Exception e){}
                    }else{
                        videoItemBox.setVisibility(View.GONE);
                        postPhoto.setVisibility(View.VISIBLE);
                        if(photosArr.length()==0){
                            postPhoto.setImageResource(R.drawable.no_pic_vertical);
                        }else{
                            try {
                                JSONObject photoObj = (JSONObject) photosArr.get(0);
                                String resUrl = photoObj.getString("url");
                                // URLs ending in "gif" or "GIF" go through the inherited loadImage
                                // and all others go to Glide, so a mixed case ending such as "Gif"
                                // goes to Glide.
                                if (resUrl.endsWith("gif") || resUrl.endsWith("GIF")) {
                                    loadImage(postPhoto, resUrl);
                                }else {
                                    Glide.with(context).load(resUrl).into(postPhoto);
                                }
                            }catch (Exception e){}
                        }
                    }

                    // Set after the children are wired; it holds the item id string.
                    baseView.setTag(itemId);
                    TextView itemDt = (TextView) baseView.findViewById(R.id.itemTitle);
                    itemDt.setTag(itemJson);itemDt.setOnClickListener(this.activityListener);
                    TextView itemPr = (TextView) baseView.findViewById(R.id.itemPrice);
                    itemPr.setText(this.context.getResources().getString(R.string.money_rmb)+price);
                    TextView itemTT = (TextView) baseView.findViewById(R.id.itemTag);
                    // The topped tag appears only when is_top parses to exactly 1.
                    if(isTop==1){
                        itemTT.setVisibility(View.VISIBLE);
                        itemTT.setText(this.context.getString(R.string.item_topped));
                    }else{
                        itemTT.setVisibility(View.GONE);
                    }

                    TextView postNameTxt=(TextView) baseView.findViewById(R.id.posterName);
                    TextView postViewsTxt=(TextView) baseView.findViewById(R.id.views);
                    TextView postDateTxt=(TextView) baseView.findViewById(R.id.postTime);
                    ImageView opt = (ImageView) baseView.findViewById(R.id.itemOpt);

                    opt.setTag(itemId);opt.setOnClickListener(this.rootActivityListener);
                    itemDt.setText(itemTitle);
                    postNameTxt.setText(memberNm);
                    postNameTxt.setTag(memberId);
                    // The poster name is filled and tagged yet always hidden, and the options icon
                    // is always shown, whatever editable is.
                    postNameTxt.setVisibility(View.GONE);
                    opt.setVisibility(View.VISIBLE);
                    // views_count is required; a missing key skips the whole row.
                    postViewsTxt.setText(itemJson.getString("views_count")+this.context.getString(R.string.views));
                    postViewsTxt.setTag(itemId);
                    postViewsTxt.setVisibility(View.VISIBLE);
                    postDateTxt.setText(itemDate);
                    tmpList.add(baseView);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return tmpList;
        }else
            return null;
    }
}
