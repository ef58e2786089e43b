/*
 * Downloads one image from a URL on a background thread, shows it in an optional ImageView and
 * saves a JPEG copy under the external storage DCIM/Camera folder. onPreExecute shows the optional
 * progress dialog. doInBackground then builds mSavePath and fetches the bitmap. onPostExecute
 * dismisses the dialog, displays the result and, if decoding succeeded, writes it through
 * saveImage, which depends on mSavePath having been set by doInBackground first.
 */
package com.xyz.assistant;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.xyz.together.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MyAsyncTask extends AsyncTask<String, Integer, Bitmap> {

	/**
	 * Set in doInBackground and ends with a slash, so saveImage can append a file name to it
	 * directly.
	 */
	private String mSavePath;
	private Context context;
	private ImageView iv_pic;
	private ProgressDialog progressBarDialog;

	public MyAsyncTask(Context c, ImageView iv, ProgressDialog pb) {
		this.context = c;
		this.iv_pic = iv;
		this.progressBarDialog = pb;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d("info", "准备执行");
		if (progressBarDialog != null) {
			progressBarDialog.setTitle("当前活动");
			progressBarDialog.setMessage("正在下载图片，请稍后...");
			progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBarDialog.show();
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Log.d("info", "开始执行");

		// Only the first parameter is read, and calling execute with no arguments throws here.
		String myURL = params[0];
		Log.d("info", "提交的访问图片地址是===" + myURL);

		String sdCard = Environment.getExternalStorageDirectory() + "";
		mSavePath = sdCard + "/DCIM/Camera/";
		// 在指定根目录下创建保存图片的目录
		File file = new File(mSavePath);
		if (!file.exists()) {
			file.mkdir();
		}

		return getBitmap(myURL);
	}

	public Bitmap getBitmap(String path) {
		Bitmap temp = null;
		try {
			URL url = new URL(path);
			URLConnection conn = url.openConnection();
			// The cast requires an http or https URL; any other scheme throws, the catch handles
			// it, and the task result is null. getContentLength returns -1 when the server sends
			// no length.
			int max = ((HttpURLConnection) conn).getContentLength();
			conn.connect();
			InputStream is = conn.getInputStream();
			// 内容长度未知时使用默认缓冲区大小
			BufferedInputStream bis = max > 0 ? new BufferedInputStream(is, max) : new BufferedInputStream(is);
			// decodeStream returns null when the bytes are not a decodable image, so the task
			// result is null in that case too.
			temp = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (Exception e) {
			// Any network or decoding failure ends with temp still null, which onPostExecute reads
			// as nothing to save.
			e.printStackTrace();
		}
		return temp;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		Log.d("info", "显示进度");
		if (progressBarDialog != null) {
			// values[0] is passed to the dialog as its progress value.
			progressBarDialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		Log.d("info", "执行返回结果");
		if (progressBarDialog != null) {
			progressBarDialog.dismiss();
		}

		if (iv_pic != null) {
			iv_pic.setImageBitmap(result);
		}
		// Skipped when the download failed and result is null.
		if (result != null) {
			saveImage(result);
		}
	}

	public void saveImage(Bitmap mBitmap) {

		File file = new File(mSavePath);
		// 创建保存图片的目录
		if (!file.exists()) {
			file.mkdir();
		}

		try {
			// 确保SD卡为读写状态(Environment.getExternalStorageState())
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// The current millisecond count names the file, so saves made in different
				// milliseconds never overwrite each other.
				long ctime = System.currentTimeMillis();
				File imageFile = new File(mSavePath + ctime + ".jpg");
				FileOutputStream fout = new FileOutputStream(imageFile);
				// Quality 100 is the highest JPEG setting, which gives the largest file.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.close();
				Log.d("info", "图片下载完成了");
				// The toast runs on the UI thread because onPostExecute calls this method, and it
				// shows the folder rather than the file name.
				Toast.makeText(context, this.context.getResources().getString(R.string.pic_saved_to_1) + " " + mSavePath, Toast.LENGTH_SHORT).show();

				// 通知系统相册刷新
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				// The scan broadcast asks the system to index the new file so it appears in the
				// gallery.
				mediaScanIntent.setData(Uri.fromFile(imageFile));
				context.sendBroadcast(mediaScanIntent);
			} else {
				Log.d("info", "没有文件写入权限");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
