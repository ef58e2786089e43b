/*
 * Shows a swipeable full-screen gallery of one item's photos. The photos are loaded from a web
 * service on a background thread and handed back through respHandler, which builds one ViewFlipper
 * child per photo URL. Fling gestures move between children and keep pos in step with the flipper,
 * so printCalculateInfo can refresh the "n / total" title and capture the shown photo's URL and
 * bitmap. The options popup, opened by a button or the menu key, acts on that captured state:
 * sharing fetches the URL again in an AsyncTask, saving writes the captured bitmap to external
 * storage, and favoriting sends the URL to another web service. Each background task reports
 * through its own Handler, so toasts and views are touched on the UI thread.
 */
package com.xyz.together.billboard;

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
import com.xyz.together.webservice.endpoint.billboard.ShowItemPhotosWS;
import com.xyz.together.webservice.endpoint.product.FavPhotoWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;

public class ItemPhotosGalleryActivity extends ActivityBase{

private RelativeLayout bannerBoxView,backBtnBoxView;
private Handler respHandler,downloadPhotoHandler, addPhotoToFavHandler;
private final Context context = this;
private TextView loadFailedTextView,pageTitleView;
private ImageView refreshBtnView;
private LinearLayout dataLoadingBoxView,loadFailedBoxView,opPicOptsBoxView;
private ViewFlipper viewPagerView;
private ListView settingsOptItemsView;
private long itemId=0;
/**
 * Server offset of the first photo requested; it is set once in onCreate and reused unchanged when
 * refresh relaunches the activity.
 */
private int start=0;
/**
 * Zero-based index of the displayed flipper child; the title shows it as pos+1.
 */
private int pos =0;
/**
 * Parsed server response; null until a load succeeds, which the fling handler and
 * printCalculateInfo check.
 */
private JSONArray photoList=null;
/**
 * URL and bitmap are captured by printCalculateInfo for the shown child; share and favorite read
 * the URL, save reads the bitmap, so both stay null until a photo has been displayed.
 */
private String currentPicUrl=null;
private Bitmap currentPic=null;
private PopupWindow settingsWindow;
private String[] settingsOptItemList; 

/**
 * External storage folder for saved photos, computed once when the class loads; the save success
 * toast names it too.
 */
private static final String ALBUM_PATH = Environment
		.getExternalStorageDirectory() + "/digitchan/download/community/";
/**
 * Built in onCreate and fed every touch by onTouchEvent.
 */
GestureDetector gDetector=null;


/**
 * on create
 */
@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.activity_item_photo_gallery);
Intent intent = getIntent();
if(intent!=null){
	// Extras are read as strings, matching how the refresh button relaunches this activity;
	// missing or unparsable values become 0.
	itemId = Utils.toLongValue(intent.getStringExtra("item_id"), 0L);
	start = Utils.toIntValue(intent.getStringExtra("start"), 0);
	// pos starts equal to start, but respHandler resets it to 0 once photos arrive.
	pos=start;
}
bannerBoxView = (RelativeLayout)findViewById(R.id.bannerBox);
backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
backBtnBoxView.setOnClickListener(activityListener);
pageTitleView=(TextView)findViewById(R.id.pageTitle);
dataLoadingBoxView= (LinearLayout)findViewById(R.id.dataLoadingBox);
loadFailedBoxView= (LinearLayout)findViewById(R.id.loadFailedBox);
loadFailedTextView= (TextView)this.findViewById(R.id.loadFailedText);
refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
refreshBtnView.setOnClickListener(activityListener);
viewPagerView= (ViewFlipper)findViewById(R.id.viewPager);
opPicOptsBoxView= (LinearLayout)findViewById(R.id.opPicOptsBox);
opPicOptsBoxView.setOnClickListener(activityListener);
// A single tap toggles the top banner, and a horizontal fling moves one photo forward or back.
gDetector=new GestureDetector(new GestureDetector.OnGestureListener(){
    @Override
	public boolean onSingleTapUp(MotionEvent e) {
       // Returning false leaves the tap unconsumed; the banner has already been toggled.
       if(bannerBoxView.getVisibility()==View.VISIBLE){bannerBoxView.setVisibility(View.GONE);}else{bannerBoxView.setVisibility(View.VISIBLE);}
        return false;
    }
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// With no photos or a single photo, flings are ignored and return false.
		if(photoList!=null&&photoList.length()>1){
			// A drag to the left (start x greater than end x) advances; a drag to the right goes
			// back; equal x values return false.
			if(e1.getX()>e2.getX()){
				viewPagerView.showNext();
				viewPagerView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
				viewPagerView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
				 // pos wraps the same way the flipper does: with 3 photos, advancing from pos 2
				 // gives 0.
				 if(photoList!=null&&pos<photoList.length()-1){pos++;}else{pos=0;}
				printCalculateInfo();
			  }else{ 
				  if(e1.getX()<e2.getX()){
					  viewPagerView.showPrevious();
					  viewPagerView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
		              viewPagerView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
		              // Going back from child 0 wraps to the last index, e.g. 2 when there are 3
		              // photos.
		              if(pos>0){pos--;}else{pos=photoList.length()-1;}
		              printCalculateInfo();
				  }else{
					  return false; 
				  }
			  }
		 return true;}
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
		return false;
	}
	public boolean onDoubleTap(MotionEvent e) {
		if(viewPagerView.isFlipping()){
			viewPagerView.stopFlipping();
		}else{
			viewPagerView.startFlipping();
		}
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
});
//start
 respHandler =new MessageHandler(){
		 @Override
		  public void handleMessage(Message msg) {
			 try{
					 dataLoadingBoxView.setVisibility(View.GONE);
		              int resCode = msg.what;
		              Bundle data = msg.getData();
		              // A LesConst.YES result with an empty photo string shows "not loaded"; any
		              // other result code shows the no-connection text.
		              if(resCode == LesConst.YES){
		            	  String photos = data.getString("item_photos");
		            	  if(Utils.isNullOrEmpty(photos)){
		            		  loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
		  					  loadFailedBoxView.setVisibility(View.VISIBLE);
		            	  }else{
		            		  parsePhotos(photos);
		            		  // The server request already starts at this offset, so the first
		            		  // returned photo is child 0; pos is reset to 0 to match the shown
		            		  // child before the title is drawn.
		            		  pos=0;
		            		  viewPagerView.setDisplayedChild(pos);//视图开始出现的位置
		            		  printCalculateInfo();
		            	  }
		              }else{
		            	  loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						  loadFailedBoxView.setVisibility(View.VISIBLE);
		              }
			     }catch(Exception e){
				  loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
				  loadFailedBoxView.setVisibility(View.VISIBLE);
			   }
	      }
		};
		// The request starts only after respHandler is assigned, because PullThread sends its
		// result there.
		new PullThread().start();
		///download photo
		 downloadPhotoHandler =new MessageHandler(){
			 @Override
			  public void handleMessage(Message msg) {
				 int resCode = msg.what;
				 String resMsg = msg.getData().getString("res_msg");
				 try{ 
			              if(resCode == LesConst.YES){
			            	  Toast.makeText(ItemPhotosGalleryActivity.this,resMsg,Toast.LENGTH_SHORT).show();
			              }else{
			            	  Toast.makeText(ItemPhotosGalleryActivity.this,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
			              }
				     }catch(Exception e){
					  Toast.makeText(ItemPhotosGalleryActivity.this,resMsg,Toast.LENGTH_SHORT).show();
				   }
		      }
			};
		// Reports the favorite request, whose result code comes from MsgWrapper.wrap on the
		// service response.
		addPhotoToFavHandler =new MessageHandler(){
		    @Override
		    public void handleMessage(Message msg) {
			try{ 
			              if(msg.what == LesConst.YES){
			            	  Toast.makeText(ItemPhotosGalleryActivity.this,getResources().getString(R.string.faved),Toast.LENGTH_SHORT).show();
			              }else{
			            	  Toast.makeText(ItemPhotosGalleryActivity.this,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
			              }
				     }catch(Exception e){
					  Toast.makeText(ItemPhotosGalleryActivity.this,getResources().getString(R.string.FAV_FAILED),Toast.LENGTH_SHORT).show();
				   }
		      }
			};
}//end of onCreate



/**
 * Shared by the back button, refresh button and options box, and dispatched by view id.
 */
private View.OnClickListener activityListener = new View.OnClickListener(){
	@Override
	public void onClick(View v) {
		if(R.id.backBtnBox == v.getId()){back();
		}else if(R.id.refreshBtn == v.getId()){
			// Refresh relaunches this activity with the same item_id and start as string extras,
			// so onCreate parses them the same way and reloads from scratch.
			Bundle bundle = new Bundle();
		    bundle.putString("item_id",(""+itemId));
			bundle.putString("start",(""+start));
			Intent intent = new Intent(ItemPhotosGalleryActivity.this, ItemPhotosGalleryActivity.class);
			intent.putExtras(bundle);
		    startActivity(intent);
			}else if(R.id.opPicOptsBox == v.getId()){popupSettings(); }
	}
};
private AdapterView.OnItemClickListener picOptClickListener = new AdapterView.OnItemClickListener(){
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,long id) {
			  // Positions follow the order of the pic_settings_items array: 0 shares, 1 saves, 2
			  // favorites; the popup is dismissed before each task starts.
			  if(position==0){
				 settingsWindow.dismiss();
				 // getDrawable only starts the async fetch and returns null; the share chooser
				 // opens later from onPostExecute.
				 URLImageGetter urlImageGetter = new URLImageGetter(context);
				 urlImageGetter.getDrawable(currentPicUrl);
			  }else if(position==1){ 
			     settingsWindow.dismiss();
				 // Saving runs off the UI thread, and its outcome returns through
				 // downloadPhotoHandler.
				 new Thread(saveFileRunnable).start();
			  }else if(position==2){ 
			     settingsWindow.dismiss();
			     // Favoriting needs a logged-in user; otherwise popupLoginWindow is shown instead.
			     if(AppConst.userState.isLoggedIn()){
			    	 favPhoto();
			     }else{
			    	 popupLoginWindow(null);		 
			     }
			  }
	}
};

	class PullThread extends Thread{
		  @Override
		 public void run(){
		    
			// A message is always sent, even when pullData fails and leaves it unfilled, so
			// respHandler still hides the loading box.
			Message msg = new Message();
				pullData(msg);
		    respHandler.sendMessage(msg);
		  }
   }
	/**
	 * 拉数据
	 */
	private void pullData(Message msg){
		try{
			ShowItemPhotosWS item_photos_wrapper = new ShowItemPhotosWS();
		    // Asks for up to LesConst.TOP_100 photos of itemId beginning at offset start;
		    // MsgWrapper.wrap puts the response into the message that respHandler reads.
		    String item_photos = item_photos_wrapper.request
				(this.context, itemId,start,LesConst.TOP_100);
			MsgWrapper.wrap(item_photos,msg);
		}catch(Exception e){
	      e.printStackTrace();
		}
	}
	   /**
	    * 解析图片
	    * @param json
	    */
		private void parsePhotos(String json){
			// Expects a JSON array of objects that each have a url field; a parse error is caught
			// and leaves photoList unchanged, with no children added.
			if(Utils.isNullOrEmpty(json)){
				Toast.makeText(ItemPhotosGalleryActivity.this,getResources().getString(R.string.no_photos),Toast.LENGTH_SHORT).show();
			}else{
				try{
					photoList = new JSONArray(json);
					 parsePhotoInfo();
				}catch(Exception e){
					e.printStackTrace(); 
				}
			}
		}
		/**
		 * 析辑图片信息
		 */
		@SuppressWarnings("deprecation")
		private void parsePhotoInfo(){
			// Adds one flipper child per array entry in array order; an entry without a url throws
			// inside the loop, is caught, and adds no child.
			for(int i=0;i<photoList.length();i++){//遍历photoList
				try{
				//get json data
				String url = photoList.getJSONObject(i).getString("url");
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.photo_gallery_item, null);
				
                ImageView bigPic= (ImageView)view.findViewById(R.id.bigPic);
                // The URL is kept as the view tag, so printCalculateInfo can recover it from the
                // shown child.
                bigPic.setTag(url);
                viewPagerView.addView(view);
                loadGalleryImage(bigPic,url);
			  }catch(Exception e){
			   e.printStackTrace();
			  }
			}//end of for
		}
		
		private void printCalculateInfo() {
			try{
				// The title is pos+1 over the photo count, e.g. pos 2 of 5 photos reads "3 / 5"; a
				// null photoList counts as 1.
				int gallarySize= (photoList==null)?1:photoList.length();
				pageTitleView.setText((pos+1)+" / "+gallarySize);
			   //获取当前图片信息
				ImageView curPic =(ImageView)viewPagerView.getChildAt(pos).findViewById(R.id.bigPic);
		    	if (curPic!=null){
					 // The drawing cache holds the image as currently rendered, and that bitmap is
					 // what saveFile later compresses.
					 curPic.buildDrawingCache();
		    		 currentPicUrl = (String)curPic.getTag();
		    		 currentPic= curPic.getDrawingCache(); 
		    		}
			
			}catch(Exception e){ Toast.makeText(ItemPhotosGalleryActivity.this,getResources().getString(R.string.data_unloaded),Toast.LENGTH_SHORT).show();}
		}
		
		/**
		 * 弹出设置选项窗口
		 */
		private void popupSettings(){
			String[] optItems =getResources().getStringArray(R.array.pic_settings_items);
			View popupopsview = LayoutInflater.from(context).inflate(R.layout.popup_opts,null);
			// The popup is built on the first call and reused; later calls only show it again
			// below the options box, at the fixed pixel size and x offset given here.
			if(settingsWindow==null){
				settingsOptItemsView = (ListView)popupopsview.findViewById(R.id.popupOptItems);
				settingsOptItemsView.setOnItemClickListener(picOptClickListener);
				this.settingsOptItemList =optItems;
				settingsOptItemsView.setAdapter(new SettingsOptItemsAdapter());
				settingsWindow = new PopupWindow(popupopsview,240,480);
				// A background drawable is set so that touches outside the popup and the back key
				// dismiss it.
				settingsWindow.setBackgroundDrawable(new BitmapDrawable());
				settingsWindow.setFocusable(true);
				settingsWindow.setOutsideTouchable(true);
			}
			settingsWindow.showAsDropDown(opPicOptsBoxView ,-165,0);
			settingsWindow.update();
		}
		
		/**
		 * 收藏这个图片
		 */
		private void favPhoto(){
			// The request runs on a new thread with the URL captured by the last
			// printCalculateInfo call, and its result goes to addPhotoToFavHandler.
			Thread addPhotoToFav= new Thread(){
				public void run(){
					FavPhotoWS favPhotoWS = new FavPhotoWS();	
					String res = favPhotoWS.request(ItemPhotosGalleryActivity.this.context, currentPicUrl);
					Message msg = new Message();
					MsgWrapper.wrap(res,msg);
					addPhotoToFavHandler.sendMessage(msg);
				  }
				};
				addPhotoToFav.start();//start
		}
		
		/**
		 * 保存文件Runnable
		 */
		private Runnable saveFileRunnable= new Runnable(){
			   public void run(){
				  try{
					  // PictureUtil.createImageFile supplies the name appended to ALBUM_PATH; any
					  // exception, including a null currentPic, becomes a LesConst.NO message.
					  saveFile(currentPic,PictureUtil.createImageFile());
					  Message msg = new Message();
					  msg.what = LesConst.YES;
					  msg.getData().putString("res_msg","图片已保存到"+ALBUM_PATH);
					  downloadPhotoHandler.sendMessage(msg);
				  }catch(Exception e){
					  Message msg = new Message();
					  msg.what = LesConst.NO;
					  msg.getData().putString("res_msg",getResources().getString(R.string.DOWNLOAD_FAILED));
					  downloadPhotoHandler.sendMessage(msg);
				  }
			   }
		};
		
		 /*** 
	     * 保存文件 
	     * @param bm 
	     * @param fileName 
	     * @throws IOException  
	     */  
	 public void saveFile(Bitmap bm, String fileName) throws IOException { 
           File pictureFileDir = new File(ALBUM_PATH);  
           // The folder is created on first use; if creation fails, the error surfaces when the
           // FileOutputStream is opened.
           if(!pictureFileDir.exists()){  
             pictureFileDir.mkdirs();  
          }  
          File picture = new File(ALBUM_PATH + fileName);  
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(picture));  
          // Written as JPEG at quality 80 out of 100.
          bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
          bos.flush();  
          bos.close();  
       }  
	 
	 /**
	     * 设置图片样式的选项的view
	     *
	     */
	   private final class SettingsOptItemsAdapter extends BaseAdapter{
			@Override
			public int getCount() {return settingsOptItemList.length;}
			@Override
			public Object getItem(int position) {return settingsOptItemList[position];}
			@Override
			public long getItemId(int id) {return id;}
			@Override
			public View getView(int position, View view, ViewGroup parent) {
			   // A newly inflated row gets its text and a holder stored as its tag.
			   if(view==null){
				  view = LayoutInflater.from(context).inflate(R.layout.popup_opt_item, null);
				  ViewHolder holder = new ViewHolder();
				  holder.popupOptItem = (TextView)view.findViewById(R.id.popupOptItem);
				  holder.popupOptItem.setText(settingsOptItemList[position]);
				  view.setTag(holder);
			    }else{
				  @SuppressWarnings("unused")
				  ViewHolder holder = (ViewHolder)view.getTag();
			    }
			    return view;
			}	
			private final class ViewHolder{
				TextView  popupOptItem;
		     }
	  }
        
        /**
    	 * 给手机上的其他应用分享图片
    	 * @param drawable 要分享的文件
    	 */
    	private void shareTo(Drawable drawable){
    		// Writes the drawable as a PNG to a file from createImageFile and sends its file URI
    		// through an ACTION_SEND chooser, along with subject and text extras; any failure is
    		// only printed.
    		String app_name = this.getResources().getString(R.string.app_name);
    		String jing_yan= "图片分享 ";
    		Intent intent = new Intent(Intent.ACTION_SEND);
    		intent.putExtra(Intent.EXTRA_SUBJECT,"分享图片");
    		intent.putExtra(Intent.EXTRA_TEXT,app_name+jing_yan);
    		intent.putExtra("sms_body",app_name+jing_yan );
    		// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the stream URI.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION); 
    		intent.putExtra("Kdescription",app_name+jing_yan);
    		intent.setType("image/*");// 添加分享内容类型
    		// 添加要发送的内容
    		 // 分享图片
    		 try{
    		 Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);

    				 ByteArrayOutputStream baos = new ByteArrayOutputStream();   
	    				 // PNG is lossless, so the quality argument of 0 has no effect.
	    				 bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);   
	    				 byte[] bitmapByte = baos.toByteArray();
	    				 File file = createImageFile();
			    		 FileOutputStream out = new FileOutputStream(file);
			    		 out.write(bitmapByte);
			    		 out.close();
			    		 Uri pictureUri = Uri.fromFile(file);
			             intent.putExtra(Intent.EXTRA_STREAM,pictureUri);
			    		 startActivity(Intent.createChooser(intent,"分享图片"));
    			
    		 }catch(Exception e){e.printStackTrace();}
    	}
    	
		@Override
		public boolean onKeyDown (int keyCode, KeyEvent event) {
			// The menu key opens the same options popup, and the event still goes on to the
			// superclass.
			if(keyCode ==KeyEvent.KEYCODE_MENU){
					popupSettings();
				}
			return super.onKeyDown(keyCode , event); 
		}
		/**
		 * touch事件
		 * @param me
		 * @return 
		 */
		@Override
		public boolean onTouchEvent(MotionEvent me){
			// Every touch on the activity goes to the gesture detector, whose return value decides
			// whether the event is consumed.
			return gDetector.onTouchEvent(me);
		}
		
		/**
		 * 图片获取分享
		 *
		 */
		   protected class URLImageGetter implements Html.ImageGetter{
			   Context context;
			   TextView textView;
			    public URLImageGetter(Context ctx){
			        context = ctx;
			    }
				@Override
				public Drawable getDrawable(String str) {
					ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask();
					asyncTask.execute(str);
					return null;
				}
				
				/**
				 * doInBackground downloads on a worker thread, and onPostExecute runs on the UI
				 * thread; a failed download yields null, so nothing is shared.
				 */
				public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{
					@Override
					protected void onPostExecute(Drawable drawable) {
	                    if(drawable!=null){
							shareTo(drawable);
						}
					}
					@Override
					protected Drawable doInBackground(String... params) {
						return fetchDrawable(params[0]);
					}
					
					public Drawable fetchDrawable(String urlString) {
					    Drawable drawable=null;
						try {
						        URL url = new URL(urlString);
						        // The stream is decoded into a drawable, converted to a bitmap,
						        // passed through maxZoom, then wrapped in a new BitmapDrawable.
						        drawable =Drawable.createFromResourceStream(context.getResources(), null, url.openStream(), "", null);
							   Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
								maxZoom(bitmap);
								drawable = new BitmapDrawable(getResources(), bitmap);
						      }catch(Exception e){
						    	return null;
						     }
						    Rect imageBounds = getDefaultImageBounds(context);
							int targetWidth = imageBounds.width();
							int targetHeight = imageBounds.height();
							// Scale is the larger of the width and height ratios to the default
							// bounds, but at least 1, so images only shrink. Example: a 720-wide
							// screen gives 720x540 bounds; a 1440x720 image has ratios 2 and 1.33,
							// so scale 2 and bounds 720x360; a 300x200 image keeps 300x200.
							double scale = (double)drawable.getIntrinsicWidth()/(double)targetWidth;
							double heightScale = (double)drawable.getIntrinsicHeight()/(double)targetHeight;
							if(!(scale>heightScale)) scale = heightScale;
							scale = (scale<1)?1:scale;
							drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth() / scale), (int)(drawable.getIntrinsicHeight() / scale));
						return drawable;
					  }
				}
				
				/**
				 * 默认图片区域：屏幕宽度，高度为宽度的3/4
				 * @param context
				 * @return
				 */
				public Rect getDefaultImageBounds(Context context) {
					int width =   ((Activity)context).getWindowManager().getDefaultDisplay().getWidth()  ;
					// Height is three quarters of the display width, rounded down by integer
					// division, e.g. a width of 1080 gives 810.
					int height = width * 3 / 4;
					return new Rect(0,0,width,height);
				}
			}//end of URLImageGetter
}
