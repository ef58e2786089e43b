package com.xyz.together.base;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.PictureUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TabActivityBase extends TabActivity {

	private final Context context = this;
	
	protected Handler silentLoginHandler;
	protected Handler versionUdpHandler;
	
	private static String newAppVersion = null;
	private static String newAppVersionUrl = null;
	private static String newVersionDesc = null;
	private static int newAppVersionChkInterval;

	protected void silentLogin(){
		try {
			String ufs = Utils.readTxtFile("log_ui.together.ini");
			String name = null;
			String pass = null;
			if(!Utils.isNullOrEmpty(ufs)){
				String[] userInfo = ufs.split(LesConst.OBJECT_SP);
				name = Utils.decodeUTF8(userInfo[0]);
				if(userInfo.length > 1)
					pass = Utils.decodeUTF8(userInfo[1]);
			}
			
			String uid = Utils.readTxtFile("log_uid.together.ini");
			String url_app;
			if (Utils.isNullOrEmpty(name) == false
					&& Utils.isNullOrEmpty(pass) == false) {
				if (AppConst.userState.getIsLogining() == false)// 未登录
				{	
					Map<String, String> parmMap = new HashMap<String, String>();
					
					if (Utils.isNullOrEmpty(name) == false)
						parmMap.put("name", name);
					if (Utils.isNullOrEmpty(pass) == false)
						parmMap.put("pass", pass);
					if (Utils.isNullOrEmpty(uid) == false)
						parmMap.put("puid", uid);									
					
					url_app = LesConst.WEB_SERVICE_ROOT + "/app/slientlogin";
					RequestWS ws = new RequestWS();
					String resp = ws.request(context, parmMap, url_app);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					silentLoginHandler.sendMessage(msg);
				}
			} else {
				if ((Utils.isNullOrEmpty(uid) == false)
						&& (AppConst.userState
								.getIsLogining() == false)) // 非注册用户
				{
					Map<String, String> parmMap = new HashMap<String, String>();
					
					if (Utils.isNullOrEmpty(name) == false)
						parmMap.put("name", name);
					if (Utils.isNullOrEmpty(pass) == false)
						parmMap.put("pass", pass);
					if (Utils.isNullOrEmpty(uid) == false)
						parmMap.put("puid", uid);									
					
					url_app = LesConst.WEB_SERVICE_ROOT + "/app/slientlogin";
					RequestWS ws = new RequestWS();
					String resp = ws.request(context, parmMap, url_app);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					silentLoginHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected int getPhoneAndroidSDK(){
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK_INT);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	protected String getVersionName() {
		try {
			String pkName = this.getPackageName();
			String versionName = this.getPackageManager().getPackageInfo(
					pkName, 0).versionName;
			return versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(),
					"TogetherUdp.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}
	}

	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0)
				return false;
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + file.toString()),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	protected boolean isNewVersion(String remoteVersion) {
		
		if(Utils.isNullOrEmpty(remoteVersion)) return false;
		String currVersion = getVersionName();
		String[] arrVerInfo = remoteVersion.split(LesConst.VALUE_SP);
		
		String updateCheckInfo = Utils.readTxtFile("appv.together.ini");
		if(!arrVerInfo[0].equals(currVersion)	
			&& ((Utils.isNullOrEmpty(updateCheckInfo))  || new Date()
					.getTime() > Utils.toLongValue(updateCheckInfo))){
				return true;
			}else{
				return false;
			}
		
	}
	
	protected void updateVersion(String remoteVersion) {

		if(Utils.isNullOrEmpty(remoteVersion)) return;
		String currVersion = getVersionName();
		String[] arrVerInfo = remoteVersion.split(LesConst.VALUE_SP);
		
		String updateCheckInfo = Utils.readTxtFile("appv.together.ini");
		if(!arrVerInfo[0].equals(currVersion)	
			&& ((Utils.isNullOrEmpty(updateCheckInfo))  || new Date()
					.getTime() > Utils.toLongValue(updateCheckInfo))){
			showUpdataDialog(remoteVersion);
		}
		
	}

	protected CommonDialog versionUdpDialogView;
	protected void showUpdataDialog(String versionInfo) {
		String[] arrVersion = versionInfo.split(LesConst.VALUE_SP);
		newAppVersion = arrVersion[0];
		newAppVersionUrl = arrVersion[1];
		newVersionDesc = arrVersion[2];
		newAppVersionChkInterval = Utils.toIntValue(arrVersion[3]);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.confirm_dialog_cc, null);
		
		if(versionUdpDialogView == null)
			versionUdpDialogView = new CommonDialog(this, dialogView);
		
		TextView pageTitle = (TextView) versionUdpDialogView.findViewById(R.id.pageTitle);
		pageTitle.setText(getResources().getString(R.string.app_name) + newAppVersion  + "版本升级提示");	
		
		String htmlDesc = "<h5>新版本更新了：</h5>" + newVersionDesc ;
		TextView tipView = (TextView) versionUdpDialogView.findViewById(R.id.tipText);
		tipView.setText(Html.fromHtml(htmlDesc, null, new AppTagHandler()));
		
		String cancelName_udp = getResources().getString(R.string.no_udp);
		TextView cancelButton = (TextView) versionUdpDialogView.findViewById(R.id.actCancel);
		cancelButton.setText(cancelName_udp);
		cancelButton.setOnClickListener(rootActivityListener);
		
		String confirmName_udp = getResources().getString(R.string.udp);
		TextView confirmButton = (TextView) versionUdpDialogView.findViewById(R.id.actConfirm);
		confirmButton.setText(confirmName_udp);
		confirmButton.setOnClickListener(rootActivityListener);
		
		versionUdpDialogView.show();
	}
	
	protected void downloadNewApp(String url) {
		final String apkPath = url;
		final ProgressDialog pd; // 进度条对话框

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(true);
		pd.show();

		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(apkPath, pd);
					sleep(3000);
					if (file != null && !isSignedLikeThisApp(file)) {
						file.delete();
						throw new IOException("Package signature does not match");
					}
					TabActivityBase.this.installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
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
	
	protected void storeWeiboApi(String weiboApi){
		try {
			String[] arrKV = weiboApi.split(LesConst.VALUE_SP);
			if(arrKV.length > 0){
				AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, arrKV[0]);
				AppConst.KVS.put(AppConst.WEIBO_AK, arrKV[1]);
				AppConst.KVS.put(AppConst.WEIBO_AS, arrKV[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void storeWeixinApi(String weixinApi){
		try {
			String[] arrKV = weixinApi.split(LesConst.VALUE_SP);
			if(arrKV.length > 0){
				AppConst.KVS.put(AppConst.WEIXIN_AK, arrKV[0]);
				AppConst.KVS.put(AppConst.WEIXIN_AS, arrKV[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void initWebView(WebView webView, WebChromeClient webChromeClient, int screenWidth){
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);  
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebChromeClient(webChromeClient==null? new MyWebChromeClient(): webChromeClient);
		
		// Inject a script that limits image width to the screen width minus a margin
		String js0 = "javascript:(function(){"
				+ "var script = document.createElement('script');"
				+ "script.type = 'text/javascript';"
				+ "script.text = \"function ResizeImages() { "
				+ "var myimg;"
				+ "for(i=0;i <document.images.length;i++){"
				+ "myimg = document.images[i];"
				+ "myimg.setAttribute('style','max-width:"
				+ (screenWidth-20)
				+ "px;height:auto');}"
				+ "}\";document.getElementsByTagName('head')[0].appendChild(script);})()";
		webView.loadUrl(js0);
		webView.loadUrl("javascript:ResizeImages()");
	
	}
	
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {    
		        // 网页加载完成  
		    	try {
		    		FrameLayout fl = (FrameLayout) view.getParent().getParent();  
			        View videoBox = fl.findViewById(R.id.videoIconBox);   
			        videoBox.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
			setProgress(newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}
	
	protected void initCommonWebView(WebView webView, int screenWidth){
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		
		webView.setClickable(true);
		webView.setLongClickable(true);
		webView.setVisibility(View.VISIBLE);
		webView.setHorizontalScrollBarEnabled(false);
		
		// Inject a script that limits image width to the screen width minus a margin
		String js0 = "javascript:(function(){"
				+ "var script = document.createElement('script');"
				+ "script.type = 'text/javascript';"
				+ "script.text = \"function ResizeImages() { "
				+ "var myimg;"
				+ "for(i=0;i <document.images.length;i++){"
				+ "myimg = document.images[i];"
				+ "myimg.setAttribute('style','max-width:"
				+ (screenWidth-20)
				+ "px;height:auto');}"
				+ "}\";document.getElementsByTagName('head')[0].appendChild(script);})()";
		webView.loadUrl(js0);
		webView.loadUrl("javascript:ResizeImages()");
	}
	
	protected File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "photo_" + timeStamp + ".png";
	    File image = new File(PictureUtil.getAlbumDir(), imageFileName); 
	    return image;
	}
}
