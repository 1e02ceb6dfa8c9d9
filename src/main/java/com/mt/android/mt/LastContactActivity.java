/*
 * Lists the current user's recent contacts in pages of eachp rows and opens a contact's detail
 * screen on tap. onCreate wires the list, a tap-to-load footer and the first fetch. After that,
 * loadmore is called from the footer click and from a scroll that comes to rest on the footer, and
 * it starts getLastContactDataTask. That task fetches the current page in the background and
 * appends it to contacts on the main thread. loading_more keeps to one running task.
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
import com.mt.android.common.MeeetException;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.LastContactAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 最近的联系人
 */
public class LastContactActivity extends BaseActivity implements IMeeetActivity,AbsListView.OnScrollListener{
	private MeeetDataIF meeetData;
	private int eachp=10;
	/**
	 * Page the next fetch asks for, starting at 1.
	 */
	private int page=1;
	private View loadMoreView;
	private View loadingview;	
	private View loadmoretxt;
	private ListView listView;
	private LastContactAdapter cellAdapter;
	/**
	 * Set when a fetch task starts and cleared in its onPostExecute, so loadmore calls made
	 * meanwhile start no extra task.
	 */
	private boolean loading_more=false;
	private int visibleItemCount;
	private int visibleLastIndex = 0;
	/**
	 * Backing rows for the adapter; each fetched page is appended here.
	 */
	private ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String,Object>>();
	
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
		applicaiton.setUserFlow(applicaiton.getPerson_recent_contact());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		middle_View=View.inflate(this, R.layout.nearly_contact, null);
		leftrightmiddle.addView(middle_View,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		meeetData=new MeeetDataIF();
		
		listView=(ListView)findViewById(R.id.contact_list);
		cellAdapter=new LastContactAdapter(this,contacts);
		loadMoreView=View.inflate(this, R.layout.more_layout, null);
		loadingview=loadMoreView.findViewById(R.id.llyt_loading);
		loadmoretxt=loadMoreView.findViewById(R.id.txt_more);
		loadMoreView.setOnClickListener(loadMoreOnClickListener);
		// Non-selectable footer, added before setAdapter, so taps on it go to
		// loadMoreOnClickListener instead of the item listener.
		listView.addFooterView(loadMoreView,null,false);
		listView.setAdapter(cellAdapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(onItemClickListener);
		
		RelativeLayout nextLayout=(RelativeLayout)findViewById(R.id.nextlayout);
		Button backBtn=(Button) findViewById(R.id.new_register_return);
		backBtn.setOnTouchListener(MainService.BackButtonOnTouchListener);
		TextView firstTextView= (TextView) findViewById(R.id.register_first_text);
		TextUtil.setBold(firstTextView);
		TextView secondTextView= (TextView) findViewById(R.id.welcom_text1);
		nextLayout.setVisibility(View.GONE);
		firstTextView.setText(R.string.near_tip);
		secondTextView.setText(R.string.last_contact_title);
		
		// The first page is requested once the views are wired.
		loadmore();
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadmore(){
		// The spinner is shown on every call, even when no new task starts because one is still
		// running.
		if(loadingview!=null){
			loadingview.setVisibility(View.VISIBLE);
		}
		if(loadmoretxt!=null){
			loadmoretxt.setVisibility(View.GONE);
		}
		if(!loading_more){
			loading_more=true;
			new getLastContactDataTask().execute();
		}
	}
	
	
	private class getLastContactDataTask extends AsyncTask<Void, Void, String> {
		private ArrayList<HashMap<String, Object>> fetched;
		@Override
		protected String doInBackground(Void... params) {
			String state = "";
			try {
				fetched= meeetData.getLastContact(applicaiton
						.getNowuser().getUid(),eachp,page);
				// Only reached when getLastContact returns without throwing, so after a failure
				// the same page is requested again.
				page=page+1;
			} catch (Exception e) {
				try {
					e.printStackTrace();
				}catch(Exception e1){Log.e("getLastContactDataTask",e1.getMessage());}
			}
			return state;
		}
		@Override
		protected void onPostExecute(String result) {
			// Restores the footer to its "more" text and clears the flag so another fetch may
			// start.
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
				contacts.addAll(fetched);
				cellAdapter.setContacts(contacts);
			}
			cellAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	
	@SuppressWarnings("unchecked")
	AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {
			HashMap<String, Object> map=(HashMap<String, Object>) parent.getAdapter().getItem(position);
			int ruid=(Integer)map.get("ruid");
			int suid=(Integer)map.get("suid");
			// Picks the other party of the contact: with current uid 7, ruid 7 and suid 3 open
			// user 3; with ruid 5 and suid 7 open user 5.
			int id=suid;
			if(ruid==applicaiton.getNowuser().getUid()){
				id=suid;
			}else{
				id=ruid;
			}
			try {
				// Loads the chosen user's details as seen by the current user, then opens
				// FriendDetailActivity under the "friendinfo" extra that HistoryActivity also
				// reads; on MeeetException nothing opens.
				UserEntity fri=meeetData.userDetail(id, applicaiton.getNowuser().getUid());
				Intent intent = new Intent(LastContactActivity.this, FriendDetailActivity.class);
				intent.putExtra("friendinfo", fri);
				startActivity(intent);
			} catch (MeeetException e) {
				e.printStackTrace();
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
        // Index of the last visible row, footer included: first row 0 with 11 visible gives 10.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = cellAdapter.getCount() - 1; // 数据集最后一项的索引 
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项 
        // With 10 contacts at 0 to 9 the footer is at 10, so settling with index 10 last visible
        // calls loadmore; with none, the footer at 0 triggers it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex) {
             loadmore();
        }
	}
}
