/*
 * Mutable row for the task and subtask lists: server values kept as strings, plus two per-row
 * booleans for multi-select that both start false.
 */
package com.bribetor.androidnma.domain;

/**
 * @desc 任务列表领域对象 (任务列表、子任务列表的一行及其多选状态)
 */
public class MissionListInfo {
	private String id;// 任务id
	private String title;// 任务标题
	/**
	 * A percentage held as text, so a number for a progress bar has to be parsed by the caller.
	 * Nothing here checks the 0 to 100 range.
	 */
	private String process;// 进度(百分数)
	private String priority;// 优先级
	/**
	 * A free-text label; no enum restricts it, so any comparison must match the server's exact
	 * wording.
	 */
	private String state;// 任务状态(未开始、进行中、已完成…)
	private String startTime;// 开始时间
	private String endTime;// 要求完成时间
	/**
	 * The accessor names keep the b prefix (isbIfShow, setbIfShow, isbIfChecked, setbIfChecked),
	 * so renaming a field means renaming every caller as well.
	 */
	private boolean bIfShow;// 是否显示多选框
	private boolean bIfChecked;// 是否选中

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
	public String getProcess() {
		return process;
	}
	public void setProcess(String process) {
		this.process = process;
	}
	public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public boolean isbIfShow() {
		return bIfShow;
	}
	public void setbIfShow(boolean bIfShow) {
		this.bIfShow = bIfShow;
	}
	public boolean isbIfChecked() {
		return bIfChecked;
	}
	public void setbIfChecked(boolean bIfChecked) {
		this.bIfChecked = bIfChecked;
	}
}
