package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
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

import org.json.JSONArray;

public class ActivityBase extends Activity{
	private final Context context = this;
	private static String newAppVersion = null;
	private static String newAppVersionUrl = null;	
	private static String newVersionDesc = null;	
	private static int newAppVersionChkInterval;
	protected Handler silentLoginHandler;
	protected Handler versionUdpHandler;
	protected CommonDialog versionUdpDialogView;
	
	public class TransparentDialog extends Dialog{
        public TransparentDialog(final Context context,View cView) {
			super(context);
			
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(cView);
			Window window = this.getWindow();

			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams wl = window.getAttributes();
			window.setGravity(Gravity.BOTTOM| Gravity.LEFT);
			wl.y = 0;
			wl.width = ActivityBase.this.getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(wl);
		}
	
	}	
	
	public class MyWebChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view,int newProgress){ 
			if(newProgress == 100)  
		    {  
		    	  try {
					ViewParent pV = view.getParent(); 
						FrameLayout cV = (FrameLayout) pV.getParent();
						View vV = cV.findViewById(R.id.videoIconBox);
						vV.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}		    	
		    }
			setProgress(newProgress*100);
			super.onProgressChanged(view, newProgress);
		}		
	}	

	JSONArray myGroups = null;
	JSONArray myGroupsJoined = null;
	TransparentDialog myGroupsDialogView = null;
	TransparentDialog shareMessageDialogView = null;
	
	protected static void launchApp(Context context, String packageName,
            String packageUrl) {
        if (isAppInstalled(context, packageName)) {
            context.startActivity(context.getPackageManager()
                    .getLaunchIntentForPackage(packageName));
        } else {
            goToTarget(context, packageUrl);
        }
    }

    protected static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
    
    protected static void goToTarget(Context context, String target) {
        Uri uri = Uri.parse(target);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            return;
        }
    }	
	
	protected void silentLogin(){
		//静默登录
		try{
			String logInfo = Utils.readTxtFile("log_ui.together.ini");
			String name = null;
			String pass = null;
			
			if(!Utils.isNullOrEmpty(logInfo)){
				String[] logInfos = logInfo.split(LesConst.OBJECT_SP);
				name = Utils.decodeUTF8(logInfos[0]);
				if(logInfos.length>1)
				pass = Utils.decodeUTF8(logInfos[1]);
			
			}

			String puid = Utils.readTxtFile("log_uid.together.ini");
			if(!Utils.isNullOrEmpty(name)&&!Utils.isNullOrEmpty(pass)){
				if(!AppConst.userState.getIsLogining()){
					Map<String,String> kvs = new HashMap<String,String>();
					if (!Utils.isNullOrEmpty(name))
						kvs.put("name", name);
					if (!Utils.isNullOrEmpty(pass))
						kvs.put("pass", pass);
					if (!Utils.isNullOrEmpty(puid))
						kvs.put("puid", puid);
					
					String result = new RequestWS().request(context, kvs, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
					Message msg = new Message();					
					MsgWrapper.wrap(result, msg);
					silentLoginHandler.sendMessage(msg);
				}
			}else if(!Utils.isNullOrEmpty(puid)){
				if(!AppConst.userState.getIsLogining()){
					Map<String,String> kvs = new HashMap<String,String>();
					if (!Utils.isNullOrEmpty(name))
						kvs.put("name", name);
					if (!Utils.isNullOrEmpty(pass))
						kvs.put("pass", pass);
					if (!Utils.isNullOrEmpty(puid))
						kvs.put("puid", puid);
					
					String result = new RequestWS().request(context, kvs, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
					Message msg = new Message();					
					MsgWrapper.wrap(result, msg);
					silentLoginHandler.sendMessage(msg);
	
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/*****
	 * 得到手机当前Android操作系统版本号
	 * @return
	 */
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
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (Exception e) {
        	versionName = null;
            e.printStackTrace();
        }
        return versionName;
    }
    
	protected void showUpdataDialog(String strData) {
        String[] newVerInfo = strData.split(LesConst.VALUE_SP);
        newAppVersion = newVerInfo[0];
        newAppVersionUrl = newVerInfo[1];
        newVersionDesc = newVerInfo[2];
        newAppVersionChkInterval = Utils.toIntValue(newVerInfo[3]); 
		View templateView = LayoutInflater.from(context).inflate(
				R.layout.confirm_dialog_cc, null);
		
		if (versionUdpDialogView == null)
			versionUdpDialogView = new CommonDialog(context, templateView);

		TextView dialogTitle = (TextView)versionUdpDialogView
				.findViewById(R.id.pageTitle);			
        dialogTitle.setText(getResources().getString(R.string.app_name) + newAppVersion
                + "版本升级提示");
			
		TextView tipTextView = (TextView) versionUdpDialogView
				.findViewById(R.id.tipText);
		final String tipTexts = "<h5>新版本更新了：</h5>" + newVersionDesc;
		tipTextView.setText(Html.fromHtml(tipTexts, null, new AppTagHandler()));

		// cancel
		TextView cancelView = (TextView) versionUdpDialogView
				.findViewById(R.id.actCancel);
		cancelView.setText(getResources().getString(R.string.no_udp));
		cancelView.setOnClickListener(rootActivityListener);

		// confirm
		TextView confirmView = (TextView) versionUdpDialogView
				.findViewById(R.id.actConfirm);
		confirmView.setText(getResources().getString(R.string.udp));
		confirmView.setOnClickListener(rootActivityListener);
		
		versionUdpDialogView.show();
	}
	
    /**
     * 下载更新程序
     */
    protected void downloadNewApp(final String urlStr) {
        // 构造软件下载对话框
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(true);
        // 显示构造对话框
        pd.show();
        new Thread() {
            public void run() {
                try {
                    File file = getFileFromServer(urlStr, pd);
                    sleep(3000);
                    // 安装程序
                    installApk(file);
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
    /**
     * 下载新版安装包
     * @param path
     * @param pd
     * @return
     * @throws Exception
     */
    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception{
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            URL url = new URL(path);
            HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            //获取到文件的大小 
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            File file = new File(Environment.getExternalStorageDirectory(), "TogetherUdp.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len ;
            int total=0;
            while((len =bis.read(buffer))!=-1){
                fos.write(buffer, 0, len);
                total+= len;
                //获取当前下载量
                pd.setProgress(total);
            }
            fos.close();
            bis.close();
            is.close();
            return file;
        }
        else{
            return null;
        }
    }
    /**
     * 安装apk
     * @param file
     */
    protected void installApk(File file) {
        if (!hasMatchingSignature(file)) {
            throw new IllegalStateException("APK signature does not match the installed application");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + file.toString()),  
        "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private boolean hasMatchingSignature(File file) {
        if (file == null || !file.isFile()) return false;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
	protected boolean isNewVersion(String strData){
		if(Utils.isNullOrEmpty(strData)) return false;
		
		String av = getVersionName();
		String[] versionInfo = strData.split(LesConst.VALUE_SP);
		String appV = Utils.readTxtFile("appv.together.ini");
		if(!versionInfo[0].equals(av)&&(Utils.isNullOrEmpty(appV)||(new Date()).getTime()>Utils.toLongValue(appV))){
			return true;
		}
		
		return false;
	}
	
	/**
	当有新版本时，提示用户
	 * @param strData
	 */
	protected void updateVersion(String strData){
		if(Utils.isNullOrEmpty(strData)) return;
		
		String av = getVersionName();
		String[] versionInfo = strData.split(LesConst.VALUE_SP);
		String appV = Utils.readTxtFile("appv.together.ini");
		if(!versionInfo[0].equals(av)&&(Utils.isNullOrEmpty(appV)||(new Date()).getTime()>Utils.toLongValue(appV))){
			showUpdataDialog(strData);
		}
	}	

	protected void storeWeiboApi(String strData){
		try{
	    	String[] weiboApiInfos = strData.split(LesConst.VALUE_SP);
	    	if(weiboApiInfos.length>0){
	    		AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, weiboApiInfos[0]);
	    		AppConst.KVS.put(AppConst.WEIBO_AK, weiboApiInfos[1]);
	    		AppConst.KVS.put(AppConst.WEIBO_AS, weiboApiInfos[2]);
	    	}	  
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}	

	protected void storeWeixinApi(String strData){
		try{
	    	String[] weixinApiInfos = strData.split(LesConst.VALUE_SP);
	    	if(weixinApiInfos.length>0){
	    		AppConst.KVS.put(AppConst.WEIXIN_AK, weixinApiInfos[0]);
	    		AppConst.KVS.put(AppConst.WEIXIN_AS, weixinApiInfos[1]);
	    	}	  
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//////////////////////////////////////////////////////////////
	// 	UTILITIES
	//////////////////////////////////////////////////////////////
	protected void initWebView(WebView webView,WebChromeClient webChromeClient,int maxWidth) {
		WebSettings settings = webView.getSettings();

		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		
		webView.setHorizontalScrollBarEnabled(false);
		
		webView.setWebChromeClient(webChromeClient==null? new MyWebChromeClient(): webChromeClient);
		int width = maxWidth-20;
        String js = "javascript:(function(){" + 
        "var script = document.createElement('script');"
            + "script.type = 'text/javascript';" + 
        "script.text = \"function ResizeImages() { " + 
        "var myimg;"+ 
        "for(i=0;i <document.images.length;i++){"+ 
        "myimg = document.images[i];"+ 
        "myimg.setAttribute('style','max-width:"+width +"px;height:auto');"+ 
        "}" + 
        "}\";document.getElementsByTagName('head')[0].appendChild(script);})()";
        
        webView.loadUrl(js);
        webView.loadUrl("javascript:ResizeImages()");
	}

	protected void initCommonWebView(WebView webView,int maxWidth){
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		settings.setTextZoom(80); 
		webView.setClickable(true);  
		webView.setLongClickable(true);
		webView.setVisibility(View.VISIBLE);
		webView.setHorizontalScrollBarEnabled(false);
		
        int width = maxWidth-20;
        String js = "javascript:(function(){" + 
        "var script = document.createElement('script');"
            + "script.type = 'text/javascript';" + 
        "script.text = \"function ResizeImages() { " + 
        "var myimg;"+ 
        "for(i=0;i <document.images.length;i++){"+ 
        "myimg = document.images[i];"+ 
        "myimg.setAttribute('style','max-width:"+width +"px;height:auto');"+ 
        "}" + 
        "}\";document.getElementsByTagName('head')[0].appendChild(script);})()";
        
        webView.loadUrl(js);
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
