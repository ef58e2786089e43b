/*
 * Shows list records, each with a nested "items" array whose first entry supplies the thumbnail. A
 * video_url is shown in the video box; otherwise the photo's url_normal is shown, or
 * default_biz_icon when there is no photo. The row and its option button are both tagged with the
 * whole record, and the button shares the activity's listener. The button is only visible when the
 * role is "seller", compared ignoring case.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListListAdapter extends ImageLoader {
	private JSONArray itemArr;
	private String role;
	private View.OnClickListener activityListener;
	private Context context;

	public ListListAdapter(Context context, JSONArray itemArr, String role, View.OnClickListener listener) {
		this.context = context;
		this.itemArr = itemArr;
		this.role = role;
		this.activityListener = listener;
	}

	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		this.itemArr = itemArr;
	}

	public int getCount() {
		if(itemArr == null) return 0;
		return itemArr.length();
	}

	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position){
		try {
			return itemArr.get(position);
		} catch (Exception e) {
		}
		return null;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_icon_title_item, null);
		}
        try {
		    JSONObject rowItem = itemArr.getJSONObject(position);
			// "items" must be a JSONArray; if it is missing or of another type, the whole bind is
			// skipped and a recycled row keeps its old content.
			JSONArray valueArr = (JSONArray)rowItem.get("items");
			String imgUrl = "";
            JSONObject photo = null;
			// Only the first entry is used; an empty array falls through to default_biz_icon.
			if(valueArr.length() > 0) {
				JSONObject pv = valueArr.getJSONObject(0);
                // A video_url takes precedence over a photo in the same entry.
                if(pv.has("video_url")) {
                    imgUrl = pv.getString("video_url");
                }
                if (pv.has("photo")) {
                    photo = (JSONObject) pv.get("photo");
                }
			}

            ImageView photoImg = (ImageView) convertView.findViewById(R.id.postPhoto);
            FrameLayout videoItemBox = (FrameLayout) convertView.findViewById(R.id.videoItemBox);
            ImageView videoItemImg = (ImageView) convertView.findViewById(R.id.videoItem);
            if(!Utils.isNullOrEmpty(imgUrl)) {
                photoImg.setVisibility(View.GONE);
                videoItemBox.setVisibility(View.VISIBLE);
                try {
                    Glide.with(context).load(imgUrl).into(videoItemImg);
                } catch (Exception e) {}
            }
            else {
                videoItemBox.setVisibility(View.GONE);
                photoImg.setVisibility(View.VISIBLE);
                if (photo == null) {
                    photoImg.setImageResource(R.drawable.default_biz_icon);
                } else {
                    try {
                        // imgUrl is reused here for the photo, since the video branch was not
                        // taken.
                        imgUrl = photo.getString("url_normal");
                        // A case-sensitive suffix check: "x.gif" and "x.GIF" go to loadImage,
                        // while any other ending goes to Glide.
                        if (imgUrl.endsWith("gif") || imgUrl.endsWith("GIF")) {
                            loadImage(photoImg, imgUrl);
                        } else {
                            Glide.with(context).load(imgUrl).into(photoImg);
                        }
                    } catch (Exception e) {
                    }
                }
            }

			TextView titleTxt = (TextView) convertView.findViewById(R.id.postTitle);
			// Concatenation shows a JSON null title as the text "null".
			titleTxt.setText(""+ rowItem.get("title"));

			View curBtn = convertView.findViewById(R.id.itemOpt);
            curBtn.setTag(rowItem);
            curBtn.setOnClickListener(activityListener);
            // The comparison is called on the literal, so a null role hides the button without
            // throwing.
            if("seller".equalsIgnoreCase(role)){
                curBtn.setVisibility(View.VISIBLE);
            }else{
                curBtn.setVisibility(View.GONE);
            }

            convertView.setTag(rowItem);
		}catch (Exception e) {
		}
		return convertView;
	}
}
