/*
 * Lets the user pick a city for the friend search. City records live in the static list
 * MainService.g_findCitys as maps with name, id and aid entries. onCreate fills that list from a
 * private cache file or from the bundled citys asset, turns each map into a FriendEntity keyed by
 * its aid spelling, sorts the keys and builds the list adapter and a side index of first letters.
 * A tap writes the city's id and name to static fields of FindFriendTypeActivity and closes the
 * screen. A background task then fetches the list from the server, replaces the shared list when
 * the result is not smaller, and saves it to the cache file.
 */
package com.mt.android.mt;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.FriendEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MD5Util;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.CitysAdapter;
import com.mt.android.widget.RightCharacterListView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 觅友地方选择界面
 */
public class FindCityActivity extends BaseActivity implements IMeeetActivity {

	private MeeetDataIF meeetData = null;

	private ListView city_list;
	private RightCharacterListView letterListView;

	private View big_letterLayout;
	private TextView big_letter;

	@Override
	public void init() {
		
	}

	@Override
	public void refresh(Object... param) {

		super.refresh(param);
	}

	@Override
	public void onResume() {
		super.onResume();
		applicaiton.setUserFlow(applicaiton.getXun_city()); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		middle_View = View.inflate(this, R.layout.find_city_layout, null);
				leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
		Button backButton = (Button) findViewById(R.id.new_register_return);
		
		if (backButton != null) {
			backButton.setOnTouchListener(MainService.BackButtonOnTouchListener);

			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FindCityActivity.this.finish();
				}
			});
		}

		RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.nextlayout);
		if (nextLayout != null) {
			nextLayout.setVisibility(View.GONE);
		}
				
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		if (firstTextView != null) {
			firstTextView.setText("选择城市");
			TextUtil.setBold(firstTextView);
		}

		TextView welcomeTextView = (TextView) findViewById(R.id.welcom_text1);
		if (welcomeTextView != null) {
			welcomeTextView.setText("定位您所在的城市");
		}
		// This must run before the list is built below, since the loop reads g_findCitys; it does
		// nothing when the list already holds cities.
		readLocalCitysData(this);
		
		city_list = (ListView) findViewById(R.id.findcity_list);
		city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FriendEntity onecity = (FriendEntity) parent.getAdapter()
						.getItem(position);

				if (onecity != null && onecity instanceof FriendEntity) {
					FindFriendTypeActivity.sel_cityid = onecity.getUid();
					FindFriendTypeActivity.sel_citystr = onecity.getFna();
					FindCityActivity.this.finish();
				}
			}
		});

		letterListView = (RightCharacterListView) findViewById(R.id.rightCharacterListView_city);
		big_letterLayout = findViewById(R.id.big_letter_city);

		big_letterLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				big_letterLayout.setVisibility(View.GONE);
				return false;
			}
		});

		big_letter = (TextView) findViewById(R.id.big_letter_city_txt);
		// 设置字母选中监听器
		letterListView.setOnTouchingLetterChangedListener(letter_listener);
		
		try{
			//------------------------- 加载数据 --------------------------------
			ArrayList<FriendEntity> mylist=new ArrayList<FriendEntity>();
			// Each map must hold name, an Integer id and aid; a missing key or a wrong type
			// throws, and the catch below then leaves the list without an adapter.
			for(HashMap<String,Object> onemap:MainService.g_findCitys) {
				FriendEntity onecity=new FriendEntity();
				onecity.setFna(onemap.get("name").toString());
				onecity.setUid((Integer)onemap.get("id"));
				onecity.setWebnam(onemap.get("aid").toString());
				onecity.setIsreg(1); onecity.setSta("");
				mylist.add(onecity);
			}
			
			ArrayList<String> pinyinList = new ArrayList<String>();
			ArrayList<String> prefixList = new ArrayList<String>();
			ArrayList<String> tempPrefixList = new ArrayList<String>();
	
			String pinyin;
			Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();

			for (int i = 0; i < mylist.size(); i++) {
				if (!MeeetUtil.isEmpty(mylist.get(i))) {
					pinyin = mylist.get(i).getWebnam();

					// 重复的拼音追加序号以保证键唯一
					if (map.keySet().contains(pinyin)) {
						// A repeated spelling gets digits appended cumulatively until it is
						// unused: "beijing" becomes "beijing1", then "beijing12" if that is also
						// taken, so every city keeps its own map entry.
						for (int j = 1;; j++) {
							pinyin = pinyin + j;
							if (!map.keySet().contains(pinyin)) {
								break;
							}
						}
					}

					pinyinList.add(pinyin);
					map.put(pinyin, mylist.get(i));
				}
			}

			Collections.sort(pinyinList, new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}

			});

			// Collects distinct first characters in sorted order; keys anqing, beijing, beijing1,
			// chengdu give the prefixes a, b, c.
			for (int k = 0; k < pinyinList.size(); k++) {
				String firstPinyin = pinyinList.get(k);

				if (!prefixList.contains(firstPinyin.substring(0, 1))) {
					prefixList.add(firstPinyin.substring(0, 1));
				}

			}

			// The index always starts with "#", followed by the upper-case prefixes, e.g. #, A, B,
			// C.
			tempPrefixList.add("#");
			for (int i = 0; i < prefixList.size(); i++) {
				tempPrefixList.add(prefixList.get(i).toUpperCase());
			}
			letterListView.setData(tempPrefixList);

			String[] strr=new String[pinyinList.size()];
			String[] mystr=pinyinList.toArray(strr);					
			// The adapter gets the sorted keys and the key-to-city map, and the letter listener
			// later reads the keys back through getStringArr.
			CitysAdapter city_adapter = new CitysAdapter(this, mystr,
					null, map);
			
			city_list.setAdapter(city_adapter);
		
		}catch(Exception e){
			Log.e("findcityactivity",e.toString());			
		}		
		// The fetch starts after the adapter is set, and its result only goes to the shared list
		// and the cache, so new cities appear the next time this screen is built.
		readCitysDataFromWeb();
	}

	RightCharacterListView.OnTouchingLetterChangedListener letter_listener = new RightCharacterListView.OnTouchingLetterChangedListener() {

		@Override
		public void onTouchingLetterChanged(String s) {

			try {
				// touchedLetter keeps the upper-case letter for the overlay shown by onLetterChange.
				s = s.toLowerCase();
				touchedLetter = s.toUpperCase();
				int position = 0;
				CitysAdapter listAdapter = ((CitysAdapter) city_list.getAdapter());
				if (listAdapter != null) {
					String[] stringArr = listAdapter.getStringArr();
	
					// The position counts keys whose first character is below the touched letter,
					// which is the index of the first key at or after it; with anqing, beijing,
					// chengdu, touching C gives 2, and "a" always gives 0.
					for (int i = 0; i < stringArr.length; i++) {
						if ("a".equals(s)) {
							position = 0;
						} else if (MeeetUtil.character2ASCII(stringArr[i]
								.substring(0, 1)) < MeeetUtil.character2ASCII(s)) {
							position++;
						}
					}
	
					city_list.setSelectionFromTop(position, 0);
				}
	
			} catch (Exception e) {
				Log.w("onTouchingLetterChanged", e.toString());
			}
		}

		@Override
		public View onLetterChange() {

			try {
				// The overlay shows the letter stored by the last touch, and the overlay view is
				// handed back to the index view.
				big_letter.setText(touchedLetter);
				return big_letterLayout;
			} catch (Exception e) {				
				Log.w("onLetterChange", e.toString());
			}
			return null;
		}

	};

	private String touchedLetter = "";

	/**
	 * Loads cities only when the shared list is empty, so repeated calls add no duplicates. The
	 * cache file name is the MD5 of "findcitys", the same name saveCityDataToLocal writes. Any
	 * read or format failure is printed and leaves the list as it was.
	 */
	public static void readLocalCitysData(Context context) {
		int size=MainService.g_findCitys.size();
		try {
			if(size==0) {
				String filename="findcitys";
				filename=MD5Util.MD5(filename);
				ObjectInputStream obi;
				InputStream ies;
				try {
					ies=context.openFileInput(filename);					
				} catch (Exception e) {
					// 本地文件不存在时读取内置城市数据
					ies=context.getClass().getResourceAsStream("/assets/citys");
				}
				obi = new ObjectInputStream(ies);
				Object obj = obi.readObject();
				obi.close();
				if (obj != null && obj instanceof ArrayList<?>) {
					ArrayList<HashMap<String,Object>> parm = (ArrayList<HashMap<String, Object>>) obj;
					MainService.g_findCitys.addAll(parm);
				}				
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Writes the whole shared list as one serialized object, replacing the file; an empty list is
	 * not saved.
	 */
	public static void saveCityDataToLocal(Context context) {
		if(MainService.g_findCitys.size()>0) {
			try {
				String filename="findcitys";
				filename=MD5Util.MD5(filename);
				ObjectOutputStream os;
				FileOutputStream ops = context.openFileOutput(filename,
						Context.MODE_PRIVATE);
				os = new ObjectOutputStream(ops);
				os.writeObject(MainService.g_findCitys);
				os.flush();
				os.close();
								
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void readCitysDataFromWeb() {
		if(meeetData==null) meeetData=new MeeetDataIF();
		new getCitysListDataTask().execute();
		
	}

	private class getCitysListDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			ArrayList<HashMap<String, Object>> datalist = null;
			String s = "none";

			try {
				datalist = meeetData.getFindCitys(applicaiton.getNowuser()
						.getUid());
			} catch (Exception e) {

				e.printStackTrace();
			}

			// The server list is taken only if it has at least as many entries as the current one:
			// with 300 cached cities, a reply of 120 is ignored and "none" is returned.
			if (datalist != null && datalist instanceof ArrayList<?>
				&& datalist.size() >= MainService.g_findCitys.size() ) {
				MainService.g_findCitys.clear();
				MainService.g_findCitys.addAll(datalist);
				s = "ok";
			}

			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && result instanceof String
					&& result.equals("ok")) {
				// Saving uses MtActivity as the context when MainService still holds it; otherwise
				// the new list stays in memory only.
				MtActivity mtActivity=(MtActivity) MainService.getActivityByName("MtActivity");
				if (mtActivity != null){
					saveCityDataToLocal(mtActivity);
				}
			}
			super.onPostExecute(result);
		}
	}
}
