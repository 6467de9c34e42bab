/*
 * Holds one handling unit (department) chosen in a flow: its id, name and type, fixed at
 * construction and read through getters.
 */
package com.bribetor.androidnma.domain;

/**
 * @desc 流程选择的办理单位 (部门)
 */
public class Org {
	private String id;// 单位id
	private String name;// 单位名称
	private String type;// 单位类型
	public Org(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
}
