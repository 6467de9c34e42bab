/*
 * Keeps the widget's latest to-do list in one SQLite table. save replaces all stored rows with a
 * new list. list reads the rows back in the order they were saved.
 */
package com.bribetor.androidnma.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc 桌面小部件的本地待办: 最近一次取到的待办, 取不到时小部件显示它
 */
public class AppwidgetDbHelper extends SQLiteOpenHelper {

	/**
	 * This order is both the set of keys copied in save and the cursor index used in list, so
	 * index 0 is TYPE and index 5 is EXTFIELD.
	 */
	private static final String[] COLUMNS = { "TYPE", "ID", "TITLE", "USER", "TIME", "EXTFIELD" };

	public AppwidgetDbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory) {
		super(context, dbName, factory, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE widget_todo(_id INTEGER PRIMARY KEY,TYPE VARCHAR(32),ID VARCHAR(64),TITLE VARCHAR(256),USER VARCHAR(64),TIME VARCHAR(32),EXTFIELD VARCHAR(64))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards the cached to-dos and recreates the empty table.
		db.execSQL("drop table if exists widget_todo");
		onCreate(db);
	}

	/**
	 * 以新取到的待办替换本地的
	 */
	public void save(List<Map<String, Object>> list) {
		SQLiteDatabase db = getWritableDatabase();
		// Clearing the table before inserting means an empty list leaves no rows, so the old items
		// do not show again.
		db.delete("widget_todo", null, null);
		for (Map<String, Object> item : list) {
			ContentValues values = new ContentValues();
			for (String c : COLUMNS) {
				// A missing key is stored as "". A non-String value such as a number is stored
				// through String.valueOf, for example 5 becomes "5".
				values.put(c, item.get(c) == null ? "" : String.valueOf(item.get(c)));
			}
			db.insert("widget_todo", null, values);
		}
	}

	/**
	 * 本地的待办, 按存入顺序
	 */
	public List<Map<String, String>> list() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Sorting on the auto-assigned _id returns the rows in their insertion order.
		Cursor cursor = getReadableDatabase().query("widget_todo", COLUMNS, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			Map<String, String> item = new HashMap<String, String>();
			for (int i = 0; i < COLUMNS.length; i++) {
				item.put(COLUMNS[i], cursor.getString(i));
			}
			list.add(item);
		}
		cursor.close();
		return list;
	}
}
