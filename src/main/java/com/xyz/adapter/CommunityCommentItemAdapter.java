/*
 * Builds one view per comment from a JSONArray of comment objects, laid out eagerly by getViews,
 * since getView returns null. Each view shows the poster's avatar and name, the post time and the
 * comment body as HTML in a WebView. The item view, avatar, name and delete button all share one
 * click listener, and their tags carry either the comment id or the poster id. Links clicked
 * inside a comment body are not followed in place but opened in WebPageActivity.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityCommentItemAdapter extends ImageLoader
{

    private Context context;

    private View.OnClickListener clickListener;

    private JSONArray commentArr;

    public CommunityCommentItemAdapter(Context context, View.OnClickListener clickListener, JSONArray commentArr)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.commentArr = commentArr;
    }

    @Override
    public int getCount()
    {
        int returnValue = 0;
        if (this.commentArr != null)
        {
            returnValue = this.commentArr.length();
        }
        return returnValue;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the comment object.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Links tapped in a comment's WebView come here. Returning true stops the WebView from loading
     * the URL itself.
     */
    class WebViewClientMonitor extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Bundle bundle = new Bundle();
            // A URL containing "/redir" has the WEBSITE_ROOT + "redir?url=" prefix stripped and
            // the rest UTF-8 decoded, so the target page opens directly. Any other URL passes
            // through unchanged, and both then go through Utils.filterHttp.
            bundle.putString("url", Utils.filterHttp(url.indexOf("/redir") != -1 ? Utils.decodeUTF8(url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "")) : url));
            Intent intent = new Intent(context, WebPageActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
            return true;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return null;
    }

    public ArrayList<View> getViews()
    {
        ArrayList<View> views = null;
        // Returns null, not an empty list, when the array is null or empty.
        if (this.commentArr != null && this.commentArr.length() > 0)
        {
            views = new ArrayList<View>();
            for (int i = 0; i < this.commentArr.length(); i++)
            {
                try
                {
                    View view = View.inflate(this.context, R.layout.comment_item, null);
                    if (this.clickListener != null)
                    {
                        view.setOnClickListener(this.clickListener);
                    }

                    ImageCircleView posterPhotoImageView = (ImageCircleView)view.findViewById(R.id.posterPhoto);
                    posterPhotoImageView.setOnClickListener(this.clickListener);
                    TextView posterNameTxv = (TextView)view.findViewById(R.id.posterName);
                    posterNameTxv.setOnClickListener(this.clickListener);
                    WebView cmtTextWv = (WebView)view.findViewById(R.id.commentText);
                    TextView postTimeTxv = (TextView)view.findViewById(R.id.postTime);
                    TextView delComment = (TextView)view.findViewById(R.id.delComment);
                    // Each comment object must hold the keys id, detail, add_time, adder_id,
                    // adder_name and adder_avatar. A missing key throws, and the catch below shows
                    // the message as a toast and skips only that comment.
                    JSONObject cmtJson = this.commentArr.getJSONObject(i);
                    String id = cmtJson.getString("id");
                    view.setTag(id);

                    if (clickListener != null)
                    {
                        delComment.setOnClickListener(clickListener);
                        // The delete button's tag is the comment id, so the shared listener can
                        // tell which comment to delete.
                        delComment.setTag(id);
                    }

                    String detail = cmtJson.getString("detail");

                    Utils.formatWebView(cmtTextWv);

                    // A zero ARGB value makes the WebView background fully transparent, so the
                    // row's own background shows through the comment.
                    cmtTextWv.setBackgroundColor(0x00000000);
                    cmtTextWv.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, detail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
                    cmtTextWv.setWebViewClient(new WebViewClientMonitor());
                    postTimeTxv.setText(cmtJson.getString("add_time"));

                    String adderId = cmtJson.getString("adder_id");
                    // The user id is turned into a string before comparing with adder_id. The
                    // delete button is made visible only for the current user's own comments, and
                    // otherwise keeps whatever visibility the layout gives it.
                    if (adderId.equals("" + AppConst.userState.getUserId()))
                    {
                        delComment.setVisibility(View.VISIBLE);
                    }
                    String adderName = cmtJson.getString("adder_name");
                    posterPhotoImageView.setTag(adderId);
                    posterNameTxv.setTag(adderId);
                    posterNameTxv.setText(adderName);
                    this.loadImage(posterPhotoImageView, cmtJson.getString("adder_avatar"));
                    views.add(view);
                }
                catch (Exception e)
                {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        return views;
    }
}
