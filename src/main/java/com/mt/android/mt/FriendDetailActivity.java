/*
 * Shows one user's profile header above a paged list of that user's blogs, with a side panel of
 * circles (groups with gid 5 or more) for adding the user as a friend or changing their circles.
 * onCreate and onNewIntent take the user from the "friendinfo" extra, or from a message's content.
 * getUserDetail fills missing fields from MainService.g_groupFriend or from the server, initData
 * lays out the header, and loadMore fetches blog pages through an AsyncTask. Friend add, reset and
 * cancel calls run on plain threads and post their result to hander, which updates the views on
 * the main thread. g_select_map is shared by the panel rows, the send button, the circle label and
 * the gids string sent to the server.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.NewMessageEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.logic.Task;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnScrollListener so that scrolling the footer into view loads the next blog page.
 */
public class FriendDetailActivity extends BaseActivity implements
		IMeeetActivity, AbsListView.OnScrollListener {
	private View listhead = null;
	private ListView friendBlogList = null;

	private TableCellAdapter cellAdapter = null;
	/**
	 * Page size passed to getUserBlogList for every page request.
	 */
	private int eachp = 20;
	/**
	 * One-based page to fetch next. The background task raises it after each successful fetch, and
	 * it is reset to 1 together with clearing blog_cell_data.
	 */
	private int nowpage = 1;
	private MeeetDataIF meeetData = null;
	/**
	 * Accumulates every fetched page in order. The background task appends to it and the adapter
	 * is handed it in onPostExecute.
	 */
	private ArrayList<BlogInfoEntity> blog_cell_data = new ArrayList<BlogInfoEntity>();
	/**
	 * Set by loadMore and cleared in onPostExecute, so only one page request runs at a time and
	 * taps or scrolls during a load are ignored.
	 */
	private boolean loading_more = false;
	private View loadMoreView;

	/**
	 * The user being shown. It is replaced by a message's uid and name, and again by the server
	 * result in getfriendDetailDataTask.
	 */
	public UserEntity friendInfo = null;
	private NewMessageEntity newMsg = null;

	private View friend_layout;
	private TextView friendName;
	private TextView nicknameTextView;
	private ImageView friendIcon;
	private View add_friend_layout;
	private TextView friendadd;
	private TextView singleView;
	private Button detail_return;
	private TextView friendStatus;
	private View me_detail_layout;
	private View friend_detail_layout;

	private View me_set_layout;
	private View me_store_layout;
	private View friend_cycle_layout;
	private TextView userCycle;
	/**
	 * Circle names joined with spaces. If the result is longer than 15 characters it is cut to the
	 * first 14 plus "...".
	 */
	private String cycleName = "";

	private View phone_layout;
	private TextView phone_num;

	/**
	 * Chooses the send button's action: true resets the user's circles, false adds the user as a
	 * friend. The circle row sets it true and addClickListener sets it false.
	 */
	private boolean isFriend = false;
	private ProgressDialog pdDialog;

	/**
	 * Message.what codes that hander switches on. The arg1 value is 1 on success and 0 on failure.
	 */
	private final int ADD_FRIEND = 1;
	private final int CANCEL_FRIEND = 2;
	private final int RESET_FRIEND = 3;

	// for left view
	private ArrayList<HashMap<String, Object>> left_data_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Selected circles, keyed by gid as text with the circle name as value. It starts with the
	 * circles already holding the user and is toggled by panel rows; its keys are joined into the
	 * comma list sent to the server.
	 */
	private HashMap<String, String> g_select_map = new HashMap<String, String>();
	private SimpleAdapter left_ScheduleAdapter = null;
	private Button createleft_send;
	TextView firstTextView;
	TextView seconeTextView;
	private View buttonsLayout;
	private View actionsLayout;
	/**
	 * Cached entry for the user from the gid 2 group, set by initData. The phone row dials its
	 * number.
	 */
	FriendEntity fri_now;

	/**
	 * Each time the screen comes back, records the friend-detail step in the user flow and uploads
	 * it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.applicaiton.setUserFlow(this.applicaiton.getFriend_detail());
		this.applicaiton.uploadUserFlowToService();
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
	}

	@Override
	public void init() {
	}

	/**
	 * The steps run in order: views first, then friendInfo from the intent, then the header and
	 * panel, then the data. initView must run before initData and loadMore, which use its views,
	 * and setLeftListData needs friendInfo set.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		middle_View = View.inflate(this, R.layout.friend_detail, null);
		pdDialog = new ProgressDialog(this);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		RelativeLayout leftright_left = (RelativeLayout) leftrightview
				.findViewById(R.id.leftright_l);

		// On a 720 by 1280 screen the left panel is given a fixed width of 598 pixels.
		if (screenHeight == 1280 && screenWidth == 720) {
			leftright_left.getLayoutParams().width = 598;
		}
		left_View = View.inflate(this, R.layout.createleftlist, null);
		leftright_left.addView(left_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		firstTextView = (TextView) left_View
				.findViewById(R.id.left_first_title);
		TextUtil.setBold(firstTextView);
		firstTextView.setText(R.string.add_Stranger);
		seconeTextView = (TextView) left_View
				.findViewById(R.id.left_second_title);
		seconeTextView.setText(R.string.add_cycle_sel);

		createleft_send = (Button) left_View.findViewById(R.id.createleft_send);
		createleft_send
				.setOnTouchListener(MainService.SelColorOnTouchListener);
		setlistview();

		meeetData = new MeeetDataIF();
		Intent intent = getIntent();
		// getExtras() is dereferenced at once, so the starting intent must carry extras.
		this.friendInfo = (UserEntity) intent.getExtras().getSerializable(
				"friendinfo");
		this.newMsg = (NewMessageEntity) intent.getSerializableExtra("msg");
		// A message only replaces friendInfo when its content has both a uid and a name.
		if (this.newMsg != null) {
			// A read value below 1 counts as unread. The message is marked read off the main
			// thread, and the global unread count drops only when the server reports success.
			if (this.newMsg.getRead() < 1) {
				new Thread() {
					@Override
					public void run() {
						try {
							boolean ok = meeetData.setNewMessageRead(String
									.valueOf(newMsg
											.getMid()));
							if (ok) {
								MainService.g_newmsg_cnt--;
							}
						} catch (MeeetException me) {
							Log.e("BlogDetai set NewMsg to Read",
									me.getMessage());
						}
					}
				}.start();
			}
			Map<String, String> map = this.newMsg.getCon();
			String uidstr = map.get("uid");
			String namstr = map.get("nam");
			if (uidstr != null
					&& namstr != null) {
				this.friendInfo = new UserEntity();
				// The uid in a message's content must be decimal text, because parseInt throws on
				// anything else.
				this.friendInfo.setUid(Integer
						.parseInt(uidstr));
				this.friendInfo.setNam(namstr);
			}
		}
		this.initView();
		setLeftListData();
		// With no user, or a user whose uid is 0, every friend action in the header is hidden.
		if (this.applicaiton.getNowuser() == null
				|| this.applicaiton.getNowuser().getUid() == 0) {
			buttonsLayout.setVisibility(View.GONE);
			actionsLayout.setVisibility(View.GONE);
			this.me_detail_layout
					.setVisibility(View.INVISIBLE);
			this.friend_detail_layout
					.setVisibility(View.GONE);
			this.add_friend_layout
					.setVisibility(View.GONE);
		}

		// Any exception in this block is logged and the rest of the block is skipped, including
		// the first blog load.
		try {
			if (this.newMsg != null) {
				if (this.newMsg.getRead() < 1) {
					new Thread() {
						@Override
						public void run() {
							try {
								meeetData
										.setNewMessageRead(String.valueOf(newMsg
												.getMid()));
							} catch (MeeetException me) {
								Log.e("BlogDetai set NewMsg to Read",
										me.getMessage());
							}
						}
					}.start();
				}
				Map<String, String> map = this.newMsg.getCon();
				// Content without a uid leaves friendInfo as it was.
				if (map.get("uid") != null) {
					this.friendInfo = new UserEntity();
					this.friendInfo.setUid(Integer.parseInt(map
							.get("uid")));
					this.friendInfo.setNam(map.get("nam"));
				}
			}
			// A missing name or status starts getUserDetail. initData runs at once with whatever
			// is already known, and runs again when a server fetch succeeds.
			if (this.friendInfo != null) {
				if (MeeetUtil.isEmpty(this.friendInfo.getNam())
						|| MeeetUtil.isEmpty(this.friendInfo
								.getSta())) {
					this.getUserDetail();
				}
				this.initData();
			}

			// Both branches show the progress dialog, call the server on a new thread and post the
			// outcome to hander, which cancels the dialog.
			createleft_send.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pdDialog.setMessage("添加中....");
					pdDialog.setIndeterminate(true);
					pdDialog.show();
					if (isFriend) {
						new Thread() {
							public void run() {
								// Joins the selected gids with commas. For example, keys "5" and
								// "7" give "5,7", in HashMap order, and no selection gives an
								// empty string.
								String gids = "";
								for (String onesel : g_select_map.keySet()) {
									if (gids.length() == 0)
										gids = onesel;
									else
										gids += "," + onesel;
								}
								boolean ok = meeetData
										.resetUserFriendGroup(
												applicaiton
														.getNowuser()
														.getUid(),
												gids,
												friendInfo
														.getUid());
								Message msg = new Message();
								msg.what = RESET_FRIEND;
								if (ok) {
									msg.arg1 = 1;
									List<FriendEntity> list = null;
									// After a successful reset, if the user is in the gid 4 group,
									// readStranger is called for each matching entry, and then a
									// type 6 task is queued.
									for (FriendGroupEntity group : MainService.g_groupFriend) {
										if (group.getGid() == 4) {
											list = group.getFri();
											break;
										}
									}
									if (list != null
											&& list.size() != 0) {
										for (int i = 0; i < list
												.size(); i++) {
											if (list.get(i)
													.getUid() == friendInfo
													.getUid()) {
												MainService
														.readStranger(FriendDetailActivity.this);
											}
										}
									}
									Task readGFTask = new Task(
											6, null);
									MainService.newTask(readGFTask);
								} else {
									msg.arg1 = 0;
								}
								hander.sendMessage(msg);
							}
						}.start();
					} else {
						new Thread() {
							public void run() {
								String gids = "";
								for (String onesel : g_select_map.keySet()) {
									if (gids.length() == 0)
										gids = onesel;
									else
										gids += "," + onesel;
								}
								boolean ok = meeetData.addUserFriend(
										applicaiton.getNowuser()
												.getUid(), gids,
										friendInfo.getUid());
								Message msg = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("gids", gids);
								msg.setData(bundle);
								// ADD_FRIEND tells hander to hide the panel and switch the header
								// to the friend layout on success.
								msg.what = ADD_FRIEND;
								if (ok) {
									msg.arg1 = 1;
									Task readGFTask = new Task(
											6, null);
									MainService.newTask(readGFTask);
								} else {
									msg.arg1 = 0;
								}
								hander.sendMessage(msg);
							}
						}.start();
					}
				}
			});
			// 加载博客列表
			nowpage = 1;

			// The list is cleared before the first page so that page 1 starts an empty list.
			blog_cell_data.clear();
			loadMore();
			// The send button's background shows whether any circle is selected.
			if (g_select_map == null || g_select_map.size() == 0) {
				createleft_send
						.setBackgroundResource(R.drawable.now_no_select);
			} else {
				createleft_send.setBackgroundResource(R.drawable.left_ok);
			}
			for (String str : g_select_map.keySet()) {
				if (cycleName.length() == 0) {
					cycleName = g_select_map.get(str);
				} else {
					cycleName = cycleName + " " + g_select_map.get(str);
				}
			}
			// For example, a 20-character joined name becomes its first 14 characters plus "...",
			// which is 17 characters; a 15-character name is kept whole.
			if (cycleName.length() > 15) {
				cycleName = cycleName.substring(0, 14) + "...";
			}
			userCycle.setText(cycleName);
		} catch (Exception ex) {
			Log.w("friendDetailActivity oncreate", ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Reused when the activity is launched again with a new intent. Only the user data and the
	 * blog list are redone; the views, the panel and the listeners from onCreate stay as they are.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		this.friendInfo = (UserEntity) intent.getExtras()
				.getSerializable("friendinfo");
		this.newMsg = (NewMessageEntity) intent
				.getSerializableExtra("msg");
		try {
			if (this.newMsg != null) {
				if (this.newMsg.getRead() < 1) {
					new Thread() {
						@Override
						public void run() {
							try {
								boolean ok = meeetData.setNewMessageRead(String
										.valueOf(newMsg
												.getMid()));
								if (ok) {
									MainService.g_newmsg_cnt--;
								}
							} catch (MeeetException me) {
								Log.e("BlogDetai set NewMsg to Read",
										me.getMessage());
							}
						}
					}.start();
				}
				Map<String, String> map = this.newMsg.getCon();
				// Content without a uid leaves friendInfo as it was.
				if (map.get("uid") != null) {
					this.friendInfo = new UserEntity();
					this.friendInfo.setUid(Integer.parseInt(map
							.get("uid")));
					this.friendInfo.setNam(map.get("nam"));
				}
			}
			if (this.friendInfo != null) {
				if (MeeetUtil.isEmpty(this.friendInfo.getNam())
						|| MeeetUtil.isEmpty(this.friendInfo
								.getSta())) {
					this.getUserDetail();
				}
				this.initData();
			}

			// Restarts paging so the list shows only the new user's blogs.
			nowpage = 1;
			blog_cell_data.clear();
			loadMore();
		} catch (Exception ex) {
			Log.w("friendDetailActivity oncreate", ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches page nowpage of eachp blogs for friendInfo and appends it. On failure the error is
	 * only logged and nowpage stays the same, so the next loadMore asks for the same page again.
	 */
	private class getfriendBlogDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// No user counts as uid 0, as a logged-out one.
				List<BlogInfoEntity> blogs = meeetData
						.getUserBlogList(eachp,
								nowpage, applicaiton.getNowuser() == null ? 0
										: applicaiton.getNowuser().getUid(), friendInfo
										.getUid());
				blog_cell_data.addAll(blogs);
				nowpage++;
			} catch (Exception me) {
				try {
					Log.e("getfriendBlogDataTask", me.getMessage());
				} catch (Exception me2) {
					Log.e("getfriendBlogDataTask", me2.getMessage());
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Swaps the footer back from the spinner to the "more" text only when loadMore flagged
			// a load.
			if (loading_more) {
				loading_more = false;

				View loadingview = loadMoreView
						.findViewById(R.id.llyt_loading);
				View loadmoretxt = loadMoreView
						.findViewById(R.id.txt_more);

				if (loadingview != null) {
					loadingview.setVisibility(View.GONE);
				}
				if (loadmoretxt != null) {
					loadmoretxt.setVisibility(View.VISIBLE);
				}
			}
			// The adapter copies the list here, on the main thread, where the list is told.
			cellAdapter.setCell_data(blog_cell_data);
			// notifyDataSetChanged
			cellAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/**
	 * Stops and releases any voice playback in the blog rows when the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		cellAdapter.releaseVoice();
	}

	/**
	 * Finds the header views, builds the blog adapter and the load-more footer, and wires every
	 * header listener. The views it assigns are what initData, initFriend and hander later change.
	 */
	private void initView() {

		listhead = View.inflate(this, R.layout.new_detail_head, null);
		// 获取信息 List
		friendBlogList = (ListView) findViewById(R.id.fridetail_list);
		friendBlogList.setSelector(R.color.transparent);
		// The header is added before setAdapter, the order older Android versions require for
		// addHeaderView.
		friendBlogList.addHeaderView(listhead);
		// The header view takes its own taps, so blogItemClickListener, which expects a blog at
		// the tapped position, is not called for the header row.
		listhead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		friendIcon = (ImageView) listhead.findViewById(R.id.detail_userico);

		friendName = (TextView) listhead.findViewById(R.id.detail_username);
		TextUtil.setBold(friendName);

		friendStatus = (TextView) listhead.findViewById(R.id.detail_userstate);

		friendadd = (TextView) listhead.findViewById(R.id.fridetail_add);
		add_friend_layout = listhead.findViewById(R.id.add_friend_layout);
		MainService.setViewSelEffect(this, add_friend_layout,
				0);
		TextUtil.setBold(friendadd);
		me_detail_layout = listhead.findViewById(R.id.me_detail_layout);
		friend_detail_layout = listhead.findViewById(R.id.friend_detail_layout1);
		friend_cycle_layout = listhead.findViewById(R.id.friend_cycle);
		MainService.setViewSelEffect(this, friend_cycle_layout,
				0);
		userCycle = (TextView) listhead.findViewById(R.id.friend_cycle_text);
		userCycle.setTextColor(getResources().getColor(R.color.text_blue));
		TextUtil.setBold(userCycle);
		me_set_layout = listhead.findViewById(R.id.detail_set);
		me_store_layout = listhead.findViewById(R.id.medetail_store);
		friend_layout = listhead.findViewById(R.id.detail_layout);
		phone_num = (TextView) listhead.findViewById(R.id.phone_num);
		phone_layout = listhead.findViewById(R.id.detail_phone);
		MainService.setViewSelEffect(this, phone_layout,
				0);
		nicknameTextView = (TextView) listhead.findViewById(R.id.detail_nickname);
		detail_return = (Button) findViewById(R.id.medetail_back);
		detail_return
				.setOnTouchListener(MainService.BackButtonOnTouchListener);
		singleView = (TextView) listhead.findViewById(R.id.single_send_blog);
		LinearLayout singleViewLayout = (LinearLayout) listhead
				.findViewById(R.id.single_send_blog_layout);
		MainService.setViewSelEffect(this, singleViewLayout,
				0);

		buttonsLayout = listhead.findViewById(R.id.layout2);
		// On a 720 by 1280 screen the icon and the button column are fixed at 324 pixels.
		if (screenHeight == 1280 && screenWidth == 720) {
			friendIcon.getLayoutParams().height = 324;
			friendIcon.getLayoutParams().width = 324;
			buttonsLayout.getLayoutParams().width = 324;
		}
		actionsLayout = listhead.findViewById(R.id.layout1);
		TextUtil.setBold(singleView);

		cellAdapter = new TableCellAdapter(FriendDetailActivity.this,
				blog_cell_data);

		cellAdapter.showicon = false;
		cellAdapter.showCircle = true;
		cellAdapter.setShowUserBlog(true);
		friendBlogList.setAdapter(cellAdapter);

		loadMoreView = View.inflate(this, R.layout.more_layout, null);
		loadMoreView.setOnClickListener(loadMoreOnClickListener);
		// The footer is not selectable, so its taps go only to loadMoreOnClickListener and never
		// to the blog item listener.
		friendBlogList.addFooterView(loadMoreView, null, false);

		friendBlogList.setOnItemClickListener(blogItemClickListener);
		friendBlogList.setOnScrollListener(this);

		// Opens blog creation addressed to this user, passing the name and the uid as "fid".
		singleViewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cellAdapter.stopVoice();
				Intent intent = new Intent(FriendDetailActivity.this,
						BlogCreateActivity.class);
				intent.putExtra("name", friendInfo.getNam());
				intent.putExtra("fid", friendInfo.getUid());
				startActivity(intent);

			}
		});

		// ACTION_CALL dials directly, which needs the CALL_PHONE permission. The number comes from
		// fri_now, which initData sets.
		phone_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cellAdapter.stopVoice();
				applicaiton.setUserFlow(applicaiton.getFriendDetail_call());
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ fri_now.getPho()));
				startActivity(intent);
			}
		});
		// Returns result code 3 with an empty intent to the caller and stops voice playback before
		// finishing.
		detail_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				setResult(3, data);
				cellAdapter.stopVoice();
				finish();
			}
		});

		// Signed-in users get the panel switched into reset mode (isFriend true) with new titles.
		// The thread only posts showLeftList back to the main thread through middle_View.
		friend_cycle_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applicaiton.setUserFlow(applicaiton
						.getFriendDetail_left());
				if (MeeetUtil.isEmpty(applicaiton.getNowuser())
						|| applicaiton.getNowuser().getUid() == 0) {
					Toast.makeText(FriendDetailActivity.this,
							R.string.please_login_hint, Toast.LENGTH_SHORT)
							.show();
				} else {
					isFriend = true;
					firstTextView.setText(R.string.friend_cycle_text);
					seconeTextView.setText(R.string.friend_cycle_text2);
					new Thread() {
						@Override
						public void run() {
							middle_View.postDelayed(new Runnable() {
								@Override
								public void run() {
									showLeftList(true);
								}
							}, 0);
						}
					}.start();
				}
			}
		});

		// 点击查看大图
		friendIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the portrait full screen on a black background. Tapping the image or the
				// area around it dismisses the dialog.
				final Dialog dialog = new Dialog(FriendDetailActivity.this,
						android.R.style.Theme_NoTitleBar);
				RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater
						.from(FriendDetailActivity.this).inflate(
								R.layout.large_ico, null);
				ImageView large_ico = (ImageView) relativeLayout
						.findViewById(R.id.large_ico);
				View.OnClickListener oListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};
				large_ico.setOnClickListener(oListener);
				RelativeLayout large_ico_layout = (RelativeLayout) relativeLayout
						.findViewById(R.id.large_ico_relative);
				large_ico_layout.setOnClickListener(oListener);
				MeeetApplication.anseylodar.showimgAnsy(large_ico,
						friendInfo.getIco(), 2);
				dialog.setContentView(relativeLayout);
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(getResources().getColor(
								R.color.solid_black)));
				dialog.show();
			}
		});
	}

	/**
	 * Fills the header from friendInfo and fri_now, then picks the friend or non-friend layout by
	 * membership in the gid 1 group. Any exception is logged and the remaining steps are skipped.
	 */
	private void initData() {
		fri_now = getWebName();
		try {
			if (friendName != null) {
				friendName.setText(friendInfo.getNam());
			}

			if (friendStatus != null) {
				friendStatus.setText(friendInfo.getSta());
			}
			// Without a phone the phone row is hidden. With a phone the title shows fna, or webnam
			// when fna is empty; for example fna "" and webnam "B" shows "B".
			if (fri_now.getPho() == null) {
				this.phone_layout.setVisibility(View.GONE);
			} else {
				phone_num.setText(fri_now.getPho());
				if (fri_now.getFna() == null || fri_now.getFna().length() == 0) {
					friendName.setText(fri_now.getWebnam());
				} else {
					friendName.setText(fri_now.getFna());
				}
			}
			if (nicknameTextView != null) {
				if (fri_now.getPho() == null) {
					nicknameTextView.setVisibility(View.GONE);
				} else {
					// The web name is shown in parentheses only when it differs from fna; for
					// example fna "A" and webnam "B" shows "(B)". If either is null the nickname's
					// visibility is left unchanged.
					if(fri_now.getWebnam()!=null&&fri_now.getFna()!=null){
						if(!fri_now.getWebnam().equals(fri_now.getFna())){
							nicknameTextView.setVisibility(View.VISIBLE);
							nicknameTextView.setText("("+fri_now.getWebnam()+")");
						}else{
							nicknameTextView.setVisibility(View.GONE);							
						}
					}
				}
			}
			friendIcon.setVisibility(View.VISIBLE);
			String ico = friendInfo.getIco();
			if (!MeeetUtil.isEmpty(ico)) {
				MeeetApplication.anseylodar.showportAnsy(friendIcon, ico);
			}
			// The loop does not break, so if several groups have gid 1 the last one is used.
			FriendGroupEntity allGroup = null;
			for (FriendGroupEntity group : MainService.g_groupFriend) {
				if (group.getGid() == 1) {
					allGroup = group;
				}
			}
			// A member of the gid 1 group gets the friend layout. Anyone else gets the add button,
			// wired to addClickListener. When there is no gid 1 group, both actions stay hidden.
			if (allGroup != null) {
				me_detail_layout.setVisibility(View.GONE);
				if (allGroup.containFriById(this.friendInfo.getUid())) {

					this.initFriend();
				} else {
					add_friend_layout.setVisibility(View.VISIBLE);
					buttonsLayout.setVisibility(View.GONE);
					friend_detail_layout.setVisibility(View.GONE);
					add_friend_layout.setOnClickListener(addClickListener);
				}
			} else {
				add_friend_layout.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			Log.e("medetail initIcon", e.toString());
		}
	}

	/**
	 * Looks up the user only in the gid 2 group. When MainService.contact_list maps that entry's
	 * phone to a name, the name is written into the shared entry's fna. If no entry matches, a new
	 * empty FriendEntity is returned.
	 */
	private FriendEntity getWebName() {
		FriendEntity friendEntity = new FriendEntity();
		for (FriendGroupEntity group : MainService.g_groupFriend) {
			if (group != null
					&& !MeeetUtil.isEmpty(group.getFri())
					&& group.getGid() == 2) {
				for (FriendEntity tempfri : group.getFri()) {
					if (tempfri.getUid() == this.friendInfo.getUid()) {
						String phone = tempfri.getPho();
						String name = MainService.contact_list.get(phone);
						if (name != null) {
							tempfri.setFna(name);
						}
						friendEntity = tempfri;
						break;
					}
				}
			}

		}// for
		return friendEntity;
	}

	/**
	 * Switches the header to the friend layout and wires the cancel-friend and history buttons.
	 * hander calls it again after a successful add or reset.
	 */
	private void initFriend() {

		friend_detail_layout.setVisibility(View.VISIBLE);
		me_set_layout.setVisibility(View.GONE);
		me_store_layout.setVisibility(View.GONE);
		friend_layout.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.VISIBLE);
		this.friend_cycle_layout.setVisibility(View.VISIBLE);
		add_friend_layout.setVisibility(View.GONE);

		LinearLayout cancle = (LinearLayout) listhead
				.findViewById(R.id.medetail_newmsg);
		MainService.setViewSelEffect(this, cancle,
				0);
		LinearLayout history = (LinearLayout) listhead
				.findViewById(R.id.medetail_mygroup);
		MainService.setViewSelEffect(this, history,
				0);

		TextView cancelText = (TextView) listhead.findViewById(R.id.detail_text1);
		TextUtil.setBold(cancelText);
		cancelText.setTextColor(getResources().getColor(R.color.white));
		MainService.setViewSelEffect(this, cancelText,
				0);
		TextView historyText = (TextView) listhead.findViewById(R.id.detail_text2);
		historyText.setTextColor(getResources().getColor(R.color.white));
		TextUtil.setBold(historyText);
		MainService.setViewSelEffect(this, historyText,
				0);
		cancelText.setText(R.string.cancel_friend);
		historyText.setText(R.string.history);
		TextView cycleText = (TextView) listhead.findViewById(R.id.friend_cycle_txt);
		cycleText.setTextColor(getResources().getColor(R.color.white));
		TextUtil.setBold(cycleText);
		MainService.setViewSelEffect(this, cycleText,
				0);
		TextView cancelNum = (TextView) listhead.findViewById(R.id.num_new_msg);
		TextView historyNum = (TextView) listhead.findViewById(R.id.num_me_cycle);
		cancelNum.setVisibility(View.GONE);
		historyNum.setVisibility(View.GONE);
		cancle.setOnClickListener(cancelClickListener);
		history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cellAdapter.stopVoice();
				Intent intent = new Intent(FriendDetailActivity.this,
						HistoryActivity.class);
				intent.putExtra("friendinfo", friendInfo);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the footer spinner and starts one page fetch. AsyncTask.execute must be called on the
	 * main thread, as every caller here does.
	 */
	private void loadMore() {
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
			new getfriendBlogDataTask().execute();
		}
	}

	View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			loadMore();
		}
	};

	/**
	 * Copies name, status, icon and phone from the matching entry of the gid 1 group. If there is
	 * no such group or list, or no entry matches, it asks the server instead.
	 */
	private void getUserDetail() {
		FriendGroupEntity group = null;
		for (FriendGroupEntity temp : MainService.g_groupFriend) {
			if (temp.getGid() == 1) {
				group = temp;
				break;
			}
		}
		if (group != null && group.getFri() != null) {
			int i = 0;
			for (; i < group.getFri().size(); i++) {
				FriendEntity fri = group.getFri().get(i);
				if (fri.getUid() == this.friendInfo.getUid()) {
					this.friendInfo.setNam(fri.getFna());
					this.friendInfo.setSta(fri.getSta());
					this.friendInfo.setIco(fri.getIco());
					// A friend without a phone number keeps the phone unset.
					if (!MeeetUtil.isEmpty(fri.getPho()))
						this.friendInfo.setPho(Long
								.parseLong(fri.getPho()));
					break;
				}
			}// for
			// i reaches the list size only when the loop finished without a match, because a match
			// breaks out early.
			if (i == group.getFri().size()) {
				new getfriendDetailDataTask().execute();
			}
		} else {
			new getfriendDetailDataTask().execute();
		}
	}

	/**
	 * With a header present the list wraps the adapter, so parent.getAdapter().getItem(position)
	 * maps the tapped position to the right blog after the header offset.
	 */
	AdapterView.OnItemClickListener blogItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			cellAdapter.stopVoice();
			BlogInfoEntity blog = (BlogInfoEntity) parent.getAdapter().getItem(
					position);
			Intent intent = new Intent(FriendDetailActivity.this,
					BlogDetailActivity.class);
			intent.putExtra("blog", blog);
			startActivity(intent);
		}
	};

	/**
	 * Fetches the user's profile from the server, counting it as successful only when the returned
	 * uid is positive. On success it replaces friendInfo and swaps in a fresh FriendEntity for
	 * that uid in every cached group.
	 */
	private class getfriendDetailDataTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isrefresh = false;
			try {
				// No user counts as uid 0, as a logged-out one.
				UserEntity fri = meeetData
						.userDetail(friendInfo.getUid(),
								applicaiton.getNowuser() == null ? 0
										: applicaiton.getNowuser().getUid());
				if (fri.getUid() > 0) {
					isrefresh = true;
					FriendEntity fentity = new FriendEntity();
					fentity.setFna(fri.getNam());
					fentity.setIco(fri.getIco());
					// The profile holds the phone as a number, and the cached friend entry keeps
					// it as text.
					fentity.setPho(String.valueOf(fri.getPho()));
					fentity.setSta(fri.getSta());
					fentity.setUid(fri.getUid());
					FriendDetailActivity.this.friendInfo = fri;

					for (FriendGroupEntity group : MainService.g_groupFriend) {
						if (group != null
								&& !MeeetUtil.isEmpty(group.getFri())) {
							for (FriendEntity tempfri : group.getFri()) {
								if (tempfri.getUid() == friendInfo
										.getUid()) {
									// Keeps the cached entry's isreg, webnam and tye, which the
									// profile call does not fill.
									fentity.setIsreg(tempfri.getIsreg());
									fentity.setWebnam(tempfri.getWebnam());
									fentity.setTye(tempfri.getTye());
									// The updated entry goes to the end of the group's list. The
									// break right after the change stops the for-each loop before
									// the changed list can throw ConcurrentModificationException.
									group.getFri().remove(tempfri);
									group.getFri().add(fentity);
									break;
								}
							}
						}
					}
				}
			} catch (MeeetException me) {
				me.printStackTrace();
			}
			return isrefresh;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Deletes the cached portrait files, both the plain one and the "s" variant, so that
			// initData reloads the new icon.
			if (result) {
				String ico = friendInfo.getIco();
				MeeetApplication.portraitLodar.delImageFile(ico, 1);
				ico = MeeetUtil.getUrlStrImgType(ico, "s");
				MeeetApplication.portraitLodar.delImageFile(ico, 1);
				FriendDetailActivity.this.initData();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views. The progress dialog is cancelled first for every outcome.
	 */
	private Handler hander = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			pdDialog.cancel();
			switch (msg.what) {
			// On success the circle label is rebuilt from g_select_map with the same 15-character
			// cut, and MtActivity is refreshed with code 13.
			case ADD_FRIEND:
				showLeftList(false);
				if (msg.arg1 > 0) {
					Toast.makeText(FriendDetailActivity.this,
							R.string.user_to_group_success, Toast.LENGTH_SHORT)
							.show();
					cycleName = "";
					for (String str : g_select_map.keySet()) {
						if (cycleName.length() == 0) {
							cycleName = g_select_map.get(str);
						} else {
							cycleName = cycleName + " " + g_select_map.get(str);
						}
					}
					if (cycleName.length() > 15) {
						cycleName = cycleName.substring(0, 14) + "...";
					}
					userCycle.setText(cycleName);
					initFriend();
					IMeeetActivity im = (IMeeetActivity) MainService
							.getActivityByName("MtActivity");
					im.refresh(13);
				} else {
					Toast.makeText(FriendDetailActivity.this,
							R.string.user_to_group_error, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// On success the add button comes back and the user's entry is removed from each
			// cached group, first match only.
			case CANCEL_FRIEND:
				if (msg.arg1 > 0) {
					Toast.makeText(FriendDetailActivity.this,
							R.string.cancel_friend_success, Toast.LENGTH_SHORT)
							.show();
					add_friend_layout.setVisibility(View.VISIBLE);
					buttonsLayout.setVisibility(View.GONE);
					friend_detail_layout.setVisibility(View.GONE);
					add_friend_layout.setOnClickListener(addClickListener);
					for (FriendGroupEntity temp : MainService.g_groupFriend) {
						if (temp != null && temp.getFri() != null) {
							for (FriendEntity fri : temp.getFri()) {
								if (fri.getUid() == friendInfo.getUid()) {
									temp.getFri().remove(fri);
									break;
								}
							}
						}
					}
					// The friend is in no circle now, so the selection and the panel's rows are
					// cleared together.
					g_select_map.clear();
					for (HashMap<String, Object> row : left_data_list) {
						row.put("c_leftitem_sel", R.drawable.select_no);
						row.put("c_leftitem_ico", R.drawable.cycle_no_sel);
					}
					left_ScheduleAdapter.notifyDataSetChanged();
					createleft_send.setBackgroundResource(R.drawable.now_no_select);
					IMeeetActivity im = (IMeeetActivity) MainService
							.getActivityByName("MtActivity");
					im.refresh(13);
				} else {
					Toast.makeText(FriendDetailActivity.this,
							R.string.cancel_friend_failure, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// Same steps as ADD_FRIEND, with a different success toast.
			case RESET_FRIEND:
				showLeftList(false);
				if (msg.arg1 > 0) {
					Toast.makeText(FriendDetailActivity.this, "编辑成功",
							Toast.LENGTH_SHORT).show();
					initFriend();
					cycleName = "";
					for (String str : g_select_map.keySet()) {
						if (cycleName.length() == 0) {
							cycleName = g_select_map.get(str);
						} else {
							cycleName = cycleName + " " + g_select_map.get(str);
						}
					}
					if (cycleName.length() > 15) {
						cycleName = cycleName.substring(0, 14) + "...";
					}
					userCycle.setText(cycleName);
					IMeeetActivity im = (IMeeetActivity) MainService
							.getActivityByName("MtActivity");
					im.refresh(13);
				} else {
					Toast.makeText(FriendDetailActivity.this,
							R.string.user_to_group_error, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}

		}
	};

	/**
	 * Builds the circle panel from groups with gid 5 or more. The first pass marks the circles
	 * that already contain the user in g_select_map, and the second pass builds the rows from that
	 * map, so the order of the passes matters. Any exception is logged and the panel is left
	 * partly built.
	 */
	private void setLeftListData() {
		try {
			View left_headView = View.inflate(this, R.layout.add_left_head,
					null);
			View left_footerView = View.inflate(this,
					R.layout.new_create_cycle_foot, null);

			// The footer opens circle creation with request code 12. onActivityResult adds the new
			// circle as a row.
			left_footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cellAdapter.stopVoice();
					Intent intent = new Intent(FriendDetailActivity.this,
							CircleInfoActivity.class);
					intent.putExtra("create", true);
					startActivityForResult(intent, 12);
				}
			});
			for (FriendGroupEntity onegroup : MainService.g_groupFriend) {
				if (onegroup.getGid() >= 5) {
					List<FriendEntity> friendEntityList = onegroup.getFri();
					for (FriendEntity fri : friendEntityList) {
						if (fri.getUid() == this.friendInfo.getUid()) {
							g_select_map.put(String.valueOf(onegroup.getGid()),
									onegroup.getGna());
						}
					}
				}
			}
			for (FriendGroupEntity onegroup : MainService.g_groupFriend) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (onegroup.getGid() >= 5) {
					map.put("groupid", onegroup.getGid());
					map.put("c_leftitem_name", onegroup.getGna());
					if (g_select_map.containsKey(String
							.valueOf(onegroup.getGid()))) {
						map.put("c_leftitem_sel", R.drawable.select_ok);
						map.put("c_leftitem_ico", R.drawable.cycle_sel);
					} else {
						map.put("c_leftitem_sel", R.drawable.select_no);
						map.put("c_leftitem_ico", R.drawable.cycle_no_sel);
					}
					left_data_list.add(map);
				}
			}

			// SimpleAdapter binds the drawable ids stored under the sel and ico keys to the
			// ImageViews as image resources.
			left_ScheduleAdapter = new SimpleAdapter(this, left_data_list,
					R.layout.createleft_cellitem, new String[] {
							"c_leftitem_name", "c_leftitem_sel",
							"c_leftitem_ico" }, new int[] { R.id.c_leftitem_name,
							R.id.c_leftitem_sel, R.id.c_leftitem_ico });
			ListView leftListView = (ListView) leftrightview
					.findViewById(R.id.createleft_list);
			leftListView.addHeaderView(left_headView);
			left_headView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			leftListView.addFooterView(left_footerView);
			leftListView.setAdapter(left_ScheduleAdapter);
			leftListView.setVerticalFadingEdgeEnabled(false);

			leftListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							ImageView sel_img = (ImageView) view
									.findViewById(R.id.c_leftitem_sel);
							ImageView ico_img = (ImageView) view
									.findViewById(R.id.c_leftitem_ico);
							@SuppressWarnings("unchecked")
							HashMap<String, Object> map = (HashMap<String, Object>) parent
									.getAdapter().getItem(position);
							// Toggles the circle in g_select_map and repaints the tapped row's
							// images directly, without notifying the adapter.
							if (g_select_map.containsKey(String.valueOf(map
									.get("groupid")))) {
								g_select_map.remove(String.valueOf(map
										.get("groupid")));
								sel_img.setImageResource(R.drawable.select_no);
								ico_img.setImageResource(R.drawable.cycle_no_sel);
								// The row's map keeps the tick too, so a redraw paints the selection.
								map.put("c_leftitem_sel", R.drawable.select_no);
								map.put("c_leftitem_ico", R.drawable.cycle_no_sel);
							} else {
								g_select_map.put(
										String.valueOf(map.get("groupid")),
										(String) map.get("c_leftitem_name"));
								sel_img.setImageResource(R.drawable.select_ok);
								ico_img.setImageResource(R.drawable.cycle_sel);
								map.put("c_leftitem_sel", R.drawable.select_ok);
								map.put("c_leftitem_ico", R.drawable.cycle_sel);
							}
							// Keeps the send button's background in step with whether any circle
							// is selected.
							if (g_select_map == null
									|| g_select_map.size() == 0) {
								createleft_send
										.setBackgroundResource(R.drawable.now_no_select);
							} else {
								createleft_send
										.setBackgroundResource(R.drawable.left_ok);
							}
						}
					});
		} catch (Exception e1) {
			Log.w("blogcreate setleftlistdata", e1.toString());
		}
	}

	/**
	 * Signed-in users get the panel opened in add mode. Without a user (null, or uid 0) only a
	 * login hint is shown.
	 */
	View.OnClickListener addClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			applicaiton.setUserFlow(applicaiton.getUserDetail_add());
			if (MeeetUtil.isEmpty(applicaiton.getNowuser())
					|| applicaiton.getNowuser().getUid() == 0) {
				Toast.makeText(FriendDetailActivity.this,
						R.string.please_login_hint, Toast.LENGTH_SHORT).show();
			} else {
				isFriend = false;
				new Thread() {
					@Override
					public void run() {
						middle_View.postDelayed(new Runnable() {
							@Override
							public void run() {
								showLeftList(true);
							}
						}, 0);
					}
				}.start();
			}
		}
	};

	/**
	 * Asks the server to end the friendship on a background thread. A success also queues a type 6
	 * task before hander updates the views.
	 */
	View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			applicaiton.setUserFlow(applicaiton
					.getFriendDetail_cancelFriend());
			if (MeeetUtil.isEmpty(applicaiton.getNowuser())
					|| applicaiton.getNowuser().getUid() == 0) {
				Toast.makeText(FriendDetailActivity.this,
						R.string.please_login_hint, Toast.LENGTH_SHORT).show();
			} else {
				pdDialog.setMessage("取消中....");
				pdDialog.setIndeterminate(true);
				pdDialog.show();
				new Thread() {
					public void run() {
						boolean ok = meeetData.cancelUserFriend(applicaiton
								.getNowuser().getUid(), friendInfo.getUid());
						Message msg = new Message();
						msg.what = CANCEL_FRIEND;
						if (ok) {
							msg.arg1 = 1;
							Task readGFTask = new Task(6, null);
							MainService.newTask(readGFTask);
						} else {
							msg.arg1 = 0;
						}
						hander.sendMessage(msg);
					}
				}.start();
			}
		}
	};

	/**
	 * Records the adapter position of the last visible row, which counts the header, for
	 * onScrollStateChanged.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount; // 记录当前页面中item的数量
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1; // 记录当前可视页面中最后一个item的index
	}

	private int visibleLastIndex = 0; // 最后的可视行index
	private int visibleItemCount; // 当前窗口可见行数

	/**
	 * Positions run from the header at 0, through blogs at 1 to count, to the footer at count + 1.
	 * The next page loads when scrolling stops with the footer last; for example, with 20 blogs it
	 * loads when visibleLastIndex is 21.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// at the end
		int itemsLastIndex = cellAdapter.getCount() - 1; // 数据集最后一项的index
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView和listHead项

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex + 1) {
			loadMore();
		}
	}

	/**
	 * When circle creation returns code 3 with data, the new circle is added as an unselected row.
	 * The "Mt" activity is refreshed with code 4 even when the intent holds no group.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 3 && data!=null) {
			if(requestCode == 12){
				FriendGroupEntity group = (FriendGroupEntity) data.getSerializableExtra("gf");
				HashMap<String, Object> map = new HashMap<String, Object>();
				if(group!=null){
					map.put("groupid", group.getGid());
					map.put("c_leftitem_name",group.getGna());
					map.put("c_leftitem_sel", R.drawable.select_no);
					map.put("c_leftitem_ico", R.drawable.cycle_no_sel);
					left_data_list.add(map);
				}
				IMeeetActivity mt = (IMeeetActivity) MainService.getActivityByName("Mt");
				mt.refresh(4);
				left_ScheduleAdapter.notifyDataSetChanged();
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
