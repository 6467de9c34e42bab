/*
 * Wraps the vote endpoints for listing, viewing detail, casting a vote and deleting a vote. Each
 * call starts from the base request parameters, adds the vote fields and posts them. The reply is
 * stored in the inherited resultJSON field and converted by getResult.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Client for the vote endpoints.
 */
public class VoteClient extends BaseClient {

	/**
	 * 投票列表 type: 1发起 2参与 3可见
	 */
	public ResponseObject getJoinVote(String type, String pageNo) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("VOTE_TYPE", type));
		urlParameters.add(new BasicNameValuePair("PAGE_NO", pageNo));
		// The page size is not a parameter here; it comes from the inherited pageSize field.
		urlParameters.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		resultJSON = HttpClient.post("/resources/vote/list", urlParameters);
		return getResult(resultJSON);
	}

	//获取详情
	public ResponseObject getJoinView(String id) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("VOTE_ID", id));
		resultJSON = HttpClient.post("/resources/vote/detail", urlParameters);
		return getResult(resultJSON);
	}

	//投票 选项id以逗号分隔
	public ResponseObject subVote(String id, String itemIds) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("VOTE_ID", id));
		// Several options are voted in one call, joined by commas, for example "3,7".
		urlParameters.add(new BasicNameValuePair("ITEM_IDS", itemIds));
		resultJSON = HttpClient.post("/resources/vote/vote", urlParameters);
		return getResult(resultJSON);
	}

	//删除投票
	public ResponseObject delVote(String id) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("VOTE_ID", id));
		resultJSON = HttpClient.post("/resources/vote/delete", urlParameters);
		return getResult(resultJSON);
	}
}
