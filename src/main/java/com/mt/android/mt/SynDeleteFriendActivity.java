/*
 * Shows the friends from AllFriendActivity.deleteList as a checkable list sorted by the pinyin of
 * their names, with a letter index on the side, and deletes the chosen friends on the server.
 * onCreate builds the views, copies the list and then builds the adapter. Tapping a row or a chip
 * in the selection strip changes both sel_Friends and the adapter's check map. The finish button
 * sends the joined uids from a worker thread, and handler turns the reply into a result code and
 * either finishes or shows a failure. The result code depends on whether the launching intent
 * carried an addfids extra.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import java.util.Map;

/**
 * 同步后 删除好友
 * 
 */
public class SynDeleteFriendActivity extends BaseActivity implements
		IMeeetActivity {

	public static int NO_SYS_FRIEND;

	private MeeetDataIF meeetDate;

	/**
	 * Holds the chosen friends keyed by String.valueOf(uid). The worker thread reads its values to
	 * build the delete request, and its size drives the "(n)" counter.
	 */
	HashMap<String, FriendEntity> sel_Friends = new HashMap<String, FriendEntity>();

	private ProgressDialog pDialog;
	private TextView big_letter;
	private View big_letterLayout;
	private TextView default_text;
	private LinearLayout select_listLayout;
	private String touchedLetter = "";
	/**
	 * Holds the chip views of the selection strip under the same uid strings, so that deselecting
	 * a row can find and remove its chip.
	 */
	private Map<String, Object> layoutMap = new HashMap<String, Object>();

	private ListView inviteListView;
	private RightCharacterListView letterListView;
	private ArrayList<FriendEntity> inviteFriendList = new ArrayList<FriendEntity>();
	private TextView numselTextView;
	private int num = 0;
	private TextView addSubTView;
	private TextView addCancelTView;
	private View addView;
	private EditText addEdt;

	private ListAdapter listAdapter;
	/**
	 * Taken from the launching intent. Only whether it is null matters: non-null gives the result
	 * code NO_SYS_FRIEND, null gives AllFriendActivity.SYS_FRIEND.
	 */
	private String addfids;
	TextView hintView;
	@Override
	protected void onResume() {
		super.onResume();

		// Sets the application's user flow to the delete-contact flow each time this screen comes
		// back to the front.
		applicaiton.setUserFlow(applicaiton.getPerson_del_contact());

	}

	@Override
	public void init() {

	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
	}

	private RelativeLayout finish_layout;
	private Button return_bt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();

		middle_View = View.inflate(this, R.layout.invite_friend, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		initView();

		initInviteData();
		letterListView = (RightCharacterListView) findViewById(R.id.rightCharacterListView_invite);

		big_letterLayout = findViewById(R.id.big_letter);
		big_letter = (TextView) findViewById(R.id.textView3);
		big_letterLayout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// Any touch on the big-letter overlay hides it, and returning false lets the touch
				// pass on.
				big_letterLayout.setVisibility(View.GONE);
				return false;
			}

		});
		letterListView
				.setOnTouchingLetterChangedListener(new RightCharacterListView.OnTouchingLetterChangedListener() {

					public void onTouchingLetterChanged(final String s) {
						String letter = s.toLowerCase();
						touchedLetter = letter.toUpperCase();
						ListAdapter listAdapter = (ListAdapter) inviteListView
								.getAdapter();
						if (listAdapter != null) {
							String[] keys = listAdapter.getStringArr();
							// Example: with keys "", "li", "wang", "zhang" and "w" touched, the
							// empty key and "li" count, so selPos is 2 and "wang" scrolls to the
							// top. Touching "a" jumps to row 0.
							int selPos = 0;

							// 统计首字母排在所选字母之前的条目数，作为跳转位置
							for (int i = 0; i < keys.length; i++) {
								if ("a".equals(letter)) {
									selPos = 0;
								}

								// An empty key (a friend without a name) sorts first.
								else if (keys[i].length() == 0 || MeeetUtil.character2ASCII(keys[i]
										.substring(0, 1)) < MeeetUtil
										.character2ASCII(letter)) {
									selPos++;
								}
							}
							inviteListView.setSelectionFromTop(selPos, 0);
						}
					}

					@Override
					public View onLetterChange() {
						// The index widget shows the returned overlay holding the letter that
						// onTouchingLetterChanged stored last.
						big_letter.setText(touchedLetter);
						return big_letterLayout;
					}
				});

		// Runs only after letterListView is looked up and inviteFriendList is filled, because it
		// passes the index letters to the former and builds rows from the latter.
		refreshnetListView();

		addfids = getIntent().getStringExtra("addfids");

	}

	/**
	 * Shows a one-button notice: the cancel text and the input field of the shared dialog layout
	 * are hidden, and the confirm text closes the dialog and opens AllFriendActivity.
	 */
	public void showHintDialog() {

		final Dialog dialog = new Dialog(this);

		addView = LayoutInflater.from(this).inflate(R.layout.new_dialog, null);
		
		 hintView= (TextView) addView.findViewById(R.id.hint_txt);
	
		 addSubTView = (TextView) addView.findViewById(R.id.textSub);

		 addCancelTView = (TextView) addView.findViewById(R.id.textCancel);
		 addCancelTView.setVisibility(View.GONE);

		 addEdt = (EditText) addView.findViewById(R.id.edtCreate);
		 addEdt.setVisibility(View.GONE);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(addView);
		dialog.show();
		MainService.setViewSelEffect(SynDeleteFriendActivity.this, addSubTView, 0);

		addSubTView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dialog.cancel();
				Intent intent = new Intent(SynDeleteFriendActivity.this,
						AllFriendActivity.class);
				startActivity(intent);

			}
		});

	}

	private void initView() {
		meeetDate = new MeeetDataIF();

		pDialog = new ProgressDialog(SynDeleteFriendActivity.this);

		inviteListView = (ListView) findViewById(R.id.invitefriend_list);
		finish_layout = (RelativeLayout) findViewById(R.id.nextlayout);
		MainService.setViewSelEffect(SynDeleteFriendActivity.this,
				finish_layout, R.drawable.press_bg);

		default_text = (TextView) findViewById(R.id.deflaut_text);
		default_text.setText(R.string.delete_friend_tips);

		TextView first_text = (TextView) findViewById(R.id.register_first_text);
		first_text.setText(R.string.delete_friend);
		TextUtil.setBold(first_text);

		TextView second_text = (TextView) findViewById(R.id.welcom_text1);
		second_text.setText(R.string.delete_friend_title2);

		ImageView next_img = (ImageView) findViewById(R.id.next_img);
		next_img.setImageResource(R.drawable.new_register);
		TextView next_text = (TextView) findViewById(R.id.next_text);
		next_text.setText(R.string.finish);
		TextUtil.setBold(next_text);

		numselTextView = (TextView) findViewById(R.id.select_num);
		TextUtil.setBold(numselTextView);
		numselTextView.setText("(0)");
		default_text.setVisibility(View.VISIBLE);
		select_listLayout = (LinearLayout) findViewById(R.id.createright_sellist);

		return_bt = (Button) findViewById(R.id.new_register_return);

		return_bt.setOnTouchListener(MainService.SelColorOnTouchListener);
		return_bt.setBackgroundResource(R.drawable.delete_img);
		// Closing without deleting still sets a result, chosen the same way as after a successful
		// delete.
		return_bt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent();

				if (addfids != null) {
					setResult(NO_SYS_FRIEND, intent);
				} else {
					setResult(AllFriendActivity.SYS_FRIEND, intent);
				}
				finish();

			}
		});

		finish_layout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The progress dialog stays up until handler cancels it when the worker's message
				// arrives.
				pDialog.setMessage("删除中....");// 提示框
				pDialog.setIndeterminate(true);
				pDialog.show();

				// The delete request runs off the UI thread, and its outcome reaches the views
				// only through handler.
				new Thread() {

					public void run() {

						Message msg = new Message();

						// Joins the chosen uids with commas. For example, uids 7 and 12 give
						// "7,12" or "12,7", because HashMap iteration order is not fixed.
						String fids = "";
						for (FriendEntity onefriend : sel_Friends.values()) {

							if (fids.length() > 0) {
								fids += "," + onefriend.getUid();
							} else {
								fids += onefriend.getUid();
							}
						}

						try {

							Bundle bundle = new Bundle();
							boolean boo = false;
							// "ok" 为空表示没有选中任何好友
							String ok = null;
							if (fids.length() == 0) {

								boo = false;
							} else {
								// boo is the server's answer, and the "ok" marker records that a
								// request was actually sent.
								boo = meeetDate.delFriendsByIds(applicaiton
										.getNowuser().getUid(), fids);
								ok = "ok";
							}

							bundle.putString("ok", ok);
							bundle.putBoolean("boo", boo);
							msg.setData(bundle);

						} catch (MeeetException e) {
							e.printStackTrace();
							// Friends were chosen, so the handler shows the failure and stays open.
							msg.getData().putString("ok", "ok");
						}
						handler.sendMessage(msg);
						super.run();
					}
				}.start();

			}
		});

	}

	/**
	 * This handler is created on the UI thread while the activity is constructed, so handleMessage
	 * runs there and may update views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// There are three outcomes. If boo is true, the friends were deleted, so it reports
			// success and closes. If boo is false and there is no "ok", nothing was chosen, so it
			// closes with NO_SYS_FRIEND. Otherwise it shows a failure toast.
			boolean boo = msg.getData().getBoolean("boo");

			pDialog.cancel();

			if (boo) {

				Toast.makeText(SynDeleteFriendActivity.this, "删除成功", Toast.LENGTH_SHORT)
						.show();

				Intent intent = new Intent();

				if (addfids != null) {
					setResult(NO_SYS_FRIEND, intent);
				} else {
					setResult(AllFriendActivity.SYS_FRIEND, intent);
				}
				finish();
			} else {

				if (msg.getData().getString("ok") == null) {
					Intent intent = new Intent();

					setResult(NO_SYS_FRIEND, intent);

					finish();
				} else {

					Toast.makeText(SynDeleteFriendActivity.this, "删除失败",
							Toast.LENGTH_SHORT).show();
				}

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Toggles a friend on each row tap and keeps sel_Friends, the chip strip, layoutMap and the
	 * adapter's check map in step. The row's tick image is set directly instead of redrawing the
	 * list.
	 */
	AdapterView.OnItemClickListener friendItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			ImageView img = (ImageView) view.findViewById(R.id.c_rightitem_sel_s);

			FriendEntity friendEntity = (FriendEntity) parent
					.getAdapter().getItem(position);

			Map<String, Object> map = listAdapter.getMap1();

			if (sel_Friends.containsKey(String.valueOf(friendEntity.getUid()))) {

				sel_Friends.remove(String.valueOf(friendEntity.getUid()));
				img.setImageResource(R.drawable.select_no);

				View layout = (View) layoutMap.get(String.valueOf(friendEntity
						.getUid()));

				map.put(String.valueOf(friendEntity.getUid()), false);
				select_listLayout.removeView(layout);

			} else {

				sel_Friends.put(String.valueOf(friendEntity.getUid()),
						friendEntity);
				img.setImageResource(R.drawable.select_ok);

				View flLayout = newView(friendEntity);

				select_listLayout.addView(flLayout);

				layoutMap.put(String.valueOf(friendEntity.getUid()), flLayout);

				map.put(String.valueOf(friendEntity.getUid()), true);
			}

			// The counter and the empty-selection hint follow the set size; for example, a third
			// pick shows "(3)" and hides the hint.
			num = sel_Friends.size();
			
			
			numselTextView.setText("(" + num + ")");
			if (num == 0) {
				default_text.setVisibility(View.VISIBLE);
			} else {
				default_text.setVisibility(View.GONE);
			}

		}

	};

	/**
	 * Builds a chip for the selection strip, 50dip wide with a 16px right margin. It is tagged
	 * with the friend so that listener can undo the pick when the chip is clicked.
	 */
	private View newView(FriendEntity fri) {

		View flLayout = View.inflate(SynDeleteFriendActivity.this,
				R.layout.select_ico, null);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				DensityUtil.dip2px(SynDeleteFriendActivity.this, 50f),
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(0, 0, 16, 0);
		flLayout.setLayoutParams(lp);
		flLayout.setOnClickListener(listener);

		ImageView imageView = (ImageView) flLayout
				.findViewById(R.id.select_ico_img);
		TextView nameTextView = (TextView) flLayout
				.findViewById(R.id.select_name);

		flLayout.setTag(fri);

		// Friends whose getIsreg() is 0 get a fixed icon, and the rest load their small ("s")
		// picture asynchronously.
		if (fri.getIsreg() == 0) {
			imageView.setImageResource(R.drawable.no_register_ico);

		} else {
			String ico = MeeetUtil.getUrlStrImgType(fri.getIco(), "s");
			MeeetApplication.anseylodar.showportAnsy(imageView, ico);
		}

		nameTextView.setText(fri.getFna());

		return flLayout;

	}

	/**
	 * Undoes a pick from its chip. Unlike a row tap, it calls notifyDataSetChanged so the list
	 * redraws the tick from the check map.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			select_listLayout.removeView(v);
			FriendEntity frEntity = (FriendEntity) v.getTag();
			sel_Friends.remove(String.valueOf(frEntity.getUid()));

			Map<String, Object> map = listAdapter.getMap1();
			map.put(String.valueOf(frEntity.getUid()), false);
			listAdapter.notifyDataSetChanged();

			num = sel_Friends.size();

			numselTextView.setText("(" + num + ")");
			// Only the zero case needs handling here, because a chip tap can only shrink the set.
			if (num == 0) {
				default_text.setVisibility(View.VISIBLE);
			}
		}

	};

	private void initInviteData() {

		try {

			// Copies the entries by reference. If deleteList is null, the NullPointerException is
			// caught and logged and the list stays empty.
			for (FriendEntity onefriend : AllFriendActivity.deleteList) {

				inviteFriendList.add(onefriend);

			}
		} catch (Exception e) {
			Log.e("setfrinedlistData", e.toString());
		}
	}

	private void refreshnetListView() {

		try {

			// This is the check map handed to the adapter, with one Boolean per uid. sel_Friends
			// is empty when this runs from onCreate, so every entry starts false.
			Map<String, Object> map1 = new HashMap<String, Object>();
			for (FriendEntity onefriend : inviteFriendList) {

				if (sel_Friends.containsKey(String.valueOf(onefriend.getUid()))) {

					map1.put(String.valueOf(onefriend.getUid()), true);
				} else {
					map1.put(String.valueOf(onefriend.getUid()), false);
				}

			}

			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> letterList = new ArrayList<String>();
			ArrayList<String> rightList = new ArrayList<String>();
			Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();

			for (int i = 0; i < inviteFriendList.size(); i++) {
				// Entries that MeeetUtil.isEmpty rejects get no row. Each of the others is keyed
				// by the pinyin of its name, and map leads from that key back to the entity.
				if (!MeeetUtil.isEmpty(inviteFriendList.get(i))) {
					FriendEntity fri = inviteFriendList.get(i);
					String pinyin = MeeetUtil.converterToPinYin(fri
							.getFna());
					// 拼音重复时追加数字，保证键唯一
					if (map.keySet().contains(pinyin)) {
						for (int j = 1; true; j++) {
							pinyin = pinyin + j;
							if (!map.keySet().contains(pinyin)) {
								break;
							}
						}
					}
					keys.add(pinyin);
					map.put(pinyin, inviteFriendList.get(i));
				}
			}

			// Uses plain String order, so keys sort by character code values; for example, "li"
			// comes before "li1", which comes before "wang".
			Collections.sort(keys, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
			// Collects the distinct first characters in sorted order and skips empty keys. With
			// keys "li", "li1", "wang", the index becomes "#", "L", "W".
			for (int i = 0; i < keys.size(); i++) {
				String string = keys.get(i);
				if (string != null && string.length() > 0) {
					String c = string.substring(0, 1);
					if (!letterList.contains(c)) {
						letterList.add(c);
					}
				}
			}
			rightList.add("#");

			for (int i = 0; i < letterList.size(); i++) {
				String string = letterList.get(i);
				rightList.add(string.toUpperCase());
			}

			letterListView.setData(rightList);

			String[] array = new String[keys.size()];
			array = keys.toArray(array);

			// The adapter receives the sorted keys, the key-to-friend map and the check map. Both
			// click listeners later read that check map back through getMap1.
			listAdapter = new ListAdapter(this, array, null, map, map1);
			listAdapter.setShowPho(true);
			listAdapter.setShowSel(true);
			listAdapter.setIs_showIco(true);
			inviteListView.setAdapter(listAdapter);
			inviteListView.setOnItemClickListener(friendItemClickListener);

		} catch (Exception e) {
			Log.e("AddFriendActivity", e.toString());
		}
	}

}
