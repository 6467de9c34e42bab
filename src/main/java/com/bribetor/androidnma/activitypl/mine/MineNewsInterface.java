/*
 * Declares what a host screen for news items provides: access to the comment input field and its
 * container, deletion of a news item by id, deletion of a comment at a position in a given list,
 * and saving a comment.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.bribetor.androidnma.domain.MineNewsCommentListInfo;

import java.util.List;

public interface MineNewsInterface {

	/**
	 * 获取评论EditText
	 */
	public EditText getCommentET() ;

	/**
	 * 获取评论LinearLayout
	 */
	public LinearLayout getCommentLL() ;

	/**
	 * 删除MineNews
	 */
	public void delMineNews(String id);

	/**
	 * 删除MineNewsComment
	 */
	public void delMineNewsComment(List<MineNewsCommentListInfo> commentArraylist, int position, String id);

	/**
	 * 保存MineNewsComment
	 * @param commentempInfo
	 */
	public void saveMineNewsComment(MineNewsCommentListInfo commentempInfo);
}
