/*
 * Builds one product list row per encoded item string and returns the rows from getViews. Each
 * entry is split on LesConst.VALUE_SP. Index 0 is the item id, 1 the title, 3 the small icon path,
 * 4 the post time, 5 to 7 the reply, favourite and like counts, 9 the type, 10 the price, and 11
 * and 12 the poster id and name. The item id is tagged on the row and the count views so the
 * activity listener can tell which item was tapped. A delete button is enabled only for the
 * current user's own posts, and only when the adapter is editable.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

public class ProductListItemAdapter extends ImageLoader {
	private String[] resultArr;
	private Context context;
	private OnClickListener activityListener;
	/**
	 * Gates the delete button. Even when true, it only appears on rows whose poster is the current
	 * user.
	 */
	private boolean editable;

	public ProductListItemAdapter(Context context,
			OnClickListener activityListener, String[] resultArr,
			boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}

	public int getCount() {
		int count = 0;
		if (resultArr != null)
			count = resultArr.length;
		return count;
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

	/**
	 * Returns null rather than an empty list when there are no items. Each entry needs at least
	 * thirteen fields.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> viewsList = null;
		if (resultArr != null && resultArr.length > 0) {
			viewsList = new ArrayList<View>();
			for (int i = 0; i < resultArr.length; i++) {
				String[] biTmp = resultArr[i].split(LesConst.VALUE_SP);
				String itemId = biTmp[0];
				String smallIcon = biTmp[3];
				View view = View.inflate(context, R.layout.pro_list_item, null);
				view.setOnClickListener(activityListener);
				TextView itemTitle = (TextView) view
						.findViewById(R.id.itemTitle);
				ImageView postPhoto = (ImageView) view
						.findViewById(R.id.postPhoto);
				TextView posterName = (TextView) view
						.findViewById(R.id.posterName);
				TextView replies = (TextView) view.findViewById(R.id.replies);
				TextView favs = (TextView) view.findViewById(R.id.favs);
				TextView likes = (TextView) view.findViewById(R.id.likes);
				TextView postTime = (TextView) view.findViewById(R.id.postTime);
				TextView delBtn = (TextView) view.findViewById(R.id.delBtn);
				view.setTag(itemId);
				String posterId = biTmp[11];
				String pname = Utils.decodeUTF8(biTmp[12]);
				posterName.setText(pname);
				posterName.setTag(posterId);
				String subTime = biTmp[4];
				postTime.setText(subTime);
				String title = Utils.decodeUTF8(biTmp[1]).trim();
				String price = Utils.decodeUTF8(biTmp[10]).trim();
				String type = Utils.decodeUTF8(biTmp[9]).trim();
				// Title "Bike" with price "20" and type "Sale" becomes "Bike • " +
				// parsePrices("20") + " • Sale". An empty price or type is left out along with its
				// bullet.
				StringBuffer buf = new StringBuffer(title);
				if (!Utils.isNullOrEmpty(price)) {
					String priceFixed = Utils.parsePrices(price);
					buf.append(" \u2022 ").append(priceFixed);
				}
				if (!Utils.isNullOrEmpty(type)) {
					buf.append(" \u2022 ").append(type);
				}
				itemTitle.setText(buf);
				// bind icon
				loadImage(postPhoto, LesConst.WEBSITE_ROOT + smallIcon);
				String repliesCount = biTmp[5];
				// The count is appended after the label text already set in the layout, for
				// example "Replies 3". This does not pile up because each row is freshly inflated.
				replies.setText(replies.getText() + " " + repliesCount);
				replies.setTag(itemId);
				String favsCount = biTmp[6];
				favs.setText(favs.getText() + " " + favsCount);
				favs.setTag(itemId);
				String likesCount = biTmp[7];
				likes.setText(likes.getText() + " " + likesCount);
				likes.setTag(itemId);
				// The poster id is compared with the current user id written in decimal. The
				// delete button gets its tag and listener only inside this branch.
				if (editable && posterId.equals("" + AppConst.userState.getUserId())) {
					delBtn.setVisibility(View.VISIBLE);
					delBtn.setTag(itemId);
					delBtn.setOnClickListener(activityListener);
				}
				viewsList.add(view);
			}
		}
		return viewsList;
	}
}
