/*
 * Fetches one page of to-do items of a given type. getOfficeList builds the common parameters with
 * createReqParam and adds TYPE, PAGE_NO and the inherited pageSize. It then posts them to the
 * to-do list path and converts the reply stored in resultJSON through getResult, letting
 * exceptions reach the caller.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class OfficeClient extends BaseClient{

	/**
	 * 获取待办列表
	 * @param type
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getOfficeList(String type,String pageNo) throws Exception {
		List<BasicNameValuePair> logInInfoList = createReqParam();
		String url = "/resources/toDo/toDo_list";
		logInInfoList.add(new BasicNameValuePair("TYPE", type));
		logInInfoList.add(new BasicNameValuePair("PAGE_NO", pageNo));
		logInInfoList.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		resultJSON = HttpClient.post(url, logInInfoList);
		return getResult(resultJSON);
	}
}
