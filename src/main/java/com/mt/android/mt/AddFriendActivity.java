/*
 * Lets the user pick friends to add to the group passed in the "group" intent extra, choosing from
 * two candidate lists (global groups with gid 2 and gid 3) with members of that group removed.
 * initView builds the candidate lists from MainService.g_groupFriend, and the two refresh methods
 * turn a list into a pinyin-sorted adapter plus a letter index bar. itemClickListener and
 * selectedClickListener keep select_friends, seleFriendEntities, layoutMap, the adapter's tick map
 * and the chip row in step. The finish button uploads the selected uids on a background thread,
 * and InnerHandler reports the result on the main thread, closing the screen unless the invite
 * dialog is still open.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.DensityUtil;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.ListAdapter;
import com.mt.android.widget.RightCharacterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AddFriendActivity extends BaseActivity implements IMeeetActivity {

	/**
	 * 联系人TextView
	 */
	private TextView register;

	/**
	 * 非联系人TextView
	 */
	private TextView no_register;

	/**
	 * 好友列表
	 */
	private ListView friend_lv;
	/**
	 * 提交按钮
	 */
	private RelativeLayout commit_bt;

	LinearLayout select_listLayout;
	/**
	 * Copy of the gid 2 group's friends minus current members; stays null if no such group exists,
	 * in which case refreshContactsListView throws inside its try and only logs.
	 */
	private ArrayList<FriendEntity> contacts = null;
	private ArrayList<FriendEntity> net_friends = null;
	private MeeetDataIF meeeData = null;
	/**
	 * Upper-case letter last touched on the index bar, shown in the big letter overlay by
	 * onLetterChange.
	 */
	private String touchedLetter = "";
	private TextView big_letter;

	/**
	 * 字母索引条
	 */
	private RightCharacterListView letterListView;

	private FriendGroupEntity group;
	private ListAdapter listAdapter;

	/**
	 * True while the SMS invite dialog is open; InnerHandler then does not finish the activity, so
	 * the dialog's buttons decide when to leave.
	 */
	private boolean invite_show = false;
	// 布局填充类
	private LayoutInflater layoutInflater;
	/**
	 * 选中的好友
	 */
	public HashMap<String, FriendEntity> select_friends = new HashMap<String, FriendEntity>();
	private ArrayList<FriendEntity> seleFriendEntities = new ArrayList<FriendEntity>();
	/**
	 * Maps a uid String to its chip view so deselecting from the list can remove the matching
	 * chip.
	 */
	private Map<String, Object> layoutMap = new HashMap<String, Object>();

	private View big_letterLayout;// 大写字母视图
	private Button return_bt;

	private TextView numselTextView;

	/**
	 * Message.what value that marks the result of the add-to-group upload.
	 */
	private final int COMMIT_FRIEND = 1;

	private TextView default_text;
	/**
	 * Optional "first" extra, handed back in the result only when the invite dialog's cancel
	 * button closes the screen.
	 */
	String first;

	@Override
	protected void onResume() {
		super.onResume();
		// Records this step of the user flow each time the screen comes back to the front.
		applicaiton.setUserFlow(applicaiton.getCircle_friend_add());// 记录用户流程

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The group extra must be present: initView reads its friend list and the commit uses its
		// gid.
		group = (FriendGroupEntity) getIntent().getSerializableExtra("group");
		first = getIntent().getStringExtra("first");

		middle_View = View.inflate(this, R.layout.createrightlist, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layoutInflater = LayoutInflater.from(this);

		// Order matters: initView finds the views that initViewListener then wires up, and
		// letterListView must be assigned before refreshContactsListView calls setData on it.
		meeeData = new MeeetDataIF();
		// 初始化控件
		initView();
		// 初始化控件监听事件
		initViewListener();
		// 获取选择字符索引条
		letterListView = (RightCharacterListView) this
				.findViewById(R.id.rightCharacterListView_sel);
		// 大写字母
		big_letterLayout = this.findViewById(R.id.big_letter);
		// Any touch on the big letter overlay hides it; returning false leaves the touch
		// unconsumed.
		big_letterLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				big_letterLayout.setVisibility(View.GONE);
				return false;
			}
		});
		big_letter = (TextView) findViewById(R.id.textView3);
		letterListView
				.setOnTouchingLetterChangedListener(new RightCharacterListView.OnTouchingLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(String s) {
						// The row to jump to is the count of keys whose first character codes
						// below the touched letter. With keys in ascending order that is the first
						// row for that letter; e.g. keys [an, bo, chen, ci] and touch "C" count
						// "an" and "bo", so index 2 lands on "chen". "a" always jumps to row 0.
						int index = 0;
						s = s.toLowerCase();
						touchedLetter = s.toUpperCase();// 显示大写
						ListAdapter adapter = (ListAdapter) friend_lv
								.getAdapter();

						if (adapter != null) {
							String[] keys = adapter.getStringArr();
							for (int i = 0; i < keys.length; i++) {
								if ("a".equals(s)) {
									index = 0;
								} else {
									// An empty key (a friend without a name) sorts first.
									if (keys[i].length() == 0 || MeeetUtil.character2ASCII(
											keys[i].substring(0, 1)) < MeeetUtil
											.character2ASCII(s)) {
										index++;
									}
								}
							}
							// Scrolls so the chosen row sits at the very top, offset 0.
							friend_lv.setSelectionFromTop(index, 0);
						}
					}

					// 显示大写
					@Override
					public View onLetterChange() {
						// Puts the last touched letter into the overlay and hands the overlay view
						// back to the index bar.
						big_letter.setText(touchedLetter);
						return big_letterLayout;
					}
				});
		refreshContactsListView();// 刷新联系人列表
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	/**
	 * 初始化操作
	 */
	@Override
	public void init() {
		// Re-reads the target group from the intent, the same way onCreate does.
		group = (FriendGroupEntity) getIntent().getSerializableExtra("group");
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		// Hint text shown while nothing is selected; the selection listeners hide or show it by
		// the size of select_friends.
		default_text = (TextView) findViewById(R.id.deflaut_text);
		default_text.setBackgroundColor(getResources().getColor(R.color.blog_ottime_color));
		default_text.setText(R.string.addfriend_tip1);
		default_text.setVisibility(View.VISIBLE);

		commit_bt = (RelativeLayout) findViewById(R.id.nextlayout);
		MainService.setViewSelEffect(this, commit_bt, R.drawable.press_bg);

		TextView temp = (TextView) findViewById(R.id.register_first_text);
		temp.setText(R.string.add_friend);
		TextUtil.setBold(temp);

		temp = (TextView) findViewById(R.id.welcom_text1);
		temp.setText(R.string.addfriend_tip);
		((ImageView) findViewById(R.id.next_img))
				.setImageResource(R.drawable.new_register);
		temp = (TextView) findViewById(R.id.next_text);
		temp.setText(R.string.finish);
		TextUtil.setBold(temp);

		return_bt = (Button) findViewById(R.id.new_register_return);
		return_bt.setOnTouchListener(MainService.BackButtonOnTouchListener);

		select_listLayout = (LinearLayout) findViewById(R.id.createright_sellist);

		register = (TextView) findViewById(R.id.register_select);
		register.setText(R.string.contact);
		TextUtil.setBold(register);
		// Tag 1 marks the tab that is showing, 0 the other one. Each click handler acts only when
		// its tab's tag is 0 and then swaps the tags. The contacts tab starts active to match the
		// refresh at the end of onCreate.
		register.setTag(1);

		no_register = (TextView) findViewById(R.id.rightlist_headtitle);
		no_register.setText(R.string.net_friend);
		TextUtil.setBold(no_register);
		no_register.setTag(0);

		friend_lv = (ListView) findViewById(R.id.createright_list);
		// Scans the global groups: gid 2 fills contacts and gid 3 fills net_friends. Each is
		// copied into a new ArrayList, so removing current members does not change the global
		// lists.
		for (int i = 0; i < MainService.g_groupFriend.size(); i++) {
			FriendGroupEntity groupp = MainService.g_groupFriend.get(i);
			if (groupp.getGid() == 2) {
				contacts = new ArrayList<FriendEntity>(groupp.getFri());
				ArrayList<FriendEntity> list = (ArrayList<FriendEntity>) group
						.getFri();
				if (list != null && list.size() > 0) {
					for (int j = 0; j < list.size(); j++) {
						// Removes every candidate whose uid matches a friend already in the target
						// group.
						for (int z = 0; z < contacts.size(); z++) {
							if (contacts.get(z).getUid() == list.get(j)
									.getUid()) {
								contacts.remove(z);
							}
						}
					}
				}

			}
			if (groupp.getGid() == 3) {
				net_friends = new ArrayList<FriendEntity>(groupp.getFri());
				ArrayList<FriendEntity> list = (ArrayList<FriendEntity>) group
						.getFri();
				if (list != null && list.size() > 0) {
					for (int j = 0; j < list.size(); j++) {
						for (int z = 0; z < net_friends.size(); z++) {
							if (net_friends.get(z).getUid() == list.get(j)
									.getUid()) {
								net_friends.remove(z);
							}
						}
					}
				}
			}
			// Stops scanning once both candidate lists have been found.
			if (contacts != null && net_friends != null) {
				break;
			}
		}

	}

	/**
	 * 初始化控件监听器
	 */
	private void initViewListener() {

		// Back returns result code 2 with the group, the same code the success and invite-cancel
		// paths use.
		return_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("group", group);
				setResult(2, data);
				finish();
			}
		});
		commit_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton.getCircle_friend_ok());
				// With nothing selected only a hint toast appears and nothing is sent.
				if (select_friends.size() == 0) {
					Toast.makeText(AddFriendActivity.this,
							R.string.select_user_hint, Toast.LENGTH_SHORT)
							.show();
				} else {
					// Builds the uid list for the server: keys of friends not yet in the group are
					// appended, each followed by a comma while more keys remain; friends already
					// in the group are skipped and only set isInGroup.
					String ffuids = "";
					Set<String> setbind = select_friends.keySet();
					Iterator<String> it = setbind.iterator();
					boolean NoReg = false;
					boolean isInGroup = false;
					while (it.hasNext()) {
						String str = it.next();
						FriendEntity fri = select_friends.get(str);
						if (group.containFriById(fri.getUid())) {
							isInGroup = true;
							continue;
						}

						// An isreg of 0 marks an unregistered friend, which triggers the SMS
						// invite dialog.
						if (fri.getIsreg() == 0) {
							NoReg = true;
						}

						if (it.hasNext()) {
							str = str + ",";
						}
						ffuids = ffuids + str;
					}

					// The invite dialog opens before the upload starts; the upload still runs
					// whatever the user picks in the dialog.
					if (NoReg) {
						inviteUser();
					}
					// The else branch is reached only when every selected friend was already in
					// the group, since any other friend adds its uid to ffuids.
					if (ffuids.length() != 0 || !isInGroup) {
						final String fuids = ffuids;
						// The network call runs off the main thread; its outcome travels to
						// InnerHandler as a COMMIT_FRIEND message.
						Thread dojob = new Thread() {
							public void run() {
								boolean ok = meeeData.addUserToGroup(
										applicaiton.getNowuser().getUid(),
										group.getGid(), fuids);
								Message msg = new Message();
								msg.what = COMMIT_FRIEND;
								if (ok) {

									// On success all selected friends are added to both the local
									// group and the global group entry with the same gid, so other
									// screens see the new members.
									for (FriendGroupEntity gobject : MainService.g_groupFriend) {
										if (gobject.getGid() == group.getGid()) {
											FriendEntity[] fris = new FriendEntity[select_friends
													.values().size()];
											select_friends.values()
													.toArray(fris);
											for (int i = 0; i < fris.length; i++) {
												FriendEntity fri = fris[i];
												group.getFri().add(fri);
												gobject.getFri().add(fri);
											}
											break;
										}
									}
									// arg1 carries the outcome to the handler: 1 for success, 0
									// for failure.
									msg.arg1 = 1;
									// 将新人加入群组代码
								} else {
									msg.arg1 = 0;
								}
								handler.sendMessage(msg);
							}
						};
						dojob.start();
					} else {
						Toast.makeText(AddFriendActivity.this,
								R.string.already_in_group, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks on the tab that is already showing do nothing.
				int clicked = (Integer) v.getTag();
				if (clicked == 0) {
					applicaiton
							.setUserFlow(applicaiton.getCircle_friend_add());
					register.setBackgroundColor(getResources().getColor(
							R.color.blog_ottime_color));
					register.setTextColor(getResources()
							.getColor(R.color.white));

					no_register.setBackgroundColor(getResources().getColor(
							R.color.second_title));
					no_register.setTextColor(getResources().getColor(
							R.color.create_blog_color));

					// Rebuilds the list from contacts; its tick map is rebuilt from
					// select_friends, so selections survive switching tabs.
					refreshContactsListView();

					register.setTag(1);
					no_register.setTag(0);
				}
			}
		});
		no_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int clicked = (Integer) v.getTag();
				if (clicked == 0) {
					applicaiton
							.setUserFlow(applicaiton.getCircle_friend_add_net());

					register.setBackgroundColor(getResources().getColor(
							R.color.second_title));
					register.setTextColor(getResources().getColor(
							R.color.create_blog_color));

					no_register.setBackgroundColor(getResources().getColor(
							R.color.blog_ottime_color));
					no_register.setTextColor(getResources()
							.getColor(R.color.white));

					// Same as the contacts tab but over net_friends.
					refreshnetListView();
					no_register.setTag(1);
					register.setTag(0);
				}
			}
		});

		numselTextView = (TextView) findViewById(R.id.select_num);
		TextUtil.setBold(numselTextView);
		// The count label starts at zero; the selection listeners rewrite it after each change.
		numselTextView.setText("(0)");
	}

	/**
	 * Shows the invite dialog for unregistered selections: one button opens the SMS app, the other
	 * closes this screen.
	 */
	public void inviteUser() {
		applicaiton.setUserFlow(applicaiton.getFriend_no_reg_hint());// 选择了未注册好友，提示邀请

		invite_show = true;
		final Dialog dialog = new Dialog(AddFriendActivity.this);
		View addView = layoutInflater.inflate(R.layout.new_dialog, null);
		TextView addSubTView = (TextView) addView.findViewById(R.id.textSub);
		addSubTView.setText(getResources().getString(R.string.invite_now));

		TextView addCancelTView = (TextView) addView
				.findViewById(R.id.textCancel);
		addCancelTView.setText(getResources().getString(R.string.later_oper));
		EditText addCorEditText = (EditText) addView
				.findViewById(R.id.edtCreate);
		addCorEditText.setVisibility(View.GONE);

		TextView tmpView = (TextView) addView.findViewById(R.id.textTitle);
		tmpView.setText(getResources().getString(R.string.hint_str));
		tmpView.setVisibility(View.VISIBLE);

		tmpView = (TextView) addView.findViewById(R.id.hint_txt);
		tmpView.setVisibility(View.VISIBLE);
		tmpView.setText(getResources().getString(R.string.invite_hint1));

		MainService.setViewSelEffect(AddFriendActivity.this, addSubTView, 0);
		MainService.setViewSelEffect(AddFriendActivity.this, addCancelTView, 0);

		// A transparent window background lets only the inflated dialog layout show.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(addView);
		dialog.show();

		addSubTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton.getFriend_invite_sms());// 短信邀请;
				// Joins the phones of selected friends whose isreg is not 1 with ";", e.g. p1 and
				// p2 give "smsto:p1;p2".
				String numString = "";
				for (FriendEntity onefriend : select_friends.values()) {
					if (onefriend.getIsreg() != 1) {
						if (numString.length() > 0) {
							numString = numString + ";" + onefriend.getPho();
						} else {
							numString = numString + onefriend.getPho();
						}
					}
				}

				if (numString.length() > 0) {
					Intent intent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("smsto:" + numString));
					// The sms_body extra pre-fills the message text in the SMS app.
					intent.putExtra("sms_body", applicaiton.getInviteSms());
					startActivity(intent);
				} else {
					Toast.makeText(
							AddFriendActivity.this,
							"请选择要邀请的好友", Toast.LENGTH_SHORT).show();
				}
				// Clearing the flag lets a later success message finish the activity.
				invite_show = false;
				dialog.cancel();
			}
		});
		// "Later" closes the dialog and ends the screen with result code 2, returning the group
		// and, if given, first.
		addCancelTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invite_show = false;
				dialog.cancel();

				Intent data = new Intent();
				data.putExtra("group", group);
				if (first != null) {
					data.putExtra("first", first);
				}
				setResult(2, data);

				finish();
			}
		});
	}

	/**
	 * Tapping a chip deselects its friend, which is read from the chip's tag, unticks it in the
	 * current adapter's map and updates the count and hint.
	 */
	private View.OnClickListener selectedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			select_listLayout.removeView(v);
			FriendEntity frEntity = (FriendEntity) v.getTag();

			seleFriendEntities.remove(frEntity);
			select_friends.remove(String.valueOf(frEntity.getUid()));
			Map<String, Object> map1 = listAdapter.getMap1();
			map1.put(String.valueOf(frEntity.getUid()), false);
			listAdapter.notifyDataSetChanged();
			numselTextView.setText("(" + select_friends.size() + ")");

			if (select_friends.size() == 0) {
				default_text.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Builds one chip for the selection row, tagged with its friend so selectedClickListener can
	 * find it.
	 */
	private View newView(FriendEntity fri) {
		View flLayout = View.inflate(this, R.layout.select_ico, null);
		// The chip is 50dp wide with wrap-content height. The third argument is FrameLayout
		// gravity. The right margin of 16 is in raw pixels.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DensityUtil.dip2px(this,
				50), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		lp.setMargins(0, 0, 16, 0);
		flLayout.setLayoutParams(lp);
		flLayout.setOnClickListener(selectedClickListener);// 绑定删除事件
		ImageView imageView = (ImageView) flLayout
				.findViewById(R.id.select_ico_img);
		TextView nameTextView = (TextView) flLayout
				.findViewById(R.id.select_name);
		flLayout.setTag(fri);
		// Unregistered friends get a fixed icon; others load their small image asynchronously.
		if (fri.getIsreg() == 0) {
			imageView.setImageResource(R.drawable.no_register_ico);
		} else {
			String ico = MeeetUtil.getUrlStrImgType(fri.getIco(), "s");
			MeeetApplication.anseylodar.showportAnsy(imageView, ico);
		}

		// Names longer than three characters are cut to three plus "...", e.g. a five-character
		// name shows its first three then "...".
		if (fri.getFna().length() > 3) {
			nameTextView.setText(fri.getFna().substring(0, 3) + "...");
		} else {
			nameTextView.setText(fri.getFna());
		}

		return flLayout;
	}

	/**
	 * 加载联系人信息 //初始化ui
	 */
	private void refreshContactsListView() {
		// 获取所有好友信息

		try {

			// Tick state per uid String, true when that friend is already in select_friends.
			Map<String, Object> map1 = new HashMap<String, Object>();

			for (FriendEntity onefriend : contacts) {
				if (select_friends.containsKey(String.valueOf(onefriend
						.getUid()))) {
					map1.put(String.valueOf(onefriend.getUid()), true);
				} else {
					map1.put(String.valueOf(onefriend.getUid()), false);
				}
			}

			ArrayList<String> pinyinList = new ArrayList<String>();// 每一个联系人全名拼音
			ArrayList<String> list2 = new ArrayList<String>();// 拼音首字母数组
			ArrayList<String> llList3 = new ArrayList<String>();// 显示字母数组
			Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();
			String str = "";
			String pingyin = "";
			// 验证 如果数据一样处理
			for (int i = 0; i < contacts.size(); i++) {
				if (!MeeetUtil.isEmpty(contacts.get(i))) {
					FriendEntity fri = contacts.get(i);

					pingyin = MeeetUtil.converterToPinYin(fri.getFna());

					if (map.keySet().contains(pingyin)) {

						for (int j = 1;; j++) {

							pingyin = pingyin + j;
							if (!map.keySet().contains(pingyin))
								break;
						}
					}

					pinyinList.add(pingyin);
					map.put(pingyin, contacts.get(i));

				}
			}

			// 排序
			Collections.sort(pinyinList, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});

			// Collects the distinct first characters of the sorted keys. The index bar gets "#"
			// followed by them upper-cased, e.g. keys [bo, chen, ci] give [#, B, C].
			for (int i = 0; i < pinyinList.size(); i++) {
				str = pinyinList.get(i);
				// save first char
				if (str != null && str.length() > 0
						&& !list2.contains(str.substring(0, 1))) {
					list2.add(str.substring(0, 1));
				}
			}
			llList3.add("#");
			for (int i = 0; i < list2.size(); i++) {
				str = list2.get(i);
				llList3.add(str.toUpperCase());
			}
			String[] strgArr;

			letterListView.setData(llList3);// 加载数据

			strgArr = new String[pinyinList.size()];
			strgArr = pinyinList.toArray(strgArr);
			// The adapter receives the sorted keys, the key-to-friend map and the tick map;
			// listAdapter is replaced, so selectedClickListener always edits the list that is
			// showing.
			listAdapter = new ListAdapter(this, strgArr, null, map, map1);
			listAdapter.setShowPho(true);
			listAdapter.setShowSel(true);
			listAdapter.setIs_show(true);
			friend_lv.setAdapter(listAdapter);
			friend_lv.setOnItemClickListener(itemClickListener);

		} catch (Exception ex) {
			// Any exception, such as a null candidate list, is only logged and leaves the previous
			// adapter in place.
			Log.e("AddFriendActivity", ex.toString());
		}

	}

	// 选中或取消选中好友
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Toggles one friend: every selection structure, the chip row, the row's tick image and
		// the count are updated together.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ImageView img = (ImageView) view
					.findViewById(R.id.c_rightitem_sel_s);
			FriendEntity f = (FriendEntity) parent.getAdapter().getItem(
					position);
			ListAdapter tempAdapter = (ListAdapter) parent.getAdapter();
			Map<String, Object> map = tempAdapter.getMap1();

			// Deselect path: the chip is found through layoutMap and removed from the row.
			if (select_friends.containsKey(String.valueOf(f.getUid())) == true) {
				seleFriendEntities.remove(f);
				View addView = (View) layoutMap.get(String.valueOf(f.getUid()));
				select_listLayout.removeView(addView);

				select_friends.remove(String.valueOf(f.getUid()));
				map.put(String.valueOf(f.getUid()), false);
				img.setImageResource(R.drawable.select_no);
				numselTextView.setText("(" + select_friends.size() + ")");
			} else {
				// Select path: a new chip is created and recorded in layoutMap under the uid.
				seleFriendEntities.add(f);

				View addView = newView(f);
				select_listLayout.addView(addView);
				layoutMap.put(String.valueOf(f.getUid()), addView);

				select_friends.put(String.valueOf(f.getUid()), f);
				img.setImageResource(R.drawable.select_ok);
				map.put(String.valueOf(f.getUid()), true);
				numselTextView.setText("(" + select_friends.size() + ")");
			}

			// The hint shows only when the selection is empty.
			if (select_friends.size() == 0) {
				default_text.setVisibility(View.VISIBLE);
			} else {
				default_text.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * 加载非联系人信息
	 */
	private void refreshnetListView() {
		// 获取所有好友信息

		try {

			// Mirror of refreshContactsListView over net_friends; the adapter setup differs only
			// in skipping setIs_show.
			Map<String, Object> map1 = new HashMap<String, Object>();

			for (FriendEntity onefriend : net_friends) {
				if (select_friends.containsKey(String.valueOf(onefriend
						.getUid()))) {
					map1.put(String.valueOf(onefriend.getUid()), true);
				} else {
					map1.put(String.valueOf(onefriend.getUid()), false);
				}
			}

			ArrayList<String> pinyinList = new ArrayList<String>();// 每一个联系人全名拼音
			ArrayList<String> list2 = new ArrayList<String>();// 拼音首字母数组
			ArrayList<String> llList3 = new ArrayList<String>();// 显示字母数组
			Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();
			String str = "";
			String pingyin = "";
			// 验证 如果数据一样处理
			for (int i = 0; i < net_friends.size(); i++) {
				if (!MeeetUtil.isEmpty(net_friends.get(i))) {
					FriendEntity fri = net_friends.get(i);
					pingyin = MeeetUtil.converterToPinYin(fri.getFna());
					// Same clash handling as the contacts list: digits are appended until the key
					// is unused.
					if (map.keySet().contains(pingyin)) {

						for (int j = 1;; j++) {
							pingyin = pingyin + j;
							if (!map.keySet().contains(pingyin))
								break;
						}
					}
					pinyinList.add(pingyin);
					map.put(pingyin, net_friends.get(i));
				}
			}

			// 排序
			Collections.sort(pinyinList, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});

			for (int i = 0; i < pinyinList.size(); i++) {
				str = pinyinList.get(i);
				// save first char
				if (str != null && str.length() > 0
						&& !list2.contains(str.substring(0, 1))) {
					list2.add(str.substring(0, 1));
				}
			}
			// "#" always leads the index bar, ahead of the first letters taken from the keys.
			llList3.add("#");
			for (int i = 0; i < list2.size(); i++) {
				str = list2.get(i);
				llList3.add(str.toUpperCase());
			}
			String[] strgArr;

			letterListView.setData(llList3);// 加载数据

			strgArr = new String[pinyinList.size()];
			strgArr = pinyinList.toArray(strgArr);
			listAdapter = new ListAdapter(this, strgArr, null, map, map1);
			listAdapter.setShowPho(true);
			listAdapter.setShowSel(true);
			friend_lv.setAdapter(listAdapter);
			friend_lv.setOnItemClickListener(itemClickListener);
		} catch (Exception ex) {
			Log.e("AddFriendActivity", ex.toString());
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private InnerHandler handler = new InnerHandler();

	class InnerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case COMMIT_FRIEND:
				if (msg.arg1 == 1) {
					Toast.makeText(AddFriendActivity.this,
							R.string.user_to_group_success, Toast.LENGTH_SHORT)
							.show();
					// Asks the activity registered as "Mt" to refresh; msg.obj is never set by the
					// commit thread, so null is passed.
					IMeeetActivity mt = (IMeeetActivity) MainService
							.getActivityByName("Mt");
					mt.refresh(MtActivity.BGLOGIN_GF_OK, msg.obj);

					// Finishes with result code 2 only when no invite dialog is open; otherwise
					// the dialog's buttons handle leaving.
					if (!invite_show) {
						Intent data = new Intent();
						data.putExtra("group", group);
						setResult(2, data);
						finish();
					}
				} else {
					// On failure only a toast appears; the selection stays so the user can try
					// again.
					Toast.makeText(AddFriendActivity.this,
							R.string.user_to_group_error, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}
	}
}
