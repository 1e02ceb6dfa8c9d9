/*
 * An adapter that shows each entry's icon, name and relative time from a list of maps keyed "ico",
 * "nam" and "tim". getView loads the icon asynchronously through the application's loader and
 * sizes the tile for two fixed screen sizes. It turns the yyyyMMddHHmmss "tim" value into a label:
 * just now, within 1 hour, within 3 hours, today, or a count of days ago.
 */
package com.mt.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.logic.BaseActivity;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FindIconListAdapter extends BaseAdapter {

	ArrayList<HashMap<String, Object>> list_data = null;

	private Context pcontext;
	

	
	public FindIconListAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		this.pcontext = context;
		this.list_data = data;
	}

	@Override
	public int getCount() {
		return list_data.size();
	}

	@Override
	public Object getItem(int position) {
		return list_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public final class ViewHolder {
		public RelativeLayout findfriend_item;
		public ImageView findfriend_item_icon;
		public TextView findfriend_item_time;
		public TextView findfriend_item_name;
	}
	

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(pcontext, R.layout.findfriend_icon, null);
			holder = new ViewHolder();
			holder.findfriend_item_icon = (ImageView) convertView.findViewById(R.id.findfriend_item_icon);
			holder.findfriend_item_time = (TextView) convertView.findViewById(R.id.findfriend_item_time);
			holder.findfriend_item_name=(TextView) convertView.findViewById(R.id.findfriend_item_name);
			holder.findfriend_item=(RelativeLayout) convertView.findViewById(R.id.findfriend_item_up);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Tiles are 192 px square on 720x1280 screens and 172 px on 640x960; other sizes keep the
		// layout's own size.
		if(BaseActivity.screenHeight==1280&&BaseActivity.screenWidth==720){
			holder.findfriend_item.getLayoutParams().width=192;
			holder.findfriend_item.getLayoutParams().height=192;
		}
		if(BaseActivity.screenHeight==960&&BaseActivity.screenWidth==640){
			holder.findfriend_item.getLayoutParams().width=172;
			holder.findfriend_item.getLayoutParams().height=172;
		}
		if(position<list_data.size()){
			HashMap<String, Object> onedata=list_data.get(position);
			String iconpath =(String) onedata.get("ico");
			String formattime =(String) onedata.get("tim");
			String name=(String) onedata.get("nam");
			
			MeeetApplication.anseylodar.showportAnsy(holder.findfriend_item_icon, iconpath);
			holder.findfriend_item_name.setText(name);
			
		  // An unparsable "tim" makes parse throw, and the catch blanks the time label instead of
		  // showing a stale one.
		  SimpleDateFormat  formatter = new SimpleDateFormat  ("yyyyMMddHHmmss"); 
		try {
			   Date nowdate=new Date();
			   long nowtime=nowdate.getTime();
			   Date thisdate=formatter.parse(formattime);
			   long thistime=thisdate.getTime();
			   long distime=nowtime-thistime;
			   String showtimestr="";
			   // Checked in order: under 30 minutes, under 1 hour, under 3 hours; a time in the
			   // future gives a negative difference and so shows as just now.
			   if(distime<30*60*1000){
				   showtimestr="刚刚 ";
			   }else if(distime<60*60*1000){
				   showtimestr="1小时内 ";
			   }else if(distime<3*60*60*1000){
				   showtimestr="3小时内 ";
			   }else{
				   int nowyear=nowdate.getYear()+1900;
				   int nowmonth=nowdate.getMonth();
				   int nowdates=nowdate.getDate();
				   
				   int thisyear=thisdate.getYear()+1900;
				   int thismonth=thisdate.getMonth();
				   int thisdates=thisdate.getDate();
				   
				   // Past three hours, a time on the same calendar day shows as today.
				   if(nowyear==thisyear&&nowmonth==thismonth&&nowdates==thisdates){
					   showtimestr="今天 ";
				   }else{
					   // 只按日期计算相差天数，getMonth()从0开始
					   SimpleDateFormat  dayformatter = new SimpleDateFormat  ("yyyyMMdd"); 
					   // Both dates are rebuilt at midnight so the count ignores the hour, e.g.
					   // 23:00 yesterday to 09:00 today counts as 1 day, not 0.
					   String nowstr=String.format("%4d%02d%02d", nowyear,nowmonth+1,nowdates);
					   String thisstr=String.format("%4d%02d%02d", thisyear,thismonth+1,thisdates);
					   nowdate=dayformatter.parse(nowstr);
					   thisdate=dayformatter.parse(thisstr);
					   
					   long nowdaytime=nowdate.getTime();
					   long thisdaytime=thisdate.getTime();
					   
					   // Integer division by one day's milliseconds drops any remainder.
					   int daydis=(int) ((nowdaytime-thisdaytime)/(1000*3600*24));
					   showtimestr=String.format("%d天前 ", daydis);
				   }
			   }
			   holder.findfriend_item_time.setText(showtimestr);
		} catch (Exception e) {
			e.printStackTrace();
			holder.findfriend_item_time.setText("");
		}
			
		}
		return convertView;
	}

}
