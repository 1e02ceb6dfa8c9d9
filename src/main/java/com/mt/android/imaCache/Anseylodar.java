/*
 * Loads portraits, images and voice clips into views without blocking the caller, through the
 * shared portraitLodar and soundLodar loaders, and decodes bitmaps at a reduced size. Each image
 * method tags the view with its url before calling the loader, and each callback compares that tag
 * with the delivered url, so a result for a view since reused for another url is dropped. For
 * sound, a mounted external storage sends the url through soundLodar, whose callback plays the
 * local file. Otherwise the url is streamed straight into the MediaPlayer and nothing is cached.
 * Both playback paths restore the indicator views and grey out the voice view via setView when
 * playback completes.
 */
package com.mt.android.imaCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.imaCache.PortraitLodar.PortraitImgCallback;
import com.mt.android.imaCache.PortraitLodar.PortraitImgCallback1;
import com.mt.android.imaCache.SoundLodar.SoundCallback;
import com.mt.android.logic.MainService;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.R;
import com.mt.android.util.MeeetUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

@SuppressWarnings("deprecation")
public class Anseylodar {

	ImageLoader imageLoader = new ImageLoader();
	/**
	 * Size types passed as size to showimgAnsy and showFitWidthImgAnsy; they only choose which
	 * MainService placeholder appears when the loader delivers no bitmap.
	 */
	public static final int SMALL = 1;// 小头像
	public static final int MIDDLE = 2;// 微博小图
	public static final int LARGE = 3;// 微博大图

	/**
	 * A null bitmap falls back first to MainService.default_icon, then to the bundled default
	 * drawable.
	 */
	public static void setImagebg(ImageView img, Bitmap bitmap) {
		if (bitmap != null) {
			img.setImageBitmap(bitmap);
		} else {
			if (MainService.default_icon != null)
				img.setImageBitmap(MainService.default_icon);
			else
				img.setImageResource(R.drawable.set_default_ico);
		}
	}

	/**
	 * The progress bar is shown and the voice image hidden while loading; they are swapped back in
	 * the sound callback, in onPrepared, or in the catch when streaming fails.
	 */
	public void showSoundAnsy(MediaPlayer player, String url,
			View voiceView, Context context, int id, int type) {
		if (player != null) {
			player.reset();
		}
		ProgressBar pro = (ProgressBar) voiceView
				.findViewById(R.id.voice_download);
		if (pro != null) {
			pro.setVisibility(View.VISIBLE);
		}
		ImageView voiceState = (ImageView) voiceView
				.findViewById(R.id.voice_img);
		if (voiceState != null) {
			voiceState.setVisibility(View.GONE);
		}
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 有sd卡
			// disk模式
			MeeetApplication.soundLodar.loadSound(url,
					getSoundCallBack(player, context, id, type), voiceView);
		}else{//sd卡不存在  才用另外一种   播放声音不缓存
			try {
				player.reset();
				// The prepared listener is registered before prepareAsync so it is in place when
				// preparation finishes; playback starts only from it.
				player.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						if (pro != null) {
							pro.setVisibility(View.GONE);
						}
						if (voiceState != null) {
							voiceState.setVisibility(View.VISIBLE);
						}
						player.start();
						player.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.reset();
								// After playback the player is reset for reuse and the voice view
								// is greyed out as played.
								setView(context, voiceView);
							}
						});
					}
				});
				player.setDataSource(context, Uri.parse(url));
				player.prepareAsync();

			} catch (Exception e) {
				e.printStackTrace();
				if (pro != null) {
					pro.setVisibility(View.GONE);
				}
				if (voiceState != null) {
					voiceState.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	public void showportAnsy(ImageView img, String url) {
		// The tag must be set before loadImage, because the callback reads it to discard results
		// for urls the view no longer shows.
		img.setTag(url);
		MeeetApplication.portraitLodar.loadImage(url, getporcallback(img), 1, 10.0f);
	}
	
	/**
	 * 直接显示图片拉伸的  需要按照传入的尺寸来然後显示不同的图片
	 * @param img
	 * @param url
	 * @param size
	 */

	public void showimgAnsy(ImageView img, String url, int size) {
		img.setTag(url);
		MeeetApplication.portraitLodar.loadImage(url, getImageCallback(img, size),
				2, 0);
	}
	/**
	 * 显示图片按照尺寸比例拉伸   原图片显示就直接爆炸   所以需要传入一个上下文来判断屏幕的尺寸  宽
	 * @param img
	 * @param url
	 * @param size
	 * @param c
	 */
	public void showFitWidthImgAnsy(ImageView img, String url, int size,Context c) {
		img.setTag(url);
		MeeetApplication.portraitLodar.loadImage(url, getFitWidthImageCallback(img, size,c),
				2, 0);
	}

	public void showLargeImgAnsy(ImageView img, String url,PortraitImgCallback call) {
		img.setTag(url);
		MeeetApplication.portraitLodar.loadImage(url, call, 2, 0);
	}

	/**
	 * The placeholder for sizetype (SMALL, MIDDLE, LARGE) is shown when the bitmap is null; any
	 * other sizetype, or a result for a url the view no longer shows (its tag has changed), leaves
	 * the view as it was.
	 */
	private static PortraitImgCallback getImageCallback(final ImageView imageView,final int sizetype) {
		return new PortraitImgCallback() {
			public void loadedImage(String imageUrl, Bitmap bitmap) {
				// getTag() must be non-null here, which the show methods ensure by tagging the
				// view before loading.
				if (imageUrl.equals(imageView.getTag().toString())&& bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else if (imageUrl.equals(imageView.getTag().toString())) {
					switch (sizetype) {
					case SMALL:
						imageView.setImageBitmap(MainService.small_default);
						break;
					case MIDDLE:
						imageView.setImageBitmap(MainService.middle_default);
						break;
					case LARGE:
						imageView.setImageBitmap(MainService.large_default);
						break;
					default:
						break;
					}
				}
			}
		};
	}
	private static PortraitImgCallback getFitWidthImageCallback(final ImageView imageView,final int sizetype,final Context context) {
		return new PortraitImgCallback() {
			public void loadedImage(String imageUrl, Bitmap bitmap) {
				if (imageUrl.equals(imageView.getTag().toString())&& bitmap != null) {
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display display=wm.getDefaultDisplay();
					// The image fills the display width less 32 pixels and keeps its aspect ratio:
					// with a 720-pixel display, w is 688, and a 400x300 bitmap gives p = 0.75 and
					// a height of 516.
					int w = (display.getWidth()-32);
					int imgw=bitmap.getWidth();
					int imgh=bitmap.getHeight();
					float p=(float)imgh/imgw;
					LayoutParams lp = imageView.getLayoutParams();
					lp.height= (int) (w*p);
					lp.width=w;
					imageView.setLayoutParams(lp);
					imageView.setImageBitmap(bitmap);
				} else if (imageUrl.equals(imageView.getTag().toString())) {
					switch (sizetype) {
					case SMALL:
						imageView.setImageBitmap(MainService.small_default);
						break;
					case MIDDLE:
						imageView.setImageBitmap(MainService.middle_default);
						break;
					case LARGE:
						imageView.setImageBitmap(MainService.large_default);
						break;
					default:
						break;
					}
				}
			}
		};
	}

	/**
	 * Unlike the streaming path, this plays the downloaded local file with a blocking prepare() on
	 * the thread that delivers the callback.
	 */
	public static SoundCallback getSoundCallBack(final MediaPlayer player,
			final Context context, final int id, final int type) {
		return new SoundCallback() {
			@Override
			public void loadedSound(String url, String path, final View voiceView) {
				ProgressBar pro=(ProgressBar) voiceView.findViewById(R.id.voice_download);
				ImageView voiceState=(ImageView) voiceView.findViewById(R.id.voice_img);
				if(pro!=null){
					pro.setVisibility(View.GONE);
				}
				if(voiceState!=null){
					voiceState.setVisibility(View.VISIBLE);
				}
				// An empty path means no local file was obtained. The user gets a toast and the
				// view is tagged "stop". The background is blue unless id is already in the
				// played list for this type (1 for blogs, otherwise comments), in which case it is
				// grey.
				if (!MeeetUtil.isEmpty(path)) {
					Log.v("getSoundCallBack", path);
					try {
						// The player is reset first so setDataSource is called on an idle player
						// even if it was playing another clip.
						player.reset();
						player.setDataSource(path);
						player.prepare();
						player.start();
						player.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.reset();
								setView(context, voiceView);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(context, R.string.voice_not_found, Toast.LENGTH_SHORT).show();
					voiceView.setTag("stop");
					if(type==1){
						if(!MainService.voiceBlog_id.contains(id)){
							voiceState.setBackgroundResource(R.drawable.voice_img_bule);
						}else{
							voiceState.setBackgroundResource(R.drawable.voice_img_grey);
						}
					}else{
						if(!MainService.voiceComment_id.contains(id)){
							voiceState.setBackgroundResource(R.drawable.voice_img_bule);
						}else{
							voiceState.setBackgroundResource(R.drawable.voice_img_grey);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Marks a voice view as played by greying its image, box, icon and both texts; v must contain
	 * all five ids, as each lookup result is used without a null check.
	 */
	public static void setView(Context context,View v){
		ImageView voiceImg=(ImageView)v.findViewById(R.id.voice_img);
		ImageView voice_box=(ImageView)v.findViewById(R.id.voice_box);
		ImageView voice_ico=(ImageView)v.findViewById(R.id.voice_ico);
		TextView voice_time_txt=(TextView) v.findViewById(R.id.voice_time_txt);
		TextView seconds_txt=(TextView) v.findViewById(R.id.textView1);
		voiceImg.setBackgroundResource(R.drawable.voice_img_grey);
		voice_box.setBackgroundResource(R.drawable.voice_box_grey);
		voice_ico.setImageResource(R.drawable.voice_ico_grey);
		voice_time_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
		seconds_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
	}
	
	/**
	 * Same tag check as the image callbacks, but a missing bitmap shows the default icon through
	 * setImagebg.
	 */
	public static PortraitImgCallback getporcallback(final ImageView imageView) {
		return new PortraitImgCallback() {
			@Override
			public void loadedImage(String imageUrl, Bitmap bitmap) {
				if (imageUrl.equals(imageView.getTag().toString())) {
					setImagebg(imageView, bitmap);
				}
			}
		};
	}

	/**
	 * Identical to getporcallback, for the loader's second callback interface.
	 */
	public static PortraitImgCallback1 getporcallback1(final ImageView imageView) {
		return new PortraitImgCallback1() {
			@Override
			public void loadedImage1(String imageUrl, Bitmap bitmap) {
				if (imageUrl.equals(imageView.getTag().toString())) {
					setImagebg(imageView, bitmap);
				}
			}
		};
	}

	/**
	 * Returns null when the file cannot be opened or decoded; the bounds pass in setBitmapOption
	 * reads the file separately from this stream.
	 */
	public static Bitmap readBitmapAutoSize(String filePath, int outWidth,
			int outHeight) {
		FileInputStream fs = null;
		BufferedInputStream bs = null;
		try {
			fs = new FileInputStream(filePath);
			bs = new BufferedInputStream(fs);

			// 设置Options的inSampleSize
			BitmapFactory.Options options = setBitmapOption(filePath, outWidth,
					outHeight);

			// 创建可调整大小的位图
			return BitmapFactory.decodeStream(bs, null, options);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				bs.close();
				fs.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	private static BitmapFactory.Options setBitmapOption(String file,
			int width, int height) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opt);

		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;

		// 设置缩放比例
		opt.inDither = false;
		// RGB_565 uses two bytes per pixel instead of four, halving memory at the cost of alpha
		// and colour depth.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 1;

		if (outWidth != 0 && outHeight != 0 && width != 0 && height != 0) {
			// The sample size averages the width and height ratios using integer division: a
			// 1000x800 image for a 250x200 target gives (4 + 4) / 2 = 4, while an image smaller
			// than the target gives 0, which decodes at full size as 1 does.
			opt.inSampleSize = (outWidth / width + outHeight / height) / 2;
		}

		// Reset so the options returned perform a real decode instead of another bounds-only pass.
		opt.inJustDecodeBounds = false;

		return opt;
	}
}
