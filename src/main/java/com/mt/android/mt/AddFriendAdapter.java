/*
 * Feeds a list of FriendEntity rows into a list view. Each row layout is inflated only when no
 * recycled view is offered, and its child views are cached in a ViewHolder stored as the view's
 * tag. Each getView call binds the friend's icon (loaded asynchronously, or reset to a default), a
 * selection mark, name, status and phone. When the context is an AddFriendActivity, the mark
 * mirrors that activity's select_friends map, which is read only while rows are drawn. The
 * optional str array is only stored and returned.
 */
package com.mt.android.mt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mt.android.entity.FriendEntity;
import com.mt.android.imaCache.Anseylodar;
import com.mt.android.util.MeeetUtil;

import java.util.ArrayList;

public class AddFriendAdapter extends BaseAdapter {
	private final Context pcontext;
	/**
	 * Held by reference, not copied; getCount and getItem read it directly, so the list view must
	 * be notified after the list changes.
	 */
	private ArrayList<FriendEntity> cell_data;
	private LayoutInflater layoutInflater;
	/**
	 * Resolved once here so getView does not look the color up for every row.
	 */
	private int whiteColor;
	private String[] str;


	public AddFriendAdapter(Context context,
			ArrayList<FriendEntity> cell_data) {
		super();
		this.pcontext = context;
		this.cell_data = cell_data;
		this.layoutInflater = LayoutInflater.from(pcontext);
		this.whiteColor = pcontext.getResources().getColor(R.color.white);
	}

	public AddFriendAdapter(Context context,
			ArrayList<FriendEntity> cell_data, String[] str) {
		this(context, cell_data);
		this.str = str;
	}


	public String[] getStr() {
		return str;
	}

	public void setStr(String[] str) {
		this.str = str;
	}

	@Override
	public int getCount() {
		return cell_data.size();
	}

	@Override
	public Object getItem(int position) {
		return cell_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with a friend when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.user_brief, null);
			holder = new ViewHolder();
			holder.blog_detail_icon = (ImageView) convertView
					.findViewById(R.id.blog_detail_icon);
			holder.blog_detail_right = (ImageView) convertView
					.findViewById(R.id.blog_detail_right);
			holder.blog_detail_username = (TextView) convertView
					.findViewById(R.id.blog_detail_username);
			holder.blog_detail_userstatus = (TextView) convertView
					.findViewById(R.id.blog_detail_userstatus);
			holder.user_phone = (TextView) convertView
					.findViewById(R.id.user_phone);
			// Styling is applied only at inflation; since every row gets the same style, recycled
			// views keep it.
			holder.user_phone.setVisibility(View.VISIBLE);
			holder.blog_detail_username.setTextColor(whiteColor);
			holder.blog_detail_userstatus.setTextColor(whiteColor);
			holder.user_phone.setTextColor(whiteColor);
			convertView
					.setBackgroundResource(R.drawable.transparent_background);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FriendEntity friend = (FriendEntity) getItem(position);

		// set icon. A friend without one gets the default picture instead of the recycled row's,
		// and the tag is cleared so a late load of the row's old url leaves it alone.
		if (!MeeetUtil.isEmpty(friend.getIco())) {
			MeeetApplication.anseylodar.showportAnsy(holder.blog_detail_icon,
					friend.getIco());
		} else {
			holder.blog_detail_icon.setTag("");
			Anseylodar.setImagebg(holder.blog_detail_icon, null);
		}

		holder.blog_detail_right.getTag();

		if (pcontext instanceof AddFriendActivity) {

			AddFriendActivity activity = (AddFriendActivity) pcontext;
			// Keys are uids as strings, so uid 42 is looked up as "42"; the tag then records 1 for
			// selected and 0 for not.
			if (activity.select_friends
					.containsKey(String.valueOf(friend.getUid()))) {
				holder.blog_detail_right.setTag(1);
				holder.blog_detail_right.setImageResource(R.drawable.cellsel_s);
			} else {
				holder.blog_detail_right.setTag(0);
				holder.blog_detail_right.setImageResource(R.drawable.cellsel_n);
			}

		} else {
			// Outside AddFriendActivity every row is drawn unselected.
			holder.blog_detail_right.setTag(0);
			holder.blog_detail_right.setImageResource(R.drawable.cellsel_n);

		}

		// set name
		holder.blog_detail_username.setText(friend.getFna());

		// set state
		if (friend.getIsreg()<1)
			holder.blog_detail_userstatus.setText(pcontext.getResources().getString(R.string.sms_share_hint));
		else
			holder.blog_detail_userstatus.setText(friend.getSta());

		// set phone
		holder.user_phone.setText(friend.getPho());

		return convertView;
	}

	public ArrayList<FriendEntity> getCell_data() {
		return cell_data;
	}

	/**
	 * Swapping the list does not redraw it; the caller must call notifyDataSetChanged.
	 */
	public void setCell_data(ArrayList<FriendEntity> cell_data) {
		this.cell_data = cell_data;
	}

	/**
	 * Caches the five child views found at inflation, so binding a recycled row needs no
	 * findViewById calls.
	 */
	public class ViewHolder {
		public ImageView blog_detail_icon;
		public ImageView blog_detail_right;
		public TextView blog_detail_username;
		public TextView blog_detail_userstatus;
		public TextView user_phone;
	}

}
