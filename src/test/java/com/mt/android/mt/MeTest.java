/*
 * Checks the user's own page, collections and new-message screens on a simulated phone, with data
 * seeded straight into the server through Seed and the shared data field. setUp only registers 小李;
 * each test seeds what it needs and then logs in, so the first load already sees that data. Paging
 * is checked by counting adapter rows with the rows callable and tapping the last row through
 * more; openMe is static so FriendsTest reuses it.
 */
package com.mt.android.mt;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.host.PhoneHost;
import com.mt.android.host.Seed;
import com.mt.android.logic.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/** My page, my collections and new messages. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
	private PhoneHost phone;
	/**
	 * One client is shared by the seeding calls and the server-side reads in assertions.
	 */
	private MeeetDataIF data = new MeeetDataIF();
	private int uid;
	private String pho;

	@Before
	public void setUp() {
		phone = new PhoneHost();
		pho = Seed.newPhone();
		uid = Seed.register("小李", pho, "123456");
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/** Opens my page from the header of the left panel. */
	static MeDetailActivity openMe(PhoneHost phone) {
		// The left panel must be open before its me entry can be tapped.
		phone.click(phone.view(R.id.title_im_set));
		phone.click(phone.view(R.id.mainleftlist_me));
		return phone.waitFor(MeDetailActivity.class);
	}

	/** The rows a list's adapter has, header and footer included. */
	private Callable<Boolean> rows(final int id, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The count includes the non-post rows: 21 posts on my page give 22 for the first
				// page and 23 once all are loaded.
				return ((ListView) phone.view(id)).getAdapter().getCount() == n;
			}
		};
	}

	/** Taps the "more" footer at the end of a list. */
	private void more(int id) {
		ListView list = phone.view(id);
		ListAdapter a = list.getAdapter();
		// The last adapter position is the footer, so clicking it asks for the next page.
		phone.click(a.getView(a.getCount() - 1, null, list));
	}

	private String text(int id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	/** Another user comments on my post n times: n new messages for me. */
	private void comments(int bid, int n) throws Exception {
		// A new 小张 is registered on every call, so the comments come from someone other than me.
		int friend = Seed.register("小张", Seed.newPhone(), "123456");
		for (int i = 1; i <= n; i++) {
			// Each comment makes one new message for the post's owner, so n comments give n
			// messages.
			data.addComment(friend, bid, "好" + i);
		}
	}

	@Test
	public void myPageShowsMeAndMyPostsPageByPage() {
		data.setUserStatus(uid, "今天很开心");
		for (int i = 1; i <= 21; i++) {
			Seed.post(uid, "我的博文" + i, "0");
		}
		phone.logIn(pho, "123456");
		openMe(phone);
		phone.waitForText("我的博文21");
		assertTrue(phone.texts().contains("小李"));
		assertTrue(phone.texts().contains("今天很开心"));
		// 20 posts plus two other rows make 22 for the first page.
		phone.waitUntil("page 1", rows(R.id.medetail_list, 22));
		more(R.id.medetail_list);
		// The second page adds the last post: 23 rows.
		phone.waitUntil("page 2", rows(R.id.medetail_list, 23));
		ListView list = phone.view(R.id.medetail_list);
		// With the newest post first after one leading row, position 21 holds the oldest post.
		assertEquals("我的博文1", ((BlogInfoEntity) list.getAdapter().getItem(21)).getTxt());
		// scrolled to the end: the footer goes, and a toast says all is loaded
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < 22; i++) {
			list.scrollListBy(list.getHeight() / 2);
			phone.idle(50);
		}
		assertEquals("数据全部加载完成，没有更多数据！", ShadowToast.getTextOfLatestToast());
		// The footer is gone, leaving 21 posts and one other row.
		assertEquals(22, list.getAdapter().getCount());
	}

	@Test
	public void deletedPostLeavesMyPage() {
		Seed.post(uid, "留下的博文", "0");
		Seed.post(uid, "要删的博文", "0");
		phone.logIn(pho, "123456");
		openMe(phone);
		phone.waitForText("要删的博文");
		phone.clickRow((ListView) phone.view(R.id.medetail_list), "要删的博文");
		phone.waitFor(BlogDetailActivity.class);
		phone.waitForText("要删的博文");
		phone.click(phone.view(R.id.del_blog_btn));
		phone.waitFor(MeDetailActivity.class);
		assertFalse(phone.texts().contains("要删的博文"));
		assertTrue(phone.texts().contains("留下的博文"));
	}

	@Test
	public void myPageCellsOpenTheirScreens() {
		phone.logIn(pho, "123456");
		openMe(phone);
		int[] cells = { R.id.medetail_newmsg, R.id.medetail_store, R.id.medetail_fs_layout,
				R.id.last_contact_txt_layout, R.id.invite_friend_layout, R.id.medetail_mygroup, R.id.detail_set };
		Class<?>[] screens = { NewMessageActivity.class, MeStoreActivity.class, AllFriendActivity.class,
				LastContactActivity.class, inviteActivity.class, CircleInfoActivity.class, MesettingActivity.class };
		// cells and screens are parallel arrays: each cell must open the screen at the same index.
		for (int i = 0; i < cells.length; i++) {
			phone.click(phone.view(cells[i]));
			assertEquals(screens[i], phone.top().getClass());
			phone.back();
			phone.waitFor(MeDetailActivity.class);
		}
	}

	@Test
	public void myCollectionsPageByPageAndOpenOne() throws Exception {
		int friend = Seed.register("小张", Seed.newPhone(), "123456");
		for (int i = 1; i <= 21; i++) {
			data.collectBlog(uid, Seed.post(friend, "好文" + i, "0"));
		}
		phone.logIn(pho, "123456");
		openMe(phone);
		// The count shows all 21 collections before the list is opened.
		assertEquals("21", text(R.id.num_me_store));
		phone.click(phone.view(R.id.medetail_store));
		phone.waitFor(MeStoreActivity.class);
		phone.waitForText("好文21");
		// 20 collections and the footer make 21 rows.
		phone.waitUntil("page 1", rows(R.id.store_list, 21));
		// one page seen: my page still counts all 21
		phone.back();
		phone.waitFor(MeDetailActivity.class);
		// Seeing only one page does not change the total shown on my page.
		assertEquals("21", text(R.id.num_me_store));
		phone.click(phone.view(R.id.medetail_store));
		phone.waitFor(MeStoreActivity.class);
		phone.waitUntil("page 1", rows(R.id.store_list, 21));
		more(R.id.store_list);
		// The second page makes 22 rows: all 21 plus the footer.
		phone.waitUntil("page 2", rows(R.id.store_list, 22));
		phone.clickRow((ListView) phone.view(R.id.store_list), "好文21");
		phone.waitFor(BlogDetailActivity.class);
		phone.waitForText("好文21");
	}

	@Test
	public void moreOnAnEmptiedCollectionShowsNoSpinner() throws Exception {
		int friend = Seed.register("小张", Seed.newPhone(), "123456");
		data.collectBlog(uid, Seed.post(friend, "好文", "0"));
		phone.logIn(pho, "123456");
		openMe(phone);
		phone.click(phone.view(R.id.medetail_store));
		phone.clickRow((ListView) phone.view(R.id.store_list), "好文");
		// The post is collected, so its detail offers to uncollect it.
		phone.waitForText("取消收藏");
		phone.click(phone.view(R.id.detail_collection_layout));
		phone.waitToast("已取消收藏！");
		phone.back();
		phone.waitFor(MeStoreActivity.class);
		more(R.id.store_list);
		// With the collection emptied, "more" shows no loading spinner and keeps its text.
		assertEquals(View.GONE, phone.view(R.id.llyt_loading).getVisibility());
		assertEquals(View.VISIBLE, phone.view(R.id.txt_more).getVisibility());
	}

	@Test
	public void newMessagesPageByPageOpenOneMarksItRead() throws Exception {
		comments(Seed.post(uid, "我的心情", "0"), 21);
		phone.logIn(pho, "123456");
		// The badge on the main screen fills in after the app's first poll.
		phone.waitUntil("the badge", new Callable<Boolean>() {
			public Boolean call() {
				return "21".equals(text(R.id.new_msg_btn));
			}
		});
		openMe(phone);
		assertEquals("21", text(R.id.num_new_msg));
		phone.click(phone.view(R.id.medetail_newmsg));
		phone.waitFor(NewMessageActivity.class);
		phone.waitForText("小张 回复了 您 的博文“我的心情”：好21");
		List<String> shown = phone.texts();
		// The row after a message holds its time, which starts with "今天 " because the comments
		// were made today.
		assertTrue(shown.get(shown.indexOf("小张 回复了 您 的博文“我的心情”：好21") + 1).startsWith("今天 "));
		phone.waitUntil("page 1", rows(R.id.new_message_lv, 21));
		more(R.id.new_message_lv);
		phone.waitUntil("page 2", rows(R.id.new_message_lv, 22));
		phone.clickRow((ListView) phone.view(R.id.new_message_lv), "好21");
		phone.waitFor(BlogDetailActivity.class);
		phone.waitForText("我的心情");
		phone.back();
		phone.waitFor(NewMessageActivity.class);
		// After one message is opened the poll reports 20 unread instead of 21.
		phone.pollMessages();
		phone.waitUntil("the poll", new Callable<Boolean>() {
			public Boolean call() {
				return MainService.g_newmsg_cnt == 20;
			}
		});
		phone.click(phone.view(R.id.new_register_return));
		phone.waitFor(MeDetailActivity.class);
		assertEquals("20", text(R.id.num_new_msg));
	}

	@Test
	public void aFriendRequestOpensThePerson() {
		int friend = Seed.register("小王", Seed.newPhone(), "123456");
		data.addUserFriend(friend, "", uid);
		phone.logIn(pho, "123456");
		phone.waitUntil("the poll", new Callable<Boolean>() {
			public Boolean call() {
				return MainService.g_newmsg_cnt == 1;
			}
		});
		openMe(phone);
		phone.click(phone.view(R.id.medetail_newmsg));
		phone.waitForText("小王 加您为好友了");
		phone.clickRow((ListView) phone.view(R.id.new_message_lv), "小王 加您为好友了");
		phone.waitFor(FriendDetailActivity.class);
		phone.waitForText("小王");
		phone.waitUntil("marked read", new Callable<Boolean>() {
			public Boolean call() {
				return MainService.g_newmsg_cnt == 0;
			}
		});
		// The server also counts no unread messages once the request is opened.
		assertEquals(0, data.getMessageCount(uid, 1, "", 63).get("unr"));
	}

	@Test
	public void clearAllEmptiesMyMessages() throws Exception {
		comments(Seed.post(uid, "我的心情", "0"), 1);
		phone.logIn(pho, "123456");
		phone.waitUntil("the badge", new Callable<Boolean>() {
			public Boolean call() {
				return phone.view(R.id.new_msg_btn).getVisibility() == View.VISIBLE;
			}
		});
		phone.click(phone.view(R.id.new_msg_btn));
		phone.waitForText("小张 回复了 您 的博文“我的心情”：好1");
		phone.click(phone.view(R.id.nextlayout));
		Dialog d = ShadowDialog.getLatestDialog();
		// Cancelling the dialog keeps every message.
		phone.click(d.findViewById(R.id.textCancel));
		assertTrue(phone.texts().contains("小张 回复了 您 的博文“我的心情”：好1"));
		phone.click(phone.view(R.id.nextlayout));
		phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.textSub));
		phone.waitToast("清空完毕");
		// Only one adapter row is left, holding no message, and the unread count drops to zero.
		assertEquals(1, ((ListView) phone.view(R.id.new_message_lv)).getAdapter().getCount());
		assertEquals(0, MainService.g_newmsg_cnt);
		assertTrue(data.getMessages(uid, 20, 1, "", 1).isEmpty());
		// they stay cleared when the app comes back
		phone.home();
		phone.resume();
		// After leaving and resuming, the list still has the single row.
		assertEquals(1, ((ListView) phone.view(R.id.new_message_lv)).getAdapter().getCount());
	}
}
