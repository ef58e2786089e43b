package com.xyz.together.base;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.product.ProductTaskSetActivity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.profile.order.AddGuaranteeActivity;
import com.xyz.together.profile.order.PhotoUploadDirsActivity;
import com.xyz.together.profile.order.StartTransactionActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import org.json.JSONObject;

public class ListActivityBase extends ListActivity {

	
	private static String newAppVersionUrl;
	private static String newVersionDesc;
	private static String newAppVersion;
	private static int newAppVersionChkInterval;
	
	private final Context context = this;
	
	protected static String orderIdUpd;
	protected static String orderUpd;
	protected static String orderUpdType;
	
	protected CommonDialog versionUdpDialogView;
	protected Handler versionUdpHandler;
	
	protected String orderIdPaying = null;
	protected String initialPayId = "";
	
	protected View.OnClickListener orderOptActivityListener = new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
			if(R.id.itemOpt == v.getId() || R.id.manOrderBtn == v.getId()){
				JSONObject item = (JSONObject)v.getTag();
				
				showOptOrderDialogView(item);
			}
			else if(R.id.listOrderItemItem == v.getId()){
				String itemOpt = "";
				String productType = "";
				try{
					 Object tags = (Object)v.getTag();
					 if(tags instanceof ObjectHolder){
						 itemOpt = ((ObjectHolder)tags).itemObj.getString("item_id");
						 productType = ((ObjectHolder)tags).itemObj.getString("item_type");
					 }
					 else{
						itemOpt = ((JSONObject)tags).getString("item_id");
						productType = ((JSONObject)tags).getString("item_type");
					 }
					 JSONObject tagsObj = new JSONObject();
					 tagsObj.put("id", itemOpt);
					 tagsObj.put("product_type", productType);
					 
					 goToProduct(tagsObj);
					 
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderCheckBtn == v.getId()){
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String productType = "";
					
					if(tagsObj.has(AppConst.PRODUCT_TYPE)){
						productType = tagsObj.getString(AppConst.PRODUCT_TYPE);
					}
					
					if(AppConst.TASK.equalsIgnoreCase(productType)){
						String orderId = tagsObj.get("id") + "";
					
						String proId = tagsObj.get("product_id") + "";
					
						Bundle bundle = new Bundle();
						bundle.putString("order_id", orderId);
						bundle.putString("pro_id", proId);
						bundle.putString("target", AppConst.CHECK_ITEM);
						
						Intent intent = new Intent(ListActivityBase.this, TaskActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					
				}
				catch(Exception e){
				}
			}
			else if(R.id.orderPayBtn == v.getId()){
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String productType = "";
					if(tagsObj.has(AppConst.PRODUCT_TYPE)){
						productType = tagsObj.getString(AppConst.PRODUCT_TYPE);
					}
					
					int guaranteePayed = tagsObj.has("guaranteePayed") ? Utils.toIntValue(tagsObj.get("guaranteePayed")) : 0;
					
					if(guaranteePayed==0){
						popupConfirmWindow(getResources().getString(R.string.wait_for_guarantee));
						return;
					}
					
					String orderId = tagsObj.get("id") + "";
					
					String amount = tagsObj.get("total_amount") + "";
				
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("amount", amount);					
					bundle.putString("transaction", "pay");					
					
					Intent intent = new Intent(ListActivityBase.this, StartTransactionActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);				
					
				}
				catch(Exception e){
				}
			}
			else if(R.id.orderPayPlatFeeBtn == v.getId()){
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					orderIdPaying = tagsObj.get("id") + "";
					
					if(tagsObj.has("initial_pay_id")){
						initialPayId = tagsObj.get("initial_pay_id") + "";
					}
					
					orderIdUpd = orderIdPaying;
					orderUpd = "plat_fee";
					
					JSONObject tagsObj1 = new JSONObject();
					tagsObj1.put("order_id", orderIdPaying);
					tagsObj1.put("transaction", "plat_fee");
					
					popupPayWindow(tagsObj1);
					
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderPayPlatFeePayedBtn == v.getId()){
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String orderId = tagsObj.get("id") + "";
					
					orderIdUpd = orderId;
					orderUpd = "plat_fee";
										
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("upd_key", "plat_fee_payed_certification");
					
					Intent intent = new Intent(ListActivityBase.this, PhotoUploadDirsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);			
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderPayGuaranteeBtn == v.getId()){
				hideOptOrderDialogView();
				
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					int guaranteePayed = tagsObj.has("guaranteePayed") ? Utils.toIntValue(tagsObj.get("guaranteePayed")) : 0;
					
					if(guaranteePayed==1){
						popupConfirmWindow(getResources().getString(R.string.guarantee_payed));
						return;
					}
					
					String orderId = tagsObj.get("id") + "";
					String amount = tagsObj.get("total_amount") + "";
					
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("amount", amount);
					
					Intent intent = new Intent(ListActivityBase.this, AddGuaranteeActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);			

				}
				catch(Exception e){
					Toast.makeText(ListActivityBase.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			else if(R.id.orderAcceptBtn == v.getId()){
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String op = LesConst.ORDER_ACCEPTED + "";
					String orderId = tagsObj.get("id") + "";
					
					String title = getResources().getString(R.string.confirm_order_accepted);
					String tip = getResources().getString(R.string.confirm_order_accepted_tip);
					
					confirmUpdateOrder(orderId,op,title,tip);
					hideOptOrderDialogView();
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderDeliveredBtn == v.getId()){
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String op_delivered = LesConst.ORDER_DELIVERING + "";
					String orderId = tagsObj.get("id") + "";
					
					String title = getResources().getString(R.string.confirm_delivered);
					String tip = getResources().getString(R.string.confirm_delivered_tip);
					
					confirmUpdateOrder(orderId,op_delivered,title,tip);
					hideOptOrderDialogView();
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.addDeliveryBtn == v.getId()){
				try{
					String orderId = ((JSONObject)v.getTag()).get("id") + "";
					popupUpdateOrderDeliveryDialogView(orderId);
					hideOptOrderDialogView();
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderReceivedBtn == v.getId() || R.id.cancelOrderBtn == v.getId()){
				try{
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String productType = tagsObj.getString("product_type");
					
					String itemType = tagsObj.getString("item_type");
					
					String op = "";
					String title = "";
					String tip = "";
					
					if(R.id.orderReceivedBtn == v.getId()){
						if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
							op = LesConst.ORDER_UNPAY + "";
						
							title = getResources().getString(R.string.confirm_task_received);
						}
						else{
							op = LesConst.ORDER_FINISHED + "";
						
							title = getResources().getString(R.string.confirm_received);
						}
						
						tip = getResources().getString(R.string.confirm_received_tip);
						
					}
					else if(R.id.cancelOrderBtn == v.getId()){
						op = LesConst.ORDER_CANCELED + "";
						
						title = getResources().getString(R.string.confirm_cancel);
						tip = getResources().getString(R.string.confirm_cancel_tip);
					}
					
					String orderId = tagsObj.get("id") + "";
					confirmUpdateOrder(orderId,op,title,tip);
					hideOptOrderDialogView();
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderPayedBtn == v.getId()){
				try{
					String orderId = ((JSONObject)v.getTag()).get("id") + "";
					
					orderIdUpd = orderId;
					orderUpd = "payed_certification";
					
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("upd_key", "payed_certification");
					
					Intent intent = new Intent(ListActivityBase.this, PhotoUploadDirsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);				
					
					hideOptOrderDialogView();
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderPayAcceptedBtn == v.getId()){
				try{
					orderUpdType = "pay_accepted";
					JSONObject tagsObj = (JSONObject)v.getTag();
					
					String productType = tagsObj.getString("product_type");
					
					String itemType = tagsObj.getString("item_type");
					
					String op = LesConst.ORDER_PREPARING + "";
					
					if(AppConst.TASK.equalsIgnoreCase(productType) || AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)){
						op = LesConst.ORDER_FINISHED + "";
					}
					
					String orderId = tagsObj.get("id") + "";
					
					String title = getResources().getString(R.string.confirm_pay_accepted);
					String tip = getResources().getString(R.string.confirm_pay_accepted_tip);
					
					confirmUpdateOrder(orderId,op,title,tip);
					hideOptOrderDialogView();
					
				}
				catch(Exception e){
					
				}
			}
			else if(R.id.orderTransferedBtn == v.getId()){
				try{
					String orderId = ((JSONObject)v.getTag()).get("id") + "";
					
					orderIdUpd = orderId;
					orderUpd = "transfered_certification";
					
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orderId);
					bundle.putString("upd_key", "transfered_certification");
					
					Intent intent = new Intent(ListActivityBase.this, PhotoUploadDirsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);				
					
					hideOptOrderDialogView();
				}
				catch(Exception e){
					
				}
			}
		}		
	};
	
	protected View.OnClickListener productCreateOptActivityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(R.id.postDefault == v.getId()){
				hideProductCreateOptDialog();
				
				if(AppConst.userState.isLoggedIn()){
					
					AppConst.proEditState.clear();
					
					String productType = (String)v.getTag();
					
					AppConst.proEditState.setProductType(productType);
					
					Intent intent = new Intent(context, AddProductActivity.class);
					startActivity(intent);
				}
				else{
					popupLoginWindow(null);
				}
			}
			else if(R.id.postTask == v.getId()){
				hideProductCreateOptDialog();
				
				if(AppConst.userState.isLoggedIn()){
					
					AppConst.proEditState.clear();
					
					String productType = (String)v.getTag();
					
					AppConst.proEditState.setProductType(productType);
					
					Intent intent = new Intent(context, ProductTaskSetActivity.class);
					startActivity(intent);
				}
				else{
					popupLoginWindow(null);
				}
				
			}
			else if(R.id.closePopup == v.getId()){
				hideProductCreateOptDialog();
			}
		}
		
	};
	
	TransparentDialog itemActionsDialogView = null;
	TransparentDialog optTasteDialogView = null;
	
	
	public class TransparentDialog extends Dialog{

		public TransparentDialog(Context context,View contentView) {
			super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(contentView);
 
            Window dialogWindow = getWindow();

            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            dialogWindow.setGravity(Gravity.BOTTOM|Gravity.LEFT);

            lp.y = 0;

            // 宽度占满屏幕
            lp.width = getResources().getDisplayMetrics().widthPixels;

            dialogWindow.setAttributes(lp);
		}
	}
	
	protected static void launchApp(Context context, String packageName,String target) {  

        if (isAppInstalled(context, packageName)) {  

            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));  

        } else {  

            goToTarget(context,target);  

        }  

    }  
	
	protected static boolean isAppInstalled(Context context, String packageName) {  

	     PackageInfo packageInfo;  

	     try {  

	         packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);  

	     } catch (PackageManager.NameNotFoundException e) {  

	         packageInfo = null;  

	     }  

	     if(packageInfo ==null){  

	         return false;  

	     }else{  

	         return true;  

	     }  

	}  
	
	protected static void goToTarget(Context context,String target) {  

	     Uri uri = Uri.parse(target);  

	     Intent it = new Intent(Intent.ACTION_VIEW, uri);  

	     try {  

	         context.startActivity(it);  

	     } catch (android.content.ActivityNotFoundException e) {  

	     }  

	 }  
	
	protected int getPhoneAndroidSDK() {  

        int version = 0;  

        try {  

            version = Integer.valueOf(android.os.Build.VERSION.SDK_INT);  

        } catch (NumberFormatException e) {  

            e.printStackTrace();  

        }  

        return version;  

    }  
	
	protected String getVersionName() {  

        try {  

            PackageManager packageManager = getPackageManager();  

            PackageInfo packInfo = packageManager.getPackageInfo(

            getPackageName(), 0);  

            return packInfo.versionName;  

            } catch (Exception e) {  

            e.printStackTrace();  

            }  

        return null;  

    }  
	
	protected void showUpdataDialog(String ver_obj) {  

		final String[] t = ver_obj.split(LesConst.VALUE_SP);
		
		newAppVersion = t[0];
		newAppVersionUrl = t[1];
		newVersionDesc = t[2];
		newAppVersionChkInterval = Utils.toIntValue(t[3]);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View itemOptView = inflater.inflate(R.layout.confirm_dialog_cc, null);
		if(versionUdpDialogView == null)
			versionUdpDialogView = new CommonDialog(context,itemOptView);
		
		((TextView) versionUdpDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.app_name)+newAppVersion+"版本升级提示");
		String s =  "<h5>新版本更新了：</h5>" + newVersionDesc;
		
		((TextView) versionUdpDialogView.findViewById(R.id.tipText)).setText(Html.fromHtml(s, null,	new AppTagHandler()));

		versionUdpDialogView.findViewById(R.id.actCancel).setOnClickListener(rootActivityListener);
		versionUdpDialogView.findViewById(R.id.actConfirm).setOnClickListener(rootActivityListener);
		((TextView)versionUdpDialogView.findViewById(R.id.actCancel)).setText(getResources().getString(R.string.no_udp));
		((TextView)versionUdpDialogView.findViewById(R.id.actConfirm)).setText(getResources().getString(R.string.udp));
		
		
		versionUdpDialogView.show();
		
	}  
	
	

	protected void downloadNewApp(final String url) {
		
		
		final ProgressDialog mpDialog;
		mpDialog = new ProgressDialog(ListActivityBase.this);

		// 进度条，在下载的时候实时更新进度
		mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mpDialog.setMessage("正在下载更新");
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setCancelable(true);
		mpDialog.show();
		
		
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(url, mpDialog);
					sleep(3000);
					installApk(file);
					mpDialog.dismiss();
					
					Message msg = new Message();
					msg.what = LesConst.YES;
					versionUdpHandler.sendMessage(msg);

				} catch (Exception e) {
					Message msg = new Message();
					msg.what = LesConst.NO;
					versionUdpHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);

			pd.setMax(conn.getContentLength());

			InputStream is = conn.getInputStream();

			File file = new File(Environment.getExternalStorageDirectory(), "TogetherUdp.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);

			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);// 更新进度条

			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}

	}
	
	protected void installApk(File file) {

		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_VIEW);

		intent.setDataAndType(Uri.parse("file://" + file.toString()),

		"application/vnd.android.package-archive");

		startActivity(intent);

	}
	
	protected void updateVersion(String b) {
		
		if(Utils.isNullOrEmpty(b)){
			return;
		}
		
		String versionName = getVersionName();
		
		final String[] t = b.split(LesConst.VALUE_SP);
		
		// 文件中保存的时间，到时之前不再提示
		String time = Utils.readTxtFile("appv.together.ini");
		
		if(!t[0].equals(versionName)){
			
			if(time == null || new Date().getTime() > Utils.toLongValue(time))
				showUpdataDialog(b);
			
		}
	}

}
