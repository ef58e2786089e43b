package com.xyz.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Uploads files with form fields as one multipart/form-data post, sending the session cookie
 * LoginCtrl keeps. Every file goes as a field named "file", in list order.
 *
 * The server answers one JSON object. When its successFlag is "Success" the upload methods return
 * "0" and add the answer's "result" (the ids or the address of what was uploaded) to the caller's
 * result list; otherwise they return the answer as it came, or null when the server can't be
 * reached.
 */
public class MessageHelper {
	/**
	 * A JSON object's text never equals "0", so callers can tell success from a returned answer.
	 */
	private static final String SUCCEED = "0";

	private static final String LINE_END = "\r\n";
	private static final String CHARSET = "UTF-8";

	private Context context;

	public MessageHelper(Context context) {
		this.context = context;
	}

	public String sendParamsPosts(String url, List<File> files, Map<String, String> params, List<String> resultSet) {
		try {
			// Random, so it is not expected to turn up inside a file's bytes.
			String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

			// The text of each part before its content and after it; a file's content is streamed
			// from disk between them.
			List<byte[]> heads = new ArrayList<byte[]>();
			List<File> contents = new ArrayList<File>();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					// A null value is sent as an empty field.
					String value = param.getValue() == null ? "" : param.getValue();
					heads.add(("--" + boundary + LINE_END
							+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END
							+ value + LINE_END).getBytes(CHARSET));
					// Null marks a part with no file; it keeps heads and contents index-aligned.
					contents.add(null);
				}
			}
			if (files != null) {
				for (int i = 0; i < files.size(); i++) {
					File file = files.get(i);
					// Guessed from the name's extension; unknown ones fall back to
					// application/octet-stream.
					String type = URLConnection.guessContentTypeFromName(file.getName());
					heads.add(("--" + boundary + LINE_END
							+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
							+ "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_END + LINE_END)
							.getBytes(CHARSET));
					contents.add(file);
				}
			}
			byte[] end = ("--" + boundary + "--" + LINE_END).getBytes(CHARSET);
			byte[] lineEnd = LINE_END.getBytes(CHARSET);

			// Must match the bytes written exactly, since fixed-length mode fails the request
			// otherwise. Example: a 42-byte end, a 60-byte field head, a 90-byte file head and a
			// 1000-byte file give 42 + 60 + 90 + 1000 + 2 = 1194.
			long length = end.length;
			for (int i = 0; i < heads.size(); i++) {
				length += heads.get(i).length;
				if (contents.get(i) != null) {
					// The size is read from disk here, so the files must not change before they
					// are streamed.
					length += contents.get(i).length() + lineEnd.length;
				}
			}

			HttpURLConnection conn = UrlLinker.open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary + "; charset=" + CHARSET);
			// Streams the body instead of buffering it, so large files do not sit in memory.
			conn.setFixedLengthStreamingMode(length);
			OutputStream out = conn.getOutputStream();
			byte[] chunk = new byte[8192];
			for (int i = 0; i < heads.size(); i++) {
				out.write(heads.get(i));
				File file = contents.get(i);
				if (file != null) {
					InputStream in = new FileInputStream(file);
					int n;
					while ((n = in.read(chunk)) != -1) {
						out.write(chunk, 0, n);
					}
					in.close();
					out.write(lineEnd);
				}
			}
			out.write(end);
			out.close();

			// Keeps the cookies the answer sets and reads an error body too.
			String answer = UrlLinker.readAnswer(conn, CHARSET);
			if (answer == null) {
				return null;
			}
			JSONObject jo = new JSONObject(answer);
			// optString gives "" when the flag is missing, which counts as failure.
			if ("Success".equals(jo.optString("successFlag"))) {
				if (resultSet != null && jo.has("result")) {
					resultSet.add(jo.getString("result"));
				}
				return SUCCEED;
			}
			return answer;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uploads one file with no other fields.
	 */
	public String sendPost(String url, File file) {
		List<File> files = new ArrayList<File>();
		files.add(file);
		// An empty map and null both send no fields.
		return sendParamsPosts(url, files, new HashMap<String, String>(), null);
	}
}
