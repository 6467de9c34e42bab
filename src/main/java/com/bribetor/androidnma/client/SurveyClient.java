/*
 * Wraps the survey endpoints for listing, viewing and answering surveys. The list, detail and
 * submit methods each add their fields to the list from createReqParam. Each then posts to a fixed
 * path, keeps the reply in the inherited resultJSON field and returns getResult's conversion of
 * it.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SurveyClient extends BaseClient {
	
	
	public ResponseObject getListSurvey(String type,String serachTilte,String pageNo) throws Exception{
		
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("PAGE_NO", pageNo));
		// The caller's type becomes SURVEY_TYPE and serachTilte becomes SURVEY_TITLE. The page
		// size comes from the inherited pageSize field.
		urlParameters.add(new BasicNameValuePair("SURVEY_TYPE", type));  
		urlParameters.add(new BasicNameValuePair("SURVEY_TITLE", serachTilte));
		urlParameters.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		resultJSON = HttpClient.post("/resources/survey/list", urlParameters);
		return getResult(resultJSON);
	}
	
	
	//获取详情
	public ResponseObject getSurveyView(String id,String type) throws Exception{
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("SURVEY_ID", id));
		urlParameters.add(new BasicNameValuePair("TYPE", type));//0:调查详情1:调查详情(回答过)2:调查详情(查看别人答案)
		resultJSON = HttpClient.post("/resources/survey/detail", urlParameters);
		return getResult(resultJSON);
	}
	
	
	//投票  SURVEY_ID
	
	public ResponseObject surveySubmit(String id,String results) throws Exception{
		
		List<BasicNameValuePair> urlParameters = createReqParam();
		// The results string is sent unchanged, so the caller must already have joined the chosen
		// answer ids into the form the server expects.
		urlParameters.add(new BasicNameValuePair("SURVEY_ID", id));
		urlParameters.add(new BasicNameValuePair("QUESTION_RESULTS_IDS", results)); //QUESTION_RESULTS_IDS
		resultJSON = HttpClient.post("/resources/survey/survey", urlParameters);
		return getResult(resultJSON);
	}
	
	
	//删除调查
	
	
	public ResponseObject delVote(String id) throws Exception{
		createReqParam();
		return getResult(resultJSON);
		
	}
}
