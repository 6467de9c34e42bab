/*
 * Fetches a paged list of documents to be read and the detail of one of them from doc_read and
 * doc_read_detail, building, posting and parsing requests the same way as the other BaseClient
 * subclasses.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class DocReadCilent extends BaseClient {

	/**
	 * 
	 * @param docType
	 *            AN:收到阅件， BN:已阅件， CN:待阅件，
	 * @param pageNo
	 *            页数
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getList(String docType, String searchkey, String pageNo) throws Exception {
		// docType is sent unchanged under DOC_TYPE, SEARCH_KEY holds the keyword, and paging pairs
		// the inherited pageSize with the caller's pageNo.
		List<BasicNameValuePair> pairs = this.createReqParam();
		pairs.add(new BasicNameValuePair("DOC_TYPE", docType));
		// 查询关键字
		pairs.add(new BasicNameValuePair("SEARCH_KEY", searchkey));
		pairs.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		pairs.add(new BasicNameValuePair("PAGE_NO", pageNo));
		resultJSON = HttpClient.post("/resources/doc/doc_read", pairs);
		return this.getResult(resultJSON);
	}

	/**
	 * 
	 * @param docId
	 * @param docType
	 *            AN:收到阅件， BN:已阅件， CN:待阅件，
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getDetail(String docId, String docType, String docKind) throws Exception {
		// DOC_KIND is sent as well, although the javadoc lists only docId and docType.
		List<BasicNameValuePair> pairs = this.createReqParam();
		// DOC_ID
		pairs.add(new BasicNameValuePair("DOC_ID", docId));
		// DOC_TYPE
		pairs.add(new BasicNameValuePair("DOC_TYPE", docType));
		// DOC_KIND
		pairs.add(new BasicNameValuePair("DOC_KIND", docKind));
		
		resultJSON = HttpClient.post("/resources/doc/doc_read_detail", pairs);
		return this.getResult(resultJSON);
	}
}
