/*
 * Shows the user's new messages in a paged ListView, fetching pages of 20 from MeeetDataIF in a
 * background task and appending them to msgs, the list the adapter draws. A footer view is the
 * load-more control: tapping it or stopping a scroll on it calls loadmore, and the loading_more
 * flag lets only one fetch start at a time. Tapping a row opens a blog or friend detail screen or,
 * for types 5 to 7, marks the message read on the server and lowers MainService.g_newmsg_cnt
 * through the handler. The clear button asks for confirmation, then a worker thread marks
 * everything read and posts the outcome to that same handler.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.NewMessageEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewMessageActivity extends BaseActivity implements IMeeetActivity, AbsListView.OnScrollListener {
	/**
	 * Request code for both detail screens; onActivityResult matches on it to record the visited
	 * message.
	 */
	public static final int NEW_MSG_READ = 3;
	private ProgressDialog pgDialog;
	private MeeetDataIF meeetData;
	private ListView msg_lv;
	private NewMessageAdapter cellAdapter;
	private View loadmoretxt;
	private View loadingview;
	private View loadMoreView;
	/**
	 * True from the moment loadmore starts a GetMessagesTask until that task's onPostExecute, so
	 * repeated taps or scroll stops cannot start overlapping fetches.
	 */
	private boolean loading_more = false;
	private Button return_bt;
	private int visibleItemCount;
	/**
	 * Page size sent to getMessages.
	 */
	private int eachp = 20;
	/**
	 * One-based number of the next page to request; GetMessagesTask advances it only after a fetch
	 * that did not throw.
	 */
	private int page = 1;
	private String time = "";
	private List<NewMessageEntity> msgs = new ArrayList<NewMessageEntity>();
	/**
	 * Mids of messages whose detail screen has returned; the adapter gives these rows the visited
	 * time color.
	 */
	private Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	private final int BLOG_DETAIL = 1;
	private final int FRIEND_INFO = 2;
	/**
	 * Adapter position of the last visible row, footer included, kept current by onScroll.
	 */
	private int visibleLastIndex = 0;
	
	/**
	 * The row tapped last, read back in onActivityResult to know which mid to mark as visited.
	 */
	NewMessageEntity msg;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		middle_View = View.inflate(this, R.layout.activity_new_message, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.meeetData = new MeeetDataIF();
		this.pgDialog = new ProgressDialog(this);
		this.pgDialog.setCancelable(false);
		this.pgDialog.setCanceledOnTouchOutside(false);
		RelativeLayout commitBtn = (RelativeLayout) findViewById(R.id.nextlayout);
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		TextUtil.setBold(firstTextView);
		TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);
		ImageView img = (ImageView) findViewById(R.id.next_img);
		TextView textView = (TextView) findViewById(R.id.next_text);
		TextUtil.setBold(textView);

		firstTextView.setText(R.string.new_msg);
		return_bt = (Button) findViewById(R.id.new_register_return);
		return_bt.setOnTouchListener(MainService.BackButtonOnTouchListener);
		img.setImageResource(R.drawable.clear_img);
		secondTextView.setText(R.string.new_msg_title);
		textView.setText(R.string.clear);
		// Before closing, passes the current unread count to MeDetailActivity if that activity is
		// registered in MainService.
		return_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IMeeetActivity medetail = (IMeeetActivity) MainService
						.getActivityByName("MeDetailActivity");
				if (medetail != null) {
					medetail.refresh(MeDetailActivity.REFRESH_NEW_MSG,MainService.g_newmsg_cnt);
				}
				finish();
			}
		});
		msg_lv = (ListView) findViewById(R.id.new_message_lv);
		this.cellAdapter = new NewMessageAdapter(this, msgs);

		loadMoreView = View.inflate(this, R.layout.more_layout, null);
		loadingview = loadMoreView.findViewById(R.id.llyt_loading);
		ImageView img_line = (ImageView) loadMoreView.findViewById(R.id.imageView1);
		img_line.setVisibility(View.VISIBLE);
		loadmoretxt = loadMoreView.findViewById(R.id.txt_more);
		loadMoreView.setOnClickListener(loadMoreOnClickListener);
		// Added before setAdapter, which older Android versions require; because it is not
		// selectable, a tap on it reaches loadMoreOnClickListener and not ItemClickListener.
		msg_lv.addFooterView(loadMoreView, null, false);
		msg_lv.setAdapter(cellAdapter);
		msg_lv.setOnItemClickListener(ItemClickListener);
		msg_lv.setOnScrollListener(this);

		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyyMMddhhmmss");
		time = "";
		// Clamps a negative unread count to 0 so the back button never reports a negative number.
		if (MainService.g_newmsg_cnt < 0)
			MainService.g_newmsg_cnt = 0;
		MainService.setViewSelEffect(this, commitBtn, R.drawable.press_bg);
		commitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewMessageActivity.this.confirmClear();
			}
		});
		// Fetches the first page as soon as the screen is built.
		loadmore();
	}

	/**
	 * Created on the main thread, so both the clear result and the unread-count decrements posted
	 * from setMsgRead run there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			pgDialog.cancel();
			// If the clear thread caught an exception, the message carries an empty bundle and
			// getBoolean returns false, so the failure branch runs.
			boolean boo = msg.getData().getBoolean("clearmsg");
			if (boo) {
				Toast.makeText(NewMessageActivity.this, "清空完毕", Toast.LENGTH_SHORT)
						.show();
				MainService.g_newmsg_cnt = 0;
				// The cleared messages leave msgs too, so onResume does not show them again, and
				// paging starts over.
				msgs.clear();
				page = 1;
				// With a null list getCount returns 0, so the list stays empty until onResume or
				// the next page hands msgs back.
				cellAdapter.setMsgs(null);
				cellAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(NewMessageActivity.this, "清空失败", Toast.LENGTH_SHORT)
				.show();
			}
			super.handleMessage(msg);
		}
	};

	private View addView;
	TextView hintView;
	private TextView addSubTView;
	private TextView addCancelTView;
	private EditText addEdt;

	/**
	 * Builds a fresh dialog on each call and hides its edit field, reusing the shared dialog
	 * layout as a plain yes/no prompt.
	 */
	public void confirmClear() {
		final Dialog dialog = new Dialog(this);
		addView = LayoutInflater.from(this).inflate(R.layout.new_dialog, null);
		((TextView) addView.findViewById(R.id.textTitle)).setText(R.string.hint_str);
		this.hintView = (TextView) addView.findViewById(R.id.hint_txt);
		this.addSubTView = (TextView) addView.findViewById(R.id.textSub);
		this.addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
		this.addEdt = (EditText) addView.findViewById(R.id.edtCreate);
		addEdt.setVisibility(View.GONE);
		hintView.setText(R.string.clear_sub);
		hintView.setTextColor(getResources().getColor(R.color.register_line));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(addView);
		dialog.show();
		MainService.setViewSelEffect(this, addSubTView, 0);
		MainService.setViewSelEffect(this, addCancelTView, 0);
		addSubTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The prompt closes first; the progress dialog cannot be cancelled by the user, so
				// it stays up until the handler cancels it.
				dialog.cancel();
				pgDialog.setMessage("正在清空中....");
				pgDialog.setIndeterminate(true);
				pgDialog.show();
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							boolean boo = meeetData.setNewMessageRead(applicaiton.getNowuser().getUid(), 1);
							Bundle bundle = new Bundle();
							bundle.putBoolean("clearmsg", boo);
							msg.setData(bundle);
						} catch (MeeetException e) {
							e.printStackTrace();
						}
						super.run();
						// Sent even after an exception, so the progress dialog is always
						// dismissed.
						handler.sendMessage(msg);
					};
				}.start();
			}
		});
		addCancelTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so no menu items appear.
		return true;
	}

	@Override
	public void init() {
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the adapter to msgs, undoing a setMsgs(null) left by a clear, and redraws rows
		// after returning from a detail screen.
		cellAdapter.setMsgs(msgs);
		cellAdapter.notifyDataSetChanged();
		applicaiton.setUserFlow(applicaiton.getPerson_new_msg());
	}

	View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadmore();
		}
	};

	/**
	 * The spinner is shown on every call, but a new task starts only when no fetch is in progress.
	 */
	private void loadmore() {
		if (loadingview != null)
			loadingview.setVisibility(View.VISIBLE);
		if (loadmoretxt != null)
			loadmoretxt.setVisibility(View.GONE);
		if (!loading_more) {
			loading_more = true;
			new GetMessagesTask().execute();
		}
	}

	/**
	 * doInBackground fetches the next page and advances page. onPostExecute runs on the UI
	 * thread, appends the page to msgs, releases loading_more, swaps the spinner back to the
	 * "more" text and redraws the list.
	 */
	private class GetMessagesTask extends AsyncTask<Void, Void, String> {
		private List<NewMessageEntity> fetched;

		@Override
		protected String doInBackground(Void... params) {
			try {
				fetched = meeetData.getMessages(
						applicaiton.getNowuser().getUid(), eachp, page, time, 1);
				// Example: page 1 succeeds and page becomes 2; if page 2 then throws, page stays 2
				// and the next loadmore asks for it again.
				page++;
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e1) {
					Log.e("GetMessagesTask", e1.getMessage());
				}
			}
			// The returned string is ignored by onPostExecute.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (NewMessageActivity.this.loading_more) {
				NewMessageActivity.this.loading_more = false;
				// Looks the footer's spinner and text up again from loadMoreView; they are the
				// same views the loadmore fields hold.
				View loadingview = NewMessageActivity.this.loadMoreView.findViewById(R.id.llyt_loading);
				View loadmoretxt = NewMessageActivity.this.loadMoreView.findViewById(R.id.txt_more);
				if (loadingview != null)
					loadingview.setVisibility(View.GONE);
				if (loadmoretxt != null)
					loadmoretxt.setVisibility(View.VISIBLE);
			}
			// The shown list changes here, on the main thread, where the list is told.
			if (fetched != null) {
				msgs.addAll(fetched);
				cellAdapter.setMsgs(msgs);
			}
			NewMessageActivity.this.cellAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/**
	 * Only unread messages (read < 1) are sent to the server. The global unread count drops only
	 * when the server reports success, on the main thread, so drops from quick taps and a clear
	 * do not overwrite each other.
	 */
	private void setMsgRead(final NewMessageEntity msg) {
		// A null message is ignored; a message already marked read sends no request.
		if (null != msg) {
			if (msg.getRead() < 1) {
				new Thread() {
					public void run() {
						try {
							MeeetDataIF meeetData = new MeeetDataIF();
							boolean ok = meeetData.setNewMessageRead(String
									.valueOf(msg.getMid()));
							if (ok) {
								// The decrement is posted to the main thread, where the clear
								// handler also writes the count.
								handler.post(new Runnable() {
									public void run() {
										MainService.g_newmsg_cnt--;
									}
								});
							}
						} catch (MeeetException e) {
							Log.e("NewMessageActivity set NewMsg to Read",
									e.getMessage());
						}
					};
				}.start();

			}
		}
	}

	AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The list's adapter wraps cellAdapter with the footer; with no header views, position
			// equals the index in msgs, which msgs.set below relies on.
			msg = (NewMessageEntity) parent
					.getAdapter().getItem(position);
			TextView time = (TextView) view.findViewById(R.id.new_msg_time);
			// Colors the time as visited at once, before onActivityResult adds the mid to map.
			time.setTextColor(getResources().getColor(R.color.right_sta_color));
			switch (msg.getType()) {
			case 1:
			case 2:
				// Types 1 and 2 open the blog screen only when the message has content; otherwise
				// the tap opens nothing.
				if (msg != null && msg.getCon() != null) {
					Intent intent = new Intent(NewMessageActivity.this,
							BlogDetailActivity.class);
					intent.putExtra("msg", msg);
					startActivityForResult(intent, NEW_MSG_READ);
				}
				break;
			case 3:
			case 4:
				Intent intent = new Intent(NewMessageActivity.this,
						FriendDetailActivity.class);
				intent.putExtra("msg", msg);
				startActivityForResult(intent, NEW_MSG_READ);
				break;
			case 5:
				setMsgRead(msg);
				break;
			case 6:
				setMsgRead(msg);
				break;
			case 7:
				setMsgRead(msg);
				break;
			default:
				break;
			}
			// Runs after setMsgRead, so that call still saw the unread value; once set to 1, later
			// taps on the same row send no request.
			if (msg.getRead() < 1) {
				msg.setRead(1);
				msgs.set(position, msg);
			}

			// Only types 5 to 7 stay on this screen, so only they redraw here; the other types
			// redraw on return through onActivityResult and onResume.
			if (msg.getType() >= 5 && msg.getType() <= 7) {
				cellAdapter.setMsgs(msgs);
				cellAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: first visible row 8 and 10 rows visible give index 17.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 20 messages the last item is at 19 and the footer at 20, so a load starts
		// when scrolling stops with row 20 as the last visible one.
		int itemsLastIndex = cellAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			loadmore();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code counts, so returning from a detail screen by back still marks the row as
		// visited.
		if (requestCode == NEW_MSG_READ) {
			this.map.put(msg.getMid(), true);
			// Passes the activity's own map, so every later put shows after the next redraw.
			cellAdapter.setMap(map);
			cellAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Takes a type selector (BLOG_DETAIL or FRIEND_INFO) and a message, marks the message read,
	 * then fetches the user or blog named in the message content and opens its detail screen.
	 */
	private class getInfoBody 
	extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			Object object = null;
			int type = (Integer)params[0];
			NewMessageEntity mssage = (NewMessageEntity)params[1];
			
			Map<String, String> map = mssage.getCon();
			
			try {
				// A failure to mark the message read is only logged; the detail fetch still runs.
				meeetData.setNewMessageRead(String.valueOf(mssage.getMid()));
			} catch (MeeetException e1) {
				Log.e("NewMessage", e1.getMessage());
			}
			if(type == FRIEND_INFO) {
				object = null;
				try {
					String id = map.get("uid");
					// A missing or empty uid leaves the result null, so no screen opens.
					if(!MeeetUtil.isEmpty(id)) {
					object = meeetData.userDetail(Integer.parseInt(id),
							applicaiton.getNowuser().getUid());
					}
				} catch (NumberFormatException e) {
					Log.e("New_Message", e.getMessage());
				} catch (MeeetException e) {
					Log.e("New_Message", e.getMessage());
				}

			}else if (type == BLOG_DETAIL) {				
				object = null;
				try {
					object = meeetData.getBlogsById(map.get("id"));
				} catch (MeeetException e) {
					Log.e("New_Message", e.getMessage());
				}
			}
			return object;
		}
		
		/**
		 * A UserEntity opens the friend screen and a list opens its first blog; a null result or
		 * an empty list opens nothing.
		 */
		protected void onPostExecute(Object result) {
			if(null != result) {
				if(result instanceof UserEntity) {
					UserEntity friendinfo = (UserEntity) result;
					Intent intent = new Intent(NewMessageActivity.this,
							FriendDetailActivity.class);
					intent.putExtra("friendinfo", friendinfo);
					startActivity(intent);
				} else if (result instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<BlogInfoEntity> blogs = (List<BlogInfoEntity>)result;
					if(blogs.size() > 0) {
						BlogInfoEntity blog = blogs.get(0);
						Intent intent = new Intent(NewMessageActivity.this,BlogDetailActivity.class);
						intent.putExtra("blog", blog);
						startActivity(intent);
					}
				}
			}
		}
		
	}
}
