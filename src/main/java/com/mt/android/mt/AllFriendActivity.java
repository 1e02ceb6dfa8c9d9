/*
 * Shows the user's friends as an alphabetised list drawn from two groups in
 * MainService.g_groupFriend (gid 2 and gid 3), and opens a detail screen for a registered friend
 * or an SMS invitation for an unregistered one. refreshListView turns the chosen group into sorted
 * pinyin keys, which feed both the letter index on the right and the ListAdapter. Touching a
 * letter scrolls by counting keys that sort before it. synContact compares the gid-2 group with
 * the device contacts on a background thread, uploads new numbers and fills the static addList and
 * deleteList, while a timer advances a progress bar. The handler then opens the add or delete
 * screen, and a SYS_FRIEND result from that screen queues a MainService task.
 */
package com.mt.android.mt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.mt.android.logic.Task;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.ListAdapter;
import com.mt.android.widget.RightCharacterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 全部联系人
 */
@SuppressLint("HandlerLeak")
public class AllFriendActivity extends BaseActivity implements IMeeetActivity {
	private ListView friend_lv;
	private RelativeLayout sys_layout;
	/**
	 * Used both as the request code for the add and delete screens and as the result code that
	 * onActivityResult waits for.
	 */
	public static int SYS_FRIEND = 1;
	/**
	 * The message id that TaskTimer posts to mHandler once a second to move the progress bar.
	 */
	private static final int PROGRESS_ING = 4;
	/**
	 * Set from the group whose gid is 2. refreshListView(2) and the sync thread both dereference
	 * it.
	 */
	private FriendGroupEntity phone_selgroup = null;// 选中的手机朋友分组
	private FriendGroupEntity net_selgroup = null;// 选中网络朋友分组
	private Button return_bt;

	private ProgressBar progressBar;
	private Timer timer;
	private int progress;
	private MeeetDataIF meeetDate;

	private ImageView register_iv = null;
	private TextView register_txt = null;
	private ImageView no_register_iv = null;
	private TextView no_register_txt = null;
	private FrameLayout register_layout = null;
	private FrameLayout no_register_layout = null;

	/**
	 * Static, so it outlives this activity instance. The sync thread replaces it with the server's
	 * answer, which may be null, and the handler reads it to choose the next screen.
	 */
	public static List<FriendEntity> addList = new ArrayList<FriendEntity>();
	/**
	 * Cleared and refilled on each sync with the gid-2 friends whose phone number no longer
	 * appears in the device contacts.
	 */
	public static ArrayList<FriendEntity> deleteList = new ArrayList<FriendEntity>();

	private RightCharacterListView letterListView;
	private View big_letterLayout;
	private TextView big_letter;
	/**
	 * The upper-case letter shown in the big letter overlay by onLetterChange.
	 */
	private String touchedLetter = "";
	private AlertDialog alDialog;
	public static final int SYN_CONTACT_DONE = 3;// 同步联系人完成
	public static final int DEL_FRIEND = 2;
	/**
	 * Device-contact numbers that are not yet in the gid-2 group, mapped to their contact names.
	 * Only these are uploaded.
	 */
	public HashMap<String, String> synFriend = new HashMap<String, String>();// 同步中的好友
	/**
	 * The gid-2 friends keyed by phone number. It is used in both directions of the comparison
	 * with the device contacts.
	 */
	private HashMap<String, FriendEntity> phoneMap = new HashMap<String, FriendEntity>();
	private View addView;
	TextView hintView;
	private TextView addSubTView;
	private TextView addCancelTView;
	private EditText addEdt;

	@Override
	protected void onResume() {
		super.onResume();
		applicaiton.setUserFlow(applicaiton.getPerson_allfriend());
	}

	@Override
	public void init() {

	}

	@Override
	public void refresh(Object... obj) {
		// obj[0] must be an Integer id. Ids other than DEL_FRIEND are passed only to the base
		// class.
		int dataId = (Integer) obj[0];
		switch (dataId) {
		case DEL_FRIEND:
			IMeeetActivity mtActivity = (IMeeetActivity) MainService.getActivityByName("Mt");
			if (mtActivity != null) {
				mtActivity.refresh(MtActivity.BGLOGIN_GF_OK);
				// The shown circle is reloaded too, so its right panel lists the synced friends.
				mtActivity.refresh(MtActivity.REFRESH_CURRENT_BLOGS);
			}
			// The group references are read again from the shared list, so the rebuilt list uses
			// whatever group objects it now holds.
			for (FriendGroupEntity addgroup : MainService.g_groupFriend) {
				
				if (addgroup.getGid() == 2) {
					phone_selgroup = addgroup;
				}
				if (addgroup.getGid() == 3) {
					net_selgroup = addgroup;
				}
			}
			refreshListView(2);
			break;
		}

		super.refresh(obj);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The screen's layout is placed inside the base class's leftrightmiddle container at full
		// size.
		middle_View = View.inflate(this, R.layout.activity_all_friend, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// initView assigns return_bt, so it must run before the listener below is attached.
		initView();
		return_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		friend_lv = (ListView) findViewById(R.id.friend_lv);
		friend_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				FriendEntity fri = (FriendEntity) parent.getAdapter()
						.getItem(position);
				
				// A positive getIsreg opens the detail screen. Zero or below offers an SMS
				// invitation instead.
				if (fri.getIsreg() > 0) {
					Intent intent = new Intent(AllFriendActivity.this,
							FriendDetailActivity.class);
					// Only uid, name, icon and status are copied into the UserEntity passed as
					// "friendinfo".
					UserEntity user = new UserEntity();
					user.setUid(fri.getUid());
					user.setNam(fri.getFna());
					user.setIco(fri.getIco());
					user.setSta(fri.getSta());
					
					intent.putExtra("friendinfo", user);
					startActivity(intent);
				} else {
					inviteUser(fri);
				}

			}
		});
		register_layout = (FrameLayout) findViewById(R.id.register_layout);
		// The tags hold the tab state: 2 marks the selected tab and 3 the unselected one. A click
		// acts only on a tab tagged 3, so tapping the selected tab does nothing. Afterwards both
		// tags swap.
		register_layout.setTag(2);
		no_register_layout = (FrameLayout) findViewById(R.id.no_register_layout);
		no_register_layout.setTag(3);
		register_iv = (ImageView) findViewById(R.id.register_iv);
		register_txt = (TextView) findViewById(R.id.register_txt);
		TextUtil.setBold(register_txt);
		no_register_iv = (ImageView) findViewById(R.id.no_register_iv);
		no_register_txt = (TextView) findViewById(R.id.no_register_txt);
		TextUtil.setBold(no_register_txt);
		register_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tag = (Integer) v.getTag();
				if (tag == 3) {
					register_iv.setBackgroundColor(getResources().getColor(
							R.color.blog_ottime_color));
					register_txt.setTextColor(getResources().getColor(
							R.color.white));
					no_register_iv.setBackgroundColor(getResources().getColor(
							R.color.second_title));
					no_register_txt.setTextColor(getResources().getColor(
							R.color.create_blog_color));
					refreshListView(2);
					register_layout.setTag(2);
					no_register_layout.setTag(3);
					applicaiton.setUserFlow(applicaiton.getPerson_allfriend());
				}
			}
		});
		no_register_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tag = (Integer) v.getTag();
				if (tag == 3) {
					register_iv.setBackgroundColor(getResources().getColor(
							R.color.second_title));
					register_txt.setTextColor(getResources().getColor(
							R.color.create_blog_color));
					no_register_iv.setBackgroundColor(getResources().getColor(
							R.color.blog_ottime_color));
					no_register_txt.setTextColor(getResources().getColor(
							R.color.white));
					// Lists the gid-3 group and records the matching user flow.
					refreshListView(3);
					no_register_layout.setTag(2);
					register_layout.setTag(3);

					applicaiton
							.setUserFlow(applicaiton.getPerson_allfriend_net());
				}

			}
		});

		// 字母展示
		letterListView = (RightCharacterListView) findViewById(R.id.rightCharacterListView);

		this.big_letterLayout = findViewById(R.id.big_letter);
		// Any touch on the overlay hides it. Returning false lets the touch continue to other
		// handlers.
		big_letterLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				big_letterLayout.setVisibility(View.GONE);
				return false;
			}
		});
		this.big_letter = (TextView) findViewById(R.id.textView3);

		letterListView
				.setOnTouchingLetterChangedListener(new RightCharacterListView.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						String lower = s.toLowerCase();
						touchedLetter = lower.toUpperCase();
						// position ends as the number of keys whose first character's code is
						// below the touched letter's, which is the first row for that letter
						// because the keys are sorted. Example: keys bai, chen, li and letter "l"
						// give 2, the row for li. The letter "a" always gives 0.
						int position = 0;
						ListAdapter friendAdapter = (ListAdapter) friend_lv
								.getAdapter();
						if (friendAdapter != null) {
							String[] pullShortArray = friendAdapter
									.getStringArr();
							for (int i = 0; i < pullShortArray.length; i++) {
								if ("a".equals(lower)) {
									position = 0;
								} else {
									// An empty key (a friend without a name) sorts first.
									if (pullShortArray[i].length() == 0 || MeeetUtil.character2ASCII(pullShortArray[i]
											.substring(0, 1)) < MeeetUtil
											.character2ASCII(lower)) {
										position++;
									}
								}
							}
							// Puts the found row at the very top of the list.
							friend_lv.setSelectionFromTop(position, 0);
						}
					}

					@Override
					public View onLetterChange() {
						big_letter.setText(touchedLetter);
						return big_letterLayout;
					}

				});

		// Same gid lookup as in refresh. If a group is missing, its field stays null.
		for (FriendGroupEntity addgroup : MainService.g_groupFriend) {
			if (addgroup.getGid() == 2) {
				phone_selgroup = addgroup;
			}
			if (addgroup.getGid() == 3) {
				net_selgroup = addgroup;
			}
		}
		refreshListView(2);
		// Any value for the "setting" extra starts a sync as soon as the screen opens.
		String setting = getIntent().getStringExtra("setting");
		if (setting != null) {
			synContact();
		}

	}

	// 提示弹框
	public void addCricleTmp() {
		// A single-button hint dialog. Its button only closes the dialog, and the view fields are
		// assigned again on each call.
		final Dialog dialog = new Dialog(this);
		addView = LayoutInflater.from(this).inflate(R.layout.new_dialog, null);
		hintView = (TextView) addView.findViewById(R.id.hint_txt);
		addSubTView = (TextView) addView.findViewById(R.id.textSub);
		addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
		addCancelTView.setVisibility(View.GONE);
		addEdt = (EditText) addView.findViewById(R.id.edtCreate);
		addEdt.setVisibility(View.GONE);

		MainService.setViewSelEffect(this, addSubTView,0);
		// The transparent window background leaves only the layout's own drawable visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(addView);
		dialog.show();
		addSubTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	private void initView() {
		sys_layout = (RelativeLayout) findViewById(R.id.nextlayout);
		// The sync thread later uses this instance for the upload.
		meeetDate = new MeeetDataIF();
		TextView sub_topic_text = (TextView) findViewById(R.id.register_first_text);
		sub_topic_text.setText(R.string.all_friend_str);
		TextUtil.setBold(sub_topic_text);
		TextView again_text = (TextView) findViewById(R.id.welcom_text1);
		again_text.setText(R.string.all_friend_second_title);
		ImageView next_img = (ImageView) findViewById(R.id.next_img);
		next_img.setImageResource(R.drawable.sys_contant_img);
		TextView next_text = (TextView) findViewById(R.id.next_text);
		next_text.setText(R.string.sys_contant_tip);
		TextUtil.setBold(next_text);
		return_bt = (Button) findViewById(R.id.new_register_return);
		return_bt.setOnTouchListener(MainService.BackButtonOnTouchListener);
		MainService.setViewSelEffect(this, sys_layout,R.drawable.press_bg);
		// Tapping the sync row starts a contact sync.
		sys_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synContact();
			}
		});

	}

	private void synContact() {
		// setContentView is called on the window after show(), replacing the dialog's default
		// layout with the progress view.
		alDialog = new AlertDialog.Builder(this).create();
		alDialog.show();
		View view = getLayoutInflater().inflate(R.layout.synchronous, null);
		progressBar = (ProgressBar) view.findViewById(R.id.guide_progressbar);
		alDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		alDialog.getWindow().setContentView(view);
		// A daemon timer, so it never keeps the process alive. The timer is cancelled when the
		// sync result arrives. Each sync's bar starts again from zero.
		progress = 0;
		timer = new Timer(true);
		TaskTimer task = new TaskTimer();
		// The first tick runs at once, then one runs every second.
		timer.schedule(task, 0, 1000);
		// The comparison and the upload run off the UI thread. The result is passed back only
		// through handler.
		new Thread() {
			public void run() {
				Message mes = new Message();
				if (deleteList != null || deleteList.size() != 0) {
					deleteList.clear();
				}
				if (phoneMap != null || phoneMap.size() != 0) {
					phoneMap.clear();
				}
				synFriend.clear();
				// Friends with the same number collapse to one entry, and the last one read is
				// kept.
				for (FriendEntity fri : phone_selgroup.getFri()) {
					phoneMap.put(fri.getPho(), fri);
				}

				MainService.readlocalContact(AllFriendActivity.this);
				// contact_list is read as a map from number to name: the keys are compared with
				// phoneMap and the values become the upload names.
				for (String pho : MainService.contact_list.keySet()) {
					if (!phoneMap.containsKey(pho))
						synFriend.put(pho, MainService.contact_list.get(pho));
				}

				ArrayList<HashMap<String, String>> uplist = new ArrayList<HashMap<String, String>>();
				for (String onepho : synFriend.keySet()) {
					try {
						HashMap<String, String> tmpmap = new HashMap<String, String>();
						// An entry is dropped when either encoding returns null or throws, so
						// uplist may be shorter than synFriend.
						String tmppho = MeeetUtil.encodePhone(onepho);
						String tmpnam = MeeetUtil.encodeName(synFriend
								.get(onepho));
						if (tmpnam != null && tmppho != null) {
							tmpmap.put("pho", tmppho);
							tmpmap.put("nam", tmpnam);
							uplist.add(tmpmap);
						}
					} catch (Exception e) {
						Log.w("upload contact for", e.toString());
					}
				}

				addList = meeetDate.uploadContactSync(applicaiton.getNowuser()
						.getUid(), uplist);
				if (addList != null) {
					for (FriendEntity fri : addList) {
						String phone;
						try {
							// Returned numbers are decoded, and the name is replaced by the device
							// contact name when that number matches one. If decoding throws, the
							// friend keeps its encoded number.
							phone = MeeetUtil.decodePhone(fri.getPho());
							fri.setPho(phone);
							String ssFna = MainService.contact_list.get(phone);
							if (ssFna != null) {
								fri.setFna(ssFna);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.v("***************************fna", fri.getFna());
					}
				}

				// Marks for deletion the gid-2 friends whose number is no longer in the device
				// contacts.
				for (String pho : phoneMap.keySet()) {
					if (!MainService.contact_list.containsKey(pho)) {
						deleteList.add(phoneMap.get(pho));
					}
				}


				// The handler continues only when "ok" is present in the data.
				Bundle bun = new Bundle();
				bun.putString("ok", "ok");
				mes.setData(bun);
				handler.sendMessage(mes);

				super.run();
			};
		}.start();

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Once the result arrives, the bar jumps to 100 and the timer is stopped before the
			// dialog closes.
			progressBar.setProgress(100);
			timer.cancel();
			String mString = msg.getData().getString("ok");
			if (mString != null && mString.equals("ok")) {
				alDialog.cancel();
				// New friends open the add screen, with "nodelete" set when nothing needs
				// deleting. Otherwise pending deletions open the delete screen. With neither, a
				// toast confirms the sync.
				if (addList != null && addList.size() != 0) {
					Intent synAddActivity = new Intent(AllFriendActivity.this,
							SynAddFriendActivity.class);
					if(deleteList == null || deleteList.size() == 0){
						synAddActivity.putExtra("nodelete", "nodelete");
					}
					startActivityForResult(synAddActivity, SYS_FRIEND);

				} else {
					if (deleteList != null && deleteList.size() != 0) {
						Intent synDeleteActivity = new Intent(
								AllFriendActivity.this,
								SynDeleteFriendActivity.class);
						startActivityForResult(synDeleteActivity, SYS_FRIEND);
					}else{
						Toast.makeText(AllFriendActivity.this, "同步完成",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * This runs on the Timer's own thread, so it posts a message to mHandler instead of touching
	 * the bar itself.
	 */
	class TaskTimer extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = PROGRESS_ING;
			mHandler.sendMessage(message);
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_ING:
				// The bar gains 5 per tick up to 75 (15 ticks), then 1 per tick up to 90, then
				// holds. After 20 ticks it reads 75 + 5 = 80.
				if (progressBar.getProgress() < 75) {
					progress += 5;
					progressBar.setProgress(progress);
				} else if (progressBar.getProgress() >= 75
						&& progressBar.getProgress() < 90) {
					progress += 1;
					progressBar.setProgress(progress);
				}

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	// 发送邀请
	public void inviteUser(FriendEntity fri) {
		applicaiton.setUserFlow(applicaiton.getFriend_no_reg_hint());
		final FriendEntity finalfri = fri;
		final Dialog dialog = new Dialog(this);
		View addView = LayoutInflater.from(this).inflate(R.layout.new_dialog,
				null);
		TextView addSubTView = (TextView) addView.findViewById(R.id.textSub);
		addSubTView.setText(getResources().getString(R.string.invite_now));
		final TextView addCancelTView = (TextView) addView
				.findViewById(R.id.textCancel);
		addCancelTView
				.setText(getResources().getString(R.string.later_oper));
		final EditText addEdt = (EditText) addView
				.findViewById(R.id.edtCreate);
		addEdt.setVisibility(View.GONE);
		TextView titleTView = (TextView) addView.findViewById(R.id.textTitle);
		titleTView.setText(getResources().getString(R.string.hint_str));
		titleTView.setVisibility(View.VISIBLE);
		TextView contentTView = (TextView) addView.findViewById(R.id.hint_txt);
		contentTView.setVisibility(View.VISIBLE);
		// Every "0" character in the hint text is replaced with the friend's name.
		String content = getResources().getString(R.string.user_no_reg_hint);
		content = content.replace("0", fri.getFna());
		contentTView.setText(content);

		MainService.setViewSelEffect(this, addSubTView,0);
		MainService.setViewSelEffect(this, addCancelTView,0);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(addView);
		dialog.show();
		addSubTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton.getFriend_invite_sms());
				String numString = finalfri.getPho();
				// An empty number shows a toast instead of the SMS. The dialog closes either way.
				if (numString.length() > 0) {
					// 发送邀请
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri
							.parse("smsto:" + numString));
					sendIntent.putExtra("sms_body", applicaiton.getInviteSms());
					AllFriendActivity.this.startActivity(sendIntent);

				} else {
					Toast.makeText(AllFriendActivity.this, "请选择要邀请的好友",
							Toast.LENGTH_SHORT).show();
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

	/**
	 * A flag of 2 lists the gid-2 group and 3 the gid-3 group. Any other flag yields an empty
	 * list.
	 */
	private void refreshListView(int flag) {
		try {
			ArrayList<FriendEntity> mylist = new ArrayList<FriendEntity>();

			// 2 手机好友分组，3 网络好友分组
			if (flag == 3 && net_selgroup.getFri() != null) {
				for (FriendEntity onefriend : net_selgroup.getFri()) {
					mylist.add(onefriend);
				}
			}
			if (flag == 2 && phone_selgroup.getFri() != null) {
				for (FriendEntity onefriend : phone_selgroup.getFri()) {
					mylist.add(onefriend);
				}
			}
			ArrayList<String> pinyinList = new ArrayList<String>();
			ArrayList<String> letterList = new ArrayList<String>();
			ArrayList<String> tmpletterList = new ArrayList<String>();
			Map<String, FriendEntity> tmpMap = new HashMap<String, FriendEntity>();
			String sspinyin = "";
			for (int i = 0; i < mylist.size(); i++) {
				// Entries that MeeetUtil.isEmpty rejects are left out of both the keys and the
				// map.
				if (!MeeetUtil.isEmpty(mylist.get(i))) {
					FriendEntity freObject = mylist.get(i);
					sspinyin = MeeetUtil.converterToPinYin(freObject.getFna());
					if (tmpMap.keySet().contains(sspinyin)) {

						// The suffix builds up, so a clash on "li" tries "li1" and, if that is
						// taken too, "li12". Each friend therefore gets its own key in tmpMap.
						for (int j = 1;; j++) {// 拼音重复时加标志区分
							sspinyin = sspinyin + j;
							if (!tmpMap.keySet().contains(sspinyin)) {
								break;
							}
						}
					}
					pinyinList.add(sspinyin);
					tmpMap.put(sspinyin, mylist.get(i));
				}
			}
			// Plain String order: upper-case letters sort before lower-case ones, and digits sort
			// before both.
			Collections.sort(pinyinList, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
			// Collects the distinct first characters in sorted order for the index.
			for (int i = 0; i < pinyinList.size(); i++) {
				String tmppre = pinyinList.get(i);
				if (tmppre != null && tmppre.length() > 0) {
					if (!tmpletterList.contains(tmppre.substring(0, 1))) {
						tmpletterList.add(tmppre.substring(0, 1));
					}
				}
			}
			// "#" is always the index's first entry, ahead of the letters found.
			letterList.add("#");
			for (int i = 0; i < tmpletterList.size(); i++) {
				letterList.add(tmpletterList.get(i).toUpperCase());
			}
			letterListView.setData(letterList);

			String[] mNames = new String[pinyinList.size()];
			mNames = pinyinList.toArray(mNames);
			// The adapter gets the sorted keys and the map from key to friend, which it uses to
			// find the friend for each row.
			ListAdapter friendAdapter = new ListAdapter(this, mNames,
					null, tmpMap);
			friendAdapter.setShowPho(true);
			friend_lv.setAdapter(friendAdapter);
		} catch (Exception e) {
			// Any failure, such as a missing group, is only logged, and the list keeps its
			// previous adapter.
			Log.e("AllFriendActivity", e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The task is queued only when the add or delete screen returns SYS_FRIEND as its result.
		if (requestCode == SYS_FRIEND && resultCode == SYS_FRIEND) {
			Task synTask = new Task(14, null);
			MainService.newTask(synTask);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
