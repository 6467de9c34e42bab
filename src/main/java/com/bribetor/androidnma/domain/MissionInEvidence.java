/*
 * Mutable record of one progress submission, filled by setters and read back by a list row. Every
 * value is kept as a display-ready string.
 */
package com.bribetor.androidnma.domain;

import java.util.List;
import java.util.Map;

/**
 * @desc 任务进度提交记录 (进度提交列表的一行)
 */
public class MissionInEvidence {
	private String name;// 提交人
	private String time;// 提交时间
	/**
	 * Carries its label and percent sign, so it is shown as is. Getting a number out of "进度：50%"
	 * means stripping the text around the 50.
	 */
	private String percent;// 进度, 如 "进度：50%"
	private String locate;// 位置信息
	private String describe;// 进度描述
	/**
	 * Each attachment is a string map keyed by server column names. The list reference is stored
	 * as given, and null means no attachments were set.
	 */
	private List<Map<String, String>> list;// 附件 (MISSION_FILE_ID、MISSION_FILE_TITLE…)

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPercent() {
		return percent;
	}
	public void setPercent(String percent) {
		this.percent = percent;
	}
	public String getLocate() {
		return locate;
	}
	public void setLocate(String locate) {
		this.locate = locate;
	}
	public String getDescribe() {
		return describe;
	}
	public void setDescribe(String describe) {
		this.describe = describe;
	}
	public List<Map<String, String>> getList() {
		return list;
	}
	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}
}
