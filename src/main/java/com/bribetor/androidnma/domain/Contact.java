package com.bribetor.androidnma.domain;

/**
 * @desc 通讯录选中项(单位/部门或人员)
 */
public class Contact {
	/**
	 * One class serves both kinds of selection, the way the contact list rows do. For a person
	 * deptId holds the user id, deptName the user name, deptCode the head image and phone the
	 * mobile number; for a department or unit they hold its id, name, code and size.
	 */
	private int type;// 类型：1 人员，其他为部门或单位
	private String orgId;// 所属单位id
	private String deptId;// 部门id(人员为用户id)
	private String deptCode;// 部门编码(人员为头像)
	private String deptName;// 部门名称(人员为姓名)
	private String phone;// 电话(部门为人数)

	// 构造函数<p>
	public Contact(int type, String orgId, String deptId, String deptCode, String deptName, String phone) {
		// Values are kept exactly as passed; callers pass "" rather than null for unknown parts.
		this.type = type;
		this.orgId = orgId;
		this.deptId = deptId;
		this.deptCode = deptCode;
		this.deptName = deptName;
		this.phone = phone;
	}

	// get<p>
	public String getDeptId() {
		return deptId;
	}
	public String getDeptCode() {
		return deptCode;
	}
	public String getDeptName() {
		return deptName;
	}
	public String getPhone() {
		return phone;
	}
}
