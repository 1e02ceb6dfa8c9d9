/*
 * Collects a nickname and an optional cropped photo, then opens RegisterActivity with them.
 * Tapping the photo opens a context menu. The camera path writes a shot into the images folder,
 * and the album path resolves the picked uri to a file path. Both then go through the system crop
 * request. The fields originalUri, pickPath and type carry state across these separate activity
 * results, so the crop result can decide which file to hand on. The page stays open behind
 * RegisterActivity until refresh is called with REFRESH_REG.
 */
package com.mt.android.mt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.FileUtils;
import com.mt.android.util.MediaUtils;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.io.File;

/**
 * First registration page: the nickname and an optional photo, taken with the camera or picked
 * from the album and then cropped, as the settings page does it. "Next" hands them to
 * RegisterActivity as "nickname", "imgurl" (the photo's file, or null) and "bitmap" (the cropped
 * photo, or null). MainService calls refresh(1) when registration has run, and this page closes.
 */
public class RegisterFirstActivity extends BaseActivity implements IMeeetActivity {

	/**
	 * The flag that refresh matches in param[0]; any other flag only reaches super.refresh.
	 */
	public static final int REFRESH_REG = 1;

	/**
	 * These request codes and the crop code 3 used in startPhotoZoom must stay distinct, because
	 * onActivityResult tells results apart by them.
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 10;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 11;
	private static final int REQUEST_CODE_CROP = 3;

	private EditText nicknameEt;
	private ImageView photoView;

	/** 相机写入的文件 */
	private Uri originalUri;
	/** 正在裁剪的图片路径 */
	private String pickPath;
	/** "cramer" or "img": where the image being cropped came from */
	private String type;
	/** 选定的头像文件 */
	private String imageStr;
	/** 裁剪后的头像 */
	private Bitmap photoBitmap;

	@Override
	public void init() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the page comes to the front, it records the register-first step as the current
		// user flow on applicaiton.
		applicaiton.setUserFlow(applicaiton.getRegister_first());
	}

	@Override
	public void refresh(Object... param) {
		// param[0] must be an Integer; an empty param array or another type throws before the
		// switch.
		int flag = (Integer) param[0];
		switch (flag) {
		case REFRESH_REG:
			// 注册已完成，关闭第一页
			MainService.allActivity.remove(this);
			this.finish();
			break;
		default:
			break;
		}
		// super.refresh runs for every flag, after this page has handled its own.
		super.refresh(param);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page's own layout goes inside leftrightmiddle, the container the base class
		// supplies, and fills it.
		middle_View = View.inflate(this, R.layout.register_first, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		TextUtil.setBold(firstTextView);

		Button returnButton = (Button) findViewById(R.id.new_register_return);
		returnButton.setOnTouchListener(MainService.BackButtonOnTouchListener);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterFirstActivity.this.finish();
			}
		});

		nicknameEt = (EditText) findViewById(R.id.nickname_et);

		photoView = (ImageView) findViewById(R.id.photo_upload);
		// registerForContextMenu must run before the click handler calls showContextMenu.
		registerForContextMenu(photoView);
		MainService.setViewSelEffect(this, photoView, 0);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showContextMenu leads to onCreateContextMenu below, which builds the two
				// choices.
				v.showContextMenu();
			}
		});

		RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.nextlayout);
		ImageView nextImg = (ImageView) findViewById(R.id.next_img);
		nextImg.setImageResource(R.drawable.register_next);
		TextView nextText = (TextView) findViewById(R.id.next_text);
		TextUtil.setBold(nextText);
		MainService.setViewSelEffect(this, nextLayout, R.drawable.press_bg);
		nextLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed before the check, so a name of spaces only is refused with a
				// toast and nothing is started.
				String name = nicknameEt.getText().toString().trim();
				if (MeeetUtil.isBlank(name)) {
					Toast.makeText(RegisterFirstActivity.this,
							R.string.input_nm_hint, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent it = new Intent(RegisterFirstActivity.this,
						RegisterActivity.class);
				it.putExtra("nickname", name);
				// imageStr and photoBitmap stay null until a crop returns a photo, so a user who
				// skips the photo still moves on with nulls.
				it.putExtra("imgurl", imageStr);
				it.putExtra("bitmap", photoBitmap);
				startActivity(it);
			}
		});
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.screens_photo_way);
		menu.add(0, v.getId(), 0, R.string.screens_camera);
		menu.add(0, v.getId(), 1, R.string.screens_album);
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean b = true;
		// Both items share the view's id, so their order (0 camera, 1 album) tells them apart.
		if (item.getOrder() == 0) {
			setIconFromCamera();
		} else if (item.getOrder() == 1) {
			setIconFromImage();
		} else {
			b = false;
		}
		// Returning false for any other item lets the menu event go on to normal processing.
		return b;
	}

	// 拍照获取图片
	public void setIconFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The name is meeet, then the current time as yyyyMMddHHmmss, then .jpg.
		String fileName = "meeet" + MeeetUtil.getFileName() + ".jpg";
		File camerFile = new File(FileUtils.getImagesPath(), fileName);
		// pickPath is set before the camera runs so that the crop result can report this file;
		// getImagesPath already ends with a separator, so plain joining is enough.
		pickPath = FileUtils.getImagesPath() + fileName;
		// The camera writes its full image to this uri rather than returning a thumbnail, and the
		// same uri is later handed to the crop request.
		originalUri = Uri.fromFile(camerFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
		startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
	}

	// 图库获取图片
	public void setIconFromImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The chooser lets the user pick which app answers the image request; a null title leaves
		// the system's default.
		Intent wrapperIntent = Intent.createChooser(intent, null);
		startActivityForResult(wrapperIntent, REQUEST_CODE_GETIMAGE_BYSDCARD);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				// A cancelled shot starts no crop and leaves any earlier photo in place.
				startPhotoZoom(originalUri, "cramer");
			}
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
			// A cancel or an empty result leaves the current photo and fields as they were.
			if (resultCode == Activity.RESULT_OK && null != data) {
				Uri thisUri = data.getData();
				String thePath = MeeetUtil.getAbsolutePathFromNoStandardUri(thisUri);
				if (MeeetUtil.isBlank(thePath)) {
					thePath = MeeetUtil.getAbsoluteImagePath(this, thisUri);
				}
				// A file whose format is known and is not an image is refused.
				if (!MeeetUtil.isBlank(thePath)
						&& !"photo".equals(MediaUtils.getContentType(FileUtils
								.getFileFormat(thePath)))) {
					Toast.makeText(this, R.string.screens_not_image,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// pickPath may still be blank here, because neither look-up found a file; the crop
				// step checks for that.
				pickPath = thePath;
				startPhotoZoom(thisUri, "img");
			}
		} else if (requestCode == REQUEST_CODE_CROP) {
			// The crop app returns the image in the "data" extra because cropIntent asks for
			// return-data; a cancel brings no extras.
			Bitmap photo = null;
			if (data != null && data.getExtras() != null) {
				photo = data.getExtras().getParcelable("data");
			}
			if (photo != null) {
				photoBitmap = photo;
				// Without a readable source file the cropped photo itself becomes the file.
				if (MeeetUtil.isBlank(pickPath)) {
					imageStr = FileUtils.compressAndSaveImage(null, photo);
				} else {
					// RegisterActivity then receives the uncropped source file as imgurl, while
					// the cropped bitmap goes separately as bitmap.
					imageStr = pickPath;
				}
				photoView.setImageBitmap(photo);
			} else if ("img".equals(type)) {
				// No crop answer for an album image reopens the album.
				setIconFromImage();
			}
		}
	}

	public void startPhotoZoom(Uri uri, String s) {
		// type is recorded before the crop starts, because the crop result alone cannot tell a
		// camera shot from an album pick.
		type = s;
		startActivityForResult(MeeetUtil.cropIntent(uri), REQUEST_CODE_CROP);
	}
}
