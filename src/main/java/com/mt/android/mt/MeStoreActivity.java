/*
 * Shows the signed-in user's collected blogs as a paged list and opens a detail screen when one is
 * tapped. onCreate builds the list with a footer row and posts the first loadmore call. Later
 * pages start from a footer click or from a scroll that stops on that footer. Each
 * getstoreBlogDataTask fetches page nowpage of eachp entries on a background thread and appends
 * them to blog_cell_data, and the adapter is refreshed on the UI thread. MainService.g_store_cnt
 * decides whether the adapter is created and whether any fetch starts.
 */
package com.mt.android.mt;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏
 * 
 */
public class MeStoreActivity extends BaseActivity implements IMeeetActivity,
		AbsListView.OnScrollListener {
	private ListView storeBlogList = null;
	private TableCellAdapter cellAdapter = null;
	/**
	 * Page size sent to the server; a page shorter than this marks the end of the collection.
	 */
	private int eachp = 20;
	/**
	 * One-based number of the next page to request.
	 */
	private int nowpage = 1;
	private MeeetDataIF meeetData = null;
	/**
	 * Filled by the background task and shown by the adapter, which is given this same list.
	 */
	private ArrayList<BlogInfoEntity> blog_cell_data = new ArrayList<BlogInfoEntity>();
	private View loadMoreView;
	private boolean loading_more = false;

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
		// Marks the collection screen as the current user flow each time it returns to the front.
		applicaiton.setUserFlow(applicaiton.getPerson_collection());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// the adapter only exists when there are stored blogs
		if (cellAdapter != null) {
			cellAdapter.releaseVoice();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		middle_View = View.inflate(MeStoreActivity.this,
				R.layout.store_activity, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		initView();
		this.storeBlogList = (ListView) this.findViewById(R.id.store_list);

		// With a count of zero no adapter is made, so every later use of cellAdapter outside the
		// fetch path checks it for null.
		if (MainService.g_store_cnt > 0) {
			this.cellAdapter = new TableCellAdapter(MeStoreActivity.this,
					this.blog_cell_data);
			cellAdapter.showicon = true;
			this.storeBlogList.setAdapter(cellAdapter);
		}

		this.loadMoreView = View.inflate(MeStoreActivity.this,
				R.layout.more_layout, null);
		this.loadMoreView.setOnClickListener(this.loadMoreOnClickListener);
		// As a non-selectable footer it takes no item clicks and sits at index getCount() of the
		// adapter in the list.
		this.storeBlogList.addFooterView(this.loadMoreView, null, false);

		this.storeBlogList.setSelector(R.color.transparent);

		this.storeBlogList.setOnItemClickListener(this.blogItemClickListener);
		this.storeBlogList.setOnScrollListener(this);

		this.meeetData = new MeeetDataIF();

		// Posting runs the first fetch after onCreate returns and the list is attached.
		storeBlogList.post(new Runnable() {
			@Override
			public void run() {
				loadmore();
			}
		});
	}

	private RelativeLayout noneLayout;

	private void initView() {
		noneLayout = (RelativeLayout) findViewById(R.id.nextlayout);
		noneLayout.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.register_first_text);
		title.setText(R.string.favorite);
		TextUtil.setBold(title);

		((TextView) findViewById(R.id.welcom_text1))
				.setText(R.string.store_title);

		backButton = (Button) findViewById(R.id.new_register_return);
		backButton.setOnTouchListener(MainService.BackButtonOnTouchListener);
		// Stops adapter playback before the screen closes.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cellAdapter != null) {
					cellAdapter.stopVoice();
				}
				finish();
			}
		});
	}

	private Button backButton;

	View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			loadmore();
		}
	};

	private int visibleItemCount;
	/**
	 * Index of the last visible row, footer included; first visible row 15 with 6 rows on screen
	 * gives 20.
	 */
	private int visibleLastIndex = 0;

	/**
	 * loading_more blocks a second request while one is pending. Only onPostExecute clears it, so
	 * with no collected blogs no request starts and the spinner is not shown.
	 */
	private void loadmore() {
		if (!loading_more && MainService.g_store_cnt > 0) {
			loading_more = true;
			View loadingview = loadMoreView.findViewById(R.id.llyt_loading);
			View loadmoretxt = loadMoreView.findViewById(R.id.txt_more);

			if (loadingview != null)
				loadingview.setVisibility(View.VISIBLE);
			if (loadmoretxt != null)
				loadmoretxt.setVisibility(View.GONE);

			// The footer keeps its loading state until onPostExecute of this task.
			new getstoreBlogDataTask().execute();
		}
	}

	private class getstoreBlogDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// Runs off the UI thread; on an exception it logs and returns "", so the list is
				// unchanged and a later loadmore can run.
				List<BlogInfoEntity> blogs = meeetData.getstoreBloglist(
						eachp, nowpage, applicaiton.getNowuser().getUid());
				if (blogs != null && blogs.size() > 0) {
					blog_cell_data.addAll(blogs);
					// Advances only on a nonempty page, so an empty or failed page is asked for
					// again next time.
					nowpage++;
				}
				// A short page shows that every collected blog is loaded.
				return blogs != null && blogs.size() < eachp ? "all" : "";
			} catch (Exception e) {
				Log.w("get storeblogdata in bg", e.toString());
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (loading_more) {
				loading_more = false;
				View loadingview = loadMoreView.findViewById(R.id.llyt_loading);
				View loadmoretxt = loadMoreView.findViewById(R.id.txt_more);

				if (loadingview != null)
					loadingview.setVisibility(View.GONE);
				if (loadmoretxt != null)
					loadmoretxt.setVisibility(View.VISIBLE);
			}
			// Once all are loaded, g_store_cnt is set to the number of items this screen holds.
			if ("all".equals(result))
				MainService.g_store_cnt = blog_cell_data.size();
			// Passes the same list again, then redraws so the appended rows appear.
			cellAdapter.setCell_data(blog_cell_data);
			cellAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	AdapterView.OnItemClickListener blogItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Stops adapter playback before leaving for the detail screen.
			cellAdapter.stopVoice();
			// The item is read through the list's own adapter at the clicked position.
			BlogInfoEntity blog = (BlogInfoEntity) parent.getAdapter()
					.getItem(position);
			Intent intent = new Intent(MeStoreActivity.this,
					BlogDetailActivity.class);
			intent.putExtra("blog", blog);
			startActivity(intent);
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		this.visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (cellAdapter == null) {
			return;
		}
		int itemsLastIndex = cellAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		// With 20 blogs, itemsLastIndex is 19 and the footer is index 20, so a fetch starts when
		// scrolling stops with the footer as the last visible row.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& this.visibleLastIndex == lastIndex) {
			this.loadmore();
		}
	}
}
