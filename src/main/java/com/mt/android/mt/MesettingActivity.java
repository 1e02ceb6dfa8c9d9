/*
 * Drives the user's settings screen: it fills name, status, phone and three push-notification
 * toggles from the application's current user, and wires rows to other activities, logoff, exit
 * and contact sync. Edits to name, status, icon and push flags each run a server call on a new
 * thread. That thread posts a Message to the single donehandler, which tells the operations apart
 * by the bundle's keys, updates the current user and the views, and saves the user. The shared
 * pgDialog is shown before each call and cancelled by the handler. Icon changes go from the camera
 * or gallery to a crop activity through onActivityResult request codes, and only then upload.
 */
package com.mt.android.mt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Selection;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.Exit;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.FileUtils;
import com.mt.android.util.MediaUtils;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.io.File;

/**
 * Uses applicaiton, middle_View and leftrightmiddle, which this class does not declare and so
 * inherits from BaseActivity; onCreate has to add the layout to leftrightmiddle before any view
 * lookup here can succeed.
 */
public class MesettingActivity extends BaseActivity implements
		IMeeetActivity {

	public static final int SYN_CONTACT_DONE = 1;

	/**
	 * Request codes told apart in onActivityResult: 10 is a gallery pick and 11 a camera shot; the
	 * crop step started in startPhotoZoom uses the literal 3.
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 10;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 11;

	// 修改个人信息接口数据对象
	private MeeetDataIF meeeData;
	// 修改个人信息的name
	private TextView nameTextView;
	// 修改个人信息的status
	private TextView statusTextView;
	/**
	 * Shows the current user's phone number; onStart rewrites it each time the activity comes back
	 * into view.
	 */
	private TextView phoTextView;
	// 同步通讯录
	private View synContactView;
	// 头像
	private ImageView iconView;
	/**
	 * One progress dialog shared by every background save; each message that reaches donehandler
	 * cancels it, whichever operation sent it.
	 */
	public ProgressDialog pgDialog;
	private RelativeLayout feedback_layout;
	private RelativeLayout meset_password;
	private MainService serviceBinder;

	private ImageView new_friend;
	private ImageView new_reply;
	private ImageView new_blog;
	/**
	 * Six or more '0'/'1' characters rebuilt from the user's push value in onStart; index 0 drives
	 * the blog toggle, index 1 the reply toggle and index 2 the friend toggle.
	 */
	private String pushState = "";
	/**
	 * Decimal value of pushState after the latest toggle, computed on the UI thread, read by the
	 * worker thread for the server call, and written into the current user by donehandler on
	 * success.
	 */
	int tempPush;

	@Override
	public void init() {

	}


	@Override
	public void refresh(Object... param) {
		// Expects at least one argument whose first element is an Integer; an empty array or
		// another type throws here, before the base refresh runs.
		int flag = (Integer) param[0];
		super.refresh(param);
	}

	/**
	 * 当activity从暂停转入运行状态时
	 */
	protected void onResume() {
		super.onResume();
		applicaiton.setUserFlow(applicaiton.getPerson_setting());
	}

	public void onDestroy() {
		Log.v("Messetting onDestroy", "Messetting onDestroy");
		super.onDestroy();
	};

	protected void onStart() {
		super.onStart();
		Log.v("Messetting onStart", "Messetting onStart");
		// 推送状态
		int push = applicaiton.getNowuser().getPush();
		// Example: push 5 gives "101", which the padding below turns into "000101"; push 40 gives
		// "101000", which already has six digits and is left alone.
		pushState = Integer.toBinaryString(push);

		// Left-padding values 4 to 63 to six characters ties each position to one bit: index 0 is
		// 32, index 1 is 16 and index 2 is 8.
		if (pushState.length() == 3) {
			pushState = "000" + pushState;
		} else if (pushState.length() == 4) {
			pushState = "00" + pushState;
		} else if (pushState.length() == 5) {
			pushState = "0" + pushState;
		}
		// One or two digits mean push was 0 to 3. All are shown and treated as all six flags on,
		// "111111", which is 63.
		if (pushState.length() < 3) {
			pushState = "111111";
		}
		// setImg reads indexes 0 to 2, so pushState must be at least three long; after the steps
		// above it has six or more characters.
		setImg(new_blog, 0);
		setImg(new_reply, 1);
		setImg(new_friend, 2);

		// findViewById returns null when the layout lacks an id, so each field is checked before
		// the current user's value is shown.
		if (statusTextView != null) {
			statusTextView.setText(applicaiton.getNowuser().getSta());
		}
		if (nameTextView != null) {
			nameTextView.setText(applicaiton.getNowuser().getNam());
		}
		if (phoTextView != null) {
			phoTextView
					.setText(String.valueOf(applicaiton.getNowuser().getPho()));
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
		if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {

		} else if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {

		}
	}

	/**
	 * 进入sleep状态前，activity调用的方法
	 */
	public void onSaveInstanceState(Bundle outState) {
		Log.v("onSaveInstanceState", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	// 创建
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("MesettingActivity Create", "MesettingActivity");
		init();
		// The page layout is added to the inherited leftrightmiddle container first, because every
		// findViewById below searches it.
		middle_View = View.inflate(this, R.layout.new_me_setting, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pgDialog = new ProgressDialog(this);
		// The dialog can't be dismissed by back or an outside touch, so input is blocked while a
		// save runs; only donehandler closes it.
		pgDialog.setCancelable(false);
		pgDialog.setCanceledOnTouchOutside(false);
		// 接口数据对象
		meeeData = new MeeetDataIF();
		RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.nextlayout);
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		TextUtil.setBold(firstTextView);
		TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);
		// The shared header's next button is hidden and its two texts are set for this page.
		nextLayout.setVisibility(View.GONE);
		firstTextView.setText(R.string.setting);
		secondTextView.setText(R.string.setting_title2);

		// initBtn finds and wires every other row and the three toggle icons; it has to run after
		// the layout is in place.
		initBtn();
		meset_password = (RelativeLayout) findViewById(R.id.meset_password);
		MainService.setViewSelEffect(this, meset_password, 0);
		meset_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MesettingActivity.this,
						ChangePasswordActivity.class);
				startActivity(intent);
			}
		});
		feedback_layout = (RelativeLayout) findViewById(R.id.meset_feedback);
		MainService.setViewSelEffect(this, feedback_layout, 0);
		feedback_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MesettingActivity.this,
						FeedBackActivity.class);
				startActivity(intent);

			}
		});
	}

	private void initBtn() {
		TextView set_name_tv = (TextView) findViewById(R.id.set_name_tv);
		TextView set_statu_tv = (TextView) findViewById(R.id.set_statu_tv);
		TextView set_phone_tv = (TextView) findViewById(R.id.set_phone_tv);
		TextView set_newfriend_tv = (TextView) findViewById(R.id.set_newfriend_tv);
		TextView set_newblog_tv = (TextView) findViewById(R.id.set_newblog_tv);
		TextView set_newreply_tv = (TextView) findViewById(R.id.set_newreply_tv);
		TextView set_feedback_tv = (TextView) findViewById(R.id.set_feedback_tv);
		TextView changepassword_tv = (TextView) findViewById(R.id.changepassword_tv);

		new_friend = (ImageView) findViewById(R.id.new_friend_push);
		new_blog = (ImageView) findViewById(R.id.new_blog_push);
		new_reply = (ImageView) findViewById(R.id.new_reply_push);

		// Blog toggle, index 0. Example: pushState "000101" becomes "100101", so tempPush is 32 +
		// 4 + 1 = 37 and that is sent to the server.
		new_blog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton
						.getSetting_newArticle_notify());
				// pushState is flipped here, before the server answers. Only the user's stored
				// push value and the icon wait for a successful reply in donehandler; a refusal
				// flips it back there.
				if (pushState.charAt(0) == '1') {
					pushState = replaceIndex(0, pushState, '0');
				} else {
					pushState = replaceIndex(0, pushState, '1');
				}
				tempPush = binaryToDecimal(pushState);
				pgDialog.setMessage("设置中....");
				pgDialog.setIndeterminate(true);
				pgDialog.show();
				// The server call runs off the UI thread; its result goes back as the marker key
				// "new_blog" plus the boolean "boo1", which donehandler pairs to update or roll
				// back index 0.
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							boolean blogPushSet = meeeData.setPushDate(
									applicaiton.getNowuser().getUid(), tempPush);

							Bundle bundle = new Bundle();
							bundle.putString("new_blog", "new_blog");
							bundle.putBoolean("boo1", blogPushSet);
							msg.setData(bundle);
						} catch (MeeetException e) {
							// A failed call is a refusal too: donehandler flips the state back.
							msg.getData().putString("new_blog", "new_blog");
							e.printStackTrace();
						}
						// Sent on success and on failure alike, so the handler always closes
						// pgDialog.
						donehandler.sendMessage(msg);
						super.run();
					};
				}.start();
			}
		});
		// Same flow as the blog toggle, on index 1 of pushState, with the keys "new_reply" and
		// "boo2".
		new_reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton
						.getSetting_newComment_notify());
				if (pushState.charAt(1) == '1') {
					pushState = replaceIndex(1, pushState, '0');
				} else {
					pushState = replaceIndex(1, pushState, '1');
				}
				tempPush = binaryToDecimal(pushState);
				pgDialog.setMessage("设置中....");
				pgDialog.setIndeterminate(true);
				pgDialog.show();
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							boolean replyPushSet = meeeData.setPushDate(
									applicaiton.getNowuser().getUid(), tempPush);

							Bundle bundle = new Bundle();
							bundle.putString("new_reply", "new_reply");
							bundle.putBoolean("boo2", replyPushSet);
							msg.setData(bundle);
						} catch (MeeetException e) {
							msg.getData().putString("new_reply", "new_reply");
							e.printStackTrace();
						}
						donehandler.sendMessage(msg);
						super.run();
					};
				}.start();

			}
		});
		// Same flow again, on index 2 of pushState, with the keys "new_friend" and "boo3".
		new_friend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton.getSetting_newFriend_notify());
				if (pushState.charAt(2) == '1') {
					pushState = replaceIndex(2, pushState, '0');
				} else {
					pushState = replaceIndex(2, pushState, '1');
				}
				tempPush = binaryToDecimal(pushState);
				pgDialog.setMessage("设置中....");
				pgDialog.setIndeterminate(true);
				pgDialog.show();
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							boolean friendPushSet = meeeData.setPushDate(
									applicaiton.getNowuser().getUid(), tempPush);

							Bundle bundle = new Bundle();
							bundle.putString("new_friend", "new_friend");
							bundle.putBoolean("boo3", friendPushSet);
							msg.setData(bundle);
						} catch (MeeetException e) {
							msg.getData().putString("new_friend", "new_friend");
							e.printStackTrace();
						}
						donehandler.sendMessage(msg);
						super.run();
					};
				}.start();

			}
		});
		// 返回按钮
		Button returnBt = (Button) findViewById(R.id.new_register_return);
		returnBt.setOnTouchListener(MainService.BackButtonOnTouchListener);
		returnBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Drops this activity from MainService.allActivity before finishing, the same
				// steps the back key takes in onKeyDown.
				MainService.allActivity.remove(MesettingActivity.this);
				finish();
			}
		});

		TextView aboutTextView = (TextView) findViewById(R.id.about_meeet);
		aboutTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MesettingActivity.this,AboutMeeetActivity.class);
				startActivity(intent);
			}
		});

		// 注销 按钮
		TextView logoffbtn = (TextView) findViewById(R.id.meset_logoff);
		TextUtil.setBold(logoffbtn);
		MainService.setViewSelEffect(this, logoffbtn, 0);
		logoffbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Logoff replaces the current user with a blank UserEntity whose uid is 0,
					// clears the stored password and both counters, and saves that user. It then
					// refreshes the Mt activity with NO_LOGIN and starts MtActivity.
					applicaiton.setUserFlow(applicaiton.getSetting_logout());
					IMeeetActivity mt = (IMeeetActivity) MainService
							.getActivityByName("Mt");

					UserEntity tmpuser = new UserEntity();
					tmpuser.setUid(0);
					applicaiton.setNowuser(tmpuser);
					MainService.nowpw = "";
					MainService.g_store_cnt = 0;
					MainService.g_newmsg_cnt = 0;

					MainService.saveuserInfo(MesettingActivity.this, tmpuser);
					mt.refresh(MtActivity.NO_LOGIN);
					Intent intent = new Intent(MesettingActivity.this,
							MtActivity.class);
					startActivity(intent);
				} catch (Exception e1) {
					Log.w("log off click", e1.getMessage());
				}
			}
		});

		// 同步通讯录 按钮
		TextView synContactView = (TextView) findViewById(R.id.meset_contact);
		MainService.setViewSelEffect(this, synContactView, 0);
		synContactView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the friend list with the extra "setting" set to "setting", then records
				// the current uid under "ishereregist".
				Intent intent = new Intent(MesettingActivity.this,
						AllFriendActivity.class);
				intent.putExtra("setting", "setting");
				startActivity(intent);
				SharedPreferences settings = getSharedPreferences(
						"ishereregist", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("ishereregist", applicaiton.getNowuser()
						.getUid());
				// commit writes the preference synchronously before the click handler returns.
				editor.commit();
			}
		});
		// 退出按钮
		TextView meset_exit = (TextView) findViewById(R.id.meset_exit);
		TextUtil.setBold(meset_exit);
		MainService.setViewSelEffect(this, meset_exit, 0);
		meset_exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton.getSetting_exit());
				// Exit is left wholly to Exit.btexit_service, with this activity as its argument.
				Exit.btexit_service(MesettingActivity.this);
			}
		});
		// These four rows are wired last; the status, name and phone ones also set the TextView
		// fields that onStart and donehandler fill.
		initIconBtn();
		initStatusBtn();
		initNameBtn();
		initPhoBtn();
	}

	/**
	 * Shows the open image when pushState has '1' at index and the closed image otherwise; index
	 * must be below pushState's length.
	 */
	private void setImg(ImageView view, int index) {
		if (pushState.charAt(index) == '1') {
			view.setImageResource(R.drawable.me_setting_open);
		} else {
			view.setImageResource(R.drawable.me_seting_close);
		}
	};

	/**
	 * 将二进制转换为十进制
	 * 
	 * @param binary
	 *            二进制字符串
	 * @return 十进制值
	 */
	public static int binaryToDecimal(String binary) {
		// Walks from the last character to the first, weighting each digit by 2 to the power of
		// its distance from the end. Example: "100101" gives 1 + 4 + 32 = 37. An empty string
		// gives 0.
		int i, result = 0;
		for (i = binary.length(); i > 0; i--)
			result += (int) (Integer.parseInt(binary.substring(i - 1, i)) * Math
					.pow(2, binary.length() - i));
		return result;
	}

	/**
	 * 对pushState进行位置的替换
	 * 
	 * @param index
	 *            索引
	 * @param source
	 *            字符串
	 * @param ch
	 *            字符
	 * @return
	 */
	public final static String replaceIndex(int index, String source, char ch) {
		// Returns a copy with one character swapped, for example replaceIndex(1, "000101", '1')
		// gives "010101". Index must be below the length; index == length - 1 gives an empty tail.
		return source.substring(0, index) + ch + source.substring(index + 1);
	}

	/**
	 * Back leaves the page the same way the return button does, and menu is consumed doing
	 * nothing; both return true, and other keys go to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			MainService.allActivity.remove(MesettingActivity.this);
			finish();
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	private void initIconBtn() {
		iconView = (ImageView) findViewById(R.id.meset_icon);
		// Skipped when the view or the current user is missing; then no context menu is registered
		// and the icon does nothing.
		if (iconView != null && applicaiton.getNowuser() != null) {
			String ico = applicaiton.getNowuser().getIco();
			if (!MeeetUtil.isEmpty(ico)) {
				// The "s" variant of the icon URL is shown here, and donehandler reloads that same
				// variant after an upload.
				ico = MeeetUtil.getUrlStrImgType(ico, "s");
				MeeetApplication.anseylodar.showportAnsy(iconView, ico);
			}
			// Registering gives the icon a long-press menu; the click listener below opens that
			// same menu on a plain tap.
			registerForContextMenu(iconView);
			MainService.setViewSelEffect(this, iconView, 0);
			iconView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("请选择获取照片方式");
		// Both items carry the view's id, so only their order values, 0 and 1, tell them apart in
		// onContextItemSelected.
		menu.add(0, v.getId(), 0, "拍照");
		menu.add(0, v.getId(), 1, "本地相册");
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// Order 0 starts the camera and order 1 the gallery; any other item is reported as not
		// handled.
		if (item.getOrder() == 0) {
			// 启动系统，拍照获取图片
			applicaiton.setUserFlow(applicaiton.getSetting_ico());
			setIconFromCamera();
		} else if (item.getOrder() == 1) {
			applicaiton.setUserFlow(applicaiton.getSetting_ico());
			// 启动相册
			setIconFromImage();
		} else {
			handled = false;
		}
		return handled;
	}

	// 拍照获取图片
	public void setIconFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String camerName = MeeetUtil.getFileName();
		String fileName = "meeet" + camerName + ".jpg";
		File camerFile = new File(FileUtils.getImagesPath(), fileName);
		// The path and Uri are kept in fields because the camera reports back later in
		// onActivityResult, which crops originalUri and uploads under imageStr.
		imageStr = FileUtils.getImagesPath() + fileName;
		Log.v("------------------------------------", imageStr);
		originalUri = Uri.fromFile(camerFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
		startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
	}

	// 图库获取图片
	public void setIconFromImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Wrapping in a chooser lets the user pick which app supplies the image; the pick returns
		// with request code 10.
		Intent wrapperIntent = Intent.createChooser(intent, null);
		startActivityForResult(wrapperIntent, REQUEST_CODE_GETIMAGE_BYSDCARD);

	}

	private void initStatusBtn() {
		statusTextView = (TextView) findViewById(R.id.meset_status_txt);
		// The whole status row opens the edit dialog, while statusTextView only shows the value.
		View statusBtn = findViewById(R.id.meset_iconstatus);
		if (statusBtn != null) {
			MainService.setViewSelEffect(this, statusBtn, 0);
			statusBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					statusBtnPress();
				}
			});
		}
	}

	private void statusBtnPress() {
		applicaiton.setUserFlow(applicaiton.getSetting_status());
		// 输入框
		EditText addEdt;
		// 标题
		TextView addTitleView;
		// 副标题
		TextView addSubTView;
		// 取消按钮
		TextView addCancelTView;
		final Dialog statusdialog = new Dialog(this);
		View addView = View.inflate(this, R.layout.new_dialog, null);
		addTitleView = (TextView) addView.findViewById(R.id.textTitle);
		if (addTitleView != null) {
			addTitleView.setText("修改状态");
		}
		TextUtil.setBold(addTitleView);
		addSubTView = (TextView) addView.findViewById(R.id.textSub);
		addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
		addEdt = (EditText) addView.findViewById(R.id.edtCreate);
		if (addEdt != null) {
			addEdt.setHint("请输入状态");
			// The edit box starts with the current status and the cursor placed after its last
			// character.
			addEdt.setText(applicaiton.getNowuser().getSta());
			Selection.setSelection(addEdt.getText(), addEdt.getText().toString()
					.length());
			// Posted rather than run at once, so it runs only after statusdialog.show() below has
			// attached the dialog window, which showSoftInput needs.
			addEdt.postDelayed(new Runnable() {
				public void run() {
					EditText addEdt = (EditText) statusdialog
							.findViewById(R.id.edtCreate);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(addEdt, 0);
				}
			}, 0);
		}
		// The window is transparent, so only the inflated layout's own background shows.
		statusdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		statusdialog.setContentView(addView);
		statusdialog.show();
		MainService.setViewSelEffect(this, addSubTView, 0);
		MainService.setViewSelEffect(this, addCancelTView, 0);
		// Unlike the name dialog, the status is neither trimmed nor checked, so an empty status is
		// sent too; pgDialog is shown here, before modifyStatus starts its thread.
		addSubTView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pgDialog.setMessage("正在修改状态....");
				pgDialog.setIndeterminate(true);
				pgDialog.show();

				EditText addEdt = (EditText) statusdialog
						.findViewById(R.id.edtCreate);
				String statusnewstr = addEdt.getText().toString();
				modifyStatus(statusnewstr);
				statusdialog.cancel();
				applicaiton.setUserFlow(applicaiton.getSetting_status_ok());
			}
		});
		// 取消页面点击
		addCancelTView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				statusdialog.cancel();
				applicaiton.setUserFlow(applicaiton.getSetting_status_cancel());
			}
		});
	}

	/**
	 * Sends the new status on a worker thread. The bundle always carries "sta", and carries "msg"
	 * only when the server reply isn't null or a RuntimeException is thrown. Any "msg" makes
	 * donehandler skip all updates, so only a null reply counts as success.
	 */
	private void modifyStatus(String statusString) {
		if (statusString != null) {
			new Thread() {
				public void run() {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sta", statusString);
					try {
						String resStr = meeeData.setUserStatus(applicaiton
								.getNowuser().getUid(), statusString);
						if (resStr != null) {
							bundle.putString("msg", resStr);
							msg.setData(bundle);
						}
					} catch (RuntimeException e) {
						bundle.putString("msg", e.toString());
					}
					msg.setData(bundle);
					donehandler.sendMessage(msg);
				};
			}.start();
		}
	}

	private void initNameBtn() {
		nameTextView = (TextView) findViewById(R.id.meset_name_txt);
		// The whole name row opens the edit dialog, while nameTextView only shows the value.
		View nameBtn = findViewById(R.id.meset_name);
		if (nameBtn != null) {
			MainService.setViewSelEffect(this, nameBtn, 0);
			nameBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nameBtnPress();
				}
			});
		}
	}

	private void nameBtnPress() {
		applicaiton.setUserFlow(applicaiton.getSetting_name());
		// 输入框
		EditText addEdt;
		// 标题
		TextView addTitleView;
		// 副标题
		TextView addSubTView;
		// 取消按钮
		TextView addCancelTView;
		final Dialog namedialog = new Dialog(this);
		View addView = View.inflate(this, R.layout.new_dialog, null);
		addTitleView = (TextView) addView.findViewById(R.id.textTitle);
		if (addTitleView != null) {
			addTitleView.setText("修改昵称");
		}
		TextUtil.setBold(addTitleView);
		addSubTView = (TextView) addView.findViewById(R.id.textSub);
		addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
		addEdt = (EditText) addView.findViewById(R.id.edtCreate);
		if (addEdt != null) {
			addEdt.setHint("请输入昵称");
			addEdt.setText(applicaiton.getNowuser().getNam());
			Selection.setSelection(addEdt.getText(), addEdt.getText().toString()
					.length());
			addEdt.postDelayed(new Runnable() {
				public void run() {
					EditText addEdt = (EditText) namedialog
							.findViewById(R.id.edtCreate);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(addEdt, 0);
				}
			}, 0);
		}
		namedialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		namedialog.setContentView(addView);
		namedialog.show();
		MainService.setViewSelEffect(this, addSubTView, 0);
		MainService.setViewSelEffect(this, addCancelTView, 0);
		addSubTView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText addEdt = (EditText) namedialog
						.findViewById(R.id.edtCreate);
				// The name is trimmed and must not be empty; when it is empty a toast is shown and
				// the dialog stays open for another try.
				String nameString = addEdt.getText().toString().trim();
				applicaiton.setUserFlow(applicaiton.getSetting_name_ok());
				if (!MeeetUtil.isEmpty(nameString)) {
					modifyName(nameString);
					namedialog.cancel();
				} else {
					Toast.makeText(MesettingActivity.this,
							R.string.nickname_no_empty, Toast.LENGTH_SHORT).show();
				}

			}
		});
		// 取消页面点击
		addCancelTView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				namedialog.cancel();

				applicaiton.setUserFlow(applicaiton.getSetting_name_cancel());
			}
		});
	}

	/**
	 * Same protocol as modifyStatus with the key "nam", except that this method shows pgDialog
	 * itself before starting the thread.
	 */
	private void modifyName(String nameString) {
		pgDialog.setMessage("正在修改昵称....");
		pgDialog.setIndeterminate(true);
		pgDialog.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("nam", nameString);
				try {
					String resStr = meeeData.setUserName(applicaiton
							.getNowuser().getUid(), nameString);
					if (resStr != null) {
						bundle.putString("msg", resStr);
					}
				} catch (RuntimeException e) {
					bundle.putString("msg", e.toString());
				}
				msg.setData(bundle);
				donehandler.sendMessage(msg);
			};
		}.start();
	}

	private void initPhoBtn() {
		phoTextView = (TextView) findViewById(R.id.meset_phone_txt);
		View meset_phone = findViewById(R.id.meset_phone);
		// Phone changes happen in ModifyPhoneActivity; phoTextView picks up the new number in
		// onStart when this page returns.
		MainService.setViewSelEffect(this, meset_phone, 0);
		meset_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MesettingActivity.this,
						ModifyPhoneActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Camera output Uri, set by setIconFromCamera and read when the camera returns.
	 */
	private Uri originalUri;
	/**
	 * Path of the captured or picked image; goSetIcon passes it as the "ico" value and as the name
	 * for the compressed file.
	 */
	private String imageStr;
	/**
	 * Source of the image being cropped, either "cramer" or "img", read when the crop returns.
	 */
	private String photoSource;
	/**
	 * Cropped bitmap handed to the compressor in goSetIcon.
	 */
	private Bitmap croppedIcon;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
			super.onActivityResult(requestCode, resultCode, data);
			// A camera that did not answer RESULT_OK wrote no photo, so nothing is cropped.
			if (resultCode != Activity.RESULT_OK)
				return;
			// The camera wrote its file to originalUri, so that Uri goes to the crop step marked
			// "cramer".
			startPhotoZoom(originalUri, "cramer");
			MeeetUtil.getScaleBitmap(this, imageStr);
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
			// A gallery pick goes to the crop step marked "img"; at the same time its file path is
			// resolved into imageStr for the upload.
			if (resultCode == Activity.RESULT_OK && null != data) {// 如果有返回值，说明图库中选择了图片
				Uri thisUri = data.getData();
				startPhotoZoom(thisUri, "img");
				String thePath = MeeetUtil
						.getAbsolutePathFromNoStandardUri(thisUri);
				// 如果isBlank==true 说明取不到图片路径
				boolean isBlank = MeeetUtil.isBlank(thePath);
				// The non-standard Uri form is tried first; when it yields a blank path, the path
				// is looked up from the Uri through this context instead.
				if (!isBlank) {
					imageStr = thePath;
				} else {
					imageStr = MeeetUtil.getAbsoluteImagePath(this, thisUri);
				}
				// The file extension decides the check; anything not classed "photo" gets a toast,
				// though the crop has already been started above.
				if ("photo".equals(MediaUtils.getContentType(FileUtils
						.getFileFormat(imageStr)))) {
				} else {
					Toast.makeText(this, "请选择图片文件！", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == 3) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					goSetIcon(imageStr, photo);
				}
			} else {
				if (photoSource.equals("img")) {
					setIconFromImage();
				}
			}

		}
	}

	/**
	 * Finds a MediaStore image by display name and takes the first match's _ID as the thumbnail
	 * id; kind is passed straight to getThumbnail. Returns null when nothing matches.
	 */
	protected Bitmap loadImgThumbnail(String imgName, int kind) {
		Bitmap bitmap = null;
		String[] proj = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DISPLAY_NAME };
		Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				proj, MediaStore.Images.Media.DISPLAY_NAME + "=?",
				new String[] { String.valueOf(imgName) }, null);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			ContentResolver crThumb = getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 1 decodes the thumbnail at its stored size, with no further
			// downscaling.
			options.inSampleSize = 1;
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(crThumb,
					cursor.getInt(0), kind, options);
		}
		return bitmap;
	}

	/**
	 * Sorts external images by _ID descending and returns the DATA path of the first row, the
	 * highest id; returns null when there are no images.
	 */
	protected String getLatestImage() {
		String latestImage = null;
		String[] items = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				items, null, null, MediaStore.Images.Media._ID + " desc");
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The loop body runs once and breaks, so only that first row is read.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToFirst()) {
				latestImage = cursor.getString(1);
				break;
			}
		}
		return latestImage;
	}

	/**
	 * Shows pgDialog, then on a worker thread compresses the cropped bitmap to a file and uploads
	 * it. The bundle always carries "ico"; "msg" is added on a non-null reply or a
	 * RuntimeException, which makes donehandler skip the icon refresh.
	 */
	private void goSetIcon(String imagepath, Bitmap bitmap) {
		pgDialog.setMessage("正在上传头像....");
		pgDialog.setIndeterminate(true);
		pgDialog.show();
		new Thread() {
			public void run() {
				croppedIcon = bitmap;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("ico", imagepath);
				// FileUtils names the compressed file using imagepath; the upload sends only that
				// new file.
				String newPath = FileUtils.compressAndSaveImage(imagepath,
						croppedIcon);
				File[] files = { new File(newPath).getAbsoluteFile() };
				try {
					String resStr = meeeData.setUserIcon(applicaiton
							.getNowuser().getUid(), files);
					if (resStr != null) {
						bundle.putString("msg", resStr);
						msg.setData(bundle);
					}
				} catch (RuntimeException e) {
					bundle.putString("msg", e.toString());
				}
				// The compressed file is deleted after the upload whether or not the upload
				// worked.
				if (files != null) {
					for (File file : files) {
						if (file.exists()) {
							file.delete();
						}
					}
				}
				msg.setData(bundle);
				donehandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Runs on the UI thread for every worker message. It cancels pgDialog first, then acts on
	 * whichever keys are present: "nam", "sta", "ico", or a push marker with its boolean.
	 */
	private Handler donehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pgDialog.cancel();
			Bundle bundle = msg.getData();
			String reString = bundle.getString("msg");
			// Only messages without "msg" update anything; with "msg", the dialog closes and
			// nothing else changes.
			if (reString == null) {
				String nameString = bundle.getString("nam");
				if (nameString != null) {
					applicaiton.getNowuser().setNam(nameString);
					if (nameTextView != null) {
						nameTextView.setText(applicaiton.getNowuser().getNam());
					}
					Toast.makeText(MesettingActivity.this, "修改完成",
							Toast.LENGTH_SHORT).show();
				}
				String statusString = bundle.getString("sta");
				if (statusString != null) {
					applicaiton.getNowuser().setSta(statusString);
					if (statusTextView != null) {
						statusTextView.setText(applicaiton.getNowuser()
								.getSta());
					}
					Toast.makeText(MesettingActivity.this, "修改完成",
							Toast.LENGTH_SHORT).show();
				}
				String icoPath = bundle.getString("ico");
				// The current icon URL isn't changed here: both its "s" variant and the full URL
				// go to delImageFile, and the "s" one is then shown again.
				if (icoPath != null) {
					String ico = applicaiton.getNowuser().getIco();
					if (!MeeetUtil.isEmpty(ico)) {
						String sico = MeeetUtil.getUrlStrImgType(ico, "s");
						MeeetApplication.portraitLodar.delImageFile(sico, 1);
						MeeetApplication.portraitLodar.delImageFile(ico, 1);
						if (iconView != null) {
							MeeetApplication.anseylodar.showportAnsy(iconView,
									sico);
						}
						Toast.makeText(MesettingActivity.this, "修改完成",
								Toast.LENGTH_SHORT).show();
					}
				}

				// A missing boolean reads as false, so a push call that threw is rolled back just
				// like one the server refused.
				boolean blogPushSet = bundle.getBoolean("boo1");

				String blogMarker = bundle.getString("new_blog");
				if (blogMarker != null) {
					if (blogPushSet) {
						pgDialog.cancel();
						applicaiton.getNowuser().setPush(tempPush);
						setImg(new_blog, 0);
						Toast.makeText(MesettingActivity.this, "设置成功",
								Toast.LENGTH_SHORT).show();
					} else {
						pgDialog.cancel();
						// Rollback flips index 0 back. Example: "100101" becomes "000101" again,
						// while the stored push value keeps its old number.
						pushState = replaceIndex(0, pushState, pushState.charAt(0) == '1' ? '0' : '1');
						Toast.makeText(MesettingActivity.this, "设置失败",
								Toast.LENGTH_SHORT).show();
					}
				}

				String replyMarker = bundle.getString("new_reply");
				boolean replyPushSet = bundle.getBoolean("boo2");
				if (replyMarker != null) {
					if (replyPushSet) {
						pgDialog.cancel();
						applicaiton.getNowuser().setPush(tempPush);
						setImg(new_reply, 1);
						Toast.makeText(MesettingActivity.this, "设置成功",
								Toast.LENGTH_SHORT).show();
					} else {
						pgDialog.cancel();
						pushState = replaceIndex(1, pushState, pushState.charAt(1) == '1' ? '0' : '1');
						Toast.makeText(MesettingActivity.this, "设置失败",
								Toast.LENGTH_SHORT).show();
					}
				}

				String friendMarker = bundle.getString("new_friend");
				boolean friendPushSet = bundle.getBoolean("boo3");
				if (friendMarker != null) {
					if (friendPushSet) {
						pgDialog.cancel();
						applicaiton.getNowuser().setPush(tempPush);
						setImg(new_friend, 2);
						Toast.makeText(MesettingActivity.this, "设置成功",
								Toast.LENGTH_SHORT).show();
					} else {
						pgDialog.cancel();
						pushState = replaceIndex(2, pushState, pushState.charAt(2) == '1' ? '0' : '1');
						Toast.makeText(MesettingActivity.this, "设置失败",
								Toast.LENGTH_SHORT).show();
					}
				}

				// This runs for every message without "msg", push failures included: Mt and
				// MeDetail are refreshed when registered, and the current user is saved.
				IMeeetActivity mt = (IMeeetActivity) MainService
						.getActivityByName("Mt");
				if (mt != null) {
					mt.refresh(MtActivity.MESETTING_MODIFY);
				}
				IMeeetActivity meDetail = (IMeeetActivity) MainService
						.getActivityByName("MeDetail");
				if (meDetail != null) {
					meDetail.refresh(MeDetailActivity.MESETTING_MODIFY);
				}
				MainService.saveuserInfo(MesettingActivity.this, applicaiton.getNowuser());
			}
		}
	};

	/**
	 * Keeps the MainService instance from its MeeetBinder while connected and sets it to null on
	 * disconnect.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// 处理连接上MainService之后的动作
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// 获取service实例
			serviceBinder = ((MainService.MeeetBinder) service).getService();
			Log.v("onServiceConnected ", "onServiceConnected ");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBinder = null;
			Log.v("onServiceDisconnected ", "onServiceDisconnected ");
		}
	};

	/**
	 * Starts the crop built by MeeetUtil.cropIntent for the given image.
	 */
	public void startPhotoZoom(Uri uri, String source) {
		Intent intent = MeeetUtil.cropIntent(uri);
		// photoSource says where the cropped image came from ("cramer" or "img") so the crop result
		// can decide whether to reopen the gallery.
		photoSource = source;
		// Request code 3 is the crop branch in onActivityResult.
		startActivityForResult(intent, 3);
	}
}
