/*
 * Builds one clickable row view per friend record in advance and serves those prebuilt views as
 * list items. Each record is a string split on LesConst.VALUE_SP. addViews inflates a row for each
 * record and tags it with the first field. It then loads the photo from field 2 through the
 * inherited loadZoomedImage and fills the name and two optional texts from fields 1, 6 and 7.
 * getCount reports zero until addViews has run.
 */
package com.xyz.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

public class UserFriendListAdapter extends ImageLoader {
	
	private List<View> items;
	private Context context;
	private View.OnClickListener activityListener;
	private String[] friendArr;//每个成员包括字段：userId,userName,photoId,masterPhotoId, detailPhotoId, companyId, leisureId, skillId
	private final int PHOTO_WIDTH = 60;
	
	public UserFriendListAdapter(Context c, View.OnClickListener l, String[] arr) {
		this.context = c;
		this.activityListener = l;
		this.friendArr = arr;
	}
	
	@Override
	public int getCount() {
		if (this.items != null) {
			return this.items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the friend record.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored because every row already exists in items.
		return items.get(position);
	}
	
	public List<View> getItems() {
		return this.items;
	}
	
	public void addViews() {
		// Each call appends rows for the constructor array again, so calling it twice shows every
		// friend twice.
		this.addViews(this.friendArr);
	}
	
	public void addViews(String[] arr) {
		// A null or empty array adds nothing and leaves items null, so getCount stays zero.
		if (arr != null && arr.length > 0) {
			if (this.items == null) {
				this.items = new ArrayList<View>();
			}
			for (int i=0; i<arr.length; i++) {
				try {
					//每个成员包括字段：userId,userName,photoId,masterPhotoId, detailPhotoId, companyId, leisureId, skillId
					String[] itemArr = arr[i].split(LesConst.VALUE_SP);
					String id = itemArr[0];
					
					View vx = View.inflate(context, R.layout.friend_item_detailed, null);
					vx.setTag(id);
					vx.setOnClickListener(activityListener);
					
					ImageView photo = (ImageView) vx.findViewById(R.id.userPhoto);
					TextView tvName = (TextView) vx.findViewById(R.id.userName);
					TextView tvInterests = (TextView) vx.findViewById(R.id.interest);
					TextView tvProfs = (TextView) vx.findViewById(R.id.profession);
					
					String photoId = itemArr[2];//use photoId, rather than masterPhotoId
					String src = LesConst.WEBSITE_ROOT + photoId;
					int width = PHOTO_WIDTH;
					// Both size arguments are PHOTO_WIDTH, which is 60.
					int pixelPerDip = width;
					loadZoomedImage(photo, src, width, pixelPerDip);
					tvName.setText(Utils.decodeUTF8(itemArr[1]));
					
					//leisure/possession
					String text = Utils.decodeUTF8(itemArr[6]).trim();
					// Empty text leaves the layout's default text in place.
					if (!Utils.isNullOrEmpty(text)) {
						tvInterests.setText(text);
					}
					text = Utils.decodeUTF8(itemArr[7]).trim();
					if (!Utils.isNullOrEmpty(text)) {
						tvProfs.setText(text);
					}
					
					this.items.add(vx);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
