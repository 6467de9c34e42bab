/*
 * onStartCommand opens the contact database, marks the requested unit as syncing and downloads on
 * a new thread, so the caller returns at once. On the thread, a successful response first saves
 * the unit's code and name, then its departments and users. A fetch error, a non-zero success code
 * or a false result from saveOrgData marks the state as failed. The database is closed and this
 * start is stopped on that thread.
 */
package com.bribetor.androidnma.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bribetor.androidnma.client.ContactClient;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

/**
 * 通讯录同步服务: 下载 "org_id" 单位的通讯录存入 ContactDbHelper。
 * 同步状态 (ifNeedSync): 开始时为"", 成功为"true", 失败为"false", 界面据此轮询。
 */
public class ContactService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A restarted service can receive a null intent; orgId is then null and is passed on as
		// is.
		final String orgId = intent == null ? null : intent.getStringExtra("org_id");
		final ContactDbHelper dbHelper = new ContactDbHelper(this).open();
		// The syncing state is written before the thread starts, so a screen polling right away
		// sees the sync as in progress.
		dbHelper.setSyncState(orgId, ContactDbHelper.SYNC_STATE_SYNCING);
		new Thread() {
			@Override
			public void run() {
				boolean b = false;
				try {
					ResponseObject res = new ContactClient().getContactList(orgId);
					if (res.getSuccess() == 0) {
						int orgType = dbHelper.getOrgType(orgId);
						// A stored org type of 0 is saved as 1, while any other stored type is
						// kept.
						dbHelper.saveUnit(orgId, res.getString("ORG_CODE"), res.getString("ORG_NAME"), orgType == 0 ? 1 : orgType, null);
						b = dbHelper.saveOrgData(orgId, res.getList("DEPT_LIST"), res.getList("USER_LIST"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The failed state is written only on this path; a successful run leaves whatever
				// saveOrgData wrote.
				if (!b) {
					dbHelper.setSyncState(orgId, ContactDbHelper.SYNC_STATE_FAILED);
				}
				dbHelper.close();
				// Stopping with this startId keeps the service alive if another sync was started
				// meanwhile.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
