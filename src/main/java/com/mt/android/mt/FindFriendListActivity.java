/*
 * Shows a grid of people taken from a server list for the current user, keeping only those whose
 * uid also appears in the local friend groups with gid 2. onCreate builds the views and reads the
 * "withjustgo" extra. It then fills a uid lookup and posts two background tasks: one calls
 * setInFindFunction and the other fetches the list. The fetch task filters and enriches the
 * entries and, on the main thread, shows a status view and refills the grid. Tapping an entry
 * stores its uid in MainService.find_sel_uid, then either opens FindFriendTypeActivity or
 * finishes, depending on withJustGo.
 */
package com.mt.android.mt;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.FindIconListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class FindFriendListActivity extends BaseActivity implements IMeeetActivity {
	GridView icon_list;
	/**
	 * The adapter holds this same list object, so it is only replaced in onPostExecute on the main
	 * thread, by clear and addAll followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, Object>> icon_dataList = new ArrayList<HashMap<String, Object>>();
	FindIconListAdapter list_Adapter;

	// Controls
	Boolean is_loading = false;
	/**
	 * The status views below may be null; every use checks for that first.
	 */
	ProgressBar progress_bar;
	View nopho_view;
	View nofind_view;
	View neterr_view;

	private MeeetDataIF meeetData = null;

	/**
	 * Filled once in onCreate and later read from the fetch task's background thread; if one uid
	 * is in several gid 2 groups, the last entry put wins.
	 */
	SparseArray<FriendEntity> all_Phonefriend = new SparseArray<FriendEntity>();

	/**
	 * Defaults to true when the intent has no "withjustgo" extra. It decides whether the bottom
	 * bar shows and what an item tap does.
	 */
	private Boolean withJustGo = true; // true:是否带直接前往按钮

	@Override
	public void init() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		middle_View = View.inflate(this, R.layout.findfriend_layout, null);
		leftrightmiddle.addView(
				middle_View,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		Button backButton = (Button) findViewById(R.id.new_register_return);
		backButton.setOnTouchListener(MainService.BackButtonOnTouchListener);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clears any selection so that nothing chosen on this screen is left behind after
				// going back.
				MainService.find_sel_uid = 0;
				finish();
			}
		});
		RelativeLayout nextlayout = (RelativeLayout) findViewById(R.id.nextlayout);
		TextView textview = (TextView) findViewById(R.id.register_first_text);
		nextlayout.setVisibility(View.GONE);
		if (textview != null) {
			textview.setText(R.string.findfriend_title1);
			TextUtil.setBold(textview);
		}

		textview = (TextView) findViewById(R.id.welcom_text1);
		textview.setText(R.string.findfriend_subtitle1);

		icon_list = (GridView) findViewById(R.id.findfriend_iconlist);
		list_Adapter = new FindIconListAdapter(this, icon_dataList);
		icon_list.setAdapter(list_Adapter);
		list_Adapter.notifyDataSetChanged();
		icon_list.setOnItemClickListener(iconItemClickListener);

		progress_bar = (ProgressBar) findViewById(R.id.findfriend_progress);

		nopho_view = findViewById(R.id.findfriend_nopho);
		nofind_view = findViewById(R.id.findfriend_nofind);
		neterr_view = findViewById(R.id.findfriend_neterr);

		Intent oldintent = this.getIntent();
		if (oldintent != null) {
			Bundle bld = oldintent.getExtras();
			if (bld != null) {
				// The extra must be a Boolean, since it is cast directly.
				Serializable tmpextras = bld.getSerializable("withjustgo");
				if (tmpextras != null)
					withJustGo = (Boolean) tmpextras;
			}
		}

		// True keeps the just-go button and wires it up; false hides the whole bottom bar instead.
		if (withJustGo) {
			Button btn = (Button) findViewById(R.id.findfriend_justgo_btn);
			if (btn != null) {
				MainService.setViewSelEffect(this, btn,
						R.drawable.findfriend_bluebtn_h);
				btn.setOnClickListener(justGoBtnClickListener);
				btn.getPaint().setFakeBoldText(true);
			}
		} else {
			View barlayout = findViewById(R.id.findfriend_bottom);
			if (barlayout != null)
				barlayout.setVisibility(View.GONE);
		}

		// Only groups with gid 2 feed the lookup; friends in other groups never match a server
		// entry.
		for (FriendGroupEntity onegroup : MainService.g_groupFriend) {
			if (onegroup.getGid() == 2) {
				for (FriendEntity onefri : onegroup.getFri()) {
					all_Phonefriend.put(onefri.getUid(), onefri);
				}
			}
		}

		// 更新位置
		MtActivity mtActivity = (MtActivity) MainService
				.getActivityByName("MtActivity");
		if (mtActivity != null) {
			mtActivity.updateLocation();
		}

		meeetData = new MeeetDataIF();

		// Posting delays both tasks until the grid's queue runs after onCreate, and meeetData must
		// already exist at that point.
		icon_list.post(new Runnable() {
			public void run() {
				getFriendListData();
				setInFindFunction();
			}
		});
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
	}

	private void getFriendListData() {
		// Stops a second fetch from starting while one is running; onPostExecute clears the flag.
		if (!is_loading) {
			is_loading = true;
			new getFriendListDataTask().execute();
		}
	}

	private void setInFindFunction() {
		new setInFindFunctionTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		applicaiton.setUserFlow(applicaiton.getMain_xun());
	}

	private class setInFindFunctionTask extends
			AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Any failure is only printed, and the returned string is not used.
			try {
				meeetData.setInFindFunction(applicaiton.getNowuser().getUid());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
	}
	
	private class getFriendListDataTask extends
			AsyncTask<Void, Void, String> {
		/**
		 * Each task has its own list: filled on the background thread, then read on the main
		 * thread only after doInBackground ends.
		 */
		private ArrayList<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
		@Override
		protected String doInBackground(Void... params) {
			ArrayList<HashMap<String, Object>> datalist = null;
			try {
				datalist = meeetData.getFindFriendList(applicaiton
						.getNowuser().getUid());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns "err" when the fetch threw or gave null, "nopho" when the server list is
			// empty and the lookup is empty, "nofind" when only the server list is empty. "ok" is
			// returned even if no entry matched, leaving the grid empty. The matches are kept in
			// found, which the shown list takes in onPostExecute.
			if (datalist != null) {
				if (datalist.size() != 0) {
					for (HashMap<String, Object> onewebdata : datalist) {
						// The "uid" value must be an Integer for the cast. Example: an entry with
						// uid 42, when 42 is in the lookup, gets "ico" and "nam" copied from that
						// FriendEntity and is kept.
						Object uidobject = onewebdata.get("uid");
						if (uidobject != null) {
							FriendEntity onefri = all_Phonefriend
									.get((Integer) uidobject);
							if (onefri != null && onefri instanceof FriendEntity) {
								onewebdata.put("ico", onefri.getIco());
								onewebdata.put("nam", onefri.getFna());
								found.add(onewebdata);
							}
						}
					}
					return "ok";
				} else
					return all_Phonefriend.size() == 0 ? "nopho" : "nofind";
			} else
				return "err";
		}

		@Override
		protected void onPostExecute(final String result) {
			if (is_loading)
				is_loading = false;

			// All three status views are hidden first, so at most one shows afterwards, and an
			// "ok" result leaves them all hidden.
			if (neterr_view != null)
				neterr_view.setVisibility(View.GONE);
			if (nopho_view != null)
				nopho_view.setVisibility(View.GONE);
			if (nofind_view != null)
				nofind_view.setVisibility(View.GONE);
			if (result.equals("err")) {
				if (neterr_view != null)
					neterr_view.setVisibility(View.VISIBLE);
			} else if (result.equals("nopho")) {
				// The "nopho" and "nofind" views each carry their own invite button, and both lead
				// to inviteActivity.
				if (nopho_view != null) {
					nopho_view.setVisibility(View.VISIBLE);
					Button invitebtn = (Button) nopho_view
							.findViewById(R.id.findfriend_nopho_btn);
					if (invitebtn != null)
						invitebtn
								.setOnClickListener(inviteBtnClickListener);
				}
			} else if (result.equals("nofind")) {
				if (nofind_view != null) {
					nofind_view.setVisibility(View.VISIBLE);
					Button invitebtn = (Button) nofind_view
							.findViewById(R.id.findfriend_nofind_btn);
					if (invitebtn != null)
						invitebtn
								.setOnClickListener(inviteBtnClickListener);
				}
			}

			// The progress bar is hidden for every result, errors included.
			if (progress_bar != null)
				progress_bar.setVisibility(View.GONE);

			// The shown list changes here, on the main thread, where the grid is told.
			icon_dataList.clear();
			icon_dataList.addAll(found);
			list_Adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	AdapterView.OnItemClickListener iconItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, final View v,
				int position, long l) {
			// If the position is out of range or has no uid, find_sel_uid keeps its earlier value,
			// but the navigation below still happens.
			if (position < icon_dataList.size()) {
				HashMap<String, Object> onewebdata = icon_dataList.get(position);
				if (onewebdata != null && onewebdata instanceof HashMap) {
					Object uidobject = onewebdata.get("uid");
					if (uidobject != null)
						MainService.find_sel_uid = (Integer) uidobject;
				}
			}
			// With the just-go bar, a tap moves on to the type screen. Without it, the screen
			// closes and the choice stays in MainService.find_sel_uid.
			if (withJustGo) {
				Intent intent = new Intent(FindFriendListActivity.this,
						FindFriendTypeActivity.class);
				startActivity(intent);
			} else {
				finish();
			}
		}
	};

	OnClickListener inviteBtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(FindFriendListActivity.this,
					inviteActivity.class);
			startActivity(intent);
		}
	};

	OnClickListener justGoBtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Going on without picking anyone clears the selection to 0, as the back button does.
			MainService.find_sel_uid = 0;
			Intent intent = new Intent(FindFriendListActivity.this,
					FindFriendTypeActivity.class);
			startActivity(intent);
		}
	};
}
