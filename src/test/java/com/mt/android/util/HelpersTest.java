package com.mt.android.util;

import static org.junit.Assert.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mt.android.common.Configuration;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.MD5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
			keys.add(MeeetUtil.converterToPinYin(name));
		}
		assertEquals(Arrays.asList("zhangsan", "lvbu", "tom", "aq", "lisi"), keys);
		Collections.sort(keys);
		assertEquals(Arrays.asList("aq", "lisi", "lvbu", "tom", "zhangsan"), keys);
		// the letter bar jumps by the code of each key's first letter
		assertEquals('l', MeeetUtil.character2ASCII(keys.get(1).substring(0, 1)));
	}

	/** Today reads "今天 HH:mm"; the history list cuts 2 (today) or 5 (other days) characters. */
	@Test
	public void timeLabelsForTodayAndOtherDays() {
		Date now = new Date();
		String today = MeeetUtil.timeToDay(new SimpleDateFormat("yyyyMMddHHmmss").format(now));
		assertTrue(today.contains("今天"));
		assertEquals(new SimpleDateFormat("HH:mm").format(now), today.substring(2).trim());
		String other = MeeetUtil.timeToDay("20120305143000");
		assertFalse(other.contains("今天"));
		assertEquals("03-05 14:30", other.substring(5).trim());
		assertEquals("2012-03-05 14:30", MeeetUtil.timeTran("20120305143000"));
	}

	/** Size variants, and the cut-back the post list and detail use to get the full image. */
	@Test
	public void imageSizeNamesCutBackToTheFullImage() {
		String img = "http://127.0.0.1:8686/img/b2_1.jpg";
		String small = MeeetUtil.getUrlStrImgType(img, "s");
		assertEquals("http://127.0.0.1:8686/img/b2_1_s.jpg", small);
		assertEquals(img, small.substring(0, small.lastIndexOf("_s")) + small.substring(small.lastIndexOf("_s") + 2));
		String middle = MeeetUtil.getUrlStrImgType(img, "m");
		assertEquals(img, middle.substring(0, middle.lastIndexOf("_m")) + middle.substring(middle.lastIndexOf("_m") + 2));
		String ico = "http://127.0.0.1:8686/ico/5";
		assertEquals(ico + "_s", MeeetUtil.getUrlStrImgType(ico, "s"));
	}

	/** The password form sent at register and login never changes (MD5, 32 lower-case hex). */
	@Test
	public void passwordFormIsStable() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", new MeeetUtil().encode("123456"));
		assertEquals(new MeeetUtil().encode("密码abc"), MD5Util.MD5("密码abc"));
	}

	/** Uploaded contacts come back encoded and are decoded to the plain texts. */
	@Test
	public void contactEncodingRoundTrip() {
		assertEquals("13912345678", MeeetUtil.decodePhone(MeeetUtil.encodePhone("13912345678")));
		assertEquals("张三", MeeetUtil.decodePhone(MeeetUtil.encodeName("张三")));
		assertNotEquals("13912345678", MeeetUtil.encodePhone("13912345678"));
	}

	/** The post cache the main screen writes is read back by the service; a missing one is null. */
	@Test
	public void cacheRoundTrip() throws Exception {
		BlogInfoEntity blog = new BlogInfoEntity(new ObjectMapper().readTree(
				"{\"bid\":7,\"uid\":3,\"txt\":\"转发\",\"pbid\":5,\"pbi\":{\"bid\":5,\"txt\":\"原文\"}}"));
		HashMap<String, ArrayList<BlogInfoEntity>> cache = new HashMap<String, ArrayList<BlogInfoEntity>>();
		cache.put("0", new ArrayList<BlogInfoEntity>(Collections.singletonList(blog)));
		String name = MD5Util.MD5("cacheblog3");
		FileUtils.write2cache(cache, name, FileUtils.getDataPath());
		@SuppressWarnings("unchecked")
		HashMap<String, ArrayList<BlogInfoEntity>> read = (HashMap<String, ArrayList<BlogInfoEntity>>) FileUtils
				.readFromCache(name, FileUtils.getDataPath());
		BlogInfoEntity back = read.get("0").get(0);
		assertEquals(7, back.getBid());
		assertEquals("转发", back.getTxt());
		assertEquals("原文", ((BlogInfoEntity) back.getPbi()).getTxt());
		assertNull(FileUtils.readFromCache(MD5Util.MD5("cacheblog4"), FileUtils.getDataPath()));
	}

	/** The main screen reads the blog-count time under one spelling, the service writes the other. */
	@Test
	public void blogCountTimeSpellingsShareOneValue() {
		Configuration.setUpdateTime("20120101000000");
		Configuration.setUpdateBlogCountTime("20120305143000");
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
		assertFalse(MeeetUtil.isEmpty(" "));
		assertFalse(MeeetUtil.isEmpty(new UserEntity()));
		assertFalse(MeeetUtil.isEmpty(Collections.singletonList("a")));
		assertTrue(MeeetUtil.isBlank(null));
		assertTrue(MeeetUtil.isBlank("  "));
		assertFalse(MeeetUtil.isBlank(" 1 "));
		assertTrue(MeeetUtil.isNumeric("026481"));
		assertFalse(MeeetUtil.isNumeric("12a4"));
		assertFalse(MeeetUtil.isNumeric("-1"));
		assertFalse(MeeetUtil.isNumeric(""));
	}
}
