/*
 * Wraps the bulletin endpoints for listing, types, saving, viewing, auditing and commenting. It
 * uses the shared pattern of createReqParam, appended fields, HttpClient.post, resultJSON and
 * getResult. Comments go through the generic comment paths. addComment posts to the save path with
 * a fixed business type and comment type, and getComment lists by the same BIZ_ID. The paged calls
 * take only a page number and use the inherited pageSize. Exceptions from any step reach the
 * caller.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NoticeClient extends BaseClient{

	/**
	 * 获取公告列表
	 * @param typeId
	 * @param title
	 * @param pageNum
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getNoticeList(String typeId, String title,String pageNum) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/ebulletin/list";
		// The type and title filters are sent unchanged, empty strings included, under
		// BULLETIN_TYPE and BULLETIN_TITLE.
		logInInfoList.add(new BasicNameValuePair("BULLETIN_TYPE", typeId));
		logInInfoList.add(new BasicNameValuePair("BULLETIN_TITLE", title));
		logInInfoList.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		logInInfoList.add(new BasicNameValuePair("PAGE_NO", pageNum));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 获取公告类型
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject getNoticeType() throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/ebulletin/typeList";
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 发布公告，修改公告
	 * @param noticeId
	 * @param noticeTitle
	 * @param noticeType
	 * @param noticeRange
	 * @param noticeUserId
	 * @param noticeUserName
	 * @param smsState
	 * @param issueState
	 * @param noticeContent
	 * @param objectTempId
	 * @param message
	 * @return
	 * @throws Exception
	 */
	public ResponseObject noticeAdd(String noticeId, String noticeTitle, String noticeType, String noticeRange,
			String noticeUserId, String noticeUserName, String smsState, String issueState,String noticeContent,String objectTempId,String message) throws Exception {
		// The eleven String arguments map in declaration order onto the keys below. The same call
		// serves both publishing and editing, with noticeId always sent as BULLETIN_ID.
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/ebulletin/save";
		logInInfoList.add(new BasicNameValuePair("BULLETIN_ID", noticeId));
		logInInfoList.add(new BasicNameValuePair("BULLETIN_TITLE", noticeTitle));
		logInInfoList.add(new BasicNameValuePair("BULLETIN_TYPE", noticeType));
		logInInfoList.add(new BasicNameValuePair("SCOPE_STATE", noticeRange));
		logInInfoList.add(new BasicNameValuePair("USER_IDS", noticeUserId));
		logInInfoList.add(new BasicNameValuePair("USER_NAMES", noticeUserName));
		logInInfoList.add(new BasicNameValuePair("SMS_KEY", smsState));
		logInInfoList.add(new BasicNameValuePair("ISSUE_STATE", issueState));
		logInInfoList.add(new BasicNameValuePair("BULLETIN_CONTENT", noticeContent));
		// objectTempId goes out under OBJECT_ID here, whereas meetEdit and submitNews send their
		// temp id under OBJECT_TEMP_ID, so the key must not be copied between clients.
		logInInfoList.add(new BasicNameValuePair("OBJECT_ID", objectTempId));
		logInInfoList.add(new BasicNameValuePair("PUSHMESSAGE_KEY", message));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	
	/**
	 * 获取公告查看内容
	 * @param noticeId
	 * @return
	 * @throws Exception
	 */
	public ResponseObject noticeView(String noticeId) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/ebulletin/view";
		logInInfoList.add(new BasicNameValuePair("BULLETIN_ID", noticeId));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 添加公告评论
	 * @param noticeId
	 * @param content
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject addComment(String noticeId, String content) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/comment/save";
		logInInfoList.add(new BasicNameValuePair("BIZ_ID", noticeId));
		// The business type and comment type are fixed literals here, while
		// MineClient.saveMineNewsComment takes them from its argument. Both post to the same save
		// path with the same COMMON_CONTENT key.
		logInInfoList.add(new BasicNameValuePair("BIZ_TYPE", "1100"));
		logInInfoList.add(new BasicNameValuePair("COMMENT_TYPE", "0"));
		logInInfoList.add(new BasicNameValuePair("COMMON_CONTENT", content));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * Lists the comments for one bulletin by BIZ_ID, the same id addComment writes with, one
	 * pageSize page at a time.
	 */
	public ResponseObject getComment(String noticeId, String requestPageNo) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/comment/list";
		logInInfoList.add(new BasicNameValuePair("BIZ_ID", noticeId));
		logInInfoList.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		logInInfoList.add(new BasicNameValuePair("PAGE_NO", requestPageNo));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	
	/**
	 * 提交审核信息
	 * @param id
	 * @param content
	 * @param auditState
	 * @return
	 * @throws Exception
	 */
	public ResponseObject submitAudit(String id,String content,String auditState) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/ebulletin/audit";
		logInInfoList.add(new BasicNameValuePair("BULLETIN_ID", id));
		// auditState is sent unchanged with the audit text, so the caller alone picks the audit
		// outcome.
		logInInfoList.add(new BasicNameValuePair("AUDIT_CONTENT", content));
		logInInfoList.add(new BasicNameValuePair("AUDIT_STATE", auditState));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 分页获取所有公告
	 * @return
	 */
	public ResponseObject getAllNotice(String needType,String TypeId,String title,String pageNo) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/ebulletin/allList";
		// TypeId goes out as TALK_TYPE_ID, a different key from the BULLETIN_TYPE used by
		// getNoticeList, so type values are not interchangeable between the two list calls.
		logInInfoList.add(new BasicNameValuePair("IS_NEED_TYPE", needType));
		logInInfoList.add(new BasicNameValuePair("TALK_TYPE_ID", TypeId));
		logInInfoList.add(new BasicNameValuePair("BULLETIN_TITLE", title));
		logInInfoList.add(new BasicNameValuePair("PAGE_NO", pageNo));
		logInInfoList.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}
}
