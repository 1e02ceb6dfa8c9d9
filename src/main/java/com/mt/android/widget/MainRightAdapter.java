/*
 * Shows friends in a list, one row per key in stringArr, each looked up in a key-to-FriendEntity
 * map. Each row shows the friend's name. It can also show an avatar with a status line and a small
 * icon telling phone contacts apart from other registered friends. A letter header appears above a
 * row whenever that row's key starts with a different character than the row before. The
 * phone-contact test uses a copy of the group with gid 2 from MainService.g_groupFriend, taken in
 * the constructor and again in updateData.
 */
package com.mt.android.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.logic.MainService;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.R;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainRightAdapter extends BaseAdapter {

	private Context pcontext = null;
	
	/**
	 * is_show controls the network/phone icon and is_showIco the avatar and status line; showPho,
	 * showSel and is_sel are only stored and returned by this class.
	 */
	private boolean  showPho = false;
	private boolean  showSel = false;
	private boolean  is_sel = false;
	private boolean  is_show = false;
	private boolean  is_showIco = true;
	
	public boolean isIs_showIco() {
		return is_showIco;
	}


	public void setIs_showIco(boolean is_showIco) {
		this.is_showIco = is_showIco;
	}


	public boolean isIs_show() {
		return is_show;
	}


	public void setIs_show(boolean is_show) {
		this.is_show = is_show;
	}


	public boolean isIs_sel() {
		return is_sel;
	}


	public void setIs_sel(boolean is_sel) {
		this.is_sel = is_sel;
	}


	public boolean isShowSel() {
		return showSel;
	}


	public void setShowSel(boolean showSel) {
		this.showSel = showSel;
	}


	public void setShowPho(boolean showPho) {
		this.showPho = showPho;
	}


	private Map<String, Object> map1 = new HashMap<String, Object>();

	/**
	 * Keys are the entries of stringArr, and every key must map to a friend, because getView
	 * dereferences the looked-up entity without a null check.
	 */
	private Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();
	
	/**
	 * Rows appear in this order, and the letter header compares only neighbouring keys, so each
	 * letter gets one header only when keys with the same first character sit next to each other.
	 */
	private String[] stringArr;
	
	/**
	 * A copy of the gid-2 group whose friend list is a new ArrayList, so later adds to or removals
	 * from the shared group's list do not show here until updateData runs again.
	 */
	private FriendGroupEntity phoGroup;

	private LayoutInflater layoutInflater;

	private View.OnClickListener onClickListener;
	

	public MainRightAdapter(Context context,String[] arr, View.OnClickListener clickListener,Map<String, FriendEntity> pmap) {
		layoutInflater = LayoutInflater.from(context);
		onClickListener = clickListener;
		stringArr = arr;
		map = pmap;
		pcontext = context;
		// Takes the first group with gid 2; if there is none, phoGroup stays null and no row gets
		// the phone icon.
		for(FriendGroupEntity group : MainService.g_groupFriend) {
			if(group.getGid() == 2) {
				phoGroup = new FriendGroupEntity();
				phoGroup.setGid(group.getGid());
				
				List<FriendEntity> fris = new ArrayList<FriendEntity>();
				if(group.getFri() != null) {
					fris.addAll(group.getFri());
				}
				phoGroup.setFri(fris);
				phoGroup.setGna(group.getGna());
				phoGroup.setNo_read_count(group.getNo_read_count());
				break;
			}
		}
	}

	public String[] getStringArr() {
		return stringArr;
	}

	public void setStringArr(String[] stringArr) {
		this.stringArr = stringArr;
	}

	public Map<String, Object> getMap1() {
		return map1;
	}

	public void setMap1(Map<String, Object> map1) {
		this.map1 = map1;
	}

	@SuppressWarnings("unchecked")
	public void updateData(Context context,String[] arr, View.OnClickListener listener,Map<String, FriendEntity> pmap) {
		if (context != null) {
			pcontext = context;
		}
		if (arr != null && arr instanceof String[]) {
			stringArr = arr;
		}
		onClickListener = listener;
		if (map != null && map instanceof Map) {
			map.clear();
			map.putAll(pmap);
		}
		// If no gid-2 group exists now, the copy from the last call or the constructor is kept.
		for(FriendGroupEntity group : MainService.g_groupFriend) {
			if(group.getGid() == 2) {
				phoGroup = new FriendGroupEntity();
				phoGroup.setGid(group.getGid());
				
				List<FriendEntity> fris = new ArrayList<FriendEntity>();
				if(group.getFri() != null) {
					fris.addAll(group.getFri());
				}
				phoGroup.setFri(fris);
				phoGroup.setGna(group.getGna());
				phoGroup.setNo_read_count(group.getNo_read_count());
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return (stringArr == null) ? 0 : stringArr.length;
	}

	@Override
	public Object getItem(int position) {
		Log.d("position", position+"--->"+stringArr[position]);
		// Returns the FriendEntity for the row, not its key string.
		return (stringArr != null) ? map.get(stringArr[position]) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are looked up and styled only when a cell is first inflated; recycled cells reuse
		// the holder and keep that styling.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.mainlist_cell, null);
			holder = new ViewHolder();
			holder.firstCharHintTextView = (TextView) convertView
					.findViewById(R.id.text_first_char_hint);
			holder.blog_detail_icon = (ImageView) convertView
					.findViewById(R.id.blog_detail_icon);
			holder.blog_detail_username = (TextView) convertView
					.findViewById(R.id.blog_detail_username);
			TextUtil.setBold(holder.blog_detail_username);
			holder.blog_detail_username.setTextColor(pcontext.getResources().getColor(R.color.right_name_color));
			holder.blog_detail_userstatus = (TextView) convertView
					.findViewById(R.id.blog_detail_userstatus);
			holder.blog_detail_userstatus.setTextColor(pcontext.getResources().getColor(R.color.right_sta_color));
			TextUtil.setBold(holder.blog_detail_userstatus);
			holder.contact_net_ico = (ImageView) convertView
			.findViewById(R.id.contact_net_ico);
			holder.contact_net_ico.setVisibility(View.VISIBLE);
			holder.user_phone = (TextView) convertView.findViewById(R.id.user_phone);
			TextUtil.setBold(holder.user_phone);
			holder.img_selImageView = (ImageView)convertView.findViewById(R.id.c_rightitem_sel_s);
			holder.no_register_txt = (TextView)convertView.findViewById(R.id.no_register_txt);
			holder.ico_layout = (FrameLayout) convertView.findViewById(R.id.blog_ico_layout);
			ImageView image_right = (ImageView)convertView.findViewById(R.id.blog_detail_right);
			image_right.setVisibility(View.GONE);
			RelativeLayout ln = (RelativeLayout)convertView.findViewById(R.id.user_brief_layout);
			ln.setBackgroundDrawable(null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FriendEntity fri = map.get(stringArr[position]);
		// phoGroup.containFriById decides, from the friend's uid, whether the phone icon or the
		// network icon is used.
		boolean isPhoFri = phoGroup != null && phoGroup.containFriById(fri.getUid());
		// With is_show on, a registered friend (isreg > 0) gets new_phone if it is in the phone
		// group and new_net otherwise; an unregistered friend (isreg 0) or is_show off hides the
		// icon.
		if(is_show) {
			if(fri.getIsreg() > 0) {
				holder.contact_net_ico.setVisibility(View.VISIBLE);
				if(phoGroup != null && isPhoFri) {
					
					holder.contact_net_ico.setImageResource(R.drawable.new_phone);
				}
				else {
					holder.contact_net_ico.setImageResource(R.drawable.new_net);
				}
			}
			else
				holder.contact_net_ico.setVisibility(View.GONE);
		}
		else {
			holder.contact_net_ico.setVisibility(View.GONE);
		}
		holder.blog_detail_username.setText(fri.getFna());
		
		if(is_showIco) {
			holder.ico_layout.setVisibility(View.VISIBLE);
			holder.blog_detail_userstatus.setVisibility(View.VISIBLE);
			// An unregistered friend gets the placeholder icon, the no-register label, and its
			// phone number in the status line instead of a status.
			if (fri.getIsreg() == 0) {
				holder.blog_detail_icon
						.setImageResource(R.drawable.no_register_ico);
				holder.no_register_txt.setVisibility(View.VISIBLE);
				holder.blog_detail_userstatus.setText(fri.getPho());// 显示手机号
			} else {
				holder.no_register_txt.setVisibility(View.GONE);
				// The avatar address is built from the friend's ico value and "s", then loaded
				// into the ImageView asynchronously.
				String ico = MeeetUtil.getUrlStrImgType(fri.getIco(),"s");
				MeeetApplication.anseylodar.showportAnsy(holder.blog_detail_icon, ico);
				holder.blog_detail_userstatus.setText(fri.getSta());
			}
		} else {
			holder.ico_layout.setVisibility(View.GONE);
			holder.blog_detail_userstatus.setVisibility(View.GONE);
		}
		// Example with keys {"anna","adam","bob"}: at row 0 the previous char stays ' ' and the
		// current char is 'a', so "A" is shown; row 1 compares 'a' with 'a' and hides the header;
		// row 2 compares 'b' with 'a' and shows "B".
		int idx = position - 1;
		char previousChar = ' ';
		char currentChar = ' ';
		if (idx >= 0 && stringArr.length > idx) {
			String onestr = stringArr[idx];
			if (onestr != null && onestr.length() > 0)
				previousChar = onestr.charAt(0);
		}
		if (stringArr.length > position) {
			String onestr = stringArr[position];
			if (onestr != null && onestr.length() > 0)
				currentChar = onestr.charAt(0);
		}
		if (currentChar != previousChar) {
			holder.firstCharHintTextView.setVisibility(View.VISIBLE);
			holder.firstCharHintTextView
					.setBackgroundResource(R.drawable.left_div_line);
			holder.firstCharHintTextView.setText(String.valueOf(currentChar).toUpperCase());
		} else {
			holder.firstCharHintTextView.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches one cell's child views in the cell's tag so that recycled cells skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView blog_detail_icon;
		private TextView no_register_txt;
		public TextView blog_detail_username;
		public TextView blog_detail_userstatus;
		private TextView user_phone;
		private ImageView img_selImageView;
		private FrameLayout ico_layout;
		public TextView firstCharHintTextView;
		public ImageView contact_net_ico;
	}
}
