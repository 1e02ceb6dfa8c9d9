/*
 * Composes and sends a post. The middle pane takes text, face tokens and images from the album or
 * the camera, the left pane toggles circles and the right pane toggles single friends. Every
 * toggle calls updateSendButtons, which asks noReceivers (getGids plus selFriends) whether anyone
 * is chosen and styles both send buttons alike. sendBlog takes a snapshot of the text, gids,
 * friend uids, tid and image paths on the main thread. A worker thread then compresses each image,
 * calls addBlog, deletes the compressed copies and reports through sendHandler. The three init
 * methods must run before updateSendButtons, because it uses the buttons they look up.
 */
package com.mt.android.mt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.Face;
import com.mt.android.util.FileUtils;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.CreateLeftAdapter;
import com.mt.android.widget.GroupBaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 写微圈. Extras (all optional): "name" String and "fid" int write to one friend (FriendDetailActivity,
 * FindGBuyWapActivity), "tid" String shares a group-buy deal (FindGBuyWapActivity). The left pane
 * picks circles (CreateLeftAdapter), the right pane picks single friends. On success the result is
 * RESULT_OK and MtActivity's newest list is refreshed.
 */
public class BlogCreateActivity extends BaseActivity implements IMeeetActivity {

	/**
	 * Request codes that onActivityResult checks to tell an album pick from a camera shot.
	 */
	private static final int REQUEST_ALBUM = 1;
	private static final int REQUEST_CAMERA = 2;

	private MeeetDataIF meeetData;
	private EditText infoEdit;
	private LinearLayout imageLayout;
	private GridView faceGrid;
	private Button leftSend;
	private Button rightSend;
	private CreateLeftAdapter leftAdapter;
	private ListView leftList;
	private ProgressDialog pd;

	/**
	 * 0 when the extra is absent, which the commit button and the checks below read as "no single
	 * recipient".
	 */
	private int fid;
	/**
	 * Passed to addBlog as its tid field; sendBlog sends an empty string when it is null.
	 */
	private String tid;
	/**
	 * The file the camera app is told to write. It is kept so onActivityResult can test whether
	 * the picture arrived.
	 */
	private String cameraPath;
	/** Paths of the picked images, in the order of the thumbnails. */
	private ArrayList<String> imgPaths = new ArrayList<String>();
	/** Uids of the friends picked in the right pane, and of the "fid" friend. */
	private LinkedHashSet<Integer> selFriends = new LinkedHashSet<Integer>();
	/**
	 * One row map per member of group 1: "fri" holds the entity, and the other two keys feed the
	 * name text and the selection drawable of the SimpleAdapter.
	 */
	private ArrayList<HashMap<String, Object>> rightData = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter rightAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each user action records its own step through setUserFlow; this one marks the opening of
		// the screen.
		applicaiton.setUserFlow(applicaiton.getMain_createBlog());
		meeetData = new MeeetDataIF();

		middle_View = View.inflate(this, R.layout.new_activity_blog_create, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		RelativeLayout leftright_left = (RelativeLayout) leftrightview
				.findViewById(R.id.leftright_l);
		RelativeLayout leftright_right = (RelativeLayout) leftrightview
				.findViewById(R.id.leftright_r);
		// Only on a screen of exactly 720 by 1280 pixels do both side panes get a fixed width of
		// 598; otherwise the layout's widths stay.
		if (screenHeight == 1280 && screenWidth == 720) {
			leftright_left.getLayoutParams().width = 598;
			leftright_right.getLayoutParams().width = 598;
		}
		// Both side panes inflate the same createleftlist layout, so initLeft and initRight find
		// the same ids, one inside left_View and one inside right_View.
		left_View = View.inflate(this, R.layout.createleftlist, null);
		leftright_left.addView(left_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		right_View = View.inflate(this, R.layout.createleftlist, null);
		leftright_right.addView(right_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		Intent intent = getIntent();
		String fname = intent.getStringExtra("name");
		fid = intent.getIntExtra("fid", 0);
		tid = intent.getStringExtra("tid");
		if (fid > 0) {
			// Putting fid into selFriends makes that friend a receiver from the start. noReceivers
			// is then false, and initRight marks the friend as selected if they are in group 1.
			selFriends.add(fid);
			TextView toText = (TextView) findViewById(R.id.create_cycle_txt);
			toText.setText(getResources().getString(R.string.blogcreate_to) + fname);
			toText.setVisibility(View.VISIBLE);
		}

		// updateSendButtons has to come last, because initLeft and initRight assign leftSend and
		// rightSend, which it uses.
		initMiddle();
		initLeft();
		initRight();
		updateSendButtons();
	}

	private void initMiddle() {
		infoEdit = (EditText) findViewById(R.id.create_blog_info_et);
		imageLayout = (LinearLayout) findViewById(R.id.create_image_layout);
		faceGrid = (GridView) findViewById(R.id.cb_face_gv);

		findViewById(R.id.create_return_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Writing to one friend sends at once; otherwise the circle pane opens first.
		findViewById(R.id.commit_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hasContent shows its own hint toast, so an empty post just returns here.
				if (!hasContent()) {
					return;
				}
				if (fid > 0) {
					sendBlog();
				} else {
					applicaiton.setUserFlow(applicaiton.getCreateBlog_left());
					showLeftList(true);
				}
			}
		});
		findViewById(R.id.album_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton.getCreateBlog_addImage());
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, null), REQUEST_ALBUM);
			}
		});
		findViewById(R.id.takephone_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton.getCreateBlog_camera());
				// With EXTRA_OUTPUT the camera writes the full picture to this path rather than
				// returning it in the result intent.
				cameraPath = FileUtils.getImagesPath() + "meeet" + MeeetUtil.getFileName() + ".jpg";
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
				startActivityForResult(intent, REQUEST_CAMERA);
			}
		});

		// The face grid inserts "[name]" at the cursor, shown as its image.
		final List<?> faceNames = Face.getFaceNames(this);
		// faceData follows the order of faceNames, so a grid position indexes faceNames directly
		// in the click listener below.
		HashMap<String, Integer> faces = Face.getfaces(this);
		ArrayList<HashMap<String, Object>> faceData = new ArrayList<HashMap<String, Object>>();
		for (Object name : faceNames) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("img", faces.get(name));
			faceData.add(map);
		}
		faceGrid.setAdapter(new SimpleAdapter(this, faceData, R.layout.face_iv,
				new String[] { "img" }, new int[] { R.id.imageview_iv }));
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String token = "[" + faceNames.get(position) + "]";
				// getSelectionStart gives -1 when the field has no cursor; clamping to 0 inserts
				// the token at the start in that case.
				int start = Math.max(infoEdit.getSelectionStart(), 0);
				infoEdit.getText().insert(start,
						TextUtil.formatImage(token, BlogCreateActivity.this));
			}
		});
		findViewById(R.id.keyboard_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button toggles the grid. A visible grid is hidden; otherwise the soft
				// keyboard is closed first, so the grid takes its place.
				if (faceGrid.getVisibility() == View.VISIBLE) {
					faceGrid.setVisibility(View.GONE);
				} else {
					applicaiton.setUserFlow(applicaiton.getCreateBlog_face());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(infoEdit.getWindowToken(), 0);
					faceGrid.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * The circle list is data = the group names of MainService.g_groupFriend in order (open channel,
	 * all, phone, net, circles, strangers), as CreateLeftAdapter reads it; map holds each name's
	 * selected flag.
	 */
	private void initLeft() {
		TextView first = (TextView) left_View.findViewById(R.id.left_first_title);
		TextUtil.setBold(first);
		first.setText(R.string.blogcreate_left_title);
		((TextView) left_View.findViewById(R.id.left_second_title))
				.setText(R.string.blogcreate_left_subtitle);
		leftSend = (Button) left_View.findViewById(R.id.createleft_send);
		leftSend.setOnTouchListener(MainService.SelColorOnTouchListener);
		leftSend.setOnClickListener(sendClickListener);

		leftList = (ListView) left_View.findViewById(R.id.createleft_list);
		View foot = View.inflate(this, R.layout.createleft_listfoot, null);
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton.getCreateBlog_right());
				showRightList(true);
			}
		});
		// isSelectable false keeps the footer out of item clicks; only its own listener runs, and
		// it opens the right pane.
		leftList.addFooterView(foot, null, false);

		ArrayList<String> data = new ArrayList<String>();
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		for (FriendGroupEntity group : MainService.g_groupFriend) {
			// A null name is stored as "" so it can still be a list entry and a map key. Groups
			// with equal names share one selected flag.
			String name = group.getGna() != null ? group.getGna() : "";
			data.add(name);
			map.put(name, false);
		}
		// CreateLeftAdapter needs the five fixed groups.
		if (data.size() >= 5) {
			// With fewer groups leftAdapter stays null, and getGids then returns "", so only
			// single friends can be receivers.
			leftAdapter = new CreateLeftAdapter(this, data, map);
			leftList.setAdapter(leftAdapter);
		}
		leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions count header views, so these are subtracted before asking the
				// adapter for section and row. A null path or row -1 names no group and is
				// ignored.
				GroupBaseAdapter.IndexPath path = leftAdapter.getIndexPath(position
						- leftList.getHeaderViewsCount());
				if (path == null || path.getRow() == -1) {
					return;
				}
				String name = (String) leftAdapter.getRowItem(path.getRow(), path.getSection());
				Boolean sel = leftAdapter.getMap().get(name);
				// A name with no entry reads as null and counts as unselected, so the first tap
				// sets it to true.
				leftAdapter.getMap().put(name, !Boolean.TRUE.equals(sel));
				leftAdapter.notifyDataSetChanged();
				updateSendButtons();
			}
		});
	}

	/**
	 * The right pane lists the members of "all friends" (gid 1); tapping an unregistered one offers
	 * an invite instead.
	 */
	private void initRight() {
		TextView first = (TextView) right_View.findViewById(R.id.left_first_title);
		TextUtil.setBold(first);
		first.setText(R.string.blogcreate_right_title);
		((TextView) right_View.findViewById(R.id.left_second_title))
				.setText(R.string.blogcreate_right_subtitle);
		rightSend = (Button) right_View.findViewById(R.id.createleft_send);
		rightSend.setOnTouchListener(MainService.SelColorOnTouchListener);
		rightSend.setOnClickListener(sendClickListener);

		for (FriendGroupEntity group : MainService.g_groupFriend) {
			// Only members of group 1 are listed. A friend already in selFriends, such as the fid
			// friend, starts with the select_ok drawable.
			if (group.getGid() == 1 && group.getFri() != null) {
				for (FriendEntity fri : group.getFri()) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("fri", fri);
					map.put("c_rightitem_name", fri.getFna());
					map.put("c_rightitem_sel", selFriends.contains(fri.getUid())
							? R.drawable.select_ok : R.drawable.select_no);
					rightData.add(map);
				}
			}
		}
		rightAdapter = new SimpleAdapter(this, rightData, R.layout.createright_cellitem,
				new String[] { "c_rightitem_name", "c_rightitem_sel" },
				new int[] { R.id.c_rightitem_name, R.id.c_rightitem_sel });
		ListView rightList = (ListView) right_View.findViewById(R.id.createleft_list);
		rightList.setAdapter(rightAdapter);
		rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header is added to this list, so position maps straight to the row map in
				// rightData.
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter()
						.getItem(position);
				FriendEntity fri = (FriendEntity) map.get("fri");
				// Any isreg value other than 1 takes the invite path and leaves the selection as
				// it was.
				if (fri.getIsreg() != 1) {
					applicaiton.setUserFlow(applicaiton.getCreateBlog_right_noreg());
					inviteFriend(fri);
					return;
				}
				// selFriends is a LinkedHashSet, so sendBlog joins the uids in the order they were
				// picked. A friend picked, dropped and picked again moves to the end.
				if (selFriends.contains(fri.getUid())) {
					selFriends.remove(fri.getUid());
					// The row map is changed in place, and notifyDataSetChanged below redraws the
					// icon from it.
					map.put("c_rightitem_sel", R.drawable.select_no);
				} else {
					selFriends.add(fri.getUid());
					map.put("c_rightitem_sel", R.drawable.select_ok);
				}
				rightAdapter.notifyDataSetChanged();
				updateSendButtons();
			}
		});
	}

	/** An unregistered friend cannot get the post: offer an SMS invite, as MtActivity does. */
	private void inviteFriend(final FriendEntity fri) {
		String content = getResources().getString(R.string.user_no_reg_hint);
		// Every "0" in the hint text is replaced by the friend's name.
		new AlertDialog.Builder(this).setTitle(R.string.hint_str)
				.setMessage(content.replace("0", fri.getFna()))
				.setPositiveButton(R.string.invite_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Without a phone number the positive button only closes the dialog.
						if (!MeeetUtil.isEmpty(fri.getPho())) {
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
									+ fri.getPho()));
							intent.putExtra("sms_body", applicaiton.getInviteSms());
							startActivity(intent);
						}
					}
				}).setNegativeButton(R.string.later_oper, null).show();
	}

	/**
	 * Used by the send buttons of both side panes. Unlike commit_bt, it requires at least one
	 * circle or friend before sending.
	 */
	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!hasContent()) {
				return;
			}
			if (noReceivers()) {
				Toast.makeText(BlogCreateActivity.this, R.string.blogcreate_choose_hint,
						Toast.LENGTH_SHORT).show();
				return;
			}
			sendBlog();
		}
	};

	private void updateSendButtons() {
		// Both buttons always share one state, taken from circles and friends together.
		int res = noReceivers() ? R.drawable.now_no_select
				: R.drawable.left_ok;
		leftSend.setBackgroundResource(res);
		rightSend.setBackgroundResource(res);
	}

	private boolean noReceivers() {
		return getGids().length() == 0 && selFriends.size() == 0;
	}

	/** The comma list of the chosen circles' gids (0 = open channel), "" when none. */
	private String getGids() {
		// Reads the flags by group name in the order of g_groupFriend. For example, with groups of
		// gid 0, 1, 2, 3, 4 where 0 and 3 are flagged, the result is "0,3".
		String gids = "";
		if (leftAdapter == null) {
			return gids;
		}
		Map<String, Boolean> map = leftAdapter.getMap();
		for (FriendGroupEntity group : MainService.g_groupFriend) {
			int gid = group.getGid();
			// Groups 1 (all friends) and 4 (strangers) are not in the list.
			if (gid == 1 || gid == 4) {
				continue;
			}
			if (Boolean.TRUE.equals(map.get(group.getGna()))) {
				gids += (gids.length() > 0 ? "," : "") + gid;
			}
		}
		return gids;
	}

	private boolean hasContent() {
		// Text of only whitespace counts as empty; a post with images and no text passes.
		if (infoEdit.getText().toString().trim().length() == 0 && imgPaths.size() == 0) {
			Toast.makeText(this, R.string.blogcreate_empty_hint, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Created on the main thread while the activity is built, so the upload worker reaches the
	 * views through it.
	 */
	private Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pd != null) {
				pd.cancel();
			}
			// An empty bundle, left by an exception or a null result, reads ok as false and err as
			// null, so the generic failure text is shown.
			boolean ok = msg.getData().getBoolean("ok");
			if (ok) {
				Toast.makeText(BlogCreateActivity.this, R.string.blogcreate_success,
						Toast.LENGTH_SHORT).show();
				IMeeetActivity mt = (IMeeetActivity) MainService.getActivityByName("MtActivity");
				if (mt != null) {
					mt.refresh(MtActivity.NEW_BLOG_REFRESH);
				}
				setResult(RESULT_OK);
				finish();
			} else {
				String err = msg.getData().getString("err");
				if (MeeetUtil.isEmpty(err)) {
					err = getResources().getString(R.string.blogcreate_failure);
				}
				Toast.makeText(BlogCreateActivity.this, err, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void sendBlog() {
		// A missing user or uid 0 counts as not logged in, and nothing is sent.
		if (MeeetUtil.isEmpty(applicaiton.getNowuser()) || applicaiton.getNowuser().getUid() == 0) {
			Toast.makeText(this, R.string.please_login_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		applicaiton.setUserFlow(applicaiton.getCreateBlog_ok());
		final int uid = applicaiton.getNowuser().getUid();
		final String txt = infoEdit.getText().toString();
		final String gids = getGids();
		final String sendFuids = TextUtils.join(",", selFriends);
		final String sendTid = tid != null ? tid : "";
		// A copy, so thumbnails removed during the upload neither change what is sent nor disturb
		// the worker's loop.
		final ArrayList<String> paths = new ArrayList<String>(imgPaths);
		// The dialog is made once and reused. It cannot be cancelled by the user, so only
		// sendHandler closes it.
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setCancelable(false);
			pd.setIndeterminate(true);
		}
		pd.setMessage(getResources().getString(R.string.blogcreate_sending));
		pd.show();
		new Thread() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				ArrayList<File> files = new ArrayList<File>();
				try {
					for (String path : paths) {
						// An image that fails to compress (null path) is left out rather than
						// failing the whole post.
						String newPath = FileUtils.compressAndSaveImage(path, null);
						if (newPath != null) {
							files.add(new File(newPath).getAbsoluteFile());
						}
					}
					Map<String, Object> res = meeetData.addBlog(uid, txt, gids, sendFuids, sendTid,
							MeeetApplication.g_latitude, MeeetApplication.g_longitude,
							files.toArray(new File[files.size()]));
					// ok is true only when the map holds Boolean TRUE; a missing key or any other
					// value counts as failure.
					if (res != null) {
						bundle.putBoolean("ok", Boolean.TRUE.equals(res.get("ok")));
						bundle.putString("err", (String) res.get("err"));
					}
				} catch (MeeetException e) {
					Log.e("BlogCreateActivity addBlog", e.toString());
					e.printStackTrace();
				}
				// The compressed copies are only for the upload.
				for (File file : files) {
					file.delete();
				}
				// The message is sent after a MeeetException as well, so the progress dialog is
				// always closed by sendHandler.
				Message msg = new Message();
				msg.setData(bundle);
				sendHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or shot adds nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CAMERA) {
			// The camera writes to cameraPath itself and the result intent is not read, so the
			// file's existence shows that a picture was taken.
			if (cameraPath != null && new File(cameraPath).exists()) {
				addImage(cameraPath);
			}
		} else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// A path resolved from the uri is used where it is. When none can be resolved, the
			// stream is copied below.
			String path = MeeetUtil.getAbsolutePathFromNoStandardUri(uri);
			// A content uri is copied into the images folder, so the upload has a file.
			if (MeeetUtil.isBlank(path)) {
				path = FileUtils.getImagesPath() + "meeet" + MeeetUtil.getFileName() + ".jpg";
				try {
					InputStream in = getContentResolver().openInputStream(uri);
					OutputStream out = new FileOutputStream(path);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
				} catch (Exception e) {
					Log.e("BlogCreateActivity album", e.toString());
					e.printStackTrace();
					// When the copy fails no image is added.
					return;
				}
			}
			addImage(path);
		}
	}

	/** Adds a thumbnail of the image at path; tapping it removes the image again. */
	private void addImage(final String path) {
		// A file that decodeSampled cannot read gives null and is not added, so imgPaths only
		// holds paths that produced a thumbnail.
		Bitmap thumb = FileUtils.decodeSampled(path, 160);
		if (thumb == null) {
			return;
		}
		final View item = LayoutInflater.from(this).inflate(R.layout.new_add_img_layout,
				imageLayout, false);
		((ImageView) item.findViewById(R.id.create_img_iv)).setImageBitmap(thumb);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageLayout.removeView(item);
				// remove(Object) drops the first equal entry, so an image added twice loses one
				// entry per tap.
				imgPaths.remove(path);
			}
		});
		imgPaths.add(path);
		imageLayout.addView(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open side pane before it leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && showing_View != BASE_SHOWING_MIDDLE
				&& showing_View != -1) {
			// Any open side pane, left or right, is closed through showLeftList(false).
			showLeftList(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
