/*
 * SQLite helper that builds the users and blogs tables when a new database is created, taking
 * column names from UserInfo and BlogInfoEntity. Android calls onCreate for a fresh database and
 * onUpgrade when the version given to the constructor is higher than the stored one.
 */
package com.mt.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mt.android.entity.BlogInfoEntity;

/**
 * 数据库
 */
public class MeeetDB extends SQLiteOpenHelper {
	
	public static final String USER_NAME = "users";
	public static final String BLOG_NAMGE = "blogs";
	
	/**
	 * SQLiteOpenHelper compares version with the database's stored version to choose between
	 * onCreate and onUpgrade.
	 */
	public MeeetDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {	
		// IF NOT EXISTS turns the statement into a no-op when the table is already present.
		String userString = "CREATE TABLE IF NOT EXISTS "+USER_NAME+"(" +
				UserInfo.ID + " integer primary key," +
				UserInfo.USERID + " varchar," +
				UserInfo.PHONE + " varchar," +
				UserInfo.PASSWORD + " varchar," +
				UserInfo.USERNAME + " varchar," +
				UserInfo.ICON + " blob)";
		db.execSQL(userString);
		
		// Latitude and longitude use double columns; the other blog fields are integer or varchar.
		String blogString = "CREATE TABLE IF NOT EXISTS "+BLOG_NAMGE+"(" +
				BlogInfoEntity.ID + " integer primary key," +
				BlogInfoEntity.BID + " integer," +
				BlogInfoEntity.UID + " integer," +
				BlogInfoEntity.NAM + " varchar," +		
				BlogInfoEntity.TIM + " varchar," +
				BlogInfoEntity.TXT + " varchar," +
				BlogInfoEntity.CCT + " integer," +
				BlogInfoEntity.TCT + " integer," +
				BlogInfoEntity.ROT + " varchar," +
				BlogInfoEntity.LATI + " double," +
				BlogInfoEntity.LONGI + " double," +
				BlogInfoEntity.STA + " varchar," +
				BlogInfoEntity.ICO + " varchar," +
				BlogInfoEntity.IMG + " varchar," +
				BlogInfoEntity.PBID + " integer," +
				BlogInfoEntity.TGPS + " varchar," +
				BlogInfoEntity.CTIM + " varchar)";
		db.execSQL(blogString);
		
	}

	/**
	 * With an empty body, raising the version runs no migration, so existing tables keep their
	 * original columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
