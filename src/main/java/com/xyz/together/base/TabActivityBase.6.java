package com.xyz.together.base;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.webservice.endpoint.LoginWS;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.together.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.together.webservice.endpoint.product.SubmitShCommentWS;
import com.xyz.utils.AsyncImageLoader;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.Validator;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class TabActivityBase extends TabActivity {
	protected Handler loginHandler;
	protected Handler logoutHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private static int alipayRespCheckedTimes = 0;
	
	
	// 屏幕对象
	private DisplayMetrics dm;
	// 最小缩放比例
	private float minScaleR;
	// 记录图片要进行的变换矩阵
	protected Matrix matrix = new Matrix();
	// 异步加载网络图片
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private final Context context = this;

	/**
	 * 登录对话框
	 */
	protected CommonDialog loginDialogView;
	
	/**
	 * 确认对话框
	 */
	protected CommonDialog confirmDialogView;
	
	/**
	 * 评论对话框
	 */
	private CommonDialog proCommentDialogView;
	private CommonDialog delComfirmDialogView;
	
	/**
	 * 评论框
	 */
	protected EditText commonInpView;
	protected Handler replyProHandler;
	
	protected Handler favProHandler;
	protected Handler likeProHandler;
	
	/**
	 * 提示来源
	 */
	protected String from = null;
	
	public String paymentId = "";
	public String subject = "示例应用增值服务";
	public String optType = null;

	protected class TransparentDialog extends Dialog{
	       public TransparentDialog(Context context, View v) { 
	              super(context);   
	              requestWindowFeature(Window.FEATURE_NO_TITLE);
	              setContentView(v);
	              Window window = getWindow();
	              window.setBackgroundDrawableResource(android.R.color.transparent);
	              WindowManager.LayoutParams wlp = window.getAttributes();
	              window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
	              wlp.y = 0;
	              wlp.width = getResources().getDisplayMetrics().widthPixels;
	              window.setAttributes(wlp);
	       }     
	        
	    } 
	
	TransparentDialog optDialogView = null;

	@Override
	protected void onRestart() {
		super.onRestart();
		if (AppConst.userState.isExit()) {
			finish();
		}
	}
	
	private void pullMsgData(Message msg) {
		try {
			RequestWS ws = new RequestWS();
			String msgResp = ws.request(context, null, LesConst.WEB_SERVICE_ROOT + "/profile/newmsgcount");
			MsgWrapper.wrap(msgResp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void scanAlipay() {
		new Thread(){
			@Override
			public void run() {
				CheckoutAlipaySynNoticeWS ws = new CheckoutAlipaySynNoticeWS();
				String resp = ws.request(context, paymentId);
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				alipayRespHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * 稍等后再次查询支付结果
	 */
	private void rescanAlipay() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		scanAlipay();
		alipayRespCheckedTimes++;
	}
	
	private void alipay() {
		if (TextUtils.isEmpty(optType)) {
			new AlertDialog.Builder(this).setTitle("警告")
					.setMessage("需要配置交易类型")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return;
		}
		alipaySign(getAlipayOrderInfo());
	}
	
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> orderInfo = new HashMap<String, String>();
		orderInfo.put("subject", subject);
		orderInfo.put("pc", optType);
		return orderInfo;
	}
	
	private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread(){
			@Override
			public void run() {
				CheckoutAlipaySignWS ws = new CheckoutAlipaySignWS();
				String signResp = ws.request(context, orderInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(signResp, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void alipaySigned(Bundle data) {
		final String orderInfo = data.getString("order_info");
		paymentId = data.getString("payment_id");
		if (!Utils.isNullOrEmpty(orderInfo) && !Utils.isNullOrEmpty(paymentId)) {
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					PayTask alipay = new PayTask(TabActivityBase.this);
					String result = alipay.pay(orderInfo, true);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					alipayHandler.sendMessage(msg);
				}
			};
			new Thread(payRunnable).start();
			return;
		}
		Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
	}
	
	private void hideItemOptDialog() {
		if (optDialogView != null) {
			optDialogView.cancel();
		}
	}
	
	private void showItemOptDialog(String itemInfo) {
		if (optDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View optsBox = inflater.inflate(R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(context, optsBox);
		}
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		RelativeLayout modBtn = (RelativeLayout)optDialogView.findViewById(R.id.modBtn);
		modBtn.setTag(itemInfo);
		modBtn.setOnClickListener(rootActivityListener);
		
		RelativeLayout delBtn = (RelativeLayout)optDialogView.findViewById(R.id.delBtn);
		delBtn.setTag(itemInfo);
		delBtn.setOnClickListener(rootActivityListener);
		
		ImageView closeBtn = (ImageView)optDialogView.findViewById(R.id.closePopup);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optDialogView.cancel();
			}
		});
		
		optDialogView.show();
	}
	
	private void shareTo(String shareId, String shareText, Drawable drawable) {
		String shareUrl = LesConst.WEBSITE_ROOT + "tui/" + shareId;
		String content = shareText + " " + shareUrl;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareText);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra("sms_body", content);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", content);
		intent.setType("image/*");
		try {
			Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] imageBytes = baos.toByteArray();
			File imageFile = createImageFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(imageBytes);
			fos.close();
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			startActivity(Intent.createChooser(intent, "分享到"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * the same to finish()
	 */
	public void back() {
		finish();
	}

	
	protected void loginWanted() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);		
	}
	
	protected void popupLoginWindow(String info){		
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	
	protected void popupLogin(){
		if(AppConst.userState.getIsLogining())
			return;
		
		final EditText unInpView = (EditText)loginDialogView.findViewById(R.id.userNameInp);
		final String uname = unInpView.getText().toString().trim();
		
		EditText passInpView = (EditText)loginDialogView.findViewById(R.id.passInp);
		final String upass = passInpView.getText().toString().trim();
		
		boolean validPass = Validator.validatePassword(upass);//密码不小于6位
		Boolean valid = (validPass);
		
		if (!valid){				
			Toast.makeText(this, "用户名/邮箱或密码错误", Toast.LENGTH_SHORT).show();
			unInpView.requestFocus();
			return;
		}

		String userFile = "log_ui.together.ini";
		String userCont = Utils.encodeUTF8(uname) 
			+ LesConst.OBJECT_SP 
			+ Utils.encodeUTF8(upass);
		
		Utils.saveFile(userFile, userCont);
		
		try {
			new Thread(){
				@Override
				public void run() {
					LoginWS ws = new LoginWS();
					String resp = ws.request(uname, upass);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					loginHandler.sendMessage(msg);
				}
			}.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	protected void popupConfirmWindow(String text){
		LayoutInflater inflater = LayoutInflater.from(context);
		View confirmBox = inflater.inflate(R.layout.confirm_dialog, null);	

		TextView tipText = (TextView)confirmBox.findViewById(R.id.tipText);
		if(!Utils.isNullOrEmpty(text)){
			tipText.setText(text);
		}
		
		TextView confirmBtn = (TextView)confirmBox.findViewById(R.id.confirmDialogBtn);
		confirmBtn.setOnClickListener(rootActivityListener);  
		if(confirmDialogView == null){
			confirmDialogView = new CommonDialog(context, confirmBox);
		}
       confirmDialogView.show();
	}

	public void logout() {	
		try {
			new Thread(){
				@Override
				public void run() {
					Map<String, String> logoutParams = new HashMap<String, String>();
			        RequestWS ws = new RequestWS();			        
					String logoutResp = ws.request(context, logoutParams, LesConst.WEB_SERVICE_ROOT + "/app/logout");
					Message logoutMsg = new Message();
					MsgWrapper.wrap(logoutResp, logoutMsg);
					logoutHandler.sendMessage(logoutMsg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载图片
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadImage(final ImageView imageView, String imageUrl) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
						float round = 0;
						bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, round);
						imageView.setImageBitmap(bitmap);
					}
				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadZoomedImage(final ImageView imageView, String imageUrl, final int zoomWidth, final int zoomHeight) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
						bitmap = ImageUtil.zoomBitmap(bitmap, zoomWidth, zoomHeight);
						float round = 0;
						bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, round);
						imageView.setImageBitmap(bitmap);
					}
				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadGalleryImage(final ImageView imageView, String imageUrl) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
						imageView.setImageBitmap(bitmap);
						maxZoom(bitmap);
						center(imageView, bitmap, true, true);
						imageView.setImageMatrix(matrix);
					}
				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	
	/**
	 * 加载本地图片
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadLocalGalleryImage(final ImageView imageView, String imageUrl) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
						imageView.setImageBitmap(bitmap);
						maxZoom(bitmap);
						center(imageView, bitmap, true, true);
						imageView.setImageMatrix(matrix);						
					}
				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}
	
	public void loadBackgroundImage(final View content, String imageUrl) {
		// 异步加载图片
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable bgDrawable) {
						content.setBackgroundDrawable(bgDrawable);
					}
				});
		if (cacheImage != null) {
			content.setBackgroundDrawable(cacheImage);
		}
	}
	
	/**
	 * 将图片缩小至合适大小,使一边顶满屏幕
	 * 
	 * @param bitmap
	 */
	public void minZoom(Bitmap bitmap) {
		if(bitmap == null)
			return;
		
		minScaleR = Math.min(
				(float) dm.widthPixels / (float) bitmap.getWidth(),
				(float) dm.heightPixels / (float) bitmap.getHeight());
		if (minScaleR < 1.0) {
			matrix.postScale(minScaleR, minScaleR);
		}
	}

	/**
	 * 将图片缩放至合适大小,使一边紧贴屏幕边沿
	 * 
	 * @param bitmap
	 */
	public void maxZoom(Bitmap bitmap) {
		if(bitmap == null)
			return;
		
		minScaleR = Math.min(
				(float) dm.widthPixels / (float) bitmap.getWidth(),
				(float) dm.heightPixels / (float) bitmap.getHeight());
		matrix.postScale(minScaleR, minScaleR);
	}

	/**
	 * 在缩放时进行偏移调整,使图片缩放后居中显示
	 * 
	 * @param bitmap
	 */
	protected void center(ImageView imageView, Bitmap bitmap, boolean horizontal,
			boolean vertival) {
		if(bitmap == null)
			return;
		
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;

		if (vertival) {
			// 图片小于屏幕大小，则居中显示
			int screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				deltaY = imageView.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {			
			int screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		
		matrix.postTranslate(deltaX, deltaY);
	}
	
	
	/**
	 * 在缩放时进行偏移调整,使View缩放后居中显示
	 * 
	 * @param bitmap
	 */
	protected void center(View content, Bitmap bitmap, boolean horizontal,
			boolean vertival) {
		if(bitmap == null)
			return;
		
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;

		if (vertival) {
			// 图片小于屏幕大小，则居中显示
			int screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				deltaY = content.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {			
			int screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		
		matrix.postTranslate(deltaX, deltaY);
	}
	
	protected String visibleText(int visible){
		String visibleText = getResources().getString(R.string.visible_0);
		if(visible == 1){
			visibleText = getResources().getString(R.string.visible_1);
		} else if (visible == 2){
			visibleText = getResources().getString(R.string.visible_2);
		} else if (visible == 3){
			visibleText = getResources().getString(R.string.visible_3);
		} else if (visible == 4){
			visibleText = getResources().getString(R.string.visible_4);
		}
		return visibleText;
	}
	
	protected String activityText(String aindex){
		String[] arr = null;
		if(!Utils.isNullOrEmpty(aindex)){
			arr = aindex.split(LesConst.OBJECT_SP);
		}
		
		int actIndex = -1;		
		if(arr != null && arr.length > 0){
			actIndex = Utils.toIntValue(arr[0]);
		}
		
		String actText = "";
		if(actIndex == 0){
			actText = getResources().getString(R.string.act_0);
		} else if(actIndex == 1){
			actText = getResources().getString(R.string.act_1);
		} else if(actIndex == 2){
			actText = getResources().getString(R.string.act_2);
		} else if(actIndex == 3){
			actText = getResources().getString(R.string.act_3);
		}
		return actText;
	}
	
	protected String reviewTip(int rating){
		String ratingText = "";
		if(rating == 1){
			ratingText = getResources().getString(R.string.rating_1_tip);
		} else if(rating == 2){
			ratingText = getResources().getString(R.string.rating_2_tip);
		} else if(rating == 3){
			ratingText = getResources().getString(R.string.rating_3_tip);
		} else if(rating == 4){
			ratingText = getResources().getString(R.string.rating_4_tip);
		} else if(rating == 5){
			ratingText = getResources().getString(R.string.rating_5_tip);
		}
		return ratingText;
	}
	
	protected void addLoggedUser(Map<String, String> params){
		long uid = AppConst.userState.getUserId();
		params.put("log_ui",uid + "");
		
		String uname = "";
		String upass = "";
		
		String userStr = Utils.readTxtFile("log_ui.together.ini");
		if(!Utils.isNullOrEmpty(userStr)){
			String[] userArr = userStr.split(LesConst.OBJECT_SP);
			uname = Utils.decodeUTF8(userArr[0], "");
			if(userArr.length > 1){
				upass= Utils.decodeUTF8(userArr[1], "");
			}
		}
		
		if(!Utils.isNullOrEmpty(uname) && !Utils.isNullOrEmpty(upass)){
			params.put("cookie_un", uname);
			params.put("cookie_up", upass);
		}
	}
	
	private void popupProCommentDialog(String proInfo){
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.pro_comment, null);	
		
		if(proCommentDialogView == null){
			proCommentDialogView = new CommonDialog(context, dialogView);
		}
				
		commonInpView = (EditText)proCommentDialogView.findViewById(R.id.commentInp);
		commonInpView.setText("");
		
		TextView confirmBtn = (TextView)proCommentDialogView.findViewById(R.id.commentConfirm);
		confirmBtn.setTag(proInfo);
		confirmBtn.setOnClickListener(rootActivityListener);
		
		proCommentDialogView.show();	
	}
	
	public void postProReply(String proInfo, final String content){
		final String proId = proInfo;
		new Thread(){
			@Override
			public void run() {
				SubmitShCommentWS ws = new SubmitShCommentWS();
				String addResp = ws.request(context, proId, content);
				Message msg = new Message();
				MsgWrapper.wrap(addResp, msg);
				replyProHandler.sendMessage(msg);
			}
		}.start();
	}
	
	public void favPro(String proInfo){
		final String proId = proInfo;
		new Thread(){
			@Override
			public void run() {
				Map<String, String> favParams = new HashMap<String, String>();
				favParams.put("item_id", ""+proId);
		        RequestWS ws = new RequestWS();			        
				String favResp = ws.request(context, favParams, LesConst.WEB_SERVICE_ROOT + "/app/addfavorite");
				Message favMsg = new Message();
				MsgWrapper.wrap(favResp, favMsg);
				favProHandler.sendMessage(favMsg);
			}
		}.start();
	}
	
	public void likePro(String proInfo){
		final String proId = proInfo;
		new Thread(){
			@Override
			public void run() {
				Map<String, String> likeParams = new HashMap<String, String>();
				likeParams.put("item_id", ""+proId);
		        RequestWS ws = new RequestWS();			        
				String likeResp = ws.request(context, likeParams, LesConst.WEB_SERVICE_ROOT + "/app/like");
				Message likeMsg = new Message();
				MsgWrapper.wrap(likeResp, likeMsg);
				likeProHandler.sendMessage(likeMsg);
			}
		}.start();
	}
	
	private void popupComfirmDialog(String proInfo){
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.confirm_del, null);	
		
		if(delComfirmDialogView == null){
			delComfirmDialogView = new CommonDialog(context, dialogView);
		}
				
		TextView titleText = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		titleText.setText(getResources().getString(R.string.update_sh_confirm));
		
		TextView cancelBtn = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setOnClickListener(rootActivityListener);
		
		TextView confirmBtn = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtn.setTag(proInfo);
		confirmBtn.setOnClickListener(rootActivityListener);
		
		delComfirmDialogView.show();	
	}
	
}
