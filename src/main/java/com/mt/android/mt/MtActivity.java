/*
 * Runs the home screen: a pull-to-refresh list of blog posts in three tabs (newest, hot, nearby),
 * with a left panel of the user's friend groups and a right panel of one group's friends. Network
 * calls go through MeeetDataIF on worker threads or AsyncTasks, and results return to the UI
 * thread via morehandler or onPostExecute, filling new_cell_data, hot_cell_data or near_cell_data.
 * A single TableCellAdapter is pointed at the list of the current tab. The static selectedGroupID
 * and MainService.g_groupFriend are shared by many methods, and newest-tab pages are cached per
 * user and group in all_newdataCache, saved to disk in onStop. The service steers the screen by
 * calling refresh with a flag constant first.
 */
package com.mt.android.mt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.mt.android.common.Configuration;
import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.Exit;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MD5Util;
import com.mt.android.logic.MainService;
import com.mt.android.logic.PicUtill;
import com.mt.android.logic.Task;
import com.mt.android.util.DensityUtil;
import com.mt.android.util.FileUtils;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.GroupBaseAdapter;
import com.mt.android.widget.MainLeftAdapter;
import com.mt.android.widget.MainRightAdapter;
import com.mt.android.widget.PullToRefreshListView;
import com.mt.android.widget.RightCharacterListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 首页
 */
public class MtActivity extends BaseActivity implements IMeeetActivity,
		GestureDetector.OnGestureListener, View.OnTouchListener,
		AbsListView.OnScrollListener, Comparator<Object> {

	/**
	 * Flags read from param[0] in refresh; REQUEST_CREATE_GROUP is instead used as a
	 * startActivityForResult request code.
	 */
	public static final int HAVE_LOGINED = 1;
	public static final int NO_LOGIN = 2;
	public static final int GETGF_OK = 3;
	public static final int BGLOGIN_GF_OK = 4;
	public static final int SAVE_BLOG_DATA_DISK = 5;
	public static final int SAVE_GF_DATA_DISK = 6;
	public static final int DEL_BLOG_REFRESH = 7;
	public static final int CREATE_BLOG = 8;
	public static final int MESETTING_MODIFY = 9;
	public static final int BLOG_DETAIL = 1;
	public static final int REQUEST_CREATE_GROUP = 12;
	/** 刷新当前显示的博文频道 */
	public static final int REFRESH_CURRENT_BLOGS = 13;
	/**
	 * Private what-codes for morehandler. A Message built without setting what keeps 0, which
	 * matches none of these, so the load-more results sent by loadMore land in the handler's
	 * default branch.
	 */
	private final int SORTWARE_VERSION = 14;
	private final int SHOW_AD = 15;
	// 刷新博文频道更新条数
	public final int REFRESH_BLOG_UPDATE_COUNT = 16;
	/** 初始化博文缓存数据 */
	public static final int INIT_BLOG_DATA = 17;
	/** 刷新热门频道 */
	public static final int HOT_BLOG_REFRESH = 18;
	/** 刷新新的频道 */
	public static final int NEW_BLOG_REFRESH = 19;
	/** 刷新附近频道 */
	public static final int NEAR_BLOG_REFRESH = 20;

	// 左右列表背景
	public static BitmapDrawable listView_bg;

	/**
	 * Static, so the selection outlives this instance and is read by the list and panel methods
	 * alike. 0 shows the tab bar with the hot and nearby tabs, logging in sets 2, and IDs up to 5
	 * hide the right panel's edit button in onCreate and setfrinedlistData.
	 */
	public static int selectedGroupID = 0; // 当前选中的圈子ID

	/**
	 * Set by loadMore and cleared when morehandler receives the result, so a scroll to the bottom
	 * or a footer tap during a fetch does not start a second one.
	 */
	private boolean loading_more; // 是否在loading更多的显示
	/**
	 * Mirrors whether loadMoreView is attached to browserList; each later add or remove of the
	 * footer is guarded by it so it is not repeated.
	 */
	private boolean haveFootView;
	/**
	 * Index one past the last visible row (firstVisibleItem + visibleItemCount);
	 * onScrollStateChanged compares it with the row count to spot the bottom of the list.
	 */
	private int visibleLastIndex; // 最后的可视项索引
	private int visibleItemCount; // 当前可见项数
	/**
	 * Thresholds in dip, turned into pixels by DensityUtil.dip2px inside checkmoveXYOK and
	 * checkMoveToHide: a drag counts when it moves more than FLING_MIN_DISTANCE sideways while
	 * drifting less than FLING_MAX_Y_DISTANCE vertically.
	 */
	private final static int FLING_MIN_DISTANCE = 16; // 滑动的时识别最小的像素点
	private final static int FLING_MIN_VELOCITY = 40;
	private final static int FLING_MAX_Y_DISTANCE = 16;
	/**
	 * Main list of posts; its adapter is cellAdapter, with loadMoreView added or removed as footer
	 * depending on the adapter's state.
	 */
	PullToRefreshListView browserList;
	
	// 右侧邀请更多好友
	private RelativeLayout inviteMoreLayout;
	// left布局的listview
	private ListView mainleftlist;
	// right布局的listview
	private ListView mainrightlist;
	// 注册好友列表适配器
	private MainRightAdapter main_RightAdapter;

	// 左侧布局adapter
	private MainLeftAdapter mainLeftAdapter;// 自定义的Adapter
	private LinearLayout friend_ico_layout;
	ImageView tip_img;
	private TextView friend_ico_txt;
	private RelativeLayout main_friend_bar;
	private LinearLayout fris_layout;
	private FrameLayout reg_layout;
	private FrameLayout noreg_layout;
	private ImageView reg_iv;
	private TextView reg_txt;
	private ImageView no_reg_iv;
	private TextView no_reg_txt;
	private LinearLayout reg_select_layout;
	// 列表底部的加载更多
	private View loadMoreView;// 底部的更多
	/**
	 * 当前动画状态
	 */
	private int mCurrentLayoutState;
	/**
	 * Flipper whose page index is mirrored by mCurrentLayoutState; switchLayoutStateTo moves it
	 * one page per step.
	 */
	private ViewFlipper mFlipper; // 手势滑动
	private TextView foldertxt;

	private GestureDetector mGestureDetector; // 按键手势
	private Button title_im_create;

	private Button title_im_set;

	private RelativeLayout main_tabbar;
	/**
	 * 右边标题
	 */
	private TextView rightgroupState;
	private View rightedit;
	private View big_letterLayout;
	private TextView big_letter;
	private ViewFlipper toastLayout;
	private TextView toastView;
	private TableCellAdapter cellAdapter; // blog数据的适配器
	/**
	 * Backing lists for the three tabs; cellAdapter is handed one of them through setCell_data.
	 * all_newdataCache below holds copies of newest-tab pages keyed by String.format("%dgroup%d",
	 * uid, groupID), so user 7 in group 2 gives the key "7group2".
	 */
	private ArrayList<BlogInfoEntity> new_cell_data = new ArrayList<BlogInfoEntity>(); // blog
																				// 数据
	private ArrayList<BlogInfoEntity> hot_cell_data = new ArrayList<BlogInfoEntity>(); // blog
																				// 数据
	private ArrayList<BlogInfoEntity> near_cell_data = new ArrayList<BlogInfoEntity>(); // blog
																				// 数据
	private HashMap<String, ArrayList<BlogInfoEntity>> all_newdataCache = new HashMap<String, ArrayList<BlogInfoEntity>>();
	/**
	 * Full ordered ID lists from the server for the hot and nearby tabs. Pages are cut from them
	 * by index, starting at the number of posts already loaded, and IDs are dropped when a post is
	 * deleted or a requested ID comes back missing. Entries are read back by casting to Integer.
	 */
	private List<?> hot_bids = null;// 热门的所有id
	private List<?> near_bids = null;// 附近的所有id

	/**
	 * Which tab is active; it decides which list load-more and pull-to-refresh results go into and
	 * which user-flow entry is restored.
	 */
	private static enum BlogStatus {
		NEARBLOG, NEWBLOG, HOTBLOG
	}

	/**
	 * 切换按钮：1.最新 2.热门 3.附近
	 */
	private Button new_tv, hot_tv, near_tv;
	// 图片
	private ImageView new_hint, hot_hint, near_hint;
	/**
	 * Letter last touched on the index bar, kept so onLetterChange can show it enlarged.
	 */
	private String touchedLetter = "";
	/**
	 * Raw screen coordinates of the current drag's start; -1 in both means no drag is being
	 * tracked. ACTION_DOWN sets them, and the end of a gesture or a drag that already opened a
	 * panel resets them.
	 */
	private float touchmove_x = -1.0f;
	private float touchmove_y = -1.0f;
	// 当前的blog状态
	private BlogStatus blog_status = BlogStatus.NEWBLOG;
	private HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
	HashMap<String, String> left_sel_group = new HashMap<String, String>();

	/** 预先初始化拼音转换 */
	@Override
	public void init() {
		// The warm-up runs on its own thread, so onCreate does not wait for it; a format error is
		// only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					MeeetUtil.converterToPinYin("我");
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					Log.e("FirstConverterToPinYin",
							"first convert String is error");
				}
			}
		}.start();

	}

	/**
	 * Back key handling uses showing_View from the base class: 1 closes the left panel and 2 the
	 * right, each after restoring the user-flow entry of the current tab; 0 deletes day-old cache
	 * files and exits. Any other value still consumes the key, while other keys go to the base
	 * class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showing_View == 1) {

				if (blog_status == BlogStatus.NEWBLOG)
					applicaiton.setUserFlow(applicaiton.getMain_list_new());
				else if (blog_status == BlogStatus.HOTBLOG)
					applicaiton.setUserFlow(applicaiton.getMain_list_hot());
				else if (blog_status == BlogStatus.NEARBLOG)
					applicaiton.setUserFlow(applicaiton.getMain_list_near());
				this.showLeftList(false);
			}

			else if (showing_View == 2) {
				if (blog_status == BlogStatus.NEWBLOG)
					applicaiton.setUserFlow(applicaiton.getMain_list_new());
				else if (blog_status == BlogStatus.HOTBLOG)
					applicaiton.setUserFlow(applicaiton.getMain_list_hot());
				else if (blog_status == BlogStatus.NEARBLOG)
					applicaiton.setUserFlow(applicaiton.getMain_list_near());
				this.showRightList(false);
			} else if (showing_View == 0) {
				// 删除过期的文件
				delOutdatedFiles();
				Exit.btexit(this);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * param[0] must be an Integer flag, and the base class sees the call first. INIT_BLOG_DATA
	 * also reads a cache map from param[1], and DEL_BLOG_REFRESH a BlogInfoEntity.
	 */
	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		final int flag = (Integer) param[0];
		switch (flag) {
		case INIT_BLOG_DATA:
			setPhoneFrined();
			if (param.length >= 2 && param[1] != null) {
				// The loaded map replaces the whole in-memory cache; the entry for the current
				// user and selected group then becomes the newest-tab list. A missing or empty
				// entry leaves new_cell_data empty.
				all_newdataCache = (HashMap<String, ArrayList<BlogInfoEntity>>) param[1];
				if (all_newdataCache != null) {
					ArrayList<BlogInfoEntity> tmpdata = all_newdataCache
							.get(String
									.format("%dgroup%d",
											applicaiton.getNowuser().getUid(),
											selectedGroupID));
					new_cell_data.clear();
					if (tmpdata != null && tmpdata instanceof ArrayList
							&& tmpdata.size() > 0) {
						new_cell_data.addAll(tmpdata);
					}
				}

				// Footer rule used throughout: when getNo_blog() is above 0 the load-more footer
				// is removed, otherwise it is added, with haveFootView keeping either step from
				// repeating.
				if (cellAdapter == null) {

					cellAdapter = new TableCellAdapter(this, new_cell_data);

					if (cellAdapter.getNo_blog() > 0) {
						if (haveFootView) {
							browserList.removeFooterView(loadMoreView);
							haveFootView = false;
						}
					} else {
						if (!haveFootView) {
							browserList.addFooterView(loadMoreView);
							haveFootView = true;
						}
					}
					cellAdapter.setShowOpenCircle(true);
					setListShowHint();
					browserList.setAdapter(cellAdapter);
				} else {
					cellAdapter.setCell_data(new_cell_data);
					if (cellAdapter.getNo_blog() > 0) {
						if (haveFootView) {
							browserList.removeFooterView(loadMoreView);
							haveFootView = false;
						}
					} else {
						if (!haveFootView) {
							browserList.addFooterView(loadMoreView);
							haveFootView = true;
						}
					}
					browserList.setAdapter(cellAdapter);

					setListShowHint();
					cellAdapter.notifyDataSetChanged();
					browserList.onRefreshComplete();
				}
				browserList.refreshDealing();
			}
			// These three fetches run on their own threads and wait neither for each other nor for
			// the prefetch below.
			getDefaultComments();
			getShowAd();
			getRegisterInvite();
			// 从硬盘读取用户流程记录
			applicaiton.readUserFlowFromDisk();
			// This prefetches the first hot and near pages on a worker thread. The results are
			// put into hot_cell_data and near_cell_data on the main thread and appear when the
			// user switches tab.
			new Thread() {

				@Override
				public void run() {
					List<BlogInfoEntity> blogs = null;
					try {
						hot_bids = meeeData.getHotBlogList();
						String bids = "";
						// Window of IDs for the next page: from the posts already loaded up to
						// eachp more, capped by the list length. With 0 loaded, eachp 20 and 45
						// IDs, count is 20 and bids becomes the first 20 IDs joined by commas;
						// with only 12 IDs it takes all 12.
						int csize = hot_cell_data.size();
						int count = 0;
						if (csize + eachp > hot_bids.size()) {
							count = hot_bids.size();
						} else {
							count = csize + eachp;
						}
						for (int i = csize; i < count; i++) {
							bids += hot_bids.get(i);
							if (i < count - 1) {
								bids += ",";
							}
						}
						blogs = meeeData.getBlogsById(bids);
						if (blogs != null) {
							final List<BlogInfoEntity> hot = blogs;
							// The list is replaced on the UI thread through morehandler rather
							// than from this worker, since the adapter may be reading it.
							morehandler.post(new Runnable() {
								public void run() {
									hot_cell_data.clear();
									hot_cell_data.addAll(hot);
								}
							});
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// 获取附近
					try {
						// If either coordinate is 0, no location is taken as known and the nearby
						// prefetch is skipped.
						double longi = MeeetApplication.g_longitude;
						double lati = MeeetApplication.g_latitude;
						if (longi != 0 && lati != 0) {
							near_bids = meeeData.getNearBlogList(lati, longi);
							String bids = "";
							int csize = near_cell_data.size();
							int count = 0;
							if (csize + eachp > near_bids.size()) {
								count = near_bids.size();
							} else {
								count = csize + eachp;
							}
							for (int i = csize; i < count; i++) {
								bids += near_bids.get(i);
								if (i < count - 1) {
									bids += ",";
								}
							}
							blogs = meeeData.getBlogsById(bids);
							if (blogs != null) {
								final List<BlogInfoEntity> near = blogs;
								morehandler.post(new Runnable() {
									public void run() {
										near_cell_data.clear();
										near_cell_data.addAll(near);
									}
								});
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}.start();
			break;
		case GETGF_OK:
		case BGLOGIN_GF_OK:
			// The group list is saved to disk only when it has entries; the left panel is rebuilt
			// either way.
			if (MainService.g_groupFriend.size() > 0) {
				savegfDataToSoftWare();
			}
			getGFDataFinish();
			break;
		case NO_LOGIN:
			// Logged out: the UI switches to the login prompt, the left panel closes, and the
			// shared group list is cleared under its own lock before the left list loses its
			// adapter.
			setloginView(false, false);
			this.showLeftList(false);
			if (blog_status == BlogStatus.NEWBLOG)
				applicaiton.setUserFlow(applicaiton.getMain_list_new());
			else if (blog_status == BlogStatus.HOTBLOG)
				applicaiton.setUserFlow(applicaiton.getMain_list_hot());
			else if (blog_status == BlogStatus.NEARBLOG)
				applicaiton.setUserFlow(applicaiton.getMain_list_near());
			synchronized (MainService.g_groupFriend) {
				MainService.g_groupFriend.clear();

			}
			mainleftlist.setAdapter(null);
			// A non-zero group is reset to 0 and the list rebuilt; updateSelGroupBlogList(null)
			// then shows the default title and hides the friends area.
			if (selectedGroupID != 0) {
				selectedGroupID = 0;
				updateSelGroupBlogList(null);
			}

			break;
		case HAVE_LOGINED:
			// Login confirmed: the left panel adapter is built only if none exists yet.
			setloginView(true, false);
			setPhoneFrined();

			if (mainLeftAdapter == null) {
				getGFDataFinish();
			}
			break;
		case MESETTING_MODIFY:
			// Profile edited elsewhere: the left panel's own icon and name are reloaded and the
			// post list is redrawn.
			ImageView meIcon = (ImageView) left_View
					.findViewById(R.id.mainleftlist_icon);
			String ico = applicaiton.getNowuser().getIco();
			if (!MeeetUtil.isEmpty(ico)) {
				ico = MeeetUtil.getUrlStrImgType(ico, "s");
				MeeetApplication.anseylodar.showportAnsy(meIcon, ico);
			}
			TextView meName = (TextView) left_View
					.findViewById(R.id.mainleftlist_name);
			meName.setText(applicaiton.getNowuser().getNam());
			cellAdapter.notifyDataSetChanged();
			break;
		case SAVE_BLOG_DATA_DISK:
			saveblogDataToDisk();
			applicaiton.saveUserFlowToDisk();
			break;
		case SAVE_GF_DATA_DISK:
			savegfDataToSoftWare();
			break;
		case DEL_BLOG_REFRESH:
			// param[1] must be the deleted BlogInfoEntity; refreshDelBlog returns at once on null.
			BlogInfoEntity blog = (BlogInfoEntity) param[1];
			refreshDelBlog(blog);
			break;
		case REFRESH_CURRENT_BLOGS:
			// Rebuilds the list of the selected group found in MainService.g_groupFriend and
			// returns on the first match. Group 0, or an ID not in the list, leaves the screen
			// unchanged.
			if (selectedGroupID != 0) {
				// 刷新的代码区
				for (FriendGroupEntity friendGroupEntity : MainService.g_groupFriend) {
					if (friendGroupEntity.getGid() == selectedGroupID) {
						updateSelGroupBlogList(friendGroupEntity);
						return;
					}
				}

			}
			break;
		case HOT_BLOG_REFRESH:
			// Each tab method restyles the tab bar and switches the data only when the tab
			// actually changes.
			hotBtnPress();
			break;
		case NEAR_BLOG_REFRESH:
			nearBtnPress();
			break;
		case NEW_BLOG_REFRESH:
			newBtnPress();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Background made by createRepeater from the leftright_bg image with 480 as its size
			// argument, shared by both side panels through the static field.
			MtActivity.listView_bg = new BitmapDrawable(
					MeeetUtil.createRepeater(
							480,
							BitmapFactory.decodeResource(getResources(),
									R.drawable.leftright_bg)));

			middle_View = View.inflate(this, R.layout.browseview, null);
			leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));


			RelativeLayout leftright_left = (RelativeLayout) leftrightview
					.findViewById(R.id.leftright_l);
			// On a 720x1280 screen the side panels are fixed at 598 pixels wide; other screens
			// keep the layout's width.
			if (screenHeight == 1280 && screenWidth == 720) {
				leftright_left.getLayoutParams().width = 598;
			}
			// 左侧进入
			left_View = View.inflate(this, R.layout.mainleftlist, null);
			left_View.setBackgroundDrawable(MtActivity.listView_bg);
			leftright_left.addView(left_View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			// 设置listrightlist
			RelativeLayout leftright_right = (RelativeLayout) leftrightview.findViewById(R.id.leftright_r);
			if (screenHeight == 1280 && screenWidth == 720) {
				leftright_right.getLayoutParams().width = 598;
			}
			right_View = View.inflate(this, R.layout.mainrightlist, null);
			right_View.setOnTouchListener(this);
			right_View.setBackgroundDrawable(MtActivity.listView_bg);
			LinearLayout mainRight = (LinearLayout) right_View
					.findViewById(R.id.main_right_layout);
			if (screenHeight == 1280 && screenWidth == 720) {
				mainRight.getLayoutParams().width = 598;
			}
			leftright_right.addView(right_View, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			// The overlay view is raised above the panels but starts hidden.
			final View leftright_otherView = leftrightview.findViewById(R.id.leftright_other);
			leftright_otherView.bringToFront();
			leftright_otherView.setVisibility(View.INVISIBLE);
			
			// The two edge strips of the middle pane get this activity as touch listener; onTouch
			// tells them apart by ID and opens the left or right panel from a horizontal drag.
			final View mainleft_click_l = middle_View
					.findViewById(R.id.mainleftlist_click);
			mainleft_click_l.setOnTouchListener(this);
			final View mainleft_click_r = middle_View
					.findViewById(R.id.mainleftlist_click_r);
			mainleft_click_r.setOnTouchListener(this);
			setlistview();
		} catch (Exception e1) {
			Log.w("Mt acticity setContentView ERROR", e1.toString());
		}
		// meeeData must exist before init, updateLocation and any fetch started below or from
		// refresh.
		meeeData = new MeeetDataIF();
		init();
		updateLocation();
		rightgroupState = (TextView) leftrightview
				.findViewById(R.id.mainright_gstate);

		title_im_create = (Button) this.findViewById(R.id.title_im_create);
		title_im_set = (Button) this.findViewById(R.id.title_im_set);
		MainService.setViewSelEffect(this, this.title_im_create, 0);
		MainService.setViewSelEffect(this, this.title_im_set, 0);
		no_login_layout = (LinearLayout) this
				.findViewById(R.id.no_login_layout);
		main_tabbar = (RelativeLayout) this.findViewById(R.id.main_tabbar);

		main_friend_bar = (RelativeLayout) this
				.findViewById(R.id.main_friend_bar);
		friend_ico_layout = (LinearLayout) main_friend_bar
				.findViewById(R.id.friend_ico_layout);
		// Tapping the friend bar opens the right panel with the current group's friends.
		main_friend_bar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton.getMain_right());
				showRightList(true);
			}
		});
		// Five avatar slots in display order; setFriendBar fills them from the ranked authors and
		// stores each FriendEntity as the slot's tag.
		RelativeLayout friend_ico1 = (RelativeLayout) main_friend_bar
				.findViewById(R.id.friend_ico1);
		friend_ico.add(friend_ico1);
		RelativeLayout friend_ico2 = (RelativeLayout) main_friend_bar
				.findViewById(R.id.friend_ico2);
		friend_ico.add(friend_ico2);
		RelativeLayout friend_ico3 = (RelativeLayout) main_friend_bar
				.findViewById(R.id.friend_ico3);
		friend_ico.add(friend_ico3);
		RelativeLayout friend_ico4 = (RelativeLayout) main_friend_bar
				.findViewById(R.id.friend_ico4);
		friend_ico.add(friend_ico4);

		RelativeLayout friend_ico5 = (RelativeLayout) main_friend_bar
				.findViewById(R.id.friend_ico5);
		friend_ico.add(friend_ico5);

		for (final RelativeLayout relative : friend_ico) {
			relative.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The tag set by setFriendBar is copied into a UserEntity (uid, name, icon,
					// status) for FriendDetailActivity, after any playing voice is stopped.
					cellAdapter.stopVoice();
					FriendEntity fri = (FriendEntity) view.getTag();
					Intent intent = new Intent(MtActivity.this,
							FriendDetailActivity.class);
					UserEntity friendinfo = new UserEntity();
					friendinfo.setUid(fri.getUid());
					friendinfo.setNam(fri.getFna());
					friendinfo.setIco(fri.getIco());
					friendinfo.setSta(fri.getSta());
					intent.putExtra("friendinfo", friendinfo);
					startActivity(intent);
				}
			});
		}
		LinearLayout browserLayout = (LinearLayout) this
				.findViewById(R.id.layout_browser);
		browserLayout.setOnTouchListener(this);
		foldertxt = (TextView) this.findViewById(R.id.foldertxt);
		TextUtil.setBold(foldertxt);
		foldertxt.setOnTouchListener(this);
		foldertxt.setLongClickable(true);
		foldertxt.setText(R.string.weiquan);

		// 创建ToastView
		toastLayout = (ViewFlipper) middle_View.findViewById(R.id.toast_xml);
		toastView = (TextView) middle_View.findViewById(R.id.toast_tv);
		// 识别按键动作
		mGestureDetector = new GestureDetector(this);
		mCurrentLayoutState = 0;
		// Footer shown at the end of the post list; a tap starts loadMore unless one is already
		// running.
		loadMoreView = View.inflate(this, R.layout.more_layout, null);
		loadMoreView.setOnClickListener(loadMoreOnClickListener);

		browserList = (PullToRefreshListView) this
				.findViewById(R.id.browser_listview);
		browserList.setCacheColorHint(Color.TRANSPARENT);
		browserList.setScrollingCacheEnabled(false);
		browserList.setAlwaysDrawnWithCacheEnabled(false);
		browserList.setOnItemClickListener(blogItemClickListener);
		browserList.setOnScrollListener(this);
		// Set a listener to be invoked when the list should be refreshed.
		browserList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});

		// First adapter, backed by the still-empty new_cell_data. Here the footer is added as
		// non-selectable (no data, isSelectable false), unlike the later adds.
		if (cellAdapter == null) {
			// Add Footer to ListView

			cellAdapter = new TableCellAdapter(this, new_cell_data);
			if (cellAdapter.getNo_blog() > 0) {
				haveFootView = false;
			} else {
				browserList.addFooterView(loadMoreView, null, false);
				haveFootView = true;
			}
			cellAdapter.setShowOpenCircle(true);
			browserList.setAdapter(cellAdapter);
		}
		RelativeLayout refreshView = (RelativeLayout) this
				.findViewById(R.id.mainlist_reflesh_layout);
		if (refreshView != null) {
			browserList.setmRefreshView(refreshView);
		}

		// Login restore: a stored user with uid above 0 is set as current and a background login
		// is requested through setloginView(true, true). A missing user, uid 0 or below, or any
		// read error installs a UserEntity with uid 0, which the rest of the screen treats as
		// logged out.
		UserEntity nulluser = new UserEntity();
		nulluser.setUid(0);
		try {
			UserEntity tmpuser = MainService.readuserInfo(this);
			if (tmpuser != null) {
				if (tmpuser.getUid() > 0) {
					applicaiton.setNowuser(tmpuser);
					setloginView(true, true);
				} else {

					applicaiton.setNowuser(nulluser);
					setloginView(false, false);

				}
			} else {
				applicaiton.setNowuser(nulluser);
				setloginView(false, false);
			}
		} catch (Exception e1) {
			applicaiton.setNowuser(nulluser);
			setloginView(false, false);
		}

		// showTabBar looks up the tab buttons and hints, which the tab press methods use, so it
		// must run before any of them.
		this.showTabBar();

		// 设置左侧listview

		mainleftlist = (ListView) left_View
				.findViewById(R.id.mainleftlist_list);

		// Left list touches also go to onTouch so a leftward drag over the list closes the panel.
		mainleftlist.setDividerHeight(0);
		mainleftlist.setOnItemClickListener(groupItemClickListener);
		mainleftlist.setOnTouchListener(this);

		rightedit = right_View.findViewById(R.id.mainright_edit);
		// 设置右侧listview
		mainrightlist = (ListView) right_View
				.findViewById(R.id.mainright_list);
		mainrightlist.setOnTouchListener(this);
		mainrightlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				FriendEntity fri = (FriendEntity) parent
						.getAdapter().getItem(position);
				// Registered friends (isreg above 0) open their detail screen; others get the SMS
				// invite dialog.
				if (fri.getIsreg() > 0) {
					cellAdapter.stopVoice();
					Intent intent = new Intent(MtActivity.this,
							FriendDetailActivity.class);
					UserEntity user = new UserEntity();
					user.setUid(fri.getUid());
					user.setNam(fri.getFna());
					user.setIco(fri.getIco());
					user.setSta(fri.getSta());
					intent.putExtra("friendinfo", user);
					startActivity(intent);
				} else {
					inviteUser(fri);
				}
			}
		});

		// The invite header is added before any adapter is set, which older Android ListView
		// versions require, and its button stays hidden until the unregistered filter is chosen.
		listHeader = View.inflate(this, R.layout.invite_more_layout, null);
		mainrightlist.addHeaderView(listHeader);

		letterListView = (RightCharacterListView) this
				.findViewById(R.id.rightCharacterListView);

		inviteMoreLayout = (RelativeLayout) listHeader
				.findViewById(R.id.right_more_layout);
		inviteMoreLayout.setVisibility(View.GONE);

		// Tapping the enlarged letter hides it; returning false lets the touch continue to other
		// handlers.
		big_letterLayout = right_View.findViewById(R.id.big_letter);
		big_letterLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				big_letterLayout.setVisibility(View.GONE);
				return false;
			}
		});
		big_letter = (TextView) right_View.findViewById(R.id.textView3);
		letterListView
				.setOnTouchingLetterChangedListener(new RightCharacterListView.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// num counts the names whose first character sorts below the touched
						// letter; the header row plus that count is the row to scroll to. bai, chen, li with
						// letter c give 1. The letter a always scrolls to the top.
						String letter = s.toLowerCase();
						touchedLetter = letter.toUpperCase();
						// 获得其位置
						int num = 0;
						// The list's adapter is a HeaderViewListAdapter because of the invite
						// header, so the friend adapter is unwrapped before its sorted pinyin keys
						// are read.
						HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) mainrightlist
								.getAdapter();
						MainRightAdapter listAdapter = (MainRightAdapter) headerAdapter
								.getWrappedAdapter();
						if (listAdapter != null) {
							String[] stringArr = listAdapter.getStringArr();

							for (int i = 0; i < stringArr.length; i++) {
								if ("a".equals(letter)) {
									num = 0;
								} else if (!MeeetUtil.isEmpty(stringArr[i])) {
									if (MeeetUtil
											.character2ASCII(stringArr[i]
													.substring(0, 1)) < MeeetUtil
											.character2ASCII(letter)) {
										num += 1;
									}
								}
							}
							mainrightlist.setSelectionFromTop(num + mainrightlist.getHeaderViewsCount(), 0);
						}
					}

					@Override
					public View onLetterChange() {
						big_letter.setText(touchedLetter);

						return big_letterLayout;
					}

				});
		inviteMoreLayout
				.setOnClickListener(new RelativeLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						cellAdapter.stopVoice();
						Intent intent = new Intent(MtActivity.this,
								inviteActivity.class);
						startActivity(intent);
					}
				});
		// The registered and unregistered toggles keep their state in tags: 1 marks the active
		// filter, 0 the other, and reg_layout starts as active.
		reg_select_layout = (LinearLayout) right_View
				.findViewById(R.id.reg_select_layout);
		fris_layout = (LinearLayout) right_View
				.findViewById(R.id.fris_layout);
		reg_layout = (FrameLayout) right_View
				.findViewById(R.id.register_layout);
		reg_layout.setTag(1);
		noreg_layout = (FrameLayout) right_View
				.findViewById(R.id.no_register_layout);
		noreg_layout.setTag(0);
		reg_iv = (ImageView) reg_layout.findViewById(R.id.reg_iv);
		reg_txt = (TextView) reg_layout.findViewById(R.id.reg_txt);
		TextUtil.setBold(reg_txt);
		no_reg_iv = (ImageView) noreg_layout.findViewById(R.id.no_reg_iv);
		no_reg_txt = (TextView) noreg_layout.findViewById(R.id.no_reg_txt);
		TextUtil.setBold(no_reg_txt);

		TextUtil.setBold((TextView) listHeader.findViewById(R.id.invite_more_text));

		reg_layout.setOnClickListener(new RelativeLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a tap on the inactive toggle acts. Tapping registered while unregistered is
				// active (tag 0) swaps the tags and colours, hides the invite header and reloads
				// the friend list with reg 1.
				int clicked = (Integer) v.getTag();
				if (clicked == 0) {
					inviteMoreLayout.setVisibility(View.GONE);
					rightgroupState.setText(R.string.open_tip4);
					reg_iv.setBackgroundColor(getResources().getColor(
							R.color.blog_ottime_color));
					reg_txt.setTextColor(getResources().getColor(
							R.color.white));
					no_reg_iv.setBackgroundColor(getResources().getColor(
							R.color.second_title));
					no_reg_txt.setTextColor(getResources().getColor(
							R.color.register_line));
					reg_layout.setTag(1);
					noreg_layout.setTag(0);
					setfrinedlistData((FriendGroupEntity) fris_layout.getTag(), 1);

				}
			}
		});
		noreg_layout.setOnClickListener(new RelativeLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirror of the registered toggle: it shows the invite header, swaps tags and
				// colours, and reloads the list with reg 0.
				int clicked = (Integer) v.getTag();
				if (clicked == 0) {
					inviteMoreLayout.setVisibility(View.VISIBLE);
					rightgroupState.setText(R.string.open_tip5);
					reg_iv.setBackgroundColor(getResources().getColor(
							R.color.second_title));
					reg_txt.setTextColor(getResources().getColor(
							R.color.register_line));
					no_reg_iv.setBackgroundColor(getResources().getColor(
							R.color.blog_ottime_color));
					no_reg_txt.setTextColor(getResources().getColor(
							R.color.white));
					noreg_layout.setTag(1);
					reg_layout.setTag(0);
					setfrinedlistData((FriendGroupEntity) fris_layout.getTag(), 0);
				}
			}
		});
		// The edit button opens CircleFriendsActivity only for a selected group above 5; its
		// result comes back in onActivityResult under request code 2.
		if (rightedit != null) {
			if (selectedGroupID <= 5) {
				rightedit.setVisibility(View.INVISIBLE);
			} else {
				rightedit.setVisibility(View.VISIBLE);
			}
			MainService.setViewSelEffect(this, rightedit, 0);
			rightedit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (selectedGroupID > 5) {
						FriendGroupEntity selGroup = null;
						for (FriendGroupEntity onegroup : MainService.g_groupFriend) {
							if (onegroup.getGid() == selectedGroupID) {
								selGroup = onegroup;
								break;
							}
						}
						if (selGroup != null) {
							cellAdapter.stopVoice();
							Intent it = new Intent(MtActivity.this,
									CircleFriendsActivity.class);
							it.putExtra("group", selGroup);
							startActivityForResult(it, 2);
						}
					}
				}
			});
		}
		// 获取软件更新的版本
		getSoftVersion();
		// Dismissing the circle tip sets isshowTip, which setListShowHint checks so the tip stays
		// hidden for the life of this activity.
		tip_img = (ImageView) this.findViewById(R.id.friend_blog_nocircle);
		tip_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tip_img.setVisibility(View.GONE);
				isshowTip = true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MainService is started each time the page returns, and the user flow is
		// restored for the current tab.
		Intent it = new Intent(this, MainService.class);
		startService(it);

		if (blog_status == BlogStatus.NEWBLOG)
			applicaiton.setUserFlow(applicaiton.getMain_list_new());
		else if (blog_status == BlogStatus.HOTBLOG)
			applicaiton.setUserFlow(applicaiton.getMain_list_hot());
		else if (blog_status == BlogStatus.NEARBLOG)
			applicaiton.setUserFlow(applicaiton.getMain_list_near());

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The unread-message badge is set only for a logged-in user: it shows
	 * MainService.g_newmsg_cnt, hides at 0 or below, and is brought to front together with the
	 * find button.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (applicaiton.getNowuser() == null
				|| applicaiton.getNowuser().getUid() <= 0)
			return;
		new_msg_btn.setText(String.valueOf(MainService.g_newmsg_cnt));
		if (MainService.g_newmsg_cnt <= 0)
			new_msg_btn.setVisibility(View.GONE);
		else
			new_msg_btn.setVisibility(View.VISIBLE);
		new_msg_btn.bringToFront();
		inFind_Button.bringToFront();
	}

	/**
	 * Leaving the screen saves the cached newest-tab pages and releases voice playback before the
	 * base class stops.
	 */
	@Override
	protected void onStop() {
		saveblogDataToDisk();
		cellAdapter.releaseVoice();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The listener registered by updateLocation is removed so location callbacks no longer
		// reach this activity.
		locationManager.removeUpdates(mtlocationListener);
		super.onDestroy();
	}

	/**
	 * right left
	 * 
	 */
	public void switchLayoutStateTo(int switchTo) {
		// Steps one page at a time until the flipper index matches. From 0 to 2 it calls showNext
		// twice with the in-from-right and out-to-left pair; from 2 to 0 it calls showPrevious
		// twice with the opposite pair.
		while (mCurrentLayoutState != switchTo) {
			if (mCurrentLayoutState > switchTo) {
				mCurrentLayoutState--;
				mFlipper.setInAnimation(inFromLeftAnimation());
				mFlipper.setOutAnimation(outToRightAnimation());
				mFlipper.showPrevious();
			} else {
				mCurrentLayoutState++;
				mFlipper.setInAnimation(inFromRightAnimation());
				mFlipper.setOutAnimation(outToLeftAnimation());
				mFlipper.showNext();
			}
		}
	}

	/**
	 * inFromRightAnimation
	 * 
	 * @return Animation
	 */
	protected Animation inFromRightAnimation() {
		// Offsets are fractions of the parent's width: +1.0 starts one full width to the right and
		// 0.0 ends in place, over 500 ms with accelerating speed.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * outToLeftAnimation
	 * 
	 * @return Animation
	 */
	protected Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * inFromLeftAnimation
	 * 
	 * @return Animation
	 */
	protected Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 100.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * outToRightAnimation
	 * 
	 * @return Animation
	 */
	protected Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * Gesture listener callbacks do nothing here, since panel drags are handled in onTouch;
	 * onFling reports the fling as consumed.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * 检查是否是向左和右滑动隐藏左右布局
	 * 
	 * @param event
	 *            手势动作
	 * @param isleftsize
	 *            是左边还是右边
	 * @return
	 */
	private boolean checkMoveToHide(MotionEvent event, boolean isleftsize) {
		// Hide test. Both limits are negated, so on the left side it passes when the finger moved
		// left by more than FLING_MIN_DISTANCE with vertical drift under FLING_MAX_Y_DISTANCE; on
		// the right side the x delta is flipped so a rightward move passes. If dip2px gives 32 px:
		// start x 300, now 250, y drift 10 gives -50 < -32 and 10 < 32, so true. Without a
		// recorded start it returns false.
		if (touchmove_x != -1 && touchmove_y != -1) {
			final int MIN_X_DIS = DensityUtil.dip2px(this,
					FLING_MIN_DISTANCE) * -1;
			final int MAX_Y_DIS = DensityUtil.dip2px(this,
					FLING_MAX_Y_DISTANCE) * -1;
			float x_move_d = event.getRawX() - touchmove_x;
			if (!isleftsize) {
				x_move_d *= -1;
			}
			if (x_move_d < MIN_X_DIS
					&& Math.abs(event.getRawY() - touchmove_y) < MAX_Y_DIS
							* -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查手势是否可以出现界面
	 * 
	 * @param event
	 * @param isleftsize
	 * @return
	 */
	private boolean checkmoveXYOK(MotionEvent event, boolean isleftsize) {
		// Open test. On the left side the finger must move right by more than FLING_MIN_DISTANCE;
		// on the right side the absolute x distance is used, so either direction counts. Vertical
		// drift must stay under FLING_MAX_Y_DISTANCE. With 32 px limits, a move from x 100 to 140
		// with 5 px drift passes on either side.
		if (touchmove_x != -1 && touchmove_y != -1) {
			final int MIN_X_DIS = DensityUtil.dip2px(this,
					FLING_MIN_DISTANCE);
			final int MAX_Y_DIS = DensityUtil.dip2px(this,
					FLING_MAX_Y_DISTANCE);
			float x_move_d = event.getRawX() - touchmove_x;
			if (!isleftsize) {
				x_move_d = Math.abs(touchmove_x - event.getRawX());

			}
			if (x_move_d > MIN_X_DIS
					&& Math.abs(event.getRawY() - touchmove_y) < MAX_Y_DIS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置手势效果，屏幕触发
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Routes drags by the touched view's ID; users with uid 0 or below get no panel gestures.
		// The edge strips open a panel when the open test passes on lift or during a move and
		// close it when the hide test passes, while the panel lists only test for hiding.
		final int viewid = v.getId();
		final int actionid = event.getAction();
		boolean hideRightList = false;
		if (viewid == R.id.mainleftlist_click) {
			if (this.applicaiton.getNowuser().getUid() <= 0) {
			} else {
				if (actionid == MotionEvent.ACTION_DOWN) {
					touchmove_x = event.getRawX();
					touchmove_y = event.getRawY();
					v.setBackgroundResource(R.drawable.leftlistselheight);
				} else if (actionid == MotionEvent.ACTION_UP
						|| actionid == MotionEvent.ACTION_CANCEL) {
					if (checkmoveXYOK(event, true)) {
						if (mainLeftAdapter == null) {
							getGFDataFinish();
						}
						// Unread counts are fetched in the background before the left panel opens;
						// the panel is redrawn when they arrive through REFRESH_BLOG_UPDATE_COUNT.
						getUpdateBlogCount();
						applicaiton.setUserFlow(applicaiton.getMain_left());
						this.showLeftList(true);
					}
					if (checkMoveToHide(event, true)) {
						this.showLeftList(false);
					}
					v.setBackgroundResource(R.drawable.transparent_background);
					touchmove_x = -1;
					touchmove_y = -1;
				} else if (actionid == MotionEvent.ACTION_MOVE) {
					if (touchmove_x != -1 && touchmove_y != -1) {
						if (checkmoveXYOK(event, true)) {
							if (mainLeftAdapter == null) {
								getGFDataFinish();
							}
							getUpdateBlogCount();
							applicaiton.setUserFlow(applicaiton.getMain_left());
							this.showLeftList(true);
							// Clearing the start point after opening stops the rest of the same
							// drag from opening the panel again.
							touchmove_x = -1;
							touchmove_y = -1;
						}
						if (checkMoveToHide(event, true)) {
							this.showLeftList(false);
						}
					}
				}
			}
		} else if (viewid == R.id.mainleftlist_click_r) {
			if (this.applicaiton.getNowuser().getUid() <= 0) {
			} else {
				if (actionid == MotionEvent.ACTION_DOWN) {
					touchmove_x = event.getRawX();
					touchmove_y = event.getRawY();
					v.setBackgroundResource(R.drawable.rightlistselheight);
				} else if (actionid == MotionEvent.ACTION_UP
						|| actionid == MotionEvent.ACTION_CANCEL) {
					if (checkmoveXYOK(event, false)) {
						if (mainLeftAdapter == null) {
							getGFDataFinish();
						}
						applicaiton.setUserFlow(applicaiton.getMain_right());
						this.showRightList(true);
					}
					if (checkMoveToHide(event, false)) {
						this.showRightList(false);
					}
					v.setBackgroundResource(R.drawable.transparent_background);
					touchmove_x = -1;
					touchmove_y = -1;
				} else if (actionid == MotionEvent.ACTION_MOVE) {
					if (checkmoveXYOK(event, false)) {
						if (mainLeftAdapter == null) {
							getGFDataFinish();
						}
						applicaiton.setUserFlow(applicaiton.getMain_right());
						this.showRightList(true);
						v.setBackgroundResource(R.drawable.transparent_background);
						touchmove_x = -1;
						touchmove_y = -1;
					}
					if (checkMoveToHide(event, false)) {
						this.showRightList(false);
					}
				}
			}
		} else if (viewid == R.id.mainleftlist_show
				|| viewid == R.id.mainleftlist_list) {
			if (this.applicaiton.getNowuser().getUid() <= 0) {
			} else {
				if (actionid == MotionEvent.ACTION_DOWN) {
					touchmove_x = event.getRawX();
					touchmove_y = event.getRawY();
				} else if (actionid == MotionEvent.ACTION_UP
						|| actionid == MotionEvent.ACTION_CANCEL) {
					if (checkMoveToHide(event, true)) {
						this.showLeftList(false);
					}
					touchmove_x = -1;
					touchmove_y = -1;
				} else if (actionid == MotionEvent.ACTION_MOVE) {
					if (touchmove_x != -1 && touchmove_y != -1) {
						if (checkMoveToHide(event, true)) {
							this.showLeftList(false);
						}
					}
				}
			}
		} else if (viewid == R.id.mainrightlist_show
				|| viewid == R.id.mainright_list) {
			if (this.applicaiton.getNowuser().getUid() <= 0) {
			} else {
				if (actionid == MotionEvent.ACTION_DOWN) {
					touchmove_x = event.getRawX();
					touchmove_y = event.getRawY();
				} else if (actionid == MotionEvent.ACTION_UP
						|| actionid == MotionEvent.ACTION_CANCEL) {
					if (checkMoveToHide(event, false)) {
						this.showRightList(false);
						hideRightList = true;
					}
					touchmove_x = -1;
					touchmove_y = -1;
				} else if (actionid == MotionEvent.ACTION_MOVE) {
					if (touchmove_x != -1 && touchmove_y != -1) {
						if (checkMoveToHide(event, false)) {
							this.showRightList(false);
							hideRightList = true;
						}
					}
				}
			}
		}
		// Every path returns false so list scrolling and clicks keep working, except the lift that
		// ends a drag which just hid the right panel over its list; that ACTION_UP is consumed so
		// it does not also act as a row tap.
		switch (actionid) {
		case MotionEvent.ACTION_DOWN:

		case MotionEvent.ACTION_MOVE:

		case MotionEvent.ACTION_CANCEL:

		case MotionEvent.ACTION_UP:
		default:
			if (hideRightList && viewid == R.id.mainright_list) {
				if (actionid == MotionEvent.ACTION_UP) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * 从各列表中移除已删除的博文
	 */
	private void refreshDelBlog(BlogInfoEntity blog) {
		// Removes the post by bid from every list that may hold it: the three tab lists, the
		// adapter's current list, each cached group page and the hot and nearby ID lists. Each
		// loop stops right after its one removal, which keeps the for-each iterator from
		// continuing over a changed list.
		if (blog == null)
			return;
		for (BlogInfoEntity temp : this.new_cell_data) {
			if (temp.getBid() == blog.getBid()) {
				new_cell_data.remove(temp);
				break;
			}
		}
		for (BlogInfoEntity temp : hot_cell_data) {
			if (temp.getBid() == blog.getBid()) {
				hot_cell_data.remove(temp);
				break;
			}
		}
		for (BlogInfoEntity temp : near_cell_data) {
			if (temp.getBid() == blog.getBid()) {
				near_cell_data.remove(temp);
				break;
			}
		}
		for (BlogInfoEntity temp : this.cellAdapter.getCell_data()) {
			if (temp.getBid() == blog.getBid()) {
				this.cellAdapter.getCell_data().remove(temp);
				break;
			}
		}
		for (ArrayList<BlogInfoEntity> blogs : all_newdataCache.values()) {
			for (BlogInfoEntity temp : blogs) {
				if (temp.getBid() == blog.getBid()) {
					blogs.remove(temp);
					break;
				}
			}
		}
		if (hot_bids != null) {
			for (int i = 0; i < hot_bids.size(); i++) {
				// The first matching index is removed by position.
				int bid = (Integer) hot_bids.get(i);
				if (bid == blog.getBid()) {
					hot_bids.remove(i);
					break;
				}
			}
		}
		if (near_bids != null) {
			for (int i = 0; i < near_bids.size(); i++) {
				int bid = (Integer) near_bids.get(i);
				if (bid == blog.getBid()) {
					near_bids.remove(i);
					break;
				}
			}
		}
		// The friend bar is recounted from what the adapter now shows.
		setFriendBar(cellAdapter.getCell_data());
		cellAdapter.notifyDataSetChanged();
		browserList.onRefreshComplete();
	}

	/**
	 * 加载更多 下拉刷新
	 */
	private Handler morehandler = new Handler() {
		// Created as a field of the activity, so it is bound to the UI thread's looper and every
		// branch here may touch views.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SORTWARE_VERSION:
				// Map from getSoftVer: "ok" flags success, "ver" is the server version and "err"
				// carries the update notes. Versions are compared as plain strings, so "1.3.0"
				// sorts after "1.2.9", and the dialog appears only when the server's string sorts
				// after the local one.
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				Object object = map.get("ok");
				if (object != null && (Boolean) object) {
					String ver = (String) map.get("ver");
					String local_ver = MeeetUtil.getVerName(MtActivity.this);
					if (ver.compareTo(local_ver) > 0) {
						// down new version
						String up = "";
						if (up != null) {
							// Escaped "\n" pairs in the notes become real line breaks, and the
							// text is prefixed with the update_content string.
							up = (String) map.get("err");
							up = up.replace("\\n", "\n");
							final String prefix = getResources().getString(
									R.string.update_content);
							up = prefix + up;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(MtActivity.this);
						builder.setTitle(R.string.hint_str);
						builder.setMessage(up);
						builder.setPositiveButton(R.string.now_to_download,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// The download button opens the down_path resource with
										// ACTION_VIEW and stops voice playback.
										Uri uri = Uri.parse(getResources()
												.getString(R.string.down_path));
										final Intent intent = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(intent);
										cellAdapter.stopVoice();
										dialog.dismiss();
									}
								});
						builder.setNegativeButton(R.string.later_oper, null);
						builder.show();
					}

				}
				break;
			case SHOW_AD:
				// Ad data from getShowAd: the success flag, bitmap and target URL go straight to
				// the adapter.
				HashMap<String, Object> adMap = (HashMap<String, Object>) msg.obj;
				Boolean isok = (Boolean) adMap.get("ok");
				Bitmap b = (Bitmap) adMap.get("ad");
				String url = (String) adMap.get("url");
				cellAdapter.setAd(isok, b, url);
				cellAdapter.notifyDataSetChanged();
				break;
			case REFRESH_BLOG_UPDATE_COUNT:
				getGFDataFinish();
				break;
			default:
				// Load-more result from loadMore. The spinner is swapped back to the more text
				// first, so a failed fetch with a null obj still resets the footer. Newest-tab
				// pages are appended and mirrored into the cache; hot and nearby pages are
				// appended only while group 0 is selected.
				loading_more = false;
				View loadingview = loadMoreView.findViewById(R.id.llyt_loading);
				View loadmoretxt = loadMoreView.findViewById(R.id.txt_more);
				if (loadingview != null)
					loadingview.setVisibility(View.GONE);
				if (loadmoretxt != null)
					loadmoretxt.setVisibility(View.VISIBLE);
				List<BlogInfoEntity> oldblogs = (List<BlogInfoEntity>) msg.obj;
				if (!MeeetUtil.isEmpty(oldblogs)) {
					if (blog_status == BlogStatus.NEWBLOG) {
						new_cell_data.addAll(oldblogs);
						savegroupdatatoCache(new_cell_data, selectedGroupID);
						cellAdapter.setCell_data(new_cell_data);
						cellAdapter.setShowDistance(false);
					} else if (blog_status == BlogStatus.NEARBLOG && selectedGroupID == 0) {
						near_cell_data.addAll(oldblogs);
						cellAdapter.setCell_data(near_cell_data);
						cellAdapter.setShowDistance(true);
					} else if (blog_status == BlogStatus.HOTBLOG && selectedGroupID == 0) {
						hot_cell_data.addAll(oldblogs);
						cellAdapter.setCell_data(hot_cell_data);
						cellAdapter.setShowDistance(false);
					}
					setFriendBar(cellAdapter.getCell_data());
					cellAdapter.notifyDataSetChanged();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Page size: posts per server request, and the number of posts per group kept when the cache
	 * is saved to disk.
	 */
	private int eachp = 20;

	private void loadMore() {
		// Marked busy before the thread starts, so another tap or scroll in the meantime is
		// ignored.
		loading_more = true;
		View loadingview = loadMoreView.findViewById(R.id.llyt_loading);
		View loadmoretxt = loadMoreView.findViewById(R.id.txt_more);
		if (loadingview != null)
			loadingview.setVisibility(View.VISIBLE);
		if (loadmoretxt != null)
			loadmoretxt.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					List<BlogInfoEntity> blogs = getoldData();
					msg.obj = blogs;
				} catch (RuntimeException e) {
					// A RuntimeException leaves obj null and puts its text in the data bundle; the
					// handler then resets the footer without adding posts.
					Bundle bundle = new Bundle();
					bundle.putString("msg", e.toString());
					msg.setData(bundle);
				}
				morehandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Fetches the next page for the current tab on the calling worker thread. Any exception is
	 * logged and the value fetched so far, possibly null, is returned.
	 */
	private List<BlogInfoEntity> getoldData() {
		List<BlogInfoEntity> blogs = null;
		try {
			if (blog_status == BlogStatus.NEWBLOG) {

				// The newest tab pages by time: the tim of the last loaded post is the cursor, and
				// an empty list asks with "" for the first page.
				String lasttime = "";
				if (new_cell_data.size() > 0) {
					lasttime = new_cell_data.get(new_cell_data.size() - 1)
							.getTim();

				} else {
					UserEntity nowuser = applicaiton.getNowuser();
					if (nowuser != null && nowuser.getUid() > 0) {
					} else {
						lasttime = "";
					}
				}

				blogs = meeeData.getBlogInfoList(eachp, 1, 1, applicaiton
						.getNowuser().getUid(), selectedGroupID, lasttime);

			} else if (blog_status == BlogStatus.NEARBLOG) {
				// Next nearby page: IDs from the count already loaded up to eachp more, skipping
				// any already in near_cell_data. With 20 loaded and 50 IDs it asks for the IDs at
				// indexes 20 to 39.
				String bids = "";
				int csize = near_cell_data.size();
				int count = 0;
				if (csize + eachp > near_bids.size()) {
					count = near_bids.size();
				} else {
					count = csize + eachp;
				}
				int i = 0, j;
				for (i = csize; i < count; i++) {
					int near_bid = (Integer) near_bids.get(i);
					// 优化，以后再作
					for (j = 0; j < csize; j++) {
						BlogInfoEntity blog = near_cell_data.get(j);
						if (blog.getBid() == near_bid) {
							break;
						}
					}
					if (j == csize) {
						bids += near_bid;
						if (i < count - 1) {
							bids += ",";
						}
					}
				}

				// Any requested ID the server did not return is removed from near_bids, so later
				// pages do not ask for it again.
				blogs = meeeData.getBlogsById(bids);
				String[] bidsStr = bids.split(",");
				for (String bid : bidsStr) {
					for (i = 0; i < blogs.size(); i++) {
						BlogInfoEntity blog = blogs.get(i);
						if (blog.getBid() == Integer.parseInt(bid)) {
							break;
						}
					}
					if (i == blogs.size()) {
						for (j = 0; j < near_bids.size(); j++) {
							if ((Integer) near_bids.get(j) == Integer.parseInt(bid)) {
								near_bids.remove(j);
							}
						}
					}
				}
			} else if (blog_status == BlogStatus.HOTBLOG) {
				// Same paging and pruning as the nearby branch, over hot_bids and hot_cell_data.
				String bids = "";
				int csize = hot_cell_data.size();
				int count = 0;
				if (csize + eachp > hot_bids.size()) {
					count = hot_bids.size();
				} else {
					count = csize + eachp;
				}
				int i = 0, j;
				for (i = csize; i < count; i++) {
					int hot_bid = (Integer) hot_bids.get(i);
					// 优化，以后再作
					for (j = 0; j < csize; j++) {
						BlogInfoEntity blog = hot_cell_data.get(j);
						if (blog.getBid() == hot_bid) {
							break;
						}
					}

					if (j == csize) {
						bids += hot_bid;
						if (i < count - 1) {
							bids += ",";
						}
					}
				}

				blogs = meeeData.getBlogsById(bids);
				String[] bidsStr = bids.split(",");
				for (String bid : bidsStr) {
					for (i = 0; i < blogs.size(); i++) {
						BlogInfoEntity blog = blogs.get(i);
						if (blog.getBid() == Integer.parseInt(bid)) {
							break;
						}
					}
					if (i == blogs.size()) {
						for (j = 0; j < hot_bids.size(); j++) {
							if ((Integer) hot_bids.get(j) == Integer.parseInt(bid)) {
								hot_bids.remove(j);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			Log.w("getoldData", e.toString());
		}
		return blogs;
	}

	/**
	 * 下拉刷新当前频道
	 * 
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, HashMap<String, Object>> {
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			// Reloads the first page of the current tab. The result holds "blogs" and "newcount"
			// only when a list came back; onPostExecute treats a missing "blogs" as nothing new.
			HashMap<String, Object> result = new HashMap<String, Object>();
			try {
				int new_count = 0;
				List<BlogInfoEntity> blogs = null;
				if (blog_status == BlogStatus.NEWBLOG) {
					// The group is captured before the request; new posts are counted only if the
					// group and tab are unchanged when it returns and posts were already shown.
					int nowselectGID = selectedGroupID;
					blogs = meeeData.getBlogInfoList(eachp, 1, 1, applicaiton
							.getNowuser().getUid(), nowselectGID, "");
					if (blogs != null && blogs.size() > 0
							&& nowselectGID == selectedGroupID
							&& blog_status == BlogStatus.NEWBLOG
							&& new_cell_data.size() > 0) {
						// Counts fetched posts until the old top post appears: old top bid 500 and
						// fetched 503, 502, 500 gives 2. If the old top is not on the page, every
						// fetched post counts.
						int tempBid = new_cell_data.get(0).getBid();
						for (BlogInfoEntity temp : blogs) {
							if (temp.getBid() != tempBid) {
								new_count++;
							} else {
								break;
							}
						}
					}
				} else if (blog_status == BlogStatus.HOTBLOG) {
					try {
						hot_bids = meeeData.getHotBlogList();
						String bids = "";
						// A refresh starts from index 0 of a freshly fetched ID list, unlike
						// load-more.
						int csize = 0;
						int count = 0;
						if (csize + eachp > hot_bids.size()) {
							count = hot_bids.size();
						} else {
							count = csize + eachp;
						}
						for (int i = csize; i < count; i++) {
							bids += hot_bids.get(i);
							if (i < count - 1) {
								bids += ",";
							}
						}
						blogs = meeeData.getBlogsById(bids);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (blog_status == BlogStatus.NEARBLOG) {
					try {
						// 获取附近
						double longi = MeeetApplication.g_longitude;
						double lati = MeeetApplication.g_latitude;
						// Without coordinates no request is made; a location update is started
						// instead and the refresh ends with no posts.
						if (longi != 0 && lati != 0) {
							near_bids = meeeData.getNearBlogList(lati, longi);
							String bids = "";
							int csize = 0;
							int count = 0;
							if (csize + eachp > near_bids.size()) {
								count = near_bids.size();
							} else {
								count = csize + eachp;
							}
							for (int i = csize; i < count; i++) {
								bids += near_bids.get(i);
								if (i < 19) {
									bids += ",";
								}
							}
							blogs = meeeData.getBlogsById(bids);
						} else {
							// Location updates need the main thread's looper.
							morehandler.post(new Runnable() {
								public void run() {
									updateLocation();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (blogs != null) {
					result.put("newcount", new_count);
					result.put("blogs", blogs);
				}

			} catch (Exception e) {
				Log.e("GetDataTask", e.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// Runs on the UI thread. An empty or missing list keeps the current posts; otherwise
			// the tab's list is replaced, with hot and nearby replaced only while group 0 is
			// selected.
			Object obj = result.get("blogs");
			if (!MeeetUtil.isEmpty(obj)) {
				List<BlogInfoEntity> blogs = (List<BlogInfoEntity>) obj;
				if (blog_status == BlogStatus.NEWBLOG) {
					new_cell_data.clear();
					new_cell_data.addAll(0, blogs);
					savegroupdatatoCache(new_cell_data, selectedGroupID);
					cellAdapter.setCell_data(new_cell_data);
					setListShowHint();
					cellAdapter.setShowDistance(false);
				} else if (blog_status == BlogStatus.HOTBLOG && selectedGroupID == 0) {
					hot_cell_data.clear();
					hot_cell_data.addAll(blogs);
					cellAdapter.setCell_data(hot_cell_data);
					setListShowHint();
					cellAdapter.setShowDistance(false);
				} else if (blog_status == BlogStatus.NEARBLOG && selectedGroupID == 0) {
					near_cell_data.clear();
					near_cell_data.addAll(blogs);
					cellAdapter.setCell_data(near_cell_data);
					cellAdapter.setShowDistance(true);
					setListShowHint();
				}
				// The "more" footer, taken away while the list was empty, comes back with the
				// posts.
				if (!haveFootView && cellAdapter.getNo_blog() == 0) {
					browserList.addFooterView(loadMoreView);
					haveFootView = true;
					browserList.setAdapter(cellAdapter);
				}
				cellAdapter.notifyDataSetChanged();
			}
			// 设置到第一个位置
			browserList.setSelectionFromTop(0, 0);
			browserList.onRefreshComplete();
			// 设置FriendBar
			if (selectedGroupID != 0) {
				setFriendBar(cellAdapter.getCell_data());
			}
			// The new-posts banner appears only when a list came back. Each "0" character in
			// refresh_blog_hint is replaced by the count, and a count of 0 shows a fixed message
			// instead.
			Object newcount = result.get("newcount");
			if (newcount != null) {
				int count = (Integer) newcount;
				String strHint = getResources().getString(
						R.string.refresh_blog_hint);
				toastLayout.setVisibility(View.VISIBLE);
				if (count != 0) {
					strHint = strHint.replace("0", String.valueOf(count));
					toastView.setText(strHint);
				} else {
					toastView.setText("没有新博文！");
				}
				Animation anim = AnimationUtils.loadAnimation(MtActivity.this,
						R.anim.push_in);
				toastLayout.startAnimation(anim);

				// The banner slides out 300 ms after it slides in.
				toastLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(
								MtActivity.this, R.anim.push_out);
						toastLayout.startAnimation(anim);
						toastLayout.setVisibility(View.GONE);
					}
				}, 300);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * 按键触发事件
	 */
	public void hotBtnPress() {
		// Restyles the tabs every time; the list switches to the hot posts, scrolls to the top and
		// refreshes only when another tab was active.
		hot_tv.setTextColor(tab_click_color);
		new_tv.setTextColor(tab_click_no);
		near_tv.setTextColor(tab_click_no);
		new_hint.setVisibility(View.GONE);
		hot_hint.setVisibility(View.VISIBLE);
		near_hint.setVisibility(View.GONE);
		hot_tv.setTextSize(16);
		new_tv.setTextSize((float) 13.34);
		near_tv.setTextSize((float) 13.34);
		if (blog_status != BlogStatus.HOTBLOG) {
			cellAdapter.stopVoice();
			cellAdapter.setShowDistance(false);
			cellAdapter.setCell_data(hot_cell_data);
			blog_status = BlogStatus.HOTBLOG;
			cellAdapter.notifyDataSetChanged();
			browserList.onRefreshComplete();
			// 默认刷新到第一个位置
			browserList.setSelectionFromTop(0, 0);
			browserList.refreshDealing();
		}
	}

	public void nearBtnPress() {
		near_tv.setTextColor(tab_click_color);
		new_tv.setTextColor(tab_click_no);
		hot_tv.setTextColor(tab_click_no);
		new_hint.setVisibility(View.GONE);
		hot_hint.setVisibility(View.GONE);
		near_hint.setVisibility(View.VISIBLE);
		near_tv.setTextSize(16);
		new_tv.setTextSize((float) 13.34);
		hot_tv.setTextSize((float) 13.34);
		if (blog_status != BlogStatus.NEARBLOG) {
			cellAdapter.setCell_data(near_cell_data);
			cellAdapter.setShowDistance(true);
			blog_status = BlogStatus.NEARBLOG;
			cellAdapter.notifyDataSetChanged();
			browserList.onRefreshComplete();
			// 默认刷新到第一个位置
			browserList.setSelectionFromTop(0, 0);
			// With no coordinates the nearby tab shows the location-off dialog instead of
			// refreshing.
			if (MeeetApplication.g_latitude == 0
					&& MeeetApplication.g_longitude == 0) {
				showNoGPSView();
			} else {
				browserList.refreshDealing();
			}
		}
	}

	private void newBtnPress() {
		new_tv.setTextColor(tab_click_color);
		hot_tv.setTextColor(tab_click_no);
		near_tv.setTextColor(tab_click_no);
		new_hint.setVisibility(View.VISIBLE);
		hot_hint.setVisibility(View.GONE);
		near_hint.setVisibility(View.GONE);
		new_tv.setTextSize(16);
		hot_tv.setTextSize((float) 13.34);
		near_tv.setTextSize((float) 13.34);
		if (blog_status != BlogStatus.NEWBLOG) {
			cellAdapter.stopVoice();
			cellAdapter.setCurGroupID(selectedGroupID);
			cellAdapter.setShowDistance(false);
			cellAdapter.setCell_data(new_cell_data);
			blog_status = BlogStatus.NEWBLOG;
			cellAdapter.notifyDataSetChanged();
			browserList.onRefreshComplete();
			// 默认刷新到第一个位置
			browserList.setSelectionFromTop(0, 0);
		}
		// Unlike the other tabs, the newest tab starts a refresh even when it was already active.
		browserList.refreshDealing();
	}

	/** 显示TabBar */
	public void showTabBar() {
		// Start Lookup Buttons.
		// 设置Tag Menu
		new_tv = (Button) main_tabbar.findViewById(R.id.new_item_tv);
		// Binds each tab button to its press method and caches the active and inactive text
		// colours from resources.
		hot_tv = (Button) main_tabbar.findViewById(R.id.hot_item_tv);
		near_tv = (Button) main_tabbar.findViewById(R.id.near_item_tv);
		new_hint = (ImageView) main_tabbar.findViewById(R.id.new_hint);
		hot_hint = (ImageView) main_tabbar.findViewById(R.id.hot_hint);
		near_hint = (ImageView) main_tabbar.findViewById(R.id.near_hint);
		this.tab_click_color = getResources().getColor(R.color.white);
		tab_click_no = getResources().getColor(R.color.tab_item_no);
		new_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newBtnPress();
			}
		});
		hot_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hotBtnPress();
			}
		});
		near_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nearBtnPress();
			}

		});

	}

	private int tab_click_color;
	private int tab_click_no;
	private MeeetDataIF meeeData = null;

	private LinearLayout no_login_layout;
	private boolean isshowTip;
	
	/**
	 * Rebuilds the left panel from MainService.g_groupFriend: group names in list order, with null
	 * names as "", plus the name of the selected group. The adapter is updated in place only while
	 * still attached to the list; otherwise a new one is made and stranger data starts loading in
	 * the background.
	 */
	public void getGFDataFinish() {
		String selNameString = "";
		List<FriendGroupEntity> data = MainService.g_groupFriend;
		if (data != null) {
			ArrayList<String> mylist = new ArrayList<String>();
			for (FriendGroupEntity group : data) {
				if (group.getGid() == selectedGroupID) {
					selNameString = group.getGna();
				}
				if (group.getGna() != null) {
					mylist.add(group.getGna());
				} else {
					mylist.add("");
				}
			}
		
			if (mainLeftAdapter != null
					&& mainleftlist.getAdapter() == mainLeftAdapter) {
				mainLeftAdapter.updateData(this, mylist, selNameString, data);
				mainLeftAdapter.notifyDataSetChanged();
			} else {
				mainLeftAdapter = new MainLeftAdapter(this, mylist,
						selNameString, data);
				mainleftlist.setAdapter(mainLeftAdapter);
				beginreadStranger();
			}
		}
	}

	/**
	 * 设置朋友圈
	 */
	private void setPhoneFrined() {
		// Fills the right panel from the entry at index 2 of the group list with the current
		// registered filter, then shows the friends area when that entry's gid is above 0 or the
		// open hint otherwise. Nothing happens while the list is empty.
		if (MainService.g_groupFriend.size() != 0) {
			final LinearLayout openHint = (LinearLayout) this
					.findViewById(R.id.open_hint);
			FriendGroupEntity onegroup = MainService.g_groupFriend.get(2);
			fris_layout.setTag(onegroup);
			int reg = (Integer) reg_layout.getTag();
			if (reg == 1) {
				inviteMoreLayout.setVisibility(View.GONE);
			} else {
				inviteMoreLayout.setVisibility(View.VISIBLE);
			}
			setfrinedlistData(onegroup, reg);
			if (onegroup.getGid() > 0) {
				fris_layout.setVisibility(View.VISIBLE);
				openHint.setVisibility(View.GONE);
			} else {
				fris_layout.setVisibility(View.GONE);
				openHint.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 每个圈子好友列表
	 */
	public void setfrinedlistData(FriendGroupEntity selgroup, int reg) {
		
		try {

			final ImageView img = (ImageView) this
					.findViewById(R.id.nofriend_main);
			final TextView rightgroupName = (TextView) leftrightview
					.findViewById(R.id.mainright_gname);
			TextUtil.setBold(rightgroupName);
			// A group above 5 with no friends shows the empty image, hides the list and index, and
			// stops here.
			if (selgroup.getGid() > 5) {
				if (selgroup.getFri().size() == 0) {
					reg_select_layout.setVisibility(View.GONE);
					rightedit.setVisibility(View.VISIBLE);
					img.setVisibility(View.VISIBLE);
					mainrightlist.setVisibility(View.GONE);
					letterListView.setVisibility(View.GONE);
					rightgroupName.setText(selgroup.getGna());
					if (selectedGroupID == 0) {
						rightgroupState
								.setText(R.string.open_tip3);
					}

					return;
				}
			}
			
			mainrightlist.setVisibility(View.VISIBLE);
			letterListView.setVisibility(View.VISIBLE);
			img.setVisibility(View.GONE);
			// Groups 0 to 2 show the registered toggle; 3 and above hide it.
			if (selectedGroupID <= 5) {
				rightedit.setVisibility(View.INVISIBLE);
			} else {
				rightedit.setVisibility(View.VISIBLE);
			}
			if (selectedGroupID >= 3) {
				reg_select_layout.setVisibility(View.GONE);
			} else {
				reg_select_layout.setVisibility(View.VISIBLE);
			}
			if (selectedGroupID == 0) {
				rightgroupState.setText(R.string.open_tip3);
			}

			rightgroupName.setText(selgroup.getGna());
			ArrayList<FriendEntity> mylist = new ArrayList<FriendEntity>();

			// Keeps friends whose isreg equals the filter value, or every friend when the selected
			// group is 3 or above.
			if (selgroup.getFri() != null) {
				for (FriendEntity onefriend : selgroup.getFri()) {
					//所有列表
					if(onefriend.getIsreg() == reg || selectedGroupID >= 3){
						mylist.add(onefriend);
					}
				}
			}

			final ArrayList<String> pinyinList = new ArrayList<String>();
			final ArrayList<String> prefixList = new ArrayList<String>();
			final ArrayList<String> letters = new ArrayList<String>();
			final Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();

			// 转成拼音
			for (int i = 0; i < mylist.size(); i++) {
				boolean empty = MeeetUtil.isEmpty(mylist.get(i));
				if (empty) {
					continue;
				}
				try {
					FriendEntity fri = mylist.get(i);
					// A missing display name falls back to the web name, or to empty strings for
					// both.
					if (fri.getFna() == null) {
						String fname = fri.getWebnam();
						if (fname != null) {
							fri.setFna(fname);
						} else {
							fri.setFna("");
							fri.setWebnam("");
						}
					}
					// A friend whose conversion throws is caught below and left out of the list.
					String pinyin = MeeetUtil.converterToPinYin(fri.getFna());
					// Pinyin keys must be unique in map, so digits are appended until free: a
					// second "li" becomes "li1", a third "li12" and a fourth "li123".
					if (map.keySet().contains(pinyin)) {
						for (int j = 1;; j++) {
							pinyin += j;
							if (!map.keySet().contains(pinyin)) {
								break;
							}
						}
					}
					pinyinList.add(pinyin);
					map.put(pinyin, mylist.get(i));

				} catch (Exception e) {
				}
			}
			// 排序拼音
			Collections.sort(pinyinList, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});

			// 设置联系人
			for (int i = 0; i < pinyinList.size(); i++) {
				String pinyin = pinyinList.get(i);
				if (pinyin.length() > 0
						&& !prefixList.contains(pinyin.substring(0, 1))) {
					prefixList.add(pinyin.substring(0, 1));
				}
			}

			// The index bar starts with "#" followed by each distinct first letter of the sorted
			// keys, upper-cased; empty keys add no letter.
			letters.add("#");
			for (int i = 0; i < prefixList.size(); i++) {
				String prefix = prefixList.get(i);
				letters.add(prefix.toUpperCase());
			}
			letterListView.setData(letters);
			String[] strs = new String[pinyinList.size()];
			strs = pinyinList.toArray(strs);
			// The adapter is reused only while still attached. A new one gets setIs_show(false)
			// for group 4 and true otherwise, set only at creation.
			if (main_RightAdapter != null
					&& mainrightlist.getAdapter() == main_RightAdapter) {
				main_RightAdapter.updateData(this, strs, null, map);
				main_RightAdapter.notifyDataSetChanged();
			} else {
				main_RightAdapter = new MainRightAdapter(this, strs, null, map);
				if (selectedGroupID == 4) {
					main_RightAdapter.setIs_show(false);
				} else {
					main_RightAdapter.setIs_show(true);
				}
				mainrightlist.setAdapter(main_RightAdapter);
			}
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("setfrinedlistData", ex.getMessage());
			} else {
				Log.e("setfrinedlistData", ex.toString());
			}
		}
	}

	/**
	 * 设置显示的位置
	 * 
	 * @param onegroup
	 */
	private void updateSelGroupBlogList(FriendGroupEntity onegroup) {
		// Shows the selected group in the main list; selectedGroupID must already hold its ID, and
		// any exception is swallowed.
		try {
			new_cell_data.clear();
			// The list is emptied and the newest tab forced, since hot and nearby data are used
			// only with group 0.
			if (blog_status != BlogStatus.NEWBLOG) {
				newBtnPress();
			}
			if (onegroup != null) {
				foldertxt.setText(onegroup.getGna());
			} else {
				if (MeeetUtil.isEmpty(applicaiton.getNowuser())
						|| applicaiton.getNowuser().getUid() == 0){
					foldertxt.setText(R.string.weiquan);
				}
				else
					foldertxt.setText(R.string.open);
			}
			// Group 4 also starts a background stranger read.
			if (onegroup != null && onegroup.getGid() == 4){
				beginreadStranger();
			}
				
			final LinearLayout openHint = (LinearLayout) findViewById(R.id.open_hint);
			final TextView inviteTextView = (TextView) findViewById(R.id.open_invitefriend);
			TextUtil.setBold(inviteTextView);
			MainService.setViewSelEffect(this, inviteTextView, 0);
			inviteTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cellAdapter.stopVoice();
					Intent intent = new Intent(MtActivity.this,
							inviteActivity.class);
					startActivity(intent);
				}
			});
			if (onegroup != null) {
				// Opening a group clears its unread count and shows its friends with the current
				// filter.
				onegroup.setNo_read_count(0);
				fris_layout.setTag(onegroup);
				int reg = (Integer) reg_layout.getTag();
				setfrinedlistData(onegroup, reg);
				if (onegroup.getGid() > 0) {
					fris_layout.setVisibility(View.VISIBLE);
					openHint.setVisibility(View.GONE);
				} else {
					fris_layout.setVisibility(View.GONE);
					openHint.setVisibility(View.VISIBLE);
				}
			} else {
				fris_layout.setVisibility(View.GONE);
				openHint.setVisibility(View.VISIBLE);
			}

			// Cached pages for this user and group, if any, refill the list; otherwise it stays
			// empty until a refresh.
			ArrayList<BlogInfoEntity> tmpdata = all_newdataCache.get(String
					.format("%dgroup%d", applicaiton.getNowuser().getUid(),
							selectedGroupID));
			if (tmpdata != null && tmpdata instanceof ArrayList) {
				new_cell_data.clear();
				new_cell_data.addAll(tmpdata);
			}

			cellAdapter.setCell_data(new_cell_data);
			setListShowHint();
			if (cellAdapter.getNo_blog() > 0) {
				if (haveFootView) {
					browserList.removeFooterView(loadMoreView);
					haveFootView = false;
				}
			} else {
				if (!haveFootView) {
					browserList.addFooterView(loadMoreView);
					haveFootView = true;
				}
			}
			browserList.setAdapter(cellAdapter);
			cellAdapter.notifyDataSetChanged();

			browserList.onRefreshComplete();
			browserList.refreshDealing();
		} catch (Exception e) {

		}
	}

	/**
	 * 根据登录状态设置界面
	 */
	private void setloginView(boolean islogin, boolean withbglogin) {

		try {

			// 获取数据列表
			Task blogData = new Task(13, null);
			MainService.newTask(blogData);

			// Logged in: the friend bar, title buttons and badge appear, the tab bar hides, and
			// group 2 is selected with its title.
			if (islogin) {
				main_friend_bar.setVisibility(View.VISIBLE);
				main_tabbar.setVisibility(View.GONE);
				inFind_Button.setVisibility(View.VISIBLE);
				no_login_layout.setVisibility(View.GONE);
				title_im_create.setVisibility(View.VISIBLE);
				title_im_set.setVisibility(View.VISIBLE);
				new_msg_btn.setVisibility(View.VISIBLE);
				selectedGroupID = 2;
				foldertxt.setText(R.string.phone_circle);

				title_im_create
						.setOnClickListener(new RelativeLayout.OnClickListener() {
							@Override
							public void onClick(View v) {
								// In group 4 a hint dialog comes first and its OK opens
								// BlogCreateActivity; other groups open the create screen
								// directly.
								if (selectedGroupID == 4) {
									// 创建dialog
									final Dialog dialog = new Dialog(
											MtActivity.this);

									// 设置布局
									View addView = LayoutInflater.from(
											MtActivity.this).inflate(
											R.layout.new_dialog, null);
									final TextView addSubTView = (TextView) addView
											.findViewById(R.id.textSub);
									addSubTView.setText(R.string.ok);
									TextView addCancelTView = (TextView) addView
											.findViewById(R.id.textCancel);
									addCancelTView.setVisibility(View.GONE);
									EditText edtCreate = (EditText) addView
											.findViewById(R.id.edtCreate);
									edtCreate.setVisibility(View.GONE);
									TextView titleTView = (TextView) addView
											.findViewById(R.id.textTitle);
									titleTView.setText(R.string.hint_str);
									titleTView.setVisibility(View.VISIBLE);
									ImageView block_white = (ImageView) addView
											.findViewById(R.id.dialog_block_white);
									block_white.setVisibility(View.GONE);

									TextView contentTView = (TextView) addView
											.findViewById(R.id.hint_txt);
									contentTView.setVisibility(View.VISIBLE);
									String content = getResources().getString(
											R.string.send_tip);
									contentTView.setText(content);
									MainService.setViewSelEffect(
											MtActivity.this, addSubTView, 0);
									dialog.getWindow().setBackgroundDrawable(
											new ColorDrawable(Color.TRANSPARENT));
									dialog.setContentView(addView);
									dialog.show();
									addSubTView
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													cellAdapter.stopVoice();
													Intent intent = new Intent(
															MtActivity.this,
															BlogCreateActivity.class);
													startActivity(intent);
													dialog.cancel();
												}
											});
								} else {
									cellAdapter.stopVoice();
									Intent intent = new Intent(MtActivity.this,
											BlogCreateActivity.class);
									startActivity(intent);
								}
							}
						});

				// The settings button also dismisses the circle tip for good, fetches unread
				// counts and opens the left panel.
				title_im_set.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tip_img.setVisibility(View.GONE);
						isshowTip = true;
						if (mainLeftAdapter == null) {
							getGFDataFinish();
						}
						getUpdateBlogCount();
						applicaiton.setUserFlow(applicaiton.getMain_left());
						showLeftList(true);
					}
				});

				ImageView meIcon = (ImageView) left_View
						.findViewById(R.id.mainleftlist_icon);
				String ico = applicaiton.getNowuser().getIco();
				if (!MeeetUtil.isEmpty(ico)) {
					ico = MeeetUtil.getUrlStrImgType(ico, "s");
					MeeetApplication.anseylodar.showportAnsy(meIcon, ico);
				}
				TextView meName = (TextView) left_View
						.findViewById(R.id.mainleftlist_name);
				meName.setText(applicaiton.getNowuser().getNam());
				TextUtil.setBold(meName);
				TextView meState = (TextView) left_View
						.findViewById(R.id.mainleftlist_state);
				meState.setText(applicaiton.getNowuser().getSta());
				View leftme = left_View.findViewById(R.id.mainleftlist_me);
				MainService.setViewSelEffect(this, leftme,
						R.drawable.left_select);
				leftme.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cellAdapter.stopVoice();
						Intent intent = new Intent(MtActivity.this,
								MeDetailActivity.class);
						startActivity(intent);
					}
				});
				// Group data is requested: a background login task when withbglogin is true, a
				// plain read otherwise.
				readGroupFriendData(withbglogin);
				// start login waiting thread
				if (null != MainService.msgThread) {
					// Java requires holding an object's monitor to call notify on it, hence the
					// synchronized block; it wakes one thread waiting on msgThread, if any.
					synchronized (MainService.msgThread) {
						// notify线程继续运行,只有在线线程才会pending
						MainService.msgThread.notify();
					}
				}
			} else {
				// Logged out: login and register buttons appear, the badge is reset to 0 and
				// hidden, and both bars are hidden.
				inFind_Button.setVisibility(View.GONE);// 目前不可用隐藏
				title_im_create.setVisibility(View.GONE);
				title_im_set.setVisibility(View.GONE);
				no_login_layout.setVisibility(View.VISIBLE);
				new_msg_btn.setText("0");
				new_msg_btn.setVisibility(View.GONE);
				main_friend_bar.setVisibility(View.GONE);
				main_tabbar.setVisibility(View.GONE);
				foldertxt.setText(R.string.weiquan);
				Button login_bt = (Button) no_login_layout
						.findViewById(R.id.login_bt);
				login_bt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cellAdapter.stopVoice();
						Intent it = new Intent(MtActivity.this,
								LoginActivity.class);
						startActivity(it);
					}
				});

				Button regist_bt = (Button) no_login_layout
						.findViewById(R.id.regist_bt);
				regist_bt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cellAdapter.stopVoice();
						Intent it = new Intent(MtActivity.this,
								RegisterFirstActivity.class);
						startActivity(it);
					}
				});
			}
		} catch (Exception e) {
			Log.e("setloginView", e.getMessage());
		}
	}

	public void savegroupdatatoCache(ArrayList<BlogInfoEntity> blogdata,
			int groupid) {
		// Saves a copy of a newest-tab list under the current user and groupid. A null list or
		// negative groupid is ignored, and all exceptions are swallowed.
		try {
			if (blogdata == null || !(blogdata instanceof ArrayList)
					|| groupid < 0) {
				return;
			}
			// A copy is stored so later changes to new_cell_data do not alter the cache.
			ArrayList<BlogInfoEntity> savedata = new ArrayList<BlogInfoEntity>(
					blogdata);
			final String gidkey = String.format("%dgroup%d", applicaiton
					.getNowuser().getUid(), groupid);
			try {
				// An existing entry is refilled in place, so holders of that list see the new
				// contents.
				ArrayList<BlogInfoEntity> oData = all_newdataCache.get(gidkey);
				if (oData != null && oData instanceof ArrayList) {
					oData.clear();
					oData.addAll(savedata);
					return;
				}

			} catch (Exception e) {

			}
			all_newdataCache.put(gidkey, savedata);

		} catch (Exception e) {

		}
	}

	/**
	 * 博文缓存数据保存到硬盘，每个圈子只保留一页
	 */
	public void saveblogDataToDisk() {
		// Trims each cached group list to its first eachp posts before saving: 45 posts become 20,
		// while lists of 20 or fewer stay as they are.
		try {
			List<BlogInfoEntity> tmpsublist = new ArrayList<BlogInfoEntity>();
			for (ArrayList<BlogInfoEntity> blogs : all_newdataCache.values()) {
				if (blogs instanceof ArrayList) {
					int bsize = blogs.size();
					if (bsize > eachp) {
						tmpsublist.clear();
						tmpsublist.addAll(blogs.subList(eachp, bsize));
						blogs.removeAll(tmpsublist);
					}
				}
			}
		} catch (Exception e) {
		}
		try {

			UserEntity nowuser = applicaiton.getNowuser();
			// Only a logged-in user's cache is written, under the MD5 of "cacheblog" plus the uid
			// in FileUtils.getDataPath(); write errors are swallowed.
			if (nowuser != null && nowuser.getUid() > 0) {
				String filename = String.format("cacheblog%d", applicaiton
						.getNowuser().getUid());
				filename = MD5Util.MD5(filename);
				FileUtils.write2cache(all_newdataCache, filename, FileUtils
						.getDataPath());
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 保存到硬盘
	 */
	public void savegfDataToSoftWare() {
		// Serializes a snapshot of the shared group list to a private app file named by the MD5 of
		// "groupfriend" plus the uid; failures are logged.
		if (MainService.g_groupFriend == null)
			return;
		List<FriendGroupEntity> savedata = new ArrayList<FriendGroupEntity>(
				MainService.g_groupFriend);
		if (savedata != null) {
			try {
				String filename = String.format("groupfriend%d", applicaiton
						.getNowuser().getUid());
				filename = MD5Util.MD5(filename);

				FileOutputStream ops = openFileOutput(filename,

				MODE_PRIVATE);
				ObjectOutputStream outputStream = new ObjectOutputStream(ops);
				outputStream.writeObject(savedata);
				outputStream.flush();
				outputStream.close();

			} catch (Exception e) {
				Log.w("savegfDataToDisk", e.toString());
			}
		}
	}

	/**
	 * Loads stranger data through MainService on a worker thread; errors are only printed.
	 */
	public void beginreadStranger() {
		new Thread() {
			@Override
			public void run() {
				// 开始读取陌生人数据
				try {
					MainService.readStranger(MtActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 is the edit-group screen: the returned group is shown in the right panel with
		// the current filter.
		if (requestCode == 2 && data != null) {

			FriendGroupEntity group = (FriendGroupEntity) data.getSerializableExtra("group");
			// 刷新
			int reg = (Integer) reg_layout.getTag();
			setfrinedlistData(group, reg);
			
		}
		// Request 12 creates a group: the left panel is rebuilt, and on RETURN_CIRCLE the returned
		// group is selected and its posts shown.
		if (requestCode == REQUEST_CREATE_GROUP) {
			getGFDataFinish();
			if (resultCode == CircleInfoActivity.RETURN_CIRCLE) {
				Serializable obj = data.getSerializableExtra("gf");
				if (obj != null && obj instanceof FriendGroupEntity) {
					FriendGroupEntity fg = (FriendGroupEntity) obj;
					selectedGroupID = fg.getGid();
					mainLeftAdapter.setSelname(fg.getGna());
					updateSelGroupBlogList(fg);
				}
			}
		}

	}

	/**
	 * 获取软件版本
	 */
	public void getSoftVersion() {
		// Fetches the server version on a worker thread and hands the map to morehandler under
		// SORTWARE_VERSION.
		new Thread() {

			@Override
			public void run() {
				Map<?, ?> map = meeeData.getSoftVer();
				Message msg = new Message();
				msg.what = SORTWARE_VERSION;
				msg.obj = map;
				morehandler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * Stores the server's invite SMS text in the application when "ok" is true; inviteUser puts it
	 * in the SMS body.
	 */
	public void getRegisterInvite() {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, Object> map = meeeData.getInviteRegister();
				if (map == null) {
					return;
				}
				Object obj = map.get("ok");
				if (obj != null) {
					boolean ok = (Boolean) obj;
					if (ok) {
						String sms = (String) map.get("sms");
						applicaiton.setInviteSms(sms);
					}
				}
			}
		}.start();
	}

	public void getShowAd() {
		new Thread() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> map = meeeData.getAd();
					if (map == null) {
						return;
					}
					Object obj = map.get("ok");
					if (obj != null) {
						boolean ok = (Boolean) obj;
						if (ok) {

							String img = (String) map.get("img");
							String url = (String) map.get("url");
							if (!MeeetUtil.isEmpty(img)) {
								// The ad image is read from the local file store first and
								// downloaded and written only if that fails; no message is sent
								// without a bitmap.
								Bitmap b = PicUtill.getFromFile(img, 2);
								if (b == null) {
									b = PicUtill.getbitmapAndwrite(
											MtActivity.this, img, 2);
								}
								if (b != null) {
									map.put("ad", b);
									Message msg = new Message();
									msg.what = SHOW_AD;
									msg.obj = map;
									morehandler.sendMessage(msg);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 邀请好友来注册
	 * 
	 * @param fri
	 */
	public void inviteUser(final FriendEntity fri) {
		// 创建dialog
		final Dialog dialog = new Dialog(this);

		// 设置布局
		View addView = LayoutInflater.from(this).inflate(R.layout.new_dialog,
				null);
		final TextView addSubTView = (TextView) addView
				.findViewById(R.id.textSub);
		addSubTView.setText(R.string.invite_now);
		TextView addCancelTView = (TextView) addView
				.findViewById(R.id.textCancel);
		addCancelTView.setText(R.string.later_oper);
		EditText edtCreate = (EditText) addView.findViewById(R.id.edtCreate);
		edtCreate.setVisibility(View.GONE);
		TextView titleTView = (TextView) addView.findViewById(R.id.textTitle);
		titleTView.setText(R.string.hint_str);
		titleTView.setVisibility(View.VISIBLE);
		TextView contentTView = (TextView) addView.findViewById(R.id.hint_txt);
		contentTView.setVisibility(View.VISIBLE);
		String content = getResources().getString(R.string.user_no_reg_hint);
		// Each "0" character in the user_no_reg_hint text is replaced by the friend's name.
		content = content.replace("0", fri.getFna());
		contentTView.setText(content);
		MainService.setViewSelEffect(this, addSubTView, 0);
		MainService.setViewSelEffect(this, addCancelTView, 0);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(addView);
		dialog.show();
		addSubTView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty phone number shows a toast instead of opening the SMS composer; the
				// dialog closes either way.
				String numString = fri.getPho();
				if (numString.length() > 0) {
					cellAdapter.stopVoice();
					Intent intent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("smsto:" + numString));
					intent.putExtra("sms_body", applicaiton.getInviteSms());

					startActivity(intent);

				} else {
					Toast.makeText(MtActivity.this, "请选择要邀请的好友", Toast.LENGTH_SHORT)
							.show();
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

	// 查看详情
	AdapterView.OnItemClickListener blogItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tap positions are shifted past extra rows: the start view takes row 0, where a tap
			// does nothing, and an ad takes one more row when getNo_blog() is 0. With both
			// present, a tap at position 2 becomes 0, the first item of the list's adapter.
			if (cellAdapter.getStartView() != null) {
				if (position == 0) {
					return;
				} else {
					position--;
				}
			}
			if(cellAdapter.isShowAd() && cellAdapter.getNo_blog() == 0){
				position--;
			}
			if (position >= 0) {
				ListView list = (ListView) parent;
				BlogInfoEntity blog = (BlogInfoEntity) list.getAdapter()
						.getItem(position);
				if(blog != null){
					cellAdapter.stopVoice();
					Intent intent = new Intent(MtActivity.this,
							BlogDetailActivity.class);
					intent.putExtra("blog", blog);
					startActivity(intent);
				}
			}
		}
	};

	View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (!loading_more) {
				loadMore();
			}
		}
	};

	/** 左侧圈子列表点击 */
	AdapterView.OnItemClickListener groupItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Maps a tapped left-panel row to an index in MainService.g_groupFriend. Section 0:
			// row 3 opens invites, row 2 is the last group, rows 0 and 1 are indexes 2 and 3.
			// Section 1 rows are index row+4, except its last row, which opens CircleInfoActivity.
			// Section 2 is index 0, and a row of -1 does nothing.
			inviteMoreLayout.setVisibility(View.GONE);
			rightgroupState.setText(R.string.open_tip4);
			ImageView mainleft_ico = (ImageView) view
					.findViewById(R.id.groupitem_ico);
			TextView mainleft_text = (TextView) view
					.findViewById(R.id.groupitem_txt);
			GroupBaseAdapter.IndexPath path = mainLeftAdapter
					.getIndexPath(position);
			String selString = (String) parent.getAdapter()
					.getItem(position);
			int index = 0;
			if (path.getRow() == -1) {
				return;
			}
			if (path.getSection() == 0) {
				if (path.getRow() == 3) {
					// 邀请好友
					cellAdapter.stopVoice();
					Intent intent = new Intent(MtActivity.this,
							inviteActivity.class);
					startActivity(intent);
					return;
				}
				if (path.getRow() == 2) {
					mainleft_ico.setImageResource(R.drawable.unknow_sel);
					mainleft_text.setTextColor(getResources().getColor(
							R.color.white));
					index = MainService.g_groupFriend.size() - 1;
				} else {
					if (path.getRow() == 1) {
						mainleft_ico.setImageResource(R.drawable.new_net);
						mainleft_text.setTextColor(getResources().getColor(
								R.color.white));
					}
					if (path.getRow() == 0) {
						// Row 0 sets the invite header and status text to match the current toggle
						// tag.
						int i = (Integer) noreg_layout.getTag();
						if (i == 0) {
							rightgroupState.setText(R.string.open_tip4);
							inviteMoreLayout.setVisibility(View.GONE);
						} else {
							inviteMoreLayout.setVisibility(View.VISIBLE);
							rightgroupState.setText(R.string.open_tip5);
						}
						mainleft_ico.setImageResource(R.drawable.new_phone);
						mainleft_text.setTextColor(getResources().getColor(
								R.color.white));
					}
					index = path.getRow() + 2;
				}
			}
			if (path.getSection() == 1) {
				// 自定义圈子，最后一行为创建圈子
				int createRow = MainService.g_groupFriend.size() - 5;
				// With 8 groups the create row is 3: rows 0 to 2 select indexes 4 to 6 and row 3
				// opens CircleInfoActivity. With more than 5 groups it opens with create false,
				// otherwise with create true and a first flag.
				if (path.getRow() == createRow) {
					if (MainService.g_groupFriend.size() > 5) {
						cellAdapter.stopVoice();
						Intent intent = new Intent(MtActivity.this,
								CircleInfoActivity.class);
						intent.putExtra("create", false);
						startActivityForResult(intent, REQUEST_CREATE_GROUP);
						return;
					}
					cellAdapter.stopVoice();
					Intent intent = new Intent(MtActivity.this,
							CircleInfoActivity.class);
					intent.putExtra("create", true);
					intent.putExtra("first", "first");
					startActivityForResult(intent, REQUEST_CREATE_GROUP);
					return;
				}
				mainleft_ico.setImageResource(R.drawable.cycle_sel);
				mainleft_text.setTextColor(getResources().getColor(
						R.color.white));
				index = path.getRow() + 4;
			}
			if (path.getSection() == 2) {
				mainleft_ico.setImageResource(R.drawable.open_sel);
				mainleft_text.setTextColor(getResources().getColor(
						R.color.white));
				index = 0;
			}
			// Selecting any group but 0 switches back to the newest tab; the user-flow entry
			// follows the tab, the panel closes and the list is rebuilt. An index past the list's
			// end only redraws.
			if (index < MainService.g_groupFriend.size()) {
				FriendGroupEntity onegroup = MainService.g_groupFriend
						.get(index);
				selectedGroupID = onegroup.getGid();
				if (selectedGroupID != 0) {
					blog_status = BlogStatus.NEWBLOG;
				}
				if (blog_status == BlogStatus.NEWBLOG)
					applicaiton.setUserFlow(applicaiton.getMain_list_new());
				else if (blog_status == BlogStatus.HOTBLOG)
					applicaiton.setUserFlow(applicaiton.getMain_list_hot());
				else if (blog_status == BlogStatus.NEARBLOG)
					applicaiton.setUserFlow(applicaiton.getMain_list_near());
				showLeftList(false);
				mainLeftAdapter.setSelname(selString);
				updateSelGroupBlogList(onegroup);
			}
			mainLeftAdapter.notifyDataSetChanged();
		}
	};

	private ProgressDialog pBar;
	private View listHeader;
	private RightCharacterListView letterListView;

	/**
	 * 下载文件，新的小版本
	 */
	void downFile(final String url) {
		// Downloads the file at url on a worker thread, streaming 1 KB chunks into a fixed file
		// name under FileUtils.getContextPath(); down then reports success or failure.
		new Thread() {
			@Override
			public void run() {
				boolean downloaded;
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File(FileUtils.getContextPath(),
								"meeet.apk");
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					downloaded = true;
				} catch (ClientProtocolException e) {
					downloaded = false;
					e.printStackTrace();
				} catch (IOException e) {
					downloaded = false;
					e.printStackTrace();
				}

				down(downloaded);
			}
		}.start();
	}

	/**
	 * 下载完成
	 * 
	 * @param downloaded
	 */
	private void down(final boolean downloaded) {
		// Back on the UI thread, pBar is closed, then a successful download starts installation
		// and a failed one shows a toast.
		morehandler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				if (downloaded) {
					update();
				} else {
					Toast.makeText(MtActivity.this, R.string.down_net_error,
							Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	void update() {
		// Opens the downloaded package with ACTION_VIEW and the Android package-archive MIME type,
		// which hands it to the system installer.
		cellAdapter.stopVoice();
		// 安装
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(FileUtils.getContextPath(),
				"meeet.apk")), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	// 滚动界面事件
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only records positions; loading is decided when scrolling stops.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int totalcount = view.getCount();
		// 最后一条可视索引
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == totalcount && !loading_more) {
			// Loads more when scrolling stops with the last row visible. The count includes header
			// and footer rows: first visible 15 and 7 visible rows give 22, matching a count of
			// 22.
			loadMore();
		}
	}

	/**
	 * 尝试获取圈子更新条数
	 */
	public void getUpdateBlogCount() {
		new Thread() {
			@Override
			public void run() {
				// Unread counts since the last check. The time comes from MainService.up_bc_time,
				// or from Configuration when that is empty; with no time at all nothing is
				// requested.
				if (applicaiton.getNowuser().getUid() > 0) {
					String time = MainService.up_bc_time;
					if (MeeetUtil.isEmpty(time)) {
						time = Configuration.getUpdateblogCountTime();
					}
					if (!MeeetUtil.isEmpty(time)) {
						HashMap<String, Object> map = meeeData
								.getBlogUpdateCount(time, applicaiton
										.getNowuser().getUid());
						boolean ok = (Boolean) map.get("ok");
						if (ok) {
							MainService.updateBlogCount = (ArrayList<HashMap<String, Object>>) map.get("res");
							for (HashMap<String, Object> temp_map : MainService.updateBlogCount) {
								// Each result row names a friend uid and a count, added to every
								// group containing that friend except groups 0, 1 and 4. A friend
								// in groups 2 and 6 with ct 3 raises both by 3.
								int fuid = (Integer) temp_map.get("fuid");
								for (FriendGroupEntity group : MainService.g_groupFriend) {
									if (group != null
											&& !MeeetUtil
													.isEmpty(group.getFri())
											&& group.getGid() != 0
											&& group.getGid() != 4
											&& group.getGid() != 1) {
										for (FriendEntity fri : group.getFri()) {
											if (fuid == fri.getUid()) {
												int ct = (Integer) temp_map
														.get("ct");
												group.setNo_read_count(group
														.getNo_read_count()
														+ ct);
											}
										}
									}
								}
							}

							// 记录本次获取时间
							Date date = new Date();
							// The check time is stored as yyyyMMddHHmmss in both places, then the
							// left panel is redrawn on the UI thread.
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyyMMddHHmmss");
							String temp_time = df.format(date);
							/* 更新MainService时间 */
							MainService.up_bc_time = temp_time;
							/* 更新日志时间 */
							Configuration.setUpdateBlogCountTime(temp_time);
							Message msg = new Message();
							msg.what = REFRESH_BLOG_UPDATE_COUNT;
							morehandler.sendMessage(msg);
						}
					}
				}

			}
		}.start();

	}

	/**
	 * 设置listView的提示
	 */
	public void setListShowHint() {
		// Sets the adapter's hint flags for the selected group. Above group 1, no_reg stays true
		// unless some friend is registered and no_friend stays true unless the group has friends;
		// a group not found keeps both true. Groups 0 and 1 clear both.
		boolean no_friend = false;
		boolean no_reg = false;
		cellAdapter.setCurGroupID(selectedGroupID);
		if (selectedGroupID > 1) {
			no_reg = true;
			no_friend = true;
			// 设置好友显示list
			FriendGroupEntity onegroup = null;
			for (FriendGroupEntity group : MainService.g_groupFriend) {
				if (group.getGid() == selectedGroupID) {
					onegroup = group;
					break;
				}
			}
			if (onegroup != null) {
				if (onegroup.getFri() != null) {
					for (FriendEntity fri : onegroup.getFri()) {
						if (fri.getIsreg() > 0) {
							no_reg = false;
							break;
						}
					}
					if (onegroup.getFri().size() > 0) {
						no_friend = false;
					}
				}
			}
		} else {
			no_reg = false;
			no_friend = false;
		}
		cellAdapter.setNo_reg(no_reg ? 1 : 0);
		cellAdapter.setNo_friend(no_friend ? 1 : 0);
		// Logged out hides both bars and the start view. Logged in, group 0 shows the tab bar;
		// other groups show the friend bar filled from the newest posts and its guide images.
		if (MeeetUtil.isEmpty(applicaiton.getNowuser())
				|| applicaiton.getNowuser().getUid() <= 0){
			main_tabbar.setVisibility(View.GONE);
			main_friend_bar.setVisibility(View.GONE);
			cellAdapter.setStartView(null);
		}else{
			if(selectedGroupID == 0){
				main_tabbar.setVisibility(View.VISIBLE);
				main_friend_bar.setVisibility(View.GONE);
			}
			else{
				//设置接口类型
				setFriendBar(new_cell_data);
				getInterfaceGuide();
			}
				
		}
		
		//显示提示圈子
		if(MainService.g_groupFriend.size() <= 5 && no_reg == false && new_cell_data != null 
				&& new_cell_data.size() > 0 && selectedGroupID == 2){
			// The circle tip shows only in group 2 with at most 5 groups, no_reg false and posts
			// on screen, and only until dismissed.
			if(!isshowTip)
				tip_img.setVisibility(View.VISIBLE);
			else
				tip_img.setVisibility(View.GONE);
		}else{
			tip_img.setVisibility(View.GONE);
		}
	}

	/* 比较 */
	@Override
	public int compare(Object lhs, Object rhs) {
		// Orders the friend bar's count maps by "count", highest first: counts 3, 1, 5 sort as 5,
		// 3, 1, and equal counts compare as 0.
		Map<String, Object> lhsMap = (Map<String, Object>) lhs;
		Map<String, Object> rhsMap = (Map<String, Object>) rhs;
		final int lhsCount = (Integer) lhsMap.get("count");
		final int rhsCount = (Integer) rhsMap.get("count");
		return (lhsCount > rhsCount ? -1 : (lhsCount < rhsCount ? 1 : 0));
	}

	/**
	 * 读取好友信息
	 */
	public void readGroupFriendData(boolean withbglogin) {
		// Queues a background login with the phone and the stored password, or a plain group read,
		// as tasks for MainService.
		if (withbglogin) {
			HashMap<String, String> parm = new HashMap<String, String>();
			parm
					.put("pho", String.valueOf(applicaiton.getNowuser()
							.getPho()));
			parm.put("pwd", MainService.nowpw);
			Task bglogin_gf = new Task(9, parm);
			MainService.newTask(bglogin_gf);
		} else {
			Task readGFTask = new Task(6, null);
			MainService.newTask(readGFTask);
		}
	}

	private ArrayList<RelativeLayout> friend_ico = new ArrayList<RelativeLayout>();

	/**
	 * 设置friend_bar
	 * 
	 * @param blogs
	 *            当前显示的博文
	 */
	private void setFriendBar(ArrayList<BlogInfoEntity> blogs) {
		// 1、计算博文单下面的显示的数据
		List<HashMap<String, Object>> templists = new ArrayList<HashMap<String, Object>>();
		// Step 1 counts posts per author, skipping the user's own: posts by uids 5, 9, 5 give
		// counts 5:2 and 9:1.
		for (BlogInfoEntity temp : blogs) {
			// 用户自己的不读取
			if (temp.getUid() == applicaiton.getNowuser().getUid()) {
				continue;
			}
			int i = 0;
			for (i = 0; i < templists.size(); i++) {
				HashMap<String, Object> map = templists.get(i);
				if (temp.getUid() == (Integer) map.get("id")) {
					map.put("count", (Integer) map.get("count") + 1);
					break;
				}
			}
			if (i != templists.size()) {
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", temp.getUid());
			map.put("count", 1);
			templists.add(map);
		}
		// 2、按博文数排序
		Collections.sort(templists, this);
		// 3、查找当前圈子
		FriendGroupEntity tempGroup = null;

		// The selected group is copied into a new entity with its own friend list, used only for
		// matching below.
		for (FriendGroupEntity group : MainService.g_groupFriend) {
			if (group.getGid() == selectedGroupID && !MeeetUtil.isEmpty(group.getFri())) {
				tempGroup = new FriendGroupEntity();
				tempGroup.setGid(group.getGid());
				List<FriendEntity> fris = new ArrayList<FriendEntity>();
				if (group.getFri() != null) {
					fris.addAll(group.getFri());
				}
				tempGroup.setFri(fris);
				tempGroup.setGna(group.getGna());
				tempGroup.setNo_read_count(group.getNo_read_count());
				break;
			}
		}
		// Each author map gets the matching FriendEntity under "fri"; authors outside the group
		// get none.
		if (tempGroup != null && !MeeetUtil.isEmpty(tempGroup.getFri())) {

			for (int i = 0; i < templists.size(); i++) {
				HashMap<String, Object> temp = templists.get(i);
				for (FriendEntity fri : tempGroup.getFri()) {
					int uid = (Integer) temp.get("id");
					if (uid == fri.getUid()) {
						temp.put("fri", fri);
						break;
					}
				}
			}
			// With fewer than 5 authors, registered friends with both icon and name, not already
			// listed, are added with count 0 until there are 5.
			if (templists.size() < 5) {
				List<FriendEntity> fris = tempGroup.getFri();
				if (!MeeetUtil.isEmpty(fris)) {
					for (FriendEntity fri : fris) {
						// 没有头像和没有名字的列表
						if (MeeetUtil.isEmpty(fri.getIco())
								|| MeeetUtil.isEmpty(fri.getFna())
								|| fri.getIsreg() != 1) {
							continue;
						}
						int j = 0;
						for (j = 0; j < templists.size(); j++) {
							HashMap<String, Object> temp = templists.get(j);
							int uid = (Integer) temp.get("id");
							if (uid == fri.getUid()) {
								break;
							}
						}
						if (j != templists.size()) {
							// 有重复
							continue;
						}
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", fri.getUid());
						map.put("count", 0);
						map.put("fri", fri);
						templists.add(map);
						if (templists.size() >= 5) {
							break;
						}
					}
				}
			}
		}

		// Fills at most as many slots as exist; leftover slots are hidden.
		int size = 0;
		if (templists.size() > friend_ico.size()) {
			size = friend_ico.size();
		} else {
			size = templists.size();
		}
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> temp = templists.get(i);
			RelativeLayout relative = friend_ico.get(i);
			relative.setVisibility(View.VISIBLE);
			ImageView image = (ImageView) relative
					.findViewById(R.id.user_ico);
			TextView name = (TextView) relative
					.findViewById(R.id.user_name);
			FriendEntity fri = (FriendEntity) temp.get("fri");
			// An author who is no friend in this group has nothing to show or open.
			if (fri == null) {
				relative.setVisibility(View.GONE);
				continue;
			}
			name.setText(fri.getFna());
			String ico = fri.getIco();
			ico = MeeetUtil.getUrlStrImgType(ico, "s");
			MeeetApplication.anseylodar.showportAnsy(image, ico);
			relative.setTag(fri);
		}
		for (; size < friend_ico.size(); size++) {
			friend_ico.get(size).setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.w("mt activity save", "mt activity save");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After a restore with no group data, Task 15 is queued with MainService.
		if (MainService.g_groupFriend == null
				|| MainService.g_groupFriend.size() == 0) {
			Task synTask = new Task(15, null);
			MainService.newTask(synTask);
		}
		
	}
	
	

	/**
	 * 设置好友栏的提示状态
	 */
	public void getInterfaceGuide() {
		// Chooses the friend bar's hint images from the adapter's group and its no_blog, no_reg,
		// no_circle and no_friend flags; without an ad the bar gets 10 px bottom padding.
		main_friend_bar.setVisibility(View.VISIBLE);
		main_tabbar.setVisibility(View.GONE);
		if(cellAdapter.isShowAd()){
			main_friend_bar.setPadding(0, 0, 0, 0);
		}else{
			main_friend_bar.setPadding(0, 0, 0, 10);
		}
		LinearLayout ico_layout = (LinearLayout) main_friend_bar.findViewById(R.id.friend_ico_layout);
		ImageView friend_txt_hint = (ImageView) main_friend_bar.findViewById(R.id.friend_txt_hint);
		RelativeLayout layout = (RelativeLayout) main_friend_bar.findViewById(R.id.main_bar_layout);
		ImageView register_succ = (ImageView) main_friend_bar.findViewById(R.id.register_succ);
		
		switch (cellAdapter.getCurGroupID()) {
		case 0:case 1:
			break;
		case 2:
			//刚注册成功
			if(cellAdapter.getNo_blog() > 0 && cellAdapter.getNo_reg() > 0 && cellAdapter.getNo_circle() > 0){
				// Group 2 takes the first matching case in order; all three of no_blog, no_reg and
				// no_circle above 0 shows register_succ with nofriend_noblog1.
				register_succ.setVisibility(View.VISIBLE);
				ico_layout.setVisibility(View.GONE);
				friend_txt_hint.setVisibility(View.VISIBLE);
				friend_txt_hint.setImageResource(R.drawable.nofriend_noblog1);
			}else if(cellAdapter.getNo_reg() == 0 && cellAdapter.getNo_blog() > 0 && cellAdapter.getNo_circle() > 0){
				register_succ.setVisibility(View.GONE);
				ico_layout.setVisibility(View.VISIBLE);
				friend_txt_hint.setVisibility(View.GONE);
			}else if(cellAdapter.getNo_reg() > 0 && cellAdapter.getNo_blog() > 0 && cellAdapter.getNo_circle() == 0){
				register_succ.setVisibility(View.VISIBLE);
				register_succ.setImageResource(R.drawable.nofriend_circle);
				ico_layout.setVisibility(View.GONE);
				friend_txt_hint.setVisibility(View.VISIBLE);
				friend_txt_hint.setImageResource(R.drawable.nofriend_circle);
			}else if(cellAdapter.getNo_reg() > 0){
				register_succ.setVisibility(View.GONE);
				ico_layout.setVisibility(View.GONE);
				friend_txt_hint.setVisibility(View.VISIBLE);
				friend_txt_hint.setImageResource(R.drawable.phone_no_reg_tag);
			}else if(cellAdapter.getNo_blog() > 0 ){
				register_succ.setVisibility(View.GONE);
				ico_layout.setVisibility(View.VISIBLE);
				friend_txt_hint.setVisibility(View.VISIBLE);
			}
			else{
				register_succ.setVisibility(View.GONE);
				ico_layout.setVisibility(View.VISIBLE);
				friend_txt_hint.setVisibility(View.GONE);
			}
			break;
		// Groups 3 and 4 show their tag image when no_friend is set, else the avatars.
		case 3:
			if(cellAdapter.getNo_friend() > 0){
				ico_layout.setVisibility(View.GONE);
				register_succ.setVisibility(View.GONE);
				friend_txt_hint.setVisibility(View.VISIBLE);
				friend_txt_hint.setImageResource(R.drawable.net_tag);
			}else{
				register_succ.setVisibility(View.GONE);
				ico_layout.setVisibility(View.VISIBLE);
				friend_txt_hint.setVisibility(View.GONE);
			}
			break;
		case 4:
			if(cellAdapter.getNo_friend() > 0){
				ico_layout.setVisibility(View.GONE);
				register_succ.setVisibility(View.GONE);
				friend_txt_hint.setVisibility(View.VISIBLE);
				friend_txt_hint.setImageResource(R.drawable.stranger_tag);
			}else{
				register_succ.setVisibility(View.GONE);
				ico_layout.setVisibility(View.VISIBLE);
				friend_txt_hint.setVisibility(View.GONE);
			}
			break;
		// Groups above 4 choose between the no-posts images, the custom circle tag and the
		// no-registered tag, falling back to the avatars.
		default:
			//圈子里没有博文
			if(cellAdapter.getNo_blog() > 0 && cellAdapter.getNo_friend() == 0 && cellAdapter.getNo_reg() > 0){
				register_succ.setVisibility(View.VISIBLE);
				register_succ.setImageResource(R.drawable.circle_noblog2);
				ico_layout.setVisibility(View.GONE);
				friend_txt_hint.setVisibility(View.VISIBLE);
				friend_txt_hint.setImageResource(R.drawable.nofriend_circle);
			}else if(cellAdapter.getNo_blog() == 0 && cellAdapter.getNo_friend() == 0 && cellAdapter.getNo_reg() > 0){
				register_succ.setVisibility(View.VISIBLE);
				register_succ.setImageResource(R.drawable.circle_noblog2);
				ico_layout.setVisibility(View.GONE);
			}else if(cellAdapter.getNo_friend() > 0){
				register_succ.setVisibility(View.GONE);
				ico_layout.setVisibility(View.GONE);
				friend_txt_hint.setVisibility(View.VISIBLE);
				friend_txt_hint.setImageResource(R.drawable.custom_circle_tag);
			}else if(cellAdapter.getNo_reg() > 0){
				register_succ.setVisibility(View.GONE);
				ico_layout.setVisibility(View.GONE);
				friend_txt_hint.setVisibility(View.VISIBLE);
				friend_txt_hint.setImageResource(R.drawable.ccircle_no_reg_tag);
			}else{
				register_succ.setVisibility(View.GONE);
				ico_layout.setVisibility(View.VISIBLE);
				friend_txt_hint.setVisibility(View.GONE);
			}
			break;
		}
	}
	/**
	 * 初始化获取推荐评论数据
	 */
	public void getDefaultComments() {
		new Thread() {
			@Override
			public void run() {
				// Loads suggested comments for the user on a worker thread and stores "res" in the
				// application when "ok" is true.
				HashMap<String, Object> map = meeeData
						.getDefaultComment(applicaiton.getNowuser().getUid());
				Object obj = map.get("ok");
				if (obj != null) {
					boolean ok = (Boolean) obj;
					if (ok) {
						applicaiton.setDefaultComments((HashMap) map
								.get("res"));
					}
				}
			}
		}.start();
	}
	
	private LocationManager locationManager;
	private LocationListener mtlocationListener ;
	
	public void initLocation(){
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The listener keeps only the first fix: every callback, including provider and status
		// changes, unregisters it.
		mtlocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					MeeetApplication.g_latitude = location.getLatitude();
					MeeetApplication.g_longitude = location.getLongitude();
				}
				locationManager.removeUpdates(mtlocationListener);
			}
			@Override
			public void onProviderDisabled(String provider) {
				locationManager.removeUpdates(mtlocationListener);
			}
			@Override
			public void onProviderEnabled(String provider) {
				locationManager.removeUpdates(mtlocationListener);
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				locationManager.removeUpdates(mtlocationListener);
			}
		};
	}
	
	
	
	
	//更新位置经纬度
	public void updateLocation(){
		if(locationManager == null){
			initLocation();
		}
		// Requests updates from the network provider if enabled, else GPS, every 1000 ms with no
		// minimum distance; if neither is enabled, the last known GPS fix and then the network fix
		// are used.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {  
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mtlocationListener); 
		} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {  
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mtlocationListener); 
		} else{
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(location == null){
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  
			}
			if (location != null) { 
				MeeetApplication.g_latitude = location.getLatitude();
				MeeetApplication.g_longitude = location.getLongitude();
			}
		}
		// Callbacks are delivered later on the UI thread's looper, so a fix requested above cannot
		// have arrived by this check; whenever no coordinates were known beforehand, the
		// cell-based lookup also runs.
		if(MeeetApplication.g_latitude == 0 && MeeetApplication.g_longitude == 0){
			new GetJuHeLocation().execute();
		}
	}

	/**
	 * 获取当前圈子的博文
	 * 
	 */
	private class GetGroupDataTask extends
			AsyncTask<Void, Void, HashMap<String, Object>> {
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			// Fetches the page after the last loaded newest post for the selected group; the map
			// stays empty on a MeeetException.
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				String lasttime = "";
				if (new_cell_data.size() > 0) {
					lasttime = new_cell_data.get(new_cell_data.size() - 1)
							.getTim();
				}
				List<BlogInfoEntity> blogs = meeeData.getBlogInfoList(eachp, 1,
						1, applicaiton.getNowuser().getUid(), selectedGroupID, lasttime);
				map.put("blogs", blogs);
			} catch (MeeetException e) {
				e.printStackTrace();
			}
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			Object obj = result.get("blogs");
			if (obj != null) {
				List<BlogInfoEntity> blogs = (List<BlogInfoEntity>) obj;
				// Results replace the newest list and cache only while that tab is active,
				// building the adapter if none exists, otherwise applying the footer rule and
				// scrolling to just below the header.
				if (blog_status == BlogStatus.NEWBLOG) {
					new_cell_data.clear();
					new_cell_data.addAll(blogs);
					savegroupdatatoCache(new_cell_data, selectedGroupID);
					if (cellAdapter == null) {
						cellAdapter = new TableCellAdapter(MtActivity.this,
								new_cell_data);

						if (cellAdapter.getNo_blog() > 0) {
							if (haveFootView) {
								browserList.removeFooterView(loadMoreView);
								haveFootView = false;
							}
						} else {
							if (!haveFootView) {
								browserList.addFooterView(loadMoreView);
								haveFootView = true;
							}
						}
						cellAdapter.setShowOpenCircle(true);
						setListShowHint();
						browserList.setAdapter(cellAdapter);
					} else {
						cellAdapter.setCell_data(new_cell_data);
						if (cellAdapter.getNo_blog() > 0) {
							if (haveFootView) {
								

									browserList
											.removeFooterView(loadMoreView);
									haveFootView = false;

							}
						} else {
							if (!haveFootView) {

									browserList.addFooterView(loadMoreView);
									haveFootView = true;

							}
						}
						browserList.setAdapter(cellAdapter);

						setListShowHint();
						cellAdapter.setShowDistance(false);
						cellAdapter.notifyDataSetChanged();
						browserList.onRefreshComplete();
						if (browserList != null) {
							browserList.setSelectionAfterHeaderView();
						}
					}
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 通过聚合数据获取用户当前地理位置
	 */
	private class GetJuHeLocation extends AsyncTask<Void, Void, HashMap<String, String>> {
		@Override
		protected HashMap<String, String> doInBackground(Void... params) {
			// Reads the serving cell through TelephonyManager. GPRS, EDGE and HSDPA read GSM lac
			// and cid; CDMA, 1xRTT and EVDO 0/A read the system, network and base station IDs,
			// with lac set to the network ID. Other network types send zeros.
			TelephonyManager tm = (TelephonyManager) MtActivity.this.getSystemService(TELEPHONY_SERVICE);
			int type = tm.getNetworkType();
			int cid = 0, lac = 0, sid = 0, nid = 0;
			if (type != TelephonyManager.NETWORK_TYPE_CDMA
					&& type != TelephonyManager.NETWORK_TYPE_1xRTT
					&& type != TelephonyManager.NETWORK_TYPE_EVDO_0
					&& type != TelephonyManager.NETWORK_TYPE_EVDO_A) { // 判断是不是cdma
				if (type == TelephonyManager.NETWORK_TYPE_GPRS // 中国移动，中国联通
						|| type == TelephonyManager.NETWORK_TYPE_EDGE
						|| type == TelephonyManager.NETWORK_TYPE_HSDPA) {
					try {
						GsmCellLocation gsm = (GsmCellLocation) tm
								.getCellLocation();
						if (gsm != null) {
							lac = gsm.getLac();
							cid = gsm.getCid();
						}
					} catch (Exception e) {
						Log.w("gsm location", e.toString());
					}
				}
			} else {// 中国电信
				try {
					CdmaCellLocation cdma = (CdmaCellLocation) tm
							.getCellLocation();
					if (cdma != null) {
						sid = cdma.getSystemId();
						nid = cdma.getNetworkId();
						lac = cdma.getNetworkId();
						cid = cdma.getBaseStationId();
					}
				} catch (Exception e) {
					Log.w("cdmaCell location", e.toString());
				}
			}
			return meeeData
					.getJuHeLocationData(cid, lac, sid, nid);
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			// The server answer is used only if no coordinates arrived meanwhile, so a platform
			// fix received first takes priority.
			if (MeeetApplication.g_latitude == 0 && MeeetApplication.g_longitude == 0) {
				if (result != null && result instanceof HashMap) {
					String latistr = result.get("lati");
					String longistr = result.get("longi");
					if (latistr != null && longistr != null) {
						MeeetApplication.g_latitude = Double.valueOf(latistr);
						MeeetApplication.g_longitude = Double.valueOf(longistr);
					}
				}
			}
			super.onPostExecute(result);
		}
	}
	
	private void showNoGPSView(){
		// 创建dialog
		final Dialog dialog = new Dialog(MtActivity.this );

		//设置布局
		View dialogView = View.inflate(this,R.layout.new_dialog, null);
		
		// One-button dialog saying location could not be found; the button spans the width and
		// only closes the dialog.
		final TextView rightView = (TextView) dialogView.findViewById(R.id.textSub);
		rightView.setText("好");
		ViewGroup.LayoutParams tmplayout = rightView.getLayoutParams();
		tmplayout.width = ViewGroup.LayoutParams.FILL_PARENT;
		rightView.setLayoutParams(tmplayout);
		TextView titleTView = (TextView) dialogView.findViewById(R.id.textTitle);
		titleTView.setText("提示 ");
		TextView cancelView = (TextView) dialogView.findViewById(R.id.textCancel);
		cancelView.setVisibility(View.GONE);
		ImageView block_white = (ImageView) dialogView.findViewById(R.id.dialog_block_white);
		block_white.setVisibility(View.GONE);
		View editView = dialogView.findViewById(R.id.edtCreate);
		editView.setVisibility(View.GONE);
		TextView hintView = (TextView) dialogView.findViewById(R.id.hint_txt);
		hintView.setVisibility(View.VISIBLE);
		String txt = "无法获取您的地理位置，请在设置中打开定位服务后重试。";
		hintView.setText(txt);
		
		MainService.setViewSelEffect(this, rightView, 0);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);
		dialog.show();
		
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
	
	/** 删除过期的文件 */
	private void delOutdatedFiles() {
		// Deletes files last modified more than one day (86,400,000 ms) ago from the image,
		// portrait and voice cache folders: a file modified 25 hours ago goes, one modified 23
		// hours ago stays.
		File images_path = new File(FileUtils.getImagesPath());
		if(images_path.exists() && images_path.isDirectory()){
			final long dayMillis = 24*60*60*1000;
			File[] childFile = images_path.listFiles();
			for(File file : childFile){
				long lastModify = file.lastModified();
				if(System.currentTimeMillis() - lastModify > dayMillis){
					file.delete();
				}
			}
			
			
		}
		
		File portrait_path = new File(FileUtils.getPortraitPath());
		if(portrait_path.exists() && portrait_path.isDirectory()){
			final long dayMillis = 24*60*60*1000;
			File[] childFile = portrait_path.listFiles();
			for(File file : childFile){
				long lastModify = file.lastModified();
				if(System.currentTimeMillis() - lastModify > dayMillis){
					file.delete();
				}
			}
			
			
		}
		
		File voice_path = new File(FileUtils.getVoicePath());
		if(voice_path.exists() && voice_path.isDirectory()){
			final long dayMillis = 24*60*60*1000;
			File[] childFile = voice_path.listFiles();
			for(File file : childFile){
				long lastModify = file.lastModified();
				if(System.currentTimeMillis() - lastModify > dayMillis){
					file.delete();
				}
			}
		}
	}
}
