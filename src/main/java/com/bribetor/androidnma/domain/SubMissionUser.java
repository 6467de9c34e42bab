package com.bribetor.androidnma.domain;

/**
 * @desc 任务的人员 (执行人、责任人、验收人、共享人): 任务详情中以 JSON 数组 [{"id":…,"name":…}] 给出
 */
public class SubMissionUser {
	private String id;// 用户id
	private String name;// 用户姓名

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
}
