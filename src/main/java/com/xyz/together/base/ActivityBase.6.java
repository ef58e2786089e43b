package com.xyz.together.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

public class ActivityBase extends Activity{
	
	private final Context context = this;

	//View or activity
	protected EditText commonInpView;
	protected CommonDialog loginDialogView;
	protected CommonDialog confirmDialogView;
	private CommonDialog proCommentDialogView;
	private CommonDialog delComfirmDialogView;
	TransparentDialog optDialogView = null;
	
	//Glob fields
	private static int alipayRespCheckedTimes = 0;
	protected String from;
	
	//Handlers
	protected Handler logoutHandler;	
	protected Handler loginHandler;	
	protected Handler favProHandler;
	protected Handler likeProHandler;
	protected Handler replyProHandler;
	private Handler alipayHandler;
	private Handler alipayRespHandler;
	private Handler alipaySignHandler;

	public class TransparentDialog extends Dialog {

		public TransparentDialog(Context context, View layout) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(layout);
			Window window = getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams wl = window.getAttributes();
			window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			wl.y = 0;
			DisplayMetrics dm = getResources().getDisplayMetrics();
            wl.width = dm.widthPixels;
			window.setAttributes(wl);
		}
	}

	//Common
	@Override
	protected void onRestart() {	
		super.onRestart();
		if(AppConst.userState.isExit())
			this.finish();
	}
	
	private void pullMsgData(Message msg) {
		String newmsgUrl = LesConst.WEB_SERVICE_ROOT + "/profile/newmsgcount";
		try {
			String errMsg  = new RequestWS().request(context, null, newmsgUrl);
			MsgWrapper.wrap(errMsg, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String paymentId = "";
	private DisplayMetrics dm;
	private float minScaleR;
	protected Matrix matrix = new Matrix();
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	
	private void scanAlipay() {
		new Thread() {
			@Override
			public void run() {
				String respErrorMsg = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
				Message resMsg = new Message();
				MsgWrapper.wrap(respErrorMsg, resMsg);
	        	alipayRespHandler.sendMessage(resMsg);
			}
	    }.start();
	}
	
	private void rescanAlipay() {
		try{
			Thread.sleep(500);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		scanAlipay();
		alipayRespCheckedTimes ++;
	}
	
	private void alipay() {
		if(TextUtils.isEmpty(optType)){
			new AlertDialog.Builder(this)
			.setTitle("警告")
			.setMessage("需要配置交易类型")
			.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface,int i) {
						finish();
				   }
				})
			.show();
			return;
		}
		alipaySign(getAlipayOrderInfo());
	}
	
	public String subject = "好搭人增值服务";
	public String optType = null;
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> signParams = new HashMap<String, String>();
		signParams.put("subject", subject);
		signParams.put("pc", optType);
		return signParams;
	}
	
	private void alipaySign(final Map<String, String> orderInfo){
		new Thread(){
			public void run() {
				String respErrorMsg = new CheckoutAlipaySignWS().request(context, orderInfo);
				Message resMsg = new Message();
				MsgWrapper.wrap(respErrorMsg, resMsg);
	        	alipaySignHandler.sendMessage(resMsg);
			}
	    }.start();
	}
	
	private void alipaySigned(final Bundle signRes){
		String orderInfo = signRes.getString("order_info");
		paymentId = signRes.getString("payment_id");
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)){
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final String alipayOrderInfo = orderInfo;
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(ActivityBase.this);
				String result = alipay.pay(alipayOrderInfo, true);
				
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private void hideItemOptDialog(){
		if(optDialogView != null)
			optDialogView.cancel();
	}

	private void showItemOptDialog(String itemId){
		if(optDialogView == null){
			View view = LayoutInflater.from(context).inflate(R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(context, view);
		}
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		RelativeLayout modBtn = (RelativeLayout) optDialogView.findViewById(R.id.modBtn);
		modBtn.setTag(itemId);
		modBtn.setOnClickListener(rootActivityListener);
		RelativeLayout delBtn = (RelativeLayout) optDialogView.findViewById(R.id.delBtn);
		delBtn.setTag(itemId);
		delBtn.setOnClickListener(rootActivityListener);
		((ImageView) optDialogView.findViewById(R.id.closePopup)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optDialogView.cancel();
			}
		});
		optDialogView.show();
	}

	private void shareTo(String itemId, String title, Drawable drawable){
		String link = LesConst.WEBSITE_ROOT + "tui/" + itemId;
		String text = title + " " + link;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra("sms_body", text);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", text);
		intent.setType("image/*");
		try {
			Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] bytes = baos.toByteArray();
			File imageFile = createImageFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(bytes);
			fos.close();
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			startActivity(Intent.createChooser(intent, "分享到"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void back() {
		this.finish();
	}

	protected void loginWanted(){
		super.startActivity(new Intent(ActivityBase.this, LoginActivity.class));
	}

	protected void popupLoginWindow(String comment){	
		super.startActivity(new Intent(ActivityBase.this, LoginActivity.class));		
	}
	
	protected void popupLogin() {
		if(AppConst.userState.getIsLogining()){
			return;
		}
		final EditText uname = (EditText) loginDialogView.findViewById(R.id.userNameInp);
		final String un = uname.getText().toString().trim();
		final EditText upass = (EditText) loginDialogView.findViewById(R.id.passInp);
		final String up = upass.getText().toString().trim();
		// Validate
		boolean isVaildate = Validator.validatePassword(up);
		if (!isVaildate) {
			Toast toast = Toast.makeText(ActivityBase.this, "用户名/邮箱或密码错误", Toast.LENGTH_SHORT);
			toast.show();
			uname.requestFocus();
			return;
		}
		Utils.saveFile("log_ui.together.ini", Utils.encodeUTF8(un) + LesConst.OBJECT_SP + Utils.encodeUTF8(up));		
		try {
			new Thread() {
				public void run() {
					String respErrorMsg = new LoginWS().request(un, up);
					Message resMsg = new Message();
					MsgWrapper.wrap(respErrorMsg, resMsg);
			    	loginHandler.sendMessage(resMsg);
				}
		    }.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	protected void popupConfirmWindow(String tip) {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog,null);
		TextView tipText = (TextView) view.findViewById(R.id.tipText);
		if (!Utils.isNullOrEmpty(tip)) {
			tipText.setText(tip);
		}
		((TextView) view.findViewById(R.id.confirmDialogBtn)).setOnClickListener(rootActivityListener);
		if (confirmDialogView == null) {
			confirmDialogView = new CommonDialog(context, view);
		}
		confirmDialogView.show();
	}

	// Common
	public void logout() {
		try {
			new Thread() {
				public void run() {
					Map<String, String> criteria = new HashMap<String, String>();
					String respErrorMsg = new RequestWS().request(context, criteria, LesConst.WEB_SERVICE_ROOT + "/app/logout");
					Message resMsg = new Message();
					MsgWrapper.wrap(respErrorMsg, resMsg);
					logoutHandler.sendMessage(resMsg);
				}
		    }.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteAccount() {
		try {
			new Thread() {
				public void run() {
					Map<String, String> criteria = new HashMap<String, String>();
					String respErrorMsg = new RequestWS().request(context, criteria, LesConst.WEB_SERVICE_ROOT + "/profile/deleteuser");
					Message resMsg = new Message();
					MsgWrapper.wrap(respErrorMsg, resMsg);
					logoutHandler.sendMessage(resMsg);
				}
		    }.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadImage(final ImageView imageView, final String backGroundImage){		
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage,new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap=ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(imageDrawable), 0);
				imageView.setImageBitmap(bitmap);
			}
		});
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
	}	
	
	public void loadZoomedImage(final ImageView imageView, final String backGroundImage, final int width, final int height){		
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage,new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap=ImageUtil.zoomBitmap(ImageUtil.drawableToBitmap(imageDrawable), width, height);
				bitmap=ImageUtil.getRoundedCornerBitmap(bitmap, 0);
				imageView.setImageBitmap(bitmap);
			}
		});
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
	}
	
	public void loadGalleryImage(final ImageView imageView, final String backGroundImage){
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap=ImageUtil.drawableToBitmap(imageDrawable);
				imageView.setImageBitmap(bitmap);
				maxZoom(bitmap);
				center(imageView,bitmap, true, true);
				imageView.setImageMatrix(matrix);
			}
		});
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
	}

	public void loadLocalGalleryImage(final ImageView imageView, final String backGroundImage){
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
				imageView.setImageBitmap(bitmap);
				maxZoom(bitmap);
				center(imageView, bitmap, true, true);
				imageView.setImageMatrix(matrix);
			}
		});
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
	}

	public void loadBackgroundImage(final View view, final String backGroundImage){
		Drawable drawable = asyncImageLoader.loadDrawable(backGroundImage, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				view.setBackgroundDrawable(imageDrawable);
			}
		});
		if (drawable != null) {
			view.setBackgroundDrawable(drawable);
		}
	}

	public void minZoom(Bitmap orginBit) {
		if (orginBit == null) {
			return;
		}

		float minScaleW = dm.widthPixels * 1.0f / orginBit.getWidth();
		float minScaleH = dm.heightPixels * 1.0f / orginBit.getHeight();
		minScaleR = Math.min(minScaleW, minScaleH);
		if (minScaleR < 1.0) {
			matrix.postScale(minScaleR, minScaleR);
		}
	}	

	public void maxZoom(Bitmap orginBit) {
		if (orginBit == null) {
			return;
		}

		float minScaleW = dm.widthPixels * 1.0f / orginBit.getWidth();
		float minScaleH = dm.heightPixels * 1.0f / orginBit.getHeight();
		minScaleR = Math.min(minScaleW, minScaleH);
		matrix.postScale(minScaleR, minScaleR);
	}	
	
	// horizontal, vertical
	protected void center(ImageView imageView, Bitmap orginBit, boolean horizontal, boolean vertical) {
		if (orginBit == null) {
			return;
		}

		Matrix matrix = new Matrix();
		matrix.set(this.matrix);

		float deltaX = 0;
		float deltaY = 0;
		RectF rect = new RectF(0, 0, orginBit.getWidth(), orginBit.getHeight());
		matrix.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		if (vertical) {
			float screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				deltaY = imageView.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {
			float screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		this.matrix.postTranslate(deltaX, deltaY);
	}

	protected void center(View view, Bitmap orginBit, boolean horizontal, boolean vertical) {
		if (orginBit == null) {
			return;
		}

		Matrix matrix = new Matrix();
		matrix.set(this.matrix);

		float deltaX = 0;
		float deltaY = 0;
		RectF rect = new RectF(0, 0, orginBit.getWidth(), orginBit.getHeight());
		matrix.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		if (vertical) {
			float screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				deltaY = view.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {
			float screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		this.matrix.postTranslate(deltaX, deltaY);
	}
	
	protected String visibleText(int v){
		String text = getResources().getString(R.string.visible_0);
		if(v == 1)
			text = getResources().getString(R.string.visible_1);
		else if(v == 2)
			text = getResources().getString(R.string.visible_2);
		else if(v == 3)
			text = getResources().getString(R.string.visible_3);
		else if(v == 4)
			text = getResources().getString(R.string.visible_4);
		return text;
	}

	protected String activityText(String place){
		String text = "";
		
		String[] objs = null;
		if(!Utils.isNullOrEmpty(place))
			objs = place.split(LesConst.OBJECT_SP);
		int v = -1;
		if(objs != null && objs.length > 0)
			v = Utils.toIntValue(objs[0]);
		
		if(v == 0)
			text = getResources().getString(R.string.act_0);
		else if(v == 1)
			text = getResources().getString(R.string.act_1);
		else if(v == 2)
			text = getResources().getString(R.string.act_2);
		else if(v == 3)
			text = getResources().getString(R.string.act_3);
		return text;
	}
	
	protected String reviewTip(int rt){
		String text = "";
		if(rt == 1)
			text = getResources().getString(R.string.rating_1_tip);
		else if(rt == 2)
			text = getResources().getString(R.string.rating_2_tip);
		else if(rt == 3)
			text = getResources().getString(R.string.rating_3_tip);
		else if(rt == 4)
			text = getResources().getString(R.string.rating_4_tip);
		else if(rt == 5)
			text = getResources().getString(R.string.rating_5_tip);
		return text;
	}
	
	protected void addLoggedUser(Map<String, String> criteria){	
		long  lastLoginUserId = AppConst.userState.getUserId();
		criteria.put("log_ui", "" + lastLoginUserId);
		
		String un = "";
		String up = "";
		String lastLoginUser = Utils.readTxtFile("log_ui.together.ini");
		if(!Utils.isNullOrEmpty(lastLoginUser)){
			String[] userInfo = lastLoginUser.split(LesConst.OBJECT_SP);
			un = Utils.decodeUTF8(userInfo[0], "");
			if(userInfo.length > 1)
				up = Utils.decodeUTF8(userInfo[1], "");
		}				
		if(!Utils.isNullOrEmpty(un) && !Utils.isNullOrEmpty(up)){
			criteria.put("cookie_un", un);
			criteria.put("cookie_up", up);
		}
	}
		
	//Pro dialog
	private void popupProCommentDialog(String proId){
		View view = LayoutInflater.from(context).inflate(R.layout.pro_comment, null);
		if (proCommentDialogView == null) {
			proCommentDialogView = new CommonDialog(context, view);
		}
		commonInpView = ((EditText) proCommentDialogView.findViewById(R.id.commentInp));
		commonInpView.setText("");
		TextView commentConfirm = (TextView) proCommentDialogView.findViewById(R.id.commentConfirm);
		commentConfirm.setTag(proId);
		commentConfirm.setOnClickListener(rootActivityListener);
		proCommentDialogView.show();		
	}
	
	public void postProReply(final String proId, final String replyMsg) {
		new Thread() {
			public void run() {
				String respErrorMsg = new SubmitShCommentWS().request(context, proId, replyMsg);
				Message resMsg = new Message();
				MsgWrapper.wrap(respErrorMsg, resMsg);
				replyProHandler.sendMessage(resMsg);
			}
	    }.start();
	}
	
	public void favPro(final String proId) {
		new Thread() {
			public void run() {
				Map<String, String>  criteria = new HashMap<String, String>();
				criteria.put("item_id", "" + proId);
				String respErrorMsg = new RequestWS().request(context, criteria, LesConst.WEB_SERVICE_ROOT + "/app/addfavorite");
				Message resMsg = new Message();
				MsgWrapper.wrap(respErrorMsg, resMsg);
				favProHandler.sendMessage(resMsg);
			}
	    }.start();
	}
	
	public void likePro(final String proId) {
		new Thread() {
			public void run() {
				Map<String, String>  criteria = new HashMap<String, String>();
				criteria.put("item_id", "" + proId);
				String respErrorMsg = new RequestWS().request(context, criteria, LesConst.WEB_SERVICE_ROOT + "/app/like");
				Message resMsg = new Message();
				MsgWrapper.wrap(respErrorMsg, resMsg);
				likeProHandler.sendMessage(resMsg);
			}
	    }.start();
	}

	//Del dialog
	private void popupComfirmDialog(String proId){
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, view);
		}
		((TextView)delComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.update_sh_confirm));
		((TextView) delComfirmDialogView.findViewById(R.id.delCancel)).setOnClickListener(rootActivityListener);
		TextView commentConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		commentConfirm.setTag(proId);
		commentConfirm.setOnClickListener(rootActivityListener);
		delComfirmDialogView.show();	
	}
}
