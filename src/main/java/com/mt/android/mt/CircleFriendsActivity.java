/*
 * Shows the members of one friend group, passed in as the "group" intent extra, as a sorted list
 * with a letter index on the right. From here the user can rename the group, remove members,
 * invite unregistered members by SMS and open a registered member's details. refreshListView turns
 * each friend's name into a pinyin key, sorts the keys, builds the index letters and installs a
 * FriendListAdapter; the letter listener maps a touched letter back to a row by counting keys.
 * Renames and removals call MeeetDataIF on a new thread, update the local group and
 * MainService.g_groupFriend, then post MODIFY_CIRCLE or DELETE_FRIEND to mHandler, which reports
 * the outcome on the UI thread and tells the activity registered as "Mt". The edit button switches
 * the row click listener between opening and removing a friend, and both the back button and a
 * returning AddFriendActivity finish this activity with the group in the result.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.RightCharacterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CircleFriendsActivity extends BaseActivity implements IMeeetActivity {

	/**
	 * List中底部是否添加底部View
	 */
	private boolean haveFootView = false;
	private TextView nameCycle;
	/**
	 * Used both as the request code for AddFriendActivity and as this activity's own result code
	 * in setResult.
	 */
	public static final int REQUEST_CODE = 2;
	private Button imgVBack;
	private RightCharacterListView letterListView;
	private TextView big_letter;
	private ListView friends_lv; // 好友集合
	private View big_letterLayout;
	private MeeetDataIF meeetDataIF;
	private RelativeLayout btnCreate;
	private LayoutInflater layoutInflater;
	private TextView updSubTView;
	private TextView updCancelTView;
	TextView firstTextView;
	private View updView;
	private RelativeLayout imgVEdit;
	/**
	 * Message codes for mHandler: updCircle sends MODIFY_CIRCLE and delete sends DELETE_FRIEND.
	 */
	private final int MODIFY_CIRCLE = 1;
	private final int DELETE_FRIEND = 3;
	private EditText updEdt;
	/**
	 * The group on screen. It is read from the "group" extra in onCreate and replaced by a group
	 * returned from AddFriendActivity; onCreate needs it non-null because it reads the name right
	 * away.
	 */
	private FriendGroupEntity group;
	private ProgressDialog pgDialog;
	private TextView hintView;
	private ImageView nofriend;
	private TextView titleDailog;
	private FriendListAdapter friendListAdapter;
	ImageView img;
	TextView textView;
	View listfoot;
	/**
	 * Upper-case letter last touched in the index, stored by onTouchingLetterChanged and shown in
	 * the bubble by onLetterChange.
	 */
	private String touchedLetter = "";
	/**
	 * goEdit always sets both flags together; refreshListView reads editStatus to choose the row
	 * click listener after a rebuild.
	 */
	private boolean editStatus1 = false;
	private boolean editStatus = false;

	/**
	 * Created on the main thread, so its messages are handled there even when updCircle and delete
	 * send them from worker threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MODIFY_CIRCLE:
				// updCircle sets arg1 to 1 only on success. On failure it leaves arg1 at its
				// default 0, so this branch then shows the error toast.
				int ok = msg.arg1;
				if (ok > 0) {
					Toast.makeText(CircleFriendsActivity.this, R.string.circle_mod_success_hint, Toast.LENGTH_SHORT).show();
					IMeeetActivity mt = (IMeeetActivity) MainService.getActivityByName("Mt");
					// Passes msg.obj along; neither updCircle nor delete sets it, so the receiver
					// gets null.
					mt.refresh(MtActivity.BGLOGIN_GF_OK, msg.obj);
					String circleName = updEdt.getText().toString();
					firstTextView.setText(circleName);
					nameCycle.setText(circleName);
					if (friendListAdapter != null) {
						friendListAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(CircleFriendsActivity.this, R.string.circle_mod_error_hint, Toast.LENGTH_SHORT).show();
				}
				break;
			case DELETE_FRIEND:
				// Closes the progress dialog that the delete confirm button opened, whatever the
				// outcome.
				pgDialog.cancel();
				if (msg.arg1 == 1) {
					Toast.makeText(CircleFriendsActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
					// Rebuilds the list from the group that delete has already shortened; true
					// goes to the adapter's edit status because removals only happen in edit mode.
					refreshListView(true);
					IMeeetActivity mt = (IMeeetActivity) MainService.getActivityByName("Mt");
					mt.refresh(MtActivity.SAVE_GF_DATA_DISK, msg.obj);
				} else {
					Toast.makeText(CircleFriendsActivity.this, R.string.delete_failue, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen's layout is inflated into leftrightmiddle, a container provided by
		// BaseActivity.
		middle_View = View.inflate(this, R.layout.activity_circle_friends, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		this.pgDialog = new ProgressDialog(this);
		this.pgDialog.setCancelable(false);
		this.pgDialog.setCanceledOnTouchOutside(false);
		meeetDataIF = new MeeetDataIF();

		imgVEdit = (RelativeLayout) findViewById(R.id.nextlayout);

		MainService.setViewSelEffect(CircleFriendsActivity.this, imgVEdit, R.drawable.press_bg);
		firstTextView = (TextView) findViewById(R.id.register_first_text);
		TextUtil.setBold(firstTextView);
		TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);
		secondTextView.setText(R.string.cycle_friend_title);

		img = (ImageView) findViewById(R.id.next_img);
		img.setImageResource(R.drawable.edit_img);

		textView = (TextView) findViewById(R.id.next_text);
		textView.setText(R.string.edit);
		TextUtil.setBold(textView);
		nameCycle = (TextView) findViewById(R.id.cycle_name);
		imgVBack = (Button) findViewById(R.id.new_register_return);
		nofriend = (ImageView) findViewById(R.id.nofriend_tip);
		imgVBack.setOnTouchListener(MainService.BackButtonOnTouchListener);
		group = (FriendGroupEntity) this.getIntent().getSerializableExtra("group");
		friends_lv = (ListView) findViewById(R.id.list);
		if (friends_lv != null) {
			// The footer is added once here, before any adapter is set. From then on ListView
			// wraps every adapter it is given in a HeaderViewListAdapter, and the letter listener
			// relies on that.
			listfoot = View.inflate(this, R.layout.circle_friend_foot, null);
			if (listfoot != null) {
				friends_lv.addFooterView(listfoot);
			}
		}
		firstTextView.setText(group.getGna());
		nameCycle.setText(group.getGna());
		letterListView = (RightCharacterListView) this.findViewById(R.id.rightCharacterListView_invite);
		big_letterLayout = this.findViewById(R.id.big_letter);
		big_letterLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the big-letter bubble hides it; returning false lets the touch pass
				// on.
				big_letterLayout.setVisibility(View.GONE);
				return false;
			}
		});
		big_letter = (TextView) this.findViewById(R.id.textView3);
		letterListView.setOnTouchingLetterChangedListener(new RightCharacterListView.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// The lower-case letter is used for the comparison below, and the upper-case one
				// only for the bubble text.
				s = s.toLowerCase();
				touchedLetter = s.toUpperCase();
				// 通过字母得到该所在的位置
				int position = 0;
				FriendListAdapter adapter = null;
				// With the footer present, getAdapter returns the HeaderViewListAdapter wrapper,
				// so the FriendListAdapter has to be unwrapped first.
				if (haveFootView) {
					HeaderViewListAdapter adap = (HeaderViewListAdapter) friends_lv.getAdapter();
					adapter = (FriendListAdapter) adap.getWrappedAdapter();
				} else {
					adapter = (FriendListAdapter) friends_lv.getAdapter();
				}
				if (adapter != null) {
					String[] keys = adapter.getStringArr();
					// The keys are sorted, so the count of keys whose first character code is
					// below the touched letter's code is the index of that letter's first row.
					// Example: keys li, wang, zhao with W touched give position 1, the wang row;
					// touching a always jumps to the top.
					for (int i = 0; i < keys.length; i++) {
						if ("a".equals(s)) {
							position = 0;
							break;
						} else {
							// An empty key (a friend without a name) sorts first, so it counts as below.
							int keyCode = keys[i].length() == 0 ? 0 : MeeetUtil.character2ASCII(keys[i].substring(0, 1));
							int letterCode = MeeetUtil.character2ASCII(s);
							if (keyCode < letterCode) {
								position++;
							}
						}
					}
					// Scrolls so the chosen row sits at the very top of the list.
					friends_lv.setSelectionFromTop(position, 0);
				}

			}

			@Override
			public View onLetterChange() {
				big_letter.setText(touchedLetter);
				return big_letterLayout;
			}
		});

		// Fills the list before the add, back, edit and rename controls are wired.
		this.refreshListView(false);
		// btnCreate 添加好友
		btnCreate = (RelativeLayout) findViewById(R.id.btnCreate);
		MainService.setViewSelEffect(CircleFriendsActivity.this, btnCreate, 0);
		btnCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CircleFriendsActivity.this, AddFriendActivity.class);
				intent.putExtra("group", group);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		// 当前好友为零时候点击后跳转到AddFriendActivity
		nofriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A "first" extra given to this activity is passed on to AddFriendActivity only
				// when present.
				String first = CircleFriendsActivity.this.getIntent().getStringExtra("first");
				Intent intent = new Intent(CircleFriendsActivity.this, AddFriendActivity.class);
				intent.putExtra("group", group);
				if (first != null) {
					intent.putExtra("first", first);
				}

				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		imgVBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 先关闭当前activity
				MainService.allActivity.remove(CircleFriendsActivity.this);
				Intent intent = new Intent();
				intent.putExtra("group", group);
				// The result carries the current group, which may have been renamed or shortened
				// on this screen, back to the caller.
				setResult(REQUEST_CODE, intent);
				finish();
			}
		});
		// Wires the edit toggle, which needs imgVEdit, img and textView, all found above.
		goEdit();
		RelativeLayout updRelativeLayout = (RelativeLayout) findViewById(R.id.change_cycle_name);

		layoutInflater = LayoutInflater.from(this);
		MainService.setViewSelEffect(CircleFriendsActivity.this, updRelativeLayout, R.drawable.change_cyclename_bg);
		updRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updCricleTmp();
			}
		});
	}

	public void updCricleTmp() {
		// Records the rename step in the application's user flow, before the dialog opens.
		applicaiton.setUserFlow(applicaiton.getCircle_name_modify());
		final Dialog dialog = new Dialog(this);
		updView = layoutInflater.inflate(R.layout.new_dialog, null);
		updSubTView = (TextView) updView.findViewById(R.id.textSub);
		MainService.setViewSelEffect(CircleFriendsActivity.this, updSubTView, 0);
		updSubTView.setText("更改");
		TextView updTitleTView = (TextView) updView.findViewById(R.id.textTitle);
		updTitleTView.setText("修改圈子 ");
		updCancelTView = (TextView) updView.findViewById(R.id.textCancel);
		MainService.setViewSelEffect(CircleFriendsActivity.this, updCancelTView, 0);
		updEdt = (EditText) updView.findViewById(R.id.edtCreate);
		// Prefills the field with the current group name so the user edits it rather than retyping
		// it.
		updEdt.append(group.getGna());
		updEdt.setFocusable(true);
		updEdt.setFocusableInTouchMode(true);
		updEdt.requestFocus();
		// The keyboard is shown 500 ms later, after the dialog is on screen. Before that,
		// showSoftInput on a view that is not shown yet has no effect. The timer then ends its
		// thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) updEdt.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(updEdt, 0);
				timer.cancel();
			}
		}, 500);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(updView);
		dialog.show();
		// The rename runs on a new thread because updCircle calls MeeetDataIF and reports back
		// through mHandler; the dialog is also cancelled here on the UI thread.
		updSubTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						dialog.cancel();
						updCircle();
					}
				}.start();

				CircleFriendsActivity.this.applicaiton.setUserFlow(CircleFriendsActivity.this.applicaiton
						.getCircle_name_modify_ok());
				dialog.cancel();
			}

		});
		updCancelTView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CircleFriendsActivity.this.applicaiton.setUserFlow(CircleFriendsActivity.this.applicaiton
						.getCircle_name_modify_cancel());
				dialog.cancel();
			}

		});
		// 名称长度提示
		updEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The check only shows a toast, from 15 characters on.
				if (s.toString().length() >= 15) {
					Toast.makeText(CircleFriendsActivity.this, "圈子名称最多可以输十五个字符！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 修改好友分组名称
	 * 
	 * @return 是否修改成功
	 */
	public boolean updCircle() {
		// Called from the worker thread started by the rename dialog's confirm button.
		boolean ok = false;
		int uid = applicaiton.getNowuser().getUid();
		String strEditText = updEdt.getText().toString();
		int gid = group.getGid();
		// An empty name makes no data call and sends no message. It only shows a toast, through
		// runOnUiThread because this may be a worker thread, and returns false.
		if (!MeeetUtil.isEmpty(strEditText)) {
			ok = meeetDataIF.updFriendGroup(uid, strEditText, gid);
			Message msg = new Message();
			msg.what = MODIFY_CIRCLE;
			if (ok) {
				msg.arg1 = 1;
				// 修改本地分组名称
				group.setGna(strEditText);
				// On success the name changes in the shown group and in every group of
				// MainService.g_groupFriend with the same gid, so screens that read that shared
				// list see the new name.
				for (FriendGroupEntity fg : MainService.g_groupFriend) {
					if (fg.getGid() == gid) {
						fg.setGna(strEditText);
					}
				}
			} else {
				msg.arg2 = 0;
			}
			mHandler.sendMessage(msg);
		} else {
			// 可能在后台线程调用，提示需在UI线程显示
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CircleFriendsActivity.this, R.string.circle_empty_hint, Toast.LENGTH_SHORT).show();
				}
			});
		}
		return ok;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	protected void onResume() {
		super.onResume();
		applicaiton.setUserFlow(applicaiton.getCircle_friend());
	}

	@Override
	public void init() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any data returned from AddFriendActivity makes this activity pass it on and close; a
		// "group" in that data first replaces the shown group. With no data the activity stays
		// open.
		if (requestCode == REQUEST_CODE) {
			if (data != null) {
				FriendGroupEntity temp = (FriendGroupEntity) data.getSerializableExtra("group");
				if (temp != null) {
					group = temp;
				}
				this.refreshListView(false);
				// 先关闭当前activity
				MainService.allActivity.remove(CircleFriendsActivity.this);
				// Returns the data it received unchanged, with REQUEST_CODE as the result code.
				setResult(REQUEST_CODE, data);
				finish();

			}
		}
	}

	/**
	 * Returns false and does nothing else.
	 */
	public boolean addFriend(int position) {
		boolean result = false;

		return result;
	}

	/**
	 * 通过短信邀请未注册的好友
	 * 
	 * @param friEntity
	 */
	public void inviteUser(final FriendEntity friEntity) {
		applicaiton.setUserFlow(applicaiton.getFriend_no_reg_hint());
		final Dialog dialog = new Dialog(this);
		View addView = layoutInflater.inflate(R.layout.new_dialog, null);
		TextView addSubTView = (TextView) addView.findViewById(R.id.textSub);
		addSubTView.setText(this.getResources().getString(R.string.invite_now));
		MainService.setViewSelEffect(CircleFriendsActivity.this, addSubTView, 0);
		TextView addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
		addCancelTView.setText(this.getResources().getString(R.string.later_oper));
		MainService.setViewSelEffect(CircleFriendsActivity.this, addCancelTView, 0);
		EditText edtEditText = (EditText) addView.findViewById(R.id.edtCreate);
		edtEditText.setVisibility(View.GONE);
		TextView titleTView = (TextView) addView.findViewById(R.id.textTitle);
		titleTView.setText(this.getResources().getString(R.string.hint_str));
		titleTView.setVisibility(View.VISIBLE);
		TextView contentTView = (TextView) addView.findViewById(R.id.hint_txt);
		contentTView.setVisibility(View.VISIBLE);
		contentTView.setText(this.getResources().getString(R.string.invite_hint));

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(addView);
		dialog.show();
		addSubTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SMS is offered only when the friend has a phone number; with an empty one the
				// dialog just closes.
				if (friEntity.getPho().length() > 0) {
					String smsbody = applicaiton.getInviteSms();
					// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to that
					// number, and the application's invite text goes in as the body.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + friEntity.getPho()));
					// 'sms_body'是在各大Messaging类APP里通用的参数，会被自动添加到短信的短信内容上
					intent.putExtra("sms_body", smsbody);
					startActivity(intent);
					applicaiton.setUserFlow(applicaiton.getFriend_invite_sms());
				}
				dialog.cancel();
			}
		});
		addCancelTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

	}

	// 编辑圈子
	public void goEdit() {
		// Each tap flips between normal and edit mode. Edit mode shows the delete icon on every
		// held row view, hides the footer and makes a row tap ask to remove that friend; leaving
		// edit mode undoes all of this and restores openListener.
		imgVEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 没有好友时列表尚未创建
				if (friendListAdapter == null) {
					return;
				}
				// Only the row views the adapter has created and handed back here are changed.
				List<FriendListAdapter.ViewHolder> jTables = friendListAdapter.getViewHolder();
				if (editStatus1) {
					imgVEdit.setBackgroundResource(R.drawable.register_butbg);
					textView.setText(R.string.edit);
					img.setImageResource(R.drawable.edit_img);
					for (FriendListAdapter.ViewHolder jview : jTables) {
						if (jview.delImageView.getVisibility() == View.VISIBLE) {
							jview.delImageView.setVisibility(View.GONE);
						}
					}
					friends_lv.setOnItemClickListener(openListener);
					friends_lv.setPressed(false);
					listfoot.setVisibility(View.VISIBLE);
					editStatus1 = false;
					editStatus = false;
				} else {
					imgVEdit.setBackgroundResource(R.drawable.press_bg);
					textView.setText(R.string.finish);
					img.setImageResource(R.drawable.new_register);
					for (FriendListAdapter.ViewHolder jview : jTables) {
						if (jview.delImageView.getVisibility() == View.GONE) {
							jview.delImageView.setVisibility(View.VISIBLE);
						}
					}
					friends_lv.setOnItemClickListener(delListener);
					listfoot.setVisibility(View.GONE);
					editStatus1 = true;
					editStatus = true;
				}
			}
		});
	}

	/**
	 * A footer tap gets null from the wrapper's getItem, and the null check skips it. A registered
	 * friend (isreg 1) opens FriendDetailActivity with a UserEntity copied from the friend's id,
	 * name, icon and status; any other friend gets the SMS invite dialog.
	 */
	AdapterView.OnItemClickListener openListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter adapter = parent.getAdapter();
			FriendEntity friEntity = (FriendEntity) adapter.getItem(position);
			if (friEntity != null) {
				if (friEntity.getIsreg() == 1) {
					Intent intent = new Intent(CircleFriendsActivity.this, FriendDetailActivity.class);
					UserEntity friendinfo = new UserEntity();
					friendinfo.setUid(friEntity.getUid());
					friendinfo.setNam(friEntity.getFna());
					friendinfo.setIco(friEntity.getIco());
					friendinfo.setSta(friEntity.getSta());
					intent.putExtra("friendinfo", friendinfo);
					startActivity(intent);
				} else {
					inviteUser(friEntity);
				}
			}
		}
	};
	/**
	 * Active while edit mode is on: a row tap opens the removal confirmation for that friend.
	 */
	AdapterView.OnItemClickListener delListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter adapter = parent.getAdapter();
			FriendEntity friEntity = (FriendEntity) adapter.getItem(position);
			delCricleTmp(friEntity);
		}
	};

	/**
	 * Reuses the fields updView, updSubTView, updCancelTView and updEdt, so afterwards they point
	 * at this dialog's views. The edit field is hidden because only a yes or no answer is needed.
	 */
	public void delCricleTmp(final FriendEntity friEntity) {
		final Dialog dialog = new Dialog(this);
		updView = layoutInflater.inflate(R.layout.new_dialog, null);
		updSubTView = (TextView) updView.findViewById(R.id.textSub);
		MainService.setViewSelEffect(CircleFriendsActivity.this, updSubTView, 0);
		updCancelTView = (TextView) updView.findViewById(R.id.textCancel);
		MainService.setViewSelEffect(CircleFriendsActivity.this, updCancelTView, 0);
		titleDailog = (TextView) updView.findViewById(R.id.textTitle);
		titleDailog.setText("删除好友");
		updEdt = (EditText) updView.findViewById(R.id.edtCreate);
		hintView = (TextView) updView.findViewById(R.id.hint_txt);
		hintView.setText("确定要将好友  '" + friEntity.getFna() + "' 从分组里删除吗？");
		updEdt.setVisibility(View.GONE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(updView);
		dialog.show();
		updSubTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog is shown before the worker starts, and mHandler closes it
				// when DELETE_FRIEND arrives.
				CircleFriendsActivity.this.pgDialog.setMessage("删除中....");
				CircleFriendsActivity.this.pgDialog.setIndeterminate(true);
				CircleFriendsActivity.this.pgDialog.show();
				new Thread() {
					public void run() {
						dialog.cancel();
						delete(friEntity);
					}
				}.start();
			}
		});
		updCancelTView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}

		});
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
	}

	private void delete(FriendEntity fri) {
		int uid = applicaiton.getNowuser().getUid();
		Message msg = new Message();
		msg.what = DELETE_FRIEND;
		// A null friend, or a delGroupUser call that returns false, gives arg1 0 and so the
		// failure toast.
		if (fri != null) {
			int fuid = fri.getUid();
			if (meeetDataIF.delGroupUser(uid, fuid, group.getGid())) {
				// 更新本地数据
				for (FriendEntity friendEntity : this.group.getFri()) {
					// Removes the first friend with the same uid. The loop breaks right after
					// remove because going on with a for-each over a list that has just changed
					// would throw ConcurrentModificationException.
					if (friendEntity.getUid() == fri.getUid()) {
						this.group.getFri().remove(friendEntity);
						break;
					}
				}
				// The same removal is applied to each shared group in MainService.g_groupFriend
				// that has this gid.
				for (FriendGroupEntity gobject : MainService.g_groupFriend) {
					if (gobject.getGid() == this.group.getGid()) {
						for (FriendEntity friendEntity : gobject.getFri()) {
							if (friendEntity.getUid() == fri.getUid()) {
								gobject.getFri().remove(friendEntity);
								break;
							}
						}
					}
				}
				msg.arg1 = 1;
			} else {
				msg.arg1 = 0;
			}
		} else {
			msg.arg1 = 0;
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * 更新界面
	 */
	private void refreshListView(boolean isEdit) {

		// 如果当前好友组为零，显示无好友提示
		if (group.getFri().size() == 0) {
			// 无好友提示
			nofriend.setVisibility(View.VISIBLE);
			// The last member removed leaves the list too, and the index keeps only its "#".
			friends_lv.setAdapter(null);
			ArrayList<String> alphaList = new ArrayList<String>();
			alphaList.add("#");
			letterListView.setData(alphaList);
			letterListView.invalidate();
		} else {
			// 有好友隐藏
			nofriend.setVisibility(View.GONE);

			// footView只在onCreate中添加一次，列表适配器因此被HeaderViewListAdapter包装
			haveFootView = listfoot != null;
			try {
				ArrayList<String> pinyinList = new ArrayList<String>();
				ArrayList<String> alphaList1 = new ArrayList<String>();
				ArrayList<String> alphaList = new ArrayList<String>();
				final Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();
				// Each friend gets a pinyin key from its name. The map links each key to its
				// friend, and pinyinList keeps the order of group.getFri() until it is sorted, so
				// pinyinList.get(i) is the key just made.
				for (int i = 0; i < group.getFri().size(); i++) {
					if (!MeeetUtil.isEmpty(group.getFri())) {
						FriendEntity fri = group.getFri().get(i);
						String pinyinTemp = MeeetUtil.converterToPinYin(fri.getFna());
						// A duplicate key gets numbers appended, and each retry appends to the
						// previous try: with wang taken the next try is wang1, and if that is
						// taken too, wang12, then wang123.
						if (map.keySet().contains(pinyinTemp)) {
							// 重名时不断追加序号，直到拼音键唯一
							int suffix = 1;
							pinyinTemp = pinyinTemp + suffix;
							while (map.keySet().contains(pinyinTemp)) {
								suffix++;
								pinyinTemp = pinyinTemp + suffix;
							}
						}
						pinyinList.add(pinyinTemp);
						map.put(pinyinList.get(i), group.getFri().get(i));
					}
				}
				// 对字符串数组进行排序
				Collections.sort(pinyinList, new Comparator<String>() {// 匿名类对对象进行排序，进行自定义的排序规则->按照拼音排序
							// Plain String.compareTo order, which compares character codes, so
							// digits sort before letters.
							@Override
							public int compare(String lhs, String rhs) {
								return lhs.compareTo(rhs);// 由于String重写了compareTo，所以可以对String进行排序
							}
						});
				// 获取字母索引数组，用于右侧字母索引显示
				for (int i = 0; i < pinyinList.size(); i++) {
					// The first characters of the sorted keys, each kept once in first-seen order,
					// become the index letters. Example: keys chen, li, liu give c and l, and then
					// alphaList is #, C, L.
					String pinyin = pinyinList.get(i);
					if (pinyin != null && pinyin.length() > 0) {
						if (!alphaList1.contains(pinyin.substring(0, 1)))
							alphaList1.add(pinyin.substring(0, 1));
					}
				}
				// "#" always heads the index, as it also does in the empty case above.
				alphaList.add("#");
				for (int p = 0; p < alphaList1.size(); p++) {
					String letter = alphaList1.get(p);
					alphaList.add(letter.toUpperCase());
				}
				letterListView.setData(alphaList);
				String[] strArray = new String[pinyinList.size()];
				strArray = pinyinList.toArray(strArray);
				// The adapter receives the key-to-friend map and the sorted keys; the letter
				// listener reads these keys back through getStringArr.
				friendListAdapter = new FriendListAdapter(CircleFriendsActivity.this, map, strArray);
				friendListAdapter.setEditStatus(isEdit);
				friends_lv.setAdapter(friendListAdapter);
				// The click listener follows the current edit mode, so a rebuild during editing
				// keeps row taps removing friends.
				if (CircleFriendsActivity.this.editStatus) {
					friends_lv.setOnItemClickListener(delListener);
				} else {
					friends_lv.setOnItemClickListener(openListener);
				}

			} catch (Exception e) {
				// Any exception while building the list is logged, and the method returns.
				Log.e("AddFriendActivity", e.toString());
			}

		}

	}
}
