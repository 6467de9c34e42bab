/*
 * Pairs one node's identity with the Cursor holding its list. The object keeps only the reference
 * and never moves, reads or closes the cursor, so closing it stays with whoever created it.
 */
package com.bribetor.androidnma.domain;

import android.database.Cursor;

/**
 * @desc 选人界面路径上的一个节点(单位、部门或部门人员)及其列表数据
 */
public class ConDeptInfo {
	private String deptCode;// 节点编码(单位为单位id)
	private String deptParId;// 上级部门id
	private String deptName;// 名称
	private String orgId;// 所属单位id
	/**
	 * The getter hands back this same Cursor, so moving its position through one holder moves it
	 * for every other holder too.
	 */
	private Cursor cursor;// 该节点的列表

	public ConDeptInfo(String deptCode, String deptParId, String deptName, String orgId, Cursor cursor) {
		this.deptCode = deptCode;
		this.deptParId = deptParId;
		this.deptName = deptName;
		this.orgId = orgId;
		this.cursor = cursor;
	}

	public String getDeptCode() {
		return deptCode;
	}
	public String getDeptName() {
		return deptName;
	}
	public String getOrgId() {
		return orgId;
	}
	public Cursor getCursor() {
		return cursor;
	}
}
