/*
 * Lists recent contacts, one row per HashMap read by the keys tim, ico, nam, ruid, suid, type,
 * con1 and con2. Each row shows the partner's avatar, name, last-message time and a sentence
 * describing the last message. getView fetches the map first, then reuses or inflates a
 * lastcontact_cell view through a ViewHolder tag and fills it. Unlike HistoryAdapter, which uses
 * one fixed name, the other party's name comes from each row's own nam value. The current user,
 * taken from the application, is called 您 (you).
 */
package com.mt.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.R;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class LastContactAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> contacts;
	private LayoutInflater layoutInflater;
	private MeeetApplication application;
	private final Context pcontext;

	public ArrayList<HashMap<String, Object>> getContacts() {
		return contacts;
	}

	public void setContacts(ArrayList<HashMap<String, Object>> contacts) {
		this.contacts = contacts;
	}

	public LastContactAdapter(Context context,
			ArrayList<HashMap<String, Object>> contacts) {
		this.contacts = contacts;
		pcontext = context;
		// The cast requires the Application to be MeeetApplication, which supplies the current
		// user's uid.
		application = (MeeetApplication) context.getApplicationContext();
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return contacts != null ? contacts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> map = contacts.get(position);
		ViewHolder holder;
		

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.lastcontact_cell,
					null);
			holder.contact_ico = (ImageView) convertView
					.findViewById(R.id.contact_ico);
			holder.contact_name = (TextView) convertView
					.findViewById(R.id.contact_name);
			TextUtil.setBold(holder.contact_name);
			holder.contact_txt = (TextView) convertView
					.findViewById(R.id.contact_content);
			holder.contact_time = (TextView) convertView
					.findViewById(R.id.contact_time);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String timeStr = (String) map.get("tim");
		timeStr = MeeetUtil.timeToDay(timeStr);
		// The whole formatted time is shown, red when it contains 今天 (today) and the other color
		// otherwise. Both branches set a color because recycled rows may carry the other one.
		if (timeStr.contains("今天")) {
			holder.contact_time.setTextColor(pcontext.getResources().getColor(
					R.color.clear_red));
		} else {
			holder.contact_time.setTextColor(pcontext.getResources().getColor(
					R.color.blog_ottime_color));
		}
		holder.contact_time.setText(timeStr);
		String ico = (String) map.get("ico");
		// The icon address is passed through getUrlStrImgType with "s" before the shared loader
		// puts it into the avatar view.
		ico = MeeetUtil.getUrlStrImgType(ico, "s");
		MeeetApplication.anseylodar.showportAnsy(holder.contact_ico, ico);
		holder.contact_name.setText((String) map.get("nam"));
		
    	int ruid = (Integer) map.get("ruid");
		int suid = (Integer) map.get("suid");
		String receiver = null;
    	// The current user becomes " 您 " as receiver and "您 " as sender; otherwise the row's nam
    	// value is used for both.
    	if (ruid == application.getNowuser().getUid()) {
			receiver = " 您 ";
		} else {
			receiver = (String) map.get("nam");
		}
    	
    	String txt = null;
		if (suid == application.getNowuser().getUid()) {
			txt = "您 ";
		} else {
			txt = (String) map.get("nam");
		}

		String con1 = (String) map.get("con1");
		String con2 = (String) map.get("con2");

		// Placeholders are filled by type: name, then nick, then con1 and con2 are replaced in the
		// chosen resource, and content of four or more characters gets ... appended. Type 4
		// appends its text to the sender label, and any other type leaves txt as the sender label.
		switch ((Integer) map.get("type")) {
		case 1:
			String temp = pcontext.getResources()
					.getString(R.string.new_share_msg);
			if (null != txt) {
				temp = temp.replace("name", txt).replace("nick", receiver);
			}
			if (con1 == null) {
				con1 = "";
			}
			if (con1.length() >= 4) {
				con1 += "...";
			}
			txt = temp.replace("con1", con1);
			break;
		case 2:
			String temp1 = pcontext.getResources().getString(
					R.string.new_reply_msg3);
			if (null != txt) {
				temp1 = temp1.replace("name", txt).replace("nick", receiver);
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
			txt = temp1.replace("con1", con1).replace("con2", con2);
			break;
		case 3:
			String temp3 = pcontext.getResources().getString(
					R.string.new_add_friend_msg);
			if (null != txt) {
				txt = temp3.replace("name", txt);
			}
			break;
		case 4:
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
		holder.contact_txt.setText(txt);

		return convertView;
	}

	/**
	 * Caches the four child views so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public TextView contact_name;
		public TextView contact_txt;
		public ImageView contact_ico;
		public TextView contact_time;
	}

	private String setString(String string, String s) {
		return string.replaceAll("name", s);
	}

}
