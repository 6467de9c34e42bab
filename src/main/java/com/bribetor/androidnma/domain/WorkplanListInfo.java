/*
 * Holds one row of the work plan list: id, title, type, creator, deadline, submission time,
 * progress counts and feedback status. All are Strings with plain getters and setters and no
 * checks or conversion. The fields match the report list object under plan names.
 */
package com.bribetor.androidnma.domain;

/**
 * @desc 工作计划列表领域对象
 */
public class WorkplanListInfo {
	private String planId;// 批阅计划id
	private String planTitle;// 计划名称
	private String planType;// 计划类别
	private String createrName;// 创建人
	private String deadLine;// 完成截止时间
	private String subTime;// 提交时间
	/**
	 * The counts are kept as received text, so callers must parse them. Nothing here checks that
	 * they are numeric or that the read count stays within pyCount.
	 */
	private String pyCount;// 批阅人总数
	private String pyReadCount;// 已读批阅人数
	private String notSubCount;// 未报数
	/**
	 * The field name is capitalised, so setSubCount assigns it without this. The
	 * getSubCount/setSubCount pair sits last, after the subType pair.
	 */
	private String SubCount;// 已报数
	private String subType;// 反馈上报状态
	
	// get & set
	public String getPlanId() {
		return planId;
	}
	
	public void setPlanId(String planId) {
		this.planId = planId;
	}
	
	public String getPlanTitle() {
		return planTitle;
	}
	
	public void setPlanTitle(String planTitle) {
		this.planTitle = planTitle;
	}
	
	public String getPlanType() {
		return planType;
	}
	
	public void setPlanType(String planType) {
		this.planType = planType;
	}
	
	public String getCreaterName() {
		return createrName;
	}
	
	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}
	
	public String getDeadLine() {
		return deadLine;
	}
	
	public void setDeadLine(String deadLine) {
		this.deadLine = deadLine;
	}
	
	public String getSubTime() {
		return subTime;
	}
	
	public void setSubTime(String subTime) {
		this.subTime = subTime;
	}
	
	public String getPyCount() {
		return pyCount;
	}
	
	public void setPyCount(String pyCount) {
		this.pyCount = pyCount;
	}
	
	public String getPyReadCount() {
		return pyReadCount;
	}
	
	public void setPyReadCount(String pyReadCount) {
		this.pyReadCount = pyReadCount;
	}
	
	public String getNotSubCount() {
		return notSubCount;
	}
	
	public void setNotSubCount(String notSubCount) {
		this.notSubCount = notSubCount;
	}
	
	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getSubCount() {
		return SubCount;
	}
	
	public void setSubCount(String subCount) {
		SubCount = subCount;
	}
}
