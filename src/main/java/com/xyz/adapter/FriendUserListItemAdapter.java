/*
 * Builds one profile card per delimited string, covering greeting type, greeting text, time,
 * interest, profession and the users who liked it. It hands out no views by position: getCount
 * follows the string array, and the cards come from getViews, which inflates a fresh list on every
 * call. All clickable parts share the constructor's listener; tags carry either the bare id or the
 * id plus encoded name, and the like button's tag records whether the current user already liked
 * the entry.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;

/**
 * 使用者Profile列表單元
 */
public class FriendUserListItemAdapter extends ImageLoader {
    private Context          context;
    private View.OnClickListener activityListener;
    private String[]         resultArr;

    private final int PHOTO_WIDTH = 60;

    public FriendUserListItemAdapter(Context context, View.OnClickListener activityListener, String[] resultArr){
        this.context = context;
        this.activityListener = activityListener;
        this.resultArr = resultArr;
    }

    @Override
    public int getCount() {
        // Counts input strings, not built views, so it is nonzero even before getViews has run.
        if(resultArr == null){
            return 0;
        }else{
            return resultArr.length;
        }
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
        // Returns null for every position; cards are obtained only through getViews.
        return null;
    }

    public ArrayList<View> getViews(){
        // Stays null, and is returned as null, when resultArr is null or empty.
        ArrayList<View> items = null;

        if(resultArr!=null && resultArr.length>0){
            items = new ArrayList<View>();

            for(int i=0; i<resultArr.length; i++){
                View root = View.inflate(context, R.layout.friend_user_item_v2, null);

                ImageView photoView = (ImageView)root.findViewById(R.id.userPhoto);
                TextView nameView   = (TextView)root.findViewById(R.id.userName);
                TextView menu1View  = (TextView)root.findViewById(R.id.sayHiTitle);
                TextView menu2View  = (TextView)root.findViewById(R.id.interest);
                TextView menu3View  = (TextView)root.findViewById(R.id.profession);
                TextView menu4View  = (TextView)root.findViewById(R.id.addFriendBtn);
                TextView menu5View  = (TextView)root.findViewById(R.id.flirtBtn);
                TextView sayHiView  = (TextView)root.findViewById(R.id.sayHiWords);
                TextView timeView   = (TextView)root.findViewById(R.id.addTime);

                // 發表讚好使用
                RelativeLayout likeWrapper = (RelativeLayout)root.findViewById(R.id.likeUserBtnWrapper);
                TextView likeBtn = (TextView)root.findViewById(R.id.likeBtn);
                // Starts as NO and is switched to YES below only if the current user is among the
                // likers.
                likeBtn.setTag(LesConst.NO);
                LinearLayout likesLayout = (LinearLayout)root.findViewById(R.id.likesBox);

                // Indexes up to 11 are read with no try/catch, so an entry with fewer than twelve
                // fields throws and the whole getViews call fails. Fields 5 to 7 are not read.
                String[] newData = resultArr[i].split(LesConst.VALUE_SP);
                String id = newData[0];
                root.setTag(id);
                root.setOnClickListener(activityListener);

                String name = Utils.decodeUTF8(newData[1]);
                String photo = newData[2];
                String interest = Utils.decodeUTF8(newData[3]).trim();
                String profession = Utils.decodeUTF8(newData[4]).trim();
                // Field 8 selects the greeting type: NO0 shows the add-friend button, NO1 shows
                // the flirt button, and any other value leaves both at the layout's visibility.
                int hiType = Utils.toIntValue(newData[8], 0);
                if(hiType==LesConst.NO0){// 朋友請求
                    menu4View.setVisibility(View.VISIBLE);
                    menu1View.setText(R.string.post_a_friend_req);
                }else if(hiType==LesConst.NO1){//打招呼
                    menu5View.setVisibility(View.VISIBLE);
                    menu1View.setText(R.string.post_a_hi);
                }
                // 說hi的內容
                String sayHi = Utils.decodeUTF8(newData[9]).trim();
                // The greeting text and time rows are made visible only when their trimmed field
                // is non-empty.
                if(!Utils.isNullOrEmpty(sayHi)){
                    sayHiView.setText(sayHi);
                    sayHiView.setVisibility(View.VISIBLE);
                }
                String time = Utils.decodeUTF8(newData[10]).trim();
                if(!Utils.isNullOrEmpty(time)){
                    timeView.setText(time);
                    timeView.setVisibility(View.VISIBLE);
                }

                // 讚好列表
                String likeStr = Utils.decodeUTF8(newData[11]).trim();
                boolean hasLiked = false;
                if(!Utils.isNullOrEmpty(likeStr)){
                    likesLayout.setVisibility(View.VISIBLE);
                    LinearLayout likesBox = (LinearLayout)likesLayout.findViewById(R.id.likes);
                    LayoutInflater mInflater = LayoutInflater.from(context);
                    // The field is decoded first, then split on OBJECT_SP into likers, and each
                    // liker is split on VALUE_SP into id and encoded name.
                    String[] uinfoArr = likeStr.split(LesConst.OBJECT_SP);
                    for(int k=0; k<uinfoArr.length; k++){
                        String[] likeUinfo = uinfoArr[k].split(LesConst.VALUE_SP);
                        String likeId = likeUinfo[0];
                        String likeName = Utils.decodeUTF8(likeUinfo[1]);
                        // AppConst.userState must be non-null here; any liker id equal to its user
                        // id marks the entry as liked.
                        if(Utils.toLongValue(likeId)==AppConst.userState.getUserId()){
                            hasLiked = true;
                        }
                        TextView likeNameView = (TextView)mInflater.inflate(R.layout.user_link_item, null);
                        likeNameView.setText(likeName);
                        likeNameView.setTag(likeId);
                        likeNameView.setOnClickListener(activityListener);
                        likesBox.addView(likeNameView);
                        // A separator goes between names but not after the last, so three likers
                        // add five children: name, sep, name, sep, name. Each separator is tagged
                        // with the liker id before it.
                        if(k!=uinfoArr.length-1){// seperator
                            likeNameView = (TextView)mInflater.inflate(R.layout.link_item_sep, null);
                            likeNameView.setTag(likeId);
                            likesBox.addView(likeNameView);
                        }
                    }
                }
                // 是否讚過
                if(hasLiked){
                    likeBtn.setText(R.string.cancel);
                    likeBtn.setTag(LesConst.YES);
                }

                // Photo, name and both action buttons get id, OBJECT_SP, encoded name; the like
                // wrapper and the card root get only the id.
                String tag = id + LesConst.OBJECT_SP + Utils.encodeUTF8(name);

                loadZoomedImage(photoView, LesConst.WEBSITE_ROOT + photo, PHOTO_WIDTH, PHOTO_WIDTH);
                photoView.setTag(tag);

                nameView.setText(name);
                nameView.setTag(tag);

                // Interest and profession were trimmed, so blank values keep the layout's default
                // text.
                if(!"".equals(interest)){
                    menu2View.setText(interest);
                }

                if(!"".equals(profession)){
                    menu3View.setText(profession);
                }

                menu4View.setOnClickListener(activityListener);
                menu4View.setTag(tag);
                menu5View.setOnClickListener(activityListener);
                menu5View.setTag(tag);

                likeWrapper.setOnClickListener(activityListener);
                likeWrapper.setTag(id);// 按讚

                items.add(root);
            }
        }

        return items;
    }
}
