/*
 * Describes one review entry for a submitted material: the material id and title, the review
 * content, status and method codes, the reviewer, and four Boolean flags. It implements
 * Serializable so instances can be written with Java serialization. Three constructors give all
 * defaults, an entry for one reviewer with chosen split and change flags, or every field set
 * explicitly.
 */
package com.bribetor.androidnma.domain;

import java.io.Serializable;

/**
 * @desc 上报批阅对象
 */
public class SubMission implements Serializable{
	/**
	 * A fixed value, so instances serialized before a compatible change to the class still
	 * deserialize.
	 */
	private static final long serialVersionUID = 552000558589250696L;
	private String id;// 被评阅的材料的id号
	private String title;// 材料的标题
	private String ins;// 上报中的批阅内容
	private String subType;// 反馈上报状态
	private String subWay;// 反馈方式
	private String executerId;// 批阅人Id
	private String executerName;// 批阅人姓名
	/**
	 * The flags use Boolean wrappers. Every constructor assigns them from primitives, so they
	 * start non-null, but the setters accept null and the getters would then return it.
	 */
	private Boolean bIfSplited;// 是否需要进行拆分
	private Boolean bIfProperty;// 是否需要置顶
	private Boolean bIfEdited;// 是否编辑过
	private Boolean bIfChanged;// 是否有新批阅
	
	// 构造函数<p>
	public SubMission() {
		// These are the same subType and subWay defaults the reviewer constructor uses. Here id,
		// title, ins and both executer fields stay null.
		this.subType = "00A00B00C";
		this.subWay = "00A00B";
		this.bIfSplited = true;
		this.bIfProperty = false;
		this.bIfEdited = true;
		this.bIfChanged = false;
	}
	// 带有人和修改状态的构造函数<p>
	public SubMission(String executerName, String executerId, boolean bIfSplited, boolean bIfChanged) {
		// Unlike the no-argument constructor, the text fields start as empty strings rather than
		// null. bIfProperty and bIfEdited take the same defaults, false and true.
		this.id = "";
		this.title = "";
		this.ins = "";
		this.subType = "00A00B00C";
		this.subWay = "00A00B";
		this.executerName = executerName;
		this.executerId = executerId;
		this.bIfSplited = bIfSplited;
		this.bIfProperty = false;
		this.bIfEdited = true;
		this.bIfChanged = bIfChanged;
	}
	
	// 全参数构造函数<p>
	public SubMission(String id, String title, String ins, String subType, String subWay, String executerName, String executerId,
			boolean bIfSplited, boolean bIfProperty, boolean bIfEdited, boolean bIfChanged) {
		// Copies every argument as given, with no defaults or checks.
		this.id = id;
		this.title = title;
		this.ins = ins;
		this.subType = subType;
		this.subWay = subWay;
		this.executerName = executerName;
		this.executerId = executerId;
		this.bIfSplited = bIfSplited;
		this.bIfProperty = bIfProperty;
		this.bIfEdited = bIfEdited;
		this.bIfChanged = bIfChanged;
	}
	
	// get & set<p>
		public Boolean getbIfChanged() {
			return bIfChanged;
		}
		public void setbIfChanged(Boolean bIfChanged) {
			this.bIfChanged = bIfChanged;
		}
	public String getSubType() {
		return subType;
	}
	public void setSubType(String subType) {
		this.subType = subType;
	}
	public String getSubWay() {
		return subWay;
	}
	public void setSubWay(String subWay) {
		this.subWay = subWay;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getIns() {
		return ins;
	}
	public void setIns(String ins) {
		this.ins = ins;
	}
	public String getExecuterName() {
		return executerName;
	}
	public void setExecuterName(String executerName) {
		this.executerName = executerName;
	}
	public String getExecuterId() {
		return executerId;
	}
	public void setExecuterId(String executerId) {
		this.executerId = executerId;
	}
	public Boolean getbIfSplited() {
		return bIfSplited;
	}
	public void setbIfSplited(Boolean bIfSplited) {
		this.bIfSplited = bIfSplited;
	}
	public Boolean getbIfProperty() {
		return bIfProperty;
	}
	public void setbIfProperty(Boolean bIfProperty) {
		this.bIfProperty = bIfProperty;
	}
	public Boolean getbIfEdited() {
		return bIfEdited;
	}
	public void setbIfEdited(Boolean bIfEdited) {
		this.bIfEdited = bIfEdited;
	}
}
