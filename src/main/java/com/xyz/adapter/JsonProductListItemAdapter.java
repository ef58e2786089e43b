/*
 * Turns a JSON array of product posts into a list of inflated row views, one per element, for
 * JsonProductListAdapter to hold. getViews builds every row in one pass; getView returns null, and
 * getCount counts array entries, not built views. Each row gets a photo or video thumbnail, price,
 * a type or stock label, favourite state and poster info. Its clickable parts all go to the one
 * activity listener, which tells them apart by the tags set on them. When editable is true, rows
 * posted by the current user show top, delete and edit buttons.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//该类用于管理完全来自json的product数据
public class JsonProductListItemAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener activityListener;
    /**
     * Source array; null or empty makes getViews return null rather than an empty list.
     */
    private JSONArray resultArr;
    /**
     * When true, rows posted by the signed-in user show owner buttons instead of the poster name.
     */
    private boolean editable;

    public JsonProductListItemAdapter(Context context,View.OnClickListener activityListener,JSONArray resultArr,boolean editable){
        this.context=context;
        this.activityListener = activityListener;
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
                // Each element is built inside its own try: a missing key, a wrong type or a
                // failed lookup below drops only that element, silently, and the loop moves on, so
                // the result can be shorter than the array.
                try{
                    JSONObject itemJson = (JSONObject)resultArr.get(i);
                    // getString throws when a key is absent, so every key read here, including
                    // those whose values are not kept, must be present for the row to be built.
                    String itemId = itemJson.getString("id");
                    String memberId=itemJson.getString("adder_id");
                    String memberNm = itemJson.getString("adder_name");
                    String photoUrl=itemJson.getString("adder_photo");
                    String itemDate=itemJson.getString("add_time");
                    JSONArray photosArr = (JSONArray)itemJson.get("photos");
                    String itemTitle=itemJson.getString("title");
                    String price=itemJson.getString("price");
                    itemJson.getString("city");
                    Utils.toIntValue(itemJson.getString("is_top"),0);
                    Utils.toIntValue(itemJson.getString("is_hot"),0);
                    int isAdderShop=Utils.toIntValue(itemJson.getString("isShop"),0);
                    int isShopExpired=Utils.toIntValue(itemJson.getString("isShopExpired"),0);
                    String weInfo=itemJson.getString("weixin");
                    String pnInfo=itemJson.getString("phone");
                    String favsCount=itemJson.getString("favs_count");
                    boolean faved=Utils.toBooleanValue(itemJson.getString("faved"));
                    // Trimmed so surrounding spaces reach neither the emptiness check nor Glide.
                    String videoUrl=itemJson.getString("video_url").trim();
                    int inventory=Utils.toIntValue(itemJson.getString("inventory"),0);
                    String itemType = itemJson.getString("item_type").trim();

                    View baseView = View.inflate(context, R.layout.list_item_1_photo, null);
                    // The tag is the item id string; JsonProductListAdapter.delView matches rows
                    // by the string form of this tag.
                    baseView.setTag(itemId);
                    ImageView postPhoto = (ImageView) baseView.findViewById(R.id.postPhoto);
                    ImageView contacts = (ImageView)baseView.findViewById(R.id.proContactsTag);
                    // The contact marker shows when either the weixin or the phone field is
                    // non-empty.
                    if(Utils.isNullOrEmpty(weInfo)==false||Utils.isNullOrEmpty(pnInfo)==false){
                        contacts.setVisibility(View.VISIBLE);
                    }
                    ImageView shopFlg = (ImageView)baseView.findViewById(R.id.proShopTag);
                    // The shop badge needs isShop 1 and isShopExpired 0; any other pair leaves it
                    // at the layout default.
                    if(isAdderShop==1&&isShopExpired==0){
                        shopFlg.setVisibility(View.VISIBLE);
                    }

                    FrameLayout videoItemBox=(FrameLayout)baseView.findViewById(R.id.videoItemBox);
                    ImageView videoItem=(ImageView)baseView.findViewById(R.id.videoItem);
                    // A video URL takes precedence: the photo view is hidden and Glide draws into
                    // the video box, and Glide errors are swallowed so the row is still added.
                    if(Utils.isNullOrEmpty(videoUrl)==false){
                        postPhoto.setVisibility(View.GONE);
                        videoItemBox.setVisibility(View.VISIBLE);
                        try{ Glide.with(context).load(videoUrl).into(videoItem); }catch (Exception e){}
                    }else{
                        // Without a video, the first photo's url is shown through the inherited
                        // loadImage, or a default drawable when the photos array is empty.
                        if(photosArr.length()==0){
                            postPhoto.setImageResource(R.drawable.default_photo);
                        }else{
                            JSONObject photoObj = (JSONObject)photosArr.get(0);
                            String imgUrl=photoObj.getString("url");
                            loadImage(postPhoto,imgUrl);
                        }
                        postPhoto.setVisibility(View.VISIBLE);
                        videoItemBox.setVisibility(View.GONE);
                    }
                    TextView itemDt = (TextView) baseView.findViewById(R.id.itemTitle);
                    TextView itemPr = (TextView) baseView.findViewById(R.id.itemPrice);
                    TextView itemFr = (TextView) baseView.findViewById(R.id.itemFree);
                    TextView itemBy = (TextView) baseView.findViewById(R.id.itemBuy);
                    TextView itemIv = (TextView) baseView.findViewById(R.id.itemInventory);
                    ImageCircleView photoView = (ImageCircleView) baseView.findViewById(R.id.adderPhoto);
                    loadImage(photoView, photoUrl);
                    photoView.setTag(memberId);
                    photoView.setOnClickListener(activityListener);
                    TextView postNameTxt=(TextView) baseView.findViewById(R.id.posterName);
                    ImageView favsIcon=(ImageView)baseView.findViewById(R.id.favsIcon);
                    favsIcon.setOnClickListener(activityListener);
                    TextView favsCountTxt=(TextView)baseView.findViewById(R.id.favsCount);
                    favsCountTxt.setText(favsCount);
                    favsCountTxt.setTag(itemId);
                    // Favourite state is encoded in the icon tag, so the shared listener gets both
                    // the state and the item from one string: item id 42 gives "on42" when faved
                    // and "off42" otherwise. The count text is coloured to match.
                    if(faved==true){
                        favsIcon.setImageResource(R.drawable.ilike_on);
                        favsIcon.setTag("on"+itemId);
                        favsCountTxt.setTextColor(context.getResources().getColor(R.color.red_letter));
                    }else{
                        favsIcon.setTag("off"+itemId);
                        favsCountTxt.setTextColor(context.getResources().getColor(R.color.middle_grey));
                    }

                    TextView postDateTxt=(TextView) baseView.findViewById(R.id.postTime);
                    View profileBtns = baseView.findViewById(R.id.profileBtns);
                    TextView topBtn=(TextView)baseView.findViewById(R.id.topBtn);
                    TextView delBtn=(TextView)baseView.findViewById(R.id.delBtn);
                    TextView modBtn=(TextView)baseView.findViewById(R.id.modBtn);

                    StringBuffer itemTitleStr = new StringBuffer(itemTitle);
                    // The price line shows only for a non-empty price, prefixed with the currency
                    // string, so "12" becomes money_rmb followed by "12".
                    if(Utils.isNullOrEmpty(price)==false){
                        itemPr.setText(this.context.getResources().getString(R.string.money_rmb)+price);
                        itemPr.setVisibility(View.VISIBLE);
                    }
                    // Type label: "free" and "buy" each show their own label; any other type shows
                    // a stock label instead.
                    if("free".equals(itemType)){
                        itemFr.setVisibility(View.VISIBLE);
                    }else if("buy".equals(itemType)){
                        itemBy.setVisibility(View.VISIBLE);
                    }else{
                        // Stock bands: 0 or below uses inventory_tag0, exactly 1 uses tag1, 2 to
                        // 50 uses tag2, and 51 or more uses tag3. For example, inventory 30
                        // satisfies 1<30<=50 and gets tag2.
                        if(inventory<=0){
                            itemIv.setText(context.getResources().getString(R.string.inventory_tag0));
                            itemIv.setVisibility(View.VISIBLE);
                        }else if(inventory==1){
                            itemIv.setText(context.getResources().getString(R.string.inventory_tag1));
                            itemIv.setVisibility(View.VISIBLE);
                        }else if(1<inventory&&inventory<=50){
                            itemIv.setText(context.getResources().getString(R.string.inventory_tag2));
                            itemIv.setVisibility(View.VISIBLE);
                        }else if(50<inventory){
                            itemIv.setText(context.getResources().getString(R.string.inventory_tag3));
                            itemIv.setVisibility(View.VISIBLE);
                        }
                    }

                    itemDt.setText(itemTitleStr);
                    postNameTxt.setText(memberNm);
                    postNameTxt.setTag(memberId);
                    postNameTxt.setOnClickListener(this.activityListener);
                    if(editable==true){
                        // The owner test compares the adder id with the current user id as a
                        // string. On a match the poster name is hidden, and the top, delete and
                        // edit buttons each carry the item id for the listener.
                        if(memberId.equals(""+AppConst.userState.getUserId())){
                            postNameTxt.setVisibility(View.GONE);
                            profileBtns.setVisibility(View.VISIBLE);
                            topBtn.setTag(itemId);topBtn.setOnClickListener(activityListener);
                            delBtn.setTag(itemId);delBtn.setOnClickListener(activityListener);
                            modBtn.setTag(itemId);modBtn.setOnClickListener(activityListener);
                        }
                    }
                    postDateTxt.setText(itemDate);
                    tmpList.add(baseView);
                }catch (Exception e){

                }
            }
            // Elements that failed are absent here, so list indices may not line up with the
            // source array.
            return tmpList;
        }else
            return null;
    }
}
