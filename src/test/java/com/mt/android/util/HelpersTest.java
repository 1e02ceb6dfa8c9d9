/*
 * Calls the helper classes directly under Robolectric, without starting any screen, and pins the
 * outputs that the screens and the service depend on as exact strings, numbers and cache results.
 * The tests share no state. The image loader test uses the shared MeeetApplication loaders with a
 * cache file written beforehand. The network tests reach only loopback addresses: one a refused
 * port and one a local server that breaks off.
 */
package com.mt.android.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mt.android.common.Configuration;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.imaCache.Anseylodar;
import com.mt.android.logic.MD5Util;
import com.mt.android.logic.PicUtill;
import com.mt.android.logic.SoundUtil;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.widget.RightCharacterListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The rules of the helper classes that the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	/** Friend lists key each name by its pinyin and sort the keys with String.compareTo. */
	@Test
	public void pinyinKeysSortFriendsByLatinLetters() throws Exception {
		List<String> keys = new ArrayList<String>();
		for (String name : new String[] { "张三", "吕布", "Tom", "阿Q", "李四" }) {
			// 吕 becomes "lv", with v for ü, and Latin letters are lower-cased.
			keys.add(MeeetUtil.converterToPinYin(name));
		}
		assertEquals(Arrays.asList("zhangsan", "lvbu", "tom", "aq", "lisi"), keys);
		// compareTo puts "lisi" before "lvbu" because 'i' comes before 'v'.
		Collections.sort(keys);
		assertEquals(Arrays.asList("aq", "lisi", "lvbu", "tom", "zhangsan"), keys);
		// the letter bar jumps by the code of each key's first letter
		assertEquals('l', MeeetUtil.character2ASCII(keys.get(1).substring(0, 1)));
	}

	/** Today reads "今天 HH:mm"; the history list cuts 2 (today) or 5 (other days) characters. */
	@Test
	public void timeLabelsForTodayAndOtherDays() {
		Date now = new Date();
		// The input is yyyyMMddHHmmss. For today the label is 今天 followed by HH:mm, so dropping
		// two characters and trimming leaves the time.
		String today = MeeetUtil.timeToDay(new SimpleDateFormat("yyyyMMddHHmmss").format(now));
		assertTrue(today.contains("今天"));
		assertEquals(new SimpleDateFormat("HH:mm").format(now), today.substring(2).trim());
		// For another day, dropping five characters and trimming leaves MM-dd HH:mm, here 03-05
		// 14:30; timeTran gives the full yyyy-MM-dd HH:mm.
		String other = MeeetUtil.timeToDay("20120305143000");
		assertFalse(other.contains("今天"));
		assertEquals("03-05 14:30", other.substring(5).trim());
		assertEquals("2012-03-05 14:30", MeeetUtil.timeTran("20120305143000"));
	}

	/** Size variants, and the cut-back the post list and detail use to get the full image. */
	@Test
	public void imageSizeNamesCutBackToTheFullImage() {
		String img = "http://127.0.0.1:8686/img/b2_1.jpg";
		// The size letter goes before the extension: b2_1.jpg becomes b2_1_s.jpg.
		String small = MeeetUtil.getUrlStrImgType(img, "s");
		assertEquals("http://127.0.0.1:8686/img/b2_1_s.jpg", small);
		// Cutting at the last "_s" removes only the inserted suffix; the "_1" earlier in the name
		// survives.
		assertEquals(img, small.substring(0, small.lastIndexOf("_s")) + small.substring(small.lastIndexOf("_s") + 2));
		String middle = MeeetUtil.getUrlStrImgType(img, "m");
		assertEquals(img, middle.substring(0, middle.lastIndexOf("_m")) + middle.substring(middle.lastIndexOf("_m") + 2));
		String ico = "http://127.0.0.1:8686/ico/5";
		// A URL with no extension gets the suffix at the end.
		assertEquals(ico + "_s", MeeetUtil.getUrlStrImgType(ico, "s"));
	}

	/** The password form sent at register and login never changes (MD5, 32 lower-case hex). */
	@Test
	public void passwordFormIsStable() {
		// encode must give the MD5 of its text, here "123456", and match MD5Util.MD5 for text that
		// is not ASCII too.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", new MeeetUtil().encode("123456"));
		assertEquals(new MeeetUtil().encode("密码abc"), MD5Util.MD5("密码abc"));
	}

	/** Uploaded contacts come back encoded and are decoded to the plain texts. */
	@Test
	public void contactEncodingRoundTrip() {
		// decodePhone undoes both encodePhone and encodeName.
		assertEquals("13912345678", MeeetUtil.decodePhone(MeeetUtil.encodePhone("13912345678")));
		assertEquals("张三", MeeetUtil.decodePhone(MeeetUtil.encodeName("张三")));
		// The encoded form must differ from the plain number.
		assertNotEquals("13912345678", MeeetUtil.encodePhone("13912345678"));
	}

	/** The post cache the main screen writes is read back by the service; a missing one is null. */
	@Test
	public void cacheRoundTrip() throws Exception {
		// A repost with its original nested in pbi, so the round trip must keep the nested entity
		// too.
		BlogInfoEntity blog = new BlogInfoEntity(new ObjectMapper().readTree(
				"{\"bid\":7,\"uid\":3,\"txt\":\"转发\",\"pbid\":5,\"pbi\":{\"bid\":5,\"txt\":\"原文\"}}"));
		HashMap<String, ArrayList<BlogInfoEntity>> cache = new HashMap<String, ArrayList<BlogInfoEntity>>();
		cache.put("0", new ArrayList<BlogInfoEntity>(Collections.singletonList(blog)));
		// The cache file name is the MD5 of "cacheblog" followed by the uid, here 3.
		String name = MD5Util.MD5("cacheblog3");
		FileUtils.write2cache(cache, name, FileUtils.getDataPath());
		@SuppressWarnings("unchecked")
		HashMap<String, ArrayList<BlogInfoEntity>> read = (HashMap<String, ArrayList<BlogInfoEntity>>) FileUtils
				.readFromCache(name, FileUtils.getDataPath());
		BlogInfoEntity back = read.get("0").get(0);
		assertEquals(7, back.getBid());
		assertEquals("转发", back.getTxt());
		assertEquals("原文", ((BlogInfoEntity) back.getPbi()).getTxt());
		// A name that was never written gives null, not an exception.
		assertNull(FileUtils.readFromCache(MD5Util.MD5("cacheblog4"), FileUtils.getDataPath()));
	}

	/** The main screen reads the blog-count time under one spelling, the service writes the other. */
	@Test
	public void blogCountTimeSpellingsShareOneValue() {
		Configuration.setUpdateTime("20120101000000");
		Configuration.setUpdateBlogCountTime("20120305143000");
		// Written through setUpdateBlogCountTime and read through getUpdateblogCountTime, both
		// spellings must reach one value, kept apart from the update time.
		assertEquals("20120305143000", Configuration.getUpdateblogCountTime());
		assertEquals("20120101000000", Configuration.getUpdateTime());
	}

	/** The checks the forms and lists branch on. */
	@Test
	public void emptyBlankAndNumericChecks() {
		assertTrue(MeeetUtil.isEmpty(null));
		assertTrue(MeeetUtil.isEmpty(""));
		assertTrue(MeeetUtil.isEmpty(new ArrayList<String>()));
		assertTrue(MeeetUtil.isEmpty(new HashMap<String, String>()));
		// isEmpty does not trim, so a single space is not empty, and an entity object is not empty
		// either.
		assertFalse(MeeetUtil.isEmpty(" "));
		assertFalse(MeeetUtil.isEmpty(new UserEntity()));
		assertFalse(MeeetUtil.isEmpty(Collections.singletonList("a")));
		assertTrue(MeeetUtil.isBlank(null));
		// isBlank trims first, so spaces alone are blank, but text with spaces around it is not.
		assertTrue(MeeetUtil.isBlank("  "));
		assertFalse(MeeetUtil.isBlank(" 1 "));
		// isNumeric accepts leading zeros but rejects a sign, a letter and the empty string.
		assertTrue(MeeetUtil.isNumeric("026481"));
		assertFalse(MeeetUtil.isNumeric("12a4"));
		assertFalse(MeeetUtil.isNumeric("-1"));
		assertFalse(MeeetUtil.isNumeric(""));
	}

	/** A view given a new url keeps the new image when the old url's failed download ends later. */
	@Test
	public void lateAnswerForAnOldUrlLeavesTheNewImage() throws Exception {
		String shown = "http://127.0.0.1:8686/img/shown.jpg";
		// The picture is written to the type 2 cache file of the shown URL first, so its load
		// needs no network.
		FileOutputStream out = new FileOutputStream(PicUtill.getCacheFile(shown, 2));
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ImageView img = new ImageView(RuntimeEnvironment.getApplication());
		// Port 1 on loopback refuses connections, so the old URL's download fails.
		MeeetApplication.anseylodar.showimgAnsy(img, "http://127.0.0.1:1/old.jpg", Anseylodar.MIDDLE);
		MeeetApplication.anseylodar.showimgAnsy(img, shown, Anseylodar.MIDDLE);
		// The cached picture is on the view at once, before any download answers.
		Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
		assertNotNull(bitmap);
		// one worker loads in turn: this answer comes after the old url's
		final boolean[] done = { false };
		MeeetApplication.portraitLodar.loadImage("http://127.0.0.1:1/later.jpg", (u, b) -> done[0] = true, 2, 0);
		// Idles the main looper up to 500 times with 20 ms sleeps, about ten seconds, so answers
		// posted to the main thread run.
		for (int i = 0; !done[0] && i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The old URL's failure came in between and must not have replaced the picture.
		assertSame(bitmap, ((BitmapDrawable) img.getDrawable()).getBitmap());
	}

	/** The letter strip reports the slot touched, the top one ("#") as well. */
	@Test
	public void letterStripReportsEverySlot() {
		RightCharacterListView strip = new RightCharacterListView(RuntimeEnvironment.getApplication());
		strip.setData(new ArrayList<String>(Arrays.asList("#", "A", "B")));
		// Three letters over 300 pixels: y 50 lies in the first third (#) and y 150 in the second
		// (A).
		strip.layout(0, 0, 20, 300);
		final List<String> touched = new ArrayList<String>();
		final View popup = new View(RuntimeEnvironment.getApplication());
		strip.setOnTouchingLetterChangedListener(new RightCharacterListView.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				touched.add(s);
			}

			public View onLetterChange() {
				return popup;
			}
		});
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 50, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 150, 0));
		assertEquals(Arrays.asList("#", "A"), touched);
	}

	/** A voice clip whose download breaks off is not kept as a cached clip. */
	@Test
	public void brokenVoiceDownloadIsNotCached() throws Exception {
		// Port 0 picks a free port; with backlog 1 on loopback the server takes this one request.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				// The request is read first, so the reply goes out after the client has sent it.
				s.getInputStream().read(new byte[4096]);
				// The reply declares chunked encoding and sends one 6-byte chunk but never the
				// closing zero-size chunk, so the body ends early when the socket closes.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\n#!AMR\n\r\n".getBytes("UTF-8"));
			} catch (Exception e) {
				// the download's result below tells
			}
		}).start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/snd/1.amr";
		// The broken download gives null and leaves no file for getFromFile to find.
		assertNull(SoundUtil.getSoundAndSave(url));
		assertNull(SoundUtil.getFromFile(url));
		server.close();
	}
}
