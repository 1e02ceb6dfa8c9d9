/*
 * Feeds a list view with one row per friend group, showing the group's name, its friend count in
 * brackets and up to five friend avatars. The adapter copies the groups it is given and builds
 * each row in getView. It records each row's holder in a public list that callers read through
 * getListJtable. A delete flag, set at construction or by setDel, decides per row whether the
 * delete icon or the right arrow is shown, and it is read only while rows are built.
 */
package com.mt.android.mt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.util.MeeetUtil;

import java.util.ArrayList;
import java.util.List;

public class CircleListAdapter extends BaseAdapter {

	/**
	 * Holds the holders of built rows: getView adds a row's holder when it builds the row and
	 * removes it when that row comes back as convertView.
	 */
	public List<ViewHolder> ListJtable;	
	private Context mContext;
	private LayoutInflater layoutInflater;
	/**
	 * A private copy of the groups, so later changes to the caller's list are not seen here.
	 */
	private List<FriendGroupEntity> groups = new ArrayList<FriendGroupEntity>();
	
	private boolean isDel=false;

	
	/**
	 * A null groups list leaves the copy empty, so getCount returns 0 and no rows are built.
	 */
	public CircleListAdapter(Activity cActivity, List<FriendGroupEntity> groups) {
		super();
		mContext = cActivity;
		if(groups!=null){
			this.groups.clear();
			this.groups.addAll(groups);
		}
		layoutInflater = LayoutInflater.from(mContext);
		ListJtable = new ArrayList<CircleListAdapter.ViewHolder>();
	}
	
	public CircleListAdapter(Activity cActivity, List<FriendGroupEntity> groups,boolean isDel) {
		super();
		mContext = cActivity;
		this.isDel=isDel;
		if(groups!=null){
			this.groups.clear();
			this.groups.addAll(groups);
		}
		layoutInflater = LayoutInflater.from(mContext);
		ListJtable = new ArrayList<CircleListAdapter.ViewHolder>();
	}
	public List<ViewHolder> getListJtable() {
		return ListJtable;
	}
	
	
	
	public boolean isDel() {
		return isDel;
	}

	/**
	 * Only rows built after this call show the new value, since getView is the only reader of the
	 * flag.
	 */
	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}

	@Override
	public int getCount() {
		return this.groups.size();
	}

	@Override
	public Object getItem(int position) {
		return this.groups.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every call inflates a fresh row and ignores convertView, so the holder set as the tag is
		// always freshly built. The recycled row is no longer shown, so its holder leaves the list.
		if (convertView != null) {
			ListJtable.remove(convertView.getTag());
		}
		ViewHolder jTable = new ViewHolder();
		View view = layoutInflater.inflate(R.layout.new_cycle_listcell, null);
		jTable.textView = (TextView) view.findViewById(R.id.listCricle);
		jTable.delButton = (ImageView) view.findViewById(R.id.delImage);
		jTable.rightBtn = (ImageView) view.findViewById(R.id.cycle_right_ico);
		jTable.friendNum=(TextView) view.findViewById(R.id.friend_num);
		
		jTable.ico_img1 = (ImageView) view.findViewById(R.id.select_ico_img1);
		jTable.ico_img2 = (ImageView) view.findViewById(R.id.select_ico_img2);
		jTable.ico_img3 = (ImageView) view.findViewById(R.id.select_ico_img3);
		jTable.ico_img4 = (ImageView) view.findViewById(R.id.select_ico_img4);
		jTable.ico_img5 = (ImageView) view.findViewById(R.id.select_ico_img5);
		
		jTable.txt1 = (TextView) view.findViewById(R.id.select_name1);
		jTable.txt2 = (TextView) view.findViewById(R.id.select_name2);
		jTable.txt3 = (TextView) view.findViewById(R.id.select_name3);
		jTable.txt4 = (TextView) view.findViewById(R.id.select_name4);
		jTable.txt5 = (TextView) view.findViewById(R.id.select_name5);
		
		jTable.layout1=(FrameLayout) view.findViewById(R.id.img1);
		jTable.layout2=(FrameLayout) view.findViewById(R.id.img2);
		jTable.layout3=(FrameLayout) view.findViewById(R.id.img3);
		jTable.layout4=(FrameLayout) view.findViewById(R.id.img4);
		jTable.layout5=(FrameLayout) view.findViewById(R.id.img5);
		
		
		
		view.setTag(jTable);
		// Exactly one of the two icons is visible: delete mode shows the delete icon and hides the
		// arrow, otherwise the reverse.
		if(isDel){
			jTable.delButton.setVisibility(View.VISIBLE);
			jTable.rightBtn.setVisibility(View.GONE);
		}else {
			jTable.delButton.setVisibility(View.GONE);
			jTable.rightBtn.setVisibility(View.VISIBLE);
		}
		//获取当前小组下好友头像View
		ImageView[] imgs={jTable.ico_img1,jTable.ico_img2,jTable.ico_img3,jTable.ico_img4,
				jTable.ico_img5};
		//获取当前小组下好友布局
		FrameLayout[] layouts={jTable.layout1,jTable.layout2,jTable.layout3,jTable.layout4
				,jTable.layout5};
		//获取文本显示View
		TextView[] txts={jTable.txt1,jTable.txt2,jTable.txt3,jTable.txt4
				,jTable.txt5};
		
		
		
		jTable.textView.setText(this.groups.get(position).getGna().toString());
		
		// The group's friend list is cast to ArrayList and its full size goes into the label, e.g.
		// a group of 7 friends shows "(7)" although only 5 avatars fit.
		ArrayList<FriendEntity> fri=(ArrayList<FriendEntity>) this.groups.get(position).getFri();
		jTable.friendNum.setText("("+fri.size()+")");
		//好友头像展示
		for (int i = 0; i < fri.size()&&i<5; i++) {	
			// Slot i is filled only for friend i, so with 3 friends slots 4 and 5 keep whatever
			// visibility the layout gives them.
			txts[i].setVisibility(View.GONE);
			layouts[i].setVisibility(View.VISIBLE);
			
			// A friend whose isreg is 0 gets the placeholder icon plus the not-registered caption;
			// any other value hides the caption and loads the avatar.
			if(fri.get(i).getIsreg()==0){	
				imgs[i].setImageResource(R.drawable.no_register_ico);
				txts[i].setVisibility(View.VISIBLE);
				txts[i].setText(R.string.no_register);
			}else{
				txts[i].setVisibility(View.GONE);
				// The icon address is converted with the "s" image type and loaded into the slot
				// asynchronously through the application's shared loader.
				String ico=MeeetUtil.getUrlStrImgType(fri.get(i).getIco(), "s");
				MeeetApplication.anseylodar.showportAnsy(imgs[i], ico);
			}
			
		}	
		
		// Each call appends one holder, and the holder of the recycled row was taken out above, so
		// the list does not grow with every binding of a row.
		ListJtable.add(jTable);
		return view;
	}
	public class ViewHolder{
		public TextView textView;
		public ImageView imgEidtView;
		public ImageView delButton;
		public ImageView rightBtn;
		public TextView friendNum;
    	
		public ImageView ico_img1;
		public ImageView ico_img2;
		public ImageView ico_img3;
		public ImageView ico_img4;
		public ImageView ico_img5;
		
		
		public FrameLayout layout1;
		public FrameLayout layout2;
		public FrameLayout layout3;
		public FrameLayout layout4;
		public FrameLayout layout5;	
		
		
		public TextView txt1;
		public TextView txt2;
		public TextView txt3;
		public TextView txt4;
		public TextView txt5;	
    }

}
