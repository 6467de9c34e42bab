/*
 * Keeps a local copy of calendar entries in one SQLite table named calendar. insert and edit both
 * build their row through the shared values helper. edit and delete address a row by its local
 * _id, which insert returns.
 */
package com.bribetor.androidnma.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @desc 日程本地数据库助手类: 日程的本地副本
 */
public class CalendarDBHelper extends SQLiteOpenHelper {

	public static final int CALENDAR_DB_VERSION = 1;

	public CalendarDBHelper(Context context) {
		super(context, "calendar.db", null, CALENDAR_DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The start and end times are text up to 19 characters long. The remind time and the
		// import flag are integers.
		db.execSQL("CREATE TABLE calendar(_id INTEGER PRIMARY KEY AUTOINCREMENT,title VARCHAR(256),category_id VARCHAR(64),category_name VARCHAR(256),content TEXT,start_time VARCHAR(19),end_time VARCHAR(19),is_import INTEGER,remind_status VARCHAR(8),remind_time INTEGER,calendar_id VARCHAR(64))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every stored entry and recreates the empty table.
		db.execSQL("drop table if exists calendar");
		onCreate(db);
	}

	/**
	 * Every column except _id is set here, so edit overwrites the whole row. A field passed as
	 * null is stored as null.
	 */
	private ContentValues values(String title, String categoryId, String categoryName, String content,
			String startTime, String endTime, int isImport, String remindStatus, int remindTime, String calendarId) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("category_id", categoryId);
		v.put("category_name", categoryName);
		v.put("content", content);
		v.put("start_time", startTime);
		v.put("end_time", endTime);
		v.put("is_import", isImport);
		v.put("remind_status", remindStatus);
		v.put("remind_time", remindTime);
		v.put("calendar_id", calendarId);
		return v;
	}

	/** 新增一条日程, 返回本地编号 */
	public long insert(String title, String categoryId, String categoryName, String content, String startTime,
			String endTime, int isImport, String remindStatus, int remindTime, String calendarId) {
		// SQLiteDatabase.insert returns the new row's _id, or -1 if the insert fails.
		return getWritableDatabase().insert("calendar", null, values(title, categoryId, categoryName, content,
				startTime, endTime, isImport, remindStatus, remindTime, calendarId));
	}

	/** 修改本地编号为 id 的日程 */
	public void edit(int id, String title, String categoryId, String categoryName, String content, String startTime,
			String endTime, int isImport, String remindStatus, int remindTime, String calendarId) {
		// Only the row whose _id equals id changes. An id with no matching row updates nothing.
		getWritableDatabase().update("calendar", values(title, categoryId, categoryName, content, startTime,
				endTime, isImport, remindStatus, remindTime, calendarId), "_id = ?", new String[] { String.valueOf(id) });
	}

	/** 删除本地编号为 id 的日程 */
	public void delete(int id) {
		// Deleting an id that is not stored removes nothing.
		getWritableDatabase().delete("calendar", "_id = ?", new String[] { String.valueOf(id) });
	}
}
