/*
 * Shows a swipeable gallery of one tweet item's photos, fetched as a JSON array from a web
 * service, and lets the user share, save or favourite the photo on screen. onCreate reads the item
 * id and start index from the intent, wires the views and gesture detector, and starts PullThread,
 * whose blocking request result is posted to respHandler. That handler builds one ViewFlipper page
 * per photo and jumps to the start index. Flings move the flipper and the shared pos index
 * together, and printCalculateInfo refreshes the title counter and caches the current photo's URL
 * and bitmap. The options popup acts on those cached values, running network and file work on
 * worker threads that report back through their own handlers.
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
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ItemPhotoGalleryActivity extends ActivityBase
{
	/**
	 * Held so inner classes and worker threads can pass the activity as a Context without
	 * qualifying this.
	 */
	private final Context context = this;
	
	private RelativeLayout bannerBoxView;
	private ImageView backBtnView;
	private TextView pageTitleView;
	
	/** 数据加载显示  */
	private LinearLayout dataLoadingBoxView;
	/** 数据加载错误显示  */
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	/** 图库主体 */
	private LinearLayout photoGalleryView;
	private ViewFlipper viewPagerView;
	private LinearLayout opPicOptsBoxView;

	/** 设置选项对话框 */
	private PopupWindow settingsWindow;
	private ListView settingsOptItemsView;
	
	/** 保存图片的目录 */
	private final static String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/dgc/download/photo/";
	
	/** 设置选项对话框条目列表 */
	private String[] settingsOptItemList;
	/** 标示：开始图片结点 */
	private int start = 0;
	/** 当前图片记录下标 */
	private int pos = 0;
	/** 服务端返回的图片集合 */
	private JSONArray photoList = null;
	/** 当前图片URL */
	private String currentPicUrl = null;
	/** 当前图片 */
	private Bitmap currentPic = null;
	/**
	 * Parsed from the "item_id" extra, defaulting to 0 when Utils.toLongValue cannot read it; it
	 * is sent as the request parameter and passed on again by refresh.
	 */
	private long itemId;

	/** Handlers */
	private Handler respHandler;
	/**
	 * Both are assigned in onCreate. They receive results posted by favPhoto's thread and by
	 * saveFileRunnable, and both are used only after a menu action.
	 */
	private Handler addPhotoToFavHandler;
	private Handler downloadPhotoHandler;

	/**
	 * Fed every touch the activity receives through onTouchEvent, so it must be built in onCreate
	 * before any touch arrives.
	 */
	GestureDetector gDetector = null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet_photo_gallery);
		// 获取Intent对象传递过来的参数
		final Intent intent = getIntent();
		if (null != intent)
		{
			itemId = Utils.toLongValue(intent.getStringExtra("item_id"), 0L);
			// pos and start both begin at the requested index. start stays fixed so refresh can
			// reopen at the same photo, while pos follows swipes; an extra of "3" shows the fourth
			// photo with a title "4 / n".
			pos = start = Utils.toIntValue(intent.getStringExtra("start"), 0);
		}
		
		/** ------------- Banner -------------  */
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		
		/** ------------- Data Display -------------  */
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		photoGalleryView = (LinearLayout) findViewById(R.id.photoGallery);
		viewPagerView = (ViewFlipper) findViewById(R.id.viewPager);
		
		opPicOptsBoxView = (LinearLayout) findViewById(R.id.opPicOptsBox);
		opPicOptsBoxView.setOnClickListener(activityListener);
		/**------------ GestureDetector -------------*/
		gDetector = new GestureDetector(new GestureDetector.OnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Opens the photo whose URL printCalculateInfo last cached; until the list has
				// loaded, that URL is still null.
				popupScreenPhotoWindow(currentPicUrl);
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) 
			{
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) { }
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) 
			{
				// Paging needs at least two photos; with zero or one the fling is reported as
				// unhandled.
				if (null != photoList 
						&& photoList.length() > 1)
				{
					// A leftward swipe (start X greater than end X) advances. The animations set
					// after showNext are the ones the flipper uses for its following change of
					// child.
					if (e1.getX() > e2.getX()) 
					{
						/** 下一个 */
						viewPagerView.showNext();
						viewPagerView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
						viewPagerView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
						// pos wraps to 0 after the last photo, as showNext also wraps; with 5
						// photos pos goes 3, 4, 0.
						if (null != photoList
								&& pos < photoList.length() - 1)
							pos ++;
						else
							pos = 0;
						printCalculateInfo();
						return true;
					} 
					else if (e1.getX() < e2.getX()) 
					{
						/** 上一个 */
						viewPagerView.showPrevious();
						viewPagerView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
						viewPagerView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
						// Stepping back from 0 wraps to the last index, so a list of 5 gives 4, in
						// step with showPrevious.
						if (pos > 0)
							pos --;
						else
							pos = photoList.length() - 1;
						printCalculateInfo();
						return true;
					}
				}
				// Reached when both X values are equal or the list is too short.
				return false;
			}
			
			public boolean onDoubleTap(MotionEvent e) 
			{
				if (viewPagerView.isFlipping() )
					viewPagerView.stopFlipping();
				else
					viewPagerView.startFlipping();
				return true;
			}
		});
		
		/** 数据连接线程 */
		respHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// Hidden before any branch, so the loading box disappears on success, empty
					// data and failure alike.
					dataLoadingBoxView.setVisibility(View.GONE);
					final int resultCode = msg.what;
					Bundle data = msg.getData();
					
					// msg.what comes from MsgWrapper.wrap on the worker thread. If pullData caught
					// an exception, the message arrives unwrapped with its default what and data.
					if (LesConst.YES == resultCode)
					{
						// 连接成功后
						String content = data.getString(AppConst.RESULT_LIST);
						
						if(Utils.isNullOrEmpty(content))
						{
							loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} 
						else
						{
							// The flipper must be filled first so setDisplayedChild(start) has a
							// child to select and printCalculateInfo finds the page at pos, which
							// equals start here.
							parsePhotos(content);
							viewPagerView.setDisplayedChild(start);
							
							printCalculateInfo();
						}
					} 
					else
					{
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} 
				catch (Exception e)
				{
					// Any runtime failure while parsing or building views shows the not-loaded
					// text instead of escaping the handler.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Started only after respHandler is assigned, because the thread posts to it when the
		// request returns.
		new PullThread().start();
		
		downloadPhotoHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int resultCode = msg.what;
				Bundle data = msg.getData();
				// Read before the try so the catch can reuse it. For a non-YES result the toast
				// uses the connection string resource instead of this text.
				String message = data.getString("res_msg");
				try
				{
					if(LesConst.YES == resultCode)
					{
						Toast.makeText(ItemPhotoGalleryActivity.this, message, Toast.LENGTH_SHORT).show();
					} 
					else 
						Toast.makeText(ItemPhotoGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				} catch(Exception e) 
				{
					Toast.makeText(ItemPhotoGalleryActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		addPhotoToFavHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int resultCode = msg.what;
					
					if (resultCode == LesConst.YES)
					{
						Toast.makeText(ItemPhotoGalleryActivity.this, getResources().getString(R.string.FAV_SUCCEED), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(ItemPhotoGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} 
				catch (Exception e)
				{
					Toast.makeText(ItemPhotoGalleryActivity.this, getResources().getString(R.string.FAV_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/** Pull 服务端消息 */
	class PullThread extends Thread
	{
		@Override
		public void run() 
		{
			// Runs off the UI thread because the request blocks. The message is sent even when
			// pullData failed, so the loading box is always cleared.
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if(R.id.backBtn == v.getId())
			{
				// 返回上一页
				back();
			} 
			else if (R.id.refreshBtn == v.getId())
			{
				// 刷新当前页
				Bundle bundle = new Bundle();
				// Refresh opens a new instance of this activity with the same item id and original
				// start index; this instance is not finished here.
				bundle.putString("item_id", "" + itemId);
				bundle.putString("start", "" + start);
				Intent intent = new Intent(ItemPhotoGalleryActivity.this, ItemPhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if (R.id.opPicOptsBox == v.getId())
			{
				popupSettings();
			}
		}
	};
	
	/**
	 * 拉取数据
	 * @param msg
	 */
	private void pullData(Message msg)
	{
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", itemId + "");
			// Posts item_id to the web-service root plus "/tweets/item/photos" and waits for the
			// response string.
			String result = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/tweets/item/photos");
			
			// Fills msg's what and data from the response for respHandler to read under
			// AppConst.RESULT_LIST.
			MsgWrapper.wrap(result, msg);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析图片集合
	 * @param content
	 */
	private void parsePhotos(String content)
	{
		// 解析图片
		if(Utils.isNullOrEmpty(content))
		{
			Toast.makeText(ItemPhotoGalleryActivity.this, getResources().getString(R.string.noData), Toast.LENGTH_SHORT).show();
		} 
		else
		{
			try
			{
				// photoList is set before the pages are built, so the counter and fling bounds use
				// the full array length.
				photoList = new JSONArray(content);
				parsePhotoInfo(photoList);
			} 
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * 为每张图片创建视图并加载
	 * @param photos
	 */
	private void parsePhotoInfo(JSONArray photos)
	{
		// Each entry gets its own inflated page. An entry that throws, such as one without "url",
		// is skipped by the per-item catch, and the loop goes on to the next.
		for (int i = 0; i < photos.length(); i++)
		{
			try
			{
				String photoUrl = photos.getJSONObject(i).getString("url");
				View photoView = View.inflate(context, R.layout.photo_gallery_item, null);
				ImageView bigPicView = (ImageView) photoView.findViewById(R.id.bigPic);
				// The URL is kept as the view's tag so printCalculateInfo can read it back as
				// currentPicUrl.
				bigPicView.setTag(photoUrl);
				viewPagerView.addView(photoView);
				loadGalleryImage(bigPicView, photoUrl);
			}
			catch (Exception e)
			{
			}
		}
	}

	private void printCalculateInfo()
	{
		try
		{
			// Falls back to 1 when nothing is loaded. With pos 2 and 5 photos the title reads "3 /
			// 5".
			int size = photoList == null ? 1 : photoList.length();
			pageTitleView.setText((pos + 1) + " / " + size);
			// pos indexes flipper children directly, pairing page i with array entry i in the
			// order they were added.
			View photoView = viewPagerView.getChildAt(pos);
			ImageView bigPicView = (ImageView) photoView.findViewById(R.id.bigPic);
			if (null != bigPicView)
			{
				// The drawing cache is a bitmap of the view as drawn, and that bitmap is what a
				// later save writes out.
				bigPicView.buildDrawingCache();
				currentPicUrl = (String) bigPicView.getTag();
				currentPic = bigPicView.getDrawingCache();
			}
		}
		catch (Exception e)
		{
			// Reached, for example, when no child exists at pos and photoView is null.
			Toast.makeText(this, getResources().getString(R.string.DATA_UNLOADED) , Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 显示顶部设置选项
	 */
	private void popupSettings()
	{
		String[] picOptItemsVals = getResources().getStringArray(R.array.pic_settings_items);
		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_opts, null);
		// The window and its adapter are built once and reused, so option texts are read only on
		// the first call.
		if (null == settingsWindow)
		{
			settingsOptItemsView = (ListView) contentView.findViewById(R.id.popupOptItems);
			settingsOptItemsView.setOnItemClickListener(picOptClickListener);
			settingsOptItemList = picOptItemsVals;
			settingsOptItemsView.setAdapter(new SettingsOptItemsAdapter());
			
			// Fixed 240 px width with wrap-content height. Background and outside-touch settings
			// let a touch outside dismiss the popup.
			settingsWindow = new PopupWindow(contentView, 240, ViewGroup.LayoutParams.WRAP_CONTENT);
			settingsWindow.setBackgroundDrawable(new BitmapDrawable());
			settingsWindow.setFocusable(true);
			settingsWindow.setOutsideTouchable(true);
		}
		
		// Dropped below the options box and shifted 165 px left of its left edge.
		settingsWindow.showAsDropDown(opPicOptsBoxView, -165, 0);
		settingsWindow.update();
	}
	
	private AdapterView.OnItemClickListener picOptClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v,
				int index, long id)
		{
			// Indices follow the order of R.array.pic_settings_items, handled here as 0 share, 1
			// save and 2 favourite.
			if (0 == index)
			{
				// 分享图片
				settingsWindow.dismiss();
				
				// getDrawable returns null at once. The AsyncTask it starts downloads the image,
				// and its onPostExecute calls shareTo.
				URLImageGetter imageGetter = new URLImageGetter(context);
				imageGetter.getDrawable(currentPicUrl);
			}
			else if (1 == index)
			{
				// 保存图片至SD卡
				settingsWindow.dismiss();
				// The bitmap is taken again here so it shows the photo as it is displayed now.
				View photoView = viewPagerView.getChildAt(pos);
				if (null != photoView)
				{
					ImageView bigPicView = (ImageView) photoView.findViewById(R.id.bigPic);
					if (null != bigPicView)
					{
						// Destroying first forces a new bitmap; without it, buildDrawingCache
						// could hand back the cache built in printCalculateInfo.
						bigPicView.destroyDrawingCache();
						bigPicView.buildDrawingCache();
						currentPic = bigPicView.getDrawingCache();
					}
				}
				// The worker thread reads currentPic at run time, after the UI thread has assigned
				// it above.
				new Thread(saveFileRunnable).start();
			}
			else if (2 == index)
			{
				settingsWindow.dismiss();
				// Favouriting requires a logged-in user; otherwise the login window is shown
				// instead.
				if (AppConst.userState.isLoggedIn())
				{
					// 收藏图片
					favPhoto();
				}
				else
				{
					popupLoginWindow(null);
				}
			}
		}
	};
	
	/**
	 * 保存图片
	 */
	private Runnable saveFileRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// The name from PictureUtil.createImageFile is appended to ALBUM_PATH in saveFile,
				// and the toast names that directory.
				saveFile(currentPic, PictureUtil.createImageFile());
				Message msg = new Message();
				msg.what = LesConst.YES;
				Bundle data = msg.getData();
				data.putString("res_msg", "图片已保存到" + ALBUM_PATH);
				downloadPhotoHandler.sendMessage(msg);
			} 
			catch (Exception e)
			{
				// Any failure, such as a null currentPic, posts NO. The handler then shows the
				// connection message rather than this res_msg.
				Message msg = new Message();
				msg.what = LesConst.NO;
				Bundle data = msg.getData();
				data.putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
				downloadPhotoHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * 收藏图片
	 */
	private void favPhoto()
	{
		Thread addTpProductFavThread = new Thread()
		{
			@Override
			public void run()
			{
				// Reads currentPicUrl on this thread when it runs. The reply is wrapped the same
				// way as the photo list and posted for a toast.
				String result = new FavPhotoWS().request(context, currentPicUrl);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				
				addPhotoToFavHandler.sendMessage(msg);
			}
		};
		addTpProductFavThread.start();
	}
	
	/**
	 * 保存图片
	 * @param bm
	 * @param fileName
	 * @throws IOException
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException
	{
		// If mkdirs fails, FileOutputStream throws, and the exception propagates to
		// saveFileRunnable's catch.
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists())
		{
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		// Written as JPEG at quality 80 out of 100.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}
	
	/** 分享图片 */
	private void shareTo(Drawable d)
	{
		// The same text goes into the subject, body, SMS and extra description fields; the image
		// is attached separately as EXTRA_STREAM.
		String shareText = getResources().getString(R.string.app_name)+"图片分享 ";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享图片");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		shareIntent.putExtra("sms_body", shareText);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra("Kdescription", shareText);
		shareIntent.setType("image/*");
		try
		{
			Bitmap bmp = ImageUtil.drawableToBitmap(d);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so Bitmap.compress ignores the quality argument 0.
			bmp.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] byteArray = baos.toByteArray();
			// The bytes go to a file so the chooser target can read the image through a file URI.
			File imageFile = createImageFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(byteArray);
			fos.close();
			shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(imageFile));
			startActivity(Intent.createChooser(shareIntent, "分享图片"));
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private final class SettingsOptItemsAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Reads settingsOptItemList, which popupSettings sets before attaching this adapter.
			return settingsOptItemList.length;
		}

		@Override
		public Object getItem(final int position)
		{
			return settingsOptItemList[position];
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent)
		{
			if (null == convertView)
			{
				// A newly inflated row gets the option text at its position, and a holder stored
				// as its tag.
				convertView = LayoutInflater.from(context).inflate(R.layout.popup_opt_item, null);

				ViewHolder holder = new ViewHolder();
				holder.popupOptItem = (TextView) convertView.findViewById(R.id.popupOptItem);
				holder.popupOptItem.setText(settingsOptItemList[position]);
				convertView.setTag(holder);
			} 
			else
			{
				ViewHolder holder = (ViewHolder) convertView.getTag();
			}
			
			return convertView;
		}

		private final class ViewHolder
		{
			TextView popupOptItem;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// The menu key opens the same popup as the options box; the event still goes to super
			// for default handling.
			case KeyEvent.KEYCODE_MENU: 
				popupSettings();
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Every touch on the activity goes to the detector, and its result becomes the handled
		// flag.
		return gDetector.onTouchEvent(event);
	}
	
	protected class URLImageGetter implements Html.ImageGetter
	{
		TextView textView;
		Context context;
		/**
		 * Construct the URLImageGetter which will execute AsyncTask to load
		 * the image
		 * 
		 * @param context
		 */
		public URLImageGetter(Context context)
		{
			this.context = context;

		}

		@Override
		public Drawable getDrawable(String source)
		{
			// Returns null immediately. The image arrives later in onPostExecute, which shares it
			// rather than placing it in any text.
			ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask();
			asyncTask.execute(source);
			return null;
		}

		/**
		 * 設置默認圖片大小
		 */

		public Rect getDefaultImageBounds(Context _context)
		{
			// Uses the display width and a 4:3 height; a 1080-wide display gives 1080 by 810.
			int width = ((Activity) _context).getWindowManager()
					.getDefaultDisplay().getWidth();
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

		// AsyncTask from loading images from the web
		// Param 1: Array of image urls as String[]
		// Param 2: Void
		// Result: Drawable
		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>
		{

			@Override
			protected void onPostExecute(Drawable result)
			{
				// A null result means download or decoding failed, so nothing is shared.
				if (null != result)
					shareTo(result);
			}

			@Override
			protected Drawable doInBackground(String... params)
			{
				String source = params[0];
				return fetchDrawable(source);
			}

			public Drawable fetchDrawable(String urlString)
			{
				Drawable drawable = null;

				try
				{
					// Any failure opening the URL or decoding the stream returns null, which
					// onPostExecute then ignores.
					URL url = new URL(urlString);

					InputStream is = url.openStream();
					Drawable rawDrawable = Drawable.createFromResourceStream(
							context.getResources(), null, is, "", null);

					Bitmap rawBitmap = ImageUtil.drawableToBitmap(rawDrawable); 
					maxZoom(rawBitmap);
					drawable = new BitmapDrawable(getResources(), rawBitmap);
				} 
				catch (Exception e)
				{
					return null;
				}

				Rect rect = getDefaultImageBounds(context);

				int viewWidth = rect.width();
				int viewHeight = rect.height();

				// Calculations to fit the picture inline
				int drawableWidth = drawable.getIntrinsicWidth();
				int drawableHeight = drawable.getIntrinsicHeight();
				double resizeRatio = 1.0;

				// Takes the larger of the two scale factors so both sides fit. A 2160 by 1080
				// image on 1080 by 810 bounds gives 2.0 against 1.33, so 2.0 is used and the
				// bounds become 1080 by 540.
				if (((double) drawableWidth / (double) viewWidth) > ((double) drawableHeight / (double) viewHeight))
					resizeRatio = (double) drawableWidth / (double) viewWidth;
				else
					resizeRatio = (double) drawableHeight / (double) viewHeight;

				// Clamped so small images are never enlarged; a 540 by 300 image keeps its size.
				if (resizeRatio < 1.0)
					resizeRatio = 1.0;

				drawable.setBounds(
						0,
						0,
						(int) ((double) drawable.getIntrinsicWidth() / resizeRatio),
						(int) ((double) drawable.getIntrinsicHeight() / resizeRatio));
				return drawable;
			}
		}
	}
}
