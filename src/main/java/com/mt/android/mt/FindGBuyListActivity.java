/*
 * Shows group-buy offers under four sort tabs (hot, price, discount, near), each backed by its own
 * cache of rows fetched one page at a time. onCreate builds the tabs and the list, then posts the
 * first fetch. getGBuyData starts a getGBuyDataTask unless the selected tab is already loading;
 * the task appends its page to that tab's cache and, if the tab is still selected, copies the
 * cache into gbuy_dataList, which the adapter shows. Tab clicks swap the shown rows and fetch when
 * a cache is empty, and scrolling to the end fetches the next page. A side panel either offers to
 * pick a person or shows the picked friend with a call action, read from static fields of
 * MainService and FindFriendTypeActivity.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.GBuyListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to its own list's scrolling to load more pages. doInBackground runs off the main thread:
 * it reads the cache sizes and writes now_page and the loading flags there, while every other
 * field is used on the main thread.
 */
public class FindGBuyListActivity extends BaseActivity implements IMeeetActivity, AbsListView.OnScrollListener{
	private LayoutInflater layoutInflater;
	View right_call_layout = null;
	Button right_selone_layout = null;
	
	/**
	 * Tag id taken from the "tagid" extra and sent with every fetch; it stays 0 when the extra is
	 * absent.
	 */
	int gbuy_tag = 0;
	String gbuy_str = "";
	
	TextView sortbtn_hot = null;
	TextView sortbtn_price = null;
	TextView sortbtn_discount = null;
	TextView sortbtn_near = null;
	View sortbtn_bg = null;
	
	int sel_sorttype = 1;//1 hot 2 price 3 discount 4 near
	
	ListView gbuy_list = null;
	private MeeetDataIF meeetData = null;
	
	/**
	 * Rows requested per fetch, and also the divisor in the next-page computation.
	 */
	int page_count = 20;
	/**
	 * Written by each task's doInBackground just before its request; one field is shared by all
	 * tabs rather than kept per tab.
	 */
	int now_page = 1;
	
	/**
	 * The adapter is bound to this list object, so it is cleared and refilled from one of the four
	 * caches below, never replaced.
	 */
	ArrayList<HashMap<String, Object>> gbuy_dataList = new ArrayList<HashMap<String, Object>>();
	GBuyListAdapter list_Adapter = null;
	
	/**
	 * Per-tab caches that only grow: each fetch appends one page, and a cache's size decides that
	 * tab's next page number.
	 */
	ArrayList<HashMap<String, Object>> hot_dataList = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> price_dataList = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> discount_dataList = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> near_dataList = new ArrayList<HashMap<String, Object>>();
	
	int visibleItemCount = 0;
	/**
	 * One past the last visible position, footer included; set in onScroll and compared with the
	 * adapter count when scrolling stops.
	 */
	int visibleLastIndex = 0;
	
	/**
	 * Set while a fetch for that tab is pending; getGBuyData skips a new fetch while the selected
	 * tab's flag is set.
	 */
	Boolean loading_hot = false;
	Boolean loading_price = false;
	Boolean loading_discount = false;
	Boolean loading_near = false;
	
	/**
	 * Footer row shown as a loading indicator while a fetch is pending and hidden when any fetch
	 * completes.
	 */
	View more_view = null;
	
	@Override
	public void init()
	{
		
	}
	
	@Override
    public void onResume() {
    	// Reports the user flow for the selected tab again on each resume, with the same mapping
    	// that refleshBtnStatus uses.
    	super.onResume();
		
		switch(sel_sorttype)
		{
			case 1:
				applicaiton.setUserFlow(applicaiton.getXun_type_hot());
				break;
			case 2:
				applicaiton.setUserFlow(applicaiton.getXun_type_price());
				break;
			case 3:
				applicaiton.setUserFlow(applicaiton.getXun_type_rebate());
				break;
			case 4:
				applicaiton.setUserFlow(applicaiton.getXun_type_close());
				break;
			default:
				break;
		}
	}
	
	@Override
	public void refresh(Object... param)
	{
		super.refresh(param);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		middle_View = View.inflate(this, R.layout.findgbuy_layout, null);
		// The findViewById calls below look up views in this layout, so it has to be attached
		// first.
		leftrightmiddle.addView(middle_View,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		
		layoutInflater = LayoutInflater.from(this);
		
		Button backButton = (Button) findViewById(R.id.new_register_return);
		if(backButton != null)
		{
			backButton.setOnTouchListener(MainService.BackButtonOnTouchListener);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		Intent intent = getIntent();
		if(intent != null)
		{
			Bundle bld = intent.getExtras();
			if(bld != null)
			{
				// tagid must hold an Integer or the cast fails; when the extras are missing, the
				// defaults 0 and "" stay.
				Serializable tmpid = bld.getSerializable("tagid");
				if(tmpid != null)
					gbuy_tag = (Integer)tmpid;
				
				Serializable tmpstr = bld.getSerializable("tagstr");
				if(tmpstr != null)
					gbuy_str = (String)tmpstr;
			}
		}
		
		RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.nextlayout);
		if(nextLayout != null)
		{
			nextLayout.setVisibility(View.GONE);
		}
		
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		if(firstTextView != null)
		{
			firstTextView.setText(gbuy_str);
			TextUtil.setBold(firstTextView);
		}
        
        TextView welcomeTextView = (TextView) findViewById(R.id.welcom_text1);
        if(welcomeTextView != null)
        {
        	welcomeTextView.setText(R.string.findfri_buy_subtitle1);
        }
        
        // The four tabs share the screen width: on a 720-pixel-wide screen each tab, and the
        // sliding background, gets 180 pixels.
        int btn_w = getResources().getDisplayMetrics().widthPixels/4;
        
        sortbtn_hot = (TextView) findViewById(R.id.findgbuy_hot);
        if(sortbtn_hot != null)
        {
        	ViewGroup.LayoutParams tmpparam = sortbtn_hot.getLayoutParams();
        	tmpparam.width = btn_w;
        	sortbtn_hot.setLayoutParams(tmpparam);
        	sortbtn_hot.setOnClickListener(hotBtnClickListener);
        	MainService.setViewSelEffect(this,sortbtn_hot,0);
        }
        
        sortbtn_price = (TextView) findViewById(R.id.findgbuy_price);
        if(sortbtn_price != null)
        {
        	ViewGroup.LayoutParams tmpparam = sortbtn_price.getLayoutParams();
        	tmpparam.width = btn_w;
        	sortbtn_price.setLayoutParams(tmpparam);
        	sortbtn_price.setOnClickListener(priceBtnClickListener);
        	MainService.setViewSelEffect(this,sortbtn_price,0);
        }
        
        sortbtn_discount = (TextView) findViewById(R.id.findgbuy_discount);
        if(sortbtn_discount != null)
        {
        	ViewGroup.LayoutParams tmpparam = sortbtn_discount.getLayoutParams();
        	tmpparam.width = btn_w;
        	sortbtn_discount.setLayoutParams(tmpparam);
        	sortbtn_discount.setOnClickListener(discountBtnClickListener);
        	MainService.setViewSelEffect(this,sortbtn_discount,0);
        }
        
        sortbtn_near = (TextView) findViewById(R.id.findgbuy_near);
        if(sortbtn_near != null)
        {
        	ViewGroup.LayoutParams tmpparam = sortbtn_near.getLayoutParams();
        	tmpparam.width = btn_w;
        	sortbtn_near.setLayoutParams(tmpparam);
        	sortbtn_near.setOnClickListener(nearBtnClickListener);
        	MainService.setViewSelEffect(this,sortbtn_near,0);
        }
        
        sortbtn_bg = findViewById(R.id.findgbuy_btn_bg);
        if(sortbtn_bg != null)
        {
        	ViewGroup.LayoutParams tmpparam = sortbtn_bg.getLayoutParams();
        	tmpparam.width = btn_w;
        	sortbtn_bg.setLayoutParams(tmpparam);
        }
        
        // Styles the tabs for the initial sel_sorttype of 1 and reports the hot flow before any
        // data arrives.
        refleshBtnStatus();
        
        gbuy_list = (ListView) findViewById(R.id.findgbuy_list);
        if(gbuy_list != null)
        {
        	gbuy_list.setOnScrollListener(this);
        	
        	// The footer is added before setAdapter, which older Android versions require of
        	// addFooterView.
        	more_view = View.inflate(this, R.layout.findgbuy_loadmore, null);
        	if(more_view != null)
        	{
        		gbuy_list.addFooterView(more_view);
        	}
			
			list_Adapter = new GBuyListAdapter(this,gbuy_dataList);
			gbuy_list.setAdapter(list_Adapter);
			gbuy_list.setOnItemClickListener(gbuyListItemClickListener);
        }
        
        meeetData = new MeeetDataIF();
		
		// First fetch, for the hot tab, deferred through the list's message queue.
		afterbtnGetData();
	}
	
	void afterbtnGetData()
	{
		if(gbuy_list != null)
		{
			gbuy_list.post(new Runnable() 
			{  
	            @Override
	            public void run()
	            {
	            	getGBuyData();
	            }
			});
		}
	}
	
	@Override
	protected void onStart() {
		// Runs each time the screen becomes visible, so a person or city chosen on another screen
		// shows on return.
		super.onStart();
		
		setCallButtonStatus();
		RefleshSelCity();
    }
	
	void setCallButtonStatus()
	{
		View callone_view = findViewById(R.id.find_gbuy_callone);
		if(callone_view != null)
		{
			right_call_layout = callone_view.findViewById(R.id.findfri_call_in_layout);
			right_selone_layout = (Button)callone_view.findViewById(R.id.findfri_call_in_selone);
			
			// A find_sel_uid of 0 means no person is picked, so the pick button is shown instead
			// of the call panel.
			if(MainService.find_sel_uid == 0)
			{
				//显示找人
				if(right_call_layout != null)
				{
					right_call_layout.setVisibility(View.GONE);
				}
				
				// Listener and style are applied only when the button turns visible, so repeated
				// onStart calls do not bind it again.
				if(right_selone_layout != null && right_selone_layout.getVisibility() != View.VISIBLE)
				{
					right_selone_layout.setVisibility(View.VISIBLE);
					
					MainService.setViewSelEffect(this,right_selone_layout,0);
					right_selone_layout.setOnClickListener(seloneBtnClickListener);
					
					right_selone_layout.getPaint().setFakeBoldText(true);
				}
			}
			else
			{
				//显示联系人
				if(right_selone_layout != null)
				{
					right_selone_layout.setVisibility(View.GONE);
				}
				
				if(right_call_layout != null && right_call_layout.getVisibility() != View.VISIBLE)
				{						
					right_call_layout.setVisibility(View.VISIBLE);
					MainService.setViewSelEffect(this,right_call_layout,0);
					right_call_layout.setOnClickListener(callBtnClickListener);
					
					// group 2 holds friends, group 3 strangers; an earlier friend is not kept for
					// this uid
					FindFriendTypeActivity.sel_friend = null;
					// Group 2 is searched on every pass, group 3 only while nothing has matched,
					// so a match in group 2 wins over one in group 3 whatever their order in the
					// list.
					for (FriendGroupEntity group : MainService.g_groupFriend)
					{
						if(group.getGid() == 2)
						{
							List<FriendEntity> fris = group.getFri();
							for (FriendEntity onefri : fris)
							{
								if(onefri.getUid() == MainService.find_sel_uid)
								{
									FindFriendTypeActivity.sel_friend  = onefri;
									break;
								}
							}
						}
						
						if(FindFriendTypeActivity.sel_friend == null && group.getGid() == 3)
						{
							List<FriendEntity> fris = group.getFri();
							for (FriendEntity onefri : fris)
							{
								if(onefri.getUid() == MainService.find_sel_uid)
								{
									FindFriendTypeActivity.sel_friend  = onefri;
									break;
								}
							}
						}
					}
					
					if(FindFriendTypeActivity.sel_friend != null)
					{
						ImageView icon_view = (ImageView)right_call_layout.findViewById(R.id.findfri_call_ico);
						if(icon_view != null)
						{
							MeeetApplication.anseylodar.showportAnsy(icon_view, FindFriendTypeActivity.sel_friend.getIco());
						}
						
						// The click reads sel_friend when it happens and opens
						// FriendDetailActivity with a UserEntity copied from its id, name, icon
						// and status.
						icon_view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(FindGBuyListActivity.this,FriendDetailActivity.class);
								
								UserEntity friendinfo = new UserEntity();
								friendinfo.setUid(FindFriendTypeActivity.sel_friend.getUid());
								friendinfo.setNam(FindFriendTypeActivity.sel_friend.getFna());
								friendinfo.setIco(FindFriendTypeActivity.sel_friend.getIco());
								friendinfo.setSta(FindFriendTypeActivity.sel_friend.getSta());
								
								intent.putExtra("friendinfo",friendinfo);
								FindGBuyListActivity.this.startActivity(intent);
							}
						});
						
						TextView name_view = (TextView)right_call_layout.findViewById(R.id.findfri_call_name);
						if(name_view != null)
						{
							name_view.setText(FindFriendTypeActivity.sel_friend.getFna());
						}
					}
				}
			}
		}
	}
	
	void RefleshSelCity()
	{
		TextView city_view = (TextView)findViewById(R.id.findfri_type_city_txt);
		if(city_view != null)
		{
			city_view.setText(FindFriendTypeActivity.sel_citystr);
		}
	}
	
	View.OnClickListener seloneBtnClickListener  = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Clears the picked person before opening the friend list, so the panel shows the pick
			// button on return unless a new person is chosen.
			MainService.find_sel_uid  = 0;
			
			Intent intent = new Intent(FindGBuyListActivity.this,FindFriendListActivity.class);
			intent.putExtra("withjustgo", false);
			
			FindGBuyListActivity.this.startActivity(intent);
		}
	};
	
	View.OnClickListener callBtnClickListener  = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			// No friend of this uid was found: there is no number to call.
			if(FindFriendTypeActivity.sel_friend == null)
				return;
			
			final Dialog dialog = new Dialog(FindGBuyListActivity.this);
			View addView = layoutInflater.inflate(R.layout.new_dialog, null);
			
			final TextView addSubTView = (TextView) addView.findViewById(R.id.textSub);
			addSubTView.setText(R.string.ok);
			
			final TextView addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
			addCancelTView.setText(R.string.cancle);
			
			EditText edtCreate = (EditText) addView.findViewById(R.id.edtCreate);
			edtCreate.setVisibility(View.GONE);
			
			TextView titleTView = (TextView) addView.findViewById(R.id.textTitle);
			titleTView.setText(R.string.hint_str);
			titleTView.setVisibility(View.VISIBLE);
			
			TextView contentTView = (TextView) addView.findViewById(R.id.hint_txt);
			contentTView.setVisibility(View.VISIBLE);
			
			String tipString = getResources().getString(R.string.friend_call_tip);
			// Every "0" in the tip text is replaced with the friend's phone number.
			tipString = tipString.replace("0", FindFriendTypeActivity.sel_friend.getPho());
			contentTView.setText(tipString);
			
			MainService.setViewSelEffect(FindGBuyListActivity.this,addSubTView,0);
			MainService.setViewSelEffect(FindGBuyListActivity.this,addCancelTView,0);
			
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(addView);
			dialog.show();
			
			addSubTView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked again because sel_friend is static and setCallButtonStatus sets it
					// to null while it searches.
					if(FindFriendTypeActivity.sel_friend != null)
					{
						// ACTION_CALL places the call directly rather than opening the dialer,
						// which needs the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + FindFriendTypeActivity.sel_friend.getPho()));
						FindGBuyListActivity.this.startActivity(intent);
					}
					
					dialog.cancel();
				}
			});
			
			addCancelTView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}
	};
	
	void moveBtnBG(View toview)
	{
		if(sortbtn_bg != null && toview != null)
		{
			Integer from_x = ((RelativeLayout.LayoutParams)sortbtn_bg.getLayoutParams()).leftMargin;
			final Integer toleft_x = toview.getLeft();
			
			float tomove_x = toleft_x - from_x;
			// A zero distance means the background is already under the target, so no animation
			// runs.
			if(tomove_x != 0)
			{
				Log.w("movebtnbg befor", "fromx : "+from_x.toString() + " toleft_x : " + toleft_x.toString());
				
				TranslateAnimation t_anim= new TranslateAnimation( 0, tomove_x, 0 ,0 );
				t_anim.setDuration(150);
		    	t_anim.setAnimationListener(new Animation.AnimationListener() 
				{
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						// Commits the end position as the left margin and clears the animation, so
						// the view sits at the new place in layout rather than only being drawn
						// there.
						final RelativeLayout.LayoutParams aLayoutParams = (RelativeLayout.LayoutParams)sortbtn_bg.getLayoutParams();
						aLayoutParams.leftMargin = toleft_x;
						Log.w("movebtnbg end", " toleft_x : " + toleft_x.toString());
						sortbtn_bg.setLayoutParams(aLayoutParams);
						
						sortbtn_bg.clearAnimation();
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
				});
		    	
		    	sortbtn_bg.startAnimation(t_anim);
			}
		}
	}
	
	void setBtnStatus(TextView oneBtn,int onetype)
	{
		if(oneBtn != null)
		{
			if(sel_sorttype == onetype)
			{
				oneBtn.setTextSize(14.67f);
				oneBtn.setTextColor(getResources().getColor(R.color.white));
				
				moveBtnBG(oneBtn);
			}
			else
			{
				oneBtn.setTextSize(12.0f);
				oneBtn.setTextColor(0xfffafafa);
			}
		}
	}
	
	void refleshBtnStatus()
	{
		setBtnStatus(sortbtn_hot,1);
		setBtnStatus(sortbtn_price,2);
		setBtnStatus(sortbtn_discount,3);
		setBtnStatus(sortbtn_near,4);
		
		switch(sel_sorttype)
		{
			case 1:
				applicaiton.setUserFlow(applicaiton.getXun_type_hot());
				break;
			case 2:
				applicaiton.setUserFlow(applicaiton.getXun_type_price());
				break;
			case 3:
				applicaiton.setUserFlow(applicaiton.getXun_type_rebate());
				break;
			case 4:
				applicaiton.setUserFlow(applicaiton.getXun_type_close());
				break;
			default:
				break;
		}
	}
	
	View.OnClickListener hotBtnClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) 
		{
			// On an empty cache a fetch is posted, and the list is first filled from that still
			// empty cache; onPostExecute fills it when the page arrives, provided this tab is
			// still selected. The list is then scrolled back to the top.
			sel_sorttype = 1;
			refleshBtnStatus();
			
			if(hot_dataList.size() == 0)
			{
				afterbtnGetData();
			}
			
			gbuy_dataList.clear();
			gbuy_dataList.addAll(hot_dataList);
			list_Adapter.notifyDataSetChanged();
			if(gbuy_list != null)
				gbuy_list.setSelectionAfterHeaderView();
		}
    };
    
    View.OnClickListener priceBtnClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) 
		{
			// Same steps as the hot tab, for price (type 2).
			sel_sorttype = 2;
			refleshBtnStatus();
			
			if(price_dataList.size() == 0)
			{
				afterbtnGetData();
			}
			
			gbuy_dataList.clear();
			gbuy_dataList.addAll(price_dataList);
			list_Adapter.notifyDataSetChanged();
			if(gbuy_list != null)
				gbuy_list.setSelectionAfterHeaderView();
		}
    };
    
    View.OnClickListener discountBtnClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) 
		{
			// Same steps as the hot tab, for discount (type 3).
			sel_sorttype = 3;
			refleshBtnStatus();
			
			if(discount_dataList.size() == 0)
			{
				afterbtnGetData();
			}
			
			gbuy_dataList.clear();
			gbuy_dataList.addAll(discount_dataList);
			list_Adapter.notifyDataSetChanged();
			if(gbuy_list != null)
				gbuy_list.setSelectionAfterHeaderView();
		}
    };
    
    View.OnClickListener nearBtnClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) 
		{
			// Same steps as the hot tab, for near (type 4).
			sel_sorttype = 4;
			refleshBtnStatus();
			
			if(near_dataList.size() == 0)
			{
				afterbtnGetData();
			}
			
			gbuy_dataList.clear();
			gbuy_dataList.addAll(near_dataList);
			list_Adapter.notifyDataSetChanged();
			if(gbuy_list != null)
				gbuy_list.setSelectionAfterHeaderView();
		}
    };
    
    AdapterView.OnItemClickListener gbuyListItemClickListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, 
				View view, int position, long id)
		{
			// Positions below the row count are data rows; the footer's position is past them and
			// is ignored. Each row map needs non-null "wap", "tid" and "from" values, whose text
			// is passed on as wap, tid and name.
			if(position<gbuy_dataList.size()){
				HashMap<String, Object> onedata = gbuy_dataList.get(position);
				if(onedata!=null)
				{
					String wapsite=onedata.get("wap").toString();
					String gbuy_id = onedata.get("tid").toString();
					String webname = onedata.get("from").toString();
					
					Intent intent = new Intent(FindGBuyListActivity.this,FindGBuyWapActivity.class);
					intent.putExtra("wap", wapsite);
					intent.putExtra("tid", gbuy_id);
					intent.putExtra("name", webname);
					
					FindGBuyListActivity.this.startActivity(intent);
				}
			}
		}
    };
    
    private class getGBuyDataTask extends AsyncTask<Void, Void, String>
	{
    	 private ArrayList<HashMap<String, Object>> datalist = null;
    	 private int curSortType;
	  	 @Override
		 protected String doInBackground(Void... params) 
	  	 {
	  		 String status = "ok";
			 
	  		 // Captured once, so the result lands in the cache of the tab that asked even if the
	  		 // user switches tabs before it returns.
	  		 curSortType = sel_sorttype;
	  		 
	  		 // Stays 1 when sel_sorttype is outside 1 to 4.
	  		 now_page = 1;
	  		 if(curSortType == 1)
	  		 {
	  			 // The next page comes from the number of cached rows: 40 rows at 20 per page
	  			 // gives page 3, and 45 rows (the last page was short) gives page 4, past the end.
	  			 now_page = ((hot_dataList.size()+page_count-1)/page_count)+1;
	  			 loading_hot = true;
	  		 }
	  		 else if(curSortType == 2)
	  		 {
	  			 now_page = ((price_dataList.size()+page_count-1)/page_count)+1;
	  			 loading_price = true;
	  		 }
	  		 else if(curSortType == 3)
	  		 {
	  			 now_page = ((discount_dataList.size()+page_count-1)/page_count)+1;
	  			 loading_discount = true;
	  		 }
	  		 else if(curSortType == 4)
	  		 {
	  			 now_page = ((near_dataList.size()+page_count-1)/page_count)+1;
	  			 loading_near = true;
	  		 }
			 
			 try 
			 {
				// Only the near tab sends the device's position from MeeetApplication, latitude
				// first; the other tabs send 0 for both.
				if(curSortType == 4)
				{
					double longi = MeeetApplication.g_longitude;
					double lati = MeeetApplication.g_latitude;
					datalist = meeetData.getGBuyDatas(applicaiton.getNowuser().getUid(),
							FindFriendTypeActivity.sel_cityid, page_count, now_page,
							curSortType,gbuy_tag,lati,longi);
				}
				else
				{
					datalist = meeetData.getGBuyDatas(applicaiton.getNowuser().getUid(),
							FindFriendTypeActivity.sel_cityid, page_count, now_page,
							curSortType,gbuy_tag,0,0);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// A null result (thrown or returned) reports "err"; onPostExecute then clears only
			// this type's loading flag.
			if(datalist == null)
				status = "err";
			return status;
		 }
	  	 
	  	 @Override
	 	 protected void onPostExecute(String result) 
	  	 {
			// The caches and the shown list change here, on the main thread, where the list is
			// told. A null result leaves the caches unchanged and clears only this type's flag.
			if(datalist != null)
			{
				if(curSortType == 1)
				{
					hot_dataList.addAll(datalist);
					if(sel_sorttype == 1)
					{
						gbuy_dataList.clear();
		  				gbuy_dataList.addAll(hot_dataList);
					}
					loading_hot = false;
				}
				else if(curSortType == 2)
				{
					price_dataList.addAll(datalist);
					if(sel_sorttype == 2)
					{
						gbuy_dataList.clear();
		  				gbuy_dataList.addAll(price_dataList);
					}
					loading_price = false;
				}
				else if(curSortType == 3)
				{
					discount_dataList.addAll(datalist);
					if(sel_sorttype == 3)
					{
						gbuy_dataList.clear();
		  				gbuy_dataList.addAll(discount_dataList);
					}
					loading_discount = false;
				}
				else if(curSortType == 4)
				{
					near_dataList.addAll(datalist);
					if(sel_sorttype == 4)
					{
						gbuy_dataList.clear();
		  				gbuy_dataList.addAll(near_dataList);
					}
					loading_near = false;
				}
			}
			else
			{
				if(curSortType == 1)
				{
					loading_hot = false;
				}
				else if(curSortType == 2)
				{
					loading_price = false;
				}
				else if(curSortType == 3)
				{
					loading_discount = false;
				}
				else if(curSortType == 4)
				{
					loading_near = false;
				}
			}
	  		 // Runs after every fetch, whether it succeeded or failed, so the footer indicator
	  		 // never stays on.
	  		 list_Adapter.notifyDataSetChanged();
	  		 if(more_view != null)
	  			 more_view.setVisibility(View.INVISIBLE);
			 super.onPostExecute(result);
	     }//end onPostExecute
	}
    
    private void getGBuyData(){
		// Only the selected tab's flag is checked, so a pending fetch for another tab does not
		// stop this one.
		if(sel_sorttype == 1 && loading_hot)
			return;
		
		if(sel_sorttype == 2 && loading_price)
			return;
		
		if(sel_sorttype == 3 && loading_discount)
			return;
		
		if(sel_sorttype == 4 && loading_near)
			return;
		
		// Footer shown as the loading indicator until onPostExecute hides it.
		if(more_view != null)
			more_view.setVisibility(View.VISIBLE);
		
		new getGBuyDataTask().execute();
    }
    
    @Override
   	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
   	{
   		// Called on every scroll step; it records only the position one past the last visible row.
   		this.visibleItemCount = visibleItemCount;
   		visibleLastIndex = firstVisibleItem + visibleItemCount;
   	}
   	
   	@Override
   	public void onScrollStateChanged(AbsListView view, int scrollState)
   	{
   		// A fetch starts when scrolling stops with the end in view: with an adapter count of 20, a
   		// first visible position of 13 and 7 visible rows give 20 >= 20. Repeated triggers are
   		// held back by the loading flags.
   		int itemsLastIndex = list_Adapter.getCount();
   		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
   				&& visibleLastIndex >= itemsLastIndex)
   		{
   			afterbtnGetData();
   		}
    }
}
