/*
 * Browses the contact database as a drill-down. Each opened level's cursor is pushed on mCursors,
 * and back pops and closes it to show the level below. Opening a unit that is not synced yet
 * starts a sync instead, and when the sync ends, load rebuilds from the root.
 */
package com.bribetor.androidnma.activitypl.contact;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.ConDeptAdapter;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;

import java.util.LinkedList;

/**
 * 通讯录"部门"页: 本单位的部门, 点部门进入下级部门和人员, 返回回到上级
 */
public class ConDeptActivity extends ConTabActivity implements ConRefreshDataInterface {
	/** 已进入的各级列表, 最后一个为当前列表 */
	private LinkedList<Cursor> mCursors = new LinkedList<Cursor>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_dept);
		listView = (ListView) findViewById(R.id.list);
		init();
	}

	/**
	 * 第一级列表: 本单位的直属人员和一级部门
	 */
	protected Cursor queryRoot() {
		return mDbHelper.queryDataByOrgId(Cache.ORG_ID, "", "-1", getOrgNameByDeptId(Cache.ORG_ID), 1);
	}

	@Override
	protected void load() {
		// Restarts at the root, dropping every entered level.
		mCursors.clear();
		open(queryRoot());
	}

	@Override
	protected void search(String key) {
		// Search results are shown without being pushed, so clearing the key, or pressing back,
		// works from the last entered level.
		showList(key.length() == 0 ? mCursors.peekLast() : mDbHelper.queryPersonByKey(Cache.ORG_ID, key));
	}

	private void open(Cursor cursor) {
		mCursors.add(cursor);
		showList(cursor);
	}

	private void showList(Cursor cursor) {
		listView.setAdapter(new ConDeptAdapter(this, cursor, this, Cache.ORG_ID, listView, AndroidHelper.getEqumentWidth(this), 0));
	}

	/**
	 * 返回上一级, 已在第一级时退出
	 */
	public void backPressed() {
		// The root is never popped; once only one level is left, back leaves the screen.
		if (mCursors.size() > 1) {
			mCursors.removeLast().close();
			showList(mCursors.getLast());
		} else {
			exit();
		}
	}

	public void queryUnitData(String orgId, String orgName, int orgType) {
		// An unsynced unit starts a sync. When the sync ends, load shows the root again, not this
		// unit.
		if (ContactDbHelper.SYNC_STATE_DONE.equals(mDbHelper.ifNeedSync(orgId))) {
			open(mDbHelper.queryDataByOrgId(orgId, "", "-1", orgName, orgType));
		} else {
			sync(orgId);
		}
	}

	public void queryAllPersons(String orgId, String deptCode, String deptName) {
		open(mDbHelper.queryDeptPerson(orgId, deptCode));
	}

	public void refreshData(String orgId, String deptId, String deptCode, String deptName) {
		open(mDbHelper.queryDataByOrgId(orgId, deptCode, deptId, deptName, 1));
	}
}
