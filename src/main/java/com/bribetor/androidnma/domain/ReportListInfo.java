/*
 * Holds one row of the report material list: id, title, type, creator, deadline, submission time,
 * progress counts and feedback status. Each is kept as a String with a plain getter and setter,
 * with no checks or conversion.
 */
package com.bribetor.androidnma.domain;

/**
 * @desc 上报材料列表领域对象
 */
public class ReportListInfo {
	private String reportId;// 上报计划id
	private String reportTitle;// 材料标题
	private String reportType;// 材料类别
	private String createrName;// 创建人姓名
	private String deadLine;// 反馈时限
	private String subTime;// 上报时间
	/**
	 * The counts are strings as received, so callers must parse them before doing arithmetic.
	 * Nothing here checks that they are numeric or ties pyReadCount to pyCount.
	 */
	private String pyCount;// 批阅人总数
	private String pyReadCount;// 已读批阅人数
	private String notSubCount;// 未上报数
	/**
	 * The field name starts with a capital letter, so setSubCount assigns it without this; the
	 * accessors still use the usual getSubCount/setSubCount names.
	 */
	private String SubCount;// 已上报数
	private String subType;// 反馈上报状态
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getReportTitle() {
		return reportTitle;
	}
	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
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
	public String getSubCount() {
		return SubCount;
	}
	public void setSubCount(String subCount) {
		SubCount = subCount;
	}
	public String getSubType() {
		return subType;
	}
	public void setSubType(String subType) {
		this.subType = subType;
	}
	
}
