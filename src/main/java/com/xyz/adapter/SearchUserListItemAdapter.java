/*
 * Turns an array of delimited user records into a list of inflated friend_user_item row views in
 * one pass, rather than through getView. Each record is split into an id, a name, a photo path and
 * three optional text fields. The photo is loaded through the inherited loadZoomedImage. The id
 * and name are stored as tags on the photo and name views so click handlers can read them back.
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

public class SearchUserListItemAdapter extends ImageLoader {

	private Context context;
	/**
	 * The photo is requested at 60 by 60 in loadZoomedImage.
	 */
	private final int PHOTO_WIDTH = 60;
	private String[] resultArr;
	
	public SearchUserListItemAdapter(Context context, String[] arr){
		this.context = context;
		resultArr = arr;
	}
	
	@Override
	public int getCount() {
		return resultArr != null ? resultArr.length : 0;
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
		// The result stays null when resultArr is null or empty, so callers get null rather than
		// an empty list.
		ArrayList<View> listOfView = null;
		if(resultArr != null && resultArr.length > 0){
			listOfView = new ArrayList<View>();
			for(int c=0; c < resultArr.length; c++){
				String record = resultArr[c];
				View itemView = View.inflate(context, R.layout.friend_user_item, null);
				ImageView photo = (ImageView)itemView.findViewById(R.id.userPhoto);
				TextView userName = (TextView)itemView.findViewById(R.id.userName);
				
				TextView interestTV = (TextView)itemView.findViewById(R.id.interest);
				TextView professionTV = (TextView)itemView.findViewById(R.id.profession);
				TextView locationTV = (TextView)itemView.findViewById(R.id.loc);
				
				// Each record needs at least six fields after splitting on VALUE_SP, in the order
				// id, name, photo path, interest, profession, location. With fewer fields the
				// array access throws ArrayIndexOutOfBoundsException.
				String[] temp = record.split(LesConst.VALUE_SP);
				String id = temp[0];
				// The row's root tag is the bare id, while the photo and name views get the
				// combined id-and-name text below.
				itemView.setTag(id);
				String nameText = Utils.decodeUTF8(temp[1]);
				String colText = temp[2];
				String interestText = Utils.decodeUTF8(temp[3]).trim();
				String professionText = Utils.decodeUTF8(temp[4]).trim();
				String locationText = Utils.decodeUTF8(temp[5]).trim();
				// The tag is the id, then OBJECT_SP, then the name passed back through
				// Utils.encodeUTF8. For id 42 that gives "42" + OBJECT_SP + the encoded name.
				String allText = id + LesConst.OBJECT_SP + Utils.encodeUTF8(nameText);
				
				// The photo path from the record is appended directly to WEBSITE_ROOT to form the
				// image URL.
				String url = LesConst.WEBSITE_ROOT + colText;
				loadZoomedImage(photo, url, PHOTO_WIDTH, PHOTO_WIDTH);
				photo.setTag(allText);
				userName.setText(nameText);
				userName.setTag(allText);
				// An empty field leaves the layout's default text in place.
				if(!"" .equals(interestText)) interestTV.setText(interestText);
				if(!"" .equals(professionText)) professionTV.setText(professionText);
				if(!"" .equals(locationText)) locationTV.setText(locationText);
				listOfView.add(itemView);
			}
		}
		return listOfView;
	}
}
