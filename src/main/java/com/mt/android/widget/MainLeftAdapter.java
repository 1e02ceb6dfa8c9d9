/*
 * Maps a list of group names and a matching list of group entities onto three list sections.
 * getGroupIndex is the only translation from a section and row to a group index. Both getRowItem
 * and getRowView go through it, so a row's text, selected state, icon and unread badge always come
 * from the same index. Rows that map to -1 become the invite or create actions. The four fields
 * are only read while views are built, so updateData or setSelname take effect on the next redraw.
 */
package com.mt.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.mt.R;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The circle list of the main screen's left pane. names and data follow the group list order
 * (0 open channel, 1 all friends, 2 phone friends, 3 net friends, 4 onward custom circles, last
 * strangers). Section 0 shows data[2], data[3], the last group and the invite row; section 1 the
 * custom circles data[4] to data[size-2] and then the create row; section 2 data[0]. The row whose
 * name equals selname is drawn selected, and a group's unread count shows beside its name.
 */
public class MainLeftAdapter extends GroupBaseAdapter {

	private Context pcontext;
	private ArrayList<String> names;
	private String selname;
	/**
	 * Read by index alongside names; it may be shorter than names or hold nulls, in which case a
	 * row simply shows no unread count.
	 */
	private List<FriendGroupEntity> data;

	public MainLeftAdapter(Context context, ArrayList<String> names,
			String selname, List<FriendGroupEntity> data) {
		updateData(context, names, selname, data);
	}

	/**
	 * Keeps the given references rather than copies, so later changes to the caller's lists show
	 * up the next time rows are built.
	 */
	public void updateData(Context context, ArrayList<String> names,
			String selname, List<FriendGroupEntity> data) {
		this.pcontext = context;
		this.names = names;
		this.selname = selname;
		this.data = data;
	}

	public void setSelname(String selname) {
		this.selname = selname;
	}

	/**
	 * The sections need the five fixed groups; until they are loaded the list is empty.
	 */
	@Override
	public int getSectionCount() {
		// For example, four names give no sections at all, while five or more give all three.
		return names.size() < 5 ? 0 : 3;
	}

	@Override
	public int getRowCount(int section) {
		int count = 0;
		switch (section) {
		case 0:
			count = 4;
			break;
		case 1:
			// Custom circles run from index 4 to size-2, which is size-5 rows, plus one create
			// row; with seven names that is rows for indices 4 and 5 and then the create row,
			// three rows.
			count = names.size() - 4;
			break;
		case 2:
			count = 1;
			break;
		}
		return count;
	}

	/**
	 * The group index a row shows, or -1 for the invite and create rows.
	 */
	private int getGroupIndex(int row, int section) {
		int index = -1;
		if (section == 0) {
			if (row == 0 || row == 1) {
				// Row 0 shows index 2 and row 1 index 3; index 1 is never shown, and row 3 keeps
				// -1 as the invite row.
				index = row + 2;
			} else if (row == 2) {
				index = names.size() - 1;
			}
		} else if (section == 1) {
			// Row size-5 is the first row past the custom circles and keeps -1, making it the
			// create row.
			if (row < names.size() - 5) {
				index = row + 4;
			}
		} else if (section == 2) {
			index = 0;
		}
		return index;
	}

	@Override
	public View getSectionView(int section, View convertView, ViewGroup parent) {
		return CreateLeftAdapter.sectionView(pcontext, section, convertView);
	}

	public class ViewHolder {
		public ImageView group_ico;
		public TextView group_txt;
		public TextView no_read;
	}

	@Override
	public View getRowView(int row, int section, View convertView,
			ViewGroup parent) {
		ViewHolder holder = null;
		// Section heads are TextViews without a holder, so they are never reused as rows.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = View.inflate(pcontext, R.layout.leftgrouplist_item,
					null);
			holder = new ViewHolder();
			holder.group_ico = (ImageView) convertView
					.findViewById(R.id.groupitem_ico);
			holder.group_txt = (TextView) convertView
					.findViewById(R.id.groupitem_txt);
			// Bold is set once when the row is inflated; a reused row keeps it.
			TextUtil.setBold(holder.group_txt);
			holder.no_read = (TextView) convertView
					.findViewById(R.id.no_read_hint);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int index = getGroupIndex(row, section);
		String name = (String) getRowItem(row, section);
		// The index check keeps the invite and create rows from ever drawing selected, even if
		// their text matched selname.
		boolean sel = index >= 0 && name.equals(selname);
		holder.group_txt.setText(name);
		holder.group_txt.setTextColor(pcontext.getResources().getColor(
				sel ? R.color.white : R.color.register_grey));
		if (sel) {
			convertView.setBackgroundResource(R.drawable.left_select);
		} else {
			convertView.setBackgroundResource(R.drawable.transparent_background);
		}

		// Reset first, since a recycled row may still be invisible from having shown an invite or
		// create row.
		holder.group_ico.setVisibility(View.VISIBLE);
		if (index < 0) {
			// 邀请好友、创建圈子
			holder.group_ico.setVisibility(View.INVISIBLE);
		} else if (section == 0 && row == 0) {
			holder.group_ico.setImageResource(sel ? R.drawable.new_phone
					: R.drawable.phone_no_sel);
		} else if (section == 0 && row == 1) {
			holder.group_ico.setImageResource(sel ? R.drawable.new_net
					: R.drawable.net_no_sel);
		} else if (section == 0) {
			// The last group's icon is the same whether or not it is selected.
			holder.group_ico.setImageResource(R.drawable.unknow_sel);
		} else if (section == 1) {
			holder.group_ico.setImageResource(sel ? R.drawable.cycle_sel
					: R.drawable.cycle_no_sel);
		} else {
			holder.group_ico.setImageResource(sel ? R.drawable.open_sel
					: R.drawable.open_no_sel);
		}

		// 未读条数
		int count = 0;
		// The index check covers the action rows at -1 and a data list that has fewer entries than
		// names.
		if (index >= 0 && index < data.size() && data.get(index) != null) {
			count = data.get(index).getNo_read_count();
		}
		if (count > 0) {
			holder.no_read.setText(String.valueOf(count));
			holder.no_read.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, and set on every call so a recycled row does not keep an
			// earlier count.
			holder.no_read.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * The shown name of a row: the group's name, or the invite or create text.
	 */
	@Override
	public Object getRowItem(int row, int section) {
		int index = getGroupIndex(row, section);
		if (index >= 0) {
			return names.get(index);
		}
		// Only sections 0 and 1 reach here, since section 2 always maps to index 0; section 1's
		// action row is the create row.
		if (section == 0) {
			return pcontext.getString(R.string.invite_friend);
		}
		return pcontext.getString(R.string.screens_create_circle);
	}
}
