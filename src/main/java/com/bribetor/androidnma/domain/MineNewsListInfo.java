/*
 * Mutable aggregate for one news entry: text and publisher strings plus lists of pictures,
 * FileInfo attachments, likes and comments, with likes and comments both held as
 * MineNewsCommentListInfo. Setters store the list references they are given and getters return
 * those same references. An edit made through a getter, such as adding a comment, therefore
 * changes this object directly. Lists that were never set stay null, so readers must check before
 * iterating.
 */
package com.bribetor.androidnma.domain;

import java.util.HashMap;
import java.util.List;

/**
 * @desc 动态 (新闻) 列表的领域对象: 内容、发布人、图片、附件、点赞和评论
 */
public class MineNewsListInfo {
	private String newsId;// 动态id
	private String bizId;// 业务id (评论、点赞挂在它下面)
	private String newsContent;// 动态内容
	/**
	 * Display state held beside the server data. The class never derives it from the length of
	 * newsContent, so the caller decides when the text counts as folded and must set this flag
	 * itself.
	 */
	private boolean newsContentMore;// 内容是否折叠 (显示"更多")
	private String newsPublishTime;// 发布时间
	private String newsPublishUserId;// 发布人id
	private String newsPublishUserName;// 发布人姓名
	private String newsPublishRange;// 公开范围
	/**
	 * Each picture is an untyped map rather than an object, so its URL is read by key, for example
	 * map.get("NEWS_PIC_URL"). A misspelled key returns null instead of failing.
	 */
	private List<HashMap<String, String>> picList;// 图片 (NEWS_PIC_URL)
	private List<FileInfo> attachmentList;// 附件
	/**
	 * Held apart from praiseList: adding or removing a like in the list does not update this flag,
	 * so both must be changed together to stay consistent.
	 */
	private boolean praiseState;// 我是否已点赞
	private List<MineNewsCommentListInfo> praiseList;// 点赞
	private List<MineNewsCommentListInfo> commentList;// 评论
	public String getNewsId() {
		return newsId;
	}
	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}
	public String getBizId() {
		return bizId;
	}
	public void setBizId(String bizId) {
		this.bizId = bizId;
	}
	public String getNewsContent() {
		return newsContent;
	}
	public void setNewsContent(String newsContent) {
		this.newsContent = newsContent;
	}
	public boolean isNewsContentMore() {
		return newsContentMore;
	}
	public void setNewsContentMore(boolean newsContentMore) {
		this.newsContentMore = newsContentMore;
	}
	public String getNewsPublishTime() {
		return newsPublishTime;
	}
	public void setNewsPublishTime(String newsPublishTime) {
		this.newsPublishTime = newsPublishTime;
	}
	public String getNewsPublishUserId() {
		return newsPublishUserId;
	}
	public void setNewsPublishUserId(String newsPublishUserId) {
		this.newsPublishUserId = newsPublishUserId;
	}
	public String getNewsPublishUserName() {
		return newsPublishUserName;
	}
	public void setNewsPublishUserName(String newsPublishUserName) {
		this.newsPublishUserName = newsPublishUserName;
	}
	public String getNewsPublishRange() {
		return newsPublishRange;
	}
	public void setNewsPublishRange(String newsPublishRange) {
		this.newsPublishRange = newsPublishRange;
	}
	public List<HashMap<String, String>> getPicList() {
		return picList;
	}
	public void setPicList(List<HashMap<String, String>> picList) {
		this.picList = picList;
	}
	public List<FileInfo> getAttachmentList() {
		return attachmentList;
	}
	public void setAttachmentList(List<FileInfo> attachmentList) {
		this.attachmentList = attachmentList;
	}
	public boolean isPraiseState() {
		return praiseState;
	}
	public void setPraiseState(boolean praiseState) {
		this.praiseState = praiseState;
	}
	public List<MineNewsCommentListInfo> getPraiseList() {
		return praiseList;
	}
	public void setPraiseList(List<MineNewsCommentListInfo> praiseList) {
		this.praiseList = praiseList;
	}
	public List<MineNewsCommentListInfo> getCommentList() {
		return commentList;
	}
	public void setCommentList(List<MineNewsCommentListInfo> commentList) {
		this.commentList = commentList;
	}
}
