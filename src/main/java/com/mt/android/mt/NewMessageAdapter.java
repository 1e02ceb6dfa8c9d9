/*
 * Binds NewMessageEntity items to msg_cell rows for the new-message list, caching each recycled
 * row's two text views in a ViewHolder tag. Each row shows text built by TextUtil and a formatted
 * time whose color marks today's messages and, overriding that, messages in the visited map.
 * setMsgs and setMap keep the caller's objects rather than copies, so the caller must call
 * notifyDataSetChanged after changing them.
 */
package com.mt.android.mt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mt.android.entity.NewMessageEntity;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewMessageAdapter extends BaseAdapter {
	private List<NewMessageEntity> msgs;
	private Map<Integer, Boolean> map;
	private final Context pcontext;
	private LayoutInflater layoutInflater;

	public List<NewMessageEntity> getMsgs() {
		return msgs;
	}

	public void setMsgs(List<NewMessageEntity> msgs) {
		this.msgs = msgs;
	}

	public Context getPcontext() {
		return pcontext;
	}

	public NewMessageAdapter(Context context, List<NewMessageEntity> msgs) {
		super();
		this.pcontext = context;
		this.msgs = msgs;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public NewMessageAdapter(Context context, List<NewMessageEntity> msgs,
			Map<Integer, Boolean> map) {
		super();
		this.pcontext = context;
		this.msgs = msgs;
		this.map = new HashMap<Integer, Boolean>();
		// This constructor copies the caller's map, unlike setMap, which keeps a reference.
		this.map.putAll(map);
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list reads as zero rows, which is how a cleared list is shown.
		return null != msgs ? msgs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position; no stable ids are provided.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.layoutInflater.inflate(R.layout.msg_cell, null);
			holder.new_msg_txt = (TextView)convertView.findViewById(R.id.new_msg_txt);
			holder.new_msg_time = (TextView)convertView.findViewById(R.id.new_msg_time);
			TextUtil.setBold(holder.new_msg_time);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		NewMessageEntity msg = (NewMessageEntity) getItem(position);
		String timeStr = msg.getTim();

		timeStr = MeeetUtil.timeToDay(timeStr);
		// Rows whose formatted time contains the word for today are shown in red.
		if(timeStr.contains("今天")) {
			holder.new_msg_time.setTextColor(this.pcontext.getResources()
					.getColor(R.color.clear_red));
		} else {
			holder.new_msg_time.setTextColor(this.pcontext.getResources()
					.getColor(R.color.blog_ottime_color));
		}
		// Checked after the today coloring, so a visited message always gets the visited color.
		if (this.map != null && this.map.containsKey(msg.getMid()))
			holder.new_msg_time.setTextColor(this.pcontext.getResources()
					.getColor(R.color.right_sta_color));
		holder.new_msg_time.setText(timeStr);
		
		String txt = TextUtil.newMessagetext(this.pcontext, msg);
		holder.new_msg_txt.setText(txt);
		return convertView;
	}

	public Map<Integer, Boolean> getMap() {
		return map;
	}

	public void setMap(Map<Integer, Boolean> map) {
		this.map = map;
	}

	public class ViewHolder {
		public TextView new_msg_txt;
		public TextView new_msg_time;
	}
}
