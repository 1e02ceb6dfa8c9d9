/*
 * Base activity that lays out a left, a middle and a right panel inside a HorizontalScrollView and
 * moves between them by scrolling. onCreate registers the activity with MainService, inflates the
 * layout, wires the new-message button and banner, and after 10 ms scrolls to the middle panel.
 * showLeftList and showRightList then move between panels and record the choice in showing_View,
 * which onResume replays. refresh(GET_NEW_MSG, ...) updates the banner and the unread counter.
 * onStop clears MainService.isActive once the app's process is no longer foreground, and onResume
 * sets it again.
 */
package com.mt.android.logic;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.entity.NewMessageEntity;
import com.mt.android.mt.BlogDetailActivity;
import com.mt.android.mt.FindFriendListActivity;
import com.mt.android.mt.FriendDetailActivity;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.NewMessageActivity;
import com.mt.android.mt.R;
import com.mt.android.util.DensityUtil;
import com.mt.android.util.TextUtil;

import java.util.List;

public class BaseActivity extends Activity implements IMeeetActivity {


	/**
	 * Values for showing_View, which starts at -1 and so matches none of them until the delayed
	 * scroll in onCreate sets BASE_SHOWING_MIDDLE.
	 */
	public static final int BASE_SHOWING_MIDDLE = 0;
	public static final int BASE_SHOWING_LEFT = 1;
	public static final int BASE_SHOWING_RIGHT = 2;
	public HorizontalScrollView leftrightview = null;
	/**
	 * Static, so every instance shares them, and each onCreate overwrites them through
	 * setscrollsize.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public View middle_View = null;
	public View left_View = null;
	public View right_View = null;
	public int showing_View = -1;
	public Button inFind_Button=null;
	
	/**
	 * Flags for the first argument of refresh; only GET_NEW_MSG has a case there.
	 */
	public static final int GET_NEW_MSG = 10;
	public static final int REFRESH_NEW_MSG = 11;

	public TextView new_msg_txt;
	public Button new_msg_btn;
	
	public RelativeLayout leftrightmiddle;
	public MeeetApplication applicaiton;


	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void init() {
		
	}
	
	@Override
	public void onDestroy(){
		// Removes this instance even when onCreate did not add it, because onCreate skips adding
		// when MainService already finds an activity under the same class name.
		MainService.allActivity.remove(this);
		super.onDestroy();
	}

	@Override
	public void refresh(Object... param) {
		int flag = (Integer) param[0];
		switch (flag) {
		case GET_NEW_MSG:
			
			NewMessageEntity msgEntity=null;
			if(param[3]!=null){
				 msgEntity=(NewMessageEntity)param[3];
				String txt=TextUtil.newMessagetext(BaseActivity.this, msgEntity);
				
				boolean show=true;
				if(param.length>2){
					Object obj=param[2];
					if(obj!=null){
						show=(Boolean)obj;
					}
				}
				if(show){
					// The entity is kept as the view's tag so the banner's click handler in
					// onCreate can open the matching detail screen.
					new_msg_txt.setTag(msgEntity);
					new_msg_txt.setVisibility(View.VISIBLE);
					new_msg_txt.bringToFront();
					new_msg_txt.setText(txt);
					new_msg_txt.startAnimation(new_msg_show);
					
					// Hides the banner 4000 ms after it appears, and each call posts its own
					// runnable.
					new_msg_txt.postDelayed(new Runnable(){
						public void run(){
							new_msg_txt.startAnimation(new_msg_hide);
							new_msg_txt.setVisibility(View.GONE);
						}
					}, 4000);
				}
				
				
				
			}
			//假如当前在find界面，则把搜索按钮放最前
			if(this.getClass().getName().indexOf("Mt")>=0){
				inFind_Button.bringToFront();
			}
			
			if(param[1]!=null){
				int newNur=(Integer)param[1];
				new_msg_btn.setText(String.valueOf(newNur));
				// A count of 0 or less still writes the text but hides the button.
				if(newNur<=0){
					new_msg_btn.setVisibility(View.GONE);
				}else{
					new_msg_btn.setVisibility(View.VISIBLE);
					new_msg_btn.bringToFront();
					//不是mt界面
					if(this.getClass().getName().indexOf("Mt")==-1){
						new_msg_btn.startAnimation(new_msg_show);
						new_msg_btn.postDelayed(new Runnable(){
							public void run(){
								
								new_msg_btn.startAnimation(new_msg_hide);
								new_msg_btn.setVisibility(View.GONE);
								
							}
						}, 4000);
					}
				}
			}
			break;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The flag is cleared only when no foreground process of this package is found, not on
		// every stop.
		if(!this.isAppOnForeground()){
			MainService.isActive=false;
		}
		
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		if(!MainService.isActive){
			MainService.isActive=true;
		}
		// Restores the panel last shown. While showing_View is still -1, before onCreate's delayed
		// runnable has run, none of the branches apply and nothing scrolls.
		if (this.showing_View == BaseActivity.BASE_SHOWING_LEFT) {
			this.showLeftList(true);
		} else if (this.showing_View == BaseActivity.BASE_SHOWING_RIGHT) {
			this.showRightList(true);
		} else if (this.showing_View == BaseActivity.BASE_SHOWING_MIDDLE) {
			this.showLeftList(false);
		}
	
		
	
	}
	/**
	 * Both are loaded at the end of onCreate and used by refresh to animate the banner and the
	 * counter.
	 */
	private Animation new_msg_hide;
	private Animation new_msg_show;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicaiton=(MeeetApplication)getApplicationContext();
		
		String classname=getClass().getName();
		// Registers this activity only when MainService finds none under its class name.
		Activity act=MainService.getActivityByName(classname);
		if(act==null){
			MainService.allActivity.add(this);
		}
		
		
		leftrightview = (HorizontalScrollView) View.inflate(this,
				R.layout.leftright, null);
		// If inflation yields null, none of the views, listeners or animations below are set up,
		// and refresh would then have no views to update.
		if (leftrightview != null) {
			leftrightview.setHorizontalFadingEdgeEnabled(false);
			leftrightview.setHorizontalScrollBarEnabled(false);
			leftrightview.setHorizontalScrollBarEnabled(false);
			// setContentView must come before the findViewById calls below, which search the
			// activity's content. setscrollsize must run before the middle width and the scroll
			// offset read screenWidth and screenHeight.
			setContentView(leftrightview);
			setscrollsize();
			
			leftrightview
					.setOnTouchListener(MainService.disableOnTouchListener);
			leftrightmiddle = (RelativeLayout) leftrightview
					.findViewById(R.id.leftright_m);
			
			new_msg_btn=(Button)findViewById(R.id.new_msg_btn);
			new_msg_btn.setVisibility(View.GONE);
			TextUtil.setBold(new_msg_btn);
			new_msg_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it=new Intent(BaseActivity.this,NewMessageActivity.class);
					BaseActivity.this.startActivity(it);
				}
			});
			
			new_msg_txt=(TextView)findViewById(R.id.new_msg_txt);
			new_msg_txt.setVisibility(View.GONE);
			// Opens a screen from the entity that refresh stored in the tag. Types 1 and 2 open
			// BlogDetailActivity only when getCon() is non-null, 3 and 4 open
			// FriendDetailActivity, and any other type or a missing tag does nothing.
			new_msg_txt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					NewMessageEntity msg = (NewMessageEntity) v.getTag();
					if (msg!=null) {
						switch (msg.getType()) {
						case 1:
						case 2:

							if (msg != null && msg.getCon() != null) {
								Intent intent = new Intent(BaseActivity.this, BlogDetailActivity.class);
								intent.putExtra("msg", msg); 
								BaseActivity.this.startActivity(intent);
							}
							break;
						// 进入好友信息
						case 3:
						case 4:
							Intent intent = new Intent(BaseActivity.this, FriendDetailActivity.class);
							intent.putExtra("msg", msg); 
							BaseActivity.this.startActivity(intent);
							break;

						}
					}
				}
			});
			
			inFind_Button=(Button)findViewById(R.id.infind_btn);
			// The find button appears only on activities whose class name contains "Mt" and is
			// hidden elsewhere.
			if(classname.indexOf("Mt")>=0){
				inFind_Button.bringToFront();
				MainService.setViewSelEffect(this, inFind_Button,
						R.drawable.in_find_h);
				
				inFind_Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BaseActivity.this, FindFriendListActivity.class); 
						BaseActivity.this.startActivity(intent);						
					}
				});
			}else{
				inFind_Button.setVisibility(View.GONE);
			}

			// 调整middle的宽度
			ViewGroup.LayoutParams tmplayout = leftrightmiddle.getLayoutParams();
			// The middle panel gets the full screen width so it fills the screen when scrolled
			// into view.
			tmplayout.width = BaseActivity.screenWidth;
			leftrightmiddle.setLayoutParams(tmplayout);

			// Posted with a 10 ms delay so the scroll is applied to a laid-out view. The offset
			// that shows the middle panel is 598 px on a 720x1280 screen, otherwise 250 dp
			// converted by DensityUtil.dip2px, and showLeftList(false) uses the same rule.
			leftrightview.postDelayed(new Runnable() {
				public void run() {
					int leftpx;
					if(BaseActivity.screenHeight == 1280
							&& BaseActivity.screenWidth == 720){
						leftpx = 598;
					}else{
						leftpx = DensityUtil.dip2px(BaseActivity.this, 250);
					}
					leftrightview.scrollTo(leftpx, 0);
					showing_View = BaseActivity.BASE_SHOWING_MIDDLE;
				}
			}, 10);
			
			new_msg_hide=AnimationUtils.loadAnimation(this, R.anim.push_out);
			new_msg_show=AnimationUtils.loadAnimation(this, R.anim.push_in);

		}

	}

	/**
	 * Reads the default display's size in pixels into the shared static fields.
	 */
	private void setscrollsize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * Decodes the divider bitmap once and sets it on whichever of the left and right lists exist;
	 * a null panel or a missing list is skipped.
	 */
	public void setlistview() {
		BitmapDrawable divdraw = new BitmapDrawable(BitmapFactory
				.decodeResource(this.getResources(), R.drawable.lr_cellline));
		if (this.left_View != null) {
			ListView leftlist = (ListView) this.left_View
					.findViewById(R.id.mainleftlist_list);
			if (leftlist != null) {
				leftlist.setDivider(divdraw);
			}
		}
		if (this.right_View != null) {
			ListView rightlist = (ListView) this.right_View
					.findViewById(R.id.mainright_list);
			if (rightlist != null) {
				rightlist.setDivider(divdraw);
			}
		}
	}

	/**
	 * With true it scrolls to x=0 and shows the leftright_other overlay in front. It also makes
	 * the overlay and the middle panel clickable, so a tap on either returns to the middle. With
	 * false it scrolls back to the middle offset, disables those clicks and makes the overlay
	 * INVISIBLE 100 ms later. Any exception, such as from a null view, is only logged.
	 */
	public void showLeftList(boolean isshow) {
		try {
			if (isshow) {
				
				View leftright_otherView= leftrightview.findViewById(R.id.leftright_other);
				leftright_otherView.bringToFront();
				if(leftright_otherView.getVisibility()!=View.VISIBLE){
					leftright_otherView.setVisibility(View.VISIBLE);
				}
			
				
				this.leftrightview.smoothScrollTo(0, 0);
				this.showing_View = BaseActivity.BASE_SHOWING_LEFT;
				this.leftrightmiddle.setClickable(true);
				this.leftrightmiddle
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showLeftList(false);
							}
						});
				
				leftright_otherView.setClickable(true);
				leftright_otherView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLeftList(false);
					}
				});
			} else {
				int leftpx;
				if(screenHeight == 1280
						&& screenWidth == 720){
					leftpx = 598;
				}else{
					leftpx = DensityUtil.dip2px(this, 250);
				}
				this.leftrightview.smoothScrollTo(leftpx, 0);
				this.showing_View = BaseActivity.BASE_SHOWING_MIDDLE;
				this.leftrightmiddle.setClickable(false);
				leftrightview.findViewById(R.id.leftright_other).setClickable(false);
				
				this.leftrightview.postDelayed(new Runnable() {
					public void run() {
						leftrightview.findViewById(R.id.leftright_other)
						.setVisibility(View.INVISIBLE);
					}
				}, 100);
				
			}
		} catch (Exception e) {
			Log.w("base activity showleftlist", e.toString());
		}
	}

	/**
	 * Works like showLeftList(true) but scrolls to the right edge. Taps on the middle panel or the
	 * overlay still return to the middle through showLeftList(false), which also handles false
	 * here.
	 */
	public void showRightList(boolean isshow) {
		try {
			if (isshow) {
				View leftright_otherView= leftrightview.findViewById(R.id.leftright_other);
				leftright_otherView.bringToFront();
				if(leftright_otherView.getVisibility()!=View.VISIBLE){
					leftright_otherView.setVisibility(View.VISIBLE);
				}
				
				
				this.leftrightview
						.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				this.showing_View = BaseActivity.BASE_SHOWING_RIGHT;
				this.leftrightmiddle.setClickable(true);
				this.leftrightmiddle
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showLeftList(false);
							}
						});
				leftright_otherView.setClickable(true);
				leftright_otherView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLeftList(false);
					}
				});
			} else {
				this.showLeftList(false);
			}
		} catch (Exception e) {
			Log.w("base activity showRightList", e.toString());
		}

	}
	
	/**
	 * True when a running process named after this package has IMPORTANCE_FOREGROUND; a null
	 * process list or no match gives false.
	 */
	public boolean isAppOnForeground() {
	      ActivityManager activityManager = MeeetApplication.activityManager;
	      String packageName = getApplicationContext().getPackageName();
	      List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
	              .getRunningAppProcesses();
	      if (appProcesses == null)
	          return false;
	      for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	          if (appProcess.processName.equals(packageName)
	                  && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	              return true;
	          }
	      }
	      return false;
	  }
}
