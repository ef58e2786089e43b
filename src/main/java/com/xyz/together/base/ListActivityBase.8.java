package com.xyz.together.base;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.Utils;
import com.xyz.together.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for list screens that pop up item dialogs. Each dialog is built once and reused, so every
 * popup method rebinds its content and listeners on each call.
 */
public class ListActivityBase extends ListActivity {

    /**
     * Dialog with no title and a transparent background, pinned to the bottom-left and stretched
     * to the full screen width.
     */
    public class TransparentDialog extends Dialog {
        public TransparentDialog(Context context, View view) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(view);
            //要为dialog加入透明度
            Window w = getWindow();
            w.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = w.getAttributes();

            // Bottom gravity with lp.y = 0 keeps the dialog flush with the bottom edge.
            w.setGravity(Gravity.LEFT | Gravity.BOTTOM);

            lp.y = 0;
            //直接获取屏幕的宽和高，只是调用了系统API
            DisplayMetrics dm = getResources().getDisplayMetrics();
            lp.width = dm.widthPixels; //dialog框的宽度就是屏幕的宽度
            w.setAttributes(lp);
        }

    }
    protected TransparentDialog itemOptDialogView;
    protected TransparentDialog itemOfferDialogView;
    protected TransparentDialog itemCheckDialogView;
    protected TransparentDialog popupRadioCatListDialogView;

    /**
     * The activity itself, kept so the anonymous listeners can reach it without Outer.this.
     */
    private final Context context = this;

    /**
     * Current category pick. It stays null until a row is tapped, and rows are highlighted by
     * comparing their id with it.
     */
    protected String radioCatId = null;
    protected String radioCatName = null;
    /**
     * Fills and shows the single-choice category list. A null or empty array shows nothing.
     * Entries missing "name" or "id" are skipped.
     */
    protected void pickRadioCatsData(JSONArray jArr)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View popupView = layoutInflater.inflate(R.layout.popup_cat_list_box, null);
        // The dialog keeps the content view from its first creation. All lookups below go through
        // the dialog, not through popupView.
        if ( popupRadioCatListDialogView == null) {
            popupRadioCatListDialogView = new TransparentDialog(context, popupView);
        }

        TextView popupTitle = (TextView) popupRadioCatListDialogView.findViewById(R.id.popupTitle);
        popupTitle.setText(getResources().getString(R.string.pick_cats));
        //关闭窗口
        ((LinearLayout) popupRadioCatListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupRadioCatListDialogView.cancel();
            }
        });
        LinearLayout optList = (LinearLayout) popupRadioCatListDialogView.findViewById(R.id.popupList);
        // Clears rows from the previous call so entries don't pile up on reuse.
        optList.removeAllViews();

        if(jArr != null)
        {
            try {
                int jArrCnt = jArr.length();
                // The dialog is shown only when at least one entry exists, even if every entry is
                // then skipped.
                if(jArrCnt > 0)
                {
                    for (int i = 0; i < jArr.length(); i++) {
                        // Per-entry try, so one malformed entry drops only its own row.
                        try {
                            JSONObject jObj = (JSONObject) jArr.get(i);
                            String name = Utils.toStringValue(jObj.getString("name"), null);
                            // The id is read as a long and turned into a string, so the match
                            // against radioCatId is by text. For example, id 12 matches "12".
                            String id = Utils.toStringValue((jObj.getLong("id")), null);
                            if(name == null || id == null) {
                                continue;
                            }

                            View view = layoutInflater.inflate(R.layout.list_item_box, null);
                            // The row carries its own JSON so the shared click listener knows
                            // which entry was tapped.
                            view.setTag(jObj);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // If reading the tag fails, radioCatId and radioCatName
                                        // keep their earlier values, but setRadioCatData still
                                        // runs and the dialog still closes.
                                        JSONObject jObjTemp = (JSONObject) view.getTag();
                                        radioCatId = Utils.toStringValue(jObjTemp.getLong("id"), null);
                                        // A missing name falls back to "" here, unlike the null
                                        // used when the rows are built.
                                        radioCatName = Utils.toStringValue(jObjTemp.getString("name"), "");
                                    }catch (JSONException e1){
                                        e1.printStackTrace();
                                    }
                                    //基类方法
                                    setRadioCatData();

                                    popupRadioCatListDialogView.cancel();
                                }
                            });

                            TextView optTxt = (TextView) view.findViewById(R.id.optTxt);
                            optTxt.setText(name);
                            ImageView optImg = (ImageView) view.findViewById(R.id.goTo);
                            // Marks the row matching the current pick with the app colour and a
                            // checked icon. All other rows get the grey, unchecked style.
                            if(id.equals(radioCatId)) {
                                optTxt.setTextColor(getResources().getColor(R.color.app_color));
                                optImg.setImageResource(R.drawable.yespicked);
                            }else{
                                optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
                                optImg.setImageResource(R.drawable.nopicked);
                            }
                            optList.addView(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    Window popW = popupRadioCatListDialogView.getWindow();
                    // The animation is set before show() so it applies to this opening.
                    popW.setWindowAnimations(R.style.share_animation);
                    popupRadioCatListDialogView.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }





    /**
     * Shows the item action sheet. Offer, check, buy, post-similar and report all pass the item
     * JSON as the view tag to rootActivityListener.
     */
    protected void popupItemOptDialog(JSONObject jObj)
    {
        if ( itemOptDialogView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View popupView = layoutInflater.inflate(R.layout.product_opts_box, null);
            itemOptDialogView = new TransparentDialog(context, popupView);
        }

        ImageView itemPhotoImg = (ImageView) itemOptDialogView.findViewById(R.id.itemPhoto);
        FrameLayout videoBoxFrm = (FrameLayout) itemOptDialogView.findViewById(R.id.videoItemBox);
        ImageView videoImg = (ImageView) itemOptDialogView.findViewById(R.id.videoItem);

        // Counts default to 0 when the fields are absent or not numeric, so the labels always show
        // a number.
        int offerCount = 0;
        int checkCount = 0;
        TextView itemTitle = (TextView) itemOptDialogView.findViewById(R.id.itemTitle);
        TextView itemPrice = (TextView) itemOptDialogView.findViewById(R.id.itemPrice);
        // If "title", "photos" or "video_url" is missing, this block stops early. The title, price
        // and media views then keep whatever the reused dialog showed last.
        try {
            String title = jObj.getString("title");
            JSONArray photos = (JSONArray) jObj.get("photos");
            String video_url = jObj.getString("video_url");
            video_url = video_url.trim();

            // "price" is itself a JSON string whose "p" field holds the amount. Any failure leaves
            // the price label as it was.
            try{
                String priceStr = jObj.getString("price");
                if(!Utils.isNullOrEmpty(priceStr)) {
                    JSONObject priceObj = new JSONObject(priceStr);
                    itemPrice.setText(context.getResources().getString(R.string.money_rmb) + priceObj.getString("p"));
                }
            }catch(Exception e1) {}

            if(jObj.has("offer_count")) {
                offerCount = Utils.toIntValue(jObj.getString("offer_count"), 0);
            }

            if(jObj.has("check_count")) {
                checkCount = Utils.toIntValue(jObj.getString("check_count"), 0);
            }

            itemTitle.setText(title);

            // A non-blank video_url takes priority over photos. Only the first photo is ever
            // shown.
            if(!Utils.isNullOrEmpty(video_url)){
                itemPhotoImg.setVisibility(View.GONE);
                videoBoxFrm.setVisibility(View.VISIBLE);
                try {
                    Glide.with(context).load(video_url)
                            .into(videoImg);



                }catch(Exception e1){
                }
            }else{
                videoBoxFrm.setVisibility(View.GONE);
                itemPhotoImg.setVisibility(View.VISIBLE);

                if(photos == null || photos.length() == 0) {
                    itemPhotoImg.setImageResource(R.drawable.no_pic_vertical);
                } else {
                    try {
                        JSONObject jObj2 = (JSONObject) photos.get(0);
                        String url = jObj2.getString("url");
                        // GIFs go through loadImage, other images through Glide
                        if (url.endsWith("gif") || url.endsWith("GIF")) {
                            loadImage(itemPhotoImg, url);
                        } else {
                            Glide.with(context).load( url)
                                    .into(itemPhotoImg);
                        }
                    }catch(Exception e1){
                    }
                }
            }
        } catch (Exception e) {

        }


        // Tags are set on every call because the dialog is reused. Without this, the listener
        // would receive the previous item.
        RelativeLayout optOffer = (RelativeLayout)itemOptDialogView.findViewById(R.id.optOfferBox);
        optOffer.setTag(jObj);
        optOffer.setOnClickListener(rootActivityListener);
        TextView optOfferTxt = (TextView)itemOptDialogView.findViewById(R.id.optOfferCount);
        optOfferTxt.setText(offerCount + context.getResources().getString(R.string.times));

        RelativeLayout optCheck = (RelativeLayout)itemOptDialogView.findViewById(R.id.optCheckBox);
        optCheck.setTag(jObj);
        optCheck.setOnClickListener(rootActivityListener);
        TextView optCheckTxt = (TextView)itemOptDialogView.findViewById(R.id.optCheckCount);
        optCheckTxt.setText(checkCount + context.getResources().getString(R.string.times));

        RelativeLayout buy = (RelativeLayout)itemOptDialogView.findViewById(R.id.optBuyBox);
        buy.setTag(jObj);
        buy.setOnClickListener(rootActivityListener);


        RelativeLayout postSimilar = (RelativeLayout)itemOptDialogView.findViewById(R.id.optPostSimilarBox);
        postSimilar.setTag(jObj);
        postSimilar.setOnClickListener(rootActivityListener);


        RelativeLayout report = (RelativeLayout)itemOptDialogView.findViewById(R.id.optReportBox);
        report.setTag(jObj);
        report.setOnClickListener(rootActivityListener);



        ImageView closePopup = (ImageView)itemOptDialogView.findViewById(R.id.closePopup);
        closePopup.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemOptDialogView.cancel();
            }
        } );


        // Calling again while the dialog is open only refreshes its content.
        if (!itemOptDialogView.isShowing()) {
            itemOptDialogView.show();
        }

    }


    /**
     * Defaults for the offer form. offerPercent is a string because it is later replaced by a view
     * tag.
     */
    protected String offerType = "price";
    protected String offerPercent = "5";
    /**
     * Shows the offer dialog. Each call resets it to price mode, but it does not reset offerType
     * or offerPercent.
     */
    protected void popupItemOfferDialog(JSONObject jObj)
    {
        if (itemOfferDialogView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.offer_window, null);
            itemOfferDialogView = new TransparentDialog(context, view);
        }

        final FrameLayout priceBox = (FrameLayout)itemOfferDialogView.findViewById(R.id.priceBox);
        final LinearLayout percentBox = (LinearLayout)itemOfferDialogView.findViewById(R.id.percentBox);

        ((ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        ((ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
        priceBox.setVisibility(View.VISIBLE);
        percentBox.setVisibility(View.GONE);

        EditText offerInp = (EditText) itemOfferDialogView.findViewById(R.id.offerInp);

        // If the "price" field parses as text but not as JSON, price stays the raw string and is
        // still passed to getOfferPrice. If the field is missing, price stays null.
        String price = null;
        try {

            price = jObj.getString("price");
            if(!Utils.isNullOrEmpty(price)) {
                JSONObject priceTmp = new JSONObject(price);
                price = priceTmp.getString("p");
                offerInp.setText(price);
            }

        }catch (Exception e) {}

        LinearLayout byPrice = (LinearLayout)itemOfferDialogView.findViewById(R.id.byPrice);
        byPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode comes from the view's tag, so byPrice and byPercent must carry String
                // tags or this cast throws.
                offerType = (String)view.getTag();
                ((ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
                ((ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
                priceBox.setVisibility(View.VISIBLE);
                percentBox.setVisibility(View.GONE);
            }
        });


        LinearLayout byPercent = (LinearLayout)itemOfferDialogView.findViewById(R.id.byPercent);
        byPercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offerType = (String)view.getTag();
                ((ImageView)itemOfferDialogView.findViewById(R.id.byPercentIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
                ((ImageView)itemOfferDialogView.findViewById(R.id.byPriceIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
                percentBox.setVisibility(View.VISIBLE);
                priceBox.setVisibility(View.GONE);
            }
        });

        final TextView percentPrice = (TextView)itemOfferDialogView.findViewById(R.id.percentPrice);
        // Initial label built from the current offerPercent, which may still hold a value from a
        // previous opening.
        percentPrice.setText(getResources().getString(R.string.percent_price) + getResources().getString(R.string.coma) + getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent));

        // Final copy so the percent listeners capture this item's price.
        final String priceF = price;
        final LinearLayout percentList = (LinearLayout)itemOfferDialogView.findViewById(R.id.percentList);
        // Every child of percentList must carry a String tag, the percent value, and a distinct id
        // for resetPercentList.
        for(int i = 0, l = percentList.getChildCount();i < l; i++){
            final View view = percentList.getChildAt(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vw) {
                    offerPercent = (String)vw.getTag();
                    resetPercentList(percentList, vw);
                    resetOfferPrice(priceF, percentPrice);
                }
            });
        }

        TextView privateSubmitBtn = (TextView)itemOfferDialogView.findViewById(R.id.privateSubmitOffer);
        privateSubmitBtn.setTag(jObj);
        privateSubmitBtn.setOnClickListener(rootActivityListener);

        TextView publicSubmitBtn = (TextView)itemOfferDialogView.findViewById(R.id.publicSubmitOffer);
        publicSubmitBtn.setTag(jObj);
        publicSubmitBtn.setOnClickListener(rootActivityListener);

        TextView cancelBtn = (TextView)itemOfferDialogView.findViewById(R.id.closePopup);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemOfferDialogView != null) {
                    itemOfferDialogView.dismiss();
                }
            }
        });

        if(!itemOfferDialogView.isShowing()) {
            itemOfferDialogView.show();
        }
    }


    /**
     * Highlights the child whose id equals cView's id and greys all others. Children that share an
     * id would all be highlighted.
     */
    protected void resetPercentList(LinearLayout percentList, View cView)
    {
        for(int i = 0, l = percentList.getChildCount();i < l; i++) {
            View view = percentList.getChildAt(i);
            if(view.getId() == cView.getId()) {
                view.setBackgroundResource(R.drawable.selector_black);
            }else{
                view.setBackgroundResource(R.drawable.selector_grey);
            }
        }
    }

    /**
     * Rebuilds the label text in the same format as when the dialog opened, using the latest
     * offerPercent.
     */
    protected void resetOfferPrice(String price, TextView view) {
        view.setText(getResources().getString(R.string.percent_price) + getResources().getString(R.string.coma) + getResources().getString(R.string.money_unit) + Utils.getOfferPrice(price, offerPercent));
    }


    /**
     * Set only from the online/offline tags, so it stays null until one is tapped, even though
     * online is shown as checked.
     */
    protected String checkType;
    /**
     * Shows the check dialog. It always reopens with online marked, and the submit buttons carry
     * the item JSON to rootActivityListener.
     */
    protected void popupItemCheckDialog(JSONObject jObj)
    {
        if (itemCheckDialogView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.check_window, null);
            itemCheckDialogView = new TransparentDialog(context, view);
        }

        ((ImageView)itemCheckDialogView.findViewById(R.id.onlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        ((ImageView)itemCheckDialogView.findViewById(R.id.offlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));

        LinearLayout online = (LinearLayout)itemCheckDialogView.findViewById(R.id.online);
        online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkType = (String)view.getTag();
                ((ImageView)itemCheckDialogView.findViewById(R.id.onlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
                ((ImageView)itemCheckDialogView.findViewById(R.id.offlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
            }
        });

        LinearLayout offline = (LinearLayout)itemCheckDialogView.findViewById(R.id.offline);
        offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkType = (String)view.getTag();
                ((ImageView)itemCheckDialogView.findViewById(R.id.offlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
                ((ImageView)itemCheckDialogView.findViewById(R.id.onlineIcon)).setImageDrawable(getResources().getDrawable(R.drawable.nopicked));

            }
        });

        TextView privateSubmitBtn = (TextView)itemCheckDialogView.findViewById(R.id.privateSubmitCheck);
        privateSubmitBtn.setTag(jObj);
        privateSubmitBtn.setOnClickListener(rootActivityListener);

        TextView publicSubmitBtn = (TextView)itemCheckDialogView.findViewById(R.id.publicSubmitCheck);
        publicSubmitBtn.setTag(jObj);
        publicSubmitBtn.setOnClickListener(rootActivityListener);

        TextView cancelBtn = (TextView)itemCheckDialogView.findViewById(R.id.closePopup);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemCheckDialogView.cancel();
            }
        });

        if(!itemCheckDialogView.isShowing()) {
            itemCheckDialogView.show();
        }
    }

}
