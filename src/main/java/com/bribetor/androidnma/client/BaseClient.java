/*
 * Base for service clients: builds the common session parameters, holds the page size and the last
 * response, and turns a JSON reply into a ResponseObject.
 */
package com.bribetor.androidnma.client;

import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.ConfigurationHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 客户端基类: 公共请求参数, 每页记录数, 应答解析。
 */
public class BaseClient {

	/**
	 * One mapper shared by all clients; unknown JSON fields are ignored instead of failing the
	 * parse.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** 每页记录数 (list.pagesize) */
	protected String pageSize = ConfigurationHelper.getPropertyByStr("list.pagesize");
	/** 最近一次应答的原文 */
	protected String resultJSON;
	protected ResponseObject resInfo;

	/**
	 * 公共请求参数: 当前用户、会话、单位
	 */
	protected List<BasicNameValuePair> createReqParam() {
		// Values are read from Cache on each call, so a request carries the session that is
		// current at that moment; subclasses add their own pairs to the returned list.
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("SID", Cache.SID));
		pairs.add(new BasicNameValuePair("SESSION_ID", Cache.SESSION_ID));
		pairs.add(new BasicNameValuePair("ORG_ID", Cache.ORG_ID));
		return pairs;
	}

	/**
	 * 解析应答
	 */
	protected ResponseObject getResult(String json) throws Exception {
		return MAPPER.readValue(json, ResponseObject.class);
	}
}
