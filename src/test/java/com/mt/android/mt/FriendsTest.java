/*
 * Drives the app on a simulated phone to check friend lists, contact sync, SMS invitations,
 * circles, friend profiles and strangers from start to finish. Each test seeds users, address
 * books and groups on the server through Seed and MeeetDataIF, logs in, taps views by id, and then
 * checks both what the screens show and what the server's groups hold, read back through members.
 * The helpers share the uid and pho fields that register fills in, so register or me must run
 * before members or a logIn with pho. Tests wait for screens, texts and toasts instead of sleeping
 * a fixed time, because service calls finish off the main thread.
 */
package com.mt.android.mt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.contacts.StubContactsProvider;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.host.PhoneHost;
import com.mt.android.host.Seed;
import com.mt.android.logic.MainService;
import com.mt.android.widget.RightCharacterListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Friends and circles (issue 7): the main screen's friend panel, all friends and the contact sync,
 * SMS invitations, circles, a friend's profile, recent contacts and strangers; then the rules and
 * error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * A new PhoneHost per test, built in setUp and shut down in tearDown, so screens from one test
	 * are not reused by the next.
	 */
	private PhoneHost phone;
	/**
	 * Set by register and then read by members and by the tests' own server calls; it is the id of
	 * the user "我" that the tests log in as.
	 */
	private int uid;
	/**
	 * The phone number "我" registers and logs in with; the helpers always pair it with the
	 * password "123456".
	 */
	private String pho;

	@Before
	public void setUp() {
		phone = new PhoneHost();
	}

	@After
	public void tearDown() {
		// the service's last answers reach the screens before they go
		phone.waitServiceIdle();
		phone.pump();
		phone.shutdown();
	}

	/** Registers "我", whose address book (uploaded before) holds the given names and phones. */
	private void register(String... namePho) {
		pho = Seed.newPhone();
		uid = Seed.register("我", pho, "123456");
		// Seed.book receives the flat name, phone, name, phone list unchanged; me reads the same
		// pairs two at a time.
		Seed.book(uid, namePho);
	}

	/** Registers "我" with these contacts on the server and in the phone, and logs in. */
	private void me(String... namePho) {
		register(namePho);
		// namePho alternates name and phone, so i steps by two and reads the phone at i + 1; an
		// odd-length list throws at its last name.
		for (int i = 0; i < namePho.length; i += 2) {
			// The stub contacts receive the same pairs as the server's book, so the phone's
			// address book and the server agree at login.
			StubContactsProvider.add(namePho[i], namePho[i + 1]);
		}
		// Login comes only after both books are filled, so the app's first load already sees these
		// contacts.
		phone.logIn(pho, "123456");
	}

	private ListView rightList() {
		return (ListView) phone.view(R.id.mainright_list);
	}

	/** The names in the server's group gid of the user, as the app's client reads them. */
	private String members(int gid) {
		// A new MeeetDataIF reads the server directly rather than the app's cache; a gid with no
		// matching group gives "[]".
		ArrayList<String> names = new ArrayList<String>();
		for (FriendGroupEntity g : new MeeetDataIF().getFriendGroup(uid)) {
			if (g.getGid() == gid) {
				for (FriendEntity f : g.getFri()) {
					names.add(f.getFna());
				}
			}
		}
		// Sorting makes the result independent of the server's order, so tests compare fixed
		// strings such as "[张三, 李四]", ordered by String.compareTo.
		Collections.sort(names);
		return names.toString();
	}

	private Dialog dialog() {
		// Always the most recently shown dialog, so the dialog helpers must run right after the
		// tap that opens it.
		return ShadowDialog.getLatestDialog();
	}

	/** Types a circle name into the open name dialog and confirms it. */
	private void enterCircleName(String name) {
		((EditText) dialog().findViewById(R.id.edtCreate)).setText(name);
		// The confirm tap reads the name from the field set just above; the field and the button
		// must belong to the same latest dialog.
		phone.click(dialog().findViewById(R.id.textSub));
	}

	/** The texts the rows of a list show. */
	private String rows(int listId) {
		// Pumping first lets pending adapter changes be laid out before the children are read.
		phone.pump();
		StringBuilder b = new StringBuilder();
		ListView list = phone.view(listId);
		// Only laid-out children are visited, so rows scrolled out of view are not part of the
		// result.
		for (int i = 0; i < list.getChildCount(); i++) {
			rowTexts(list.getChildAt(i), b);
		}
		return b.toString();
	}

	private static void rowTexts(View v, StringBuilder b) {
		// A view that is not VISIBLE is skipped together with everything under it, so hidden
		// labels inside a row add nothing.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			// Each visible text is followed by '|', so a row with a name and a status yields
			// "张三|在上班|".
			b.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				rowTexts(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	private String text(int id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	/** The footer ("more") of a list that has one. */
	private static View footer(ListView list) {
		// The cast requires a list built with a header or footer; a plain adapter throws
		// ClassCastException here.
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the last position, count - 1; a null convertView makes the adapter build
		// that view afresh.
		return a.getView(a.getCount() - 1, null, list);
	}

	/** Opens the profile of a friend from the main screen's right panel. */
	private void openFriend(String name) {
		// The friend bar opens the right panel; its rows exist only after this tap.
		phone.click(phone.view(R.id.main_friend_bar));
		phone.clickRow(rightList(), name);
		phone.waitFor(FriendDetailActivity.class);
		// The short idle lets the profile's loads land before callers read its views.
		phone.idle(500);
	}

	private static String toast() {
		// String.valueOf turns the absence of any toast into the text "null" rather than failing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Picks the circle in the profile's circle panel and sends the choice. */
	private void chooseCircle(String name) {
		// The idle gives the circle panel time to fill before its rows are searched.
		phone.idle(300);
		phone.clickRow((ListView) phone.view(R.id.createleft_list), name);
		phone.click(phone.view(R.id.createleft_send));
	}

	/** Taps a row of the main screen's left panel (circles and the like). */
	private void pick(String row) {
		// The left panel has to be opened through the title button before its list can be clicked.
		phone.click(phone.view(R.id.title_im_set));
		phone.clickRow((ListView) phone.view(R.id.mainleftlist_list), row);
	}

	@Test
	public void rightPanelListsFriendsByLetterAndInvites() {
		// Only 张三 is registered; 王五 and the seven others in the book stay unregistered.
		String zhang = Seed.newPhone();
		Seed.register("张三", zhang, "123456");
		String wang = Seed.newPhone();
		List<String> book = new ArrayList<String>(Arrays.asList("张三", zhang, "王五", wang));
		for (String name : new String[] { "李四", "李一", "李二", "赵一", "赵二", "赵三", "赵四" }) {
			book.add(name);
			book.add(Seed.newPhone());
		}
		me(book.toArray(new String[0]));
		phone.click(phone.view(R.id.main_friend_bar));
		assertTrue(phone.texts().contains("张三"));
		// The panel opens on registered friends, so the unregistered 李四 appears only after
		// switching to the no_register tab.
		assertFalse(phone.texts().contains("李四"));
		phone.click(phone.view(R.id.no_register_layout));
		List<String> t = phone.texts();
		// The section letter "L" must come before 李二, and 李二 before 李四; a missing text gives -1
		// and fails the check.
		assertTrue(t.toString(), t.indexOf("L") < t.indexOf("李二") && t.indexOf("李二") < t.indexOf("李四"));
		// the letter index: a touch on W brings 王五 to the top
		RightCharacterListView index = phone.view(R.id.rightCharacterListView);
		// With four equal letter bands, 2.5 / 4 of the height lands in the middle of the third
		// band, which is W.
		float y = index.getHeight() * 2.5f / 4; // #, L, W, Z
		// A down followed by an up at the same point is one tap on the index.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
		phone.idle(200);
		// The item at the first visible position shows where the list jumped to.
		FriendEntity top = (FriendEntity) rightList().getItemAtPosition(rightList().getFirstVisiblePosition());
		assertEquals("王五", top.getFna());
		assertTrue(phone.texts().contains("W"));
		// an unregistered friend is offered an SMS invitation
		phone.clickRow(rightList(), "王五");
		// Confirming the invite dialog sends out an SMS intent, which nextExternal returns rather
		// than launching.
		phone.click(dialog().findViewById(R.id.textSub));
		PhoneHost.External sms = phone.nextExternal();
		assertEquals("smsto:" + wang, sms.intent.getDataString());
		assertEquals("我正在用Meeet和朋友分享身边的新鲜事，快来加入吧！", sms.intent.getStringExtra("sms_body"));
		// a registered one opens the profile
		phone.click(phone.view(R.id.register_layout));
		phone.clickRow(rightList(), "张三");
		phone.waitFor(FriendDetailActivity.class);
		phone.waitForText("张三");
	}

	@Test
	public void contactSyncAddsNewAndDeletesGoneFriends() {
		String zhang = Seed.newPhone();
		Seed.register("张三", zhang, "123456");
		// 王五 exists only in the server's book, while the phone holds 张三 and 李四, so the sync has
		// two to add and one to delete.
		register("王五", Seed.newPhone());
		StubContactsProvider.add("张三", zhang);
		StubContactsProvider.add("李四", Seed.newPhone());
		phone.logIn(pho, "123456");
		pick("手机好友");
		MeTest.openMe(phone);
		phone.click(phone.view(R.id.medetail_fs_layout));
		phone.waitFor(AllFriendActivity.class);
		phone.waitForText("王五");
		phone.click(phone.view(R.id.nextlayout));
		phone.waitFor(SynAddFriendActivity.class);
		// "(2)" is the count of chosen contacts; both new contacts start chosen.
		assertTrue(phone.texts().containsAll(Arrays.asList("张三", "李四", "(2)")));
		phone.click(phone.view(R.id.nextlayout));
		phone.waitFor(SynDeleteFriendActivity.class);
		// Tapping 王五 chooses him for deletion before finishing.
		phone.clickRow((ListView) phone.view(R.id.invitefriend_list), "王五");
		phone.click(phone.view(R.id.nextlayout));
		phone.waitFor(AllFriendActivity.class);
		phone.waitForText("李四");
		assertFalse(phone.texts().contains("王五"));
		assertTrue(phone.texts().contains("张三"));
		// Server group 2 holds exactly the two synced friends after the deletion.
		assertEquals("[张三, 李四]", members(2));
		// the main screen's phone friends show the synced friend at once
		phone.back();
		phone.back();
		phone.waitFor(MtActivity.class);
		// The check goes through rows, so it sees the laid-out list rather than cached data.
		assertTrue(rows(R.id.mainright_list).contains("张三"));
	}

	@Test
	public void inviteMoreSendsTheServersInvitationBySms() {
		String li = Seed.newPhone();
		String wang = Seed.newPhone();
		me("李四", li, "王五", wang);
		phone.click(phone.view(R.id.main_friend_bar));
		phone.click(phone.view(R.id.no_register_layout));
		phone.click(phone.view(R.id.right_more_layout));
		phone.waitFor(inviteActivity.class);
		ListView list = phone.view(R.id.invitefriend_list);
		phone.clickRow(list, "李四");
		phone.clickRow(list, "王五");
		assertTrue(phone.texts().contains("(2)"));
		phone.click(phone.view(R.id.nextlayout));
		PhoneHost.External sms = phone.nextExternal();
		// The two numbers are joined with ';', and either order is accepted.
		assertTrue(sms.intent.getDataString(), sms.intent.getDataString().equals("smsto:" + li + ";" + wang)
				|| sms.intent.getDataString().equals("smsto:" + wang + ";" + li));
		assertEquals("我正在用Meeet和朋友分享身边的新鲜事，快来加入吧！", sms.intent.getStringExtra("sms_body"));
	}

	@Test
	public void createCircleAndAddMembers() {
		String zhang = Seed.newPhone();
		Seed.register("张三", zhang, "123456");
		me("张三", zhang, "李四", Seed.newPhone());
		pick("创建圈子");
		phone.waitFor(CircleInfoActivity.class);
		enterCircleName("同事");
		phone.waitFor(CircleFriendsActivity.class);
		// A new circle has no members, so its empty tip is the way in to adding some.
		phone.click(phone.view(R.id.nofriend_tip));
		phone.waitFor(AddFriendActivity.class);
		phone.clickRow((ListView) phone.view(R.id.createright_list), "张三");
		phone.click(phone.view(R.id.nextlayout));
		phone.waitFor(CircleInfoActivity.class);
		phone.waitForText("(1)");
		// Returning from the circle screen lands on the main screen with the new circle selected
		// in both titles.
		phone.click(phone.view(R.id.new_register_return));
		phone.waitFor(MtActivity.class);
		assertEquals("同事", text(R.id.foldertxt));
		assertEquals("同事", text(R.id.mainright_gname));
		assertTrue(rows(R.id.mainright_list).contains("张三"));
		// The new circle's gid is not known in advance, so it is found by name.
		for (FriendGroupEntity g : new MeeetDataIF().getFriendGroup(uid)) {
			if (g.getGna().equals("同事")) {
				assertEquals("[张三]", members(g.getGid()));
			}
		}
		// removing its last member leaves the member list empty
		phone.click(phone.view(R.id.mainright_edit));
		phone.waitFor(CircleFriendsActivity.class);
		phone.click(phone.view(R.id.nextlayout));
		phone.clickRow((ListView) phone.view(R.id.list), "张三");
		phone.click(dialog().findViewById(R.id.textSub));
		// The empty tip turning visible marks that the server removal has reached the screen.
		phone.waitUntil("the empty circle", new Callable<Boolean>() {
			public Boolean call() {
				return phone.view(R.id.nofriend_tip).getVisibility() == View.VISIBLE;
			}
		});
		assertFalse(phone.texts().contains("张三"));
		phone.click(phone.view(R.id.new_register_return));
		phone.waitFor(MtActivity.class);
		phone.click(phone.view(R.id.title_im_set));
		// The circle stays in the left panel after losing its last member.
		assertTrue(phone.texts().contains("同事"));
	}

	@Test
	public void editCircleThenDeleteIt() {
		String zhang = Seed.newPhone();
		int zuid = Seed.register("张三", zhang, "123456");
		String wang = Seed.newPhone();
		Seed.register("王五", wang, "123456");
		register("张三", zhang, "王五", wang);
		MeeetDataIF data = new MeeetDataIF();
		// The circle and its member exist on the server before login, so the app loads them
		// already filled.
		int gid = data.addFriendGroup(uid, "同事");
		data.addUserToGroup(uid, gid, String.valueOf(zuid));
		phone.logIn(pho, "123456");
		pick("同事");
		phone.click(phone.view(R.id.mainright_edit));
		phone.waitFor(CircleFriendsActivity.class);
		// add a member
		phone.click(phone.view(R.id.btnCreate));
		phone.waitFor(AddFriendActivity.class);
		// The add screen leaves out 张三, who is already a member.
		assertFalse(phone.texts().contains("张三"));
		phone.clickRow((ListView) phone.view(R.id.createright_list), "王五");
		phone.click(phone.view(R.id.nextlayout));
		phone.waitFor(MtActivity.class);
		// Both members are listed, with 王五 before 张三.
		assertTrue(rows(R.id.mainright_list), rows(R.id.mainright_list).matches(".*王五.*张三.*"));
		// rename, and remove a member
		phone.click(phone.view(R.id.mainright_edit));
		phone.waitFor(CircleFriendsActivity.class);
		phone.click(phone.view(R.id.change_cycle_name));
		// The rename goes through the same name dialog used for creation.
		enterCircleName("同学");
		phone.waitForText("同学");
		phone.click(phone.view(R.id.nextlayout));
		phone.clickRow((ListView) phone.view(R.id.list), "张三");
		phone.click(dialog().findViewById(R.id.textSub));
		phone.waitUntil("张三 removed", new Callable<Boolean>() {
			public Boolean call() {
				return !phone.texts().contains("张三");
			}
		});
		phone.click(phone.view(R.id.new_register_return));
		phone.waitFor(MtActivity.class);
		assertEquals("同学", text(R.id.mainright_gname));
		assertTrue(rows(R.id.mainright_list).contains("王五"));
		assertFalse(rows(R.id.mainright_list).contains("张三"));
		// The gid survives the rename; only 王五 is left in it on the server.
		assertEquals("[王五]", members(gid));
		// the phone friends keep both
		pick("手机好友");
		// Circle changes leave the phone friends untouched, so both are still listed there.
		assertTrue(rows(R.id.mainright_list), rows(R.id.mainright_list).matches(".*王五.*张三.*"));
		// delete the circle from my circles
		MeTest.openMe(phone);
		phone.click(phone.view(R.id.medetail_mygroup));
		phone.waitFor(CircleInfoActivity.class);
		phone.click(phone.view(R.id.nextlayout));
		phone.clickRow((ListView) phone.view(R.id.list), "同学");
		phone.click(dialog().findViewById(R.id.textSub));
		// the server call runs off the main thread
		phone.waitToast("删除成功！");
		assertFalse(phone.texts().contains("同学"));
		// With the group deleted no gid matches, so members returns "[]".
		assertEquals("[]", members(gid));
		phone.back();
		phone.back();
		phone.waitFor(MtActivity.class);
		phone.click(phone.view(R.id.title_im_set));
		assertFalse(phone.texts().contains("同学"));
	}

	@Test
	public void friendProfileShowsPostsAndLeadsToCallWriteHistory() throws Exception {
		String zhang = Seed.newPhone();
		int zuid = Seed.register("张三", zhang, "123456");
		MeeetDataIF data = new MeeetDataIF();
		data.setUserStatus(zuid, "在上班");
		// 21 posts, one more than the 20 of the first page, so a second page exists.
		for (int i = 1; i <= 21; i++) {
			Seed.post(zuid, "张三的博文" + i, "0");
		}
		me("张三", zhang);
		// A post shared with "我" makes 22 posts in all and also creates the history entry checked
		// below.
		data.addBlog(zuid, "给你看看", "", String.valueOf(uid), "", 0, 0, null);
		openFriend("张三");
		assertEquals("张三", text(R.id.detail_username));
		assertEquals("在上班", text(R.id.detail_userstate));
		assertEquals(zhang, text(R.id.phone_num));
		ListView posts = phone.view(R.id.fridetail_list);
		// Two adapter rows are not posts and are subtracted; the first page shows 20.
		assertEquals(20, posts.getAdapter().getCount() - 2);
		phone.click(footer(posts));
		phone.waitUntil("the second page", new Callable<Boolean>() {
			public Boolean call() {
				// The second page brings all 22: the 21 own posts plus the shared one.
				return ((ListView) phone.view(R.id.fridetail_list)).getAdapter().getCount() - 2 == 22;
			}
		});
		// call
		phone.click(phone.view(R.id.detail_phone));
		PhoneHost.External call = phone.nextExternal();
		assertEquals(Intent.ACTION_CALL, call.intent.getAction());
		assertEquals("tel:" + zhang, call.intent.getDataString());
		// write to them
		phone.click(phone.view(R.id.single_send_blog_layout));
		BlogCreateActivity create = phone.waitFor(BlogCreateActivity.class);
		assertEquals("张三", create.getIntent().getStringExtra("name"));
		// The profile hands the friend's uid to the writing screen as "fid".
		assertEquals(zuid, create.getIntent().getIntExtra("fid", 0));
		phone.back();
		// the contact history
		phone.waitFor(FriendDetailActivity.class);
		phone.click(phone.view(R.id.medetail_mygroup));
		phone.waitFor(HistoryActivity.class);
		phone.waitForText("张三 分享给  您  一条博文：给你看看...");
		// 张三's cached entry has no phone: opened without a status, the profile still fills in
		for (FriendEntity one : MainService.g_groupFriend.get(1).getFri()) { // gid 1
			if (one.getUid() == zuid) {
				one.setPho("");
			}
		}
		UserEntity info = new UserEntity();
		info.setUid(zuid);
		info.setNam("张三");
		// Only uid and name are sent in "friendinfo", so the status and posts must be fetched by
		// the profile itself.
		phone.start(new Intent(phone.application(), FriendDetailActivity.class).putExtra("friendinfo", info),
				phone.top(), -1);
		assertEquals("在上班", text(R.id.detail_userstate));
		// 22 adapter rows are expected this time, with no rows subtracted.
		phone.waitUntil("the posts", () -> ((ListView) phone.view(R.id.fridetail_list)).getAdapter().getCount() == 22);
		// with no user (a failed sign-up leaves none), someone else's profile is looked up and
		// shows their posts
		info = new UserEntity();
		info.setUid(Seed.register("李四", Seed.newPhone(), "123456"));
		info.setNam("李四");
		data.setUserStatus(info.getUid(), "在家");
		Seed.post(info.getUid(), "李四的博文", "0");
		// Clearing the current user exercises the profile's path for a missing user.
		phone.application().setNowuser(null);
		phone.start(new Intent(phone.application(), FriendDetailActivity.class).putExtra("friendinfo", info),
				phone.top(), -1);
		phone.waitForText("在家");
		// One post gives three rows, matching the two extra rows subtracted earlier.
		phone.waitUntil("the post", () -> ((ListView) phone.view(R.id.fridetail_list)).getAdapter().getCount() == 3);
	}

	@Test
	public void changeFriendsCirclesThenCancelFriend() {
		String zhang = Seed.newPhone();
		Seed.register("张三", zhang, "123456");
		register("张三", zhang);
		// The circle exists before login, so the profile's circle panel lists it.
		int gid = new MeeetDataIF().addFriendGroup(uid, "同事");
		phone.logIn(pho, "123456");
		openFriend("张三");
		phone.click(phone.view(R.id.friend_cycle));
		phone.idle(300);
		ListView panel = phone.view(R.id.createleft_list);
		// 同事 is ticked before a new circle is created from the panel's footer.
		phone.clickRow(panel, "同事");
		// a circle made from the panel redraws it, and 同事 stays ticked
		phone.click(footer(panel));
		phone.waitFor(CircleInfoActivity.class);
		enterCircleName("家人");
		phone.waitFor(CircleFriendsActivity.class);
		phone.click(phone.view(R.id.new_register_return));
		phone.waitFor(CircleInfoActivity.class);
		phone.click(phone.view(R.id.new_register_return));
		phone.waitFor(FriendDetailActivity.class);
		phone.waitForText("家人");
		// If no row shows 同事, tick stays null and the drawable check below throws.
		ImageView tick = null;
		for (int i = 0; i < panel.getChildCount(); i++) {
			TextView name = panel.getChildAt(i).findViewById(R.id.c_leftitem_name);
			if (name != null && name.getText().toString().equals("同事")) {
				tick = panel.getChildAt(i).findViewById(R.id.c_leftitem_sel);
			}
		}
		// The tick must still use the select_ok image after the panel redrew.
		assertEquals(R.drawable.select_ok, shadowOf(tick.getDrawable()).getCreatedFromResId());
		phone.click(phone.view(R.id.createleft_send));
		// Sending the panel stores the choice on the server and updates the profile's circle text.
		phone.waitToast("编辑成功");
		assertEquals("同事", text(R.id.friend_cycle_text));
		assertEquals("[张三]", members(gid));
		// On the profile this view ends the friendship.
		phone.click(phone.view(R.id.medetail_newmsg));
		phone.waitToast("已解除好友关系！");
		assertEquals(View.VISIBLE, phone.view(R.id.add_friend_layout).getVisibility());
		// Group 1 and the circle both lose 张三 on the server.
		assertEquals("[]", members(1));
		assertEquals("[]", members(gid));
		// friends again: no circle is left chosen, and the one tapped is sent
		phone.click(phone.view(R.id.add_friend_layout));
		// chooseCircle taps 同事 once; with nothing left ticked, that tap selects it.
		chooseCircle("同事");
		phone.waitToast("添加成功！");
		assertEquals("[张三]", members(gid));
	}

	@Test
	public void strangerBecomesFriendAndRecentContactsShowThem() {
		register();
		int zhao = Seed.register("赵六", Seed.newPhone(), "123456");
		MeeetDataIF data = new MeeetDataIF();
		// 赵六 adds "我" but not the other way round, so 赵六 is a stranger to "我".
		data.addUserFriend(zhao, "", uid);
		int gid = data.addFriendGroup(uid, "同事");
		phone.logIn(pho, "123456");
		pick("陌生人");
		phone.click(phone.view(R.id.main_friend_bar));
		phone.clickRow(rightList(), "赵六");
		phone.waitFor(FriendDetailActivity.class);
		phone.click(phone.view(R.id.add_friend_layout));
		chooseCircle("同事");
		phone.waitToast("添加成功！");
		// After adding, 赵六 is in group 3 and in the chosen circle.
		assertEquals("[赵六]", members(3));
		assertEquals("[赵六]", members(gid));
		phone.back();
		phone.waitFor(MtActivity.class);
		MeTest.openMe(phone);
		phone.click(phone.view(R.id.last_contact_txt_layout));
		phone.waitFor(LastContactActivity.class);
		// The recent contacts screen lists the add event before 赵六's row is tapped.
		phone.waitForText("您  加您为好友了");
		phone.clickRow((ListView) phone.view(R.id.contact_list), "赵六");
		phone.waitFor(FriendDetailActivity.class);
		assertEquals("赵六", text(R.id.detail_username));
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void syncFromSettingsWithNothingNewAndKeepingAGoneFriend() {
		String wang = Seed.newPhone();
		me("张三", Seed.newPhone(), "王五", wang);
		MeTest.openMe(phone);
		phone.click(phone.view(R.id.detail_set));
		phone.waitFor(MesettingActivity.class);
		phone.click(phone.view(R.id.meset_contact));
		phone.waitToast("同步完成");
		phone.top(AllFriendActivity.class);
		// 张三 left the phone: the sync offers to delete him; finishing with nobody chosen keeps him
		StubContactsProvider.clear();
		StubContactsProvider.add("王五", wang);
		phone.click(phone.view(R.id.nextlayout));
		phone.waitFor(SynDeleteFriendActivity.class);
		// "(0)": nobody starts chosen for deletion.
		assertTrue(phone.texts().contains("(0)"));
		// with 张三 chosen, a delete request that fails says so and keeps the screen
		ListView list = phone.view(R.id.invitefriend_list);
		phone.clickRow(list, "张三");
		// serverDown returns the previous context, which is put back below so later requests reach
		// the server again.
		Context app = PhoneHost.serverDown();
		phone.click(phone.view(R.id.nextlayout));
		phone.waitToast("删除失败");
		MeeetApplication.context = app;
		// Tapping 张三 again unchooses him, so finishing deletes nobody and he stays, as the checks
		// below show.
		phone.clickRow(list, "张三");
		phone.click(phone.view(R.id.nextlayout));
		phone.waitFor(AllFriendActivity.class);
		assertTrue(phone.texts().contains("张三"));
		// The server's group 2 still holds both friends.
		assertEquals("[张三, 王五]", members(2));
	}

	@Test
	public void circleFormChecks() {
		String zhang = Seed.newPhone();
		Seed.register("张三", zhang, "123456");
		me("张三", zhang);
		pick("创建圈子");
		phone.waitFor(CircleInfoActivity.class);
		Dialog create = dialog();
		// Confirming with an empty name shows a toast and leaves the dialog open.
		phone.click(create.findViewById(R.id.textSub));
		assertEquals("圈子名称不能为空！", toast());
		assertTrue(create.isShowing());
		((EditText) create.findViewById(R.id.edtCreate)).setText("同事");
		phone.click(create.findViewById(R.id.textSub));
		phone.waitFor(CircleFriendsActivity.class);
		// the server refuses a blank name
		phone.click(phone.view(R.id.change_cycle_name));
		// Two spaces pass the empty check on the phone but the server refuses them, so the old
		// name stays.
		enterCircleName("  ");
		phone.waitToast("圈子修改失败！");
		assertEquals("同事", text(R.id.cycle_name));
		// adding nobody
		phone.click(phone.view(R.id.nofriend_tip));
		phone.waitFor(AddFriendActivity.class);
		// Finishing with nobody chosen is refused by a toast.
		phone.click(phone.view(R.id.nextlayout));
		assertEquals("请至少选择一位好友！", toast());
		phone.top(AddFriendActivity.class);
	}

	@Test
	public void unregisteredMembersAndInviteesGetTheSmsInvitation() {
		String li = Seed.newPhone();
		// 李四 is only in the book and never registers, so any circle membership comes with an
		// invitation.
		register("李四", li);
		int gid = new MeeetDataIF().addFriendGroup(uid, "同事");
		phone.logIn(pho, "123456");
		pick("邀请好友");
		phone.waitFor(inviteActivity.class);
		phone.click(phone.view(R.id.nextlayout));
		assertEquals("请选择要邀请的好友", toast());
		// With nobody chosen no SMS intent is sent at all.
		assertNull(phone.nextExternal());
		phone.back();
		// 李四 put in a circle: the SMS invitation is offered as well
		MeTest.openMe(phone);
		phone.click(phone.view(R.id.medetail_mygroup));
		phone.waitFor(CircleInfoActivity.class);
		phone.clickRow((ListView) phone.view(R.id.list), "同事");
		phone.waitFor(CircleFriendsActivity.class);
		phone.click(phone.view(R.id.btnCreate));
		phone.waitFor(AddFriendActivity.class);
		phone.clickRow((ListView) phone.view(R.id.createright_list), "李四");
		phone.click(phone.view(R.id.nextlayout));
		// Adding an unregistered member opens the invitation dialog; confirming it sends the SMS.
		phone.click(dialog().findViewById(R.id.textSub));
		PhoneHost.External sms = phone.nextExternal();
		assertEquals("smsto:" + li, sms.intent.getDataString());
		assertEquals("我正在用Meeet和朋友分享身边的新鲜事，快来加入吧！", sms.intent.getStringExtra("sms_body"));
		// The member is stored in the circle as well as invited.
		assertEquals("[李四]", members(gid));
	}

	@Test
	public void cancelRefusedByTheServerKeepsTheFriend() {
		String zhang = Seed.newPhone();
		int zuid = Seed.register("张三", zhang, "123456");
		me("张三", zhang);
		openFriend("张三");
		// The friendship is removed on the server behind the app's back, so the app's own request
		// then fails.
		new MeeetDataIF().cancelUserFriend(uid, zuid);
		phone.click(phone.view(R.id.medetail_newmsg));
		phone.waitToast("解除好友关系失败！");
		// On failure the add button stays hidden, as for a friend.
		assertEquals(View.GONE, phone.view(R.id.add_friend_layout).getVisibility());
	}

	@Test
	public void rightPanelPerCircle() {
		String zhang = Seed.newPhone();
		int zuid = Seed.register("张三", zhang, "123456");
		int zhao = Seed.register("赵六", Seed.newPhone(), "123456");
		register("张三", zhang, "李四", Seed.newPhone());
		MeeetDataIF data = new MeeetDataIF();
		// "我" adds 赵六, making him a net friend who is not in the phone book.
		data.addUserFriend(uid, "", zhao);
		data.setUserStatus(zuid, "在上班");
		data.addFriendGroup(uid, "同事");
		phone.logIn(pho, "123456");
		// net friends: no registered tabs, everyone listed
		pick("网络好友");
		// The net friends list has no registered tabs.
		assertEquals(View.GONE, phone.view(R.id.reg_select_layout).getVisibility());
		assertTrue(rows(R.id.mainright_list).contains("赵六"));
		// an empty circle: the empty hint and its edit button
		pick("同事");
		assertEquals(View.VISIBLE, phone.view(R.id.nofriend_main).getVisibility());
		// An empty circle still shows its edit button.
		assertEquals(View.VISIBLE, phone.view(R.id.mainright_edit).getVisibility());
		// the phone friends: the tabs, and no edit button
		pick("手机好友");
		assertEquals(View.VISIBLE, phone.view(R.id.reg_select_layout).getVisibility());
		assertEquals(View.INVISIBLE, phone.view(R.id.mainright_edit).getVisibility());
		String r = rows(R.id.mainright_list);
		// The phone friends open on the registered tab, with 张三's status; 李四 is unregistered and
		// not listed.
		assertTrue(r, r.contains("张三") && r.contains("在上班") && !r.contains("李四"));
	}
}
