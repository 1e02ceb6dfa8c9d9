/*
 * Fetches pictures over HTTP and keeps them in a disk cache whose file name is the MD5 of the URL.
 * getCacheFile picks the folder from the type, and both getFromFile and getbitmapAndwrite go
 * through it, so a download is found again by the same url and type. getbitmapAndwrite streams the
 * response into the cache file, decodes it from disk and deletes the file when the transfer or the
 * decode fails. getusericon skips the cache and decodes straight from the connection.
 */
package com.mt.android.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mt.android.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads pictures and keeps them on disk. Type 1 is a portrait (portrait folder), type 2 a
 * blog or ad image (images folder); the file name is MD5Util.MD5(url), as PortraitLodar expects.
 */
public class PicUtill {

	/**
	 * Milliseconds, applied by open() to both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * Downloads and decodes the user's icon; null when it cannot be had.
	 */
	public static Bitmap getusericon(URL url) {
		try {
			HttpURLConnection conn = open(url);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			Log.e("getusericon", e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Where the picture of url is cached: the portraits folder for type 1, else the images one.
	 */
	public static File getCacheFile(String url, int type) {
		String folder = type == 1 ? FileUtils.getPortraitPath() : FileUtils
				.getImagesPath();
		return new File(folder, MD5Util.MD5(url));
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoInput(true);
		// The connection is opened here, so callers can read the status or the stream at once.
		conn.connect();
		return conn;
	}

	/**
	 * The picture of url from the disk cache; null when it is not there.
	 */
	public static Bitmap getFromFile(String url, int type) {
		File file = getCacheFile(url, type);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Downloads the picture of url into the disk cache and returns it decoded; null when the
	 * download fails (nothing is left on disk then).
	 */
	public static Bitmap getbitmapAndwrite(Context context, String url, int type) {
		File file = getCacheFile(url, type);
		try {
			HttpURLConnection conn = open(new URL(url));
			// Any status but 200 returns null before the output file is opened, so nothing is
			// written for it.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.close();
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			Log.e("getbitmapAndwrite", e.toString());
			e.printStackTrace();
			// A file left half-written by a broken transfer is removed, so getFromFile will not
			// pick it up later.
			file.delete();
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		// Bytes that do not decode as a picture are deleted too, for example an error page sent
		// with status 200.
		if (bitmap == null) {
			file.delete();
		}
		return bitmap;
	}
}
