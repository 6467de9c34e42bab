/*
 * Serves as an in-memory contacts ContentProvider that answers phone queries by joining each
 * number row to the name row of the same raw contact. add stores such a pair directly. insert
 * gives a raw contact only a fresh id and stores every other insert as a row. Contacts written
 * back through insert therefore appear in later queries when their name and number rows carry a
 * raw contact id.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

/** The phone's address book in the tests: raw contacts, each with a name row and a number row. */
public class PhoneContacts extends ContentProvider {

	/**
	 * Package-visible so tests can clear it; name rows and number rows share this one list.
	 */
	final List<ContentValues> rows = new ArrayList<ContentValues>();
	/**
	 * The counter is shared by add and raw-contact inserts, so their ids never collide.
	 */
	private long rawIds;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(RawContacts.CONTENT_URI)) {
			// No row is kept for a raw contact; only its new id is returned.
			return ContentUris.withAppendedId(uri, ++rawIds);
		}
		rows.add(values);
		// The returned id is the row's position counted from 1, not its raw contact id.
		return ContentUris.withAppendedId(uri, rows.size());
	}

	void add(String name, String phone) {
		long raw = ++rawIds;
		ContentValues n = new ContentValues();
		n.put(Data.RAW_CONTACT_ID, raw);
		n.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		n.put(StructuredName.DISPLAY_NAME, name);
		ContentValues p = new ContentValues();
		p.put(Data.RAW_CONTACT_ID, raw);
		p.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		p.put(Phone.NUMBER, phone);
		rows.add(n);
		rows.add(p);
	}

	/** Phone.CONTENT_URI: each number with its contact's name. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Columns come from the caller's projection while each row is filled as name then number,
		// so callers must ask for those two columns in that order. Selection, arguments and sort
		// order are ignored.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues p : rows) {
			if (Phone.CONTENT_ITEM_TYPE.equals(p.get(Data.MIMETYPE))) {
				for (ContentValues n : rows) {
					// A number with no matching name row gives no result, and a raw contact with
					// two name rows gives its number twice.
					if (StructuredName.CONTENT_ITEM_TYPE.equals(n.get(Data.MIMETYPE))
							&& n.get(Data.RAW_CONTACT_ID).equals(p.get(Data.RAW_CONTACT_ID))) {
						cursor.addRow(new Object[] { n.get(StructuredName.DISPLAY_NAME), p.get(Phone.NUMBER) });
					}
				}
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
