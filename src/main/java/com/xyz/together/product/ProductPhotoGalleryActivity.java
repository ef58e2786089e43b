/*
 * Shows a product's photos in a swipeable gallery and lets the user share, save or favourite the
 * photo on screen. onCreate wires the views, a gesture detector and three Handlers, then starts
 * PullThread, which fetches the photo list off the UI thread and posts it to respHandler. That
 * handler inflates one ViewFlipper page per photo, jumps to the start index and calls
 * printCalculateInfo. Flings move pos, and printCalculateInfo must follow every change so that
 * currentPicUrl and currentPic, used by the options popup, describe the visible page. Saving and
 * favouriting also run on worker threads and report back through their own Handlers.
 */
package com.xyz.together.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.product.FavPhotoWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductPhotoGalleryActivity extends ActivityBase {
	/**
	 * Computed once when the class loads; saveFile creates the folder if it does not exist yet.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/dgc/download/photo/";

	private final Context context = this;
	private String entryType = null;
	/**
	 * Index of the first photo to show, taken from the intent and reused by the refresh button;
	 * pos is the live index and must equal the ViewFlipper's displayed child.
	 */
	private int start = 0;
	private int pos = 0;
	private long proId;

	// UI
	private RelativeLayout bannerBoxView;
	private ImageView backBtnView;
	private TextView pageTitleView;

	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private FrameLayout photoGalleryView;
	private ViewFlipper viewPagerView;

	private LinearLayout opPicOptsBoxView;
	private ListView settingsOptItemsView;
	private String[] settingsOptItemList;
	private PopupWindow settingsWindow;

	private Handler respHandler;
	private Handler downloadPhotoHandler;
	private Handler addPhotoToFavHandler;

	// buffered data
	private JSONArray photoList = null;

	/**
	 * Both are set only by printCalculateInfo and stay null until a page has been captured; share,
	 * save and favourite all read them.
	 */
	private String currentPicUrl = null;
	private Bitmap currentPic = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_photo_gallery);

		Intent intentW = getIntent();
		if (null != intentW) {
			entryType = intentW.getStringExtra("entry_type");
			proId = Utils.toLongValue(intentW.getStringExtra("pro_id"), 0);
			// pos and start begin equal, so an intent with "start" = "3" opens on the fourth photo
			// with the title "4 / n".
			pos = start = Utils.toIntValue(intentW.getStringExtra("start"), 0);
		}

		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		photoGalleryView = (FrameLayout) findViewById(R.id.photoGallery);
		viewPagerView = (ViewFlipper) findViewById(R.id.viewPager);

		opPicOptsBoxView = (LinearLayout) findViewById(R.id.opPicOptsBox);
		opPicOptsBoxView.setOnClickListener(activityListener);

		// Fed every touch through onTouchEvent; only onFling and onSingleTapUp do any work.
		gDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean done = false;

				// With no list, or only one photo, there is nothing to flip to, so the fling is
				// not consumed.
				if (null == photoList || photoList.length() <= 1) {
					return done;
				}

				float old_x = e1.getX();
				float new_x = e2.getX();
				// The finger moved right to left, which advances. With 5 photos and pos 4 the
				// bound check shows LAST_PHOTO and nothing moves.
				if (old_x > new_x) {
					done = true;
					if (null == photoList || pos >= (photoList.length() - 1)) {
						Toast.makeText(ProductPhotoGalleryActivity.this, getResources().getString(R.string.LAST_PHOTO), Toast.LENGTH_SHORT).show();
						done = false;
						return done;
					}

					pos++;

					viewPagerView.showNext();
					// The animations set here take effect from the following flip, because
					// showNext has already run with the ones set before.
					viewPagerView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
					viewPagerView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);

					// Updates the title and recaptures the visible photo for the new pos.
					printCalculateInfo();
				} else if (old_x < new_x) {
					// swipe right: previous photo
					done = true;
					if (pos <= 0) {
						Toast.makeText(ProductPhotoGalleryActivity.this, getResources().getString(R.string.FIRST_PHOTO), Toast.LENGTH_SHORT).show();
						done = false;
						return done;
					}

					pos--;

					viewPagerView.showPrevious();
					viewPagerView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
					viewPagerView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);

					printCalculateInfo();

				}

				return done;
			}

			public void onLongPress(MotionEvent e) {
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// currentPicUrl is null until the first page has been captured.
				popupScreenPhotoWindow(currentPicUrl);
				return false;
			}

			public boolean onDoubleTap(MotionEvent e) {
				if (viewPagerView.isFlipping()) {
					viewPagerView.stopFlipping();
				} else {
					viewPagerView.startFlipping();
				}
				return true;
			}

			public boolean onDown(MotionEvent e) {
				return false;
			}
		});

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultId = msg.what;
					Bundle b = msg.getData();

					// YES with a non-empty list builds the pages; YES with an empty list shows
					// DATA_UNLOADED; any other result shows CONN_NOT_AVAILABLE.
					if (LesConst.YES == resultId) {
						String resultList = b.getString(AppConst.RESULT_LIST);

						if (Utils.isNullOrEmpty(resultList)) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} else {
							parsePhotos(resultList);

							// pos already equals start, so the title and the capture refer to the
							// page shown here.
							viewPagerView.setDisplayedChild(start);

							printCalculateInfo();
						}

					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}

				return;
			}
		};

		// Started only after respHandler is assigned, because PullThread.run sends to it.
		PullThread pullThread = new PullThread();
		pullThread.start();

		downloadPhotoHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				int resultId = msg.what;
				// Read before the try so the catch branch can still show the message.
				String resMsg = msg.getData().getString("res_msg");
				try {
					if (LesConst.YES == resultId) {
						Toast.makeText(ProductPhotoGalleryActivity.this, resMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ProductPhotoGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductPhotoGalleryActivity.this, resMsg, Toast.LENGTH_SHORT).show();
				}
			}
		};

		addPhotoToFavHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultId = msg.what;

					if (LesConst.YES == resultId) {
						Toast.makeText(ProductPhotoGalleryActivity.this, getResources().getString(R.string.FAV_SUCCEED), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ProductPhotoGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductPhotoGalleryActivity.this, getResources().getString(R.string.FAV_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	/**
	 * Blocks on the network call, so it runs only on PullThread. The query always carries item_id
	 * and adds entry_type only when the intent supplied one. MsgWrapper.wrap fills msg from the
	 * response; if the request throws, the trace is printed and msg is sent without being wrapped.
	 */
	private void pullData(Message msg) {
		RequestWS ws = null;

		try {
			ws = new RequestWS();

			Map<String, String> qsmap = new HashMap<String, String>();
			qsmap.put("item_id", "" + proId);
			if (!Utils.isNullOrEmpty(entryType)) {
				qsmap.put("entry_type", entryType);
			}

			String url = LesConst.WEB_SERVICE_ROOT + "/app/item/photos";
			String resp = "";
			resp = ws.request(context, qsmap, url);
			MsgWrapper.wrap(resp, msg);

			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}

	/**
	 * Stores the array in photoList before building pages, since the fling bounds and the title
	 * count read photoList. A malformed string is swallowed and leaves photoList unchanged.
	 */
	private void parsePhotos(String jsonString) {
		if (Utils.isNullOrEmpty(jsonString)) {
			Toast.makeText(ProductPhotoGalleryActivity.this, getResources().getString(R.string.noData), Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			photoList = new JSONArray(jsonString);

			parsePhotoInfo(photoList);

		} catch (Exception ignore) {
		}

		return;
	}

	/**
	 * Adds pages in array order, so child i of the ViewFlipper is photo i, the mapping pos relies
	 * on. An element that fails to parse is skipped.
	 */
	private void parsePhotoInfo(JSONArray photos) {
		for (int i = 0; i < photos.length(); i++) {
			try {
				JSONObject photoObj = photos.getJSONObject(i);

				String url = photoObj.getString("url");

				// add to viewPager
				View page = View.inflate(context, R.layout.photo_gallery_item, null);
				ImageView bigPic = (ImageView) page.findViewById(R.id.bigPic);

				// The URL is kept on the view so printCalculateInfo can recover it for share and
				// favourite.
				bigPic.setTag(url);

				viewPagerView.addView(page);

				loadGalleryImage(bigPic, url);
			} catch (Exception ignore) {
			}
		}

	}

	/**
	 * Builds a 1-based title, so pos 2 of 5 photos reads "3 / 5", and "n / 1" before any list is
	 * loaded. It snapshots the ImageView's drawing cache, so currentPic is the image as rendered
	 * on screen, not the downloaded file. A missing child at pos ends in the DATA_UNLOADED toast.
	 */
	private void printCalculateInfo() {
		try {
			int endPos = photoList == null ? 1 : photoList.length();
			pageTitleView.setText((pos + 1) + " / " + endPos);

			View curView = viewPagerView.getChildAt(pos);
			ImageView bigPic = (ImageView) curView.findViewById(R.id.bigPic);
			if (null != bigPic) {
				bigPic.buildDrawingCache();

				currentPicUrl = (String) bigPic.getTag();
				currentPic = bigPic.getDrawingCache();
			}
		} catch (Exception e) {
			Toast.makeText(ProductPhotoGalleryActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
		}

		return;
	}

	/**
	 * Runs pullData off the UI thread and hands the filled message to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Refresh opens a new instance with the same pro_id and the original start index, not the
	 * current pos; this instance is not finished.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.refreshBtn == v.getId()) {
				Bundle bundle = new Bundle();

				bundle.putString("pro_id", proId + "");
				bundle.putString("start", start + "");
				Intent intent = new Intent(ProductPhotoGalleryActivity.this, ProductPhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.opPicOptsBox == v.getId()) {
				popupSettings();
			}
		}
	};

	private AdapterView.OnItemClickListener picOptClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions must follow the order of R.array.pic_settings_items: share, save,
			// favourite.
			if (0 == position) {
				// 分享 to
				settingsWindow.dismiss();

				// The returned drawable is not used; sharing happens in
				// ImageGetterAsyncTask.onPostExecute once the download finishes.
				URLImageGetter urlImageGetter = new URLImageGetter(context);
				Drawable retDrawable = urlImageGetter.getDrawable(currentPicUrl);
			} else if (1 == position) {
				// save
				settingsWindow.dismiss();

				// Capture the current page again now that it has been laid out and drawn.
				printCalculateInfo();

				// File writing runs on a worker thread, and the result comes back through
				// downloadPhotoHandler.
				Thread downloadPhotoThread = new Thread(saveFileRunnable);
				downloadPhotoThread.start();
			} else if (2 == position) {
				// fav
				settingsWindow.dismiss();

				// Favouriting needs a logged-in user; otherwise the login popup is shown instead.
				if (AppConst.userState.isLoggedIn()) {
					favPhoto();
				} else {
					popupLoginWindow(null);
				}

			}

		}

	};

	/**
	 * Any exception, including a null currentPic, is reported as NO. For NO, downloadPhotoHandler
	 * shows its own CONN_NOT_AVAILABLE text rather than res_msg.
	 */
	private Runnable saveFileRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String fileName = PictureUtil.createImageFile();

				saveFile(currentPic, fileName);

				Message msg = new Message();
				msg.what = LesConst.YES;
				msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);
				downloadPhotoHandler.sendMessage(msg);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = LesConst.NO;
				msg.getData().putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
				downloadPhotoHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Saves the picture to local storage as JPEG.
	 * 
	 * @param bm
	 * @param picName
	 */
	public void saveFile(Bitmap bm, String picName) throws IOException {

		// Creates the whole folder chain on first save, then writes the bitmap as JPEG at quality
		// 80.
		File fileDirs = new File(ALBUM_PATH);
		if (!fileDirs.exists()) {
			fileDirs.mkdirs();
		}

		File myCaptureFile = new File(ALBUM_PATH + picName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();

		return;
	}

	/**
	 * Used here only to start the download-and-share task, not as an Html image source.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		public URLImageGetter(Context context) {
			this.context = context;
		}

		public Drawable getDrawable(String source) {
			// loads asynchronously and shares the image when done
			AsyncTask<String, Void, Drawable> asyncTask = new ImageGetterAsyncTask().execute(source);

			return null;

		}

		/**
		 * Display width by three quarters of it, so a 1080 px wide screen gives 1080 x 810.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			int height = width * 3 / 4;

			return (new Rect(0, 0, width, height));
		}

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			/**
			 * Downloads the image, converts it to a bitmap, passes it through maxZoom and shrinks
			 * the bounds to fit the default box. For a 2160 x 1080 image in a 1080 x 810 box,
			 * wRatio is 2 and hRatio about 1.33, so ratio is 2 and the bounds become 1080 x 540. A
			 * smaller image has its ratio clamped to 1 and is never enlarged.
			 */
			public Drawable fetchDrawable(String urlString) {
				try {
					URL url = new URL(urlString);

					Drawable drawable = Drawable.createFromResourceStream(context.getResources(), null, url.openStream(), "", null);

					Bitmap bm = ImageUtil.drawableToBitmap(drawable);
					maxZoom(bm);
					Drawable drawableResized = new BitmapDrawable(getResources(), bm);

					Rect defaultBounds = getDefaultImageBounds(context);
					int dWidth = defaultBounds.width();
					int dHeight = defaultBounds.height();

					double w0 = drawableResized.getIntrinsicWidth();
					double h0 = drawableResized.getIntrinsicHeight();
					double wRatio = w0 / dWidth;
					double hRatio = h0 / dHeight;

					double ratio = (wRatio > hRatio) ? wRatio : hRatio;
					ratio = (ratio < 1.0) ? 1.0 : ratio;

					double width = drawableResized.getIntrinsicWidth();
					double height = drawableResized.getIntrinsicHeight();
					drawableResized.setBounds(0, 0, (int) (width / ratio), (int) (height / ratio));

					return drawableResized;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Drawable result) {
				if (null != result) {
					shareTo(result);
				}

			}
		}
	}

	/**
	 * Writes the drawable to a PNG file and attaches it as EXTRA_STREAM to an ACTION_SEND chooser
	 * with subject and text extras. The quality argument has no effect for lossless PNG. If the
	 * conversion or the write fails, the trace is printed and no chooser appears.
	 */
	private void shareTo(Drawable result) {
		String strShareTo = getResources().getString(R.string.app_name) + "图片分享 ";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享图片");
		intent.putExtra(Intent.EXTRA_TEXT, strShareTo);
		intent.putExtra("sms_body", strShareTo);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Add data to the intent, the receiving app will decide what to do with it.
		intent.putExtra("Kdescription", strShareTo);

		intent.setType("image/*");

		try {
			Bitmap bitmap1 = ImageUtil.drawableToBitmap(result);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap1.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] bitmapdata = baos.toByteArray();

			File file = createImageFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bitmapdata);
			fos.close();
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

			startActivity(Intent.createChooser(intent, "分享图片"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the popup lazily on the first call and reuses it later, so the view inflated on later
	 * calls goes unused. The width is 240 px and the drop-down shifts 165 px left of the options
	 * box.
	 */
	private void popupSettings() {
		String[] items = getResources().getStringArray(R.array.pic_settings_items);

		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_opts, null);
		if (null == settingsWindow) {
			settingsOptItemsView = (ListView) contentView.findViewById(R.id.popupOptItems);
			settingsOptItemsView.setOnItemClickListener(picOptClickListener);
			settingsOptItemList = items;

			SettingsOptItemsAdapter adapter = new SettingsOptItemsAdapter();
			settingsOptItemsView.setAdapter(adapter);

			settingsWindow = new PopupWindow(contentView, 240, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A non-null background lets outside touches dismiss the focusable popup on older
			// Android releases.
			settingsWindow.setBackgroundDrawable(new BitmapDrawable());
			settingsWindow.setFocusable(true);
			settingsWindow.setOutsideTouchable(true);
		}

		settingsWindow.showAsDropDown(opPicOptsBoxView, -165, 0);
		settingsWindow.update();

		return;
	}

	/**
	 * One row per string in settingsOptItemList, which popupSettings assigns before attaching the
	 * adapter.
	 */
	private final class SettingsOptItemsAdapter extends BaseAdapter {
		public int getCount() {
			return settingsOptItemList.length;
		}

		public Object getItem(int position) {
			return settingsOptItemList[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.popup_opt_item, null);

				holder = new ViewHolder();
				holder.popupOptItem = (TextView) convertView.findViewById(R.id.popupOptItem);
				holder.popupOptItem.setText(settingsOptItemList[index]);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			return convertView;
		}

		private final class ViewHolder {
			TextView popupOptItem;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the same popup as the options box, and the event is still passed to
		// super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			popupSettings();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch not consumed by a child reaches the gesture detector; gDetector is assigned
		// in onCreate.
		return gDetector.onTouchEvent(event);
	}

	GestureDetector gDetector = null;

	/**
	 * Adds the current photo to the user's favourites in the background.
	 */
	private void favPhoto() {
		// The web call blocks, so it runs on its own thread and reads currentPicUrl when the
		// thread runs. MsgWrapper turns the reply into a message for addPhotoToFavHandler.
		new Thread() {
			public void run() {
				FavPhotoWS ws = new FavPhotoWS();
				String respStr = ws.request(context, currentPicUrl);

				Message msg = new Message();
				MsgWrapper.wrap(respStr, msg);

				addPhotoToFavHandler.sendMessage(msg);
			}
		}.start();
	}

}
