/*
 * Lets the user pick more receivers for the item identified by the `bid` extra, using global
 * friend groups 2 (registered contacts) and 3 (net friends). Friends already in the `blogreceiver`
 * extra are left out of both groups. One group at a time fills the list, sorted by pinyin key,
 * with a letter index alongside. Tapping a row or a chip in the selection strip toggles the friend
 * in `sel_Friends`, which persists across tab switches. Commit joins the selected uids and names
 * with commas and calls `addBlogReceiver` on a worker thread. The handler then reports the outcome
 * and, on success, returns the lists to the caller.
 */
package com.mt.android.mt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import java.util.Map;

public class AddReceiverActivity extends BaseActivity implements IMeeetActivity {

	private Button backBtn;

	/**
	 * Stays 0 when the starting intent carries no `bid`; commit then sends no request and reports
	 * failure.
	 */
	private int bid;

	/**
	 * Uids that already receive; must be read before `initInviteData`, which filters both groups
	 * against it.
	 */
	private ArrayList<Integer> receiverList;

	private RelativeLayout commitBtn;

	private TextView numselTextView;

	private View big_letterLayout;

	private RightCharacterListView letterListView;

	private TextView big_letter;

	private ListView inviteListView;

	private LinearLayout select_listLayout;

	private TextView register;

	private TextView no_register;

	/**
	 * Replaced by each refresh; the click listeners always read `getMap1` from whichever adapter
	 * is current.
	 */
	ListAdapter listAdapter;

	/**
	 * Selected friends keyed by uid as a string; it outlives adapter rebuilds, so each refresh
	 * derives the checked flags from it.
	 */
	HashMap<String, FriendEntity> sel_Friends = new HashMap<String, FriendEntity>();

	private MeeetDataIF meeetDataIF;

	private ArrayList<FriendEntity> phoneFriendList = new ArrayList<FriendEntity>();

	private ArrayList<FriendEntity> netFriendList = new ArrayList<FriendEntity>();

	/**
	 * Count shown as "(n)" next to the strip; raised and lowered by the two toggles and clamped at
	 * 0.
	 */
	private int num = 0;

	/**
	 * Set by the letter listener before `onLetterChange` shows it in the large overlay.
	 */
	private String touchedLetter = "";

	/**
	 * Uid string to its chip in the selection strip, so a row tap can find and remove the chip it
	 * added.
	 */
	private Map<String, Object> layoutMap = new HashMap<String, Object>();

	/**
	 * Built during activity construction on the UI thread, so its messages run there and may touch
	 * views and finish the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pd.cancel();
			// A message sent without a bundle yields an empty one here, so `ok` reads false and
			// the failure toast is shown.
			boolean ok = msg.getData().getBoolean("ok");
			String name = msg.getData().getString("name");
			String fuids = msg.getData().getString("fuids");
			if (ok) {
				Toast.makeText(AddReceiverActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				Intent data = new Intent();
				data.putExtra("names", name);
				data.putExtra("fuids", fuids);
				// Result code 9 carries the comma-joined names and uids back to the caller.
				setResult(9, data);
				finish();
			} else {
				Toast.makeText(AddReceiverActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void init() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createrightlist);
		initView();
		bid = getIntent().getIntExtra("bid", 0);
		receiverList = getIntent().getIntegerArrayListExtra("blogreceiver");
		// Needs `receiverList` from the previous line; it also assigns `inviteListView` and the
		// tab click handlers.
		initInviteData();
		meeetDataIF = new MeeetDataIF();
		letterListView = (RightCharacterListView) findViewById(R.id.rightCharacterListView_sel);
		big_letterLayout = findViewById(R.id.big_letter);
		// Any touch hides the large letter overlay; returning false leaves the event unconsumed.
		big_letterLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				big_letterLayout.setVisibility(View.GONE);
				return false;
			}
		});
		big_letter = (TextView) findViewById(R.id.textView3);
		letterListView.setOnTouchingLetterChangedListener(new RightCharacterListView.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Lowercase for the comparison below, uppercase for the overlay text.
				s = s.toLowerCase();

				touchedLetter = s.toUpperCase();

				int pos = 0;
				ListAdapter adapter = (ListAdapter) inviteListView.getAdapter();
				if (adapter != null) {
					String[] names = adapter.getStringArr();
					// The position is the count of names whose first character ranks below the
					// touched letter. For example, with names `an`, `bo` and `chen`, touching C
					// counts two names and scrolls to `chen`.
					for (int i = 0; i < names.length; i++) {
						if ("a".equals(s)) {
							pos = 0;
						} else {
							// An empty name (a friend without one) sorts first.
							if (names[i].length() == 0 || MeeetUtil.character2ASCII(names[i].substring(0, 1)) < MeeetUtil.character2ASCII((s))) {
								pos++;
							}
						}
					}
					inviteListView.setSelectionFromTop(pos, 0);
				}
			}

			@Override
			public View onLetterChange() {
				big_letter.setText(touchedLetter);
				return big_letterLayout;
			}
		});
		// Shows the contacts tab first, matching `register`'s tag of 1; it runs after
		// `letterListView` and `inviteListView` are both assigned.
		refreshContactsListView();
		backBtn.setOnTouchListener(MainService.BackButtonOnTouchListener);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		MainService.setViewSelEffect(this, this.commitBtn, R.drawable.press_bg);
		commitBtn.setOnClickListener(commitBtnClickListener);
	}

	private void initView() {
		commitBtn = (RelativeLayout) findViewById(R.id.nextlayout);
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		firstTextView.setText(R.string.add_receiver_txt);
		TextUtil.setBold(firstTextView);
		TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);
		secondTextView.setText(R.string.invite_second_title);
		ImageView nextimg = (ImageView) findViewById(R.id.next_img);
		nextimg.setImageResource(R.drawable.new_register);
		TextView nexTextView = (TextView) findViewById(R.id.next_text);
		nexTextView.setText(R.string.finish);
		TextUtil.setBold(nexTextView);
		backBtn = (Button) findViewById(R.id.new_register_return);
		backBtn.setOnTouchListener(MainService.BackButtonOnTouchListener);
		numselTextView = (TextView) findViewById(R.id.select_num);
		TextUtil.setBold(numselTextView);
		numselTextView.setText("(0)");
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		TextUtil.setBold(textView1);
		select_listLayout = (LinearLayout) findViewById(R.id.createright_sellist);
		register = (TextView) findViewById(R.id.register_select);
		register.setText(R.string.contact);
		TextUtil.setBold(register);
		// Tag 1 marks the active tab. Clicking a tab whose tag is 0 switches to it, and clicking
		// the active one does nothing.
		register.setTag(1);
		no_register = (TextView) findViewById(R.id.rightlist_headtitle);
		no_register.setText(R.string.net_friend);
		TextUtil.setBold(no_register);
		no_register.setTag(0);
	}

	private void initInviteData() {
		try {
			FriendGroupEntity group = null;

			FriendGroupEntity netgroup = null;

			// If several groups share a gid, the last one seen wins.
			for (FriendGroupEntity onegroup : MainService.g_groupFriend) {
				if (onegroup.getGid() == 2) {
					group = onegroup;
				}
				if (onegroup.getGid() == 3) {
					netgroup = onegroup;
				}
			}

			if (group != null) {
				for (FriendEntity onefriend : group.getFri()) {
					// Contacts count only when registered (`isreg` 1); net friends below are taken
					// whatever their flag. Both lists skip current receivers.
					if (onefriend.getIsreg() == 1 && !receiverList.contains(onefriend.getUid())) {
						phoneFriendList.add(onefriend);
					}
				}
			}

			if (netgroup != null) {
				for (FriendEntity onefriend : netgroup.getFri()) {
					if (!receiverList.contains(onefriend.getUid())) {
						netFriendList.add(onefriend);
					}
				}
			}

			// The refresh methods use this view, so they must not run before this assignment.
			inviteListView = (ListView) findViewById(R.id.createright_list);

			register.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int tag = (Integer) v.getTag();
					if (tag == 0) {
						register.setBackgroundColor(getResources().getColor(R.color.blog_ottime_color));
						register.setTextColor(getResources().getColor(R.color.white));
						no_register.setBackgroundColor(getResources().getColor(R.color.second_title));
						no_register.setTextColor(getResources().getColor(R.color.create_blog_color));
						refreshContactsListView();
						register.setTag(1);
						no_register.setTag(0);
					}
				}
			});

			no_register.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int tag = (Integer) v.getTag();
					if (tag == 0) {
						register.setBackgroundColor(getResources().getColor(R.color.second_title));
						register.setTextColor(getResources().getColor(R.color.create_blog_color));
						no_register.setBackgroundColor(getResources().getColor(R.color.blog_ottime_color));
						no_register.setTextColor(getResources().getColor(R.color.white));
						refreshnetListView();
						no_register.setTag(1);
						register.setTag(0);
					}
				}
			});
		} catch (Exception e) {
			// Any exception here is only logged, leaving the lists with whatever was added before
			// it.
			Log.e("setfrinedlistData", e.toString());
		}
	}

	/**
	 * Builds a chip for the selection strip, 50dp wide with a 16px right margin. The friend is
	 * stored as its tag so `listener` can recover it on click.
	 */
	private View newView(FriendEntity fri) {
		View flLayout = View.inflate(this, R.layout.select_ico, null);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 50), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		lp.setMargins(0, 0, 16, 0);
		flLayout.setLayoutParams(lp);
		flLayout.setOnClickListener(listener);
		ImageView imageView = (ImageView) flLayout.findViewById(R.id.select_ico_img);
		TextView nameTextView = (TextView) flLayout.findViewById(R.id.select_name);

		flLayout.setTag(fri);
		// Unregistered friends get a placeholder; others load the small `s` variant of their icon
		// through the async loader.
		if (fri.getIsreg() == 0) {
			imageView.setImageResource(R.drawable.no_register_ico);
		} else {
			String ico = MeeetUtil.getUrlStrImgType(fri.getIco(), "s");
			MeeetApplication.anseylodar.showportAnsy(imageView, ico);
		}

		String name;
		// Names longer than three characters are cut, so `abcd` shows as `abc...`.
		if (fri.getFna().length() > 3) {
			name = fri.getFna().substring(0, 3) + "...";
		} else {
			name = fri.getFna();
		}
		nameTextView.setText(name);

		return flLayout;
	}

	/**
	 * Rebuilds the list from `netFriendList` in the same steps as `refreshContactsListView`.
	 * `map1` holds each uid's checked flag, taken from `sel_Friends` so selections made earlier
	 * reappear.
	 */
	private void refreshnetListView() {
		try {
			Map<String, Object> map1 = new HashMap<String, Object>();
			for (FriendEntity onefriend : netFriendList) {
				if (sel_Friends.containsKey(String.valueOf(onefriend.getUid()))) {
					map1.put(String.valueOf(onefriend.getUid()), true);
				} else {
					map1.put(String.valueOf(onefriend.getUid()), false);
				}
			}

			ArrayList<String> total = new ArrayList<String>();

			ArrayList<String> totalNamePrefix = new ArrayList<String>();

			ArrayList<String> prefix = new ArrayList<String>();

			Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();

			for (int i = 0; i < netFriendList.size(); i++) {
				if (!MeeetUtil.isEmpty(netFriendList.get(i))) {
					FriendEntity fri = netFriendList.get(i);
					String name = MeeetUtil.converterToPinYin(fri.getFna());
					// Duplicate pinyin keys get digits appended cumulatively. If `li` is taken the
					// next try is `li1`, and if that is taken too it becomes `li12`, because
					// `name` keeps growing.
					if (map.keySet().contains(name)) {
						int j = 1;
						while (true) {
							name = name + j;
							if (!map.keySet().contains(name)) {
								break;
							}
							j++;
						}
					}
					total.add(name);
					map.put(name, netFriendList.get(i));
				}
			}

			// Plain `String.compareTo`, so keys are ordered by UTF-16 code units and uppercase
			// sorts before lowercase.
			Collections.sort(total, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});

			for (int i = 0; i < total.size(); i++) {
				String name = total.get(i);
				// Collects each distinct first character once, in sorted order; empty keys add no
				// prefix.
				if (name.length() > 0 && !totalNamePrefix.contains(name.substring(0, 1))) {
					totalNamePrefix.add(name.substring(0, 1));
				}
			}

			// The index always starts with `#`, followed by the uppercased prefixes.
			prefix.add("#");
			for (int i = 0; i < totalNamePrefix.size(); i++) {
				String letter = totalNamePrefix.get(i);
				prefix.add(letter.toUpperCase());
			}

			letterListView.setData(prefix);

			String[] buffer = new String[total.size()];
			String[] newBuffer = total.toArray(buffer);

			// The adapter gets the sorted keys, `map` from key to friend, and `map1` from uid to
			// checked flag.
			listAdapter = new ListAdapter(this, newBuffer, null, map, map1);

			listAdapter.setShowPho(true);
			listAdapter.setShowSel(true);
			listAdapter.setIs_showIco(true);
			inviteListView.setAdapter(listAdapter);

			inviteListView.setOnItemClickListener(friendItemClickListener);

		} catch (Exception e) {
			Log.e("AddFriendActivity", e.toString());
		}
	}

	/**
	 * Same pipeline as `refreshnetListView`, over `phoneFriendList`, with an added null check on
	 * keys when collecting prefixes.
	 */
	private void refreshContactsListView() {
		try {
			Map<String, Object> map1 = new HashMap<String, Object>();
			for (FriendEntity onefriend : phoneFriendList) {
				if (sel_Friends.containsKey(String.valueOf(onefriend.getUid()))) {
					map1.put(String.valueOf(onefriend.getUid()), true);
				} else {
					map1.put(String.valueOf(onefriend.getUid()), false);
				}
			}

			ArrayList<String> total = new ArrayList<String>();

			ArrayList<String> totalNamePrefix = new ArrayList<String>();

			ArrayList<String> prefix = new ArrayList<String>();

			Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();

			for (int i = 0; i < phoneFriendList.size(); i++) {
				if (!MeeetUtil.isEmpty(phoneFriendList.get(i))) {
					FriendEntity fri = phoneFriendList.get(i);
					String name = MeeetUtil.converterToPinYin(fri.getFna());
					if (map.keySet().contains(name)) {
						int j = 1;
						while (true) {
							name = name + j;
							if (!map.keySet().contains(name)) {
								break;
							}
							j++;
						}
					}
					total.add(name);
					map.put(name, phoneFriendList.get(i));
				}
			}

			Collections.sort(total, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});

			for (int i = 0; i < total.size(); i++) {
				String name = total.get(i);
				if (name != null && name.length() > 0 && !totalNamePrefix.contains(name.substring(0, 1))) {
					totalNamePrefix.add(name.substring(0, 1));
				}
			}

			prefix.add("#");
			for (int i = 0; i < totalNamePrefix.size(); i++) {
				String letter = totalNamePrefix.get(i);
				prefix.add(letter.toUpperCase());
			}

			letterListView.setData(prefix);

			String[] buffer = new String[total.size()];
			String[] newBuffer = total.toArray(buffer);

			listAdapter = new ListAdapter(this, newBuffer, null, map, map1);

			listAdapter.setShowPho(true);
			listAdapter.setShowSel(true);
			listAdapter.setIs_showIco(true);
			inviteListView.setAdapter(listAdapter);

			inviteListView.setOnItemClickListener(friendItemClickListener);

		} catch (Exception e) {
			Log.e("AddFriendActivity", e.toString());
		}
	}

	/**
	 * Toggles the tapped friend. The row's image is updated directly, and `checkedMap` is updated
	 * so the adapter redraws the same state when rows are rebuilt.
	 */
	AdapterView.OnItemClickListener friendItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImageView img = (ImageView) view.findViewById(R.id.c_rightitem_sel_s);
			// Relies on the adapter returning the `FriendEntity` for the position.
			FriendEntity friendEntity = (FriendEntity) parent.getAdapter().getItem(position);
			Map<String, Object> checkedMap = listAdapter.getMap1();
			if (sel_Friends.containsKey(String.valueOf(friendEntity.getUid()))) {
				sel_Friends.remove(String.valueOf(friendEntity.getUid()));
				img.setImageResource(R.drawable.select_no);
				View layout = (View) layoutMap.get(String.valueOf(friendEntity.getUid()));
				checkedMap.put(String.valueOf(friendEntity.getUid()), false);
				select_listLayout.removeView(layout);
				// Deselect mirrors select: the strip chip, the `layoutMap` lookup, the checked
				// flag and the counter all change together.
				num--;
				if (num < 0) {
					num = 0;
				}
				numselTextView.setText("(" + num + ")");
			} else {
				sel_Friends.put(String.valueOf(friendEntity.getUid()), friendEntity);
				img.setImageResource(R.drawable.select_ok);
				View flLayout = newView(friendEntity);
				select_listLayout.addView(flLayout);
				layoutMap.put(String.valueOf(friendEntity.getUid()), flLayout);
				checkedMap.put(String.valueOf(friendEntity.getUid()), true);
				num++;
				if (num < 0) {
					num = 0;
				}
				numselTextView.setText("(" + num + ")");
			}

		}
	};

	/**
	 * A chip click deselects its friend. The row is not at hand here, so the adapter is told to
	 * redraw instead.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			select_listLayout.removeView(v);
			FriendEntity frEntity = (FriendEntity) v.getTag();
			sel_Friends.remove(String.valueOf(frEntity.getUid()));
			Map<String, Object> checkedMap = listAdapter.getMap1();
			// Writes into the current tab's map even if the friend came from the other tab; that
			// tab's flags are rebuilt from `sel_Friends` on its next refresh.
			checkedMap.put(String.valueOf(frEntity.getUid()), false);
			listAdapter.notifyDataSetChanged();
			num--;
			if (num < 0) {
				num = 0;
			}
			numselTextView.setText("(" + num + ")");
		}
	};

	/**
	 * Created on first commit and reused; it cannot be dismissed by the user, only by the handler
	 * or the empty-selection branch.
	 */
	public ProgressDialog pd;

	/**
	 * Written on the UI thread before the worker starts and read by it, so both strings are
	 * complete when the request is sent.
	 */
	String fuids = "";
	String nameString = "";
	View.OnClickListener commitBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pd == null) {
				pd = new ProgressDialog(AddReceiverActivity.this);
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
			}
			pd.setMessage("添加中....");
			pd.setIndeterminate(true);
			pd.show();
			// rebuild the id and name lists from the current selection on every commit
			fuids = "";
			nameString = "";
			// Joins with commas in `HashMap` iteration order. For example, uids 5 and 9 give `5,9`
			// or `9,5`, with names in the same order.
			for (FriendEntity onefriend : sel_Friends.values()) {
				if (fuids.length() > 0) {
					fuids += "," + onefriend.getUid();
					nameString += "," + onefriend.getFna();
				} else {
					fuids += onefriend.getUid();
					nameString += onefriend.getFna();
				}
			}
			// An empty selection sends nothing, closes the dialog and asks the user to choose
			// friends.
			if (fuids.length() > 0) {
				new Thread() {
					public void run() {
						Message msg = new Message();
						if (bid != 0) {
							// The network call runs off the UI thread; its result returns only
							// through `handler`.
							boolean ok = meeetDataIF.addBlogReceiver(applicaiton.getNowuser().getUid(), bid, fuids);
							Bundle bundle = new Bundle();
							bundle.putBoolean("ok", ok);
							bundle.putString("name", nameString);
							bundle.putString("fuids", fuids);
							msg.setData(bundle);
						}
						// Sent even when `bid` is 0, so the dialog is always cancelled.
						handler.sendMessage(msg);
						super.run();
					}
				}.start();
			} else {
				pd.cancel();
				Toast.makeText(AddReceiverActivity.this, "请选择要添加的好友", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void refresh(Object... param) {

	}

}
