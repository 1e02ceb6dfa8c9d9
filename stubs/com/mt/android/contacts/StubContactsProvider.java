/*
 * Answers queries from a static list filled by add(): phone URIs give contact_id and number rows,
 * and other URIs give _id and display_name sorted by Chinese collation.
 */
package com.mt.android.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (ContactsContract), fed by tests and the start
 * command with add(name, number). It answers the two queries the app makes: the contacts
 * (_id, display_name, sorted by name) and the phone numbers of one contact (contact_id = ?).
 */
public class StubContactsProvider extends ContentProvider {

	private static final List<String[]> contacts = new ArrayList<String[]>();

	/** Adds a contact with one phone number, as the phone's owner would. */
	public static synchronized void add(String name, String number) {
		contacts.add(new String[] { String.valueOf(contacts.size() + 1), name, number });
	}

	public static synchronized void clear() {
		contacts.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (path.startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.getPath())) {
			MatrixCursor c = new MatrixCursor(new String[] {
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER });
			for (String[] row : contacts) {
				// Projection, selection text and sortOrder are ignored here, unlike the platform
				// contacts provider.
				if (selectionArgs == null || row[0].equals(selectionArgs[0])) {
					c.addRow(new Object[] { row[0], row[2] });
				}
			}
			return c;
		}
		List<String[]> sorted = new ArrayList<String[]>(contacts);
		java.util.Collections.sort(sorted, new java.util.Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return java.text.Collator.getInstance(java.util.Locale.CHINA).compare(a[1], b[1]);
			}
		});
		MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME });
		for (String[] row : sorted) {
			c.addRow(new Object[] { row[0], row[1] });
		}
		return c;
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
