/*
 * Shows one image of a list at a time, placing it through a Matrix that the fit step and touch
 * gestures both rewrite. showImage puts up the placeholder, then swaps in the loaded bitmap from
 * the async callback; bitmap stays null until then. onTouch snapshots the matrix when a gesture
 * starts and rebuilds it from that snapshot on every move. When the gesture ends it either changes
 * the index and reloads, or snaps the image back to fitScale. saveImage works only on the loaded
 * bitmap, never the placeholder.
 */
package com.mt.android.mt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.imaCache.PortraitLodar.PortraitImgCallback;
import com.mt.android.logic.MainService;
import com.mt.android.util.FileUtils;
import com.mt.android.util.MeeetUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Full-screen viewer of a post's images. It gets "imgs" (the full image URLs) and "index" (the
 * image to open; callers pass imgs.length when nothing matched, so it is clamped). The image is
 * fitted to the screen; one finger drags it, two fingers zoom it, and at the fitted size a
 * sideways swipe shows the previous or next image. The save button writes the shown image to the
 * phone as a JPEG file.
 */
public class MultiTouchImageActivity extends Activity implements
		View.OnTouchListener {

	/**
	 * Gesture state kept in mode between touch events: set on a down, read on move and up, cleared
	 * when fingers lift.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private MeeetApplication application;
	private String[] imgs;
	private int index;
	private ImageView imageView;
	private TextView countText;
	/** 当前显示的图片，加载完成前为null */
	private Bitmap bitmap;

	/**
	 * matrix is the live transform; savedMatrix is its copy from the gesture start, so each move
	 * applies the full offset or ratio once instead of adding up small steps.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger lands; the zoom ratio is newDist / oldDist, so 100 px
	 * growing to 150 px gives 1.5.
	 */
	private float oldDist = 1f;
	/** 适应屏幕时的缩放比例 */
	private float fitScale = 1f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multitouch);
		application = (MeeetApplication) getApplicationContext();

		imgs = getIntent().getStringArrayExtra("imgs");
		index = getIntent().getIntExtra("index", 0);
		// With 5 images, an index of 5 becomes 4.
		if (index >= imgs.length) {
			index = imgs.length - 1;
		}
		if (index < 0) {
			index = 0;
		}

		imageView = (ImageView) findViewById(R.id.large_image);
		imageView.setOnTouchListener(this);
		countText = (TextView) findViewById(R.id.image_count_hint);

		Button saveBt = (Button) findViewById(R.id.save_bt);
		saveBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveImage();
			}
		});

		showImage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		application.setUserFlow(application.getMainimage_large());
	}

	private void showImage() {
		// Cleared so that until the new image arrives, save refuses and gestures refit to the
		// placeholder.
		bitmap = null;
		countText.setText((index + 1) + "/" + imgs.length);
		setFitBitmap(MainService.large_default);
		MeeetApplication.anseylodar.showLargeImgAnsy(imageView, imgs[index],
				new PortraitImgCallback() {
					@Override
					public void loadedImage(String imageUrl, Bitmap loaded) {
						// A late answer for an image no longer shown is dropped.
						if (imageUrl.equals(imageView.getTag().toString())
								&& loaded != null) {
							bitmap = loaded;
							setFitBitmap(loaded);
						}
					}
				});
	}

	/**
	 * Shows b centred and scaled to fit the view (the screen while the view has no size yet).
	 */
	private void setFitBitmap(Bitmap b) {
		imageView.setImageBitmap(b);
		if (b == null) {
			return;
		}
		int vw = imageView.getWidth();
		int vh = imageView.getHeight();
		if (vw == 0 || vh == 0) {
			vw = getResources().getDisplayMetrics().widthPixels;
			vh = getResources().getDisplayMetrics().heightPixels;
		}
		// Example: a 1080x1920 view and a 540x1200 bitmap give min(2.0, 1.6) = 1.6, so the image
		// is 864 wide, offset (1080 - 864) / 2 = 108 in x and 0 in y.
		fitScale = Math.min((float) vw / b.getWidth(), (float) vh / b.getHeight());
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((vw - b.getWidth() * fitScale) / 2,
				(vh - b.getHeight() * fitScale) / 2);
		imageView.setImageMatrix(matrix);
	}

	/**
	 * Reads the x scale only, which is enough because the matrix gets only uniform scales and
	 * translations.
	 */
	private float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The mask strips the pointer index bits, so a second finger matches ACTION_POINTER_DOWN
		// whichever pointer it is.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Spacing of 10 px or less is ignored, keeping the ratio from dividing by a near-zero
			// distance.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// The 1.01 margin lets a scale a little off fitScale after float math still count as
			// fitted.
			if (mode == DRAG && getScale() <= fitScale * 1.01f) {
				// At the fitted size a sideways swipe of 50 dp or more changes the image;
				// anything shorter puts the image back in place.
				float dx = event.getX() - start.x;
				// Example: at density 2, minSwipe is 100 px, so dx = -120 shows the next image and
				// dx = 60 snaps back.
				float minSwipe = getResources().getDisplayMetrics().density * 50;
				if (dx <= -minSwipe && index < imgs.length - 1) {
					index++;
					showImage();
				} else if (dx >= minSwipe && index > 0) {
					index--;
					showImage();
				} else {
					setFitBitmap(bitmap != null ? bitmap : MainService.large_default);
				}
				mode = NONE;
				return true;
			}
			// A drag on a zoomed image keeps its new position, applied below.
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			// Zoomed out below the fitted size, the image goes back to fit.
			if (getScale() < fitScale) {
				setFitBitmap(bitmap != null ? bitmap : MainService.large_default);
				return true;
			}
			break;
		}
		// Applies the matrix changed by the cases above.
		imageView.setImageMatrix(matrix);
		return true;
	}

	/**
	 * Straight-line distance between the first two pointers, in pixels.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 保存到手机: the shown image as a JPEG in the images folder.
	 */
	private void saveImage() {
		application.setUserFlow(application.getMainimage_large_save());
		// Null until the real image loads, so the placeholder is never saved.
		if (bitmap == null) {
			Toast.makeText(this, R.string.screens_image_not_loaded,
					Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			File file = new File(FileUtils.getImagesPath(), "meeet"
					+ MeeetUtil.getFileName() + ".jpg");
			FileOutputStream fos = new FileOutputStream(file);
			// Quality 100 is the highest JPEG quality.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			Toast.makeText(this,
					getString(R.string.screens_image_saved, file.getAbsolutePath()),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e("MultiTouchImageActivity saveImage", e.toString());
			e.printStackTrace();
			Toast.makeText(this, R.string.screens_save_failure,
					Toast.LENGTH_SHORT).show();
		}
	}
}
