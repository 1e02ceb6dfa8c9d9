/*
 * Stores one user row in meeet.db through MeeetDB, opening a writable connection for each save and
 * closing it right after the insert.
 */
package com.mt.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Writes to the app's database, whose tables MeeetDB creates.
 */
public class DataHelper {

	private static final String DB_NAME = "meeet.db";
	private static final int DB_VERSION = 1;

	private MeeetDB meeetDB;

	public DataHelper(Context context) {
		meeetDB = new MeeetDB(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Saves one user, the icon as PNG bytes (null when there is no bitmap), and returns the new
	 * row id (-1 when the insert fails).
	 */
	public Long saveUserInfo(String userid, String username, Bitmap icon,
			String phone, String password) {
		ContentValues values = new ContentValues();
		values.put(UserInfo.USERID, userid);
		values.put(UserInfo.USERNAME, username);
		values.put(UserInfo.PHONE, phone);
		values.put(UserInfo.PASSWORD, password);
		if (icon != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// PNG is lossless, so the quality of 100 does not change the stored bytes.
			icon.compress(Bitmap.CompressFormat.PNG, 100, os);
			values.put(UserInfo.ICON, os.toByteArray());
		} else {
			// An explicit NULL keeps the icon column empty rather than leaving it out of the
			// insert.
			values.putNull(UserInfo.ICON);
		}
		SQLiteDatabase db = meeetDB.getWritableDatabase();
		// insert returns -1 on failure instead of throwing, and that id is passed back unchanged.
		long id = db.insert(MeeetDB.USER_NAME, null, values);
		db.close();
		return Long.valueOf(id);
	}
}
