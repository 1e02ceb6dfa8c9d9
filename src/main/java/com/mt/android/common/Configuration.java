/*
 * Reads and writes two time strings under fixed keys in one private SharedPreferences file, which
 * is fetched again from the application context on every call.
 */
package com.mt.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.mt.android.mt.MeeetApplication;

/**
 * Times kept across launches in the application's SharedPreferences, as yyyyMMddHHmmss texts.
 * A time never stored reads as null.
 */
public class Configuration {

	private static final String PREFS_NAME = "configuration";
	private static final String UPDATE_TIME = "update_time";
	private static final String UPDATE_BLOG_COUNT_TIME = "update_blog_count_time";

	private static SharedPreferences getPrefs() {
		return MeeetApplication.context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}

	/** 好友和圈子上次更新的时间 */
	public static String getUpdateTime() {
		return getPrefs().getString(UPDATE_TIME, null);
	}

	public static void setUpdateTime(String time) {
		// commit() writes to disk before it returns, so the stored time is on disk once the setter
		// returns; the boolean that commit() gives back is not checked.
		getPrefs().edit().putString(UPDATE_TIME, time).commit();
	}

	/** 上次获取博文更新数的时间 */
	public static String getUpdateblogCountTime() {
		return getPrefs().getString(UPDATE_BLOG_COUNT_TIME, null);
	}

	public static void setUpdateBlogCountTime(String time) {
		getPrefs().edit().putString(UPDATE_BLOG_COUNT_TIME, time).commit();
	}
}
