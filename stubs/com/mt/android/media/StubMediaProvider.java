/*
 * Keeps no media: query and insert return null, unlike the platform MediaStore provider, and call
 * answers an empty Bundle.
 */
package com.mt.android.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the phone's media provider (MediaStore). The system asks it to scan the file a
 * camera is told to write (Intent.migrateExtraStreamToClipData); it keeps no media, so the file
 * keeps its file:// uri, as on the phones the app was written for. It has no queries to answer.
 */
public class StubMediaProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return new Bundle();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
