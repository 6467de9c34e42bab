/*
 * Wraps the task endpoints for details, progress history and submission, lists and sub-lists,
 * deletion, comments, approval, cancellation and saving. Every method follows the shared pattern:
 * createReqParam, appended fields, HttpClient.post to a fixed path, resultJSON and getResult. Any
 * exception reaches the caller. checkingPass and cancleMission post to the same handle path. They
 * differ only in where OPERATE_STATE comes from and in the cancel fields. Most calls key the task
 * by TASK_ID, but the two progress calls use MISSION_ID, so the key follows the endpoint, not the
 * Java parameter name.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MissionClient extends BaseClient{
	/**
	 * 获取任务详情
	 * @param id 
	 * @param subMission 
	 * @param isEdit 
	 * @param type 
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getMissionView(String id, String subMission, String isEdit, String type) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/task/detail";
		logInInfoList.add(new BasicNameValuePair("TASK_ID", id));

		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 获取任务进度列表
	 * @param id
	 * @param pageNum
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getInEvidenceView(String id, String pageNum) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/task/percentlist";
		// The progress list keys the task by MISSION_ID, matching submitProgress, whereas the
		// detail, delete and comment calls use TASK_ID.
		logInInfoList.add(new BasicNameValuePair("MISSION_ID", id));
		logInInfoList.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		logInInfoList.add(new BasicNameValuePair("PAGE_NO", pageNum));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 获取任务列表
	 * @param listType
	 * @param missionSearch
	 * @param pageNum
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getMissionList(String listType,String missionSearch,String pageNum) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/task/list";
		logInInfoList.add(new BasicNameValuePair("LIST_TYPE", listType));
		logInInfoList.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		logInInfoList.add(new BasicNameValuePair("PAGE_NO", pageNum));
		// missionSearch is sent as a title filter under MISSION_TITLE, alongside the list selector
		// under LIST_TYPE.
		logInInfoList.add(new BasicNameValuePair("MISSION_TITLE", missionSearch));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 删除任务
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public ResponseObject delMission(String ids) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/task/delete";
		// TASK_IDS takes all ids as one string, so several tasks must already be joined by the
		// caller in the form the server expects; a single id is sent the same way.
		logInInfoList.add(new BasicNameValuePair("TASK_IDS", ids));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 获取子任务列表
	 * @param parentId 父任务id
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getMissionSubList(String parentId) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/task/sub_list";
		// The parent's id goes under TASK_ID, the same key getMissionView uses for a task itself.
		// The path alone decides whether the children or the task come back.
		logInInfoList.add(new BasicNameValuePair("TASK_ID", parentId));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 添加任务评论
	 * @param rootId
	 * @param content
	 * @return
	 * @throws Exception
	 */
	public ResponseObject addMissionComment(String rootId, String content) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		// Task comments use the /nma/esb paths rather than the /resources paths used by the rest
		// of this class.
		String url = "/nma/esb/task_comment";
		logInInfoList.add(new BasicNameValuePair("TASK_ID", rootId));
		logInInfoList.add(new BasicNameValuePair("COMMENT_CONTENT", content));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 获取任务评论列表
	 * @param missionId
	 * @param requestPageNo
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getMissionComment(String missionId, String requestPageNo) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		// Reads back, one pageSize page at a time, the comments that addMissionComment writes for
		// the same TASK_ID.
		String url = "/nma/esb/task_comment_list";
		logInInfoList.add(new BasicNameValuePair("TASK_ID", missionId));
		logInInfoList.add(new BasicNameValuePair("PAGE_NO", requestPageNo));
		logInInfoList.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 提交任务进度
	 * @param missionId
	 * @param changedPercent
	 * @param progressDes
	 * @param locationName
	 * @param locationCor
	 * @return
	 * @throws Exception
	 */
	public ResponseObject submitProgress(String missionId, int changedPercent, String progressDes,String locationName, String locationCor) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/task/percent";
		logInInfoList.add(new BasicNameValuePair("MISSION_ID", missionId));
		// The int is turned into text by string concatenation, so 75 becomes "75". No range check
		// is made, so values outside 0 to 100 are sent as they are.
		logInInfoList.add(new BasicNameValuePair("PERCENTAGE", changedPercent + ""));
		logInInfoList.add(new BasicNameValuePair("DESCRIBE", progressDes));
		logInInfoList.add(new BasicNameValuePair("LOCATION_NAME", locationName));
		// The location name and coordinates are passed through as strings, so their format is set
		// entirely by the caller.
		logInInfoList.add(new BasicNameValuePair("LOCATION_COOR", locationCor));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 提交审批通过信息
	 * @param missionId
	 * @param operType
	 * @return
	 * @throws Exception
	 */
	public ResponseObject checkingPass(String missionId, String operType) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/task/handle";
		logInInfoList.add(new BasicNameValuePair("TASK_ID", missionId));
		// operType is sent unchanged as OPERATE_STATE, so this one method serves whatever states
		// the handle path accepts other than the fixed one cancleMission uses.
		logInInfoList.add(new BasicNameValuePair("OPERATE_STATE", operType));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 任务撤销
	 * @param id
	 * @param reason
	 * @param cancelType
	 * @param smsSend
	 * @return
	 * @throws Exception
	 */
	public ResponseObject cancleMission(String id, String reason, String cancelType,String smsSend) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/task/handle";
		logInInfoList.add(new BasicNameValuePair("TASK_ID", id));
		// The state is fixed to "00F" here, and the cancel reason and SMS flag are added on top of
		// it.
		logInInfoList.add(new BasicNameValuePair("OPERATE_STATE", "00F"));
		logInInfoList.add(new BasicNameValuePair("CANCEL_CAUSE", reason));
		logInInfoList.add(new BasicNameValuePair("SMS_FLAG", smsSend));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 任务发布/任务存草稿
	 * @param id
	 * @param title
	 * @param content
	 * @param executerIds
	 * @param executerNames
	 * @param headId
	 * @param headName
	 * @param checkerId
	 * @param checkerName
	 * @param sharerId
	 * @param sharerNames
	 * @param startTime
	 * @param endTime
	 * @param priority
	 * @param missionState
	 * @param isShare
	 * @param isAttachs
	 * @param parentId
	 * @param smsSend
	 * @return
	 * @throws Exception
	 */
	public ResponseObject assignOrSaveDraft(String id,String title,String content,String executerIds,String executerNames,String headId,
			String headName,String checkerId,String checkerName,String sharerId,String sharerNames,String startTime,
			String endTime,String priority,String missionState,String isShare ,String isAttachs,String parentId,String smsSend) throws Exception{
		// The nineteen String arguments map one to one, in declaration order, onto the keys below.
		// A misordered call still compiles, so call sites must match this order. Publishing and
		// drafting share this one call, with missionState sent as OPT_TYPE.
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/task/save";
		logInInfoList.add(new BasicNameValuePair("TASK_ID", id));
		logInInfoList.add(new BasicNameValuePair("TASK_TITLE", title));
		logInInfoList.add(new BasicNameValuePair("TASK_CONTENT", content));
		logInInfoList.add(new BasicNameValuePair("EXECUTE_USER_IDS", executerIds));
		logInInfoList.add(new BasicNameValuePair("EXECUTE_USER_NAMES", executerNames));
		logInInfoList.add(new BasicNameValuePair("HEAD_USER_ID", headId));
		logInInfoList.add(new BasicNameValuePair("HEAD_USER_NAME", headName));
		logInInfoList.add(new BasicNameValuePair("CHECK_USER_ID", checkerId));
		logInInfoList.add(new BasicNameValuePair("CHECK_USER_NAME", checkerName));
		logInInfoList.add(new BasicNameValuePair("SHARE_USERS_IDS", sharerId));
		logInInfoList.add(new BasicNameValuePair("SHARE_USER_NAMES", sharerNames));
		logInInfoList.add(new BasicNameValuePair("START_TIME", startTime));
		logInInfoList.add(new BasicNameValuePair("END_TIME", endTime));
		logInInfoList.add(new BasicNameValuePair("PRIORITY", priority));
		logInInfoList.add(new BasicNameValuePair("OPT_TYPE", missionState));
		logInInfoList.add(new BasicNameValuePair("IS_SHARE", isShare));
		logInInfoList.add(new BasicNameValuePair("IS_ATTACHS", isAttachs));
		// PARENT_ID carries the parent task id, the kind of id getMissionSubList takes to list
		// children.
		logInInfoList.add(new BasicNameValuePair("PARENT_ID", parentId));
		logInInfoList.add(new BasicNameValuePair("SMS_FLAG", smsSend));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}
}
