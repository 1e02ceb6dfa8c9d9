/*
 * Shows the signed-in user's profile screen: a header with icon, name, status and counters, above
 * a paged list of that user's blog posts fetched in the background. onCreate builds the list with
 * a header and a "load more" footer, then posts the first loadmore. Each loadmore sets
 * loading_more, shows the spinner and runs getmeBlogDataTask, which appends a page of eachp posts
 * to blog_cell_data and advances nowpage, then hands the list to the adapter on the main thread
 * and clears the flag. Other screens call refresh to report a deleted post, a profile change or an
 * unread count, and an opened message is marked read on its own thread.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.NewMessageEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class MeDetailActivity extends BaseActivity implements IMeeetActivity,
		AbsListView.OnScrollListener {
	/**
	 * Flag codes read from param[0] in refresh; DEL_BLOG_REFRESH and REFRESH_NEW_MSG also carry a
	 * value in param[1].
	 */
	public static final int DEL_BLOG_REFRESH = 7;
	public static final int MESETTING_MODIFY = 8;
	public static final int REFRESH_NEW_MSG = 9;

	private View listhead = null;
	private ListView meBlogList = null;
	private TableCellAdapter cellAdapter = null;
	private ImageView meIcon;
	private TextView meName;
	private TextView meStatus;
	private TextView msgcnt;

	private ProgressDialog pdDialog;
	/**
	 * eachp is the page size sent to the server; nowpage is the next page to request, starting at
	 * 1 and advancing only after a page has been appended.
	 */
	private int eachp = 20, nowpage = 1;

	private MeeetDataIF meeetData = null;
	/**
	 * Holds every page fetched so far; it is appended to in doInBackground off the main thread and
	 * handed to the adapter in onPostExecute on it.
	 */
	private ArrayList<BlogInfoEntity> blog_cell_data = new ArrayList<BlogInfoEntity>();

	private View loadMoreView;
	private int visibleItemCount;
	/**
	 * Guards against overlapping fetches: loadmore sets it and onPostExecute clears it.
	 */
	private boolean loading_more = false;
	// 最后一个可见项的索引，用于判断滚动到底部时是否加载更多
	private int visibleLastIndex = 0;

	/**
	 * Any exception during setup is logged by the catch at the end and swallowed, so views wired
	 * after the failing step stay unset.
	 */
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		try {

			middle_View = View.inflate(this, R.layout.me_detail, null);
			leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			pdDialog = new ProgressDialog(this);
			listhead = View.inflate(this, R.layout.new_detail_head, null);
			meBlogList = (ListView) findViewById(R.id.medetail_list);
			meBlogList.setSelector(R.color.transparent);// 去掉整个列表的蓝条
			// The header is added before setAdapter, which ListView requires on platform versions
			// before API 19.
			meBlogList.addHeaderView(listhead);
			// The empty listener makes the header clickable so it takes its own taps instead of
			// passing them to blogItemClickListener, where position 0 would be the header rather
			// than a post.
			listhead.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});

			meIcon = (ImageView) listhead.findViewById(R.id.detail_userico);
			meName = (TextView) listhead.findViewById(R.id.detail_username);
			meStatus = (TextView) listhead.findViewById(R.id.detail_userstate);
			LinearLayout buttonsLayout = (LinearLayout) listhead.findViewById(R.id.layout2);
			// 修改ico大小
			if (this.screenHeight == 1280 && this.screenWidth == 720) {
				meIcon.getLayoutParams().height = 324;
				meIcon.getLayoutParams().width = 324;
				buttonsLayout.getLayoutParams().width = 324;
			}
			init();

			initBtn();

			cellAdapter = new TableCellAdapter(MeDetailActivity.this,
					blog_cell_data);
			cellAdapter.showicon = false;
			cellAdapter.showCircle = true;
			cellAdapter.setShowUserBlog(true);
			meBlogList.setAdapter(cellAdapter);

			loadMoreView = View.inflate(this, R.layout.more_layout, null);
			loadMoreView.setOnClickListener(loadMoreOnClickListener);
			// The footer is added as not selectable, so it never reaches blogItemClickListener;
			// taps on it go to loadMoreOnClickListener instead.
			meBlogList.addFooterView(loadMoreView, null, false);

			meBlogList.setOnItemClickListener(blogItemClickListener);

			meBlogList.setOnScrollListener(this);

			meeetData = new MeeetDataIF();
			// Posting defers the first fetch until onCreate has returned and the list is in place
			// on the main thread.
			meBlogList.post(new Runnable() {

				@Override
				public void run() {
					loadmore();
				}
			});

			// 设置系统消息为已读
			final NewMessageEntity newMsg = (NewMessageEntity) getIntent()
					.getSerializableExtra("msg");
			// Only messages with getRead() below 1 are marked; the network call runs on a new
			// thread and a failure is only logged.
			if (newMsg != null && newMsg.getRead() < 1) {
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							meeetData.setNewMessageRead(String.valueOf(newMsg
									.getMid()));
						} catch (MeeetException e) {
							Log.e("BlogDetai set NewMsg to Read", e.getMessage());
						}
					}
				};
				t.start();
			}

		} catch (final Exception e) {
			Log.w("ERROR", e.toString());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Repeats the mark-as-read step from onCreate for intents delivered to an already running
		// instance.
		final NewMessageEntity newMsg = (NewMessageEntity) intent
				.getSerializableExtra("msg");
		if (newMsg != null && newMsg.getRead() < 1) {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						meeetData.setNewMessageRead(String.valueOf(newMsg
								.getMid()));
					} catch (MeeetException e) {
						Log.e("BlogDetai set NewMsg to Read", e.getMessage());
					}
				}
			};
			t.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		//用戶路線
		applicaiton.setUserFlow(applicaiton.getPerson_center());
		applicaiton.uploadUserFlowToService();
	}


	/**
	 * 窗口控件初始化
	 */
	public void init() {
	}

	protected void onPause() {
		super.onPause();
		// Stops any audio the adapter is playing when the screen leaves the foreground.
		cellAdapter.releaseVoice();
	}

	@Override
	protected void onStart() {
		// Runs each time the screen becomes visible, so the icon, name and counters reflect
		// changes made on other screens.
		super.onStart();
		initIcon();
		TextView mygroupcnt = (TextView) listhead
				.findViewById(R.id.num_me_cycle);
		// The circle count shown is the group list size minus 5, floored at 0: 12 groups show 7, 3
		// groups show 0.
		int gcnt = MainService.g_groupFriend.size() - 5;
		if (gcnt < 0) {
			gcnt = 0;
		}
		// 增加我的圈子计数
		mygroupcnt.setText(String.valueOf(gcnt));

		TextView storecnt = (TextView) listhead.findViewById(R.id.num_me_store);
		// 增加订阅的计数
		int scnt = MainService.g_store_cnt;
		if (scnt < 0) {
			scnt = 0;
		}
		storecnt.setText(String.valueOf(scnt));

		msgcnt = (TextView) listhead.findViewById(R.id.num_new_msg);
		int mcnt = MainService.g_newmsg_cnt;
		if (mcnt < 0) {
			mcnt = 0;
		}
		msgcnt.setText(String.valueOf(mcnt));
	}

	/**
	 * For example, refresh(REFRESH_NEW_MSG, 4) sets the message counter to "4", while a null count
	 * leaves it unchanged; every call is also forwarded to super.refresh.
	 */
	public void refresh(Object... param) {
		int flag = (Integer) param[0];
		switch (flag) {
		case DEL_BLOG_REFRESH:
			BlogInfoEntity blog = (BlogInfoEntity) param[1];
			refreshDelBlog(blog);
			break;

		case MESETTING_MODIFY:
			this.initIcon();
			break;

		case REFRESH_NEW_MSG:
			Object msgCount = param[1];
			if (msgCount != null) {
				this.msgcnt.setText(String.valueOf(msgCount));
			}
			break;

		default:
			break;
		}
		super.refresh(param);
	}

	public void run() {
	}

	// 删除博文后，刷新数据
	private void refreshDelBlog(BlogInfoEntity blog) {
		ArrayList<BlogInfoEntity> blogs = this.cellAdapter.getCell_data();

		if (blog != null) {
			for (int i = 0; i < blogs.size(); i++) {
				BlogInfoEntity temp = blogs.get(i);
				if (blog.getBid() == temp.getBid()) {
					blogs.remove(i);
					// The adapter holds a copy, so the page list drops it too and a later page keeps it out.
					blog_cell_data.remove(temp);
					break;
				}
			}

			this.cellAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 显示头像
	 */
	private void initIcon() {
		// Each call replaces the tap handler, which opens the user's icon full-screen in a dialog
		// that closes on a tap on the image or its background.
		meIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				applicaiton.setUserFlow(applicaiton.getPerson_ico_large());
				// 放大图片
				final Dialog dialog = new Dialog(MeDetailActivity.this,
						android.R.style.Theme_NoTitleBar);
				RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater
						.from(MeDetailActivity.this).inflate(
								R.layout.large_ico, null);
				final ImageView large_ico = (ImageView) relativeLayout
						.findViewById(R.id.large_ico);
				final View.OnClickListener oListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};
				large_ico.setOnClickListener(oListener);

				// 点击背景同样关闭对话框
				RelativeLayout large_ico_layout = (RelativeLayout) relativeLayout
						.findViewById(R.id.large_ico_relative);
				large_ico_layout.setOnClickListener(oListener);

				MeeetApplication.anseylodar.showimgAnsy(large_ico,
						applicaiton.getNowuser().getIco(),
						2);

				dialog.setContentView(relativeLayout);

				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(getResources().getColor(
								R.color.solid_black)));
				dialog.show();

			}
		});

		try {

			// Name and status are filled only when the current user's uid is positive.
			if (meName != null && applicaiton.getNowuser().getUid() > 0) {
				meName.setText(applicaiton.getNowuser().getNam());
				// 用户名加粗
				TextUtil.setBold(meName);
			}

			if (meStatus != null && applicaiton.getNowuser().getUid() > 0) {
				meStatus.setText(applicaiton.getNowuser().getSta());
			}
			meIcon.setVisibility(View.VISIBLE);
			final String ico = applicaiton.getNowuser().getIco();
			// An empty icon path leaves whatever image the view already shows.
			if (!MeeetUtil.isEmpty(ico)) {
				MeeetApplication.anseylodar.showportAnsy(meIcon, ico);
			}
		} catch (Exception ex) {
			Log.w("medetail initIcon", ex.toString());
			ex.printStackTrace();
		}

	}

	private void loadmore() {
		// While a fetch is in flight this does nothing, so the footer tap, the scroll trigger and
		// the initial post cannot start parallel tasks.
		if (!loading_more) {
			loading_more = true;
			View loadingview = loadMoreView.findViewById(R.id.llyt_loading);
			View loadmoretxt = loadMoreView.findViewById(R.id.txt_more);
			if (loadingview != null) {
				loadingview.setVisibility(View.VISIBLE);
			}
			if (loadmoretxt != null) {
				loadmoretxt.setVisibility(View.GONE);
			}
			// 提取博文数据
			new getmeBlogDataTask().execute();
		}
	}

	/**
	 * 按钮初始化
	 */
	private void initBtn() {
		// Every header entry below stops voice playback before opening its screen, so audio does
		// not keep playing behind it.
		View mybriefView = listhead.findViewById(R.id.detail_set);// 个人资料设置按钮
		View mygroupview = listhead.findViewById(R.id.medetail_mygroup);// 我的圏子按钮
		View storeview = listhead.findViewById(R.id.medetail_store);// 我的栈布局
		View msgnewview = listhead.findViewById(R.id.medetail_newmsg);// 最新消息栏布局
		LinearLayout inviteLayout = (LinearLayout) listhead
				.findViewById(R.id.invite_friend_layout);// 邀请注册布局

		TextView nickTxt = (TextView) listhead.findViewById(R.id.detail_nickname);// 隐藏昵称
		nickTxt.setVisibility(View.GONE);

		MainService.setViewSelEffect(MeDetailActivity.this, mygroupview,
				0);
		mygroupview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cellAdapter.stopVoice();
				Intent it = new Intent(MeDetailActivity.this,
						CircleInfoActivity.class);
				startActivity(it);
			}
		});

		MainService.setViewSelEffect(MeDetailActivity.this, storeview,
				0);
		storeview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cellAdapter.stopVoice();
				Intent it = new Intent(MeDetailActivity.this,
						MeStoreActivity.class);
				startActivity(it);
			}
		});

		MainService.setViewSelEffect(MeDetailActivity.this, msgnewview,
				0);
		msgnewview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cellAdapter.stopVoice();
				Intent it = new Intent(MeDetailActivity.this,
						NewMessageActivity.class);
				startActivity(it);
			}
		});

		MainService.setViewSelEffect(MeDetailActivity.this, inviteLayout,
				0);
		inviteLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cellAdapter.stopVoice();
				Intent intent = new Intent(MeDetailActivity.this,
						inviteActivity.class);
				startActivity(intent);
			}
		});

		MainService.setViewSelEffect(MeDetailActivity.this, mybriefView,
				0);
		mybriefView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cellAdapter.stopVoice();
				Intent intent = new Intent(MeDetailActivity.this,
						MesettingActivity.class);
				startActivity(intent);
			}
		});

		Button medetail_back = (Button) findViewById(R.id.medetail_back);
		medetail_back.setOnTouchListener(MainService.BackButtonOnTouchListener);
		medetail_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes this screen from MainService.allActivity before finishing, the same
				// steps as the back key in onKeyDown.
				MainService.allActivity.remove(MeDetailActivity.this);
				cellAdapter.stopVoice();
				MeDetailActivity.this.finish();
			}
		});

		// 进入所有好友列表页面
		LinearLayout medetail_fs_layout = (LinearLayout) findViewById(R.id.medetail_fs_layout);
		MainService.setViewSelEffect(MeDetailActivity.this,
				medetail_fs_layout, 0);
		medetail_fs_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cellAdapter.stopVoice();
				Intent intent = new Intent(MeDetailActivity.this,
						AllFriendActivity.class);
				startActivity(intent);
			}
		});

		//最近联系人
		LinearLayout lastContact_layout = (LinearLayout) findViewById(R.id.last_contact_txt_layout);
		MainService.setViewSelEffect(MeDetailActivity.this,
				lastContact_layout, 0);
		lastContact_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cellAdapter.stopVoice();
				Intent intent = new Intent(MeDetailActivity.this,
						LastContactActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 返回键事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here, menu is consumed with no action, and all other keys go to the
		// superclass.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainService.allActivity.remove(MeDetailActivity.this);
			cellAdapter.stopVoice();
			this.finish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Positions count the header as 0, so with n posts the footer sits at n + 1.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

		// For example, with getBco() at 10 this fires once position 11 is the last visible row;
		// with all 10 posts loaded that row is the footer, which is then removed and a toast is
		// shown.
		if (visibleLastIndex == applicaiton.getNowuser().getBco() + 1) {
			meBlogList.removeFooterView(loadMoreView);
			Toast.makeText(this, "数据全部加载完成，没有更多数据！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// If the adapter reports 20 items, lastIndex is 21 and the check waits for
		// visibleLastIndex 21, the footer's position after the header and posts 1 to 20.
		int itemsLastIndex = cellAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex + 1) {
			// A fetch starts only when scrolling has stopped with the footer as the last visible
			// row.
			loadmore();
		}
	}

	View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			loadmore();
		}
	};

	AdapterView.OnItemClickListener blogItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			cellAdapter.stopVoice();
			// parent.getAdapter() is the list's header-aware wrapper, so the position, which
			// counts the header, maps to the right post.
			BlogInfoEntity blog = (BlogInfoEntity) parent.getAdapter().getItem(
					position);

			Intent intent = new Intent(MeDetailActivity.this,
					BlogDetailActivity.class);
			intent.putExtra("blog", blog);
			startActivity(intent);
		}
	};

	private class getmeBlogDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				List<BlogInfoEntity> blogs = null;
				try {
					// The same current-user uid is passed in both uid arguments, so the list is
					// this user's own posts.
					blogs = meeetData.getUserBlogList(eachp, nowpage, applicaiton.getNowuser().getUid(), applicaiton.getNowuser().getUid());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the fetch threw, blogs is still null and addAll throws; the outer catch logs
				// it and nowpage stays unchanged, so the next loadmore requests the same page
				// again.
				blog_cell_data.addAll(blogs);
				nowpage++;
			} catch (Exception ex) {
				Log.w("getmeBlogDataTask background", ex.toString());
			}

			// The returned string is not used by onPostExecute.
			return "";
		}

		protected void onPostExecute(String result) {
			if (loading_more) {
				// The flag is cleared after failed fetches too, so the footer shows its text again
				// and a later tap or scroll can retry.
				loading_more = false;
			}
			View loadingview = loadMoreView.findViewById(R.id.llyt_loading);
			View loadmoretxt = loadMoreView.findViewById(R.id.txt_more);
			if (loadingview != null) {
				loadingview.setVisibility(View.GONE);
			}
			if (loadmoretxt != null) {
				loadmoretxt.setVisibility(View.VISIBLE);
			}
			// The adapter copies the list here, on the main thread, where the list is told.
			cellAdapter.setCell_data(blog_cell_data);
			cellAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
}
