/*
 * Drives the app through PhoneHost from login to the settings screen and checks each of its
 * entries on screen and against the server's stored user record. Every test starts from a fresh
 * account that setUp registers with a new phone number and the password "123456". openSettings
 * logs that account in and reaches MesettingActivity before the test acts. Launches of outside
 * apps (camera, album chooser, crop, SMS, dial, browser, mail) are taken with phone.nextExternal()
 * and answered with phone.answer, so each test decides what those apps return. tearDown shuts the
 * PhoneHost down after every test.
 */
package com.mt.android.mt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.contacts.StubContactsProvider;
import com.mt.android.host.PhoneHost;
import com.mt.android.host.Seed;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/** The settings screen and the screens it opens; the terms from the register page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private PhoneHost phone;
	/**
	 * Reads user records by uid, apart from the app's screens; the tests compare its push, name,
	 * status and icon with what they did on screen.
	 */
	private MeeetDataIF data = new MeeetDataIF();
	/**
	 * The uid Seed.register returned for this test's account; passed to userDetail as both the
	 * user and the viewer.
	 */
	private int uid;
	private String pho;

	@Before
	public void setUp() {
		phone = new PhoneHost();
		pho = Seed.newPhone();
		// A new phone number per test keeps accounts apart; "123456" is the password openSettings
		// logs in with and the password tests start from.
		uid = Seed.register("小李", pho, "123456");
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/**
	 * Logs in before opening Me, then waits for MesettingActivity, so every test acts on the
	 * settings of the account made in setUp.
	 */
	private void openSettings() {
		phone.logIn(pho, "123456");
		MeTest.openMe(phone);
		phone.click(phone.view(R.id.detail_set));
		phone.waitFor(MesettingActivity.class);
	}

	/** Picks an entry of the avatar's menu: 拍照 or 本地相册. */
	private PhoneHost.External avatarMenu(String entry) {
		phone.click(phone.view(R.id.meset_icon));
		// The menu is the latest shown AlertDialog, and the row is picked by its text, so the
		// entry names must match the menu's labels exactly.
		phone.clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), entry);
		// The camera or album launch is handed back unanswered, so the caller decides its result.
		return phone.nextExternal();
	}

	/** The crop app's answer: the cropped picture as the "data" bitmap. */
	private void crop(int side) {
		PhoneHost.External crop = phone.nextExternal();
		// Both avatar paths must go on to the crop app; any other next launch fails here.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		// The crop result is a side-by-side bitmap in the "data" extra, so the uploaded picture's
		// width equals side.
		phone.answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		// Waiting for the done toast makes sure the upload has finished before the server's icon
		// is read.
		phone.waitToast("修改完成");
	}

	/** The width of the user's avatar as the server serves it. */
	private int serverIconWidth() throws Exception {
		// The ico field is the icon URL; decoding the served file gives the size of what was
		// uploaded.
		URL url = new URL(data.userDetail(uid, uid).getIco());
		return BitmapFactory.decodeStream(url.openStream()).getWidth();
	}

	@Test
	public void pushSwitchesAreStoredOnTheServer() throws Exception {
		openSettings();
		int[] switches = { R.id.new_blog_push, R.id.new_reply_push, R.id.new_friend_push };
		// Push starts at 63 with six bits on, and each switch clears one bit: 63 minus 32 is 31,
		// minus 16 is 15, minus 8 is 7.
		int[] pushes = { 31, 15, 7 };
		for (int i = 0; i < 3; i++) {
			phone.click(phone.view(switches[i]));
			phone.waitToast("设置成功");
			// Clearing toasts keeps the next waitToast from matching the previous click's toast.
			ShadowToast.reset();
			assertEquals(pushes[i], data.userDetail(uid, uid).getPush());
			ImageView img = phone.view(switches[i]);
			// A switch that was just turned off must show the closed picture.
			assertEquals(R.drawable.me_seting_close, shadowOf(img.getDrawable()).getCreatedFromResId());
		}
		phone.click(phone.view(R.id.new_blog_push));
		phone.waitToast("设置成功");
		// Turning the blog switch back on sets its bit again: 7 plus 32 is 39.
		assertEquals(39, data.userDetail(uid, uid).getPush());
		// a toggle that fails on the network is undone: the next one sends only its own change
		Context app = PhoneHost.serverDown();
		phone.click(phone.view(R.id.new_blog_push));
		phone.waitToast("设置失败");
		MeeetApplication.context = app;
		phone.click(phone.view(R.id.new_blog_push));
		phone.waitToast("设置成功");
		// This click clears bit 32 from 39 and sends 7; had the failed click been kept, the app
		// would have held 7 and sent 39 here.
		assertEquals(7, data.userDetail(uid, uid).getPush());
	}

	@Test
	public void pushTwoShowsTheSwitchesOn() throws Exception {
		data.setPushDate(uid, 2);
		openSettings();
		ImageView img = phone.view(R.id.new_friend_push);
		assertEquals(R.drawable.me_setting_open, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void nicknameAndStatusChange() throws Exception {
		openSettings();
		phone.click(phone.view(R.id.meset_name));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edtCreate)).setText(" ");
		phone.click(d.findViewById(R.id.textSub));
		assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.edtCreate)).setText("大李");
		phone.click(d.findViewById(R.id.textSub));
		phone.waitToast("修改完成");
		// The reset makes the status change below produce its own 修改完成 toast.
		ShadowToast.reset();
		phone.click(phone.view(R.id.meset_iconstatus));
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edtCreate)).setText("忙碌中");
		phone.click(d.findViewById(R.id.textSub));
		phone.waitToast("修改完成");
		assertTrue(phone.texts().contains("大李"));
		assertTrue(phone.texts().contains("忙碌中"));
		assertEquals("大李", data.userDetail(uid, uid).getNam());
		assertEquals("忙碌中", data.userDetail(uid, uid).getSta());
		phone.click(phone.view(R.id.new_register_return));
		phone.waitFor(MeDetailActivity.class);
		// Back on the detail screen the new name shows too, not the old one.
		assertTrue(phone.texts().contains("大李"));
	}

	@Test
	public void avatarFromCameraIsUploadedAndShown() throws Exception {
		openSettings();
		// backing out of the camera starts no crop
		phone.answer(avatarMenu("拍照"), Activity.RESULT_CANCELED, null);
		// A cancelled camera result must start nothing, so no outside launch is waiting.
		assertNull(phone.nextExternal());
		PhoneHost.External camera = avatarMenu("拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is told where to write; the test plays the camera by writing a 400 by 300
		// JPEG to that path.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream photo = new FileOutputStream(out.getPath());
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();
		// The answer carries no data because the picture is in the output file.
		phone.answer(camera, Activity.RESULT_OK, null);
		crop(150);
		// Width 150 on the server, then on the settings icon and the detail icon, shows the
		// cropped picture, not the 400 by 300 photo, went everywhere.
		assertEquals(150, serverIconWidth());
		shows(R.id.meset_icon, 150);
		phone.click(phone.view(R.id.new_register_return));
		phone.waitFor(MeDetailActivity.class);
		shows(R.id.detail_userico, 150);
	}

	/** Lets the avatar load until the image view shows a picture of this width. */
	private void shows(final int id, final int width) {
		// The picture arrives asynchronously, so the width is checked repeatedly until it matches.
		phone.waitUntil("the new avatar", new Callable<Boolean>() {
			public Boolean call() {
				ImageView icon = phone.view(id);
				return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == width;
			}
		});
	}

	@Test
	public void avatarFromAlbum() throws Exception {
		openSettings();
		PhoneHost.External album = avatarMenu("本地相册");
		assertEquals(Intent.ACTION_CHOOSER, album.intent.getAction());
		// The chooser is answered with a picture's file uri; the next launch is then the crop.
		phone.answer(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/me.jpg")));
		// the crop comes back empty: the album opens again
		phone.answer(phone.nextExternal(), Activity.RESULT_CANCELED, null);
		album = phone.nextExternal();
		assertEquals(Intent.ACTION_CHOOSER, album.intent.getAction());
		phone.answer(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/me.jpg")));
		// After the album reopens, a second pick and a crop with side 120 reach the server.
		crop(120);
		assertEquals(120, serverIconWidth());
	}

	@Test
	public void changePhoneIsConfirmedBySms() throws Exception {
		openSettings();
		phone.click(phone.view(R.id.meset_phone));
		phone.top(ModifyPhoneActivity.class);
		phone.click(phone.view(R.id.nextlayout));
		// The phone number is checked before the password; both toasts are asserted at once,
		// without waitToast.
		assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
		String newPho = Seed.newPhone();
		((EditText) phone.view(R.id.new_phone_et)).setText(newPho);
		phone.click(phone.view(R.id.nextlayout));
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		// a wrong password: the server's refusal is shown, and no SMS is composed
		((EditText) phone.view(R.id.password_et)).setText("654321");
		// The server refuses a password that differs from the stored one; the app shows its
		// message, closes its dialog and launches no SMS.
		phone.click(phone.view(R.id.nextlayout));
		phone.waitToast("密码错误");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(phone.nextExternal());
		((EditText) phone.view(R.id.password_et)).setText("123456");
		phone.click(phone.view(R.id.nextlayout));
		PhoneHost.External sms = null;
		// Polls up to 100 times at 50 ms, about five seconds, for the SMS launch.
		for (int i = 0; i < 100 && sms == null; i++) {
			phone.idle(50);
			sms = phone.nextExternal();
		}
		assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
		assertEquals("smsto", sms.intent.getData().getScheme());
		// The SMS body is the code the server gave, and it must come from the new phone; the
		// server then moves the account, so logging in with the new phone and the same password
		// succeeds.
		assertTrue(PhoneHost.server().receiveSms(newPho, sms.intent.getStringExtra("sms_body")));
		assertTrue((Boolean) data.userLogin(newPho, new MeeetUtil().encode("123456"), 0, 1, 0).get("ok"));
	}

	@Test
	public void changePassword() {
		openSettings();
		phone.click(phone.view(R.id.meset_password));
		phone.top(ChangePasswordActivity.class);
		phone.click(phone.view(R.id.nextlayout));
		// The checks run in order: the old password, then an empty new one, then a mismatch
		// between the two new fields.
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		((EditText) phone.view(R.id.old_password_et)).setText("123456");
		phone.click(phone.view(R.id.nextlayout));
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) phone.view(R.id.new_password_et)).setText("abcdef");
		((EditText) phone.view(R.id.sub_password_et)).setText("abcdeg");
		phone.click(phone.view(R.id.nextlayout));
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		((EditText) phone.view(R.id.sub_password_et)).setText("abcdef");
		phone.click(phone.view(R.id.nextlayout));
		phone.waitToast("密码修改成功！");
		phone.waitFor(MesettingActivity.class);
		// Logging in with the encoded new password shows the server stored it.
		assertTrue((Boolean) data.userLogin(pho, new MeeetUtil().encode("abcdef"), 0, 1, 0).get("ok"));
		phone.click(phone.view(R.id.meset_password));
		((EditText) phone.view(R.id.old_password_et)).setText("123456");
		((EditText) phone.view(R.id.new_password_et)).setText("xyz");
		((EditText) phone.view(R.id.sub_password_et)).setText("xyz");
		// "123456" is no longer the current password, so the server refuses the change and the
		// failure toast shows.
		phone.click(phone.view(R.id.nextlayout));
		phone.waitToast("密码修改失败！");
	}

	@Test
	public void feedbackIsSent() {
		openSettings();
		phone.click(phone.view(R.id.meset_feedback));
		phone.top(FeedBackActivity.class);
		EditText info = phone.view(R.id.feedback_info_et);
		String prefix = info.getText().toString();
		// The form opens filled with the device model and Android release, and that prefix counts
		// towards the length limit.
		assertEquals(Build.MODEL + ",android" + Build.VERSION.RELEASE + ":", prefix);
		phone.click(phone.view(R.id.nextlayout));
		assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
		StringBuilder longText = new StringBuilder(prefix);
		// Appending two characters at a time after the prefix gives 500 or 501 characters, enough
		// to be refused.
		while (longText.length() < 500) {
			longText.append("很长");
		}
		info.setText(longText);
		phone.click(phone.view(R.id.nextlayout));
		assertEquals("反馈内容不能超过500字！", ShadowToast.getTextOfLatestToast());
		info.setText(prefix + "很好用");
		phone.click(phone.view(R.id.nextlayout));
		phone.waitToast("反馈信息发送成功！");
		phone.waitFor(MesettingActivity.class);
	}

	@Test
	public void aboutAndItsLinks() {
		openSettings();
		phone.click(phone.view(R.id.about_meeet));
		phone.top(AboutMeeetActivity.class);
		int[] links = { R.id.button1, R.id.button2, R.id.button3 };
		// The three buttons map, in order, to a call, a web page and a mail, each checked by its
		// action and uri scheme.
		String[] actions = { Intent.ACTION_CALL, Intent.ACTION_VIEW, Intent.ACTION_SENDTO };
		String[] schemes = { "tel", "http", "mailto" };
		for (int i = 0; i < 3; i++) {
			phone.click(phone.view(links[i]));
			PhoneHost.External ext = phone.nextExternal();
			assertEquals(actions[i], ext.intent.getAction());
			assertEquals(schemes[i], ext.intent.getData().getScheme());
		}
		phone.click(phone.view(R.id.new_register_return));
		phone.top(MesettingActivity.class);
	}

	@Test
	public void contactSyncFindsMyContacts() {
		String friendPho = Seed.newPhone();
		Seed.register("老王", friendPho, "123456");
		// The address book names the friend 王哥 while the account is named 老王; the sync list must
		// show 王哥.
		StubContactsProvider.add("王哥", friendPho);
		openSettings();
		phone.click(phone.view(R.id.meset_contact));
		phone.waitFor(SynAddFriendActivity.class);
		phone.waitForText("王哥");
		// After the sync the app keeps the uid under "ishereregist"; the default -1 would mean
		// nothing was stored.
		assertEquals(uid, phone.application().getSharedPreferences("ishereregist", 0).getInt("ishereregist", -1));
	}

	@Test
	public void logOffGoesBackToTheLoggedOutMainScreen() {
		openSettings();
		// The main activity is taken before logging off, so the test can check that the same
		// instance comes back rather than a new one.
		MtActivity main = (MtActivity) MainService.getActivityByName("Mt");
		phone.click(phone.view(R.id.meset_logoff));
		assertSame(main, phone.top());
		// Uid 0 marks that nobody is logged in, and the logged-out panel shows.
		assertEquals(0, phone.application().getNowuser().getUid());
		assertEquals(View.VISIBLE, phone.view(R.id.no_login_layout).getVisibility());
		phone.logIn(pho, "123456");
		assertSame(main, phone.top());
		assertEquals(View.GONE, phone.view(R.id.no_login_layout).getVisibility());
	}

	@Test
	public void exitLeavesTheApp() {
		openSettings();
		phone.click(phone.view(R.id.meset_exit));
		// The negative button cancels, and the settings screen stays on top.
		phone.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		phone.top(MesettingActivity.class);
		phone.click(phone.view(R.id.meset_exit));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要退出当前帐号吗？", shadowOf(d).getMessage().toString());
		phone.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		// The positive button leaves no activity and kills the process.
		assertNull(phone.top());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void termsFromTheRegisterPage() {
		phone.startApp();
		phone.click(phone.view(R.id.regist_bt));
		((EditText) phone.view(R.id.nickname_et)).setText("新用户");
		// The register page needs a nickname before its next step opens the page with the terms
		// button.
		phone.click(phone.view(R.id.nextlayout));
		phone.click(phone.view(R.id.clause_btn));
		phone.top(ClauseActivity.class);
		assertTrue(phone.texts().contains("使用条款"));
		WebView web = phone.view(R.id.clause_content_tv);
		assertEquals("file:///android_asset/clause.htm", shadowOf(web).getLastLoadedUrl());
		phone.click(phone.view(R.id.new_register_return));
		phone.top(RegisterActivity.class);
	}
}
