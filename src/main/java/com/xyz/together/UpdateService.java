package com.xyz.together;

import android.app.Service;
import android.content.Intent;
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

/**
 * Started by TabMainActivity with the new version's "apk_url": downloads the apk into external
 * storage, opens the installer on it and stops.
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// The intent can be null when the system restarts the service.
		final String apkUrl = (intent == null) ? null : intent.getStringExtra("apk_url");
		if (Utils.isNullOrEmpty(apkUrl)) {
			// stopSelf with the start id stops the service only if no later start request has
			// arrived.
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The download runs off the main thread, since network access on the main thread is
		// refused.
		new Thread() {
			@Override
			public void run() {
				try {
					File file = download(apkUrl);
					if (file != null) {
						install(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after success and after failure alike.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * 下载APK到SD卡；SD卡不存在时返回null。
	 */
	private File download(String path) throws Exception {
		// Without mounted external storage nothing is downloaded or installed.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		// 30 s for connecting, and 30 s for each wait on a read.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		// The millisecond prefix gives each download a new file.
		File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + "dgcudp.apk");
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
		// A new task is needed to start an activity from a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			// The authority must match the provider the app declares.
			Uri contentUri = FileProvider.getUriForFile(this, "com.xyz.together.provider", file);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
		startActivity(intent);
	}
}
