/*
 * Wraps the shake sign-in and attendance endpoints. Each method adds its fields to the list from
 * createReqParam, posts to a fixed path, keeps the reply in resultJSON and returns getResult's
 * conversion. getShakeList and getSignList send the same SEARCHTIME field to different paths.
 */
package com.bribetor.androidnma.client;

import android.text.TextUtils;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ShakeClient extends BaseClient {

	/**
	 * 获取摇一摇界面信息
	 * @param SEARCHTIME
	 * @return  ResponseObject
	 * @throws Exception
	 */
	public ResponseObject getShakeList(String SEARCHTIME) throws Exception{
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("SEARCHTIME", SEARCHTIME));//  查看时间   yyyy-MM
		resultJSON = HttpClient.post("/resources/attendance/list", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 保存位置信息
	 * @param COORDINATE 参数格式：经度,纬度;当前地址
	 * @param TYPE       1：来自摇一摇
	 * @return  ResponseObject
	 * @throws Exception
	 */
	public ResponseObject saveLocation(String COORDINATE,String TYPE) throws Exception{
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("COORDINATE", COORDINATE));
		// TextUtils.isEmpty is true for null or a zero-length string. In that case no TYPE field
		// is sent at all, rather than an empty one.
		if(!TextUtils.isEmpty(TYPE))
			urlParameters.add(new BasicNameValuePair("TYPE", TYPE));
		resultJSON = HttpClient.post("/resources/attendance/sign", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 签到列表
	 * 摇一摇 签到记录列表
	 * @param SEARCHTIME
	 * @return  ResponseObject
	 * @throws Exception
	 */
	public ResponseObject getSignList(String SEARCHTIME) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("SEARCHTIME", SEARCHTIME));//  查看时间   yyyy-MM
		// This uses the same month text as getShakeList, but reads the info path instead of list.
		resultJSON = HttpClient.post("/resources/attendance/info", urlParameters);
		return getResult(resultJSON);
	}

}
