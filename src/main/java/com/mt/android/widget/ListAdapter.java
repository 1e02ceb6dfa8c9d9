/*
 * Draws each key of stringArr as a friend row built from its FriendEntity, with optional parts
 * switched by four flags that callers set before the list is drawn. Row views are inflated once
 * and their child views cached in a ViewHolder kept as the tag, so a recycled row must come from
 * this same adapter. getView sets every optional part on each call, because a recycled row still
 * shows the previous friend's state. The phone-contact group (gid 2) is looked up once, at
 * construction, and later decides between the phone and net icons.
 */
package com.mt.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.logic.MainService;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.R;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Letter-indexed friend list. stringArr holds the callers' sorted pinyin keys in display order and
 * map resolves each key to its FriendEntity; a letter head shows where a key's first character
 * differs from the previous key's. map1 holds each friend's tick (Boolean, keyed by the uid as a
 * String); the callers change it and redraw.
 */
public class ListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private String[] stringArr;
	/**
	 * Every key in stringArr must be in this map, because getView uses the result of map.get
	 * without a null check.
	 */
	private Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();
	/**
	 * Only the five-argument constructor replaces this; with the four-argument one it stays empty,
	 * so no row shows a tick.
	 */
	private Map<String, Object> map1 = new HashMap<String, Object>();
	/** 显示手机号 */
	private boolean showPho = false;
	/** 显示选中标记 */
	private boolean showSel = false;
	/** 显示手机/网络好友图标 */
	private boolean is_show = false;
	/** 显示头像 */
	private boolean is_showIco = true;
	/**
	 * This stays null when no group has gid 2, and then every registered friend gets the net icon.
	 */
	private FriendGroupEntity phoGroup;

	public ListAdapter(Context context, String[] arr,
			View.OnClickListener clickListener, Map<String, FriendEntity> pmap) {
		layoutInflater = LayoutInflater.from(context);
		stringArr = arr;
		// clickListener is not used: every caller passes null and handles item clicks itself.
		map = pmap;
		for (FriendGroupEntity group : MainService.g_groupFriend) {
			// Only the first group with gid 2 is kept.
			if (group.getGid() == 2) {
				phoGroup = group;
				break;
			}
		}
	}

	public ListAdapter(Context context, String[] arr,
			View.OnClickListener clickListener, Map<String, FriendEntity> pmap,
			Map<String, Object> pmap1) {
		this(context, arr, clickListener, pmap);
		// This replaces the empty map set by the other constructor; if it is null, getView shows
		// every tick as unset.
		map1 = pmap1;
	}

	public String[] getStringArr() {
		return stringArr;
	}

	/**
	 * This returns the map itself, so writes through it change what getView shows at the next
	 * redraw.
	 */
	public Map<String, Object> getMap1() {
		return map1;
	}

	public void setShowPho(boolean showPho) {
		this.showPho = showPho;
	}

	public void setShowSel(boolean showSel) {
		this.showSel = showSel;
	}

	public void setIs_show(boolean is_show) {
		this.is_show = is_show;
	}

	public void setIs_showIco(boolean is_showIco) {
		this.is_showIco = is_showIco;
	}

	@Override
	public int getCount() {
		return stringArr == null ? 0 : stringArr.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the FriendEntity for the key, not the key itself.
		return stringArr != null ? map.get(stringArr[position]) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are inflated only when there is nothing to recycle, so the tag look-up below
		// assumes every recycled view carries a ViewHolder.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.new_list_item, null);
			holder = new ViewHolder();
			holder.charText = (TextView) convertView
					.findViewById(R.id.text_first_char_hint);
			holder.icon = (ImageView) convertView.findViewById(R.id.friend_ico);
			holder.name = (TextView) convertView.findViewById(R.id.friend_name);
			TextUtil.setBold(holder.name);
			holder.state = (TextView) convertView
					.findViewById(R.id.friend_state);
			holder.noRegister = (TextView) convertView
					.findViewById(R.id.noregister_txt);
			holder.netIco = (ImageView) convertView
					.findViewById(R.id.contact_net_ico);
			holder.sel = (ImageView) convertView
					.findViewById(R.id.c_rightitem_sel_s);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FriendEntity fri = map.get(stringArr[position]);
		holder.name.setText(fri.getFna());
		// Unregistered friends (isreg 0) show the placeholder icon and the not-registered label.
		if (is_showIco) {
			holder.icon.setVisibility(View.VISIBLE);
			if (fri.getIsreg() == 0) {
				holder.icon.setImageResource(R.drawable.no_register_ico);
			} else {
				// Clearing first keeps a recycled row from showing the previous friend's portrait
				// while the new one loads, or for good when ico is empty.
				holder.icon.setImageDrawable(null);
				String ico = fri.getIco();
				if (!MeeetUtil.isEmpty(ico)) {
					// This is the small "s" variant: "p/a.jpg" becomes "p/a_s.jpg".
					ico = MeeetUtil.getUrlStrImgType(ico, "s");
					MeeetApplication.anseylodar.showportAnsy(holder.icon, ico);
				}
			}
		} else {
			holder.icon.setVisibility(View.GONE);
		}
		holder.noRegister.setVisibility(fri.getIsreg() == 0 ? View.VISIBLE
				: View.GONE);

		// The second line is the phone number when asked for and known, else the status.
		if (showPho && !MeeetUtil.isEmpty(fri.getPho())) {
			holder.state.setText(fri.getPho());
		} else {
			holder.state.setText(fri.getSta());
		}

		// Registered friends are marked as phone contacts (in group 2) or net friends.
		if (is_show && fri.getIsreg() > 0) {
			holder.netIco.setVisibility(View.VISIBLE);
			// containFriById is asked for each row, so membership reflects phoGroup's contents at
			// draw time.
			if (phoGroup != null && phoGroup.containFriById(fri.getUid())) {
				holder.netIco.setImageResource(R.drawable.new_phone);
			} else {
				holder.netIco.setImageResource(R.drawable.new_net);
			}
		} else {
			holder.netIco.setVisibility(View.GONE);
		}

		if (showSel) {
			holder.sel.setVisibility(View.VISIBLE);
			Object checked = map1 != null ? map1.get(String.valueOf(fri
					.getUid())) : null;
			// The value must be a Boolean; a uid with no entry counts as unticked.
			if (checked != null && (Boolean) checked) {
				holder.sel.setImageResource(R.drawable.select_ok);
			} else {
				holder.sel.setImageResource(R.drawable.select_no);
			}
		} else {
			holder.sel.setVisibility(View.GONE);
		}

		// Keys "amy", "ann", "bob" give the head "A" on row 0, none on row 1 and "B" on row 2.
		char preWord = ' ';
		char currWord = ' ';
		if (position > 0) {
			String onestr = stringArr[position - 1];
			if (onestr != null && onestr.length() > 0) {
				preWord = onestr.charAt(0);
			}
		}
		String onestr = stringArr[position];
		if (onestr != null && onestr.length() > 0) {
			currWord = onestr.charAt(0);
		}
		// Row 0 always gets a head unless its key starts with a space, since preWord starts as '
		// '; a null or empty key also reads as ' '.
		if (currWord != preWord) {
			holder.charText.setVisibility(View.VISIBLE);
			// Heads are upper case but keys compare exactly, so "Amy" after "ann" starts a new
			// head even though both show "A".
			holder.charText.setText(String.valueOf(currWord).toUpperCase());
		} else {
			holder.charText.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs only once per inflated row.
	 */
	public final class ViewHolder {
		public TextView charText;
		public ImageView icon;
		public TextView name;
		public TextView state;
		public TextView noRegister;
		public ImageView netIco;
		public ImageView sel;
	}
}
