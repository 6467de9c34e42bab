/*
 * Adds token login and logoff on top of MineClient. Each call posts createReqParam plus its own
 * fields and wraps the reply with getResult.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 系统: 用户验证 (MineClient.userAuth), 令牌登录, 注销并提交错误信息。
 */
public class SysClient extends MineClient {

	/**
	 * 令牌登录 (微派)
	 * @param token 用户标识或令牌
	 */
	public ResponseObject userAuthWeiPai(String token) throws Exception {
		List<BasicNameValuePair> pairs = createReqParam();
		pairs.add(new BasicNameValuePair("TOKEN", token));
		resultJSON = HttpClient.post("/resources/sys/login_token", pairs);
		return getResult(resultJSON);
	}

	/**
	 * 注销, 同时提交程序错误信息和用户描述
	 */
	public ResponseObject logOff(String sid, String message, String idea, String sessionId) throws Exception {
		List<BasicNameValuePair> pairs = createReqParam();
		// The sid argument travels as USER_ID. The error message, user description and session id
		// go alongside it in the same logoff post.
		pairs.add(new BasicNameValuePair("USER_ID", sid));
		pairs.add(new BasicNameValuePair("ERROR_MSG", message));
		pairs.add(new BasicNameValuePair("ERROR_IDEA", idea));
		pairs.add(new BasicNameValuePair("USER_SESSION_ID", sessionId));
		resultJSON = HttpClient.post("/resources/sys/logoff", pairs);
		return getResult(resultJSON);
	}
}
