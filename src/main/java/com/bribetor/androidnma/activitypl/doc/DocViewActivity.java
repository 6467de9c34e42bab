/*
 * Shows the detail screen of an official document. Task id, document id, kind and type come from
 * the launching Intent, and the screen closes at once if any of them is blank. DocDetailTask then
 * calls DocClient.getDetail off the UI thread and stores the detail map, field list, file list and
 * handwriting value in activity fields. onPostExecute reads those fields through updateUI, which
 * renders the fields via initDocField, shows the attachments and wires the toolbar toggle. Clicks
 * go through forClick and the option layout to screens that receive the document id, kind and
 * type.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公文-详情
 */
public class DocViewActivity extends BaseActivity {

    /**
     * Read straight from the Intent and only shown in the header text views.
     */
    private String             mUsername,mTime;
    private LinearLayout       mRightLinearLayout, mTopbarLinearLayout;
    private TextView           tvusername;
    private DocClient          mClient;
    /**
     * mHandWriteWeb is filled from the response's "VIEW_HAND_WEB" entry and forwarded unchanged to
     * the option and idea screens.
     */
    private String             mDocId, mTaskId, mHandWriteWeb;
    /**
     * mHasContent is set in updateUI and gates viewContent; mBIfFromHome defaults to false when
     * the extra is absent.
     */
    private boolean            mHasContent, mBIfFromHome;
    private String             mDocKind; //公文分类：收文、发文
    private String             mDocType; // 公文类型：待办、办结
    private String             mDocTitle;
    /**
     * The "DOC_DETAIL" map from the response; updateUI and viewContent read its IS_CONTENT,
     * CONTENT_TYPE, CONTENT_ID and CONTENT_URL keys.
     */
    private Map                mDocDetail; // 公文详情
    private List<Map<String, String>> mDoc_modify;

    /**
     * Starts empty but is replaced by the response's "DOC_FIELD" list; entries are read by
     * DOC_FIELD_NAME, DOC_FIELD_VALUE and DOC_FIELD_RIGHT.
     */
    private List<Map<String, String>> mFieldList = new ArrayList<Map<String, String>>();
    /**
     * Appended to, not replaced, by doInBackground, with one FileInfo per "DOC_FILE" entry.
     */
    private List<FileInfo>     mFileList         = new ArrayList<FileInfo>();
    private LinearLayout       mFieldsLayout;
    private LinearLayout       mFilesLayout, mIdeaDispLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.app_doc_hand_sign_doc_detail);
        // Assigned before the parameter check below, whose toast receives it.
        activity = this;
        // Runs after setContentView because it looks up btn_option in the inflated layout.
        initPopMenuBtn();
        // 获取传递参数
        mTaskId = getIntent().getStringExtra("taskId");
        mDocId = getIntent().getStringExtra("docId");
        mDocTitle = getIntent().getStringExtra("docTitle");
        mDocKind = getIntent().getStringExtra("docKind"); // 收文、发文
        mDocType = getIntent().getStringExtra("docType"); // 待办、办结
        mBIfFromHome = getIntent().getBooleanExtra("bIfFromHome", false);
        mUsername = getIntent().getStringExtra("username");
        mTime = getIntent().getStringExtra("time");

        // All four values are needed by getDetail; the return after finish() keeps initLayout and
        // the task from running.
        if (StringHelper.isBlank(mTaskId) || StringHelper.isBlank(mDocId)
            || StringHelper.isBlank(mDocKind) || StringHelper.isBlank(mDocType)) {
            showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
            finish();
            return;
        }
        // 数据采集对象
        mClient = new DocClient();

        // 初始化界面布局
        initLayout();
        // 获取公文详情
        new DocDetailTask().execute("");
    }

    /**
     * 
     * 描述：初始化界面布局
     */
    private void initLayout() {
        // TopBar标题文字信息
        TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
        // Any kind other than DOC_KIND_IN gets the outgoing-document title; mDocKind is non-blank
        // here thanks to the check in onCreate.
        tvtitlename.setText(mDocKind.equals(Constants.DOC_KIND_IN) ? "收文查看" : "发文查看");
        TextView tvtitle = (TextView) findViewById(R.id.tvtitle);
        tvtitle.setText(mDocTitle);
        tvusername = (TextView) findViewById(R.id.tvusername);
        tvusername.setText(mUsername);
        TextView tvtime = (TextView) findViewById(R.id.tvtime);
        tvtime.setText(mTime);
        Button ivback = (Button) findViewById(R.id.ivback);
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        mFieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
        mFilesLayout = (LinearLayout) findViewById(R.id.layout_file_list);
        mIdeaDispLayout = (LinearLayout) findViewById(R.id.btn_option);
    }

    /**
     * 
     * 描述：根据公文详情更新界面
     */
    private void updateUI() {
        // Reached only after a successful response, so an empty map means the server sent no
        // detail and the screen closes.
        if (mDocDetail.isEmpty()) {
            showToast(activity, "获取公文内容出错！", Constants.TOAST_TYPE.INFO, 0);
            finish();
        } else {
            // 公文字段Set
            initDocField();
            // 附件内容显示
            if (mFileList != null && mFileList.size() > 0) {
                // The visibility decision uses mFileRowViewVisible, which initDocField has just
                // set from the ATTACHMENT field, so initDocField must run first. For example, an
                // ATTACHMENT field whose right is "HIDDEN" yields "GONE" and hides the list even
                // when files exist.
                setFileRowView(mFilesLayout, this, mFileList, 1);
                if (mFileRowViewVisible.equals("GONE")) {
                    mFilesLayout.setVisibility(View.GONE);
                } else {
                    mFilesLayout.setVisibility(View.VISIBLE);
                }
            }
            // 底部工具栏
            mHasContent = mDocDetail.get("IS_CONTENT").equals("1") ? true : false;

            // These action buttons are hidden, which leaves this screen read-only.
            findViewById(R.id.btn_rollback).setVisibility(View.GONE);
            findViewById(R.id.btn_sign).setVisibility(View.GONE);
            findViewById(R.id.btn_ok).setVisibility(View.GONE);

            mRightLinearLayout = (LinearLayout) findViewById(R.id.app_doc_right_popupwindow_ll);
            mTopbarLinearLayout = (LinearLayout) findViewById(R.id.layout_toolbar);
            // showaction slides the toolbar up from one own-height below into place; hideaction
            // slides it from place down one own-height. Each takes 400 ms.
            showaction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            showaction.setDuration(400);
            hideaction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1f);
            hideaction.setDuration(400);
            // Starts true because the toolbar begins visible, so the first tap hides it.
            menushowed = true;
            mRightLinearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each tap flips the flag, swaps the bar background and sets visibility right
                    // after starting the matching animation.
                    if (menushowed) {
                        menushowed = false;
                        mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_selected);
                        mTopbarLinearLayout.startAnimation(hideaction);
                        mTopbarLinearLayout.setVisibility(View.GONE);
                    } else {
                        menushowed = true;
                        mTopbarLinearLayout.startAnimation(showaction);
                        mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_pressed_selected);
                        mTopbarLinearLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    Animation showaction;
    Animation hideaction;
    /**
     * Boxed Boolean that stays null until updateUI assigns it, which happens before the listener
     * can fire.
     */
    Boolean   menushowed;

    /**
     * 
     * 描述：公文详情中列表显示
     */
    private String mFileRowViewVisible      = "";
    private void initDocField() {
        // Separator params: full width, 1 pixel high, 2-pixel margins on every side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, 1);
        lp.setMargins(2, 2, 2, 2);
        for (int i = 0; i < mFieldList.size(); i++) {
            Map<String, String> field = mFieldList.get(i);
            String label = (String) field.get("DOC_FIELD_NAME");
            // The ATTACHMENT entry is never drawn as a row; it only decides attachment visibility,
            // and the last such entry wins.
            if (label != null && label.equals("ATTACHMENT")) {// 附件字段
                String DOC_FIELD_RIGHT = (String) field.get("DOC_FIELD_RIGHT");
                if (DOC_FIELD_RIGHT != null && DOC_FIELD_RIGHT.equals("HIDDEN")) {// 是否隐藏
                    mFileRowViewVisible = "GONE";
                } else {
                    mFileRowViewVisible = "";
                }
                continue;
            }
            // Skips blank labels, the 签收人 and 公文种类 rows for incoming documents, and any field
            // whose right is "HIDDEN".
            if (StringHelper.isBlank(label) || ((mDocKind.equals(Constants.DOC_KIND_IN) && ( label
                .equals("签收人") || label.equals("公文种类"))))
                || (field.get("DOC_FIELD_RIGHT") != null && field.get("DOC_FIELD_RIGHT").toString()
                    .equals("HIDDEN"))) {
                continue;
            }
            String text = (String) field.get("DOC_FIELD_VALUE");
            LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.app_doc_fields, null);

            // Gives every field row at least the edit_height dimension.
            v.setMinimumHeight((int) getResources().getDimension(R.dimen.edit_height));
                                                                                       
            ((TextView) v.findViewById(R.id.tv_label)).setText(label);
            ((TextView) v.findViewById(R.id.tv_title)).setText(text);
            mFieldsLayout.addView(v, LP_FW);

            // Uses the index in the full list, not among the drawn rows. With three fields where
            // the third is hidden, rows 0 and 1 both get a separator.
            if (i < mFieldList.size() - 1) { // 除了最后一条，都加分隔线
                View seperate = new View(this);
                seperate.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
                seperate.setLayoutParams(lp);
                mFieldsLayout.addView(seperate);
            }
        }
        // Shown even when no row was added.
        mFieldsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 
     * 描述：点击事件总控
     */
    public void forClick(View v) {
        // Routes by view id; any other id does nothing.
        switch (v.getId()) {
        case R.id.btn_flows:
            viewFlows();
            break;
        case R.id.btn_content:
            viewContent();
            break;
        }
    }

    /**
     * 
     * 描述：查看公文正文内容
     */
    private void viewContent() {
        if (!mHasContent) {
            showToast(activity, "暂无正文", Constants.TOAST_TYPE.INFO, 0);
        } else {
            intent = new Intent(this, DocContentActivity.class);
            intent.putExtra("docId", mDocId);
            // The title passed on is the document title with CONTENT_TYPE appended.
            intent.putExtra("docTitle", mDocTitle + (String) mDocDetail.get("CONTENT_TYPE"));
            intent.putExtra("contentType", (String) mDocDetail.get("CONTENT_TYPE"));
            intent.putExtra("contentId", (String) mDocDetail.get("CONTENT_ID"));
            intent.putExtra("contentUrl", (String) mDocDetail.get("CONTENT_URL"));
            startActivity(intent);
        }
    }

    /**
     * 
     * 描述：意见处理
     */
    private void viewOptions() {
        // Reached from the btn_option layout's click listener set in initPopMenuBtn.
        intent = new Intent(this, DocOptionActivity.class);
        intent.putExtra("docId", mDocId);
        intent.putExtra("docKind", mDocKind);
        intent.putExtra("docType", mDocType);
        intent.putExtra("handWriteWeb", mHandWriteWeb);
        startActivity(intent);
    }

    /**
     * 
     * 描述：查看公文流转过程
     */
    private void viewFlows() {
        intent = new Intent(this, DocFlowsActivity.class);
        intent.putExtra("docId", mDocId);
        intent.putExtra("docKind", mDocKind);
        intent.putExtra("docType", mDocType);
        startActivity(intent);
    }

    /**
     * 
     * 描述：意见HoverLinearLayout处理，点击移动到DocOptionActivity中
     */
    private void initPopMenuBtn() {
        mIdeaDispLayout = (LinearLayout) findViewById(R.id.btn_option);
        ImageView typeIV = (ImageView) findViewById(R.id.opt_image);
        mIdeaDispLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewOptions();
            }
        });
    }

    /**
     * 
     * 描述：意见框处理
     */
    private void handWriteIdea() {
        intent = new Intent(this, DocIdeaDialogActivity.class);
        intent.putExtra("handWriteWeb", mHandWriteWeb);
        startActivity(intent);
    }

    /**
     * 
     * 描述：获取公文详细信息
     */
    private class DocDetailTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Failure text for onPostExecute: the server message, a fixed fallback when resInfo is
         * null, or the exception message.
         */
        private String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request; dismissed in onPostExecute's finally
            // block.
            progressDialog = CustomProgressDialog.show(DocViewActivity.this, "", "数据加载中,请稍候...",
                true);
        }

        @Override
        protected Boolean doInBackground(String... paras) {
            try {
                // Runs on a background thread; the fields it fills are read by onPostExecute on
                // the UI thread after it returns.
                resInfo = mClient.getDetail(mTaskId, mDocId, mDocKind, mDocType);
                // A success code of 0 is the only outcome that fills the fields and returns true.
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    // 封装公文字段
                    mDocDetail = resInfo.getMap("DOC_DETAIL");
                    mHandWriteWeb = resInfo.getString("VIEW_HAND_WEB"); // 手写意见
                    mFieldList = resInfo.getList("DOC_FIELD");
                    List<Map<String, String>> flist = resInfo.getList("DOC_FILE");
                    // A null or empty DOC_FILE list leaves mFileList unchanged.
                    if (flist != null && flist.size() > 0) {
                        for (int i = 0; i < flist.size(); i++) {
                            FileInfo finfo = new FileInfo();
                            finfo.setFileId(flist.get(i).get("DOC_FILE_ID"));
                            finfo.setFileName(flist.get(i).get("DOC_FILE_NAME"));
                            finfo.setFileType(flist.get(i).get("DOC_FILE_TYPE"));
                            finfo.setFileSize(flist.get(i).get("DOC_FILE_SIZE"));
                            finfo.setaUrl(flist.get(i).get("DOC_FILE_URL"));
                            mFileList.add(finfo);
                        }
                    }
                    return true;
                }
                // A non-null response with a nonzero success code supplies its own message.
                msg = resInfo != null ? resInfo.getMsg() : "获取公文内容出错！";
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Any exception from updateUI, such as a missing IS_CONTENT key, is shown as an alert
            // and closes the screen.
            try {
                if (result) {
                    updateUI();
                } else {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
                    finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                showToast(activity, ex.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
                finish();
            } finally {
                // Runs on success, failure and exception alike, so the dialog never outlives the
                // task.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

        }
    }
}
