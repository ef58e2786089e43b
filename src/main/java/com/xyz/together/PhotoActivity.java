/*
 * Shows one photo full screen and offers a popup menu to share it, save it or add it to favorites.
 * The image comes from the "photo_url" extra, loaded on a worker thread, or else from the "path"
 * extra, loaded through loadImage or Glide. Both the options box and the menu key open the popup,
 * and the tapped row's position picks the action. Worker threads report results through three
 * Handlers created in onCreate, which hide the loading box or show toasts on the main thread.
 */
package com.xyz.together;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.product.FavPhotoWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PhotoActivity extends ActivityBase {

	/**
	 * Folder under the external storage root where saveFile writes images; the same text is shown
	 * in the save-success toast.
	 */
	private static final String ALBUM_PATH =  Environment
			.getExternalStorageDirectory() + "/dgc/download/";
	private final Context context = PhotoActivity.this;
	private Point mPoint = new Point(0, 0);

	private ImageView backBtnView;
	private LinearLayout opPicOptsBoxView;
	private ListView settingsOptItemsView;
	private PopupWindow settingsWindow;
	private String[] settingsOptItemList;

	/**
	 * Rows are dispatched by position (0 share, 1 save, 2 favorite), so the order of
	 * R.array.pic_settings_items must match. Sharing a URL photo downloads it again through
	 * URLImageGetter, whose task calls shareTo when done; a local photo shares the drawable
	 * already on screen.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position == 0) {
				settingsWindow.dismiss();
				if (Utils.isNullOrEmpty(photoUrl)) {
					shareTo(bigPicView.getDrawable());
				} else {
					PhotoActivity.URLImageGetter UI = new PhotoActivity.URLImageGetter(
							context);
					UI.getDrawable(photoUrl);
				}
			} else if (position == 1) {
				settingsWindow.dismiss();
				// Saving runs on its own thread and reports back through downloadPhotoHandler.
				new Thread(saveFileRunnable).start();
			} else if (position == 2) {
				settingsWindow.dismiss();
				// Favoriting needs a logged-in user; otherwise the login popup opens with a null
				// argument.
				if (AppConst.userState.isLoggedIn()) {
					favPhoto();
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

	/**
	 * Assigned in onCreate: respHandler gets the URL-loaded bitmap, downloadPhotoHandler the save
	 * result, addPhotoToFavHandler the favorite result.
	 */
	private Handler respHandler;
	private Handler downloadPhotoHandler;
	private Handler addPhotoToFavHandler;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.opPicOptsBox == v.getId()) {
				popupSettings();
			}
		}
	};
	
	private ImageView bigPicView;
	private FrameLayout loadingOuterBoxView;
	/**
	 * When both are set, onCreate loads from photoUrl and ignores path.
	 */
	private String photoUrl;
	private String path;

	/**
	 * Converts the drawable to a bitmap, writes it as PNG bytes into the file from
	 * createImageFile, and attaches that file's Uri as EXTRA_STREAM before opening a chooser. Any
	 * exception is only printed, so no chooser appears.
	 */
	private void shareTo(final Drawable drawable) {
		String title = this.getResources().getString(R.string.app_name) + "图片分享";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "分享图片");
		shareIntent.putExtra(Intent.EXTRA_TEXT, title);
		shareIntent.putExtra("sms_body", title);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra("Kdescription", title);
		shareIntent.setType("image/*");
		try {
			Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			byte[] byteArray = stream.toByteArray();
			File file = createImageFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(byteArray);
			fos.close();
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

			startActivity(Intent.createChooser(shareIntent, "分享图片"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * getDrawable starts a background download and returns null at once; the downloaded drawable
	 * goes to shareTo, not back to the caller.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		TextView textView;
		Context context;

		public URLImageGetter(Context context) {
			this.context = context;
		}

		@Override
		public Drawable getDrawable(String source) {
			PhotoActivity.URLImageGetter.ImageGetterAsyncTask asyncTask = new PhotoActivity.URLImageGetter.ImageGetterAsyncTask();
			asyncTask.execute(new String[] { source });
			return null;
		}

		public class ImageGetterAsyncTask extends
				AsyncTask<String, Void, Drawable> {
			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null) {
					shareTo(result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			/**
			 * Opens the URL, decodes the stream, converts it to a bitmap, passes it to maxZoom and
			 * wraps it again. Any exception returns null, and onPostExecute then skips sharing
			 * without a message.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable newDrawable;
				try {
					URL url = new URL(urlString);
					InputStream is = url.openStream();
					Drawable tempDrawable = Drawable.createFromResourceStream(
							context.getResources(), null, is, "", null);

					Bitmap b = ImageUtil.drawableToBitmap(tempDrawable);
					maxZoom(b);
					newDrawable = new BitmapDrawable(getResources(), b);
				} catch (Exception e) {
					return null;
				}

				Rect bounds = getDefaultImageBounds(context);
				int pixelWidth = bounds.width();
				int pixelHeight = bounds.height();
				// The scale is the larger of the two size ratios against the bounds, never below
				// 1, so images only shrink. With bounds 1080x810, a 2160x810 image gives ratios
				// 2.0 and 1.0, so its bounds become 1080x405; a 540x405 image gives 0.5 and 0.5,
				// rounds up to 1, and keeps its size.
				double imageScaleRatio = 1.0D;
				double widthRatio = (double) newDrawable
						.getIntrinsicWidth() / (double) pixelWidth;
				double heightRatio = (double) newDrawable
						.getIntrinsicHeight() / (double) pixelHeight;
				if (widthRatio > heightRatio) {
					imageScaleRatio = widthRatio;
				} else {
					imageScaleRatio = heightRatio;
				}

				if (imageScaleRatio < 1.0D) {
					imageScaleRatio = 1.0D;
				}

				newDrawable
						.setBounds(
								0,
								0,
								(int) ((double) newDrawable
										.getIntrinsicWidth() / imageScaleRatio),
								(int) ((double) newDrawable
										.getIntrinsicHeight() / imageScaleRatio));
				return newDrawable;
			}
		}

		/**
		 * Width is the display width and height is three quarters of it with integer division,
		 * e.g. 1080 gives 810. The context must be an Activity because of the cast.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

	}

	/**
	 * The window is built only on the first call and reused afterwards, so the view inflated on
	 * later calls goes unused. It is 240 px wide and drops down 165 px to the left of the options
	 * box.
	 */
	private void popupSettings() {
		String[] item = getResources().getStringArray(
				R.array.pic_settings_items);

		View contentView = LayoutInflater.from(context).inflate(
				R.layout.popup_opts, null);

		if (null == settingsWindow) {
			settingsOptItemsView = (ListView) contentView
					.findViewById(R.id.popupOptItems);
			settingsOptItemsView.setOnItemClickListener(itemClickListener);

			settingsOptItemList = item;
			SettingsOptItemsAdapter mAdapter = new SettingsOptItemsAdapter();
			settingsOptItemsView.setAdapter(mAdapter);
			settingsWindow = new PopupWindow(contentView, 240,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable plus focusable and outside-touchable settings let the popup
			// take focus and react to touches outside it.
			settingsWindow.setBackgroundDrawable(new BitmapDrawable());
			settingsWindow.setFocusable(true);
			settingsWindow.setOutsideTouchable(true);
		}
		settingsWindow.showAsDropDown(opPicOptsBoxView, -165, 0);
		settingsWindow.update();
	}

	/**
	 * Reads settingsOptItemList, which popupSettings sets before attaching this adapter.
	 */
	private final class SettingsOptItemsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return settingsOptItemList.length;
		}

		@Override
		public Object getItem(int position) {
			return settingsOptItemList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Text is set only when a row is newly inflated; a recycled row is returned as it is.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.popup_opt_item, null);
				ViewHolder vHolder = new ViewHolder();
				vHolder.popupOptItem = (TextView) convertView
						.findViewById(R.id.popupOptItem);
				vHolder.popupOptItem.setText(settingsOptItemList[position]);
				convertView.setTag(vHolder);
			} else {
				ViewHolder vHolder = (ViewHolder) convertView.getTag();
			}

			return convertView;
		}

		private final class ViewHolder {
			TextView popupOptItem;
		}
	}

	/**
	 * Reads the "photo_url" and "path" extras, binds the views, creates respHandler before
	 * starting the URL thread that sends to it, and starts loading from the URL or else the path.
	 * After that it creates the save and favorite handlers. If neither extra is set, nothing loads
	 * and the loading box stays visible.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		Intent intent = getIntent();
		if (intent != null) {
			photoUrl = intent.getStringExtra("photo_url");
			path = intent.getStringExtra("path");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		opPicOptsBoxView = (LinearLayout) findViewById(R.id.opPicOptsBox);
		opPicOptsBoxView.setOnClickListener(activityListener);

		bigPicView = (ImageView) findViewById(R.id.bigPic);
		loadingOuterBoxView = (FrameLayout) findViewById(R.id.loadingOuterBox);

		// YES shows the bitmap and hides the loading box; any other value hides the box and shows
		// the connection-unavailable toast. An exception while handling falls back to the
		// photo-unloaded toast.
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				final int flag = msg.what;
				try {
					if (flag == LesConst.YES) {
						Bitmap noUserImg = (Bitmap) msg.obj;
						bigPicView.setImageBitmap(noUserImg);
						loadingOuterBoxView.setVisibility(View.GONE);
					} else {
						loadingOuterBoxView.setVisibility(View.GONE);
						Toast.makeText(
								PhotoActivity.this,
								getResources()
										.getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(PhotoActivity.this,
							getResources().getString(R.string.PHOTO_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		if (!Utils.isNullOrEmpty(photoUrl)) {
			Thread th = new Thread() {
				@Override
				public void run() {
					try {
						Drawable drawable = ImageUtil
								.loadImageFromUrl(photoUrl);
						// The loaded drawable is cast to BitmapDrawable; only an IOException sends
						// NO.
						Bitmap mBitmap = ((BitmapDrawable) drawable).getBitmap();
						Message msg = new Message();
						msg.what = LesConst.YES;
						msg.obj = mBitmap;
						respHandler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = LesConst.NO;
						respHandler.sendMessage(msg);
					}
				}
			};
			th.start();
		} else if (!Utils.isNullOrEmpty(path)) {
			loadingOuterBoxView.setVisibility(View.GONE);
			try {
				if (path.endsWith("gif") || path.endsWith("GIF")) {
					loadImage(bigPicView, path);
				} else {
					Glide.with(context).load(path).into(bigPicView);
				}
			} catch (Exception e) {
			}
		}

		// On YES the toast shows res_msg from the save thread. On any other value it shows the
		// generic connection-unavailable text, not the DOWNLOAD_FAILED text put into res_msg.
		downloadPhotoHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				final int flag = msg.what;
				String res_msg = msg.getData().getString("res_msg");
				try {
					if (flag == LesConst.YES) {
						Toast.makeText(PhotoActivity.this, res_msg,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								PhotoActivity.this,
								getResources()
										.getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(PhotoActivity.this, res_msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The toast text depends only on msg.what: YES means the favorite was stored.
		addPhotoToFavHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					final int flag = msg.what;
					if (flag == LesConst.YES) {
						Toast.makeText(PhotoActivity.this,
								getResources().getString(R.string.FAV_SUCCEED),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								PhotoActivity.this,
								getResources()
										.getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(PhotoActivity.this,
							getResources().getString(R.string.FAV_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	/**
	 * Sends photoUrl to FavPhotoWS off the main thread. MsgWrapper.wrap is given the response and
	 * the message, and addPhotoToFavHandler then reads msg.what.
	 */
	private void favPhoto() {
		Thread th = new Thread() {
			@Override
			public void run() {
				String res = new FavPhotoWS().request(
						PhotoActivity.this.context, photoUrl);
				Message msg = new Message();
				MsgWrapper.wrap(res, msg);
				addPhotoToFavHandler.sendMessage(msg);
			}
		};
		th.start();
	}

	/**
	 * Reads the bitmap from the drawable on screen. If nothing is shown or it is not a
	 * BitmapDrawable, the cast or call throws, and the catch sends NO with the failure text.
	 */
	private Runnable saveFileRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				BitmapDrawable d = (BitmapDrawable) bigPicView.getDrawable();
				Bitmap mBitmap = d.getBitmap();
				String fileName = PictureUtil.createImageFile();
				saveFile(mBitmap, fileName);
				Message msg = new Message();
				msg.what = LesConst.YES;
				msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH + "");
				downloadPhotoHandler.sendMessage(msg);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = LesConst.NO;
				msg.getData().putString("res_msg",
						getResources().getString(R.string.DOWNLOAD_FAILED));
				downloadPhotoHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Creates ALBUM_PATH if missing, then writes the bitmap as JPEG at quality 80 into fileName
	 * inside it. A failed open or write throws IOException to the caller.
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}

	/**
	 * The menu key opens the options popup; every key event still goes on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			popupSettings();
		}
		return super.onKeyDown(keyCode, event);
	}
}
