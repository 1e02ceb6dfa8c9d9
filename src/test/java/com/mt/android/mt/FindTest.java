/*
 * Tests the find and group-buy screens end to end on a fresh PhoneHost. logIn seeds a user whose
 * registered friends are linked both ways through their address books, marks some of them as being
 * in find, and logs in. It fills uids and phones, which later assertions index. The helpers chain
 * screens in order: the find list, then the activity type and city page, then the deals list, then
 * a deal's web page. Static app state such as MainService.g_groupFriend and
 * FindFriendTypeActivity.sel_cityid is read and changed directly. Touch mode is switched on for
 * each test and restored afterwards.
 */
package com.mt.android.mt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.contacts.StubContactsProvider;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.FriendEntity;
import com.mt.android.host.PhoneHost;
import com.mt.android.host.Seed;
import com.mt.android.logic.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

/** Find and group-buy: friends in find, activity type and city, deals, a deal's page, the companion. */
@RunWith(RobolectricTestRunner.class)
public class FindTest {
	private PhoneHost phone;
	/** My uid, then my phone friends' uids; their phones. */
	private int[] uids;
	private String[] phones;

	@Before
	public void setUp() {
		phone = new PhoneHost();
		// the user touches the screen: no row is selected as with a trackball
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void tearDown() {
		phone.shutdown();
		// Restored so that later tests start in the default non-touch mode.
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
	}

	/**
	 * I log in on the phone; my address book (synced before) holds these registered friends, and
	 * theirs holds me; the first inFind of them are in "find" now.
	 */
	private void logIn(int inFind, String... friends) throws Exception {
		String pho = Seed.newPhone();
		// One more slot than the friends, because slot 0 is the logged-in user.
		uids = new int[friends.length + 1];
		phones = new String[friends.length + 1];
		uids[0] = Seed.register("我", pho, "123456");
		// My address book as flat pairs: friend i's name goes to 2i−2 and its phone to 2i−1. Two
		// friends give the layout name, phone, name, phone.
		String[] book = new String[2 * friends.length];
		for (int i = 1; i <= friends.length; i++) {
			phones[i] = Seed.newPhone();
			uids[i] = Seed.register(friends[i - 1], phones[i], "123456");
			book[2 * i - 2] = friends[i - 1];
			book[2 * i - 1] = phones[i];
			// Each friend's book lists me, so the link exists in both directions on the server.
			Seed.book(uids[i], "我", pho);
			// Only the first inFind friends are marked as in find; logIn(1, ...) marks just
			// uids[1].
			if (i <= inFind) {
				new MeeetDataIF().setInFindFunction(uids[i]);
			}
		}
		// Uploaded after the loop with every pair. With no friends, an empty book is uploaded.
		Seed.book(uids[0], book);
		phone.logIn(pho, "123456");
	}

	/** From the main screen's find button to the friends in find. */
	private void openFind() {
		phone.click(phone.view(R.id.infind_btn));
		phone.waitFor(FindFriendListActivity.class);
		// The list counts as loaded when its progress view is gone, not when rows appear.
		phone.waitUntil("the find list loaded", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return phone.view(R.id.findfriend_progress).getVisibility() == View.GONE;
			}
		});
	}

	/** From the main screen, on to the activity types without a companion. */
	private void goOnAlone() {
		openFind();
		phone.click(phone.view(R.id.findfriend_justgo_btn));
	}

	private void pickCompanion(String name) {
		phone.clickRow((GridView) phone.view(R.id.findfriend_iconlist), name);
	}

	/** The rows the deals list holds now. */
	private List<String> deals() {
		FindGBuyListActivity a = phone.top(FindGBuyListActivity.class);
		List<String> names = new ArrayList<String>();
		// Reads the activity's data list directly, so rows that are not drawn still count.
		for (HashMap<String, Object> row : a.gbuy_dataList) {
			names.add((String) row.get("name"));
		}
		return names;
	}

	private void waitForDeals(final int count) {
		phone.waitUntil(count + " deals", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// Waits for an exact count, so a page appended too soon or too late keeps it
				// waiting.
				return deals().size() == count;
			}
		});
		// A short extra idle lets the adapter catch up with the data list.
		phone.idle(100);
	}

	@Test
	public void findShowsFriendsInFindAndPicksOne() throws Exception {
		logIn(1, "小张", "小刘");
		openFind();
		List<String> texts = phone.texts();
		// The friend in find is shown with the 刚刚 time label, and the friend who is not in find is
		// absent.
		assertTrue(texts.toString(), texts.contains("小张") && texts.contains("刚刚"));
		assertFalse(texts.contains("小刘"));
		// my phone reported that I am in find: my friend sees me
		assertEquals(uids[0], new MeeetDataIF().getFindFriendList(uids[1]).get(0).get("uid"));

		pickCompanion("小张");
		phone.top(FindFriendTypeActivity.class);
		assertEquals(View.VISIBLE, phone.view(R.id.findfri_call_in_layout).getVisibility());
		// With a companion chosen, the companion panel shows and the choose-one button hides.
		assertEquals(View.GONE, phone.view(R.id.findfri_call_in_selone).getVisibility());
		assertTrue(phone.texts().contains("小张"));
	}

	@Test
	public void guideFindShowsSyncedContactInFind() throws Exception {
		String friend = Seed.newPhone();
		new MeeetDataIF().setInFindFunction(Seed.register("老同学", friend, "123456"));
		StubContactsProvider.add("老同学", friend);
		phone.startApp();
		phone.click(phone.view(R.id.regist_bt));
		((EditText) phone.view(R.id.nickname_et)).setText("新用户");
		phone.click(phone.view(R.id.nextlayout));
		String pho = Seed.newPhone();
		((EditText) phone.view(R.id.phone_et)).setText(pho);
		phone.click(phone.view(R.id.vericode_bt));
		phone.waitForText("秒后重新获取");
		((EditText) phone.view(R.id.password_et)).setText("abc123");
		((EditText) phone.view(R.id.cpassword_et)).setText("abc123");
		((EditText) phone.view(R.id.vericode_et)).setText(PhoneHost.server().lastSmsCode(pho));
		phone.click(phone.view(R.id.nextlayout));
		phone.waitFor(GuideActivity.class);
		phone.waitUntil("contacts synced", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return phone.view(R.id.guide_start).getVisibility() == View.VISIBLE;
			}
		});
		// Dot 6 turns the guide to the page with the find button.
		phone.click(((android.view.ViewGroup) phone.view(R.id.guide_dot_layout)).getChildAt(6));
		phone.click(phone.view(R.id.findbtn));
		phone.waitFor(FindFriendListActivity.class);
		phone.waitForText("老同学");
		assertTrue(phone.texts().contains("刚刚"));
	}

	@Test
	public void goOnWithoutCompanionThenPickOneThere() throws Exception {
		logIn(1, "小张");
		goOnAlone();
		phone.top(FindFriendTypeActivity.class);
		assertEquals(View.GONE, phone.view(R.id.findfri_call_in_layout).getVisibility());
		phone.click(phone.view(R.id.findfri_call_in_selone));
		phone.waitFor(FindFriendListActivity.class);
		assertEquals(View.GONE, phone.view(R.id.findfriend_bottom).getVisibility());
		phone.waitForText("小张");
		// Picking from this list returns to the existing type page, which now shows the companion.
		pickCompanion("小张");
		phone.top(FindFriendTypeActivity.class);
		assertEquals(View.VISIBLE, phone.view(R.id.findfri_call_in_layout).getVisibility());
		assertTrue(phone.texts().contains("小张"));
	}

	@Test
	public void noPhoneFriendOffersInvite() throws Exception {
		// With no friends at all, the empty-phone-friends view is shown instead of the list.
		logIn(0);
		openFind();
		assertEquals(View.VISIBLE, phone.view(R.id.findfriend_nopho).getVisibility());
		phone.click(phone.view(R.id.findfriend_nopho_btn));
		phone.top(inviteActivity.class);
	}

	@Test
	public void noFriendInFindOffersInvite() throws Exception {
		logIn(0, "小刘");
		openFind();
		assertEquals(View.VISIBLE, phone.view(R.id.findfriend_nofind).getVisibility());
		assertEquals(View.GONE, phone.view(R.id.findfriend_nopho).getVisibility());
		phone.click(phone.view(R.id.findfriend_nofind_btn));
		phone.top(inviteActivity.class);
	}

	@Test
	public void nearestCityFromLocation() throws Exception {
		logIn(0);
		// Sets a position that the app resolves to the city checked below.
		phone.location(39.95, 116.30);
		goOnAlone();
		phone.top(FindFriendTypeActivity.class);
		assertTrue(phone.texts().contains("北京"));
		// sel_cityid is static, so the choice is visible without going through the activity.
		assertEquals(1, FindFriendTypeActivity.sel_cityid);
		Dialog latest = ShadowDialog.getLatestDialog();
		// Passes when there is no dialog at all, or when the latest dialog is not the hint dialog.
		assertTrue(latest == null || latest.findViewById(R.id.hint_txt) == null);
	}

	@Test
	public void cityByHandFromBundledThenServerList() throws Exception {
		logIn(0);
		goOnAlone();
		phone.top(FindFriendTypeActivity.class);
		// no position: the user is asked to choose the city, 深圳 stays meanwhile
		Dialog noGps = ShadowDialog.getLatestDialog();
		assertTrue(noGps.isShowing());
		noGps.findViewById(R.id.textSub).performClick();
		assertTrue(phone.texts().contains("深圳"));

		phone.click(phone.view(R.id.findfri_type_city_layout));
		phone.top(FindCityActivity.class);
		List<String> texts = phone.texts();
		// Each letter header sits directly before the first city filed under it.
		assertEquals(texts.toString(), texts.indexOf("B"), texts.indexOf("北京") - 1);
		assertEquals(texts.indexOf("C"), texts.indexOf("长沙") - 1);
		// The bundled list lacks this city; the idle below gives the server's list time to arrive.
		assertFalse(cities().contains("青岛"));
		phone.idle(1000);
		phone.clickRow((ListView) phone.view(R.id.findcity_list), "杭州");
		phone.top(FindFriendTypeActivity.class);
		assertTrue(phone.texts().contains("杭州"));
		assertEquals(5, FindFriendTypeActivity.sel_cityid);

		// the server's longer list came meanwhile and is kept for the next time
		phone.click(phone.view(R.id.findfri_type_city_layout));
		phone.top(FindCityActivity.class);
		// The server's list replaced the bundled one for this second opening.
		assertTrue(cities().toString(), cities().contains("青岛"));
	}

	private List<String> cities() {
		ListView list = phone.view(R.id.findcity_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter holds FriendEntity items, with the city name in fna.
			names.add(((FriendEntity) list.getAdapter().getItem(i)).getFna());
		}
		return names;
	}

	@Test
	public void dealsOfCategoryAndCityByEachTab() throws Exception {
		logIn(0);
		phone.location(22.5410, 114.0560);
		goOnAlone();
		phone.click(phone.view(R.id.findfri_type_img_a));
		phone.top(FindGBuyListActivity.class);
		// The first page of deals holds 20 rows.
		waitForDeals(20);
		List<String> texts = phone.texts();
		assertTrue(texts.contains("聚餐") && texts.contains("深圳"));
		int at = texts.indexOf("海上渔村海鲜自助");
		// Takes ten texts, from one before the name to eight after it. They cover one deal's
		// source, name, district, description, price, discount and sold count, then the next
		// deal's first texts.
		assertEquals(java.util.Arrays.asList("乐享团", "海上渔村海鲜自助", "南山区", "海鲜自助晚餐1位，节假日通用",
				"￥98", "6.10折", "2310个", "惠生活", "老街川味火锅", "多店通用"), texts.subList(at - 1, at + 9));

		// Each sort tab reloads the list, so every tab waits for 20 rows again before its first
		// row is read.
		phone.click(phone.view(R.id.findgbuy_price));
		waitForDeals(20);
		assertEquals("港式茶餐厅双人餐", deals().get(0));
		phone.click(phone.view(R.id.findgbuy_discount));
		waitForDeals(20);
		assertEquals("泰国菜双人餐", deals().get(0));
		phone.click(phone.view(R.id.findgbuy_near));
		waitForDeals(20);
		assertEquals("老街川味火锅", deals().get(0));
		phone.click(phone.view(R.id.findgbuy_hot));
		assertEquals("海上渔村海鲜自助", deals().get(0));
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPageOnce() throws Exception {
		logIn(0);
		goOnAlone();
		phone.click(phone.view(R.id.findfri_type_img_a));
		waitForDeals(20);
		for (int i = 0; i < 3; i++) {
			FindGBuyListActivity a = phone.top(FindGBuyListActivity.class);
			// Selecting the last row and then reporting an idle scroll state simulates reaching
			// the end of the list.
			a.gbuy_list.setSelection(a.gbuy_list.getCount() - 1);
			phone.idle(100);
			a.onScrollStateChanged(a.gbuy_list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			phone.idle(1500);
		}
		List<String> deals = deals();
		// Three end-of-list scrolls still add only one next page of 2 rows, giving 22 rather than
		// 26 or more.
		assertEquals(deals.toString(), 22, deals.size());
		// A set of the same size shows that no deal was appended twice.
		assertEquals(22, new java.util.HashSet<String>(deals).size());
		assertEquals("港式茶餐厅双人餐", deals.get(21));
	}

	/** Opens the first deal of 聚餐 in 深圳. */
	private FindGBuyWapActivity openDeal() {
		phone.click(phone.view(R.id.findfri_type_img_a));
		waitForDeals(20);
		phone.clickRow((ListView) phone.view(R.id.findgbuy_list), "海上渔村海鲜自助");
		FindGBuyWapActivity wap = phone.top(FindGBuyWapActivity.class);
		// Gives WebEngine's posted load callbacks time to run, which hide the loading hint.
		phone.idle(1500);
		return wap;
	}

	@Test
	public void dealPageBrowsesAndShares() throws Exception {
		logIn(0);
		goOnAlone();
		FindGBuyWapActivity wap = openDeal();
		assertTrue(phone.texts().contains("信息来自乐享团"));
		WebView web = wap.gbuy_webview;
		// The current history entry is where WebEngine pushed the loaded page.
		String url = web.copyBackForwardList().getCurrentItem().getUrl();
		assertEquals("http://127.0.0.1:8686/wap/1001", url);
		// The page is fetched over HTTP separately, to check the server really serves this deal.
		assertTrue(new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8").contains("<h2>海上渔村海鲜自助</h2>"));
		assertEquals(View.INVISIBLE, phone.view(R.id.find_gbuywap_loadinghint).getVisibility());
		assertEquals(View.INVISIBLE, phone.view(R.id.find_gbuywap_back).getVisibility());

		// a link in the page, then back, forward and reload
		ShadowWebView engine = shadowOf(web);
		// Calls the client the way a tapped link would, so the app loads the second page itself.
		engine.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8686/wap/1002");
		phone.idle(1500);
		// Two pages in history are what make the back button appear.
		assertEquals(2, web.copyBackForwardList().getSize());
		assertEquals(View.VISIBLE, phone.view(R.id.find_gbuywap_back).getVisibility());
		phone.click(phone.view(R.id.find_gbuywap_back));
		// The counters come from ShadowWebView and count calls, not completed navigations.
		assertEquals(1, engine.getGoBackInvocations());
		assertEquals(View.VISIBLE, phone.view(R.id.find_gbuywap_for).getVisibility());
		phone.click(phone.view(R.id.find_gbuywap_for));
		assertEquals(1, engine.getGoForwardInvocations());
		phone.click(phone.view(R.id.find_gbuywap_reload));
		assertEquals(1, engine.getReloadInvocations());

		phone.click(phone.view(R.id.find_gbuywap_share));
		Intent share = phone.top(BlogCreateActivity.class).getIntent();
		// Without a companion the share carries only the deal id in "tid", with no "fid".
		assertEquals("1001", share.getStringExtra("tid"));
		assertFalse(share.hasExtra("fid"));
		phone.back();
		phone.click(phone.view(R.id.new_register_return));
		phone.top(FindGBuyListActivity.class);
		// left with the Back key, the page's header timer stops too
		phone.clickRow((ListView) phone.view(R.id.findgbuy_list), "海上渔村海鲜自助");
		// The task is captured before leaving, because the activity is gone afterwards.
		TimerTask ticks = phone.top(FindGBuyWapActivity.class).hide_Task;
		phone.back();
		phone.top(FindGBuyListActivity.class);
		// TimerTask.cancel returns false here when the task was already cancelled, which is what
		// the test expects.
		assertFalse("the timer still runs", ticks.cancel());
	}

	@Test
	public void shareDealWithCompanion() throws Exception {
		logIn(1, "小张");
		openFind();
		pickCompanion("小张");
		openDeal();
		assertTrue(phone.texts().contains("小张"));
		phone.click(phone.view(R.id.find_gbuywap_share));
		// The chosen companion's uid travels to the post screen as "fid".
		assertEquals(uids[1], phone.top(BlogCreateActivity.class).getIntent().getIntExtra("fid", 0));
		assertTrue(phone.texts().toString(), phone.texts().toString().contains("小张"));
		((EditText) phone.view(R.id.create_blog_info_et)).setText("一起去吃海鲜吧");
		phone.click(phone.view(R.id.commit_bt));
		phone.waitFor(FindGBuyWapActivity.class);
		phone.click(phone.view(R.id.new_register_return));
		// Checks the server directly: the first post returned for these two uids must be the
		// shared one.
		BlogInfoEntity post = new MeeetDataIF().getUserBlogList(20, 1, uids[1], uids[0]).get(0);
		assertEquals("一起去吃海鲜吧", post.getTxt());
		assertEquals("1001", post.getTid());
	}

	@Test
	public void companionWhoLeftThePhoneFriendsIsNotTakenForTheOneBefore() throws Exception {
		logIn(2, "小张", "小刘");
		openFind();
		pickCompanion("小张");
		phone.back();
		// the groups were read again meanwhile: 小刘 is a net friend now
		List<FriendEntity> phoneFriends = MainService.g_groupFriend.get(2).getFri();
		// There are exactly two phone friends, so the one whose uid is not uids[2] sits at the
		// other index.
		FriendEntity liu = phoneFriends.get(phoneFriends.get(0).getUid() == uids[2] ? 0 : 1);
		phoneFriends.remove(liu);
		// Index 3 of g_groupFriend holds the net friends; moving the entry there imitates a reread
		// of the groups.
		MainService.g_groupFriend.get(3).getFri().add(liu);
		pickCompanion("小刘");
		phone.top(FindFriendTypeActivity.class);
		assertTrue(phone.texts().contains("小刘"));
		assertFalse(phone.texts().contains("小张"));
		phone.back();
		// and no friend at all: nothing to call
		MainService.g_groupFriend.get(3).getFri().remove(liu);
		pickCompanion("小刘");
		// The dialog shown so far is remembered. None of the three taps below on a friendless
		// companion may replace it.
		Dialog before = ShadowDialog.getLatestDialog();
		phone.click(phone.view(R.id.findfri_call_in_layout));
		// nor on the deals and a deal's page
		openDeal();
		phone.click(phone.view(R.id.findfri_call_in_layout));
		phone.click(phone.view(R.id.new_register_return));
		phone.click(phone.view(R.id.findfri_call_in_layout));
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void companionPanelCallsAndOpensProfile() throws Exception {
		logIn(1, "小张");
		openFind();
		pickCompanion("小张");
		phone.click(phone.view(R.id.findfri_call_in_layout));
		Dialog ask = ShadowDialog.getLatestDialog();
		// The confirmation names the companion's phone before any call is made.
		assertTrue(phone.texts().toString(), ((android.widget.TextView) ask.findViewById(R.id.hint_txt)).getText()
				.toString().contains(phones[1]));
		ask.findViewById(R.id.textCancel).performClick();
		// Cancelling makes no call intent.
		assertNull(phone.nextExternal());

		phone.click(phone.view(R.id.findfri_call_in_layout));
		ShadowDialog.getLatestDialog().findViewById(R.id.textSub).performClick();
		Intent call = phone.nextExternal().intent;
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Confirming dials the companion's own phone directly.
		assertEquals("tel:" + phones[1], call.getDataString());

		phone.click(phone.view(R.id.findfri_call_ico));
		phone.top(FriendDetailActivity.class);
		// The profile opens for the companion's uid, passed as the "friendinfo" extra.
		assertEquals(uids[1], ((com.mt.android.entity.UserEntity) phone.top().getIntent()
				.getSerializableExtra("friendinfo")).getUid());
	}
}
