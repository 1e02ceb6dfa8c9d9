/*
 * A list adapter that shows friends named by an array of keys, with a letter header above each run
 * of keys sharing a first character. getView looks up the FriendEntity for stringArr[position] in
 * the supplied map and shows its fna value. It then compares the key's first character with the
 * previous key's to decide whether the header shows, so grouping is only correct when stringArr is
 * already sorted.
 */
package com.mt.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.logic.MainService;
import com.mt.android.mt.R;

import java.util.HashMap;
import java.util.Map;

public class CitysAdapter  extends BaseAdapter{
   
	  private LayoutInflater layoutInflater;
	  
	  private String[] stringArr = null;
	  private View.OnClickListener onClickListener;
	  private Context pcontext=null;
	  private Map<String, Object> map1 = new HashMap();
	  /**
	   * Maps each key in stringArr to its friend; getItem and getView read it, so every key in the
	   * array must be present.
	   */
	  private Map<String, FriendEntity> map = new HashMap();
	  
	  public CitysAdapter(Context context, String[] stringArr, View.OnClickListener onClickListener,Map<String, FriendEntity> map) {
		   layoutInflater = LayoutInflater.from(context);
		   setOnClickListener(onClickListener);
		   
		   this.stringArr = stringArr;
		   this.map = map;
		   this.setPcontext(context);
		   
		   for(FriendGroupEntity f : MainService.g_groupFriend){
				if(f.getGid() == 2) {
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

	@Override
	 public int getCount() {
	  // A null array gives an empty list rather than an error.
	  return stringArr == null ? 0 : stringArr.length;
	 }

	 @Override
	 public Object getItem(int position) {
	  // Returns the FriendEntity for the key, not the key string itself.
	  return stringArr == null ? null : map.get(stringArr[position]);
	 }

	 @Override
	 public long getItemId(int position) {
	  return position;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	  final ViewHolder holder;

	  // Recycled rows reuse the holder stored as the tag, so every field is set again below, which
	  // is why header visibility is set in both branches.
	  if (convertView == null) {
	   convertView = layoutInflater.inflate(R.layout.findcity_listitem, null);
	   holder = new ViewHolder();
	   holder.firstCharHintTextView = (TextView) convertView.findViewById(R.id.text_first_char_hint_city);
	   holder.findcity_cityname=(TextView) convertView.findViewById(R.id.findcity_item_city);
	   
	   convertView.setTag(holder);
	  } else {
	   holder = (ViewHolder) convertView.getTag();
	  }
	  
	  FriendEntity fri=map.get(stringArr[position]);
	  holder.findcity_cityname.setText(fri.getFna());

	  // Position 0 compares against a space, so the first row shows its header; e.g. keys "ab",
	  // "ac", "b" show A, nothing, then B.
	  char previousChar = (position - 1) >= 0 ? stringArr[position - 1].charAt(0) : ' ';
	  char currentChar = stringArr[position].charAt(0);
	  if (currentChar != previousChar) {
	   holder.firstCharHintTextView.setVisibility(View.VISIBLE);
	   holder.firstCharHintTextView.setText(String.valueOf(currentChar).toUpperCase());
	  } else {
	   holder.firstCharHintTextView.setVisibility(View.GONE);
	  }

	  return convertView;
	 }

	 public final class ViewHolder {
	    public TextView firstCharHintTextView;
	    public TextView findcity_cityname;
	 }

	 public Context getPcontext() {
		return pcontext;
	 }

	 public void setPcontext(Context pcontext) {
		this.pcontext = pcontext;
	 }

	 public View.OnClickListener getOnClickListener() {
		return onClickListener;
	 }

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	}
