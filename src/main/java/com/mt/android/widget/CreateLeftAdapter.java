/*
 * A sectioned adapter for a selection list with three sections: two fixed choices, the user's
 * circles and one last entry, all taken from one flat list of labels. Section 0 uses data[2] and
 * data[3], section 1 uses data[4] onward and section 2 uses data[0]. map gives each label's
 * selected flag, which picks the icon, tick image and text colour. getRowItem returns the same
 * label that getRowView draws, so callers can use it as the key into map.
 */
package com.mt.android.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.mt.R;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateLeftAdapter extends GroupBaseAdapter {
   
	ArrayList<String> data = null;
	
	private Context pcontext;
	
	public CreateLeftAdapter(Context context, ArrayList<String> data) {
		this.pcontext = context;
		this.data = data;
	}
	public CreateLeftAdapter(Context context, ArrayList<String> data,HashMap<String, Boolean> map) {
		this.pcontext = context;
		this.data = data;
		this.map=map;
	}
    
	/**
	 * Field initializers run before the constructor body, so the three-argument constructor's map
	 * replaces this empty one.
	 */
	HashMap<String, Boolean> map = new HashMap<String,Boolean>();
	

	public HashMap<String, Boolean> getMap() {
		return map;
	}

	public void setMap(HashMap<String, Boolean> map) {
		this.map = map;
	}

	@Override
	public int getSectionCount() {
		return 3;
	}

	@Override
	public int getRowCount(int section) {
		int count=0;
		switch(section){
		case 0:count=2;break;
		// With the offset of 4 used below, this covers data[4] through data[size-2]; e.g. 8 labels
		// give 3 circle rows at indices 4 to 6.
		case 1:count=data.size()-5;break;
		case 2:count=1;break;
		}
		return count;
	}

	@Override
	public View getSectionView(int section, View convertView, ViewGroup parent) {
		return sectionView(pcontext, section, convertView);
	}

	/**
	 * The head of a section; MainLeftAdapter's sections have the same heads.
	 */
	static View sectionView(Context pcontext, int section, View convertView) {
	 
		TextView txtView=null;
        
		// Reuses convertView only if it is a TextView; otherwise a new TextView is made.
		if(convertView!=null && convertView instanceof TextView){
			txtView=(TextView) convertView;
		}else{
			txtView = new TextView(pcontext); 
		}
		txtView.setBackgroundResource(R.drawable.left_div_line); 
	    
		txtView.setTextColor(pcontext.getResources().getColor(R.color.left_cycle_color)); 
		txtView.setPadding(20,0,0,0);
		TextUtil.setBold(txtView);
		switch(section){
		case 0:txtView.setText(R.string.friend_type);break;
		case 1:txtView.setText(R.string.my_circle);break;
		case 2:txtView.setText(R.string.other);break;
		}
		// The empty listener makes the head clickable, so taps on it are consumed and do nothing.
		txtView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	    return txtView; 
	}

	public class ViewHolder {
		public ImageView group_ico;
		public TextView group_nam;
		public ImageView group_sel;
		public RelativeLayout layout;
		
	}
	
	

	@Override
	public View getRowView(int row, int section, View convertView,
			ViewGroup parent) {
		try{
			ViewHolder holder=null;
			// A view whose tag MeeetUtil.isEmpty reports as empty is inflated fresh instead of
			// having its tag cast to ViewHolder.
			if(convertView==null||MeeetUtil.isEmpty(convertView.getTag())){
				convertView=View.inflate(pcontext, R.layout.createleft_cellitem, null);
				holder = new ViewHolder();
				holder.layout=(RelativeLayout) convertView.findViewById(R.id.RelativeLayout1);
				holder.group_ico=(ImageView) convertView.findViewById(R.id.c_leftitem_ico);
				holder.group_nam=(TextView) convertView.findViewById(R.id.c_leftitem_name);
				TextUtil.setBold(holder.group_nam);
				holder.group_sel=(ImageView) convertView.findViewById(R.id.c_leftitem_sel);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			
			if(section==0){
				switch(row){
				case 0:
					// map must hold a flag for every label shown; a missing one makes the Boolean
					// unboxing throw, and the catch below logs it and returns the view with fields
					// not yet set.
					if(map.get(data.get(2))){
						holder.group_ico.setImageResource(R.drawable.new_phone);
						holder.group_sel.setImageResource(R.drawable.select_ok);
						holder.group_nam.setTextColor(pcontext.getResources().getColor(R.color.white)); 
					}else{
						holder.group_ico.setImageResource(R.drawable.phone_no_sel);
						holder.group_sel.setImageResource(R.drawable.select_no);
						holder.group_nam.setTextColor(pcontext.getResources().getColor(R.color.register_grey));
					}
					holder.group_nam.setText(data.get(2));
                    
				break;
				case 1:
					if(map.get(data.get(3))){
						holder.group_ico.setImageResource(R.drawable.new_net);
						holder.group_sel.setImageResource(R.drawable.select_ok);
						holder.group_nam.setTextColor(pcontext.getResources().getColor(R.color.white));
					}else{
						holder.group_ico.setImageResource(R.drawable.net_no_sel);
						holder.group_sel.setImageResource(R.drawable.select_no);
						holder.group_nam.setTextColor(pcontext.getResources().getColor(R.color.register_grey));
					}
					holder.group_nam.setText(data.get(3));
					
				break;
				
				}
				
			}
			
			if(section==1){
					// Row 0 of this section is data[4], matching getRowItem.
					if(map.get(data.get(row+4))){
						holder.group_ico.setImageResource(R.drawable.cycle_sel);
						holder.group_nam.setTextColor(pcontext.getResources().getColor(R.color.white));
						holder.group_sel.setImageResource(R.drawable.select_ok);
					}else{
						holder.group_ico.setImageResource(R.drawable.cycle_no_sel);
						holder.group_nam.setTextColor(pcontext.getResources().getColor(R.color.register_grey));
						holder.group_sel.setImageResource(R.drawable.select_no);
					}
					
					holder.group_nam.setText(data.get(row+4));
			}
			if(section==2){
				if(map.get(data.get(0))){
					holder.group_ico.setImageResource(R.drawable.open_sel);
					holder.group_sel.setImageResource(R.drawable.select_ok);
					holder.group_nam.setTextColor(pcontext.getResources().getColor(R.color.white));
				}else{
					holder.group_ico.setImageResource(R.drawable.open_no_sel);
					holder.group_sel.setImageResource(R.drawable.select_no);
					holder.group_nam.setTextColor(pcontext.getResources().getColor(R.color.register_grey));
				}
				
				holder.group_nam.setText(data.get(0));
				
			
			}
		}catch(Exception e){
			// The row and section go into the log tag and the message is empty.
			Log.e("Exception row: "+row+"  section: "+section,"");
		}

		return convertView;
	}

	@Override
	public Object getRowItem(int row, int section) {
		String nameString="";
	
			if(section==0){
				switch(row){
				case 0:
					nameString=data.get(2);
					break;
				case 1:
					nameString=data.get(3);
					break;
				
				
				}
				
			}
			if(section==1){
			     nameString=	data.get(row+4);
			}
			if(section==2){
				nameString=data.get(0);
			}
		
		return nameString;
	}

}
