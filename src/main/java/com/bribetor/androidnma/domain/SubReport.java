/*
 * Carries one report line, its detail and its report target, between the report and detail editing
 * screens. It implements Serializable so it can travel between those screens, and bIfProperty
 * tells whether the entry has been filled in.
 */
package com.bribetor.androidnma.domain;

import java.io.Serializable;

/**
 * @desc 汇报明细对象(明细与汇报目标), 在汇报编辑与明细编辑界面间传递
 */
public class SubReport implements Serializable {
	private static final long serialVersionUID = 1L;
	private String reportDetail;// 明细
	private String reportTarget;// 汇报目标
	/**
	 * Starts as false, so a newly created entry counts as incomplete until a caller marks it.
	 */
	private Boolean bIfProperty = false;// 是否填写完整

	public String getReportDetail() {
		return reportDetail;
	}
	public void setReportDetail(String reportDetail) {
		this.reportDetail = reportDetail;
	}
	public String getReportTarget() {
		return reportTarget;
	}
	public void setReportTarget(String reportTarget) {
		this.reportTarget = reportTarget;
	}
	public Boolean getbIfProperty() {
		return bIfProperty;
	}
	public void setbIfProperty(Boolean bIfProperty) {
		this.bIfProperty = bIfProperty;
	}
}
