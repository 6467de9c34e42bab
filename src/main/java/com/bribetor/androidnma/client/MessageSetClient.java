/*
 * Posts only the base request parameters to fetch the reminder settings list.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

/**
 * 消息提醒设置
 */
public class MessageSetClient extends BaseClient {

	/**
	 * 获取提醒设置 (REMIND_LIST)
	 */
	public ResponseObject getSetList() throws Exception {
		resultJSON = HttpClient.post("/resources/remind/list", createReqParam());
		return getResult(resultJSON);
	}
}
