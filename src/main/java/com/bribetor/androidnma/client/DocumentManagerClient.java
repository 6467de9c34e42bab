package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 	个人文档服务调用客户端
 */
public class DocumentManagerClient extends BaseClient {
	

	/**
	 * 获取文件夹列表
	 * @param id 上层文件夹ID 根目录传-1
	 * @param group 分类类型1-文档2-图片3-软件备份4-上传资料5-音频6-视频7-系统备份8-图片9-联系人10-便签
	 * @param searchTitle 返回包括搜索关键字的文件夹列表
	 * @return
	 * @throws Exception
	 */
	public ResponseObject getDocumentList(String id, String group, String searchTitle) throws Exception{
		// Pass -1 as id for the root folder. searchTitle narrows the returned folders to those
		// matching the keyword.
		List<BasicNameValuePair> pairs = this.createReqParam();
		pairs.add(new BasicNameValuePair("ID", id));
		pairs.add(new BasicNameValuePair("GROUP", group));
		pairs.add(new BasicNameValuePair("SEARCHTITLE", searchTitle));
		resultJSON = HttpClient.post("/resources/document/document_list", pairs);
		return this.getResult(resultJSON);
	}
		
	/**
	 * 创建文件夹
	 * @param id 上层文件夹id 根目录传-1
	 * @param name 新文件夹名
	 * @return
	 * @throws Exception
	 */
	public ResponseObject addDocumentFolder(String id, String name) throws Exception{
		// Folders are always created with GROUP 1, the document category; callers cannot pick
		// another group. Pass -1 as id to create at the root.
		List<BasicNameValuePair> pairs = this.createReqParam();
		pairs.add(new BasicNameValuePair("ID", id));
		pairs.add(new BasicNameValuePair("NAME", name));
		//分类类型1-文档2-图片3-软件备份4-上传资料5-音频6-视频7-系统备份8-图片9-联系人10-便签
		pairs.add(new BasicNameValuePair("GROUP", "1"));
		resultJSON = HttpClient.post("/resources/document/document_folder_add", pairs);
		return this.getResult(resultJSON);
	}
	
	/**
	 * 移动文档
	 * @param srcList 移动源对象id列表，以逗号分隔
	 * @param target 移动到目标目标id
	 * @return
	 * @throws Exception
	 */
	public ResponseObject moveDocument(String srcList, String target) throws Exception{
		List<BasicNameValuePair> pairs = this.createReqParam();
		// srcList is one comma-separated string of ids, sent as is; nothing here splits or checks
		// it.
		pairs.add(new BasicNameValuePair("SRCLIST", srcList));
		pairs.add(new BasicNameValuePair("TARGET", target));
		resultJSON = HttpClient.post("/resources/document/document_move", pairs);
		return this.getResult(resultJSON);
	}
	
	/**
	 * 删除文档
	 * @param id 上层文件夹id 根目录传-1
	 * @param group 分类类型1-文档2-图片3-软件备份4-上传资料5-音频6-视频7-系统备份8-图片9-联系人10-便签
	 * @param ids 需要删除的对象id，以逗号分隔
	 * @return
	 * @throws Exception
	 */
	public ResponseObject deleteDocument(String id, String group, String ids) throws Exception{
		// ids is comma-separated. id and group name the folder and category the items are deleted
		// from.
		List<BasicNameValuePair> pairs = this.createReqParam();
		pairs.add(new BasicNameValuePair("ID", id));
		pairs.add(new BasicNameValuePair("GROUP", group));
		pairs.add(new BasicNameValuePair("DELETE_IDS", ids));
		resultJSON = HttpClient.post("/resources/document/document_delete", pairs);
		return this.getResult(resultJSON);
	}
}
