/*
 * Hosts the app's five tab screens in a TabHost switched by a RadioGroup of buttons, and on
 * creation starts background jobs whose replies come back to the main thread through Handlers.
 * onCreate reads the starting tab and an add-photo flag from the intent, opens a product or task
 * screen for VIEW links, and builds the tabs. It then fires a config pull and either a
 * message-stats pull (logged in) or a silent login. When photos are pending in
 * AddUserPhotoActivity.userPhotos, an AsyncTask uploads them, a second request records the
 * returned ids, and the activity relaunches itself on tab3. A version string from the config
 * drives an update dialog that either postpones the next prompt through a timestamp file or starts
 * a download service once storage permissions are granted, while the handlers fill shared state in
 * AppConst.userState and AppConst.KVS.
 */
package com.xyz.together;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.product.ProductActivity;
import com.xyz.together.product.TaskActivity;
import com.xyz.together.profile.AddUserPhotoActivity;
import com.xyz.together.profile.ProfileHomeActivity;
import com.xyz.together.profile.order.match.MatchOrdersActivity;
import com.xyz.together.tweet.TweetHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页（各个标签页的入口）
 * 
 */
public class TabMainActivity extends TabActivity  {

	private final Context context = this;
	/**
	 * Tag of the tab shown first: "tab" plus an index 0–4, matching the tags registered in initTab
	 * and the child order of tabsGroup.
	 */
	private String tab = "tab0";
	private TabHost tabHost;

	private Intent homeIntent;
	private Intent discoverIntent;
	private Intent postIntent;
	private Intent orderIntent;
	private Intent mineIntent;
	
	private RadioGroup tabsGroupView;
	private RadioButton homeTabView;
	private RadioButton discoverTabView;
	private RadioButton postTabView;
	private RadioButton orderTabView;
	private RadioButton mineTabView;
	
	/**
	 * Receives the updatephotos reply posted by FinishThread once the upload has produced photo
	 * ids.
	 */
	private Handler photoHandler;
	/**
	 * Index of the last tab picked by a button click, kept in step with the "tab" + index tag
	 * passed to the TabHost.
	 */
	private int currIndex = 0;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set from the "add_photo" extra; when it equals LesConst.YES and photos are pending, onCreate
	 * starts the upload.
	 */
	private int addPhoto = LesConst.NO;
	private CommonDialog newMsgComfirmDialogView;
	private Handler respAppVersionHandler;
	private Handler msgHandler;
	private Handler silentLoginHandler;
	/**
	 * Filled by showUpdataDialog from the update string and read later by mainActivityListener;
	 * being static, they outlive any single instance of this activity.
	 */
	private static String newAppVersion; 
	private static String newAppVersionUrl;
	private static String newVersionDesc;
	private static int newAppVersionChkInterval;
	protected CommonDialog versionUdpDialogView;
	public CommonDialog confirmDialogView;
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
	
	@SuppressLint("HandlerLeak") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_main);   
        
        // "tab" defaults to "tab0" when absent, and "add_photo" arrives as a string extra that is
        // converted to an int, defaulting to 0.
        Intent passedIntent = getIntent();
		if(passedIntent != null){
			this.tab = Utils.toStringValue(passedIntent.getStringExtra("tab"), "tab0");
			this.addPhoto = Utils.toIntValue(passedIntent.getStringExtra("add_photo"), 0);
			
			String action = passedIntent.getAction();
			// For a VIEW intent the data URI's query parameters pick the screen:
			// target=product&item_id=42 opens TaskActivity with pro_id "42" when item_type matches
			// AppConst.TASK, and ProductActivity for any other item_type; the tabs are still built
			// underneath.
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = passedIntent.getData();
				String target = uri.getQueryParameter("target");
				String itemId = uri.getQueryParameter("item_id");
				String itemType = uri.getQueryParameter("item_type");
				if("product".equalsIgnoreCase(target) && !Utils.isNullOrEmpty(itemId)){
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", itemId);
					
					Intent intent = null;
					if(AppConst.TASK.equalsIgnoreCase(itemType)){
						intent = new Intent(context, TaskActivity.class);
					} else{
						intent = new Intent(context, ProductActivity.class);
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
		
		// Runs before the handlers below are created, because msgHandler and onResume write to
		// mineTabView, which init looks up.
		initPage();
		 
		// The progress dialog shown here is dismissed later by photoHandler, or by PhotoUploadTask
		// when the upload itself fails.
		if(this.addPhoto == LesConst.YES && AddUserPhotoActivity.userPhotos.size() > 0) {
			uploadPhotosRunnable();
			mProgressDialog = ProgressDialog.show(this, null,getResources().getString(R.string.PIC_UPLOADING)); // 显示“正在发送”
		}
		
		//检查版本更新，成功后更新应用配置
		this.respAppVersionHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					int responseCode = msg.what;
					Bundle bundle = msg.getData();

					if(responseCode == LesConst.YES){
						udpAppConfig(bundle);
					}
				 }catch(Exception e){}
			}
		};
		PullAppVersionThread appVersionThread = new PullAppVersionThread(); appVersionThread.start();
        
		// Dismisses the dialog first. On YES it clears the pending photos and ids so they are not
		// sent again, then restarts this activity on tab3. On failure, a non-empty LOGGED_IN entry
		// in the reply selects the not-logged-in toast instead of the generic failure.
		this.photoHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					mProgressDialog.dismiss();
					int responseCode = msg.what;
					Bundle bundle = msg.getData();
					
					if(responseCode == LesConst.YES){
						Toast.makeText(TabMainActivity.this, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();
						AddUserPhotoActivity.userPhotos.clear();
						AddUserPhotoActivity.userPhotoIds = null;
						
						Bundle mbundle=new Bundle();  
						//每个Bundle绑定跳转页面的参数  
						mbundle.putString("tab", "tab3");
						//跳转页面都是通过Intent跳转  
						Intent intent = new Intent(TabMainActivity.this, TabMainActivity.class);
						//把需要传输的参数Bundle对象绑定到Intent  
						intent.putExtras(mbundle); 
						startActivity(intent);
					} else{
						if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))){
							Toast.makeText(TabMainActivity.this, getResources().getString(R.string.NOT_LOGGED_IN), Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(TabMainActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					}
				 }catch(Exception e){
					 Toast.makeText(TabMainActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				 }
			}
		};
		
		// Caches the stats JSON in userState for onResume, and adds a red dot to the "me" tab when
		// sys_msg_count is above 0, otherwise shows the plain label.
		this.msgHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					int responseCode = msg.what;
					Bundle bundle = msg.getData();
					if(responseCode == LesConst.YES){
						String statsStr = bundle.getString("stats");
						if(!Utils.isNullOrEmpty(statsStr)){
							try {
								JSONObject statObj = new JSONObject(statsStr);
								AppConst.userState.setStatsObj(statObj);
								
								int msgCount = Utils.toIntValue(statObj.getString("msg_count"));
								int sysMsgCount = Utils.toIntValue(statObj.getString("sys_msg_count"));
								
								if(sysMsgCount > 0){
									//有新通知
									mineTabView.setText(Html.fromHtml(getResources().getString(R.string.me) + " <font color=\"#ff0000\">" + getResources().getString(R.string.big_dot) + "</font>"));
								}
								else{
									mineTabView.setText(Html.fromHtml(getResources().getString(R.string.me)));
								}
							} catch (Exception e) { e.printStackTrace(); }
						}
					}
				}
				catch(Exception e){}
			}
		};
		
		// Clears the logging-in flag before anything else, whatever the outcome, so a later silent
		// login can run. JSONObject.getString throws when a key is absent, so a reply missing any
		// field stops the copy at that field and the exception is swallowed.
		this.silentLoginHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					AppConst.userState.setIsLogining(false);
					int responseCode = msg.what;
					Bundle bundle = msg.getData();
					
					if(responseCode == LesConst.YES){
						String loggedInUserJson=bundle.getString("user");
						if(!Utils.isNullOrEmpty(loggedInUserJson)){
							JSONObject loggedInUserObj=new JSONObject(loggedInUserJson);
							long userId=Utils.toLongValue(loggedInUserObj.getString("uid"),0) ;
							String userName=loggedInUserObj.getString("uname") ;
							String userPhoto=loggedInUserObj.getString("uphoto") ;
							int hasUserPhoto=Utils.toIntValue(loggedInUserObj.getString("hasuphoto")) ;
							String userPhone=loggedInUserObj.getString("uphone") ;
							String tags = loggedInUserObj.getString("tags") ;
							AppConst.userState.setLoggedIn(true, userId, userName, userPhoto, hasUserPhoto, userPhone);
							if(!Utils.isNullOrEmpty(tags)){
								JSONArray tagsSet = new JSONArray(tags);
								AppConst.userState.setTagsSet(tagsSet);
							}
							
							int is_member = Utils.toIntValue(loggedInUserObj.getString("is_member"));
							String membershipExpires = loggedInUserObj.getString("membership_expire");
							AppConst.userState.setIsMember(is_member);
							AppConst.userState.setMembershipExpires(membershipExpires);
							
							// 被设置屏蔽的用户ids
							String blockersJson = loggedInUserObj.getString("blockers");
							String blockMeJson = loggedInUserObj.getString("black_list");
							AppConst.userState.setBlockers(blockersJson);
							AppConst.userState.setBlackList(blockMeJson);
						}
					}
				 }catch(Exception e){}
			}
		};
		
		// onResume repeats the not-logged-in check, and silentLogin skips its request while
		// userState reports a login already in progress.
		if(AppConst.userState.isLoggedIn()){
			MessageThread msgPullThread = new MessageThread(); msgPullThread.start();
		} else{
			SilentLoginThread slientLoginThread = new SilentLoginThread(); slientLoginThread.start();
		}
		
		
	}
	
	/**
	 * Runs pullMsgData off the main thread and always posts the Message to msgHandler, even when
	 * the request threw and msg kept its defaults.
	 */
	class MessageThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullMsgData(msg);
			msgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Same pattern as MessageThread: fetches the config off the main thread and hands the Message
	 * to respAppVersionHandler.
	 */
	class PullAppVersionThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullAppVersionData(msg, 0);
			respAppVersionHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts mode = AppConst.APP_ID to /app/pullconfig; MsgWrapper.wrap fills msg from the JSON
	 * reply, and the handler then reads it as what and data.
	 */
	private void pullAppVersionData(Message msg, int loginCount) {
		try {
			Map<String, String> values = new HashMap<String, String>();
			values.put("mode", "" + AppConst.APP_ID);
			
			RequestWS requestWS = new RequestWS();
			String jsonText = requestWS.request(context, values, LesConst.WEB_SERVICE_ROOT + "/app/pullconfig");

			MsgWrapper.wrap(jsonText, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies each section separately: a parse failure in app_version_info skips the version check
	 * and the weibo/weixin keys, but categories, user cert and pay info are still applied.
	 */
	private void udpAppConfig(Bundle bundle){
		String appVersionInfo = bundle.getString("app_version_info");
		
		if(!Utils.isNullOrEmpty(appVersionInfo)){
			try {
				JSONObject appVersionInfoObj = new JSONObject(appVersionInfo);
				String UdpInfo = appVersionInfoObj.getString("versionUdpInfo");
				updateVersion(UdpInfo);
				
				//weibo api
				String weibo = appVersionInfoObj.getString("weiboApiInfo");
				if(weibo != null){
					storeWeiboApi(weibo);
				}
				//weixin api
				String weixin = appVersionInfoObj.getString("weixinApiInfo");
				if(weixin != null){
					storeWeixinApi(weixin);
				}
			} catch (Exception e) {}
		}
		
		String catsInfo = bundle.getString("catsInfo");
		if(!Utils.isNullOrEmpty(catsInfo)){
			storeCatsInfo(catsInfo);
		}
		
		String userCert = bundle.getString("user_cert");
		if(!Utils.isNullOrEmpty(userCert)){
			AppConst.userState.setUserCert(Utils.toIntValue(userCert));
		}
		
		String payInfo = bundle.getString("pay_info");
		if(!Utils.isNullOrEmpty(payInfo)){
			try {
				JSONObject payInfoObj = new JSONObject(payInfo);
				AppConst.userState.setPayInfoObj(payInfoObj);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * 升级应用程序
	 * 
	 * @param appInfo
	 */
	public void updateVersion(String appInfo) {
		if(Utils.isNullOrEmpty(appInfo)){
			return;
		}
		
		try {
			String aVersion=getVersionName() ;
			String endInfo[]=appInfo.split(LesConst.VALUE_SP);
			String lastUpdateTxt = Utils.readTxtFile("appv.together.ini");
			
			if (!endInfo[0].equals(aVersion)) {			
				if(Utils.isNullOrEmpty(lastUpdateTxt)){
					showUpdataDialog(appInfo);
				} else{
					Date today = new Date();
					long lastDate = Utils.toLongValue(lastUpdateTxt);
					long todayDate = today.getTime();
					
					if(todayDate > lastDate){
						showUpdataDialog(appInfo);
					}
				}
			} 
		} catch (Exception e) {}
	}
	
	/**
	 * 创建pop window
	 */
	public void popupConfirmWindow(String tipText) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View folderDeleteDialogView=inflater.inflate(R.layout.confirm_dialog_cc, null) ;
		
		TextView tipTextView=(TextView) folderDeleteDialogView.findViewById(R.id.tipText) ;
		if(!Utils.isNullOrEmpty(tipText)){
			tipTextView.setText(tipText);
		}
		
		// 不同意
		TextView cancelAction=(TextView) folderDeleteDialogView.findViewById(R.id.actCancel) ;
		cancelAction.setText(getString(R.string.disagree));
		cancelAction.setOnClickListener(confirmListener);
		
		// 同意
		TextView confirmAction=(TextView) folderDeleteDialogView.findViewById(R.id.actConfirm) ;
		confirmAction.setText(getString(R.string.agree));
		confirmAction.setOnClickListener(confirmListener);
		
		if(confirmDialogView == null){
			confirmDialogView = new CommonDialog(context, folderDeleteDialogView);
		}
		confirmDialogView.show();
	}
	
	
	/**
	 * Agree hands both storage permissions, as a string array under "requestPermissions", plus a
	 * hint title to RequestPermissionsActivity; disagree only closes the dialog.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(R.id.actCancel == v.getId()) {
				//取消
				confirmDialogView.dismiss();
	        } else if(R.id.actConfirm == v.getId()){//确认
	        	confirmDialogView.dismiss();
				
				ArrayList<String> permissions = new ArrayList<String>();
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					
				Bundle mBundle = new Bundle();
				mBundle.putStringArray("requestPermissions", permissions.toArray(new String[]{}));
				mBundle.putString("requestTitle", context.getResources().getString(R.string.app_update_storage_hint));
				Intent mIntent = new Intent(context, RequestPermissionsActivity.class);
				mIntent.putExtras(mBundle);
				startActivity(mIntent);
	        }
			
		}
	};

	/**
	 * Returns null when the package lookup fails, and updateVersion then treats the installed
	 * version as unknown.
	 */
	public String getVersionName() {
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
					0);
			String version = packInfo.versionName;
			return version;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// 提示APK更新信息
	String latestVersionInfo =null;
	/**
	 * Splits appInfo into version, download URL, HTML description (rendered with AppTagHandler)
	 * and check interval. A string with fewer than four fields throws, updateVersion's catch
	 * swallows it, and no dialog appears.
	 */
	protected void showUpdataDialog(String appInfo) {
		String [] tmp = appInfo.split(LesConst.VALUE_SP);
		newAppVersion = tmp[0];
		newAppVersionUrl = tmp[1];
		newVersionDesc = tmp[2];
		newAppVersionChkInterval = Utils.toIntValue(tmp[3]);
		LayoutInflater inflater = LayoutInflater.from(context);
		View folderDeleteDialogView = inflater.inflate(R.layout.confirm_dialog_cc, null);
		
		if(versionUdpDialogView == null){
			versionUdpDialogView = new CommonDialog(context, folderDeleteDialogView);
		} 
		
		TextView titleTextView = (TextView) versionUdpDialogView.findViewById(R.id.pageTitle);
		titleTextView.setText("发现新版本");
		
		String newVersionInfo = "<h5>更新功能：</h5>"+newVersionDesc ;
		TextView tipTextView = (TextView) versionUdpDialogView.findViewById(R.id.tipText);
		tipTextView.setText(Html.fromHtml(newVersionInfo, null, new AppTagHandler()));

		TextView cancelAction = (TextView) versionUdpDialogView.findViewById(R.id.actCancel);
		cancelAction.setText(getResources().getString(R.string.no_udp));
		cancelAction.setOnClickListener(mainActivityListener);

		TextView udpAction = (TextView) versionUdpDialogView.findViewById(R.id.actConfirm);
		udpAction.setText(getResources().getString(R.string.udp));
		udpAction.setOnClickListener(mainActivityListener);

		versionUdpDialogView.show();
	}
	
	// 下载APP
	protected void downloadNewApp(final String url) {
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(url, pd);
					sleep(3000);
					prepareInstall(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					Utils.saveFile("digitchan.udp.err.ini",e.getMessage());
				}
			}
		}.start();
	}
	
	/**
	 * Returns null unless external storage is mounted. The progress maximum is the response's
	 * content length, which HttpURLConnection reports as -1 when unknown. The body is copied in
	 * 1024-byte chunks into a file named from the current millis plus "dgcudp.apk", and the
	 * running total is shown as progress.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		// 如果相等的话表示sd卡存在
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + "dgcudp.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// 获取当前下载量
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
	
	//安装apk
	private void prepareInstall(File file) {
		if (Build.VERSION.SDK_INT >= 26) {
			//先获取是否有安装未知来源应用的权限
			boolean installAllowed = context.getPackageManager().canRequestPackageInstalls();
			Utils.saveFile("dgc.udp.installAllowed.ini", ""+installAllowed);
			if (!installAllowed) {
				//跳转至“安装未知应用”权限界面，引导用户开启权限
				Intent intent2 = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
				installApk(file);
			} else {
				//有“安装未知来源应用”权限，开始安装应用程序
				installApk(file);
			}
			
		} else {
			//Android 8.0以下，不用获取安装未知来源应用的权限
			installApk(file);
		}
	}

	/**
	 * Starts the installer only when getInstallApkIntent returns an intent, so a missing file or a
	 * signature mismatch ends silently.
	 */
	private void installApk(File file) {
		Intent intent = getInstallApkIntent(file);
		if (intent != null) {
			context.startActivity(intent);
		}
	}
	
	/**
	 * Above API 23 the APK is exposed through FileProvider with a read grant, because file URIs
	 * cannot be passed to other apps there; older versions use a plain file URI.
	 */
	private Intent getInstallApkIntent(File file) {
        if (!file.exists()) {
            return null;
        }
        if (!hasMatchingSignature(file)) {
            return null;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // 对Android 7.0或更高版本的兼容，使用FileProvider替代之前的File的Uri。
            Uri contentUri = FileProvider.getUriForFile(context, "com.xyz.together.provider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        return intent;
    }

	/**
	 * The downloaded archive must be readable, both signature arrays must be non-empty, the
	 * package name must match this app, and the two signature sets must be equal, ignoring order
	 * and duplicates. Any exception yields false.
	 */
	private boolean hasMatchingSignature(File file) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| installedInfo.signatures == null || installedInfo.signatures.length == 0) {
				return false;
			}
			if (!context.getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Parses the categories JSON array into userState; a malformed array is logged and leaves the
	 * previous categories in place.
	 */
	public void storeCatsInfo(String categories){
		try{
			JSONArray catsSet = new JSONArray(categories);
			AppConst.userState.setCatsSet(catsSet);			
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Stores the first three fields under AppConst.WEIBO_TOKEN_URL, WEIBO_AK and WEIBO_AS. A
	 * string with fewer fields throws inside the try after any earlier puts, and the error is
	 * logged.
	 */
	public void storeWeiboApi(String weiboInfo){
		try{
			String[] tmp = weiboInfo.split(LesConst.VALUE_SP);
			if(tmp.length > 0){
				AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, tmp[0]);
				AppConst.KVS.put(AppConst.WEIBO_AK, tmp[1]);
				AppConst.KVS.put(AppConst.WEIBO_AS, tmp[2]);
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Stores the first two fields under AppConst.WEIXIN_AK and WEIXIN_AS, with the same
	 * partial-write behaviour on shorter input.
	 */
	public void storeWeixinApi(String weixinInfo){
		try{
			String[] tmp = weixinInfo.split(LesConst.VALUE_SP);
			if(tmp.length > 0){
				AppConst.KVS.put(AppConst.WEIXIN_AK, tmp[0]);
				AppConst.KVS.put(AppConst.WEIXIN_AS, tmp[1]);
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * The previous timestamp is read and then overwritten with the current time before the
	 * request, so the next call sends this call's time even if this request fails; last_login is
	 * omitted on the first run.
	 */
	private void pullMsgData(Message msg) {
		try {
			
			String lastLogin = Utils.readFile("last_login.together.ini");
			Utils.saveFile("last_login.together.ini", Utils.getCurrentTime());
			Map<String, String> values = new HashMap<String, String>();
			if(!Utils.isNullOrEmpty(lastLogin)){
				values.put("last_login", lastLogin) ;
			}

			RequestWS requestWS = new RequestWS();
			String jsonText = requestWS.request(context, values, LesConst.WEB_SERVICE_ROOT + "/profile/my_new_msgs_stats");
			
			MsgWrapper.wrap(jsonText, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the updatephotos request off the main thread. Its Looper is quit before Looper.loop, so
	 * the thread ends.
	 */
	class FinishThread extends Thread {
		public void run() {
			Looper.prepare();
			Message msg = new Message();
			// Sends the result to photoHandler whatever finishData produced, including the
			// defaults when the request threw.
			finishData(msg);
			photoHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Gives the worker thread a Looper before uploadPhotos runs, and Looper.loop keeps that thread
	 * running afterwards.
	 */
	private void uploadPhotosRunnable(){
		try {
			Thread mThread=new Thread(){
			@Override
				public void run() {
					Looper.prepare();
					uploadPhotos();
					Looper.loop(); 
				}
			};
			mThread.start();
		} catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Keys of userPhotos are file paths, passed one to nine at a time with a trailing "0" that
	 * doInBackground skips. With ten or more photos no branch matches and nothing is executed.
	 */
	private void uploadPhotos(){
		try{
			PhotoUploadTask photoUploadTask = new PhotoUploadTask();
			List<String> keyList = new ArrayList<String>() ;
			for (String key : AddUserPhotoActivity.userPhotos.keySet()) {
			 keyList.add(key);
			}
			
			int numOfPhoto = keyList.size();
			if(numOfPhoto == 1){
				photoUploadTask.execute(keyList.get(0), "0");
			} else if(numOfPhoto == 2){
				photoUploadTask.execute(keyList.get(0), keyList.get(1), "0");	
			} else if(numOfPhoto == 3){
				photoUploadTask.execute(keyList.get(0), keyList.get(1), keyList.get(2), "0");
			} else if(numOfPhoto == 4){
				photoUploadTask.execute(keyList.get(0), keyList.get(1), keyList.get(2), 
						keyList.get(3), "0");
			} else if(numOfPhoto == 5){
				photoUploadTask.execute(keyList.get(0), keyList.get(1), keyList.get(2), 
						keyList.get(3), keyList.get(4), "0");
			} else if(numOfPhoto == 6){
				photoUploadTask.execute(keyList.get(0), keyList.get(1), keyList.get(2), 
						keyList.get(3), keyList.get(4), keyList.get(5), "0");
			} else if(numOfPhoto == 7){
				photoUploadTask.execute(keyList.get(0), keyList.get(1), keyList.get(2), 
						keyList.get(3), keyList.get(4), keyList.get(5), keyList.get(6), "0");
			} else if(numOfPhoto == 8){
				photoUploadTask.execute(keyList.get(0), keyList.get(1), keyList.get(2), 
						keyList.get(3), keyList.get(4), keyList.get(5), keyList.get(6), keyList.get(7), "0");
			} else if(numOfPhoto == 9){
				photoUploadTask.execute(keyList.get(0), keyList.get(1), keyList.get(2), 
						keyList.get(3), keyList.get(4), keyList.get(5), keyList.get(6), keyList.get(7), keyList.get(8), "0");
			}
		} catch(Exception e){
			Toast.makeText(TabMainActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Always adds the user id as log_ui. It reads the saved credentials file, splits it on
	 * LesConst.OBJECT_SP and decodes each part, and adds cookie_un and cookie_up only when both
	 * are non-empty.
	 */
	private void addLoggedUser(Map<String, String> values){
		long user_id = AppConst.userState.getUserId();
		values.put("log_ui", ""+ user_id);
		
		String un = "";
		String up = "";
		
		String cookie = Utils.readTxtFile("log_ui.together.ini");
		if(!Utils.isNullOrEmpty(cookie)){
			String[] log_ui = cookie.split(LesConst.OBJECT_SP);
			
			un = Utils.decodeUTF8(log_ui[0], "");
			if(log_ui.length > 1){
				up = Utils.decodeUTF8(log_ui[1], "");
			}
		}
		
		if(!Utils.isNullOrEmpty(un) && !Utils.isNullOrEmpty(up)){
			values.put("cookie_un", un);
			values.put("cookie_up", up);
		}
	}
	
	/**
	 * sendParamsPosts fills resultSet; a result of "0" with a first entry means success, and that
	 * entry holds the new photo ids.
	 */
	private class PhotoUploadTask extends AsyncTask<String,Void,String>{
			private List<String> resultSet=new ArrayList<String>();
			
			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected String doInBackground(String... paths) {
				List<File> fileList=new ArrayList<File>() ;
				// 最后一个参数不是文件路径
				for(int i=0;i<paths.length-1;i++){
					String filePath = paths[i];
					File file = new File(filePath);
					// Paths that are not existing regular files are dropped, so the post may carry
					// fewer files than were chosen.
					if(file.isFile()){
						fileList.add(file);
					}
				}
				
				Map<String, String> values = new HashMap<String, String>();
				addLoggedUser(values);
				
				MessageHelper postService=new MessageHelper(TabMainActivity.this);
				
				String result = postService.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_user_photo", fileList,values,resultSet);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// The ids go into a static field for finishData on FinishThread. A "0" result with
				// no ids still counts as a failure.
				if("0".equals(result)){
					String ids=null;
					if(resultSet.size() > 0){
						ids=resultSet.get(0);
					}
					AddUserPhotoActivity.userPhotoIds=ids;
					if(ids == null){
						Toast.makeText(TabMainActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					} else {
						FinishThread finishThread = new FinishThread(); finishThread.start();
					}
				} else {
					Toast.makeText(TabMainActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
				}
			}
			
	}
	
	/**
	 * Sends the ids as photo_ids to /profile/updatephotos; the string concatenation turns a null
	 * id string into "null".
	 */
	private void finishData(Message msg) {
		try {
			Map<String, String> values = new HashMap<String, String>();
			values.put("photo_ids", ""+ AddUserPhotoActivity.userPhotoIds);

			RequestWS requestWS = new RequestWS();
			String jsonText = requestWS.request(context, values, LesConst.WEB_SERVICE_ROOT + "/profile/updatephotos");
			
			MsgWrapper.wrap(jsonText, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The intents are built first because initTab uses them as tab content, and init must run
	 * before initTab because initTab reads tabsGroupView.
	 */
	private void initPage() {
		this.homeIntent = new Intent(this, TweetHomeActivity.class);
		this.discoverIntent = new Intent(this, DiscoveryActivity.class);
		this.postIntent = new Intent(this, PostGuidanceActivity.class); 
		this.orderIntent = new Intent(this, MatchOrdersActivity.class);
		this.mineIntent = new Intent(this, ProfileHomeActivity.class);

		init();
		initTab();
	}
	
	private void init() {
		this.tabsGroupView = (RadioGroup) findViewById(R.id.tabsGroup);
		this.homeTabView=(RadioButton) findViewById(R.id.homeTab) ;
		this.discoverTabView=(RadioButton) findViewById(R.id.discoverTab) ;
		this.postTabView=(RadioButton) findViewById(R.id.postTab) ;
		this.orderTabView=(RadioButton) findViewById(R.id.orderTab) ;
		this.mineTabView=(RadioButton) findViewById(R.id.mineTab) ;

		this.homeTabView.setOnClickListener(new MyOnPageChangeListener());
		this.discoverTabView.setOnClickListener(new MyOnPageChangeListener());
		this.postTabView.setOnClickListener(new MyOnPageChangeListener());
		this.orderTabView.setOnClickListener(new MyOnPageChangeListener());
		this.mineTabView.setOnClickListener(new MyOnPageChangeListener());
	}
	
	/**
	 * Colours the button whose id matches with app_color and all others black; every child of
	 * tabsGroup is cast to RadioButton.
	 */
	private void pickTab(int tagId){
		int count = tabsGroupView.getChildCount();
		for(int i=0; i<count; i++){
			RadioButton button = (RadioButton) tabsGroupView.getChildAt(i);
			if(button.getId() == tagId){
				button.setTextColor(getResources().getColor(R.color.app_color));
			} else{
				button.setTextColor(getResources().getColor(R.color.black));
			}
		}
	}
	
	/**
	 * Maps each button id to tag "tab0" through "tab4". The post tab also marks messages as
	 * checked, a flag onResume reads.
	 */
	private class MyOnPageChangeListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pickTab(v.getId());
			
			switch (v.getId()) {
			case R.id.homeTab:
				currIndex = 0;
				tabHost.setCurrentTabByTag("tab" + currIndex);
				break;
			case R.id.discoverTab:
				currIndex = 1;
				tabHost.setCurrentTabByTag("tab" + currIndex);
				break;
			case R.id.postTab:
				currIndex = 2;
				tabHost.setCurrentTabByTag("tab" + currIndex);
				AppConst.userState.setMessageChecked(true);
				break;
			case R.id.orderTab:
				currIndex = 3;
				tabHost.setCurrentTabByTag("tab" + currIndex);
				break;
			case R.id.mineTab:
				currIndex = 4;
				tabHost.setCurrentTabByTag("tab" + currIndex);
				break;
			default:
				break;
			}
		}
		
	}
	
	
	/**
	 * Tags are registered in index order, so "tab3" parses to 3 and checks child 3 of the group. A
	 * non-numeric suffix falls back to 0, and an index with no child leaves every button
	 * unchecked. The tab bar is made visible after 2000 ms on tab0 and after 100 ms otherwise.
	 */
	private void initTab() {
		tabHost = getTabHost();

		tabHost.addTab(tabHost.newTabSpec("tab0")
				.setIndicator("tab0")
				.setContent(homeIntent));
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator("tab1")
				.setContent(discoverIntent));
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator("tab2")
				.setContent(postIntent));
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator("tab3")
				.setContent(orderIntent));
		tabHost.addTab(tabHost.newTabSpec("tab4")
				.setIndicator("tab4")
				.setContent(mineIntent));

		if (Utils.isNullOrEmpty(tab)) {
			tab = "tab0";
		}

		tabHost.setCurrentTabByTag(tab);

		int count = tabsGroupView.getChildCount();
		for (int i = 0; i < count; i++) {
			RadioButton button = (RadioButton) tabsGroupView.getChildAt(i);
			button.setChecked(false);
		}
		int index = Utils.toIntValue(tab.replace("tab", ""), 0);
		View currButton = tabsGroupView.getChildAt(index);
		if (currButton != null) {
			RadioButton button = (RadioButton) currButton;
			button.setChecked(true);
			
			pickTab(button.getId());
		}
		
		Handler h=new Handler();
		final Runnable r = new Runnable(){
			 public void run() {
				 try{
					 tabsGroupView.setVisibility(View.VISIBLE);
				 } catch(Exception e){ e.printStackTrace(); }
			 }
		};
		
		if("tab0".equals(tab)){
			h.postDelayed(r, 2000);
		} else {
			h.postDelayed(r, 100);
		}
 	}
	
	/**
	 * silentLogin itself starts another thread, so this wrapper only adds one more hop.
	 */
	class SilentLoginThread extends Thread {
		public void run() {
			silentLogin();
		}
	}
	
	/**
	 * Credentials come from the log_ui file and a stored uid from log_uid. A request is sent only
	 * when name and pass are both present or a uid exists, and no login is already running. Only
	 * non-empty values are posted; when nothing is sent, no message reaches silentLoginHandler and
	 * the flag stays unchanged.
	 */
	protected void silentLogin() {
		try {
			Thread mThread=new Thread(){
				@Override
				public void run() {
					String cookie = Utils.readTxtFile("log_ui.together.ini");
					String un = null;
					String up = null;
					
					if(!Utils.isNullOrEmpty(cookie)){
						String[] log_ui = cookie.split(LesConst.OBJECT_SP);
						un = Utils.decodeUTF8(log_ui[0]);
						
						if(log_ui.length > 1){
							up = Utils.decodeUTF8(log_ui[1]);
						}
					}
					
					String puid = Utils.readTxtFile("log_uid.together.ini");
					Map<String, String> params = new HashMap<String, String>();
					RequestWS request = new RequestWS();
					
					if( (!Utils.isNullOrEmpty(un) && !Utils.isNullOrEmpty(up)) || !Utils.isNullOrEmpty(puid) ) {
						
						if(!AppConst.userState.getIsLogining()) {
							if(!Utils.isNullOrEmpty(un)){
								params.put("name", un);
							}
							
							if(!Utils.isNullOrEmpty(up)){
								params.put("pass", up);
							}
							
							if(!Utils.isNullOrEmpty(puid)){
								params.put("puid", puid);
							}
							
							// The flag is set before the request; the handler clears it with the reply.
							AppConst.userState.setIsLogining(true);
							String jsonText = request.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
							Message msg = new Message();
							MsgWrapper.wrap(jsonText, msg);
							silentLoginHandler.sendMessage(msg);	
						}
					}
				 }
			 };
			 mThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Rebuilds the "me" label from the cached stats. The sys_msg block always overwrites the msg
	 * block's result, so the outcome follows sysMsgCount alone: msg_count 3 unchecked with
	 * sys_msg_count 0 gives a plain label, while sys_msg_count 2 unchecked gives the red dot.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(!AppConst.userState.isLoggedIn()){
			SilentLoginThread slientLoginThread = new SilentLoginThread(); slientLoginThread.start();
		}
		
		try{
			JSONObject statObj = AppConst.userState.getStatsObj();
			if(statObj != null){
				int msgCount = Utils.toIntValue(statObj.getString("msg_count"));
				int sysMsgCount = Utils.toIntValue(statObj.getString("sys_msg_count"));
				boolean isTxtChanged = false;
				
				if(msgCount > 0 ){
					if(AppConst.userState.getMessageChecked()){
						isTxtChanged = true;
					} else{
						isTxtChanged = false;
					}
				} else{
					isTxtChanged = true;
				}
				
				if(sysMsgCount > 0 ){
					if(AppConst.userState.getSysMessageChecked()){
						isTxtChanged = true;
					} else{
						isTxtChanged = false;
					}
				} else{
					isTxtChanged = true;
				}
				
				if(isTxtChanged){
					mineTabView.setText(Html.fromHtml(getResources().getString(R.string.me)));
				} else{
					mineTabView.setText(Html.fromHtml(getResources().getString(R.string.me) + " <font color=\"#ff0000\">" + getResources().getString(R.string.big_dot) + "</font>"));
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// 创建OnClickListener
	protected View.OnClickListener mainActivityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(R.id.actCancel == v.getId()){//取消更新
				versionUdpDialogView.cancel();
				
				Date today = new Date();
				Date after = Utils.dateAfter(today, newAppVersionChkInterval);
				Utils.saveFile("appv.together.ini", ""+after.getTime());
			}else if(R.id.actConfirm == v.getId()){//确认更新
				if (ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED  &&ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					versionUdpDialogView.cancel();
					Intent intent = new Intent(context,UpdateService.class);
					intent.putExtra("apk_url",newAppVersionUrl);
					context.startService(intent); // 开始下载的服务并下载更新APK文件
				}else{
					popupConfirmWindow(context.getResources().getString(R.string.app_update_storage_hint));
				}
			}
		}

	};
	
	//自定义Handler类
	protected static class MessageHandler extends Handler {
		public void handleMessage(Message msg) {}
	}
}
