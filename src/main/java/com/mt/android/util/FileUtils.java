/*
 * Resolves the app's storage folders and does small file jobs in them: image decoding at a reduced
 * scale, JPEG saving and object serialization. Every folder getter goes through getContextPath and
 * mkdirs, so callers can write at once without creating folders first. compressAndSaveImage builds
 * on decodeSampled and getImagesPath. write2cache and readFromCache are a pair that use standard
 * Java object serialization. Failures are logged and turned into a null return, or into nothing,
 * rather than thrown.
 */
package com.mt.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mt.android.mt.MeeetApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's folders and small file jobs. Everything lives under the app's folder on external
 * storage (Context.getExternalFilesDir), or under its private files folder when there is no
 * external storage. Each folder is created when asked for.
 */
public class FileUtils {

	/** Longest side of an image compressed from a file. */
	private static final int MAX_IMAGE_SIDE = 800;

	/**
	 * The app's root folder; the downloaded update (meeet.apk) is written here.
	 */
	public static String getContextPath() {
		Context context = MeeetApplication.context;
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		// mkdirs does nothing when the folder already exists, so calling it on every look-up only
		// costs a check.
		root.mkdirs();
		return root.getAbsolutePath();
	}

	private static String getFolder(String name) {
		File folder = new File(getContextPath(), name);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/** Serialized caches (write2cache/readFromCache). */
	public static String getDataPath() {
		return getFolder("data");
	}

	/** Blog images, camera shots and compressed uploads; ends with a separator. */
	public static String getImagesPath() {
		// The trailing separator lets callers append a file name directly, as the camera path of
		// the registration page does.
		return getFolder("images") + File.separator;
	}

	/** Cached portraits. */
	public static String getPortraitPath() {
		return getFolder("portrait");
	}

	/** Cached voice clips. */
	public static String getVoicePath() {
		return getFolder("voice");
	}

	/**
	 * The text after the last dot of the file name, in lower case ("" when there is none).
	 */
	public static String getFileFormat(String path) {
		if (path == null) {
			return "";
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		// Only the name part is searched, so a dot in a folder name is ignored: "/a.b/photo" gives
		// "", and "Photo.JPG" gives "jpg".
		return name.substring(dot + 1).toLowerCase();
	}

	/**
	 * The image at path decoded at the power-of-two scale that brings its longer side to maxSide
	 * or less; null when it cannot be read.
	 */
	public static Bitmap decodeSampled(String path, int maxSide) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, without allocating pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		opt.inSampleSize = 1;
		// Doubling keeps the scale a power of two: a 3000 x 2000 image with maxSide 800 tries 1
		// and 2, stops at 4, and decodes as 750 x 500.
		while (Math.max(opt.outWidth, opt.outHeight) / opt.inSampleSize > maxSide) {
			opt.inSampleSize *= 2;
		}
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * Writes bitmap, or when it is null the image decoded from path, as a new JPEG file in the
	 * images folder and returns that file's path. Returns null when there is no image.
	 */
	public static String compressAndSaveImage(String path, Bitmap bitmap) {
		try {
			if (bitmap == null && path != null) {
				bitmap = decodeSampled(path, MAX_IMAGE_SIDE);
			}
			if (bitmap == null) {
				return null;
			}
			// The millisecond time in the name gives each save its own file name.
			File file = new File(getImagesPath(), "upload"
					+ System.currentTimeMillis() + ".jpg");
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			fos.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("compressAndSaveImage", e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Serializes obj into the file filename of folder dir.
	 */
	public static void write2cache(Object obj, String filename, String dir) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(new File(dir, filename)));
			// obj and everything it refers to must be Serializable, or the write fails and is only
			// logged.
			out.writeObject(obj);
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.w("write2cache", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads back what write2cache wrote; null when the file is missing or unreadable.
	 */
	public static Object readFromCache(String filename, String dir) {
		File file = new File(dir, filename);
		// A missing file returns null without logging, unlike a read failure.
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			Log.w("readFromCache", e.toString());
			e.printStackTrace();
			return null;
		}
	}
}
