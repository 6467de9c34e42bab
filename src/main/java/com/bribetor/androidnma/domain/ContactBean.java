/*
 * Holds one person as values set once in the constructor; there are no setters, so a change means
 * building a new object.
 */
package com.bribetor.androidnma.domain;

/**
 * @desc 按姓名排列的通讯录中的一个人员
 */
public class ContactBean {
	private String userId;// 用户id
	private String displayName;// 姓名
	private String phoneNum;// 手机
	private String otherNum;// 其他号码
	private String photoUrl;// 头像
	private String deptName;// 部门
	/**
	 * Stored exactly as given; any ordering or index letter comes from the caller comparing this
	 * string.
	 */
	private String sortKey;// 姓名拼音，用于排序和字母索引

	public ContactBean(String userId, String displayName, String phoneNum, String otherNum, String photoUrl,
			String deptName, String sortKey) {
		this.userId = userId;
		this.displayName = displayName;
		// Only the phone number is normalized: with phoneNum null, getPhoneNum() returns "", so it
		// never yields null. otherNum, photoUrl and the other fields keep null if null is passed.
		this.phoneNum = phoneNum == null ? "" : phoneNum;
		this.otherNum = otherNum;
		this.photoUrl = photoUrl;
		this.deptName = deptName;
		this.sortKey = sortKey;
	}

	public String getUserId() {
		return userId;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getPhoneNum() {
		return phoneNum;
	}
	public String getOtherNum() {
		return otherNum;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public String getDeptName() {
		return deptName;
	}
	public String getSortKey() {
		return sortKey;
	}
}
