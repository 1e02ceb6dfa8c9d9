/*
 * Lists the user's friend circles and lets the user open, create and delete them. The list is
 * built from the shared cache MainService.g_groupFriend and keeps groups with gid 5 or more; when
 * that cache is null, run() first fetches the groups on a worker thread. Creation and deletion
 * each call MeeetDataIF on a new thread, update the shared cache and post a result to mHandler. On
 * the main thread, mHandler shows a toast, asks the activity named "Mt" to refresh and rebuilds
 * the list. The edit button switches taps between opening a circle and asking to delete it.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 圈子信息
 */
public class CircleInfoActivity extends BaseActivity implements
		IMeeetActivity, Runnable {
	private CircleListAdapter circleListAdapter;

	/**
	 * Set by delCircle to the gid of the group being deleted; the CREATE_CIRCLE branch of mHandler
	 * uses its own local gid instead.
	 */
	private int gid = 0;

	/**
	 * Message codes for mHandler: 1 carries a delete result in arg1, 4 carries a new gid in arg1,
	 * and any other code, such as the 0 sent by run(), only builds the list.
	 */
	private final int DELETE_CIRCLE = 1;
	/**
	 * True while the list is in delete mode; goEdit flips it on each press.
	 */
	private boolean editStatus = false;
	private final int CREATE_CIRCLE = 4;
	private int lastCreateGid = 0;

	/**
	 * The last group created by addCricle, null until a creation succeeds; the back button and
	 * onActivityResult return it as the "gf" extra.
	 */
	FriendGroupEntity fg;

	private ListView lVCircle;
	private View imgVEdit;

	private LayoutInflater layoutInflater;
	private RelativeLayout btnCreate;
	private View addView;
	private TextView addSubTView, addCancelTView, titleDailog;
	private EditText addEdt;

	private MeeetDataIF meeetDataIF;

	/**
	 * The filtered copy of the shared cache that backs the adapter; every rebuild clears it first
	 * so entries are not added twice.
	 */
	private List<FriendGroupEntity> listFriendGroup;
	

	// 返回值
	public static final int RETURN_CIRCLE = 3;
	/**
	 * Request code used when opening a circle's friends screen; onActivityResult reacts to it only
	 * with result code 2. RETURN_CIRCLE, 3, is the result code this screen sends back.
	 */
	public static final int ADD_FRIEND = 5;
	private Button imgVBack;

	View listfootView;
	ImageView img;
	TextView textView;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DELETE_CIRCLE:
				// arg1 is 1 when the server accepted the delete and 0 otherwise.
				if (msg.arg1 == 1) {
					Toast.makeText(CircleInfoActivity.this,
							R.string.delete_success, Toast.LENGTH_SHORT)
							.show();

					// Neither delCircle nor addCricle sets msg.obj, so the Mt activity receives
					// null along with BGLOGIN_GF_OK.
					IMeeetActivity mt = (IMeeetActivity) MainService
							.getActivityByName("Mt");
					mt.refresh(MtActivity.BGLOGIN_GF_OK, msg.obj);

					listFriendGroup.clear();
					// A delete can only start in edit mode, so the list is rebuilt in delete mode,
					// and delListener is put back because initListView installed the open-circle
					// listener.
					initListView(true);
					lVCircle.setOnItemClickListener(delListener);
				} else {
					Toast.makeText(CircleInfoActivity.this,
							R.string.delete_failue, Toast.LENGTH_SHORT).show();

				}
				break;
			case CREATE_CIRCLE:
				// A positive gid means the server created the group; zero or less counts as
				// failure.
				int gid = msg.arg1;
				if (gid > 0) {

					lastCreateGid = gid;
					Toast.makeText(CircleInfoActivity.this,
							R.string.circle_success_hint, Toast.LENGTH_SHORT)
							.show();

					IMeeetActivity mt = (IMeeetActivity) MainService
							.getActivityByName("Mt");
					mt.refresh(MtActivity.BGLOGIN_GF_OK, msg.obj);
					FriendGroupEntity groupEntity = (FriendGroupEntity) msg
							.getData().getSerializable("group");
					listFriendGroup.clear();
					// The list is rebuilt from the cache, which addCricle has already extended
					// with the new group.
					initListView(false);
					circleListAdapter.notifyDataSetChanged();

					// The new group opens straight away in its friends screen.
					if (groupEntity != null) {
						startFriendActivity(groupEntity);
					}
					
				} else {
					Toast.makeText(CircleInfoActivity.this,
							R.string.circle_error_hint, Toast.LENGTH_SHORT)
							.show();

				}
				break;
			default:
				// Reached by the 0 that run() sends after loading; listFriendGroup is still empty
				// then, so it needs no clear first.
				initListView(false);
				break;
			}
		}
	};

	protected void onResume() {
		super.onResume();
		// Records the circle-management step in the user flow each time the screen comes to the
		// front.
		applicaiton.setUserFlow(applicaiton.getPerson_my_circle());
	};

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		middle_View = View.inflate(this, R.layout.circle_show, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		imgVEdit = findViewById(R.id.nextlayout);
		MainService.setViewSelEffect(this, imgVEdit,
				R.drawable.press_bg);
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		firstTextView.setText(R.string.management_cycle);
		TextUtil.setBold(firstTextView);

		TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);
		secondTextView.setText(R.string.manage_cycle_title);
		img = (ImageView) findViewById(R.id.next_img);
		img.setImageResource(R.drawable.edit_img);
		textView = (TextView) findViewById(R.id.next_text);
		textView.setText(R.string.edit);
		TextUtil.setBold(textView);

		imgVBack = (Button) findViewById(R.id.new_register_return);
		imgVBack.setOnTouchListener(MainService.BackButtonOnTouchListener);

		meeetDataIF = new MeeetDataIF();
		listFriendGroup = new ArrayList<FriendGroupEntity>();

		lVCircle = (ListView) findViewById(R.id.list);
		// The footer is added before any adapter is set. Its prompt text is hidden here, and
		// goEdit hides the whole footer in edit mode.
		if (lVCircle != null) {
			listfootView = View.inflate(this, R.layout.circle_show_foot, null);
			TextView txtView = (TextView) listfootView
					.findViewById(R.id.prompt);
			txtView.setVisibility(View.GONE);

			if (listfootView != null) {
				lVCircle.addFooterView(listfootView);
			}
		}

		// With no cached groups, an empty cache is made here for run() to fill, and the list is
		// built only after run() posts message 0.
		if (MainService.g_groupFriend == null) {
			MainService.g_groupFriend = new ArrayList<FriendGroupEntity>();
			Thread statusT = new Thread(this);
			statusT.start();
		} else {
			initListView(false);
		}

		// The inflater must be set before addCricleTmp, which may run just below when the intent
		// asks for "create".
		layoutInflater = LayoutInflater.from(this);
		addCircle();
		goBack();
		goEdit();
		// When the screen is started with the boolean extra "create" set to true, the create
		// dialog opens at once.
		boolean create = getIntent().getBooleanExtra("create", false);
		if (create) {
			addCricleTmp();
		}
	}

	/**
	 * Adds only groups whose gid is 5 or more. The caller must clear listFriendGroup first. isDel
	 * reaches CircleListAdapter; callers pass true only in edit mode. The click listener set here
	 * replaces any delete listener.
	 */
	private void initListView(boolean isDel) {
		for (FriendGroupEntity group : MainService.g_groupFriend) {
			if (group.getGid() >= 5) {
				listFriendGroup.add(group);
			}
		}
		// Each call makes a new adapter rather than updating the old one.
		circleListAdapter = new CircleListAdapter(this, listFriendGroup, isDel);
		lVCircle.setAdapter(circleListAdapter);
		lVCircle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FriendGroupEntity groupEntity = (FriendGroupEntity) parent
						.getAdapter().getItem(position);
				startFriendActivity(groupEntity);
			}

		});
	}

	/**
	 * Shows the create dialog. A non-empty name starts addCricle on a worker thread and closes the
	 * dialog; an empty name keeps the dialog open and shows a hint toast.
	 */
	public void addCricleTmp() {
		applicaiton.setUserFlow(applicaiton.getCircle_create());
		final Dialog dialog = new Dialog(this);
		addView = layoutInflater.inflate(R.layout.new_dialog, null);
		addSubTView = (TextView) addView.findViewById(R.id.textSub);
		TextView subtitle = (TextView) addView.findViewById(R.id.dialog_title);
		subtitle.setVisibility(View.VISIBLE);
		MainService.setViewSelEffect(this, addSubTView, 0);
		addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
		MainService.setViewSelEffect(this, addCancelTView, 0);
		addEdt = (EditText) addView.findViewById(R.id.edtCreate);
		
		addEdt.setFocusable(true);
		addEdt.setFocusableInTouchMode(true);
		addEdt.requestFocus();
		// The keyboard for the dialog's edit box is requested half a second later, after the
		// dialog is shown; the timer then ends its thread.
		final Timer timer=new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				InputMethodManager inputManager=(InputMethodManager)addEdt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(addEdt, 0);
				timer.cancel();
			}
		}, 500);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(addView);
		dialog.show();

		addSubTView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm step is recorded even when the name turns out to be empty.
				applicaiton.setUserFlow(applicaiton.getCircle_create_ok());
				final String strEditText = addEdt.getText().toString();
				if (!MeeetUtil.isEmpty(strEditText)) {

					new Thread() {
						@Override
						public void run() {
							addCricle(strEditText);
						}
					}.start();
					dialog.cancel();
				} else {
					Toast.makeText(CircleInfoActivity.this,
							R.string.circle_empty_hint, Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		addCancelTView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				applicaiton.setUserFlow(applicaiton
						.getCircle_create_cancel());
			}
		});
	}

	/**
	 * 创建圈子
	 */
	public void addCricle(String strEditText) {
		// Runs on a worker thread because addFriendGroup is a server call; the result reaches
		// mHandler as CREATE_CIRCLE.
		int uid = applicaiton.getNowuser().getUid();
		Message msg = new Message();
		int gid = meeetDataIF.addFriendGroup(uid, strEditText);
		if(gid > 0){
			fg = new FriendGroupEntity();
			fg.setGid(gid);
			fg.setGna(strEditText);
			fg.setFri(new ArrayList<>());
			// The new group goes before the last entry of the shared cache: with seven entries it
			// is inserted at index 6, and the former last entry moves to index 7.
			MainService.g_groupFriend.add(MainService.g_groupFriend.size() - 1,
					fg);
		}
		
		// When creation fails, the bundle still holds fg, which is then the earlier created group
		// or null; the handler reads it only when gid is positive.
		Bundle bundle = new Bundle();
		bundle.putSerializable("group", fg);
		msg.setData(bundle);
				
		msg.what = CREATE_CIRCLE;
		msg.arg1 = gid;
		mHandler.sendMessage(msg);
	}

	public void goBack() {
		imgVBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result code is RETURN_CIRCLE, and the "gf" extra is the last group created
				// here, or null.
				Intent data = new Intent();
				data.putExtra("gf", fg);
				setResult(RETURN_CIRCLE, data);
				CircleInfoActivity.this.finish();
			}
		});
	}

	/**
	 * 创建圈子
	 */
	public void addCircle() {
		btnCreate = (RelativeLayout) findViewById(R.id.btnCreate);
		MainService.setViewSelEffect(this, btnCreate, 0);
		btnCreate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				addCricleTmp();
			}
		});
	}

	/**
	 * 编辑圈子
	 */

	List<CircleListAdapter.ViewHolder> jTables;

	public void goEdit() {
		imgVEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jTables = circleListAdapter.getListJtable();
				// In edit mode the press leaves it: the normal background, label and icon come
				// back, the list is rebuilt for opening circles and the footer shows again.
				if (editStatus) {
					applicaiton.setUserFlow(applicaiton.getCircle_edit());
					imgVEdit.setBackgroundResource(R.drawable.register_butbg);
					textView.setText(R.string.edit);
					img.setImageResource(R.drawable.edit_img);

					listFriendGroup.clear();
					initListView(false);

					// This is the same open-circle listener that initListView has just set.
					lVCircle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							FriendGroupEntity groupEntity = (FriendGroupEntity) parent
									.getAdapter().getItem(position);
							startFriendActivity(groupEntity);
						}

					});

					listfootView.setVisibility(View.VISIBLE);
					editStatus = false;
				} else {
					// Otherwise the press enters edit mode: the list is rebuilt with isDel true,
					// taps go to delListener and the footer is hidden.
					applicaiton.setUserFlow(applicaiton.getCircle_edit_ok());
					imgVEdit.setBackgroundResource(R.drawable.press_bg);
					textView.setText(R.string.finish);
					img.setImageResource(R.drawable.new_register);

					listFriendGroup.clear();
					initListView(true);

					lVCircle.setOnItemClickListener(delListener);
					listfootView.setVisibility(View.GONE);
					editStatus = true;
				}
			}
		});

	}

	/**
	 * 删除ListView子项件
	 */
	AdapterView.OnItemClickListener delListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1,
				final int position, long arg3) {

			delCricleTmp(position, parent);
		}
	};

	/**
	 * Asks to confirm a delete in the shared dialog layout, with the edit box hidden and the group
	 * named. The group is taken from the adapter at tap time, so the worker thread deletes that
	 * exact entity even if the list changes meanwhile.
	 */
	public void delCricleTmp(final int position,
			final AdapterView<?> parent) {
		applicaiton.setUserFlow(applicaiton.getCircle_del());
		final Dialog dialog = new Dialog(this);
		final FriendGroupEntity circle = (FriendGroupEntity) parent.getAdapter()
				.getItem(position);

		addView = layoutInflater.inflate(R.layout.new_dialog, null);

		addSubTView = (TextView) addView.findViewById(R.id.textSub);
		
		titleDailog = (TextView) addView.findViewById(R.id.textTitle);
		titleDailog.setText("删除圈子");
		addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
		addEdt = (EditText) addView.findViewById(R.id.edtCreate);
		hintView = (TextView) addView.findViewById(R.id.hint_txt);
		// The prompt names the group so the user can check which circle will go.
		hintView.setText("确定要删除圈子 '" + circle.getGna() + "' 吗？");
		addEdt.setVisibility(View.GONE);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(addView);
		dialog.show();
		MainService.setViewSelEffect(this, addSubTView, 0);
		MainService.setViewSelEffect(this, addCancelTView, 0);
		addSubTView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// As with creation, the server call runs off the main thread; its result
				// arrives through mHandler.
				new Thread() {
					@Override
					public void run() {
						delCircle(position, circle);
					}
				}.start();
				applicaiton.setUserFlow(applicaiton.getCircle_del_ok());
			}
		});
		addCancelTView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				applicaiton.setUserFlow(applicaiton
						.getCircle_del_cancel());
			}
		});

	}

	private TextView hintView;

	/**
	 * Runs on a worker thread. The shared cache drops the group only when the server agrees and
	 * its gid is 5 or more, the same bound initListView uses; arg1 tells mHandler 1 for success
	 * and 0 for failure.
	 */
	public boolean delCircle(int position, FriendGroupEntity circle) {
		meeetDataIF = new MeeetDataIF();
		boolean ok = false;
		int uid = applicaiton.getNowuser().getUid();
		gid = circle.getGid();
		ok = meeetDataIF.delFriendGroup(uid, gid);
		Message msg = new Message();
		msg.what = DELETE_CIRCLE;
		if (ok) {
			if (gid >= 5) {
				for (FriendGroupEntity group : MainService.g_groupFriend) {
					if (group.getGid() == circle.getGid()) {
						MainService.g_groupFriend.remove(group);
						// Leaving the loop right after remove stops the for-each from moving on
						// over the changed list, which would throw.
						break;
					}
				}
			}
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
		}
		mHandler.sendMessage(msg);
		return ok;
	}

	@Override
	public void run() {
		@SuppressWarnings("unchecked")
		List<FriendGroupEntity> tmpdata = meeetDataIF
				.getFriendGroup(applicaiton.getNowuser().getUid());
		// Only a non-empty result replaces the cache; a null or empty answer leaves it as it was.
		// The Mt activity is asked to save the groups to disk only after a replacement.
		if (tmpdata != null && tmpdata instanceof List && tmpdata.size() > 0) {
			MainService.g_groupFriend.clear();
			MainService.g_groupFriend.addAll(tmpdata);
			IMeeetActivity mt = (IMeeetActivity) MainService
					.getActivityByName("Mt");
			mt.refresh(MtActivity.SAVE_GF_DATA_DISK, null);
		}
		// Sent in every case, so the list is built even when nothing was loaded.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void init() {
	}

	@Override
	public void refresh(Object... param) {

		super.refresh(param);
	}

	/**
	 * 选中圈子列表：打开本圈子页面
	 */
	public void startFriendActivity(FriendGroupEntity group) {

		// The "first" extra this screen was started with is passed on; onActivityResult looks for
		// it again in the returned data.
		String first = this.getIntent().getStringExtra("first");
		Intent intent = new Intent(this, CircleFriendsActivity.class);
		if (first != null) {
			intent.putExtra("first", first);
		}
		intent.putExtra("group", group);
		this.startActivityForResult(intent, CircleInfoActivity.ADD_FRIEND);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 2 from the friends screen rebuilds the list in normal mode from the cache.
		if (requestCode == ADD_FRIEND && resultCode == 2) {
			listFriendGroup.clear();

			initListView(false);
			circleListAdapter.notifyDataSetChanged();
			String first = data.getStringExtra("first");
			// When the returned data holds "first", this screen also closes and returns fg with
			// RETURN_CIRCLE.
			if (first != null) {
				Intent tempData = new Intent();
				tempData.putExtra("gf", fg);
				setResult(RETURN_CIRCLE, tempData);
				this.finish();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
