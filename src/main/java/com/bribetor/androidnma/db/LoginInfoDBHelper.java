/*
 * Keeps remembered logins in the SQLite table login_info: each row holds a user name, password,
 * save-password flag, auto-login flag and login time. Writes go through insertOrUpdate. It looks
 * for the name among the rows from queryAllUserName, then either calls update or inserts a new
 * row. delete removes rows by name. Reads give a newest-first list, one password, or a
 * two-character flag code. Once the database is open, the query and write methods catch
 * exceptions, print them and return a fallback (-1, null, false or an empty list) instead of
 * throwing.
 */
package com.bribetor.androidnma.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc 登录信息数据库助手类
 */
public class LoginInfoDBHelper extends SQLiteOpenHelper {

	// 版本号，用于判断数据表结构有无改动
	public static final int LOGIN_INFO_DB_VERSION = 1;

	// 构造函数
	public LoginInfoDBHelper(Context context, String dbName,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbName, factory, version);
	}

	// 创建
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id INTEGER PRIMARY KEY takes the rowid, so inserts that omit it get one assigned.
		// user_name has no UNIQUE constraint, so one row per name relies on insertOrUpdate
		// checking first, and the lookups by name read only the first match.
		String unit_dep_org = "CREATE TABLE login_info(_id INTEGER  PRIMARY KEY,user_name VARCHAR(256) NOT NULL, user_pwd VARCHAR(256),save_pwd VARCHAR(8),auto_login VARCHAR(8),login_time VARCHAR(19))";
		db.execSQL(unit_dep_org);
	}

	// 升级
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty instead of migrating rows.
		String sql = "drop table if exists login_info";
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * 判断是否存在该条记录
	 * 
	 * @param record 需要查找是否存在的用户名
	 * @return bIfExist true 存在，false 不存在
	 */
	public boolean ifRecordExist(String record) {
		boolean bIfExist = true;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			String sql = "select * from login_info where user_name = ?";
			Cursor cursor = db.rawQuery(sql, new String[] { record });
			// Any count above zero means present; a failed query also reports false.
			int count = cursor.getCount();
			cursor.close();
			if (count > 0) {
				bIfExist = true;
			} else {
				bIfExist = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bIfExist = false;
		}

		return bIfExist;
	}

	/**
	 * 查询出全部已登录用户名<p>
	 * 按登录时间逆序排序
	 * 
	 * @return list
	 */
	public List<Map<String, String>> queryAllUserName() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			if (db != null) {
				// login_time is text, so rows are sorted by string comparison, which follows time
				// order only when every value has one fixed-width format. Each map holds four
				// columns and leaves out login_time.
				String sql = "select * from login_info order by login_time desc";
				Cursor cursor = db.rawQuery(sql, null);
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
					for (int i = 0; i < count; i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("user_name", cursor.getString(cursor.getColumnIndex("user_name")));
						map.put("user_pwd", cursor.getString(cursor.getColumnIndex("user_pwd")));
						map.put("save_pwd", cursor.getString(cursor.getColumnIndex("save_pwd")));
						map.put("auto_login", cursor.getString(cursor.getColumnIndex("auto_login")));
						list.add(map);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 查询指定用户名的密码框选择状态
	 * 
	 * @param userName
	 * @return savePwd + autoLogin 其中savePwd 0未选择，1已选择
	 * 							autoLogin 0未选择，1已选择；查询不到或出错返回-1
	 */
	public String getPwdIfChecked(String userName) {
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			String res = "-1";
			if (db != null) {
				String sql = "select * from login_info where user_name = ?";
				Cursor cursor = db.rawQuery(sql, new String[] { userName });
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
					String savePwd = cursor.getString(cursor
							.getColumnIndex("save_pwd"));
					String autoLogin = cursor.getString(cursor
							.getColumnIndex("auto_login"));
					cursor.close();
					// 拼装返回
					if (savePwd.equals("0")) {
						res = "0";
						if (autoLogin.equals("0")) {
							res += "0";
						} else {
							res += "1";
						}
					} else {
						res = "1";
						if (autoLogin.equals("0")) {
							res += "0";
						} else {
							res += "1";
						}
					}
				} else {
					cursor.close();
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "-1";
	}
	
	/**
	 * 查询指定用户名的密码
	 * 
	 * @param userName
	 * @return pwd 用户名不存在返回null,存在就返回密码
	 */
	public String getPwd(String userName) {
		String res = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			if (db != null) {
				String sql = "select * from login_info where user_name = ?";
				Cursor cursor = db.rawQuery(sql, new String[] { userName });
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
					// Returns the stored column value, which is null when the row was saved
					// without a password.
					res = cursor.getString(cursor.getColumnIndex("user_pwd"));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 更新记录<p>
	 * 按用户名更新记录
	 * 
	 * @param userName
	 * @param userPwd
	 * @param savePwd
	 * @param autoLogin
	 * @param loginTime
	 * @return result 小于0更新失败
	 */
	public long update(String userName, String userPwd, String savePwd, String autoLogin, String loginTime) {
		long result = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			if (db != null) {
				String insert = "update login_info set user_pwd = ?, save_pwd = ?, auto_login = ?, login_time = ? where user_name = ?";
				db.execSQL(insert, new Object[] { userPwd, savePwd, autoLogin, loginTime, userName });
				// The result becomes 1 whenever the statement runs without error, even when no row
				// has that name, so 1 does not show that a row changed.
				result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 删除记录
	 * 
	 * @param user_name
	 * @return 删除的记录数，失败返回-1
	 */
	public long delete(String user_name) {
		long result = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			if (db != null) {
				// SQLiteDatabase.delete returns the number of rows removed, which is 0 when the
				// name is absent.
				result = db.delete("login_info", "user_name = ?", new String[] { user_name });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 新增一条记录<p>
	 * 如果该用户名不存在，则新增记录<p>
	 * 如果已存在，则更新该用户记录
	 * 
	 * @return result 大于0插入或更新成功
	 */
	public long insertOrUpdate(String userName, String userPwd, String savePwd, String autoLogin, String loginTime) {
		long result = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			if (db != null) {
				// 判断是否存在该用户
				boolean bIfExit = false;
				// Existence is checked by loading every row and comparing names with
				// case-sensitive equals. A null userName throws here and the method returns -1.
				List<Map<String, String>> subdata = queryAllUserName();
				for(int i = 0, size = subdata.size(); i < size; i++) {
					if (userName.equals(subdata.get(i).get("user_name"))) {
						bIfExit = true;
						break;
					}
				}
				// 存在则更新，不存在则保存
				if (bIfExit) {
					result = update(userName, userPwd, savePwd, autoLogin, loginTime);
				} else {
					if (db != null) {
						// The insert runs in its own transaction. If execSQL throws,
						// setTransactionSuccessful is skipped and the catch ends the transaction,
						// which rolls the insert back.
						db.beginTransaction();
						String insert = "insert into login_info(user_name,user_pwd,save_pwd,auto_login,login_time) values(?,?,?,?,?)";
						db.execSQL(insert, new Object[] { userName, userPwd, savePwd, autoLogin, loginTime });
						db.setTransactionSuccessful();
						db.endTransaction();
						result = 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
		return result;
	}

}
