/*
 * Carries one plan line: an id, a detail and its plan target. It implements Serializable so it can
 * be passed between screens, and bIfProperty records whether both detail and target have been
 * filled in.
 */
package com.bribetor.androidnma.domain;

import java.io.Serializable;

/**
 * @desc 计划明细对象 (一条明细及其计划目标)
 */
public class SubWorkplan implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;// 明细编号
	private String workplanDetail;// 明细
	private String workplanTarget;// 计划目标
	/**
	 * Starts as false, so a fresh line counts as incomplete until a caller sets the flag after
	 * checking both texts.
	 */
	private Boolean bIfProperty = false;// 明细和目标是否都已填写

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getWorkplanDetail() {
		return workplanDetail;
	}
	public void setWorkplanDetail(String workplanDetail) {
		this.workplanDetail = workplanDetail;
	}
	public String getWorkplanTarget() {
		return workplanTarget;
	}
	public void setWorkplanTarget(String workplanTarget) {
		this.workplanTarget = workplanTarget;
	}
	public Boolean getbIfProperty() {
		return bIfProperty;
	}
	public void setbIfProperty(Boolean bIfProperty) {
		this.bIfProperty = bIfProperty;
	}
}
