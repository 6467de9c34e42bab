/*
 * Wraps the server's official-document workflow endpoints under /resources/doc. Each method starts
 * from the base parameter list from createReqParam, adds its own named form fields, posts them
 * with HttpClient.post, stores the raw reply in the inherited resultJSON field and returns
 * getResult's parse of that reply. Beyond resultJSON, which every call overwrites, the methods
 * share no state, and no method here calls another or checks that one ran first. Every argument is
 * a String passed through unchanged except getUserList's isBack flag, which picks both the
 * endpoint and the fields sent.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 公文服务调用客户端
 *
 */
public class DocClient extends BaseClient {

    /**
     * 公文查询
     *
     * @param kind
     * @return
     * @throws Exception
     */
    public ResponseObject getList(String kind, String type, String searchkey,
                                  String pageNo) throws Exception {
        // PAGE_SIZE comes from the inherited pageSize field, so every page this client asks for
        // has the same size and only PAGE_NO changes; moving from the first page to the second
        // means passing "2" where "1" was passed before.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // 发文标识；收文草稿END；待办AGENCY；已办DONE；办结FINISH
        pairs.add(new BasicNameValuePair("DOC_KIND", kind));
        // 交换类型3：待办公文;4：已办公文;5：办结公文;6：草稿公文
        pairs.add(new BasicNameValuePair("DOC_TYPE", type));
        // 查询关键字
        pairs.add(new BasicNameValuePair("SEARCH_TEXT", searchkey));
        pairs.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
        pairs.add(new BasicNameValuePair("PAGE_NO", pageNo));
        // The reply replaces whatever an earlier call on this instance left in resultJSON, and
        // getResult parses only this new string.
        resultJSON = HttpClient.post("/resources/doc/doc_list", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 公文查询详情
     *
     * @param taskId
     * @param docId
     * @param docKind
     * @param docType 3 待办公文 4 已办公文 5 办结公文
     * @return
     * @throws Exception
     */
    public ResponseObject getDetail(String taskId, String docId, String docKind, String docType) throws Exception {
        // A single document is identified by TASK_ID together with DOC_ID, and kind and type
        // travel under the same DOC_KIND and DOC_TYPE keys that getList uses.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // TASK_ID
        pairs.add(new BasicNameValuePair("TASK_ID", taskId));
        // DOC_ID
        pairs.add(new BasicNameValuePair("DOC_ID", docId));
        // DOC_KIND
        pairs.add(new BasicNameValuePair("DOC_KIND", docKind));

        pairs.add(new BasicNameValuePair("DOC_TYPE", docType));

        resultJSON = HttpClient.post("/resources/doc/doc_detail", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 增加公文常用的意见
     *
     * @param content
     * @return
     * @throws Exception
     */
    public ResponseObject saveOption(String content) throws Exception {
        // Only CONTENT is added to the base parameters; unlike getOption, no user id is named
        // here.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // 内容
        pairs.add(new BasicNameValuePair("CONTENT", content));

        resultJSON = HttpClient.post("/resources/doc/doc_common_ideal_add", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 获取节点流程图
     *
     * @param docId
     * @param docKind
     * @param docType
     * @return
     * @throws Exception
     */
    public ResponseObject getFlowList(String docId, String docKind, String docType) throws Exception {
        // getFlowList and getOpinionList send the same three fields with the same keys and differ
        // only in the path, flow_list versus opinion_list.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // DOC_ID
        pairs.add(new BasicNameValuePair("DOC_ID", docId));
        // DOC_KIND
        pairs.add(new BasicNameValuePair("DOC_KIND", docKind));
        // DOC_TYPE
        pairs.add(new BasicNameValuePair("DOC_TYPE", docType));

        resultJSON = HttpClient.post("/resources/doc/flow_list", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 获取往来意见
     *
     * @param docId
     * @param docKind
     * @param docType
     * @return
     * @throws Exception
     */
    public ResponseObject getOpinionList(String docId, String docKind, String docType) throws Exception {
        List<BasicNameValuePair> pairs = this.createReqParam();
        // DOC_ID
        pairs.add(new BasicNameValuePair("DOC_ID", docId));
        // DOC_KIND
        pairs.add(new BasicNameValuePair("DOC_KIND", docKind));
        // DOC_TYPE
        pairs.add(new BasicNameValuePair("DOC_TYPE", docType));

        resultJSON = HttpClient.post("/resources/doc/opinion_list", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 获取回退用户列表
     *
     * @param taskId
     * @param workflowId
     * @return
     * @throws Exception
     */
    public ResponseObject getBackUserList(String taskId, String workflowId) throws Exception {
        // The workflow id goes out under WORKFLOW_ID here, while rollBack sends its workflow id
        // under WORK_FLOW_ID, so the key spelling differs between these two requests and an edit
        // to one must not copy the other's key.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // TASK_ID
        pairs.add(new BasicNameValuePair("TASK_ID", taskId));
        // WORKFLOW_ID
        pairs.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));

        resultJSON = HttpClient.post("/resources/doc/doc_rollback_info", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 回退公文(退回上一步)
     *
     * @param docId
     * @param docKind
     * @param workflowId
     * @param taskId
     * @param activityCode
     * @param userIds
     * @param rollBackOption
     * @param signOption
     * @return
     * @throws Exception
     */
    public ResponseObject rollBack(String docId, String docKind, String workflowId, String taskId,
                                   String activityCode, String userIds, String rollBackOption, String signOption) throws Exception {
        // Eight String fields follow the base parameters, and because every argument is a String,
        // two swapped arguments still compile and send values under the wrong keys; rollBackOption
        // goes out as ROLL_BACK_MES and signOption as DEAL_MESSAGE.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // DOC_ID
        pairs.add(new BasicNameValuePair("DOC_ID", docId));
        // DOC_KIND
        pairs.add(new BasicNameValuePair("DOC_KIND", docKind));
        // WORK_FLOW_ID
        pairs.add(new BasicNameValuePair("WORK_FLOW_ID", workflowId));
        // TASK_ID
        pairs.add(new BasicNameValuePair("TASK_ID", taskId));
        // ACTIVITY_CODE
        pairs.add(new BasicNameValuePair("ACTIVITY_CODE", activityCode));
        // USER_IDS
        pairs.add(new BasicNameValuePair("USER_IDS", userIds));
        // ROLL_BACK_MES
        pairs.add(new BasicNameValuePair("ROLL_BACK_MES", rollBackOption));
        // DEAL_MESSAGE
        pairs.add(new BasicNameValuePair("DEAL_MESSAGE", signOption));

        resultJSON = HttpClient.post("/resources/doc/doc_rollback", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 获取下一路由地址
     *
     * @param docId
     * @param taskId
     * @param workflowId
     * @param isBack
     * @return
     * @throws Exception
     */
    public ResponseObject getUserList(String docId, String taskId, String workflowId, boolean isBack) throws Exception {
        // With isBack true only TASK_ID and WORKFLOW_ID are sent to doc_back_select_users and
        // docId is ignored; with false DOC_ID is added first and the path is doc_selectUser.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // The empty start value is never posted, since both branches below assign a path.
        String url = "";
        if (isBack) {
            // TASK_ID
            pairs.add(new BasicNameValuePair("TASK_ID", taskId));
            // WORKFLOW_ID
            pairs.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
            url = "/resources/doc/doc_back_select_users";
        } else {
            // DOC_ID
            pairs.add(new BasicNameValuePair("DOC_ID", docId));
            // TASK_ID
            pairs.add(new BasicNameValuePair("TASK_ID", taskId));
            // WORKFLOW_ID
            pairs.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
            url = "/resources/doc/doc_selectUser";
        }

        resultJSON = HttpClient.post(url, pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 路由公文
     *
     * @param docId
     * @param docKind
     * @param workflowId
     * @param taskId
     * @param isBeBack
     * @param isEmptyParti
     * @param dealMsg
     * @param signImage
     * @return
     * @throws Exception
     */
    public ResponseObject submitDirect(String docId, String docKind, String workflowId, String taskId,
                                       String isBeBack, String isEmptyParti, String dealMsg, String signImage) throws Exception {
        // isBeBack and isEmptyParti are strings, not booleans, and are sent as given under
        // IS_BEBACK and IS_EMPTY_PARTI; dealMsg goes out as MODIFS and signImage as
        // SIGN_IMAGE_STR.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // DOC_ID
        pairs.add(new BasicNameValuePair("DOC_ID", docId));
        // DOC_KIND
        pairs.add(new BasicNameValuePair("DOC_KIND", docKind));
        // WORKFLOW_ID
        pairs.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
        // TASK_ID
        pairs.add(new BasicNameValuePair("TASK_ID", taskId));
        // IS_BeBack
        pairs.add(new BasicNameValuePair("IS_BEBACK", isBeBack));
        // IS_EMPTY_PARTI
        pairs.add(new BasicNameValuePair("IS_EMPTY_PARTI", isEmptyParti));
        // MODIFS
        pairs.add(new BasicNameValuePair("MODIFS", dealMsg));
        // SIGN_IMAGE_STR
        pairs.add(new BasicNameValuePair("SIGN_IMAGE_STR", signImage));

        resultJSON = HttpClient.post("/resources/doc/doc_submit", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * Sends the same eight fields as submitDirect plus DOC_ACTIVITY just before SIGN_IMAGE_STR,
     * and posts to doc_selectSubmit instead of doc_submit; docActivity sits second to last among
     * the parameters, so turning a submitDirect call into this one means inserting it before the
     * signature image string.
     */
    public ResponseObject submitSelect(String docId, String docKind, String workflowId, String taskId,
                                       String isBeBack, String isEmptyParti, String dealMsg, String docActivity, String SignImage) throws Exception {
        List<BasicNameValuePair> pairs = this.createReqParam();
        // DOC_ID
        pairs.add(new BasicNameValuePair("DOC_ID", docId));
        // DOC_KIND
        pairs.add(new BasicNameValuePair("DOC_KIND", docKind));
        // WORKFLOW_ID
        pairs.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
        // TASK_ID
        pairs.add(new BasicNameValuePair("TASK_ID", taskId));
        // IS_BEBACK
        pairs.add(new BasicNameValuePair("IS_BEBACK", isBeBack));
        // IS_EMPTY_PARTI
        pairs.add(new BasicNameValuePair("IS_EMPTY_PARTI", isEmptyParti));
        // MODIFS
        pairs.add(new BasicNameValuePair("MODIFS", dealMsg));
        // DOC_ACTIVITY
        pairs.add(new BasicNameValuePair("DOC_ACTIVITY", docActivity));
        // SIGN_IMAGE_STR
        pairs.add(new BasicNameValuePair("SIGN_IMAGE_STR", SignImage));

        resultJSON = HttpClient.post("/resources/doc/doc_selectSubmit", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 获取预处理公文详情
     *
     * @param docId
     * @param taskId
     * @param noteName
     * @param dockind
     * @param docType  3 收到阅件 4 已阅件 5 待阅件
     * @return
     * @throws Exception
     */
    public ResponseObject getPreSign(String docId, String taskId, String noteName, String dockind, String docType) throws Exception {
        // noteName goes out under MODIF_NAME, and all five values are sent to doc_handle as given.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // DOC_ID
        pairs.add(new BasicNameValuePair("DOC_ID", docId));
        // TASK_ID
        pairs.add(new BasicNameValuePair("TASK_ID", taskId));
        // MODIF_NAME
        pairs.add(new BasicNameValuePair("MODIF_NAME", noteName));
        // DOC_KIND
        pairs.add(new BasicNameValuePair("DOC_KIND", dockind));
        // DOC_TYPE
        pairs.add(new BasicNameValuePair("DOC_TYPE", docType));

        resultJSON = HttpClient.post("/resources/doc/doc_handle", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 获取常用意见
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public ResponseObject getOption(String userId) throws Exception {
        // The user is named explicitly through USERID, and the path suffix doc_common_ideal_list
        // differs from saveOption's doc_common_ideal_add.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // userId
        pairs.add(new BasicNameValuePair("USERID", userId));

        resultJSON = HttpClient.post("/resources/doc/doc_common_ideal_list", pairs);
        return this.getResult(resultJSON);
    }
}
