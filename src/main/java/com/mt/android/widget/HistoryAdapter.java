/*
 * Renders one chat history as list rows, one HashMap per message, read by the keys tim, ruid,
 * suid, type, con1 and con2. getView reuses recycled msg_cell views through a ViewHolder tag and
 * formats the time. It builds the message sentence from a string resource chosen by type. A
 * year/month/day header is shown only when the row's date differs from the row above. Sender and
 * receiver are labelled either as the current user, found through the application's getNowuser, or
 * with the single nameString, so one adapter describes one conversation partner.
 */
package com.mt.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.R;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	ArrayList<HashMap<String, Object>> historys;
	private MeeetApplication application;
	private String nameString;// 聊天对象姓名
	private final Context pcontext;

	public String getNameString() {
		return nameString;
	}

	public void setNameString(String nameString) {
		this.nameString = nameString;
	}

	public ArrayList<HashMap<String, Object>> getHistorys() {
		return historys;
	}

	public void setHistorys(ArrayList<HashMap<String, Object>> historys) {
		this.historys = historys;
	}

	public Context getPcontext() {
		return pcontext;
	}

	public HistoryAdapter(Context context,
			ArrayList<HashMap<String, Object>> historys, String name) {
		pcontext = context;
		// The cast requires the app's Application class to be MeeetApplication; it supplies the
		// current user for the sender and receiver checks.
		application = (MeeetApplication) context.getApplicationContext();
		this.historys = historys;
		this.nameString = name;
		layoutInflater = LayoutInflater.from(context);
	}

	public class ViewHolder {
		public TextView new_msg_txt;// 消息内容
		public TextView new_msg_time;// 消息时间
		public ImageView img;
		public TextView day;
		public TextView month;
		public TextView year;
		public RelativeLayout timeLayout;
		public View blockView;
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of failing.
		return historys != null ? historys.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return historys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.msg_cell, null);
			holder.new_msg_txt = (TextView) convertView
					.findViewById(R.id.new_msg_txt);
			holder.new_msg_time = (TextView) convertView
					.findViewById(R.id.new_msg_time);
			TextUtil.setBold(holder.new_msg_time);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView3);
			// The image is made visible and blockView hidden once, at inflation; binding never
			// changes them, so recycled rows keep these settings.
			holder.img.setVisibility(View.VISIBLE);

			holder.day = (TextView) convertView.findViewById(R.id.day);
			TextUtil.setBold(holder.day);
			holder.month = (TextView) convertView.findViewById(R.id.month);
			holder.year = (TextView) convertView.findViewById(R.id.year);
			holder.timeLayout = (RelativeLayout) convertView
					.findViewById(R.id.date_layout);

			holder.blockView = convertView.findViewById(R.id.block_view);
			holder.blockView.setVisibility(View.GONE);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, Object> map = historys.get(position);
		String timeStr = (String) map.get("tim");
		timeStr = MeeetUtil.timeToDay(timeStr);
		// When the formatted time contains 今天 (today), it is shown in red with its first two
		// characters dropped; otherwise the first five characters are dropped and the other color
		// is used. Both branches set a color because the view may be recycled from a row of the
		// other kind.
		if (timeStr.contains("今天")) {
			holder.new_msg_time.setTextColor(pcontext.getResources().getColor(
					R.color.clear_red));
			holder.new_msg_time.setText(timeStr.substring(2).trim());// 今天
		} else {
			holder.new_msg_time.setTextColor(pcontext.getResources().getColor(
					R.color.blog_ottime_color));
			holder.new_msg_time.setText(timeStr.substring(5).trim());

		}
		String txt = null;
		String receiver = null;
		// The current user's uid decides the wording: as receiver they become " 您 " (you), and as
		// sender "您 "; otherwise nameString is used.
		int ruid = (Integer) map.get("ruid");
		int suid = (Integer) map.get("suid");
		if (ruid == application.getNowuser().getUid()) {
			receiver = " 您 ";
		} else {
			receiver = nameString;
		}

		if (suid == application.getNowuser().getUid()) {
			txt = "您 ";
		} else {
			txt = nameString;
		}

    	String con1 = (String) map.get("con1");
		String con2 = (String) map.get("con2");

		// Each type fills placeholders in its string resource by replacing the literal tokens
		// name, nick, con1 and con2, in that order. Types outside 1 to 7 leave txt as the sender
		// label.
		switch ((Integer) map.get("type")) {
		case 1:
			String temp = pcontext.getResources()
					.getString(R.string.new_share_msg);
			if (null != txt) {
				temp = temp.replace("name", txt);
				temp = temp.replace("nick", receiver);
			}
			if (con1 == null) {
				con1 = "";
			}
			// Content of four or more characters gets ... appended without being shortened, so
			// abcd becomes abcd...; shorter text is left as is.
			if (con1.length() >= 4) {
				con1 += "...";
			}
			txt = temp.replace("con1", con1);
			break;
		case 2:
			String temp1 = pcontext.getResources().getString(
					R.string.new_reply_msg3);
			if (null != txt) {
				temp1 = temp1.replace("name", txt);
				temp1 = temp1.replace("nick", receiver);
			}
			if (con2 == null) {
				con2 = "";
			}
			if (con2.length() >= 4) {
				con2 += "...";
			}

			if (con1 == null) {
				con1 = "";
			}
			if (con1.length() >= 4) {
				con1 += "...";
			}
			txt = temp1.replace("con1", con1);
			txt = txt.replace("con2", con2);
			break;
		case 3:
			String temp3 = pcontext.getResources().getString(
					R.string.new_add_friend_msg);
			if (null != txt) {
				txt = temp3.replace("name", txt);
			}
			break;
		case 4:
			// Type 4 appends its resource text to the sender label instead of filling a template.
			txt += pcontext.getResources().getString(R.string.new_msg4);
			break;
		case 5:
			txt = pcontext.getResources().getString(R.string.new_msg5);
			break;
		case 6:
			txt = pcontext.getResources().getString(R.string.new_msg6);
			break;
		case 7:
			txt = pcontext.getResources().getString(R.string.new_msg7);
			break;
		}
		holder.new_msg_txt.setText(txt);

		// 得到前一条消息
		HashMap<String, Object> previousMap = null;
		// The first row has no predecessor, so it is compared with itself; its header is forced
		// visible below in any case.
		int idx = position - 1;
		if (idx >= 0) {
			previousMap = historys.get(idx);
		} else {
			previousMap = map;
		}
		String previousDate = (String) previousMap.get("tim");
		// The first eight characters of tim are treated as the date: four for the year, two for
		// the month and two for the day.
		previousDate = previousDate.substring(0, 8);
		String currentDate = (String) map.get("tim");
		currentDate = currentDate.substring(0, 8);

		// 做时间显示操作
		holder.year.setText(currentDate.substring(0, 4));
		holder.month.setText("/" + currentDate.substring(4, 6) + "月");
		holder.day.setText(currentDate.substring(6));
		if (position == 0) {// 第一条消息
			holder.timeLayout.setVisibility(View.VISIBLE);
		} else {
			if (previousDate.equals(currentDate)) {
				// INVISIBLE rather than GONE keeps the header's space, so rows of the same day
				// keep the same layout as the first row of that day.
				holder.timeLayout.setVisibility(View.INVISIBLE);
			} else {
				holder.timeLayout.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	private String setString(String string, String s) {
		return string.replaceAll("您", s);
	}

}
