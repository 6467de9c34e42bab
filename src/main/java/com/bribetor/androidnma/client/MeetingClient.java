/*
 * Wraps the server's meeting endpoints. Each method builds a parameter list from createReqParam,
 * appends its own named fields, and posts the list to a fixed relative path through
 * HttpClient.post. The raw reply is stored in the inherited resultJSON field and then handed to
 * getResult, which turns it into the returned ResponseObject. After any call, that field therefore
 * holds the reply of the most recent call on this instance. No method catches anything, so an
 * exception from the post or the conversion reaches the caller unchanged.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Every method writes the inherited resultJSON field and reads it back right away, so two calls on
 * the same instance must not overlap.
 */
public class MeetingClient extends BaseClient{

	/**
	 * 获取会议列表
	 * @param num
	 * @param date
	 * @param current
	 * @param type
	 * @return
	 */
	public ResponseObject getMeetList(String num, String date, String current,String type) throws Exception {
		// The common parameters from createReqParam come first, and the four meeting filters are
		// appended after them.
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/meeting/meetList";
		logInInfoList.add(new BasicNameValuePair("NUM", num));
		logInInfoList.add(new BasicNameValuePair("MEET_DATE", date));
		logInInfoList.add(new BasicNameValuePair("IS_WEEK", current));
		logInInfoList.add(new BasicNameValuePair("MEET_TYPE", type));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 获取会议详情
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getMeetView(String id) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/meeting/meetDetail";
		// The same MEETING_ID key identifies the meeting for the detail, delete and confirm calls,
		// so one id value serves getMeetView, meetDelete and checkMeeting alike.
		logInInfoList.add(new BasicNameValuePair("MEETING_ID", id));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 删除会议
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public ResponseObject meetDelete(String id) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/meeting/meetDelete";
		logInInfoList.add(new BasicNameValuePair("MEETING_ID", id));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 确认，重新安排会议
	 * @param id
	 * @param confirm
	 * @param message
	 * @return
	 * @throws Exception
	 */
	public ResponseObject checkMeeting(String id, String confirm, String message) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/meeting/meetConfirm";
		logInInfoList.add(new BasicNameValuePair("MEETING_ID", id));
		// The confirm and message values are not checked here, so any value the server accepts
		// must come from the caller as it stands.
		logInInfoList.add(new BasicNameValuePair("IS_CONFIRM", confirm));
		logInInfoList.add(new BasicNameValuePair("MESSAGE", message));
		logInInfoList.add(new BasicNameValuePair("SID", message));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 编辑会议信息
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject meetEdit(String meetId ,String theme,String content,String registrant,String record,String room,String repeat,String meetStartDate,String meetEndDate,
			String meetStartTime,String meetEndTime,String nameIds,String names,String explain,String fileId,String messageString,String hostId,String recordId,String isSmsSend,String smsSend) throws Exception{
		// The twenty String arguments map one to one, in declaration order, onto the keys below. A
		// call site that swaps two of them still compiles but sends the wrong field, so callers
		// must follow the declared order exactly.
		List<BasicNameValuePair> logInInfoList = createReqParam();

		String url = "/resources/meeting/meetSave";
		logInInfoList.add(new BasicNameValuePair("MEETING_ID", meetId));
		logInInfoList.add(new BasicNameValuePair("MEET_TITLE", theme));
		logInInfoList.add(new BasicNameValuePair("MEET_CONTENT", content));
		logInInfoList.add(new BasicNameValuePair("MEET_PERSON", registrant));
		logInInfoList.add(new BasicNameValuePair("MEET_RECORDER", record));
		logInInfoList.add(new BasicNameValuePair("M_ROOM_CODE", room));
		logInInfoList.add(new BasicNameValuePair("IS_REPEAT", repeat));
		// meetStartDate travels as MEET_DATE and meetEndDate as REPEAT_DATE, so the end date goes
		// out under the repeat key rather than a separate end-date key.
		logInInfoList.add(new BasicNameValuePair("MEET_DATE", meetStartDate));
		logInInfoList.add(new BasicNameValuePair("REPEAT_DATE", meetEndDate));
		logInInfoList.add(new BasicNameValuePair("MEET_START_TIME", meetStartTime));
		logInInfoList.add(new BasicNameValuePair("MEET_END_TIME", meetEndTime));
		logInInfoList.add(new BasicNameValuePair("MEET_ALL_STAFF", nameIds));
		logInInfoList.add(new BasicNameValuePair("MEET_SHOW", names));
		logInInfoList.add(new BasicNameValuePair("MEET_DESC", explain));
		logInInfoList.add(new BasicNameValuePair("OBJECT_TEMP_ID", fileId));
		logInInfoList.add(new BasicNameValuePair("MEET_RECEIPT", messageString));
		logInInfoList.add(new BasicNameValuePair("HOSTER_ID", hostId));
		logInInfoList.add(new BasicNameValuePair("RECORDER_ID", recordId));
		logInInfoList.add(new BasicNameValuePair("REMIND_STATE", isSmsSend));
		logInInfoList.add(new BasicNameValuePair("REMIND_TIME", smsSend));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 获取会议室列表
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getRoomList() throws Exception{
		// No fields are added, so the request carries only the common parameters from
		// createReqParam.
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/meeting/meetRoomList";
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}

	/**
	 * 会议搜索
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getSearchList(String pageNum,String search,String typeSearch) throws Exception{
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/meeting/meetSearchList";
		logInInfoList.add(new BasicNameValuePair("MEET_SEARCH", search));
		logInInfoList.add(new BasicNameValuePair("TYPE_SEARCH", typeSearch));
		// The page size comes from the inherited pageSize field rather than from an argument, so
		// the caller chooses only the page number.
		logInInfoList.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		logInInfoList.add(new BasicNameValuePair("PAGE_NO", pageNum));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}
}
