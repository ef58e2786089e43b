/*
 * Binds a JSON array of bargaining offers to offer rows. Each row shows the offer price and a
 * discount tag, the status, the note, the product photo or video frame, the asking price, the
 * poster's name and the time. Rows are served two ways. getView recycles convertViews through
 * RowOfferListHolder and reads itemArr by position. addViews inflates one standalone view per
 * offer into the items list, which delView and removeAllViews later trim or drop. Both paths go
 * through fillView, which tags the clickable parts with offer data and wires them to the two
 * listeners passed in by the owning screen.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.RowOfferListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferListAdapter extends ImageLoader {

    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Layout inflated for every row. It must contain a RelativeLayout with id offerItem, because
     * fillView searches only inside that subtree.
     */
    protected int resource;

    /**
     * Receives clicks on the offerItem row, the item box and the poster name. rootActivityListener
     * is attached only to the option button.
     */
    private View.OnClickListener activityListener;
    private View.OnClickListener rootActivityListener;
    private String role;

    /**
     * Rows come from here by position. setItemArr accepts null, and getCount then reports zero
     * rows.
     */
    private JSONArray itemArr;

    /**
     * Stays null until addViews runs and again after removeAllViews. getView never reads it.
     */
    private List<View> items;



    public OfferListAdapter(Context context, int resource,
                            JSONArray itemArr,
                            String role,
                            View.OnClickListener activityListener,
                            View.OnClickListener rootActivityListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        // A null array becomes empty, so getCount and getItem work without null checks right after
        // construction.
        if(itemArr==null){
            itemArr = new JSONArray();
        }
        this.itemArr = itemArr;
        this.role = role;
        this.activityListener = activityListener;
        this.rootActivityListener = rootActivityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray itemArr) {
        this.itemArr = itemArr;
    }

    @Override
    public int getCount() {
        return itemArr != null ? itemArr.length() : 0;
    }

    @Override
    public Object getItem(int i) {
        // A null array or an index outside 0..length-1 throws inside get, and the catch turns that
        // into a null item.
        try {
            return itemArr.get(i);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        RowOfferListHolder holder;
        if (view == null) {
            // The holder caches the offerItem layout, so rebinding a recycled row skips the
            // lookup.
            view =  inflater.inflate(resource, null);
            holder = new RowOfferListHolder();
            holder.rowOfferView = (RelativeLayout) view.findViewById(R.id.offerItem);
            view.setTag(holder);
        }else {
            holder = (RowOfferListHolder) view.getTag();
        }
        try {
            // The row's click listener is only set when the entry at i is a JSON object. A
            // non-object entry leaves the recycled row as it was. Failures inside fillView are
            // caught there and do not reach this catch.
            holder.item = itemArr.getJSONObject(i);
            fillView(holder.item, holder.rowOfferView);
            holder.rowOfferView.setOnClickListener(activityListener);
        } catch (Exception e) {
        }

        return view;
    }

    /**
     * The caller must pass the offerItem layout, not the inflated root. All required keys are read
     * with getString before any view changes. So an offer missing any of them throws and leaves
     * every view in the row untouched, and the closing catch hides the error.
     */
    public void fillView(JSONObject item, final View view) {
        try {
            final String adderId = item.getString("adder_id");
            final String adderName = item.getString("adder_name");
            final String addTimeFormat = item.getString("add_time_format");

            JSONObject product = item.getJSONObject("product");
            JSONArray photos = null;
            String price = "";
            String videoUrl = "";
            if(product!=null){
                photos = product.getJSONArray("photos");
                price = product.getString("price");
                videoUrl = product.getString("video_url");
            }

            final String offerType = item.getString("offer_type");
            final String offerPrice = item.getString("offer_price");
            final String currentPrice = item.getString("current_price");
            final String status = item.getString("status");
            final String note = item.getString("note");

            TextView textView;
            LinearLayout linearLayout;
            Resources res;
            ImageView imageView;
            FrameLayout frameLayout;


            String offerPriceText = offerPrice;
            textView = (TextView) view.findViewById(R.id.offerPrice);
            res = this.context.getResources();
            String discount = "";
            // Example: offer_type "percent" with offer_price "20" gives the tag "-20%" and a shown
            // price of Utils.getOfferPrice(current_price, "20"). Any other type shows offer_price
            // unchanged with an empty tag.
            if ("percent".equalsIgnoreCase(offerType)) {
                discount = "-" + offerPrice + "%";
                offerPriceText = Utils.getOfferPrice(currentPrice, offerPrice);
            }
            // The text is the bargin_price string, a space, the money unit, then the price with no
            // space before it.
            String offerText = res.getString(R.string.bargin_price) + " " + res.getString(R.string.money_unit) + offerPriceText;
            textView.setText(offerText);

            textView = (TextView) view.findViewById(R.id.offerTag);
            textView.setText(discount);


            textView = (TextView) view.findViewById(R.id.offerStatus);
            textView.setText(Utils.getOfferText(context, Utils.toIntValue(status)));


            textView = (TextView) view.findViewById(R.id.offerNote);
            textView.setText(note);

            linearLayout = (LinearLayout) view.findViewById(R.id.itemBox);
            // The item box carries the whole offer JSON as its tag, so its listener can read any
            // field of the offer.
            linearLayout.setTag(item);
            linearLayout.setOnClickListener(this.activityListener);

            imageView = (ImageView) view.findViewById(R.id.postPhoto);
            frameLayout = (FrameLayout) view.findViewById(R.id.videoItemBox);
            ImageView videoPhoto = (ImageView) view.findViewById(R.id.videoItem);

            // A non-empty video URL hides the photo, shows the video box and lets Glide load that
            // URL into videoItem. A Glide failure only leaves the frame blank.
            if (!Utils.isNullOrEmpty(videoUrl)) {
                imageView.setVisibility(View.GONE);
                frameLayout.setVisibility(View.VISIBLE);

                try {
                    Glide.with(this.context).load(videoUrl).into(videoPhoto);
                } catch (Exception e) {
                }
            } else {
                frameLayout.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                // With no photos the placeholder drawable is shown. Otherwise only the first
                // photo's url is used.
                if (photos == null || photos.length() == 0) {
                    imageView.setImageResource(R.drawable.no_pic_1);
                } else {
                    try {
                        String photoUrl = photos.getJSONObject(0).getString("url");
                        // URLs ending exactly in "gif" or "GIF" go through the inherited
                        // loadImage. All others are loaded by Glide.
                        if (!photoUrl.endsWith("gif") && !photoUrl.endsWith("GIF")) {
                            Glide.with(this.context).load(photoUrl).into(imageView);
                        } else {
                            loadImage(imageView, photoUrl);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            textView = (TextView) view.findViewById(R.id.itemPrice);
            textView.setText(Utils.parsePrices(price));

            textView = (TextView) view.findViewById(R.id.posterName);
            textView.setText(adderName);
            // The poster name's tag is the adder id, so its click handler can tell which user was
            // tapped.
            textView.setTag(adderId);
            textView.setOnClickListener(this.activityListener);






            textView = (TextView) view.findViewById(R.id.postTime);
            textView.setText(addTimeFormat);

            ImageView imageBtn = (ImageView) view.findViewById(R.id.offerOpt);
            // This writes role into the offer object that itemArr holds. The option button's
            // listener therefore gets the role alongside the offer fields, and each rebind
            // overwrites the same key.
            item.put("role", role);
            imageBtn.setTag(item);
            imageBtn.setOnClickListener(rootActivityListener);
            if (Utils.toIntValue(status) == 3 && "seller".equalsIgnoreCase(role)) { //卖家不能删除已成交议价
                imageBtn.setVisibility(View.GONE);
            } else {
                imageBtn.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }




    /**
     * Removes the last pre-built view whose tag string equals id. This needs addViews to have run
     * first so items is not null; views without a tag are skipped.
     */
    public void delView(String id) {
        int delIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            View view = items.get(i);
            Object tag = view.getTag();
            if (tag != null && tag.toString().equals(id)) {
                delIndex = i;
            }
        }
        if (delIndex > -1) {
            items.remove(delIndex);
        }
    }


    /**
     * Builds views for the whole itemArr. Calling it again appends a second set instead of
     * replacing the first.
     */
    public void addViews() {
        addViews(itemArr);
    }

    /**
     * Each view is added even when filling it throws, so the list always grows by items.length()
     * for a non-empty array.
     */
    public void addViews(JSONArray items) {
        if (items != null && items.length() > 0) {
            if (this.items == null) {
                this.items = new ArrayList<View>();
            }
            int size = items.length();
            for (int i = 0; i < size; i++) {
                View view = inflater.inflate(resource, null);
                RelativeLayout rowOfferView = (RelativeLayout) view.findViewById(R.id.offerItem);
                try {
                    // The tag is the offer id as a string, or "" when id is absent. delView
                    // compares this string against its argument.
                    view.setTag(items.getJSONObject(i).optString("id"));
                    fillView(items.getJSONObject(i), rowOfferView);
                } catch (Exception e) {
                }
                this.items.add(view);
            }
        }
    }


    public List<View> getItems() {
        return items;
    }

    /**
     * After this, delView needs addViews to run again, because it iterates items directly.
     */
    public void removeAllViews() {
        this.items = null;
    }

}
