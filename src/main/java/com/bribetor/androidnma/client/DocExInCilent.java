/*
 * Calls the exchange-document endpoints whose paths begin with /resources/doc/doc_ex_in: a paged
 * list, a detail view, signing one document, and refusing one with a message. Each method builds
 * the base parameter list, adds its fields, posts them, stores the reply in the inherited
 * resultJSON and returns getResult's parse; apart from that field the methods share no state and
 * need no set call order.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 交换文表获取客户端
 *
 */
public class DocExInCilent extends BaseClient {

	/**
	 * 获取交换文列表
	 * 
	 * @param docType
	 * @param searchkey
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getList(String docType, String searchkey, String pageNo) throws Exception {
		// The keyword goes under SEARCH_KEY here, while DocClient.getList uses SEARCH_TEXT, and
		// page size again comes from the inherited pageSize field.
		List<BasicNameValuePair> pairs = this.createReqParam(); 
		//文单类型	AN收文 BN发文
		pairs.add(new BasicNameValuePair("DOC_TYPE", docType));
		// 查询关键字
		pairs.add(new BasicNameValuePair("SEARCH_KEY", searchkey));
		pairs.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		pairs.add(new BasicNameValuePair("PAGE_NO", pageNo));
		resultJSON = HttpClient.post("/resources/doc/doc_ex_in", pairs);
		return this.getResult(resultJSON);
	}

	/**
	 * 获取交换文详细信息
	 * 
	 * @param docId
	 * @param docType
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getDetail(String docId, String docType, String docKind) throws Exception {
		List<BasicNameValuePair> pairs = this.createReqParam(); 
		// DOC_ID
		pairs.add(new BasicNameValuePair("DOC_ID", docId));
		// DOC_TYPE
		pairs.add(new BasicNameValuePair("DOC_TYPE", docType));
		//DOC_KIND 交换文类型 WB代办ED已办
		pairs.add(new BasicNameValuePair("DOC_KIND", docKind));

		resultJSON = HttpClient.post("/resources/doc/doc_ex_in_detail", pairs);
		return this.getResult(resultJSON);
	}

	/**
	 * 签收交换文
	 * 
	 * @param docId
	 * @return
	 * @throws Exception
	 */
	public ResponseObject signDoc(String docId) throws Exception {
		// Signing sends only DOC_ID; no type or kind is passed, unlike getDetail.
		List<BasicNameValuePair> pairs = this.createReqParam(); 
		// DOC_ID
		pairs.add(new BasicNameValuePair("DOC_ID", docId));

		resultJSON = HttpClient.post("/resources/doc/doc_ex_in_sign", pairs);
		return this.getResult(resultJSON);
	}

	/**
	 * 拒绝交换文
	 * 
	 * @param docId
	 * @param msgContent
	 * @return
	 * @throws Exception
	 */
	public ResponseObject Refuse(String docId, String msgContent) throws Exception {
		// The refusal text is sent under MSGCONTENT as given; an empty string is passed through,
		// not rejected here.
		List<BasicNameValuePair> pairs = this.createReqParam();
		// DOC_ID
		pairs.add(new BasicNameValuePair("DOC_ID", docId));
		// MSGCONTENT
		pairs.add(new BasicNameValuePair("MSGCONTENT", msgContent));

		resultJSON = HttpClient.post("/resources/doc/doc_ex_in_refuse", pairs);
		return this.getResult(resultJSON);
	}

}
