/*
 * Constants that DataHelper uses as ContentValues keys, one for each column of a user row.
 */
package com.mt.android.db;

/**
 * Column names of MeeetDB's users table.
 */
public class UserInfo {
	public static final String ID = "_id";
	public static final String USERID = "userid";
	public static final String PHONE = "phone";
	public static final String PASSWORD = "password";
	public static final String USERNAME = "username";
	public static final String ICON = "icon";
}
