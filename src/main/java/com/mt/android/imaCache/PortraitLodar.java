/*
 * Each cache key joins the type and the url, so the same url loaded as a portrait and as a blog
 * image is cached twice. The memory cache holds soft references that the system may clear when
 * memory runs low, and a cleared reference counts as a miss. On a hit, the disk read and the
 * rounding run on the caller's thread. Only misses go to the single worker, which never touches
 * imageCache: it posts its result to the main thread, where the entry is added and the callback
 * runs.
 */
package com.mt.android.imaCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.mt.android.logic.PicUtill;
import com.mt.android.util.MeeetUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads portraits (type 1) and blog images (type 2) through a memory cache, then the disk cache
 * of PicUtill, then a download on a worker thread. Like SoundLodar, a cached image is reported
 * at once on the caller's thread and returned; otherwise the callback runs later on the main
 * thread, with null when the download failed.
 */
public class PortraitLodar {

	private Context context;
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler = new Handler(Looper.getMainLooper());
	// One worker, as in SoundLodar, so one url is never written by two downloads at once.
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public PortraitLodar(Context context) {
		this.context = context;
	}

	public interface PortraitImgCallback {
		void loadedImage(String imageUrl, Bitmap bitmap);
	}

	public interface PortraitImgCallback1 {
		void loadedImage1(String imageUrl, Bitmap bitmap);
	}

	/**
	 * roundPx above 0 rounds the corners by that radius. An empty url loads nothing.
	 */
	public Bitmap loadImage(final String url, final PortraitImgCallback callback,
			final int type, final float roundPx) {
		if (MeeetUtil.isEmpty(url)) {
			return null;
		}
		// Example: type 1 and url "a.png" give the key "1a.png".
		final String key = type + url;
		SoftReference<Bitmap> ref = imageCache.get(key);
		Bitmap bitmap = ref != null ? ref.get() : null;
		if (bitmap == null) {
			bitmap = PicUtill.getFromFile(url, type);
			if (bitmap != null) {
				// Rounded before caching, so the cache holds the final bitmap. roundPx is not part
				// of the key, so a later call with another radius gets the shape from the first
				// call.
				bitmap = toRoundCorner(bitmap, roundPx);
				imageCache.put(key, new SoftReference<Bitmap>(bitmap));
			}
		}
		if (bitmap != null) {
			callback.loadedImage(url, bitmap);
			return bitmap;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// An earlier request for the same url may have saved it meanwhile.
				Bitmap loaded = PicUtill.getFromFile(url, type);
				if (loaded == null) {
					loaded = PicUtill.getbitmapAndwrite(context, url, type);
				}
				if (loaded != null) {
					loaded = toRoundCorner(loaded, roundPx);
				}
				final Bitmap result = loaded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							// Only successful loads are cached; a failed download reaches the
							// callback as null and is tried again on the next call.
							imageCache.put(key, new SoftReference<Bitmap>(result));
						}
						callback.loadedImage(url, result);
					}
				});
			}
		});
		return null;
	}

	/**
	 * Forgets the image of url, in memory and on disk, so the next load downloads it again.
	 */
	public void delImageFile(String url, int type) {
		if (MeeetUtil.isEmpty(url)) {
			return;
		}
		imageCache.remove(type + url);
		// Deletes PicUtill's cache file for this url and type; the result of delete() is not
		// checked.
		PicUtill.getCacheFile(url, type).delete();
	}

	private static Bitmap toRoundCorner(Bitmap bitmap, float roundPx) {
		if (roundPx <= 0) {
			return bitmap;
		}
		// ARGB_8888 has an alpha channel, so the cut-off corners stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
