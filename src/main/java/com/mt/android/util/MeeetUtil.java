/*
 * Stateless static helpers used across the screens, plus one instance method, encode. The groups
 * are independent of each other. The emptiness checks are reused by the rest, and the Base64
 * helpers carry contact text as UTF-8. Pinyin conversion relies on pinyin4j, and the two time
 * texts share parseTime and its yyyyMMddHHmmss input. The image helpers cover scaled decoding, URL
 * size variants, uri-to-path look-ups and the crop request. Helpers that catch a failure log it
 * and return null or "" instead.
 */
package com.mt.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mt.android.logic.MD5Util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Small helpers shared by the screens: empty checks, password and contact encoding, pinyin,
 * image URL variants, time texts, and a few image and system look-ups.
 */
public class MeeetUtil {

	/**
	 * True for null, an empty String, an empty Collection or an empty Map.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			return ((String) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Any other type, a number or an array included, counts as not empty.
		return false;
	}

	/**
	 * True for null or a text of spaces only.
	 */
	public static boolean isBlank(String str) {
		// Unlike isEmpty, this also counts a string of spaces: "  " is blank but not empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * True when str is made of the digits 0-9 only (and is not empty).
	 */
	public static boolean isNumeric(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Only ASCII digits pass, so a sign or a decimal point fails: "-1" and "1.5" are both
			// false.
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 加密密码: the one-way form of a password that is sent to the server (MD5, lower-case hex).
	 */
	public String encode(String pwd) {
		// Because this is an instance method, it needs a MeeetUtil object, unlike the other
		// helpers.
		return MD5Util.MD5(pwd);
	}

	/**
	 * Uploaded contacts are sent as Base64 of their UTF-8 text; null stays null.
	 */
	public static String encodePhone(String phone) {
		return base64Encode(phone);
	}

	public static String encodeName(String name) {
		return base64Encode(name);
	}

	/**
	 * The inverse of encodePhone.
	 */
	public static String decodePhone(String phone) {
		if (phone == null) {
			return null;
		}
		try {
			// NO_WRAP matches base64Encode, which writes no line breaks, so a value decodes from
			// one unbroken line.
			return new String(Base64.decode(phone, Base64.NO_WRAP), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("decodePhone", e.toString());
			e.printStackTrace();
			return null;
		}
	}

	private static String base64Encode(String text) {
		if (text == null) {
			return null;
		}
		try {
			// NO_WRAP keeps the result on one line with no trailing newline, so it goes into a
			// request field as it is.
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			Log.e("base64Encode", e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 汉字转拼音: each Chinese character becomes its (first) pinyin without tone, ü as v; other
	 * characters are kept. The whole result is in lower case, e.g. "张三Tom" gives "zhangsantom".
	 */
	public static String converterToPinYin(String chinese)
			throws BadHanyuPinyinOutputFormatCombination {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			// toHanyuPinyinStringArray returns null for a character that is not Chinese, which
			// sends it to the else branch.
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	/**
	 * The character code of the first character of s (callers pass one letter).
	 */
	public static int character2ASCII(String s) {
		// An empty string throws StringIndexOutOfBoundsException; "A" gives 65.
		return s.charAt(0);
	}

	/**
	 * The URL of an image's size variant: "_" + type goes before the extension, so
	 * "p/a.jpg" with "s" gives "p/a_s.jpg" (without an extension it is appended). Null or empty
	 * stays as it is.
	 */
	public static String getUrlStrImgType(String url, String type) {
		if (isEmpty(url)) {
			return url;
		}
		int dot = url.lastIndexOf('.');
		// Comparing with the last slash keeps a dot that sits only in a folder from being taken as
		// the extension: "p.d/a" with "s" gives "p.d/a_s".
		if (dot <= url.lastIndexOf('/')) {
			return url + "_" + type;
		}
		return url.substring(0, dot) + "_" + type + url.substring(dot);
	}

	/**
	 * A yyyyMMddHHmmss time as "今天 HH:mm" for today, else "yyyy-MM-dd HH:mm". A text that does
	 * not parse is returned as it is ("" for null).
	 */
	public static String timeToDay(String time) {
		Date date = parseTime(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		// Comparing the yyyyMMdd forms tests for the same calendar day in the device's time zone,
		// so 23:59 of the day before is not shown as today.
		if (day.format(date).equals(day.format(new Date()))) {
			return "今天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/**
	 * A yyyyMMddHHmmss time as "yyyy-MM-dd HH:mm". A text that does not parse is returned as it
	 * is ("" for null).
	 */
	public static String timeTran(String time) {
		Date date = parseTime(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	private static Date parseTime(String time) {
		if (time == null) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing, and parse stops after the pattern, ignoring any trailing text.
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(time);
		} catch (ParseException e) {
			Log.w("parseTime", e.toString());
			return null;
		}
	}

	/**
	 * The versionName of the app's manifest ("" if it cannot be read).
	 */
	public static String getVerName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// versionName is the display string from the manifest, not the integer versionCode.
			return info.versionName;
		} catch (Exception e) {
			Log.e("getVerName", e.toString());
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A file name part from the current time, yyyyMMddHHmmss.
	 */
	public static String getFileName() {
		// The resolution is one second, so two calls within the same second give the same text.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * The image file at path decoded no wider than the screen (null when it cannot be read).
	 */
	public static Bitmap getScaleBitmap(Context context, String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		opt.inSampleSize = 1;
		if (dm.widthPixels > 0) {
			// Only the width is checked: a 2000-pixel-wide image on a 720-pixel screen tries 2
			// (1000 > 720), then 4 (500), and decodes at a quarter size.
			while (opt.outWidth / opt.inSampleSize > dm.widthPixels) {
				opt.inSampleSize *= 2;
			}
		}
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * The file path of a file:// uri; "" for any other uri (the caller then asks MediaStore).
	 */
	public static String getAbsolutePathFromNoStandardUri(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
			return uri.getPath();
		}
		return "";
	}

	/**
	 * The MediaStore DATA path of an image uri; "" when there is no cursor or no rows.
	 */
	public static String getAbsoluteImagePath(Activity activity, Uri uri) {
		String imagePath = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
		Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
		if (cursor != null) {
			// getColumnIndexOrThrow throws when the provider's result has no DATA column.
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				imagePath = cursor.getString(columnIndex);
			}
		}
		return imagePath;
	}

	/**
	 * The crop app's request for a 150 x 150 square of the image, handed back as "data".
	 */
	public static Intent cropIntent(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * The last known location, from GPS or else the network (null when there is none).
	 */
	public static Location getLocation(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS is preferred even when its fix is older than the network's; the network is asked
		// only when GPS has none.
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	/**
	 * A bitmap width pixels wide, filled with src repeated from left to right.
	 */
	public static Bitmap createRepeater(int width, Bitmap src) {
		// Ceiling division makes the last copy cover the remainder: width 100 with a 30-pixel tile
		// gives (100 + 29) / 30 = 4 copies, the last one clipped at the edge.
		int count = (width + src.getWidth() - 1) / src.getWidth();
		Bitmap bitmap = Bitmap.createBitmap(width, src.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < count; i++) {
			// Each copy starts at i times the tile width on the top edge, and the bitmap is
			// exactly as tall as src.
			canvas.drawBitmap(src, i * src.getWidth(), 0, null);
		}
		return bitmap;
	}
}
