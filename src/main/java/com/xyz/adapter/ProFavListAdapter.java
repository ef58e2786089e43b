/*
 * Prebuilds one favourite-product row per separator-delimited string and serves the rows from
 * items once addViews has run. Each row shows the thumbnail, name, tag label and price, with
 * add-to-cart and remove buttons. The name, photo and both buttons all report to the activity
 * listener, each tagged with a string that identifies the product.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

public class ProFavListAdapter extends ImageLoader{

	private Context context;
	private View.OnClickListener activityListener;
	/**
	 * Fields split on VALUE_SP: 0 product id info, 1 encoded name, 2 thumbnail path, 3 encoded
	 * tag, 4 price, 6 extra attributes. Index 5 is not read, but the index must exist, so at least
	 * seven fields are needed.
	 */
	private String[] favArr;
    private List<View> items;

	public ProFavListAdapter(Context context, View.OnClickListener ov, String[] favArr){

		this.context = context;
		this.activityListener = ov;
		this.favArr = favArr;
	}

	public int getCount() {
		if(items != null){
			return items.size();
		}
		return 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the prebuilt view; position must be below items.size().
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position);
	}

	public List<View> getItems(){
        return this.items;
    }

	public void addViews(){
        addViews(favArr);
    }

    /**
     * Appends to items; null or empty input leaves it unchanged.
     */
    public void addViews(String[] favArr){

        if(favArr != null && favArr.length > 0){

            if(items == null){
                items = new ArrayList<View>();
            }

            for(int i=0; i<favArr.length; i++){

                try{

                    String item = favArr[i];
                    String[] itemArr = item.split(LesConst.VALUE_SP);

                    View view = View.inflate(context, R.layout.fav_pro_result, null);
                    view.setTag(itemArr[0]);

                    ImageView proPhoto = (ImageView) view.findViewById(R.id.proPhoto);
					TextView proName = (TextView) view.findViewById(R.id.proName);

					TextView proTag = (TextView) view.findViewById(R.id.proTag);
					TextView price = (TextView) view.findViewById(R.id.price);
					Button toCart = (Button) view.findViewById(R.id.addToCart);
					Button removeFavItem = (Button) view.findViewById(R.id.removeFavItem);

					String productInfo = itemArr[0];
					// This tag is replaced by addCartVal further down.
					toCart.setTag(productInfo);
					toCart.setOnClickListener(activityListener);
					removeFavItem.setTag(productInfo);
                    removeFavItem.setOnClickListener(activityListener);

                    String productName = Utils.decodeUTF8(itemArr[1]);
                    // Joins the id with the still-encoded name using OBJECT_SP; this is the click
                    // tag for the name and the photo.
                    String productIdName = itemArr[0] + LesConst.OBJECT_SP + itemArr[1];

                    proName.setText(productName);
                    proName.setOnClickListener(activityListener);
                    proName.setTag(productIdName);
					
					// 商品预览图链接
					String proMinImg = LesConst.WEBSITE_ROOT + itemArr[2];
                    
                    loadImage(proPhoto, proMinImg);
                    proPhoto.setTag(productIdName);
					proPhoto.setOnClickListener(activityListener);

					String proTagStr = Utils.decodeUTF8(itemArr[3]);
					// Appends to the label's existing text rather than replacing it; a blank tag
					// hides the label entirely.
					proTag.setText(proTag.getText() + proTagStr);
					if("".equals(proTagStr.trim())){
						proTag.setVisibility(View.GONE);
					}
					
					String priceStr = itemArr[4];
					price.setText(priceStr);

					// 自定义额外属性值
					String clsProArrVal = itemArr[6];
					// Id, encoded name, price and encoded extra attributes joined by OBJECT_SP;
					// the name is re-encoded from its decoded form.
					String addCartVal = productInfo + LesConst.OBJECT_SP + Utils.encodeUTF8(productName) + LesConst.OBJECT_SP + priceStr + LesConst.OBJECT_SP + Utils.encodeUTF8(clsProArrVal);
					toCart.setTag(addCartVal);
                    
                    // The add is inside the try, so an entry with fewer than seven fields is
                    // printed and left out.
                    items.add(view);

                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        }
    }
}
