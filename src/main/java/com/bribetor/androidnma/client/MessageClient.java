/*
 * Sends one text message to several recipients by posting the comma-separated mobiles, the
 * matching comma-separated names and the content to the SMS endpoint. The reply goes through the
 * inherited getResult.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 短信发送
 */
public class MessageClient extends BaseClient {

	/**
	 * 发送短信
	 * @param mobiles 手机号, 逗号分隔
	 * @param names 姓名, 逗号分隔
	 * @param content 短信内容
	 */
	public ResponseObject sendMsg(String mobiles, String names, String content) throws Exception {
		List<BasicNameValuePair> pairs = createReqParam();
		pairs.add(new BasicNameValuePair("MOBILES", mobiles));
		pairs.add(new BasicNameValuePair("NAMES", names));
		pairs.add(new BasicNameValuePair("CONTENT", content));
		resultJSON = HttpClient.post("/resources/sms/send", pairs);
		return getResult(resultJSON);
	}
}
