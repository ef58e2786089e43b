/*
 * Shows the photos of one item in a swipeable full-screen gallery and offers share, save and
 * favourite actions on the photo in view. onCreate reads the item id and starting index from the
 * intent, wires the views and gesture detector, and starts a PullThread that fetches the photo
 * list and posts the result to respHandler. That handler parses the JSON list into one flipper
 * child per photo. Each swipe then moves the ViewFlipper and the shared pos index together, and
 * printCalculateInfo refreshes the page title and the currentPicUrl and currentPic fields that the
 * option menu works on. Save, favourite and share do their work off the UI thread and report back
 * through their own handler or AsyncTask callback.
 */
package com.xyz.together.tweet;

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

/**
 * 宝贝图片演示
 * 
 */
public class ItemPhotosGalleryActivity extends ActivityBase {

	private final Context context = this;
	private TextView pageTitleView;
	private TextView loadFailedTextView;
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private ViewFlipper viewPagerView;
	private ListView settingsOptItemsView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private LinearLayout photoGalleryView;
	private LinearLayout opPicOptsBoxView;
	private RelativeLayout bannerBoxView;
	private PopupWindow settingsWindow;
	/**
	 * Item whose photos are requested; it is converted from the pro_id string extra with a default
	 * of 0.
	 */
	private long proId;
	/**
	 * Index of the photo to show first, taken from the intent and passed on unchanged by the
	 * refresh button.
	 */
	private int start = 0;
	/**
	 * Index of the flipper child now shown, kept in step with the ViewFlipper by onFling and
	 * respHandler, and read by printCalculateInfo and the save option.
	 */
	private int pos = 0;
	/**
	 * Stays null until respHandler has parsed a list, and while it is null onFling ignores swipes.
	 */
	private JSONArray photoList = null;
	/**
	 * The URL and drawing-cache bitmap of the photo in view are set by printCalculateInfo. The
	 * share and favourite options use the URL and the save option uses the bitmap.
	 */
	private String currentPicUrl = null;
	private Bitmap currentPic = null;
	private Handler respHandler;
	private Handler downloadPhotoHandler;
	private Handler addPhotoToFavHandler;
	private String[] settingsOptItemList;
	GestureDetector gDetector = null;
	/**
	 * Folder on external storage where saved photos are written; saveFile creates it when needed
	 * and the save toast shows this path.
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/dgc/download/photo/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet_photo_gallery);

		// Both extras are read as strings and converted with a default of 0.
		Intent it = this.getIntent();
		if (it != null) {
			this.proId = Utils.toLongValue(it.getStringExtra("pro_id"), 0);
			this.start = Utils.toIntValue(it.getStringExtra("start"), 0);
		}

		this.bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		this.backBtnView = (ImageView) findViewById(R.id.backBtn);
		this.backBtnView.setOnClickListener(activityListener);
		this.pageTitleView = (TextView) findViewById(R.id.pageTitle);
		this.dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		this.loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		this.loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		this.refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		this.refreshBtnView.setOnClickListener(activityListener);
		this.photoGalleryView = (LinearLayout) findViewById(R.id.photoGallery);
		this.viewPagerView = (ViewFlipper) findViewById(R.id.viewPager);
		this.opPicOptsBoxView = (LinearLayout) findViewById(R.id.opPicOptsBox);
		this.opPicOptsBoxView.setOnClickListener(activityListener);
		// Touches reach this detector only through onTouchEvent below. Only single taps, double
		// taps and flings do anything; the other callbacks are empty or return false.
		this.gDetector = new GestureDetector(
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// A single tap toggles the title banner between visible and invisible, so
						// the photo can be seen without it.
						if (bannerBoxView.getVisibility() == View.VISIBLE)
							bannerBoxView.setVisibility(View.INVISIBLE);
						else
							bannerBoxView.setVisibility(View.VISIBLE);
						return false;
					}

					public boolean onDoubleTap(MotionEvent e) {
						// A double tap starts or stops the flipper's automatic slide show.
						if (viewPagerView.isFlipping()) {
							viewPagerView.stopFlipping();
						} else {
							viewPagerView.startFlipping();
						}
						return true;
					}

					@Override
					public void onShowPress(MotionEvent e) {

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {

					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A leftward swipe, where the start x is greater than the end x, shows the
						// next photo and needs at least two photos. With 3 photos, pos 2 wraps to
						// 0, matching showNext, which also wraps to the first child.
						if (photoList != null && photoList.length() > 1
								&& e1.getX() > e2.getX()) {
							viewPagerView.showNext();
							viewPagerView.setInAnimation(
									getApplicationContext(),
									R.anim.push_right_in);
							viewPagerView.setOutAnimation(
									getApplicationContext(),
									R.anim.push_right_out);
							if (photoList != null
									&& pos < photoList.length() - 1) {
								pos++;
							} else {
								pos = 0;
							}
							printCalculateInfo();
						} else if (photoList != null && photoList.length() > 1
								&& e1.getX() < e2.getX()) {
							// A rightward swipe shows the previous photo. With 3 photos, pos 0
							// wraps to 2, as showPrevious wraps to the last child.
							viewPagerView.showPrevious();
							viewPagerView.setInAnimation(
									getApplicationContext(),
									R.anim.push_left_in);
							viewPagerView.setOutAnimation(
									getApplicationContext(),
									R.anim.push_left_out);
							if (pos > 0) {
								pos--;
							} else {
								pos = photoList.length() - 1;
							}
							printCalculateInfo();
						} else {
							// With fewer than two photos, or a fling with no horizontal movement,
							// the event is reported as not handled.
							return false;
						}
						return true;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}
				});

		// 初始化消息处理器
		this.respHandler = new MessageHandler() {
			// Handles the PullThread's message on the UI thread and hides the loading box first so
			// that either outcome replaces it. A what of LesConst.YES with a non-empty RESULT_LIST
			// builds the gallery. An empty list, any other code, or an exception while building
			// shows the failure box with a matching text.
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int resCode = msg.what;
					// 响应数据
					Bundle data = msg.getData();
					if (resCode == LesConst.YES) {
						String list = data.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(list)) {
							loadFailedTextView.setText(getResources()
									.getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} else {
							parsePhotos(list);
							// start comes from the intent and is not checked against the number of
							// photos; pos is read back from the flipper so the title matches the
							// shown child.
							viewPagerView.setDisplayedChild(start);
							pos = viewPagerView.getDisplayedChild();
							printCalculateInfo();
						}
					} else {
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// The request runs on a plain thread because pullData makes a network call. respHandler is
		// assigned before this start, so the result has somewhere to go.
		new PullThread().start();

		this.downloadPhotoHandler = new MessageHandler() {
			// Shows the outcome of saveFileRunnable: its res_msg on LesConst.YES, otherwise the
			// connection-unavailable text.
			public void handleMessage(Message msg) {
				int resCode = msg.what;
				Bundle data = msg.getData();
				String resMsg = data.getString("res_msg");
				try {
					if (resCode == LesConst.YES) {
						Toast.makeText(ItemPhotosGalleryActivity.this, resMsg,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ItemPhotosGalleryActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemPhotosGalleryActivity.this, resMsg,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		this.addPhotoToFavHandler = new MessageHandler() {
			// Reports the favourite request: FAV_SUCCEED on LesConst.YES, the connection text for
			// any other code, and FAV_FAILED if building the toast throws.
			public void handleMessage(Message msg) {
				int resCode = msg.what;
				try {
					if (resCode == LesConst.YES) {
						Toast.makeText(
								ItemPhotosGalleryActivity.this,
								getResources().getString(R.string.FAV_SUCCEED),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ItemPhotosGalleryActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemPhotosGalleryActivity.this,
							getResources().getString(R.string.FAV_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * One click handler serves the back button, the refresh button and the options box, told apart
	 * by view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 返回
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.refreshBtn == v.getId()) {
				// 刷新
				Bundle b = new Bundle();
				// Refresh opens a new instance of this activity with the same item and the
				// original start index, not the photo now in view.
				b.putString("pro_id", "" + proId);
				b.putString("start", "" + start);
				Intent it = new Intent(ItemPhotosGalleryActivity.this,
						ItemPhotosGalleryActivity.class);
				it.putExtras(b);
				startActivity(it);
			} else if (R.id.opPicOptsBox == v.getId()) {
				// 显示设置
				popupSettings();
			}
		}
	};

	// 读取数据
	private void pullData(Message msg) {
		// Runs on the PullThread and posts item_id to the photos endpoint, then lets MsgWrapper
		// fill msg from the response. If the request throws, msg keeps its default fields and is
		// still sent to respHandler.
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("item_id", proId + "");
			String wsRes = new RequestWS().request(
					context,
					param,
					LesConst.WEB_SERVICE_ROOT
							+ "/tweets/item/photos");
			MsgWrapper.wrap(wsRes, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 解析
	private void parsePhotos(String list) {
		if (Utils.isNullOrEmpty(list)) {
			Toast.makeText(ItemPhotosGalleryActivity.this,
					getResources().getString(R.string.noData),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				// If the text is not a JSON array, the exception is swallowed and no photo views
				// are added.
				photoList = new JSONArray(list);
				parsePhotoInfo(photoList);
			} catch (Exception e) {
			}
		}
	}

	// 解析图片
	private void parsePhotoInfo(JSONArray photoList) {
		// Each entry becomes one flipper child in list order, so the child index matches the list
		// index that pos relies on. The URL is stored as the ImageView tag for printCalculateInfo,
		// and an entry that fails, for example one without a url, is skipped.
		for (int i = 0; i < photoList.length(); i++) {
			try {
				JSONObject obj = photoList.getJSONObject(i);
				String url = obj.getString("url");
				View photoItem = View.inflate(this, R.layout.photo_gallery_item,
						null);
				ImageView pic = (ImageView) photoItem.findViewById(R.id.bigPic);
				pic.setTag(url);
				this.viewPagerView.addView(photoItem);
				loadGalleryImage(pic, url);
			} catch (Exception e) {
			}
		}
	}

	// 更新页码并记录当前图片
	private void printCalculateInfo() {
		try {
			// A null list counts as one page, so the title never shows zero pages. With pos 1 and
			// 4 photos the title reads 2 / 4.
			int totalSize = this.photoList == null ? 1 : this.photoList.length();
			this.pageTitleView.setText((pos + 1) + " / " + totalSize);
			View photoItem = this.viewPagerView.getChildAt(pos);
			ImageView pic = (ImageView) photoItem.findViewById(R.id.bigPic);
			if (pic != null) {
				// The drawing cache gives the bitmap as rendered in the view. If there is no child
				// at pos, the lookup throws and the catch only shows a toast.
				pic.buildDrawingCache();
				this.currentPicUrl = (String) pic.getTag();
				this.currentPic = pic.getDrawingCache();
			}
		} catch (Exception e) {
			Toast.makeText(this,
					getResources().getString(R.string.DATA_UNLOADED),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void popupSettings() {
		// The window and its option list are created on the first call and reused by later calls,
		// which only show it again.
		String[] optItemArr = getResources().getStringArray(
				R.array.pic_settings_items);
		View popupView = LayoutInflater.from(this.context).inflate(
				R.layout.popup_opts, null);
		if (this.settingsWindow == null) {
			this.settingsOptItemsView = (ListView) popupView
					.findViewById(R.id.popupOptItems);
			this.settingsOptItemsView
					.setOnItemClickListener(picOptClickListener);
			this.settingsOptItemList = optItemArr;
			SettingsOptItemsAdapter adapter = new SettingsOptItemsAdapter();
			this.settingsOptItemsView.setAdapter(adapter);
			// The window is a fixed 240 pixels wide. The background, focusable and
			// outside-touchable settings let a touch outside the window dismiss it.
			this.settingsWindow = new PopupWindow(popupView, 240,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			this.settingsWindow.setBackgroundDrawable(new BitmapDrawable());
			this.settingsWindow.setFocusable(true);
			this.settingsWindow.setOutsideTouchable(true);
		}
		// 显示并进行定位，-165表示x轴偏移量
		this.settingsWindow.showAsDropDown(opPicOptsBoxView, -165, 0);
		this.settingsWindow.update();
	}

	private Runnable saveFileRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on its own thread so that JPEG compression and the file write stay off the UI
			// thread. PictureUtil.createImageFile supplies the name that saveFile appends to
			// ALBUM_PATH. Either result goes to downloadPhotoHandler, including the exception
			// raised when no bitmap has been captured.
			try {
				saveFile(currentPic, PictureUtil.createImageFile());
				Message msg = new Message();
				msg.what = LesConst.YES;
				msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);
				downloadPhotoHandler.sendMessage(msg);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = LesConst.NO;
				msg.getData().putString(
						"res_msg",
						getResources().getString(R.string.DOWNLOAD_FAILED));
				downloadPhotoHandler.sendMessage(msg);
			}
		}
	};

	private AdapterView.OnItemClickListener picOptClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions follow the pic_settings_items array: 0 shares, 1 saves and 2 favourites,
			// and each option dismisses the popup first.
			if (position == 0) {
				settingsWindow.dismiss();
				// getDrawable returns null at once. The download runs in an AsyncTask whose
				// onPostExecute calls shareTo with the drawable.
				URLImageGetter imageGetter = new URLImageGetter(context);
				imageGetter.getDrawable(currentPicUrl);
			} else if (position == 1) {
				settingsWindow.dismiss();
				// The bitmap is taken again here so it shows the photo as it is displayed now.
				View photoItem = viewPagerView.getChildAt(pos);
				if (photoItem != null) {
					ImageView pic = (ImageView) photoItem.findViewById(R.id.bigPic);
					if (pic != null) {
						pic.destroyDrawingCache();
						pic.buildDrawingCache();
						currentPic = pic.getDrawingCache();
					}
				}
				new Thread(saveFileRunnable).start();
			} else if (position == 2) {
				settingsWindow.dismiss();
				// Favouriting needs a signed-in user. Otherwise popupLoginWindow is called and no
				// request is sent.
				if (AppConst.userState.isLoggedIn()) {
					favPhoto();
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

	/**
	 * Feeds settingsOptItemList to the popup list, one text row per option. The list position
	 * doubles as the item id, and picOptClickListener switches on that position.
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
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.popup_opt_item, null);
				holder = new ViewHolder();
				holder.popupOptItem = (TextView) convertView
						.findViewById(R.id.popupOptItem);
				holder.popupOptItem.setText(settingsOptItemList[position]);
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

	// 收藏图片
	private void favPhoto() {
		// Sends the URL of the photo in view on a background thread and hands the wrapped response
		// to addPhotoToFavHandler for the toast.
		new Thread() {
			public void run() {
				FavPhotoWS req = new FavPhotoWS();
				String wsRes = req.request(context, currentPicUrl);
				Message msg = new Message();
				MsgWrapper.wrap(wsRes, msg);
				addPhotoToFavHandler.sendMessage(msg);
			};
		}.start();
	}

	// 保存到指定目录
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		// mkdirs also creates missing parent folders. If the folder still cannot be made, the
		// FileOutputStream constructor throws and the IOException reaches the caller.
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		// Writes the bitmap as JPEG at quality 80 on the 0 to 100 scale.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}

	// 分享到
	private void shareTo(Drawable d) {
		String shareText = getResources().getString(R.string.app_name) + "图片分享 ";
		// Builds an ACTION_SEND image intent with subject, text and sms_body extras. The drawable
		// is then written to a PNG file and attached as EXTRA_STREAM through a chooser.
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_SUBJECT, "分享图片");
		it.putExtra(Intent.EXTRA_TEXT, shareText);
		it.putExtra("sms_body", shareText);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		it.putExtra("Kdescription", shareText);
		it.setType("image/*");

		try {
			Bitmap bitmap = ImageUtil.drawableToBitmap(d);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 0 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			byte[] bytearray = stream.toByteArray();
			File file = createImageFile();
			FileOutputStream fout = new FileOutputStream(file);
			fout.write(bytearray);
			fout.close();

			// Any failure while converting or writing is printed, and the chooser is not shown.
			it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(it, "分享图片"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The hardware menu key opens the same options popup as the options box, and the event is
	 * still passed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			popupSettings();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.gDetector.onTouchEvent(event);
	}

	/**
	 * Downloads a photo by URL for sharing. Unlike a usual Html.ImageGetter, it returns null at
	 * once and delivers the drawable later through shareTo.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		public URLImageGetter(Context context) {
			this.context = context;
		}

		public Drawable getDrawable(String source) {

			ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask();
			getterTask.execute(source);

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

			public Drawable fetchDrawable(String urlString) {
				Drawable originalDrawable;
				// Decodes the URL stream into a drawable, converts it to a bitmap for maxZoom,
				// then wraps it again. A bad URL, a network error or a decode failure returns
				// null, and onPostExecute then skips sharing.
				try {
					URL url = new URL(urlString);
					originalDrawable = Drawable.createFromResourceStream(
							context.getResources(), null, url.openStream(), "",
							null);
					Bitmap bitmap = ImageUtil.drawableToBitmap(originalDrawable);
					maxZoom(bitmap);
					originalDrawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}

				// /获得分辨率
				Rect defaultBounds = getDefaultImageBounds(context);
				int dw = defaultBounds.width();
				int dh = defaultBounds.height();
				double widthRatio = Double.valueOf(originalDrawable
						.getIntrinsicWidth()) / dw;
				double heightRatio = Double.valueOf(originalDrawable
						.getIntrinsicHeight()) / dh;

				double max = widthRatio > heightRatio ? widthRatio : heightRatio;

				// multiple is at least 1, so images smaller than the box keep their size.
				double multiple = max < 1 ? 1 : max;
				int ndh = (int) (Double.valueOf(originalDrawable
						.getIntrinsicHeight()) / multiple);
				int ndw = (int) (Double.valueOf(originalDrawable
						.getIntrinsicWidth()) / multiple);

				originalDrawable.setBounds(0, 0, ndw, ndh);
				return originalDrawable;
			}
		}

		public Rect getDefaultImageBounds(Context c) {
			// Casts the context to an Activity to read the display width in pixels, so the context
			// must be an Activity.
			int dw = ((Activity) c).getWindowManager().getDefaultDisplay()
					.getWidth();

			// height is 3/4 of width
			int dh = dw * 3 / 4;
			return new Rect(0, 0, dw, dh);
		}
	}

	class PullThread extends Thread {

		@Override
		public void run() {
			// Makes the photo-list request off the UI thread and always posts the message to
			// respHandler, even when pullData failed.
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

}
