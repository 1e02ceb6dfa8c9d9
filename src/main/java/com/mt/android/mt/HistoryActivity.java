/*
 * Shows, page by page, the history entries between the current user and the friend passed in the
 * "friendinfo" extra. onCreate builds the list with a tap-to-load footer and starts the first
 * fetch. After that, loadmore is called from the footer click and from a scroll that stops on the
 * footer, and it starts getHistoryDataTask. That task fetches eachp rows for the current page in
 * the background and appends them to historys on the main thread. The loading_more flag keeps to
 * one running fetch, and tapping a type 1 or 2 entry loads that blog and opens BlogDetailActivity.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.HistoryAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 轨迹列表页面
 */
public class HistoryActivity extends BaseActivity implements IMeeetActivity,AbsListView.OnScrollListener{
	private MeeetDataIF meeetData;
	/**
	 * Rows asked for per fetch; page is the 1-based page the next fetch asks for.
	 */
	private int eachp=10;
	private int page=1;
	private int visibleItemCount;
	private View loadingview;
	private View loadMoreView;	
	private View loadmoretxt;
	private ListView listView;
	private HistoryAdapter cellAdapter;
	/**
	 * True from the moment a fetch task starts until its onPostExecute runs, so a loadmore call
	 * made meanwhile starts no second task.
	 */
	private boolean loading_more=false;
    private TextView year, month, day;
	private UserEntity friendInfo;
	private int visibleLastIndex = 0;
	/**
	 * Backing rows for the adapter; rows are only appended here, so fetched pages pile up in fetch
	 * order.
	 */
	private ArrayList<HashMap<String, Object>> historys = new ArrayList<HashMap<String,Object>>();
	private int visibleItemIndex;
	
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
		// Records this screen in the application's user flow each time it comes to the front.
		applicaiton.setUserFlow(applicaiton.getFriendDetail_contactHistory());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		middle_View=View.inflate(this, R.layout.ac_history, null);
		leftrightmiddle.addView(middle_View,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		meeetData=new MeeetDataIF();
		
		final Intent intent=getIntent();
		// The friend must arrive as a serializable "friendinfo" extra; getExtras() and friendInfo
		// are used without null checks, and the friend's uid filters the history fetch.
		friendInfo=(UserEntity)intent.getExtras().getSerializable("friendinfo");
		
		listView=(ListView)findViewById(R.id.ac_history_list);
		cellAdapter=new HistoryAdapter(this,historys, friendInfo.getNam());
		loadMoreView=View.inflate(this, R.layout.more_layout, null);
		loadingview=loadMoreView.findViewById(R.id.llyt_loading);
		loadmoretxt=loadMoreView.findViewById(R.id.txt_more);
		ImageView imView = (ImageView) loadMoreView.findViewById(R.id.imageView1);
		imView.setVisibility(View.VISIBLE);
		loadMoreView.setOnClickListener(loadMoreOnClickListener);
		// Added as a non-selectable footer so taps reach loadMoreOnClickListener rather than the
		// item listener; it goes in before setAdapter, which older platform versions require for
		// footers.
		listView.addFooterView(loadMoreView,null,false);
		listView.setAdapter(cellAdapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(ItemClickListener);
		
        year = (TextView) findViewById(R.id.year);
        month = (TextView) findViewById(R.id.month);
        day = (TextView) findViewById(R.id.day);
		
		RelativeLayout nextLayout=(RelativeLayout)findViewById(R.id.nextlayout);
		Button backBtn=(Button) findViewById(R.id.new_register_return);
		backBtn.setOnTouchListener(MainService.BackButtonOnTouchListener);
		TextView firstTextView= (TextView) findViewById(R.id.register_first_text);
		TextUtil.setBold(firstTextView);
		TextView secondTextView= (TextView) findViewById(R.id.welcom_text1);
		nextLayout.setVisibility(View.GONE);
		firstTextView.setText(R.string.history);
		secondTextView.setText(R.string.history_title);
		
		// The first page is requested as soon as the views exist.
		loadmore();
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadmore(){
		// The loading indicator is shown on every call, even when a fetch is already running and
		// no new task starts.
		if(loadingview!=null){
			loadingview.setVisibility(View.VISIBLE);
		}
		if(loadmoretxt!=null){
			loadmoretxt.setVisibility(View.GONE);
		}
		if(!loading_more){
			loading_more=true;
			new getHistoryDataTask().execute();
		}
	}
	
	
	private class getHistoryDataTask extends AsyncTask<Void, Void, String> {
		private ArrayList<HashMap<String, Object>> fetched;
		@Override
		protected String doInBackground(Void... params) {
			String state = "";
			try {
				fetched= meeetData.getHistory(applicaiton
						.getNowuser().getUid(),eachp,page,friendInfo.getUid());
				// Reached only when getHistory returns without throwing, so a failed fetch leaves
				// page unchanged and the next loadmore asks for the same page again.
				page=page+1;
			} catch (Exception e) {
				try {
					e.printStackTrace();
				}catch(Exception e1){Log.e("getHistoryDataTask",e1.getMessage());}
			}
			return state;
		}
		@Override
		protected void onPostExecute(String result) {
			// Swaps the footer back from the spinner to the "more" text and clears the flag so the
			// next loadmore can start a task.
			if(loading_more){
				loading_more=false;
				View loadingview=loadMoreView.findViewById(R.id.llyt_loading);
				View loadmoretxt=loadMoreView.findViewById(R.id.txt_more);
				if(loadingview!=null){
					loadingview.setVisibility(View.GONE);
				}
				if(loadmoretxt!=null){
					loadmoretxt.setVisibility(View.VISIBLE);
				}
			}
			// The shown list changes here, on the main thread, where the list is told.
			if(fetched!=null){
				historys.addAll(fetched);
				cellAdapter.setHistorys(historys);
			}
			cellAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	
	@SuppressWarnings("unchecked")
	AdapterView.OnItemClickListener ItemClickListener=new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId){
			// The adapter from parent wraps the footer, so position maps straight to a row map
			// from historys.
			HashMap<String, Object> map=(HashMap<String, Object>) parent.getAdapter().getItem(position);
			int id=(Integer) map.get("id");
			// Only types 1 and 2 open a blog; every other type ignores the tap.
			switch ((Integer)map.get("type")) {	
			case 1:
			case 2:
				if(map!=null&&map.size()!=0){
					Intent intent = new Intent(HistoryActivity.this, BlogDetailActivity.class);
		    		try {
		    			// The blog is looked up by the row's id and only the first result is
		    			// passed on; a null or empty result shows a toast saying the article no
		    			// longer exists.
		    			ArrayList<BlogInfoEntity> blogInfoEntity=(ArrayList<BlogInfoEntity>) meeetData.getBlogsById(String.valueOf(id));
		    			if(blogInfoEntity!=null&&blogInfoEntity.size()>0){
		    				intent.putExtra("blog", blogInfoEntity.get(0));
		    				startActivity(intent);		
		    			}
		    			else{
		    				Toast.makeText(HistoryActivity.this, "该文章已经不存在!", Toast.LENGTH_SHORT).show(); 
		    			}
					} catch (MeeetException e) {
						e.printStackTrace();
					}    		
				}
				break;	
			default:
				break;		
			}
		}
	};
	
	View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadmore();						
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount; 
        // Index of the last visible row, footer included: first row 5 with 6 rows visible gives
        // 10.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
        visibleItemIndex = firstVisibleItem; 
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = cellAdapter.getCount() - 1; // 数据集最后一项的索引 
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项 
        // With 10 data rows at 0 to 9 the footer sits at 10, so lastIndex is 10 and a scroll that
        // settles with the footer as last visible row calls loadmore; with no rows, lastIndex 0 is
        // the footer itself.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex) {
             loadmore();
        }
	}
}
