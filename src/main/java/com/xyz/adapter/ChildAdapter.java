/*
 * Shows local image files in a GridView so the user can pick some for a product, capping the total
 * at ProductEditState.MAX_PHOTO_COUNT. Each cell's pick state lives in mSelectMap keyed by grid
 * position. Every toggle calls changeSelectItems, which rewrites the photoTip counter of the
 * hosting PhotoUploadDirPhotosActivity. Thumbnails come from NativeImageLoader either at once or
 * through a callback, which finds the cell by the file path set as the image view's tag.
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
import com.xyz.together.product.PhotoUploadDirPhotosActivity;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChildAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    private List<String> list;
    private GridView mGridView;
    private Context context = null;
    /**
     * Measured size of a cell image, written by each MyImageView's measure listener and passed to
     * the loader; it stays 0 by 0 until a cell has been measured.
     */
    private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象
    /**
     * Only true values are stored, and a key is removed on unpick. The LinkedHashMap keeps picks
     * in the order made, so getSelectItems returns positions in pick order.
     */
    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();


    /**
     * 构造函数
     * @param context       上下文Activity
     * @param list          全路径集合
     * @param mGrildView    GridView
     */
    public ChildAdapter(Context context, List<String> list,
                        GridView mGrildView) {
        this.context = context;
        this.list = list;
        this.mGridView = mGrildView;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String path = list.get(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_child_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mImageView = (MyImageView) convertView
                    .findViewById(R.id.child_image);
            viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
            viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
            viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // The placeholder is set first so a recycled cell does not show the previous file's
            // image while the new one loads.
            viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
        }
        final ViewHolder finalViewHolder = viewHolder;
        // A position absent from the map yields null, which counts as not picked.
        boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
        viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
        viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
        viewHolder.pickedBtnView.setText(picked ? "✓" : "");

        // The loader callback looks up this path tag, so it has to be set before loading starts.
        viewHolder.mImageView.setTag(path);

        viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Photos already held by the edit state plus current picks must stay below the
                // limit. If the limit were 9, then 7 held plus 2 picked give 9, so a third pick is
                // refused with a toast.
                int totalCnt = AppConst.proEditState.getTotalPhotos().size() + getSelectItems().size();
                if (totalCnt >= ProductEditState.MAX_PHOTO_COUNT) {
                    Toast.makeText(context,"最多只能上传" + ProductEditState.MAX_PHOTO_COUNT +"张图", Toast.LENGTH_SHORT).show();
                } else {
                    mSelectMap.put(position, true);

                    finalViewHolder.unpickedBtnView.setVisibility(View.GONE);
                    finalViewHolder.pickedBtnView.setVisibility(View.VISIBLE);
                    finalViewHolder.pickedBtnView.setText("✓");
                    changeSelectItems();
                }
            }
        });

        viewHolder.pickedBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalViewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
                finalViewHolder.pickedBtnView.setText("");
                finalViewHolder.pickedBtnView.setVisibility(View.GONE);

                // Removing the key drops the position from the pick order, so picking it again
                // places it last.
                mSelectMap.remove(position);
                changeSelectItems();
            }
        });


        // A bitmap returned at once is shown directly. Otherwise the callback paints it later, but
        // only if a view tagged with this path is still in the grid, which skips cells recycled
        // for another file in the meantime.
        Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path,
                this.mPoint, new NativeImageLoader.NativeImageCallBack() {
                    // 在NativeImageLoader里面定义的回调接口，用来回调是否获得了bitmap对象，
                    // 如果获得了bitmap对象，会通过下面的方法传入回调这里
                    @Override
                    public void onImageLoader(Bitmap bitmap, String path) {
                        ImageView mImageView = (ImageView) mGridView
                                .findViewWithTag(path);
                        if (bitmap != null && mImageView != null) {
                            mImageView.setImageBitmap(bitmap);
                        }
                    }
                });
        if (bitmap != null) {
            viewHolder.mImageView.setImageBitmap(bitmap);
        } else {
            viewHolder.mImageView
                    .setImageResource(R.drawable.friends_sends_pictures_no);
        }
        viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image opens PhotoActivity with the file path in the path extra.
                Bundle b = new Bundle();
                b.putString("path", path);
                Intent intent = new Intent(context, PhotoActivity.class);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Scales the view on both axes from 0.5 up to 1.3 and back down to 1.0 over 150 ms.
     */
    private void addAnimation(View view) {
        float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
                1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
                ObjectAnimator.ofFloat(view, "scaleY", vaules));
        set.setDuration(150);
        set.start();
    }

    public static class ViewHolder {
        public MyImageView mImageView;
        public TextView unpickedBtnView;
        public TextView pickedBtnView;
    }

    public List<Integer> getSelectItems() {
        List<Integer> positions = new ArrayList<Integer>();
        for(Map.Entry<Integer, Boolean> entry:mSelectMap.entrySet()){
            boolean value=entry.getValue();
            if (value) {
                positions.add(entry.getKey());
            }

        }
        return positions;
    }

    public void changeSelectItems() {
        // The context must be a PhotoUploadDirPhotosActivity with a photoTip view, or the cast
        // fails. The counter reads held plus picked photos over the limit.
        TextView photoTipView = (TextView) ((PhotoUploadDirPhotosActivity)this.context).findViewById(R.id.photoTip);
        photoTipView.setText(AppConst.proEditState.getTotalPhotos().size() + getSelectItems().size() + "/" + ProductEditState.MAX_PHOTO_COUNT);
    }
}
