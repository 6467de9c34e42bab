/*
 * Shows one document's body text in a WebView and offers a top-bar button that hands the body off
 * to FileDownloadActivity. onCreate reads the document and content identifiers from the launching
 * Intent and only builds the screen when the required ones are present; otherwise it toasts and
 * finishes. initLayout wires the back and download buttons and loads the content URL only for Word
 * content types. The download listener reads the fields set in onCreate at click time, and
 * onDestroy clears the WebView only if it was created.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.util.Constants;
import com.bribetor.util.DensityUtils;
import com.bribetor.util.StringHelper;

public class DocContentActivity extends BaseActivity {

    private String mDocId;

    private String mDocTitle;

    private String mContentId;

    private String mContentUrl;

    private String mContentType;

    private WebView mWebView;

    private Button mDownloadBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_doc_content);
        this.activity = this;
        // All five values come from Intent extras; mDocTitle and mContentType may be null, and
        // only the three checked below are required.
        mDocId = getIntent().getStringExtra("docId");
        mDocTitle = getIntent().getStringExtra("docTitle");
        mContentId = getIntent().getStringExtra("contentId");
        mContentUrl = getIntent().getStringExtra("contentUrl");
        mContentType = getIntent().getStringExtra("contentType");
        // A missing or blank docId, contentId or contentUrl (as judged by StringHelper.isBlank)
        // finishes the screen before initLayout runs, so mWebView and mDownloadBtn stay null in
        // that case.
        if(StringHelper.isBlank(mDocId) || StringHelper.isBlank(mContentId) || StringHelper.isBlank(mContentUrl)) {
            showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
            this.finish();
        }else {
            initLayout();
        }
    }

    private void initLayout() {
        TextView tvtitle = (TextView) this.findViewById(R.id.top_title);
        tvtitle.setText(this.getResources().getString(R.string.app_title_doc_view_content));
        Button ivback = (Button) this.findViewById(R.id.common_top_panel_left_btn);
        ivback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                activity.finish();
            }
        });

        // The shared top-bar option button is reused as the download button by resizing it and
        // swapping its background.
        mDownloadBtn = (Button) this.findViewById(R.id.top_btn_opt);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDownloadBtn.getLayoutParams();
        // The 30 by 30 size and the 5 right margin go through DensityUtils.dip2px before being
        // written into the RelativeLayout params, which must already be set on the button for the
        // cast below to work.
        int height = DensityUtils.dip2px(activity, 30);
        int width = DensityUtils.dip2px(activity, 30);
        int rightMargin = DensityUtils.dip2px(activity, 5);
        params.height = height;
        params.width = width;
        params.rightMargin = rightMargin;
        mDownloadBtn.setLayoutParams(params);
        mDownloadBtn.setBackgroundResource(R.drawable.btn_download);
        mDownloadBtn.setOnClickListener(onClickListener);

        mWebView = (WebView) this.findViewById(R.id.wv_content);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // Wide viewport plus overview mode let the loaded page start zoomed out to the screen
        // width, with pinch zoom enabled for reading.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存,只从网络获取数据.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // 加载doc文档
        try {
            // The match is exact and case-sensitive on a dotted extension, so ".doc" and ".docx"
            // load while ".DOC", "doc" or a null type only get the info toast; the page then stays
            // open with the download button still usable.
            if (".doc".equals(mContentType) || ".docx".equals(mContentType)) {
                mWebView.loadUrl(mContentUrl);
            }else {
                showToast(activity, "该正文不是word格式,不支持查看,请使用下载功能查看", Constants.TOAST_TYPE.INFO, 0);
            }
        } catch (Exception e) {
            // An exception from loadUrl is reported as an alert toast, but the activity is not
            // finished.
            showToast(activity, "加载正文内容出错：", Constants.TOAST_TYPE.ALERT, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 参数错误时未初始化WebView
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearHistory();
        }
    }

    /**
     * Initialized at construction, before onCreate runs, but it reads mContentId and mDocTitle
     * only when clicked, so the Intent values are used.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 文件下载到本地
            intent = new Intent(DocContentActivity.this, FileDownloadActivity.class);
            // The content id is sent as fileId and the document title as fileName; isOpen false
            // and downloadType 2 are passed through to FileDownloadActivity unchanged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fileId", mContentId);
            intent.putExtra("fileName", mDocTitle);
            intent.putExtra("isOpen", false);
            intent.putExtra("downloadType", 2);
            startActivity(intent);
        }
    };
}
