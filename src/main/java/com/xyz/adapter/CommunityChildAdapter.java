/*
 * Shows a grid of local image paths, each cell with pick and unpick buttons and a tap-to-preview
 * image. Picks are recorded in mSelectMap by grid position. Picking is refused once the photos
 * already in AppConst.tweetEditState plus the current picks reach
 * ProductEditState.MAX_PHOTO_COUNT. Each pick or unpick calls changeSelectItems to rewrite the
 * count tip in the host activity. Images come from NativeImageLoader, which either returns a
 * bitmap right away or later calls back with one. The callback finds its cell again through the
 * path stored as the ImageView's tag.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.app.constant.AppConst;
import com.xyz.state.ProductEditState;
import com.xyz.together.PhotoActivity;
import com.xyz.together.R;
import com.xyz.together.tweet.PhotoUploadDirPhotosActivity;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommunityChildAdapter extends BaseAdapter
{

    protected LayoutInflater mInflater;

    private GridView mGridView;

    private Context context = null;

    private List<String> list;

    /**
     * The same Point is shared by all cells and is updated whenever any cell's image view reports
     * its measured size, and it is then passed to the image loader as the target size.
     */
    private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象

    /** 用来存储图片的选中情况 */
    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

    public CommunityChildAdapter(Context context, List<String> list, GridView mGridView)
    {

        this.context = context;

        this.list = list;

        this.mGridView = mGridView;

        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount()
    {

        return null == list ? 0 : list.size();

    }

    @Override
    public Object getItem(int position)
    {

        return list.get(position);

    }

    @Override
    public long getItemId(int position)
    {

        return position;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder viewHolder;
        final String path = list.get(position);
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.grid_child_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mImageView = (MyImageView)convertView.findViewById(R.id.child_image);
            viewHolder.unpickedBtnView = (TextView)convertView.findViewById(R.id.unpickedBtn);
            viewHolder.pickedBtnView = (TextView)convertView.findViewById(R.id.pickedBtn);

            // 利用回调函数获取控件的大小
            viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener()
            {
                @Override
                public void onMeasureSize(int width, int height)
                {
                    mPoint.set(width, height);
                }
            });

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
            // A recycled cell is reset to the placeholder first, so it does not keep showing the
            // previous path's image while the new one loads.
            viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
        }
        // The tag is set on every bind, so the async callback below can find this cell by path. A
        // recycled cell no longer matches its old path, so a late callback for that old path does
        // not reach it.
        viewHolder.mImageView.setTag(path);
        // Boolean.TRUE.equals treats a position missing from the map as not picked, with no
        // unboxing of null.
        boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
        viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
        viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
        viewHolder.pickedBtnView.setText(picked ? "✓" : "");
        viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Counts photos already in the edit state plus current picks. With 3 existing and
                // 2 picked, the check compares 5 against MAX_PHOTO_COUNT and shows a toast,
                // leaving the cell unpicked, once the limit is reached.
                if (AppConst.tweetEditState.getTotalPhotos().size()
                        + getSelectItems().size() >= ProductEditState.MAX_PHOTO_COUNT)
                {
                    Toast.makeText(context, "最多只能上传" + ProductEditState.MAX_PHOTO_COUNT + "张图", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The map is updated before changeSelectItems, so the tip it writes already
                // includes this pick.
                mSelectMap.put(position, true);
                viewHolder.unpickedBtnView.setVisibility(View.GONE);
                viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
                viewHolder.pickedBtnView.setText("✓");
                changeSelectItems();
            }
        });
        viewHolder.pickedBtnView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
                viewHolder.pickedBtnView.setText("");
                viewHolder.pickedBtnView.setVisibility(View.GONE);
                // Removing the key, not storing false, keeps getSelectItems and the limit check in
                // step with the buttons.
                mSelectMap.remove(position);
                changeSelectItems();
            }
        });

        // 利用NativeImageLoader类加载本地图片
        Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, this.mPoint, new NativeImageLoader.NativeImageCallBack()
        {

            @Override
            public void onImageLoader(Bitmap bitmap, String path)
            {
                // The bitmap is set only if a view with this path's tag is still in the grid.
                // Cells recycled to other paths are skipped.
                ImageView mImageView = (ImageView)mGridView.findViewWithTag(path);
                if (bitmap != null && mImageView != null)
                {
                    mImageView.setImageBitmap(bitmap);
                }
            }

        });

        // A non-null return means the image was available at once. Null shows the placeholder
        // until the callback fills it in.
        if (bitmap != null)
        {
            viewHolder.mImageView.setImageBitmap(bitmap);
        }
        else
        {
            viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
        }

        viewHolder.mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                // The tapped path is passed to the preview screen under the key "path".
                Intent intent = new Intent(context, PhotoActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * 给选择框添加动画
     * 
     * @param view
     */
    private void addAnimation(View view)
    {
        // The 14 scale steps grow from 0.5 up to 1.3 and then settle back to 1.0. Both axes play
        // together over 150 ms, so the view appears to pop.
        float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules), ObjectAnimator.ofFloat(view, "scaleY", vaules));
        set.setDuration(150);
        set.start();
    }

    public static class ViewHolder
    {

        public TextView unpickedBtnView;

        public TextView pickedBtnView;

        public MyImageView mImageView;

    }

    /**
     * 获取已经选择的图片
     * 
     * @return list
     */
    public List<Integer> getSelectItems()
    {
        // Results follow the map's insertion order, which is the order the images were picked. The
        // values are unboxed without a null check, which holds because only true is ever stored.
        List<Integer> list = new ArrayList<Integer>();
        for (Map.Entry<Integer, Boolean> entry : mSelectMap.entrySet())
        {
            if (entry.getValue())
            {
                list.add(entry.getKey());
            }
        }

        return list;
    }

    /** 刷新控件的显示 */
    public void changeSelectItems()
    {
        ((TextView)((PhotoUploadDirPhotosActivity)context).findViewById(R.id.photoTip)).setText(AppConst.tweetEditState.getTotalPhotos().size()
                + getSelectItems().size() + "/" + ProductEditState.MAX_PHOTO_COUNT);

    }

}
