/*
 * Deletes one attachment by posting its id and type to an address held in Cache, then trims the
 * reply down to its JSON before parsing.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 附件服务调用客户端
 *
 */
public class FileClient extends BaseClient {

	/**
	 * Read once when the instance is created, so a later reassignment of the Cache value does not
	 * change an existing FileClient's target.
	 */
	private String url = Cache.ATTACHMENT_DELETE_ADDRESS;

	/**
	 * 删除附件
	 *
	 * @param fileId 附件id
	 * @param type 流水类型
	 * @return
	 * @throws Exception
	 */
	public ResponseObject deleteFile(String fileId, String type) throws Exception {
		List<BasicNameValuePair> pairs = this.createReqParam();
		pairs.add(new BasicNameValuePair("fileId", fileId));
		pairs.add(new BasicNameValuePair("type", type));
		resultJSON = HttpClient.postParticular(this.url, pairs);
		// Drops any text before the first `{"`, so "abc{\"k\":1}" becomes "{\"k\":1}"; if the
		// reply has no `{"`, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		resultJSON = resultJSON.substring(resultJSON.indexOf("{\""));
		return this.getResult(resultJSON);
	}
}
