/*
 * Drives the app as a user would on a fresh PhoneHost per test. It taps views by id, types into
 * fields, and waits for activities, texts and toasts. Server state is prepared with Seed and
 * checked with MeeetDataIF or plain HTTP. Several tests read static app state such as
 * MainService.g_groupFriend, and some recreate the host to act as a restarted process. tearDown
 * always lets the service go idle before shutting the host down, so no queued task outlives the
 * test.
 */
package com.mt.android.mt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.contacts.StubContactsProvider;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.host.PhoneHost;
import com.mt.android.host.Seed;
import com.mt.android.logic.MD5Util;
import com.mt.android.logic.MainService;
import com.mt.android.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Account jobs: log in, register with an SMS code, the guide and its contact sync, forgotten
 * password, starting again logged in, new-message polling, exit.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Replaced in the restart test, so later helpers always use the current host.
	 */
	private PhoneHost phone;

	@Before
	public void setUp() {
		phone = new PhoneHost();
	}

	@After
	public void tearDown() {
		// Settling first lets queued service tasks finish and report before the host goes away.
		settle();
		phone.shutdown();
	}

	/** Lets the service finish its queued tasks and deliver their results. */
	private void settle() {
		// The service's own queue is drained first, then the main thread gets 500 ms to handle the
		// results it posted.
		phone.waitServiceIdle();
		phone.idle(500);
	}

	private void start() {
		phone.startApp();
		// Every start must land on the main screen before a test taps anything.
		phone.top(MtActivity.class);
	}

	private void type(int id, String text) {
		((EditText) phone.view(id)).setText(text);
	}

	private void tap(int id) {
		phone.click(phone.view(id));
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void waitVisible(final int id) {
		phone.waitUntil("view shown", new Callable<Boolean>() {
			public Boolean call() {
				// Polled repeatedly by waitUntil, so the view may become visible after
				// asynchronous work.
				return phone.view(id).getVisibility() == View.VISIBLE;
			}
		});
	}

	private String registered(String name) {
		String pho = Seed.newPhone();
		// Every seeded user gets this password, which the log-in tests type back.
		Seed.register(name, pho, "123456");
		return pho;
	}

	private int uid() {
		// Reads the logged-in user from the application object, which the restart test resets by
		// hand.
		return phone.application().getNowuser().getUid();
	}

	/** On the second registration page: gets the SMS code for pho, fills the form, registers. */
	private void register(String pho) {
		type(R.id.phone_et, pho);
		// The code is only on the server after this request. Waiting for the countdown text
		// confirms the request was handled before its toast is checked and lastSmsCode is read.
		tap(R.id.vericode_bt);
		phone.waitForText("秒后重新获取");
		assertEquals("验证码已发送，请注意查收短信!", toast());
		type(R.id.password_et, "abc123");
		type(R.id.cpassword_et, "abc123");
		type(R.id.vericode_et, PhoneHost.server().lastSmsCode(pho));
		tap(R.id.nextlayout);
		phone.waitFor(GuideActivity.class);
	}

	/** The HTTP status of the logged-in user's icon on the server. */
	private int iconStatus() throws Exception {
		URL ico = new URL(phone.application().getNowuser().getIco());
		// The server answers 200 when a photo was uploaded and 404 when none was, as the two
		// registration tests assert.
		return ((HttpURLConnection) ico.openConnection()).getResponseCode();
	}

	/** Taps the view and checks the toast it gives. */
	private void tapGives(int id, String text) {
		tap(id);
		// Only the latest toast is compared, so the tap must produce its toast synchronously.
		assertEquals(text, toast());
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void logInTurnsMainScreenLoggedIn() {
		String pho = registered("小李");
		start();
		tap(R.id.login_bt);
		phone.top(LoginActivity.class);
		type(R.id.lg_phoneet, pho);
		type(R.id.lg_passwordet, "123456");
		tap(R.id.login);
		phone.waitFor(MtActivity.class);
		assertEquals("登录成功！", toast());
		// Checks the user info the app saved, not only what is on screen.
		assertEquals(pho, String.valueOf(MainService.readuserInfo(phone.top()).getPho()));
		assertEquals("通讯录好友", ((TextView) phone.view(R.id.foldertxt)).getText().toString());
		assertEquals(View.VISIBLE, phone.view(R.id.main_friend_bar).getVisibility());
		assertEquals(View.VISIBLE, phone.view(R.id.title_im_create).getVisibility());
		assertEquals(View.GONE, phone.view(R.id.no_login_layout).getVisibility());
		tap(R.id.title_im_set);
		phone.clickRow((ListView) phone.view(R.id.mainleftlist_list), "网络好友");
		assertEquals("网络好友", ((TextView) phone.view(R.id.foldertxt)).getText().toString());
	}

	@Test
	public void registerWithSmsCodeAndPhoto() throws Exception {
		start();
		tap(R.id.regist_bt);
		type(R.id.nickname_et, "新用户");
		tap(R.id.photo_upload);
		phone.clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "相册");
		// The gallery pick is answered with a file URI, and the next external request, the crop,
		// is answered with a 150 by 150 bitmap under "data".
		phone.answer(phone.nextExternal(), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/me.jpg")));
		Intent crop = new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
		phone.answer(phone.nextExternal(), Activity.RESULT_OK, crop);
		tap(R.id.nextlayout);
		register(Seed.newPhone());
		assertEquals("新用户", phone.application().getNowuser().getNam());
		assertEquals(200, iconStatus());
		waitVisible(R.id.guide_start);
	}

	@Test
	public void guideSyncsContactsThenStartsLoggedIn() throws Exception {
		String friend = registered("老同学");
		StubContactsProvider.add("老同学", friend);
		String mum = Seed.newPhone();
		// The same kind of number in a formatted style: "13900000124" becomes "+86 139-00000124".
		StubContactsProvider.add("妈妈", "+86 " + mum.substring(0, 3) + "-" + mum.substring(3));
		start();
		tap(R.id.regist_bt);
		type(R.id.nickname_et, "新用户");
		tap(R.id.nextlayout);
		register(Seed.newPhone());
		assertEquals(404, iconStatus()); // no photo chosen, none uploaded
		waitVisible(R.id.guide_start);
		assertEquals("同步完成", toast());
		// the phone friends rebuilt from the server: both contacts, the registered one marked
		ArrayList<String> names = new ArrayList<String>();
		// Index 2 of g_groupFriend holds the phone friends rebuilt after the sync.
		for (FriendEntity f : MainService.g_groupFriend.get(2).getFri()) {
			// The name is joined with the registration flag, so a registered contact reads
			// name+"1" and an unregistered one name+"0".
			names.add(f.getFna() + f.getIsreg());
		}
		assertTrue(names.toString(), names.contains("老同学1") && names.contains("妈妈0"));
		// the pages: the dots turn them; the circle page's button opens circle creation
		phone.click(((ViewGroup) phone.view(R.id.guide_dot_layout)).getChildAt(4));
		tap(R.id.createbtn);
		phone.top(CircleInfoActivity.class);
		phone.back();
		phone.click(((ViewGroup) phone.view(R.id.guide_dot_layout)).getChildAt(6));
		tap(R.id.findbtn);
		phone.top(FindFriendListActivity.class);
		phone.back();
		tap(R.id.guide_start);
		phone.waitFor(MtActivity.class);
		assertEquals(View.VISIBLE, phone.view(R.id.main_friend_bar).getVisibility());
		phone.waitForText("老同学");
	}

	@Test
	public void forgottenPasswordTextsTheCodeToTheServer() {
		String pho = registered("小张");
		start();
		tap(R.id.login_bt);
		tap(R.id.forget);
		type(R.id.phone_et, pho);
		type(R.id.new_password_et, "654321");
		type(R.id.sub_password_et, "654321");
		tap(R.id.nextlayout);
		PhoneHost.External sms = null;
		// Polls for up to 100 × 100 ms, about ten seconds, for the SMS composer intent. If none
		// appears, sms stays null and the next line fails with a NullPointerException.
		for (int i = 0; i < 100 && sms == null; i++) {
			phone.idle(100);
			sms = phone.nextExternal();
		}
		assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
		assertEquals("smsto:10690000", sms.intent.getDataString());
		// The composed body is handed to the server as if texted from pho. The password only
		// changes once the server accepts it, which is why the later log-in uses the new password.
		assertTrue(PhoneHost.server().receiveSms(pho, sms.intent.getStringExtra("sms_body")));
		phone.back();
		type(R.id.lg_phoneet, pho);
		type(R.id.lg_passwordet, "654321");
		tap(R.id.login);
		phone.waitFor(MtActivity.class);
	}

	@Test
	public void startsAgainLoggedInWithCirclesAndFeed() {
		String pho = registered("小周");
		String fpho = Seed.newPhone();
		int friend = Seed.register("小吴", fpho, "123456");
		phone.logIn(pho, "123456");
		int me = uid();
		// the user's address book, with 小吴 in it, is on the server
		Seed.book(me, "小吴", fpho);
		settle();
		// The host is shut down so the next steps happen while the app is closed.
		phone.shutdown();
		// while the app is closed: the friend posts, and the user gets a new circle
		Seed.post(friend, "小吴的新博文", "0");
		new MeeetDataIF().addFriendGroup(me, "同事");
		// The application object outlives PhoneHost here, so the user is cleared. The new host
		// must then restore the user from saved info rather than from memory.
		phone.application().setNowuser(new UserEntity()); // the new process's application
		phone = new PhoneHost();
		start();
		// Proves the restart logged the same user in without any typing.
		assertEquals(me, uid());
		phone.waitForText("小吴的新博文");
		tap(R.id.title_im_set);
		phone.waitForText("同事");
	}

	@Test
	public void newMessagesRaiseBadgeAndBanner() throws Exception {
		String pho = Seed.newPhone();
		int me = Seed.register("小刘", pho, "123456");
		start();
		// The friend request must get a later whole-second timestamp than the service start, or
		// the poll would not count it as new.
		Thread.sleep(1000); // message times are in whole seconds: this one is after the service's start
		new MeeetDataIF().addUserFriend(Seed.register("小赵", Seed.newPhone(), "1"), "", me);
		// the poll starts with the log-in
		phone.logIn(pho, "123456");
		waitVisible(R.id.new_msg_txt);
		assertEquals("小赵 加您为好友了", ((TextView) phone.view(R.id.new_msg_txt)).getText().toString());
		assertEquals(View.VISIBLE, phone.view(R.id.new_msg_btn).getVisibility());
		assertEquals("1", ((TextView) phone.view(R.id.new_msg_btn)).getText().toString());
		// a minute later it asks again
		Thread.sleep(1000);
		new MeeetDataIF().addUserFriend(Seed.register("小钱", Seed.newPhone(), "1"), "", me);
		// Triggers the next poll at once rather than waiting for its real interval.
		phone.pollMessages();
		phone.waitForText("小钱 加您为好友了");
		// The badge adds up the unread messages: one from the first poll plus one from this one.
		assertEquals("2", ((TextView) phone.view(R.id.new_msg_btn)).getText().toString());
	}

	@Test
	public void newMessageInBackgroundNotifies() throws Exception {
		String pho = registered("小刘");
		phone.logIn(pho, "123456");
		// The app goes to the background, so a message should raise a notification rather than the
		// banner.
		phone.home();
		int other = Seed.register("小赵", Seed.newPhone(), "123456");
		new MeeetDataIF().addUserFriend(other, "", uid());
		phone.pollMessages();
		final NotificationManager nm = (NotificationManager) phone.application().getSystemService(
				Context.NOTIFICATION_SERVICE);
		phone.waitUntil("a notification", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).size() > 0;
			}
		});
		// Only the first notification is read; the later notice is expected to take the same
		// place.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("小赵 加您为好友了", shadowOf(n).getContentText().toString());
		// a notice that the account was logged in elsewhere replaces it and opens the log-in screen
		Thread.sleep(1000); // message times are in whole seconds
		PhoneHost.server().notice(6, uid());
		phone.pollMessages();
		// The message text is checked exactly, including its leading space.
		phone.waitUntil("the notice", () -> shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()
				.toString().equals(" 系统消息：您的帐号已在别处登录，请重新登录"));
		phone.waitFor(LoginActivity.class);
	}

	@Test
	public void backOnMainScreenExitsSavingCaches() {
		String pho = registered("小孙");
		phone.logIn(pho, "123456");
		// The cache key is built from the uid while the user is still logged in.
		String flows = MD5Util.MD5("userflow" + uid());
		settle();
		phone.backKey();
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出Meeet吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending work so that finishing the activity and saving the caches complete.
		phone.pump();
		// After confirming the dialog, no activity is left open.
		assertNull(phone.top());
		assertTrue(FileUtils.readFromCache(flows, FileUtils.getDataPath()) instanceof ArrayList);
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void logInChecksAndRefusal() {
		String pho = registered("小钱");
		start();
		tap(R.id.login_bt);
		// The checks run in order: the phone is tested first, then the password, each with its own
		// toast.
		tapGives(R.id.login, "请输入手机号码！");
		type(R.id.lg_phoneet, pho);
		tapGives(R.id.login, "请输入密码！");
		type(R.id.lg_passwordet, "000000");
		tap(R.id.login);
		phone.waitToast("密码错误");
		phone.top(LoginActivity.class);
		// A refused log-in saves no user info.
		assertNull(MainService.readuserInfo(phone.top()));
	}

	@Test
	public void registerChecksAndRefusals() {
		String taken = registered("小冯");
		start();
		tap(R.id.regist_bt);
		tapGives(R.id.nextlayout, "请输入昵称！");
		type(R.id.nickname_et, "新用户");
		tap(R.id.nextlayout);
		tapGives(R.id.vericode_bt, "请输入手机号码！");
		// Ten digits starting with 2 fail the format check, both for the code button and for the
		// form.
		type(R.id.phone_et, "2390000000");
		tapGives(R.id.vericode_bt, "请输入正确的手机号码！");
		tapGives(R.id.nextlayout, "请输入正确的手机号码！");
		type(R.id.phone_et, taken);
		tap(R.id.vericode_bt);
		// Even after the server refuses the number, the countdown still starts on the button.
		phone.waitToast("该手机号已注册，请直接登录");
		// the countdown of 160 s runs on the button all the same
		phone.waitForText("秒后重新获取");
		TextView code = phone.view(R.id.vericode_bt);
		// Strips the suffix to get the seconds left, so "155秒后重新获取" gives 155. Requiring more than
		// 150 and less than 160 allows for a few seconds already spent.
		int sec = Integer.parseInt(code.getText().toString().replace("秒后重新获取", ""));
		assertTrue(code.getText().toString(), sec > 150 && sec < 160);
		tapGives(R.id.nextlayout, "请输入密码！");
		type(R.id.password_et, "abc123");
		tapGives(R.id.nextlayout, "请再次输入密码！");
		type(R.id.cpassword_et, "abc124");
		tapGives(R.id.nextlayout, "两次输入的密码不一致！");
		type(R.id.cpassword_et, "abc123");
		tapGives(R.id.nextlayout, "请输入验证码！");
		type(R.id.vericode_et, "12a456");
		tapGives(R.id.nextlayout, "验证码必须是数字！");
		String pho = Seed.newPhone();
		// A code now exists on the server for pho, so the wrong code "1" is rejected by the
		// server, not by the form.
		new MeeetDataIF().regVeriCode(pho);
		type(R.id.phone_et, pho);
		type(R.id.vericode_et, "1");
		tap(R.id.nextlayout);
		phone.waitToast("注册失败，请稍后再试！");
		phone.top(RegisterActivity.class);
		// and goes on while the page is closed and opened again
		tap(R.id.new_register_return);
		tap(R.id.regist_bt);
		type(R.id.nickname_et, "新用户");
		tap(R.id.nextlayout);
		code = phone.view(R.id.vericode_bt);
		// The countdown is still running after the page is reopened, and the button stays
		// unclickable until it ends.
		assertTrue(code.getText().toString().endsWith("秒后重新获取"));
		assertFalse(code.isClickable());
	}

	@Test
	public void forgottenPasswordChecks() {
		start();
		tap(R.id.login_bt);
		tap(R.id.forget);
		tapGives(R.id.nextlayout, "请输入手机号码！");
		type(R.id.phone_et, Seed.newPhone());
		tapGives(R.id.nextlayout, "请输入密码！");
		type(R.id.new_password_et, "654321");
		tapGives(R.id.nextlayout, "请再次输入密码！");
		type(R.id.sub_password_et, "654322");
		tapGives(R.id.nextlayout, "两次输入的密码不一致！");
		// After a mismatch, waiting half a second still shows that no SMS was composed.
		phone.idle(500);
		assertNull(phone.nextExternal());
		// an unregistered phone: the server's refusal is shown, and no SMS is composed
		type(R.id.sub_password_et, "654321");
		tap(R.id.nextlayout);
		phone.waitToast("该手机号未注册");
		assertNull(phone.nextExternal());
	}
}
