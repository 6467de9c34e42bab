/*
 * Calls the mail endpoints under /resources/mail to list a mailbox, read, delete, and save or send
 * mail; each builds the base parameter list, adds MAIL_* and related fields, posts them, stores
 * the reply in the inherited resultJSON and returns getResult's parse. The class also holds static
 * maps of the chosen main and copy recipients, units and persons, plus a static attachment list,
 * so that state belongs to the class and is shared by every instance. String constants give the
 * mailbox codes AN, BN and CN and the create codes 301 to 303, and int constants give operation
 * codes read under the key "opt".
 */
package com.bribetor.androidnma.client;

import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MailClient extends BaseClient {
    // MailType
    public static final String MAIL_TYPE_RECEIVER = "AN";
    public static final String MAIL_TYPE_SEND = "BN";
    public static final String MAIL_TYPE_DRAFT = "CN";
    // OperType
    public static final String MAIL_CREATE_NEW = "301";
    public static final String MAIL_CREATE_DRAFT = "302";
    public static final String MAIL_CREATE_SEND_DRAFT = "303";
    /**
     * The seven operation codes take the values 1 to 7 with no two alike, so a test for one code
     * can never match another.
     */
    public static final int MAIL_OPT_REPLY = 3;
    public static final int MAIL_OPT_REPLY_CONTENT = 5;
    public static final int MAIL_OPT_REPLY_CONTENT_ALL = 7;
    public static final int MAIL_OPT_REPLY_ALL = 6;
    public static final int MAIL_OPT_RESEND = 2;
    public static final int MAIL_OPT_SENDBOX = 4;
    public static final int MAIL_OPT＿ADD = 1;
    public static final String MAIL_OPT = "opt";
    /**
     * 主送单位选择
     */
    public static Map<String, LinkedHashMap<String, Contact>> mainSendUnitSel;
    /**
     * 主送人员选择
     */
    public static Map<String, LinkedHashMap<String, Contact>> mainSendPerSel;
    /**
     * 抄送人员选择
     */
    public static Map<String, LinkedHashMap<String, Contact>> copySendPerSel;
    /**
     * 抄送单位选择
     */
    public static Map<String, LinkedHashMap<String, Contact>> copySendUnitSel;
    /**
     * Like the recipient maps above, fileList is static and stays null until some code assigns it,
     * so reading it earlier yields null.
     */
    public static List<FileInfo> fileList;

    /**
     * 获取邮件列表 收件箱AN 发件箱BN 草稿箱CN 搜索ALL
     *
     * @return
     * @throws Exception
     */
    public ResponseObject getMailList(String mailType, String pageNum, String mailTitle) throws Exception {
        // MAIL_TYPE picks the mailbox, PAGE_SIZE is the inherited pageSize, PAGE_NO is the
        // caller's pageNum and MAIL_TITLE filters by title.
        List<BasicNameValuePair> pairs = this.createReqParam();
        pairs.add(new BasicNameValuePair("MAIL_TYPE", mailType));
        pairs.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
        pairs.add(new BasicNameValuePair("PAGE_NO", pageNum));
        pairs.add(new BasicNameValuePair("MAIL_TITLE", mailTitle));
        resultJSON = HttpClient.post("/resources/mail/list", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 获取邮件内容 接收邮件
     *
     * @return
     * @throws Exception
     */
    public ResponseObject readMail(String mailId) throws Exception {
        // Posts to the same /resources/mail/detail path as getMailView, but without MAIL_TYPE;
        // that field is the only difference between the two requests.
        List<BasicNameValuePair> pairs = this.createReqParam();
        pairs.add(new BasicNameValuePair("MAIL_ID", mailId));
        resultJSON = HttpClient.post("/resources/mail/detail", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 获取邮件内容 草稿箱邮件 发件箱邮件
     *
     * @return
     * @throws Exception
     */
    public ResponseObject getMailView(String mailId, String mailType) throws Exception {
        List<BasicNameValuePair> pairs = this.createReqParam();
        pairs.add(new BasicNameValuePair("MAIL_ID", mailId));
        pairs.add(new BasicNameValuePair("MAIL_TYPE", mailType));
        resultJSON = HttpClient.post("/resources/mail/detail", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 删除邮件
     *
     * @return
     * @throws Exception
     */
    public ResponseObject deleteMail(String mailId) throws Exception {
        // One mailId string is sent under the plural key MAIL_IDS exactly as given; nothing here
        // splits or joins ids.
        List<BasicNameValuePair> pairs = this.createReqParam();
        pairs.add(new BasicNameValuePair("MAIL_IDS", mailId));
        resultJSON = HttpClient.post("/resources/mail/delete", pairs);
        return this.getResult(resultJSON);
    }

    /**
     * 发送新邮件和保存草稿 草稿再编辑 1 对已存草稿箱中的邮件再赛选或保存，再回复 2
     *
     * @return
     * @throws Exception
     */
    public ResponseObject saveMail(String mailId, String objId, String mainSendIds, String copySendIds,
                                   String step, String title, String content, String isSave, String state, String isReceipt,
                                   String strFilesId, String isSmsSend, String message) throws Exception {
        // Thirteen String parameters map one-to-one onto form fields, but not in declaration
        // order: objId, the second parameter, goes out near the end as OBJECT_ID, and message, the
        // last, as IS_PUSH_MESSAGE, so a swapped argument still compiles and fills the wrong
        // field.
        List<BasicNameValuePair> pairs = this.createReqParam();
        // MAIL_ID-草稿ID
        pairs.add(new BasicNameValuePair("MAIL_ID", mailId));
        // The recipient id strings go out as ADDRESSEE and COPY_PERSON exactly as the caller built
        // them.
        pairs.add(new BasicNameValuePair("ADDRESSEE", mainSendIds));
        pairs.add(new BasicNameValuePair("COPY_PERSON", copySendIds));
        // MAIL_STEP-草稿编辑步骤 ，是否为草稿再编辑：0-草稿编辑，1-草稿再编辑
        pairs.add(new BasicNameValuePair("MAIL_STEP", step));
        pairs.add(new BasicNameValuePair("MAIL_TITLE", title));
        pairs.add(new BasicNameValuePair("MAIL_CONTENT", content));
        // MAIL_IS_SAVE 保存草稿
        pairs.add(new BasicNameValuePair("MAIL_IS_SAVE", isSave));
        // MAIL_STATE- 新邮件：0-新邮件，1-回复邮件
        pairs.add(new BasicNameValuePair("MAIL_STATE", state));
        // IS_RECEIPT
        pairs.add(new BasicNameValuePair("IS_RECEIPT", isReceipt));
        // OBJECT_ID
        pairs.add(new BasicNameValuePair("OBJECT_ID", objId));
        // FILES_ID
        pairs.add(new BasicNameValuePair("FILES_ID", strFilesId));
        // IS_SMS_SEND
        pairs.add(new BasicNameValuePair("IS_SMS_SEND", isSmsSend));
        // IS_PUSH_MESSAGE
        pairs.add(new BasicNameValuePair("IS_PUSH_MESSAGE", message));
        // The path never varies, so which case applies, sending, saving or re-editing a draft, is
        // carried only in fields such as MAIL_IS_SAVE, MAIL_STEP and MAIL_STATE.
        resultJSON = HttpClient.post("/resources/mail/add", pairs);
        return this.getResult(resultJSON);
    }

}
