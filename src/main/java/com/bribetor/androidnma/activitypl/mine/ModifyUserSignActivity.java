/*
 * Collects a feedback title and body, checks them when the submit button is pressed, and sends
 * them through MineClient.newFeedback on a background FeedbackAsync task. onCreate must run first,
 * because it binds both EditTexts and the button and attaches the click listener. Each click
 * stores the trimmed inputs in mAdTitle and mAdContent, then checks, in order, for an empty title,
 * an empty body, '<' or '>' in the title, and then '<' or '>' in the body. The first check that
 * fails focuses that field and shows an alert. Only when every check passes is the task started,
 * and it reports the result by toast and closes the screen on success.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MineClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import im.yixin.sdk.util.StringUtil;

/**
 * 意见反馈
 *
 */
public class ModifyUserSignActivity extends BaseActivity {

    private EditText mAdContentET;// 反馈内容
    private EditText mAdTitleET;// 反馈标题
    private Button mSubmitBtn;// 发表按钮
    private String mAdContent;// 反馈内容
    private String mAdTitle;// 反馈标题

    /**
     * One client instance serves every submission made from this screen.
     */
    private MineClient mineClient = new MineClient();

    private View.OnClickListener btnOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The task submits these trimmed values, so input made only of whitespace counts as
            // empty and is rejected below.
            mAdContent = mAdContentET.getText().toString().trim(); // 反馈内容
            mAdTitle = mAdTitleET.getText().toString().trim();
            if (mAdTitle.equals("")) {
                mAdTitleET.requestFocus();
                showCrouton(
                        createCrouton(activity, "请您输入反馈标题!", Style.ALERT,
                                R.id.mine_feedback_title_fl), 1000);
            } else if (mAdContent.equals("")) {
                mAdContentET.requestFocus();
                showCrouton(
                        createCrouton(activity, "请您输入信息后提交!", Style.ALERT,
                                R.id.mine_feedback_content_fl), 1000);
            } else if (mAdTitleET.getText().toString().indexOf("<") >= 0) {
                // The '<' and '>' checks use the untrimmed field text so the index matches the
                // position inside the EditText.
                mAdTitleET.requestFocus();
                showCrouton(
                        createCrouton(activity, "请不要输入非法字符!", Style.ALERT,
                                R.id.mine_feedback_title_fl), 1000);
                // Selects exactly the first '<'. For example, with the title " a<b" the index is
                // 2, so characters 2 to 3 are highlighted.
                mAdTitleET.setSelection(mAdTitleET.getText().toString()
                        .indexOf("<"), mAdTitleET.getText().toString()
                        .indexOf("<") + 1);
            } else if (mAdTitleET.getText().toString().indexOf(">") >= 0) {
                mAdTitleET.requestFocus();
                showCrouton(
                        createCrouton(activity, "请不要输入非法字符!", Style.ALERT,
                                R.id.mine_feedback_title_fl), 1000);
                mAdTitleET.setSelection(mAdTitleET.getText().toString()
                        .indexOf(">"), mAdTitleET.getText().toString()
                        .indexOf(">") + 1);
            } else if (mAdContentET.getText().toString().indexOf("<") >= 0) {
                mAdContentET.requestFocus();
                showCrouton(
                        createCrouton(activity, "请不要输入非法字符!", Style.ALERT,
                                R.id.mine_feedback_content_fl), 1000);
                mAdContentET.setSelection(mAdContentET.getText().toString()
                        .indexOf("<"), mAdContentET.getText().toString()
                        .indexOf("<") + 1);
            } else if (mAdContentET.getText().toString().indexOf(">") >= 0) {
                mAdContentET.requestFocus();
                showCrouton(
                        createCrouton(activity, "请不要输入非法字符!", Style.ALERT,
                                R.id.mine_feedback_content_fl), 1000);
                mAdContentET.setSelection(mAdContentET.getText().toString()
                        .indexOf(">"), mAdContentET.getText().toString()
                        .indexOf(">") + 1);
            } else {
                // The string argument is not read; doInBackground uses mAdTitle and mAdContent,
                // which were set at the start of this click.
                new FeedbackAsync()
                        .execute("");// 提交参数
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws when the
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉系统自带标题栏
        setContentView(R.layout.mine_feedback);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // activity is the context that the listener and the task callbacks use for croutons and
        // toasts.
        activity = ModifyUserSignActivity.this;
        initCommonTopBar("新建反馈");
        // This screen has no use for the top bar's option button, so it is removed from the
        // layout.
        commonTopOptBtn.setVisibility(View.GONE);

        mAdContentET = (EditText) findViewById(R.id.mine_feedback_content_et);// 反馈内容
        mSubmitBtn = (Button) findViewById(R.id.mine_feedback_submit_btn);// 发表按钮
        mAdTitleET = (EditText) findViewById(R.id.mine_feedback_title_et);// 反馈标题
        mSubmitBtn.setOnClickListener(btnOnClickListener); // 发表按钮
    }

    /* ----------------------异步提交意见反馈 ---------------------- */
    private class FeedbackAsync extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; the finally block in onPostExecute
            // dismisses the dialog.
            progressDialog = CustomProgressDialog.show(
                    ModifyUserSignActivity.this, "", "正在提交意见反馈，请稍候...", true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // msg is cleared on each run so text from an earlier attempt is not shown.
                msg = "";
                resInfo = mineClient
                        .newFeedback(mAdTitle, mAdContent);
                // Only a non-null response with success code 0 counts as success; any other code,
                // a null response or an exception returns false.
                if (resInfo != null && resInfo.getSuccess() == 0) { // 提交成功
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean returnCode) {
            try {
                if (returnCode) {
                    showToast(activity, "意见反馈成功!", Constants.TOAST_TYPE.INFO, Toast.LENGTH_LONG);
                    // Closes the screen once the success toast is queued.
                    finish();
                } else {
                    // The failure text uses the server message if it is non-blank, otherwise msg,
                    // otherwise the default. Because msg was cleared, a null response shows
                    // "意见反馈失败!".
                    if (resInfo != null
                            && StringUtil.isNotBlank(resInfo.getMsg())) {// 判断返回结果不为空时，给msg赋值
                        msg = resInfo.getMsg();
                    } else if (StringHelper.isBlank(msg)) {
                        msg = "意见反馈失败!";
                    }
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "意见反馈失败!", Constants.TOAST_TYPE.INFO, Toast.LENGTH_LONG);
            } finally {
                // Runs even if showing a toast throws, so the progress dialog never stays open.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }


}
