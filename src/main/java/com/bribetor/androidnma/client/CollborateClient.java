/*
 * Wraps the document-collaboration endpoints of the server. Each method starts from
 * createReqParam, adds its own named fields and posts them to one fixed path, then returns
 * getResult of the reply. Every call overwrites the inherited resultJSON field, so an instance
 * holds only the last raw reply. The calls cover list and template queries, detail, flow and
 * opinion lookups, choosing users, submitting or rolling back a task, and adding, removing and
 * listing reusable opinion texts. No method checks the response's success code or caches anything,
 * so that is left to the caller.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Declares no fields of its own. Besides its arguments, everything it uses comes from the base
 * class: createReqParam, getResult, pageSize and resultJSON.
 */
public class CollborateClient extends BaseClient {
	/**
	 * 获取公文列表
	 * 
	 * @return @
	 */
	public ResponseObject getList(String kind, String type, String searchkey, String pageNo) throws Exception {

		// kind, type and searchkey feed the template-type, document-type and title filters. The
		// page size comes from the inherited pageSize field rather than an argument, and pageNo is
		// passed through as text.
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("DOCUMENT_TEM_TYPE", kind));
		params.add(new BasicNameValuePair("DOC_TYPE", type));
		params.add(new BasicNameValuePair("DOC_TITLE", searchkey));
		params.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		params.add(new BasicNameValuePair("PAGE_NO", pageNo));

		resultJSON = HttpClient.post("/resources/collaborate/collaborate_list", params);
		return getResult(resultJSON);
	}

	/**
	 * 获取公文模板列表
	 * 
	 * @return @
	 */
	public ResponseObject getCollborateTemList() throws Exception {

		List<BasicNameValuePair> params = createReqParam();
		// Sends only the common parameters. getCollborateTemListNew does the same against a
		// different endpoint.
		resultJSON = HttpClient.post("/nma/mbe/collaborate_tems", params);
		return getResult(resultJSON);
	}

	/**
	 * 获取公文流转记录
	 * 
	 * @return @
	 */
	public ResponseObject getFlowList(String workFlowId, String documentState) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("WORKFLOW_ID", workFlowId));
		params.add(new BasicNameValuePair("DOCUMENT_STATE", documentState));

		resultJSON = HttpClient.post("/resources/collaborate/coll_flow_list", params);
		return getResult(resultJSON);
	}

	/**
	 * 获取公文审批意见
	 * 
	 * @return @
	 */
	public ResponseObject getOpinionList(String docId, String docType) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("DOC_ID", docId));
		params.add(new BasicNameValuePair("DOC_TYPE", docType));

		resultJSON = HttpClient.post("/resources/collaborate/coll_opinion_list", params);
		return getResult(resultJSON);

	}

	/**
	 * 获取回退相关信息
	 * 
	 * @return @
	 */
	public ResponseObject getBackUserList(String taskId, String workflowId) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("TASK_ID", taskId));
		params.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
		resultJSON = HttpClient.post("/resources/collaborate/coll_rollback_info", params);
		return getResult(resultJSON);
	}

	/**
	 * 提交回退意见
	 * 
	 * @param docId
	 * @param workflowId
	 * @param taskId
	 * @param activityCode
	 * @param userIds
	 * @param rollBackOption
	 * @return @
	 */
	public ResponseObject rollBack(String docId, String workflowId, String taskId, String activityCode, String userIds,
			String rollBackOption, String signOption) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		// This endpoint takes the workflow id under the key WORK_FLOW_ID, not the WORKFLOW_ID used
		// by the other calls here. Only the workflow, task, activity, user and message fields are
		// sent.
		params.add(new BasicNameValuePair("WORK_FLOW_ID", workflowId));
		params.add(new BasicNameValuePair("TASK_ID", taskId));
		params.add(new BasicNameValuePair("ACTIVITY_CODE", activityCode));
		// userIds is one string, so the caller must join several users into it before the call.
		params.add(new BasicNameValuePair("USER_IDS", userIds));
		params.add(new BasicNameValuePair("ROLL_BACK_MES", rollBackOption));
		resultJSON = HttpClient.post("/resources/collaborate/coll_roll_back", params);
		return getResult(resultJSON);
	}

	/**
	 * 公文办理时选择用户
	 * 
	 * @return @
	 */
	public ResponseObject getUserList(String docId, String taskId, String workflowId, boolean isBack) throws Exception {
		// isBack picks the endpoint. The back variant sends only TASK_ID and WORKFLOW_ID; the
		// forward variant also sends DOC_ID, so docId has no effect when isBack is true.
		String api = "";
		List<BasicNameValuePair> params = createReqParam();
		if (isBack) {
			api = "/resources/collaborate/coll_back_select_users";
			params.add(new BasicNameValuePair("TASK_ID", taskId));
			params.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
		}
        else {
			api = "/resources/collaborate/coll_select_users";
			params.add(new BasicNameValuePair("DOC_ID", docId));
			params.add(new BasicNameValuePair("TASK_ID", taskId));
			params.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
		}

		resultJSON = HttpClient.post(api, params);
		return getResult(resultJSON);
	}

	/**
	 * 补填节点提交
	 * 
	 * @param docId
	 * @param workflowId
	 * @param taskId
	 * @param isBeBack
	 * @param isEmptyParti
	 * @param dealMsg
	 * @param objectId
	 * @param level
	 * @return @
	 */

	public ResponseObject submitDirect(String docId, String workflowId, String taskId, String isBeBack,
			String isEmptyParti, String dealMsg, String json, String templateId, String woId, String temType,
			String formId, String docTitle, String objectId, String signImage, String level, String stepId) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("DOC_ID", docId));
		params.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
		params.add(new BasicNameValuePair("TASK_ID", taskId));
		params.add(new BasicNameValuePair("IS_BEBACK", isBeBack));
		params.add(new BasicNameValuePair("IS_EMPTY_PARTI", isEmptyParti));
		params.add(new BasicNameValuePair("MODIFS", dealMsg));
		// The form content travels as a single string under DOC_JSON. The signature image goes
		// under SIGN_IMAGE_STR and level under COLLABORATE_LEVEL.
		params.add(new BasicNameValuePair("DOC_JSON", json));
		params.add(new BasicNameValuePair("TEMPLATE_ID", templateId));
		params.add(new BasicNameValuePair("WO_ID", woId));
		params.add(new BasicNameValuePair("TEM_TYPE", temType));
		params.add(new BasicNameValuePair("FORM_ID", formId));
		params.add(new BasicNameValuePair("DOC_TITLE", docTitle));
		params.add(new BasicNameValuePair("STEP_ID", stepId));
		params.add(new BasicNameValuePair("SIGN_IMAGE_STR", signImage));
		params.add(new BasicNameValuePair("COLLABORATE_LEVEL", level));

		resultJSON = HttpClient.post("/resources/collaborate/coll_transaction", params);
		return getResult(resultJSON);
	}

	/**
	 * 非补填情况下的公文提交
	 * 
	 * @param docId
	 * @param workflowId
	 * @param taskId
	 * @param isBeBack
	 * @param isEmptyParti
	 * @param dealMsg
	 * @param level
	 * @return @
	 */
	public ResponseObject submitSelect(String docId, String workflowId, String taskId, String isBeBack,
			String isEmptyParti, String dealMsg, String docActivity, String json, String templateId, String woId,
			String temType, String formId, String docTitle, String objectId, String signImage, String level, String stepId)
			throws Exception {
		// Differs from submitDirect by the extra DOC_ACTIVITY field and by posting to the
		// select-submit endpoint. The other fields use the same keys.
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("DOC_ID", docId));
		params.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
		params.add(new BasicNameValuePair("TASK_ID", taskId));
		params.add(new BasicNameValuePair("IS_BEBACK", isBeBack));
		params.add(new BasicNameValuePair("IS_EMPTY_PARTI", isEmptyParti));
		params.add(new BasicNameValuePair("MODIFS", dealMsg));
		params.add(new BasicNameValuePair("DOC_ACTIVITY", docActivity));
		params.add(new BasicNameValuePair("DOC_JSON", json));
		params.add(new BasicNameValuePair("TEMPLATE_ID", templateId));
		params.add(new BasicNameValuePair("WO_ID", woId));
		params.add(new BasicNameValuePair("TEM_TYPE", temType));
		params.add(new BasicNameValuePair("FORM_ID", formId));
		params.add(new BasicNameValuePair("STEP_ID", stepId));
		params.add(new BasicNameValuePair("DOC_TITLE", docTitle));
		params.add(new BasicNameValuePair("SIGN_IMAGE_STR", signImage));
		params.add(new BasicNameValuePair("COLLABORATE_LEVEL", level));

		resultJSON = HttpClient.post("/resources/collaborate/coll_select_sbumit", params);
		return getResult(resultJSON);
	}

	/**
	 * 获取公文内容
	 * 
	 * @param taskId
	 * @param docId
	 * @return @
	 */
	public ResponseObject getDetail(String taskId, String docId, String docType) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("TASK_ID", taskId));
		params.add(new BasicNameValuePair("DOC_ID", docId));
		params.add(new BasicNameValuePair("DOC_TYPE", docType));
		// Sends the same three fields as getView but to the coll_detail endpoint.
		resultJSON = HttpClient.post("/resources/collaborate/coll_detail", params);
		return getResult(resultJSON);
	}

	/**
	 * 获取协同办公详情
	 * 
	 * @return @
	 */
	public ResponseObject getView(String taskId, String docId, String docType) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("TASK_ID", taskId));
		params.add(new BasicNameValuePair("DOC_ID", docId));
		params.add(new BasicNameValuePair("DOC_TYPE", docType));

		resultJSON = HttpClient.post("/resources/collaborate/coll_y_detail", params);
		return getResult(resultJSON);
	}

	/**
	 * 公文新增
	 * 
	 * @param docType
	 * @return @
	 */
	public ResponseObject newAdd(String docType) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		// docType is sent under TEM_TYPE, while getList sends its template filter under
		// DOCUMENT_TEM_TYPE.
		params.add(new BasicNameValuePair("TEM_TYPE", docType));
		resultJSON = HttpClient.post("/resources/collaborate/coll_add", params);
		return getResult(resultJSON);
	}

	/**
	 * 获取公文模板列表
	 * 
	 * @return @
	 */

	public ResponseObject getCollborateTemListNew() throws Exception {

		List<BasicNameValuePair> params = createReqParam();
		// Takes no arguments, so the reply depends only on the common request parameters.
		resultJSON = HttpClient.post("/resources/collaborate/coll_temtypeList", params);
		return getResult(resultJSON);

	}

	/**
	 * 获取拟稿图片地址
	 * 
	 * @param docId
	 * @param taskId
	 * @param noteName
	 * @return @
	 */
	public ResponseObject getPreSign(String docId, String taskId, String noteName) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("DOC_ID", docId));
		params.add(new BasicNameValuePair("TASK_ID", taskId));
		// noteName is sent as MODIF_NAME alongside the document and task ids.
		params.add(new BasicNameValuePair("MODIF_NAME", noteName));
		resultJSON = HttpClient.post("/resources/collaborate/collaborate_handle", params);
		return getResult(resultJSON);

	}

	/**
	 * 公文办理共用意见添加
	 * 
	 * @param content
	 * @return @
	 */
	public ResponseObject saveOption(String content) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		params.add(new BasicNameValuePair("CONTENT", content));
		resultJSON = HttpClient.post("/resources/collaborate/coll_common_ideal_add", params);
		return getResult(resultJSON);
	}

	/**
	 * 公文办理共用意见删除
	 * 
	 * @param optionId
	 * @return @
	 */
	public ResponseObject removeOption(String optionId) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		// The id of the opinion to remove is sent under the key IDEALID.
		params.add(new BasicNameValuePair("IDEALID", optionId));
		resultJSON = HttpClient.post("/resources/collaborate/coll_common_ideal_delete", params);
		return getResult(resultJSON);
	}

	/**
	 * 公文办理共用意见查询
	 * 
	 * @param userId
	 * @return @
	 */
	public ResponseObject getOption(String userId) throws Exception {
		List<BasicNameValuePair> params = createReqParam();
		// userId goes out as USERID, and the common parameters from createReqParam are sent with
		// it.
		params.add(new BasicNameValuePair("USERID", userId));
		resultJSON = HttpClient.post("/resources/collaborate/coll_common_ideal_list", params);
		return getResult(resultJSON);
	}

}
