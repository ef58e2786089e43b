/*
 * Shows a flat array of delimited item records two per row, each row holding a left column and a
 * right column. getCount halves the record count, rounding up, and getView takes the pair at
 * position*2 and position*2+1, passes each record to fillView and hides any column left without
 * data. fillView splits one record by LesConst.VALUE_SP and binds its fields by index to the
 * column's views, picking view ids for column 0 or 1 from viewId. addViews builds the same rows
 * eagerly into the items list, which delView and removeAllViews then maintain apart from getView.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 双列列表适配器，每行显示两个条目
 * 
 */
public class ColsProductListAdapter extends ImageLoader
{

    protected Context context;

    /** 布局ID */
    protected int resource;

    protected LayoutInflater inflater;

    /**
     * Each element is one item record, not one row, so the row count is about half its length.
     */
    private String[] proArr;

    // 自定义监听接口，通过activity设置监听
    private View.OnClickListener activityListener;

    /**
     * Null until addViews runs with non-empty data, and null again after removeAllViews.
     */
    private List<View> items;

    public ColsProductListAdapter(Context context, int textViewResourceId, String[] proArr, View.OnClickListener clickListener)
    {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = textViewResourceId;
        this.proArr = proArr;
        this.activityListener = clickListener;
    }

    public void setProArr(String[] proArr)
    {
        this.proArr = proArr;
    }

    /**
     * 获取数据
     */
    public String[] getProArr()
    {
        return this.proArr;
    }

    /**
     * 重新计算View条目数
     */
    @Override
    public int getCount()
    {
        // Rounds up so an odd last record still gets a row: 5 records give 5 % 2 = 1, so 5 / 2 + 1
        // = 3 rows, while 4 records give exactly 2. A null array gives 0 rows.
        int count = 0;
        if (this.proArr != null)
        {
            int tmpLen = this.proArr.length;
            if (tmpLen % 2 > 0)
            {
                count = tmpLen / 2 + 1;
            }
            else
            {
                count = tmpLen / 2;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int id)
    {
        Object returnValue = null;
        try
        {
            // The index goes straight into the record array, and any out-of-range access is
            // caught, leaving null as the result.
            returnValue = this.proArr[id];
        }
        catch (Exception e)
        {}
        return returnValue;
    }

    @Override
    public long getItemId(int id)
    {
        return id;
    }

    /**
     * Sets the view attributes
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View localView = convertView;
        ColsProductItemListHolder listHolder = null;
        // A new row is inflated only when there is no recycled view. The holder stored as the tag
        // lets later calls skip the findViewById lookups.
        if (convertView == null)
        {
            localView = this.inflater.inflate(this.resource, null);
            listHolder = new ColsProductItemListHolder();
            listHolder.colItem0View = (LinearLayout)localView.findViewById(R.id.colItem0);
            listHolder.colItem1View = (LinearLayout)localView.findViewById(R.id.colItem1);

            localView.setTag(listHolder);
        }
        else
        {
            listHolder = (ColsProductItemListHolder)localView.getTag();
        }

        int rtn = this.proArr.length;
        int loopLen;
        // Counts the records left from this row's start, capped at 2. With 5 records, row 2 starts
        // at index 4, and 5 - 4 = 1 gives loopLen 1.
        if ((rtn - position * 2) < 2)
        {
            loopLen = rtn - position * 2;
        }
        else
        {
            loopLen = 2;
        }

        List<String> trunkArr = new ArrayList<String>();
        for (int i = position * 2; i < position * 2 + loopLen; i++)
        {
            if (i >= this.proArr.length)
            {
                break;
            }
            try
            {
                trunkArr.add(this.proArr[i]);
            }
            catch (Exception e)
            {}
        }
        // Each column's visibility is set again on every call because a recycled row may still
        // show the other state. INVISIBLE keeps the missing right column's space, so a lone last
        // item stays at half width.
        if (trunkArr.size() > 0)
        {
            this.fillView(trunkArr.get(0), listHolder.colItem0View, 0);
            listHolder.colItem0View.setOnClickListener(this.activityListener);
            listHolder.colItem0View.setVisibility(View.VISIBLE);
            if (trunkArr.size() > 1)
            {
                listHolder.colItem1View.setVisibility(View.VISIBLE);
                this.fillView(trunkArr.get(1), listHolder.colItem1View, 1);
                listHolder.colItem1View.setOnClickListener(this.activityListener);
            }
            else
            {
                listHolder.colItem1View.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            listHolder.colItem0View.setVisibility(View.INVISIBLE);
            listHolder.colItem1View.setVisibility(View.INVISIBLE);
        }

        return localView;
    }

    /**
     * 填充字符串内容到视图
     * 
     * @param data
     * @param view
     */
    public void fillView(String data, View view, int viewId)
    {
        try
        {
            // Fields are read by fixed position, and index 49 is the highest one read. If the
            // split gives fewer fields, the exception is caught and the fields after the failing
            // read are not bound.
            String[] baseInfo = data.split(LesConst.VALUE_SP);
            String id = baseInfo[0];
            String adderId = baseInfo[11];
            String adderName = Utils.decodeUTF8(baseInfo[12]);
            String adderAvatar = baseInfo[13];

            String videoheight = baseInfo[4];

            String smallUrl = Utils.decodeUTF8(baseInfo[3]).trim();

            String title = Utils.decodeUTF8(baseInfo[1]).trim();
            String itemPrice = Utils.decodeUTF8(baseInfo[10]).trim();
            Utils.toIntValue(baseInfo[15]);

            Utils.decodeUTF8(baseInfo[23]).trim();
            Utils.decodeUTF8(baseInfo[24]).trim();
            Utils.decodeUTF8(baseInfo[49]).trim();
            String videoUrl = baseInfo[32].trim();

            // The column's tag carries the item id for the shared click listener, and the poster
            // photo, poster name and favourite views get their own tags further down.
            view.setTag(id);
            view.setOnClickListener(this.activityListener);

            ImageView postPhoto = (ImageView)view.findViewById((viewId == 0 ? R.id.postPhoto0 : R.id.postPhoto1));

            FrameLayout videoProPhotoBox = (FrameLayout)view.findViewById((viewId == 0 ? R.id.videoItemBox0 : R.id.videoItemBox1));

            ImageView videoProPhoto = (ImageView)view.findViewById((viewId == 0 ? R.id.videoItem0 : R.id.videoItem1));

            // A non-empty video URL wins: the photo is hidden and Glide loads the video URL into
            // the video box's image. Otherwise the video box is hidden and the photo path is used.
            if (!Utils.isNullOrEmpty(videoUrl))
            {
                postPhoto.setVisibility(View.GONE);
                videoProPhotoBox.setVisibility(View.VISIBLE);
                try
                {
                    Glide.with(this.context).load(videoUrl).into(videoProPhoto);
                }
                catch (Exception e)
                {}
            }
            else
            {
                videoProPhotoBox.setVisibility(View.GONE);
                // 加载图片
                if (Utils.isNullOrEmpty(smallUrl))
                {
                    postPhoto.setImageResource(R.drawable.no_pic_vertical);
                }
                else
                {
                    // The photo field can hold several entries split by LesConst.OBJECT_SP. Only
                    // the first is used, prefixed with LesConst.WEBSITE_ROOT.
                    String[] smallUrlArr = smallUrl.split(LesConst.OBJECT_SP);
                    smallUrl = LesConst.WEBSITE_ROOT + smallUrlArr[0];
                    // Paths ending in "gif" or "GIF" go through the inherited loadImage, and all
                    // others go through Glide. The poster avatar below uses the same test.
                    if (!smallUrl.endsWith("gif") && !smallUrl.endsWith("GIF"))
                    {
                        try
                        {
                            Glide.with(this.context).load(smallUrl).into(postPhoto);
                        }
                        catch (Exception e)
                        {}
                    }
                    else
                    {
                        try
                        {
                            this.loadImage(postPhoto, smallUrl);
                        }
                        catch (Exception e)
                        {}
                    }
                }
                postPhoto.setVisibility(View.VISIBLE);
            }

            TextView itemTitle = (TextView)view.findViewById((viewId == 0 ? R.id.itemTitle0 : R.id.itemTitle1));
            TextView itemPriceTextView = (TextView)view.findViewById((viewId == 0 ? R.id.itemPrice0 : R.id.itemPrice1));

            // 填充其他数据
            // 头像
            ImageCircleView adderPhoto = (ImageCircleView)view.findViewById((viewId == 0 ? R.id.adderPhoto0 : R.id.adderPhoto1));
            if (!adderAvatar.endsWith("gif") && !adderAvatar.endsWith("GIF"))
            {
                try
                {
                    Glide.with(this.context).load(adderAvatar).into(adderPhoto);
                }
                catch (Exception e)
                {}
            }
            else
            {
                try
                {
                    this.loadImage(adderPhoto, adderAvatar);
                }
                catch (Exception e)
                {}
            }
            adderPhoto.setTag(adderId);
            adderPhoto.setOnClickListener(this.activityListener);

            TextView posterNameTextView = (TextView)view.findViewById((viewId == 0 ? R.id.posterName0 : R.id.posterName1));
            boolean isLike = Utils.toBooleanValue(baseInfo[20]);
            String favsCount = baseInfo[6];
            ImageView favsIcon = (ImageView)view.findViewById((viewId == 0 ? R.id.favsIcon0 : R.id.favsIcon1));
            favsIcon.setOnClickListener(this.activityListener);
            TextView favsCountTextView = (TextView)view.findViewById((viewId == 0 ? R.id.favsCount0 : R.id.favsCount1));
            favsCountTextView.setText(favsCount);
            favsCountTextView.setTag(id);
            // The icon tag joins "on" or "off" with the item id, so one tag carries both the
            // current like state and the item. The count text colour follows the same flag.
            if (isLike)
            {
                favsIcon.setImageResource(R.drawable.ilike_on);
                favsIcon.setTag("on" + id);
                favsCountTextView.setTextColor(context.getResources().getColor(R.color.red_letter));
            }
            else
            {
                favsIcon.setImageResource(R.drawable.ilike_off);
                favsIcon.setTag("off" + id);
                favsCountTextView.setTextColor(context.getResources().getColor(R.color.middle_grey));
            }

            // 标题
            StringBuffer titleSb = new StringBuffer(title);

            // 价格
            if (!Utils.isNullOrEmpty(itemPrice))
            {
                itemPriceTextView.setText(Utils.parsePrices(itemPrice));
                itemPriceTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                itemPriceTextView.setText("...");
                itemPriceTextView.setVisibility(View.VISIBLE);
            }

            itemTitle.setText(titleSb);
            posterNameTextView.setText(adderName);
            posterNameTextView.setTag(adderId);
            posterNameTextView.setOnClickListener(this.activityListener);
        }
        catch (Exception e)
        {}
    }

    /**
     * 删除标签与指定ID相同的视图
     * 
     * @param id
     */
    public void delView(String id)
    {
        int delIndex = -1;
        // The loop scans every view and keeps the last index whose tag string equals id. Only that
        // one view is removed, even if several match.
        for (int i = 0; i < this.items.size(); i++)
        {
            if (this.items.get(i).getTag() != null && this.items.get(i).getTag().toString().equals(id))
                delIndex = i;
        }
        if (delIndex > -1)
        {
            this.items.remove(delIndex);
        }
    }

    public void addViews()
    {
        this.addViews(this.proArr);
    }

    /**
     * 根据数据生成一批行视图，放入到items中
     * 
     * @param datas
     *            每个元素为一个条目的数据字符串
     */
    public void addViews(String[] datas)
    {
        // Null or empty data leaves items untouched. Otherwise the new rows are appended, so
        // repeated calls add to what is already in the list.
        if (datas != null && datas.length > 0)
        {
            if (this.items == null)
                this.items = new ArrayList<View>();
            int dLen = datas.length;
            // The row count comes from Utils.calRowSize. Each column index is checked against dLen
            // below, so a row beyond the data gets no record filled in.
            int vLen = Utils.calRowSize(dLen, 2);
            View localView;
            LinearLayout colItem0;
            LinearLayout colItem1;
            for (int i = 0; i < vLen; i++)
            {
                localView = this.inflater.inflate(this.resource, null);
                colItem0 = (LinearLayout)localView.findViewById(R.id.colItem0);
                colItem1 = (LinearLayout)localView.findViewById(R.id.colItem1);

                // The left column is filled only when its index exists, and it is never hidden
                // here. The right column is made INVISIBLE when record i*2+1 is past the end.
                if (i * 2 < dLen)
                {
                    this.fillView(datas[i * 2], colItem0, 0);
                }

                if (i * 2 + 1 < dLen)
                {
                    this.fillView(datas[i * 2 + 1], colItem1, 1);
                }
                else
                {
                    colItem1.setVisibility(View.INVISIBLE);
                }
                this.items.add(localView);
            }
        }
    }

    public List<View> getItems()
    {
        return this.items;
    }

    public void removeAllViews()
    {
        // Drops the whole list. The next addViews call creates a new one.
        this.items = null;
    }
}
