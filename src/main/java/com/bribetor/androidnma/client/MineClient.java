/*
 * Wraps the account, feedback, contact-backup, dynamic-post and comment endpoints, using the same
 * pattern as the other clients. That pattern is to call createReqParam, append named fields, post
 * to a fixed path with HttpClient.post, store the reply in resultJSON and convert it with
 * getResult. userAuth is the one method that reads device state. It pulls the handset model, IMSI,
 * resolution, app version and system version from Cache, and the version code from BaseActivity,
 * before posting the credentials. saveMineNewsComment posts to the same comment save path as
 * NoticeClient.addComment, but it takes the business id and types from its argument object.
 * Exceptions from any step reach the caller.
 */
package com.bribetor.androidnma.client;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.domain.MineNewsCommentListInfo;
import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.TimeHelper;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MineClient extends BaseClient{

	/**
	 * 新建反馈
	 * 
	 * @param title 标题
	 * @param message  内容
	 * @return
	 * @throws Exception
	 */
	public ResponseObject newFeedback(String title, String message) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/feedback/feedback_add";
		logInInfoList.add(new BasicNameValuePair("ADVICE_TITLE", title));
		logInInfoList.add(new BasicNameValuePair("ADVICE_CONTENT", message));
		// ADVICE_ID is sent as an empty string on every call, so the request never names an
		// existing feedback record.
		logInInfoList.add(new BasicNameValuePair("ADVICE_ID", ""));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 获取修改密码进入模式
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getModifyPasswordResponse() throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/nma/mbe/modfiy_choose";
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * The current and new passwords are added exactly as given, with no hashing or comparison
	 * here. Any check that the new one differs or meets a rule must be done before calling.
	 */
	public ResponseObject modifyPassword(String orignalPsw,String newPsw) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/sys/updatepwd";
		logInInfoList.add(new BasicNameValuePair("CURRENT_PASSWORD", orignalPsw));
		logInInfoList.add(new BasicNameValuePair("NEW_PASSWORD", newPsw));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 获取用户信息
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject getUserInfo() throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/nma/esb/user_info";
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 修改用户签名
	 * @param  userSign
	 * @throws Exception 
	 */
	public ResponseObject modifyUserSign(String userSign) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/sys/signature";
		logInInfoList.add(new BasicNameValuePair("SIGNATURE", userSign));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 云备份: 备份手机通讯录
	 * @param contacts 联系人 json 数组 [{"NAME":"","PHONE":""}]
	 */
	public ResponseObject backupContacts(String contacts) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/backup/contact_backup";
		// The contacts argument is passed through as one string, so it must already be the
		// serialized JSON array described above; nothing here builds or validates it.
		logInInfoList.add(new BasicNameValuePair("CONTACT_LIST", contacts));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 云备份: 云端的通讯录 (CONTACT_LIST) 和备份时间 (BACKUP_TIME)
	 */
	public ResponseObject getBackupContacts() throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/backup/contact_list";
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 用户验证
	 * @param  userName
	 * @param  password
	 * @throws Exception 
	 */
	public ResponseObject userAuth(String userName, String password) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/sys/login";
		// CLIENT_TIME is taken from TimeHelper.getCurrentTime at the moment the request is built,
		// not when it reaches the server.
		logInInfoList.add(new BasicNameValuePair("CLIENT_TIME", TimeHelper.getCurrentTime()));
		// The handset model is cut to its first 32 characters. A 40-character model string is sent
		// as characters 0 to 31, while a 20-character one goes unchanged. Cache.HANDMODEL must be
		// non-null, because length() is called on it.
		logInInfoList.add(new BasicNameValuePair("HAND_MODEL", 
		Cache.HANDMODEL.length() > 32 ? Cache.HANDMODEL.substring(0, 32) : Cache.HANDMODEL));
		logInInfoList.add(new BasicNameValuePair("HAND_IMSI", Cache.IMSI));
		logInInfoList.add(new BasicNameValuePair("HAND_RRSOLUTION", Cache.RESOLUTION));
		logInInfoList.add(new BasicNameValuePair("NMA_VERSION", Cache.NMAVERSION));
		// The literal "android" is joined with the value of BaseActivity.getVerCode, so a version
		// code of 12 gives "android12".
		logInInfoList.add(new BasicNameValuePair("HAND_SYSTEM", "android" + BaseActivity.getVerCode()));
		logInInfoList.add(new BasicNameValuePair("HAND_SYSTEM_VERSION", Cache.HANDSYS));
		// The login name and password are appended after all device fields and are sent as given.
		logInInfoList.add(new BasicNameValuePair("LOGIN_NAME", userName));
		logInInfoList.add(new BasicNameValuePair("PASSWORD", password));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * Lists dynamic posts together with their comments in one request. The post page and the
	 * comment page both use the inherited pageSize, while pageNo and commentPageNo are chosen
	 * independently.
	 */
	public ResponseObject getMineNews(String pageNo,String commentPageNo) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/dynamic/dynamic_list";
		logInInfoList.add(new BasicNameValuePair("COMMENT_PAGE_SIZE", pageSize));
		logInInfoList.add(new BasicNameValuePair("COMMENT_PAGE_NO", commentPageNo));
		logInInfoList.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		logInInfoList.add(new BasicNameValuePair("PAGE_NO", pageNo));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 保存动态评论
	 * @param newsComm 动态数据对象
	 * @return
	 * @throws Exception
	 */
	public ResponseObject saveMineNewsComment(MineNewsCommentListInfo newsComm) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/comment/save";
		// Every field comes from a getter on newsComm, so newsComm must be non-null. The content
		// key is COMMON_CONTENT, the same key NoticeClient.addComment uses on this save path.
		logInInfoList.add(new BasicNameValuePair("BIZ_ID", newsComm.getBizId()));
		logInInfoList.add(new BasicNameValuePair("BIZ_TYPE", newsComm.getBizType()));
		logInInfoList.add(new BasicNameValuePair("COMMON_CONTENT", newsComm.getCommentContent()));
		logInInfoList.add(new BasicNameValuePair("COMMENT_TYPE", newsComm.getCommentType()));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 删除动态评论
	 * @param commentId 评论ID
	 * @return 
	 * @throws Exception
	 */
	public ResponseObject delMineNewsComment(String commentId) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/comment/delete";
		// A single comment is removed by its COMMENT_ID; the post it belongs to is not sent.
		logInInfoList.add(new BasicNameValuePair("COMMENT_ID", commentId));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 删除动态
	 * @param newsId 动态ID
	 * @return
	 * @throws Exception
	 */
	public ResponseObject delMineNews(String newsId) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/dynamic/dynamic_delete";
		logInInfoList.add(new BasicNameValuePair("DYNAMIC_ID", newsId));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * userIds goes out as USER_IDS, names as PUBLISH_SCOPE and publishRange as SCOPE_TYPE. bizId
	 * travels as OBJECT_TEMP_ID, the same key meetEdit fills from its fileId argument.
	 */
	public ResponseObject submitNews(String newsContent,String userIds,String names,String publishRange,String bizId) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/dynamic/dynamic_send";
		// A null content is replaced by an empty string, so DYNAMIC_CONTENT always carries a
		// string. The other arguments get no such replacement and are passed as they arrive.
		newsContent=newsContent==null ? "" : newsContent;
		logInInfoList.add(new BasicNameValuePair("DYNAMIC_CONTENT", newsContent));
		logInInfoList.add(new BasicNameValuePair("USER_IDS", userIds));
		logInInfoList.add(new BasicNameValuePair("PUBLISH_SCOPE", names));
		logInInfoList.add(new BasicNameValuePair("SCOPE_TYPE", publishRange));
		logInInfoList.add(new BasicNameValuePair("OBJECT_TEMP_ID", bizId));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}
}
