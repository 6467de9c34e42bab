/*
 * Plain mutable record for one reaction under a news item. Comments and likes share this shape and
 * differ only by commentType, a free string that nothing here checks. Every field starts null
 * until its setter runs.
 */
package com.bribetor.androidnma.domain;

/**
 * @desc 动态的评论 (点赞) 领域对象
 */
public class MineNewsCommentListInfo {
	/**
	 * bizId and bizType tie the reaction to its parent. MineNewsListInfo carries a bizId of its
	 * own, and a reaction belongs to the news entry whose bizId equals this one.
	 */
	private String bizId;// 业务id
	private String bizType;// 业务类型
	private String commentId;// 评论id
	private String commentType;// 评论类型 (评论或点赞)
	/**
	 * Kept as given even for a like, so readers should branch on commentType rather than on
	 * whether the content is empty.
	 */
	private String commentContent;// 评论内容
	private String commentUserId;// 评论人id
	private String commentUserName;// 评论人姓名
	public String getBizId() {
		return bizId;
	}
	public void setBizId(String bizId) {
		this.bizId = bizId;
	}
	public String getBizType() {
		return bizType;
	}
	public void setBizType(String bizType) {
		this.bizType = bizType;
	}
	public String getCommentId() {
		return commentId;
	}
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}
	public String getCommentType() {
		return commentType;
	}
	public void setCommentType(String commentType) {
		this.commentType = commentType;
	}
	public String getCommentContent() {
		return commentContent;
	}
	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}
	public String getCommentUserId() {
		return commentUserId;
	}
	public void setCommentUserId(String commentUserId) {
		this.commentUserId = commentUserId;
	}
	public String getCommentUserName() {
		return commentUserName;
	}
	public void setCommentUserName(String commentUserName) {
		this.commentUserName = commentUserName;
	}
}
