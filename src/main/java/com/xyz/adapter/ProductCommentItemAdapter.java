/*
 * Turns each encoded comment string into its own inflated comment row and returns the rows as a
 * list from getViews, not through getView. Each entry is split on LesConst.VALUE_SP into comment
 * id, HTML text, post time, poster uid, poster name and photo path, and the text and name are
 * decoded with Utils.decodeUTF8. The one click listener passed in is shared by every row. Each
 * tapped view's tag tells it which comment or poster was hit. Links tapped inside a comment's
 * WebView are sent to WebPageActivity by the inner WebViewClientMonitor.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;

import java.util.ArrayList;

public class ProductCommentItemAdapter extends ImageLoader {
	/**
	 * Each entry must hold at least six VALUE_SP-separated fields, because getViews reads indexes
	 * 0 to 5 and fewer fields throws ArrayIndexOutOfBoundsException.
	 */
	private String[] shCommentArr;
	private Context context;
	private OnClickListener clickListener;

	public ProductCommentItemAdapter(Context context,
			OnClickListener clickListener, String[] shCommentArr) {
		this.context = context;
		this.clickListener = clickListener;
		this.shCommentArr = shCommentArr;
	}

	/**
	 * A null array counts as zero comments.
	 */
	public int getCount() {
		int count = 0;
		if (shCommentArr != null)
			count = shCommentArr.length;
		return count;
	}

	/**
	 * Returns the boxed position itself, not the comment string.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Returns null rather than an empty list when there are no comments, so callers must check for
	 * null. Every call inflates fresh views.
	 */
	public ArrayList<View> getViews() {
		View view = null;
		ArrayList<View> viewsList = null;
		if (shCommentArr != null && shCommentArr.length > 0) {
			viewsList = new ArrayList<View>();
			for (int i = 0; i < shCommentArr.length; i++) {
				view = View.inflate(context, R.layout.comment_item, null);
				if (clickListener != null)
					view.setOnClickListener(clickListener);
				ImageCircleView posterPhoto = (ImageCircleView) view
						.findViewById(R.id.posterPhoto);
				posterPhoto.setOnClickListener(clickListener);
				TextView posterName = (TextView) view
						.findViewById(R.id.posterName);
				posterName.setOnClickListener(clickListener);
				WebView commentText = (WebView) view
						.findViewById(R.id.commentText);
				TextView postTime = (TextView) view.findViewById(R.id.postTime);
				TextView delComment = (TextView) view
						.findViewById(R.id.delComment);
				// For example, an entry splits into [id, text, time, uid, name, photo], and each
				// index below reads one of those slots.
				String[] commArr = shCommentArr[i].split(LesConst.VALUE_SP);
				String commentId = commArr[0];
				// The row and the delete button carry the comment id, while the photo and name
				// carry the poster uid. This lets the shared listener tell a comment tap from a
				// poster tap.
				view.setTag(commentId);
				if (clickListener != null) {
					delComment.setOnClickListener(clickListener);
					delComment.setTag(commentId);
				}
				String commText = Utils.decodeUTF8(commArr[1]);
				Utils.formatWebView(commentText);
				// A colour value of 0 is fully transparent, so the row's own background shows
				// behind the comment HTML.
				commentText.setBackgroundColor(0);
				// Relative links and images inside the comment resolve against
				// LesConst.WEBSITE_ROOT.
				commentText.loadDataWithBaseURL(LesConst.WEBSITE_ROOT,
						commText, LesConst.TEXT_HTML, LesConst.UTF_8, null);
				// Link taps are caught here, so they never navigate inside the small comment
				// WebView.
				commentText.setWebViewClient(new WebViewClientMonitor());
				postTime.setText(commArr[2]);
				String uid = commArr[3];
				// The delete button is shown only when the poster uid string equals the current
				// user id written in decimal. For example, uid "34" with getUserId() 34 shows it,
				// and any other uid leaves the layout's default visibility.
				if (uid.equals("" + AppConst.userState.getUserId()))
					delComment.setVisibility(View.VISIBLE);
				String uname = Utils.decodeUTF8(commArr[4]);
				posterPhoto.setTag(uid);
				posterName.setTag(uid);
				posterName.setText(uname);
				String photoSm = commArr[5];
				loadImage(posterPhoto, photoSm);
				viewsList.add(view);
			}
		}
		return viewsList;
	}

	class WebViewClientMonitor extends WebViewClient {
		/**
		 * Every URL the comment tries to load is unwrapped and cleaned, then opened in
		 * WebPageActivity under the "url" extra. Returning true stops the WebView from loading it
		 * itself.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Bundle bundle = new Bundle();
			String fixedUrl = url;
			if (url.indexOf("/redir") != -1)
				fixedUrl = Utils.decodeUTF8(url.replace(LesConst.WEBSITE_ROOT + "redir?url=", ""));
			String realUrl = Utils.filterHttp(fixedUrl);
			bundle.putString("url", realUrl);
			Intent pageIntent = new Intent(context, WebPageActivity.class);
			pageIntent.putExtras(bundle);
			context.startActivity(pageIntent);
			return true;
		}
	}
}
