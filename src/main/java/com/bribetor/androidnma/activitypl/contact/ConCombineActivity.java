/*
 * Same department browser, but its first level lists the units that getOtherUnitData returns for
 * "2".
 */
package com.bribetor.androidnma.activitypl.contact;

import android.database.Cursor;

/**
 * 通讯录"组合"页: 关联单位, 点单位进入其部门(未同步的先同步)
 */
public class ConCombineActivity extends ConDeptActivity {

	@Override
	protected Cursor queryRoot() {
		return mDbHelper.getOtherUnitData("2");
	}
}
