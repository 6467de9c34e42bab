/*
 * Holds one handler chosen in a flow, as an id and a name fixed at construction.
 */
package com.bribetor.androidnma.domain;

/**
 * @desc 流程选择的办理人
 */
public class User {
	private String id;// 用户id
	private String name;// 用户姓名
	public User(String id, String name) {
		this.id = id;
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
}
