/*
 * Lists the friends held in AllFriendActivity.addList, all preselected, in an alphabetical list
 * with a side letter index and a strip of chips for the current selection. The user can toggle
 * friends from either the list or the strip. sel_Friends, layoutMap and the adapter's check map
 * (getMap1) must change together so the three views agree. The finish button sends the selected
 * uids, comma-joined, to addPhoFriend on a worker thread. The handler then shows the result and
 * either closes with SYS_FRIEND or opens SynDeleteFriendActivity when AllFriendActivity.deleteList
 * has entries.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.FriendEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.DensityUtil;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.ListAdapter;
import com.mt.android.widget.RightCharacterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SynAddFriendActivity extends BaseActivity implements
		IMeeetActivity {
	private ListView inviteListView;
	private Button return_bt;
	private LinearLayout select_listLayout;
	private RelativeLayout finish_layout;
	private MeeetDataIF meeetDate;
	private TextView numselTextView,default_text;
	private ProgressDialog pDialog;
	TextView hintView;
	private TextView addCancelTView;
	private TextView addSubTView;
	private EditText addEdt;
	private View addView;

	@Override
	protected void onResume() {
		super.onResume();
		// 流程跟踪
		applicaiton.setUserFlow(applicaiton.getPerson_add_contact());
	}

	/**
	 * Selected friends keyed by the uid as a string; the same key is used in layoutMap and the
	 * adapter's check map.
	 */
	HashMap<String, FriendEntity> sel_Friends = new HashMap<String, FriendEntity>();
	private RightCharacterListView letterListView;
	private ListAdapter listAdapter;
	private View big_letterLayout;
	private TextView big_letter;
	private String touchedLetter = "";
	/**
	 * Maps each selected uid string to its chip view in select_listLayout, so a list tap can
	 * remove the matching chip.
	 */
	private Map<String, Object> layoutMap = new HashMap<String, Object>();
	private ArrayList<FriendEntity> inviteFriendList=new ArrayList<FriendEntity>();
	private int num = 0;

	@Override
	public void init() {
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		middle_View = View.inflate(SynAddFriendActivity.this,
				R.layout.invite_friend, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// initView must run before initInviteData, because the latter writes into
		// select_listLayout and numselTextView.
		init();
		initView();
		initInviteData();

		letterListView = (RightCharacterListView) findViewById(R.id.rightCharacterListView_invite);

		big_letterLayout = findViewById(R.id.big_letter);
		big_letter = (TextView) findViewById(R.id.textView3);

		big_letterLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping the big-letter overlay hides it; returning false lets the touch continue
				// to the views beneath.
				big_letterLayout.setVisibility(View.GONE);
				return false;
			}
		});

		letterListView
				.setOnTouchingLetterChangedListener(new RightCharacterListView.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						s = s.toLowerCase();
						touchedLetter = s.toUpperCase();
						int position = 0;
						ListAdapter adapter1 = (ListAdapter) inviteListView
								.getAdapter();
						if (adapter1 != null) {
							String[] users = adapter1.getStringArr();
							for (int i = 0; i < users.length; i++) {
								// For "a" the list jumps to the top. Otherwise position counts the
								// keys whose first character ranks below the touched letter under
								// character2ASCII. Keys are sorted, so that count is the index of
								// the first key at or after the letter.
								if ("a".equals(s)) {
									position = 0;
								} else {
									// An empty key (a friend without a name) sorts first.
									int c = users[i].length() == 0 ? 0 : MeeetUtil
											.character2ASCII(users[i]
													.substring(0, 1));
									if (c < MeeetUtil.character2ASCII(s)) {
										position++;
									}
								}
							}
							inviteListView.setSelectionFromTop(position, 0);
						}
					}

					@Override
					public View onLetterChange() {
						// touchedLetter was set in onTouchingLetterChanged, so the overlay shows
						// the last letter touched, in upper case.
						big_letter.setText(touchedLetter);
						return big_letterLayout;
					}
				});

		
		// Must follow the letterListView lookup, because refreshnetListView calls setData on it;
		// otherwise the exception is logged and no adapter is set.
		refreshnetListView();

	}

	
	private void initView() {
		meeetDate = new MeeetDataIF();
		default_text=(TextView)findViewById(R.id.deflaut_text);
		default_text.setBackgroundColor(getResources().getColor(R.color.blog_ottime_color));
		default_text.setText(R.string.add_friend_tips);
		inviteListView = (ListView) findViewById(R.id.invitefriend_list);
		
		finish_layout = (RelativeLayout) findViewById(R.id.nextlayout);
		MainService.setViewSelEffect(SynAddFriendActivity.this, finish_layout,
				R.drawable.press_bg);

		pDialog = new ProgressDialog(SynAddFriendActivity.this);
		
		TextView firstTextView=(TextView)findViewById(R.id.register_first_text);
		firstTextView.setText(R.string.add_friend_syn);
		TextUtil.setBold(firstTextView);
		TextView text=(TextView)findViewById(R.id.welcom_text1);
		text.setText(R.string.add_friend_syn_title2);
		
		ImageView img=(ImageView)findViewById(R.id.next_img);
		TextView textView=(TextView)findViewById(R.id.next_text);
		TextUtil.setBold(textView);
	
		numselTextView = (TextView) findViewById(R.id.select_num);
		TextUtil.setBold(numselTextView);
		
		select_listLayout = (LinearLayout) findViewById(R.id.createright_sellist);
		return_bt = (Button) findViewById(R.id.new_register_return);
		return_bt.setOnTouchListener(MainService.SelColorOnTouchListener);
		return_bt.setBackgroundResource(R.drawable.delete_img);
		
		// Any non-null "nodelete" extra turns the next button into a finish button; only the icon
		// and label change, not the click behaviour.
		String nodelete = this.getIntent().getStringExtra("nodelete");
		if(nodelete!=null){
			img.setImageResource(R.drawable.new_register);
			textView.setText(R.string.finish);
		}else{
			img.setImageResource(R.drawable.register_next);
			textView.setText(R.string.next);
		}
		
		return_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The back button leaves without adding anyone but still reports SYS_FRIEND to the
				// caller.
				Intent intent = new Intent();
				setResult(AllFriendActivity.SYS_FRIEND, intent);
				finish();
			}
		});
		finish_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sel_Friends != null && sel_Friends.size() > 0) {
					// Before sending, the current user's uid is saved under "ishereregist" in
					// private preferences.
					SharedPreferences settings = getSharedPreferences(
							"ishereregist", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("ishereregist", applicaiton.getNowuser()
							.getUid());
					editor.commit();
					pDialog.setMessage("添加中....");
					pDialog.setIndeterminate(true);
					pDialog.show();
					
					new Thread() {
						@Override
						public void run() {
							Message msg = new Message();
							// Builds the id list without a leading comma, e.g. uids 12 and 40 give
							// "12,40"; order follows HashMap iteration, not the list.
							String addfids = "";
							Iterator<FriendEntity> iterator = sel_Friends.values().iterator();
							while(iterator.hasNext()){
								FriendEntity onefriend=iterator.next();
								if (addfids.length() > 0) {
									addfids += "," + onefriend.getUid();
								} else {
									addfids += onefriend.getUid();
								}
							}
							boolean boo = false;
							// If addPhoFriend throws, the message is sent with no data, and the
							// handler reads boo as false and shows the failure toast.
							try {
								if (addfids.length() > 0) {
									boo = meeetDate.addPhoFriend(
											applicaiton.getNowuser().getUid(),
											addfids, 2);
								}
								Bundle bundle = new Bundle();
								bundle.putBoolean("boo", boo);
								bundle.putString("addfids", addfids);
								msg.setData(bundle);
							} catch (MeeetException e) {
								e.printStackTrace();
							}
							handler.sendMessage(msg);
							super.run();
						}
					}.start();
				} else {
					
					// With nothing selected, the screen closes if there is nothing to delete;
					// otherwise it opens the delete screen with "0" as the added ids.
					if(AllFriendActivity.deleteList==null||AllFriendActivity.deleteList.size()==0){
						finish();
					}else{
						Intent intent = new Intent(SynAddFriendActivity.this,SynDeleteFriendActivity.class);
						intent.putExtra("addfids","0");
						startActivityForResult(intent,SynDeleteFriendActivity.NO_SYS_FRIEND);
					}
				}
			}
		});
	}
	/**
	 * Builds a one-button notice dialog from new_dialog: the cancel text and edit field are
	 * hidden, and the window background is made transparent so the layout's own background shows.
	 */
	public void showHintDialog() {

		final Dialog dialog = new Dialog(this);

		addView = LayoutInflater.from(this).inflate(R.layout.new_dialog, null);
		hintView = (TextView) addView.findViewById(R.id.hint_txt);
		addSubTView = (TextView) addView.findViewById(R.id.textSub);
		addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
		addCancelTView.setVisibility(View.GONE);
		addEdt = (EditText) addView.findViewById(R.id.edtCreate);
		addEdt.setVisibility(View.GONE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(addView);

		dialog.show();

		MainService.setViewSelEffect(this, addSubTView, 0);
		MainService.setViewSelEffect(this, addCancelTView, 0);

		addSubTView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Toggles a tapped friend. Deselecting drops it from sel_Friends, unticks it and removes its
	 * chip. Selecting adds a new chip and records it in layoutMap. Both paths update the adapter's
	 * check map so recycled rows redraw correctly.
	 */
	AdapterView.OnItemClickListener friendItemClickListener =new  AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ImageView img = (ImageView) view.findViewById(R.id.c_rightitem_sel_s);
			FriendEntity friendEntity = (FriendEntity) parent.getAdapter().getItem(position);
			Map<String, Object> map = listAdapter.getMap1();
			if (sel_Friends.containsKey(String.valueOf(friendEntity.getUid())))
			{
				sel_Friends.remove(String.valueOf(friendEntity.getUid()));
				img.setImageResource(R.drawable.select_no);
				
				View layout = (View) layoutMap.get(String.valueOf(friendEntity.getUid()));
				map.put(String.valueOf(friendEntity.getUid()), false);
				select_listLayout.removeView(layout);
			}
			else
			{
				sel_Friends.put(String.valueOf(friendEntity.getUid()),friendEntity);
				img.setImageResource(R.drawable.select_ok);
				View flLayout = newView(friendEntity);
				select_listLayout.addView(flLayout);
				layoutMap.put(String.valueOf(friendEntity.getUid()),
						flLayout);
				map.put(String.valueOf(friendEntity.getUid()), true);
			}
			
			
			// Recounts from sel_Friends and shows the tips text only when nothing is selected.
			num = sel_Friends.size();
			numselTextView.setText( "(" + num + ")");
			if (num == 0) {
				default_text.setVisibility(View.VISIBLE);
			} else {
				default_text.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Builds one chip for the selection strip: 50dp wide (converted to pixels), layout weight 1,
	 * and a 16px right margin. The entity is stored as the tag so the chip's click listener can
	 * find which friend to deselect.
	 */
	private View newView(FriendEntity fri) {
		View flLayout = View.inflate(SynAddFriendActivity.this,R.layout.select_ico, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DensityUtil.dip2px(SynAddFriendActivity.this, 50), ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(0, 0, 16, 0);
		flLayout.setLayoutParams(lp);
		flLayout.setOnClickListener(listener);
		
		ImageView imageView = (ImageView) flLayout.findViewById(R.id.select_ico_img);
		TextView nameTextView = (TextView) flLayout.findViewById(R.id.select_name);
		flLayout.setTag(fri);
		// Unregistered friends (isreg 0) get a fixed placeholder icon; registered ones load the
		// "s" variant of their icon URL asynchronously.
		if(fri.getIsreg()==0){
			imageView.setImageResource(R.drawable.no_register_ico);
		}else{
			String ico=MeeetUtil.getUrlStrImgType(fri.getIco(), "s");
			MeeetApplication.anseylodar.showportAnsy(imageView, ico);
		}
		nameTextView.setText(fri.getFna());
		return flLayout;
	}

	/**
	 * Tapping a chip removes it and deselects that friend. notifyDataSetChanged is needed because
	 * the list row's tick is drawn from the check map, not changed directly here.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			select_listLayout.removeView(v);
			FriendEntity frEntity=(FriendEntity) v.getTag();
			sel_Friends.remove(String.valueOf(frEntity.getUid()));
			Map<String, Object> map = listAdapter.getMap1();
			map.put(String.valueOf(frEntity.getUid()), false);
			listAdapter.notifyDataSetChanged();
			num = sel_Friends.size();
			numselTextView.setText( "(" + num + ")");
			// Only the empty case needs handling, since removing a chip can never raise the count.
			if (num == 0) {
				default_text.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Created on the UI thread, so the worker's result is handled there, where it can close the
	 * dialog and show toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean boo = msg.getData().getBoolean("boo");
			pDialog.cancel();
			if (boo) {
				String addfids=msg.getData().getString("addfids");
				// An empty id list is passed on as "0", the same value the no-selection path sends
				// to the delete screen.
				if(addfids==null||addfids.length()==0){
					addfids="0";
				}
				
				Toast.makeText(SynAddFriendActivity.this, "添加成功",
						Toast.LENGTH_SHORT).show();
				// With nothing left to delete, sync ends here and SYS_FRIEND is returned;
				// otherwise the delete screen continues with the added ids.
				if(AllFriendActivity.deleteList==null||AllFriendActivity.deleteList.size()==0){
					Intent intent = new Intent();
					setResult(AllFriendActivity.SYS_FRIEND, intent);
					Toast.makeText(SynAddFriendActivity.this, "同步完成",
						Toast.LENGTH_SHORT).show();
					
					finish();
				}else{
					Intent intent = new Intent(SynAddFriendActivity.this,SynDeleteFriendActivity.class);
					intent.putExtra("addfids",addfids);
					startActivityForResult(intent,SynDeleteFriendActivity.NO_SYS_FRIEND);
				}
				
			} else {
				Toast.makeText(SynAddFriendActivity.this, "添加失败",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	

	/**
	 * Copies every friend from AllFriendActivity.addList into the list source and preselects it
	 * with a chip. Any exception, including a null list, is only logged, leaving the screen empty.
	 */
	private void initInviteData(){
		try{
		for(FriendEntity onefriend:AllFriendActivity.addList){
			inviteFriendList.add(onefriend);
			sel_Friends.put(String.valueOf(onefriend.getUid()), onefriend);
			View flLayout = newView(onefriend);
			select_listLayout.addView(flLayout);
			layoutMap.put(String.valueOf(onefriend.getUid()),
					flLayout);
		}
		numselTextView.setText( "(" + sel_Friends.size() + ")");
		if (sel_Friends.size() == 0) {
			default_text.setVisibility(View.VISIBLE);
		}
		}catch(Exception e){
			Log.e("setfrinedlistData", e.toString());
		}
		
		
		
	}
	
	

	/**
	 * Rebuilds the adapter from inviteFriendList. Each name is converted to pinyin, used as a
	 * unique sort key, sorted, and its first letters fed to the side index.
	 */
	private void refreshnetListView() {
		try {
			// Check state per uid; because initInviteData selected every friend, all entries start
			// true.
			Map<String, Object> map1 = new HashMap<String, Object>();
			for(FriendEntity onefriend:inviteFriendList){
				if (sel_Friends.containsKey(String.valueOf(onefriend.getUid()))) {
					map1.put(String.valueOf(onefriend.getUid()), true);
				} else
					map1.put(String.valueOf(onefriend.getUid()), false);
			}
			ArrayList<String> namelists = new ArrayList<String>();
			ArrayList<String> letterlists = new ArrayList<String>();
			ArrayList<String> rightList = new ArrayList<String>();
			Map<String, FriendEntity> userMap = new HashMap<String, FriendEntity>();

			for (int i = 0; i < inviteFriendList.size(); i++) {
				// Entries that MeeetUtil.isEmpty flags are skipped and never appear in the list.
				if (!MeeetUtil.isEmpty(inviteFriendList.get(i))) {
					FriendEntity fri = inviteFriendList.get(i);
					String pinyin = MeeetUtil.converterToPinYin(fri.getFna());
					// Duplicate keys get counters appended cumulatively: a second "li" becomes
					// "li1", and a third, finding "li1" taken, becomes "li12".
					if (userMap.keySet().contains(pinyin)) {
						// append counters until the key is unique
						int j = 1;
						while (true) {
							pinyin += j;
							if (!userMap.keySet().contains(pinyin)) {
								break;
							}
							j++;
						}
					}
					namelists.add(pinyin);
					userMap.put(pinyin, inviteFriendList.get(i));
				}
			}

			// Plain String.compareTo ordering, so digits and upper case sort before lower case.
			Collections.sort(namelists, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});

			for (int i = 0; i < namelists.size(); i++) {
				String str = namelists.get(i);
				if (str != null && str.length() > 0) {
					if (!letterlists.contains(str.substring(0, 1))) {
						letterlists.add(str.substring(0, 1));
					}
				}
			}

			// The index always starts with "#", followed by each distinct first letter in sorted
			// order, upper-cased and without repeats.
			rightList.add("#");
			for (int i = 0; i < letterlists.size(); i++) {
				String string = letterlists.get(i);
				rightList.add(string.toUpperCase());
			}

			letterListView.setData(rightList);

			String[] users = new String[namelists.size()];
			users = namelists.toArray(users);
			// The adapter receives the sorted keys and resolves each one through userMap to its
			// entity and through map1 to its tick state.
			listAdapter = new ListAdapter(this, users, null, userMap, map1);
			listAdapter.setShowPho(true);
			listAdapter.setShowSel(true);
			inviteListView.setAdapter(listAdapter);
			inviteListView.setOnItemClickListener(friendItemClickListener);
		} catch (Exception e) {
			Log.e("AddFriendActivity", e.toString());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the delete screen finishes with NO_SYS_FRIEND, this screen also closes and reports
		// SYS_FRIEND to its own caller; the forwarded data is replaced by an empty intent.
		if(requestCode==SynDeleteFriendActivity.NO_SYS_FRIEND&&resultCode==SynDeleteFriendActivity.NO_SYS_FRIEND){
			Intent intent = new Intent();
			data = intent;
			setResult(AllFriendActivity.SYS_FRIEND, intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
