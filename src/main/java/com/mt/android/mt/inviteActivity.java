/*
 * Shows a checklist of friends from the group with gid 2 who aren't registered (getIsreg() other
 * than 1), sorted by the pinyin of their names and indexed by a letter bar on the right, and sends
 * an SMS invite to the ones picked. onCreate fills inviteFriendList, then refreshnetListView
 * builds the adapter and the letter bar from it. Picks are held by uid string in three places that
 * the click listeners keep in step: sel_Friends, layoutMap (a small chip view per pick in
 * select_listLayout) and the adapter's getMap1() flags, with num as the count shown. The finish
 * button sends the picked phone numbers to an SMS app.
 */
package com.mt.android.mt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Map;

public class inviteActivity extends BaseActivity implements IMeeetActivity {

	/**
	 * Built once in refreshnetListView; the click listeners read its getMap1() flags, so they rely
	 * on that method having set it.
	 */
	ListAdapter listAdapter;
	private LinearLayout select_listLayout;
	private View big_letterLayout;
	private RightCharacterListView letterListView;
	private TextView big_letter;
	private RelativeLayout commitBtn;
	/**
	 * Picked friends keyed by String.valueOf(uid); both the list toggle and the chip removal use
	 * this key.
	 */
	HashMap<String, FriendEntity> sel_Friends = new HashMap<String, FriendEntity>();
	/**
	 * Filled only by initInviteData; refreshnetListView reads it but never changes it.
	 */
	private ArrayList<FriendEntity> inviteFriendList = new ArrayList<FriendEntity>();
	private TextView numselTextView;
	/**
	 * Kept apart from sel_Friends.size() and clamped at 0 on every change, so the shown "(n)"
	 * relies on each add and remove being matched.
	 */
	private int num = 0;// 选中的好友数目
	private ListView inviteListView;
	private TextView default_text;
	/**
	 * Upper-cased copy of the last letter touched, kept so onLetterChange can show it.
	 */
	private String touchedLetter = "";
	/**
	 * Chip view per picked uid, so unticking a row in the list can find and remove its chip.
	 */
	private Map<String, Object> layoutMap = new HashMap<String, Object>();
	private Button backBtn;

	@Override
	public void init() {

	};

	/**
	 * Records the invite step in the application's user-flow tracking each time the screen comes
	 * back.
	 */
	protected void onResume() {
		super.onResume();

		// 记录用户流程
		applicaiton.setUserFlow(applicaiton.getPerson_invite_friend());
	};

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		middle_View = View.inflate(this, R.layout.invite_friend, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		initView();// 初始化界面
		initInviteData();
		letterListView = (RightCharacterListView) findViewById(R.id.rightCharacterListView_invite);
		big_letterLayout = findViewById(R.id.big_letter);
		big_letterLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the big-letter overlay hides it; returning false leaves the event
				// unconsumed.
				big_letterLayout.setVisibility(View.GONE);
				return false;
			}
		});
		// 大的字母层
		big_letter = (TextView) findViewById(R.id.textView3);
		// 右面条目
		letterListView
				.setOnTouchingLetterChangedListener(new RightCharacterListView.OnTouchingLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(String s) {

						// The letter is lower-cased here to compare against the pinyin keys, while
						// touchedLetter keeps the upper-case form for display.
						String letter = s.toLowerCase();
						touchedLetter = letter.toUpperCase();
						ListAdapter adapter = (ListAdapter) inviteListView
								.getAdapter();
						if (adapter != null) {
							String[] keys = adapter.getStringArr();
							// 该字母首次出现的位置
							int position = 0;
							// Counts the keys whose first character sorts before the letter; since
							// the keys are sorted this is the index of the first key at or after
							// it, e.g. keys {"li","wang","zhang"} and letter "w" give 1. "a"
							// always jumps to the top.
							for (int i = 0; i < keys.length; i++) {
								if ("a".equals(letter)) {
									position = 0;
								} else {

									// An empty key (a friend without a name) sorts first.
									if (keys[i].length() == 0 || MeeetUtil.character2ASCII(keys[i]
											.substring(0, 1)) < MeeetUtil
												.character2ASCII(letter)) {
										position++;
									}
								}

							}
							// Scrolls so that row is at the top; a letter past every key gives
							// keys.length.
							inviteListView.setSelectionFromTop(position, 0);

						}

					}

					@Override
					public View onLetterChange() {
						// Returns the overlay for the letter bar to show, with the letter saved by
						// the last onTouchingLetterChanged call.
						big_letter.setText(touchedLetter);
						return big_letterLayout;
					}
				});
		// Must run after initInviteData and after letterListView is found, because it fills both
		// the list and the letter bar. inviteListView is found even when no phone-contact group
		// exists; the list is then empty.
		refreshnetListView();
		// 返回
		backBtn.setOnTouchListener(MainService.BackButtonOnTouchListener);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inviteActivity.this.finish();
			}
		});

		// Gives the finish button its pressed background before its click handler is attached.
		MainService.setViewSelEffect(this, commitBtn,R.drawable.press_bg);

		commitBtn.setOnClickListener(commitBtnClickListener);

	};



	/**
	 * Only finds views and sets fixed texts; default_text starts visible and acts as the hint
	 * shown while nothing is picked.
	 */
	private void initView() {
		default_text = (TextView) findViewById(R.id.deflaut_text);
		default_text.setBackgroundColor(getResources().getColor(
				R.color.blog_ottime_color));
		default_text.setVisibility(View.VISIBLE);
		default_text.setText(R.string.invite_friend_tip);

		// 完成按钮
		commitBtn = (RelativeLayout) findViewById(R.id.nextlayout);

		TextView titleText = (TextView) findViewById(R.id.register_first_text);
		titleText.setText(R.string.invite_friend);
		TextUtil.setBold(titleText);

		TextView titleText1 = (TextView) findViewById(R.id.welcom_text1);
		titleText1.setText(R.string.invite_second_title1);
		// 完成按钮图片
		ImageView commimage = (ImageView) findViewById(R.id.next_img);
		commimage.setImageResource(R.drawable.new_register);
		// 完成按钮文字
		TextView commtext = (TextView) findViewById(R.id.next_text);
		commtext.setText(R.string.finish);
		TextUtil.setBold(commtext);

		backBtn = (Button) findViewById(R.id.new_register_return);
		backBtn.setOnTouchListener(MainService.BackButtonOnTouchListener);

		// 选中数量
		numselTextView = (TextView) findViewById(R.id.select_num);
		TextUtil.setBold(numselTextView);
		// Starts at "(0)" to match num and the empty sel_Friends.
		numselTextView.setText("(0)");
		TextView select_num_text = (TextView) findViewById(R.id.textView1);
		TextUtil.setBold(select_num_text);
		select_listLayout = (LinearLayout) findViewById(R.id.createright_sellist);

	}

	// 设置好友列表
	private void initInviteData() {
		// The list view is found before the try, so it is set even if reading the groups throws.
		inviteListView = (ListView) findViewById(R.id.invitefriend_list);
		try {

			FriendGroupEntity phoneGroup = null;

			// 查找手机联系人分组
			for (FriendGroupEntity onegroup : MainService.g_groupFriend) {
				// Stops at the first group with gid 2; if none exists, inviteFriendList stays
				// empty.
				if (onegroup.getGid() == 2) {

					phoneGroup = onegroup;
					break;
				}
			}
			if (phoneGroup != null) {
				for (FriendEntity onefriend : phoneGroup.getFri()) {
					// Anyone whose getIsreg() isn't 1 is treated as someone to invite.
					if (onefriend.getIsreg() != 1) {
						inviteFriendList.add(onefriend);
					}
				}

			}

		} catch (Exception e) {
			// On an exception, the friends added before it are kept.
			Log.e("setfrinedlistData", e.toString());
		}
	}

	AdapterView.OnItemClickListener friendItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The tick icon is changed on the row directly, so no adapter refresh is needed on
			// this path.
			ImageView img = (ImageView) view
					.findViewById(R.id.c_rightitem_sel_s);
			FriendEntity friendEntity = (FriendEntity) parent
					.getAdapter().getItem(position);
			// Updates these adapter flags as well, so the tick stays right when rows are recycled
			// on scroll.
			Map<String, Object> map = listAdapter.getMap1();
			if (sel_Friends
					.containsKey(String.valueOf(friendEntity.getUid()))) {
				sel_Friends.remove(String.valueOf(friendEntity.getUid()));
				img.setImageResource(R.drawable.select_no);
				// 删除选中条目
				View view1 = (View) layoutMap.get(String.valueOf(friendEntity
						.getUid()));
				map.put(String.valueOf(friendEntity.getUid()), false);
				select_listLayout.removeView(view1);

				// Deselect path: removes the friend from sel_Friends, the chip row and the flags,
				// then lowers the count.
				num = num - 1;
				if (num < 0) {
					num = 0;
				}
				// 设置选中人数
				numselTextView.setText("(" + num + ")");

			} else {// 不包含该好友
				// Select path: adds a chip through newView and keeps it in layoutMap so a later
				// untick can remove it.
				sel_Friends.put(String.valueOf(friendEntity.getUid()),
						friendEntity);
				img.setImageResource(R.drawable.select_ok);
				// 增加选中条目

				View view1 = newView(friendEntity);
				select_listLayout.addView(view1);
				layoutMap.put(String.valueOf(friendEntity.getUid()), view1);
				map.put(String.valueOf(friendEntity.getUid()), true);

				num = num + 1;
				if (num < 0) {
					num = 0;
				}
				// 设置选中人数
				numselTextView.setText("(" + num + ")");
			}

			// The hint shows only when nothing is picked.
			if (num == 0) {
				default_text.setVisibility(View.VISIBLE);
			} else {
				default_text.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Builds the chip for one picked friend, 50 dp wide with a 16 px right margin. The friend is
	 * stored as its tag so the removal listener can find the uid again.
	 */
	private View newView(FriendEntity fri) {
		View flLayout = View.inflate(this, R.layout.select_ico, null);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				DensityUtil.dip2px(this, 50), FrameLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(0, 0, 16, 0);
		flLayout.setLayoutParams(lp);
		flLayout.setOnClickListener(listener);

		ImageView imageView = (ImageView) flLayout
				.findViewById(R.id.select_ico_img);
		TextView nameTextView = (TextView) flLayout
				.findViewById(R.id.select_name);

		flLayout.setTag(fri);
		// A getIsreg() of exactly 0 gets a placeholder icon; any other value loads the small ("s")
		// version of the friend's icon asynchronously.
		if (fri.getIsreg() == 0) {
			imageView.setImageResource(R.drawable.no_register_ico);
		} else {
			String ico = MeeetUtil.getUrlStrImgType(fri.getIco(), "s");
			MeeetApplication.anseylodar.showportAnsy(imageView, ico);
		}

		String name;
		// Names longer than three characters are cut, e.g. "Alexander" shows as "Ale...".
		if (fri.getFna().length() > 3) {
			name = fri.getFna().substring(0, 3) + "...";
		} else {
			name = fri.getFna();
		}
		nameTextView.setText(name);
		return flLayout;
	}

	/**
	 * 刷新邀请好友列表
	 */
	private void refreshnetListView() {
		try {
			// Selection flags by uid for the adapter; each friend gets true only if already in
			// sel_Friends.
			Map<String, Object> map1 = new HashMap<String, Object>();
			for (FriendEntity onefriend : inviteFriendList) {

				if (sel_Friends.containsKey(String.valueOf(onefriend.getUid()))) {
					map1.put(String.valueOf(onefriend.getUid()), true);

				} else {
					map1.put(String.valueOf(onefriend.getUid()), false);
				}
			}

			ArrayList<String> orderList = new ArrayList<String>();
			ArrayList<String> letterList = new ArrayList<String>();
			ArrayList<String> rightList = new ArrayList<String>();
			Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();

			for (int i = 0; i < inviteFriendList.size(); i++) {
				// Entries that MeeetUtil.isEmpty rejects are left out of the list.
				if (!MeeetUtil.isEmpty(inviteFriendList.get(i))) {
					FriendEntity fri = inviteFriendList.get(i);
					String pinyCharString = MeeetUtil.converterToPinYin(fri
							.getFna());
					// 重名时追加数字直到键唯一
					if (map.keySet().contains(pinyCharString)) {
						// Same-pinyin names get digits appended to the growing key until it is
						// unique: a second "li" becomes "li1", and a third tries "li1" and then
						// "li12".
						int kk = 1;
						while (true) {
							pinyCharString = pinyCharString + String.valueOf(kk);
							if (!map.keySet().contains(pinyCharString)) {
								break;
							}
							kk = kk + 1;
						}
					}
					orderList.add(pinyCharString);// 按名字全拼排序
					map.put(pinyCharString, inviteFriendList.get(i));
				}
			}

			// Plain String order, so the list and the letter bar follow the pinyin keys.
			Collections.sort(orderList, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});

			// 首字母排序以首字母去重显示
			for (int i = 0; i < orderList.size(); i++) {
				// Empty keys are skipped, so they add no letter to the bar.
				if (orderList.get(i) != null && !"".equals(orderList.get(i))) {
					if (!letterList.contains(orderList.get(i).substring(0, 1))) {
						letterList.add(orderList.get(i).substring(0, 1));
					}
				}
			}

			// 添加#号内容

			rightList.add("#");
			// "#" always comes first, followed by each distinct first character in sorted order,
			// upper-cased.
			for (int i = 0; i < letterList.size(); i++) {
				String text = letterList.get(i);
				rightList.add(text.toUpperCase());

			}

			// 初始化好友右面列表框数据
			letterListView.setData(rightList);

			String[] str = new String[orderList.size()];
			String[] strArr = orderList.toArray(str);
			// The adapter gets the sorted keys, the key-to-friend map and the uid flags; rows are
			// looked up through the keys.
			listAdapter = new ListAdapter(this, strArr, null, map, map1);
			listAdapter.setShowPho(true);
			listAdapter.setShowSel(true);
			listAdapter.setIs_showIco(true);
			inviteListView.setAdapter(listAdapter);
			inviteListView.setOnItemClickListener(friendItemClickListener);
		} catch (Exception e) {
			Log.e("AddFriendActivity", e.toString());
		}
	}



	// 确定按钮
	View.OnClickListener commitBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Joins the picked phone numbers with ";", e.g. two picks give "smsto:123;456". The
			// order follows the HashMap, not the order of picking.
			String numString = "";
			for (FriendEntity onefriend : sel_Friends.values()) {
				if (numString.length() > 0) {
					numString += ";" + onefriend.getPho();
				} else {
					numString += onefriend.getPho();
				}

			}
			// With no picks, a toast is shown instead of opening the SMS app.
			if (numString.length() > 0) {
				Intent it = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("smsto:" + numString));
				it.putExtra("sms_body", applicaiton.getInviteSms());
				inviteActivity.this.startActivity(it);
			} else {
				Toast.makeText(inviteActivity.this, "请选择要邀请的好友",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	// 删除事件
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping a chip unpicks that friend; unlike the list path there is no row view to
			// hand, so the flag is cleared and the adapter is told to redraw.
			select_listLayout.removeView(v);

			FriendEntity frEntity = (FriendEntity) v.getTag();

			sel_Friends.remove(String.valueOf(frEntity.getUid()));

			Map<String, Object> map = listAdapter.getMap1();

			map.put(String.valueOf(frEntity.getUid()), false);
			listAdapter.notifyDataSetChanged();

			num = num - 1;
			if (num < 0) {
				num = 0;
			}

			numselTextView.setText("(" + num + ")");
			if (num == 0) {
				// Hides nothing when picks remain, since the hint is already gone while num is
				// above 0.
				default_text.setVisibility(View.VISIBLE);
			}

		}
	};
}
