/*
 * Mutable row for the mail list, filled field by field through setters. Server values such as
 * readFlag and attach are kept as strings and never parsed, so "1" and "0" are compared as text by
 * whoever reads them.
 */
package com.bribetor.androidnma.domain;

/**
 * @desc 邮件列表领域对象 (邮件列表的一行及其多选状态)
 */
public class MailListInfo {
	private int mailIcon;// 图标
	private String mailId;// 邮件id
	private String mailTitle;// 主题
	private String mailTime;// 发送日期
	private String mailSender;// 发件人(收件人)
	/**
	 * Nothing here enforces the 1 to 4 range, so any int passed to setMailSort is stored as is.
	 */
	private int mailSort;// 今日1、昨日2、前天3、更早4
	private String attach;// 附件 0-无
	private String readFlag;// 1-已读
	private String mailStep;// 重要程度
	/**
	 * One string packs several user ids; splitting on commas is left to the reader, so "12,34"
	 * names two users.
	 */
	private String headIds;// 头像的用户id, 逗号分隔
	private int position;// 在本页中的位置
	/**
	 * showState and checkState are independent: a row can stay checked while its box is hidden. A
	 * caller that clears a selection must reset checkState itself, because hiding the boxes does
	 * not uncheck them.
	 */
	private boolean showState;// 是否显示多选框
	private boolean checkState;// 是否选中

	public void setMailIcon(int mailIcon) {
		this.mailIcon = mailIcon;
	}
	public String getMailId() {
		return mailId;
	}
	public void setMailId(String mailId) {
		this.mailId = mailId;
	}
	public String getMailTitle() {
		return mailTitle;
	}
	public void setMailTitle(String mailTitle) {
		this.mailTitle = mailTitle;
	}
	public String getMailTime() {
		return mailTime;
	}
	public void setMailTime(String mailTime) {
		this.mailTime = mailTime;
	}
	public String getMailSender() {
		return mailSender;
	}
	public void setMailSender(String mailSender) {
		this.mailSender = mailSender;
	}
	public void setMailSort(int mailSort) {
		this.mailSort = mailSort;
	}
	public String getAttach() {
		return attach;
	}
	public void setAttach(String attach) {
		this.attach = attach;
	}
	public String getReadFlag() {
		return readFlag;
	}
	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}
	public String getMailStep() {
		return mailStep;
	}
	public void setMailStep(String mailStep) {
		this.mailStep = mailStep;
	}
	public String getHeadIds() {
		return headIds;
	}
	public void setHeadIds(String headIds) {
		this.headIds = headIds;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public boolean isShowState() {
		return showState;
	}
	public void setShowState(boolean showState) {
		this.showState = showState;
	}
	public boolean isCheckState() {
		return checkState;
	}
	public void setCheckState(boolean checkState) {
		this.checkState = checkState;
	}
}
