package com.bribetor.androidnma.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @desc 通讯录数据库助手类<p>
 * 保存从服务端下载的单位、部门和人员，供通讯录、选人界面、来电提醒等按用户id、部门、单位查询
 */
public class ContactDbHelper {

	// 数据库名
	public static final String CONTACT_DB_NAME = "nma_contact.db";
	// 版本号，用于判断数据表结构有无改动
	public static final int CONTACT_DB_VERSION = 1;

	// 同步状态：同步中
	public static final String SYNC_STATE_SYNCING = "";
	// 同步状态：同步失败
	public static final String SYNC_STATE_FAILED = "false";
	// 同步状态：同步完成
	public static final String SYNC_STATE_DONE = "true";

	// 列表行类型：1 人员(SQL中写为'1')，2 有下级部门的部门，3 部门人员(直属人员)，4 单位(SQL中写为'4')
	private static final String ROW_TYPE_DEPT = "2";
	private static final String ROW_TYPE_DEPT_PERSON = "3";

	// 顶级部门的上级部门id
	private static final String ROOT_DEPT_ID = "-1";

	/**
	 * Columns of the mixed department/person lists read by the contact adapters. A person row
	 * carries the head image in code and the mobile number in size; a department row carries
	 * its code and its number of persons ("x" when unknown).
	 */
	private static final String[] LIST_COLUMNS = { "_id", "type", "id", "name", "code", "size",
			"org_id", "dept_name", "dept_code", "other_num" };
	private static final String[] UNIT_COLUMNS = { "_id", "org_id", "org_code", "org_name",
			"org_type", "par_org_id" };
	private static final String[] USER_COLUMNS = { "user_id", "org_id", "user_name", "user_img",
			"user_phone", "other_num", "dept_code", "dept_name" };
	private static final String[] PERSON_COLUMNS = { "user_id", "org_id", "user_name", "user_img",
			"user_phone", "office_tel", "home_tel", "SHORT_NUM", "other_num", "user_email", "weibo",
			"weixin", "post", "dept_name", "dept_code" };

	/**
	 * One open helper serves the whole process, so every ContactDbHelper and the static
	 * getImageUrl share a single connection. It is rebuilt when the application context
	 * changes.
	 */
	private static DatabaseHelper sHelper;
	private static Context sHelperContext;

	private Context mContext;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, CONTACT_DB_NAME, null, CONTACT_DB_VERSION);
		}

		// 创建
		@Override
		public void onCreate(SQLiteDatabase db) {
			// par_org_id and par_dept_id hold "-1" for a top-level unit or department, never null.
			String unit = "CREATE TABLE con_unit(_id INTEGER PRIMARY KEY,org_id VARCHAR(64) NOT NULL UNIQUE,org_code VARCHAR(64),org_name VARCHAR(256),org_type INTEGER,par_org_id VARCHAR(64),org_order INTEGER)";
			String dept = "CREATE TABLE con_dept(_id INTEGER PRIMARY KEY,org_id VARCHAR(64) NOT NULL,dept_id VARCHAR(64) NOT NULL,dept_name VARCHAR(256),dept_code VARCHAR(128),par_dept_id VARCHAR(64),dept_order INTEGER,UNIQUE(org_id,dept_id))";
			String user = "CREATE TABLE con_user(_id INTEGER PRIMARY KEY,org_id VARCHAR(64) NOT NULL,user_id VARCHAR(64) NOT NULL,user_name VARCHAR(128),sort_key VARCHAR(256),post VARCHAR(256),user_order INTEGER,user_phone VARCHAR(64),office_tel VARCHAR(64),home_tel VARCHAR(64),short_num VARCHAR(64),other_num VARCHAR(64),user_email VARCHAR(256),weibo VARCHAR(256),weixin VARCHAR(256),user_img VARCHAR(512),signature VARCHAR(512),UNIQUE(org_id,user_id))";
			// A person may belong to several departments, one row each.
			String userDept = "CREATE TABLE con_user_dept(_id INTEGER PRIMARY KEY,org_id VARCHAR(64) NOT NULL,user_id VARCHAR(64) NOT NULL,dept_id VARCHAR(64) NOT NULL)";
			String sync = "CREATE TABLE con_sync(_id INTEGER PRIMARY KEY,org_id VARCHAR(64) NOT NULL UNIQUE,sync_state VARCHAR(8),sync_time INTEGER)";
			db.execSQL(unit);
			db.execSQL(dept);
			db.execSQL(user);
			db.execSQL(userDept);
			db.execSQL(sync);
			db.execSQL("CREATE INDEX idx_con_dept_par ON con_dept(org_id,par_dept_id)");
			db.execSQL("CREATE INDEX idx_con_user_id ON con_user(user_id)");
			db.execSQL("CREATE INDEX idx_con_user_dept_user ON con_user_dept(org_id,user_id)");
			db.execSQL("CREATE INDEX idx_con_user_dept_dept ON con_user_dept(org_id,dept_id)");
		}

		// 升级
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The store is only a copy of the server's contacts, so any version change drops it;
			// the next sync fills it again.
			db.execSQL("drop table if exists con_unit");
			db.execSQL("drop table if exists con_dept");
			db.execSQL("drop table if exists con_user");
			db.execSQL("drop table if exists con_user_dept");
			db.execSQL("drop table if exists con_sync");
			onCreate(db);
		}
	}

	// 构造函数
	public ContactDbHelper(Context context) {
		this.mContext = context;
	}

	private static synchronized DatabaseHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		if (sHelper == null || sHelperContext != appContext) {
			sHelper = new DatabaseHelper(appContext);
			sHelperContext = appContext;
		}
		return sHelper;
	}

	/**
	 * 打开数据库
	 * 
	 * @return this
	 */
	public ContactDbHelper open() {
		// A failure is only logged and leaves the helper closed; every query then answers empty.
		try {
			mDb = getHelper(mContext).getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			mDb = null;
		}
		return this;
	}

	/**
	 * 关闭数据库<p>
	 * 只释放本实例的引用
	 */
	public void close() {
		// The connection is shared with the other helpers and getImageUrl, so it stays open; a
		// later query or open() on this instance takes it again.
		mDb = null;
	}

	/**
	 * 判断数据库是否已打开
	 * 
	 * @return true 已打开，false 未打开
	 */
	public boolean bIfDBOpen() {
		return mDb != null && mDb.isOpen();
	}

	// 取得数据库，未打开时先打开
	private SQLiteDatabase getDb() {
		// Screens may query from a background task before onResume has opened the helper.
		if (!bIfDBOpen()) {
			open();
		}
		return mDb;
	}

	/**
	 * 根据用户id获取头像地址
	 * 
	 * @param userId
	 * @return 头像地址，查询不到或出错返回""
	 */
	public static String getImageUrl(String userId) {
		// Never null: the list adapters call indexOf on the result straight away.
		String url = "";
		DatabaseHelper helper;
		synchronized (ContactDbHelper.class) {
			helper = sHelper;
		}
		if (helper == null || TextUtils.isEmpty(userId)) {
			return url;
		}
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select user_img from con_user where user_id = ? and user_img <> '' limit 1",
					new String[] { userId.trim() });
			if (cursor.moveToFirst()) {
				url = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url == null ? "" : url;
	}

	// ---------------------------------- 同步与保存 ----------------------------------

	/**
	 * 查询单位通讯录的同步状态
	 * 
	 * @param orgId 单位id
	 * @return "" 同步中，"false" 同步失败或从未同步，"true" 已同步
	 */
	public String ifNeedSync(String orgId) {
		// An org that no sync has touched reads "false", so the pickers start a sync for it
		// instead of waiting on one that never runs.
		String state = SYNC_STATE_FAILED;
		SQLiteDatabase db = getDb();
		if (db == null || orgId == null) {
			return state;
		}
		try {
			Cursor cursor = db.rawQuery("select sync_state from con_sync where org_id = ?", new String[] { orgId });
			if (cursor.moveToFirst()) {
				state = cursor.getString(0);
				if (state == null) {
					state = SYNC_STATE_SYNCING;
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * 设置单位通讯录的同步状态<p>
	 * 同步开始时设为""，失败设为"false"；saveOrgData成功后自动设为"true"
	 * 
	 * @param orgId 单位id
	 * @param state SYNC_STATE_SYNCING、SYNC_STATE_FAILED 或 SYNC_STATE_DONE
	 */
	public void setSyncState(String orgId, String state) {
		SQLiteDatabase db = getDb();
		if (db == null || orgId == null) {
			return;
		}
		try {
			writeSyncState(db, orgId, state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeSyncState(SQLiteDatabase db, String orgId, String state) {
		ContentValues values = new ContentValues();
		values.put("org_id", orgId);
		values.put("sync_state", state == null ? SYNC_STATE_SYNCING : state);
		values.put("sync_time", System.currentTimeMillis());
		db.insertWithOnConflict("con_sync", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 保存或更新单位信息
	 * 
	 * @param orgId 单位id
	 * @param orgCode 单位编码
	 * @param orgName 单位名称
	 * @param orgType 单位类型：1 本单位，2 关联单位
	 * @param parOrgId 上级单位id，没有时传null或"-1"
	 * @return true 成功，false 失败
	 */
	public boolean saveUnit(String orgId, String orgCode, String orgName, int orgType, String parOrgId) {
		SQLiteDatabase db = getDb();
		if (db == null || TextUtils.isEmpty(orgId)) {
			return false;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("org_id", orgId);
			values.put("org_code", orgCode == null ? "" : orgCode);
			values.put("org_name", orgName == null ? "" : orgName);
			values.put("org_type", orgType);
			values.put("par_org_id", TextUtils.isEmpty(parOrgId) ? ROOT_DEPT_ID : parOrgId);
			// An update keeps the row's _id, so cursors keyed on it stay stable.
			int count = db.update("con_unit", values, "org_id = ?", new String[] { orgId });
			if (count < 1) {
				db.insert("con_unit", null, values);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 保存下载的单位通讯录<p>
	 * 先删除该单位原有的部门和人员，再写入新数据，成功后同步状态设为"true"，失败设为"false"
	 * 
	 * @param orgId 单位id
	 * @param depts 部门列表(DEPT_LIST)：DEPT_ID、DEPT_NAME、DEPT_CODE、PAR_DEPT_ID、DEPT_ORDER
	 * @param users 人员列表(USER_LIST)：USER_ID、USER_NAME、SORT_KEY、DEPT_ID(逗号分隔的多个部门id)、POST、USER_ORDER、
	 *            USER_PHONE、OFFICE_TEL、HOME_TEL、SHORT_NUM、OTHER_NUM、USER_EMAIL、WEIBO、WEIXIN、USER_IMG、SIGNATURE
	 * @return true 成功，false 失败
	 */
	public boolean saveOrgData(String orgId, List<Map<String, String>> depts, List<Map<String, String>> users) {
		SQLiteDatabase db = getDb();
		if (db == null || TextUtils.isEmpty(orgId)) {
			return false;
		}
		boolean result = false;
		db.beginTransaction();
		try {
			String[] args = new String[] { orgId };
			db.delete("con_user_dept", "org_id = ?", args);
			db.delete("con_user", "org_id = ?", args);
			db.delete("con_dept", "org_id = ?", args);
			if (depts != null) {
				for (Map<String, String> dept : depts) {
					String deptId = value(dept, "DEPT_ID");
					if (deptId.length() == 0) {
						continue;
					}
					ContentValues values = new ContentValues();
					values.put("org_id", orgId);
					values.put("dept_id", deptId);
					values.put("dept_name", value(dept, "DEPT_NAME"));
					values.put("dept_code", value(dept, "DEPT_CODE"));
					String parDeptId = value(dept, "PAR_DEPT_ID");
					values.put("par_dept_id", parDeptId.length() == 0 ? ROOT_DEPT_ID : parDeptId);
					values.put("dept_order", intValue(dept, "DEPT_ORDER"));
					db.insertWithOnConflict("con_dept", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			if (users != null) {
				for (Map<String, String> user : users) {
					String userId = value(user, "USER_ID");
					if (userId.length() == 0) {
						continue;
					}
					ContentValues values = new ContentValues();
					values.put("org_id", orgId);
					values.put("user_id", userId);
					values.put("user_name", value(user, "USER_NAME"));
					values.put("sort_key", value(user, "SORT_KEY"));
					values.put("post", value(user, "POST"));
					values.put("user_order", intValue(user, "USER_ORDER"));
					values.put("user_phone", value(user, "USER_PHONE"));
					values.put("office_tel", value(user, "OFFICE_TEL"));
					values.put("home_tel", value(user, "HOME_TEL"));
					values.put("short_num", value(user, "SHORT_NUM"));
					values.put("other_num", value(user, "OTHER_NUM"));
					values.put("user_email", value(user, "USER_EMAIL"));
					values.put("weibo", value(user, "WEIBO"));
					values.put("weixin", value(user, "WEIXIN"));
					values.put("user_img", value(user, "USER_IMG"));
					values.put("signature", value(user, "SIGNATURE"));
					db.insertWithOnConflict("con_user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					// A person without departments gets no row here and is listed directly under
					// the unit.
					for (String deptId : splitIds(value(user, "DEPT_ID"))) {
						ContentValues ud = new ContentValues();
						ud.put("org_id", orgId);
						ud.put("user_id", userId);
						ud.put("dept_id", deptId);
						db.insert("con_user_dept", null, ud);
					}
				}
			}
			// A unit first seen here is taken as type 1 with no name until saveUnit names it.
			Cursor cursor = db.rawQuery("select org_id from con_unit where org_id = ?", args);
			boolean bIfUnitExist = cursor.getCount() > 0;
			cursor.close();
			if (!bIfUnitExist) {
				ContentValues values = new ContentValues();
				values.put("org_id", orgId);
				values.put("org_code", "");
				values.put("org_name", "");
				values.put("org_type", 1);
				values.put("par_org_id", ROOT_DEPT_ID);
				db.insert("con_unit", null, values);
			}
			writeSyncState(db, orgId, SYNC_STATE_DONE);
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		if (!result) {
			setSyncState(orgId, SYNC_STATE_FAILED);
		}
		return result;
	}

	// 取map中的值，大写键不存在时取小写键；null返回""
	private static String value(Map<String, String> map, String key) {
		// The maps come from a JSON parse, so a value may be a number rather than a String.
		Object v = ((Map<?, ?>) map).get(key);
		if (v == null) {
			v = ((Map<?, ?>) map).get(key.toLowerCase());
		}
		return v == null ? "" : String.valueOf(v).trim();
	}

	private static int intValue(Map<String, String> map, String key) {
		try {
			return Integer.parseInt(value(map, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------- 单位 ----------------------------------

	/**
	 * 判断本地是否存有该单位的部门或人员
	 * 
	 * @param orgId 单位id
	 * @return true 有部门或人员，false 没有
	 */
	public boolean bIfHasDeptAndPersonByOrgId(String orgId) {
		SQLiteDatabase db = getDb();
		if (db == null || orgId == null) {
			return false;
		}
		boolean bIfHas = false;
		try {
			Cursor cursor = db.rawQuery(
					"select (select count(*) from con_dept where org_id = ?) + (select count(*) from con_user where org_id = ?)",
					new String[] { orgId, orgId });
			if (cursor.moveToFirst()) {
				bIfHas = cursor.getInt(0) > 0;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bIfHas;
	}

	/**
	 * 获取单位类型
	 * 
	 * @param orgId 单位id
	 * @return 1 本单位，2 关联单位；本地没有该单位返回0
	 */
	public int getOrgType(String orgId) {
		SQLiteDatabase db = getDb();
		if (db == null || orgId == null) {
			return 0;
		}
		int type = 0;
		try {
			Cursor cursor = db.rawQuery("select org_type from con_unit where org_id = ?", new String[] { orgId });
			if (cursor.moveToFirst()) {
				type = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * 获取单位类型，有上级单位的返回3
	 * 
	 * @param orgId 单位id
	 * @return 3 有上级单位，否则同getOrgType
	 */
	public int getOrgTypeHasPID(String orgId) {
		SQLiteDatabase db = getDb();
		if (db == null || orgId == null) {
			return 0;
		}
		int type = 0;
		try {
			Cursor cursor = db.rawQuery("select org_type, par_org_id from con_unit where org_id = ?", new String[] { orgId });
			if (cursor.moveToFirst()) {
				type = cursor.getInt(0);
				String parOrgId = cursor.getString(1);
				if (!TextUtils.isEmpty(parOrgId) && !ROOT_DEPT_ID.equals(parOrgId)) {
					type = 3;
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * 根据单位id和类型获取单位
	 * 
	 * @param orgId 单位id
	 * @param orgType 1、2 按单位类型，3 有上级单位，其他值不按类型过滤
	 * @return 列 org_id、org_code、org_name、org_type、par_org_id；查询不到为空Cursor
	 */
	public Cursor getUnitByOrgId(String orgId, int orgType) {
		String sql = "select _id, org_id, org_code, org_name, org_type, par_org_id from con_unit where org_id = ?";
		String[] args;
		if (orgType == 3) {
			sql += " and par_org_id <> ?";
			args = new String[] { orgId, ROOT_DEPT_ID };
		} else if (orgType == 1 || orgType == 2) {
			sql += " and org_type = ?";
			args = new String[] { orgId, String.valueOf(orgType) };
		} else {
			args = new String[] { orgId };
		}
		return query(sql, args, UNIT_COLUMNS);
	}

	/**
	 * 获取某类型的全部单位
	 * 
	 * @param orgType 单位类型，"1" 本单位
	 * @return 列 org_id、org_code、org_name、org_type、par_org_id
	 */
	public Cursor getDataFromUnitAll(String orgType) {
		return query("select _id, org_id, org_code, org_name, org_type, par_org_id from con_unit where org_type = ? order by org_order, org_name",
				new String[] { orgType }, UNIT_COLUMNS);
	}

	/**
	 * 获取关联单位列表
	 * 
	 * @param orgType "2" 没有上级单位的关联单位，"3" 有上级单位的关联单位，其他值按单位类型
	 * @return 通讯录列表格式，每个单位一行，type为4；未同步的单位size为"x"
	 */
	public Cursor getOtherUnitData(String orgType) {
		// size is the unit's number of persons once synced; "x" keeps the list from reporting an
		// unsynced unit as empty.
		String sql = "select u._id as _id, '4' as type, u.org_id as id, u.org_name as name, u.org_code as code,"
				+ " case when s.sync_state = 'true' then cast((select count(*) from con_user x where x.org_id = u.org_id) as text) else 'x' end as size,"
				+ " u.org_id as org_id, u.org_name as dept_name, u.org_code as dept_code, '' as other_num"
				+ " from con_unit u left join con_sync s on s.org_id = u.org_id";
		String[] args;
		if ("2".equals(orgType)) {
			sql += " where u.org_type = ? and u.par_org_id = ?";
			args = new String[] { "2", ROOT_DEPT_ID };
		} else if ("3".equals(orgType)) {
			sql += " where u.org_type = ? and u.par_org_id <> ?";
			args = new String[] { "2", ROOT_DEPT_ID };
		} else {
			sql += " where u.org_type = ?";
			args = new String[] { orgType };
		}
		sql += " order by u.org_order, u.org_name";
		return query(sql, args, LIST_COLUMNS);
	}

	/**
	 * 根据id获取单位名称，不是单位时取部门名称
	 * 
	 * @param id 单位id或部门id
	 * @return 名称，查询不到返回""
	 */
	public String getOrgNameById(String id) {
		SQLiteDatabase db = getDb();
		String name = "";
		if (db == null || id == null) {
			return name;
		}
		try {
			Cursor cursor = db.rawQuery("select org_name from con_unit where org_id = ?", new String[] { id });
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
			if (TextUtils.isEmpty(name)) {
				cursor = db.rawQuery("select dept_name from con_dept where dept_id = ? limit 1", new String[] { id });
				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name == null ? "" : name;
	}

	// ---------------------------------- 部门与人员列表 ----------------------------------

	/**
	 * 获取部门下一级的列表
	 * 
	 * @param orgId 单位id
	 * @param deptCode 当前部门编码，单位根节点为""
	 * @param parDeptId 当前部门id，单位根节点为"-1"
	 * @param deptName 当前部门名称，用作直属人员行的名称
	 * @param orgType 单位类型(不影响结果)
	 * @return 通讯录列表格式：当前部门有直属人员时先有一行type 3(code为部门编码加"a"，根节点为单位id加"a")，
	 *         然后每个下级部门一行，有下级部门的type为2(code为部门编码)，没有的type为3(code为部门编码加"a")；
	 *         size为人数(type 2含下级部门)，dept_code为不带"a"的部门编码(根节点为"")
	 */
	public Cursor queryDataByOrgId(String orgId, String deptCode, String parDeptId, String deptName, int orgType) {
		MatrixCursor result = new MatrixCursor(LIST_COLUMNS);
		SQLiteDatabase db = getDb();
		if (db == null || orgId == null) {
			return result;
		}
		try {
			boolean bIfRoot = TextUtils.isEmpty(parDeptId) || ROOT_DEPT_ID.equals(parDeptId);
			String curId = bIfRoot ? ROOT_DEPT_ID : parDeptId;
			DeptTree tree = loadDeptTree(db, orgId);
			long rowId = 0;
			// 直属人员行
			// The "a" suffix marks "this department's own persons"; the adapters strip it, and a
			// selected key ending in "a" means only those persons.
			Set<String> direct = bIfRoot ? tree.noDeptUsers : tree.members(curId);
			if (!direct.isEmpty()) {
				String curCode = "";
				String name = deptName;
				if (!bIfRoot) {
					String[] cur = tree.depts.get(curId);
					curCode = cur != null ? cur[2] : (deptCode == null ? "" : deptCode);
					if (TextUtils.isEmpty(name) && cur != null) {
						name = cur[1];
					}
				}
				String code = (bIfRoot ? orgId : curCode) + "a";
				result.addRow(new Object[] { --rowId, ROW_TYPE_DEPT_PERSON, bIfRoot ? orgId : curId, name == null ? "" : name, code,
						String.valueOf(direct.size()), orgId, name == null ? "" : name, curCode, "" });
			}
			// 下级部门行
			List<String> children = tree.children.get(curId);
			if (children != null) {
				for (String childId : children) {
					String[] child = tree.depts.get(childId);
					boolean bIfHasChild = tree.children.containsKey(childId);
					String type = bIfHasChild ? ROW_TYPE_DEPT : ROW_TYPE_DEPT_PERSON;
					String code = bIfHasChild ? child[2] : child[2] + "a";
					int size = bIfHasChild ? tree.subtreeMembers(childId).size() : tree.members(childId).size();
					result.addRow(new Object[] { Long.parseLong(child[4]), type, childId, child[1], code, String.valueOf(size),
							orgId, child[1], child[2], "" });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取部门的直属人员
	 * 
	 * @param orgId 单位id
	 * @param deptCode 部门编码；""或单位id表示直属单位(不属于任何部门)的人员
	 * @return 通讯录列表格式，每人一行，type为1
	 */
	public Cursor queryDeptPerson(String orgId, String deptCode) {
		if (TextUtils.isEmpty(deptCode) || deptCode.equals(orgId)) {
			return query("select u._id as _id, '1' as type, u.user_id as id, u.user_name as name, u.user_img as code,"
					+ " u.user_phone as size, u.org_id as org_id, '' as dept_name, '' as dept_code, u.other_num as other_num"
					+ " from con_user u where u.org_id = ?"
					+ " and not exists (select 1 from con_user_dept ud where ud.org_id = u.org_id and ud.user_id = u.user_id)"
					+ " order by u.user_order, u.sort_key", new String[] { orgId }, LIST_COLUMNS);
		}
		return query("select u._id as _id, '1' as type, u.user_id as id, u.user_name as name, u.user_img as code,"
				+ " u.user_phone as size, u.org_id as org_id, d.dept_name as dept_name, d.dept_code as dept_code, u.other_num as other_num"
				+ " from con_user u join con_user_dept ud on ud.org_id = u.org_id and ud.user_id = u.user_id"
				+ " join con_dept d on d.org_id = ud.org_id and d.dept_id = ud.dept_id"
				+ " where u.org_id = ? and d.dept_code = ? group by u.user_id"
				+ " order by u.user_order, u.sort_key", new String[] { orgId, deptCode }, LIST_COLUMNS);
	}

	/**
	 * 按关键字查询单位内人员<p>
	 * 匹配姓名、拼音、手机、短号和办公电话
	 * 
	 * @param orgId 单位id
	 * @param key 关键字
	 * @return 通讯录列表格式加sort_key(姓名拼音)，每人一行，type为1
	 */
	public Cursor queryPersonByKey(String orgId, String key) {
		// The key is matched literally: % and _ are escaped so they are not LIKE wildcards.
		String like = "%" + (key == null ? "" : key.trim()).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		return query("select u._id as _id, '1' as type, u.user_id as id, u.user_name as name, u.user_img as code,"
				+ " u.user_phone as size, u.org_id as org_id, ifnull(d.dept_name, '') as dept_name, ifnull(min(d.dept_code), '') as dept_code,"
				+ " u.other_num as other_num, u.sort_key as sort_key"
				+ " from con_user u left join con_user_dept ud on ud.org_id = u.org_id and ud.user_id = u.user_id"
				+ " left join con_dept d on d.org_id = ud.org_id and d.dept_id = ud.dept_id"
				+ " where u.org_id = ? and (u.user_name like ? escape '\\' or u.sort_key like ? escape '\\' or u.user_phone like ? escape '\\'"
				+ " or u.short_num like ? escape '\\' or u.office_tel like ? escape '\\')"
				+ " group by u.user_id order by u.user_order, u.sort_key",
				new String[] { orgId, like, like, like, like, like }, LIST_COLUMNS);
	}

	// ---------------------------------- 人员 ----------------------------------

	/**
	 * 根据用户id查询人员详细信息
	 * 
	 * @param userId 用户id
	 * @return 每个所属部门一行：user_id、org_id、user_name、user_img、user_phone、office_tel、home_tel、SHORT_NUM、
	 *         other_num、user_email、weibo、weixin、post、dept_name、dept_code；不属于部门时一行，dept_name为""
	 */
	public Cursor queryPersonByUserId(String userId) {
		return query("select u.user_id as user_id, u.org_id as org_id, u.user_name as user_name, u.user_img as user_img,"
				+ " u.user_phone as user_phone, u.office_tel as office_tel, u.home_tel as home_tel, u.short_num as SHORT_NUM,"
				+ " u.other_num as other_num, u.user_email as user_email, u.weibo as weibo, u.weixin as weixin, u.post as post,"
				+ " ifnull(d.dept_name, '') as dept_name, ifnull(d.dept_code, '') as dept_code"
				+ " from con_user u left join con_user_dept ud on ud.org_id = u.org_id and ud.user_id = u.user_id"
				+ " left join con_dept d on d.org_id = ud.org_id and d.dept_id = ud.dept_id"
				+ " where u.user_id = ? order by u.org_id, d.dept_order, d.dept_code",
				new String[] { userId == null ? "" : userId.trim() }, PERSON_COLUMNS);
	}

	/**
	 * 根据用户id串获取已选人员信息
	 * 
	 * @param ids 带单引号的用户id串，如 'u1','u2'
	 * @return 每人一行：user_id、org_id、user_name、user_img、user_phone、other_num、dept_code、dept_name；ids为空时为空Cursor
	 */
	public Cursor getSelectedUserInfoByIds(String ids) {
		// The quotes are only stripped here; every id is bound as a parameter.
		return getUsersByIds(ids);
	}

	/**
	 * 根据用户id串获取人员
	 * 
	 * @param userIds 逗号分隔的用户id，可带单引号，空项忽略
	 * @return 每人一行：user_id、org_id、user_name、user_img、user_phone、other_num、dept_code、dept_name
	 */
	public Cursor getUsersByIds(String userIds) {
		List<String> ids = splitIds(userIds);
		if (ids.isEmpty()) {
			return new MatrixCursor(USER_COLUMNS);
		}
		return query(userSelect() + " where u.user_id in (" + placeholders(ids.size()) + ")"
				+ " group by u.org_id, u.user_id order by u.user_order, u.sort_key",
				ids.toArray(new String[ids.size()]), USER_COLUMNS);
	}

	/**
	 * 根据部门编码获取部门下的人员(含下级部门)
	 * 
	 * @param orgId 单位id
	 * @param deptCode 部门编码；以"a"结尾表示只取该部门直属人员(单位id加"a"为不属于任何部门的人员)；
	 *            ""、单位id或单位编码表示单位全部人员
	 * @return 每人一行：user_id、org_id、user_name、user_img、user_phone、other_num、dept_code、dept_name
	 */
	public Cursor getUsersByDeptCode(String orgId, String deptCode) {
		SQLiteDatabase db = getDb();
		if (db == null || orgId == null) {
			return new MatrixCursor(USER_COLUMNS);
		}
		String code = deptCode == null ? "" : deptCode;
		String order = " group by u.user_id order by u.user_order, u.sort_key";
		try {
			DeptTree tree = loadDeptTree(db, orgId);
			String deptId = tree.idByCode(code);
			if (deptId == null && (code.length() == 0 || code.equals(orgId) || code.equals(unitCode(db, orgId)))) {
				// 单位全部人员
				return query(userSelect() + " where u.org_id = ?" + order, new String[] { orgId }, USER_COLUMNS);
			}
			if (deptId == null && code.equals(orgId + "a")) {
				// 不属于任何部门的人员
				return query(userSelect() + " where u.org_id = ?"
						+ " and not exists (select 1 from con_user_dept x where x.org_id = u.org_id and x.user_id = u.user_id)" + order,
						new String[] { orgId }, USER_COLUMNS);
			}
			Set<String> deptIds = new LinkedHashSet<String>();
			if (deptId != null) {
				deptIds.addAll(tree.subtree(deptId));
			} else if (code.endsWith("a")) {
				String directId = tree.idByCode(code.substring(0, code.length() - 1));
				if (directId != null) {
					deptIds.add(directId);
				}
			}
			if (deptIds.isEmpty()) {
				return new MatrixCursor(USER_COLUMNS);
			}
			List<String> args = new ArrayList<String>();
			args.add(orgId);
			args.addAll(deptIds);
			// The department columns come from the person's lowest-coded department among the
			// matched ones.
			return query("select u.user_id as user_id, u.org_id as org_id, u.user_name as user_name, u.user_img as user_img,"
					+ " u.user_phone as user_phone, u.other_num as other_num, min(d.dept_code) as dept_code, d.dept_name as dept_name"
					+ " from con_user u join con_user_dept ud on ud.org_id = u.org_id and ud.user_id = u.user_id"
					+ " join con_dept d on d.org_id = ud.org_id and d.dept_id = ud.dept_id"
					+ " where u.org_id = ? and ud.dept_id in (" + placeholders(deptIds.size()) + ")" + order,
					args.toArray(new String[args.size()]), USER_COLUMNS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new MatrixCursor(USER_COLUMNS);
	}

	/**
	 * 根据用户id获取其所属部门的编码
	 * 
	 * @param userIds 逗号分隔的用户id
	 * @return 逗号分隔的部门编码，没有时返回""
	 */
	public String getCodesByUserIds(String userIds) {
		List<String> ids = splitIds(userIds);
		SQLiteDatabase db = getDb();
		if (db == null || ids.isEmpty()) {
			return "";
		}
		StringBuilder codes = new StringBuilder("");
		try {
			Cursor cursor = db.rawQuery("select distinct d.dept_code from con_user_dept ud"
					+ " join con_dept d on d.org_id = ud.org_id and d.dept_id = ud.dept_id"
					+ " where ud.user_id in (" + placeholders(ids.size()) + ") order by d.dept_code",
					ids.toArray(new String[ids.size()]));
			while (cursor.moveToNext()) {
				String code = cursor.getString(0);
				if (!TextUtils.isEmpty(code)) {
					if (codes.length() > 0) {
						codes.append(",");
					}
					codes.append(code);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return codes.toString();
	}

	/**
	 * 查询号码在通讯录中对应的人数
	 * 
	 * @param phone 手机号码
	 * @return 手机号或其他号码为该号码的人数，没有或出错返回-1
	 */
	public int getExize(String phone) {
		String num = normalizePhone(phone);
		SQLiteDatabase db = getDb();
		if (db == null || num.length() == 0) {
			return -1;
		}
		int count = -1;
		try {
			Cursor cursor = db.rawQuery("select count(distinct user_id) from con_user"
					+ " where replace(replace(user_phone, '-', ''), ' ', '') = ? or replace(replace(other_num, '-', ''), ' ', '') = ?",
					new String[] { num, num });
			if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
				count = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 根据来电号码查询人员及其部门
	 * 
	 * @param phone 来电号码
	 * @return user_id、org_id、user_name、dept_name、user_phone；查询不到返回空Map
	 */
	public Map<String, String> getUnitDeptStaff(String phone) {
		Map<String, String> user = new HashMap<String, String>();
		String num = normalizePhone(phone);
		SQLiteDatabase db = getDb();
		if (db == null || num.length() == 0) {
			return user;
		}
		try {
			// Stored numbers such as "025-84561001" are compared without dashes or spaces; the
			// first department by order names the caller's department.
			Cursor cursor = db.rawQuery("select u.user_id, u.org_id, u.user_name, ifnull(d.dept_name, ''), u.user_phone"
					+ " from con_user u left join con_user_dept ud on ud.org_id = u.org_id and ud.user_id = u.user_id"
					+ " left join con_dept d on d.org_id = ud.org_id and d.dept_id = ud.dept_id"
					+ " where replace(replace(u.user_phone, '-', ''), ' ', '') = ? or replace(replace(u.office_tel, '-', ''), ' ', '') = ?"
					+ " or replace(replace(u.home_tel, '-', ''), ' ', '') = ? or replace(replace(u.short_num, '-', ''), ' ', '') = ?"
					+ " or replace(replace(u.other_num, '-', ''), ' ', '') = ?"
					+ " order by u.user_order, d.dept_order limit 1",
					new String[] { num, num, num, num, num });
			if (cursor.moveToFirst()) {
				user.put("user_id", cursor.getString(0));
				user.put("org_id", cursor.getString(1));
				user.put("user_name", cursor.getString(2));
				user.put("dept_name", cursor.getString(3));
				user.put("user_phone", cursor.getString(4));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	// ---------------------------------- 内部方法 ----------------------------------

	// 执行查询，出错或数据库未打开时返回带相同列的空Cursor
	private Cursor query(String sql, String[] args, String[] columns) {
		// Callers read getCount() or moveToNext() without a null check, so an empty cursor is
		// returned instead of null.
		SQLiteDatabase db = getDb();
		if (db != null) {
			try {
				return db.rawQuery(sql, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new MatrixCursor(columns);
	}

	private static String userSelect() {
		return "select u.user_id as user_id, u.org_id as org_id, u.user_name as user_name, u.user_img as user_img,"
				+ " u.user_phone as user_phone, u.other_num as other_num, ifnull(min(d.dept_code), '') as dept_code,"
				+ " ifnull(d.dept_name, '') as dept_name"
				+ " from con_user u left join con_user_dept ud on ud.org_id = u.org_id and ud.user_id = u.user_id"
				+ " left join con_dept d on d.org_id = ud.org_id and d.dept_id = ud.dept_id";
	}

	private String unitCode(SQLiteDatabase db, String orgId) {
		String code = null;
		Cursor cursor = db.rawQuery("select org_code from con_unit where org_id = ?", new String[] { orgId });
		if (cursor.moveToFirst()) {
			code = cursor.getString(0);
		}
		cursor.close();
		return TextUtils.isEmpty(code) ? null : code;
	}

	// 拆分id串：逗号分隔，去掉空格和单引号，忽略空项和重复项
	private static List<String> splitIds(String ids) {
		Set<String> set = new LinkedHashSet<String>();
		if (ids != null) {
			for (String s : ids.split(",")) {
				String id = s.trim();
				if (id.startsWith("'")) {
					id = id.substring(1);
				}
				if (id.endsWith("'")) {
					id = id.substring(0, id.length() - 1);
				}
				id = id.trim();
				if (id.length() > 0) {
					set.add(id);
				}
			}
		}
		return new ArrayList<String>(set);
	}

	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	// 号码去掉空格和"-"，以及+86/0086前缀
	private static String normalizePhone(String phone) {
		if (phone == null) {
			return "";
		}
		String num = phone.replace(" ", "").replace("-", "");
		if (num.startsWith("+86")) {
			num = num.substring(3);
		} else if (num.startsWith("0086")) {
			num = num.substring(4);
		}
		return num;
	}

	private DeptTree loadDeptTree(SQLiteDatabase db, String orgId) {
		DeptTree tree = new DeptTree();
		Cursor cursor = db.rawQuery("select dept_id, dept_name, dept_code, par_dept_id, _id from con_dept where org_id = ?"
				+ " order by dept_order, dept_code", new String[] { orgId });
		while (cursor.moveToNext()) {
			String[] dept = new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4) };
			tree.depts.put(dept[0], dept);
		}
		cursor.close();
		// A department whose parent is not stored is shown at the top level.
		for (String[] dept : tree.depts.values()) {
			String parId = tree.depts.containsKey(dept[3]) ? dept[3] : ROOT_DEPT_ID;
			List<String> list = tree.children.get(parId);
			if (list == null) {
				list = new ArrayList<String>();
				tree.children.put(parId, list);
			}
			list.add(dept[0]);
		}
		cursor = db.rawQuery("select dept_id, user_id from con_user_dept where org_id = ?", new String[] { orgId });
		while (cursor.moveToNext()) {
			Set<String> users = tree.members.get(cursor.getString(0));
			if (users == null) {
				users = new LinkedHashSet<String>();
				tree.members.put(cursor.getString(0), users);
			}
			users.add(cursor.getString(1));
		}
		cursor.close();
		cursor = db.rawQuery("select u.user_id from con_user u where u.org_id = ?"
				+ " and not exists (select 1 from con_user_dept ud where ud.org_id = u.org_id and ud.user_id = u.user_id)",
				new String[] { orgId });
		while (cursor.moveToNext()) {
			tree.noDeptUsers.add(cursor.getString(0));
		}
		cursor.close();
		return tree;
	}

	/**
	 * One unit's departments held in memory: each entry is { dept_id, dept_name, dept_code,
	 * par_dept_id, _id }, children are keyed by parent id ("-1" for the top level), and members
	 * by department id.
	 */
	private static class DeptTree {
		Map<String, String[]> depts = new LinkedHashMap<String, String[]>();
		Map<String, List<String>> children = new HashMap<String, List<String>>();
		Map<String, Set<String>> members = new HashMap<String, Set<String>>();
		Set<String> noDeptUsers = new LinkedHashSet<String>();

		Set<String> members(String deptId) {
			Set<String> users = members.get(deptId);
			return users == null ? new LinkedHashSet<String>() : users;
		}

		// 部门及其全部下级部门的id
		Set<String> subtree(String deptId) {
			Set<String> ids = new LinkedHashSet<String>();
			List<String> stack = new ArrayList<String>();
			stack.add(deptId);
			while (!stack.isEmpty()) {
				String id = stack.remove(stack.size() - 1);
				// The set also guards against a parent loop in the downloaded data.
				if (ids.add(id)) {
					List<String> list = children.get(id);
					if (list != null) {
						stack.addAll(list);
					}
				}
			}
			return ids;
		}

		Set<String> subtreeMembers(String deptId) {
			Set<String> users = new LinkedHashSet<String>();
			for (String id : subtree(deptId)) {
				users.addAll(members(id));
			}
			return users;
		}

		String idByCode(String code) {
			if (code == null || code.length() == 0) {
				return null;
			}
			for (String[] dept : depts.values()) {
				if (code.equals(dept[2])) {
					return dept[0];
				}
			}
			return null;
		}
	}
}
