package com.xyz.together;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import com.xyz.assistant.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Started by TabMainActivity with the new version's "apk_url": downloads the apk into the app's
 * own cache folder, opens the installer on it when it is this app signed with its own keys, and
 * stops.
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String apkUrl = (intent == null) ? null : intent.getStringExtra("apk_url");
		if (Utils.isNullOrEmpty(apkUrl)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					File file = download(apkUrl);
					if (file != null && hasMatchingSignature(file)) {
						install(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * 下载APK到应用自己的缓存目录，别的应用不能改写它；SD卡不存在时返回null。
	 */
	private File download(String path) throws Exception {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		File file = new File(getCacheDir(), System.currentTimeMillis() + "dgcudp.apk");
		InputStream is = new BufferedInputStream(conn.getInputStream());
		FileOutputStream fos = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
		} finally {
			fos.close();
			is.close();
			conn.disconnect();
		}
		return file;
	}

	/**
	 * 安装apk: from API 24 on through the app's FileProvider, as TabMainActivity does.
	 */
	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			Uri contentUri = FileProvider.getUriForFile(this, "com.xyz.together.provider", file);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
		startActivity(intent);
	}

	/**
	 * True when file is an apk of this app's package signed with the installed app's keys, as
	 * TabMainActivity checks before it installs.
	 */
	private boolean hasMatchingSignature(File file) {
		PackageManager pm = getPackageManager();
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive != null && archive.signatures != null && archive.signatures.length > 0
					&& getPackageName().equals(archive.packageName) && Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
