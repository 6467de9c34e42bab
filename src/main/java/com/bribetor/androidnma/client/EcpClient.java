package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class EcpClient extends BaseClient {
	
	/**
	 * 激活码激活
	 * @param code
	 * @return
	 * @throws Exception
	 */
	public ResponseObject activate(String code) throws Exception {
		// The activation code is sent under CODE with no local check.
		List<BasicNameValuePair> pairs = this.createReqParam();
		/* 激活码 **/
		pairs.add(new BasicNameValuePair("CODE", code));
		resultJSON = HttpClient.post("/resources/ecp/ecp_activate", pairs);
		return this.getResult(resultJSON);
	}

	/**
	 * 申请固话会议
	 * @param startTime
	 * @param joinAllowed
	 * @param hostPwd
	 * @param guestPwd
	 * @return
	 * @throws Exception
	 */
	public ResponseObject applyMeeting(String startTime, String joinAllowed, String hostPwd, String guestPwd) throws Exception {
		this.createReqParam();
		// 不发送请求，返回上一次的结果
		return this.getResult(resultJSON);
	}
	
	/**
	 * 邀请会议人员
	 * @param meetingId
	 * @param phones
	 * @param ecpPhone
	 * @return
	 * @throws Exception
	 */
	public ResponseObject inviteMeegingUser(String meetingId, String phones, String ecpPhone) throws Exception {
		List<BasicNameValuePair> pairs = this.createReqParam();
		// The conference keys are mixed case, unlike the upper-case keys elsewhere, and go out
		// exactly as written.
		pairs.add(new BasicNameValuePair("ConferenceIdentifier", meetingId));
		pairs.add(new BasicNameValuePair("Participants", phones));
		pairs.add(new BasicNameValuePair("ECP_PHONE", ecpPhone)); /* 个人宽带用户,此字段必传 **/
		resultJSON = HttpClient.post("/resources/ecp/ecp_invite", pairs);
		return this.getResult(resultJSON);
	}
	
	/**
	 * 切换用户
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public ResponseObject switchUser(String account) throws Exception {
		// Only the server is told to switch. On this client, nothing changes except the stored
		// reply.
		List<BasicNameValuePair> pairs = this.createReqParam();
		pairs.add(new BasicNameValuePair("ACCOUNT", account));
		resultJSON = HttpClient.post("/resources/ecp/ecp_switching_user", pairs);
		return this.getResult(resultJSON);
	}
	
	/**
	 * 获取固话会议群组列表
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getGroup() throws Exception {
		List<BasicNameValuePair> pairs = this.createReqParam();
		// Sends only what createReqParam supplies, and posts under /resources/meeting rather than
		// /resources/ecp.
		resultJSON = HttpClient.post("/resources/meeting/teleConferrenceGroupList", pairs);
		return this.getResult(resultJSON);
	}

}
